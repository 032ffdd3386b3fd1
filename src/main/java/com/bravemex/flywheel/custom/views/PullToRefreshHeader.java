package com.bravemex.flywheel.custom.views;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravemex.flywheel.R;

import java.util.Date;

/**
 * The header row of the two pull-to-refresh lists. It is hidden above the first row; a pull down
 * from the top of the list uncovers it, and letting go once it is fully shown starts a refresh.
 */
public class PullToRefreshHeader {

	private static final int PULL = 0, RELEASE = 1, REFRESHING = 2;

	private final ListView list;
	private final View header, image, progress;
	private final TextView text, updatedAt;
	private final int height;
	private int state = PULL;
	private float startY = -1;
	private boolean pulling;
	private Runnable onRefresh;

	public PullToRefreshHeader(ListView list, int layout) {
		this.list = list;
		// The layout sits in a LinearLayout, whose height is its content's plus its (negative) padding.
		header = new LinearLayout(list.getContext());
		LayoutInflater.from(list.getContext()).inflate(layout, (LinearLayout) header, true);
		image = header.findViewById(R.id.pull_to_refresh_image);
		progress = header.findViewById(R.id.pull_to_refresh_progress);
		text = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		updatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		header.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		height = header.getMeasuredHeight();
		setPull(0);
		list.addHeaderView(header, null, false);
	}

	public void setOnRefresh(Runnable onRefresh) {
		this.onRefresh = onRefresh;
	}

	/** Shows pull pixels of the header. */
	private void setPull(int pull) {
		header.setPadding(0, pull - height, 0, 0);
	}

	private void setState(int state) {
		this.state = state;
		text.setText(state == PULL ? R.string.pull_to_refresh_pull_label
				: state == RELEASE ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_refreshing_label);
		image.setRotation(state == RELEASE ? 180 : 0);
		image.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
	}

	private boolean atTop() {
		return list.getFirstVisiblePosition() == 0
				&& (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
	}

	/**
	 * Called with every touch event of the list before it handles them; true when the event was
	 * a part of a pull and must not reach the list.
	 */
	public boolean onTouch(MotionEvent ev) {
		if (state == REFRESHING)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pulling = false;
			startY = atTop() ? ev.getY() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && atTop())
				startY = ev.getY();
			int pull = startY < 0 ? 0 : (int) (ev.getY() - startY) / 2;
			if (!pulling && pull <= 0)
				return false;
			if (!pulling) {
				// The rows and the list give up the gesture they had started.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				list.dispatchTouchEvent(cancel);
				cancel.recycle();
				pulling = true;
			}
			setPull(Math.max(pull, 0));
			setState(pull > height ? RELEASE : PULL);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!pulling)
				return false;
			pulling = false;
			if (state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				setPull(height);
				setState(REFRESHING);
				if (onRefresh != null)
					onRefresh.run();
			} else {
				setPull(0);
			}
			return true;
		}
		return false;
	}

	/** Hides the header again and notes the time of the refresh. */
	public void onRefreshComplete() {
		setState(PULL);
		setPull(0);
		updatedAt.setText(DateFormat.getTimeFormat(list.getContext()).format(new Date()));
		updatedAt.setVisibility(View.VISIBLE);
	}
}
