package com.mivavan.lib.customview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Three bars that turn into an arrow as the parameter goes from 0 to 1. The icon spins half a turn
 * on the way; when flipped it goes on spinning the same way back to the bars.
 */
public class DrawerArrowDrawable extends Drawable {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mSize;
	private float mParameter;
	private boolean mFlip;

	public DrawerArrowDrawable(Resources resources) {
		float density = resources.getDisplayMetrics().density;
		mSize = Math.round(24 * density);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.SQUARE);
		mPaint.setStrokeWidth(2 * density);
	}

	public void setStrokeColor(int color) {
		mPaint.setColor(color);
		invalidateSelf();
	}

	public void setFlip(boolean flip) {
		mFlip = flip;
		invalidateSelf();
	}

	public void setParameter(float parameter) {
		mParameter = Math.max(0, Math.min(1, parameter));
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float p = mParameter;
		float half = mSize * 0.375f;
		float gap = mSize * 0.25f;
		float head = half * 0.6f;
		canvas.save();
		canvas.translate(bounds.exactCenterX(), bounds.exactCenterY());
		canvas.rotate(mFlip ? 360 - 180 * p : 180 * p);
		// the middle bar stays; the outer bars close on its right end to make the arrow head
		canvas.drawLine(-half, 0, half, 0, mPaint);
		for (int side = -1; side <= 1; side += 2) {
			float startX = -half + p * (2 * half - head);
			float startY = side * (gap + p * (head - gap));
			canvas.drawLine(startX, startY, half, side * gap * (1 - p), mPaint);
		}
		canvas.restore();
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
