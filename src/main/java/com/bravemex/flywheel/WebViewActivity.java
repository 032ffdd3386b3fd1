package com.bravemex.flywheel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravemex.flywheel.util.App;

public class WebViewActivity extends Activity {
	private WebView webView;
	private ImageView close;
	private ProgressDialog progressBar;
	Button backButton, reloadButton;
	Button forwardButton;
	private String url;
	TextView titleView;
	RelativeLayout footer;
	private boolean donate;
	int cid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.urlwebview);

		webView = (WebView) findViewById(R.id.webView1);
		close = (ImageView) findViewById(R.id.close);
		backButton = (Button) findViewById(R.id.idButBack);
		reloadButton = (Button) findViewById(R.id.idButReload);
		forwardButton = (Button) findViewById(R.id.idButFwd);
		footer = (RelativeLayout) findViewById(R.id.footer);
		titleView = (TextView) findViewById(R.id.textView1);

		// Initial button state; it holds until the first onPageFinished recomputes it.
		backButton.setEnabled(false);
		forwardButton.setEnabled(true);

		progressBar = new ProgressDialog(this);
		progressBar.setCancelable(true);
		progressBar.setMessage("Loading Page...");

		// Alpha 185 of 255 leaves the footer about 73% opaque.
		footer.getBackground().setAlpha(185);

		Intent intent = getIntent();
		url = intent.getStringExtra("keyname");
		System.out.println("url: " + url);
		donate = intent.getBooleanExtra("donate", false);
		cid = intent.getIntExtra("cid", 0);
		// cid + "" turns the int into the string key the recipient lookup takes.
		if (donate)
			titleView.setText(App.getInstance().getDonateRecipient(cid + ""));

		if (url.contains("HTTP://")) {
			url = url.replace("HTTP://", "http://");
		}

		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}

		try {
            
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.setWebViewClient(new MyWebViewClient());
            webView.loadUrl(url);
            
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				webView.goBack();
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				webView.reload();
			}
		});

		forwardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
	
					webView.goForward();
			}
		});

	}

	@Override
	protected void onStart() {
		try {
			super.onStart();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// finish only schedules the close, so the loadUrl below still runs for this URL
				// before the activity ends.
				if (url.contains("&status=success")) {
					setResult(Activity.RESULT_OK);
					finish();
				}
				view.loadUrl(url);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returning true tells the WebView the client took over; the explicit loadUrl above
			// keeps the link in this view.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (!donate)
				titleView.setText(view.getTitle());
			webView.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

			// The four checks run in order and later matches overwrite earlier ones. With both
			// directions possible, the first two checks set opposite states and the third enables
			// both; with only back possible, back is on and forward off; with neither, both are
			// off.
			if (webView.canGoBack()) {
				backButton.setEnabled(true);
				forwardButton.setEnabled(false);
				forwardButton.setBackgroundResource(R.drawable.foreward_disable);
				backButton.setBackgroundResource(R.drawable.backword);
			}
			if (webView.canGoForward()) {
				backButton.setEnabled(false);
				forwardButton.setEnabled(true);
				forwardButton.setBackgroundResource(R.drawable.foreward);
				backButton.setBackgroundResource(R.drawable.backword_disable);
			}
			if (webView.canGoBack() && webView.canGoForward()) {
				backButton.setEnabled(true);
				forwardButton.setEnabled(true);
				forwardButton.setBackgroundResource(R.drawable.foreward);
				backButton.setBackgroundResource(R.drawable.backword);
			}
			if (!webView.canGoBack() && !webView.canGoForward()) {
				backButton.setEnabled(false);
				forwardButton.setEnabled(false);
				forwardButton.setBackgroundResource(R.drawable.foreward_disable);
				backButton.setBackgroundResource(R.drawable.backword_disable);
			}
		}
	}

}
