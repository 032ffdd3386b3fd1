package com.bravemex.flywheel.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * Keeps the signed-in Twitter access token in the "twitter_session" preferences.
 */
public class TwitterSession {
	private SharedPreferences pref;

	public TwitterSession(Context context) {
		pref = context.getSharedPreferences("twitter_session", Context.MODE_PRIVATE);
	}

	public void storeAccessToken(AccessToken accessToken) {
		pref.edit().putString("auth_key", accessToken.getToken())
				.putString("auth_secret_key", accessToken.getTokenSecret()).commit();
	}

	public void resetAccessToken() {
		pref.edit().remove("auth_key").remove("auth_secret_key").commit();
	}

	/**
	 * The stored token, or null when nobody is signed in.
	 */
	public AccessToken getAccessToken() {
		String token = pref.getString("auth_key", null);
		String secret = pref.getString("auth_secret_key", null);
		if (token != null && secret != null)
			return new AccessToken(token, secret);
		return null;
	}
}
