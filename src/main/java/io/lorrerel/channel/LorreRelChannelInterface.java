/*
 * LorreRelChannel drives each login channel through these calls. It calls doInit once at setup,
 * then doLogin with a request code, then doLocalUser for the id and token. doActivityResult
 * returns true when a result belonged to this channel, which ends the dispatch.
 */
package io.lorrerel.channel;

import android.app.Activity;
import android.content.Intent;

import io.lorrerel.common.LorreRelListener;

/**
 * A login channel (Google, Naver) as LorreRelChannel drives it.
 */
public interface LorreRelChannelInterface {
    void doInit(Activity activity);

    void doLogin(Activity activity, int requestCode, LorreRelChannelListener listener);

    void doLocalUser(Activity activity, LorreRelListener<LorreRelUserInfo> listener);

    void doLogout(Activity activity, LorreRelListener<String> listener);

    void doUnregister(Activity activity);

    boolean doValidLogin(Activity activity);

    boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent intent);
}
