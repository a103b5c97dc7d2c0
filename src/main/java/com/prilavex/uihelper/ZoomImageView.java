/*
 * All movement goes through matrix. fitImage resets it to the centred fit whenever the image or
 * the view size changes. onTouchEvent rebuilds it on each move from savedMatrix, the copy taken
 * when a gesture phase starts, plus the offset or scale since then. mode tracks which phase is
 * active, and moved separates a tap from a gesture, using the system touch slop as the threshold.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Shows an image fitted to the view. Two fingers zoom it (from the fitted size up to four times
 * that), one finger drags it, and a tap that does not move is reported to the listener.
 */
public class ZoomImageView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MAX_ZOOM = 4f;

	public interface onImageTouchedListener {
		/** Called on a tap, with MotionEvent.ACTION_UP. */
		void onImageTouched(int state);
	}

	private onImageTouchedListener listener;
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch began; the zoom follows the current spacing divided by this.
	 */
	private float oldDistance;
	/**
	 * X scale of the fitted matrix; zoom is kept between this and MAX_ZOOM times it.
	 */
	private float fitScale = 1f;
	private int mode = NONE;
	/**
	 * Set once a drag passes the slop or a second finger lands; a tap is reported only while it
	 * stays false.
	 */
	private boolean moved;
	private int touchSlop;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes ImageView draw with the matrix given to setImageMatrix instead of fitting
		// the image itself.
		setScaleType(ScaleType.MATRIX);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnImageTouchedListener(onImageTouchedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** Scales the image to fit the view and centres it. */
	private void fitImage() {
		Drawable d = getDrawable();
		// Also reached from the super constructor, before the fields are set, while the size is 0.
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		// CENTER keeps the aspect ratio: a 400x200 image in a 200x200 view is scaled by 0.5 to
		// 200x100 and shifted down 50.
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		fitScale = scaleOf(matrix);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Drag offsets are measured from start and applied to this snapshot.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			moved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			moved = true;
			oldDistance = distance(event);
			// Fingers 10 px or less apart give an unreliable ratio, so no pinch starts and mode
			// stays DRAG. moved is already set, so lifting will not count as a tap.
			if (oldDistance > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				float dx = event.getX() - start.x;
				float dy = event.getY() - start.y;
				// Until the finger has moved touchSlop pixels the image stays put, so jitter
				// during a tap neither drags the image nor cancels the tap.
				if (!moved && Math.hypot(dx, dy) < touchSlop) {
					break;
				}
				moved = true;
				matrix.set(savedMatrix);
				matrix.postTranslate(dx, dy);
				setImageMatrix(matrix);
			} else if (mode == ZOOM && event.getPointerCount() >= 2) {
				float newDistance = distance(event);
				if (newDistance > 10f) {
					// The target is clamped, then applied to the snapshot as a ratio around the
					// pinch midpoint. Example: fitScale 0.5, base 0.5, spacing from 100 to 300
					// gives 1.5, within 0.5..2, so postScale(3).
					float base = scaleOf(savedMatrix);
					float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, base * newDistance / oldDistance));
					matrix.set(savedMatrix);
					matrix.postScale(target / base, target / base, mid.x, mid.y);
					setImageMatrix(matrix);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the image goes on dragging from where it is.
			if (event.getPointerCount() == 2) {
				// The lifting pointer is at getActionIndex, so with two pointers the other one is
				// index 1 or 0. A fresh snapshot and start point keep the image from jumping back
				// to the old drag offset.
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				savedMatrix.set(matrix);
				start.set(event.getX(remaining), event.getY(remaining));
				mode = DRAG;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved && listener != null) {
				listener.onImageTouched(MotionEvent.ACTION_UP);
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			mode = NONE;
			break;
		}
		// Consuming every event keeps the following MOVE and UP events coming to this view.
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static float scaleOf(Matrix m) {
		float[] values = new float[9];
		m.getValues(values);
		// Only MSCALE_X is read; every scale applied here is uniform, so it stands for the whole
		// zoom.
		return values[Matrix.MSCALE_X];
	}
}
