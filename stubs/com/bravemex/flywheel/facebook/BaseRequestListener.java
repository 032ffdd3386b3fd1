/*
 * Stand-in for BaseRequestListener of the old Facebook Android SDK examples (copied into the app's
 * package; no registry serves it). Own code: the failure callbacks only log; onComplete is left
 * to the subclass.
 */
package com.bravemex.flywheel.facebook;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
	public void onIOException(IOException e) {
		Log.e("Facebook", e.getMessage(), e);
	}

	public void onFileNotFoundException(FileNotFoundException e) {
		Log.e("Facebook", e.getMessage(), e);
	}

	public void onMalformedURLException(MalformedURLException e) {
		Log.e("Facebook", e.getMessage(), e);
	}

	public void onFacebookError(FacebookError e) {
		Log.e("Facebook", e.getMessage(), e);
	}
}
