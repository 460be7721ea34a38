/* Stand-in for Naver login's OAuthErrorCode (com.nhn.android.naverlogin.data), for builds and tests without the Naver SDK. */
package com.nhn.android.naverlogin.data;

public enum OAuthErrorCode {
    /**
     * Only three of the SDK's error codes exist here.
     */
    NONE("none"),
    CLIENT_USER_CANCEL("user_cancel"),
    SERVER_ERROR_ACCESS_DENIED("access_denied");

    private final String code;

    OAuthErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
