/*
 * Writes a tagged line to the local log and, once initialize has run, also posts the same record
 * as JSON to the server's /log endpoint. The server domain comes from the device preference file.
 * The two fields are static and shared by every caller, so initialize must run before records
 * reach the server. Before that, only the local line is written. A failed request is only logged,
 * and a response is closed without reading it.
 */
package io.lorrerel.common;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends custom log records to the project's server (POST <api url>/log). Before initialize they are only logged.
 */
public class LorreRelSendLog {

    private static String logUrl = null;
    private static String projectId = "";

    public static void initialize(Context context, String _projectId) {
        projectId = _projectId;
        // Builds the endpoint once from the stored domain plus "/log"; later calls reuse it.
        logUrl = LorreRelSharedPref.get(context, "name_gamepotdevice", "key_domain", "") + "/log";
    }

    public static void custom(String type, String message) {

        LorreRelLog.d("[" + type + "] " + message);

        // logUrl stays null until initialize, which is what keeps early calls local only.
        if (logUrl == null) {
            return;
        }

        JSONObject record = new JSONObject();
        // A JSONException is only logged; the request still goes out with whatever fields were put
        // before it.
        try {
            record.put("projectId", projectId);
            // Reads the member id from the LorreRel singleton at send time, so records follow the
            // current sign-in.
            record.put("memberId", LorreRel.getInstance().getMemberId());
            record.put("type", type);
            record.put("message", message);
        } catch (JSONException e) {
            LorreRelLog.e("log record error", e);
        }

        Request request = new Request.Builder()
                .url(logUrl)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), record.toString()))
                .build();

        // enqueue runs the call on the shared client's worker threads, so custom returns at once
        // and never blocks the caller.
        LorreRelGraphQLRequest.httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LorreRelLog.w("send log failure - " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing releases the connection; the server's answer is ignored whatever its
                // status.
                response.close();
            }
        });
    }
}
