/*
 * Robolectric tests of the OAuth2 login and logout flow. OAuth2LoginImpl makes App start
 * LoginProcessingActivity for a result. That activity binds to a custom tabs service and opens the
 * browser tab, and on return it finishes with a result that App turns into one NativeOnResult
 * call. Tests call browser() first so the bind finds a stub service, then openTab(), then
 * comeBack() with the redirect the browser would deliver.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import com.e1c.mobile.oauth2.LoginProcessingActivity;
import com.e1c.mobile.stubs.BrowserTabsService;
import com.e1c.mobile.stubs.NativeCore;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class OAuth2LoginImplTest
{
	static final String URL = "https://auth.example/login?client=1";
	/**
	 * Bind intent for the custom tabs service, limited to the stub's package so that only the stub
	 * registered in browser() answers it.
	 */
	static final Intent BIND = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(BrowserTabsService.PACKAGE);

	ActivityController<App> app;
	ActivityController<LoginProcessingActivity> login;
	Intent loginIntent;

	@Before
	public void setUp()
	{
		NativeCore.reset();
		app = Robolectric.buildActivity(App.class).setup();
	}

	void browser()
	{
		BrowserTabsService service = Robolectric.buildService(BrowserTabsService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BIND,
			new ComponentName(BrowserTabsService.PACKAGE, BrowserTabsService.class.getName()), service.onBind(BIND));
	}

	/** App starts the login activity, which opens the browser's tab; returns the tab's intent. */
	Intent openTab()
	{
		// Hands the intent that App started for result to a new LoginProcessingActivity, then
		// idles so the service connection can open the tab.
		loginIntent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		login = Robolectric.buildActivity(LoginProcessingActivity.class, loginIntent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Other activities may have been started as well, so this skips to the first one aimed at
		// the stub's package, or returns null.
		while ((started = shadowOf(app.get()).getNextStartedActivity()) != null)
			if (BrowserTabsService.PACKAGE.equals(started.getPackage()))
				return started;
		return null;
	}

	/** Coming back from the browser, with its redirect or without; App gets the result. */
	String comeBack(String redirect)
	{
		// Pause, an optional new VIEW intent, then resume stand in for the round trip to the
		// browser; the activity must be finishing after resume either way.
		login.pause();
		if (redirect != null)
			login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
		login.resume();
		ShadowActivity result = shadowOf(login.get());
		assertTrue(login.get().isFinishing());
		// The result is handed to App by hand so that App can report it to the native core.
		shadowOf(app.get()).receiveResult(loginIntent, result.getResultCode(), result.getResultIntent());
		return Arrays.toString(NativeCore.calls("NativeOnResult").get(0).args);
	}

	static String redirect(String key, String plain) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Encrypts the way the app is expected to decrypt: AES in CBC mode with PKCS5 padding, the
		// clikey bytes as the key and a 16-byte IV of zeros; the ciphertext is Base64-encoded
		// twice and then URL-encoded into res.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new IvParameterSpec(new byte[16]));
		byte[] once = Base64.getEncoder().encode(cipher.doFinal(plain.getBytes("UTF-8")));
		return "e1c://com.e1c.retail/oauth2redirect?res=" + Uri.encode(Base64.getEncoder().encodeToString(once));
	}

	String loginWith(String plain) throws Exception
	{
		browser();
		OAuth2LoginImpl.login(11, URL);
		String tab = openTab().getDataString();
		assertTrue(tab.matches(java.util.regex.Pattern.quote(URL) + "&clikey=[A-Za-z0-9+/]+=*&appid=com\\.e1c\\.retail"));
		// The key sits between "clikey=" (7 characters) and "&appid".
		String key = tab.substring(tab.indexOf("clikey=") + 7, tab.indexOf("&appid"));
		// With no plain text, res carries a fixed Base64 value that is not ciphertext under this
		// key.
		return comeBack(plain == null ? "e1c://com.e1c.retail/oauth2redirect?res=" + Uri.encode("Z2FyYmFnZQ==") : redirect(key, plain));
	}

	@Test
	public void login() throws Exception
	{
		String vrs = Base64.getEncoder().encodeToString("200".getBytes());
		// vrs is sent Base64-encoded and comes back decoded as 200.
		assertEquals("[11, 200, user, 79001234567, token]", loginWith("vrs=" + vrs + "&un=user&pn=79001234567&idt=token"));
	}

	@Test
	public void vrsZeroIsKeptAndIdtDefaultsToEmpty() throws Exception
	{
		assertEquals("[11, 0, user, 1, ]", loginWith("vrs=0&un=user&pn=1"));
	}

	@Test
	public void undecryptableResEndsOkWithoutFields() throws Exception
	{
		assertEquals("[11, null, null, null, null]", loginWith(null));
	}

	@Test
	public void logout()
	{
		browser();
		OAuth2LoginImpl.logout(12, URL, "/app");
		Intent tab = openTab();
		// Logout adds isLogout and appid but no clikey, and its redirect carries no res, so all
		// four fields come back null.
		assertEquals(URL + "&isLogout=/app&appid=com.e1c.retail", tab.getDataString());
		assertEquals("[12, null, null, null, null]", comeBack("e1c://com.e1c.retail/oauth2redirect"));
	}

	@Test
	public void backWithoutRedirectIsCancelled()
	{
		browser();
		OAuth2LoginImpl.login(13, URL);
		openTab();
		// Returning with no redirect reports 0 and three empty strings.
		assertEquals("[13, 0, , , ]", comeBack(null));
	}

	@Test
	public void noBrowserService()
	{
		// No service can be bound, so the activity finishes at once without a tab and App reports
		// empty fields.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
		OAuth2LoginImpl.login(14, URL);
		loginIntent = shadowOf(app.get()).getNextStartedActivityForResult().intent;
		login = Robolectric.buildActivity(LoginProcessingActivity.class, loginIntent).setup();
		ShadowActivity result = shadowOf(login.get());
		shadowOf(app.get()).receiveResult(loginIntent, result.getResultCode(), result.getResultIntent());
		assertEquals("[14, , , , ]", Arrays.toString(NativeCore.calls("NativeOnResult").get(0).args));
	}
}
