/*
 * Runs the welcome screen: when a network is up, it fetches server defaults, sets size constants
 * from the screen height, starts background loads of venue, channel and notification data into
 * static MyApplication fields, and gets a location, from the last known fix or the first update.
 * The location callback fills a list of at most ten nearby venues, registers for push messages and
 * acts on user extras in the launching intent. Tapping a venue may first route through a password
 * screen, whose result returns through onActivityResult to goToHome. The shared dialog field is
 * opened by locationClick or showAlertProgress and closed by the location callback or
 * closeAlertProgress.
 */
package com.bravemex.flywheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.AppPrefrences;
import com.bravemex.flywheel.util.FileCache;
import com.bravemex.flywheel.util.ImageFileManipulation;
import com.bravemex.flywheel.util.ImageLoader;
import com.bravemex.flywheel.util.Logger;
import com.bravemex.flywheel.util.UpdatedProfileImageLoader;
import com.bravemex.flywheel.util.Utils;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * Progress dialog shared by the location lookup and the venue refresh; whichever opened it
	 * last is the one that gets dismissed.
	 */
	ProgressDialog dialog;
	
	/**
	 * Request code for LoginActivity; onActivityResult reloads the profile and nickname when it
	 * returns RESULT_OK.
	 */
	private static final int LOGIN_CODE = 2;
	/**
	 * Request code for ProtectedVenueVerification; RESULT_OK continues into goToHome with
	 * selectedVenue.
	 */
	public static final int PASSWORD_REQUEST_CODE = 1;
	
	private TextView nickname = null;
	private TextView somewhere = null;
	private ListView venueListView = null;
	/**
	 * Holds at most ten venues, copied from the server result by the location callback or
	 * VenueUpdateTask, and read by VenueAdapter by position.
	 */
	private List<Venue> venueList = null;
	
	private ImageLoader objImageLoader = null;
	/**
	 * Set by onItemClick from the row tag and read by goToHome, including after the password
	 * screen returns.
	 */
	private Venue selectedVenue = null;
	
	/**
	 * User preference file; also holds the one-time isFirst flag checked before delet_Token.
	 */
	SharedPreferences pref;
	
	private void createFolder()
	{
		// Stays null when external storage is not mounted; the exists() call below then throws and
		// the catch swallows it, so no folder is made.
		File cacheDir = null;
		try
		{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				cacheDir=new File(Environment.getExternalStorageDirectory(), ".BraveMex");
			}
			if(!cacheDir.exists())
			{
				cacheDir.mkdirs();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try 
		{
			// The App singleton keeps this activity as its context; dialogs built later from
			// getAppContext() depend on this.
			App.getInstance().setAppContext(this);
			pref = getSharedPreferences("bravemex.preffnames.user", Context.MODE_PRIVATE);
			// Runs on its own thread, so the image and refresh constants it sets may arrive after
			// the calls below have read the old values.
			getAppDefaults(); 
			objImageLoader = new ImageLoader(getApplicationContext());
			// Must run before any screen that reads the popup and photo sizes from MyApplication.
			initializeDeviceDependentConstants();
			createFolder();	 
			
			SharedPreferences settings = getSharedPreferences("bravemex.preffnames.user", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Marks the app as open; onBackPressed sets this back to false on a confirmed exit.
			editor.putBoolean("appIsOpen", true);
			editor.commit();
			
			// With no connection only the error layout is shown, so nickname, venueListView and
			// locationManager stay null for the rest of the lifecycle.
			if(isNetworkOn())
			{
				setContentView(R.layout.new_welcome_2); 
				nickname = (TextView) findViewById(R.id.nick);
				somewhere = (TextView) findViewById(R.id.select);
				
				somewhere.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// startActivity is called from a plain background thread rather than from
						// the click handler itself.
						new Thread() 
						{
		                    public void run() 
		                    {
		                    	Intent goSomewhere = new Intent(WelcomeActivity.this, SwitchVenueActivity.class);
								startActivity(goSomewhere);
		                    }
						}.start();						
					}
				});
				
				venueListView = (ListView) findViewById(R.id.venueList);
				
				locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
				boolean gps_enabled = false;
				try 
				{
					// This local flag only decides whether to look up the location or show the
					// settings prompt; the fields of the same name used by the listeners are set
					// inside MyLocation.getLocation.
					gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					App.getInstance().initProfile();
					// Each of these starts its own thread and returns at once; the static fields
					// they fill are written whenever each request finishes, and nothing here waits
					// for them.
					getFavoriteVenues();
					getRecentVenues();
					getNearbyVenues();
					getPopularVenues();
					getMyOwnChannels();
					getSubscribedChannels();
					getNotificationHistory();
					// isFirst defaults to false, so the token deletion runs until delet_Token has
					// stored true once.
					if(!pref.getBoolean("isFirst", false)){
						delet_Token();
					}
				}
				catch(Exception ex) 
				{
					ex.printStackTrace();
				}
				
				// The location path opens a progress dialog, and the settings path asks the user
				// to turn location on.
				if(gps_enabled)
					locationClick();
				else
					showLocationAlert();
			}
			else
			{
				try 
				{
					setContentView(R.layout.error);
				}
				catch (Exception ex) 
				{
					ex.printStackTrace();
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Choosing Allow opens the system location settings and finishes this activity, so the user
	 * comes back to a fresh start; Don't Allow only closes the prompt and leaves the list empty.
	 */
	private void showLocationAlert(){
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Location Services are turned off. Please turn them on in order to use BraveMex.")
					.setCancelable(false).setPositiveButton("Allow", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Intent callGPSSettingIntent = new Intent(
									android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(callGPSSettingIntent, 0);
							finish();
						}
					}).setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = builder.create();
			alert.setCancelable(true);
			alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog shown here is dismissed by locationResult on the UI thread, which may happen
	 * synchronously when a last known location is already available.
	 */
	private void locationClick() 
	{
		dialog = ProgressDialog.show(this, "Getting current Location", "Please wait...");
		myLocation.getLocation(this, locationResult);
	}

	/**
	 * Text size in scaled units is one eighteenth of the screen width divided by the font scale
	 * density; a 720 pixel wide screen with scaledDensity 2.0 gives 720 / 18 / 2 = 20. The width
	 * and the density come from two different DisplayMetrics sources.
	 */
	public static int getFontSize(Activity activity) {
		DisplayMetrics dMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		return (int) ((float) displayMetrics.widthPixels / 18 / dMetrics.scaledDensity); 
	}

	LocationManager locationManager;
 	MyLocation myLocation = new MyLocation();
 	/**
 	 * Receives fixes from MyLocation, the two listeners and GetLastLocation, and always hops to
 	 * the UI thread because the listener and timer threads cannot touch views.
 	 */
 	public LocationResult locationResult = new LocationResult() {
		public void gotLocation(final Location location) {
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.dismiss();
					if (location != null) {
						// App stores longitude first; VenueUpdateTask later treats an exact 0.00
						// latitude or longitude as having no location.
						App.getInstance().setLocation(location.getLongitude(), location.getLatitude());
						if(App.getInstance().getProfile() == null)
							App.getInstance().initProfile();
						// Venues are fetched on the UI thread inside this callback; an empty or
						// null result leaves the list untouched and skips push registration.
						Vector<Venue> venueVec = App.getInstance().getWelcomeVenues(App.getInstance().getProfile().getUserId());
						if (venueVec != null && !venueVec.isEmpty()) {
							registrationGCM();
							int length = venueVec.size();
							if (length > 0) {
								venueList = new ArrayList<Venue>();
								// The first venue's id is stored as geoId, so the nearest returned
								// venue becomes the saved location id; onBackPressed resets it to
								// 0.
								saveGEOLocationId(venueVec.elementAt(0).getVenueId());
								// Copies at most ten entries; with 25 venues returned, indices 0
								// to 9 are taken and the loop stops when indx reaches 10.
								for (int indx = 0; indx < length && indx != 10; indx++) 
									venueList.add(venueVec.elementAt(indx));
								
								nickname.setTextSize(getFontSize(WelcomeActivity.this));
								
								String name = null;
								// Names longer than eight characters are cut to eight and followed
								// by five dots, so "Alexander99" becomes "Alexande....."; shorter
								// names are shown as they are.
								if (App.getInstance().getProfile().getUserName().length() > 8) 
									name = App.getInstance().getProfile().getUserName().substring(0, 8) + ".....";
								if (name == null)
									name = App.getInstance().getProfile().getUserName();
								nickname.setText(name);
								venueListView.setAdapter(new VenueAdapter(WelcomeActivity.this, R.layout.ws_row, venueList));
								venueListView.setOnItemClickListener(WelcomeActivity.this);
							}
						
							try
							{
								// autoUser defaults to true and userId to -1, so an intent without
								// these extras changes nothing below.
								boolean autoUser = getIntent().getBooleanExtra("autoUser", true);
								int userId = getIntent().getIntExtra("userId", -1);
								String userNickname = getIntent().getStringExtra("nickname");
								if(userId != -1)
								{
									// Both sides are named users: login is asked for only when the
									// incoming id differs from the current profile's id.
									if(!autoUser && !App.getInstance().getProfile().isAuto())
									{
										if(userId != App.getInstance().getProfile().getUserId())
										{
											Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
											intent.putExtra("nickname", userNickname);
											startActivityForResult(intent, LOGIN_CODE);
										}
									}
									else if(!autoUser && App.getInstance().getProfile().isAuto())
									{
										Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
										intent.putExtra("nickname", userNickname);
										startActivityForResult(intent, LOGIN_CODE);
									}
									else if(autoUser && !App.getInstance().getProfile().isAuto())
									{
										AlertDialog.Builder dialog = new AlertDialog.Builder(App.getInstance().getAppContext());
										dialog.setTitle("Alert!");
										dialog.setMessage("Just log out the current user to see notification.");
										dialog.setPositiveButton("Logout", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												App.getInstance().resetProfile();
												App.getInstance().setProfile(null);
												App.getInstance().getProfile().setAuto(true);
												nickname.setTextSize(WelcomeActivity.getFontSize(WelcomeActivity.this));
												String name = null;
												if (App.getInstance().getProfile().getUserName().length() > 8) 
													name = App.getInstance().getProfile().getUserName().substring(0, 8) + ".....";
												if (name == null)
													name = App.getInstance().getProfile().getUserName();
												nickname.setText(name);
											}
										});
										dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {}
										});
										dialog.show();
									}
								}
							}catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					else 
					{
						showLocationAlert();
					}
				}
			});
		}
	};
 	
	/**
	 * Keeps two comma-joined preference lists whose entries pair by index, user ids in regUserIds
	 * and device tokens in regDeviceTokens. With no registration id yet it only starts GCM
	 * registration. Otherwise the server call runs when the user is missing from the id list or
	 * its position differs from the token's position, and only if that call succeeds is the pair
	 * moved to the end. Example: ids "5,9", tokens "a,b", user 9 with token c gives positions 1
	 * and -1, so after success the lists become "5,9" and "a,c".
	 */
	private void registrationGCM() {
		try {
			
			new Thread() {
				public void run() {
					 
					SharedPreferences settings = getSharedPreferences("bravemex.preffnames.user", Context.MODE_PRIVATE);
					String regUserIds = settings.getString("regUserIds", "");
					String regDeviceTokens = settings.getString("regDeviceTokens", "");
					
					List<String> listIds = new ArrayList<String>();
					List<String> listTokens = new ArrayList<String>();
					
					// Splitting an empty string yields one empty element, so the lists stay empty
					// when nothing has been stored yet.
					if(!regUserIds.equals("")){
						listIds = new ArrayList<String>(Arrays.asList(regUserIds.split(",")));
						listTokens = new ArrayList<String>(Arrays.asList(regDeviceTokens.split(",")));
					}
					
					// These checks throw when the device or manifest lacks GCM support; the
					// exception ends this thread, since the outer catch only covers starting it.
					GCMRegistrar.checkDevice(App.getInstance().getAppContext());
					GCMRegistrar.checkManifest(App.getInstance().getAppContext());
				    
					String regId = GCMRegistrar.getRegistrationId(App.getInstance().getAppContext());

					if (regId.equals("")) 
						GCMRegistrar.register(App.getInstance().getAppContext(),
								"YOUR_GCM_SENDER_ID");
						else
						{
							if((listIds.indexOf(App.getInstance().getProfile().getUserId() + "") != listTokens.indexOf(regId) || 
									listIds.indexOf(App.getInstance().getProfile().getUserId() + "") == -1) &&
									App.getInstance().registerUserForPushNotification(App.getInstance().getProfile().getUserId(), regId))
							{
							    // Removing by the user's index from both lists keeps ids and
							    // tokens aligned before the new pair is appended.
							    if(listIds.contains(App.getInstance().getProfile().getUserId() + "")){
							    	int index = listIds.indexOf(App.getInstance().getProfile().getUserId() + "");
							    	listIds.remove(index);
							    	listTokens.remove(index);
							    }
							    
								listIds.add(App.getInstance().getProfile().getUserId() + "");
								listTokens.add(regId);
								
								String gcmIds = Utils.join(listIds, ",");
								String gcmTokens = Utils.join(listTokens, ",");
								
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("regUserIds", gcmIds);
								editor.putString("regDeviceTokens", gcmTokens);
								editor.commit();
								
							}
						}
	            }
			}.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }
	 
	/**
	 * Asks the server to delete the push token stored for the current user and this device's
	 * ANDROID_ID, then sets isFirst so onCreate does not run it again. isFirst is set even when
	 * there is no profile and no request is made.
	 */
	private void delet_Token(){
		new Thread(new Runnable()
		{
			public void run()
			{
				if(App.getInstance().getProfile() != null){
					App.getInstance().deleteToken(App.getInstance().getProfile().getUserId(), 
					Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
				}
				SharedPreferences.Editor edit=pref.edit();
				edit.putBoolean("isFirst", true);
				edit.commit();
			}
		}).start();
	}
	 
	 private void getFavoriteVenues() 
	 {
		new Thread(new Runnable()
		{
			public void run() 
			{
				if(App.getInstance().getProfile() != null)
				{
					MyApplication.favoriteVenues = App.getInstance().getFavorites();	
				}	
			}
		}).start();
	}
	
	private void getRecentVenues()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				if(App.getInstance().getProfile() != null)
				{
					MyApplication.recentVenues = App.getInstance().getRecentVenue(App.getInstance().getProfile().getUserId());	
				}	
			}
		}).start();
	}
	 
	private void getNearbyVenues()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// Runs without a profile check, unlike the user-specific loads around it.
				MyApplication.nearbyVenue = App.getInstance().getVanues(true, 10, 20);
			}
		}).start();		
	}
	
	private void getPopularVenues()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				MyApplication.popularVenue = App.getInstance().getPopular();
			}
		}).start();
	}
	
	private void getMyOwnChannels()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				if(App.getInstance().getProfile() != null)
				{
					MyApplication.myOwnChannels = App.getInstance().getMyOwnChannels(App.getInstance().getProfile().getUserId());
					// The return value is not kept here.
					App.getInstance().getTotalFollowChannelNewMessageCounts(App.getInstance().getProfile().getUserId());
				}
			}
		}).start();
	}
	
	private void getSubscribedChannels()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				if(App.getInstance().getProfile() != null)
					MyApplication.subscribedChannels = App.getInstance().getSubscribedChannels(App.getInstance().getProfile().getUserId());
			}
		}).start();
	}
	
	private void getNotificationHistory()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				if(App.getInstance().getProfile() != null)
					MyApplication.notificationHistory = App.getInstance().getNotificationHistory(App.getInstance().getProfile().getUserId(), 0L);
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == LOGIN_CODE)
		{
			if(resultCode == RESULT_OK)
			{	
				// Only the login result refreshes the displayed name; a cancelled login leaves the
				// old name in place.
				nickname.setTextSize(getFontSize(this));
				
				App.getInstance().initProfile();
				
				String name = null;
				if (App.getInstance().getProfile().getUserName().length() > 8) 
					name = App.getInstance().getProfile().getUserName().substring(0, 8) + ".....";
				if (name == null)
					name = App.getInstance().getProfile().getUserName();
				nickname.setText(name);
			}
		}
		else if(requestCode == PASSWORD_REQUEST_CODE)
		{
			if(resultCode == RESULT_OK)
				goToHome();
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Both listeners are removed even if only one was registered; removing an unregistered
		// listener has no effect in LocationManager.
		if(locationManager != null)
		{
			if(locationListenerNetwork != null)
				locationManager.removeUpdates(locationListenerNetwork);
			if(locationListenerGps != null)
				locationManager.removeUpdates(locationListenerGps);
		}
	}

	/**
	 * Publishes the chosen venue in App.savedVenue and moves it to the front of the local recent
	 * list, removing an equal entry first so it is not listed twice. A venue with splash media
	 * opens SplashScreen with its key; otherwise the home screen opens directly.
	 */
	private void goToHome() 
	{
		App.getInstance().savedVenue = selectedVenue;
		App.getInstance().initProfile();
		if(MyApplication.recentVenues.contains(App.getInstance().savedVenue))
			MyApplication.recentVenues.remove(App.getInstance().savedVenue);
		MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
		if (App.getInstance().savedVenue.getSplashMedia() != null) 
		{
			Intent splash = new Intent(this, SplashScreen.class);
			splash.putExtra("calledFrom", "welcome");
			splash.putExtra("key", App.getInstance().savedVenue.getSplashMedia().getKeyname());
			startActivity(splash);
		}
		else 
		{
			Intent intentHome = new Intent(this, NewHomeActivity.class);
			startActivity(intentHome);
		}
		// The server update runs after the next screen has been started and repeats the move to
		// the front once the server confirms.
		setRecentVenue();
	}

	private void setRecentVenue()
	{
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// Only a successful setCurrentVenue reorders the recent list again; on failure the
				// earlier local move still stands.
				if(App.getInstance().setCurrentVenue(App.getInstance().getProfile().getUserId(), App.getInstance().savedVenue.getVenueId()))
				{
					if(MyApplication.recentVenues.contains(App.getInstance().savedVenue))
						MyApplication.recentVenues.remove(App.getInstance().savedVenue);
					MyApplication.recentVenues.add(0, App.getInstance().savedVenue);
				}
			}
		}).start();
	}

	/**
	 * Fires when a fresh GPS fix arrives: it stops its own updates when GPS is flagged on,
	 * otherwise the network listener's, then hands the fix to locationResult.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
 			if(gps_enabled)
				locationManager.removeUpdates(this);
			else if(network_enabled)
				locationManager.removeUpdates(locationListenerNetwork);	
			
			locationResult.gotLocation(location);
 		}
		
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	/**
	 * Mirror of the GPS listener for network fixes, with the two flags checked in the opposite
	 * order.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {

		public void onLocationChanged(Location location) {
			if(network_enabled)
				locationManager.removeUpdates(this);
			else if(gps_enabled)
				locationManager.removeUpdates(locationListenerGps);
			
			locationResult.gotLocation(location);
		}
		
		public void onProviderDisabled(String provider) {}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	/**
	 * Stops the active listener and falls back to the last known fix of one provider, GPS first;
	 * null is delivered when none exists, which makes the callback show the location prompt.
	 */
	class GetLastLocation extends TimerTask {
		public void run() {
			if(gps_enabled)
				locationManager.removeUpdates(locationListenerGps);
			else if(network_enabled)
				locationManager.removeUpdates(locationListenerNetwork);

			Location net_loc = null;
			Location gps_loc = null;
			
			if(gps_enabled)
				gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			else if (network_enabled)
				net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			// When both fixes exist the newer one by getTime wins, and ties go to the network fix.
			if (gps_loc != null && net_loc != null) {
				if(gps_loc.getTime() > net_loc.getTime()) 
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
				return;
			}

			if (gps_loc != null) {
				locationResult.gotLocation(gps_loc);
				return;
			}
			
			if (net_loc != null) {
				locationResult.gotLocation(net_loc);
				return;
			}
			
			locationResult.gotLocation(null);
		}
	}

 	/**
 	 * Callback type used by MyLocation and the listeners to deliver a fix, or null when none was
 	 * found.
 	 */
 	public abstract static class LocationResult {
		public abstract void gotLocation(Location location);
 	}
 	
	/**
	 * Provider flags written by MyLocation.getLocation and read by the listeners and
	 * GetLastLocation to decide which updates to remove.
	 */
	boolean gps_enabled = false;
	boolean network_enabled = false;
 	boolean currentLocFlag = false;
 	boolean isTapped = false;
 	 
	public class MyLocation {
		LocationResult locationResult; 

		/**
		 * Returns false without calling back when neither provider is enabled. Otherwise a cached
		 * fix is delivered at once, the newer of the two when both exist; with no cached fix it
		 * registers a listener with zero minimum time and distance, GPS in preference to network,
		 * and returns true before any fix arrives.
		 */
		public boolean getLocation(Context context, LocationResult result) 
		{
			locationResult = result;
			if (locationManager == null)
				locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);

			// A provider check that throws leaves its flag at the previous value, which is false
			// on the first call.
			try {
				gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) { }
			
			try {
				network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) { }

			// don't start listeners if no provider is enabled
			if (!gps_enabled && !network_enabled)
				return false;
			else {
				Location net_loc = null;
				Location gps_loc = null;
				if (gps_enabled)
					gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (network_enabled)
					net_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (gps_loc != null && net_loc != null) {
					if(gps_loc.getTime() > net_loc.getTime()) 
						locationResult.gotLocation(gps_loc);
					else
						locationResult.gotLocation(net_loc);
					return true;
				}
				
				if (gps_loc != null) {
					locationResult.gotLocation(gps_loc);
					return true;
				}
				
				if (net_loc != null) {
					locationResult.gotLocation(net_loc);
					return true;
				}
				
				if (gps_enabled) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
				}
				else if (network_enabled) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListenerNetwork);
				}
			}
			return true;
		}
	}
	
	/**
	 * True only when an active network exists and reports both connected and available; no active
	 * network returns false.
	 */
	public boolean isNetworkOn() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.isAvailable();
	}
	
	private void initializeDeviceDependentConstants()
	 {
	 	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	 	// Size constants are chosen by the exact height in pixels; heights 320, 480 and 800 have
	 	// their own sets, any height above 800 shares one set, and other heights such as 600 keep
	 	// the defaults already in MyApplication.
	 	int deviceHeight = windowManager.getDefaultDisplay().getHeight();
	 	int deviceWidth = windowManager.getDefaultDisplay().getWidth();
	 	
	 	DisplayMetrics metrics = new DisplayMetrics();
	 	windowManager.getDefaultDisplay().getMetrics(metrics);
	 	
	 	if(deviceHeight == 320)
	 	{
	 		MyApplication.POPUP_HEIGHT = 200;
	 		MyApplication.PROFILE_OPTION_MENU_HEIGHT = 250;
	 		MyApplication.CHANNEL_MARGIN = 3;
	 		MyApplication.MEMBER_POPUP_HEIGHT = 110;
	 		MyApplication.PHOTO_SIZE = 80;
	 	}
	 	else if(deviceHeight == 480)
	 	{
	 		MyApplication.POPUP_HEIGHT = 250;
	 		MyApplication.PROFILE_OPTION_MENU_HEIGHT = 350;
	 		MyApplication.CHANNEL_MARGIN = 5;
	 		MyApplication.MEMBER_POPUP_HEIGHT = 140;
	 		MyApplication.PHOTO_SIZE = 120;
	 	}
	 	else if(deviceHeight == 800)
	 	{
	 		MyApplication.POPUP_HEIGHT = 400;
	 		MyApplication.PROFILE_OPTION_MENU_HEIGHT = 480;
	 		MyApplication.CHANNEL_MARGIN = 7;
	 		MyApplication.MEMBER_POPUP_HEIGHT = 170;
	 		MyApplication.PHOTO_SIZE = 160;
	 	}
	 	else if(deviceHeight > 800)
	 	{
	 		MyApplication.POPUP_HEIGHT = 500;
	 		MyApplication.PROFILE_OPTION_MENU_HEIGHT = 580;
	 		MyApplication.CHANNEL_MARGIN = 9;
	 		MyApplication.MEMBER_POPUP_HEIGHT = 200;
	 		// Only this branch sets PHOTO_PER_PAGE; all other heights keep its default.
	 		MyApplication.PHOTO_PER_PAGE = 12;
	 		MyApplication.PHOTO_SIZE = 200;
	 	}
 	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		try
		{
			// Clears any previously opened venue before a new one is chosen.
			if(MyApplication.appVenue != null)
				MyApplication.appVenue = null;
			// The venue comes from the row's tag, which VenueAdapter.getView sets, not from the
			// position argument.
			selectedVenue = (Venue) view.getTag();
			// A protected venue without a saved password goes to verification, and a success there
			// comes back through onActivityResult to goToHome; a saved password skips the prompt.
			if(selectedVenue.getIsPasswordProtected() && App.getInstance().getVenuePassword(selectedVenue.getVenueId() + "") == null)
			{
				Intent intent = new Intent(this, ProtectedVenueVerification.class);
				intent.putExtra("venueId", selectedVenue.getVenueId() + "");
				intent.putExtra("venueName", selectedVenue.getName());
				intent.putExtra("creatorName", selectedVenue.getCreateUserNickname());
				intent.putExtra("creatorId", selectedVenue.getCreateUserId());
				startActivityForResult(intent, PASSWORD_REQUEST_CODE);
			}
			else
				goToHome();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private class VenueAdapter extends ArrayAdapter<Venue> {

		public VenueAdapter(Context context, int textViewResourceId, List<Venue> objects) 
		{
			super(context, textViewResourceId, objects);
		}
		
		/**
		 * Reuses convertView when given, reads the venue from venueList by position, shows its
		 * welcome image through the image loader at size 60 or a default drawable, and tags the
		 * row with the venue for onItemClick. On an exception the row may return with partial or
		 * stale content.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = null;
			try
			{
				if(convertView == null)
					rowView = getLayoutInflater().inflate(R.layout.ws_row, null);
				else
					rowView = convertView;
				
				TextView venueName = (TextView) rowView.findViewById(R.id.venue);
				ImageView venueImage = (ImageView) rowView.findViewById(R.id.venueImage);
				
				Venue venue = venueList.get(position);
				venueName.setText(venue.getName());
				if(venue.getWelcomeScreen() != null)
					objImageLoader.DisplayImage(venue.getWelcomeScreen().getKeyname(), venueImage, 60, "Thumb");
				else
					venueImage.setImageResource(R.drawable.default_venue);
				
				rowView.setTag(venue);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			return rowView;
		}
	}

	@Override
	public void onBackPressed() 
	{
		/**
		 * Creating Dialog box which will ask user whether to exit the BraveMex or not. 
		 */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		       {
		           public void onClick(DialogInterface dialog, int id) 
		           {
		        	   // The file cache is cleared at exit only when the interval is "atexit";
		        	   // date-based intervals are handled in getAppDefaults.
		        	   if(ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("atexit"))
		        	   {
		        		   clearCache();
		        	   }
		        	   
		        	   deleteProfilePics();
		        	   resetPreferences();
		        	   // Resets the geo id and name that the venue list and selection stored.
		        	   saveGEOLocationId(0);
		        	   saveActualVenueName("NA");
		        	   // Wipes every stored venue password, so protected venues ask again on the
		        	   // next run.
		        	   SharedPreferences settings = getSharedPreferences("password_pref", Context.MODE_PRIVATE);
		        	   SharedPreferences.Editor editor = settings.edit();
		        	   editor.clear();
		        	   editor.commit();
		        	   
		        	   SharedPreferences userSettings = getSharedPreferences("bravemex.preffnames.user", Context.MODE_PRIVATE);
		        	   SharedPreferences.Editor userEditor = userSettings.edit();
		        	   userEditor.putBoolean("appIsOpen", false);
		        	   userEditor.commit();
			           WelcomeActivity.this.finish();
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void resetPreferences() 
	{
		// Resets the last keyword to "NA" and the tab index to 3 in the app preferences.
		AppPrefrences pref = new AppPrefrences(this);
		pref.putString("last_keyword", "NA");
		pref.putInteger("tabIndex", 3);		
		pref.commit();
	}
	
	private void deleteProfilePics()
	{
		   new Thread(new Runnable()
		   { 
				public void run() 
				{				
					UpdatedProfileImageLoader objProfileImageLoader=null;
					try
					{
						// Profile images are cleared on a background thread, so the activity may
						// finish before the clearing ends.
						objProfileImageLoader = new UpdatedProfileImageLoader(getApplicationContext(), true, true);
						objProfileImageLoader.clearProfilePicFileCache();
						objProfileImageLoader.clearProfilePicMemoryCache();
					}
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
		   }).start();
		  
	 }
	
	/**
	 * Refetches the welcome venues off the UI thread while a blocking progress dialog is shown,
	 * and on success replaces the list contents with at most ten venues and a new adapter; any
	 * other outcome leaves the current list.
	 */
	private class VenueUpdateTask extends AsyncTask<Void, Void, Integer>
	{
		private Vector<Venue> venueVec = null;
		 
		protected void onPreExecute() {
			super.onPreExecute();
			showAlertProgress();
		}
	
		protected Integer doInBackground(Void... params) 
		{
			// A coordinate of exactly 0.00 is read as no location yet, which skips the fetch and
			// returns -1.
			if(App.getInstance().getLatitude() != 0.00 && App.getInstance().getLongitude() != 0.00)
			{
				venueVec = App.getInstance().getWelcomeVenues(App.getInstance().getProfile().getUserId());
				if(venueVec != null && !venueVec.isEmpty())
					return 1;
			}
			return -1;
		}
	
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			closeAlertProgress();
			if(result == 1)
			{
				if(venueList != null)
					venueList.clear();
				else
					venueList = new ArrayList<Venue>();
				
				int size = venueVec.size();
				for (int indx = 0; indx < size && indx != 10; indx++) 
					venueList.add(venueVec.elementAt(indx));
				venueListView.setAdapter(new VenueAdapter(WelcomeActivity.this, R.layout.ws_row, venueList));
			}
		}
	}
	
	ProgressDialog progressDialog;
	private void showAlertProgress()
	{
		// Reuses the shared dialog field, replacing any reference held by an earlier lookup.
		dialog=ProgressDialog.show(this, "Please wait", "Refreshing Venues");
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
			{
				
				// Consumes the first press of the search key so it cannot act on the dialog; all
				// other keys pass through.
				if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
				{
					return true;
				}
				
				return false;
			}
		});
	}
		
	private void closeAlertProgress()
	{
		try
		{
			// The field is cleared only when the dialog was still showing; a dialog already
			// dismissed keeps its reference.
			if(dialog != null)
			{
				if(dialog.isShowing())
				{
					dialog.dismiss();
					dialog = null;
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	 
	/**
	 * Reapplies the size and the truncated name each time the screen returns, since the profile
	 * may have changed elsewhere; the null checks cover a screen without a profile or without the
	 * view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(nickname != null)
		{
			nickname.setTextSize(getFontSize(this));
			if(App.getInstance() != null && App.getInstance().getProfile() != null && App.getInstance().getProfile().getUserName() != null)
			{
				String name = null;
				if (App.getInstance().getProfile().getUserName().length() > 8) 
					name = App.getInstance().getProfile().getUserName().substring(0, 8) + ".....";
				if (name == null)
					name = App.getInstance().getProfile().getUserName();
				nickname.setText(name);
			}
		}
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
		
		if(nickname != null)
		{
			nickname.setTextSize(getFontSize(this));
			
			if(App.getInstance() != null && App.getInstance().getProfile() != null && App.getInstance().getProfile().getUserName() != null)
			{
				String name = null;
				if (App.getInstance().getProfile().getUserName().length() > 8)
					name = App.getInstance().getProfile().getUserName().substring(0, 8) + ".....";
				if (name == null)
					name = App.getInstance().getProfile().getUserName();
				nickname.setText(name);
			}
		}
		// Refreshes the venues on every restart using the location already stored in App; no new
		// fix is taken here.
		new VenueUpdateTask().execute();
	}
	
	/**
	 * Used to retrieve default parameters from server. 
	 */
	private void getAppDefaults()
	{
		new Thread(new Runnable()
		{
			public void run() {
				try
				{
					// Runs on a background thread. picResX, picResY, both multipliers and the five
					// refresh and trend keys are read with getInt or getDouble, which throw when a
					// key is missing; the catch then skips every setting after the failing line.
					JSONObject objJsonObject = App.getInstance().getAppDefaults();
					Logger.printLog(2, String.valueOf(objJsonObject));
					if(objJsonObject!=null && objJsonObject.toString().length()>0)
					{
						int picResX = 0,picResY = 0;
						double picResXMultiplie, picResYMultiplie;
						String deleteCacheInterval = null;
						picResX = objJsonObject.getInt("picResX");
						picResY = objJsonObject.getInt("picResY");
						picResXMultiplie = objJsonObject.getDouble("picResXMultiplier");
						picResYMultiplie = objJsonObject.getDouble("picResYMultiplier");
						if(objJsonObject.has("deleteCacheInterval"))
							deleteCacheInterval = objJsonObject.getString("deleteCacheInterval");
						if(objJsonObject.has("imageCompressionFactor"))
						{
							ImageFileManipulation.IAMGE_COMPRESSION_RATIO = objJsonObject.getDouble("imageCompressionFactor");
						}
						
						// A zero resolution leaves the upload sizes unchanged; otherwise width is
						// resolution times multiplier, truncated, so 640 with 1.5 gives 960 for
						// both message and profile uploads.
						if(picResX != 0)
						{
							ImageFileManipulation.MESSAGE_IMAGE_WIDTH_TO_UPLOAD 	= (int)(picResX * picResXMultiplie);
							ImageFileManipulation.PROFILE_IMAGE_WIDTH_TO_UPLOAD 	= (int)(picResX * picResXMultiplie);
						}
						if(picResY != 0)
						{
							ImageFileManipulation.MESSAGE_IMAGE_HEIGHT_TO_UPLOAD	= (int)(picResY * picResYMultiplie);
							ImageFileManipulation.PROFILE_IMAGE_HEIGHT_TO_UPLOAD 	= (int)(picResY * picResYMultiplie);
						}
						
						// getPreferences is private to this activity, so these keys are separate
						// from bravemex.preffnames.user. The stored interval defaults to "NA". It is
						// replaced, and its date rescheduled, only when the server sends a
						// different value; the date also moves on after each clearing below.
						SharedPreferences pref=getPreferences(Context.MODE_PRIVATE);
						ImageFileManipulation.DELETE_CACHE_INTERVAL = pref.getString("deleteCacheInterval","NA");
						if(deleteCacheInterval != null && 
								!ImageFileManipulation.DELETE_CACHE_INTERVAL.equals(deleteCacheInterval))
						{
							storeCacheInterval(deleteCacheInterval);
							ImageFileManipulation.DELETE_CACHE_INTERVAL = deleteCacheInterval;
						}
						
						// "never" skips the date check, so the cache is not cleared on any date.
						if(!ImageFileManipulation.DELETE_CACHE_INTERVAL.equals("never"))
						{
							String deleteDate = pref.getString("deleteDate","NA");
							String currentDate =getCurrentDate();
							// The cache is cleared on or after the stored MM/dd/yyyy date, and the
							// date then moves on by the interval; "NA" never matches.
							SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
							Date due = format.parse(deleteDate, new ParsePosition(0));
							if(due != null && !due.after(format.parse(currentDate, new ParsePosition(0))))
							{
								clearCache();
								storeCacheInterval(ImageFileManipulation.DELETE_CACHE_INTERVAL);
							}
						}
						
						// Server values are in seconds and are stored multiplied by 1000, so 30
						// becomes 30000.
						MyApplication.MESSAGE_REFRESH_INTERVAL_SECS=objJsonObject.getInt("messageRefreshIntervalSecs")*1000;
						MyApplication.COUNT_REFRESH_INTERVAL_SECS=objJsonObject.getInt("countRefreshIntervalSecs")*1000;
						MyApplication.MYINBOX_REFRESH_INTERVAL_SECS=objJsonObject.getInt("myInboxRefreshIntervalSecs")*1000;
						// Trend miles and hours are stored as sent, with no scaling.
						MyApplication.DEFAULT_TREND_MILES=objJsonObject.getInt("defaultTrendMiles");
						MyApplication.DEFAULT_TREND_HOURS=objJsonObject.getInt("defaultTrendHours");
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Saves the cache deletion interval and the next date on which the cache is to be cleared.   
	 */
	private void storeCacheInterval(String deleteCacheInterval) {
		// Writes to this activity's own preference file, the same one getAppDefaults reads.
		SharedPreferences pref=getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit=pref.edit();
		edit.putString("deleteCacheInterval",deleteCacheInterval);
		String deleteDate="NA";
		// daily, weekly and monthly add 1, 7 and 30 days to today; any other value, such as
		// "atexit" or "never", stores "NA", which the date check never matches.
		if(deleteCacheInterval.equals("daily"))
		{
			deleteDate = getDeleteDate(1);
		}
		else if(deleteCacheInterval.equals("weekly"))
		{
			deleteDate = getDeleteDate(7);
		}
		else if(deleteCacheInterval.equals("monthly"))
		{
			deleteDate = getDeleteDate(30);
		}
		edit.putString("deleteDate",deleteDate);
		edit.commit();
	}
	
	/**
	 * @param noOfDueDate number of days to add to today
	 * @return the resulting date as MM/dd/yyyy
	 */
	private String getDeleteDate(int noOfDueDate)
	{
		String newDate = "";
		try
		{
			SimpleDateFormat objSimpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
			Calendar cal=Calendar.getInstance();
			// Builds today's date without zero padding and parses it back, which drops the time of
			// day so the added days count from midnight; the lenient parser accepts the
			// single-digit fields.
			String currentDate=String.valueOf(cal.get(Calendar.MONTH)+1)+"/"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH))+"/"+String.valueOf(cal.get(Calendar.YEAR));
			
			cal.setTime(objSimpleDateFormat.parse(currentDate));
			cal.add(Calendar.DATE, noOfDueDate);
		    // The result is padded as MM/dd/yyyy; on any failure an empty string is returned and
		    // stored as the delete date.
		    newDate = objSimpleDateFormat.format(cal.getTime());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return newDate;
	}
	
	/**
	 * 
	 * @return Current Date
	 */
	private String getCurrentDate()
	{
		String currentDate="";
		try
		{
			Calendar cal=Calendar.getInstance();
			// Same pattern as getDeleteDate, so the two strings compare as dates when parsed in
			// getAppDefaults.
			currentDate=new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return currentDate;
	}	
	
	private void clearCache()
	{
		// Empties the file cache for this context; called at exit for "atexit" and when the
		// scheduled date is reached.
		FileCache objFileCache=new FileCache(this);
		objFileCache.clear();
	}
	
	private void saveGEOLocationId(int locationId)
	{
		AppPrefrences preferences = new AppPrefrences(this);
		// Stores the venue id as geoId; the location callback saves the first venue's id and exit
		// resets it to 0.
		preferences.putInteger("geoId", locationId);
		preferences.commit();
	}
	
	/**
	 * Saves the venue name under the geo location name preference.
	 * @param venueName
	 */
	private void saveActualVenueName(String venueName)
	{
		AppPrefrences preferences = new AppPrefrences(this);
		// Only called at exit, with "NA".
		preferences.putString("geoName", venueName);
		preferences.commit();
	}
}
