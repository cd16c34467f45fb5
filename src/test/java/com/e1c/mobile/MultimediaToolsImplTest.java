/*
 * Robolectric tests that drive MultimediaToolsImpl through file and PCM recording, playback, sound
 * alerts, vibration, text-to-speech and audio focus, and that read its native callbacks from the
 * NativeCore stub's call log. Each test starts with a cleared stub, a running App activity and a
 * fresh tools object built with 5, which comes back as the first argument of every native callback
 * checked. Tests pause and resume App to send the app to the background and bring it back. Work
 * posted to the main looper runs only when a test idles it, so most checks come after idle().
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.UtteranceProgressListener;

import com.e1c.mobile.stubs.NativeCore;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MultimediaToolsImplTest
{
	/**
	 * Notification id that notified() and the foreground service check look for while App is in
	 * the background.
	 */
	static final int NOTIFICATION = 1879048192;

	ActivityController<App> app;
	Application ctx;
	MultimediaToolsImpl tools;

	@Before
	public void setUp()
	{
		NativeCore.reset();
		app = Robolectric.buildActivity(App.class).setup();
		ctx = RuntimeEnvironment.getApplication();
		// Every source plays for 3 s but the missing one.
		DataSource missing = DataSource.toDataSource(ctx, android.net.Uri.parse("/sdcard/missing.mp3"));
		// MediaInfo(3000, 0) gives every source a 3000 ms duration, so playback ends after 3 s of
		// looper time; the missing path gets no media info, and the tests expect that to show as a
		// duration of -1 and a failed playAudio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(missing) ? null : new ShadowMediaPlayer.MediaInfo(3000, 0));
		tools = new MultimediaToolsImpl(5);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins the arguments of every call of that name in order, e.g. two completions give "[5,
	 * 3][5, 1]"; with no calls the result is an empty string.
	 */
	String calls(String name)
	{
		StringBuilder s = new StringBuilder();
		for (NativeCore.Call c : NativeCore.calls(name))
			s.append(Arrays.toString(c.args));
		return s.toString();
	}

	boolean notified()
	{
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION) != null;
	}

	@Test
	public void fileRecordingStartsOnceAndStopsWithNotice()
	{
		String file = new File(ctx.getCacheDir(), "rec.m4a").getPath();
		assertEquals(0, tools.startAudioRecording(file, 0, false, 44100, 64000, false, false));
		Object recorder = tools.recorder;
		assertNotNull(recorder);
		// A second start while the file recorder is running still returns 0 and keeps the same
		// recorder object.
		assertEquals(0, tools.startAudioRecording(file, 0, true, 44100, 64000, false, false));
		assertSame(recorder, tools.recorder);
		tools.stopAudioRecording(true);
		// The stop notice reaches the native core through the main looper, so it is logged only
		// after idling.
		idle();
		assertNull(tools.recorder);
		assertEquals("[5]", calls("NativeOnStopAudioRecording"));
	}

	@Test
	public void pcmRecorderStartFailures()
	{
		// A rate that the microphone refuses: no stream is opened.
		assertEquals(5, tools.startAudioRecording(null, 1, false, 1, 0, false, false));
		assertEquals(0, NativeCore.calls("NativeOpenAudioRecordStream").size());
		assertNull(tools.pcmRecorder);
	}

	@Test
	public void pcmRecordingStreamsAndPausesWithApp() throws Exception
	{
		// Every read fills the buffer with 7, so a 7 as the first byte in recordStream shows that
		// samples went through.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			public int readInByteArray(byte[] data, int offset, int size, boolean block)
			{
				Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
		assertEquals(0, tools.startAudioRecording(null, 1, false, 16000, 0, true, false));
		// The PCM reader runs off the test thread, so this polls up to 500 × 10 ms for the first
		// bytes.
		for (int i = 0; i < 500 && NativeCore.recordStream.size() == 0; i++)
			Thread.sleep(10);
		assertEquals(7, NativeCore.recordStream.toByteArray()[0]);
		// Going to the background pauses the PCM recorder and shows the NOTIFICATION; resuming
		// undoes both.
		app.pause();
		assertTrue(tools.pcmRecorder.paused);
		assertTrue(notified());
		app.resume();
		assertFalse(tools.pcmRecorder.paused);
		assertFalse(notified());
		tools.stopAudioRecording(false);
		assertNull(tools.pcmRecorder);
	}

	@Test
	public void foregroundServiceRecording()
	{
		AudioForegroundService service = Robolectric.buildService(AudioForegroundService.class).create().get();
		// Makes bindService for this intent reach the built service's binder; without it the bind
		// has no service to connect to and foregroundService would stay null.
		shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(new Intent(ctx, AudioForegroundService.class),
			new ComponentName(ctx, AudioForegroundService.class), service.onBind(null));
		tools.startAudioRecording(new File(ctx.getCacheDir(), "rec.m4a").getPath(), 0, false, 44100, 64000, true, true);
		idle();
		assertSame(service, tools.foregroundService);
		app.pause();
		assertEquals(NOTIFICATION, shadowOf(service).getLastForegroundNotificationId());
		app.resume();
		assertTrue(shadowOf(service).isForegroundStopped());
		tools.stopAudioRecording(false);
		assertNull(tools.foregroundService);
		assertFalse(shadowOf(ctx).getBoundServiceConnections().contains(tools.serviceConnection));
	}

	@Test
	public void playbackDurationAndTempFile()
	{
		String temp = tools.requestTempFilePath();
		assertTrue(new File(temp).exists());
		// After 4 s of looper time, past the 3 s end, the completion reports [5, 3] and the file
		// from requestTempFilePath is gone.
		assertTrue(tools.playAudio(0, false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("[5, 3]", calls("NativePlayAudioComplete"));
		assertFalse(new File(temp).exists());

		assertTrue(tools.playAudio("/sdcard/a.mp3", 1, false));
		idle();
		// Starting at 1 puts the position at 1000 ms, and stopping then reports [5, 1]: the second
		// argument follows the position in whole seconds.
		assertEquals(1000, tools.playbackPlayer.getCurrentPosition());
		tools.stopAudioPlayback();
		assertEquals("[5, 3][5, 1]", calls("NativePlayAudioComplete"));
		assertEquals(3, tools.getAudioDuration("/sdcard/a.mp3"));
		assertEquals(-1, tools.getAudioDuration("/sdcard/missing.mp3"));
		assertFalse(tools.playAudio("/sdcard/missing.mp3", 0, false));
	}

	@Test
	public void soundAlertsAndVibration()
	{
		Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 0, 100, 50, 100 };
		assertTrue(tools.playSoundAlert("defaultSoundAlert", pattern, false));
		assertTrue(tools.alertPlayer.isPlaying());
		assertTrue(Arrays.equals(pattern, shadowOf(vibrator).getPattern()));
		// A known but empty alert still returns true, yet leaves the alert player stopped.
		assertTrue(tools.playSoundAlert("emptySoundAlert", pattern, false));
		assertFalse(tools.alertPlayer.isPlaying());
		assertFalse(tools.playSoundAlert("no_such_sound", pattern, true));
		tools.playVibro();
		assertEquals(400, shadowOf(vibrator).getMilliseconds());
	}

	/**
	 * The shadow engine is made ready here by calling its onInit listener with SUCCESS; the
	 * returned listener lets tests report each utterance as done.
	 */
	UtteranceProgressListener initTts()
	{
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		tools.initTts();
		// The engine reports that it is ready.
		shadowOf(tools.tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		assertEquals("[5]", calls("NativeTtsInitialized"));
		return shadowOf(tools.tts).getUtteranceProgressListener();
	}

	@Test
	public void textToSpeechInChunks()
	{
		UtteranceProgressListener engine = initTts();
		assertTrue(tools.isTextPlaybackSupported("en_US"));
		assertFalse(tools.isTextPlaybackSupported("xx"));
		String sentence = "word ".repeat(70).trim() + ". ";
		assertTrue(tools.playText("Hello.\nThen " + sentence + "Bye.", "en-US", 1, 1, false));
		// Chunks hold at most 300 characters and break after a space: "Then " plus 59 copies of
		// "word " is exactly 300, so the other 11 words and the full stop form the next chunk; the
		// chunk before the newline ends with a space in its place.
		assertEquals(Arrays.asList("Hello. ", "Then " + "word ".repeat(59), "word ".repeat(11).trim() + ". ", "Bye."), tools.textChunks);
		// Each chunk is spoken only after the previous utterance, whose id is its index, is
		// reported done; the last one brings a single NativeOnPlayTextComplete.
		for (int i = 0; i < 4; i++)
		{
			assertEquals(tools.textChunks.get(i), shadowOf(tools.tts).getLastSpokenText());
			engine.onDone(String.valueOf(i));
		}
		assertEquals("[5]", calls("NativeOnPlayTextComplete"));

		// A word longer than a chunk is cut inside.
		tools.playText("x".repeat(350), "", 1, 1, false);
		assertEquals(Arrays.asList("x".repeat(300), "x".repeat(50)), tools.textChunks);
		assertFalse(tools.playText("hi", "xx", 1, 1, false));
		// freeResources shuts the engine down and takes the tools off App's lifecycle listeners.
		tools.freeResources();
		assertTrue(shadowOf(tools.tts).isShutdown());
		assertFalse(App.sActivity.lifecycleListeners.contains(tools));
	}

	@Test
	public void audioFocusBranches()
	{
		initTts();
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// With focus refused, playText still returns true, but nothing is spoken.
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		assertTrue(tools.playText("Refused.", "en_US", 1, 1, false));
		assertNull(shadowOf(tools.tts).getLastSpokenText());
		shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

		tools.playAudio("/sdcard/a.mp3", 2, false);
		idle();
		// A transient loss pauses playback and reports position 2 once; regaining focus resumes
		// without a report; a full loss stops it and adds a second report.
		tools.playbackFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(tools.playbackPlayer.isPlaying());
		assertEquals("[5, 2]", calls("NativePlayAudioComplete"));
		tools.playbackFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(tools.playbackPlayer.isPlaying());
		tools.playbackFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertFalse(tools.playbackPlayer.isPlaying());
		assertEquals(2, NativeCore.calls("NativePlayAudioComplete").size());
	}
}
