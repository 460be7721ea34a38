/* Stand-in for Naver login's OAuthLoginState (com.nhn.android.naverlogin.data), for builds and tests without the Naver SDK. */
package com.nhn.android.naverlogin.data;

public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    /**
     * No NEED_REFRESH_TOKEN here, unlike the SDK.
     */
    OK
}
