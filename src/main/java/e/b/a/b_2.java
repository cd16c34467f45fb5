package e.b.a;

import com.e1c.mobile.LocationTools;

import e.c.b.a.e.j.e_2;

/** A failed connection of the geofencing client: the native core hears that init (0) failed. */
public class b_2 implements e_2.c_2
{
	public static final b_2 b = new b_2();

	@Override
	public void a(int status)
	{
		LocationTools.NativeOnOperationFinished(LocationTools.nativeHandle, false, 0);
	}
}
