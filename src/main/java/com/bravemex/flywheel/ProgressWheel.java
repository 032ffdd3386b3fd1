/*
 * Draws a square-fitted circular gauge made of a filled disc, a full rim ring, a bar arc and an
 * optional centred text. The bar sweeps clockwise from the top, one degree per step, up to a full
 * turn. The constructor reads colours, stroke widths and text size from the view's styled
 * attributes, with density-scaled defaults. The setters write volatile fields and call
 * postInvalidate, and onDraw reads those fields to paint each frame.
 */
package com.bravemex.flywheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The audio play button: a filled circle inside a rim, a bar along the rim that grows one degree
 * per incrementProgress(), and a text (the seconds) in the middle. The setters may be called from
 * any thread.
 */
public class ProgressWheel extends View {

	/**
	 * Built once and reused by every onDraw; their colours, widths and styles are fixed in the
	 * constructor.
	 */
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG), barPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG), textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused so onDraw allocates nothing; it is recomputed at the start of every draw.
	 */
	private final RectF bounds = new RectF();
	/**
	 * Sweep angle in degrees, from 0 to 360; volatile so a write from another thread is seen by
	 * the next draw.
	 */
	private volatile int progress = 0;
	private volatile String text;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		text = a.getString(R.styleable.ProgressWheel_text);
		rimPaint.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, Color.LTGRAY));
		rimPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_rimWidth, 3 * density));
		barPaint.setColor(a.getColor(R.styleable.ProgressWheel_barColor, Color.rgb(0x33, 0x99, 0xCC)));
		barPaint.setStrokeWidth(a.getDimension(R.styleable.ProgressWheel_barWidth, 3 * density));
		circlePaint.setColor(a.getColor(R.styleable.ProgressWheel_circleColor, 0xCCFFFFFF));
		textPaint.setColor(a.getColor(R.styleable.ProgressWheel_textColor, Color.BLACK));
		textPaint.setTextSize(a.getDimension(R.styleable.ProgressWheel_textSize, 14 * density));
		// Called once every attribute has been read, since the TypedArray must not be used after
		// recycling.
		a.recycle();
		rimPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String text) {
		this.text = text;
		postInvalidate();
	}

	public void resetCount() {
		progress = 0;
		postInvalidate();
	}

	public void incrementProgress() {
		// Capped at 360 so the bar never sweeps past a full circle; later calls only redraw.
		if (progress < 360)
			progress++;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Strokes are centred on their path, so insetting by half the wider stroke keeps both
		// rings inside; 3dp strokes at density 2 give an inset of 3px.
		float inset = Math.max(rimPaint.getStrokeWidth(), barPaint.getStrokeWidth()) / 2;
		// Side of the largest square that fits the padded area, which keeps the wheel round in a
		// non-square view.
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset, getPaddingLeft() + size - inset, getPaddingTop() + size - inset);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2, circlePaint);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		// -90 starts the bar at twelve o'clock and a positive sweep runs clockwise, so progress 90
		// fills to three o'clock.
		canvas.drawArc(bounds, -90, progress, false, barPaint);
		// Ascent is negative, so moving the baseline by minus half of descent plus ascent centres
		// the glyphs vertically on the circle.
		if (text != null)
			canvas.drawText(text, bounds.centerX(), bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
