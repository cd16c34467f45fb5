package platform.support.helpers;

import android.media.MediaPlayer;

import com.e1c.mobile.MultimediaToolsImpl;

/** The sound alert's completion: the alert gives its audio focus back. */
public class AlertCompletionListener implements MediaPlayer.OnCompletionListener
{
	private final MultimediaToolsImpl tools;

	public AlertCompletionListener(MultimediaToolsImpl tools)
	{
		this.tools = tools;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		tools.audioManager.abandonAudioFocus(tools.alertFocusListener);
	}
}
