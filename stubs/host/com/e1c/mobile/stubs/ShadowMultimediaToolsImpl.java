// Native-core stand-in for MultimediaToolsImpl (see NativeCore).
package com.e1c.mobile.stubs;

import com.e1c.mobile.MultimediaToolsImpl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MultimediaToolsImpl.class)
public class ShadowMultimediaToolsImpl
{
	@Implementation
	protected static void NativePlayAudioComplete(long nativeContext, int sec)
	{
		NativeCore.record("NativePlayAudioComplete", nativeContext, sec);
	}

	@Implementation
	protected static void NativeOnPlayTextComplete(long nativeContext)
	{
		NativeCore.record("NativeOnPlayTextComplete", nativeContext);
	}

	@Implementation
	protected static void NativeTtsInitialized(long nativeContext)
	{
		NativeCore.record("NativeTtsInitialized", nativeContext);
	}

	/** A stream that keeps what is written; NativeCore.recordStream holds the last one. */
	@Implementation
	protected static OutputStream NativeOpenAudioRecordStream(long nativeContext)
	{
		NativeCore.record("NativeOpenAudioRecordStream", nativeContext);
		NativeCore.recordStream = new ByteArrayOutputStream();
		return NativeCore.recordStream;
	}

	@Implementation
	protected static void NativeOnStopAudioRecording(long nativeContext)
	{
		NativeCore.record("NativeOnStopAudioRecording", nativeContext);
	}
}
