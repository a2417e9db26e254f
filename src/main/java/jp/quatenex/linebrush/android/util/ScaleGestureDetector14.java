package jp.quatenex.linebrush.android.util;

import android.content.Context;
import android.view.MotionEvent;

/**
 * A two-finger scale detector. A gesture begins as soon as a second finger goes down (unless the
 * listener's onScaleBegin returns false), every move of the two fingers is reported through onScale
 * with their midpoint as the focus, and it ends when either finger lifts or the gesture is
 * cancelled. The scale factor is the span between the fingers now over the span when onScale last
 * returned true, so movement the listener leaves unhandled accumulates.
 */
public class ScaleGestureDetector14 {
	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector14 detector);

		boolean onScaleBegin(ScaleGestureDetector14 detector);

		void onScaleEnd(ScaleGestureDetector14 detector);
	}

	private final OnScaleGestureListener mListener;
	private boolean mInProgress;
	private float mFocusX;
	private float mFocusY;
	private float mCurrSpan;
	private float mPrevSpan;

	public ScaleGestureDetector14(Context context, OnScaleGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			if (!mInProgress) {
				measure(event);
				mPrevSpan = mCurrSpan;
				mInProgress = mListener.onScaleBegin(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mInProgress) {
				measure(event);
				if (mListener.onScale(this)) {
					mPrevSpan = mCurrSpan;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Only the first two fingers make the gesture; a third one lifting leaves it running.
			if (event.getActionIndex() >= 2) {
				break;
			}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mInProgress) {
				mInProgress = false;
				mListener.onScaleEnd(this);
			}
			break;
		}
		return true;
	}

	private void measure(MotionEvent event) {
		float x0 = event.getX(0);
		float y0 = event.getY(0);
		float x1 = event.getX(1);
		float y1 = event.getY(1);
		mFocusX = (x0 + x1) / 2;
		mFocusY = (y0 + y1) / 2;
		mCurrSpan = (float) Math.hypot(x1 - x0, y1 - y0);
	}

	public float getFocusX() {
		return mFocusX;
	}

	public float getFocusY() {
		return mFocusY;
	}

	public float getScaleFactor() {
		return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1;
	}

	public boolean isInProgress() {
		return mInProgress;
	}
}
