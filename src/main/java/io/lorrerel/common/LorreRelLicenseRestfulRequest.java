package io.lorrerel.common;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The licence server, which tells the project's api domain and socket url.
 */
public class LorreRelLicenseRestfulRequest {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final String url;
    private final String projectId;
    private final boolean withProjectId;

    // withProjectId: the project id goes along as the query parameter "projectId"
    public LorreRelLicenseRestfulRequest(String url, String projectId, boolean withProjectId) {
        this.url = url;
        this.projectId = projectId;
        this.withProjectId = withProjectId;
    }

    public void get(String path, Map<String, String> params, final LorreRelListener<String> listener) {
        HttpUrl.Builder builder = HttpUrl.parse(url + path).newBuilder();
        if (withProjectId) {
            builder.addQueryParameter("projectId", projectId);
        }
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }

        LorreRelGraphQLRequest.httpClient.newCall(new Request.Builder().url(builder.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_NETWORK_ERROR, e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    mainHandler.post(() -> listener.onSuccess(body));
                } else {
                    mainHandler.post(() -> listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_HTTP_ERROR, response.code() + " " + body)));
                }
            }
        });
    }
}
