/*
 * Bridges native code to Android media services: it plays audio files and bundled sounds through
 * one MediaPlayer, plays short alerts with optional vibration through a second one, speaks text
 * via TextToSpeech in chunks, and records audio either to a file with MediaRecorder or as raw PCM
 * written to a stream that native code supplies. Each playback path requests audio focus first
 * with its own AudioFocusListener, which pauses, ducks or stops the matching output. Completion
 * and stop events go back to native code through the static native callbacks, keyed by
 * nativeContext. The constructor registers the instance as an activity lifecycle listener, and
 * freeResources unregisters it, so recording can pause and resume with the activity or run under a
 * bound foreground service. The tempFile returned by requestTempFilePath is shared state:
 * playAudio hands it to playbackTempFile to be deleted once playback stops, and getAudioDuration
 * deletes it.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.annotation.Keep;

import platform.support.helpers.PlaybackCompletionListener;
import platform.support.helpers.AlertCompletionListener;
import platform.support.helpers.TtsInitListener;
import platform.support.helpers.RecordingStopTask;
import platform.support.helpers.PcmRecorder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MultimediaToolsImpl implements App.LifecycleListener
{	
	/**
	 * Opaque handle that is passed back unchanged with every native callback.
	 */
	public long nativeContext;
	
	/**
	 * sec is the playback position in whole seconds, computed as getCurrentPosition() / 1000.
	 */
	public native static void NativePlayAudioComplete(long nativeContext, int sec);
	public native static void NativeOnPlayTextComplete(long nativeContext);
	public native static boolean NativeTryLockDevices(int view, int flags);
	public native static void NativeUnlockDevices(int view);
	public native static void NativeTtsInitialized(long nativeContext);
	public native static OutputStream NativeOpenAudioRecordStream(long nativeContext);
	public native static void NativeOnStopAudioRecording(long nativeContext);
	
	/**
	 * Player used for playAudio on STREAM_MUSIC; AudioFocusListener compares its player against
	 * this field to tell file playback apart from alerts.
	 */
	public MediaPlayer playbackPlayer;
	public AudioFocusListener playbackFocusListener;
	
	public MediaPlayer alertPlayer;
	public AudioFocusListener alertFocusListener;
	
	public Vibrator vibrator;
	/**
	 * Stays false when the reflective hasVibrator call is missing or throws, which turns off every
	 * vibration path.
	 */
	public boolean hasVibrator;
	
	/**
	 * Four-argument speak overload, looked up in playText on API 21+; while it is null,
	 * speakNextChunk falls back to the HashMap overload.
	 */
	public Method speakMethod;
	
	public TextToSpeech tts;
	public AudioFocusListener speechFocusListener;
	
	/**
	 * Index of the next chunk to queue; it doubles as the utterance id.
	 */
	public int utteranceIndex;
	/**
	 * Utterance id whose completion ends text playback; stopTextPlayback lowers it to stop the
	 * chunk chain early.
	 */
	public int lastUtteranceIndex;
	
	public List<String> textChunks;
	
	/**
	 * Both flags are copied from forceDoubleStream; when a flag is true, stopPlaybackOnBackground
	 * leaves that output running.
	 */
	public boolean audioPauseIgnored;
	public boolean textPauseIgnored;
	
	public boolean pauseRecordingOnLifecycle; // calculated
	public boolean recordingForegroundService; // requested
	
	/**
	 * Set only when a pause actually took effect, so resumeRecording can skip the resume work when
	 * no pause happened.
	 */
	public boolean recordingPaused; // real pause/resume state
	
	public Object unusedHandle;
	
	public MediaRecorder recorder;
	public PcmRecorder pcmRecorder;
	public AudioForegroundService foregroundService;
	
	public AudioManager audioManager;
	
	
	public File tempFile;
	public File playbackTempFile;

	@Keep
	public MultimediaToolsImpl(long ctx)
	{
		playbackPlayer = new MediaPlayer();
		playbackPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		playbackPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
		playbackFocusListener = new AudioFocusListener(playbackPlayer);
		
		alertPlayer = new MediaPlayer();
		alertPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
		alertPlayer.setOnCompletionListener(new AlertCompletionListener(this));
		alertFocusListener = new AudioFocusListener(alertPlayer);
		
		vibrator = (Vibrator) App.sActivity.getSystemService(Context.VIBRATOR_SERVICE);
		
		hasVibrator = false;
		try 
		{
			Method hasVibratorMethod = Vibrator.class.getMethod("hasVibrator");
			hasVibrator = (Boolean) hasVibratorMethod.invoke(vibrator);
		}
		catch(Throwable t)
		{
		}
		
		nativeContext = ctx;
		tempFile = null;
		playbackTempFile = null;
		
		audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
		
		// freeResources must be called to remove this registration.
		App.sActivity.lifecycleListeners.add(this);
	}
	
	/**
	 * Listeners are detached before each engine is stopped, so teardown does not deliver
	 * completion callbacks into native code.
	 */
	@Keep
	public void freeResources()
	{
		if (tts != null)
		{
			if(Utils.getAndroidVersionCode() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				try
				{
					// The progress-listener setter is looked up reflectively, and any failure is
					// ignored.
					Method setListenerMethod = TextToSpeech.class.getMethod("setOnUtteranceProgressListener", Class.forName("android.speech.tts.UtteranceProgressListener"));
					setListenerMethod.invoke(tts, new Object[] { null });
				}
				catch(Throwable t)
				{
				}
			}
			else
			{
				tts.setOnUtteranceCompletedListener(null);
			}
			audioManager.abandonAudioFocus(speechFocusListener);
			stopTextPlayback();
			tts.shutdown();
		}
			
		if (playbackPlayer != null)
		{
			playbackPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(playbackFocusListener);
			playbackPlayer.stop();
			playbackPlayer.release();
			
			if (playbackTempFile != null)
			{
				playbackTempFile.delete();
				playbackTempFile = null;
			}
		}
			
		if (alertPlayer != null)
		{
			alertPlayer.setOnCompletionListener(null);
			audioManager.abandonAudioFocus(alertFocusListener);
			alertPlayer.stop();
			alertPlayer.release();
		}
		
		App.sActivity.lifecycleListeners.remove(this);
	}

	/**
	 * On API 26+ it creates the channel before building, because notifications posted there need a
	 * channel id. The title is the app name and the text is the given message.
	 */
	public final Notification buildNotification(Context ctx, String message) 
	{
		final String NOTIFICATION_CHANNEL_ID = "1c_mobile_audio_channel";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
			NotificationChannel channel =
					new NotificationChannel(NOTIFICATION_CHANNEL_ID,
							"1C Audio Channel",
							NotificationManager.IMPORTANCE_DEFAULT);

			NotificationManager manager = ctx.getSystemService(NotificationManager.class);
			manager.createNotificationChannel(channel);
		}
		
		Notification.Builder builder = new Notification.Builder(ctx)
			.setContentTitle(Utils.getAppName(ctx))
			.setContentText(message);
		
		PushNotificationService.applyNotificationIcons(ctx, builder);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
	
		return builder.build();
	}
	
	@Override
	public void onPause()
	{
		// Lifecycle-driven pausing happens only when startAudioRecording was called with
		// pauseOnLifecycle set.
		if(pauseRecordingOnLifecycle)
		{
			pauseRecording(App.sActivity);
		}
	}
	
	@Override
	public void onResume()
	{
		if(pauseRecordingOnLifecycle)
		{
			resumeRecording(App.sActivity);
		}
	}
	
	@Override
    public void onAppStart()
	{
    }
	
	@Override
    public void onAppTerminate()
	{
		// Only foreground-service recordings are handled here: the foreground notification is
		// removed (stopForeground on P+, otherwise the posted notification is cancelled), and then
		// recording stops without the stop notification.
		if(recordingForegroundService)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if(foregroundService != null)
					foregroundService.stopForeground(true);
			}
			else
			{
				cancelNotification(App.sActivity);
			}
		
			stopAudioRecording(false);
		}
    }
	
	@Override
    public void onAppExit()
	{
    }
	
	/**
	 * Returns true when recording is left running or is paused. In foreground-service mode nothing
	 * is paused: the in-progress notification is shown, and true is returned even before the
	 * service connects. Without the service, PCM recording pauses through a flag, and
	 * MediaRecorder pauses reflectively on API 24+.
	 */
	public boolean pauseRecording(Context ctx)
	{	
		if(recordingForegroundService)
		{
			if(foregroundService != null)
			{
				Notification notification = buildNotification(ctx, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_IN_PROGRESS"));
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					foregroundService.startForeground(1879048192, notification);
				else 
				{
					NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(1879048192, notification);
				}
			}
			
			return true;
		}
		else
		{
			if(pcmRecorder != null)
			{
				pcmRecorder.paused = true;
	
				showPausedNotification(ctx);
				recordingPaused = true;
	
				return true;
			}
	
			if(recorder != null)
			{
				if(Build.VERSION.SDK_INT >= 24)
				{
					try
					{
						Method method = recorder.getClass().getDeclaredMethod("pause");
						method.invoke(recorder);
						showPausedNotification(ctx);
						recordingPaused = true;
	
						return true;
					}
					catch (Exception e)
					{
						return false;
					}
				}
				else
				{					
					// Older MediaRecorder versions cannot pause, so the recording is stopped and
					// finalized; the method returns false and recordingPaused stays false, so
					// resumeRecording will not restart it.
					stopAudioRecording(pauseRecordingOnLifecycle);
					showPausedNotification(ctx);
				}
			}
		}

		return false;
	}

	public void resumeRecording(Context ctx)
	{
		// In foreground-service mode resuming only removes the in-progress notification, because
		// recording never stopped.
		if(recordingForegroundService)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if(foregroundService != null)
					foregroundService.stopForeground(true);
			}
			else
				cancelNotification(ctx);
		}
		else
		{
			// The paused notification is cancelled even when no pause took place.
			cancelNotification(ctx);
			
			// Если не было паузы, то не нужно возобновлять
			if(recordingPaused == false)
				return;
			
			if(pcmRecorder != null)
				pcmRecorder.paused = false;
			
			if(recorder != null && Build.VERSION.SDK_INT >= 24)
			{
				try
				{
					Method method = recorder.getClass().getDeclaredMethod("resume");
					method.invoke(recorder);
				}
				catch (Exception e)
				{
				}
			}
			
			recordingPaused = false;
		}
	}
	
	public final void showPausedNotification(Context ctx)
	{
		Notification notification = buildNotification(ctx, Utils.NativeLoadString("IDS_MULTIMEDIATOOLS_AUDIORECORDING_PAUSED"));
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1879048192, notification);
	}
	
	public final void cancelNotification(Context ctx)
	{
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1879048192);
	}

	@Override
	public void stopPlaybackOnBackground()
	{	
		// Each output stops on going to the background unless it was started with
		// forceDoubleStream.
		if(!textPauseIgnored)
		{
			stopTextPlayback();
		}
		
		if(!audioPauseIgnored)
		{
			stopAudioPlayback();
		}
	}
	
	/**
	 * Returns 0 on success, 5 on a general failure and 6 on an IllegalStateException. Type 0
	 * records AAC in MPEG-4 to audioFileName, and type 1 records 16-bit PCM into the stream from
	 * NativeOpenAudioRecordStream. Any other type, or a recorder of that type that already exists,
	 * returns 0 without starting anything new.
	 */
	@Keep
	public int startAudioRecording(String audioFileName, int audioRecordingType, boolean stereo, int audioSamplingRate, int audioEncodingBitRate, boolean pauseOnLifecycle, boolean foregroundService)
	{
		String info = this + ".startAudioRecording(" + audioFileName + ", " + audioRecordingType + ", " + stereo + ", " + audioSamplingRate + ", " + 
				audioEncodingBitRate + ")";
			
		// These flags are overwritten before the duplicate-recorder check, so they apply to an
		// existing recording as well.
		pauseRecordingOnLifecycle = pauseOnLifecycle;
		recordingForegroundService = foregroundService;
		int result = 0;
		recordingPaused = false;

		switch(audioRecordingType)
		{
		case 0:
			if(this.recorder != null) 
				break; // старый объект еще не высвободился и не вызвал stopRecording + зависший recording
			
			try 
			{
				recorder = new MediaRecorder();
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setAudioSamplingRate(audioSamplingRate);
				recorder.setAudioEncodingBitRate(audioEncodingBitRate);
				// Two channels are used for stereo and one for mono.
				recorder.setAudioChannels(stereo ? 2 : 1);
				recorder.setOutputFile(audioFileName);
				recorder.prepare();
				recorder.start();
			}
			catch(IllegalStateException e)
			{
				result = 6;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = 5;
			}
			break;
			
		case 1:
			if(this.pcmRecorder != null) 
				break; // старый объект еще не высвободился и не вызвал stopRecording + зависший recording
			
			int channelConfig = stereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				
			// The smallest buffer AudioRecord accepts for this rate and format; the error codes
			// mean the parameters are not supported, which maps to result 5.
			int bufferSize = AudioRecord.getMinBufferSize(audioSamplingRate, channelConfig, audioFormat);
			if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE)
			{
				result = 5;
				break;
			}

			OutputStream stream = NativeOpenAudioRecordStream(nativeContext);
			// When native code returns no stream, no PcmRecorder is created and result stays 0.
			if(stream != null)
			{
				try 
				{
					pcmRecorder = new PcmRecorder(this, stream, audioSamplingRate, channelConfig, audioFormat, bufferSize);
				}
				catch(IllegalStateException e)
				{
					result = 6;
				}
				catch (Exception e)
				{
					result = 5;
				}
			}
			break;
		}
		
		if(result == 0)
		{
			if(foregroundService)
			{
				Context appContext = App.sActivity.getApplicationContext();
				// The service is bound asynchronously, so foregroundService stays null until
				// onServiceConnected runs; pauseRecording skips the notification until then.
				appContext.bindService(new Intent(appContext, AudioForegroundService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			// Any partial setup is torn down; the stop notification is posted only when lifecycle
			// pausing was requested.
			stopAudioRecording(pauseRecordingOnLifecycle);
		}

		return result;
	}
	
	/**
	 * The service is unbound only once it has connected. PCM recording ends by clearing the
	 * recorder's recording flag. For MediaRecorder, an exception from stop is ignored so that
	 * release still runs, and when notify is set a RecordingStopTask is posted to the UI thread.
	 */
	@Keep
	public void stopAudioRecording(boolean notify)
	{
		String info = this + ".stopAudioRecording()";
		
		if(recordingForegroundService && foregroundService != null)
		{
			App.sActivity.getApplicationContext().unbindService(serviceConnection);
			foregroundService = null;
		}
		
		if(pcmRecorder != null)
		{
			pcmRecorder.recording = false;
			pcmRecorder = null;
		}

		if(recorder != null)
		{
			try
			{
				recorder.stop();
			}
			catch(RuntimeException e)
			{

			}

			recorder.release();
			recorder = null;

			if(notify)
				App.sActivity.runOnUiThread(new RecordingStopTask(this));
		}
	}
	
	/**
	 * tts must exist, so initTts has to run first. An empty name gives the default locale.
	 * Otherwise the name is split on '_' or '-': "en_US" gives Locale("en","US"), three parts add
	 * a variant, and any other count passes the whole string as the language. Returns null unless
	 * the engine reports the language available.
	 */
	public final Locale resolveLocale(String localeName)
	{
		Locale loc;
		int result;
		
		if(localeName.isEmpty())
		{
			loc = Locale.getDefault();
		}
		else
		{
			String[] localeComponents = localeName.split("[_-]");
			if(localeComponents.length == 3)
			{
				loc = new Locale(localeComponents[0], localeComponents[1], localeComponents[2]);
			}
			else if(localeComponents.length == 2)
			{
				loc = new Locale(localeComponents[0], localeComponents[1]);
			}
			else
			{
				loc = new Locale(localeName);
			}
		}

		result = tts.isLanguageAvailable(loc);
		boolean supportedLanguage = false;
		// Any result other than missing data or not supported counts as usable, including a match
		// on language only.
		supportedLanguage = (result != tts.LANG_MISSING_DATA && result != tts.LANG_NOT_SUPPORTED);
		
		return supportedLanguage ? loc : null;
	}
	
	@Keep
	public int getAudioDuration()
	{
		// Measures the file made by requestTempFilePath.
		return getAudioDuration(tempFile.getAbsolutePath(), false);
	}
	
	@Keep
	public int getAudioDuration(String fileName)
	{
		return getAudioDuration(fileName, false);
	}
	
	/**
	 * Returns the duration truncated to whole seconds, for example 2500 ms gives 2, or -1 when
	 * preparation fails. tempFile is deleted whichever file was measured.
	 */
	@Keep
	public int getAudioDuration(String fileName, boolean isPlatformResource)
	{
		MediaPlayer mp;
		int result;
		
		result = -1;		
		mp = new MediaPlayer();
		
		if (isPlatformResource ? prepareAsset(fileName, mp, "platform_sounds") : prepareUri(Uri.parse(fileName), mp)) // вернем -1 если рингтон пуст или не смог загрузиться
		{
			result = mp.getDuration() / 1000;
			mp.release();
		}
		
		if (tempFile != null)
		{
			tempFile.delete();
			tempFile = null;
		}
		
		return result;
	}

	public final boolean prepareUri(final Uri uri, final MediaPlayer mp)
    {
        try
		{
			// Reset returns the player to the idle state, so the same player can be prepared again
			// for a new source.
			mp.reset();

			mp.setDataSource(App.sActivity, uri);

			mp.prepare();

			return true;
		}
		catch(IllegalArgumentException e)
		{
		}
		catch(SecurityException e)
		{
		}
		catch(IllegalStateException e)
		{
		}
		catch(IOException e)
		{
		}

		return false;
    }
	
	@Keep
	public void initTts() 
	{
		tts = new TextToSpeech(App.sActivity, new TtsInitListener(this));
	}
	
	@Keep
	public boolean isTextPlaybackSupported(String localeName)
	{
		Locale loc = resolveLocale(localeName);
		
		if(loc == null)
			return false;
			
		return true;
	}
	
	/**
	 * The asset path is built as subdir/resName.mp3, for example "sounds" and "ding" give
	 * "sounds/ding.mp3"; only an IOException is turned into false.
	 */
	public final boolean prepareAsset(final String resName, final MediaPlayer mp, String subdir)
    {
        try
		{
			String assetPath = String.format("%s/%s.mp3", subdir, resName);
			AssetFileDescriptor afd = App.sActivity.getAssets().openFd(assetPath);
			
			mp.reset();
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.prepare();

			return true;
		}
		catch(IOException e)
		{
		}


		return false;
    }
	
	/**
	 * Queues the chunk at utteranceIndex with that index as its utterance id and then advances the
	 * index; TTSUtteranceProgressListener matches these ids to decide whether to continue.
	 */
	public final void speakNextChunk()
	{
		String chunk = textChunks.get(utteranceIndex);
		
		if (speakMethod != null)
		{
			try
			{
				// QUEUE_ADD appends to the engine queue; the params bundle is null, and failures
				// are ignored.
				speakMethod.invoke(tts, new Object[] { chunk, (1/*TextToSpeech.QUEUE_ADD*/), null, String.valueOf(utteranceIndex) });
			}
			catch(Throwable t) {}
		}
		else
		{
			HashMap<String, String> hashMap = new HashMap<String, String>();
			hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceIndex));
			
			tts.speak(chunk, TextToSpeech.QUEUE_ADD, hashMap);
		}
		
		++utteranceIndex;
	}
	
	@SuppressLint("MissingPermission")
	@Keep
	public boolean playSoundAlert(String soundURI, long[] vibrationPattern, boolean isPlatformResource)
	{
		boolean soundPrepared;
			
		if(alertPlayer.isPlaying())
			alertPlayer.stop();
		
		soundPrepared = false;
		
		if(soundURI.equals("defaultSoundAlert"))
		{		
			Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			if(defaultUri != null)
			{
				soundPrepared = prepareUri(defaultUri, alertPlayer);
			}
		}
		else if(soundURI.equals("emptySoundAlert"))
		{
			//ничего не готовим
		}
		else
		{
			soundPrepared = isPlatformResource ? prepareAsset(soundURI, alertPlayer, "platform_sounds") : prepareAsset(soundURI, alertPlayer, "sounds");
			
			if(!soundPrepared)
				return false;
		}
		
		// возможно вернуть false (открытое системное окно отключения звука)
		if (soundPrepared && audioManager.requestAudioFocus(alertFocusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
		{
			alertPlayer.start();
		}

		// A repeat index of -1 plays the pattern once; on API 21+ the call goes through reflection
		// so it can pass USAGE_NOTIFICATION audio attributes.
		if(hasVibrator)
		{
			if(Utils.getAndroidVersionCode() >= 21)
			{
				try 
				{	
					Class AudioAttributesClass = Class.forName("android.media.AudioAttributes");
					Class AudioAttributesBuilderClass = Class.forName("android.media.AudioAttributes$Builder");
					
					Object audioAttributesBuilderInstance = AudioAttributesBuilderClass.newInstance();
					Method setUsageMethod = AudioAttributesBuilderClass.getMethod("setUsage", int.class);
					setUsageMethod.invoke(audioAttributesBuilderInstance, AudioAttributesClass.getField("USAGE_NOTIFICATION").getInt(null));
					
					Object audioAttributesBuilder = AudioAttributesBuilderClass.getMethod("build").invoke(audioAttributesBuilderInstance);
					
					Method vibrateMethod = Vibrator.class.getMethod("vibrate", Class.forName("[J"), 
					int.class, AudioAttributesClass);
					
					vibrateMethod.invoke(vibrator, new Object[] { vibrationPattern, -1, audioAttributesBuilder });
				}
				catch(Throwable t) 
				{
					
				}
			}
			else
			{
				vibrator.vibrate(vibrationPattern, -1);
			}    
		}
		
		return true;
	}
	
	@SuppressLint("MissingPermission")
	@Keep
	public void playVibro()
	{
		if (hasVibrator)
		{
			if(android.os.Build.VERSION.SDK_INT >= 26)
				vibrator.vibrate(VibrationEffect.createOneShot(400, -1));
			else
				vibrator.vibrate(400);
		}
	}

	@Keep
	public String requestTempFilePath()
	{
		try 
		{
			// With a null suffix, createTempFile uses ".tmp"; the new file replaces the previous
			// tempFile reference.
			tempFile = File.createTempFile("tempAudioFile", null, App.sActivity.getCacheDir());
			
			return tempFile.getAbsolutePath();
		}
		catch (IOException e)
		{
			return null;
		} 
	}
	
	/**
	 * Drives the chunk chain: each finished chunk queues the next one until the chunk with id
	 * lastUtteranceIndex is done.
	 */
	@SuppressLint("NewApi")
	@Keep
	public class TTSUtteranceProgressListener extends UtteranceProgressListener
	{
		@Override
		public void onDone(String utteranceId) 
		{
			// Example with three chunks: lastUtteranceIndex is 2, so onDone("0") queues chunk 1,
			// onDone("1") queues chunk 2, and onDone("2") clears the list and reports completion.
			if(utteranceId.equals(String.valueOf(lastUtteranceIndex)))
			{
				textChunks.clear();
				NativeOnPlayTextComplete(nativeContext);
			}
			else
				speakNextChunk();
		}
		
		@Override
		public void onError(String utteranceId)
		{
			// An error on any chunk ends the whole text playback.
			textChunks.clear();
			NativeOnPlayTextComplete(nativeContext);
		}

		@Override
		public void onStart(String arg0)
		{
		}
	}
	
	/**
	 * Returns true without speaking when audio focus is denied, and false when the locale is
	 * unsupported or the speak overload cannot be found. The text is split into sentences, and
	 * sentences over 300 chars are split further, to keep each utterance short.
	 */
	@Keep
	public boolean playText(String textToSpeech, String localeName, double rate, double pitch, boolean forceDoubleStream)
    {
		stopTextPlayback();
		
		if(audioManager.requestAudioFocus(speechFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			return true;
		
		textPauseIgnored = forceDoubleStream;
		
		Locale loc = resolveLocale(localeName);
		textChunks = new ArrayList<String>();
		utteranceIndex = 0;
		
		if(loc == null)
		{
			return false;
		}
		
		tts.setLanguage(loc);
		tts.setSpeechRate((float)rate);
		tts.setPitch((float)pitch);
		
		BreakIterator sentenceInterator = BreakIterator.getSentenceInstance(loc);
		// Newlines become spaces, so line breaks do not create sentence boundaries.
		String replaced = textToSpeech.replace('\n', ' ');
		sentenceInterator.setText(replaced);
		
		int endChunk = sentenceInterator.first();
		int end = sentenceInterator.next();

		while (end != BreakIterator.DONE) 
		{
			if (end - endChunk > 300)
			{
				BreakIterator wordIterator = BreakIterator.getWordInstance(loc);
				String sentence = replaced.substring(endChunk, end);
				wordIterator.setText(sentence);
				int wordStart = wordIterator.first();
				
				int wordEnd = wordIterator.next();
				int lastWordEnd = -1;
				
				while (wordEnd != BreakIterator.DONE)
				{
					// When the span since wordStart would pass 300 chars, the text up to the last
					// word end that fit is emitted. Example: with word ends at 250 and 320, chunk
					// [0,250) is emitted and then 320-250 fits. wordEnd is not advanced here, so
					// it is checked again against the new start.
					if(wordEnd - wordStart > 300)
					{
						// no word boundary fits into the chunk: cut inside the word
						if(lastWordEnd == -1)
							lastWordEnd = wordStart + 300;
						
						textChunks.add(sentence.substring(wordStart, lastWordEnd));
								
						wordStart = lastWordEnd;
						lastWordEnd = -1;
					}
					else
					{
						lastWordEnd = wordEnd;
						wordEnd = wordIterator.next();
					}
				}
	
				// Emits the remainder after the last split.
				if(lastWordEnd != -1)
					textChunks.add(sentence.substring(wordStart, lastWordEnd));
			}
			else
				textChunks.add(replaced.substring(endChunk, end));
			
			endChunk = end;
			end = sentenceInterator.next();
		}
		
		// The id of the final chunk is the one whose onDone reports completion.
		lastUtteranceIndex = textChunks.size() - 1;
		
		if(Utils.getAndroidVersionCode() >= 21)
		{
			try
			{
				speakMethod = TextToSpeech.class.getMethod("speak", new Class[] { CharSequence.class, int.class, Bundle.class, String.class });
			}
			catch(Throwable t)
			{
				return false;
			}
		}
		speakNextChunk();
		return true;
    }
	
	@Keep
	public void stopTextPlayback()
	{
		// Lowering lastUtteranceIndex to the most recently queued chunk makes the progress
		// listener treat that chunk as the last, so no more chunks are queued after stop.
		if (tts != null && tts.isSpeaking())
		{
			lastUtteranceIndex = utteranceIndex - 1;
			
			tts.stop();
		}
	}
	
	@Keep
	public void stopAudioPlayback()
	{
		if (playbackPlayer != null)
		{
			// Acts only while the player is playing; a player paused by a transient focus loss has
			// already reported and deleted its temp file.
			if (playbackPlayer.isPlaying())
			{
				playbackPlayer.stop();
				audioManager.abandonAudioFocus(playbackFocusListener);
				NativePlayAudioComplete(nativeContext, playbackPlayer.getCurrentPosition() / 1000);
				
				if (playbackTempFile != null)
				{
					playbackTempFile.delete();
					playbackTempFile = null;
				}
			}
		}
	}
	
	@Keep
	public boolean playAudio(int mode, boolean forceDoubleStream)
	{
		// Plays the file made by requestTempFilePath.
		return playAudio(tempFile.getAbsolutePath(), mode, forceDoubleStream, false);
	}
	
	@Keep
	public boolean playAudio(String pathName, int mode, boolean forceDoubleStream)
	{
		return playAudio(pathName, mode, forceDoubleStream, false);
	}
	
	/**
	 * mode is the start offset in seconds, so mode 5 seeks to 5000 ms. Returns true once the
	 * source is prepared, even if focus is denied and nothing plays. playbackTempFile takes over
	 * tempFile, so that file is deleted when playback stops or pauses on a transient focus loss.
	 */
	@Keep
	public boolean playAudio(String pathName, int mode, boolean forceDoubleStream, boolean isPlatformResource)
	{
		boolean prepared;
		
		stopAudioPlayback();
		playbackTempFile = tempFile;
		audioPauseIgnored = forceDoubleStream;
		
		prepared = isPlatformResource ? prepareAsset(pathName, playbackPlayer, "platform_sounds") : prepareUri(Uri.parse(pathName), playbackPlayer);
		
		if (prepared)
		{
			if (audioManager.requestAudioFocus(playbackFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
			{
				playbackPlayer.seekTo(mode * 1000);
				playbackPlayer.start();
			}
			
			return true;
		}
		else
		{			
			return false;
		}
	}
	
	/**
	 * A null player means the listener guards speech; a non-null player is matched by identity
	 * against playbackPlayer to tell file playback apart from alerts.
	 */
	@SuppressWarnings("deprecation")
	public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
	{	
		public MediaPlayer player;

		public AudioFocusListener()
		{
			player = null;
		}

		public AudioFocusListener(MediaPlayer mp)
		{
			player = mp;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			switch (focusChange)
			{
			case AudioManager.AUDIOFOCUS_GAIN:
				// Only file playback is restored to full volume and restarted when focus returns.
				if (player != null && player == playbackPlayer)
				{
					player.setVolume(1.0f, 1.0f);
					player.start();
				}
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				if (player != null)
				{
					MultimediaToolsImpl.this.stopAudioPlayback();
				}
				else
				{
					MultimediaToolsImpl.this.stopTextPlayback();
				}
					
				break;

			// File playback is paused and reported to native as finished at the current second,
			// alerts are stopped and speech is stopped.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (player != null)
				{
					if (player == playbackPlayer)
					{
						player.pause();
						NativePlayAudioComplete(nativeContext, playbackPlayer.getCurrentPosition() / 1000);
						
						if (playbackTempFile != null)
						{
							playbackTempFile.delete();
							playbackTempFile = null;
						}
					}
					else
					{
						player.stop();
					}
				}
				else
				{
					MultimediaToolsImpl.this.stopTextPlayback();
				}
					
				break;
				
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (player != null)
				{
					// Ducking lowers only file playback, to 20 percent volume.
					if (player == playbackPlayer)
						player.setVolume(0.2f, 0.2f);
				}
				break;	
			}
		}

	}
	
	/**
	 * Fills in foregroundService once the binding from startAudioRecording completes, and clears
	 * it if the service disconnects.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() 
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			AudioForegroundService.AudioServiceBinder binder = (AudioForegroundService.AudioServiceBinder) service;
			foregroundService = binder.service;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) 
		{
			foregroundService = null;
		}
		
	};
}
