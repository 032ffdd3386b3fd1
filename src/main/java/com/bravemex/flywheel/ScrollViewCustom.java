package com.bravemex.flywheel;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its listener when a scroll has come to rest: after
 * startScrollerTask() it looks at the scroll offset every DELAY ms and reports once it stays put.
 */
public class ScrollViewCustom extends HorizontalScrollView {

	public interface onScrollStopListner {
		void onScrollStoped();
	}

	private static final int DELAY = 100;
	private onScrollStopListner listener;
	private int lastX;
	private final Handler handler = new Handler();

	private final Runnable scrollerTask = new Runnable() {
		public void run() {
			if (lastX != getScrollX()) {
				lastX = getScrollX();
				handler.postDelayed(this, DELAY);
			} else if (listener != null) {
				listener.onScrollStoped();
			}
		}
	};

	public ScrollViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollStopListner(onScrollStopListner listener) {
		this.listener = listener;
	}

	public void startScrollerTask() {
		lastX = getScrollX();
		handler.removeCallbacks(scrollerTask);
		handler.postDelayed(scrollerTask, DELAY);
	}
}
