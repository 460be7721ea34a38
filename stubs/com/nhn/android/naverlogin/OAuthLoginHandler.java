/* Stand-in for Naver login's OAuthLoginHandler (com.nhn.android.naverlogin; a Handler in the real SDK), for builds and
   tests without the Naver SDK. run gets whether the login screen signed the user in. */
package com.nhn.android.naverlogin;

public abstract class OAuthLoginHandler {
    public abstract void run(boolean success);
}
