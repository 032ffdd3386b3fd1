package com.bravemex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Left drawer: the menu lies behind, the content above it slides right by the menu's width
 * (four fifths of the drawer) to show it. A tap on the part of the content still visible closes it.
 */
public class MenuDrawer extends FrameLayout {

	public static final int STATE_CLOSED = 0, STATE_CLOSING = 1, STATE_OPENING = 4, STATE_OPEN = 8;
	private static final int DURATION = 250;

	final FrameLayout menuContainer, contentContainer;
	private int state = STATE_CLOSED;

	public MenuDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		menuContainer = new FrameLayout(context);
		contentContainer = new FrameLayout(context);
		menuContainer.setVisibility(INVISIBLE);
		addView(menuContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(contentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public int getDrawerState() {
		return state;
	}

	public void toggleMenu() {
		slide(state == STATE_CLOSED || state == STATE_CLOSING, true);
	}

	public void closeMenu() {
		slide(false, true);
	}

	/** Moves the content to the open or closed place, over DURATION ms or at once. */
	void slide(final boolean open, boolean animate) {
		state = open ? STATE_OPENING : STATE_CLOSING;
		menuContainer.setVisibility(VISIBLE);
		contentContainer.animate().translationX(open ? menuContainer.getWidth() : 0)
				.setDuration(animate ? DURATION : 0).withEndAction(new Runnable() {
					public void run() {
						state = open ? STATE_OPEN : STATE_CLOSED;
						contentContainer.setTranslationX(open ? menuContainer.getWidth() : 0);
						menuContainer.setVisibility(open ? VISIBLE : INVISIBLE);
					}
				});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		menuContainer.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec) * 4 / 5;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// An open state restored before the first layout gets its offset here.
		if (state == STATE_OPEN)
			contentContainer.setTranslationX(menuContainer.getWidth());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return state == STATE_OPEN && ev.getX() >= menuContainer.getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state != STATE_OPEN)
			return false;
		if (ev.getAction() == MotionEvent.ACTION_UP)
			closeMenu();
		return true;
	}
}
