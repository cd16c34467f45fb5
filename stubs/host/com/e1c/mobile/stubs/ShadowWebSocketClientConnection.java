// Native-core stand-in for WebSocketClientConnection (see NativeCore).
package com.e1c.mobile.stubs;

import com.e1c.mobile.WebSocketClientConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebSocketClientConnection.class)
public class ShadowWebSocketClientConnection
{
	@Implementation
	protected static void NativeOnWebSocketOnOpenEvent(long handle)
	{
		NativeCore.record("NativeOnWebSocketOnOpenEvent", handle);
	}

	@Implementation
	protected static void NativeOnWebSocketOnMessageEvent(long handle, String data)
	{
		NativeCore.record("NativeOnWebSocketOnMessageEvent", handle, data);
	}

	@Implementation
	protected static void NativeOnWebSocketError(long handle, String data)
	{
		NativeCore.record("NativeOnWebSocketError", handle, data);
	}

	@Implementation
	protected static void NativeOnWebSocketClose(long handle, String data)
	{
		NativeCore.record("NativeOnWebSocketClose", handle, data);
	}
}
