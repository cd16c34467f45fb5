// Native-core stand-in for OAuth2LoginImpl (see NativeCore).
package com.e1c.mobile.stubs;

import com.e1c.mobile.OAuth2LoginImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OAuth2LoginImpl.class)
public class ShadowOAuth2LoginImpl
{
	@Implementation
	protected static void NativeOnResult(long nativeContext, String responseCode, String userName, String phoneNumber, String identityToken)
	{
		NativeCore.record("NativeOnResult", nativeContext, responseCode, userName, phoneNumber, identityToken);
	}
}
