/*
 * Wraps Google Sign-In as a LorreRel login channel. doInit builds a GoogleSignInClient that asks
 * for an ID token for the web client id. Every other operation except doValidLogin checks first,
 * through isInit, that this client exists. doLogin checks that Play services is available, then
 * either shows a resolution dialog, reports a failure, or starts the sign-in activity. The host
 * activity must pass that activity's result to doActivityResult, which reports to the listener
 * stored by doLogin, while doLocalUser reads the cached account and also records the provider and
 * id in LorreRel.
 */
package io.lorrerel.channel.google.signin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;

import io.lorrerel.channel.LorreRelChannelInterface;
import io.lorrerel.channel.LorreRelChannelListener;
import io.lorrerel.channel.LorreRelChannelType;
import io.lorrerel.channel.LorreRelUserInfo;
import io.lorrerel.common.LorreRel;
import io.lorrerel.common.LorreRelError;
import io.lorrerel.common.LorreRelListener;
import io.lorrerel.common.LorreRelLog;
import io.lorrerel.common.LorreRelSendLog;

public class LorreRelGoogleSignin implements LorreRelChannelInterface {
	/**
	 * Request code handed to the Play services error dialog; doActivityResult claims results with
	 * this code and returns true without doing anything else.
	 */
	private static final int REQCODE_ERRDIALOG = 49750;

	/**
	 * Set by doLogin and used to start the sign-in activity, in both the normal path and the
	 * exception fallback.
	 */
	private int mRequestCode;
	/**
	 * Holds the listener from the most recent doLogin, so a second doLogin before the result
	 * arrives replaces the first caller; both the dialog's cancel callback and doActivityResult
	 * report to it.
	 */
	private LorreRelChannelListener mLoginListener;
	/**
	 * Stays null until doInit succeeds, and isInit treats null as not initialized.
	 */
	private GoogleSignInClient mGoogleSignInClient;
	

	/**
	 * Logs the version resource through the application context, so LorreRel's instance must
	 * already hold a context before this constructor runs.
	 */
	public LorreRelGoogleSignin() {
		Log.i("version", "LorreRelGoogleSignin : " + LorreRel.getInstance().getApplicationContext().getResources().getString(R.string.lorrerel_googlesignin_version));
	}

	/**
	 * When this returns false, callers return at once, so their listener gets no callback; the
	 * toast is the only sign of the failure.
	 */
	private boolean isInit() {
		if(mGoogleSignInClient == null) {
	    	LorreRel.getInstance().safetyToast("LorreRelGoogleSignin failed to initialize. Please check the log.");
			return false;
		}
		return true;
	}

	@Override
	public void doInit(Activity activity) {
		LorreRelLog.d("doInit");

		// The web client id comes from the google-services.json resources; if it is empty no ID
		// token can be requested, so init stops here and the client stays null.
		if(TextUtils.isEmpty(activity.getResources().getString(R.string.default_web_client_id))) {
	    	LorreRel.getInstance().safetyToast("LorreRelGoogleSignin initialization failed. Please apply the google-services.json file to your project.");
			return;
		}

		GoogleSignInOptions gso;
		try {
	        // DEFAULT_SIGN_IN plus requestIdToken makes each signed-in account carry an ID token,
	        // which doLocalUser passes on in LorreRelUserInfo.
	        gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
	                .requestIdToken(activity.getResources().getString(R.string.default_web_client_id))
	                .build();
		} catch(Exception e) {
			LorreRelLog.e("init google singin fail!", e);
	    	LorreRel.getInstance().safetyToast("LorreRelGoogleSignin failed to initialize. Please check the log.");
			return;
		}
	        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
	}

	@Override
	public void doLogin(Activity activity, int requestCode, @NonNull LorreRelChannelListener listener) {
		LorreRelLog.d("doLogin - " + requestCode);
		
		if(!isInit()) return;

		// Both values are stored before the availability check, so the error dialog's cancel
		// callback and doActivityResult can reach the listener.
		mRequestCode = requestCode;
		mLoginListener = listener;

		try {
			GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			int result = googleAPI.isGooglePlayServicesAvailable(activity);
			LorreRelLog.d("isGooglePlayServicesAvailable - " + result);
			if (result != ConnectionResult.SUCCESS) {
				try {
					LorreRelSendLog.custom("googlesignin", "doLogin isGooglePlayServicesAvailable - " + result);
				} catch(Exception e) {
					LorreRelLog.e("doLogin isGooglePlayServicesAvailable", e);
				}
				// A resolvable error shows Google's dialog; its result comes back under
				// REQCODE_ERRDIALOG and is only marked handled, so after a resolution no listener
				// callback fires and login must be started again.
				if (googleAPI.isUserResolvableError(result)) {
					LorreRelLog.d("getErrorDialog");
					Dialog errDialog = googleAPI.getErrorDialog(activity, result, REQCODE_ERRDIALOG,  new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mLoginListener != null) {
								mLoginListener.onCancel();
							}
						}
					});
					errDialog.show();
				} else {
					// An unresolvable status reports CODE_UNKNOWN_ERROR with the numeric status
					// added to the end of the message.
					if (mLoginListener != null) {
						mLoginListener.onFailure(new LorreRelError(LorreRelError.CODE_UNKNOWN_ERROR, "This is a device that can not log in to Google. " + result));
					}
				}
			} else {
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				activity.startActivityForResult(signInIntent, mRequestCode);
			}
		} catch(Exception e) {
			// If the availability check throws, the code falls back to launching the sign-in
			// activity directly.
			LorreRelLog.e("Google Signin something wrong.", e);
			Intent signInIntent = mGoogleSignInClient.getSignInIntent();
			activity.startActivityForResult(signInIntent, mRequestCode);
		}
	}

	@Override
	public void doLocalUser(Activity activity, @NonNull LorreRelListener listener) {
		LorreRelLog.d("doLocalUser");

		if(!isInit()) return;

		if(listener != null) {
	        // Reads the account cached by the Google library, with no network call and no UI.
	        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
	        if(account != null) {
					try {
		        			if(TextUtils.isEmpty(account.getId())) {
		        				LorreRelSendLog.custom("googlesignin", "doLocalUser success - " + account.getId() + ", " + account.getDisplayName() + ", " + account.getEmail());
		        			}
					} catch(Exception e) {
						LorreRelLog.e("doLocalUser success", e);
					}
	        		Uri photo = account.getPhotoUrl();
					LorreRel.getInstance().setSocialProvider(LorreRelChannelType.GOOGLE.name().toLowerCase());
					LorreRel.getInstance().setSocialId(account.getId());
	        		// A null photo URL becomes "" in the user info.
	        		listener.onSuccess(new LorreRelUserInfo(
	        			account.getId()
	        			,account.getDisplayName()
	        			, photo == null ? "" : photo.toString()
	        			, account.getEmail()
	        			, account.getIdToken()));
	        } else {
       			try {
        				LorreRelSendLog.custom("googlesignin", "doLocalUser failure");
       			} catch(Exception e) {
       				LorreRelLog.e("doLocalUser failure", e);
       			}
	        		// Code 2000 means no cached account, for example before any successful login.
	        		listener.onFailure(new LorreRelError(2000, "not logined. Did you call login api?"));
	        }
		}
	}

	@Override
	public void doLogout(Activity activity, LorreRelListener listener) {
		LorreRelLog.d("doLogout");

		if(!isInit()) return;
		
		// signOut returns a Task that is not awaited, so the listener is told success before
		// sign-out may have finished.
		mGoogleSignInClient.signOut();
		if(listener != null) {
			listener.onSuccess("");
		}
	}

	@Override
	public void doUnregister(Activity activity) {
		LorreRelLog.d("doUnregister");

		if(!isInit()) return;

		// Only signs out; no callback is given and access is not revoked.
		mGoogleSignInClient.signOut();
	}

	@Override
	public boolean doValidLogin(Activity activity) {
		LorreRelLog.d("doValidLogin");

		// Does not call isInit, so it answers even before doInit, purely from the cached account.
		return GoogleSignIn.getLastSignedInAccount(activity) != null;
	}

	@Override
	public boolean doActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
		LorreRelLog.e("onActivityResult - requestCode : " + requestCode + ", resultCode : " + resultCode);
		
		// Returning true tells the caller the result was consumed here.
		if (requestCode == REQCODE_ERRDIALOG) {
			return true;
		} else if (requestCode != (LorreRelChannelType.GOOGLE.ordinal() + 39720)) {
			return false;
		}
		
		// Returns true even when not initialized, so the caller still treats the event as handled.
		if(!isInit()) return true;
		
		// On a cancel the intent is not read.
		if(resultCode == Activity.RESULT_CANCELED) {
			if (mLoginListener != null) {
				mLoginListener.onCancel();
			}
		} else {
			try {
				// getResult throws ApiException when sign-in failed; its status code becomes the
				// failure message.
				final GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(intent)
						        .getResult(ApiException.class);
				if (mLoginListener != null) {
		                        if(account != null) {
	    	                			LorreRelLog.v("account id - " + account.getId());
	    	                			LorreRelLog.v("account email - " + account.getEmail());
	    	                			LorreRelLog.v("account idToken - " + (TextUtils.isEmpty(account.getIdToken()) ? "empty" : "present"));
		                        			try {
		                        				if(TextUtils.isEmpty(account.getId())) {
		                        					LorreRelSendLog.custom("googlesignin", "onActivityResult success - " + account.getId() + ", " + account.getDisplayName() + ", " + account.getEmail());
		                        				}
		                        			} catch(Exception e) {
		                        				LorreRelLog.e("onActivityResult success", e);
		                        			}
								// Success carries "" rather than the account; callers fetch the
								// user through doLocalUser.
								mLoginListener.onSuccess("");
				 		} else {
							LorreRelLog.d("account is null");
				                			try {
				                				LorreRelSendLog.custom("googlesignin", "onActivityResult failure - account is null");
				                			} catch(Exception e) {
				                				LorreRelLog.e("onActivityResult failure - account is null", e);
				                			}
				                        mLoginListener.onFailure(new LorreRelError(2003, "account is null"));
				                }
				} else {
					try {
						LorreRelSendLog.custom("googlesignin", "onActivityResult failure - mLoginLister is null");
					} catch(Exception e) {
						LorreRelLog.e("onActivityResult failure - mLoginLister is null", e);
					}
					// With no listener the result is logged and dropped.
					LorreRelLog.d("login successful but did not set mLoginLister. so event was ignored!");
				}
			} catch(ApiException e) {
				try {
					LorreRelSendLog.custom("googlesignin", "onActivityResult failure - Please refer to the GoogleSignInStatusCodes class reference for more information. " + e.getStatusCode());
				} catch(Exception e2) {
					LorreRelLog.e("onActivityResult failure - Please refer to the GoogleSignInStatusCodes class reference for more information.", e2);
				}
				if(mLoginListener != null) {
					// The message is only the status code as text, for example status 7 gives "7".
					mLoginListener.onFailure(new LorreRelError(2003, "" + e.getStatusCode()));
				}
			}
		}

		return true;
	}
}
