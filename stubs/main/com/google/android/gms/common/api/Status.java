// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package com.google.android.gms.common.api;

/** The outcome of a call: 0 is success. */
public class Status
{
	public static final int SUCCESS = 0;
	/** Play services keeps at most 100 geofences for an app. */
	public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
	public static final int NOT_CONNECTED = 4;

	public final int statusCode;

	public Status(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public boolean isSuccess()
	{
		return statusCode == SUCCESS;
	}
}
