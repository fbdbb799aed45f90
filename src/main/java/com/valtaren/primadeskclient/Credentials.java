package com.valtaren.primadeskclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * What the app logs in with: a user name and password, or a Facebook session. Stored in the app's
 * preferences so that the next start logs in by itself.
 */
class Credentials {
	private static final String PREFS_NAME = "credentials";
	private static final String PREF_USER_NAME = "userName";
	private static final String PREF_PASSWORD = "password";
	private static final String PREF_FACEBOOK_TOKEN = "facebookToken";
	private static final String PREF_FACEBOOK_EXPIRES = "facebookExpires";
	private static final String FACEBOOK_APP_ID = "primadeskclient";

	private final String userName;
	private final String password;
	// null for user credentials
	private final Facebook facebook;

	private Credentials(String userName, String password, Facebook facebook) {
		this.userName = userName;
		this.password = password;
		this.facebook = facebook;
	}

	static Credentials makeUserCredentials(String userName, String password) {
		return new Credentials(userName, password, null);
	}

	/**
	 * A Facebook session still to be authorized; its user name and password are empty.
	 */
	static Credentials makeFacebookCredentials() {
		return new Credentials("", "", new Facebook(FACEBOOK_APP_ID));
	}

	static Credentials makeInvalidCredentials() {
		return new Credentials("", "", null);
	}

	/**
	 * The stored Facebook session, else the stored user name and password; with nothing stored
	 * the result is not valid.
	 */
	static Credentials getCredentialsFromPrefs(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String token = prefs.getString(PREF_FACEBOOK_TOKEN, null);
		if (token != null) {
			Credentials cr = makeFacebookCredentials();
			cr.facebook.setAccessToken(token);
			cr.facebook.setAccessExpires(prefs.getLong(PREF_FACEBOOK_EXPIRES, 0));
			return cr;
		}
		return makeUserCredentials(prefs.getString(PREF_USER_NAME, ""), prefs.getString(PREF_PASSWORD, ""));
	}

	/**
	 * Forgets the stored credentials.
	 */
	static void logout(Context context) {
		getPrefs(context).edit().clear().commit();
	}

	/**
	 * Replaces the stored credentials with these.
	 */
	void store(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit().clear();
		if (isFacebook()) {
			editor.putString(PREF_FACEBOOK_TOKEN, facebook.getAccessToken());
			editor.putLong(PREF_FACEBOOK_EXPIRES, facebook.getAccessExpires());
		} else {
			editor.putString(PREF_USER_NAME, userName);
			editor.putString(PREF_PASSWORD, password);
		}
		editor.commit();
	}

	/**
	 * A Facebook session is valid while Facebook says so; user credentials need both a user name
	 * and a password.
	 */
	boolean isValid() {
		if (isFacebook()) {
			return facebook.isSessionValid();
		}
		return !Utils.isEmpty(userName) && !Utils.isEmpty(password);
	}

	boolean isFacebook() {
		return facebook != null;
	}

	Facebook getFacebook() {
		return facebook;
	}

	String getUserName() {
		return userName;
	}

	String getPassword() {
		return password;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
