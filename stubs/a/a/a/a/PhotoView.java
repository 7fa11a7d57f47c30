// Stand-in for the PhotoView image view: an ImageView that fits its image, rotates it and reports taps.
package a.a.a.a;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private float mRotation;
	private PhotoViewAttacher.OnViewTapListener mViewTapListener;
	private final GestureDetector mGestureDetector;

	public PhotoView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mViewTapListener != null) {
					mViewTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
				}
				return true;
			}
		});
	}

	// this stand-in shows the image fitted and does not zoom, so there is no ceiling to keep
	public void setMaximumScale(float maximumScale) {
	}

	public void setRotationBy(float degrees) {
		mRotation = (mRotation + degrees) % 360;
		updateMatrix();
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	// fits the rotated image into the view, centred
	private void updateMatrix() {
		Drawable d = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || width <= 0 || height <= 0) {
			return;
		}
		RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		Matrix matrix = new Matrix();
		matrix.setRotate(mRotation, image.centerX(), image.centerY());
		RectF rotated = new RectF();
		matrix.mapRect(rotated, image);
		Matrix fit = new Matrix();
		fit.setRectToRect(rotated, new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
		matrix.postConcat(fit);
		setImageMatrix(matrix);
	}
}
