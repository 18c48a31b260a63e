/*
 * Draws a circular progress ring. setProgress stores a clamped percentage and asks for a redraw,
 * and onDraw paints a light grey full circle with a blue arc over it, both sized from the view's
 * current width and height.
 */
package com.quanotra.mitube.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top. Progress is a percentage, 0 to 100.
 */
public class RoundProgressBar extends View {
	private static final int MAX = 100;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int progress = 0;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Values outside 0..100 are clamped.
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a tenth of the shorter side but never under 2px, so a 200x120 view gives a
		// 12px stroke.
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
		// Insetting the oval by half the stroke keeps the ring's outer edge inside the padding.
		float inset = stroke / 2f;
		paint.setStrokeWidth(stroke);
		oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
				getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);

		paint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x33, 0x99, 0xDD));
		// Angle 0 is three o'clock, so -90 starts the arc at the top; a progress of 25 sweeps
		// 360*25/100 = 90 degrees, ending at three o'clock.
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);
	}
}
