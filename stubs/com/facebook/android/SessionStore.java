/*
 * Stand-in for the SessionStore of Facebook's SDK samples, in no served package: the access
 * token and its expiry kept in the app's preferences.
 */
package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionStore {
	private static final String KEY = "facebook-session";

	/** Puts the saved session into facebook; true when it is still valid. */
	public static boolean restore(Facebook facebook, Context context) {
		SharedPreferences saved = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		facebook.setAccessToken(saved.getString("access_token", null));
		facebook.setAccessExpires(saved.getLong("expires_in", 0));
		return facebook.isSessionValid();
	}
}
