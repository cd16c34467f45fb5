// Native-core stand-in for PushNotificationService (see NativeCore).
package com.e1c.mobile.stubs;

import com.e1c.mobile.PushNotificationService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PushNotificationService.class)
public class ShadowPushNotificationService
{
	@Implementation
	protected static void NativeFake()
	{
		NativeCore.record("NativeFake");
		// Throws unless NativeCore.loaded is set, as the JVM does for a native method with no
		// loaded library; the call is recorded either way.
		if (!NativeCore.loaded)
			throw new UnsatisfiedLinkError("native library not loaded");
	}

	@Implementation
	protected static boolean NativeCheckNotification(String data, String base)
	{
		NativeCore.record("NativeCheckNotification", data, base);
		return NativeCore.acceptedNotifications.contains(data);
	}

	@Implementation
	protected static void NativeStoreNotification(String base, String text, String title, String data, boolean local)
	{
		NativeCore.record("NativeStoreNotification", base, text, title, data, local);
	}

	@Implementation
	protected static void NativeProcessNotification(String base, String text, String title, String data, boolean local, boolean backgroundRun)
	{
		NativeCore.record("NativeProcessNotification", base, text, title, data, local, backgroundRun);
	}
}
