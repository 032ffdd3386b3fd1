/*
 * Stand-in for AsyncFacebookRunner of the old Facebook Android SDK (copied into the app's package;
 * no registry serves it). Own code. No network: a request answers on a background thread as the
 * Graph API would, and the posts made are counted (getPostCount) so they can be seen.
 */
package com.bravemex.flywheel.facebook;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private static int postCount = 0;

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public static synchronized int getPostCount() {
		return postCount;
	}

	private static synchronized int countPost() {
		return ++postCount;
	}

	/**
	 * With a valid session the answer is {"id": "..."} (a POST is counted as a post); without one
	 * it is a Graph error object.
	 */
	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (!fb.isSessionValid()) {
					listener.onComplete("{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}");
				} else if ("POST".equals(httpMethod)) {
					listener.onComplete("{\"id\":\"" + graphPath.replace('/', '_') + "_" + countPost() + "\"}");
				} else {
					listener.onComplete("{\"id\":\"" + graphPath.replace('/', '_') + "\"}");
				}
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onFileNotFoundException(FileNotFoundException e);

		public void onMalformedURLException(MalformedURLException e);

		public void onFacebookError(FacebookError e);
	}
}
