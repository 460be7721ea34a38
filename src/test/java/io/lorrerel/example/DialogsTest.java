/*
 * Exercises the SDK's UI pieces: the web view dialog and its back handling, the page file chooser,
 * dash and notice pages, and the agreement dialog. It also covers the app status popup, local push
 * through alarms and notifications, language switching and push topic settings. Tests reach a
 * dialog's contents by walking its decor view and finding views by class or exact text, then click
 * them as a user would. Shown dialogs are dismissed after each test because the SDK singleton
 * keeps its web view dialog between tests. Steps with no observable flag to wait on use idleFor,
 * which idles the main looper for a fixed wall-clock span.
 */
package io.lorrerel.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelAgreeBuilder;
import io.lorrerel.common.LorreRelAgreeInfo;
import io.lorrerel.common.LorreRelAppCloseListener;
import io.lorrerel.common.LorreRelAppStatus;
import io.lorrerel.common.LorreRelLocalPushBuilder;
import io.lorrerel.common.LorreRelLocalReceiver;
import io.lorrerel.common.LorreRelNoticeDialog;
import io.lorrerel.common.LorreRelSharedPref;
import io.lorrerel.common.LorreRelUtils;
import io.lorrerel.common.LorreRelWebViewDialog;
import io.lorrerel.common.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends SdkTestBase {

    /**
     * The exact topic set the messaging instance must hold once push and night push are turned on.
     */
    private static final String[] TOPICS = {"androidpush", "push", "androidnightpush", "nightpush"};

    private final LorreRel lorrerel = LorreRel.getInstance();

    @After
    public void dismissDialogs() {
        // LorreRel keeps its web view across tests; one left showing would block the next test's
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            d.dismiss();
        }
    }

    @Test
    public void webViewGoesBackOnlyWithBackAndOpensOneAtATime() {
        // The third argument enables back navigation inside the page. With it, Back calls goBack
        // while the page can go back, and closes the dialog only once it can't.
        lorrerel.showWebView(activity, "http://127.0.0.1:39180/dash/a", true);
        Dialog first = ShadowDialog.getLatestDialog();
        WebView web = only(first, WebView.class);
        assertEquals("http://127.0.0.1:39180/dash/a", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).setCanGoBack(true);
        first.onBackPressed();
        assertTrue(first.isShowing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // A second showWebView while the first is showing reuses that dialog instead of opening
        // another.
        lorrerel.showWebView(activity, "http://127.0.0.1:39180/dash/b");
        assertSame(first, ShadowDialog.getLatestDialog());

        shadowOf(web).setCanGoBack(false);
        first.onBackPressed();
        assertFalse(first.isShowing());

        // Opened without the back flag, Back closes the dialog even though the page could go back,
        // and goBack is never called.
        lorrerel.showWebView(activity, "http://127.0.0.1:39180/dash/b");
        Dialog plain = ShadowDialog.getLatestDialog();
        WebView plainWeb = only(plain, WebView.class);
        shadowOf(plainWeb).setCanGoBack(true);
        plain.onBackPressed();
        assertFalse(plain.isShowing());
        assertEquals(0, shadowOf(plainWeb).getGoBackInvocations());
    }

    @Test
    public void pageFileChooserHandsThePickedFileOrNone() {
        lorrerel.showWebView(activity, "http://127.0.0.1:39180/dash/upload");
        WebView web = only(ShadowDialog.getLatestDialog(), WebView.class);
        List<Uri[]> handed = new ArrayList<>();
        ValueCallback<Uri[]> callback = handed::add;

        // Asking for a file starts a picker for result under request code 21594. The activity's
        // result for that code is routed to the page's callback as a one-element array.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        assertEquals(21594, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri file = Uri.parse("content://files/1");
        activity.onActivityResult(21594, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, handed.get(0)[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        // A cancelled pick still calls back, with null rather than an empty array.
        activity.onActivityResult(21594, Activity.RESULT_CANCELED, null);
        assertNull(handed.get(1));
    }

    @Test
    public void dashPagesLoadUnderTheNcpProjectId() throws Exception {
        idleFor(1000); // the ncp project id comes in a request of its own after setup is ready
        // Each page URL is the dash base, "/", the project's ncp_project_id, the page path and the
        // common web view query built from project id and channel. For example, the FAQ loads base
        // + "/" + id + "/cs/faq" + params.
        String base = activity.getString(R.string.lorrerel_dash_url) + "/" + server.project().getString("ncp_project_id");
        String params = LorreRelUtils.getWebviewParams("sample-project", "google");
        String[] paths = {"/cs/question", "/cs/faq", "/policy/terms", "/policy/privacy"};
        // calls[i] pairs with paths[i], so the two arrays must stay in the same order.
        Runnable[] calls = {
                () -> lorrerel.showCSWebView(activity), () -> lorrerel.showFaq(activity),
                () -> lorrerel.showTerms(activity), () -> lorrerel.showPrivacy(activity)};
        for (int i = 0; i < paths.length; i++) {
            calls[i].run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(base + paths[i] + params, shadowOf(only(dialog, WebView.class)).getLastLoadedUrl());
            // Each page must close through its close text before the next call, so that
            // getLatestDialog picks up the next page.
            click(dialog, activity.getString(R.string.webview_close));
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void noticesReachTheSchemeListenerAndStopForTheDay() {
        List<String> schemes = new ArrayList<>();
        lorrerel.showNotice(activity, schemes::add);
        // The notice list arrives from the server, so wait until the notice dialog itself is the
        // latest dialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof LorreRelNoticeDialog);
        Dialog notice = ShadowDialog.getLatestDialog();

        // Clicking the first notice's title hands its scheme to the listener. The dialog then
        // moves to the next notice, whose title replaces the text in the same view.
        TextView title = texts(notice, "Spring event").get(0);
        title.performClick();
        assertEquals(Arrays.asList("lorrerel://event/spring"), schemes);
        assertEquals("Patch notes", title.getText().toString());
        // The second notice carries a page URL, so clicking it closes the notice and opens that
        // page in a web view.
        title.performClick();
        assertFalse(notice.isShowing());
        Dialog web = ShadowDialog.getLatestDialog();
        assertEquals("http://127.0.0.1:39180/dash/notice/patch", shadowOf(only(web, WebView.class)).getLastLoadedUrl());
        web.dismiss();

        lorrerel.showNotice(activity, schemes::add);
        // Waiting for a dialog other than the dismissed web view picks up the reopened notice.
        await(() -> ShadowDialog.getLatestDialog() != web);
        Dialog again = ShadowDialog.getLatestDialog();
        // The today button closes the notice and stops both showNotice and showNoticeWebView from
        // opening anything more that day. That is why the latest dialog is still this one after a
        // second of looper time.
        click(again, activity.getString(R.string.webview_today));
        assertFalse(again.isShowing());

        lorrerel.showNotice(activity, schemes::add);
        lorrerel.showNoticeWebView(activity);
        idleFor(1000);
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noticeWebViewOpensTheNoticePageAndKeepsTheDay() {
        lorrerel.showNoticeWebView(activity);
        await(() -> ShadowDialog.getLatestDialog() instanceof LorreRelWebViewDialog);
        Dialog intro = ShadowDialog.getLatestDialog();
        // The notice page lives under the API URL rather than the dash URL, with the same web view
        // query.
        assertEquals(activity.getString(R.string.lorrerel_api_url) + "/notice" + LorreRelUtils.getWebviewParams("sample-project", "google"),
                shadowOf(only(intro, WebView.class)).getLastLoadedUrl());

        click(intro, activity.getString(R.string.webview_today));
        assertFalse(intro.isShowing());
        // The today choice stores the current day number, epoch milliseconds divided down to whole
        // UTC days, under key_intro_check_oneday. For example, 86,400,000 ms / 1000 / 60 / 60 / 24
        // is day 1.
        assertEquals(Long.valueOf(System.currentTimeMillis() / 1000 / 60 / 60 / 24),
                LorreRelSharedPref.get(activity, "name_gamepotdevice", "key_intro_check_oneday", Long.valueOf(0L)));
    }

    @Test
    public void noNoticesOpenNothing() throws Exception {
        // With an empty notices array on the server, neither call may open any dialog, even after
        // a second of looper time.
        server.project().put("notices", new JSONArray());
        lorrerel.showNotice(activity, false, null);
        lorrerel.showNoticeWebView(activity);
        idleFor(1000);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void agreeConfirmNeedsTermsAndPrivacyAndCarriesTheChoices() {
        Heard<LorreRelAgreeInfo> heard = new Heard<>();
        lorrerel.showAgreeDialog(activity, heard);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The test relies on box order. Boxes 0 and 1 both gate the confirm button, box 3 sets the
        // night choice, and with box 2 unchecked push comes back false.
        List<CheckBox> boxes = all(dialog, CheckBox.class);
        Button confirm = (Button) texts(dialog, activity.getString(R.string.common_ok)).get(0);

        boxes.get(0).setChecked(true);
        assertFalse(confirm.isEnabled());
        boxes.get(1).setChecked(true);
        assertTrue(confirm.isEnabled());
        boxes.get(1).setChecked(false);
        assertFalse(confirm.isEnabled());

        // The view link opens the agreement text in a web view dialog on top of this one.
        click(dialog, activity.getString(R.string.agree_view));
        assertTrue(ShadowDialog.getLatestDialog() instanceof LorreRelWebViewDialog);
        ShadowDialog.getLatestDialog().dismiss();

        boxes.get(1).setChecked(true);
        boxes.get(3).setChecked(true);
        confirm.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(heard.value.isAgreePush());
        assertTrue(heard.value.isAgreeNight());

        // Hiding both push rows leaves only the two boxes that gate confirm.
        lorrerel.showAgreeDialog(activity, new LorreRelAgreeBuilder().setShowPush(false).setShowNightPush(false), heard);
        assertEquals(2, all(ShadowDialog.getLatestDialog(), CheckBox.class).size());
    }

    @Test
    public void appStatusPopupButtonsFollowTheStatus() throws Exception {
        List<String> heard = new ArrayList<>();
        LorreRelAppCloseListener listener = new LorreRelAppCloseListener() {
            @Override
            public void onClose() {
                heard.add("close");
            }

            @Override
            public void onNext(String payload) {
                heard.add("next");
            }
        };

        // For "down", the positive button opens the status URL, and it is hidden when the URL is
        // empty.
        AlertDialog popup = popup(new LorreRelAppStatus("down", "http://127.0.0.1:39180/dash/maintenance"), listener);
        press(popup, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:39180/dash/maintenance", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(View.GONE, popup(new LorreRelAppStatus("down", ""), listener).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // A forced update hides the neutral button, and its positive button opens the store page
        // for the project's app id under "google".
        AlertDialog forced = popup(new LorreRelAppStatus("update", "1.0", "2.0", 1, 2, true), listener);
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        press(forced, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + server.project().getJSONObject("app_id").getString("google"),
                shadowOf(activity).getNextStartedActivity().getDataString());

        AlertDialog optional = popup(new LorreRelAppStatus("update", "1.0", "2.0", 1, 2, false), listener);
        press(optional, DialogInterface.BUTTON_NEUTRAL);
        press(popup(new LorreRelAppStatus("down", ""), listener), DialogInterface.BUTTON_NEGATIVE);
        // Positive on down and on a forced update each report close, neutral on an optional update
        // reports next, and negative on down reports close.
        assertEquals(Arrays.asList("close", "close", "next", "close"), heard);
    }

    @Test
    public void localPushIsScheduledCancelledAndPosted() {
        Date when = new Date(System.currentTimeMillis() + 3600000);
        LorreRelLocalPushBuilder builder = new LorreRelLocalPushBuilder().setTitle("Energy").setMessage("Full").setDate(when);
        // Each send returns a fresh id even for the same builder. The later lookups show that id
        // names both the alarm and the notification.
        int first = lorrerel.sendLocalPush(builder);
        int second = lorrerel.sendLocalPush(builder);
        assertTrue(first != second);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Cancelling by id removes only that alarm, leaving the second one set at the builder's
        // exact time.
        lorrerel.cancelLocalPush(activity, first);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(when.getTime(), alarm.triggerAtTime);

        // Delivering the alarm's saved Intent to the receiver posts the notification under the id
        // that sendLocalPush returned, with the small icon from the resources module.
        new LorreRelLocalReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(second);
        assertEquals("Energy", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(io.fenrovik.resources.R.drawable.ic_stat_lorrerel_small, posted.getSmallIcon().getResId());
    }

    @Test
    public void languageFollowsTheSdkSetting() {
        // getLanguage gives a language tag: Locale.KOREA gives "ko-KR", Locale.ENGLISH only "en".
        // Resource strings switch with it.
        lorrerel.setLanguage(Locale.KOREA);
        assertEquals("ko-KR", lorrerel.getLanguage());
        assertEquals("확인", LorreRelUtils.getStringByRes(R.string.common_ok));
        lorrerel.setLanguage(Locale.ENGLISH);
        assertEquals("en", lorrerel.getLanguage());
        assertEquals("OK", LorreRelUtils.getStringByRes(R.string.common_ok));
    }

    @Test
    public void pushSettingsFollowTheTopicsAndTheServer() throws Exception {
        String memberId = guestLogin();
        // the sign-in sends the FCM token with the member's settings; let that answer land first
        await(() -> server.members().get(memberId).has("pushToken"));
        idleFor(300);

        Heard<Void> off = new Heard<>();
        // Turning push off must unsubscribe every topic, store push false on the server and report
        // enable false locally.
        lorrerel.setPushEnable(false, off);
        off.await();
        assertTrue(FirebaseMessaging.getInstance().getTopics().isEmpty());
        assertFalse(server.members().get(memberId).getBoolean("push"));
        assertFalse(lorrerel.getPushStatus().getBoolean("enable"));

        Heard<Void> on = new Heard<>();
        // The three flags come back in the status JSON as enable, night and ad, here true, true
        // and false.
        lorrerel.setPushEnable(true, true, false, on);
        on.await();
        assertEquals(new HashSet<>(Arrays.asList(TOPICS)), FirebaseMessaging.getInstance().getTopics());
        assertTrue(server.members().get(memberId).getBoolean("night"));
        assertEquals("{\"enable\":true,\"night\":true,\"ad\":false}", lorrerel.getPushStatus().toString());
    }

    /**
     * Shows the popup and returns the newest alert dialog, taken to be the one just shown.
     */
    private AlertDialog popup(LorreRelAppStatus status, LorreRelAppCloseListener listener) {
        lorrerel.showAppStatusPopup(activity, status, listener);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // A button handler may post work to the main looper, so idle it before checking what the
        // handler did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(long millis) {
        // Waits on wall-clock time rather than a condition, idling the looper all the while.
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() > end);
    }

    private static void click(Dialog dialog, String text) {
        // Clicks the first view whose text matches exactly. It throws IndexOutOfBoundsException
        // when none matches.
        texts(dialog, text).get(0).performClick();
    }

    private static <V extends View> V only(Dialog dialog, Class<V> type) {
        List<V> found = all(dialog, type);
        // Fails the test unless exactly one view of the type is in the dialog.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static List<TextView> texts(Dialog dialog, String text) {
        List<TextView> found = new ArrayList<>();
        for (TextView view : all(dialog, TextView.class)) {
            // contentEquals compares against any CharSequence, so styled text matches as well as
            // plain strings.
            if (text.contentEquals(view.getText())) {
                found.add(view);
            }
        }
        return found;
    }

    private static <V extends View> List<V> all(Dialog dialog, Class<V> type) {
        List<V> found = new ArrayList<>();
        // Searching from the window's decor view covers the dialog's whole view tree.
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        // Depth first, parent before children, so matches come in tree order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
