package jp.quatenex.linebrush.android.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The platform's ScaleGestureDetector behind a listener that receives this class.
 */
public class ScaleGestureDetector14 {
	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector14 detector);

		boolean onScaleBegin(ScaleGestureDetector14 detector);

		void onScaleEnd(ScaleGestureDetector14 detector);
	}

	private final ScaleGestureDetector mDetector;

	public ScaleGestureDetector14(Context context, final OnScaleGestureListener listener) {
		mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return listener.onScaleBegin(ScaleGestureDetector14.this);
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return listener.onScale(ScaleGestureDetector14.this);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				listener.onScaleEnd(ScaleGestureDetector14.this);
			}
		});
	}

	public float getFocusX() {
		return mDetector.getFocusX();
	}

	public float getFocusY() {
		return mDetector.getFocusY();
	}

	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}
}
