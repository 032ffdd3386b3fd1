package com.bravemex.flywheel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** The host's part under Robolectric: the backend on this machine, a location fix, time for the app's threads. */
public final class Host {
	/** A position among the replacement's venues (stubs/backend/venues.json). */
	public static final double LAT = 51.5010, LNG = -0.1240;

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

	public static void backend() {
		try {
			Backend.start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void locate(double lat, double lng) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = shadowOf(lm);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadow.setProviderEnabled(provider, true);
			Location fix = new Location(provider);
			fix.setLatitude(lat);
			fix.setLongitude(lng);
			fix.setTime(System.currentTimeMillis());
			shadow.simulateLocation(fix);
		}
	}

	/** Runs the main looper (and waits for background work) until the condition holds; false after ms. */
	public static boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the app, its clock included, until the condition holds; false after 20 s. */
	public static boolean waitFor(BooleanSupplier condition) {
		return until(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.getAsBoolean();
		}, 20000);
	}

	/** Takes the screens still open off the window, as a new process would: a late load then lays out none of them. */
	public static void closeAll() {
		for (Activity screen : controllers.keySet())
			if (screen.getWindow().getDecorView().isAttachedToWindow())
				screen.getWindowManager().removeViewImmediate(screen.getWindow().getDecorView());
		controllers.clear();
	}

	/** From the launcher to the nearest venue's home, tapping the splash and that venue as a user does. */
	public static NewHomeActivity home() {
		Activity screen = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.bravemex.flywheel", SplashActivity.class.getName()));
		while (!(screen instanceof NewHomeActivity)) {
			final Activity from = screen;
			boolean moved = waitFor(() -> {
				if (from instanceof SplashScreen)
					from.findViewById(R.id.splash).performClick();
				if (from instanceof FeedVenueActivity) {
					GridView grid = (GridView) from.findViewById(R.id.featured_channel_grid);
					if (grid.getChildCount() > 0)
						grid.performItemClick(grid.getChildAt(0), 0, 0);
				}
				return shadowOf(from).peekNextStartedActivity() != null
						|| shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			});
			if (!moved)
				throw new AssertionError("stuck at " + from);
			screen = next(from);
			// the platform destroys a screen that finished itself
			if (from.isFinishing())
				controllers.remove(from).pause().stop().destroy();
		}
		return (NewHomeActivity) screen;
	}

	/** Starts the activity that the given one started last, as the platform would. */
	public static Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null)
			return null;
		return open(intent);
	}

	/** A tap on the character at offset of the text. */
	public static void tap(TextView text, int offset) {
		Layout layout = text.getLayout();
		int line = layout.getLineForOffset(offset);
		float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2;
		float y = text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
		long t = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	public static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			controllers.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
