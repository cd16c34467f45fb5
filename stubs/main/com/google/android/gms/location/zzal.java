// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package com.google.android.gms.location;

import android.app.PendingIntent;

import java.util.List;

/** Geofences to remove: by id, or all those of a PendingIntent. */
public class zzal
{
	public final List<String> ids;
	public final PendingIntent pendingIntent;
	public final String tag;

	public zzal(List<String> ids, PendingIntent pendingIntent, String tag)
	{
		this.ids = ids;
		this.pendingIntent = pendingIntent;
		this.tag = tag;
	}
}
