package com.bravemex.flywheel.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.bravemex.flywheel.R;
import com.bravemex.flywheel.custom.views.PullToRefreshHeader;

/**
 * A ListView whose first row is a pull-to-refresh header: pulling the list down past the header
 * and letting go calls the OnRefreshListener; onRefreshComplete hides the header again.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final PullToRefreshHeader header;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new PullToRefreshHeader(this, R.layout.pull_to_refresh_header);
	}

	public void setOnRefreshListener(final OnRefreshListener listener) {
		header.setOnRefresh(new Runnable() {
			public void run() {
				listener.onRefresh();
			}
		});
	}

	public void onRefreshComplete() {
		header.onRefreshComplete();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return header.onTouch(ev) || super.dispatchTouchEvent(ev);
	}
}
