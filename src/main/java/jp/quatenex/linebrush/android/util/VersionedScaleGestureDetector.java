/*
 * Hides a scale gesture detector behind one abstract type, so callers depend on a single listener
 * interface and a single set of accessors. Each private subclass owns one delegate detector. It
 * passes touch events and the focus, scale factor and progress queries to that delegate. It also
 * turns the delegate's callbacks into calls on the caller's listener, passing the wrapper rather
 * than the delegate. newInstance is the only public way to get an instance, and it returns the
 * ScaleGestureDetector14-backed variant. Callers feed each MotionEvent to onTouchEvent and read
 * the scale factor and focus from the detector handed to their callbacks.
 */
package jp.quatenex.linebrush.android.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public abstract class VersionedScaleGestureDetector {
	/**
	 * Mirrors the platform listener shape but receives the wrapper, so listener code never depends
	 * on which delegate type is underneath.
	 */
	public interface OnScaleGestureListener {

		public abstract boolean onScale(VersionedScaleGestureDetector detector);
        public abstract boolean onScaleBegin(VersionedScaleGestureDetector detector);
        public abstract void onScaleEnd(VersionedScaleGestureDetector detector);
	}
	
	/**
	 * Backed by the framework's android.view.ScaleGestureDetector.
	 */
	private static class NativeScaleGestureDetector extends VersionedScaleGestureDetector  {
		
		private ScaleGestureDetector mScaleGestureDetectorDelegate;
	
		/**
		 * The anonymous adapter captures listener and returns its booleans unchanged, so whatever
		 * the delegate does with those return values still applies.
		 */
		private NativeScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
			mScaleGestureDetectorDelegate = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					// NativeScaleGestureDetector.this is the wrapper, not the anonymous adapter,
					// so the listener can query focus and scale through the public type.
					return listener.onScaleBegin(NativeScaleGestureDetector.this);
				}
				
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					return listener.onScale(NativeScaleGestureDetector.this);
				}
				
				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {
					listener.onScaleEnd(NativeScaleGestureDetector.this);
				}
			});
		}

		@Override
		public float getFocusX() {
			return mScaleGestureDetectorDelegate.getFocusX();
		}

		@Override
		public float getFocusY() {
			return mScaleGestureDetectorDelegate.getFocusY();
		}

		@Override
		public float getScaleFactor() {
			return mScaleGestureDetectorDelegate.getScaleFactor();
		}

		@Override
		public boolean isInProgress() {
			return mScaleGestureDetectorDelegate.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return mScaleGestureDetectorDelegate.onTouchEvent(event);
		}
	}
	
	/**
	 * Same forwarding as the native variant, but over ScaleGestureDetector7 and its own listener
	 * interface.
	 */
	private static class EclairScaleGestureDetector extends VersionedScaleGestureDetector {
		private ScaleGestureDetector7 mScaleGestureDetectorDelegate;
	
		private EclairScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
			mScaleGestureDetectorDelegate = new ScaleGestureDetector7(context, new ScaleGestureDetector7.OnScaleGestureListener() {
				@Override
				public boolean onScaleBegin(ScaleGestureDetector7 detector) {
					return listener.onScaleBegin(EclairScaleGestureDetector.this);
				}
				
				@Override
				public boolean onScale(ScaleGestureDetector7 detector) {
					return listener.onScale(EclairScaleGestureDetector.this);
				}
				
				@Override
				public void onScaleEnd(ScaleGestureDetector7 detector) {
					listener.onScaleEnd(EclairScaleGestureDetector.this);
				}
			});
		}

		@Override
		public float getFocusX() {
			return mScaleGestureDetectorDelegate.getFocusX();
		}

		@Override
		public float getFocusY() {
			return mScaleGestureDetectorDelegate.getFocusY();
		}

		@Override
		public float getScaleFactor() {
			return mScaleGestureDetectorDelegate.getScaleFactor();
		}

		@Override
		public boolean isInProgress() {
			return mScaleGestureDetectorDelegate.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return mScaleGestureDetectorDelegate.onTouchEvent(event);
		}
	}
	
	/**
	 * Same forwarding again, over ScaleGestureDetector14 and its listener interface.
	 */
	private static class ICSScaleGestureDetector extends VersionedScaleGestureDetector {
		private ScaleGestureDetector14 mScaleGestureDetectorDelegate;
	
		private ICSScaleGestureDetector(Context context, final OnScaleGestureListener listener) {
			mScaleGestureDetectorDelegate = new ScaleGestureDetector14(context, new ScaleGestureDetector14.OnScaleGestureListener() {
				@Override
				public boolean onScaleBegin(ScaleGestureDetector14 detector) {
					return listener.onScaleBegin(ICSScaleGestureDetector.this);
				}
				
				@Override
				public boolean onScale(ScaleGestureDetector14 detector) {
					return listener.onScale(ICSScaleGestureDetector.this);
				}
				
				@Override
				public void onScaleEnd(ScaleGestureDetector14 detector) {
					listener.onScaleEnd(ICSScaleGestureDetector.this);
				}
			});
		}

		@Override
		public float getFocusX() {
			return mScaleGestureDetectorDelegate.getFocusX();
		}

		@Override
		public float getFocusY() {
			return mScaleGestureDetectorDelegate.getFocusY();
		}

		@Override
		public float getScaleFactor() {
			return mScaleGestureDetectorDelegate.getScaleFactor();
		}

		@Override
		public boolean isInProgress() {
			return mScaleGestureDetectorDelegate.isInProgress();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return mScaleGestureDetectorDelegate.onTouchEvent(event);
		}
	}
	
	/**
	 * Always builds the ScaleGestureDetector14-backed variant, whatever the platform version. The
	 * listener stays reachable through the delegate's adapter for as long as the detector lives.
	 */
	public static VersionedScaleGestureDetector newInstance(Context context, final OnScaleGestureListener listener) {
		return new ICSScaleGestureDetector(context, listener);
	}
	
	public abstract float getFocusX();

	public abstract float getFocusY();

	/**
	 * Each subclass returns its delegate's value unchanged. The same holds for the focus and
	 * progress accessors.
	 */
	public abstract float getScaleFactor();

	public abstract boolean isInProgress();

	/**
	 * The only input path: each subclass passes the event to its delegate and returns its result.
	 * Listener callbacks can only come from the delegate's adapter.
	 */
	public abstract boolean onTouchEvent(MotionEvent event);
}
