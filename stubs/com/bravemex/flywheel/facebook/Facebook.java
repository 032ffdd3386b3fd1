/*
 * Stand-in for the Facebook class of the old Facebook Android SDK, which the app carried as a copy
 * in its own package and which no registry serves. Own code, members as the app calls them. No
 * network: authorize() makes up an access token and hands it to the listener at once.
 */
package com.bravemex.flywheel.facebook;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
	/**
	 * Lifetime of a made-up token: 60 days, in seconds.
	 */
	private static final long EXPIRES_IN = 60L * 24 * 60 * 60;

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/**
	 * Expiry in epoch milliseconds; 0 means the token never expires.
	 */
	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Signs in at once: sets a new token for appId and tells listener.onComplete with a Bundle of
	 * "access_token" and "expires_in" (seconds, as text).
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", appId + "|" + UUID.randomUUID());
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		setAccessToken(values.getString("access_token"));
		setAccessExpires(System.currentTimeMillis() + EXPIRES_IN * 1000);
		listener.onComplete(values);
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
