/*
 * Runs OAuth sign-in in three steps: authorize fetches a request token on a worker thread,
 * showLoginPage loads the sign-in page in a WebView dialog on the UI thread, and processVerifier
 * trades the verifier for an access token on another worker thread. mRequestToken is the state
 * shared by the first and last steps, so processVerifier works only after a successful authorize.
 * Every outcome passes through report.
 */
package com.bravemex.flywheel.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in by OAuth through twitter4j (its own configuration says where Twitter is). The
 * token is kept by TwitterSession; the listener hears the outcome on the UI thread.
 */
public class TwitterApp {
	/**
	 * Matched by prefix in shouldOverrideUrlLoading, so the redirect is caught there instead of
	 * being loaded.
	 */
	private static final String CALLBACK_URL = "twitterapp://connect";

	private Activity context;
	private Twitter mTwitter;
	private TwitterSession mSession;
	private RequestToken mRequestToken;
	private TwDialogListener mListener;

	public TwitterApp(Activity context, String consumerKey, String secretKey) {
		this.context = context;
		mSession = new TwitterSession(context);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(consumerKey, secretKey);
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public boolean hasAccessToken() {
		return mSession.getAccessToken() != null;
	}

	/**
	 * Signs out: the stored token is dropped.
	 */
	public void resetAccessToken() {
		mSession.resetAccessToken();
	}

	/**
	 * Gets a request token off the UI thread, then shows Twitter's sign-in page; the page's
	 * redirect to CALLBACK_URL carries the verifier that is traded for the access token.
	 */
	public void authorize() {
		new Thread() {
			@Override
			public void run() {
				try {
					// A network call, hence the worker thread; the token stays in the field for
					// processVerifier.
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					final String url = mRequestToken.getAuthenticationURL();
					// The dialog and WebView are built on the UI thread, as Android views must be.
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoginPage(url);
						}
					});
				} catch (TwitterException e) {
					e.printStackTrace();
					report(false, "Error getting request token");
				}
			}
		}.start();
	}

	private void showLoginPage(String url) {
		final Dialog dialog = new Dialog(context);
		final WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL loads normally inside the WebView.
				if (!url.startsWith(CALLBACK_URL))
					return false;
				dialog.setOnCancelListener(null);
				dialog.dismiss();
				// A callback without oauth_verifier is reported as a denial rather than traded.
				String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				if (verifier == null)
					report(false, "Authorization denied");
				else
					processVerifier(verifier);
				return true;
			}
		});
		// Cancelling the dialog, e.g. with the back key, reports cancellation to the listener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				report(false, "Authorization cancelled");
			}
		});
		dialog.setContentView(webView);
		dialog.show();
		webView.loadUrl(url);
	}

	private void processVerifier(final String verifier) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Stored before report, so hasAccessToken is already true when the listener
					// hears of success.
					AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
					mSession.storeAccessToken(accessToken);
					report(true, accessToken.getScreenName());
				} catch (TwitterException e) {
					e.printStackTrace();
					report(false, "Error getting access token");
				}
			}
		}.start();
	}

	private void report(final boolean ok, final String value) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Read when the Runnable runs, so the listener present at that moment is the one
				// that hears.
				if (mListener == null)
					return;
				if (ok)
					mListener.onComplete(value);
				else
					mListener.onError(value);
			}
		});
	}

	public interface TwDialogListener {
		public void onComplete(String value);

		public void onError(String value);
	}
}
