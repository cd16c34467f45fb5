// Stand-in for the app's native core. The shadows beside this file take the place of the
// `native` methods; each call is recorded here, in order, with its arguments, where tests and
// the start read and print them. What a native method returns is computed from the call or from
// the state that a caller set here.
package com.e1c.mobile.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NativeCore
{
	/** One call into the native core. */
	public static final class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			return name + Arrays.deepToString(args);
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	/** False as when the native library is not loaded: NativeFake then throws. */
	public static volatile boolean loaded = true;
	/** The values that NativeCheckNotification accepts. */
	public static final Set<String> acceptedNotifications = new HashSet<>();
	/** The stream that NativeOpenAudioRecordStream hands out last. */
	public static ByteArrayOutputStream recordStream;

	public static synchronized void record(String name, Object... args)
	{
		calls.add(new Call(name, args));
		NativeCore.class.notifyAll();
	}

	public static synchronized List<Call> calls()
	{
		return new ArrayList<>(calls);
	}

	/** The calls of that name, in order. */
	public static synchronized List<Call> calls(String name)
	{
		List<Call> found = new ArrayList<>();
		for (Call c : calls)
			if (c.name.equals(name))
				found.add(c);
		return found;
	}

	/** Waits until `count` calls of that name have come, and returns them. */
	public static synchronized List<Call> await(String name, int count, long timeoutMs) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (calls(name).size() < count && System.currentTimeMillis() < end)
			NativeCore.class.wait(Math.max(1, end - System.currentTimeMillis()));
		return calls(name);
	}

	public static synchronized void reset()
	{
		calls.clear();
		loaded = true;
		acceptedNotifications.clear();
		recordStream = null;
	}
}
