// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.h.f;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.zzal;

import e.c.b.a.e.j.PendingCall;

import java.util.Iterator;

/** Removes geofences, by id or by PendingIntent. */
public class e_2 extends PendingCall
{
	private final e.c.b.a.e.j.e_2 client;
	private final zzal request;

	public e_2(e.c.b.a.e.j.e_2 client, zzal request)
	{
		this.client = client;
		this.request = request;
	}

	@Override
	protected Status run()
	{
		if (!client.h())
			return new Status(Status.NOT_CONNECTED);
		synchronized (c_2.registered)
		{
			if (request.ids != null)
				c_2.registered.keySet().removeAll(request.ids);
			if (request.pendingIntent != null)
				for (Iterator<c_2.Registered> it = c_2.registered.values().iterator(); it.hasNext(); )
					if (request.pendingIntent.equals(it.next().pendingIntent))
						it.remove();
		}
		return new Status(Status.SUCCESS);
	}
}
