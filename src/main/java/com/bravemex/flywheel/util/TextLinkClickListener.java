package com.bravemex.flywheel.util;

import android.view.View;

/**
 * Told by LinkEnabledTextView which link text was tapped.
 */
public interface TextLinkClickListener {
	public void onTextLinkClick(View textView, String clickedString);
}
