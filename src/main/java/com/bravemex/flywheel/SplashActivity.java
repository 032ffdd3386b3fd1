/*
 * Shows a splash screen that fetches a remote media list, displays its first image, and after a
 * fixed delay opens FeedVenueActivity. onCreate sets up the shared Universal Image Loader with a
 * disc cache, stores screen-size constants on MyApplication, creates a storage folder and marks
 * the app as open in preferences. It then starts a background request whose image is posted back
 * to the UI thread. A single delayed STOP_SPLASH message on splashHandler drives the exit: tapping
 * the image fires it at once, tapping the link cancels it while the terms page opens, and onResume
 * re-arms it with no delay when none is pending.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before the splash advances by itself; 3000 ms is three seconds.
	 */
	private final int SPLASH_TIME = 3000;
	/**
	 * The only message code splashHandler acts on; scheduling, cancelling and checking all use it,
	 * so at most this one kind of pending exit is managed.
	 */
	private final int STOP_SPLASH = 0x0001;

	ImageView iv;
	TextView tv;

	/**
	 * These are assigned on the worker thread in onCreate, not on the UI thread.
	 */
	JSONObject jo;
	JSONArray jarry;
	JSONObject error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_splash);

		iv = (ImageView) findViewById(R.id.splashimg);
		tv = (TextView) findViewById(R.id.linktv);

		// UIL
		File cacheDir = StorageUtils.getCacheDirectory(this);
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
				.discCache(new UnlimitedDiscCache(cacheDir)).build();
		// Must run before any displayImage call, including the one the worker thread posts back
		// below.
		ImageLoader.getInstance().init(config);

		// These three run synchronously on the UI thread before the network thread starts, so the
		// constants and preference are set before the splash can advance.
		initializeDeviceDependentConstants();
		createFolder();
		appIsOpenFlagSetting();

		// The platform allows no network on the UI thread: the request runs on its own thread,
		// and only the image is handed back to the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet("http://api.appvendor.example/customapp/name/flywheel");
					HttpResponse response = httpclient.execute(httpget);
					String data = EntityUtils.toString(response.getEntity());

					jo = new JSONObject(data);
					// Only the first list entry is used: its keyname is appended to the media host
					// to form the image URL. An empty list makes getJSONObject(0) throw, and the
					// catch below logs it, leaving the splash without an image.
					if (jo.getJSONArray("mediaList") != null) {
						jarry = jo.getJSONArray("mediaList");
						final String keyname = "http://media.appvendor.example/" + jarry.getJSONObject(0).getString("keyname");
						// displayImage touches the ImageView, so it is posted to the UI thread;
						// keyname is final so this inner Runnable can capture it.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ImageLoader.getInstance().displayImage(keyname, iv);
							}
						});
					}

				} catch (Exception e) {
					// Network and parse failures are only logged; the delayed exit is independent
					// of this thread, so the splash advances with or without an image.
					e.printStackTrace();
				}
			}
		}).start();

		// Arms the automatic exit; handleMessage runs on the main thread after SPLASH_TIME ms.
		splashHandler.sendEmptyMessageDelayed(STOP_SPLASH, SPLASH_TIME);

		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels the pending exit so the splash does not navigate away while the terms
				// page is open; on return, onResume finds no message and fires one with zero
				// delay.
				splashHandler.removeMessages(STOP_SPLASH);
				Intent iLink = new Intent(SplashActivity.this, WebViewActivity.class);
				iLink.putExtra("keyname", "http://www.appvendor.example/terms-of-use.html");
				// donate false makes WebViewActivity take its title from the loaded page; cid 0
				// only matters when donate is true.
				iLink.putExtra("donate", false);
				iLink.putExtra("cid", 0);
				startActivity(iLink);

			}
		});

		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Removing first means the following check always passes, so a tap replaces any
				// pending 3 s exit with an immediate one.
				splashHandler.removeMessages(STOP_SPLASH);
				if (!splashHandler.hasMessages(STOP_SPLASH))
					splashHandler.sendEmptyMessageDelayed(STOP_SPLASH, 0);
			}
		});
	};

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, when the 3 s message is already queued, so
		// nothing is added then; it only fires at once after the link click has cancelled the
		// timer.
		if (!splashHandler.hasMessages(STOP_SPLASH))
			splashHandler.sendEmptyMessageDelayed(STOP_SPLASH, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending exit so it cannot start FeedVenueActivity after this activity is
		// destroyed.
		splashHandler.removeMessages(STOP_SPLASH);
	}

	private void appIsOpenFlagSetting() {
		// Writes appIsOpen = true to a private preferences file; commit writes synchronously
		// before onCreate continues.
		SharedPreferences settings = getSharedPreferences("bravemex.preffnames.user", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("appIsOpen", true);
		editor.commit();
	}

	/**
	 * Created as a field initializer while the activity is built on the main thread, so its
	 * messages are handled on the main looper.
	 */
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case STOP_SPLASH:

				Intent intent = new Intent(SplashActivity.this, FeedVenueActivity.class);
				// CLEAR_TOP removes any activities above an existing FeedVenueActivity in the
				// task, and finish drops the splash from the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();

				break;
			}
		}

	};

	private void createFolder() {
		try {
			File file = null;
			// The folder is only made when external storage is mounted; otherwise file stays null
			// and nothing is created.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				file = new File(Environment.getExternalStorageDirectory(), ".BraveMex");
			}
			if (file != null && !file.exists())
				file.mkdirs();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initializeDeviceDependentConstants() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int height = windowManager.getDefaultDisplay().getHeight();
		windowManager.getDefaultDisplay().getWidth();
		DisplayMetrics dMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dMetrics);

		// Sizes are chosen by exact height in pixels: 320, 480 and 800 pick fixed sets and
		// anything above 800 the largest; other heights such as 600 or 720 leave the MyApplication
		// values untouched. Only the largest set also changes PHOTO_PER_PAGE, to 12.
		if (height == 320) {
			MyApplication.POPUP_HEIGHT = 200;
			MyApplication.PROFILE_OPTION_MENU_HEIGHT = 250;
			MyApplication.CHANNEL_MARGIN = 3;

			MyApplication.MEMBER_POPUP_HEIGHT = 110;
			MyApplication.PHOTO_SIZE = 80;
		} else if (height == 480) {
			MyApplication.POPUP_HEIGHT = 250;
			MyApplication.PROFILE_OPTION_MENU_HEIGHT = 350;
			MyApplication.CHANNEL_MARGIN = 5;

			MyApplication.MEMBER_POPUP_HEIGHT = 140;
			MyApplication.PHOTO_SIZE = 120;
		} else if (height == 800) {
			MyApplication.POPUP_HEIGHT = 400;
			MyApplication.PROFILE_OPTION_MENU_HEIGHT = 480;
			MyApplication.CHANNEL_MARGIN = 7;

			MyApplication.MEMBER_POPUP_HEIGHT = 170;
			MyApplication.PHOTO_SIZE = 160;
		} else if (height > 800) {
			MyApplication.POPUP_HEIGHT = 500;
			MyApplication.PROFILE_OPTION_MENU_HEIGHT = 580;
			MyApplication.CHANNEL_MARGIN = 9;

			MyApplication.MEMBER_POPUP_HEIGHT = 200;
			MyApplication.PHOTO_PER_PAGE = 12;
			MyApplication.PHOTO_SIZE = 200;

		}

	}
}
