// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.h.f;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzbh;
import com.google.android.gms.location.GeofencingRequest;

import android.app.PendingIntent;

import e.c.b.a.e.j.PendingCall;
import e.c.b.a.e.j.e_2;

/** Adds geofences; a geofence with a registered id replaces it. */
public class d_2 extends PendingCall
{
	private final e_2 client;
	private final GeofencingRequest request;
	private final PendingIntent pendingIntent;

	public d_2(e_2 client, GeofencingRequest request, PendingIntent pendingIntent)
	{
		this.client = client;
		this.request = request;
		this.pendingIntent = pendingIntent;
	}

	@Override
	protected Status run()
	{
		if (!client.h())
			return new Status(Status.NOT_CONNECTED);
		synchronized (c_2.registered)
		{
			int added = 0;
			for (zzbh g : request.geofences)
				if (!c_2.registered.containsKey(g.j()))
					added++;
			if (c_2.registered.size() + added > c_2.MAX_GEOFENCES)
				return new Status(Status.GEOFENCE_TOO_MANY_GEOFENCES);
			for (zzbh g : request.geofences)
				c_2.add(g, pendingIntent);
		}
		return new Status(Status.SUCCESS);
	}
}
