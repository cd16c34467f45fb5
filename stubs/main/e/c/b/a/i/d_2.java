// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.i;

import e.c.b.a.e.j.Api;

/** Location services: c the API, d the geofencing API. */
public class d_2
{
	public static final Api c = new Api("LocationServices.API");
	public static final b_2 d = new e.c.b.a.h.f.c_2();
}
