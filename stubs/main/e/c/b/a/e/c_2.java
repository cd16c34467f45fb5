// Stand-in for Google Play services location, under the names that LocationTools calls. The real
// client talks to Google's on-device service, which is not here: this one does the work on this
// side (connecting, keeping the registered geofences with their PendingIntent, removing them,
// handing each call's outcome to its callback).
package e.c.b.a.e;

import android.content.Context;
import android.content.pm.PackageManager;

/** Play services' availability. */
public class c_2
{
	public static final c_2 d_4 = new c_2();

	/** 0 when Play services (package com.google.android.gms) is installed, 1 (missing) otherwise. */
	public int c(Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return 0;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 1;
		}
	}
}
