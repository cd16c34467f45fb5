// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.i;

import android.location.Location;

import java.util.List;

/** A geofencing event: a the error code (-1 for none), b the transition, c the geofences crossed. */
public class c_2
{
	public final int a;
	public final int b;
	public final List<a_2> c;
	public final Location d;

	public c_2(int errorCode, int transition, List<? extends a_2> geofences, Location location)
	{
		this.a = errorCode;
		this.b = transition;
		this.c = geofences == null ? null : java.util.Collections.unmodifiableList(geofences);
		this.d = location;
	}
}
