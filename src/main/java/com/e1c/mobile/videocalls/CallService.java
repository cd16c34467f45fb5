/*
 * Holds the device audio setup and a bound foreground service for the duration of a call.
 * startCall saves the current audio mode, mute and speakerphone state, detects a wired headset and
 * takes voice-call audio focus. It then switches to communication mode, starts Bluetooth when
 * permitted, registers a headset-plug receiver and binds ECSVideoCallForegroundService. Once
 * connected, the service goes to the foreground with a notification showing contentText, which
 * updateCall refreshes. endCall reverses the audio setup from the saved values and unbinds. The
 * initialized flag keeps setup and teardown from running twice, and the static instance is set in
 * startCall and cleared in endCall.
 */
package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Keep;

import com.e1c.mobile.App;
import com.e1c.mobile.PushNotificationService;
import com.e1c.retail.R;

import app.mobile.calls.audio.AudioController;
import app.mobile.calls.audio.AudioFocusListener;
import app.mobile.calls.audio.HeadsetReceiver;

public class CallService {

	/**
	 * Notification text: set by startCall and updateCall, and reset to empty by endCall.
	 */
	public String contentText;
	public final AudioController audioController;
	/**
	 * Non-null only between onServiceConnected and endCall or a disconnect; it decides whether to
	 * bind and whether to repost the notification.
	 */
	public ECSVideoCallForegroundService service;
	public static CallService instance;

	public final ServiceConnection serviceConnection;

	@Keep
	public void endCall(String uuid) {
		instance = null;
		// Teardown runs only after a matching setup; unregistering a receiver that is not
		// registered would throw IllegalArgumentException.
		if (audioController.initialized) {
			App.sActivity.getApplicationContext().unregisterReceiver(audioController.headsetReceiver);
			audioController.headsetReceiver = null;
			AudioController.BluetoothController bluetooth = audioController.bluetoothController;
			// The Bluetooth receiver, timeout and headset proxy exist only when an adapter was
			// found and the state left NONE, so only then are they released.
			if (bluetooth.bluetoothAdapter != null) {
				bluetooth.stopAudio();
				AudioController.BluetoothController.State state = bluetooth.state;
				AudioController.BluetoothController.State none = AudioController.BluetoothController.State.NONE;
				if (state != none) {
					App.sActivity.getApplicationContext().unregisterReceiver(bluetooth.receiver);
					bluetooth.receiver = null;
					Log.d("RTCBluetoothManager", "cancelTimer");
					// Removing the pending timeout keeps it from firing after the Bluetooth state
					// is torn down.
					bluetooth.handler.removeCallbacks(bluetooth.timeoutRunnable);
					BluetoothHeadset headset = bluetooth.headset;
					if (headset != null) {
						bluetooth.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
						bluetooth.headset = null;
					}
					bluetooth.bluetoothAdapter = null;
					bluetooth.state = none;
				}
			}
			// Restores the values saved by startCall before the call changed them.
			audioController.setSpeakerphoneOn(audioController.savedSpeakerphoneOn);
			boolean microphoneMute = audioController.savedMicrophoneMute;
			if (audioController.audioManager.isMicrophoneMute() != microphoneMute) {
				audioController.audioManager.setMicrophoneMute(microphoneMute);
			}
			audioController.audioManager.setMode(audioController.savedAudioMode);
			audioController.audioManager.abandonAudioFocus(AudioFocusListener.INSTANCE);
			audioController.initialized = false;
		}
		contentText = "";
		// Unbinding the connection lets the system stop the bound foreground service along with
		// its notification.
		if (service != null) {
			App.sActivity.getApplicationContext().unbindService(serviceConnection);
			service = null;
		}
	}

	@Keep
	public void startCall(String uuid, String status) {
		instance = this;
		// Saving state only on the first start keeps a repeated startCall from overwriting the
		// pre-call values with in-call ones.
		if (!audioController.initialized) {
			audioController.savedAudioMode = audioController.audioManager.getMode();
			audioController.savedMicrophoneMute = audioController.audioManager.isMicrophoneMute();
			audioController.savedSpeakerphoneOn = audioController.audioManager.isSpeakerphoneOn();
			boolean wiredHeadset = false;
			// On API 23 and higher, the first USB device, wired headset or wired headphones found
			// counts as wired; older versions ask isWiredHeadsetOn.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				AudioDeviceInfo[] devices = audioController.audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
				for (AudioDeviceInfo info : devices) {
					int type = info.getType();
					if (type == AudioDeviceInfo.TYPE_USB_DEVICE
							|| type == AudioDeviceInfo.TYPE_WIRED_HEADSET
							|| type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
						wiredHeadset = true;
						break;
					}
				}
			} else {
				wiredHeadset = audioController.audioManager.isWiredHeadsetOn();
			}
			audioController.hasWiredHeadset = wiredHeadset;
			audioController.audioManager.requestAudioFocus(AudioFocusListener.INSTANCE,
					AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
			audioController.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			if (audioController.audioManager.isMicrophoneMute()) {
				audioController.audioManager.setMicrophoneMute(false);
			}
			audioController.selectedAudioDevice = AudioController.AudioDevice.NONE;
			// From API 31, Bluetooth needs the BLUETOOTH_CONNECT runtime permission; 0 is
			// PERMISSION_GRANTED.
			if (Build.VERSION.SDK_INT < 31
					|| App.sActivity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0) {
				audioController.bluetoothController.start();
			}
			// Routing runs after hasWiredHeadset and Bluetooth are set up, so it sees the current
			// devices.
			audioController.updateAudioRouting();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_HEADSET_PLUG);
			audioController.headsetReceiver = new HeadsetReceiver(audioController);
			App.sActivity.getApplicationContext().registerReceiver(audioController.headsetReceiver, filter);
			audioController.initialized = true;
		}
		// Stored before binding so onServiceConnected builds the first notification with this
		// status.
		contentText = status;
		if (service == null) {
			Context appContext = App.sActivity.getApplicationContext();
			Intent intent = new Intent(appContext, ECSVideoCallForegroundService.class);
			// BIND_AUTO_CREATE creates the service if needed; service stays null until
			// onServiceConnected runs.
			appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	@Keep
	public void setAudioState(boolean active) {
		// The flag is inverted: active false disables audio, and routing is recomputed at once.
		audioController.audioDisabled = !active;
		audioController.updateAudioRouting();
	}

	@Keep
	public void updateCall(String uuid, String status) {
		// Reposts only on a real change; while the service is unbound, the text is just kept for
		// onServiceConnected.
		if (!status.equals(contentText)) {
			contentText = status;
			if (service != null) {
				Notification notification = buildNotification(App.sActivity.getString(R.string.LOC_ECS_CALL), contentText);
				NotificationManager notificationManager = (NotificationManager) App.sActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				// Uses the same id as startForeground, so it replaces the foreground notification
				// rather than adding one.
				notificationManager.notify(NOTIFICATION_ID, notification);
			}
		}
	}

	@Keep
	public CallService() {
		this.contentText = "";
		this.audioController = new AudioController();

		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				CallService.this.service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// On API 26 and higher, a notification needs its channel to exist before it is
				// posted.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					CreateNotificationChannel();
				}
				ECSVideoCallForegroundService.ServiceBinder binder = (ECSVideoCallForegroundService.ServiceBinder)service;
				CallService.this.service = binder.getService();
				String title = App.sActivity.getString(R.string.LOC_ECS_CALL);
				Notification notification = buildNotification(title, CallService.this.contentText);
				// API 29 and higher use the overload that declares the foreground service type.
				if (Build.VERSION.SDK_INT >= 29) {
					CallService.this.service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
				} else {
					CallService.this.service.startForeground(NOTIFICATION_ID, notification);
				}
			}

			private void CreateNotificationChannel() {
				CharSequence name = "ECS Calls Service Channel";
				// Low importance with vibration off keeps the ongoing call notification quiet.
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
				channel.enableVibration(false);
				NotificationManager notificationManager = (NotificationManager)App.sActivity.getApplicationContext().getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}
		};
	}

	/**
	 * buildNotification repeats this same literal, so both must stay in step.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "1c_mobile_call_channel";
	private static final int NOTIFICATION_ID = 1879048194;

	/**
	 * Builds a silent notification whose tap brings App to the front through CLEAR_TOP and
	 * SINGLE_TOP. It is assigned to the call channel on API 26 and higher, or given low priority
	 * on older versions.
	 */
	public final Notification buildNotification(String contentTitle, String contentText) {
		Context applicationContext = App.sActivity.getApplicationContext();
		Notification.Builder builder = new Notification.Builder(applicationContext)
				.setContentTitle(contentTitle)
				.setContentText(contentText);

		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
			builder.setSound(null, null);
		}

		Intent notificationIntent = new Intent(applicationContext, App.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_IMMUTABLE is available since Android 6
		int pendingIntentFlags = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				? PendingIntent.FLAG_UPDATE_CURRENT |
						PendingIntent.FLAG_IMMUTABLE
				: 0;
		PendingIntent pendingIntent = PendingIntent.getActivity(
				applicationContext,
				0,
				notificationIntent,
				pendingIntentFlags);

		builder.setContentIntent(pendingIntent);

		// Android 8
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// Must equal NOTIFICATION_CHANNEL_ID, the channel created in onServiceConnected.
			builder.setChannelId("1c_mobile_call_channel");
		} else { // Android 7 and lower
			builder.setPriority(Notification.PRIORITY_LOW);
		}

		// Sets up the icons
		PushNotificationService.applyNotificationIcons(applicationContext, builder);

		Notification notification = builder.build();

		return notification;
	}
}
