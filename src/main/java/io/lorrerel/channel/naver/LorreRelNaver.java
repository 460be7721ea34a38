/*
 * Adapts Naver OAuth login to the LorreRel channel interface. doInit reads the client id, secret
 * and app title from resources and initializes the shared OAuthLogin singleton, which it keeps in
 * a static field. Each method except doUnregister and doActivityResult logs and returns early
 * while that field is null. doLogin hands control to Naver's login activity and reports through a
 * handler callback rather than an activity result, so doActivityResult always returns false.
 * doLocalUser fetches the profile from Naver's profile endpoint on an AsyncTask and parses the
 * JSON on the main thread.
 */
package io.lorrerel.channel.naver;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;
import com.nhn.android.naverlogin.data.OAuthErrorCode;
import com.nhn.android.naverlogin.data.OAuthLoginState;

import io.lorrerel.channel.LorreRelChannelInterface;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LorreRelNaver implements LorreRelChannelInterface {
    /**
     * Static, so it is shared by all instances; it is set only in doInit, after both credentials
     * are found.
     */
    private static OAuthLogin mOAuthLoginInstance;

	/**
	 * Needs LorreRel's application context when the object is built, to read the version string.
	 */
	public LorreRelNaver() {
		Log.i("version", "LorreRelNaver : " + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_channelnaver_version));
	}

	@Override
	public void doInit(Activity activity) {
		LorreRelLog.d("doInit");
		String clientId = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_clientid);
	        String secretId = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_naver_secretid);
	        String appName = LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_app_title);

	        // Missing credentials leave the singleton null, so every later call is ignored.
	        if(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(secretId)) {
		    	LorreRelLog.e("If use NaverLogin that you must set 'lorrerel_naver_clientid' and 'lorrerel_naver_secretid' in build.gradle!");
			return;
	        }
		mOAuthLoginInstance = OAuthLogin.getInstance();
		mOAuthLoginInstance.init(activity, clientId, secretId, appName);
	}

	@Override
	public void doLogin(final Activity activity, final int requestCode, @NonNull final LorreRelChannelListener listener) {
		LorreRelLog.d("doLogin - " + requestCode);
		if(mOAuthLoginInstance == null) {
			LorreRelLog.e("not initialize yet. ignored");
			return;
		}

		// Naver runs its own login UI and calls the handler with a success flag; on success the
		// listener gets "" rather than the user, which doLocalUser supplies.
		mOAuthLoginInstance.startOauthLoginActivity(activity, new OAuthLoginHandler() {
			@Override
			public void run(boolean success) {
				if(success) {
					if(listener != null) {
						listener.onSuccess("");
					}
				} else {
					// After a failure the error details are read back from the singleton.
					OAuthErrorCode errorCode = mOAuthLoginInstance.getLastErrorCode(activity);
					String errorDesc = mOAuthLoginInstance.getLastErrorDesc(activity);
					if(listener != null) {
						// A user cancel maps to onCancel; any other error becomes 2003 with the
						// Naver code and description.
						if(errorCode == OAuthErrorCode.CLIENT_USER_CANCEL) {
							listener.onCancel();
						} else {
							listener.onFailure(new LorreRelError(2003, "errorCode : " + errorCode.getCode() + ", errorDesc : " + errorDesc));
						}
					}
				}
			}
		});
	}

	@Override
	public void doLocalUser(Activity activity, @NonNull LorreRelListener listener) {
		LorreRelLog.d("doLocalUser");

		if(activity == null || listener == null) {
			LorreRelLog.w("required activity and listener");
			return;
		}

		if(mOAuthLoginInstance == null) {
			LorreRelLog.e("not initialize yet. ignored");
			return;
		}

		// A fresh task is built on each call, because an AsyncTask instance can be executed only
		// once.
		new RequestApiTask(activity, listener).execute();
	}

	@Override
	public void doLogout(Activity activity, LorreRelListener listener) {
		LorreRelLog.d("doLogout");
		
		if(mOAuthLoginInstance == null) {
			LorreRelLog.e("not initialize yet. ignored");
			return;
		}

		if(listener != null) {
			mOAuthLoginInstance.logout(activity);
			// Success is reported straight after logout, with an empty string.
			listener.onSuccess("");
		}
	}

	@Override
	public void doUnregister(Activity activity) {
		// Only logs; nothing is unlinked on Naver's side.
		LorreRelLog.d("doUnregister");
	}

	@Override
	public boolean doValidLogin(Activity activity) {
		LorreRelLog.d("doValidLogin");

		if(mOAuthLoginInstance == null) {
			LorreRelLog.e("not initialize yet. ignored");
			return false;
		}

		// Only the OK state counts as logged in; every other state returns false.
		if (mOAuthLoginInstance.getState(activity) == OAuthLoginState.OK) {
		    return true;
		}
		return false;
	}

	@Override
	public boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		// Naver login reports through the handler in doLogin, so no activity result is ever
		// claimed here.
		return false;
	}

	/**
	 * Does the HTTP call in doInBackground off the main thread; onPostExecute runs on the main
	 * thread and is the only place the listener is called.
	 */
	private class RequestApiTask extends AsyncTask<Void, Void, String> {
		private Activity activity;
		private LorreRelListener listener;

		public RequestApiTask(Activity activity, LorreRelListener listener) {
			this.activity = activity;
			this.listener = listener;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String url = "https://openapi.naver.com/v1/nid/me";
			// Uses the access token the singleton stored after login; requestApi sends it to the
			// URL and returns the response body.
			String at = mOAuthLoginInstance.getAccessToken(activity);
			return mOAuthLoginInstance.requestApi(activity, at, url);
		}

		@Override
		protected void onPostExecute(String content) {
			try {
		            // A null or malformed response throws JSONException, which reaches the listener
		            // as a 2003 failure.
		            JSONObject object = new JSONObject(content == null ? "" : content);
		            // Success needs both resultcode "00" and message "success"; otherwise the
		            // failure message is "resultcode, message", which is just ", " when both
		            // fields are absent.
		            if(object.optString("resultcode").equals("00") && object.optString("message").equals("success")) {
		            		// The response is read as a string and parsed again; a missing field
		            		// gives "" and then a JSONException, a 2003 failure.
		            		JSONObject res = new JSONObject(object.optString("response"));
		            		// Name and email become "" when absent, and the photo and ID token
		            		// slots are always "".
		            		listener.onSuccess(new LorreRelUserInfo(
		            			res.optString("id")
		            			, res.optString("name")
		            			, ""
		            			, res.optString("email")
		            			, ""));
		            } else {
		            		listener.onFailure(new LorreRelError(2003, object.optString("resultcode") + ", " + object.optString("message")));
		            }
	        	} catch (JSONException e) {
	        		e.printStackTrace();
	        		// Any JSON parse error is passed to the listener as a 2003 failure carrying
	        		// the exception message.
	        		listener.onFailure(new LorreRelError(2003, e.getMessage()));
	        	}
		}
	}
}
