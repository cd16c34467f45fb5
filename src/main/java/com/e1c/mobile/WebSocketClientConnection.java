/*
 * Wraps a Java-WebSocket client so native code, identified by a long handle, can open, use and
 * close a WebSocket connection. connect builds the client, installs a TLS socket for wss URIs and
 * starts the connection thread. The library then calls onOpen, onMessage, onClose and onError, and
 * each forwards to a static native callback with the stored handle. The closed flag, set in
 * onClose, lets close skip sending a second close frame.
 */
package com.e1c.mobile;

import androidx.annotation.Keep;

import e.b.a.t0;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.Socket;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebSocketClientConnection extends WebSocketClient {

    @Keep
    public static WebSocketClientConnection connect(String path, long handle) {
        // Any failure, such as a malformed URI or a path shorter than three characters, prints the
        // stack trace and returns null.
        try {
           URI url = new URI(path);
           WebSocketClientConnection client = new WebSocketClientConnection(url, handle);
           // A timeout of 0 turns off the library's lost-connection checks.
           client.setConnectionLostTimeout(0);
           // Only paths starting with "wss" get the custom socket; other paths use the library's
           // default socket.
           if( path.substring( 0, 3 ).equals("wss" )) {

                    // Trust managers built from an empty key store
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(null, null);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);
                    TrustManager[] trustManagers = tmf.getTrustManagers();
                    // Replace the first X509 trust manager with the custom one
                    for (int i = 0; i < trustManagers.length; i++) {
                        if (trustManagers[i] instanceof X509TrustManager) {
                            // Only the first X509 manager found is replaced; the others stay as
                            // the factory produced them.
                            trustManagers[i] = new t0(null, null, true, null);
                            break;
                        }
                    }
                    // Create an SSLContext that uses our TrustManager
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, trustManagers, null);
                    // Create an SSL socket that enables only TLSv1.2 and TLSv1.1 protocol versions
                    Socket lSocket = sslContext.getSocketFactory().createSocket();
                    String[] enabledProtocolVersions = {"TLSv1.1", "TLSv1.2"};
                    ((SSLSocket)lSocket).setEnabledProtocols(enabledProtocolVersions);
                    // Passing false leaves Nagle's algorithm enabled on the TLS socket.
                    lSocket.setTcpNoDelay(false);
                    client.setSocket(lSocket);
            }
            // Start the client's connection thread
            client.connect();
            // connect returns at once, so the outcome reaches native code later through onOpen or
            // onError.
            return client;

        }
        catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    @Keep
    public void close() {
        // The handle is zeroed first, so any callback fired during or after closing passes 0
        // instead of the old handle.
        this.nativeHandle = 0L;
        // Code 1000 is the normal closure status.
        if( !this.closed )
            close(1000);
    }

    @Override
    @Keep
    public void send( String msg ) {
        try {
            super.send(msg);
        }
        catch( NotYetConnectedException nyce  ) {
            // A not-yet-connected failure is reported as a close, while a not-connected failure is
            // reported as an error.
            NativeOnWebSocketClose( this.nativeHandle, nyce.getMessage() );
        }
        catch( WebsocketNotConnectedException ve ) {
            NativeOnWebSocketError( this.nativeHandle, ve.getMessage() );
        }

    }

    @Override
    public void onOpen(ServerHandshake f_2) {
        NativeOnWebSocketOnOpenEvent( this.nativeHandle );
    }

    @Override
    public void onMessage(String s) {
        NativeOnWebSocketOnMessageEvent( this.nativeHandle, s);
    }

    @Override
    public void onClose(int i, String s, boolean b) {
        // The flag is set before native code is notified, so a later close call skips sending.
        this.closed = true;
            NativeOnWebSocketClose( this.nativeHandle, s);
    }

    @Override
    public void onError(Exception e) {
        NativeOnWebSocketError(this.nativeHandle,e.getMessage());
    }

    @Keep
    private WebSocketClientConnection( URI serverUri, long handle ) {
        super( serverUri );
        this.nativeHandle = handle;
        this.closed = false;
    }

    /**
     * Set in the constructor, zeroed by close, and passed to every native callback.
     */
    public long nativeHandle;
    public boolean closed;

    public static native void NativeOnWebSocketOnOpenEvent( long handle );
    public static native void NativeOnWebSocketOnMessageEvent( long handle, String data );
    public static native void NativeOnWebSocketError( long handle, String data );
    public static native void NativeOnWebSocketClose( long handle, String data );
}
