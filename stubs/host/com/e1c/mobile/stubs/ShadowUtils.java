// Native-core stand-in for Utils (see NativeCore).
package com.e1c.mobile.stubs;

import com.e1c.mobile.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils
{
	/** The native resources' text of an id is the id itself. */
	@Implementation
	protected static String NativeLoadString(String id)
	{
		NativeCore.record("NativeLoadString", id);
		return id;
	}

	@Implementation
	protected static String NativeLoadStringWithParam(String id, String param)
	{
		NativeCore.record("NativeLoadStringWithParam", id, param);
		return id + " " + param;
	}
}
