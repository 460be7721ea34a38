/* Stand-in for Naver login's OAuthLogin (com.nhn.android.naverlogin), for builds and tests without the Naver SDK and
   without network. startOauthLoginActivity opens the login screen (an Intent with ACTION_LOGIN); the screen answers
   through finishLogin, with the profile the user signed in with (an access token is issued for it) or an error code
   (CLIENT_USER_CANCEL when the user closed it), and the answer reaches the handler. requestApi answers the profile
   request for the issued token from that profile. */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class OAuthLogin {
    public static final String ACTION_LOGIN = "com.nhn.android.naverlogin.LOGIN";

    private static final OAuthLogin instance = new OAuthLogin();

    private String clientId;
    private OAuthLoginHandler handler;
    private OAuthErrorCode lastErrorCode = OAuthErrorCode.NONE;
    private String lastErrorDesc = "";
    private String accessToken;
    private JSONObject profile;

    public static OAuthLogin getInstance() {
        return instance;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        // The secret and client name are ignored here; the Naver SDK keeps them for its token
        // request.
        this.clientId = clientId;
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        this.handler = handler;
        activity.startActivity(new Intent(ACTION_LOGIN).putExtra("client_id", clientId));
    }

    // The login screen's answer: the user signed in with this Naver profile.
    public void finishLogin(String id, String name, String email) {
        Map<String, String> user = new HashMap<>();
        user.put("id", id);
        user.put("name", name);
        user.put("email", email);
        profile = new JSONObject(user);
        accessToken = UUID.randomUUID().toString();
        lastErrorCode = OAuthErrorCode.NONE;
        lastErrorDesc = "";
        // Called directly on the caller's thread; in the SDK the handler is an Android Handler and
        // gets a message.
        handler.run(true);
    }

    // The login screen's answer: the login ended with an error and nobody is signed in.
    public void finishLogin(OAuthErrorCode errorCode, String errorDesc) {
        profile = null;
        accessToken = null;
        lastErrorCode = errorCode;
        lastErrorDesc = errorDesc;
        handler.run(false);
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return lastErrorCode;
    }

    public String getLastErrorDesc(Context context) {
        return lastErrorDesc;
    }

    public OAuthLoginState getState(Context context) {
        if (clientId == null) {
            return OAuthLoginState.NEED_INIT;
        }
        return accessToken == null ? OAuthLoginState.NEED_LOGIN : OAuthLoginState.OK;
    }

    public String getAccessToken(Context context) {
        return accessToken;
    }

    public void logout(Context context) {
        profile = null;
        accessToken = null;
    }

    // Answers the profile request (v1/nid/me) for the issued token; any other token fails authentication.
    public String requestApi(Context context, String accessToken, String url) {
        if (accessToken == null || !accessToken.equals(this.accessToken)) {
            return "{\"resultcode\":\"024\",\"message\":\"Authentication failed\"}";
        }
        return "{\"resultcode\":\"00\",\"message\":\"success\",\"response\":" + profile + "}";
    }
}
