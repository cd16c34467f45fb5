// Native-core stand-in for LocationTools (see NativeCore).
package com.e1c.mobile.stubs;

import android.location.Location;

import com.e1c.mobile.LocationTools;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationTools.class)
public class ShadowLocationTools
{
	@Implementation
	protected static void NativeOnLocationChanged(long nativeId, long nativeHandle, Location location)
	{
		NativeCore.record("NativeOnLocationChanged", nativeId, nativeHandle, location);
	}

	@Implementation
	protected static void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean newStatus)
	{
		NativeCore.record("NativeOnProviderStatusChanged", nativeHandle, provider, newStatus);
	}

	@Implementation
	protected static void NativeOnGeofenceBorderCrossed(long nativeHandle, LocationTools.SimpleGeofence geofence, int flags, String inBaseId)
	{
		NativeCore.record("NativeOnGeofenceBorderCrossed", nativeHandle, geofence, flags, inBaseId);
	}

	@Implementation
	protected static void NativeOnOperationFinished(long nativeHandle, boolean init, int command)
	{
		NativeCore.record("NativeOnOperationFinished", nativeHandle, init, command);
	}
}
