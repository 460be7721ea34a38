/*
 * Stand-in for the game's server (the API at lorrerel_api_url), for builds and tests on this machine. A plain stand-in,
 * not the real server: it keeps members, passwords, tokens, linkings, purchases, used coupons and received logs in
 * memory, and reads the project's data (items with prices, public keys, app ids, config, coupons, notices,
 * maintenance and update) from project.json beside it. It answers POST /graphql with graphql-java on the SDK's own
 * schema (src/main/graphql/lorrerel/schema.sdl) and takes LorreRelSendLog's records at POST /log.
 * Errors carry extensions.code: 401 not signed in (or wrong password), 404 unknown coupon, 405 receipt already
 * recorded, 406 unknown member, 409 coupon already used.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherResult;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    private final HttpServer http;
    private final GraphQL graphQL;
    private final JSONObject project;
    private final AtomicInteger lastMember = new AtomicInteger();
    private final Map<String, JSONObject> members = new ConcurrentHashMap<>();  // plain id -> {id: global id, password, push, night, ad, ...}
    private final Map<String, String> tokens = new ConcurrentHashMap<>();       // token -> plain member id
    private final List<JSONObject> linkings = new CopyOnWriteArrayList<>();     // {id: user id in the channel, provider, member, token}
    private final List<JSONObject> purchases = new CopyOnWriteArrayList<>();    // every createPurchase argument + member
    private final Set<String> usedCoupons = ConcurrentHashMap.newKeySet();       // member + ":" + code
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();

    /** Loads project.json fresh and serves on 127.0.0.1:port. */
    public static GameServer start(int port) throws Exception {
        return new GameServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    // read-outs for tests; project() is live, so a test may change it (e.g. turn maintenance on)
    public JSONObject project() { return project; }
    public Map<String, JSONObject> members() { return members; }
    public List<JSONObject> linkings() { return linkings; }
    public List<JSONObject> purchases() { return purchases; }
    public List<JSONObject> logs() { return logs; }

    private GameServer(int port) throws Exception {
        project = new JSONObject(read("/gameserver/project.json"));

        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", t -> t
                        .dataFetcher("initializeV2", f(env -> new JSONObject()
                                .put("sendbox", project.getBoolean("sendbox"))
                                .put("project", project)
                                .put("itemlist", new JSONObject().put("google", items("google")).put("one", items("one")).put("galaxy", items("galaxy")))
                                .put("config", config())
                                .put("maintenance", project.opt("maintenance"))
                                .put("update", project.opt("update"))))
                        .dataFetcher("project", f(env -> project))
                        .dataFetcher("getNcpSignature", f(this::ncpSignature))
                        .dataFetcher("linkingByUser", f(env -> {
                            JSONObject linking = find("provider", env.getArgument("provider"), "id", env.getArgument("id"));
                            return linking == null ? null : out(linking);
                        }))
                        .dataFetcher("linkings", f(env -> {
                            String member = me(env);
                            JSONArray edges = new JSONArray();
                            for (JSONObject linking : linkings) {
                                if (linking.getString("member").equals(member)) {
                                    edges.put(out(linking));
                                }
                            }
                            return new JSONObject().put("edges", edges);
                        }))
                        .dataFetcher("items", f(env -> new JSONObject().put("edges", items(env.getArgument("store")))))
                        .dataFetcher("maintenanceApp", f(env -> project.opt("maintenance")))
                        .dataFetcher("updateApp", f(env -> project.opt("update")))
                        .dataFetcher("noticeApp", f(env -> new JSONObject()
                                .put("totalCount", project.getJSONArray("notices").length())
                                .put("notices", project.getJSONArray("notices")))))
                // an edge is its node
                .type("LinkingEdge", t -> t.dataFetcher("node", DataFetchingEnvironment::getSource))
                .type("ItemEdge", t -> t.dataFetcher("node", DataFetchingEnvironment::getSource))
                .type("Mutation", t -> t
                        .dataFetcher("createMember", f(env -> {
                            String id = String.valueOf(lastMember.incrementAndGet());
                            JSONObject member = new JSONObject()
                                    .put("id", Base64.getEncoder().encodeToString(("Member:" + id).getBytes(StandardCharsets.UTF_8)))
                                    .put("password", env.getArgument("password"))
                                    .put("push", true).put("night", true).put("ad", true);
                            members.put(id, member);
                            return new JSONObject().put("member", member);
                        }))
                        .dataFetcher("signInV2", f(this::signIn))
                        .dataFetcher("setMember", f(env -> {
                            JSONObject member = members.get(me(env));
                            for (String key : new String[] {"os", "network", "osVersion", "model", "adid", "pushToken", "push", "night", "ad"}) {
                                if (env.getArgument(key) != null) {
                                    member.put(key, env.getArgument(key));
                                }
                            }
                            return new JSONObject().put("member", member);
                        }))
                        .dataFetcher("deleteMember", f(env -> {
                            String member = me(env);
                            tokens.values().removeIf(member::equals);
                            linkings.removeIf(linking -> member.equals(linking.optString("member")));
                            return members.remove(member);
                        }))
                        .dataFetcher("createLinking", f(this::createLinking))
                        .dataFetcher("deleteLinking", f(env -> {
                            JSONObject linking = find("member", me(env), "provider", env.getArgument("provider"));
                            if (linking == null) {
                                return null;
                            }
                            linkings.remove(linking);
                            return out(linking);
                        }))
                        .dataFetcher("signOut", f(env -> {
                            String member = me(env);
                            tokens.remove(token(env));
                            return members.get(member);
                        }))
                        .dataFetcher("createPurchase", f(this::createPurchase))
                        .dataFetcher("useCoupon", f(env -> {
                            String code = env.getArgument("code");
                            if (!((List<?>) plain(project.getJSONArray("coupons"))).contains(code)) {
                                throw new Fail(404, "unknown coupon");
                            }
                            if (!usedCoupons.add(me(env) + ":" + code)) {
                                throw new Fail(409, "coupon already used");
                            }
                            return new JSONObject().put("code", code);
                        }))
                        .dataFetcher("createAuthCode", f(env -> {
                            me(env);
                            return new JSONObject().put("authcode", new JSONObject().put("authcode", UUID.randomUUID().toString()));
                        })))
                .build();
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(read("/lorrerel/schema.sdl")), wiring)).build();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/graphql", this::graphql);
        http.createContext("/log", exchange -> {
            try {
                logs.add(new JSONObject(body(exchange)));
                respond(exchange, 200, "{}");
            } catch (JSONException e) {
                respond(exchange, 400, e.getMessage());
            }
        });
        http.start();
    }

    @SuppressWarnings("unchecked")
    private void graphql(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(body(exchange));
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            ExecutionInput input = ExecutionInput.newExecutionInput()
                    .query(request.getString("query"))
                    .operationName(request.optString("operationName", null))
                    .variables(request.has("variables") ? (Map<String, Object>) plain(request.get("variables")) : Map.of())
                    .graphQLContext(Map.of("token", authorization == null ? "" : authorization.replaceFirst("^Bearer ", "")))
                    .build();
            respond(exchange, 200, new JSONObject(graphQL.execute(input).toSpecification()).toString());
        } catch (JSONException e) {
            respond(exchange, 400, e.getMessage());
        }
    }

    private Object signIn(DataFetchingEnvironment env) throws JSONException {
        String id = env.getArgument("memberId");
        JSONObject member = members.get(id);
        if (member == null) {
            throw new Fail(406, "unknown member");
        }
        String password = env.getArgument("password");
        JSONObject linking = find("provider", env.getArgument("channel"), "id", env.getArgument("channelId"));
        boolean byPassword = password != null && !password.isEmpty() && password.equals(member.getString("password"));
        if (!byPassword && (linking == null || !linking.getString("member").equals(id))) {
            throw new Fail(401, "wrong password or linking");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, id);
        return new JSONObject().put("token", token).put("member", member);
    }

    // null when the member already has this channel or the channel's user is linked already
    private Object createLinking(DataFetchingEnvironment env) throws JSONException {
        String member = me(env);
        String provider = env.getArgument("provider");
        if (find("member", member, "provider", provider) != null || find("provider", provider, "id", env.getArgument("id")) != null) {
            return null;
        }
        JSONObject linking = new JSONObject()
                .put("id", env.getArgument("id"))
                .put("provider", provider)
                .put("member", member)
                .put("token", env.getArgument("token"));
        linkings.add(linking);
        return out(linking);
    }

    private Object createPurchase(DataFetchingEnvironment env) throws JSONException {
        String member = me(env);
        for (JSONObject purchase : purchases) {
            if (purchase.getString("receipt").equals(env.getArgument("receipt"))) {
                throw new Fail(405, "receipt already recorded");
            }
        }
        JSONObject purchase = new JSONObject(env.getArguments())
                .put("member", member)
                .put("id", String.valueOf(purchases.size() + 1));
        purchases.add(purchase);
        return new JSONObject().put("id", purchase.getString("id"));
    }

    // signs method, url and timestamp with the project's secret key, as NCP's API gateway expects
    private Object ncpSignature(DataFetchingEnvironment env) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis());
        String accessKey = project.getString("ncp_access_key");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(project.getString("ncp_secret_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String message = env.getArgument("method") + " " + env.getArgument("url") + "\n" + timestamp + "\n" + accessKey;
        return new JSONObject()
                .put("accesskey", accessKey)
                .put("signature", Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8))))
                .put("timestamp", timestamp);
    }

    private JSONArray config() throws JSONException {
        JSONObject config = project.getJSONObject("config");
        JSONArray list = new JSONArray();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            list.put(new JSONObject().put("key", key).put("value", config.getString(key)));
        }
        return list;
    }

    // the store's items, each with its price
    private JSONArray items(String store) throws JSONException {
        JSONArray ids = project.getJSONObject("itemlist").optJSONArray(store);
        JSONArray items = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject item = project.getJSONObject("items").getJSONObject(ids.getString(i));
            String currency = item.getString("currency");
            String price = item.getString("price");
            items.put(new JSONObject()
                    .put("store_item_id", ids.getString(i))
                    .put("name", item.getString("name"))
                    .put("prices", new JSONArray().put(new JSONObject().put("currency", currency).put("price", price).put("printPrice", currency + " " + price))));
        }
        return items;
    }

    // the linking whose two fields have these values
    private JSONObject find(String key1, String value1, String key2, String value2) {
        for (JSONObject linking : linkings) {
            if (linking.optString(key1).equals(value1) && linking.optString(key2).equals(value2)) {
                return linking;
            }
        }
        return null;
    }

    private JSONObject out(JSONObject linking) throws JSONException {
        return new JSONObject()
                .put("id", linking.getString("id"))
                .put("provider", linking.getString("provider"))
                .put("member_id", members.get(linking.getString("member")));
    }

    private static String token(DataFetchingEnvironment env) {
        return env.getGraphQlContext().get("token");
    }

    // the plain id of the member the request's token belongs to
    private String me(DataFetchingEnvironment env) {
        String member = tokens.get(token(env));
        if (member == null || !members.containsKey(member)) {
            throw new Fail(401, "not signed in");
        }
        return member;
    }

    private interface Fetch {
        Object get(DataFetchingEnvironment env) throws Exception;
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static DataFetcher<Object> f(Fetch fetch) {
        return env -> {
            try {
                return plain(fetch.get(env));
            } catch (Fail e) {
                return DataFetcherResult.newResult()
                        .error(GraphqlErrorBuilder.newError(env).message(e.getMessage()).extensions(Map.of("code", e.code)).build())
                        .build();
            }
        };
    }

    // org.json to the maps and lists graphql-java reads
    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static String read(String resource) throws IOException {
        return new String(GameServer.class.getResourceAsStream(resource).readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
