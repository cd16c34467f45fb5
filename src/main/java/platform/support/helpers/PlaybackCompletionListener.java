package platform.support.helpers;

import android.media.MediaPlayer;

import com.e1c.mobile.MultimediaToolsImpl;

/**
 * The playback player's completion: as when playback is stopped, focus is given back, the native
 * core hears the position in whole seconds, and the played temp file is deleted.
 */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
	private final MultimediaToolsImpl tools;

	public PlaybackCompletionListener(MultimediaToolsImpl tools)
	{
		this.tools = tools;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		tools.audioManager.abandonAudioFocus(tools.playbackFocusListener);
		MultimediaToolsImpl.NativePlayAudioComplete(tools.nativeContext, mp.getCurrentPosition() / 1000);
		if (tools.playbackTempFile != null)
		{
			tools.playbackTempFile.delete();
			tools.playbackTempFile = null;
		}
	}
}
