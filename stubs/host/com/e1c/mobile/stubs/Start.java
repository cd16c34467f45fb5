// The start: Android is not here, so Robolectric plays it. App is launched as Android would
// launch it and taken through its life; each step, each callback that a registered listener
// receives, and what the native-core stand-in received are printed.
package com.e1c.mobile.stubs;

import com.e1c.mobile.App;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

public class Start
{
	@RunWith(RobolectricTestRunner.class)
	public static class Launch
	{
		@Test
		public void run()
		{
			NativeCore.reset();
			ActivityController<App> app = Robolectric.buildActivity(App.class);
			InvocationHandler print = (proxy, method, args) -> {
				System.out.println("  listener: " + method.getName());
				return null;
			};
			step("create");
			app.create();
			App.sActivity.lifecycleListeners.add((App.LifecycleListener) Proxy.newProxyInstance(
				App.class.getClassLoader(), new Class<?>[] { App.LifecycleListener.class }, print));
			step("start");
			app.start();
			step("resume");
			app.resume();
			report(app.get());
			step("pause");
			app.pause();
			step("stop");
			app.stop();
			report(app.get());
			step("finish and destroy");
			app.get().finish();
			app.destroy();
			System.out.println("App.sActivity after destroy: " + App.sActivity);
			System.out.println("native core received " + NativeCore.calls().size() + " call(s)");
			for (NativeCore.Call c : NativeCore.calls())
				System.out.println("  " + c);
		}

		private static void step(String name)
		{
			System.out.println("App." + name);
		}

		private static void report(App app)
		{
			System.out.println("  isActive=" + app.isActive + " isForeground=" + app.isForeground);
		}
	}

	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Launch.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
