/*
 * Singleton client that sets up the app against a game back end, signs members in, and runs store
 * billing, push, app-status and web-view features. setup reads build resources and picks an API
 * base URL: from a resource, from a cached domain, or from a license endpoint. doInitialize then
 * loads project data over GraphQL, checks the app signature, keeps the config and runs the
 * maintenance/update check. Guest and linked logins create or reuse a member, call signIn, which
 * refreshes linkings, chat, push and device data, and then call setupBilling to build a billing
 * object for the configured store. Purchases go either through that billing object or through a
 * payment activity whose result returns through onActivityResult. Shared state lives in setting,
 * initializeData, graphQLRequest and billingInterface, and most public calls assume setup,
 * initialization and, for member actions, sign-in have already completed.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import github.nisrulz.easydeviceinfo.ads.EasyAdsMod;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One process-wide instance holds every piece of state, so setup, sign-in and purchase calls made
 * from different activities all read and write the same fields.
 */
public class LorreRel {

    /**
     * Assigned in setup only when a non-empty id is found, either from the argument or from the
     * lorrerel_project_id resource; nearly every request sends it.
     */
    private String                              projectId;
    /**
     * Reset to "" in setup and filled later by the getNcpProjectId reply that follows a successful
     * initialization; dashboard URLs built before that reply arrives end in a bare "/".
     */
    private String                              ncpProjectId;
    /**
     * Comes from the lorrerel_store resource; setup stops while it is NONE, and its lower-cased
     * name (GOOGLE becomes "google") is the store id sent with most requests.
     */
    private LorreRelStoreType                    store = LorreRelStoreType.NONE;

    /**
     * Set first in setup and used for resources, shared preferences, toasts and connectivity
     * checks, so calling most methods before setup fails on a null context.
     */
    private Context                             applicationContext = null;

    /**
     * Stays null until a base URL is known; executeRequest treats null as "no back end yet" and
     * isReady returns false while it is null.
     */
    private LorreRelGraphQLRequest               graphQLRequest = null;
    /**
     * Created only during a successful initialization whose project carries a push service id, so
     * every use of it is null-checked first.
     */
    private LorreRelNcpRestfulRequest            sensRestfulRequest = null;

    /**
     * Replaced by a fresh object in setup and in clear(), which drops the member id, token, push
     * flags and linkings together; the getters return "" while it is still null.
     */
    private LorreRelSetting                      setting = null;
    /**
     * Flat key/value JSON rebuilt by setConfig from the initialization reply; it stays null until
     * initialization succeeds.
     */
    private JSONObject                          configData = null;
    private LorreRelDeviceInfo                   deviceInfo = null;
    /**
     * Built at most once per setup by setupBilling after a sign-in, and cleared again by setup and
     * onDestroy; purchase and queryPurchase do nothing while it is null.
     */
    private LorreRelBillingInterface             billingInterface = null;
    /**
     * Filled by getItems from the server item list and reused across refreshes, so a held
     * reference changes its contents when the list is refreshed.
     */
    private LorreRelPurchaseDetailList           purchaseDetailList = null;
    /**
     * Passed into each billing object when it is constructed, so it must be set before the sign-in
     * that triggers setupBilling for store purchases to reach it; the third-party flow reads the
     * field directly.
     */
    LorreRelPurchaseListener                     purchaseListener = null;
    /**
     * Given to setup and notified by internalCheckAppStatus once initialization succeeds; a null
     * listener makes that automatic check skip.
     */
    private LorreRelAppStatusListener            statusListener = null;
    /**
     * Most recently created web dialog; it blocks a second dialog while it is showing and receives
     * activity results for its request code.
     */
    private LorreRelWebViewDialog webViewDialog = null;

    /**
     * Kept as a field because the connection callback in checkReferrer reads the client after
     * startConnection returns.
     */
    private InstallReferrerClient               mReferrerClient;

    /**
     * True only after doInitialize has received a reply that passes every section check and the
     * hash check; setup and a network failure set it back to false.
     */
    private boolean                             isInitialized = false;
    /**
     * Full initialization reply; validation, billing setup, member deletion, push registration and
     * store links read into it without their own null checks.
     */
    InitializeV2Query.Data initializeData = null;

    /**
     * Switches the push-service host and the default license URL to their beta values; it must be
     * set before setup and initialization to affect either one.
     */
    private boolean                             isBeta = false;
    public void setBeta(boolean _isBeta) {
        isBeta = _isBeta;
    }

    /**
     * Returns "" before setup; the token itself arrives asynchronously through sendFCMToken after
     * a sign-in.
     */
    public String getFCMToken() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getFCMToken - " + setting.getPushToken());

        return setting.getPushToken();
    }

    /**
     * Member id set by the guest and linking flows before signIn; clear() wipes it.
     */
    public String getMemberId() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getMemberId - " + setting.getMemberId());

        return setting.getMemberId();
    }

    /**
     * Session token stored from the signInV2 reply; isSigned needs both this and the member id to
     * be non-empty.
     */
    public String getToken() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getToken");

        return setting.getToken();
    }

    /**
     * Non-empty only while a signIn request is running, because signIn sets it before the request
     * and resets it to "" on success and on failure.
     */
    public String getChannelToken() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getChannelToken");

        return setting.getChannelToken();
    }

    /**
     * Set by signIn before the request and reset to "" on its success.
     */
    public String getChannelId() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getChannelId - " + setting.getChannelId());

        return setting.getChannelId();
    }

    /**
     * Login channel saved by signIn; unlike the channel token and id it stays after the reply.
     */
    public String getChannel() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getChannel - " + setting.getLoginChannel());

        return setting.getLoginChannel();
    }

    /**
     * The value is logged even when setting is null, but it is then dropped, so calls made before
     * setup have no effect.
     */
    public void setSocialId(String _socialId) {

        LorreRelLog.v("setSocialId - " + _socialId);

        if (setting == null) {
            return;
        }

        setting.setSocialId(_socialId);
    }

    public String getSocialId() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getSocialId - " + setting.getSocialId());

        return setting.getSocialId();
    }

    public void setSocialProvider(String _socialProvider) {

        LorreRelLog.v("setSocialProvider - " + _socialProvider);

        if (setting == null) {
            return;
        }

        setting.setSocialProvider(_socialProvider);
    }

    public String getSocialProvider() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getSocialProvider - " + setting.getSocialProvider());

        return setting.getSocialProvider();
    }

    public String getProjectId() {
        return projectId;
    }

    public LorreRelStoreType getStore() {
        return store;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public LorreRelDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Reports false until initialization succeeds, then mirrors the server's sendbox flag.
     */
    public boolean isSandbox() {

        if (initializeData == null) {
            return false;
        }

        return initializeData.initializeV2().sendbox();
    }

    /**
     * Filled after sign-in from the ad-id lookup; it holds "" when the device limits ad tracking.
     */
    public String getAdid() {

        if (setting == null) {
            return "";
        }

        LorreRelLog.v("getAdid - " + setting.getAdid());

        return setting.getAdid();
    }

    // singleton
    private final static LorreRel ourInstance = new LorreRel();

    /**
     * The instance is created eagerly and the constructor is private, so this shared object is the
     * only LorreRel.
     */
    public static LorreRel getInstance() {
        return ourInstance;
    }

    private LorreRel() {
    }

    /**
     * Releases the billing object so that the next successful login builds a new one through
     * setupBilling, then shuts down the logger.
     */
    public void onDestroy() {

        LorreRelLog.v("onDestroy");

        if (billingInterface != null) {
            billingInterface.onDestroy();
            billingInterface = null;
        }

        LorreRelLog.onDestroy();
    }

    /**
     * Restores unfinished purchases each time the host activity starts; queryPurchase does nothing
     * unless signed in with a Google-store billing object.
     */
    public void onStart(Activity _activity) {
        queryPurchase();
    }

    /**
     * Lets the billing object see every result first, then routes the two request codes this class
     * uses: the web dialog's code and the third-party payment code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        LorreRelLog.v("onActivityResult - " + requestCode + ", " + resultCode);

        if (billingInterface != null) {
            billingInterface.onActivityResult(requestCode, resultCode, data);
        }

        // web view dialog request
        if (requestCode == 21594) {
            // The dialog receives results only when it still exists; a result that arrives after
            // setup has cleared webViewDialog is dropped.
            if (webViewDialog != null) {
                webViewDialog.onActivityResult(requestCode, resultCode, data);
            }
        }
        // third-party payment request
        else if (requestCode == 4275) {
            // 4275 is the request code purchaseThirdPayments passes to startActivityForResult, so
            // results from LorreRelThirdPayActivity are handled here.
            switch (resultCode) {
                // A plain RESULT_OK from the payment screen is reported to the listener as
                // onCancel; a completed purchase comes back as RESULT_FIRST_USER instead.
                case Activity.RESULT_OK:
                    if (purchaseListener != null) {
                        purchaseListener.onCancel();
                    }
                    break;

                case Activity.RESULT_CANCELED:
                {
                    // 구매 실패
                    Bundle bundle = data.getExtras();
                    // When a cancelled result carries no extras, no listener call is made for it
                    // at all.
                    if (bundle != null) {
                        if (purchaseListener != null) {
                            // Bundle.getInt returns 0 when "errcode" is absent, so a missing code
                            // reaches the listener as error code 0 together with a possibly null
                            // message.
                            try {
                                purchaseListener.onFailure(new LorreRelError(
                                        bundle.getInt("errcode"),
                                        bundle.getString("message")
                                ));
                            } catch (Exception e) {
                                LorreRelLog.e("bundle was wrong 2", e);

                                purchaseListener.onFailure(new LorreRelError(
                                        LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR,
                                        "bundle was wrong 2"
                                ));
                            }
                        }
                    }
                }
                break;
                // RESULT_FIRST_USER marks a completed third-party purchase whose details come back
                // in the intent extras.
                case Activity.RESULT_FIRST_USER:
                {
                    // 구매 성공
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        try {
                            // Bundle.getString returns null for any missing key, so absent fields
                            // reach LorreRelPurchaseInfo as nulls; only an exception thrown while
                            // building it turns into a failure.
                            LorreRelPurchaseInfo resultInfo = new LorreRelPurchaseInfo(
                                    bundle.getString("uniqueid"),
                                    bundle.getString("signature"),
                                    bundle.getString("originaljson")
                            );
                            resultInfo.setOrderId(bundle.getString("orderid"));
                            resultInfo.setCurrency(bundle.getString("currency"));
                            resultInfo.setProductName(bundle.getString("productname"));
                            resultInfo.setPrice(bundle.getString("price"));
                            resultInfo.setProductId(bundle.getString("productid"));
                            // The order id assigned by the back end travels under the
                            // "gamepotorderid" extra and is stored as the purchase's own order id.
                            resultInfo.setLorrerelOrderId(bundle.getString("gamepotorderid"));

                            // Without a listener, the successful purchase info is built and then
                            // discarded.
                            if (purchaseListener != null) {
                                purchaseListener.onSuccess(resultInfo);
                            }
                        } catch (Exception e) {
                            LorreRelLog.e("bundle was wrong 1", e);

                            if (purchaseListener != null) {
                                purchaseListener.onFailure(new LorreRelError(
                                        LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR,
                                        "bundle was wrong 1"
                                ));
                            }
                        }
                    } else {
                        // In the success case a missing bundle is reported as an unknown purchase
                        // error, unlike the cancelled case, which stays silent.
                        if (purchaseListener != null) {
                            purchaseListener.onFailure(new LorreRelError(
                                    LorreRelError.CODE_PURCHASE_UNKNOWN_ERROR,
                                    "bundle is null"
                                    ));
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Ready means a base URL has been chosen and initialization has succeeded; it does not check
     * sign-in.
     */
    public boolean isReady() {
        return graphQLRequest != null && isInitialized;
    }

    /**
     * Runs the runnable at once when already initialized, or after an initialization attempt
     * otherwise; it runs even when that attempt fails, so the runnable must check isReady itself,
     * as checkAppStatus does.
     */
    public void executeRequest(Runnable _runnable) {

        LorreRelLog.v("executeRequest isInitialized - " + isInitialized + ", " + _runnable);

        // With no base URL there is nothing to initialize against, so the runnable runs at once
        // and its own isReady check fails fast.
        if (graphQLRequest == null) {
            if (_runnable != null) {
                _runnable.run();
            }
            return;
        }

        if (isInitialized) {
            if (_runnable != null) {
                _runnable.run();
            }
        } else {
            // Lazy initialization: each call made while not initialized sends a fresh initializeV2
            // request, so a temporary failure is retried on the next call.
            doInitialize(_runnable);
        }
    }

    /**
     * Requests project data and accepts it only after every required section and the signature
     * hash pass; each early exit still runs executeOnSuccess, so callers learn the outcome through
     * isReady.
     */
    private void doInitialize(final Runnable executeOnSuccess) {

        LorreRelLog.v("doInitialize - " + graphQLRequest);

        // The store goes out as its lower-cased enum name, for example GOOGLE becomes "google".
        graphQLRequest.initializeV2(projectId, store.name().toLowerCase(), new LorreRelNetworkListener<InitializeV2Query.Data>() {
            @Override
            public void onSuccess(InitializeV2Query.Data _data) {
                LorreRelLog.d("checking initialize data");

                // A null reply or any missing section (initialize, project, itemlist, config)
                // leaves isInitialized false, so the next executeRequest or purchase call tries
                // again.
                if (_data == null) {
                    LorreRelLog.e("initialize fail! try again later (result)");
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    return;
                }
                if (_data.initializeV2() == null) {
                    LorreRelLog.e("initialize fail! try again later (initialize)");
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    return;
                }
                if (_data.initializeV2().project() == null) {
                    LorreRelLog.e("initialize fail! try again later (project)");
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    return;
                }
                if (_data.initializeV2().itemlist() == null) {
                    LorreRelLog.e("initialize fail! try again later (itemlist)");
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    return;
                }
                if (_data.initializeV2().config() == null) {
                    LorreRelLog.e("initialize fail! try again later (config)");
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    return;
                }

                // Rejects the app when the dashboard lists hash keys and none of them equals this
                // build's signature; see validHashKey for the matching rule.
                if (!validHashKey(_data.initializeV2().project().hash_key())) {
                    LorreRelLog.e("hash key is invalid!");

                    // The user sees the invalid-hash text from resources, while only the log
                    // records the reason.
                    Toast.makeText(
                            applicationContext,
                            LorreRelUtils.getStringByRes(getInstance().getApplicationContext(), R.string.initialize_invalid_hash),
                            Toast.LENGTH_LONG
                    ).show();

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    return;
                }

                LorreRelLog.d("initialized!");

                // Set before the rest of the reply is stored, so code that runs later in this
                // callback already sees the SDK as initialized.
                isInitialized = true;

                // Sandbox projects show a developer toast with the SDK version; production
                // projects instead switch the logger to its external mode.
                if (_data.initializeV2().sendbox()) {
                    Toast.makeText(
                            applicationContext,
                            LorreRelUtils.getStringByRes(getInstance().getApplicationContext(), R.string.initialize_enable_developer) + " " + applicationContext.getResources().getString(R.string.lorrerel_common_version),
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    LorreRelLog.setExternal();
                }

                // Must be assigned before internalCheckAppStatus, which returns early while
                // initializeData is null.
                initializeData = _data;

                LorreRelLog.d(initializeData.toString());

                // The send-log helper is initialized only here, after the project is confirmed,
                // using the project id.
                LorreRelSendLog.initialize(getInstance().getApplicationContext(), projectId);
                // Notifies the status listener given to setup about maintenance or a required
                // update, based on the reply just stored.
                internalCheckAppStatus();

                // Replaces configData with the new key/value list, so getConfig answers "" for
                // every key until this point.
                setConfig(initializeData.initializeV2().config());

                // ncp
                try {
                    // The push service is used only when the project carries a non-empty push
                    // service id; any exception here is logged and does not stop initialization.
                    if (initializeData.initializeV2().project().ncp() != null &&
                            !TextUtils.isEmpty(initializeData.initializeV2().project().ncp().sens_push_service_id()))
                    {
                        String sensUrl = "";
                        if (isBeta) {
                            sensUrl = "https://sens.beta-apigw.ntruss.com"; // beta
                        } else {
                            sensUrl = "https://sens.apigw.ntruss.com"; // real
                        }
                        // The push request is built with the project's sandbox flag and the host
                        // chosen by isBeta.
                        sensRestfulRequest = new LorreRelNcpRestfulRequest(sensUrl, _data.initializeV2().sendbox());
                    }
                } catch (Exception e) {
                    LorreRelLog.e("sens error", e);
                }

                try {
                    // Fire-and-forget lookup; the reply can arrive after executeOnSuccess has run,
                    // so URLs built right after initialization may still use an empty
                    // ncpProjectId.
                    graphQLRequest.getNcpProjectId(projectId, new LorreRelNetworkListener<NcpProjectIdQuery.Data>() {
                        @Override
                        public void onSuccess(NcpProjectIdQuery.Data _data) {

                            if (_data == null ||_data.project() == null) {
                                return;
                            }

                            // Assigned only when the reply has a project; otherwise the previous
                            // value, "" after setup, stays.
                            ncpProjectId = _data.project().ncp_project_id();
                        }

                        @Override
                        public void onFailure(LorreRelError _error) {
                            LorreRelLog.e(_error.getMessage());
                        }
                    });
                } catch (Exception e) {
                    LorreRelLog.e("ncp project id error", e);
                }

                LorreRelLog.d("executeOnSuccess - " + executeOnSuccess);

                // The waiting request runs only after config, status check and the side requests
                // have been started.
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onFailure(LorreRelError _error) {
                // A transport failure clears isInitialized and still runs the callback, which then
                // sees isReady() as false.
                LorreRelLog.e("initialize fail! try again later. " + _error.toJSONString());

                isInitialized = false;

                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }
        });
    }

    /**
     * These overloads pass "" for the project id and license URL, so both come from build
     * resources and the default license URL.
     */
    public void setup(@NonNull Context _applicationContext) {
        setup(_applicationContext, "", "", null);
    }

    public void setup(@NonNull Context _applicationContext, LorreRelAppStatusListener _statusListener) {
        setup(_applicationContext, "", "", _statusListener);
    }

    /**
     * _apiHub is forwarded as the license URL argument of the full setup.
     */
    public void setup(@NonNull Context _applicationContext, String _projectId, String _apiHub) {
        setup(_applicationContext, _projectId, _apiHub, null);
    }

    /**
     * Resolves project and store, resets all session state, then picks a base URL in this order:
     * the lorrerel_api_url resource, then the cached domain, then the license server's /config
     * reply.
     */
    public void setup(@NonNull Context _applicationContext, String _projectId, String _licenseUrl, LorreRelAppStatusListener _statusListener) {

        // The context is stored before anything else because the toast and log helpers called
        // below read it through getInstance().
        applicationContext = LorreRelUtils.checkNotNull(_applicationContext);

        Log.i("version", "LorreRel : " + applicationContext.getResources().getString(R.string.lorrerel_common_version));

        try {
            LorreRelLog.initialize();

            LorreRelLog.v("setup");

            // An empty argument falls back to the build resource; if that is empty too, setup
            // stops below.
            if (TextUtils.isEmpty(_projectId)) {
                _projectId = _applicationContext.getResources().getString(R.string.lorrerel_project_id);
            }

            store = LorreRelStoreType.findByName(_applicationContext.getResources().getString(R.string.lorrerel_store));

            // Returning here leaves the rest of the state from any earlier setup untouched, since
            // nothing else has been reset yet.
            if (TextUtils.isEmpty(_projectId)) {
                safetyToast("setup failed. You must set 'lorrerel_project_id' in build.gradle!");

                LorreRelLog.e("setup failed. You must set 'lorrerel_project_id' in build.gradle!");
                return;
            } else {
                projectId = _projectId;
            }

            // At this point projectId has already been updated, even though setup stops for the
            // missing store.
            if (store == LorreRelStoreType.NONE) {
                safetyToast("setup failed. You must set 'lorrerel_store' in build.gradle! 'google' or 'one'");

                LorreRelLog.e("setup failed. You must set 'lorrerel_store' in build.gradle! 'google' or 'one'");
                return;
            }

            // Everything tied to a previous session is dropped, so calling setup again also signs
            // the member out locally and forgets billing and dialogs.
            ncpProjectId = "";

            isInitialized = false;
            initializeData = null;
            billingInterface = null;

            sensRestfulRequest = null;

            // A fresh LorreRelSetting starts with empty member id, token and push token.
            setting = new LorreRelSetting();
            deviceInfo = new LorreRelDeviceInfo(applicationContext);
            statusListener = _statusListener;
            graphQLRequest = null;
            purchaseListener = null;

            webViewDialog = null;

            // A value from the build resource wins over every other base URL source when it starts
            // with "http".
            String lorrerelApiUrl = _applicationContext.getResources().getString(R.string.lorrerel_api_url);
            LorreRelLog.i("api url = " + lorrerelApiUrl);

            if (!TextUtils.isEmpty(lorrerelApiUrl) && lorrerelApiUrl.startsWith("http")) {
                try {
                    LorreRelLog.d("init to use api url in build.gradle");
                    // Caching the URL as key_domain lets web views and the third-party payment
                    // page use it, and lets later launches start without it.
                    LorreRelSharedPref.set(applicationContext, "name_gamepotdevice", "key_domain", lorrerelApiUrl);
                    graphQLRequest = new LorreRelGraphQLRequest(lorrerelApiUrl);
                    // Initialization starts right away with no callback; later calls wait on it
                    // through executeRequest or isInitialized.
                    doInitialize(null);
                } catch (Exception e) {
                    LorreRelLog.e("api url was wrong", e);
                }
            } else {
                LorreRelLog.w("api url is wrong. so fetching base url using license server");

                // Cached domain from an earlier run; when it is present, initialization starts at
                // once, and the license server is still asked so the cache can be refreshed.
                String baseUrl = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
                if (!TextUtils.isEmpty(baseUrl)) {
                    try {
                        LorreRelLog.d("init to use domain in cache");
                        graphQLRequest = new LorreRelGraphQLRequest(baseUrl);
                        doInitialize(null);
                    } catch (Exception e) {
                        LorreRelLog.e("baseurl on cache was wrong. skip for getting to server", e);
                    }
                }

                LorreRelLog.d("connect to license server");

                // Precedence is argument, then resource, then a built-in default; isBeta overrides
                // only the resource or default, never an explicit argument.
                String licenseUrl = _licenseUrl;
                if (TextUtils.isEmpty(licenseUrl)) {
                    try {
                        licenseUrl = _applicationContext.getResources().getString(R.string.lorrerel_license_url);
                    } catch (Resources.NotFoundException e) {
                        LorreRelLog.w("license url was not found in resource. Use default license url.");
                    }
                    if (TextUtils.isEmpty(licenseUrl)) {
                        licenseUrl = "https://lorrerel.apigw.ntruss.com/fw/v1";
                    }
                    if (isBeta) {
                        licenseUrl = "https://license.lorrerel.beta.ntruss.com";
                    }
                }

                try {
                    // Uses this.projectId, which was confirmed non-empty above.
                    LorreRelLicenseRestfulRequest request = new LorreRelLicenseRestfulRequest(licenseUrl, this.projectId, true);
                    request.get("/config", null, new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String body) {
                            try {
                                JSONObject license = new JSONObject(body);
                                LorreRelLog.d("save/update domain to cache");

                                // optString returns "" for a missing field, so a reply without
                                // domain or socket overwrites the cached value with "".
                                LorreRelSharedPref.set(applicationContext, "name_gamepotdevice", "key_domain", license.optString("domain"));
                                // The socket address cached here is what signIn later passes to
                                // LorreRelChat.
                                LorreRelSharedPref.set(applicationContext, "name_gamepotdevice", "key_socket", license.optString("socket"));

                                // When the resource or cached path already created the request
                                // object, the reply only refreshes the cache for the next launch.
                                if (graphQLRequest == null) {
                                    LorreRelLog.d("init to use domain in license server");
                                    graphQLRequest = new LorreRelGraphQLRequest(license.optString("domain"));
                                    doInitialize(null);
                                }
                            } catch (Exception e) {
                                LorreRelLog.e("license parsing error", e);
                            }
                        }

                        @Override
                        public void onFailure(LorreRelError _error) {
                            LorreRelLog.e("license network failure - " + _error.toJSONString());
                        }
                    });
                } catch (Exception e) {
                    LorreRelLog.e("failed to connecting license server", e);
                }
            }
        } catch (Exception e) {
            LorreRelLog.e("setup failed", e);
        }
    }

    /**
     * The locale is persisted through LorreRelLocale, and getLanguage and the maintenance message
     * lookup read it back from there.
     */
    public void setLanguage(@NonNull Locale locale) {
        if (locale != null) {
            LorreRelLog.v("setLanguage - " + locale.getLanguage() + ", " + locale.getCountry());
            LorreRelLocale.setLocale(applicationContext, locale);
        }
    }

    /**
     * Joins language and country with a dash, for example Locale("ko","KR") gives "ko-KR" and a
     * locale with no country gives just "ko".
     */
    public String getLanguage() {
        Locale loc = LorreRelLocale.getPersistedData(applicationContext, Locale.getDefault());
        String lang = loc.getLanguage();
        if (!TextUtils.isEmpty(loc.getCountry())) {
            lang += "-" + loc.getCountry();
        }
        return lang;
    }

    /**
     * Registers a new member with the given password and an empty third argument; the listener
     * receives the bare member id extracted by getGraphQLId from the returned GraphQL id.
     */
    private void createMember(String _password, final LorreRelListener listener) {

        LorreRelLog.d("[createMember]");

        graphQLRequest.createMember(projectId, store.name().toLowerCase(), "", _password, new LorreRelNetworkListener<CreateMemberMutation.Data>() {
            @Override
            public void onSuccess(CreateMemberMutation.Data _data) {
                String memberId = LorreRelUtils.getGraphQLId(_data.createMember().member().id());

                LorreRelLog.i("member id = " + memberId);

                listener.onSuccess(memberId);
            }

            @Override
            public void onFailure(LorreRelError _error) {
                listener.onFailure(_error);
            }
        });
    }

    /**
     * Precondition: the caller has put the member id into setting. On success it stores the token,
     * refreshes linkings, starts chat, push, device and ad-id updates, and reports success without
     * waiting for them.
     */
    private void signIn(final String _id, final String _token, final String _channel, String _password, final LorreRelListener listener) {

        // An empty project or member id fails at once with an invalid-parameter error and sends no
        // request.
        if (TextUtils.isEmpty(projectId) || TextUtils.isEmpty(setting.getMemberId())) {
            LorreRelLog.w("project id or member id are empty - " + projectId + ", " + setting.getMemberId());
            listener.onFailure(new LorreRelError(LorreRelError.CODE_INVAILD_PARAM, "project id or member id are empty - " + projectId + ", " + setting.getMemberId()));
            return;
        }

        LorreRelLog.d("[signIn]");

        // 일회성으로 쓰이는 값들.
        setting.setLoginChannel(_channel);
        // The channel token and id are kept only while the request runs and are reset to "" when
        // the reply arrives; the login channel is kept.
        setting.setChannelToken(_token);
        setting.setChannelId(_id);

        graphQLRequest.signInV2(projectId, setting.getMemberId(), store.name().toLowerCase(), "", _password, new LorreRelNetworkListener<SignInV2Mutation.Data>() {
            @Override
            public void onSuccess(SignInV2Mutation.Data _data) {

                // Storing the token is what makes isSigned() true for later calls.
                setting.setToken(_data.signInV2().token());
                setting.setChannelToken("");
                setting.setChannelId("");

                // Linkings are refreshed with no listener, so their failure is only logged, and
                // doLinked can return false until the refresh arrives.
                linkings(null);

                // Chat is started only when ccu_enable is explicitly true, yet a failed flag
                // lookup starts it anyway with the cached socket address.
                graphQLRequest.ccuEnable(projectId, new LorreRelNetworkListener<CCUEnableQuery.Data>() {
                    @Override
                    public void onSuccess(CCUEnableQuery.Data data) {
                        if (data.project() == null ||
                                data.project().ccu_enable() == null ||
                                data.project().ccu_enable() == false) {
                            return;
                        }

                        LorreRelChat.getInstance().setup(
                                projectId,
                                store.name().toLowerCase(),
                                LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_socket", "")
                        );
                    }

                    @Override
                    public void onFailure(LorreRelError _error) {
                        LorreRelChat.getInstance().setup(
                                projectId,
                                store.name().toLowerCase(),
                                LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_socket", "")
                        );
                    }
                });

                // FCM 토큰 전송
                sendFCMToken(_data.signInV2().member());

                // Device details are reported fire-and-forget; both callbacks are empty.
                graphQLRequest.setDeviceInfo(projectId, "android", deviceInfo.getNetworkType(), deviceInfo.getDeviceOSVersion(), deviceInfo.getDeviceModel(), new LorreRelNetworkListener<SetMemberMutation.Data>() {
                    @Override
                    public void onSuccess(SetMemberMutation.Data _data) {
                    }

                    @Override
                    public void onFailure(LorreRelError _error) {
                    }
                });

                // Stores the ad id locally and sends it to the server; with limited ad tracking an
                // empty string is used in both places.
                deviceInfo.getAdid(new EasyAdsMod.AdIdentifierCallback() {
                    @Override
                    public void onSuccess(String adId, boolean isLimitAdTrackingEnabled) {

                        if (isLimitAdTrackingEnabled) {
                            adId = "";
                        }

                        if (setting != null) {
                            setting.setAdid(adId);
                        }

                        graphQLRequest.setAdid(projectId, adId, new LorreRelNetworkListener<SetMemberMutation.Data>() {
                            @Override
                            public void onSuccess(SetMemberMutation.Data _data) {
                            }

                            @Override
                            public void onFailure(LorreRelError _error) {
                            }
                        });
                    }
                });

                // Success is reported as soon as the token is stored, while linkings, chat, push
                // and device updates are still in flight.
                listener.onSuccess("");
            }

            @Override
            public void onFailure(LorreRelError _error) {
                // Only the channel token is reset on failure; the channel id and login channel set
                // above stay.
                setting.setChannelToken("");
                listener.onFailure(_error);
            }
        });
    }

    /**
     * Needs network and an active sign-in; it first tries to remove the member from the push
     * service, and then deletes the member whether or not that step worked.
     */
    public void doDeleteMember(final String _channel, @NonNull final LorreRelCommonListener _listener) {

        LorreRelLog.v("doDeleteMember - " + _channel);

        if (!LorreRelUtils.isConnectivity(applicationContext)) {
            _listener.onFailure(new LorreRelError(LorreRelError.CODE_NETWORK_ERROR, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        if (!isSigned()) {
            LorreRelLog.w("token or member id are empty - " + setting.getToken() + ", " + setting.getMemberId());
            _listener.onFailure(new LorreRelError(LorreRelError.CODE_NOT_SIGNIN, LorreRelUtils.getStringByRes(applicationContext, R.string.common_not_login)));
            return;
        }

        // Reads initializeData without a null check, so it relies on initialization having
        // succeeded before sign-in.
        InitializeV2Query.Ncp ncp = initializeData.initializeV2().project().ncp();
        // For push service id "abc" and member "m1" the path is "/push/v2/services/abc/users/m1";
        // with no ncp section it becomes "/push/v2/services//users/m1".
        String url = "/push/v2/services/" + (ncp == null ? "" : ncp.sens_push_service_id()) + "/users/" + setting.getMemberId();

        // The back end signs the DELETE request; the signature, access key and timestamp then
        // authorize the direct call to the push service.
        graphQLRequest.getNcpSignature(projectId, "DELETE", url, new LorreRelNetworkListener<GetNcpSignatureQuery.Data>() {
            @Override
            public void onSuccess(GetNcpSignatureQuery.Data _data) {

                if (_data == null || _data.getNcpSignature() == null) {
                    LorreRelLog.w("result was wrong.");
                } else {
                    // The push-service removal is attempted only when all three signature parts
                    // are non-empty; otherwise the code goes straight to member deletion.
                    if (!TextUtils.isEmpty(_data.getNcpSignature().accesskey()) &&
                            !TextUtils.isEmpty(_data.getNcpSignature().signature()) &&
                            !TextUtils.isEmpty(_data.getNcpSignature().timestamp()))
                    {
                        try {
                            if (sensRestfulRequest != null) {
                                // setAuth returns the request object, which is why the DELETE call
                                // is chained on it.
                                sensRestfulRequest.setAuth(
                                        _data.getNcpSignature().signature(),
                                        _data.getNcpSignature().accesskey(),
                                        _data.getNcpSignature().timestamp()
                                ).delete(url, "", new LorreRelListener<String>() {
                                    @Override
                                    public void onSuccess(String body) {

                                    }

                                    @Override
                                    public void onFailure(LorreRelError _error) {
                                        LorreRelLog.w(_error.toString());
                                    }
                                });
                            }
                        } catch (Exception e) {
                            LorreRelLog.e("sens error", e);
                        }
                    }
                }

                // After the server deletes the member, clear(true, _channel) wipes the whole
                // common preferences file only when _channel is "guest"; other channels lose only
                // the last login type.
                graphQLRequest.deleteMember(projectId, setting.getMemberId(), store.name().toLowerCase(), new LorreRelNetworkListener<DeleteMemberMutation.Data>() {
                    @Override
                    public void onSuccess(DeleteMemberMutation.Data _data) {
                        clear(true, _channel);

                        _listener.onSuccess();
                    }

                    @Override
                    public void onFailure(LorreRelError _error) {
                        _listener.onFailure(_error);
                    }
                });
            }

            @Override
            public void onFailure(LorreRelError _error) {
                LorreRelLog.w(_error.toString());

                // A failed signature request is only logged, and member deletion still goes ahead
                // the same way.
                graphQLRequest.deleteMember(projectId, setting.getMemberId(), store.name().toLowerCase(), new LorreRelNetworkListener<DeleteMemberMutation.Data>() {
                    @Override
                    public void onSuccess(DeleteMemberMutation.Data _data) {
                        clear(true, _channel);

                        _listener.onSuccess();
                    }

                    @Override
                    public void onFailure(LorreRelError _error) {
                        _listener.onFailure(_error);
                    }
                });
            }
        });
    }

    // member id와 password를 sharepref에 저장.
    // 해당 인증이 code 406이면 memberid를 지우고, guest를 다시 요청함.
    public void doGuest(final Activity _activity, final String _channel, final LorreRelListener listener) {

        // After the 406 retry, clear has removed the stored guest id, so the recursive call takes
        // the create-member branch, whose failures are passed straight on; the retry therefore
        // happens at most once per call.
        LorreRelLog.v("doGuest - " + _channel);

        if (!LorreRelUtils.isConnectivity(applicationContext)) {
            listener.onFailure(new LorreRelError(LorreRelError.CODE_NETWORK_ERROR, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        // The guest member id persisted by a previous successful createMember; "" means this
        // device has no guest member yet.
        String memberId = LorreRelSharedPref.get(applicationContext, "name_gamepotcommon", "key_guestmemberid", "");

        if ("".equals(memberId)) {
            LorreRelLog.d("member id is empty. fetching id....");

            // 비밀번호를 가져옴
            final String password = getPassword();

            createMember(password, new LorreRelListener<String>() {
                @Override
                public void onSuccess(String _memberId) {
                    // The new id is saved before sign-in, so a failed sign-in still reuses this
                    // member on the next attempt.
                    LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_guestmemberid", _memberId);

                    setting.setMemberId(_memberId);
                    signIn("", "", _channel, password, new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // Recording the channel as the last login type happens only after a
                            // successful sign-in.
                            LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_lastlogintype", _channel);
                            // Billing is set up only after sign-in, because setupBilling reads
                            // public keys from initializeData and needs the member's session for
                            // purchases.
                            setupBilling(_activity);
                            listener.onSuccess(setting.getMemberId());
                        }

                        @Override
                        public void onFailure(LorreRelError _error) {
                            listener.onFailure(_error);
                        }
                    });
                }

                @Override
                public void onFailure(LorreRelError _error) {
                    listener.onFailure(_error);
                }
            });
        } else {
            LorreRelLog.d("member id = " + memberId);

            setting.setMemberId(memberId);
            // getPassword returns the stored guest password, which was generated together with
            // this member.
            signIn("", "", _channel, getPassword(), new LorreRelListener<String>() {
                @Override
                public void onSuccess(String result) {
                    LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_lastlogintype", _channel);
                    setupBilling(_activity);
                    listener.onSuccess(setting.getMemberId());
                }

                @Override
                public void onFailure(LorreRelError _error) {
                    // Only code 406 triggers a reset and retry; every other error, including a
                    // null error, goes to the listener as is.
                    if (_error != null && _error.getCode() == 406) {
                        LorreRelLog.d("memberid incorrect. so delete and create memberid");
                        // clear(true, "guest") empties the whole common preferences file, which
                        // also removes the guest password, so the retry generates a new password
                        // for the new member.
                        clear(true, "guest");
                        doGuest(_activity, _channel, listener); // 묻지마 재귀호출
                    } else {
                        listener.onFailure(_error);
                    }
                }
            });
        }
    }

    /**
     * Generates a 16-character random password on first use and stores it; the same password is
     * returned until clear() wipes the common preferences.
     */
    private String getPassword() {

        String password = LorreRelSharedPref.get(getApplicationContext(), "name_gamepotcommon", "key_guestpassword", "");

        if (TextUtils.isEmpty(password)) {
            LorreRelLog.d("password is empty. so make password");

            password = LorreRelUtils.getRandomString(16);
            LorreRelSharedPref.set(getApplicationContext(), "name_gamepotcommon", "key_guestpassword", password);
        }

        return password;
    }

    /**
     * If the (_id, _channel) pair is already linked, it signs in as that member; otherwise it
     * creates a member, signs in and links the pair to it, reporting the member id in both cases.
     */
    public void doLinkingByUser(final Activity _activity, final String _id, final String _token, final String _channel, final LorreRelListener _listener) {

        LorreRelLog.v("doLinkingByUser - " + _id + ", " + _channel);

        if (!LorreRelUtils.isConnectivity(applicationContext)) {
            _listener.onFailure(new LorreRelError(LorreRelError.CODE_NETWORK_ERROR, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        graphQLRequest.linkingByUser(projectId, _id, _channel, new LorreRelNetworkListener<LinkingByUserQuery.Data>() {
            @Override
            public void onSuccess(LinkingByUserQuery.Data _data) {

                // 이미 서버에 계정이 있기 때문에, 바로 linking 계정의 memberid로 signin
                if (_data.linkingByUser() != null) {
                    // The linked member's id replaces whatever member id was set before, for
                    // example a guest's.
                    setting.setMemberId(LorreRelUtils.getGraphQLId(_data.linkingByUser().member_id().id()));

                    // Linked members sign in with an empty password; the channel id and token are
                    // passed for that single request.
                    signIn(_id, _token, _channel, "", new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String result) {
                            LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_lastlogintype", _channel);
                            setupBilling(_activity);

                            _listener.onSuccess(setting.getMemberId());
                        }

                        @Override
                        public void onFailure(LorreRelError _error) {

                            _listener.onFailure(_error);
                        }
                    });
                } else {    // 새로운 유저. guest부터 시작해야함. linking 계정 생성해야함.
                    // 비밀번호를 가져옴
                    final String password = getPassword();

                    // A new member for an unlinked account is created with the device's guest
                    // password, just like a guest.
                    createMember(password, new LorreRelListener<String>() {
                        @Override
                        public void onSuccess(String _memberId) {

                            // Unlike doGuest, this member id is not saved under key_guestmemberid.
                            setting.setMemberId(_memberId);

                            signIn("", _token, _channel, password, new LorreRelListener<String>() {
                                @Override
                                public void onSuccess(String result) {

                                    // The link is created only after sign-in so that it attaches
                                    // to the member just signed in; the token is not sent again
                                    // here.
                                    doCreateLinking(_id, "", _channel, new LorreRelListener<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            LorreRelSharedPref.set(applicationContext, "name_gamepotcommon", "key_lastlogintype", _channel);
                                            setupBilling(_activity);

                                            _listener.onSuccess(setting.getMemberId());
                                        }

                                        @Override
                                        public void onFailure(LorreRelError _error) {

                                            _listener.onFailure(_error);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(LorreRelError _error) {

                                    _listener.onFailure(_error);
                                }
                            });
                        }

                        @Override
                        public void onFailure(LorreRelError _error) {

                            _listener.onFailure(_error);
                        }
                    });
                }
            }

            @Override
            public void onFailure(LorreRelError _error) {

                _listener.onFailure(_error);
            }
        });
    }

    /**
     * Links the currently set member id to the given channel account, then refreshes linkings so
     * that doLinked sees the new link before success is reported.
     */
    public void doCreateLinking(final String _id, final String _token, final String _channel, @NonNull final LorreRelListener _listener) {

        LorreRelLog.v("doCreateLinking - " + _id + ", " + _channel);

        if (!LorreRelUtils.isConnectivity(applicationContext)) {
            // This path reports a missing connection with CODE_SERVER_NETWORK_ERROR, while login
            // and logout use CODE_NETWORK_ERROR.
            _listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_NETWORK_ERROR, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        graphQLRequest.createLinking(projectId, setting.getMemberId(), _id, _token, _channel, new LorreRelNetworkListener<CreateLinkingMutation.Data>() {
            @Override
            public void onSuccess(CreateLinkingMutation.Data _data) {

                // A reply without createLinking data counts as a server error even though the
                // request itself succeeded.
                if (_data.createLinking() == null) {
                    _listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_HTTP_ERROR, "something wrong. look at the logcat"));
                } else {
                    linkings(new LorreRelCommonListener() {
                        @Override
                        public void onSuccess() {
                            _listener.onSuccess(LorreRelUtils.getStringByRes(applicationContext, R.string.createlinking_success));
                        }

                        @Override
                        public void onFailure(LorreRelError _error) {
                            LorreRelLog.w(_error.getMessage());
                            _listener.onFailure(_error);
                        }
                    });
                }
            }

            @Override
            public void onFailure(LorreRelError _error) {

                _listener.onFailure(_error);
            }
        });
    }

    /**
     * Removes the link for _channel and, on success, passes the refreshed linking list as the
     * result.
     */
    public void doDeleteLinking(final String _channel, @NonNull final LorreRelListener _listener) {

        LorreRelLog.v("doDeleteLinking - " + _channel);

        if (!LorreRelUtils.isConnectivity(applicationContext)) {
            _listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_NETWORK_ERROR, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        graphQLRequest.deleteLinking(projectId, _channel, new LorreRelNetworkListener<DeleteLinkingMutation.Data>() {
            @Override
            public void onSuccess(DeleteLinkingMutation.Data _data) {

                if (_data.deleteLinking() == null) {
                    _listener.onFailure(new LorreRelError(LorreRelError.CODE_SERVER_HTTP_ERROR, "something wrong. look at the logcat"));
                } else {

                    linkings(new LorreRelCommonListener() {
                        @Override
                        public void onSuccess() {
                            // The result is the list just stored by linkings(), so it no longer
                            // contains the removed channel.
                            _listener.onSuccess(setting.getLinkings());
                        }

                        @Override
                        public void onFailure(LorreRelError _error) {
                            LorreRelLog.w(_error.getMessage());
                            _listener.onFailure(_error);
                        }
                    });
                }
            }

            @Override
            public void onFailure(LorreRelError _error) {

                _listener.onFailure(_error);
            }
        });
    }

    /**
     * True only when both the member id and the session token are non-empty; it says nothing about
     * whether initialization succeeded.
     */
    public boolean isSigned() {

        if (setting == null) {
            return false;
        }

        return !TextUtils.isEmpty(setting.getMemberId()) && !TextUtils.isEmpty(setting.getToken());
    }

    /**
     * Guest deletion clears the whole common preferences file (guest id, password, last login
     * type); every other case removes only the last login type. Both cases drop the in-memory
     * session by replacing setting.
     */
    private void clear(boolean _removeMemberId, String _type) {

        if (_removeMemberId && "guest".equals(_type)) {
            LorreRelLog.i("guest & deleteMember");
            LorreRelSharedPref.clear(applicationContext, "name_gamepotcommon");
        } else {
            LorreRelSharedPref.remove(applicationContext, "name_gamepotcommon", "key_lastlogintype");
        }

        setting = new LorreRelSetting();
    }

    /**
     * After the server signs the member out, clear(false, ...) keeps the guest id and password, so
     * the next doGuest signs into the same member again.
     */
    public void doLogout(final String _type, @NonNull final LorreRelCommonListener _listener) {

        LorreRelLog.v("doLogout - " + _type);

        if (!LorreRelUtils.isConnectivity(applicationContext)) {
            _listener.onFailure(new LorreRelError(LorreRelError.CODE_NETWORK_ERROR, LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            return;
        }

        if (!isSigned()) {
            LorreRelLog.w("token or member id are empty - " + setting.getToken() + ", " + setting.getMemberId());
            _listener.onFailure(new LorreRelError(LorreRelError.CODE_NOT_SIGNIN, LorreRelUtils.getStringByRes(applicationContext, R.string.common_not_login)));
            return;
        }

        graphQLRequest.signOut(projectId, setting.getMemberId(), store.name().toLowerCase(), new LorreRelNetworkListener<SignOutMutation.Data>() {
            @Override
            public void onSuccess(SignOutMutation.Data _data) {
                clear(false, _type);

                _listener.onSuccess();
            }

            @Override
            public void onFailure(LorreRelError _error) {
                _listener.onFailure(_error);
            }
        });
    }

    /**
     * Flattens the config list into one JSON object; when a key appears more than once, the later
     * entry replaces the earlier, and an entry that fails to store is logged and skipped.
     */
    private void setConfig(List<InitializeV2Query.Config> _configs) {

        if (_configs == null) {
            LorreRelLog.w("config is null");
            return;
        }

        JSONObject configObj = new JSONObject();
        for (InitializeV2Query.Config conf: _configs) {
            try {
                configObj.put(conf.key(), conf.value());
            } catch (JSONException e) {
                LorreRelLog.e("config refact error", e);
            }
        }

        LorreRelLog.d(configObj.toString());

        configData = configObj;
    }

    /**
     * Compares provider names exactly and case-sensitively against the linkings cached at sign-in;
     * before that cache is filled it logs and returns false.
     */
    public boolean doLinked(String _type) {

        LorreRelLog.v("doLinked - " + _type);

        if (setting == null || setting.getLinkings() == null) {
            LorreRelLog.e(LorreRelUtils.getStringByRes(applicationContext, R.string.links_not_exist));
            return false;
        }

        boolean linked = false;

        for (LinkingsQuery.Edge edge : setting.getLinkings()) {
            if (edge.node().provider().equals(_type)) {
                linked = true;
                break;
            }
        }

        return linked;
    }

    /**
     * Returns the node id of the first linking whose provider equals _type, or "" when there is
     * none or no linkings are cached.
     */
    public String doGetLinkedId(String _type) {

        LorreRelLog.v("getLinkedId - " + _type);

        if (setting == null || setting.getLinkings() == null) {
            LorreRelLog.e(LorreRelUtils.getStringByRes(applicationContext, R.string.links_not_exist));
            return "";
        }

        String linkedId = "";

        for (LinkingsQuery.Edge edge : setting.getLinkings()) {
            if (edge.node().provider().equals(_type)) {
                linkedId = edge.node().id();
                break;
            }
        }

        return linkedId;
    }

    /**
     * Overwrites the cached linking list on success; with a null listener a failure is only
     * logged.
     */
    private void linkings(final LorreRelCommonListener _listener) {

        graphQLRequest.linkings(new LorreRelNetworkListener<LinkingsQuery.Data>() {
            @Override
            public void onSuccess(LinkingsQuery.Data _data) {

                setting.setLinkings(_data.linkings().edges());

                if (_listener != null) {
                    _listener.onSuccess();
                }
            }

            @Override
            public void onFailure(LorreRelError _error) {

                if (_listener != null) {
                    _listener.onFailure(_error);
                } else {
                    LorreRelLog.w(_error.getMessage());
                }
            }
        });
    }

    /**
     * optString returns "" for a missing key, so an unknown key, an empty key and an uninitialized
     * SDK all give "".
     */
    public String getConfig(String _key) {

        LorreRelLog.v("getConfig - " + _key);

        if (configData == null || TextUtils.isEmpty(_key)) {
            return "";
        }

        return configData.optString(_key);
    }

    /**
     * Returns the stored object itself rather than a copy, so changes made by the caller show up
     * in later getConfig calls.
     */
    public JSONObject getConfigs() {

        LorreRelLog.v("getConfigs");

        if (configData == null) {
            return new JSONObject();
        }

        return configData;
    }

    public void setPurchaseListener(LorreRelPurchaseListener _listener) {
        purchaseListener = _listener;
    }

    /**
     * Restores purchases only for a signed-in Google-store app whose payment type is empty or
     * "google", and only while no purchase is in progress.
     */
    public void queryPurchase() {

        LorreRelLog.v("queryPurchase");

        if (isSigned() && billingInterface != null && store == LorreRelStoreType.GOOGLE) {
            // The payment resource is lower-cased before comparison, so "Google" and "GOOGLE" both
            // match.
            String payment = applicationContext.getResources().getString(R.string.lorrerel_payment).toLowerCase();

            if (TextUtils.isEmpty(payment) || payment.equals(LorreRelPaymentType.GOOGLE.name().toLowerCase())) {
                if (billingInterface != null && !billingInterface.isBilling()) {
                    // 상품 복원
                    billingInterface.queryPurchases();
                }
            }
        }
    }

    /**
     * Refreshes the item list, then builds the billing object once according to store and payment
     * type; later sign-ins only ask the existing object to query purchases again.
     */
    private void setupBilling(Activity _activity) {

        LorreRelLog.v("setupBilling - " + store.name());

        getItems();

        if (billingInterface == null) {
            try {
                switch (store) {
                    case GOOGLE: {
                        // Within the Google store, the payment resource picks between the Mycard
                        // billing and the Google billing; NONE is handled like GOOGLE.
                        LorreRelPaymentType pt = LorreRelPaymentType.findByName(applicationContext.getResources().getString(R.string.lorrerel_payment));

                        LorreRelLog.i("payment is " + pt.name());

                        switch (pt) {
                            case MYCARD:
                                billingInterface = new LorreRelBillingMycard(graphQLRequest, _activity, projectId, purchaseListener);
                                break;
                            case NONE:
                            case GOOGLE:
                                String publicKey = initializeData.initializeV2().project().public_key().google();

                                // Without a Google public key no billing object is created, and
                                // purchase() then only logs that billingInterface is null.
                                if (!TextUtils.isEmpty(publicKey)) {
                                    billingInterface = new LorreRelBillingGoogle(_activity, publicKey, purchaseListener);
                                } else {
                                    LorreRelLog.w("publickey of store is empty.");
                                    safetyToast("You should input public key of Google store in Dashboard. otherwise, you can not make a purchase.");
                                }
                                break;
                        }
                    }
                    break;
                    case ONE: {
                        String publicKey = initializeData.initializeV2().project().public_key().one();

                        if (!TextUtils.isEmpty(publicKey)) {
                            // The store-one billing object is built only when the optional
                            // purchase library class is on the classpath, checked by name through
                            // hasClass.
                            if (LorreRelUtils.hasClass("com.onestore.iap.api.PurchaseClient")) {
                                billingInterface = new LorreRelBillingOnestore(_activity, publicKey, purchaseListener);
                            } else {
                                LorreRelLog.w("store is one but lorrerel-billing-onestore.aar file did not import. ignored");
                            }
                        } else {
                            LorreRelLog.w("publickey of store is empty.");
                        }
                    }
                    break;
                    case GALAXY: {
                        // Galaxy billing needs no public key; it works through the GraphQL request
                        // object and the project id.
                        billingInterface = new LorreRelBillingGalaxystore(_activity, projectId, store, graphQLRequest, purchaseListener);
                    }
                    break;

                    default:
                        LorreRelLog.e("store is wrong! " + store.name());
                        break;
                }
            } catch (Exception e) {
                LorreRelLog.e("setupBilling error", e);
            }
        } else {
            LorreRelLog.i("billing already set. so just check queryPurchases!");

            // Reached on each later login while the billing object still exists.
            billingInterface.queryPurchases();
        }
    }

    /**
     * Returns the store's product details, or null when no billing object has been built.
     */
    @Nullable
    public LorreRelPurchaseDetailList getPurchaseDetailList() {

        LorreRelLog.v("getPurchaseDetailList");

        if (billingInterface == null) {
            return null;
        }

        return billingInterface.getDetails();
    }

    /**
     * Starts an asynchronous refresh and returns the current list at once, so the first call can
     * return null or stale items.
     */
    @Nullable
    public LorreRelPurchaseDetailList getPurchaseThirdPaymentsDetailList() {

        LorreRelLog.v("getPurchaseThirdPaymentsDetailList");

        getItems();

        return purchaseDetailList;
    }

    /**
     * Turns every price of every in-app item into one list entry, so an item with two currency
     * prices yields two entries; null items or prices are skipped.
     */
    private void getItems() {

        LorreRelLog.v("getItems");

        try {
            graphQLRequest.getItems(projectId, "inapp", "store_id", store.name().toLowerCase(), new LorreRelNetworkListener<ItemsQuery.Data>() {
                @Override
                public void onSuccess(ItemsQuery.Data _data) {

                    try {
                        if (_data == null || _data.items() == null || _data.items().edges() == null) {
                            LorreRelLog.w("result is empty. skip...");
                            return;
                        }

                        // The list object is reused and cleared, so a reference handed out earlier
                        // shows the new contents once this reply is processed.
                        if (purchaseDetailList == null) {
                            purchaseDetailList = new LorreRelPurchaseDetailList();
                        } else {
                            purchaseDetailList.clear();
                        }

                        for (ItemsQuery.Edge edge : _data.items().edges()) {
                            if (edge == null ||
                                    edge.node() == null ||
                                    edge.node().prices() == null) {
                                LorreRelLog.w("price of item is empty. skip...");
                                continue;
                            }

                            String storeItemId = TextUtils.isEmpty(edge.node().store_item_id()) ? "" : edge.node().store_item_id();
                            String itemName = TextUtils.isEmpty(edge.node().name()) ? "" : edge.node().name();

                            for (ItemsQuery.Price p : edge.node().prices()) {
                                try {
                                    String currency = TextUtils.isEmpty(p.currency()) ? "" : p.currency();
                                    String price = TextUtils.isEmpty(p.price()) ? "" : p.price();
                                    String printPrice = TextUtils.isEmpty(p.printPrice()) ? "" : p.printPrice();

                                    // Double.parseDouble throws for an empty price, so that price
                                    // is logged and skipped while the other prices still go in;
                                    // for example "1.99" gives 1.99 and "" gives no entry.
                                    purchaseDetailList.add(new LorreRelPurchaseDetailList.NChargeItem(
                                            storeItemId,    // purchaseCode
                                            "inapp",       // productType
                                            printPrice,              // price
                                            Double.parseDouble(price),      // amount
                                            currency,        // priceCurrencyCode
                                            itemName        // productName
                                    ));
                                } catch (Exception e) {
                                    LorreRelLog.e("purchaseDetailList add error", e);
                                }
                            }
                        }

                        LorreRelLog.i("purchaseDetailList - " + purchaseDetailList.toString());

                    } catch (Exception e) {
                        LorreRelLog.e("getItems error", e);
                    }
                }

                // A failed request leaves the previous list unchanged.
                @Override
                public void onFailure(LorreRelError _error) {
                }
            });
        } catch (Exception e) {
            LorreRelLog.e("getItems request was failed", e);
        }
    }

    @UiThread
    public void purchaseThirdPayments(final Activity _activity, @NonNull final String _productId) {
        getInstance().purchaseThirdPayments(_activity, _productId, "");
    }

    /**
     * Runs the same checks as purchase, then builds a query string and opens
     * LorreRelThirdPayActivity with request code 4275; the outcome returns through
     * onActivityResult.
     */
    @UiThread
    public void purchaseThirdPayments(final Activity _activity, @NonNull final String _productId, @NonNull final String _uniqueId) {

        LorreRelLog.v("purchaseThirdPayments - " + _productId + ", " + _uniqueId);

        LorreRelUtils.runningOnUiThread();

        // Without a listener the call returns silently, because there is nowhere to report the
        // outcome.
        if (purchaseListener == null) {
            LorreRelLog.e("Not set listener. Put the setPurchaseListener api in onCreate in Activity");
            return;
        }

        // When not yet initialized, the failure is reported at once and initialization is
        // restarted; the caller has to try the purchase again later.
        if (!isInitialized) {
            if (purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(LorreRelError.CODE_NETWORK_ERROR,
                        LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            }

            doInitialize(null);
            return;
        }

        if (!isSigned()) {
            LorreRelLog.w("token or member id are empty - " + setting.getToken() + ", " + setting.getMemberId());

            if (purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(LorreRelError.CODE_NOT_SIGNIN,
                        LorreRelUtils.getStringByRes(applicationContext, R.string.common_not_login)));
            }
            return;
        }

        if (TextUtils.isEmpty(_productId)) {
            if (purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_PRODUCTID_EMPTY, "productId is empty!"));
            }
            return;
        } else {
            // The product id must be in the initialization item list for the current store.
            if (!validateProductId(_productId)) {
                LorreRelLog.w("productid was wrong!");

                if (purchaseListener != null) {
                    purchaseListener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_PRODUCTID_WRONG, "productid was wrong!"));
                }
                return;
            }
        }

        // The query string is built inside the ad-id callback, so the payment screen opens only
        // after the ad id lookup answers.
        deviceInfo.getAdid(new EasyAdsMod.AdIdentifierCallback() {
            @Override
            public void onSuccess(String adId, boolean isLimitAdTrackingEnabled) {
                StringBuilder queryString = new StringBuilder();

                // Values are appended as they are, giving for example
                // "?projectid=p1&platform=android&memberid=m1&...".
                queryString.append("?projectid=");
                queryString.append(projectId);

                queryString.append("&platform=android");

                queryString.append("&memberid=");
                queryString.append(getMemberId());

                queryString.append("&packagename=");
                queryString.append(getInstance().getDeviceInfo().getPackageName());

                queryString.append("&productid=");
                queryString.append(_productId);

                queryString.append("&storeid=");
                queryString.append(store.name().toLowerCase());

                queryString.append("&language=");
                queryString.append(
                        LorreRelLocale.getServerLanguage(getInstance().getApplicationContext())
                );

                queryString.append("&uniqueid=");
                queryString.append(TextUtils.isEmpty(_uniqueId) ? "" : _uniqueId);

                queryString.append("&adid=");
                // With limited ad tracking the adid parameter is present but empty.
                queryString.append(isLimitAdTrackingEnabled ? "" : adId);

                try {
                    queryString.append("&sdkversion=");
                    queryString.append(getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_common_version));
                } catch (Resources.NotFoundException e) {
                    LorreRelLog.e("lorrerel_common_version is empty", e);
                }

                queryString.append("&installer=");
                try {
                    Context context = getApplicationContext();
                    // A missing or failing installer lookup is sent as UNKNOWN_INSTALLER.
                    String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                    if (!TextUtils.isEmpty(installerPackageName)) {
                        queryString.append(installerPackageName);
                    } else {
                        queryString.append("UNKNOWN_INSTALLER");
                    }
                } catch (Exception e) {
                    queryString.append("UNKNOWN_INSTALLER");
                }

                queryString.append("&sim=");
                // The SIM operator is read only when the SIM is ready; any other state or error
                // keeps UNKNOWN_SIM_OPERATOR.
                String sim = "UNKNOWN_SIM_OPERATOR";
                try {
                    TelephonyManager telephonyManager = ((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
                    if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        sim = telephonyManager.getSimOperator();
                    }
                } catch (Exception e) {}
                queryString.append(sim);

                String url;

                // A non-empty dashboard URL resource is joined with ncpProjectId; otherwise the
                // cached domain is used with ":8080" appended.
                String lorrerelDashUrl = applicationContext.getResources().getString(R.string.lorrerel_dash_url);

                if (!TextUtils.isEmpty(lorrerelDashUrl)) {
                    url = lorrerelDashUrl + "/" + ncpProjectId;
                } else {
                    url = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
                    if (!TextUtils.isEmpty(url)) {
                        url += ":8080";
                    }
                }

                Intent intent = new Intent(_activity, LorreRelThirdPayActivity.class);
                intent.putExtra("projectid", projectId);
                intent.putExtra("store", store.name().toLowerCase());
                // With an empty cached domain and no dashboard URL, the url becomes just
                // "/pay?..." relative to nothing.
                intent.putExtra("url", url + "/pay" + queryString.toString());
                _activity.startActivityForResult(intent, 4275);
            }
        });
    }

    /**
     * Equivalent to purchase(_productId, "").
     */
    @UiThread
    public void purchase(@NonNull final String _productId) {

        LorreRelLog.v("purchase - " + _productId);

        LorreRelUtils.runningOnUiThread();

        purchase(_productId, "");
    }

    /**
     * Runs the listener, initialization, sign-in and product checks, then hands the purchase to
     * the store billing object unless another purchase is still running.
     */
    @UiThread
    public void purchase(@NonNull final String _productId, @NonNull final String _uniqueId) {

        LorreRelLog.v("purchase - " + _productId + ", " + _uniqueId);

        LorreRelUtils.runningOnUiThread();

        if (purchaseListener == null) {
            LorreRelLog.e("Not set listener. Put the setPurchaseListener api in onCreate in Activity");
            return;
        }

        if (!isInitialized) {
            if (purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(LorreRelError.CODE_NETWORK_ERROR,
                        LorreRelUtils.getStringByRes(applicationContext, R.string.common_check_network)));
            }

            doInitialize(null);
            return;
        }

        if (!isSigned()) {
            LorreRelLog.w("token or member id are empty - " + setting.getToken() + ", " + setting.getMemberId());

            if (purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(LorreRelError.CODE_NOT_SIGNIN,
                        LorreRelUtils.getStringByRes(applicationContext, R.string.common_not_login)));
            }
            return;
        }

        if (TextUtils.isEmpty(_productId)) {
            if (purchaseListener != null) {
                purchaseListener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_PRODUCTID_EMPTY, "productId is empty!"));
            }
            return;
        } else {
            if (!validateProductId(_productId)) {
                LorreRelLog.w("productid was wrong!");

                if (purchaseListener != null) {
                    purchaseListener.onFailure(new LorreRelError(LorreRelError.CODE_PURCHASE_PRODUCTID_WRONG, "productid was wrong!"));
                }
                return;
            }
        }

        // billingInterface stays null when the store's public key was empty, the optional library
        // was missing, or no sign-in has run setupBilling yet.
        if (billingInterface != null) {
            if (!billingInterface.isBilling()) {
                // The last three arguments are always empty strings on this path.
                billingInterface.purchase(_productId, _uniqueId, "", "", "");
            } else {
                // 구매 중. 처리 불가
                LorreRelLog.w("Processing. ignore..");
            }
        } else {
            LorreRelLog.w("billingInterface is null. please check the log.");
        }
    }

    /**
     * Looks up _productId in the item list of the current store only; before initialization, or
     * for a store without a list here such as NONE, it returns false.
     */
    private boolean validateProductId(String _productId) {

        if (initializeData != null) {

            LorreRelLog.d("validateProductId");

            switch (store) {
                case GOOGLE:
                    for (InitializeV2Query.Google google : initializeData.initializeV2().itemlist().google()) {
                        if (google.store_item_id().equals(_productId)) {
                            return true;
                        }
                    }
                    break;
                case ONE:
                    for (InitializeV2Query.One one : initializeData.initializeV2().itemlist().one()) {
                        if (one.store_item_id().equals(_productId)) {
                            return true;
                        }
                    }
                    break;
                case GALAXY:
                    for (InitializeV2Query.Galaxy galaxy : initializeData.initializeV2().itemlist().galaxy()) {
                        if (galaxy.store_item_id().equals(_productId)) {
                            return true;
                        }
                    }
            }
        }

        return false;
    }

    /**
     * Records a purchase on the server with the store and payment type as lower-cased enum names;
     * the listener gets "" on success.
     */
    public void doPurchase(@NonNull final LorreRelPaymentType _type, final String _productId, final String _uniqueId, final String _iso4217Currency, final String _productName, final String _orderId, final String _paymentCode, final double _price, String _userData, @NonNull final LorreRelListener listener) {

        LorreRelLog.v("doPurchase - " + _type.name().toLowerCase() + ", " + _productId + ", " + _uniqueId + ", " + _iso4217Currency + ", " + _productName + ", " + _orderId + ", " + _paymentCode + ", " + _price);

        graphQLRequest.createPurchase(
                projectId,
                _productId,
                _productName,
                _uniqueId,
                _iso4217Currency,
                store.name().toLowerCase(),
                _orderId,
                _type.name().toLowerCase(),
                _paymentCode,
                _price,
                _userData,
                new LorreRelNetworkListener<CreatePurchaseMutation.Data>() {

                    @Override
                    public void onSuccess(CreatePurchaseMutation.Data _data) {
                        listener.onSuccess("");
                    }

                    @Override
                    public void onFailure(LorreRelError _error) {
                        listener.onFailure(_error);
                    }
                });
    }

    /**
     * Same as coupon(_code, "", listener).
     */
    public void coupon(final String _code, @NonNull final LorreRelListener listener) {

        LorreRelLog.v("coupon - " + _code);

        coupon(_code, "", listener);
    }

    public void coupon(@NonNull final String _code, String _userData, @NonNull final LorreRelListener listener) {

        LorreRelLog.v("coupon - " + _code + ", userdata - " + _userData);

        // A null user data string is sent as "".
        if (_userData == null) {
            _userData = "";
        }

        graphQLRequest.useCoupon(_code, projectId, store.name().toLowerCase(), _userData, new LorreRelNetworkListener<UseCouponMutation.Data>() {

            @Override
            public void onSuccess(UseCouponMutation.Data _data) {
                // On success the listener gets the localized coupon_success text, not data from
                // the reply.
                if (listener != null) {
                    listener.onSuccess(LorreRelUtils.getStringByRes(
                            getInstance().getApplicationContext(),
                            R.string.coupon_success));
                }
            }

            @Override
            public void onFailure(LorreRelError _error) {

                if (listener != null) {
                    listener.onFailure(_error);
                }
            }
        });
    }

    /**
     * Builds {"enable", "night", "ad"} from the locally cached flags, without any server request.
     */
    public JSONObject getPushStatus() {

        LorreRelLog.v("getPushStatus");

        JSONObject result = new JSONObject();

        try {
            result.put("enable", getPushEnable());
            result.put("night", getNightPushEnable());
            result.put("ad", getAdPushEnable());
        } catch (JSONException e) {
            LorreRelLog.w("getPushStatus parsing was error");
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the local flag, which comes from the sign-in reply or the last push update; it needs
     * setup to have run.
     */
    public boolean getPushEnable() {

        LorreRelLog.v("getPushEnable");

        return setting.isPushEnable();
    }

    public boolean getNightPushEnable() {

        LorreRelLog.v("getNightPushEnable");

        return setting.isNightPushEnable();
    }

    public boolean getAdPushEnable() {

        LorreRelLog.v("getAdPushEnable");

        return setting.isAdPushEnable();
    }

    /**
     * Each single-flag setter keeps the other two flags at their cached values and delegates to
     * the four-argument version.
     */
    public void setPushEnable(boolean _push, @Nullable LorreRelCommonListener listener) {

        LorreRelLog.v("setPushEnable - " + _push);

        setPushEnable(_push, getNightPushEnable(), getAdPushEnable(), listener);
    }

    public void setNightPushEnable(boolean _night, @Nullable LorreRelCommonListener listener) {

        LorreRelLog.v("setNightPushEnable - " + _night);

        setPushEnable(getPushEnable(), _night, getAdPushEnable(), listener);
    }

    public void setAdPushEnable(boolean _ad, @Nullable LorreRelCommonListener listener) {

        LorreRelLog.v("setAdPushEnable - " + _ad);

        setPushEnable(getPushEnable(), getNightPushEnable(), _ad, listener);
    }

    /**
     * Without an FCM token the flags are only cached locally and success is reported; once
     * sendFCMToken gets a token it calls back here with those flags, which then takes the
     * subscribe path.
     */
    public void setPushEnable(final boolean _push, final boolean _night, final boolean _ad, @Nullable final LorreRelCommonListener listener) {

        if (setting == null) {
            return;
        }

        LorreRelLog.v("setPushEnable - " + _push + ", " + _night + ", " + _ad + ", " + setting.getPushToken());

        if (TextUtils.isEmpty(setting.getPushToken())) {
            LorreRelLog.w("FCM token not set. ignored...");

            setting.setPushEnable(_push);
            setting.setNightPushEnable(_night);
            setting.setAdPushEnable(_ad);

            if (listener != null) {
                listener.onSuccess();
            }
        } else {
            try {
                // Turning push on subscribes to both the "android" and the generic push topics;
                // night topics follow _night only while push is on.
                if (_push) {
                    FirebaseMessaging.getInstance().subscribeToTopic("androidpush");
                    FirebaseMessaging.getInstance().subscribeToTopic("push");
                    if (_night) {
                        FirebaseMessaging.getInstance().subscribeToTopic("androidnightpush");
                        FirebaseMessaging.getInstance().subscribeToTopic("nightpush");
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("androidnightpush");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("nightpush");
                    }
                } else {
                    // Turning push off removes all four topics, whatever the night flag is.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("androidpush");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("push");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("androidnightpush");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("nightpush");
                }
            } catch (Exception e) {
                LorreRelLog.e("setPushEnable error", e);
            }

            // The server stores the flags together with the token, and its reply overwrites the
            // local flags, so the server's values win.
            graphQLRequest.setPushEnable(
                    projectId,
                    setting.getPushToken(),
                    _push,
                    _night,
                    _ad,
                    new LorreRelNetworkListener<SetMemberMutation.Data>() {
                @Override
                public void onSuccess(SetMemberMutation.Data _data) {

                    if (_data != null) {
                        try {
                            // A reply without member data is logged and ignored, and the listener
                            // still hears success.
                            setting.setPushEnable(_data.setMember().member().push());
                            setting.setNightPushEnable(_data.setMember().member().night());
                            setting.setAdPushEnable(_data.setMember().member().ad());
                        } catch (Exception e) {
                            LorreRelLog.w("not set push status. so ignored.");
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onFailure(LorreRelError _error) {

                    if (listener != null) {
                        listener.onFailure(_error);
                    }
                }
            });

            try {
                // sensRestfulRequest exists only when initialization found an ncp section, which
                // is why the push service id can be read here without a check.
                if (sensRestfulRequest != null) {
                    String url = "/push/v2/services/" + initializeData.initializeV2().project().ncp().sens_push_service_id() + "/users";

                    graphQLRequest.getNcpSignature(projectId, "POST", url, new LorreRelNetworkListener<GetNcpSignatureQuery.Data>() {
                        @Override
                        public void onSuccess(GetNcpSignatureQuery.Data _data) {

                            if (_data == null || _data.getNcpSignature() == null) {
                                return;
                            }

                            if (!TextUtils.isEmpty(_data.getNcpSignature().accesskey()) &&
                                    !TextUtils.isEmpty(_data.getNcpSignature().signature()) &&
                                    !TextUtils.isEmpty(_data.getNcpSignature().timestamp()))
                            {
                                JSONObject body = new JSONObject();

                                try {
                                    body.put("userId", getMemberId());
                                    body.put("deviceType", "GCM");
                                    body.put("deviceToken", setting.getPushToken());
                                    body.put("channelName", store.name().toLowerCase());
                                    body.put("isNotificationAgreement", _push);
                                    body.put("isAdAgreement", _ad);
                                    body.put("isNightAdAgreement", _night);
                                    body.put("country", Locale.getDefault().getCountry());
                                    body.put("language", Locale.getDefault().getLanguage());
                                    // The raw offset is in milliseconds, so UTC+9 gives 32400000 /
                                    // 1000 = 32400 seconds; daylight saving is not included.
                                    body.put("timezone", TimeZone.getDefault().getRawOffset() / 1000);
                                } catch (JSONException e) {
                                    LorreRelLog.e("sens body error", e);
                                }

                                sensRestfulRequest.setAuth(
                                        _data.getNcpSignature().signature(),
                                        _data.getNcpSignature().accesskey(),
                                        _data.getNcpSignature().timestamp()
                                ).post(url, body.toString(), new LorreRelListener<String>() {
                                    @Override
                                    public void onSuccess(String body) {

                                    }

                                    @Override
                                    public void onFailure(LorreRelError _error) {
                                        LorreRelLog.w(_error.toString());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(LorreRelError _error) {
                            LorreRelLog.w(_error.toString());
                        }
                    });
                }
            } catch (Exception e) {
                LorreRelLog.e("sens error", e);
            }
        }
    }

    /**
     * Copies the server's push flags into the local settings, then fetches the FCM token; once it
     * arrives the flags are applied through setPushEnable, which subscribes to topics and
     * registers with the server.
     */
    private void sendFCMToken(SignInV2Mutation.Member _member) {

        if (_member != null) {
            try {
                setting.setPushEnable(_member.push());
                setting.setNightPushEnable(_member.night());
                setting.setAdPushEnable(_member.ad());
            } catch (Exception e) {
                LorreRelLog.w("not set push status. so ignored.");
            }
        }

        // fcm.
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String newToken = instanceIdResult.getToken();
                    LorreRelLog.d("FCM Token = " + newToken);

                    setting.setPushToken(newToken);

                    // Called with a null listener, so problems during this automatic registration
                    // are only logged.
                    setPushEnable(setting.isPushEnable(), setting.isNightPushEnable(), setting.isAdPushEnable(), null);
                }
            });
        } catch (Exception e) {
            LorreRelLog.e("Getting FCM token error. Did you set Firebase?", e);
        }
    }

    /**
     * Reads the install referrer once per install: the sent flag is stored only after an OK reply,
     * so unsupported or unavailable services leave it false for later attempts.
     */
    private void checkReferrer() {

        if (LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_sent_referrer", false)) {
            LorreRelLog.v("Already sent the install referrer... will be ignored.");
            return;
        }

        try {
            mReferrerClient = InstallReferrerClient.newBuilder(applicationContext).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established.
                            try {
                                ReferrerDetails response = mReferrerClient.getInstallReferrer();
                                LorreRelLog.i("get referrer - " + response.getInstallReferrer() + ", " + response.getReferrerClickTimestampSeconds() + ", " + response.getInstallBeginTimestampSeconds());

                                // The flag is written before the connection is ended, so an
                                // exception from endConnection does not cause the referrer to be
                                // read again.
                                LorreRelSharedPref.set(applicationContext, "name_gamepotdevice", "key_sent_referrer", true);
                                mReferrerClient.endConnection();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app.
                            LorreRelLog.e("install referrer was failed - InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established.
                            LorreRelLog.e("install referrer was failed - InstallReferrerResponse.SERVICE_UNAVAILABLE");
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    LorreRelLog.e("install referrer was failed - onInstallReferrerServiceDisconnected");
                }
            });
        } catch (Exception e) {
            LorreRelLog.e("mReferrerClient startConnection fail", e);
        }
    }

    /**
     * Accepts when the dashboard sends no hash keys or the signature cannot be read; otherwise one
     * comma-separated key must equal the trimmed signature exactly, so "AAA,BBB" matches "BBB"
     * while "AAA, BBB" does not.
     */
    private boolean validHashKey(String hash_key) {

        if (TextUtils.isEmpty(hash_key)) {
            return true;
        }

        String applicationSignature = LorreRelUtils.getApplicationSignature(applicationContext).trim();

        if (TextUtils.isEmpty(applicationSignature)) {
            LorreRelLog.w("applicationSignature is empty.");
            return true;
        }

        String[] validHashKeys;

        validHashKeys = hash_key.split(",");
        for (int i = 0; i < validHashKeys.length; i++) {
            if (validHashKeys[i].equals(applicationSignature)) {
                LorreRelLog.i("match key!");
                return true;
            }
        }

        return false;
    }

    /**
     * Maintenance is checked first and wins: a match notifies the listener and returns, so an
     * update notice is sent only when there is no maintenance for this store.
     */
    private void internalCheckAppStatus() {
        LorreRelLog.v("internalCheckAppStatus - " + statusListener);

        if (statusListener == null || initializeData == null) {
            LorreRelLog.w("statusListener or initializeData is null. ignored!");
            return;
        }

        if (initializeData.initializeV2().maintenance() != null) {
            InitializeV2Query.Store st = initializeData.initializeV2().maintenance().store();
            if (st != null) {
                boolean isMatch = false;
                switch (store) {
                    case GOOGLE:
                        // Maintenance applies only when the current store's flag is exactly "1";
                        // an empty or other value means no maintenance.
                        if (!TextUtils.isEmpty(st.google()) && st.google().equals("1")) {
                            isMatch = true;
                        }
                        break;
                    case ONE:
                        if (!TextUtils.isEmpty(st.one()) && st.one().equals("1")) {
                            isMatch = true;
                        }
                        break;
                    case GALAXY:
                        if (!TextUtils.isEmpty(st.galaxy()) && st.galaxy().equals("1")) {
                            isMatch = true;
                        }
                        break;
                }

                if (isMatch) {
                    String msg = "";
                    // The message is chosen in this order: one whose lang equals the persisted
                    // language, then one marked default_, then the maintenance_default_msg
                    // resource.
                    String lang = LorreRelLocale.getPersistedData(applicationContext, Locale.getDefault()).getLanguage();
                    LorreRelLog.d("language - " + lang);
                    for (InitializeV2Query.Message message : initializeData.initializeV2().maintenance().message()) {
                        if (message.lang().equals(lang)) {
                            msg = message.value();
                            break;
                        }
                    }

                    if (TextUtils.isEmpty(msg)) {
                        for (InitializeV2Query.Message message : initializeData.initializeV2().maintenance().message()) {
                            if (message != null && message.default_() != null && message.default_() == true) {
                                msg = message.value();
                                break;
                            }
                        }
                    }

                    if (TextUtils.isEmpty(msg)) {
                        msg = LorreRelUtils.getStringByRes(
                                getInstance().getApplicationContext(),
                                R.string.maintenance_default_msg);
                    }

                    LorreRelAppStatus info = new LorreRelAppStatus(msg, initializeData.initializeV2().maintenance().url());
                    statusListener.onMainternance(info);
                    return;
                }
            }
        }

        if (initializeData.initializeV2().update() != null) {
            String storeId = initializeData.initializeV2().update().store_id();
            // An empty store_id applies the update to every store; otherwise it must name the
            // current store.
            if (storeId != null && (storeId.equals("") || LorreRelStoreType.findByName(storeId) == store)) {
                // The update_popup_message resource is a format string filled with the server's
                // version name.
                String msg = String.format(LorreRelUtils.getStringByRes(
                            getInstance().getApplicationContext(),
                            R.string.update_popup_message),
                        initializeData.initializeV2().update().version());

                int deviceCode = -1;
                try {
                    deviceCode = Integer.parseInt(deviceInfo.getAppVersionCode());
                } catch (Exception e) {
                    LorreRelLog.e("deviceInfo.getAppVersionCode() is wrong!", e);
                }
                int initCode = -1;
                try {
                    initCode = Integer.parseInt(initializeData.initializeV2().update().version_code());
                } catch (Exception e) {
                    LorreRelLog.e("initializeData.initialize().update().version_code() is wrong!", e);
                }
                // If is_force cannot be read, the update is treated as forced.
                boolean isForce = true;
                try {
                    isForce = initializeData.initializeV2().update().is_force();
                } catch (Exception e) {
                    LorreRelLog.e("initializeData.initialize().update().is_force() is wrong!", e);
                }

                // When both version codes parse, an update is needed only if the device code is
                // lower, for example 10 < 12; if either fails to parse, any difference in version
                // name, even an older server name, triggers the update.
                if (deviceCode != -1 && initCode != -1) {
                    LorreRelLog.d("check version code");
                    if (deviceCode < initCode) {
                        LorreRelAppStatus info = new LorreRelAppStatus(
                                msg,
                                deviceInfo.getAppVersion(),
                                initializeData.initializeV2().update().version(),
                                deviceCode,
                                initCode,
                                isForce);
                        statusListener.onNeedUpdate(info);
                    }
                } else {
                    if (!deviceInfo.getAppVersion().equals(initializeData.initializeV2().update().version())) {
                        LorreRelLog.d("check version name");
                        LorreRelAppStatus info = new LorreRelAppStatus(
                                msg,
                                deviceInfo.getAppVersion(),
                                initializeData.initializeV2().update().version(),
                                deviceCode,
                                initCode,
                                isForce);
                        statusListener.onNeedUpdate(info);
                    }
                }
            }
        }
    }

    /**
     * Runs a fresh status query after executeRequest has made sure initialization was tried,
     * applies the same maintenance-first rules, and makes one listener call: maintenance, update,
     * success or failure.
     */
    public void checkAppStatus(@NonNull final LorreRelAppStatusResultListener listener) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                LorreRelLog.v("checkAppStatus - " + listener);

                // Because executeRequest runs this even when initialization failed, this check is
                // what reports the failure to the caller.
                if (!getInstance().isReady()) {
                    listener.onFailure(new LorreRelError(
                            LorreRelError.CODE_NOT_INITALIZE,
                            LorreRelUtils.getStringByRes(
                                    getInstance().getApplicationContext(),
                                    R.string.common_fail_setup)
                    ));
                    return;
                }

                if (listener == null) {
                    LorreRelLog.w("statusListener is null. ignored!");
                    return;
                }

                graphQLRequest.checkAppStatus(projectId, store.name().toLowerCase(), new LorreRelNetworkListener<CheckAppStatusQuery.Data>() {
                    @Override
                    public void onSuccess(CheckAppStatusQuery.Data _data) {

                        if (_data.maintenanceApp() != null) {
                            CheckAppStatusQuery.Store st = _data.maintenanceApp().store();
                            if (st != null) {
                                boolean isMatch = false;
                                switch (store) {
                                    case GOOGLE:
                                        if (!TextUtils.isEmpty(st.google()) && st.google().equals("1")) {
                                            isMatch = true;
                                        }
                                        break;
                                    case ONE:
                                        if (!TextUtils.isEmpty(st.one()) && st.one().equals("1")) {
                                            isMatch = true;
                                        }
                                        break;
                                    case GALAXY:
                                        if (!TextUtils.isEmpty(st.galaxy()) && st.galaxy().equals("1")) {
                                            isMatch = true;
                                        }
                                        break;
                                }

                                if (isMatch) {
                                    String msg = "";
                                    String lang = LorreRelLocale.getPersistedData(applicationContext, Locale.getDefault()).getLanguage();
                                    LorreRelLog.d("language - " + lang);
                                    for (CheckAppStatusQuery.Message message : _data.maintenanceApp().message()) {
                                        if (message.lang().equals(lang)) {
                                            msg = message.value();
                                            break;
                                        }
                                    }

                                    if (TextUtils.isEmpty(msg)) {
                                        for (CheckAppStatusQuery.Message message : _data.maintenanceApp().message()) {
                                            if (message != null && message.default_() != null && message.default_() == true) {
                                                msg = message.value();
                                                break;
                                            }
                                        }
                                    }

                                    if (TextUtils.isEmpty(msg)) {
                                        msg = LorreRelUtils.getStringByRes(
                                                getInstance().getApplicationContext(),
                                                R.string.maintenance_default_msg);
                                    }

                                    LorreRelAppStatus info = new LorreRelAppStatus(msg, _data.maintenanceApp().url());
                                    listener.onMainternance(info);
                                    return;
                                }
                            }
                        }

                        if (_data.updateApp() != null) {
                            String storeId = _data.updateApp().store_id();
                            // Same store rule as the automatic check: an empty store_id targets
                            // all stores.
                            if (storeId != null && (storeId.equals("") || LorreRelStoreType.findByName(storeId) == store)) {
                                String msg = String.format(LorreRelUtils.getStringByRes(
                                        getInstance().getApplicationContext(),
                                        R.string.update_popup_message),
                                        _data.updateApp().version());

                                int deviceCode = -1;
                                try {
                                    deviceCode = Integer.parseInt(deviceInfo.getAppVersionCode());
                                } catch (Exception e) {
                                    LorreRelLog.e("deviceInfo.getAppVersionCode() is wrong!", e);
                                }
                                int initCode = -1;
                                try {
                                    initCode = Integer.parseInt(_data.updateApp().version_code());
                                } catch (Exception e) {
                                    LorreRelLog.e("initializeData.initializeV2().update().version_code() is wrong!", e);
                                }
                                boolean isForce = true;
                                try {
                                    isForce = _data.updateApp().is_force();
                                } catch (Exception e) {
                                    LorreRelLog.e("initializeData.initializeV2().update().is_force() is wrong!", e);
                                }

                                if (deviceCode != -1 && initCode != -1) {
                                    LorreRelLog.d("check version code");
                                    if (deviceCode < initCode) {
                                        LorreRelAppStatus info = new LorreRelAppStatus(
                                                msg,
                                                deviceInfo.getAppVersion(),
                                                _data.updateApp().version(),
                                                deviceCode,
                                                initCode,
                                                isForce);
                                        listener.onNeedUpdate(info);
                                        // Unlike the automatic check, each notice returns here so
                                        // that onSuccess is not called as well.
                                        return;
                                    }
                                } else {
                                    if (!deviceInfo.getAppVersion().equals(_data.updateApp().version())) {
                                        LorreRelLog.d("check version name");
                                        LorreRelAppStatus info = new LorreRelAppStatus(
                                                msg,
                                                deviceInfo.getAppVersion(),
                                                _data.updateApp().version(),
                                                deviceCode,
                                                initCode,
                                                isForce);
                                        listener.onNeedUpdate(info);
                                        return;
                                    }
                                }
                            }
                        }
                        // Reached when there is no maintenance for this store and no update
                        // applies.
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailure(LorreRelError _error) {
                        LorreRelLog.w(_error.toString());
                        listener.onFailure(_error);
                    }
                });
            }
        };

        getInstance().executeRequest(runnable);
    }

    /**
     * Builds a non-cancelable dialog that always has a close button, plus a detail button for
     * maintenance with a URL, or a store button and, when not forced, a "next" button for updates;
     * if building or showing fails, the message falls back to a toast.
     */
    public void showAppStatusPopup(@NonNull final Activity activity, @NonNull final LorreRelAppStatus i, @NonNull final LorreRelAppCloseListener listener) {

        LorreRelLog.v("showAppStatusPopup - " + i.toString());

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setCancelable(false);
            builder.setMessage(i.getMessage());
            builder.setNegativeButton(LorreRelUtils.getStringByRes(R.string.maintenance_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClose();
                    }
                }
            });

            switch (i.getType()) {
                case MAINTENANCE:
                    if (!TextUtils.isEmpty(i.getUrl())) {
                        builder.setPositiveButton(LorreRelUtils.getStringByRes(R.string.maintenance_detail),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // A URL that cannot be opened is logged, and the close
                                            // callback still runs.
                                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(i.getUrl()));
                                            activity.startActivity(intent);
                                        } catch (Exception e) {
                                            LorreRelLog.e("maintenance detail url error", e);
                                        }
                                        if (listener != null) {
                                            listener.onClose();
                                        }
                                    }
                                });
                    }
                    break;
                case NEEDUPDATE:
                    builder.setPositiveButton(LorreRelUtils.getStringByRes(R.string.maintenance_store), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The store page is opened before onClose, so the listener may close
                            // the app after the store activity has started.
                            openAppStore(activity);

                            if (listener != null) {
                                listener.onClose();
                            }
                        }
                    });
                    if (!i.isForce()) {
                        builder.setNeutralButton(LorreRelUtils.getStringByRes(R.string.maintenance_next), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    // onNext receives the status payload, and the dialog is
                                    // dismissed here because a neutral button is the only way out
                                    // that keeps the app running.
                                    listener.onNext(i.getResultPayload());
                                }

                                dialog.dismiss();
                            }
                        });
                    }
                    break;
            }

            builder.create().show();
        } catch (Exception e) {
            Toast.makeText(activity, i.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the app's page in the configured store using the app ids from the initialization
     * reply; any exception, including missing initialization data, is only printed.
     */
    public void openAppStore(Activity activity) {
        try {
            switch (store) {
                case GOOGLE:
                    Uri uri = Uri.parse("market://details?id=" + initializeData.initializeV2().project().app_id().google());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                    break;
                case ONE:
                    try {
                        // The store-one path first tries an explicit store component with its own
                        // extras, and on any exception falls back to a URI with the store's
                        // scheme.
                        Intent onestoreIntent = new Intent();
                        onestoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        onestoreIntent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
                        onestoreIntent.setAction("COLLAB_ACTION");
                        onestoreIntent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + initializeData.initializeV2().project().app_id().one() + "/0").getBytes());
                        onestoreIntent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
                        activity.startActivity(onestoreIntent);
                    } catch (Exception e) {
                        Uri onestoreUri = Uri.parse("onestore://common/product/" + initializeData.initializeV2().project().app_id().one());
                        Intent onestoreIntentOld = new Intent(Intent.ACTION_VIEW, onestoreUri);
                        onestoreIntentOld.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(onestoreIntentOld);
                    }
                    break;
                case GALAXY:
                    Uri samsungUri = Uri.parse("samsungapps://ProductDetail/" + initializeData.initializeV2().project().app_id().galaxy());
                    Intent samsungIntent = new Intent(Intent.ACTION_VIEW, samsungUri);
                    samsungIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(samsungIntent);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain web view without back navigation.
     */
    @UiThread
    public void showWebView(Activity activity, String _url) {
        showWebView(activity, _url, LorreRelWebViewDialog.TYPE.NORMAL);
    }

    @UiThread
    public void showWebView(Activity activity, String _url, boolean useBack) {
        // useBack picks the dialog type that allows back navigation.
        showWebView(activity, _url, useBack ? LorreRelWebViewDialog.TYPE.NORMALWITHBACK : LorreRelWebViewDialog.TYPE.NORMAL);
    }

    /**
     * Only one web dialog is shown at a time; a request made while one is showing is ignored, and
     * otherwise a new dialog replaces the field.
     */
    @UiThread
    void showWebView(Activity activity, String _url, LorreRelWebViewDialog.TYPE _type) {

        LorreRelLog.v("showWebView - " + _url);

        LorreRelUtils.runningOnUiThread();

        if (webViewDialog != null && webViewDialog.isShowing()) {
            LorreRelLog.i("showWebView is Showing");
            return;
        }

        webViewDialog = new LorreRelWebViewDialog(activity, projectId, store.name().toLowerCase(), _type, _url);
        webViewDialog.show();
    }

    /**
     * Shown at most once per day by isNoticeShow; it opens the notice page only when the server
     * reports at least one notice, but also opens it when the count request fails.
     */
    @UiThread
    public void showNoticeWebView(final Activity _activity) {

        LorreRelLog.v("showNoticeWebView");

        LorreRelUtils.runningOnUiThread();

        if (webViewDialog != null && webViewDialog.isShowing()) {
            LorreRelLog.i("showWebView is Showing");
            return;
        }

        if (!isNoticeShow()) {
            LorreRelLog.w("It will be ignored within a day.");
            return;
        }

        graphQLRequest.getNoticeCount(projectId, store.name().toLowerCase(), new LorreRelNetworkListener<NoticeCountQuery.Data>() {
            @Override
            public void onSuccess(NoticeCountQuery.Data _data) {
                // 공지사항확인은 공지 갯수 판단후 팝업 ui띄우기.
                if (_data.noticeApp().totalCount() > 0) {
                    // The notice page is served from the cached domain; without a cached domain
                    // nothing is shown.
                    String url = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
                    if (!TextUtils.isEmpty(url)) {
                        webViewDialog = new LorreRelWebViewDialog(_activity, projectId, store.name().toLowerCase(), LorreRelWebViewDialog.TYPE.INTRO, url + "/notice" +
                                LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase()));
                        webViewDialog.show();
                    } else {
                        LorreRelLog.w("domain url was wrong. " + url);
                    }
                }
            }

            @Override
            public void onFailure(LorreRelError _error) {
                String url = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
                if (!TextUtils.isEmpty(url)) {
                    webViewDialog = new LorreRelWebViewDialog(_activity, projectId, store.name().toLowerCase(), LorreRelWebViewDialog.TYPE.INTRO, url + "/notice" +
                            LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase()));
                    webViewDialog.show();
                } else {
                    LorreRelLog.w("domain url was wrong. " + url);
                }
            }
        });
    }

    /**
     * Builds the support page URL the same way as the payment page, from the dashboard resource
     * with ncpProjectId or from the cached domain with port 8080.
     */
    @UiThread
    public void showCSWebView(Activity activity) {

        LorreRelLog.v("showCSWebView");

        LorreRelUtils.runningOnUiThread();

        if (webViewDialog != null && webViewDialog.isShowing()) {
            LorreRelLog.i("showWebView is Showing");
            return;
        }

        String url;

        String lorrerelDashUrl = applicationContext.getResources().getString(R.string.lorrerel_dash_url);

        if (!TextUtils.isEmpty(lorrerelDashUrl)) {
            url = lorrerelDashUrl + "/" + ncpProjectId;
            url += "/cs/question" + LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase());
        } else {
            url = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
            if (!TextUtils.isEmpty(url)) {
                url += ":8080/cs/question" + LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase());
            }
        }

        if (!TextUtils.isEmpty(url)) {
            webViewDialog = new LorreRelWebViewDialog(activity, projectId, store.name().toLowerCase(), LorreRelWebViewDialog.TYPE.NORMAL, url);
            webViewDialog.show();
        } else {
            LorreRelLog.w("domain url was wrong. " + url);
        }
    }

    /**
     * Compares whole days since the epoch with the stored day: for day 19000 and a stored 18999
     * the difference is 1, so the notice shows; the default stored value of 0 always allows it.
     */
    private boolean isNoticeShow() {

        long timestamp = System.currentTimeMillis() / 1000;
        long day = (((timestamp / 60) / 60) / 24) - LorreRelSharedPref.get(getApplicationContext(), "name_gamepotdevice", "key_intro_check_oneday", 0L);
        return day >= 1;
    }

    /**
     * Schedules a local alarm relative to now and returns its id, which cancelLocalPush needs
     * later.
     */
    public int sendLocalPush(LorreRelLocalPushBuilder _builder) {

        LorreRelLocalAlarm alarm = new LorreRelLocalAlarm();
        alarm.registerRelativeTime(_builder);

        return alarm.getId();
    }

    /**
     * Cancels using LorreRelLocalReceiver as the receiver class.
     */
    public void cancelLocalPush(Activity _activity, int _alarmId) {
        cancelLocalPush(_activity, _alarmId, LorreRelLocalReceiver.class);
    }

    /**
     * The receiver class must be the one the alarm was registered with, so the cancel matches it.
     */
    public void cancelLocalPush(Activity _activity, int _alarmId, Class<?> _AlarmReceiver) {

        LorreRelLocalAlarm alarm = new LorreRelLocalAlarm();
        alarm.cancel(_activity, _alarmId, _AlarmReceiver);
    }

    @UiThread
    public void showAgreeDialog(@NonNull Activity _activity, @NonNull LorreRelListener<LorreRelAgreeInfo> _listener) {
        // Uses a default LorreRelAgreeBuilder.
        showAgreeDialog(_activity, new LorreRelAgreeBuilder(), _listener);
    }

    @UiThread
    public void showAgreeDialog(@NonNull Activity _activity, @NonNull LorreRelAgreeBuilder _builder, @NonNull LorreRelListener<LorreRelAgreeInfo> _listener) {

        LorreRelLog.v("showAgreeDialog");

        new LorreRelAgreeDialog(_activity, projectId, store, _builder, _listener).show();
    }

    /**
     * The toast appears only on the main thread; on any other thread the message is only logged as
     * a warning.
     */
    public void safetyToast(String _message) {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            Toast.makeText(getInstance().getApplicationContext(), _message, Toast.LENGTH_LONG).show();
            LorreRelLog.w(_message);
        } else {
            LorreRelLog.w(_message);
        }
    }

    /**
     * Opens the FAQ page through showWebView, so it is skipped while another web dialog is
     * showing; the URL follows the same dashboard-or-cached-domain rule as the support page.
     */
    @UiThread
    public void showFaq(final Activity _activity) {

        LorreRelLog.v("showFaq");

        LorreRelUtils.runningOnUiThread();

        String url;

        String lorrerelDashUrl = applicationContext.getResources().getString(R.string.lorrerel_dash_url);

        if (!TextUtils.isEmpty(lorrerelDashUrl)) {
            url = lorrerelDashUrl + "/" + ncpProjectId;
            url += "/cs/faq" + LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase());
        } else {
            url = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
            if (!TextUtils.isEmpty(url)) {
                url += ":8080/cs/faq" + LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase());
            }
        }

        if (!TextUtils.isEmpty(url)) {
            getInstance().showWebView(_activity, url);
        } else {
            LorreRelLog.w("domain url was wrong. " + url);
        }
    }

    /**
     * Same URL rule as showFaq, with the "/policy/terms" path.
     */
    @UiThread
    public void showTerms(final Activity _activity) {

        LorreRelLog.v("showTerms");

        LorreRelUtils.runningOnUiThread();

        String url;

        String lorrerelDashUrl = applicationContext.getResources().getString(R.string.lorrerel_dash_url);

        if (!TextUtils.isEmpty(lorrerelDashUrl)) {
            url = lorrerelDashUrl + "/" + ncpProjectId;
            url += "/policy/terms" + LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase());
        } else {
            url = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
            if (!TextUtils.isEmpty(url)) {
                url += ":8080/policy/terms" + LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase());
            }
        }

        if (!TextUtils.isEmpty(url)) {
            getInstance().showWebView(_activity, url);
        } else {
            LorreRelLog.w("domain url was wrong. " + url);
        }
    }

    /**
     * Same URL rule as showFaq, with the "/policy/privacy" path.
     */
    @UiThread
    public void showPrivacy(final Activity _activity) {

        LorreRelLog.v("showPrivacy");

        LorreRelUtils.runningOnUiThread();

        String url;

        String lorrerelDashUrl = applicationContext.getResources().getString(R.string.lorrerel_dash_url);

        if (!TextUtils.isEmpty(lorrerelDashUrl)) {
            url = lorrerelDashUrl + "/" + ncpProjectId;
            url += "/policy/privacy" + LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase());
        } else {
            url = LorreRelSharedPref.get(applicationContext, "name_gamepotdevice", "key_domain", "");
            if (!TextUtils.isEmpty(url)) {
                url += ":8080/policy/privacy" + LorreRelUtils.getWebviewParams(projectId, store.name().toLowerCase());
            }
        }

        if (!TextUtils.isEmpty(url)) {
            getInstance().showWebView(_activity, url);
        } else {
            LorreRelLog.w("domain url was wrong. " + url);
        }
    }

    @UiThread
    public void showNotice(@NonNull final Activity _activity, @Nullable LorreRelNoticeDialog.onSchemeListener _onSchemeListener) {
        // Defaults to the once-per-day check.
        showNotice(_activity, true, _onSchemeListener);
    }

    /**
     * With _todayCheck false the daily gate is skipped; the flag is also passed to the notice
     * dialog. A failed count request only logs.
     */
    @UiThread
    public void showNotice(@NonNull final Activity _activity, final boolean _todayCheck, @Nullable LorreRelNoticeDialog.onSchemeListener _onSchemeListener) {

        LorreRelLog.v("showNotice");

        LorreRelUtils.runningOnUiThread();

        if (_todayCheck && !isNoticeShow()) {
            LorreRelLog.w("It will be ignored within a day.");
            return;
        }

        graphQLRequest.getNoticeCount(projectId, store.name().toLowerCase(), new LorreRelNetworkListener<NoticeCountQuery.Data>() {
            @Override
            public void onSuccess(NoticeCountQuery.Data _data) {
                if (_data != null && _data.noticeApp() != null && _data.noticeApp().totalCount() > 0) {
                    LorreRelNoticeDialog dialog = new LorreRelNoticeDialog(_activity, _data.noticeApp(), _todayCheck, _onSchemeListener);
                    dialog.show();
                } else {
                    LorreRelLog.i("There is nothing to show.");
                }
            }

            @Override
            public void onFailure(LorreRelError _error) {
                LorreRelLog.w(_error.getMessage());
            }
        });
    }

    public void onResume(Activity _activity) {
    }
}
