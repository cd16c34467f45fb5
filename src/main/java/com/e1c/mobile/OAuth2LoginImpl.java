/*
 * Starts LoginProcessingActivity for an OAuth2 login or logout and passes its outcome back to
 * native code. Both requests carry the URL, the native context and a logout flag as extras, under
 * request code 5000. onLoginResult reads the native context back from the returned extras.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.e1c.mobile.oauth2.LoginProcessingActivity;

public class OAuth2LoginImpl
{	
	@Keep
	public static void login(long nativeContext, String url)
	{
		Uri uri = Uri.parse(url);
		
		Intent i = new Intent(App.sActivity, LoginProcessingActivity.class);
		i.putExtra("url", url);
		i.putExtra("native", nativeContext);
		i.putExtra("logout", false);
		
		App.startActivityForResult(i, true, 5000);
	}
	
	@Keep
	public static void logout(long nativeContext, String url, String appURIPath)
	{
		String logoutURL = url;
		// Appends the parameter with '&', so url must already contain a query string.
		logoutURL += "&isLogout=" + appURIPath;
			
		Uri uri = Uri.parse(logoutURL);
			
		Intent i = new Intent(App.sActivity, LoginProcessingActivity.class);
		i.putExtra("url", logoutURL);
		i.putExtra("native", nativeContext);
		i.putExtra("logout", true);
		
		App.startActivityForResult(i, true, 5000);
	}
	
	/**
	 * RESULT_OK forwards the returned extras, result code 0 sends response code "0", and any other
	 * code sends only empty strings.
	 */
	@Keep
	public static void onLoginResult(int resultCode, Intent data)
	{
		Bundle extra = data.getExtras();
		if (resultCode == Activity.RESULT_OK)
		{
			NativeOnResult(extra.getLong("native"), extra.getString("vrs"), extra.getString("un"),
			extra.getString("pn"), extra.getString("idt"));
		}
		
		else if (resultCode == 0)
		{
			NativeOnResult(extra.getLong("native"), "0", "", "", "");
		}
		
		else 
		{
			NativeOnResult(extra.getLong("native"), "", "", "", "");
		}
	}
	
	public native static void NativeOnResult(long nativeContext, String responseCode, String userName, String phoneNumber, String identityToken);
}
