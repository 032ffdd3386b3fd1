/*
 * Stacks two menu FrameLayouts under a content FrameLayout in one RelativeLayout and moves between
 * three showing states by animating translationX and alpha. Every show and toggle call goes
 * through slide, which sets showing at once; the animation's end action and onLayout then reapply
 * the content offset for that state. Touch handling records the down point, intercepts horizontal
 * swipes from where the touch mode allows or, while a menu shows, touches on the visible content
 * strip, and onTouchEvent picks the slide to start on ACTION_UP.
 */
package com.bravemex.flywheel.sliders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Holds the content above a left menu and, in mode LEFT_RIGHT, a right (secondary) menu. Showing a
 * menu slides the content aside until only behindOffset pixels of it stay on screen; the menu
 * fades in from fadeDegree and moves behindScrollScale times the content's way.
 */
public class SlidingMenu extends RelativeLayout {

	/**
	 * Only LEFT_RIGHT enables the right menu; with any other mode showSecondaryMenu does nothing.
	 */
	public static final int LEFT = 0, LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0, TOUCHMODE_FULLSCREEN = 1, TOUCHMODE_NONE = 2;
	/**
	 * Values of showing: which view is uncovered, CONTENT meaning no menu.
	 */
	private static final int CONTENT = 0, MENU = 1, SECONDARY = 2;
	private static final int DURATION = 250;

	private final FrameLayout menu, secondary, above;
	private int mode = LEFT, touchMode = TOUCHMODE_MARGIN, behindOffset, showing = CONTENT;
	private float fadeDegree, scrollScale, downX, downY;
	private boolean moving;
	private final int slop, margin;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		menu = new FrameLayout(context);
		secondary = new FrameLayout(context);
		above = new FrameLayout(context);
		LayoutParams right = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		right.addRule(ALIGN_PARENT_RIGHT);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(secondary, right);
		// Added last, so the content is drawn on top and hides both menus until it is translated.
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Menus start hidden; slide makes the one it uncovers visible, and the end action hides it
		// again after closing.
		menu.setVisibility(INVISIBLE);
		secondary.setVisibility(INVISIBLE);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Edge width for TOUCHMODE_MARGIN: 48 dp in pixels, e.g. 96 px at density 2.0.
		margin = (int) (48 * getResources().getDisplayMetrics().density);
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	public void setMenu(View view) {
		menu.removeAllViews();
		menu.addView(view);
	}

	public void setSecondaryMenu(int layout) {
		secondary.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layout, secondary, true);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		requestLayout();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	public void setBehindScrollScale(float scale) {
		scrollScale = scale;
	}

	public boolean isMenuShowing() {
		return showing != CONTENT;
	}

	public void showMenu() {
		slide(MENU);
	}

	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT)
			slide(SECONDARY);
	}

	public void showContent() {
		slide(CONTENT);
	}

	public void toggle() {
		slide(showing == CONTENT ? MENU : CONTENT);
	}

	/** Where the content sits when the given view is showing. */
	private float offset(int which) {
		// The left menu needs the content moved right, the right menu moved left; e.g. 880-pixel
		// menus give +880 for MENU and -880 for SECONDARY.
		return which == MENU ? menu.getWidth() : which == SECONDARY ? -secondary.getWidth() : 0;
	}

	private void slide(final int which) {
		// Animates the right menu when opening it or when closing from it, and the left menu
		// otherwise.
		final View behind = which == SECONDARY || which == CONTENT && showing == SECONDARY ? secondary : menu;
		// Each menu's hidden pose is pushed toward its own side: width 880 with scrollScale 0.25
		// puts the left menu at -220, the right at +220.
		float sign = behind == menu ? -1 : 1;
		// Set before the animation ends, so a call made mid-slide targets the new state, and the
		// end action reads showing, not which, so the last call wins.
		showing = which;
		moving = true;
		behind.setVisibility(VISIBLE);
		if (which == CONTENT) {
			behind.animate().alpha(1 - fadeDegree).translationX(sign * behind.getWidth() * scrollScale).setDuration(DURATION);
		} else {
			(behind == menu ? secondary : menu).setVisibility(INVISIBLE);
			// Jumps to the hidden pose before animating in; fadeDegree 0.35 starts the menu at
			// alpha 0.65.
			behind.setAlpha(1 - fadeDegree);
			behind.setTranslationX(sign * behind.getWidth() * scrollScale);
			behind.animate().alpha(1).translationX(0).setDuration(DURATION);
		}
		above.animate().translationX(offset(which)).setDuration(DURATION).withEndAction(new Runnable() {
			public void run() {
				moving = false;
				// Snaps to the final offset in case menu widths changed during the animation.
				above.setTranslationX(offset(showing));
				// The menu is hidden only after the close finishes, so it stays visible under the
				// sliding content the whole way.
				if (showing == CONTENT)
					behind.setVisibility(INVISIBLE);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width 1080 with behindOffset 200 gives 880-pixel menus; the widths are set before
		// super.onMeasure so the children are measured at them.
		int width = MeasureSpec.getSize(widthMeasureSpec) - behindOffset;
		menu.getLayoutParams().width = width;
		secondary.getLayoutParams().width = width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A menu shown before the first layout (or before a size change) gets its offset here.
		if (!moving)
			above.setTranslationX(offset(showing));
	}

	private boolean onAbove(float x) {
		// Hit test against where the content is drawn: its layout bounds shifted by its current
		// translation.
		return x >= above.getLeft() + above.getTranslationX() && x <= above.getRight() + above.getTranslationX();
	}

	/** Whether a swipe starting at x may open a menu in the current touch mode. */
	private boolean mayOpen(float x) {
		// TOUCHMODE_NONE never opens by swipe; margin mode accepts only downs within margin of the
		// left or right edge.
		return touchMode == TOUCHMODE_FULLSCREEN || (touchMode == TOUCHMODE_MARGIN && (x < margin || x > getWidth() - margin));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Recorded here because once a MOVE is intercepted, onTouchEvent gets events from that
		// MOVE on and never sees this DOWN.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		// While a menu shows, touches on the content strip close it and do not reach the content.
		if (showing != CONTENT)
			return onAbove(downX);
		float dx = Math.abs(ev.getX() - downX);
		// Takes only a MOVE past slop that is more horizontal than vertical: with slop 16, dx 30
		// and dy 10 is taken, dx 30 and dy 40 stays with the content.
		return ev.getAction() == MotionEvent.ACTION_MOVE && mayOpen(downX) && dx > slop && dx > Math.abs(ev.getY() - downY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		// Consumes every event but acts only on UP, measured against the down point.
		if (ev.getAction() != MotionEvent.ACTION_UP)
			return true;
		float dx = ev.getX() - downX;
		// A leftward swipe past slop or a tap on the content strip closes the left menu; the right
		// menu mirrors this with a rightward swipe.
		if (showing == MENU && (dx < -slop || Math.abs(dx) <= slop && onAbove(downX)))
			showContent();
		else if (showing == SECONDARY && (dx > slop || Math.abs(dx) <= slop && onAbove(downX)))
			showContent();
		else if (showing == CONTENT && mayOpen(downX) && dx > slop)
			showMenu();
		else if (showing == CONTENT && mayOpen(downX) && dx < -slop)
			showSecondaryMenu();
		return true;
	}
}
