/*
 * Wraps the platform scale detector so that listeners receive this subclass. The constructor gives
 * the platform an adapter listener whose three callbacks cast the detector and forward each call
 * to the given listener.
 */
package jp.quatenex.linebrush.android.util;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The platform's ScaleGestureDetector, reporting to a listener that receives this class.
 */
public class ScaleGestureDetector7 extends ScaleGestureDetector {
	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector7 detector);

		boolean onScaleBegin(ScaleGestureDetector7 detector);

		void onScaleEnd(ScaleGestureDetector7 detector);
	}

	public ScaleGestureDetector7(Context context, final OnScaleGestureListener listener) {
		super(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// The cast holds because the platform passes its callbacks the detector they were
				// registered with, which is this instance.
				return listener.onScaleBegin((ScaleGestureDetector7) detector);
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return listener.onScale((ScaleGestureDetector7) detector);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				listener.onScaleEnd((ScaleGestureDetector7) detector);
			}
		});
	}
}
