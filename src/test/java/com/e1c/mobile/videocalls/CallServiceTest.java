/*
 * Drives CallService under Robolectric and checks what it leaves on the shadowed AudioManager, the
 * foreground service, the registered receivers and the notification manager. setUp launches App,
 * reports audio output as present, and creates ECSVideoCallForegroundService so that binding to it
 * reaches that same instance. Each test then builds a fresh CallService. The tests cover a full
 * call with a wired headset plugged in mid-call and a mute toggle, the choice of a connected
 * Bluetooth headset, and a device without audio output where endCall comes before startCall.
 */
package com.e1c.mobile.videocalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import app.mobile.calls.audio.AudioController.AudioDevice;
import app.mobile.calls.audio.AudioFocusListener;
import app.mobile.calls.audio.HeadsetReceiver;

import com.e1c.mobile.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class CallServiceTest
{
	Application ctx;
	AudioManager audio;
	ECSVideoCallForegroundService service;

	@Before
	public void setUp()
	{
		Robolectric.buildActivity(App.class).setup();
		ctx = RuntimeEnvironment.getApplication();
		audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// earpieceWithoutSpeakerAndEndWithoutStart turns this feature off again to get the
		// earpiece instead of the speakerphone.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
		service = Robolectric.buildService(ECSVideoCallForegroundService.class).create().get();
		// Maps a bind to an Intent for ECSVideoCallForegroundService onto the binder of the
		// service built above, so CallService can end up holding this instance, as the assertSame
		// in startUpdateMuteAndEnd checks.
		shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(new Intent(ctx, ECSVideoCallForegroundService.class),
			new ComponentName(ctx, ECSVideoCallForegroundService.class), service.onBind(null));
	}

	/**
	 * Joins title and text with a slash: a title "Call" and a text "Connecting" give
	 * "Call/Connecting". A missing extra shows as "null".
	 */
	static String text(Notification n)
	{
		return n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.extras.getString(Notification.EXTRA_TEXT);
	}

	boolean headsetReceiverRegistered()
	{
		// Walks every receiver registered on the application context. After endCall, none of them
		// may be a HeadsetReceiver.
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(ctx).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof HeadsetReceiver)
				return true;
		return false;
	}

	@Test
	public void startUpdateMuteAndEnd()
	{
		// Muting first makes the later isMicrophoneMute check show that startCall unmuted the
		// microphone.
		audio.setMicrophoneMute(true);
		CallService call = new CallService();
		call.startCall("u1", "Connecting");
		// Runs work posted to the main looper so its effects are in place before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertFalse(audio.isMicrophoneMute());
		assertSame(AudioFocusListener.INSTANCE, shadowOf(audio).getLastAudioFocusRequest().listener);
		assertEquals(AudioDevice.SPEAKER_PHONE, call.audioController.selectedAudioDevice);
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(headsetReceiverRegistered());
		assertSame(service, call.service);
		assertEquals("Call/Connecting", text(shadowOf(service).getLastForegroundNotification()));

		// A headset-plug broadcast with state 1 reports a wired headset as plugged in. Once the
		// looper delivers it, the selection moves off the speakerphone.
		ctx.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioDevice.WIRED_HEADSET, call.audioController.selectedAudioDevice);
		assertFalse(audio.isSpeakerphoneOn());

		call.updateCall("u1", "Talking");
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Call/Talking", text(shadowOf(nm).getNotification(1879048194)));

		// Turning audio off is expected to select NONE and mute. Turning it back on restores
		// WIRED_HEADSET, the device chosen before, and not the speakerphone.
		call.setAudioState(false);
		assertEquals(AudioDevice.NONE, call.audioController.selectedAudioDevice);
		assertTrue(audio.isMicrophoneMute());
		call.setAudioState(true);
		assertEquals(AudioDevice.WIRED_HEADSET, call.audioController.selectedAudioDevice);
		assertFalse(audio.isMicrophoneMute());

		// endCall undoes startCall: normal mode, microphone muted, speaker off, focus abandoned
		// with the same listener, receiver unregistered, and both the call's service and the
		// static instance cleared.
		call.endCall("u1");
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(audio.isMicrophoneMute());
		assertFalse(audio.isSpeakerphoneOn());
		assertSame(AudioFocusListener.INSTANCE, shadowOf(audio).getLastAbandonedAudioFocusListener());
		assertFalse(headsetReceiverRegistered());
		assertNull(call.service);
		assertNull(CallService.instance);
	}

	@Test
	public void bluetoothHeadsetIsUsedWhenConnected()
	{
		// BLUETOOTH_CONNECT is the runtime permission newer Android requires before connected
		// Bluetooth devices can be queried.
		shadowOf(ctx).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A headset proxy with one connected device is served for the HEADSET profile, so
		// startCall finds a Bluetooth headset and is expected to pick it and turn SCO on.
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
		CallService call = new CallService();
		call.startCall("u2", "Connecting");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioDevice.BLUETOOTH, call.audioController.selectedAudioDevice);
		assertTrue(audio.isBluetoothScoOn());
		call.endCall("u2");
		assertFalse(audio.isBluetoothScoOn());
		// Besides stopping SCO, endCall is expected to close the headset profile proxy.
		assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
	}

	@Test
	public void earpieceWithoutSpeakerAndEndWithoutStart()
	{
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, false);
		CallService call = new CallService();
		// endCall without a prior startCall must not throw and leaves the mode normal.
		call.endCall("none");
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		// The main looper is not idled here, so these asserts rely on startCall choosing the
		// device without waiting on posted work.
		call.startCall("u3", "Connecting");
		assertEquals(AudioDevice.EARPIECE, call.audioController.selectedAudioDevice);
		assertFalse(audio.isSpeakerphoneOn());
	}
}
