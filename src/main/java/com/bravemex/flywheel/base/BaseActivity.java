package com.bravemex.flywheel.base;

import android.app.Activity;

/**
 * Base of the screens without the drawer; each says in closeActivity() how it closes (the
 * counterpart of DrawerBaseActivity.closeActivity).
 */
public abstract class BaseActivity extends Activity {
	public abstract void closeActivity();
}
