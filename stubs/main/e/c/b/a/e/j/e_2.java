// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.e.j;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The API client. */
public class e_2
{
	/** Connection callbacks: w when connected, q when the connection is suspended. */
	public interface b_2
	{
		void w(Bundle connectionHint);

		void q(int cause);
	}

	/** Told when a connection fails, with Play services' status. */
	public interface c_2
	{
		void a(int status);
	}

	/** The client's builder. */
	public static class a_2
	{
		public final List<b_2> l = new ArrayList<>();
		public final List<c_2> m = new ArrayList<>();
		final Context context;
		final List<Api> apis = new ArrayList<>();

		public a_2(Context context)
		{
			this.context = context;
		}

		public a_2 a(Api api)
		{
			apis.add(api);
			return this;
		}

		public e_2 b()
		{
			return new e_2(this);
		}
	}

	private final a_2 builder;
	private boolean connected;

	e_2(a_2 builder)
	{
		this.builder = builder;
	}

	/** Connects: the callbacks hear of it, or the failure listeners when Play services is missing. */
	public void d()
	{
		int status = e.c.b.a.e.c_2.d_4.c(builder.context);
		connected = status == 0;
		if (connected)
			for (b_2 callback : builder.l)
				callback.w(null);
		else
			for (c_2 listener : builder.m)
				listener.a(status);
	}

	public boolean h()
	{
		return connected;
	}

	/** Disconnects. */
	public void e()
	{
		connected = false;
	}

	/** Enqueues a call and returns it, to set its callback on. */
	public <T extends PendingCall> T f(T call)
	{
		call.execute();
		return call;
	}
}
