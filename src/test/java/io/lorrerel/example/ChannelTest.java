/*
 * Drives the channel manager's login and logout for the GOOGLE and NAVER channel types, then
 * checks what the listener and the SDK singleton report. Each login call starts the channel login,
 * runs a Runnable that plays the provider's side, and pumps the main looper until the listener has
 * heard one outcome. The provider's side is either answering the started sign-in activity or
 * finishing the OAuth login. The SDK singleton and the channel singleton keep sign-in state
 * between calls inside a test, so the order of logins and logouts within a test matters.
 */
package io.lorrerel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthErrorCode;

import io.lorrerel.channel.LorreRelChannel;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class ChannelTest extends SdkTestBase {

    /**
     * Records whichever of the three callbacks fires. login waits on done, so each callback must
     * set it, or login fails after ten seconds.
     */
    static class Answer implements LorreRelChannelListener {
        String memberId;
        boolean cancelled;
        LorreRelError error;
        boolean done;

        @Override
        public void onSuccess(String result) {
            memberId = result;
            done = true;
        }

        @Override
        public void onCancel() {
            cancelled = true;
            done = true;
        }

        @Override
        public void onFailure(LorreRelError e) {
            error = e;
            done = true;
        }
    }

    /** Logs in through the manager; screen plays the channel's login screen. */
    private Answer login(LorreRelChannelType type, Runnable screen) {
        // The screen must run after login, because for GOOGLE the sign-in Intent it answers only
        // exists once login has started it.
        Answer answer = new Answer();
        LorreRelChannel.getInstance().login(activity, type, answer);
        screen.run();
        await(() -> answer.done);
        return answer;
    }

    /** Google's sign-in screen answering with a result code and Intent. */
    private Runnable google(int resultCode, Intent data) {
        // Takes the next activity started for result and checks that it is the sign-in action. It
        // then hands the result code and data back through the activity's result path.
        return () -> {
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
            shadowOf(activity).receiveResult(started.intent, resultCode, data);
        };
    }

    private static Intent account(String id) {
        // Builds a sign-in result carrying id, display name, email and an id token derived from
        // the id, so "g-1" yields token "token-g-1".
        return new Intent().putExtra(GoogleSignIn.EXTRA_ID, id).putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Lee")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "lee@example.com").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "token-" + id);
    }

    @Test
    public void googleCreatesALinkedMemberAndSignsItInAgainAfterLogout() {
        LorreRelChannel channel = LorreRelChannel.getInstance();
        assertFalse(channel.isLoggedIn(activity));

        // A successful sign-in must leave a member id, a linking under "google" and the current
        // channel "google".
        Answer first = login(LorreRelChannelType.GOOGLE, google(Activity.RESULT_OK, account("g-1")));
        assertNotNull(first.memberId);
        assertTrue(LorreRel.getInstance().doLinked("google"));
        assertEquals("google", LorreRel.getInstance().getChannel());
        assertTrue(channel.isLoggedIn(activity));

        Heard<Void> out = new Heard<>();
        channel.logout(activity, out);
        out.await();
        assertNull(out.error);
        assertFalse(LorreRel.getInstance().isSigned());
        assertFalse(channel.isLoggedIn(activity));
        // Logout must also clear the stored sign-in account, not only the SDK session.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));

        // Signing in again with the same account id "g-1" must reach the same member through its
        // linking rather than create a new one.
        Answer again = login(LorreRelChannelType.GOOGLE, google(Activity.RESULT_OK, account("g-1")));
        assertEquals(first.memberId, again.memberId);
        assertTrue(LorreRel.getInstance().isSigned());
    }

    @Test
    public void googleCancelAndFailedSignInReachTheListener() {
        // RESULT_CANCELED with no data is passed on as onCancel.
        Answer cancel = login(LorreRelChannelType.GOOGLE, google(Activity.RESULT_CANCELED, null));
        assertTrue(cancel.cancelled);

        // An OK result whose Intent has no account extras fails with code 2003 and leaves nobody
        // signed in.
        Answer failed = login(LorreRelChannelType.GOOGLE, google(Activity.RESULT_OK, new Intent()));
        assertEquals(2003, failed.error.getCode());
        assertFalse(LorreRel.getInstance().isSigned());
    }

    @Test
    public void naverCreatesALinkedMemberAndPassesCancelAndErrorOn() {
        OAuthLogin naver = OAuthLogin.getInstance();

        // CLIENT_USER_CANCEL from the OAuth login is passed on as a cancel.
        Answer cancel = login(LorreRelChannelType.NAVER, () -> naver.finishLogin(OAuthErrorCode.CLIENT_USER_CANCEL, "user cancel"));
        assertTrue(cancel.cancelled);

        // SERVER_ERROR_ACCESS_DENIED comes back as error 2003, with the server's error text in the
        // message.
        Answer denied = login(LorreRelChannelType.NAVER, () -> naver.finishLogin(OAuthErrorCode.SERVER_ERROR_ACCESS_DENIED, "denied"));
        assertEquals(2003, denied.error.getCode());
        assertTrue(denied.error.getMessage().contains("access_denied"));

        // A finished login with id, name and email links the member under "naver", as in the
        // GOOGLE case.
        Answer linked = login(LorreRelChannelType.NAVER, () -> naver.finishLogin("n-1", "Kim", "kim@example.com"));
        assertNotNull(linked.memberId);
        assertTrue(LorreRel.getInstance().doLinked("naver"));
        assertEquals("naver", LorreRel.getInstance().getChannel());
        assertTrue(LorreRelChannel.getInstance().isLoggedIn(activity));
    }
}
