/*
 * Draws a horizontal bar of segmentCount equal segments with gaps between them. It fills the bar
 * in primaryColor up to the drawable's level, on the 0 to 10000 scale, and draws the rest in
 * secondaryColor. A level change forces a redraw.
 */
package com.lanrario.callmanager.levelbar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class LevelBarDrawable extends Drawable {
	private final int primaryColor;
	private final int secondaryColor;
	private final int segmentCount;

	private final Paint paint = new Paint();
	private final RectF rect = new RectF();
	
	public LevelBarDrawable(int primaryColor, int secondaryColor, int segmentCount) {
		this.primaryColor = primaryColor;
		this.secondaryColor = secondaryColor;
		this.segmentCount = segmentCount;
	}
	
	@Override
	protected boolean onLevelChange(int level) {
		// Invalidating makes draw run again with the new level; returning true reports that the
		// change altered the drawable's appearance.
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		float percent = (float)getLevel() / 10000;
		
		Rect bounds = getBounds();
		
		// The gap between segments is twice the bar height. Example: width 300, height 10 and 4
		// segments give a gap of 20 and a segment width of (300 - 3*20)/4 = 60.
		float xMargin = bounds.height() * 2;
		float segmentWidth = (bounds.width() - (segmentCount - 1f) * xMargin) / segmentCount;
		
		rect.set(0f, 0f, segmentWidth, bounds.height());

		paint.setColor(primaryColor);
		
		for (int i = 0; i < segmentCount; ++i) {
			float segmentStartPercent = (float)i / (float)segmentCount;
			float segmentEndPercent = (float)(i + 1) / (float)segmentCount;
			
			// The segment holding the level is split at x2, and the paint stays secondaryColor for
			// every later segment. Example: level 5000 with 4 segments fills segment 1 fully, then
			// matches segment 2 again with partialPercent 0, so segment 2 is drawn all in
			// secondaryColor.
			if (segmentStartPercent <= percent && percent <= segmentEndPercent) {
				float partialPercent = (percent - segmentStartPercent) * (float)segmentCount;
				float x2 = rect.left + rect.width() * partialPercent;
				
				canvas.drawRect(rect.left, rect.top, x2, rect.bottom, paint);
				paint.setColor(secondaryColor);
				canvas.drawRect(x2, rect.top, rect.right, rect.bottom, paint);
			} else {
				canvas.drawRect(rect, paint);
			}
			
			rect.offset(rect.width() + xMargin, 0);
		}
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter cf) { }

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

}
