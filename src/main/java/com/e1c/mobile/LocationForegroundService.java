package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that lets location updates go on in the background: LocationTools binds it while a
 * handler counts for the foreground, and puts it in the foreground while App is in the background.
 */
public class LocationForegroundService extends Service
{
	public class LocalBinder extends Binder
	{
		public LocationForegroundService getService()
		{
			return LocationForegroundService.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
