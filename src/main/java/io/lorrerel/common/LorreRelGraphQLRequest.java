/*
 * Wraps the game server's GraphQL endpoint and the shared OkHttp client used for REST calls. Each
 * public method builds one Apollo query or mutation from its arguments and hands it to enqueue.
 * enqueue turns the response into either the data or a LorreRelError and posts the listener call
 * to the main looper. The Apollo client sits on the shared OkHttp client with an interceptor that
 * adds the member's bearer token to every GraphQL request. send is the plain REST path the other
 * request classes go through, and it adds no such header.
 */
package io.lorrerel.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.apollographql.apollo.ApolloCall;
import com.apollographql.apollo.ApolloClient;
import com.apollographql.apollo.api.Error;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The game server's GraphQL API. Every listener runs on the main thread.
 */
public class LorreRelGraphQLRequest {

    // shared by the REST requests, the socket and the log
    static final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Bound to the main looper, because Apollo and OkHttp call back on their own worker threads;
     * both callback paths post through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ApolloClient apolloClient;

    public LorreRelGraphQLRequest(String url) {
        // newBuilder shares the base client's connection pool and dispatcher. Adding the
        // interceptor here leaves httpClient itself without it, so REST and socket traffic get no
        // Authorization header from this path.
        OkHttpClient client = httpClient.newBuilder().addInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            // The token is read on each request, so a token set after this object was built is
            // sent on the next call.
            String token = LorreRel.getInstance().getToken();
            // A null or empty token leaves the header off, so no request goes out as "Bearer "
            // with nothing after it.
            if (!TextUtils.isEmpty(token)) {
                builder.header("Authorization", "Bearer " + token);
            }
            return chain.proceed(builder.build());
        }).build();

        apolloClient = ApolloClient.builder().serverUrl(url + "/graphql").okHttpClient(client).build();
    }

    /**
     * Each method below only builds its operation and queues it; the data or the error reaches the
     * listener later, on the main thread.
     */
    public void initializeV2(String projectId, String store, LorreRelNetworkListener<InitializeV2Query.Data> listener) {
        enqueue(apolloClient.query(InitializeV2Query.builder().projectId(projectId).store(store).build()), listener);
    }

    public void getNcpProjectId(String projectId, LorreRelNetworkListener<NcpProjectIdQuery.Data> listener) {
        enqueue(apolloClient.query(NcpProjectIdQuery.builder().id(projectId).build()), listener);
    }

    public void ccuEnable(String projectId, LorreRelNetworkListener<CCUEnableQuery.Data> listener) {
        enqueue(apolloClient.query(CCUEnableQuery.builder().id(projectId).build()), listener);
    }

    public void createMember(String projectId, String store, String username, String password, LorreRelNetworkListener<CreateMemberMutation.Data> listener) {
        enqueue(apolloClient.mutate(CreateMemberMutation.builder().projectId(projectId).store(store).username(username).password(password).build()), listener);
    }

    // the channel, its id and token are the ones LorreRel sets just before signing in
    public void signInV2(String projectId, String memberId, String store, String username, String password, LorreRelNetworkListener<SignInV2Mutation.Data> listener) {
        // The channel values are read when the call is made, not when this object is built.
        enqueue(apolloClient.mutate(SignInV2Mutation.builder()
                .projectId(projectId)
                .memberId(memberId)
                .store(store)
                .username(username)
                .password(password)
                .channel(LorreRel.getInstance().getChannel())
                .channelId(LorreRel.getInstance().getChannelId())
                .channelToken(LorreRel.getInstance().getChannelToken())
                .build()), listener);
    }

    /**
     * setDeviceInfo, setAdid and setPushEnable all send the same SetMemberMutation, each filling
     * only its own fields and leaving the rest unset in the builder.
     */
    public void setDeviceInfo(String projectId, String os, String network, String osVersion, String model, LorreRelNetworkListener<SetMemberMutation.Data> listener) {
        enqueue(apolloClient.mutate(SetMemberMutation.builder().projectId(projectId).os(os).network(network).osVersion(osVersion).model(model).build()), listener);
    }

    public void setAdid(String projectId, String adid, LorreRelNetworkListener<SetMemberMutation.Data> listener) {
        enqueue(apolloClient.mutate(SetMemberMutation.builder().projectId(projectId).adid(adid).build()), listener);
    }

    public void setPushEnable(String projectId, String pushToken, boolean push, boolean night, boolean ad, LorreRelNetworkListener<SetMemberMutation.Data> listener) {
        enqueue(apolloClient.mutate(SetMemberMutation.builder().projectId(projectId).pushToken(pushToken).push(push).night(night).ad(ad).build()), listener);
    }

    /**
     * Asks the server to sign a method and url pair; LorreRelNcpRestfulRequest carries such a
     * signature in its headers.
     */
    public void getNcpSignature(String projectId, String method, String url, LorreRelNetworkListener<GetNcpSignatureQuery.Data> listener) {
        enqueue(apolloClient.query(GetNcpSignatureQuery.builder().projectId(projectId).method(method).url(url).build()), listener);
    }

    public void deleteMember(String projectId, String memberId, String store, LorreRelNetworkListener<DeleteMemberMutation.Data> listener) {
        enqueue(apolloClient.mutate(DeleteMemberMutation.builder().projectId(projectId).memberId(memberId).store(store).build()), listener);
    }

    public void linkingByUser(String projectId, String id, String provider, LorreRelNetworkListener<LinkingByUserQuery.Data> listener) {
        enqueue(apolloClient.query(LinkingByUserQuery.builder().projectId(projectId).id(id).provider(provider).build()), listener);
    }

    public void createLinking(String projectId, String memberId, String id, String token, String provider, LorreRelNetworkListener<CreateLinkingMutation.Data> listener) {
        enqueue(apolloClient.mutate(CreateLinkingMutation.builder().projectId(projectId).memberId(memberId).id(id).token(token).provider(provider).build()), listener);
    }

    public void deleteLinking(String projectId, String provider, LorreRelNetworkListener<DeleteLinkingMutation.Data> listener) {
        enqueue(apolloClient.mutate(DeleteLinkingMutation.builder().projectId(projectId).provider(provider).build()), listener);
    }

    public void signOut(String projectId, String memberId, String store, LorreRelNetworkListener<SignOutMutation.Data> listener) {
        enqueue(apolloClient.mutate(SignOutMutation.builder().projectId(projectId).memberId(memberId).store(store).build()), listener);
    }

    /**
     * The query is built with no variables, so the only request-specific input is the bearer token
     * the interceptor adds.
     */
    public void linkings(LorreRelNetworkListener<LinkingsQuery.Data> listener) {
        enqueue(apolloClient.query(LinkingsQuery.builder().build()), listener);
    }

    public void getItems(String projectId, String type, String sort, String store, LorreRelNetworkListener<ItemsQuery.Data> listener) {
        enqueue(apolloClient.query(ItemsQuery.builder().projectId(projectId).type(type).sort(sort).store(store).build()), listener);
    }

    /**
     * price is passed through as a double, with no conversion to minor units.
     */
    public void createPurchase(String projectId, String uniqueId, String receipt, String signature, String productId, String store, String orderId, String paymentType, String currency, double price, String userData, LorreRelNetworkListener<CreatePurchaseMutation.Data> listener) {
        enqueue(apolloClient.mutate(CreatePurchaseMutation.builder()
                .projectId(projectId)
                .uniqueId(uniqueId)
                .receipt(receipt)
                .signature(signature)
                .productId(productId)
                .store(store)
                .orderId(orderId)
                .paymentType(paymentType)
                .currency(currency)
                .price(price)
                .userData(userData)
                .build()), listener);
    }

    public void useCoupon(String code, String projectId, String store, String userData, LorreRelNetworkListener<UseCouponMutation.Data> listener) {
        enqueue(apolloClient.mutate(UseCouponMutation.builder().code(code).projectId(projectId).store(store).userData(userData).build()), listener);
    }

    public void checkAppStatus(String projectId, String store, LorreRelNetworkListener<CheckAppStatusQuery.Data> listener) {
        enqueue(apolloClient.query(CheckAppStatusQuery.builder().projectId(projectId).store(store).build()), listener);
    }

    public void getNoticeCount(String projectId, String store, LorreRelNetworkListener<NoticeCountQuery.Data> listener) {
        enqueue(apolloClient.query(NoticeCountQuery.builder().projectId(projectId).store(store).build()), listener);
    }

    public void createAuthCode(String projectId, String productId, LorreRelNetworkListener<CreateAuthCodeMutation.Data> listener) {
        enqueue(apolloClient.mutate(CreateAuthCodeMutation.builder().projectId(projectId).productId(productId).build()), listener);
    }

    // a GraphQL error carries the server's code in extensions.code; a transport failure is CODE_SERVER_NETWORK_ERROR
    private <T> void enqueue(ApolloCall<T> call, final LorreRelNetworkListener<T> listener) {
        // Both callback paths end in exactly one listener call, posted to the main thread. A
        // response with errors never reaches onSuccess, even if it also carries partial data.
        call.enqueue(new ApolloCall.Callback<T>() {
            @Override
            public void onResponse(Response<T> response) {
                if (response.hasErrors()) {
                    // Only the first error is reported; any further errors are dropped.
                    Error error = response.getErrors().get(0);
                    Object extensions = error.getCustomAttributes().get("extensions");
                    // Missing extensions, or extensions that aren't a map, give a null code.
                    Object code = extensions instanceof Map ? ((Map) extensions).get("code") : null;
                    // Only a numeric code survives: extensions {"code": 4001} gives 4001, while a
                    // string code such as "FORBIDDEN", or no code at all, falls back to
                    // CODE_SERVER_ERROR.
                    LorreRelError lorrerelError = new LorreRelError(
                            code instanceof Number ? ((Number) code).intValue() : LorreRelError.CODE_SERVER_ERROR,
                            error.getMessage());
                    mainHandler.post(() -> listener.onFailure(lorrerelError));
                } else {
                    mainHandler.post(() -> listener.onSuccess(response.getData()));
                }
            }

            @Override
            public void onFailure(ApolloException e) {
                LorreRelLog.w("graphql network failure - " + e.getMessage());
                // ApolloException covers HTTP-status and parse failures as well as lost
                // connections, and every one of them becomes CODE_SERVER_NETWORK_ERROR with the
                // exception's message.
                mainHandler.post(() -> listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_NETWORK_ERROR, e.getMessage())));
            }
        });
    }

    /**
     * Sends a REST request on the shared client; the body goes to onSuccess on the main thread, a
     * non-2xx answer is CODE_SERVER_HTTP_ERROR and a transport failure CODE_SERVER_NETWORK_ERROR.
     */
    static void send(Request request, final LorreRelListener<String> listener) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // IOException here includes timeouts, refused connections and cancelled calls.
                mainHandler.post(() -> listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_NETWORK_ERROR, e.getMessage())));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                // The body is read on OkHttp's thread before posting, because string() consumes
                // and closes it. It is read for failures too, so the error text can include it.
                String body = response.body().string();
                if (response.isSuccessful()) {
                    mainHandler.post(() -> listener.onSuccess(body));
                } else {
                    // The message is the status and the body joined by a space: a 404 with body
                    // "missing" gives "404 missing".
                    mainHandler.post(() -> listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_HTTP_ERROR, response.code() + " " + body)));
                }
            }
        });
    }
}
