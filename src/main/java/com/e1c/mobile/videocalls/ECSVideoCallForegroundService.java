package com.e1c.mobile.videocalls;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that keeps a video call going in the background: CallService binds it and puts it
 * in the foreground with the call's notification.
 */
public class ECSVideoCallForegroundService extends Service
{
	public class ServiceBinder extends Binder
	{
		public ECSVideoCallForegroundService getService()
		{
			return ECSVideoCallForegroundService.this;
		}
	}

	private final IBinder binder = new ServiceBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
