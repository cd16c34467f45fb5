/*
 * Builds and posts Android notifications for push payloads, local notifications and intents that
 * carry notification extras, and hands them to native code when the app's activity can process
 * them. Remote payloads enter through handleRemoteMessage and local ones through
 * addLocalNotification, which either handles them at once or schedules alarms aimed at
 * LocalNotificationReceiver. Both choose between native processing and showNotification, which
 * creates a channel for each kind on API 26+ and then posts the notification. Shared state lives
 * in the "notifications" SharedPreferences: the channel version, the "lastid" counter for local
 * notifications, the cached device id and four sound and vibration switches for messages and
 * calls. Posted notifications carry "data" and "base" extras, which the cancel methods later use
 * to find them.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Keep;

import com.google.firebase.iid.FirebaseInstanceId;

import e.c.c.g.z;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationService
{
	/**
	 * Each kind has its own channel, whose id is "1c_mobile_channel_" plus the lowercased constant
	 * name. For example, EcsMessages gives "1c_mobile_channel_ecsmessages".
	 */
	public enum NotificationKind
	{
		Default,
		EcsMessages,
		EcsCalls;
	}

	/**
	 * Set by getDeviceID from the requested push service and returned by isUseFCM. It stays true
	 * until getDeviceID runs with a setting other than "FCM".
	 */
	public static boolean fcmEnabled = true;
	
	/**
	 * Seeds a new Random with the current time and scales one float in [0, 1) up to the int range,
	 * then adds 1 so the id is never 0. For example, a float of 0.5 gives 1073741824 and the id
	 * 1073741825. The largest float below 1 gives 2147483520 + 1, so the result stays positive.
	 * Two calls in the same millisecond get the same seed and therefore the same id.
	 */
	public static int createNotificationId()
	{
		Random rand = new Random(System.currentTimeMillis());
		float f = rand.nextFloat();
		float r = f * Integer.MAX_VALUE;
		int ir = (int)r;
		return ir + 1;
	}
		
	/**
	 * Takes and returns nothing. Callers invoke it inside a catch of Throwable and treat any throw
	 * as the native side being unreachable.
	 */
	public native static void NativeFake();
	
	/**
	 * Used by cancelNotificationsWithCheck. It receives the value found under the key in a
	 * notification's JSON data and that notification's stored base; a true result cancels the
	 * notification.
	 */
	public native static boolean NativeCheckNotification(String data, String base);
	
	/**
	 * Called by storeNotificationFromIntent with values taken from intent extras. local is true
	 * for local notifications and false for pushes.
	 */
	public native static void NativeStoreNotification(String base, String text, String title, String data, boolean local);
	
	/**
	 * Callers pass showNotify as the last flag, so it is true when the app is not in the
	 * foreground and a notification is shown as well.
	 */
	public native static void NativeProcessNotification(String base, String text, String title, String data, boolean local, boolean backgroundRun);
	
	/**
	 * Posts one notification under notifyId. On API 26+ sound and vibration come from the channel
	 * for kind; below that, the builder takes them from sound and vibrate. The text fills both the
	 * collapsed line and the expanded big-text style, and the title does the same when given. On
	 * API 23+ data and base are stored as extras and the number of active notifications is
	 * trimmed. A partial wake lock is then held for 5 seconds.
	 */
	@SuppressLint("InlinedApi")
	public static void showNotification(Context context, String text, String title, String sound, int badge, 
		String base, PendingIntent contentIntent, PendingIntent deleteIntent, int notifyId, NotificationKind kind, String data, boolean vibrate)
	{
		NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		String channelID = "";
		
		Notification.Builder builder;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			{
				// Recreate existing channels once when the stored channel version is outdated
				SharedPreferences sp = context.getSharedPreferences("notifications", 0);
				// A missing key reads as 0, so the first run performs the migration. Afterwards 18
				// is stored and the block is skipped.
				float version = sp.getFloat("notificationchannelversion", 0);
				if (version < (float)18)
				{
					NotificationKind kinds[] = NotificationKind.values();
					// The bound 3 equals the number of NotificationKind constants. Only channels
					// that already exist are rebuilt. The old channel is passed in so its name,
					// sound, audio attributes and vibration pattern carry over, except where
					// createNotificationChannel sets its own values for the kind.
					for (int i = 0; i < 3; i = i + 1)
					{
						NotificationKind k = kinds[i];
						String vCID = "1c_mobile_channel_" + k.toString().toLowerCase();
						NotificationChannel channel = mgr.getNotificationChannel(vCID);
						if (channel == null)
							continue;
						// A channel's sound and vibration cannot be changed once it is created, so
						// it is deleted and created again under the same id.
						mgr.deleteNotificationChannel(vCID);
						mgr.createNotificationChannel(createNotificationChannel(context, channel, k));
					}
					SharedPreferences.Editor e = sp.edit();
					e.putFloat("notificationchannelversion", (float)18);
					// commit writes synchronously, so the new version is stored before the
					// notification is posted.
					e.commit();
				}
			}
			
			channelID = "1c_mobile_channel_" + kind.toString().toLowerCase();
			NotificationChannel channel = mgr.getNotificationChannel(channelID);
			// Each kind's channel is created the first time a notification of that kind is shown.
			if (channel == null)
			{
				channel = createNotificationChannel(context, null, kind);
				mgr.createNotificationChannel(channel);
			}
			
			builder = new Notification.Builder(context, channelID);
		}
		else
		{
			builder = new Notification.Builder(context);
			
			if (sound != null && !sound.isEmpty())
			{
				if (sound.compareTo("default") == 0)
					builder.setDefaults(Notification.DEFAULT_ALL);
				else
					builder.setSound(Uri.parse("content://" + context.getPackageName() + ".soundasset/" + sound));
				builder.setPriority(Notification.PRIORITY_HIGH);
			}
			// setDefaults replaces whatever flags an earlier setDefaults call set. The builder
			// keeps vibration plus lights, or lights only.
			builder.setDefaults((vibrate) ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : Notification.DEFAULT_LIGHTS);
		}
		
		Notification.BigTextStyle style = new Notification.BigTextStyle();
		
		applyNotificationIcons(context, builder);
		
		if (title != null)
		{
			style.setBigContentTitle(title);
			builder.setContentTitle(title);
		}
		style.bigText(text);
		builder.setContentText(text);
		
		if (contentIntent != null)
			builder.setContentIntent(contentIntent);
		if (deleteIntent != null)
			builder.setDeleteIntent(deleteIntent);
		
		// A zero or negative badge leaves the count unset.
		if (badge > 0)
			builder.setNumber(badge);
		
		builder.setStyle(style);
		// Auto-cancel removes the notification when the user taps it.
		builder.setAutoCancel(true);
		builder.setTicker(text);
		
		builder.setShowWhen(true);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			// The extras must be set before build(). cancelNotifications and
			// cancelNotificationsWithCheck parse "data" as JSON and read "base" from them.
			Bundle bndl = new Bundle();

			if (data != null && !data.isEmpty())
				bndl.putString("data", data);
			
			if (base != null)
				bndl.putString("base", base);
			
			builder.setExtras(bndl);
			
			// Keep at most 48 active notifications by cancelling the oldest ones
			try
			{
				StatusBarNotification groups[] = mgr.getActiveNotifications();

				// With 50 active notifications the loop runs for i = 0 and 1 and cancels two of
				// them by tag and id. With 48 or fewer it does nothing. Any exception here is
				// ignored, so the new notification is still posted.
				for (int i = 0; i < groups.length - 48; i = i + 1)
					mgr.cancel(groups[i].getTag(), groups[i].getId());
			}
			catch (Exception e) {}
		}
		
		// Posting with a notifyId that is already on screen replaces that notification.
		mgr.notify(notifyId, builder.build());
		
		try
		{
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			@SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
			// The timed acquire releases the lock on its own after 5000 ms. Any failure to get the
			// service or the lock is swallowed.
			lock.acquire(5000);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Turns one push payload map into native processing, a notification, or both. localText and
	 * localTitle name string resources that replace text and title when they resolve. A payload
	 * without usable text is dropped. The path taken depends on the kind, the user's sound and
	 * vibration switches, and whether the activity exists and is in the foreground.
	 */
	public static void handleRemoteMessage(Context context, Map<String, String> data)
	{
		int len = data.keySet().size();
		if (len == 0)
			return;
		
		NotificationKind kind = NotificationKind.Default;
		
		String text = data.get("text");
		
		String result = getLocalizedString(context, data.get("localText"));
		if (result != null)
			text = result;
		
		// Checked after localization, so a payload whose localText resolves is kept even if "text"
		// is absent.
		if (text == null || text.isEmpty())
			return;
			
		String base = data.get("base");
		if (base == null)
			base = "";
		
		String title = data.get("title");
		
		result = getLocalizedString(context, data.get("localTitle"));
		if (result != null)
			title = result;
		
		// A missing title falls back to the application's name.
		if (title == null)
			title = Utils.getAppName(context);
		String sd = data.get("data");
		if (sd == null)
			sd = "";
		String sound = data.get("sound");
		
		int badge = 0;
		// A badge that is not a number, such as "x", leaves the value at 0, so no count is shown.
		try
		{
			String v = data.get("badge");
			if (v != null)
			{
				badge = Integer.parseInt(v);
			}
		}
		catch (NumberFormatException e) {}
		
		// runID serves as both the notification id and the PendingIntent request code. Each
		// notification therefore keeps its own intent extras instead of overwriting another's
		// under FLAG_UPDATE_CURRENT.
		int runID = createNotificationId();
		
		// The payload's leading key tells messages and calls apart
		if (sd.length() > 54)
			if (sd.substring(2, 16).equals("conversationId"))
				kind = NotificationKind.EcsMessages;
		
		// Applies the same test with the 12-character "conferenceId" at the same offset.
		if (sd.length() > 52)
			if (sd.substring(2, 14).equals("conferenceId"))
				kind = NotificationKind.EcsCalls;
		
		SharedPreferences sp;
		
		boolean vibrate = true;
		
		// Both Ecs kinds read the switches written by setECSSetting. Clearing sound affects only
		// builds below API 26, where showNotification uses it.
		if (kind == NotificationKind.EcsCalls)
		{
			sp = context.getSharedPreferences("notifications", 0);
			boolean sound_on = sp.getBoolean("ecsvideosound", true);
			if (!sound_on)
				sound = null;
			vibrate = sp.getBoolean("ecsvideovibro", true);
		}
		else if (kind == NotificationKind.EcsMessages)
		{
			sp = context.getSharedPreferences("notifications", 0);
			boolean sound_on = sp.getBoolean("ecsntfsound", true);
			if (!sound_on)
				sound = null;
			vibrate = sp.getBoolean("ecsntfvibro", true);
		}
		
		boolean showNotify = true;
		
		App app = App.sActivity;
		if (app != null)
		{
			boolean inactive = !app.isForeground;
			
			boolean nativeCallSuccess = false;

			// Probe whether the native part is available
			try
			{
				NativeFake();
				// showNotify becomes true exactly when the activity is in the background. If the
				// probe throws, showNotify stays true and nativeCallSuccess stays false.
				showNotify = inactive;
				nativeCallSuccess = true;
			}
			catch (Throwable e) {}
			
			if (kind == NotificationKind.EcsMessages || kind == NotificationKind.EcsCalls)
			{
				// Ecs kinds go to native code only when the app is in the foreground and native
				// code is reachable. Otherwise a notification is shown whose tap intent carries
				// the payload, with local set to false, and the run id. Either way the method
				// returns here.
				if (showNotify || !nativeCallSuccess)
				{
					Intent intent = new Intent(context, App.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("text", text);
					intent.putExtra("title", title);
					intent.putExtra("base", base);
					intent.putExtra("data", sd);
					intent.putExtra("local", false);
					intent.putExtra("runid", runID);
					PendingIntent pIntent;
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
						pIntent = PendingIntent.getActivity(context, runID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					else
						pIntent = PendingIntent.getActivity(context, runID, intent, 0);

					showNotification(context, text, title, sound, badge, base, pIntent, null, runID, kind, sd, vibrate);
				}
				else
				{
					NativeProcessNotification(base, text, title, sd, false, false);
				}
				return;
			}
			else
			{
				// For the Default kind, native code receives the payload whenever it is reachable,
				// and backgroundRun tells it whether a notification follows. In the foreground
				// nothing is shown.
				if (nativeCallSuccess)
					NativeProcessNotification(base, text, title, sd, false, showNotify);
				if (!showNotify)
					return;
			}
				
			// Unlike the intents built for Ecs kinds or for a missing activity, this tap intent
			// carries no payload extras.
			Intent bIntent = new Intent(context, App.class);
			bIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pIntent;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				pIntent = PendingIntent.getActivity(context, runID, bIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			else
				pIntent = PendingIntent.getActivity(context, runID, bIntent, 0);
			showNotification(context, text, title, sound, badge, base, pIntent, null, runID, NotificationKind.Default, sd, vibrate);
		}
		else
		{
			// With no activity instance, the tap intent carries the full payload so it is
			// delivered when the activity starts.
			Intent intent = new Intent(context, App.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("text", text);
			intent.putExtra("title", title);
			intent.putExtra("base", base);
			intent.putExtra("data", sd);
			intent.putExtra("local", false);
			intent.putExtra("runid", runID);
			PendingIntent pIntent;
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				pIntent = PendingIntent.getActivity(context, runID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			else
				pIntent = PendingIntent.getActivity(context, runID, intent, 0);
			showNotification(context, text, title, sound, badge, base, pIntent, null, runID, kind, sd, vibrate);
		}
	}
	
	/**
	 * Treats arg as the name of a string resource in this package. An unknown name makes
	 * getIdentifier return 0, which gives null, so callers keep their original value.
	 */
	@Keep
	private static String getLocalizedString(Context context, String arg)
	{
		if (context == null || arg == null)
			return null;
		int rid = context.getResources().getIdentifier(arg, "string", context.getPackageName());
		if (rid == 0)
			return null;
		return context.getString(rid);
	}
	
	/**
	 * Shorthand for a Default-kind notification with vibration on, no data or base extras and no
	 * delete intent.
	 */
	@SuppressLint("InlinedApi")
	public static void showSimpleNotification(Context context, String text, String title, String sound, int badge, 
		String base, PendingIntent contentIntent, PendingIntent deleteIntent, int notifyId)
	{
		showNotification(context, text, title, sound, badge, null, contentIntent, null, notifyId, NotificationKind.Default, null, true);
	}
	
	/**
	 * Builds the channel for kind at high importance but does not register it. Values start from
	 * the default channel name and, when oldChannel is given, from its name, sound, audio
	 * attributes and vibration pattern. The Ecs kinds then set their own name, and calls also set
	 * their own pattern. An old sound is kept; otherwise the kind's bundled sound, if it has one,
	 * is used. Vibration is always enabled.
	 */
	@SuppressLint("InlinedApi")
	public static NotificationChannel createNotificationChannel(Context context, NotificationChannel oldChannel,
        NotificationKind kind)
	{
		String channelName = context.getString(com.e1c.retail.R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
		Uri sound = null;
		AudioAttributes attr = null;
		long[] vibrate = null;
		
		if (oldChannel != null)
		{
			channelName = oldChannel.getName().toString();
			sound = oldChannel.getSound();
			attr = oldChannel.getAudioAttributes();
			vibrate = oldChannel.getVibrationPattern();
		}
		
		String soundName = null;
					
		if (kind == NotificationKind.EcsMessages)
		{
			channelName = context.getString(com.e1c.retail.R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
			soundName = "newMessage.wav.mp3";
		}
		else if (kind == NotificationKind.EcsCalls)
		{
			channelName = context.getString(com.e1c.retail.R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
			// The pattern alternates pauses and vibrations in milliseconds: five rounds of a 500
			// ms pause and a 1000 ms buzz, 7500 ms in all.
			vibrate = new long[] {500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
			soundName = "ringin.wav.mp3";
		}
		
		String channelID = "1c_mobile_channel_" + kind.toString().toLowerCase();
		
		NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
		
		if (sound == null && soundName != null)
		{
			sound = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/" + soundName);
			attr = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
		}
		
		if (sound != null)
			channel.setSound(sound, attr);
		
		if (vibrate != null)
			channel.setVibrationPattern(vibrate);
		
		channel.enableVibration(true);
		
		return channel;
	}
	
	/**
	 * A large icon is set only when a drawable named "pushlargeicon" exists. The small icon comes
	 * from "pushsmallicon" if present, otherwise from R.drawable.icon, so a small icon is always
	 * set.
	 */
	public static void applyNotificationIcons(Context context, Notification.Builder builder)
	{
		int icon_title = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
		if (icon_title != 0)
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon_title));
		
		int icon_small = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
		if(icon_small == 0)
			icon_small = com.e1c.retail.R.drawable.icon;
		builder.setSmallIcon(icon_small);
	}
	
	/**
	 * Schedules a local notification for time, given in epoch milliseconds, or delivers it at once
	 * if that time is not in the future. Returns null on success and also when text or base is
	 * empty, and returns the exception's message if any step throws. Each accepted call increments
	 * "lastid", which serves as the PendingIntent request code so cancelLocalNotifications can
	 * rebuild and cancel every alarm.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static String addLocalNotification(Context context, String text, String title, String value, String base,
		long time, long repeatInterval, String sound, int badge)
	{
		if (context == null)
			return null;

		try
		{
			if (text == null || text.isEmpty())
				return null;

			if (base == null || base.isEmpty())
				return null;

			int notifyId = createNotificationId();

			Calendar c = Calendar.getInstance();
			long ctime = c.getTimeInMillis();

			SharedPreferences sp = context.getSharedPreferences("notifications", 0);
			// The counter starts at 0, so the first call uses request code 1. commit stores it
			// before the alarm is set.
			int notifyLastID = sp.getInt("lastid", 0);
			SharedPreferences.Editor e = sp.edit();
			notifyLastID = notifyLastID + 1;

			e.putInt("lastid", notifyLastID);
			e.commit();

			// A time equal to the current moment counts as past and is delivered at once.
			if (time > ctime)
			{
				// The receiver gets every field as an extra. An empty data or title is left out,
				// so readers fall back to their defaults.
				Intent intent = new Intent(context, LocalNotificationReceiver.class);
				intent.putExtra("text", text);
				intent.putExtra("base", base);
				if (value != null && !value.isEmpty())
					intent.putExtra("data", value);
				if (title != null && !title.isEmpty())
					intent.putExtra("title", title);
				intent.putExtra("sound", sound);
				intent.putExtra("badge", badge);

				PendingIntent pIntent;
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
					pIntent = PendingIntent.getBroadcast(context, notifyLastID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				else
					pIntent = PendingIntent.getBroadcast(context, notifyLastID, intent, 0);

				// RTC_WAKEUP fires at wall-clock time and wakes the device. A repeatInterval of 60
				// becomes 60000 ms between firings.
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

				// The repeat interval is given in seconds
				if (repeatInterval > 0)
					am.setRepeating(AlarmManager.RTC_WAKEUP, time, repeatInterval * 1000, pIntent);
				else
					am.set(AlarmManager.RTC_WAKEUP, time, pIntent);
			}
			else
			{
				App app = App.sActivity;
				if (app.isForeground)
				{
					// In the foreground, native code takes the notification at once, marked as
					// local and not as a background run.
					NativeProcessNotification(base, text, title, value, true, false);
				}
				else
				{
					Intent nIntent = new Intent(context, App.class);
					nIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					nIntent.putExtra("local", true);
					nIntent.putExtra("text", text);
					nIntent.putExtra("base", base);
					if (value != null && !value.isEmpty())
						nIntent.putExtra("data", value);
					if (title != null && !title.isEmpty())
						nIntent.putExtra("title", title);
					nIntent.putExtra("sound", sound);
					nIntent.putExtra("badge", badge);

					PendingIntent pIntent;
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
						pIntent = PendingIntent.getActivity(context, notifyLastID, nIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					else
						pIntent = PendingIntent.getActivity(context, notifyLastID, nIntent, 0);

					// The posted notification uses the random notifyId, while its tap intent uses
					// the counter value as request code.
					showNotification(context, text, title, sound, badge, base, pIntent, null, notifyId, NotificationKind.Default, value, true);
				}
			}
		}
		catch (Exception e)
		{
			return e.getLocalizedMessage();
		}
		
		return null;
	}

	/**
	 * Cancels every alarm addLocalNotification may have set by rebuilding a PendingIntent for each
	 * request code from 0 to the stored "lastid". An intent without extras still matches the
	 * scheduled ones, because PendingIntent matching ignores extras. Removing "lastid" restarts
	 * the numbering at 1 for the next scheduled notification.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static void cancelLocalNotifications(Context context)
	{
		if (context == null)
			return;

		SharedPreferences sp = context.getSharedPreferences("notifications", 0);
		int notifyCount = sp.getInt("lastid", 0);
		SharedPreferences.Editor e = sp.edit();
		e.remove("lastid");
		e.commit();

		PendingIntent pIntent;
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalNotificationReceiver.class);

		// The bound is inclusive, so a lastid of 3 tries codes 0, 1, 2 and 3. With no counter
		// stored, only code 0 is tried.
		for (int i = 0; i <= notifyCount; i = i + 1)
		{
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
				pIntent = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			else
				pIntent = PendingIntent.getBroadcast(context, i, intent, 0);
			am.cancel(pIntent);
			// Cancelling the PendingIntent as well makes a later getBroadcast with the same code
			// create a new one.
			pIntent.cancel();
		}
	}
	
	/**
	 * Cancels each active notification whose "data" extra parses as a JSON object holding key with
	 * a value equal to value. Data that is not JSON is skipped. Below API 23, where
	 * getActiveNotifications is unavailable, the method returns at once. Cancelling uses only the
	 * id, not the tag.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static void cancelNotifications(Context context, String key, String value)
	{
		if (context == null)
			return;
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		NotificationManager am = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		StatusBarNotification[] notifies = am.getActiveNotifications();
		
		for(StatusBarNotification sn : notifies)
		{
			String data = sn.getNotification().extras.getString("data");
			if(data != null)
			{
				JSONObject obj;
				try
				{
					obj = new JSONObject(data);
					if(obj.has(key))
					{
						if(obj.getString(key).equals(value))
							am.cancel(sn.getId());
					}
				}
				catch (JSONException e) {}
			}
		}
	}
	
	/**
	 * Works like cancelNotifications, except that native code decides from the key's value and the
	 * notification's stored base, which is "" when absent.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static void cancelNotificationsWithCheck(Context context, String key)
	{
		if (context == null)
			return;
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
			return;
		
		NotificationManager am = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		StatusBarNotification[] notifies = am.getActiveNotifications();
		
		for(StatusBarNotification sn : notifies)
		{
			Bundle bnd = sn.getNotification().extras;
			String data = bnd.getString("data");
			String base = bnd.getString("base", "");
			if(data != null)
			{
				JSONObject obj;
				try
				{
					obj = new JSONObject(data);
					if(obj.has(key))
					{
						if(NativeCheckNotification(obj.getString(key), base))
							am.cancel(sn.getId());
					}
				}
				catch (JSONException e) {}
			}
		}
	}
	
	/**
	 * Shows a notification built from an intent's extras. The text is required, base and data
	 * default to "", and the title defaults to the application's name and is then looked up as a
	 * string resource name. When an activity exists and native code is reachable, native code
	 * receives the notification as local; in the foreground nothing is shown. If native code
	 * cannot be reached, showNotify is forced true so the notification still appears.
	 */
	public static void showNotificationFromIntent(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();
		if (b == null || b.isEmpty())
			return;
		
		String text = b.getString("text");
		if (text == null || text.isEmpty())
			return;
		
		String base = b.getString("base", "");
		
		String title = b.getString("title", Utils.getAppName(context));
		
		String localtitle = getLocalizedString(context, title);
		if (localtitle != null)
			title = localtitle;
		
		String data = b.getString("data", "");
		
		String sound = b.getString("sound");
		
		int badge = b.getInt("badge", 0);
			
		int runID = createNotificationId();
		
		App app = App.sActivity;
		if (app != null)
		{
			boolean showNotify = !app.isForeground;
			boolean nativeCallSuccess = false;

			// Probe whether the native part is available
			try
			{
				NativeFake();
				nativeCallSuccess = true;
			}
			catch (Throwable e)
			{
				showNotify = true;
			}
			
			if (nativeCallSuccess)
				NativeProcessNotification(base, text, title, data, true, showNotify);
			if (!showNotify)
				return;
		}
		
		Intent bIntent = new Intent(context, App.class);
		bIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Only when no activity exists does the tap intent carry the payload, with local set to
		// true, under the keys storeNotificationFromIntent reads.
		if (app == null)
		{
			bIntent.putExtra("text", text);
			bIntent.putExtra("title", title);
			bIntent.putExtra("base", base);
			bIntent.putExtra("data", data);
			bIntent.putExtra("local", true);
		}
		PendingIntent pIntent;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			pIntent = PendingIntent.getActivity(context, runID, bIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		else
			pIntent = PendingIntent.getActivity(context, runID, bIntent, 0);
		showNotification(context, text, title, sound, badge, base, pIntent, null, runID, NotificationKind.Default, data, true);
	}
	
	/**
	 * Forwards an intent's notification extras to native storage. The text must be present and
	 * non-empty. The "local" key must also exist: testing b.get against null tells a missing flag
	 * apart from a stored false, and intents without the key are skipped. Title, base and data
	 * default to "".
	 */
	public static void storeNotificationFromIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		Bundle b = intent.getExtras();
		if (b == null || b.isEmpty())
			return;
		
		String text = b.getString("text");
		if (text == null || text.isEmpty())
			return;
		
		String title = b.getString("title", "");
		String base = b.getString("base", "");
		String data = b.getString("data", "");
		
		if (b.get("local") == null)
			return;
		
		boolean local = b.getBoolean("local");
		NativeStoreNotification(base, text, title, data, local);
	}
	
	/**
	 * Returns the push token when settings is "FCM"; otherwise it turns fcmEnabled off and gets no
	 * new id. A non-empty id is saved under "deviceid". An empty or null id is replaced by the
	 * last saved one, or "" if none is saved. Any Throwable from the Firebase calls counts as no
	 * id. A null context returns "" and leaves fcmEnabled unchanged.
	 */
	@SuppressLint({ "ApplySharedPref", "MissingPermission" })
	@Keep
	public static String getDeviceID(Context context, String settings)
	{
		String deviceID = "";
		SharedPreferences sp;
		if (context != null)
		{
			String settingsName = "notifications";
			sp = context.getSharedPreferences(settingsName, 0);
			// contentEquals compares characters exactly, so "fcm" does not count as FCM.
			if (!settings.contentEquals("FCM"))
			{
				fcmEnabled = false;
				deviceID = "";
			}
			else
			{
				fcmEnabled = true;
				try
				{
					FirebaseInstanceId inst = FirebaseInstanceId.getInstance();
					z token = inst.l();
					if (inst.d.e() || inst.g(token))
						inst.b();
					int sz = z.e;
					if (token == null)
						deviceID = null;
					else
						deviceID = token.a;
				}
				catch (Throwable t)
				{
					deviceID = "";
				}
			}
			
			// Falls back to the last stored device id
			if (deviceID == null || deviceID.isEmpty())
			{
				deviceID = sp.getString("deviceid", "");
			}
			else
			{
				SharedPreferences.Editor e = sp.edit();
				e.putString("deviceid", deviceID);
				e.commit();
			}
		}
		
		return deviceID;
	}
	
	/**
	 * True from API 26 on, the level at which showNotification takes sound and vibration from
	 * channels.
	 */
	@SuppressLint("ApplySharedPref")
	@Keep
	public static boolean isNewPushSettings()
	{
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}
	
	/**
	 * Reflects the most recent getDeviceID call, and is true before the first one.
	 */
	@Keep
	public static boolean isUseFCM()
	{
		return fcmEnabled;
	}
	
	/**
	 * Stores one of the four switches read by handleRemoteMessage: 0 is message sound, 1 message
	 * vibration, 2 call sound and 3 call vibration. Any other id writes nothing, though the editor
	 * is still committed. It reads its context from App.sActivity, so the activity must be set.
	 */
	@Keep
	public static void setECSSetting(int settingID, boolean value)
	{
		App app = App.sActivity;
		android.content.Context cntx = app.getApplicationContext();
		SharedPreferences sp = cntx.getSharedPreferences("notifications", 0);
		SharedPreferences.Editor e = sp.edit();
		String k;
		switch (settingID)
		{
		case 0:
			k = "ecsntfsound";
			break;
		case 1:
			k = "ecsntfvibro";
			break;
		case 2:
			k = "ecsvideosound";
			break;
		case 3:
			k = "ecsvideovibro";
			break;
		default:
			k = null;
		}
		if (k != null)
		{
			e.putBoolean(k, value);
		}
		e.commit();
	}
}
