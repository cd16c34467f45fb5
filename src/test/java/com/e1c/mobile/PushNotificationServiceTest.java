/*
 * Robolectric tests of PushNotificationService's static entry points. They cover remote messages,
 * local notifications scheduled through AlarmManager and shown by LocalNotificationReceiver,
 * cancelling by data key, ECS settings, the device id, channel migration and the cap on shown
 * notifications. Each test clears App.sActivity, so the app counts as not in front until the test
 * sets up App. Results are read from the shadow NotificationManager and from the NativeCore stub's
 * call log, where NativeProcessNotification's arguments run base, text, title, data and two flags.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.robolectric.RuntimeEnvironment;

import com.e1c.mobile.stubs.NativeCore;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest
{
	/**
	 * Ids of 40 hex characters, which make the message an ECS message or call; a short id such as
	 * "1" falls back to the default kind.
	 */
	static final String MESSAGE_DATA = "{\"conversationId\":\"0123456789abcdef0123456789abcdef01234567\"}";
	static final String CALL_DATA = "{\"conferenceId\":\"0123456789abcdef0123456789abcdef01234567\"}";

	Application ctx;
	NotificationManager nm;

	@Before
	public void setUp()
	{
		NativeCore.reset();
		// A previous test may leave its activity here, and that would send messages to the native
		// core instead of the shade.
		App.sActivity = null;
		ctx = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Builds a map from alternating keys and values; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map<String, String> payload(String... kv)
	{
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	StatusBarNotification only()
	{
		StatusBarNotification[] active = nm.getActiveNotifications();
		assertEquals(1, active.length);
		return active[0];
	}

	@Test
	public void remoteMessageGoesToNativeInForegroundAndToChannelInBackground()
	{
		ActivityController<App> app = Robolectric.buildActivity(App.class).setup();
		// With App in front the message goes only to the native core, with the sixth argument
		// false, and nothing is shown.
		PushNotificationService.handleRemoteMessage(ctx, payload("text", "hi", "title", "T", "base", "b1", "data", "{\"k\":1}"));
		assertEquals("[b1, hi, T, {\"k\":1}, false, false]", Arrays.toString(NativeCore.calls("NativeProcessNotification").get(0).args));
		assertEquals(0, nm.getActiveNotifications().length);

		app.pause().stop();
		PushNotificationService.handleRemoteMessage(ctx, payload("text", "hi", "base", "b1", "data", "{\"k\":1}"));
		// In the background the sixth argument turns true, and a notification is also posted.
		assertEquals(true, NativeCore.calls("NativeProcessNotification").get(1).args[5]);
		StatusBarNotification sn = only();
		assertEquals("1c_mobile_channel_default", sn.getNotification().getChannelId());
		assertEquals("{\"k\":1}", sn.getNotification().extras.getString("data"));
		assertEquals("b1", sn.getNotification().extras.getString("base"));
		// With no title in the payload, "Retail" is used as the title.
		assertEquals("Retail", sn.getNotification().extras.getString("android.title"));

		// An ECS message goes only to the native core while App is in front.
		app.start().resume();
		PushNotificationService.handleRemoteMessage(ctx, payload("text", "m", "data", MESSAGE_DATA));
		assertEquals("[, m, Retail, " + MESSAGE_DATA + ", false, false]", Arrays.toString(NativeCore.calls("NativeProcessNotification").get(2).args));
		assertEquals(1, nm.getActiveNotifications().length);
	}

	@Test
	public void ecsKindsAndLocalTextWithoutApp()
	{
		// With no App at all, an ECS message creates the "Messages" channel and posts to it.
		PushNotificationService.handleRemoteMessage(ctx, payload("text", "m", "data", MESSAGE_DATA));
		assertEquals("Messages", nm.getNotificationChannel("1c_mobile_channel_ecsmessages").getName());
		nm.cancelAll();
		// localText LOC_ECS_CALL replaces the shown text with "Call", and the tap intent carries
		// the data.
		PushNotificationService.handleRemoteMessage(ctx, payload("text", "c", "localText", "LOC_ECS_CALL", "data", CALL_DATA));
		StatusBarNotification sn = only();
		assertEquals("1c_mobile_channel_ecscalls", sn.getNotification().getChannelId());
		assertEquals("Call", sn.getNotification().extras.getString("android.text"));
		Intent tap = shadowOf(sn.getNotification().contentIntent).getSavedIntent();
		assertEquals(CALL_DATA, tap.getStringExtra("data"));
		// A short payload is of the default kind; an empty map or text does nothing.
		nm.cancelAll();
		PushNotificationService.handleRemoteMessage(ctx, payload("text", "d", "data", "{\"conferenceId\":\"1\"}"));
		assertEquals("1c_mobile_channel_default", only().getNotification().getChannelId());
		PushNotificationService.handleRemoteMessage(ctx, payload());
		PushNotificationService.handleRemoteMessage(ctx, payload("text", "", "title", "t"));
		assertEquals(1, nm.getActiveNotifications().length);
	}

	@Test
	public void ecsSettingsAreStored()
	{
		Robolectric.buildActivity(App.class).setup();
		// Setting 2 is stored under ecsvideosound; setting 9 stores nothing, so only one key
		// exists.
		PushNotificationService.setECSSetting(2, false);
		PushNotificationService.setECSSetting(9, false);
		assertFalse(ctx.getSharedPreferences("notifications", 0).getBoolean("ecsvideosound", true));
		assertEquals(1, ctx.getSharedPreferences("notifications", 0).getAll().size());
	}

	@Test
	public void deviceIdIsIssuedOnSyncAndStored()
	{
		// The id may still be empty on the first call; the second must be non-empty and must match
		// any first value that was not empty.
		String first = PushNotificationService.getDeviceID(ctx, "FCM");
		String second = PushNotificationService.getDeviceID(ctx, "FCM");
		assertFalse(second.isEmpty());
		assertTrue(first.isEmpty() || first.equals(second));
		assertTrue(PushNotificationService.isUseFCM());
		// The service name only switches isUseFCM; the id stays the same.
		assertEquals(second, PushNotificationService.getDeviceID(ctx, "other"));
		assertFalse(PushNotificationService.isUseFCM());
		assertTrue(PushNotificationService.isNewPushSettings());
	}

	@Test
	public void localNotificationAlarmFiresAndCancels()
	{
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(am);
		long later = System.currentTimeMillis() + 60000;
		// Each call returns null; a blank text or a blank base schedules no alarm, so only the
		// first of these three is set.
		assertNull(PushNotificationService.addLocalNotification(ctx, "wake", "LOC_ECS_CALL", "{\"id\":1}", "b", later, 0, null, 0));
		assertNull(PushNotificationService.addLocalNotification(ctx, "", "t", null, "b", later, 0, null, 0));
		assertNull(PushNotificationService.addLocalNotification(ctx, "x", "t", null, "", later, 0, null, 0));
		assertEquals(1, alarms.getScheduledAlarms().size());

		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		StatusBarNotification sn = only();
		// LOC_ECS_CALL, passed as the second value, is shown as the title "Call", and the tap
		// intent is flagged local.
		assertEquals("Call", sn.getNotification().extras.getString("android.title"));
		Intent tap = shadowOf(sn.getNotification().contentIntent).getSavedIntent();
		assertTrue(tap.getBooleanExtra("local", false));

		// Another alarm is set, and cancelLocalNotifications then leaves none scheduled.
		PushNotificationService.addLocalNotification(ctx, "a", null, null, "b", later, 60, null, 0);
		PushNotificationService.cancelLocalNotifications(ctx);
		assertEquals(0, alarms.getScheduledAlarms().size());

		// A time already past, with App in front, goes straight to the native core.
		Robolectric.buildActivity(App.class).setup();
		// A time of 0 is already past, so with App in front the notice goes straight to the native
		// core with the fifth argument true.
		PushNotificationService.addLocalNotification(ctx, "now", "t", "v", "b", 0, 0, null, 0);
		assertEquals("[b, now, t, v, true, false]", Arrays.toString(NativeCore.calls("NativeProcessNotification").get(0).args));
	}

	@Test
	public void alarmWithAppInFrontGoesToNativeCore()
	{
		Robolectric.buildActivity(App.class).setup();
		Intent alarm = new Intent().putExtra("text", "t").putExtra("base", "b");
		// With App in front the receiver hands the alarm to the native core with "Retail" as the
		// title and an empty data string, and shows nothing.
		new LocalNotificationReceiver().onReceive(ctx, alarm);
		assertEquals("[b, t, Retail, , true, false]", Arrays.toString(NativeCore.calls("NativeProcessNotification").get(0).args));
		assertEquals(0, nm.getActiveNotifications().length);
		// Without the native library the notification is shown all the same.
		NativeCore.loaded = false;
		new LocalNotificationReceiver().onReceive(ctx, alarm);
		assertEquals(1, nm.getActiveNotifications().length);
	}

	@Test
	public void cancelNotificationsByDataKey()
	{
		// Notification ids come from the clock, which Robolectric moves only when told.
		for (String id : new String[] { "1", "2", "3" })
		{
			// Each message gets a distinct clock value and so a distinct id; without the advance
			// they would share one id and replace each other.
			ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			PushNotificationService.handleRemoteMessage(ctx, payload("text", id, "base", "b" + id, "data", "{\"id\":\"" + id + "\"}"));
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(1));
		// Data that is not JSON is still shown, but it matches no data key below.
		PushNotificationService.handleRemoteMessage(ctx, payload("text", "plain", "data", "not json"));
		assertEquals(4, nm.getActiveNotifications().length);
		// Removes the notification whose data has id "2".
		PushNotificationService.cancelNotifications(ctx, "id", "2");
		assertEquals(3, nm.getActiveNotifications().length);
		NativeCore.acceptedNotifications.add("3");
		// Each remaining notification with an id key is checked with the native core as [id,
		// base]; only the accepted "3" is cancelled, so "1" and the plain one stay.
		PushNotificationService.cancelNotificationsWithCheck(ctx, "id");
		assertEquals(2, nm.getActiveNotifications().length);
		List<NativeCore.Call> asked = NativeCore.calls("NativeCheckNotification");
		assertEquals(2, asked.size());
		assertEquals("[3, b3]", Arrays.toString(asked.get(1).args));
	}

	@Test
	public void tappedNotificationReachesNativeCore()
	{
		Intent tap = new Intent(ctx, App.class).putExtra("text", "t").putExtra("base", "b").putExtra("data", "d").putExtra("local", false);
		ActivityController<App> app = Robolectric.buildActivity(App.class, tap).setup();
		// A tapped notification is stored in the native core as [base, text, empty title, data,
		// local].
		assertEquals("[b, t, , d, false]", Arrays.toString(NativeCore.calls("NativeStoreNotification").get(0).args));
		app.newIntent(new Intent(ctx, App.class).putExtra("text", "t"));
		app.newIntent(new Intent(ctx, App.class).putExtra("text", "u").putExtra("local", true));
		// The two later intents add only one more store call between them.
		assertEquals(2, NativeCore.calls("NativeStoreNotification").size());
	}

	@Test
	public void channelsMigrateOnceBelowVersion18()
	{
		// A channel that already exists under the old name is rebuilt as "Messages" on the first
		// show, and version 18 is stored.
		nm.createNotificationChannel(new NotificationChannel("1c_mobile_channel_ecsmessages", "Old", NotificationManager.IMPORTANCE_LOW));
		PushNotificationService.showNotification(ctx, "t", "T", null, 0, "b", null, null, 1, PushNotificationService.NotificationKind.Default, "", true);
		assertEquals("Messages", nm.getNotificationChannel("1c_mobile_channel_ecsmessages").getName());
		assertEquals(18f, ctx.getSharedPreferences("notifications", 0).getFloat("notificationchannelversion", 0), 0);
		nm.createNotificationChannel(new NotificationChannel("1c_mobile_channel_ecscalls", "Old", NotificationManager.IMPORTANCE_LOW));
		PushNotificationService.showNotification(ctx, "t", "T", null, 0, "b", null, null, 2, PushNotificationService.NotificationKind.Default, "", true);
		// With version 18 already stored, the existing channel is left as it is.
		assertEquals("Old", nm.getNotificationChannel("1c_mobile_channel_ecscalls").getName());
	}

	@Test
	public void oldestNotificationsGiveWayPast48()
	{
		for (int id = 1; id <= 52; id++)
			PushNotificationService.showNotification(ctx, "t", "T", null, 0, "b", null, null, id, PushNotificationService.NotificationKind.Default, "", true);
		// Showing past the limit drops the oldest, leaving 49 of 52.
		assertEquals(49, nm.getActiveNotifications().length);
	}
}
