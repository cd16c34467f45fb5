// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.e.j;

import com.google.android.gms.common.api.Status;

/** Receives a call's outcome. */
public interface ResultCallback
{
	void a(Status status);
}
