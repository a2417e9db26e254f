package jp.quatenex.linebrush.android.util;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The platform's ScaleGestureDetector, reporting to a listener that receives this class.
 */
public class ScaleGestureDetector14 extends ScaleGestureDetector {
	public interface OnScaleGestureListener {
		boolean onScale(ScaleGestureDetector14 detector);

		boolean onScaleBegin(ScaleGestureDetector14 detector);

		void onScaleEnd(ScaleGestureDetector14 detector);
	}

	public ScaleGestureDetector14(Context context, final OnScaleGestureListener listener) {
		super(context, new ScaleGestureDetector.OnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return listener.onScaleBegin((ScaleGestureDetector14) detector);
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return listener.onScale((ScaleGestureDetector14) detector);
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				listener.onScaleEnd((ScaleGestureDetector14) detector);
			}
		});
	}
}
