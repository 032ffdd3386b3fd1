/*
 * Makes every tab screen built on it implement closeActivity().
 */
package com.bravemex.flywheel.base;

import android.app.TabActivity;

/**
 * Tab-activity counterpart of BaseActivity.
 */
public abstract class BaseTabActivity extends TabActivity {
	public abstract void closeActivity();
}
