/*
 * Runs the app from its launcher activity under the host, with the backend and a location fix set
 * up before the launch, and follows each screen the app opens until it reaches the venue home or
 * no next screen appears. For each screen it lets queued and delayed work run, then prints the
 * screen's visible texts and saves a 480x800 picture of it. The venue list is the one screen that
 * waits for the user, so the loop taps its first venue to move on.
 */
package com.bravemex.flywheel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app under its host from the launcher activity, with the replacement backend on
 * this machine and a location fix, following each screen the app itself opens. It prints what each
 * screen shows and saves a picture of it under target/screens/. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.backend();
		Host.locate(Host.LAT, Host.LNG);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.bravemex.flywheel", SplashActivity.class.getName());
		Activity screen = Host.open(launcher);
		// The loop stops after the eighth screen, or as soon as a step finds no next screen and
		// leaves screen null.
		for (int n = 1; screen != null && n <= 8; n++) {
			// A condition that never holds gives background work the full 3000 ms, and the five
			// seconds of main-looper time then fire posted delays such as a splash timer, before
			// the screen is captured.
			Host.until(() -> false, 3000);
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			show(n, screen);
			if (screen instanceof NewHomeActivity)
				break;
			Activity next = Host.next(screen);
			if (next == null && screen instanceof FeedVenueActivity) {
				// the user taps the nearest venue
				GridView grid = (GridView) screen.findViewById(R.id.featured_channel_grid);
				grid.performItemClick(grid.getChildAt(0), 0, 0);
				Host.until(() -> false, 2000);
				next = Host.next(screen);
			}
			screen = next;
		}
	}

	/**
	 * The decor view is measured and laid out at 480x800 by hand before drawing, so its views have
	 * sizes to draw at. Files are named by step and class, for example 3-NewHomeActivity.png, and
	 * a later run overwrites them.
	 */
	static void show(int n, Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder text = new StringBuilder();
		texts(root, text);
		System.out.println("== " + n + " " + screen.getClass().getSimpleName() + ":" + text);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks the tree depth first and appends each non-empty TextView's text in brackets, for
	 * example " [Hi Bea] [You are at Riverside Cafe]". A view that is not VISIBLE is skipped with
	 * all its children.
	 */
	static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}
}
