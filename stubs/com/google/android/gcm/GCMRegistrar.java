/*
 * Stand-in for GCMRegistrar of Google's old GCM client library (gcm.jar), which no registry
 * serves. Own code, written from the app's calls. There is no push server: register() makes the
 * registration id here and hands it to the app's GCMIntentService in a registration intent, as
 * the push service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "com.google.android.gcm";

	private GCMRegistrar() {
	}

	/**
	 * Every device can take pushes from this stand-in.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * Throws IllegalStateException when the app has no receiver for push registrations.
	 */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
			throw new IllegalStateException("No receiver for action " + ACTION_REGISTRATION);
	}

	/**
	 * The stored registration id, or "" when the app is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	/**
	 * Makes a new registration id and starts the app's GCMIntentService with it.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", ""));
		startService(context, intent);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	/**
	 * Hands a push intent to the app's GCMIntentService (named <package>.GCMIntentService).
	 */
	static void startService(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
