/*
 * Carries a Steam connection over an OkHttp WebSocket to the given endpoint's /cmsocket/ path and
 * forwards each binary message to onNetMsgReceived. The ended flag is shared by connect, send, the
 * listener callbacks and disconnect, so shutdown runs once and onDisconnected fires once. Once
 * ended is set it is never cleared, so each instance serves a single connection.
 */
package org.jalvedex.port;

import android.util.Log;

import in.dragonbra.javasteam.networking.steam3.Connection;
import in.dragonbra.javasteam.networking.steam3.NetMsgEventArgs;
import in.dragonbra.javasteam.networking.steam3.ProtocolTypes;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

final class AndroidSteamConnection extends Connection {
    /**
     * Set only by the first disconnect. The callbacks and send check it to ignore late events.
     */
    private final AtomicBoolean ended = new AtomicBoolean();
    private InetSocketAddress endPoint;
    private OkHttpClient client;
    /**
     * Volatile because the OkHttp listener thread writes it in onOpen while callers read it in
     * send and disconnect.
     */
    private volatile WebSocket socket;

    @Override
    public void connect(final InetSocketAddress endPoint, int timeoutMillis) {
        this.endPoint = endPoint;
        client = new OkHttpClient.Builder()
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .pingInterval(20, TimeUnit.SECONDS)
                .build();
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host(endPoint.getHostString())
                .port(endPoint.getPort())
                .addPathSegment("cmsocket")
                .addPathSegment("")
                .build();
        socket = client.newWebSocket(new Request.Builder().url(url).build(),
                new WebSocketListener() {
                    public void onOpen(WebSocket newSocket, Response response) {
                        socket = newSocket;
                        // A disconnect can land before the socket opens. In that case the new
                        // socket is cancelled and onConnected is never called.
                        if (ended.get()) {
                            newSocket.cancel();
                            return;
                        }
                        onConnected();
                    }

                    public void onMessage(WebSocket webSocket, ByteString message) {
                        if (!ended.get()) {
                            onNetMsgReceived(new NetMsgEventArgs(message.toByteArray(),
                                    AndroidSteamConnection.this.endPoint));
                        }
                    }

                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        // Closing, closed and failure all go through disconnect(false), and the
                        // compareAndSet there makes the later callbacks no-ops.
                        disconnect(false);
                    }

                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        disconnect(false);
                    }

                    public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                        Log.w("JalvedexSteam", "WebSocket: " + error.getClass().getSimpleName());
                        disconnect(false);
                    }
                });
        // Covers a disconnect that ran while newWebSocket was still returning, when socket may not
        // yet have been assigned for it to cancel.
        if (ended.get()) {
            socket.cancel();
        }
    }

    @Override
    public void send(byte[] data) {
        WebSocket current = socket;
        // A null socket or a refused send, which OkHttp's send reports by returning false, ends
        // the connection; after that, sends are silently dropped.
        if (!ended.get() && (current == null || !current.send(ByteString.of(data)))) {
            disconnect(false);
        }
    }

    @Override
    public void disconnect(boolean userInitiated) {
        if (!ended.compareAndSet(false, true)) return;
        WebSocket current = socket;
        if (current != null) current.cancel();
        // Evicting the pool and shutting down the dispatcher's executor releases the threads this
        // client created. Because connect builds a fresh client each time, nothing else shares
        // them.
        if (client != null) {
            client.connectionPool().evictAll();
            client.dispatcher().executorService().shutdown();
        }
        onDisconnected(userInitiated);
    }

    @Override
    public InetAddress getLocalIP() {
        // Always the loopback address, whatever interface the socket actually uses.
        return InetAddress.getLoopbackAddress();
    }

    @Override
    public InetSocketAddress getCurrentEndPoint() {
        return endPoint;
    }

    @Override
    public ProtocolTypes getProtocolTypes() {
        return ProtocolTypes.WEB_SOCKET;
    }
}
