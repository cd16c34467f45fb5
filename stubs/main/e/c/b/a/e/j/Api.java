// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.e.j;

/** An API that a client is built for. */
public class Api
{
	public final String name;

	public Api(String name)
	{
		this.name = name;
	}
}
