/*
 * Exercises LocationTools under Robolectric: providers and their enabled status, location updates
 * filtered by time and distance, the foreground service that follows App, geofences kept across
 * connections, and geofence crossings. Each test starts from a freshly set-up App and a
 * LocationTools with handle 3. Results are read back from NativeCore's record of native calls,
 * where that handle shows up as an argument. Work posted to the main looper runs only when idle()
 * drains it, so each step that waits on a listener or callback is followed by idle() before its
 * check.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.e1c.mobile.stubs.NativeCore;
import com.google.android.gms.internal.location.zzbh;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LocationToolsTest
{
	ActivityController<App> app;
	Application ctx;
	LocationManager lm;
	LocationTools tools;

	@Before
	public void setUp()
	{
		// Clears the recorded native calls, since the counts and joined strings below assume only
		// this test's calls.
		NativeCore.reset();
		app = Robolectric.buildActivity(App.class).setup();
		ctx = RuntimeEnvironment.getApplication();
		// Fine and coarse location are granted but background location is not;
		// foregroundNotificationFollowsApp grants it itself to show the difference.
		shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// 3 is the native handle, and it comes back as an argument of each native call the tests
		// check.
		tools = new LocationTools(3);
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins the argument lists of every recorded call of one name, so two calls give "[3, gps,
	 * false][3, network, false]" and a whole sequence is checked in one assert.
	 */
	static String calls(String name)
	{
		StringBuilder s = new StringBuilder();
		for (NativeCore.Call c : NativeCore.calls(name))
			s.append(Arrays.toString(c.args));
		return s.toString();
	}

	/** A fix `metres` north of the start, `afterMs` after the previous one. */
	long now = 1_700_000_000_000L;

	/**
	 * Moves both the fix timestamp and the system clock forward, then feeds the fix through the
	 * shadow manager and drains the looper so the handler sees it.
	 */
	void send(double metres, long afterMs)
	{
		now += afterMs;
		ShadowSystemClock.advanceBy(Duration.ofMillis(afterMs));
		shadowOf(lm).simulateLocation(fix(metres));
		idle();
	}

	Location fix(double metres)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// 111195 metres is about one degree of latitude, so fix(50) lies 50 m north of fix(0) on
		// the same meridian.
		l.setLatitude(55 + metres / 111195.0);
		l.setLongitude(37);
		l.setAccuracy(1);
		l.setTime(now);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void providersAndTheirStatus()
	{
		// gps is set up as the fine, high-power provider and network as the coarse, low-power one,
		// which the two picks below rely on.
		shadowOf(lm).setProviderProperties("gps", new ShadowLocationManager.ProviderProperties(false, true, false, false, true, true, true, Criteria.POWER_HIGH, Criteria.ACCURACY_FINE));
		shadowOf(lm).setProviderProperties("network", new ShadowLocationManager.ProviderProperties(true, false, true, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_COARSE));
		assertEquals(lm.getProviders(false).size(), tools.getProviders(false).length);
		assertEquals("gps", tools.getMostAcurateProvider(false));
		assertEquals("network", tools.getMostPowerSavingProvider(false));
		Location last = new Location("gps");
		shadowOf(lm).setLastKnownLocation("gps", last);
		assertSame(last, tools.getLastLocation("gps"));
		shadowOf(lm).setProviderEnabled("network", true);

		// Only changes after this call are reported, one call per change and in order; with gps
		// and then network switched off, getEnabled turns false.
		tools.startProviderStatusListener();
		shadowOf(lm).setProviderEnabled("gps", false);
		idle();
		assertFalse(tools.getProviderEnabled("gps"));
		assertTrue(tools.getEnabled());
		shadowOf(lm).setProviderEnabled("network", false);
		idle();
		assertFalse(tools.getEnabled());
		shadowOf(lm).setProviderEnabled("gps", true);
		idle();
		assertEquals("[3, gps, false][3, network, false][3, gps, true]", calls("NativeOnProviderStatusChanged"));
		tools.stopProviderStatusListener();
		shadowOf(lm).setProviderEnabled("network", true);
		idle();
		// After stopProviderStatusListener a further change adds no call, so the count stays at 3.
		assertEquals(3, NativeCore.calls("NativeOnProviderStatusChanged").size());
	}

	@Test
	public void updatesFilteredByTimeAndDistance()
	{
		shadowOf(lm).setLastKnownLocation("gps", fix(0));
		// With limits 10 and 2.9 s, a fix is reported only when it is far enough from the last
		// reported one and at least 2 s after it; the last known fix counts as the first
		// reference.
		LocationTools.LocationChangeHandler handler = tools.startProvider(7, "gps", 10, 2.9, false);
		send(5, 3000);     // too close to the last known fix
		send(50, 3000);    // 6 s and 50 m from it: reported
		// The handler fed directly, faster than the location manager would deliver.
		now += 1000;
		handler.onLocationChanged(fix(100));   // too soon
		now += 1500;
		handler.onLocationChanged(fix(55));    // 2.5 s after the last reported, but 5 m from it
		handler.onLocationChanged(fix(100));   // 2.5 s and 50 m: reported (2.9 s counts as 2 s)
		tools.stopProvider(handler);
		// Even a handler fed directly after stopProvider reports nothing, so the count below stays
		// at 2.
		handler.onLocationChanged(fix(300));
		send(200, 3000);   // after the stop
		List<NativeCore.Call> got = NativeCore.calls("NativeOnLocationChanged");
		assertEquals(2, got.size());
		// The first report carries 7, the id given to startProvider, then the handle 3.
		assertEquals("[7, 3]", Arrays.toString(Arrays.copyOf(got.get(0).args, 2)));
		// The two reported fixes are the 50 m and 100 m ones, 50 m apart within 1 m.
		assertEquals(50, ((Location) got.get(1).args[2]).distanceTo((Location) got.get(0).args[2]), 1);
	}

	@Test
	public void foregroundNotificationFollowsApp()
	{
		LocationForegroundService service = Robolectric.buildService(LocationForegroundService.class).create().get();
		// Lets bindService to LocationForegroundService reach this service's binder, so
		// tools.foregroundService can be compared with it.
		shadowOf(ctx).setComponentNameAndServiceForBindServiceForIntent(new Intent(ctx, LocationForegroundService.class),
			new ComponentName(ctx, LocationForegroundService.class), service.onBind(null));
		// Without background location permission a foreground request is not counted, and
		// foregroundUsers stays 0.
		tools.startProvider(8, "gps", 0, 1, true);
		assertEquals(0, tools.foregroundUsers);
		shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		// Once the permission is granted, the same call binds the service; idle() lets the
		// connection arrive.
		tools.startProvider(8, "gps", 0, 1, true);
		idle();
		assertSame(service, tools.foregroundService);
		// Going to the background puts the service in the foreground with the notification id
		// asserted below, and start brings it out again.
		app.pause().stop();
		assertEquals(1879048193, shadowOf(service).getLastForegroundNotificationId());
		app.start();
		assertTrue(shadowOf(service).isForegroundStopped());
		// Destroying App drops the service and unbinds the connection.
		app.resume().pause().stop().destroy();
		assertNull(tools.foregroundService);
		assertFalse(shadowOf(ctx).getBoundServiceConnections().contains(tools.serviceConnection));
	}

	void connect()
	{
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// A package named com.google.android.gms must be installed for connectGoogleApiClient to
		// succeed; noPlayServices shows the failure without it.
		shadowOf(ctx.getPackageManager()).installPackage(gms);
		tools.connectGoogleApiClient();
		idle();
	}

	List<String> ids(String base)
	{
		List<String> ids = new ArrayList<>();
		for (LocationTools.SimpleGeofence g : tools.getMonitoredRegions(base))
			ids.add(g.getGeofenceID());
		return ids;
	}

	@Test
	public void geofencesLifecycle()
	{
		connect();
		tools.addMonitoredRegion("b", 55, 37, 100, "data b", "Shop B", "base1");
		tools.addMonitoredRegion("a", 55.1, 37, 100, "data a", "Shop A", "base1");
		tools.addMonitoredRegion("c", 55.2, 37, 100, "data c", "Shop C", "base2");
		idle();
		// Three regions are held across both bases, so 97 more fit and 98 do not: 100 in all.
		assertTrue(tools.checkRegionsAddingPossibility(97));
		assertFalse(tools.checkRegionsAddingPossibility(98));
		// Only base1's regions come back, in id order even though b was added first.
		assertEquals(Arrays.asList("a", "b"), ids("base1"));
		tools.removeMonitoredRegion(new String[] { "b" });
		idle();
		// An unknown id fails at once, without idle(), as the last entry below shows.
		tools.removeMonitoredRegion(new String[] { "zz" });
		assertEquals(Arrays.asList("a"), ids("base1"));
		assertNull(LocationTools.getMonitoredRegion(ctx, "b"));
		// The expected sequence has the connection as command 0, then three adds and the removal
		// of b succeeding as command 1, then the removal of zz failing as command 1.
		assertEquals("[3, true, 0][3, true, 1][3, true, 1][3, true, 1][3, true, 1][3, false, 1]", calls("NativeOnOperationFinished"));

		tools.disconnectGoogleApiClient();
		// While disconnected the list is gone, and add, clear and the adding check all fail; add
		// and clear each still report a failed command 1.
		assertNull(tools.getMonitoredRegions("base1"));
		tools.addMonitoredRegion("d", 55, 37, 100, "", "", "base1");
		tools.clearMonitoredRegions("base1");
		assertFalse(tools.checkRegionsAddingPossibility(1));
		assertTrue(calls("NativeOnOperationFinished").endsWith("[3, false, 1][3, false, 1]"));

		// A new connection brings the regions back from the preferences.
		connect();
		// a comes back, while b, removed while connected, stays gone.
		assertEquals(Arrays.asList("a"), ids("base1"));
		tools.clearMonitoredRegions("base2");
		idle();
		assertEquals(0, tools.getMonitoredRegions("base2").length);
		// getMonitoredRegion reads the region by id from the preferences, without the connection's
		// list.
		assertEquals("Shop A", LocationTools.getMonitoredRegion(ctx, "a").getGeofencePresentation());
	}

	@Test
	public void noPlayServices()
	{
		tools.connectGoogleApiClient();
		// Without the Play services package the connection fails at once as command 0, with no
		// idle() needed.
		assertEquals("[3, false, 0]", calls("NativeOnOperationFinished"));
	}

	/**
	 * Builds the intent the geofencing service delivers: the transition code, one parcelled
	 * geofence with the given id, and the triggering location. Codes 1, 2 and 4 are enter, exit
	 * and dwell.
	 */
	static Intent crossing(int transition, String id)
	{
		Parcel p = Parcel.obtain();
		new zzbh(id, 3, (short) 1, 55, 37, 100, -1, 0, -1).writeToParcel(p, 0);
		ArrayList<byte[]> list = new ArrayList<>();
		list.add(p.marshall());
		p.recycle();
		return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
			.putExtra("com.google.android.location.intent.extra.geofence_list", list)
			.putExtra("com.google.android.location.intent.extra.triggering_location", new Location("gps"));
	}

	@Test
	public void crossingGoesToNativeCoreOrToNotification()
	{
		connect();
		tools.addMonitoredRegion("a", 55, 37, 100, "data", "Shop A", "base1");
		idle();
		LocationTools.GeofenceTransitionsIntentService service = Robolectric.buildService(LocationTools.GeofenceTransitionsIntentService.class).create().get();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// While App is in front, a dwell on a known region goes to the native core (0 and base1 as
		// its third and fourth arguments) and through NativeProcessNotification, and no system
		// notification is posted.
		service.onHandleIntent(crossing(4, "a"));
		// An unknown id gives no crossing call, so the next one, get(1), is the exit below.
		service.onHandleIntent(crossing(1, "unknown"));
		NativeCore.Call crossed = NativeCore.calls("NativeOnGeofenceBorderCrossed").get(0);
		assertEquals("a", ((LocationTools.SimpleGeofence) crossed.args[1]).getGeofenceID());
		assertEquals("[0, base1]", Arrays.toString(Arrays.copyOfRange(crossed.args, 2, 4)));
		assertEquals("[base1, IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION Shop A, Retail, a, true, false]", calls("NativeProcessNotification"));
		assertEquals(0, nm.getActiveNotifications().length);

		// While App is paused it still gets the crossing, with 1 for the exit, and a system
		// notification is posted as well.
		app.pause();
		service.onHandleIntent(crossing(2, "a"));
		assertEquals(1, NativeCore.calls("NativeOnGeofenceBorderCrossed").get(1).args[2]);
		assertEquals(1, nm.getActiveNotifications().length);

		app.stop().destroy();
		nm.cancelAll();
		// With App destroyed the native core hears nothing; the crossing becomes a notification
		// whose tap intent carries the region's data.
		NativeCore.reset();
		service.onHandleIntent(crossing(1, "a"));
		assertEquals(0, NativeCore.calls("NativeOnGeofenceBorderCrossed").size());
		Notification n = nm.getActiveNotifications()[0].getNotification();
		assertEquals("Entered the region Shop A", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("a", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("data"));
	}
}
