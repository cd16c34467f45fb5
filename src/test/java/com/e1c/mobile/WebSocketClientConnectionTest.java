/*
 * Tests of WebSocketClientConnection against a local Java-WebSocket echo server over plain ws and
 * over wss with a test key store, plus a refused port and a malformed URL. Client events arrive on
 * other threads, so checks wait on the NativeCore stub with a timeout. The first argument of each
 * event is the id given to connect.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.e1c.mobile.stubs.NativeCore;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketClientConnectionTest
{
	/** Echoes every text back; "bye" makes it close the connection. */
	static class EchoServer extends WebSocketServer
	{
		EchoServer()
		{
			// Port 0 lets the system pick a free port; startServer() waits until the bound port is
			// known.
			super(new InetSocketAddress("127.0.0.1", 0));
			setReuseAddr(true);
		}

		public void onOpen(WebSocket conn, ClientHandshake handshake) {}
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
		public void onError(WebSocket conn, Exception ex) {}
		public void onStart() {}
		public void onMessage(WebSocket conn, ByteBuffer message) {}

		public void onMessage(WebSocket conn, String message)
		{
			if (message.equals("bye"))
				conn.close(1000, "server done");
			else
				conn.send(message);
		}
	}

	EchoServer server;

	@Before
	public void setUp()
	{
		NativeCore.reset();
		server = new EchoServer();
	}

	@After
	public void tearDown() throws Exception
	{
		// Stops the server, waiting up to 1000 ms, so the next test's server starts fresh.
		server.stop(1000);
	}

	String startServer() throws Exception
	{
		server.start();
		// Polls up to 500 × 10 ms, since the port is known only once the server thread has bound.
		for (int i = 0; i < 500 && server.getPort() <= 0; i++)
			Thread.sleep(10);
		return "127.0.0.1:" + server.getPort();
	}

	static String args(String name, int index) throws InterruptedException
	{
		// Waits up to 10 s for at least index + 1 calls of that name, then formats the arguments
		// of the one at index.
		return Arrays.toString(NativeCore.await(name, index + 1, 10000).get(index).args);
	}

	void session(String url) throws Exception
	{
		WebSocketClientConnection client = WebSocketClientConnection.connect(url, 7);
		assertEquals("[7]", args("NativeOnWebSocketOnOpenEvent", 0));
		// Both texts are echoed back and must arrive in the order they were sent.
		client.send("a");
		client.send("b");
		List<NativeCore.Call> got = NativeCore.await("NativeOnWebSocketOnMessageEvent", 2, 10000);
		assertEquals("[7, a]", Arrays.toString(got.get(0).args));
		assertEquals("[7, b]", Arrays.toString(got.get(1).args));
		client.close();
		// A close started by the client is reported as "[0, ]".
		assertEquals("[0, ]", args("NativeOnWebSocketClose", 0));
	}

	@Test
	public void wsSession() throws Exception
	{
		session("ws://" + startServer());
		// A close from the server reaches the native core too.
		WebSocketClientConnection client = WebSocketClientConnection.connect("ws://" + server.getAddress().getHostString() + ":" + server.getPort(), 8);
		NativeCore.await("NativeOnWebSocketOnOpenEvent", 2, 10000);
		client.send("bye");
		// A close started by the server reports the client's id and the server's reason.
		assertEquals("[8, server done]", args("NativeOnWebSocketClose", 1));
	}

	@Test
	public void wssSession() throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// The same PKCS12 file serves as the server's key store and, through the system
		// properties, as the client's trust store.
		String store = getClass().getResource("/wss.p12").getPath();
		try (InputStream in = getClass().getResourceAsStream("/wss.p12"))
		{
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(serverContext));
		// The run's trust settings: the system trust store is the test's own.
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try
		{
			session("wss://" + startServer());
		}
		finally
		{
			// The properties are cleared even on failure, so later tests see the default trust
			// settings.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
		}
	}

	@Test
	public void errors() throws Exception
	{
		int port;
		// Binds to a free loopback port and closes it at once, so a connect there finds nothing
		// listening.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			port = s.getLocalPort();
		}
		WebSocketClientConnection client = WebSocketClientConnection.connect("ws://127.0.0.1:" + port, 9);
		assertNotNull(client);
		// Sent before the socket opens, and then the refusal: both are errors, in either order.
		client.send("early");
		List<NativeCore.Call> errors = NativeCore.await("NativeOnWebSocketError", 2, 10000);
		assertEquals(2, errors.size());
		assertEquals(9L, errors.get(1).args[0]);
		// The second error logged carries the id 9 as a long, and exactly one of the two errors
		// has a null second argument.
		assertEquals(1, (errors.get(0).args[1] == null ? 1 : 0) + (errors.get(1).args[1] == null ? 1 : 0));
		// A URL that cannot be parsed makes connect return null at once.
		assertNull(WebSocketClientConnection.connect("ws://bad path", 1));
	}
}
