package com.e1c.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher activity. It holds the running instance for the rest of the code and tells the
 * registered listeners of each moment of its life.
 */
public class App extends Activity
{
	/**
	 * Moments of App's life. Each listener overrides only those it needs.
	 */
	public interface LifecycleListener
	{
		/** App started (onStart). */
		default void onAppStart() {}
		/** App came to the front: what was shown while in the background goes. */
		default void hideForegroundNotification() {}
		default void onResume() {}
		default void onAppResume() {}
		default void onPause() {}
		default void onAppPause() {}
		default void onAppStop() {}
		/** App went to the background: playback that should not go on is stopped. */
		default void stopPlaybackOnBackground() {}
		/** App went to the background: work that goes on shows its notification. */
		default void showForegroundNotification() {}
		default void onAppDestroy() {}
		default void onAppTerminate() {}
		/** App is finishing for good. */
		default void onAppExit() {}
	}

	public static App sActivity;

	public final List<LifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();

	/** Between onResume and onPause. */
	public boolean isActive;
	/** Between onStart and onStop. */
	public boolean isForeground;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sActivity = this;
		PushNotificationService.storeNotificationFromIntent(getIntent());
	}

	/** A tapped notification that comes back to the running App. */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		PushNotificationService.storeNotificationFromIntent(intent);
	}

	/**
	 * Starts an activity whose result comes back to App's onActivityResult. The native core calls
	 * this from its own thread: with onUiThread the start is posted to App's UI thread.
	 */
	public static void startActivityForResult(final Intent intent, boolean onUiThread, final int requestCode)
	{
		final App app = sActivity;
		Runnable start = new Runnable()
		{
			@Override
			public void run()
			{
				app.startActivityForResult(intent, requestCode);
			}
		};
		if (onUiThread)
			app.runOnUiThread(start);
		else
			start.run();
	}

	/** Whether location may be used while App is in the background. */
	public static boolean backgroundGeolocationPermissionGranted()
	{
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
			? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
		return sActivity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Login and logout (OAuth2LoginImpl) both ask for request 5000.
		if (requestCode == 5000)
			OAuth2LoginImpl.onLoginResult(resultCode, data);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isForeground = true;
		for (LifecycleListener l : lifecycleListeners)
		{
			l.onAppStart();
			l.hideForegroundNotification();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		isActive = true;
		for (LifecycleListener l : lifecycleListeners)
		{
			l.onResume();
			l.onAppResume();
		}
	}

	@Override
	protected void onPause()
	{
		isActive = false;
		for (LifecycleListener l : lifecycleListeners)
		{
			l.onPause();
			l.onAppPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		isForeground = false;
		for (LifecycleListener l : lifecycleListeners)
		{
			l.onAppStop();
			l.stopPlaybackOnBackground();
			l.showForegroundNotification();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		for (LifecycleListener l : lifecycleListeners)
		{
			l.onAppDestroy();
			l.onAppTerminate();
			if (isFinishing())
				l.onAppExit();
		}
		if (sActivity == this)
			sActivity = null;
		super.onDestroy();
	}
}
