package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The service that lets audio recording go on in the background: MultimediaToolsImpl binds it
 * and puts it in the foreground while App is paused.
 */
public class AudioForegroundService extends Service
{
	public class AudioServiceBinder extends Binder
	{
		public final AudioForegroundService service = AudioForegroundService.this;
	}

	private final IBinder binder = new AudioServiceBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
