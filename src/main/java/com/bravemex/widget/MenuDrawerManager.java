package com.bravemex.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

/**
 * Gives an Activity a left slide-out menu: its content goes into a MenuDrawer, which becomes the
 * Activity's content view. The drag mode is the content (0); the drawer opens by the calls below.
 */
public class MenuDrawerManager {

	private static final String OPEN = "open";
	private final Activity activity;
	private final MenuDrawer menuDrawer;
	private View menuView;

	public MenuDrawerManager(Activity activity, int dragMode) {
		this.activity = activity;
		menuDrawer = new MenuDrawer(activity, null);
	}

	public void setContentView(int layout) {
		menuDrawer.contentContainer.removeAllViews();
		activity.getLayoutInflater().inflate(layout, menuDrawer.contentContainer, true);
		if (menuDrawer.getParent() == null)
			activity.setContentView(menuDrawer);
	}

	public void setMenuView(View view) {
		menuView = view;
		menuDrawer.menuContainer.removeAllViews();
		menuDrawer.menuContainer.addView(view);
	}

	public View getMenuView() {
		return menuView;
	}

	public View getMenuDrawer() {
		return menuDrawer;
	}

	public void toggleMenu() {
		menuDrawer.toggleMenu();
	}

	public void closeMenu() {
		menuDrawer.closeMenu();
	}

	/** One of MenuDrawer.STATE_CLOSED (0), STATE_CLOSING (1), STATE_OPENING (4), STATE_OPEN (8). */
	public int getDrawerState() {
		return menuDrawer.getDrawerState();
	}

	public Parcelable onSaveDrawerState() {
		Bundle state = new Bundle();
		int s = menuDrawer.getDrawerState();
		state.putBoolean(OPEN, s == MenuDrawer.STATE_OPEN || s == MenuDrawer.STATE_OPENING);
		return state;
	}

	public void onRestoreDrawerState(Parcelable state) {
		if (state instanceof Bundle && ((Bundle) state).getBoolean(OPEN))
			menuDrawer.slide(true, false);
	}
}
