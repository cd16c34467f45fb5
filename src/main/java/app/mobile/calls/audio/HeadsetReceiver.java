package app.mobile.calls.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Follows a wired headset being plugged in or out, and routes the call's audio again. */
public class HeadsetReceiver extends BroadcastReceiver
{
	private final AudioController controller;

	public HeadsetReceiver(AudioController controller)
	{
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
			return;
		controller.hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
		controller.updateAudioRouting();
	}
}
