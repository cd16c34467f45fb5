// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package com.google.android.gms.location;

import com.google.android.gms.internal.location.zzbh;

import java.util.List;

/** Geofences to add, with the transitions that trigger at once. */
public class GeofencingRequest
{
	public final List<zzbh> geofences;
	public final int initialTrigger;
	public final String tag;

	public GeofencingRequest(List<zzbh> geofences, int initialTrigger, String tag)
	{
		this.geofences = geofences;
		this.initialTrigger = initialTrigger;
		this.tag = tag;
	}
}
