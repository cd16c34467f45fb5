// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.d;

/** Argument checks. */
public class a_2
{
	public static <T> T i(T reference, Object message)
	{
		if (reference == null)
			throw new NullPointerException(String.valueOf(message));
		return reference;
	}

	public static void b(boolean expression, Object message)
	{
		if (!expression)
			throw new IllegalArgumentException(String.valueOf(message));
	}
}
