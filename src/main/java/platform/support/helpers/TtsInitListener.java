package platform.support.helpers;

import android.speech.tts.TextToSpeech;

import com.e1c.mobile.MultimediaToolsImpl;

/**
 * TextToSpeech's init: once the engine is ready it gets the utterance listener, speech gets its
 * focus listener (one without a player), and the native core is told.
 */
public class TtsInitListener implements TextToSpeech.OnInitListener
{
	private final MultimediaToolsImpl tools;

	public TtsInitListener(MultimediaToolsImpl tools)
	{
		this.tools = tools;
	}

	@Override
	public void onInit(int status)
	{
		if (status != TextToSpeech.SUCCESS)
			return;
		tools.speechFocusListener = tools.new AudioFocusListener();
		tools.tts.setOnUtteranceProgressListener(tools.new TTSUtteranceProgressListener());
		MultimediaToolsImpl.NativeTtsInitialized(tools.nativeContext);
	}
}
