// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.e.j;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Status;

/** A call on the client: run when enqueued; its outcome goes to the callback on the main thread. */
public abstract class PendingCall
{
	private Status result;
	private ResultCallback callback;

	protected abstract Status run();

	final void execute()
	{
		result = run();
		deliver();
	}

	/** Sets the callback that receives the outcome. */
	public final synchronized void f(ResultCallback callback)
	{
		this.callback = callback;
		deliver();
	}

	private synchronized void deliver()
	{
		if (result == null || callback == null)
			return;
		final ResultCallback target = callback;
		final Status outcome = result;
		callback = null;
		new Handler(Looper.getMainLooper()).post(() -> target.a(outcome));
	}
}
