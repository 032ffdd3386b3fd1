package com.bravemex.flywheel.util;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.SplashScreen;

/**
 * Loads media images by key, "Thumb" (120 px) or "Full" (1024 px). Each image shown is announced
 * with the SplashScreen.SPLASH_LOADED broadcast, which the splash screen waits for.
 */
public class FullImageLoader extends BaseImageLoader {

	private static final int[] PLACEHOLDERS = { 0, android.R.color.black, R.drawable.default_thumb };
	private final int placeholder;

	/**
	 * keepInMemory: whether shown images also stay in memory (they always stay in the file cache);
	 * placeholder: 0 none, 1 black, 2 default_thumb.
	 */
	public FullImageLoader(Context context, boolean keepInMemory, int placeholder) {
		super(context);
		this.keepInMemory = keepInMemory;
		this.placeholder = PLACEHOLDERS[placeholder];
	}

	public void DisplayImage(String key, ImageView view, String size) {
		display(key, view, "Thumb".equals(size) ? 120 : 1024, placeholder);
	}

	@Override
	void shown() {
		context.sendBroadcast(new Intent(SplashScreen.SPLASH_LOADED));
	}
}
