/*
 * The view draws through a MATRIX scale type. updateMatrix rebuilds that matrix from scratch out
 * of the drawable size, the rotation, the view size and the current zoom, and it runs on each new
 * bitmap, each size change and each animation frame. A double tap sets the zoom centre, then
 * animates scale with a posted runnable that reschedules itself until the duration ends. The state
 * it keeps is the scale, the rotation and the zoom centre; dispose drops the listener and the
 * image.
 */
package com.valtaren.primadeskclient.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.valtaren.primadeskclient.imagezoom.easing.Cubic;

/**
 * Shows one bitmap turned by a rotation and fitted whole into the view, centred. A double tap
 * zooms in on the tapped point, the next one back out to the fit; every touch is reported to the
 * OnImageTouchedListener.
 */
public class ImageViewTouch extends ImageView implements IDisposable {

	public interface OnImageTouchedListener {
		void onImageTouched(MotionEvent event);
	}

	/**
	 * The double-tap target is twice the fitted size.
	 */
	private static final float ZOOM_IN_SCALE = 2f;
	private static final float ZOOM_DURATION = 200f;
	private static final long FRAME_DELAY = 16;

	private final Matrix displayMatrix = new Matrix();
	private final GestureDetector gestureDetector;
	private OnImageTouchedListener onImageTouchedListener;
	private int rotation;
	// Zoom over the fit, about (zoomCenterX, zoomCenterY) in view coordinates
	private float scale = 1f;
	private float zoomCenterX;
	private float zoomCenterY;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX is required, because with any other scale type ImageView ignores the matrix set
		// in updateMatrix.
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (scale > 1f) {
					zoomTo(1f);
				} else {
					zoomCenterX = e.getX();
					zoomCenterY = e.getY();
					zoomTo(ZOOM_IN_SCALE);
				}
				return true;
			}
		});
	}

	public void setOnImageTouchedListener(OnImageTouchedListener listener) {
		onImageTouchedListener = listener;
	}

	/**
	 * Shows bitmap turned by rotation degrees; reset drops any zoom, otherwise it is kept.
	 */
	public void setImageBitmapReset(Bitmap bitmap, int rotation, boolean reset) {
		this.rotation = rotation;
		if (reset) {
			scale = 1f;
		}
		setImageBitmap(bitmap);
		updateMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (onImageTouchedListener != null) {
			onImageTouchedListener.onImageTouched(event);
		}
		gestureDetector.onTouchEvent(event);
		// Every event is consumed so that the view keeps receiving the rest of the gesture, which
		// the double-tap detector needs.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view size, which is 0 before the first layout, and updateMatrix
		// skips until then.
		updateMatrix();
	}

	public void dispose() {
		onImageTouchedListener = null;
		setImageDrawable(null);
	}

	/**
	 * Eases the zoom from where it is to targetScale over ZOOM_DURATION ms, a step a frame.
	 */
	private void zoomTo(final float targetScale) {
		final float startScale = scale;
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			public void run() {
				// t is clamped so that the last frame lands exactly on targetScale: from 200 ms
				// on, t is 200 and easeOut returns the start plus the whole change.
				float t = Math.min(ZOOM_DURATION, SystemClock.uptimeMillis() - startTime);
				scale = Cubic.easeOut(t, startScale, targetScale - startScale, ZOOM_DURATION);
				updateMatrix();
				if (t < ZOOM_DURATION) {
					// The runnable reposts itself about 16 ms later, once a frame, until t reaches
					// the duration.
					postDelayed(this, FRAME_DELAY);
				}
			}
		});
	}

	private void updateMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		// Quarter turns swap width and height: 90 or 270 count as sideways, 0 or 180 do not.
		boolean sideways = (rotation / 90) % 2 != 0;
		// Example: a 400x200 image turned by 90 degrees, in a 300x600 view, takes up 200 by 400,
		// so fitScale = min(300/200, 600/400) = 1.5.
		float fitScale = Math.min(getWidth() / (sideways ? imageHeight : imageWidth),
				getHeight() / (sideways ? imageWidth : imageHeight));

		displayMatrix.reset();
		// The order matters. The image is centred on the origin so that the rotation turns it
		// about its middle, then fitted, then moved to the view centre, then zoomed about the tap
		// point.
		displayMatrix.postTranslate(-imageWidth / 2f, -imageHeight / 2f);
		displayMatrix.postRotate(rotation);
		displayMatrix.postScale(fitScale, fitScale);
		displayMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		// At scale 1 this step changes nothing, so the zoom centre matters only while zoomed in.
		displayMatrix.postScale(scale, scale, zoomCenterX, zoomCenterY);
		setImageMatrix(displayMatrix);
	}
}
