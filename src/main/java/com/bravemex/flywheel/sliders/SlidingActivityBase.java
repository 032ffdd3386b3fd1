/*
 * Declares what an activity hosting a SlidingMenu offers: setting the view behind the content,
 * reaching the menu, and opening, closing or toggling either side.
 */
package com.bravemex.flywheel.sliders;

import android.view.View;
import android.view.ViewGroup;

public interface SlidingActivityBase {

	void setBehindContentView(int id);

	void setBehindContentView(View v);

	void setBehindContentView(View v, ViewGroup.LayoutParams params);

	SlidingMenu getSlidingMenu();

	void toggle();

	void showContent();

	void showMenu();

	void showSecondaryMenu();

	void setSlidingActionBarEnabled(boolean b);

}
