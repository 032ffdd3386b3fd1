package com.bravemex.flywheel.custom.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.bravemex.flywheel.ShowImage;

/**
 * An ImageView that fits its image, zooms it with two fingers (up to setMaxZoom times the fitted
 * size) and pans it with one. A tap sends ShowImage.ZOOM_IMAGE_ACTION, whose "message" asks to hide
 * ShowImage's overlay when it shows and to show it when it is hidden.
 */
public class TouchImageView extends ImageView {

	private final Matrix matrix = new Matrix();
	private float zoom = 1f, maxZoom = 3f;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float f = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), maxZoom / zoom));
				zoom *= f;
				matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
				keepInView();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				matrix.postTranslate(-dx, -dy);
				keepInView();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(
						new Intent(ShowImage.ZOOM_IMAGE_ACTION).putExtra("message", ShowImage.isHideTextVisible));
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** Centres the whole image in the view at zoom 1. */
	private void fit() {
		Drawable d = getDrawable();
		if (getWidth() == 0 || d == null || d.getIntrinsicWidth() <= 0)
			return;
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		zoom = 1f;
		setImageMatrix(matrix);
	}

	/** Centres a side of the image smaller than the view, and keeps a larger one covering it. */
	private void keepInView() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, float size) {
		if (end - start <= size)
			return (size - end - start) / 2;
		return start > 0 ? -start : end < size ? size - end : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A zoomed image takes the sideways moves that would otherwise turn a pager's page.
		if (getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(zoom > 1f);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
