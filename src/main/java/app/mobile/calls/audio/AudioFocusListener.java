package app.mobile.calls.audio;

import android.media.AudioManager;
import android.util.Log;

/**
 * The call's audio-focus listener. A call keeps its audio whatever other apps ask for, so a focus
 * change is only logged.
 */
public enum AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
{
	INSTANCE;

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		Log.d("AudioFocusListener", "audio focus change " + focusChange);
	}
}
