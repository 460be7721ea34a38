/*
 * Builds JSON POST and DELETE requests to an NCP endpoint. Each request is stamped with the
 * signature, access key and timestamp headers last given to setAuth. It then goes through the
 * shared client, so the result reaches the listener on the main thread.
 */
package io.lorrerel.common;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Requests to NCP's push service (SENS), signed with the signature, access key and timestamp the game server gave.
 */
public class LorreRelNcpRestfulRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String url;
    private final boolean sandbox;

    /**
     * Empty until setAuth; a request made before it sends the three headers with empty values.
     */
    private String signature = "";
    private String accessKey = "";
    private String timestamp = "";

    public LorreRelNcpRestfulRequest(String url, boolean sandbox) {
        this.url = url;
        this.sandbox = sandbox;
    }

    public LorreRelNcpRestfulRequest setAuth(String signature, String accessKey, String timestamp) {
        this.signature = signature;
        this.accessKey = accessKey;
        this.timestamp = timestamp;
        return this;
    }

    public void post(String path, String body, LorreRelListener<String> listener) {
        // The body string is sent as UTF-8 JSON.
        send(new Request.Builder().post(RequestBody.create(JSON, body)), path, listener);
    }

    public void delete(String path, String body, LorreRelListener<String> listener) {
        send(new Request.Builder().delete(RequestBody.create(JSON, body)), path, listener);
    }

    /**
     * sandbox only switches on the debug log of the target url; the request itself is the same
     * either way.
     */
    private void send(Request.Builder builder, String path, final LorreRelListener<String> listener) {
        if (sandbox) {
            LorreRelLog.d("ncp request - " + url + path);
        }

        Request request = builder.url(url + path)
                .header("x-ncp-apigw-signature-v2", signature)
                .header("x-ncp-iam-access-key", accessKey)
                .header("x-ncp-apigw-timestamp", timestamp)
                .build();

        LorreRelGraphQLRequest.send(request, listener);
    }
}
