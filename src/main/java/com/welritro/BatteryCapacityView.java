/*
 * Draws a filled bar whose length tracks a battery level: setBatteryElectricity turns a 0 to 100
 * value into a fraction and requests a redraw, and onDraw paints the bar from that fraction.
 */
package com.welritro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BatteryCapacityView extends View {

	/**
	 * Fraction of the bar to fill; it starts at 1, so the bar is full until a level is set.
	 */
	private float percent = 1;

	public BatteryCapacityView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paintCapacity = new Paint();
		paintCapacity.setAntiAlias(true);
		paintCapacity.setStyle(Paint.Style.FILL);
		// A level of 20 gives 0.2 and the pink fill; 21 gives 0.21 and white.
		if (percent > 0.2F) {
			paintCapacity.setColor(Color.WHITE);
		} else {
			paintCapacity.setColor(Color.rgb(255, 168, 160));
		}
		final float left = 7.5f;
		// Example: width 113.5 gives 113.5 - 13.5 - 7.5 = 92.5; at 50 the bar spans 7.5 to 53.75.
		float right = (getWidth() - 13.5f - left);
		float bottom = (getHeight() - 8);
		right = percent * right;
		canvas.drawRect(new RectF(left, 8, left + right, bottom), paintCapacity);
	}

	/**
	 * @param battery
	 *            0~100
	 */
	public void setBatteryElectricity(int battery) {
		// Float division keeps the fraction, so 37 becomes 0.37 and not 0.
		percent = battery / 100f;
		invalidate();
	}
}
