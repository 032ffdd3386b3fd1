/*
 * Stand-in for FlurryAgent of the Flurry analytics SDK, which no registry serves. The app only
 * reports sessions and events to it; with no analytics service here, each call does nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void logEvent(String eventId) {
	}

	public static void onEndSession(Context context) {
	}
}
