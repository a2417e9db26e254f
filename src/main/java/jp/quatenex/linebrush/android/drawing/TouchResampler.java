package jp.quatenex.linebrush.android.drawing;

import android.view.MotionEvent;

/**
 * Turns the touch events of one finger into a path and reports its progress.
 */
public abstract class TouchResampler {
	public abstract boolean onTouchEvent(MotionEvent ev);

	protected abstract void onTouchDown(float x, float y);

	/**
	 * touchDistance is the length of the path so far.
	 */
	protected abstract void onTouchMove(float x, float y, float touchDistance);

	protected abstract void onTouchUp();
}
