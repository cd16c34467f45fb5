package com.e1c.mobile;

import android.content.Context;
import android.os.Build;

public class Utils
{
	/** The application's label, as the launcher shows it. */
	public static String getApplicationName(Context context)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static String getAppName(Context context)
	{
		return getApplicationName(context);
	}

	public static int getAndroidVersionCode()
	{
		return Build.VERSION.SDK_INT;
	}

	/** A string of the native core's resources, by its id. */
	public native static String NativeLoadString(String id);

	/** A string of the native core's resources, by its id, with the parameter put in. */
	public native static String NativeLoadStringWithParam(String id, String param);
}
