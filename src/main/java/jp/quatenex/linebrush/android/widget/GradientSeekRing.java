/*
 * Draws a hue color ring with a thumb the user drags around the circle, and reports the chosen hue
 * to a listener. The constructor builds a rotated sweep gradient. onMeasure fits the ring radii to
 * the space available, and onDraw paints the ring, punches its center hole and draws the thumb.
 * The one shared state is mProgress, a screen angle that touches, restores and the private
 * setProgress write directly. The public setProgress and getProgress convert between that angle
 * and a hue offset by 90 degrees, and every change reaches the thumb and the listener through
 * onProgressRefresh.
 */
package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.linebrush.android.R;

public class GradientSeekRing extends View
{

	/**
	 * Number of hue steps in the sweep gradient.
	 */
	private static final int ANGLE_UNIT = 12;
	/**
	 * Rotates the color table by three of the twelve slots (90 degrees), so hue 0 lands in slot 9,
	 * the top of the ring, since a sweep gradient starts at the right and runs clockwise on
	 * screen.
	 */
	private static final int ANGLE_SHIFT = -3;
	/**
	 * Offset from public hue to screen angle; hue 0 maps to 270 degrees, straight up, where the
	 * color table puts red.
	 */
	private static final float HUE_ANGLE_SHIFT = -90;

	/**
	 * The gradient is centered at the origin, so onDraw must translate the canvas to the ring
	 * center before drawing with this paint.
	 */
	private Paint mSweepGradientPaint;
	private Paint mClearPaint;

	/**
	 * The original radius value of the inner circle shape.
	 */
	private final int mInnerRadiusOriginal;
	/**
	 * The original radius value of the outer circle shape.
	 */
	private final int mOuterRadiusOriginal;

	/**
	 * The radius value of the inner circle shape.
	 */
	private int mInnerRadius;
	/**
	 * The radius value of the outer circle shape.
	 */
	private int mOuterRadius;
	/**
	 * The radius value of the medium circle which exists between the inner and the outer circle.
	 */
	private int mMediumRadius;
	/**
	 * Null when the attribute is absent; its bounds are kept in coordinates relative to the ring
	 * center.
	 */
	private final Drawable mThumb;
	/**
	 * Stored as a screen angle in degrees, 0 at the right and growing clockwise; the initial -1
	 * lies outside that range, so the first setProgress always refreshes.
	 */
	private float mProgress = -1.f;
	private OnSeekRingChangeListener mOnSeekRingChangeListener;

	/**
	 * Seek ring interactive view Only accept full range of circle.
	 */
	public GradientSeekRing(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SweepGradientView, 0, 0);
		mInnerRadiusOriginal = typedArray.getDimensionPixelSize(R.styleable.SweepGradientView_innerRadius, 10);
		mOuterRadiusOriginal = typedArray.getDimensionPixelSize(R.styleable.SweepGradientView_outerRadius, 20);
		mThumb = typedArray.getDrawable(R.styleable.SweepGradientView_thumb);
		typedArray.recycle();

		// One slot more than the hue steps so the sweep ends on the color it starts with.
		final int[] colors = new int[ANGLE_UNIT + 1];
		final float hsv[] = new float[]
		{
				0, 1, 1
		};
		for (int i = 0; i < ANGLE_UNIT; ++i)
		{
			hsv[0] = 360.f * i / ANGLE_UNIT;
			// With i=0 (hue 0) the color goes to slot 9, and with i=3 (hue 90) to slot 0; slot k
			// is drawn at 30k degrees.
			colors[(i + ANGLE_UNIT + ANGLE_SHIFT) % ANGLE_UNIT] = Color.HSVToColor(hsv);
		}
		colors[ANGLE_UNIT] = colors[0];

		mSweepGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSweepGradientPaint.setShader(new SweepGradient(0f, 0f, colors, null));

		//Paint for inner area clear mode.
		mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void setProgress(float hue)
	{
		// A single wrap turns a hue into the stored angle: hue 0 gives -90, then 270, and hue 180
		// gives 90.
		hue += HUE_ANGLE_SHIFT;
		if (hue > 360f)
		{
			hue -= 360f;
		}
		else if (hue < 0f)
		{
			hue += 360f;
		}
		setProgress(hue, false);
	}

	private void setProgress(float hue, boolean fromUser)
	{
		// Equal values are skipped, so repeated calls neither redraw nor notify the listener.
		if (hue != mProgress)
		{
			mProgress = hue;
			// Before layout the view has no width and the thumb radius may still be zero, so the
			// update is queued; the runnable reads mProgress when it runs, so only the latest
			// value is applied.
			if (getWidth() == 0)
			{
				post(mRefreshProgressRunnable);
			}
			else
			{
				onProgressRefresh(mProgress, fromUser);
			}
		}
	}

	public float getProgress()
	{
		// Reverses the shift in setProgress; a stored 270 gives 360, which the strict check leaves
		// as 360 rather than 0.
		float hue = mProgress - HUE_ANGLE_SHIFT;
		if (hue > 360f)
		{
			hue -= 360f;
		}
		else if (hue < 0f)
		{
			hue += 360f;
		}
		return hue;
	}

	private void onStartTrackingTouch()
	{
		mIsDragging = true;
		if (mOnSeekRingChangeListener != null)
		{
			mOnSeekRingChangeListener.onStartTrackingTouch(this);
		}
	}

	private void onStopTrackingTouch()
	{
		mIsDragging = false;
		if (mOnSeekRingChangeListener != null)
		{
			mOnSeekRingChangeListener.onStopTrackingTouch(this);
		}
	}

	private boolean mIsDragging = false;

	private void onProgressRefresh(float hue, boolean fromUser)
	{
		if (mThumb != null)
		{
			float radian = (float) Math.toRadians(hue);
			// Centers the thumb on the middle circle at the stored angle; with mMediumRadius 15,
			// angle 0 and a 10x10 thumb, the bounds run from (10,-5) to (20,5).
			int x = (int) (mMediumRadius * FloatMath.cos(radian) - mThumb.getIntrinsicWidth() / 2);
			int y = (int) (mMediumRadius * FloatMath.sin(radian) - mThumb.getIntrinsicHeight() / 2);
			mThumb.setBounds(x, y, x + mThumb.getIntrinsicWidth(), y + mThumb.getIntrinsicHeight());
			invalidate();
		}
		if (mOnSeekRingChangeListener != null)
		{
			// The listener gets the public hue, not the stored screen angle.
			mOnSeekRingChangeListener.onProgressChanged(this, getProgress(), fromUser);
		}
	}

	private Runnable mRefreshProgressRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			onProgressRefresh(mProgress, false);
		}
	};

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		//Size the circle based on the available width & height; an unspecified spec sets no limit
		int outerRadius = mOuterRadiusOriginal;
		// Caps the radius at half the content width and height; the defaults 10 and 20 with 30
		// pixels of width and no padding give outer 15, inner 10*15/20 = 7 by integer division,
		// and medium 11.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) outerRadius = Math.min(
				outerRadius,
				(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()) / 2);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) outerRadius = Math.min(
				outerRadius,
				(MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) / 2);

		mInnerRadius = mInnerRadiusOriginal * outerRadius / mOuterRadiusOriginal;
		mOuterRadius = outerRadius;

		mMediumRadius = (mInnerRadius + mOuterRadius) / 2;

		int dw = mOuterRadius * 2;
		int dh = dw;

		dw += getPaddingLeft() + getPaddingRight();
		dh += getPaddingTop() + getPaddingBottom();

		// resolveSize lets an exact or smaller parent spec override the wanted diameter plus
		// padding.
		setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		final int sc = canvas.save();

		canvas.translate(getPaddingLeft() + mOuterRadius, getPaddingTop() + mOuterRadius);

		// The offscreen layer keeps the CLEAR circle to the ring just drawn, so the hole shows
		// what lies beneath rather than clearing pixels drawn before this view; the thumb is drawn
		// after the clear so it is not cut away.
		canvas.saveLayer(null, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		canvas.drawCircle(0, 0, mOuterRadius, mSweepGradientPaint);
		canvas.drawCircle(0, 0, mInnerRadius, mClearPaint);

		if (mThumb != null)
		{
			mThumb.draw(canvas);
		}

		// Pops both the layer, compositing it onto the canvas, and the translation.
		canvas.restoreToCount(sc);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}

		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Returning false for a down outside the band declines the gesture, so its later
			// events are not delivered here.
			if (isOutOfRing(event.getX(), event.getY()))
			{
				return false;
			}
			setPressed(true);
			if (mThumb != null)
			{
				// This may be within the padding region.
				invalidate(mThumb.getBounds());
			}
			onStartTrackingTouch();

			trackTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			if (mIsDragging)
			{
				trackTouchEvent(event);
			}
			else
			{
				// A move with no drag in progress starts one here and also asks ancestors not to
				// intercept.
				setPressed(true);
				if (mThumb != null)
				{
					// This may be within the padding region.
					invalidate(mThumb.getBounds());
				}
				onStartTrackingTouch();
				trackTouchEvent(event);
				attemptClaimDrag();
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mIsDragging)
			{
				trackTouchEvent(event);
				onStopTrackingTouch();
				setPressed(false);
			}
			else
			{
				// Touch up when we never crossed the touch slop threshold should
				// be interpreted as a tap-seek to that location.
				onStartTrackingTouch();
				trackTouchEvent(event);
				onStopTrackingTouch();
			}

			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancel ends tracking without moving the thumb.
			if (mIsDragging)
			{
				onStopTrackingTouch();
				setPressed(false);
			}
			invalidate();
			break;
		}
		return true;
	}

	private boolean isOutOfRing(float x, float y)
	{
		final float dx = x - mOuterRadius - getPaddingLeft();
		final float dy = y - mOuterRadius - getPaddingTop();
		// Compares squared distances to avoid a square root; points on either edge count as
		// inside.
		final float distance = (dx * dx + dy * dy);
		return distance < mInnerRadius * mInnerRadius || distance > mOuterRadius * mOuterRadius;
	}

	private void trackTouchEvent(MotionEvent event)
	{
		final float dx = event.getX() - mOuterRadius - getPaddingLeft();
		final float dy = event.getY() - mOuterRadius - getPaddingTop();
		// atan2 gives -180 to 180 in screen coordinates, wrapped below to 0..360; a touch straight
		// below the center gives 90, reported as hue 180. The angle goes in unshifted because
		// mProgress already holds screen angles.
		float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
		if (angle < 0)
		{
			angle += 360;
		}
		setProgress(angle, true);
	}

	public void setOnSeekRingChangeListener(final OnSeekRingChangeListener l)
	{
		mOnSeekRingChangeListener = l;
	}

	public interface OnSeekRingChangeListener
	{
		/**
		 * hue is the public value from getProgress; fromUser is true only for touch-driven
		 * changes.
		 */
		void onProgressChanged(GradientSeekRing hueSeekRing, float hue, boolean fromUser);

		void onStartTrackingTouch(GradientSeekRing hueSeekRing);

		void onStopTrackingTouch(GradientSeekRing hueSeekRing);
	}

	/**
	 * Tries to claim the user's drag motion, and requests disallowing any
	 * ancestors from stealing events in the drag.
	 */
	private void attemptClaimDrag()
	{
		if (getParent() != null)
		{
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	static class SavedState extends BaseSavedState
	{
		float hue;

		/**
		 * Constructor called from {@link GradientSeekRing#onSaveInstanceState()}
		 */
		SavedState(Parcelable superState)
		{
			super(superState);
		}

		/**
		 * Constructor called from {@link #CREATOR}
		 */
		private SavedState(Parcel in)
		{
			super(in);

			// Reads in the order writeToParcel writes: super state first, then the hue.
			hue = in.readFloat();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeFloat(hue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
		{
			public SavedState createFromParcel(Parcel in)
			{
				return new SavedState(in);
			}

			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};

	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();

		final SavedState ss = new SavedState(superState);

		// Saves the raw screen angle, which is why restore passes it to the private setter without
		// shifting.
		ss.hue = mProgress;

		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// Expects the state built by onSaveInstanceState; any other Parcelable type fails this
		// cast.
		final SavedState ss = (SavedState) state;

		super.onRestoreInstanceState(ss.getSuperState());
		setProgress(ss.hue, false);
	}
}
