/*
 * Runs the SDK's server-backed calls against the game server and checks both the listener results
 * and the server's members, linkings and project data. Tests change the server's state directly,
 * such as clearing members or editing the project JSON, to drive the SDK into its re-creation,
 * failure, maintenance and update paths. Guest sign-in from the base class gives most tests a
 * member, and later calls in a test depend on that session. One test runs its own HTTP server on
 * port 39182 to capture the NCP request signing headers.
 */
package io.lorrerel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelAppStatus;
import io.lorrerel.common.LorreRelAppStatusResultListener;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelNcpRestfulRequest;
import io.lorrerel.common.LorreRelPurchaseDetailList;
import io.lorrerel.common.LorreRelUtils;
import io.lorrerel.common.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerTest extends SdkTestBase {

    private final LorreRel lorrerel = LorreRel.getInstance();

    @Test
    public void guestSignsInTheSameMemberAgainAndIsRemadeWhenTheServerForgotIt() {
        // The first guest sign-in must leave the session signed in under the returned member id,
        // and the server must know that member.
        String first = guestLogin();
        assertTrue(lorrerel.isSigned());
        assertEquals(first, lorrerel.getMemberId());
        assertTrue(server.members().containsKey(first));

        // Signing in as guest again reaches the same member, and the server still holds only one.
        assertEquals(first, guestLogin());
        assertEquals(1, server.members().size());

        server.members().clear();  // the server answers 406 for the stored member
        // The stored guest is now unknown to the server, so sign-in makes a new member with a new
        // id.
        String remade = guestLogin();
        assertNotEquals(first, remade);
        assertTrue(server.members().containsKey(remade));
    }

    @Test
    public void linkingIsSeenUsedForSignInAndDeleted() {
        String member = guestLogin();

        Heard<String> linked = new Heard<>();
        // A new linking answers with the localized success text and is then known locally, along
        // with its linked user id.
        lorrerel.doCreateLinking("g-77", "google-token", "google", linked);
        assertEquals(LorreRelUtils.getStringByRes(R.string.createlinking_success), linked.await().value);
        assertTrue(lorrerel.doLinked("google"));
        assertEquals("g-77", lorrerel.doGetLinkedId("google"));

        Heard<String> again = new Heard<>();
        // A second linking for the same channel fails with code 4001.
        lorrerel.doCreateLinking("g-78", "", "google", again);
        assertEquals(4001, again.await().error.getCode());

        // signed out, the channel's user signs the linked member in without the guest password
        Heard<Void> logout = new Heard<>();
        lorrerel.doLogout("google", logout);
        logout.await();
        Heard<String> byLinking = new Heard<>();
        // Signing in by linking returns the member the linking points at, which is the one first
        // made as a guest.
        lorrerel.doLinkingByUser(activity, "g-77", "google-token", "google", byLinking);
        assertEquals(member, byLinking.await().value);
        await(() -> lorrerel.doLinked("google"));  // signIn fetches the linkings

        Heard<Object> deleted = new Heard<>();
        lorrerel.doDeleteLinking("google", deleted);
        assertNull(deleted.await().error);
        // Deleting clears the linking both locally and on the server.
        assertFalse(lorrerel.doLinked("google"));
        assertTrue(server.linkings().isEmpty());

        // With no active network, createLinking reports the network error code right away, because
        // offline.error is read without any await.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Heard<String> offline = new Heard<>();
        lorrerel.doCreateLinking("g-77", "", "google", offline);
        assertEquals(LorreRelError.CODE_SERVER_NETWORK_ERROR, offline.error.getCode());
    }

    @Test
    public void logoutEndsTheSessionAndDeleteMemberRemovesTheMember() {
        String member = guestLogin();

        Heard<Void> logout = new Heard<>();
        lorrerel.doLogout("guest", logout);
        assertNull(logout.await().error);
        assertFalse(lorrerel.isSigned());

        Heard<Void> notSigned = new Heard<>();
        // A logout while signed out fails with CODE_NOT_SIGNIN, reported without any await.
        lorrerel.doLogout("guest", notSigned);
        assertEquals(LorreRelError.CODE_NOT_SIGNIN, notSigned.error.getCode());

        // After logout the guest signs back into the same member, and deleting that member then
        // leaves the server with none.
        assertEquals(member, guestLogin());
        Heard<Void> delete = new Heard<>();
        lorrerel.doDeleteMember("guest", delete);
        assertNull(delete.await().error);
        assertFalse(lorrerel.isSigned());
        assertTrue(server.members().isEmpty());

        // After the delete, guest sign-in makes a different member.
        String next = guestLogin();
        assertNotEquals(member, next);

        server.project().remove("ncp");  // a project without the push service
        // setup runs again so the SDK takes in the changed project. Deleting a member must still
        // succeed without the push service.
        lorrerel.setup(activity.getApplicationContext());
        await(lorrerel::isReady);
        guestLogin();
        Heard<Void> withoutPush = new Heard<>();
        lorrerel.doDeleteMember("guest", withoutPush);
        assertNull(withoutPush.await().error);
        assertTrue(server.members().isEmpty());
    }

    @Test
    public void aFailedLinkingsFetchAfterCreatingOrDeletingALinkingReachesTheListener() throws Exception {
        guestLogin();
        Heard<String> linked = new Heard<>();
        lorrerel.doCreateLinking("g-77", "", "google", linked);
        // The member is removed only after the linking reaches the server, so the follow-up
        // linkings fetch gets 401. That 401, not the create's success, reaches the listener.
        forgetTheMemberOnceTheServerHoldsOneLinking();
        assertEquals(401, linked.await().error.getCode());

        guestLogin();  // a new member, as the server forgot the last one
        Heard<String> relinked = new Heard<>();
        lorrerel.doCreateLinking("g-78", "", "google", relinked);
        assertNull(relinked.await().error);
        Heard<Object> deleted = new Heard<>();
        lorrerel.doDeleteLinking("google", deleted);
        forgetTheMemberOnceTheServerHoldsOneLinking();
        // The same ordering applies to a delete: the linking is still on the server when members
        // are cleared, so the follow-up fetch's 401 reaches the delete listener.
        assertEquals(401, deleted.await().error.getCode());
    }

    /** Waits, running no SDK callback, until the server holds one linking, then forgets every member. */
    private void forgetTheMemberOnceTheServerHoldsOneLinking() throws InterruptedException {
        // Polls without idling the looper, so no SDK callback can run meanwhile. It gives up after
        // ten seconds and clears members either way.
        long end = System.currentTimeMillis() + 10000;
        while (server.linkings().size() != 1 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        server.members().clear();
    }

    @Test
    public void aKnownCouponWorksOnceAndAnUnknownOneFails() {
        guestLogin();

        Heard<String> used = new Heard<>();
        lorrerel.coupon("WELCOME2024", used);
        // A known code first succeeds with the localized success text.
        assertEquals(LorreRelUtils.getStringByRes(R.string.coupon_success), used.await().value);

        Heard<String> twice = new Heard<>();
        lorrerel.coupon("WELCOME2024", twice);
        // Using the same code again answers 409.
        assertEquals(409, twice.await().error.getCode());

        Heard<String> unknown = new Heard<>();
        lorrerel.coupon("NO-SUCH-CODE", "user data", unknown);
        // An unknown code answers 404. This call also passes the optional user data argument.
        assertEquals(404, unknown.await().error.getCode());
    }

    @Test
    public void checkAppStatusTellsMaintenanceInTheSdksLanguageAndUpdates() throws Exception {
        // Unchanged project data gives plain success.
        assertEquals("success", checkAppStatus().heard);

        // Setting the "google" store flag to "1" puts the app in maintenance. The message follows
        // the language set just before the check.
        server.project().getJSONObject("maintenance").getJSONObject("store").put("google", "1");
        lorrerel.setLanguage(Locale.KOREAN);
        Status maintenance = checkAppStatus();
        assertEquals("maintenance", maintenance.heard);
        assertEquals("서버 점검 중입니다.", maintenance.status.getMessage());
        assertEquals("http://127.0.0.1:39180/dash/maintenance", maintenance.status.getUrl());

        server.project().getJSONObject("maintenance").getJSONObject("store").put("google", "0");
        // With maintenance off again, update data with version code 5 and is_force set gives
        // onNeedUpdate with a forced status.
        server.project().getJSONObject("update").put("version_code", "5").put("is_force", true);
        Status update = checkAppStatus();
        assertEquals("update", update.heard);
        assertTrue(update.status.isForce());
    }

    @Test
    public void theSetupListenerHearsMaintenanceAtInitialization() throws Exception {
        assertNull(activity.appStatus);

        server.project().getJSONObject("maintenance").getJSONObject("store").put("google", "1");
        // recreate builds a new activity whose setup listener hears the maintenance status, here
        // with the English message.
        controller.recreate();
        ExampleActivity again = controller.get();
        await(() -> again.appStatus != null);
        assertEquals(LorreRelAppStatus.TYPE.MAINTENANCE, again.appStatus.getType());
        assertEquals("The server is under maintenance.", again.appStatus.getMessage());
    }

    @Test
    public void thirdPaymentsDetailListHasTheServersItemsWithPrices() {
        // The list is filled after setup, so wait until it exists before reading it.
        await(() -> lorrerel.getPurchaseThirdPaymentsDetailList() != null);
        LorreRelPurchaseDetailList list = lorrerel.getPurchaseThirdPaymentsDetailList();

        assertEquals(2, list.size());
        LorreRelPurchaseDetailList.NChargeItem gems = list.get(1);
        assertEquals("gem_500", gems.getProductId());
        assertEquals("500 Gems", gems.getTitle());
        // The price text is the currency and the amount joined by a space, as in "USD 4.99".
        assertEquals(4.99, gems.getAmount(), 0);
        assertEquals("USD", gems.getCurrency());
        assertEquals("USD 4.99", gems.getPrice());
    }

    @Test
    public void ncpRequestsCarryTheSigningHeadersAndARefusalFails() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        HttpServer ncp = HttpServer.create(new InetSocketAddress("127.0.0.1", 39182), 0);
        ncp.createContext("/", exchange -> {
            // Records the method, path, the three signing headers and the body, separated by
            // spaces, in arrival order.
            heard.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " " + exchange.getRequestHeaders().getFirst("x-ncp-apigw-signature-v2")
                    + " " + exchange.getRequestHeaders().getFirst("x-ncp-iam-access-key")
                    + " " + exchange.getRequestHeaders().getFirst("x-ncp-apigw-timestamp")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "done".getBytes(StandardCharsets.UTF_8);
            // Any path containing "refuse" gets 403, everything else 200, both with the body
            // "done".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("refuse") ? 403 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ncp.start();
        try {
            LorreRelNcpRestfulRequest request = new LorreRelNcpRestfulRequest("http://127.0.0.1:39182", true);

            Heard<String> post = new Heard<>();
            // setAuth returns the request, so each call carries the signature, access key and
            // timestamp set last. The later "/refuse" post still carries "sig2" and "456".
            request.setAuth("sig", "key", "123").post("/push/v2/services/s/users", "{\"userId\":\"1\"}", post);
            assertEquals("done", post.await().value);

            Heard<String> delete = new Heard<>();
            request.setAuth("sig2", "key", "456").delete("/push/v2/services/s/users/1", "", delete);
            assertEquals("done", delete.await().value);

            Heard<String> refused = new Heard<>();
            request.post("/refuse", "{}", refused);
            // A 403 answer fails with CODE_SERVER_HTTP_ERROR instead of handing over the body.
            assertEquals(LorreRelError.CODE_SERVER_HTTP_ERROR, refused.await().error.getCode());

            assertEquals("POST /push/v2/services/s/users sig key 123 {\"userId\":\"1\"}", heard.get(0));
            // The empty DELETE body leaves the recorded line ending in a space.
            assertEquals("DELETE /push/v2/services/s/users/1 sig2 key 456 ", heard.get(1));
        } finally {
            // Stopping with zero delay frees port 39182 at once.
            ncp.stop(0);
        }
    }

    /**
     * Returns once any of the four callbacks has set heard.
     */
    private Status checkAppStatus() {
        Status status = new Status();
        lorrerel.checkAppStatus(status);
        await(() -> status.heard != null);
        return status;
    }

    /**
     * heard names the callback that fired. A failure also carries its error code after the word
     * "failure".
     */
    private static class Status implements LorreRelAppStatusResultListener {
        String heard;
        LorreRelAppStatus status;

        @Override
        public void onMainternance(LorreRelAppStatus _status) {
            heard = "maintenance";
            status = _status;
        }

        @Override
        public void onNeedUpdate(LorreRelAppStatus _status) {
            heard = "update";
            status = _status;
        }

        @Override
        public void onSuccess() {
            heard = "success";
        }

        @Override
        public void onFailure(LorreRelError error) {
            heard = "failure " + error.getCode();
        }
    }
}
