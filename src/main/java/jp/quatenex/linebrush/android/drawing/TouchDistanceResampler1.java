package jp.quatenex.linebrush.android.drawing;

import android.view.MotionEvent;

/**
 * Keeps every sample of the stroke with its distance along the path, so that points can be read
 * back at any distance, with the speed of the segment they lie on in pixels per millisecond.
 */
public abstract class TouchDistanceResampler1 extends TouchResampler {
	private float[] mX = new float[64];
	private float[] mY = new float[64];
	private float[] mDistance = new float[64];
	private long[] mTime = new long[64];
	private int mCount;
	private int mSegment;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mCount = 0;
			mSegment = 1;
			add(ev.getX(), ev.getY(), ev.getEventTime());
			onTouchDown(ev.getX(), ev.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < ev.getHistorySize(); i++) {
				add(ev.getHistoricalX(i), ev.getHistoricalY(i), ev.getHistoricalEventTime(i));
			}
			add(ev.getX(), ev.getY(), ev.getEventTime());
			onTouchMove(ev.getX(), ev.getY(), mDistance[mCount - 1]);
			if (ev.getActionMasked() != MotionEvent.ACTION_MOVE) onTouchUp();
			return true;
		}
		return false;
	}

	private void add(float x, float y, long time) {
		if (mCount == mX.length) {
			final int n = mCount * 2;
			mX = java.util.Arrays.copyOf(mX, n);
			mY = java.util.Arrays.copyOf(mY, n);
			mDistance = java.util.Arrays.copyOf(mDistance, n);
			mTime = java.util.Arrays.copyOf(mTime, n);
		}
		float d = 0;
		if (mCount > 0) {
			d = mDistance[mCount - 1] + (float) Math.hypot(x - mX[mCount - 1], y - mY[mCount - 1]);
		}
		mX[mCount] = x;
		mY[mCount] = y;
		mDistance[mCount] = d;
		mTime[mCount] = time;
		mCount++;
	}

	/**
	 * Writes x, y and speed at the distance into xyv; false once the distance is past the end of
	 * the path so far. Distances are read in increasing order within one stroke.
	 */
	protected boolean getXYVAtDistance(float distance, float[] xyv) {
		if (mCount == 0 || distance > mDistance[mCount - 1]) return false;
		if (mCount == 1) {
			xyv[0] = mX[0];
			xyv[1] = mY[0];
			xyv[2] = 0;
			return true;
		}
		while (mSegment < mCount - 1 && mDistance[mSegment] < distance) mSegment++;
		final int i = mSegment;
		final float length = mDistance[i] - mDistance[i - 1];
		final float t = length > 0 ? Math.max(0, (distance - mDistance[i - 1]) / length) : 1;
		xyv[0] = mX[i - 1] + (mX[i] - mX[i - 1]) * t;
		xyv[1] = mY[i - 1] + (mY[i] - mY[i - 1]) * t;
		xyv[2] = length / Math.max(1, mTime[i] - mTime[i - 1]);
		return true;
	}
}
