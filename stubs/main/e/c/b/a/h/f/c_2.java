// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.h.f;

import android.app.PendingIntent;

import com.google.android.gms.internal.location.zzbh;

import java.util.LinkedHashMap;
import java.util.Map;

/** The geofencing API: the registered geofences, by id, with the PendingIntent of each. */
public class c_2 implements e.c.b.a.i.b_2
{
	public static final int MAX_GEOFENCES = 100;

	public static class Registered
	{
		public final zzbh geofence;
		public final PendingIntent pendingIntent;

		Registered(zzbh geofence, PendingIntent pendingIntent)
		{
			this.geofence = geofence;
			this.pendingIntent = pendingIntent;
		}
	}

	public static final Map<String, Registered> registered = new LinkedHashMap<>();

	static void add(zzbh geofence, PendingIntent pendingIntent)
	{
		registered.put(geofence.j(), new Registered(geofence, pendingIntent));
	}
}
