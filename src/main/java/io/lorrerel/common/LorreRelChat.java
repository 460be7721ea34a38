/*
 * Keeps one WebSocket open to the project's socket server, with project, store, member id and
 * token in its query string. setup replaces any open socket. After a failure, setup runs again
 * five seconds later on the main thread, but only while that socket is still the current one and
 * the member is still signed in.
 */
package io.lorrerel.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Keeps the signed-in member connected to the project's socket, so the server counts the concurrent users.
 */
public class LorreRelChat {

    private static LorreRelChat instance = null;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Failure callbacks compare their own socket with this field, so a socket replaced by a newer
     * setup never reconnects.
     */
    private WebSocket socket = null;

    public static synchronized LorreRelChat getInstance() {
        if (instance == null) {
            instance = new LorreRelChat();
        }
        return instance;
    }

    public void setup(final String projectId, final String store, final String socketUrl) {

        LorreRelLog.v("chat setup - " + socketUrl);

        if (TextUtils.isEmpty(socketUrl)) {
            LorreRelLog.w("socket url is empty. skip connecting");
            return;
        }

        if (socket != null) {
            socket.close(1000, "reconnect");
        }

        HttpUrl url = HttpUrl.parse(socketUrl.replaceFirst("^ws", "http")).newBuilder()
                .addQueryParameter("project", projectId)
                .addQueryParameter("store", store)
                .addQueryParameter("member", LorreRel.getInstance().getMemberId())
                .addQueryParameter("token", LorreRel.getInstance().getToken())
                .build();

        socket = LorreRelGraphQLRequest.httpClient.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                LorreRelLog.w("socket failure - " + t.getMessage());

                // stay connected while the member is signed in
                mainHandler.postDelayed(() -> {
                    // A stale socket or a signed-out member ends the retry loop here.
                    if (socket == webSocket && LorreRel.getInstance().isSigned()) {
                        setup(projectId, store, socketUrl);
                    }
                }, 5000);
            }
        });
    }
}
