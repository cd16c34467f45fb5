package platform.support.helpers;

import com.e1c.mobile.MultimediaToolsImpl;

/** Tells the native core, on the UI thread, that audio recording has stopped. */
public class RecordingStopTask implements Runnable
{
	private final MultimediaToolsImpl tools;

	public RecordingStopTask(MultimediaToolsImpl tools)
	{
		this.tools = tools;
	}

	@Override
	public void run()
	{
		MultimediaToolsImpl.NativeOnStopAudioRecording(tools.nativeContext);
	}
}
