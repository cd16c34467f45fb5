package app.mobile.calls.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.e1c.mobile.App;

/**
 * Routes a call's audio: to a bluetooth headset, a wired headset, the speaker or the earpiece, or
 * nowhere while the call's audio is disabled. CallService saves and restores the audio state
 * around the call.
 */
public class AudioController
{
	public enum AudioDevice
	{
		NONE,
		BLUETOOTH,
		WIRED_HEADSET,
		SPEAKER_PHONE,
		EARPIECE
	}

	public boolean initialized;
	public HeadsetReceiver headsetReceiver;
	public final BluetoothController bluetoothController;
	public final AudioManager audioManager;
	public int savedAudioMode;
	public boolean savedMicrophoneMute;
	public boolean savedSpeakerphoneOn;
	public boolean hasWiredHeadset;
	public AudioDevice selectedAudioDevice = AudioDevice.NONE;
	public boolean audioDisabled;

	private final Context context;

	public AudioController()
	{
		context = App.sActivity.getApplicationContext();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		bluetoothController = new BluetoothController();
	}

	public void setSpeakerphoneOn(boolean on)
	{
		if (audioManager.isSpeakerphoneOn() != on)
			audioManager.setSpeakerphoneOn(on);
	}

	/**
	 * Picks the device, in this order: none while audio is disabled, a bluetooth headset, a wired
	 * headset, the speaker (a video call's own device) and, on a device without a speaker, the
	 * earpiece; then applies it.
	 */
	public void updateAudioRouting()
	{
		AudioDevice device;
		if (audioDisabled)
			device = AudioDevice.NONE;
		else if (bluetoothController.hasHeadset())
			device = AudioDevice.BLUETOOTH;
		else if (hasWiredHeadset)
			device = AudioDevice.WIRED_HEADSET;
		else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT))
			device = AudioDevice.SPEAKER_PHONE;
		else
			device = AudioDevice.EARPIECE;

		if (device == AudioDevice.BLUETOOTH)
			bluetoothController.startAudio();
		else
			bluetoothController.stopAudio();
		setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
		if (audioManager.isMicrophoneMute() != audioDisabled)
			audioManager.setMicrophoneMute(audioDisabled);
		selectedAudioDevice = device;
	}

	/** The bluetooth headset: whether one is connected, and its SCO audio link. */
	public class BluetoothController
	{
		public enum State
		{
			NONE,
			HEADSET_UNAVAILABLE,
			HEADSET_AVAILABLE,
			SCO_CONNECTING,
			SCO_CONNECTED
		}

		/** How long the SCO link may take to come up before the headset is given up. */
		static final long SCO_TIMEOUT_MS = 4000;

		public BluetoothAdapter bluetoothAdapter;
		public State state = State.NONE;
		public BroadcastReceiver receiver;
		public final Handler handler = new Handler(Looper.getMainLooper());
		public BluetoothHeadset headset;

		public final Runnable timeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (state != State.SCO_CONNECTING)
					return;
				stopAudio();
				state = State.HEADSET_UNAVAILABLE;
				updateAudioRouting();
			}
		};

		private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener()
		{
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy)
			{
				headset = (BluetoothHeadset) proxy;
				updateHeadset();
			}

			@Override
			public void onServiceDisconnected(int profile)
			{
				stopAudio();
				headset = null;
				if (state != State.NONE)
					state = State.HEADSET_UNAVAILABLE;
				updateAudioRouting();
			}
		};

		/** Starts following the headset. Without an adapter the state stays NONE. */
		public void start()
		{
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null)
				return;
			state = State.HEADSET_UNAVAILABLE;
			receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context ctx, Intent intent)
				{
					if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction()))
					{
						int audio = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
						if (audio == BluetoothHeadset.STATE_AUDIO_CONNECTED && state == State.SCO_CONNECTING)
						{
							handler.removeCallbacks(timeoutRunnable);
							state = State.SCO_CONNECTED;
						}
						else if (audio == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && state == State.SCO_CONNECTED)
						{
							stopAudio();
							updateAudioRouting();
						}
					}
					else
						updateHeadset();
				}
			};
			IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
			context.registerReceiver(receiver, filter);
			bluetoothAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);
		}

		boolean hasHeadset()
		{
			return state == State.HEADSET_AVAILABLE || state == State.SCO_CONNECTING || state == State.SCO_CONNECTED;
		}

		/** Reads whether a headset is connected, and routes again. */
		void updateHeadset()
		{
			boolean connected = headset != null && !headset.getConnectedDevices().isEmpty();
			if (!connected)
			{
				stopAudio();
				state = State.HEADSET_UNAVAILABLE;
			}
			else if (state == State.HEADSET_UNAVAILABLE)
				state = State.HEADSET_AVAILABLE;
			updateAudioRouting();
		}

		/** Brings up the SCO link to an available headset. */
		void startAudio()
		{
			if (state != State.HEADSET_AVAILABLE)
				return;
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
			state = State.SCO_CONNECTING;
			handler.postDelayed(timeoutRunnable, SCO_TIMEOUT_MS);
		}

		/** Takes down the SCO link, if it is up or coming up. */
		public void stopAudio()
		{
			if (state != State.SCO_CONNECTING && state != State.SCO_CONNECTED)
				return;
			handler.removeCallbacks(timeoutRunnable);
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
			state = State.HEADSET_AVAILABLE;
		}
	}
}
