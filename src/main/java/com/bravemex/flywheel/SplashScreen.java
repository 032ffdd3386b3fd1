/*
 * Shows a splash image for a key passed in the intent, then closes once the image loader reports
 * it loaded. onCreate reads calledFrom and key from the extras, registers SplashLoaded for
 * SPLASH_LOADED and asks FullImageLoader to display the key. Each such broadcast queues message 1
 * with a 3 s delay; handleMessage then restarts the app through App for the listed callers and
 * finishes. Tapping the image or pressing back restarts and finishes at once.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.FullImageLoader;

/**
 * Splash Class
 */
public class SplashScreen extends Activity {

	private ImageView splashImage = null;		// During app booting splash image will display
	private FullImageLoader objFullImageLoader = null;	// This is FullImage Loader Class
	private String calledFrom = "";				// this will store which tab is calling this class
	private String key = "";				// this will store what is the splash key
	private SplashLoaded objSplashLoaded = null;
	private static final long SPLASHTIME = 3000;
	
	public static final String SPLASH_LOADED = "com.bravemex.splash.loaded";
	
	/**
	 * When this splash is called from Sub Activity then this Handler Will perform operation
	 */
	private Handler splashHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only these caller names restart the app; any other value just finishes.
			if(calledFrom.equals("Search") || calledFrom.equals("NearBy") || calledFrom.equals("Popular") || calledFrom.equals("Favorites") || calledFrom.equals("fav") || calledFrom.equals("welcome"))
				App.getInstance().restart(SplashScreen.this);
			
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.splash);
			
			System.out.println("splash called");
			
			calledFrom = getIntent().getExtras().getString("calledFrom");
			key = getIntent().getExtras().getString("key");
			
			splashImage = (ImageView) findViewById(R.id.splash);
			objFullImageLoader = new FullImageLoader(getApplicationContext(), false, 0);
			objSplashLoaded = new SplashLoaded();
			// Registered before DisplayImage so a broadcast sent as soon as the image is ready is
			// not missed; onDestroy unregisters it.
			registerReceiver(objSplashLoaded, new IntentFilter(SPLASH_LOADED));
			objFullImageLoader.DisplayImage(key, splashImage, "Full");

			splashImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					App.getInstance().restart(SplashScreen.this);
					finish();
				}
			});	

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed()  {
		App.getInstance().restart(SplashScreen.this);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Message 1 is the only code SplashLoaded sends; removing it stops a delayed restart after
		// the activity is gone.
		splashHandler.removeMessages(1);
		unregisterReceiver(objSplashLoaded);
	}
	
	private class SplashLoaded extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The 3 s wait starts when the image has loaded, not when onCreate ran; each broadcast
			// queues one more message.
			splashHandler.sendEmptyMessageDelayed(1, SPLASHTIME);
		}
				
	}
}
