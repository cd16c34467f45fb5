package com.e1c.mobile;

import androidx.annotation.Keep;

import e.b.a.t0;

import f.a.i.f_2;

import java.net.Socket;
import java.net.URI;
import java.nio.channels.NotYetConnectedException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WebSocketClientConnection extends f.a.e.a_2 {

    @Keep
    public static WebSocketClientConnection connect(String path, long handle) {
        try {
           URI url = new URI(path);
           WebSocketClientConnection client = new WebSocketClientConnection(url, handle);
           client.e_4 = 0;
           client.i();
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
                    lSocket.setTcpNoDelay(false);
                    if( client.h != null ) {
                        throw new IllegalStateException("socket has already been set");
                    }
                    client.h = lSocket;
            }
            if( client.l != null ) {
                throw new IllegalStateException("WebSocketClient objects are not reuseable");
            }
            // Start the client's connection thread
            (client.l = new Thread(client)).start();
            return client;

        }
        catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }

    @Keep
    public void close() {
        this.nativeHandle = 0L;
        if( !this.closed && l != null )
            g.b(1000);
    }

    @Override
    @Keep
    public void send( String msg ) {
        try {
            super.send(msg);
        }
        catch( NotYetConnectedException nyce  ) {
            NativeOnWebSocketClose( this.nativeHandle, nyce.getMessage() );
        }
        catch( f.a.g.f_2 ve ) {
            NativeOnWebSocketError( this.nativeHandle, ve.getMessage() );
        }

    }

    @Override
    public void r(f_2 f_2) {
        NativeOnWebSocketOnOpenEvent( this.nativeHandle );
    }

    @Override
    public void q(String s) {
        NativeOnWebSocketOnMessageEvent( this.nativeHandle, s);
    }

    @Override
    public void k(int i, String s, boolean b) {
        this.closed = true;
            NativeOnWebSocketClose( this.nativeHandle, s);
    }

    @Override
    public void n(Exception e) {
        NativeOnWebSocketError(this.nativeHandle,e.getMessage());
    }

    @Keep
    private WebSocketClientConnection( URI serverUri, long handle ) {
        super( serverUri );
        this.nativeHandle = handle;
        this.closed = false;
    }

    public long nativeHandle;
    public boolean closed;

    public static native void NativeOnWebSocketOnOpenEvent( long handle );
    public static native void NativeOnWebSocketOnMessageEvent( long handle, String data );
    public static native void NativeOnWebSocketError( long handle, String data );
    public static native void NativeOnWebSocketClose( long handle, String data );
}
