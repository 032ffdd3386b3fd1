package com.bravemex.flywheel.activity;

import android.app.Activity;

/**
 * Activities extending this must supply their own state save and restore.
 */
public abstract class LYActivty extends Activity {
	/**
	 * Method to be called to save the app's state.
	 */
	public abstract void saveState();

	/**
	 * Method to be called to load the app's saved state.
	 */
	public abstract void loadState();
}
