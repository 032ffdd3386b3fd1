/*
 * An ExpandableListView that forwards each onScrollChanged, after the framework's own handling, to
 * one optional listener; setting a new listener replaces the old, and null stops forwarding.
 */
package com.bravemex.flywheel.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/** The drawer's menu list; it tells its OnScrollChangedListener each time it scrolls. */
public class MenuExpandableListView extends ExpandableListView {

	public interface OnScrollChangedListener {
		void onScrollChanged();
	}

	private OnScrollChangedListener listener;

	public MenuExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null)
			listener.onScrollChanged();
	}
}
