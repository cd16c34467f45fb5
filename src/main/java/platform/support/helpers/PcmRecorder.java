package platform.support.helpers;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.e1c.mobile.MultimediaToolsImpl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Records PCM from the microphone into a stream on a thread of its own. Audio read while paused
 * is dropped; once recording is cleared the recorder stops and the stream is closed. A stream that
 * fails to take data ends the recording, and the native core hears that it stopped.
 */
public class PcmRecorder implements Runnable
{
	public volatile boolean paused;
	public volatile boolean recording;

	private final MultimediaToolsImpl tools;
	private final OutputStream stream;
	private final AudioRecord record;
	private final int bufferSize;

	/** Throws IllegalStateException when the microphone cannot be opened or started. */
	@SuppressLint("MissingPermission")
	public PcmRecorder(MultimediaToolsImpl tools, OutputStream stream, int sampleRate, int channelConfig, int audioFormat, int bufferSize)
	{
		this.tools = tools;
		this.stream = stream;
		this.bufferSize = bufferSize;
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);
		if (record.getState() != AudioRecord.STATE_INITIALIZED)
		{
			record.release();
			throw new IllegalStateException("AudioRecord is not initialized");
		}
		record.startRecording();
		if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
		{
			record.release();
			throw new IllegalStateException("AudioRecord did not start");
		}
		recording = true;
		new Thread(this, "PcmRecorder").start();
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[bufferSize];
		boolean failed = false;
		while (recording)
		{
			int read = record.read(buffer, 0, buffer.length);
			if (read <= 0 || paused)
				continue;
			try
			{
				stream.write(buffer, 0, read);
			}
			catch (IOException e)
			{
				failed = true;
				recording = false;
			}
		}
		record.stop();
		record.release();
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
		}
		if (failed)
			MultimediaToolsImpl.NativeOnStopAudioRecording(tools.nativeContext);
	}
}
