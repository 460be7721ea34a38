/* Stand-in for Google sign-in's GoogleSignIn (com.google.android.gms.auth.api.signin), for builds and tests without Play services.
   The sign-in screen (started with GoogleSignInClient.getSignInIntent) returns an Intent whose EXTRA_* extras carry the
   account the user chose; getSignedInAccountFromIntent reads it and keeps it as the last signed-in account of the
   process until GoogleSignInClient.signOut. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_PHOTO_URL = "photoUrl";
    // GoogleSignInStatusCodes.SIGN_IN_FAILED, the answer to an Intent without an account
    private static final int SIGN_IN_FAILED = 12500;

    /**
     * Kept in memory only, so it is lost when the process ends; the real account is stored and
     * survives restarts.
     */
    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Task.forException(new ApiException(SIGN_IN_FAILED));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        lastSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_DISPLAY_NAME),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN), photoUrl == null ? null : Uri.parse(photoUrl));
        return Task.forResult(lastSignedInAccount);
    }
}
