package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for the Facebook Android SDK's Facebook class, the sign-in behind the app's Facebook
 * login. authorize asks the sign-in for its result with startActivityForResult; the answer comes
 * back through authorizeCallback: RESULT_OK with "access_token" and "expires_in" (seconds, 0 for
 * no expiry) completes, RESULT_OK with "error" is a Facebook error, RESULT_CANCELED with data is
 * a dialog error and without data a cancel. Nothing here talks to Facebook: whoever answers the
 * request chooses the token.
 */
public class Facebook {

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";
	public static final String ACTION_AUTHORIZE = "com.facebook.android.AUTHORIZE";

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private int mAuthActivityCode;
	private DialogListener mAuthDialogListener;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		mAuthActivityCode = activityCode;
		mAuthDialogListener = listener;
		// One authorize intent always goes out, unlike the SDK, which first tries the Facebook
		// app's single sign-on and otherwise falls back to a web dialog.
		Intent intent = new Intent(ACTION_AUTHORIZE);
		intent.putExtra("client_id", mAppId);
		intent.putExtra("scope", TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, activityCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != mAuthActivityCode || mAuthDialogListener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK) {
			// Any "error" here becomes a Facebook error, unlike the SDK, which also reads
			// "error_type" and reports "access_denied" as a cancel.
			String error = data.getStringExtra("error");
			if (error != null) {
				mAuthDialogListener.onFacebookError(new FacebookError(error));
				return;
			}
			setAccessToken(data.getStringExtra(TOKEN));
			String expiresIn = data.getStringExtra(EXPIRES);
			if (expiresIn != null) {
				long seconds = Long.parseLong(expiresIn);
				setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
			}
			if (isSessionValid()) {
				mAuthDialogListener.onComplete(data.getExtras());
			} else {
				mAuthDialogListener.onFacebookError(new FacebookError("Failed to receive access token."));
			}
		} else if (data != null) {
			mAuthDialogListener.onError(new DialogError(data.getStringExtra("error")));
		} else {
			mAuthDialogListener.onCancel();
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}
}
