package io.lorrerel.common;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The licence server, which tells the project's api domain and socket url.
 */
public class LorreRelLicenseRestfulRequest {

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
        // url and path are joined as text, so exactly one of them must supply the slash between
        // them.
        HttpUrl.Builder builder = HttpUrl.parse(url + path).newBuilder();
        // projectId goes first. addQueryParameter appends, so a "projectId" entry in params adds a
        // second value rather than replacing it.
        if (withProjectId) {
            builder.addQueryParameter("projectId", projectId);
        }
        // null params means no extra parameters. The builder encodes keys and values.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }

        LorreRelGraphQLRequest.send(new Request.Builder().url(builder.build()).build(), listener);
    }
}
