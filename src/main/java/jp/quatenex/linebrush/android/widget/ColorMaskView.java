/*
 * Draws up to three stacked drawables declared in XML: a background, a mask whose remaining area
 * is filled with colour, and a foreground on top. The mask pass runs in an offscreen layer. The
 * mask is drawn first and an optional circle is cleared out of it. An optional tiled bitmap
 * pattern is then kept only where the mask remains. Finally, either the flat colour from setColor
 * or a per-pixel colorized gradient from setColorize is composited onto what is left. Size changes
 * lay out every layer to the padded content area and rebuild the scratch bitmap used for the
 * gradient; detaching recycles that bitmap.
 */
package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.drawing.Colorize;

public class ColorMaskView extends View {
	/**
	 * Six stops spread evenly from top to bottom, because the positions array passed to
	 * LinearGradient is null.
	 */
	private static final int COLOR_GRADIENT[] = new int[] { 0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff };

	private final Drawable mBackgroundLayer;
	private final Drawable mMaskLayer;
	private final Drawable mForegroundLayer;
	/**
	 * The first non-null of background, mask and foreground. Only this drawable drives the
	 * intrinsic size in onMeasure, and it is what getDrawable returns.
	 */
	private final Drawable mDrawable;
	
	private Paint mShaderPaint;
	private Paint mClearPaint;
	private Paint mSrcAtopPaint;
	private Paint mSrcInPaint;
	private Paint mGradientPaint;
	/**
	 * Radius of the circle cleared from the mask. The default of 0 turns clearing off.
	 */
	private int mEclipseRadius;
	private int mEclipseOffsetX;
	private int mEclipseOffsetY;
	/**
	 * Set in updateDrawableBounds to the content-area centre plus the offsets, in canvas
	 * coordinates already shifted by the padding.
	 */
	private int mEclipseCenterX;
	private int mEclipseCenterY;
	
	/**
	 * Defaults to 0, fully transparent. Under SRC_IN that leaves the masked area empty until
	 * setColor is called; under SRC_ATOP it leaves the pattern untinted.
	 */
	private int mColor;
	private Colorize mColorize;
	
	/**
	 * Scratch ARGB_8888 bitmap the size of the content area. While mColorize is set, it is
	 * refilled with the gradient and converted pixel by pixel on every draw.
	 */
	private Bitmap mColorizedBitmap;
	private Canvas mColorizedCanvas;

	public ColorMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColorMaskView, 0, 0);
		mBackgroundLayer = a.getDrawable(R.styleable.ColorMaskView_layerBackground);
		mMaskLayer = a.getDrawable(R.styleable.ColorMaskView_layerMask);
		// Resolves to 0 when the attribute is absent, which leaves mShaderPaint null and selects
		// the pattern-free branch of onDraw.
		final int shaderId = a.getResourceId(R.styleable.ColorMaskView_layerMaskedShader, 0);
		mForegroundLayer = a.getDrawable(R.styleable.ColorMaskView_layerForeground);
		mEclipseOffsetX = a.getDimensionPixelOffset(R.styleable.ColorMaskView_eclipseOffsetX, 0);
		mEclipseOffsetY = a.getDimensionPixelOffset(R.styleable.ColorMaskView_eclipseOffsetY, 0);
		mEclipseRadius = a.getDimensionPixelSize(R.styleable.ColorMaskView_eclipseRadius, 0);
		a.recycle();
		
		if (mBackgroundLayer != null) {
			mDrawable = mBackgroundLayer;
		} else if (mMaskLayer != null) {
			mDrawable = mMaskLayer;
		} else if (mForegroundLayer != null) {
			mDrawable = mForegroundLayer;
		} else {
			mDrawable = null;
		}
		
		if (shaderId > 0) {
			mShaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mShaderPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			// REPEAT tiles the pattern across the whole layer. SRC_IN on this paint then keeps it
			// only where mask pixels remain, scaled by their alpha.
			Shader shader = new BitmapShader(BitmapFactory.decodeResource(getResources(), shaderId), TileMode.REPEAT, TileMode.REPEAT);
			mShaderPaint.setShader(shader);
		}
		
		mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mClearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
		mSrcAtopPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSrcAtopPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
		mSrcInPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSrcInPaint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		mGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reattached at the same size, onSizeChanged does not run, so the bitmap that detaching
		// recycled is made again here.
		if (mColorizedBitmap != null && mColorizedBitmap.isRecycled()) {
			updateDrawableBounds(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The field keeps pointing at the recycled bitmap so onAttachedToWindow can tell from
		// isRecycled that it must rebuild it.
		if (mColorizedBitmap != null) {
			mColorizedBitmap.recycle();
		}
	}
	
	/**
	 * Dropping the Colorize switches onDraw back to flat-colour mode, and a later setColorize
	 * starts from a fresh instance.
	 */
	public void setColor(int color) {
		mColor = color;
		mColorize = null;
		invalidate();
	}

	/**
	 * Reuses one Colorize across calls. mColor is left untouched, so getColor and the saved state
	 * still carry the last flat colour.
	 */
	public void setColorize(float h, float s, float v, float p) {
		if (mColorize == null) {
			mColorize = new Colorize();
		}
		mColorize.set(h, s, v, p);
		invalidate();
	}
	
	public int getColor() {
		return mColor;
	}
	
	public Drawable getDrawable() {
		return mDrawable;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int dw = 0;
		int dh = 0;
		
		final Drawable drawable = mDrawable;
		// For an EXACTLY spec, resolveSize below returns the spec size, so the padding added later
		// does not change it. Otherwise the intrinsic size of mDrawable is used, or 0 when there
		// is no drawable.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			dw = MeasureSpec.getSize(widthMeasureSpec);
		} else if (drawable != null) {
			dw = drawable.getIntrinsicWidth();
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			dh = MeasureSpec.getSize(heightMeasureSpec);
		} else if (drawable != null) {
			dh = drawable.getIntrinsicHeight();
		}
		
		dw += getPaddingLeft() + getPaddingRight();
		dh += getPaddingTop() + getPaddingBottom();

		// Example: AT_MOST 200, a drawable 150 wide and padding 10 + 10 give 170, and resolveSize
		// keeps 170 because it is under the limit.
		setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bounds start at 0,0 because onDraw translates the canvas by the padding before drawing.
		updateDrawableBounds(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
	}

	private void updateDrawableBounds(int w, int h) {
		setDrawableBounds(mBackgroundLayer, w, h);
		setDrawableBounds(mMaskLayer, w, h);
		setDrawableBounds(mForegroundLayer, w, h);
		
		// Example: a 200x100 content area with offsets 10 and -5 gives a centre of (110, 45).
		mEclipseCenterX = w / 2 + mEclipseOffsetX;
		mEclipseCenterY = h / 2 + mEclipseOffsetY;
		
		// The old bitmap is freed before its replacement is allocated. The canvas is created once
		// and then only rebound to each new bitmap.
		if (mColorizedBitmap != null) {
			mColorizedBitmap.recycle();
		}
		if (mColorizedCanvas == null) {
			mColorizedCanvas = new Canvas();
		}
		mColorizedBitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		mColorizedCanvas.setBitmap(mColorizedBitmap);
		
		// The gradient spans the current content height, so it has to be rebuilt whenever the size
		// changes.
		mGradientPaint.setShader(new LinearGradient(0, 0, 0, h, COLOR_GRADIENT, null, TileMode.CLAMP));
	}
	
	private static void setDrawableBounds(final Drawable d, int w, int h) {
		if (d != null) {
			d.setBounds(0, 0, w, h);
		}
	}
	
	/**
	 * Because every gradient colour is opaque, drawPaint fully replaces the previous frame's
	 * converted pixels before conversion runs again. Colorize.convert is then applied to every
	 * pixel, so the cost grows with width times height on each draw.
	 */
	private static void colorizeBitmap(final Canvas canvas, final Bitmap bitmap, final Colorize colorize, final Paint paint) {
		canvas.drawPaint(paint);
		
		for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                pixel = colorize.convert(pixel);
                bitmap.setPixel(x, y, pixel);
            }
        }
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int count = canvas.save();
		// Every layer's bounds start at 0,0, so this translate places them inside the padded
		// content area.
		canvas.translate(getPaddingLeft(), getPaddingTop());
		
		if (mBackgroundLayer != null) {
			mBackgroundLayer.draw(canvas);
		}
		
		// The offscreen layer confines the CLEAR, SRC_IN and SRC_ATOP steps to the mask's pixels,
		// so the background already drawn is never altered.
		canvas.saveLayer(null, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		if (mMaskLayer != null) {
			mMaskLayer.draw(canvas);
		}
		if (mEclipseRadius > 0) {
			// CLEAR makes the circle transparent, so every later SRC_IN or SRC_ATOP step also
			// leaves a hole there.
			canvas.drawCircle(mEclipseCenterX, mEclipseCenterY, mEclipseRadius, mClearPaint);
		}
		if (mShaderPaint != null) {
			// Fills the pattern only where the mask is opaque. The SRC_ATOP step after it then
			// tints the pattern while keeping the layer's alpha.
			canvas.drawPaint(mShaderPaint);
			if (mColorize == null) {
				// SRC_ATOP blends mColor in according to its own alpha, so a translucent colour
				// tints the pattern rather than hiding it.
				canvas.drawColor(mColor, Mode.SRC_ATOP);
			} else {
				colorizeBitmap(mColorizedCanvas, mColorizedBitmap, mColorize, mGradientPaint);
				canvas.drawBitmap(mColorizedBitmap, 0, 0, mSrcAtopPaint);
			}
		} else {
			if (mColorize == null) {
				// SRC_IN replaces the mask's colour with mColor, keeping the mask's shape and
				// scaling its alpha by mColor's alpha.
				canvas.drawColor(mColor, Mode.SRC_IN);
			} else {
				colorizeBitmap(mColorizedCanvas, mColorizedBitmap, mColorize, mGradientPaint);
				canvas.drawBitmap(mColorizedBitmap, 0, 0, mSrcInPaint);
			}
		}
		// Composites the finished mask layer over the background before the foreground is drawn on
		// top.
		canvas.restore();
		
		if (mForegroundLayer != null) {
			mForegroundLayer.draw(canvas);
		}
		
		canvas.restoreToCount(count);
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Only mColor is saved, so colorize settings, and with them colorized mode, do not survive
		// recreation.
		SavedState ss = new SavedState(superState);
		ss.color = mColor;
		return ss;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		// Goes through setColor, so a restored view is always in flat-colour mode and redraws.
		setColor(ss.color);
	}
	
	/**
	 * The parcel holds the superclass state followed by one int; the Parcel constructor and
	 * writeToParcel must keep that order.
	 */
	static class SavedState extends BaseSavedState {
		int color;
		
		SavedState(Parcelable superState) {
			super(superState);
		}
		
		private SavedState(Parcel in) {
			super(in);
			color = in.readInt();
		}
		
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(color);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = 
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
		};
	}
}
