// Stand-in for the browser (package com.android.chrome): only its custom-tabs service, which the
// login binds to. It opens sessions and accepts what a session asks; no browser is built, and no
// page is shown.
package com.e1c.mobile.stubs;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

public class BrowserTabsService extends CustomTabsService
{
	public static final String PACKAGE = "com.android.chrome";

	public final List<CustomTabsSessionToken> sessions = new ArrayList<>();

	@Override
	protected boolean warmup(long flags)
	{
		// Returns true but warms up no browser process, unlike a real custom-tabs browser.
		return true;
	}

	@Override
	protected boolean newSession(CustomTabsSessionToken sessionToken)
	{
		sessions.add(sessionToken);
		return true;
	}

	@Override
	protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras, List<Bundle> otherLikelyBundles)
	{
		// Preloads nothing for the likely URL; it only tells whether the session was opened here.
		return sessions.contains(sessionToken);
	}

	@Override
	protected Bundle extraCommand(String commandName, Bundle args)
	{
		return null;
	}

	@Override
	protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle)
	{
		return sessions.contains(sessionToken);
	}

	@Override
	protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin)
	{
		return false;
	}

	@Override
	protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras)
	{
		return RESULT_FAILURE_DISALLOWED;
	}

	@Override
	protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin, Bundle extras)
	{
		return false;
	}

	@Override
	protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras)
	{
		return false;
	}
}
