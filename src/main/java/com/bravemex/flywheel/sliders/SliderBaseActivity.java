/*
 * Base activity for the sliding screens: it installs a left menu fragment and a right secondary
 * menu, and checks the device's position against known venues. locationClick starts a lookup that
 * registers GPS and network listeners and reads cached fixes on a worker thread. Every fix goes to
 * locationResult, which moves to the UI thread, asks App for venues at that point and stores the
 * first one's id in preferences. If a different venue was stored before, it offers to switch.
 * onRestart runs the lookup only after exitAppAnimate has flagged that the user left with the home
 * key.
 */
package com.bravemex.flywheel.sliders;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.object.Venue;
import com.bravemex.flywheel.util.App;
import com.bravemex.flywheel.util.AppPrefrences;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SliderBaseActivity extends SlidingFragmentActivity {

	// intent request codes

	public static final int LOGIN_CODE = 115;
	protected static final int PASSWORD_CHANNEL_REQUEST_CODE = 3;
	protected static final int PASSWORD_VENUE_REQUEST_CODE = 4;

	protected static final int UPDATE_MEMBERS = 120;

	// variables

	private LocationManager locationManager = null;
	private MyLocation myLocation = null;
	/**
	 * Written by MyLocation.getLocation and read by getLastLocation on its worker thread, so both
	 * hold the result of the latest provider check.
	 */
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	/**
	 * Non-null while a venue dialog is showing: showAlertDialog shows a new one only when this is
	 * null, and both buttons reset it, so at most one dialog is up at a time.
	 */
	private AlertDialog alertDialog = null;
	/**
	 * Set by exitAppAnimate when the user leaves, then consumed and cleared by onRestart.
	 */
	private boolean isHomePressed = false;

	/**
	 * Protected so subclasses can schedule UpdateTimerTask; each run posts to the update handler.
	 */
	protected Timer timer = null;
	protected UpdateTimerTask objUpdateTimerTask = null;

	protected LeftSliderMenu objLeftSliderMenu = null;
	protected RightSliderMenu objRightSliderMenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners still waiting for a first fix are released with the activity.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
		}
	}

	/**
	 * Must run before showMenu or the update handler, both of which call into objLeftSliderMenu;
	 * the fragment is tagged with its class's simple name.
	 */
	public void initLeftSLider() {
		objLeftSliderMenu = new LeftSliderMenu();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame, objLeftSliderMenu,
						LeftSliderMenu.class.getSimpleName()).commit();
	}

	/**
	 * Turns on both menu sides and adds the secondary layout before the fragment transaction,
	 * which places the right menu into menu_frame_two.
	 */
	public void initRightSLider() {
		SlidingMenu sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setBehindOffset(50);
		sm.setFadeDegree(0.5f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindScrollScale(0);
		sm.setSecondaryMenu(R.layout.menu_frame_two);

		objRightSliderMenu = new RightSliderMenu();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame_two, objRightSliderMenu).commit();
	}

	@Override
	public void showMenu() {
		super.showMenu();
		// Opening the menu also lets the left menu react to being shown.
		objLeftSliderMenu.leftMenuClicked();
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// - only for home key pressed
		if(isHomePressed)
		{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			boolean gps_enabled = false;
			// exceptions will be thrown if provider is not permitted.
			try {
				gps_enabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Only an enabled GPS provider restarts the lookup here; once started, getLocation
			// also uses the network provider if it is enabled.
			if (gps_enabled) {
				locationClick();
			}
			// Cleared so that a restart not preceded by the home key skips the lookup.
			isHomePressed = false;
		}
		
		

	}

	// -----------CURRENT LOCATION----------------

	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Whichever provider reports first stops both listeners, so live updates end after one
			// fix.
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
			locationResult.gotLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		// Same as the GPS listener: the first fix from either provider stops both.
		public void onLocationChanged(Location location) {
			locationManager.removeUpdates(locationListenerGps);
			locationManager.removeUpdates(locationListenerNetwork);
			locationResult.gotLocation(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * To Get the Last Known Location
	 */
	private void getLastLocation() {
		try {
			Location net_loc = null, gps_loc = null;
			if (gps_enabled)
				gps_loc = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (network_enabled)
				net_loc = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// With both cached fixes, the newer getTime wins; e.g. GPS at 1000 ms and network at
			// 2000 ms passes the network fix. With neither, null is passed, and gotLocation
			// ignores it.
			if (gps_loc != null && net_loc != null) {
				if (gps_loc.getTime() > net_loc.getTime())
					locationResult.gotLocation(gps_loc);
				else
					locationResult.gotLocation(net_loc);
			} else if (gps_loc != null)
				locationResult.gotLocation(gps_loc);
			else if (net_loc != null)
				locationResult.gotLocation(net_loc);

			else
				locationResult.gotLocation(null);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from listener callbacks and from the worker thread in getLocation, so it may run more
	 * than once per lookup.
	 */
	public LocationResult locationResult = new LocationResult() {
		@Override
		public void gotLocation(final Location location) {

			// Runs on the UI thread because it may show a dialog and can be called from the worker
			// thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						if (location != null) {
							Vector<Venue> venues = App.getInstance()
									.checkForNewVenue(location.getLatitude(),
											location.getLongitude());
							if (venues != null && venues.size() > 0) {
								AppPrefrences pref = new AppPrefrences(
										SliderBaseActivity.this);
								// Id 0 and the name "NA" are the defaults, meaning nothing stored;
								// the dialog appears only when both are stored and the stored id
								// differs from the first returned venue.
								int geoVenueId = pref.getInteger("geoId", 0);
								String geoVenueName = pref.getString(
										"geoName", "NA");
								if (geoVenueId != 0) {
									if (geoVenueId != venues.elementAt(0)
											.getVenueId())
										if (!geoVenueName.equals("NA"))
											showAlertDialog(geoVenueName, venues
													.elementAt(0).getName(), venues
													.elementAt(0), location
													.getLatitude(), location
													.getLongitude());
								}

								// The first venue's id is saved whether or not the dialog shows,
								// and even if the user picks Stay, so the next check compares
								// against it.
								saveGEOLocationId(venues.elementAt(0).getVenueId());
							}
							// Removing the listeners here also covers fixes that came from the
							// cached path rather than from a listener.
							locationManager
									.removeUpdates(locationListenerGps);
							locationManager
									.removeUpdates(locationListenerNetwork);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

		}
	};

	private void locationClick() {
		myLocation = new MyLocation();
		myLocation.getLocation(this, locationResult);
	}

	public class MyLocation {
		LocationResult locationResult;

		/**
		 * Returns false without registering anything when neither provider is enabled; otherwise
		 * registers for every update (0 ms, 0 m) and returns true.
		 */
		public boolean getLocation(Context context, LocationResult result) {
			// I use LocationResult callback class to pass location value from
			// MyLocation to user code.
			locationResult = result;
			// Reuses a manager already fetched by onRestart or an earlier lookup.
			if (locationManager == null)
				locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

			// exceptions will be thrown if provider is not permitted.
			try {
				gps_enabled = locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}
			try {
				network_enabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ex) {
			}

			// don't start listeners if no provider is enabled
			if (!gps_enabled && !network_enabled)
				return false;

			if (gps_enabled)
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0,
						locationListenerGps);
			if (network_enabled)
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						locationListenerNetwork);

			// Cached fixes are read off the calling thread and can arrive before, after or
			// alongside a live fix.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					getLastLocation();
				}
			});
			thread.start();

			return true;
		}
	}

	/**
	 * Callback through which both live and cached fixes reach the venue check.
	 */
	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * The message names the stored and the newly found venue; Stay keeps everything, Switch adopts
	 * newVenue.
	 */
	private void showAlertDialog(String storedVenueName, String newVenueName,
			final Venue newVenue, final double lat, final double longitude) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Your last venue (" + storedVenueName
						+ ") is different from your current venue ("
						+ newVenueName
						+ "). Do you want to stay at your last venue or switch?")
				.setCancelable(false)
				.setPositiveButton("Stay",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
								alertDialog = null;
							}
						})
				.setNegativeButton("Switch",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
								// Switching makes the new venue current: its name becomes geoName,
								// it is set on the profile, the coordinates are handed to App, and
								// App restarts from this activity.
								App.getInstance().savedVenue = null;
								App.getInstance().savedVenue = newVenue;
								saveActualVenueName(App.getInstance().savedVenue
										.getName());

								App.getInstance()
										.getProfile()
										.setVenue(
												App.getInstance().savedVenue);
								App.getInstance().setLocation(longitude, lat);
								App.getInstance().restart(
										SliderBaseActivity.this);
								alertDialog = null;
							}
						});
		// The builder is made on every call, but a dialog is created and shown only when none is
		// showing.
		if (alertDialog == null) {
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

	// ----------PUT VALUE INTO PREFERENCES------------------

	private void saveGEOLocationId(int geoLocationId) {
		// Each save builds a fresh AppPrefrences and commits immediately.
		AppPrefrences pref = new AppPrefrences(this);
		pref.putInteger("geoId", geoLocationId);
		pref.commit();
	}

	private void saveActualVenueName(String geoLocationName) {
		AppPrefrences pref = new AppPrefrences(this);
		pref.putString("geoName", geoLocationName);
		pref.commit();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Runs when the user leaves the activity by choice, such as with the home key.
		exitAppAnimate();
	}
	

	/**
	 * Detects leaving the app via the home key and remembers the current venue name.
	 */
	private void exitAppAnimate() {
		final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// The first in the list of RunningTasks is always the foreground task.
		List<ActivityManager.RunningTaskInfo> recentTaskInfos = am
				.getRunningTasks(Integer.MAX_VALUE);
		// Only the entry at index 1 is examined: if its base activity's string contains this
		// package name, the home flag is set, the current venue name is saved as geoName, and the
		// loop stops.
		for (int i = 0; i < recentTaskInfos.size(); i++) {
			if (i == 1) {
				if (recentTaskInfos.get(i).baseActivity.toShortString()
						.indexOf(getPackageName()) > -1) {
					isHomePressed = true;
					if(App.getInstance().savedVenue!=null)
					{
						AppPrefrences pref = new AppPrefrences(this);
						pref.putString("geoName", App.getInstance().savedVenue.getName());
						pref.commit();
					}
					break;
				}
			}
		}
	}

	public class UpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			// Timer threads must not touch views, so the task only posts an empty message to the
			// update handler.
			update.sendEmptyMessage(0);
		}
	}

	/**
	 * Built in a field initializer, so it handles messages on the thread that created the
	 * activity.
	 */
	Handler update = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			try {
				// Exceptions from the count refresh are printed rather than passed on.
				objLeftSliderMenu.updateCount();
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Always reports the tap as not consumed.
	 */
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}
}
