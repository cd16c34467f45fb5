/*
 * Drives App through create, start, resume, pause, stop and destroy under Robolectric, with a
 * listener that records the name of each callback it gets. At each step it checks the order of
 * those callbacks and the isActive and isForeground flags. The listener is added after create, so
 * only moments from onStart on reach it. Destroy clears App.sActivity.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	static class Recorder implements App.LifecycleListener
	{
		final List<String> seen = new ArrayList<>();
		public void onAppStart() { seen.add("onAppStart"); }
		public void hideForegroundNotification() { seen.add("hide"); }
		public void onResume() { seen.add("onResume"); }
		public void onAppResume() { seen.add("onAppResume"); }
		public void onPause() { seen.add("onPause"); }
		public void onAppPause() { seen.add("onAppPause"); }
		public void onAppStop() { seen.add("onAppStop"); }
		public void stopPlaybackOnBackground() { seen.add("stopPlayback"); }
		public void showForegroundNotification() { seen.add("show"); }
		public void onAppDestroy() { seen.add("onAppDestroy"); }
		public void onAppTerminate() { seen.add("onAppTerminate"); }
		public void onAppExit() { seen.add("onAppExit"); }
	}

	@Test
	public void lifeReachesListenersAtEachMoment()
	{
		ActivityController<App> controller = Robolectric.buildActivity(App.class).create();
		App app = controller.get();
		assertSame(app, App.sActivity);
		Recorder r = new Recorder();
		app.lifecycleListeners.add(r);

		controller.start().resume();
		assertTrue(app.isActive && app.isForeground);
		assertEquals(Arrays.asList("onAppStart", "hide", "onResume", "onAppResume"), r.seen);

		r.seen.clear();
		// Pause and stop are checked one at a time. Pause clears only isActive, then stop clears
		// isForeground, while seen keeps collecting across both.
		controller.pause();
		assertFalse(app.isActive);
		assertTrue(app.isForeground);
		controller.stop();
		assertFalse(app.isForeground);
		assertEquals(Arrays.asList("onPause", "onAppPause", "onAppStop", "stopPlayback", "show"), r.seen);

		r.seen.clear();
		// finish makes isFinishing true; without it onDestroy skips onAppExit, and the last list
		// would end at onAppTerminate.
		app.finish();
		controller.destroy();
		assertEquals(Arrays.asList("onAppDestroy", "onAppTerminate", "onAppExit"), r.seen);
		assertNull(App.sActivity);
	}
}
