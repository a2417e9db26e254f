/*
 * Draws brush strokes from touch input onto a stack of off-screen bitmaps and shows them through a
 * pan-and-zoom matrix. Touch events pass through three handlers in order: a gesture handler for
 * pinch zoom, taps, long presses and color picking, which is the only one that can claim a
 * gesture; a curve handler that feeds a distance resampler; and a trace handler that, in trace
 * mode, grows auto strokes along similar background colors. Each spot is built in a brush-sized
 * layer (color fill, smudge, rotated mask, texture) and stamped into a view-size drawing layer. On
 * touch up that layer is merged into the merged layer at the drawing alpha and, outside batch
 * drawing, its dirty area goes to the bitmap history for undo and redo. onDraw composites
 * background color, background bitmap, merged layer and the open stroke, and does nothing until
 * setBrush has supplied a brush.
 */
package jp.quatenex.linebrush.android.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Random;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.util.Statistics;
import jp.quatenex.linebrush.android.util.VersionedScaleGestureDetector;

public class PaintView extends View {
	private static final boolean DEBUG = false;
	private static final String TAG = "LineBrush";
	private static final int DEFAULT_BG_COLOR = 0xFFFFFFFF;
	private static final int DEFAULT_FG_COLOR = 0xFF000000;
	/**
	 * Canvases are pointed at this before their own bitmap is recycled or dropped; it is a 1x1
	 * bitmap before Ice Cream Sandwich and null from it on.
	 */
	private static final Bitmap EMPTY_BITMAP = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) : null;

	private static final float PI2 = 2.0f * (float)Math.PI;
	private static final float PI_HALF = (float)(Math.PI / 2);
	private static final float HUE_MAX = 360.0f;

	/**
	 * setBrush divides size times lineEndSpeedLength by this to get the resampler speed at which
	 * the speed taper reaches its full effect.
	 */
	private static float VELOCITY_MAX_SCALE = 130.0f;

	// unit vectors and straightness weights for the direction search of the auto stroke
    private static int ANGLE_SEGMENT_NUM = 16;
    private static float ANGLE_SEGMENT_X[] = new float[ANGLE_SEGMENT_NUM];
    private static float ANGLE_SEGMENT_Y[] = new float[ANGLE_SEGMENT_NUM];
    private static float ANGLE_SEGMENT_STRAIGHTNESS[] = new float[ANGLE_SEGMENT_NUM];
    static {
		float segAngle = PI2 / (float)ANGLE_SEGMENT_NUM;
	    float segHalf = ((float)ANGLE_SEGMENT_NUM / 2.0f);
    	// With 16 segments each step is 22.5 degrees and segHalf is 8, so the straightness weight
    	// is 0 for i=0, 0.5 for i=4 and i=12, and 1 for i=8; left and right turns cost the same.
    	for (int i = 0; i < ANGLE_SEGMENT_NUM; i++) {
    		float currentAngle = i * segAngle;
        	ANGLE_SEGMENT_X[i] = FloatMath.cos(currentAngle);
        	ANGLE_SEGMENT_Y[i] = FloatMath.sin(currentAngle);
        	// 0 for straight ahead, rising to 1 for the opposite direction
        	ANGLE_SEGMENT_STRAIGHTNESS[i] = (segHalf - Math.abs(i - segHalf)) / segHalf;
    	}
    }

	/**
	 * Holds the committed strokes; the history manager is initialised with this bitmap and its
	 * canvas, and undo and redo act on it.
	 */
	private Canvas mMergedLayerCanvas = new Canvas();
	private Bitmap mMergedLayer;

	/**
	 * View-size layer that holds only the stroke being drawn; it is merged into the merged layer
	 * at touch up and then cleared inside the stroke's dirty rect.
	 */
	private Canvas mDrawingLayerCanvas = new Canvas();
	private Bitmap mDrawingLayer;

	/**
	 * Brush-sized scratch bitmap in which a single spot is assembled before it is copied into the
	 * drawing layer.
	 */
	private Canvas mPathLayerCanvas = new Canvas();
	private Bitmap mPathLayer;

	/**
	 * Brush-sized scratch used by smudging to capture the pixels under the previous spot.
	 */
	private Canvas mTempPathLayerCanvas = new Canvas();
	private Bitmap mTempPathLayer;

	/**
	 * View-size ALPHA_8 copy of the tiled texture; only its alpha is used, as a DST_OUT source
	 * that cuts texture into spots.
	 */
	private Canvas mTextureLayerCanvas = new Canvas();
    private Bitmap mTextureLayer;

	/**
	 * Centered on the canvas by setDrawingBackgroundBitmap, with its position kept in canvas
	 * coordinates in mBackgroundBitmapRect.
	 */
	private Bitmap mBackgroundBitmap;
	private RectF mBackgroundBitmapRect;

    /**
     * One bitmap per brush mask image, each mMaskPadding larger than the brush on every side, so
     * its size is brush size plus twice the padding.
     */
    private Bitmap[] mMaskBitmap;
	private int mMaskPadding;

    private BitmapDrawable mTextureDrawable;

    // paths for drawing
	private float mPathWidth;
	private float mPathWidthHalf; // half brush size
	/**
	 * Set to the view size in onSizeChanged; setDrawingBackgroundBitmap centers against it, so the
	 * size has to be known first.
	 */
	private RectF mCanvasBounds = new RectF();
	private RectF mPathBounds = new RectF();
	/**
	 * Area covered by the spots of one openLine/closeLine pass, starting as a brush-sized square
	 * at the previous spot.
	 */
	private RectF mDirtyRect = new RectF();
	/**
	 * Union of every pass of the current stroke in canvas coordinates; it bounds the merge, the
	 * clear and the repaint of the stroke.
	 */
	private RectF mLineDirtyRect = new RectF();
	/**
	 * True from the start of a stroke until clearDrawingLayer runs; drawToCanvas only shows the
	 * drawing layer while it is true.
	 */
	private boolean mDrawingLayerNeedDrawn;

	/**
	 * mNormalPaint's alpha is set again before each use because several steps share it; the other
	 * three keep the transfer modes set in the constructor.
	 */
	private Paint mNormalPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint mDstInPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint mDstOutPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Paint mSrcPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private int mColor;
	/**
	 * Opacity from 0 to 1 applied to the whole stroke, both when the drawing layer is previewed in
	 * drawToCanvas and when it is merged.
	 */
	private float mDrawingAlpha;
    private int mBackgroundLayerColor;
    /**
     * Optional color conversion applied by transformColor to colors sampled from the background
     * bitmap.
     */
    private Colorize mColorize;
    private Matrix mMatrix = new Matrix();

    private Rect mOnDrawCanvasRect = new Rect();

    // touch canvas control
    private GestureTouchHandler mGestureTouchHandler;
    /**
     * Feeds the raw event to the resampler when not in trace mode and logs the tool on touch down;
     * it always returns false, so it never captures a gesture and the trace handler still sees
     * each event.
     */
    private OnTouchHandler mCurveDrawingHandler = new OnTouchHandler() {
		public boolean onTouchEvent(int action, MotionEvent ev) {
			if (!mBrush.traceMode) {
				mTouchResampler.onTouchEvent(ev);
				if (action == MotionEvent.ACTION_DOWN) {
					if (mBrush.isEraser) {
						Statistics.sendEvent(getContext(), "Canvas", "Drawing", "Eraser");
					}
					else {
						Statistics.sendEvent(getContext(), "Canvas", "Drawing", "Brush");
					}
				}
			}
			return false;
		}
	};
	/**
	 * Drives touchDown, touchMove and touchUp directly in trace mode and, like the curve handler,
	 * always returns false.
	 */
	private OnTouchHandler mTraceDrawingHandler = new OnTouchHandler() {
		public boolean onTouchEvent(int action, MotionEvent ev) {
			if (mBrush.traceMode) {
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					touchDown(ev.getX(), ev.getY());
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					touchUp(ev.getX(), ev.getY());
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					// Batched move samples are replayed in order before the current position so
					// that quick moves are not thinned out; times are passed as milliseconds since
					// touch down.
					int N = ev.getHistorySize();
					for (int i = 0; i < N; i++) {
						touchMove(ev.getHistoricalX(i), ev.getHistoricalY(i), ev.getHistoricalEventTime(i) - ev.getDownTime());
					}
					touchMove(ev.getX(), ev.getY(), ev.getEventTime() - ev.getDownTime());
					break;
				}
				}
			}
			return false;
		}
	};
    /**
     * Order matters: onTouchEvent offers events in this order and the first handler that returns
     * true takes over the rest of the gesture.
     */
    private OnTouchHandler mTouchHandlerList[];
    private OnTouchHandler mCurrentTouchHandler;

    // touch
	private PointF mPt1 = new PointF();

    // spline curve support.
	private PointF mOldPt = new PointF();
	/**
	 * Distance walked since the last spot; lineToAction banks the leftover of a segment here and
	 * spends it at the start of the next one.
	 */
	private float mBuffer;
	/**
	 * Last raw touch point in canvas coordinates, used as the Bezier control point of the next
	 * curve segment.
	 */
	private PointF mSplineBufferPt = new PointF();
	/**
	 * Midpoint at which the previous curve segment ended and the next one starts.
	 */
	private PointF mSplineCenterPt = new PointF();
    /**
     * Replaces the curve path when not in trace mode: spots are placed at stroke distances read
     * back from the resampler, and the spacing depends on the third value it returns, which is
     * compared against mMaxVelocityScale.
     */
    private TouchResampler mTouchResampler = new TouchDistanceResampler1() {
    	// Stroke distance at which the next spot is due; it grows by the scaled spacing after each
    	// sample.
    	private float mLastDrawDistance;
        private float mTempXYV[] = new float[3];

		@Override
		protected void onTouchDown(float x, float y) {
			// A new stroke starts at distance zero; moveToThread converts the point to canvas
			// coordinates and resets the stroke state.
			mLastDrawDistance = 0;
			moveToThread(x, y);
		}

		@Override
		protected void onTouchMove(float x, float y, float touchDistance) {
			Brush brush = mBrush;
			openLine();
			// Loops while the resampler can supply a position for the current distance, so each
			// move draws every spot that the input now covers.
			while (getXYVAtDistance(mLastDrawDistance, mTempXYV)) {
				float px = mTempXYV[0];
				float py = mTempXYV[1];
				float pv = mTempXYV[2];

	            float tipSpeedScale = 1.0f;
	            float tipSpeedAlpha = 1.0f;
	            // f is the speed as a fraction of mMaxVelocityScale, capped at 1; for
	            // lineEndSizeScale 0.2 and f 0.5 the scale is 0.2 + 0.5 * 0.8 = 0.6, so faster
	            // movement gives thinner and fainter spots, down to the end scales.
	            if (brush.lineEndSpeedLength > 0) {
	            	float f = 1.0f;
	 	            if (pv > mMaxVelocityScale) {
	 	            	f = 1.0f;
	 	            }
	 	            else {
	 	            	f = pv / mMaxVelocityScale;
	 	            }
	            	tipSpeedScale = brush.lineEndSizeScale + (1.0f - f) * (1.0f - brush.lineEndSizeScale);
	            	tipSpeedAlpha = brush.lineEndAlphaScale + (1.0f - f) * (1.0f - brush.lineEndAlphaScale);
	            }

	            // No spot is placed at distance 0, so the first spot appears one spacing into the
	            // stroke.
	            if (mLastDrawDistance > 0) {
					mCurrentSpotCount++;
					// Resampled points are in view coordinates and go through the inverse gesture
					// matrix; the returned array is shared and is overwritten by the next call.
					float[] xy = mGestureTouchHandler.getCanvasXY(px, py);
					addSpot(xy[0], xy[1], tipSpeedScale, tipSpeedAlpha);
	            }

	            // The step shrinks with the speed scale, so fast strokes place their smaller spots
	            // closer together.
	            float tipSpacing = mSpacing * tipSpeedScale;
	            mLastDrawDistance += tipSpacing;
			}
			closeLine();
		}

		@Override
		protected void onTouchUp() {
			// Ending the stroke merges the drawing layer and records history; endLineThread must
			// run before destLineThread so the fade index counts down.
			mCurrentStrokeBuffer = 0;
			endLineThread();
			destLineThread();
		}
    };

    // brush drawing
    private Brush mBrush;
	/**
	 * Spot spacing in pixels; for spacing 0.1 and size 40 it is 4.
	 */
	private float mSpacing; // brush spacingPx
	private Random mRandom = new Random();
	private float[] mTempHSV = new float[3];
	private float mDeviceAngle;
	/**
	 * For size 40 and lineEndSpeedLength 2 this is 40 * 2 / 130, about 0.62.
	 */
	private float mMaxVelocityScale;
	
	/**
	 * Direction unit vectors scaled by the auto stroke joint pitch, giving the pixel step of each
	 * auto stroke direction for the current brush.
	 */
	private float[] mBrushAngleSegmentX = new float[ANGLE_SEGMENT_NUM];
	private float[] mBrushAngleSegmentY = new float[ANGLE_SEGMENT_NUM];

	private BitmapHistoryManager mBitmapHistoryManager;

    private boolean mIsJitterColor;

    private boolean mIsBgVisible = true;
    /**
     * Set only by drawXYT and cleared at the start of every touch event; while set, spots and
     * merges do not invalidate and touch up saves no history.
     */
    private boolean mIsBatchDraw;

    // Auto Stroke mode
    private int mStrokeBuffer;
    /**
     * Fade length of the stroke ends, in curve steps, copied from the brush by setBrush.
     */
    private int mCurrentStrokeBuffer;
    /**
     * Position in the fade, clamped to 0..mStrokeBuffer; the fade level is this divided by
     * mStrokeBuffer.
     */
    private int mLinePointIndex;
    /**
     * +1 while the stroke is being drawn; endLineThread sets it to -1.
     */
    private int mLinePointAddingValue;
    /**
     * Spot count along the stroke, including spots skipped at level zero; the line taper is
     * measured in it.
     */
    private int mCurrentSpotCount;

    /**
     * Level reached at the end of the previous lineToAction call, from which the next call
     * interpolates.
     */
    private float mPrevLevel;

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);

		mColor = DEFAULT_FG_COLOR;
		mDrawingAlpha = 1.0f;

		mBackgroundLayerColor = DEFAULT_BG_COLOR;

        // The texture is tiled in both directions so it can be drawn to fill any view size in
        // onSizeChanged.
        mTextureDrawable = new BitmapDrawable(
        		getResources(),
        		BitmapFactory.decodeResource(getResources(), R.drawable.texture01));
		mTextureDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		// SRC replaces destination pixels, DST_IN keeps the destination only where the source has
		// alpha (masking), and DST_OUT removes the destination where the source has alpha (texture
		// and eraser).
		mSrcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mDstInPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mDstOutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		// The history listener reports undo and redo sizes to mOnStateChangedListener and repaints
		// when the history requires it.
		mBitmapHistoryManager = new LevelDBByteBufferBitmapHistoryManager(context, mUndoRedoListener);

		// While the touch stays in the tap region, drawToCanvas hides the drawing layer. Once the
		// touch leaves it, the line drawn so far has to be repainted. invalidate maps its rect in
		// place, so it gets a copy and the line's rect stays in canvas coordinates.
		mGestureTouchHandler = new GestureTouchHandler(this) {
			@Override
			protected void onOutofTapRegion() {
				super.onOutofTapRegion();
				invalidate(new RectF(mLineDirtyRect));
			}
		};
		// The gesture handler comes first so a pinch, long press or color pick can claim the touch
		// before any ink is committed.
		mTouchHandlerList = new OnTouchHandler[] {
				mGestureTouchHandler,
				mCurveDrawingHandler,
				mTraceDrawingHandler,
		};
    }

    /**
     * Frees view-size and brush-size bitmaps and the history manager; it runs on detach.
     */
    public void release() {
    	releaseViewSizeBitmaps();
    	releaseBrushSizeBitmaps();
    	mBitmapHistoryManager.release();
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	release();
    }

    private void releaseViewSizeBitmaps() {
    	// Each canvas drops its bitmap before the bitmap is recycled so that no canvas keeps a
    	// recycled bitmap.
    	mMergedLayerCanvas.setBitmap(EMPTY_BITMAP);
    	if (mMergedLayer != null) {
    		mMergedLayer.recycle();
    		mMergedLayer = null;
		}

    	mDrawingLayerCanvas.setBitmap(EMPTY_BITMAP);
    	if (mDrawingLayer != null) {
    		mDrawingLayer.recycle();
    		mDrawingLayer = null;
		}

    	mTextureLayerCanvas.setBitmap(EMPTY_BITMAP);
    	if (mTextureLayer != null) {
    		mTextureLayer.recycle();
    		mTextureLayer = null;
		}
    }

    private void releaseBrushSizeBitmaps() {
    	mPathLayerCanvas.setBitmap(EMPTY_BITMAP);
    	if (mPathLayer != null) {
    		mPathLayer.recycle();
    		mPathLayer = null;
		}

    	mTempPathLayerCanvas.setBitmap(EMPTY_BITMAP);
    	if (mTempPathLayer != null) {
    		mTempPathLayer.recycle();
    		mTempPathLayer = null;
		}

    	if (mMaskBitmap != null) {
    		for (int i = 0; i < mMaskBitmap.length; i++) {
    			if (mMaskBitmap[i] != null) {
    				mMaskBitmap[i].recycle();
    				mMaskBitmap[i] = null;
				}
    		}
    		mMaskBitmap = null;
		}
    }

   @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
		// Old view-size layers are freed before new ones are created for the new size; the drawing
		// and the history are reset by the reset call below.
		releaseViewSizeBitmaps();
        mCanvasBounds.set(0, 0, w, h);

        mMergedLayer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mMergedLayerCanvas.setBitmap(mMergedLayer);

		mDrawingLayer = Bitmap.createBitmap(w,  h, Bitmap.Config.ARGB_8888);
		mDrawingLayerCanvas.setBitmap(mDrawingLayer);

		mGestureTouchHandler.setSize(w, h);

        // for texture
		mTextureLayer = Bitmap.createBitmap(w,  h, Bitmap.Config.ALPHA_8);
		// The tiled texture is painted once into the alpha layer, so later spots only need one
		// bitmap draw to apply it.
		mTextureLayerCanvas.setBitmap(mTextureLayer);
		mTextureDrawable.setBounds(0, 0, w, h);
		mTextureDrawable.draw(mTextureLayerCanvas);


		// The history manager works on the merged layer and its canvas, so it has to be
		// re-initialised whenever the layer is reallocated.
		mBitmapHistoryManager.init(getContext(), mMergedLayer, mMergedLayerCanvas);
		mBitmapHistoryManager.reset(2);

		mGestureTouchHandler.setSize(w, h);
    }

    public Brush getBrush() {
    	return mBrush;
    }
	/**
	 * Recomputes every value derived from the brush and reallocates the brush-sized bitmaps; it
	 * must run again whenever size, spacing, masks or pitch change.
	 */
	public void setBrush(Brush brush) {
		mBrush = brush;

		mStrokeBuffer = brush.lineEndFadeLength;

		mPathWidth = brush.size;
		mPathWidthHalf = brush.size / 2.0f;
		// Speed at which the speed taper reaches its end scales; see VELOCITY_MAX_SCALE.
		mMaxVelocityScale = brush.size * brush.lineEndSpeedLength / VELOCITY_MAX_SCALE;
		mSpacing = brush.spacing * brush.size;

		mPathBounds.set(0, 0, mPathWidth, mPathWidth);

		releaseBrushSizeBitmaps();
    	// The size is truncated to whole pixels, so a 40.7 brush gets a 40x40 spot layer.
    	mPathLayer = Bitmap.createBitmap((int)mPathWidth, (int)mPathWidth, Bitmap.Config.ARGB_8888);
		mPathLayerCanvas.setBitmap(mPathLayer);

    	mTempPathLayer = Bitmap.createBitmap((int)mPathWidth, (int)mPathWidth, Bitmap.Config.ARGB_8888);
		mTempPathLayerCanvas.setBitmap(mTempPathLayer);

		mMaskBitmap = new Bitmap[brush.maskImageIdArray.length];
		// For size 40 the padding is (int)(40 / 3.5) = 11, giving 62x62 masks; a square turned 45
		// degrees needs about 0.21 of its width more per side, which this covers.
		mMaskPadding = (int)(mPathWidth / 3.5f); // in case of rotation
		for (int i = 0; i < mMaskBitmap.length; i++) {
			mMaskBitmap[i] = decodeScaledExpandResource(
					getResources(),
					brush.maskImageIdArray[i],
					(int)mPathWidth,
					(int)mPathWidth,
					mMaskPadding);
		}

		// Per-spot color jitter is turned off only when hue, saturation and brightness jitter are
		// all zero.
		if (brush.jitterHue == 0 && brush.jitterSaturation == 0 && brush.jitterBrightness == 0) {
			mIsJitterColor = false;
		}
		else {
			mIsJitterColor = true;
		}

		// Pitch is a fraction of the brush size, floored at one pixel; pitch 0.05 with size 40
		// moves 2 pixels per auto stroke step.
		float autoStrokeJointPitch = brush.autoStrokeJointPitch * brush.size;
		if (autoStrokeJointPitch < 1) {
			autoStrokeJointPitch = 1;
		}
		for (int i = 0; i < ANGLE_SEGMENT_NUM; i++) {
			mBrushAngleSegmentX[i] = ANGLE_SEGMENT_X[i] * autoStrokeJointPitch;
			mBrushAngleSegmentY[i] = ANGLE_SEGMENT_Y[i] * autoStrokeJointPitch;
    	}
	}
	public boolean isClear() {
		 return mBitmapHistoryManager.isEmpty() && mBackgroundBitmap == null;
	}

	public void setDrawingColor(int color) {
		mColor = color;
	}
	public int getDrawingColor() {
		return mColor;
	}
	public void setDrawingAlpha(float alpha) {
		mDrawingAlpha = alpha;
	}
	public float getDrawingAlpha() {
    	return mDrawingAlpha;
    }
	public void setDrawingScaledSize(float scaledSize) {
		// The brush reports whether its size changed, and only then are the derived values and
		// bitmaps rebuilt.
		if (mBrush.setScaledSize(scaledSize)) {
			setBrush(mBrush);
		}
	}
	public float getDrawingScaledSize() {
		return mBrush.getScaledSize();
	}
	public void setDrawingBgColor(int color) {
		mBackgroundLayerColor = color;
		invalidate();
	}
	public void setBgVisible(boolean isBgVisible) {
		mIsBgVisible = isBgVisible;
		invalidate();
	}
	public boolean isBgVisible() {
		return mIsBgVisible;
	}
	/**
	 * The view owns the background bitmap: the previous one is recycled here when replaced or
	 * cleared.
	 */
	public void setDrawingBackgroundBitmap(Bitmap bitmap) {
		if (mBackgroundBitmap != null) {
			mBackgroundBitmap.recycle();
			mBackgroundBitmap = null;
		}
		if (bitmap != null) {
			mBackgroundBitmap = bitmap;
			mBackgroundBitmapRect = new RectF();
			// Centers the bitmap on the canvas: a 600x800 bitmap on a 720x1280 view gets left 60
			// and top 240; on a smaller view the offsets go negative.
			mBackgroundBitmapRect.left = (mCanvasBounds.width() - mBackgroundBitmap.getWidth()) / 2;
			mBackgroundBitmapRect.top = (mCanvasBounds.height() - mBackgroundBitmap.getHeight()) / 2;
			mBackgroundBitmapRect.right = mBackgroundBitmapRect.left + mBackgroundBitmap.getWidth();
			mBackgroundBitmapRect.bottom = mBackgroundBitmapRect.top + mBackgroundBitmap.getHeight();
		}
		else {
			mBackgroundBitmap = null;
			mBackgroundBitmapRect = null;
		}
		invalidate();
	}
	public void setDrawingForegroundBitmap(final Bitmap bitmap) {
		// Clears both layers and resets pan and zoom before loading, so the new foreground starts
		// unzoomed with an empty history.
		mDrawingLayerCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
		mMergedLayerCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
		mGestureTouchHandler.reset();
		if (bitmap == null) {
			mBitmapHistoryManager.reset(0);
		}
		else {
			// SRC copies the bitmap's pixels, transparency included, at the origin instead of
			// blending them.
			mMergedLayerCanvas.drawBitmap(bitmap, 0, 0, mSrcPaint);
	        mBitmapHistoryManager.reset(1);
		}
		invalidate();
	}

	/**
	 * Renders the same layers as the screen into a new bitmap, using a full layer because the clip
	 * rect is null; the canvas is detached before returning.
	 */
	public Bitmap createResultBitmap() {
		Bitmap result = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(result);
		drawToCanvas(c, null);
		c.setBitmap(EMPTY_BITMAP);
		return result;
	}
	public Bitmap getBackgroundBitmap() {
		return mBackgroundBitmap;
	}
	/**
	 * Returns the live merged layer itself, which later strokes keep drawing into.
	 */
	public Bitmap getForegroundBitmap() {
		return mMergedLayer;
	}

	/**
	 * Color chosen once per stroke by beforeLine; fillBrushWithColor uses its RGB and sets its own
	 * alpha.
	 */
	private int mLineColor;

    /**
     * Chooses the stroke color at its start point: coloringType 2 samples the background bitmap
     * there, otherwise the drawing color; useFirstJitter applies jitter once per stroke here
     * instead of per spot.
     */
    private void beforeLine(float x, float y) {
		Brush brush = mBrush;
    	if (brush.coloringType == 2 && mBackgroundBitmap != null) {
  			int aColor = getBackgroundPixelColor(x, y);
  			if (Color.alpha(aColor) > 0) {
  				if (brush.useFirstJitter) {
  	  				mLineColor = jitterColor(transformColor(aColor));
  				}
  				else {
  	  				mLineColor = transformColor(aColor);
  				}
  			}
  			else {
  				// A fully transparent sample gives RGB 0 for the whole stroke; spot alpha still
  				// comes from colorPatchAlpha.
  				mLineColor = 0;
  			}
    	}
		else {
			if (brush.useFirstJitter) {
				mLineColor = jitterColor(mColor);
			}
			else {
				mLineColor = mColor;
			}
		}
    }

    private PointF mTempPoint = new PointF();

   /**
    * Starts a pass's dirty rect as the brush-sized square around the previous spot, so the spot
    * whose smudge and angle it influences is included.
    */
   private void openLine() {
    	mDirtyRect.set(
        		mOldPt.x - mPathWidthHalf,
        		mOldPt.y - mPathWidthHalf,
        		mOldPt.x + mPathWidthHalf,
        		mOldPt.y + mPathWidthHalf);
    }

    static private float getDistance(PointF p1, PointF p2) {
        float dx = p2.x-p1.x;
        float dy = p2.y-p1.y;
        return FloatMath.sqrt((dx*dx)+(dy*dy));
    }
    /**
     * Moves src toward d by fraction w in place; w 0.25 from (0,0) toward (8,4) gives (2,1).
     */
    static private void movePointWithWeight(PointF src, PointF d, float w) {
        src.x += (d.x - src.x) * w;
        src.y += (d.y - src.y) * w;
    }
    /**
     * 1 - cos(2 pi level); level -0.125 gives about 0.29.
     */
    static private float easeIn(float level) {
		return (-1.0f * FloatMath.cos(PI2 * level)) + 1.0f;
	}
    /**
     * sin(2 pi level); level -0.125 gives about -0.71.
     */
    static private float easeOut(float level) {
		return FloatMath.sin(PI2 * level);
	}

    /**
     * Fills the whole spot layer with one color, replacing the previous spot's pixels;
     * coloringType 1 samples the background bitmap per spot and jitters it, otherwise per-spot
     * jitter applies unless useFirstJitter is set.
     */
    private void fillBrushWithColor(Brush brush, float x, float y, float tipAlpha) {
        int color = mLineColor;
    	if (brush.coloringType == 1 && mBackgroundBitmap != null) {
  			int aColor = getBackgroundPixelColor(x, y);
  			color = jitterColor(transformColor(aColor));
    	}
        else if (mIsJitterColor && !brush.useFirstJitter) {
			color = jitterColor(mLineColor);
        }
        // colorPatchAlpha 0.8 and tipAlpha 0.5 give alpha (int)(0.8 * 0.5 * 255) = 102, which
        // replaces the color's own alpha byte.
        int a = (int) (brush.colorPatchAlpha * tipAlpha * 255.0f);
		int fillColor = (a << 24) | (color & 0x00FFFFFF);
		mPathLayerCanvas.drawColor(fillColor, PorterDuff.Mode.SRC);
    }
    /**
     * brush.angle is a fraction of a full turn (0.25 is 90 degrees); flowing angle adds the
     * direction of travel minus 90 degrees, so moving straight down adds nothing; jitter adds up
     * to plus or minus pi times angleJitter.
     */
    private float getBrushSpotAngle(Brush brush, float oldX, float oldY, float curX, float curY) {
		float angle = PI2 * brush.angle;
    	if (brush.useDeviceAngle) {
    		angle += mDeviceAngle;
    	}
    	if (brush.useFlowingAngle) {
    		angle += (float)Math.atan2(curY - oldY, curX - oldX) - PI_HALF;
    	}
    	if (brush.angleJitter > 0) {
        	float angleJitter = ((mRandom.nextFloat() - 0.5f) * PI2) * brush.angleJitter;
        	angle += angleJitter;
    	}

		return angle;
    }
    private void smudgingBrush(Brush brush, float x, float y, float tipAlpha) {
		// picks up the already drawn pixels under the previous spot
        x = -x;
        y = -y;
		mTempPathLayerCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
		// Coordinates are negated so the bitmaps are shifted until the previous spot's area lands
		// at the origin of the scratch layer.
		mTempPathLayerCanvas.drawBitmap(mMergedLayer, x, y, null);
		mNormalPaint.setAlpha((int)(mDrawingAlpha * 255));
		// The open stroke is layered over the committed pixels at the drawing alpha, matching what
		// drawToCanvas shows there.
		mTempPathLayerCanvas.drawBitmap(mDrawingLayer, x, y, mNormalPaint);
		mNormalPaint.setAlpha((int) (brush.smudgingPatchAlpha * tipAlpha * 255.0f));
		// The captured pixels are blended over the color fill at smudgingPatchAlpha times
		// tipAlpha, so the fill shows through according to that alpha.
		mPathLayerCanvas.drawBitmap(mTempPathLayer, 0, 0, mNormalPaint);
    }
    /**
     * Cuts the filled spot to the mask shape with DST_IN; the paint alpha is tipAlpha squared, so
     * tipAlpha 0.5 gives (int)(0.25 * 255) = 63.
     */
    private void maskBrushWithAngle(Brush brush, float angle, float tipAlpha) {
    	mDstInPaint.setAlpha((int)(tipAlpha * tipAlpha * 255.0f));


		Bitmap maskLayer;
		if (mMaskBitmap.length == 1) {
			maskLayer = mMaskBitmap[0];

		}
		else {
			// With several masks each spot picks one at random, which is also why drawXYT seeds
			// the generator.
			maskLayer = mMaskBitmap[mRandom.nextInt(mMaskBitmap.length)];
		}
    	// The padded mask is shifted back by the padding so its center sits on the spot center,
    	// then turned about that center, so the rotated corners stay inside the padding.
    	if (angle != 0) {
    		mMatrix.setTranslate(-mMaskPadding, -mMaskPadding);
    		mMatrix.postRotate((float)Math.toDegrees(angle), mPathWidthHalf,  mPathWidthHalf);
    		mPathLayerCanvas.drawBitmap(maskLayer, mMatrix, mDstInPaint);
    	}
    	else {
    		mPathLayerCanvas.drawBitmap(
    				maskLayer,
    				-mMaskPadding,
    				-mMaskPadding,
    				mDstInPaint);
    	}
    }
    /**
     * DST_OUT with alpha 255 times textureDepth removes coverage where the texture is opaque;
     * depth 0.5 gives 127. The offset keeps the pattern fixed to the canvas instead of moving with
     * the brush.
     */
    private void textureBrush(Brush brush, float x, float y) {
    	mDstOutPaint.setAlpha((int)(255.0f * brush.textureDepth));
    	mPathLayerCanvas.drawBitmap(mTextureLayer, -x,  -y, mDstOutPaint);
    }
    /**
     * Copies the finished spot into the drawing layer centered on x,y; other scales scale about
     * the center, so tipScale 0.5 turns a 40 pixel spot into a 20 pixel one at the same center.
     */
    private void drawBrushWithScale(float x, float y, float tipScale) {
		mNormalPaint.setAlpha(255);
		if (tipScale == 1) {
			mDrawingLayerCanvas.drawBitmap(
					mPathLayer,
					x - mPathWidthHalf,
					y - mPathWidthHalf,
					mNormalPaint);
		}
		else {
			// save and restore keep the translate and scale from affecting later draws on the
			// drawing layer.
			mDrawingLayerCanvas.save();
			mDrawingLayerCanvas.translate(x, y);
			mDrawingLayerCanvas.scale(tipScale,  tipScale);
			mDrawingLayerCanvas.drawBitmap(
					mPathLayer,
					-mPathWidthHalf,
					-mPathWidthHalf,
					mNormalPaint);
			mDrawingLayerCanvas.restore();
		}
    }
    /**
     * Builds one spot through fill, smudge, mask and texture, stamps it, and grows the pass and
     * history dirty areas; the order matters because each step works on the previous one's pixels.
     */
    private void addSpot(float x, float y, float tipScale, float tipAlpha) {
		Brush brush = mBrush;
		float drawX, drawY;
        // Spread throws the spot in a random direction by spread times size; 0.5 with size 40
        // moves it 20 pixels.
        if (brush.spread > 0) {
        	float spreadAngle = mRandom.nextFloat() * PI2;
        	drawX = x + FloatMath.cos(spreadAngle) * brush.spread * brush.size;
        	drawY = y + FloatMath.sin(spreadAngle) * brush.spread * brush.size;
        }
        else {
        	drawX = x;
        	drawY = y;
        }

    	// 1.color range
        fillBrushWithColor(brush, drawX, drawY, tipAlpha);

        // 2.smudge
    	if (brush.useSmudging) {
            // The smudge source is the previous spot, not the new position, so the spot drags
            // existing paint along the stroke.
            smudgingBrush(brush, mOldPt.x - mPathWidthHalf, mOldPt.y - mPathWidthHalf, tipAlpha);
    	}

        // 3.mask and angle
        float angle = getBrushSpotAngle(brush, mOldPt.x, mOldPt.y, x, y);
        // The angle uses the undisplaced points, so flowing angles follow the path rather than the
        // scatter.
        maskBrushWithAngle(brush, angle, tipAlpha);

        // 4.texture
        if (brush.textureDepth > 0) {
            textureBrush(brush, drawX - mPathWidthHalf, drawY - mPathWidthHalf);
        }

        // copy brush to drawingLayer
        drawBrushWithScale(drawX, drawY, tipScale);

        // The undisplaced point is kept as the previous spot, which the next spot's angle, smudge
        // and openLine rect build on.
        mOldPt.set(x, y);

    	// The dirty area is the unscaled spot square around the displaced center.
    	mDirtyRect.union(
        		drawX - mPathWidthHalf,
        		drawY  - mPathWidthHalf,
                drawX + mPathWidthHalf,
                drawY + mPathWidthHalf);

    	// The history manager collects the same area so the undo snapshot covers only what this
    	// stroke touched.
    	mBitmapHistoryManager.addDirtyArea(
        		drawX - mPathWidthHalf,
        		drawY  - mPathWidthHalf,
                drawX + mPathWidthHalf,
                drawY + mPathWidthHalf);
    }
    /**
     * Adds the pass to the stroke rect before invalidating, because invalidate(RectF) maps its
     * argument in place into view coordinates.
     */
    private void closeLine() {
    	// The union has to happen first; after the invalidate call mDirtyRect is in view
    	// coordinates until the next openLine resets it.
    	mLineDirtyRect.union(mDirtyRect);
    	if (!mIsBatchDraw) {
    		invalidate(mDirtyRect);
    	}
    }

    private Rect mTempInvalidateRect = new Rect();
    /**
     * Maps the rect through the gesture matrix into view coordinates, rounds it outward to whole
     * pixels and invalidates that; the argument is changed in place.
     */
    private void invalidate(RectF rectf) {
		mGestureTouchHandler.applyInvalidateRect(rectf);
		rectf.roundOut(mTempInvalidateRect);
		invalidate(mTempInvalidateRect);
    }

    /**
     * Called at the start of every stroke so the new stroke's rect and history area do not include
     * the previous stroke's.
     */
    private void resetDrawingDirtyRect() {
        mLineDirtyRect.setEmpty();
        mBitmapHistoryManager.clearDirtyArea();
        mDrawingLayerNeedDrawn = true;
    }

    /**
     * SRC with a zero-alpha color inside the clip erases exactly the rect.
     */
    private void clearDrawingLayer(RectF dirtyRect) {
        mDrawingLayerCanvas.save();
        mDrawingLayerCanvas.clipRect(dirtyRect);
        mDrawingLayerCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC); // this color must be zero-alpha
        mDrawingLayerCanvas.restore();
        mDrawingLayerNeedDrawn = false;
    }

    // merges the drawing layer into the merged layer
    private void mergeWithAlpha(float alpha, Paint p, RectF dirtyRect) {
        // The eraser passes mDstOutPaint, so the stroke's coverage removes committed pixels
        // instead of adding to them.
        p.setAlpha((int) (255.0f * alpha));
		mMergedLayerCanvas.save();
		mMergedLayerCanvas.clipRect(dirtyRect);
		mMergedLayerCanvas.drawBitmap(mDrawingLayer, 0, 0, p);
		mMergedLayerCanvas.restore();

        // Clearing here, before the invalidate below maps dirtyRect to view coordinates, keeps the
        // clear in canvas coordinates.
        clearDrawingLayer(dirtyRect);

        if (!mIsBatchDraw) {
        	invalidate(dirtyRect);
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
    	mOnStateChangedListener = onStateChangedListener;
    }
	/**
	 * Forwards undo and redo sizes to the listener, reports a current type of 0 as a completed
	 * reset, and repaints the whole view for type combinations involving 2.
	 */
	private BitmapHistoryManager.HistoryChangedListener mUndoRedoListener = new BitmapHistoryManager.HistoryChangedListener() {
		@Override
		public void onHistoryChanged(int prevLength, int nextLength, int currentType, int type) {
			if (mOnStateChangedListener != null) {
				mOnStateChangedListener.onUndoRedoChanged(prevLength, nextLength);
				boolean isReset = (currentType == 0);
				if (isReset) {
					mOnStateChangedListener.onResetCompleted();
				}
			}

			if ((currentType == 0 && type == 2)
					|| currentType == 2) {
				invalidate();
			}
		}
	};

    /**
     * start a new line.
     */
	private void moveToAction(float x, float y, float level) {
        // Starts a line: the walking point, the previous spot, the banked distance, the level and
        // the spot count restart here, and beforeLine picks the stroke color.
        mOldPt.set(x, y);
        mPt1.set(x, y);
        mBuffer = 0;
        mPrevLevel = level;
        mCurrentSpotCount = 0;
        beforeLine(x, y);
    }

    /**
     * draw continued line.
     */
	private void lineToAction(float x2, float y2, float level) {
        // Walks from mPt1 toward the new point, placing a spot every tipSpacing and interpolating
        // the level from mPrevLevel to level along the way.
        PointF pt1 = mPt1;
        PointF pt2 = mTempPoint;
        pt2.set(x2, y2);

        // A zero-length segment is allowed: the loop then sets divValue to 1, banks nothing and
        // exits, and only mPrevLevel changes.
        float segmentLength = getDistance(pt1, pt2);
        float moveLength = segmentLength;
        openLine();

        float lineLength;
        float tipSpeedScale = 1;
        float tipSpeedAlpha =  1;
        Brush brush = mBrush;
        if (brush.lineEndSpeedLength > 0) {
            // Short segments mean slow movement: with size 40 and lineEndSpeedLength 2, a 10 pixel
            // segment gives min(1, 300 / 80) = 1 and the thinnest end scale, while a 2 pixel
            // segment gives 0.75 and a scale of end + 0.25 * (1 - end).
            lineLength = Math.min(1, ((30.0f * segmentLength) / brush.size / brush.lineEndSpeedLength));
        	tipSpeedScale = brush.lineEndSizeScale + (1 - lineLength) * (1.0f - brush.lineEndSizeScale);
        	tipSpeedAlpha = brush.lineEndAlphaScale + (1 - lineLength) * (1.0f - brush.lineEndAlphaScale);
        }

        boolean lineDrawLoopFlg = true;
        float divValue;
        float pointLevel;
        while (lineDrawLoopFlg) {
        	if (moveLength > 0) {
        		// Fraction of the segment already walked, from the previous pass's remaining
        		// length. The first pass gives 0, so the level runs linearly from mPrevLevel to
        		// level.
        		divValue = 1.0f - (moveLength / segmentLength);
        	}
        	else {
        		// Also covers a zero-length segment, where dividing by segmentLength is avoided.
        		divValue = 1.0f;
        	}
        	// With mPrevLevel 0 and level 1, a point halfway along the segment gets level 0.5.
        	pointLevel = mPrevLevel + ((level - mPrevLevel) * divValue);
        	// Negative levels are eased with sin or 1 - cos depending on whether the fade is
        	// rising or falling.
        	if (pointLevel < 0) {
        		if (mLinePointAddingValue > 0) {
        			pointLevel = easeOut(pointLevel);
        		}
        		else {
        			pointLevel = easeIn(pointLevel);
        		}
        	}
        	if (brush.lineTaperFadeLength > 0) {
        		// With taper start 10 and fade 20, spot 20 gives (20 - 10) / 20 = 0.5 and halves
        		// the level; up to spot 10 the factor clamps to 1 and from spot 30 to 0.
        		float lineTaperLevel = (float)(mCurrentSpotCount - brush.lineTaperStartLength) / brush.lineTaperFadeLength;
        		pointLevel *= Math.min(1.0f, Math.max(0.0f, 1.0f - lineTaperLevel));
        	}

			// Level 0.5 with lineEndSizeScale 0.2 gives 0.2 + 0.8 * 0.5 = 0.6, then multiplied by
			// the speed scale; alpha follows the same form.
			float tipScale = tipSpeedScale * (brush.lineEndSizeScale + (1 - brush.lineEndSizeScale) * pointLevel);
			float tipAlpha = tipSpeedAlpha * (brush.lineEndAlphaScale + (1 - brush.lineEndAlphaScale) * pointLevel);

            float tipSpacing = mSpacing * tipScale;
            // Spacing is floored at one pixel so tiny brushes or scales still advance along the
            // line.
            if (tipSpacing < 1) {
            	tipSpacing = 1;
            }
            // Measured from the current walking point, before it moves, and reused by the next
            // pass's level interpolation.
            moveLength = getDistance(pt1, pt2);

            // When the rest of the segment does not reach the next spot, its length is banked and
            // the spot waits for the next segment.
            if (moveLength < (tipSpacing - mBuffer)) {
            	mBuffer += moveLength;
            	lineDrawLoopFlg = false;
            }
            else {
            	// Fraction of the remaining distance to the next spot: spacing 4, banked 1 and 10
            	// remaining give 0.3, a 3 pixel move.
            	divValue = (tipSpacing - mBuffer) / moveLength;
            	mBuffer = 0;

    	        movePointWithWeight(pt1, pt2, divValue);

    	    	// a spot is placed every tipSpacing along the line
    			mCurrentSpotCount++;
    			// The count above grows even for invisible spots, so the taper follows path
    			// length; spots at level zero or below are not drawn.
    			if (pointLevel > 0) {
    				addSpot(pt1.x, pt1.y, tipScale, tipAlpha);
    			}
            }
        }

        closeLine();

        // The walking point jumps to the segment end; the distance past the last spot is already
        // in mBuffer.
        mPt1.set(pt2.x, pt2.y);
        mPrevLevel = level;
    }
    private void traceToAction(float x, float y) {
		// Auto strokes need a background bitmap to follow; without one nothing is drawn. Each call
		// starts its own line at full level.
		if (mBackgroundBitmap != null) {
			Brush brush = mBrush;
			moveToAction(x, y, 1.0f);
			int autoStrokeLength = brush.autoStrokeLength;
			float at = brush.autoStrokeStraight;

			// -1 makes the first search unbiased, since getAngleOfSimilarColorAtPoint then starts
			// at direction 0 with no straightness penalty.
			int direction = -1;
			for (int i = 0; i < autoStrokeLength; i++) {
				// Each step moves one joint pitch in the direction whose pixel best matches the
				// current one, so autoStrokeLength steps cover autoStrokeLength times the pitch.
				direction = getAngleOfSimilarColorAtPoint((int)x, (int)y, at, direction);
				x += mBrushAngleSegmentX[direction];
				y += mBrushAngleSegmentY[direction];
				lineToAction(x, y, 1);
			}
		}
    }

    /**
     * Begins a stroke in canvas coordinates: resets the fade to count up, resets the stroke's
     * dirty areas, and starts both spline points at the touch.
     */
    private void moveToThread(float x1, float y1) {
		float[] xy = mGestureTouchHandler.getCanvasXY(x1,  y1);
		x1 = xy[0];
		y1 = xy[1];

		{
			mLinePointIndex = 0;
			mLinePointAddingValue = 1;
		}
		{
	        float currentLevel;
	        // With no fade the stroke starts at full level; otherwise it starts at 0 /
	        // mStrokeBuffer = 0 and fades in.
	        if (mStrokeBuffer == 0) {
	        	currentLevel = 1;
	        }
	        else {
				currentLevel = (float)mLinePointIndex / mStrokeBuffer;
	        }
	    	mSplineBufferPt.set(x1, y1);
			mSplineCenterPt.set(x1, y1);
		    resetDrawingDirtyRect();
		    moveToAction(x1, y1, currentLevel);
		}
    }
    /**
     * Draws one smoothed step per touch move: a quadratic Bezier from the previous midpoint, bent
     * toward the previous raw point, to the midpoint between that point and the new one, sampled
     * at three points.
     */
    private void curveToThread(float x1, float y1) {
		float[] xy = mGestureTouchHandler.getCanvasXY(x1,  y1);
		x1 = xy[0];
		y1 = xy[1];

        float x2;
        float y2;
        float baseLevel;
        float deltaLevel;
        float currentLevel;
		{
			int oldIndex = mLinePointIndex;
			mLinePointIndex += mLinePointAddingValue;
			// The index moves one step per move and is clamped to 0..mStrokeBuffer, so the fade
			// ends once it reaches mStrokeBuffer.
			mLinePointIndex = Math.max(Math.min(mLinePointIndex, mStrokeBuffer), 0);
	        float s0;
	        float s1;
	        // Without a fade every sample gets level 1 and no slope.
	        if (mStrokeBuffer == 0) {
	        	s0 = 1;
	        	s1 = 0;
	        }
	        else {
				s0 = (float)oldIndex / mStrokeBuffer;
				float s2 = (float)mLinePointIndex / mStrokeBuffer;
				int dt = 2;
				// With fade 4 and the index going from 1 to 2, s0 is 0.25 and s1 is (0.5 - 0.25) /
				// 2 = 0.125, so the three samples get 0.25, 0.375 and 0.5.
				s1 = (s2 - s0) / dt;
	        }
	        baseLevel = s0;
	        deltaLevel = s1;
		}
		{
			// quadratic Bezier from the previous midpoint through the buffered point to the new midpoint
			int controlDivCount = 2;

			float centerX = mSplineCenterPt.x;
			float centerY = mSplineCenterPt.y;
			float bufferX = mSplineBufferPt.x;
			float bufferY = mSplineBufferPt.y;
			float midX = (mSplineBufferPt.x + x1) / 2.0f;
			float midY = (mSplineBufferPt.y + y1) / 2.0f;

			// t takes 0, 0.5 and 1; t = 0 repeats the previous end point and is a zero-length
			// segment that only sets the level.
			for (float i2 = 0; i2 <= controlDivCount ; i2++) {
				float t = i2 / controlDivCount;
				float k = 1 - t;
				float Aa = k * k;
		        float Bb = 2 * t * k;
		        float Cc = t * t;
		        currentLevel = baseLevel + deltaLevel * i2;
				x2 = Aa * centerX + Bb * bufferX + Cc * midX;
		        y2 = Aa * centerY  + Bb * bufferY + Cc * midY;
		        lineToAction(x2, y2, currentLevel);
			}

	    	// The new point becomes the next control point and the midpoint the next start, so
	    	// consecutive curves meet with matching direction.
	    	mSplineBufferPt.set(x1, y1);
			mSplineCenterPt.set(midX, midY);
		}
    }
    /**
     * Starts autoStrokeCount auto strokes from the touch point in canvas coordinates; all of them
     * share one stroke rect and are merged together at touch up.
     */
    private void traceToThread(float x1, float y1) {
		float[] xy = mGestureTouchHandler.getCanvasXY(x1,  y1);
		x1 = xy[0];
		y1 = xy[1];

		Brush brush = mBrush;
		for (int i = 0; i < brush.autoStrokeCount; i++) {
			if (brush.autoStrokeDistribution > 0) {
				float depx;
				float weightVal;

				// Direction is uniform over a full turn and distance uniform up to distribution
				// times size, so starts cluster near the touch point.
				depx = (mRandom.nextFloat() - 0.5f) * PI2;
				weightVal = mRandom.nextFloat() * brush.autoStrokeDistribution * brush.size;
				traceToAction(
						x1 + FloatMath.cos(depx) * weightVal,
						y1 + FloatMath.sin(depx) * weightVal);
			}
			else {
				traceToAction(x1, y1);
			}
		}
    }
    /**
     * Makes the fade index count down from now on.
     */
    private void endLineThread() {
		mLinePointAddingValue = -1;
    }
    private void destLineThread() {
    	// The eraser removes committed pixels with DST_OUT; other brushes are blended in at the
    	// drawing alpha.
    	if (mBrush.isEraser) {
    		mergeWithAlpha(mDrawingAlpha, mDstOutPaint, mLineDirtyRect);
    	}
    	else {
    		mergeWithAlpha(mDrawingAlpha, mNormalPaint, mLineDirtyRect);
    	}

        // Batch drawing records no history entry.
        if (!mIsBatchDraw) {
        	addUndo();
        }
	}
    // public event
    public void touchDown(float x, float y) {
		// Copies the fade length at the start of a stroke; in trace mode the down point also
		// starts auto strokes.
		mCurrentStrokeBuffer = mStrokeBuffer;
		moveToThread(x, y);

		Brush brush = mBrush;
		if (brush.traceMode) {
			traceToThread(x, y);
		}
    }
    public void touchMove(float x, float y, long time) {
		Brush brush = mBrush;
		if (brush.traceMode) {
			traceToThread(x, y);
		}
		else {
			curveToThread(x, y);
		}
    }

    /**
     * Ends the stroke; x and y are not read.
     */
    public void touchUp(float x, float y) {
        mCurrentStrokeBuffer = 0;
    	endLineThread();
    	destLineThread();
    }

    /**
     * Clears the drawing and the background bitmap.
     */
    public void clear() {
    	// base bitmap
    	setDrawingForegroundBitmap(null);
    	// bgBitmap
    	setDrawingBackgroundBitmap(null);
    }

   /**
    * Callback for history changes: undo and redo sizes, and completion of a reset.
    */
   public interface OnStateChangedListener {
    	void onUndoRedoChanged(int undoSize, int redoSize);
    	void onResetCompleted();
	}
    private OnStateChangedListener mOnStateChangedListener;

    /**
     * Moves one step through the history; the history listener then reports the new sizes.
     */
    public void undo() {
    	mBitmapHistoryManager.moveHistoryBy(-1);
    }
    public void redo() {
    	mBitmapHistoryManager.moveHistoryBy(1);
    }
    /**
     * Saves the dirty area of the current drawing to the history.
     */
    private void addUndo() {
    	// Stores the dirty area collected by addSpot since the stroke began.
    	mBitmapHistoryManager.saveDirtyAreaToHistory();
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

		// Nothing is painted until a brush exists; the matrix maps canvas to view, so the clip
		// bounds read afterward are in canvas coordinates.
		if (mBrush != null) {
			canvas.save();

			mGestureTouchHandler.applyCanvas(canvas);

			canvas.getClipBounds(mOnDrawCanvasRect);
	        drawToCanvas(canvas, mOnDrawCanvasRect);

			canvas.restore();
		}
    }
    private void drawToCanvas(Canvas canvas, Rect clipRect) {
        // SRC fills the target with the background color, replacing whatever it held.
        canvas.drawColor(mBackgroundLayerColor, PorterDuff.Mode.SRC);

        // draw background bitmap
		if (mBackgroundBitmap != null && mIsBgVisible) {
		    // The background bitmap is drawn unscaled at its centered position.
		    canvas.drawBitmap(mBackgroundBitmap,
		    		mBackgroundBitmapRect.left,
		    		mBackgroundBitmapRect.top,
		    		null);
		}

		// separate layer so that the eraser only clears the drawing, not the background
		if (clipRect == null) {
	        canvas.saveLayer(null, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		}
		else {
	        // The layer extends one pixel past the clip on each side.
	        canvas.saveLayer(
	        		clipRect.left - 1,
	        		clipRect.top - 1,
	        		clipRect.right + 1,
	        		clipRect.bottom + 1,
	        		null,
	        		Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		}
		// The merged layer goes into the separate layer first, so an eraser preview with DST_OUT
		// cuts only into the drawing.
		canvas.drawBitmap(mMergedLayer, 0, 0, null);
        // The open stroke is hidden while the touch is still in the tap region, so a tap or the
        // start of a pinch does not show ink.
        if (mDrawingLayerNeedDrawn && !mGestureTouchHandler.isInTapRegion()) {
        	Paint p;
        	if (mBrush.isEraser) {
        		p = mDstOutPaint;
        	}
        	else {
        		p = mNormalPaint;
        	}
        	// Same alpha and paint as the merge, so the preview matches the committed result.
        	p.setAlpha((int)(mDrawingAlpha * 255));

        	canvas.drawBitmap(mDrawingLayer, 0 ,0, p);
        }
        canvas.restore();
    }

    // public event
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        boolean handled;
        // Every real touch event ends batch mode.
        mIsBatchDraw = false;

        if (mBrush == null) {
        	handled = super.onTouchEvent(ev);
        }
        else {
            final int action;
            // getActionMasked exists from Froyo; older versions mask the action by hand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) { 
                action = ev.getActionMasked();
            }
            else {
                action = (ev.getAction() & MotionEvent.ACTION_MASK);
            }

            // Each new gesture forgets the handler that captured the previous one.
            if (action == MotionEvent.ACTION_DOWN) {
            	mCurrentTouchHandler = null;
            }

            // While no handler has captured the gesture, each one sees the event in order; if none
            // claims it the view still returns true to keep receiving the gesture.
            if (mCurrentTouchHandler == null) {
                int listSize = mTouchHandlerList.length;
                for (int i = 0; i < listSize; i++) {
                	OnTouchHandler l = mTouchHandlerList[i];
                	if (l.onTouchEvent(action, ev)) {
                    	mCurrentTouchHandler = l;
                        // When a handler captures the gesture, the partly drawn stroke is wiped
                        // from the drawing layer and the screen; the curve and trace handlers
                        // always return false, so only the gesture handler can reach this.
                        clearDrawingLayer(mLineDirtyRect);
                        invalidate(mLineDirtyRect);
                		return true;
                	}
                }
                handled = true;
        	}
            else {
        		// Once captured, only that handler receives events and its result is returned.
        		handled = mCurrentTouchHandler.onTouchEvent(action, ev);
            }
        }

        return handled;
	}

    /**
     * Host callbacks for zoom level, taps, long presses and color picking; the picking callbacks
     * get the view position and the opaque composite color under it.
     */
    public static interface OnGestureListener {
		public void onScaleBegin(float scale);
		public void onScale(float scale);
		public void onScaleEnd();

		public void onSpuitBegin(float x, float y, int color);
		public void onSpuit(float x, float y, int color);
		public void onSpuitEnd();
		public void onSpuitCancel();
		public boolean onTap();
		public void onLongPress();
	}

    /**
     * Returning true claims the rest of the gesture for the handler.
     */
    private static interface OnTouchHandler {
    	public boolean onTouchEvent(int action, MotionEvent ev);
    }
    /**
     * Handles pinch zoom and pan through the scale detector, tap and long press detection with the
     * touch slop, and color picking, and owns the matrix between canvas and view.
     */
    static class GestureTouchHandler implements OnTouchHandler {
    	/**
    	 * Marks that no current touch position is known; spuitStart then falls back to the view
    	 * center.
    	 */
    	private static final float INVALID_OFFSET = -10000.0f;

    	private static final int LONG_PRESS = 0;
    	private static final int LONGPRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

        /**
         * The long press fires after tap timeout plus long-press timeout from touch down.
         */
        private static final int TAP_TIMEOUT = ViewConfiguration.getTapTimeout();
    	
        /**
         * Set once a scale gesture has been accepted in this touch, so a later pinch in the same
         * gesture is accepted even after leaving the tap region.
         */
        private boolean mIsScaleBeginned;
    	private static final float MIN_SCALE_FACTOR = 1;
    	private static final float MAX_SCALE_FACTOR = 5;
        private OnGestureListener mOnScaleChangedListener;
        /**
         * Stored squared so distances can be compared without a square root; a slop of 16 gives
         * 256.
         */
        private final int mTouchSlopSquare;

        /**
         * The delayed message marks a long press and tells the listener only if the touch is still
         * in the tap region.
         */
        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case LONG_PRESS:
        			mInLongPress = true;
                    if (mOnScaleChangedListener != null && mAlwaysInTapRegion) {
                    	mOnScaleChangedListener.onLongPress();
                    }
                    break;
                }
            }
        };

        private float mCurX = INVALID_OFFSET;
        private float mCurY = INVALID_OFFSET;
    	private float mDownX;
    	private float mDownY;
    	/**
    	 * True from touch down until the touch moves past the slop or the single touch is
    	 * cancelled; taps, long presses, scale starts and the drawing-layer preview depend on it.
    	 */
    	private boolean mAlwaysInTapRegion;
    	/**
    	 * Makes onTouchEvent return true, so a long press claims the gesture instead of drawing.
    	 */
    	private boolean mInLongPress;
    	private boolean mInSpuit;

        private float mSrcXY[] = new float[2];
        private float mDstXY[] = new float[2];

		/**
		 * Zoom is limited to 1x to 5x.
		 */
		private CanvasMatrix mCanvasMatrix = new CanvasMatrix(MIN_SCALE_FACTOR, MAX_SCALE_FACTOR);
        private Matrix mMatrix = new Matrix();
        private Matrix mMatrixInverse = new Matrix();

        /**
         * Pan and zoom of the canvas in view coordinates; translation is clamped so the scaled
         * canvas always covers the view.
         */
        private static class CanvasMatrix {
			private float x;
		    private float y;
		    private float width;
		    private float height;
		    private float scale;
		    private final float minScale;
		    private final float maxScale;

		    public CanvasMatrix(float minScale, float maxScale) {
				this.minScale = minScale;
		        this.maxScale = maxScale;
		        reset();
			}

			public void setSize(float w, float h) {
				width = w;
		    	height = h;
			}

			public void reset() {
		        x = 0;
		        y = 0;
		        scale = 1;
			}

		    /**
		     * x must stay between width * (1 - scale) and 0; at width 720 and scale 2 that is -720
		     * to 0.
		     */
		    private float getAdjustedX(float x) {
		    	float min = width * (1 - scale);
		    	return Math.max(Math.min(x,  0), min);
		    }
		    private float getAdjustedY(float y) {
		    	float min = height * (1 - scale);
		    	return Math.max(Math.min(y,  0), min);
		    }
		    private float getAdjustedScale(float s) {
		    	return Math.max(Math.min(s, maxScale), minScale);
		    }

			/**
			 * Returns whether the clamped position changed, so callers only rebuild the matrix
			 * when needed.
			 */
			public boolean translateBy(float dx, float dy) {
				return translate(x + dx,  y + dy);
			}

			private boolean translate(float x, float y) {
		    	float adjustedX = getAdjustedX(x);
		       	float adjustedY = getAdjustedY(y);
		        boolean ret = (this.x != adjustedX || this.y != adjustedY);
		        this.x = adjustedX;
		        this.y = adjustedY;
		        return ret;
			}

			/**
			 * Zooms about the focus point: from scale 1 to 2 at cx 100 with x 0, x becomes (0 -
			 * 100) * 2 + 100 = -100, so the canvas point under the focus stays put. It returns
			 * false if clamping leaves the scale unchanged, such as at 5x.
			 */
			public boolean scaleBy(float s, float cx, float cy) {
				float newS = getAdjustedScale(scale * s);
				boolean ret;
				if (this.scale == newS) {
					ret = false;
				}
				else {
					float scalediv = newS / this.scale;
					this.scale = newS;

					float scaleNewX = (this.x - cx) * scalediv + cx;
				    float scaleNewY = (this.y - cy) * scalediv + cy;

					this.x = getAdjustedX(scaleNewX);
					this.y = getAdjustedY(scaleNewY);
					ret = true;
				}
				return ret;
			}
	    }

        private final PaintView mView;
        private VersionedScaleGestureDetector mScaleGestureDetector;
        /**
         * Pans by the movement of the focus point on every scale event and zooms only when the
         * factor leaves the 0.99 to 1.01 band, so two-finger drags pan without drifting zoom.
         */
        private VersionedScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new VersionedScaleGestureDetector.OnScaleGestureListener() {
        	private final float SCALE_FACTOR_SENSITIVITY_MIN = 0.99f;
        	private final float SCALE_FACTOR_SENSITIVITY_MAX = 1.01f;
        	private float mLastFocusX;
        	private float mLastFocusY;

    		@Override
			public boolean onScaleBegin(VersionedScaleGestureDetector detector) {
        		mLastFocusX = detector.getFocusX();
        		mLastFocusY = detector.getFocusY();
        		boolean result;
        		// A pinch may only start while the first finger is still within the slop, or when
        		// one has already started in this gesture.
        		if (mIsScaleBeginned || mAlwaysInTapRegion) {
        			mIsScaleBeginned = true;
					result = true;
            		if (mOnScaleChangedListener != null) {
            			mOnScaleChangedListener.onScaleBegin(getScale());
            		}
        		}
        		else {
        			result = false;
        		}
				return result;
			}
    		@Override
			public boolean onScale(VersionedScaleGestureDetector detector) {
    			float s = detector.getScaleFactor();
				float focusX = detector.getFocusX();
				float focusY = detector.getFocusY();
				// The focus movement since the last event becomes the pan delta.
				float focusDX = focusX - mLastFocusX;
				float focusDY = focusY - mLastFocusY;

				boolean handled = false;
				boolean regscale = false;

				boolean regpos = mCanvasMatrix.translateBy(focusDX, focusDY);
				if (s < SCALE_FACTOR_SENSITIVITY_MIN || s > SCALE_FACTOR_SENSITIVITY_MAX) {
					regscale = mCanvasMatrix.scaleBy(s, focusX, focusY);
					handled = true;
				}

				if (regpos || regscale) {
					updateMatrix();
				}

				if (mOnScaleChangedListener != null) {
					mOnScaleChangedListener.onScale(getScale());
				}

				// Repaints the whole view, since pan or zoom moves everything.
				mView.invalidate();

				mLastFocusX = focusX;
				mLastFocusY = focusY;
				return handled;
    		}
    		@Override
			public void onScaleEnd(VersionedScaleGestureDetector detector) {
        		if (mOnScaleChangedListener != null) {
        			mOnScaleChangedListener.onScaleEnd();
        		}
			}
        };

        /**
         * The scale detector gets its events through onTouchEvent, which feeds it every event
         * first.
         */
        public GestureTouchHandler(PaintView v) {
    		mView = v;
    		mScaleGestureDetector = VersionedScaleGestureDetector.newInstance(v.getContext(), mScaleGestureListener);
    		int touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
    		mTouchSlopSquare = touchSlop * touchSlop;
		}

		/**
		 * Enters color-pick mode and reports the composite color under the last touch position, or
		 * the view center if none is known.
		 */
		public void spuitStart() {
			mInSpuit = true;
			if (mOnScaleChangedListener != null) {
				// mInSpuit is set even without a listener, so the next gesture is still treated as
				// picking.
				if (mCurX == INVALID_OFFSET) {
					mCurX = mView.getWidth() / 2.0F;
					mCurY = mView.getHeight() / 2.0F;
				}
	        	float[] xy = getCanvasXY(mCurX, mCurY);
	        	int x = (int)xy[0];
	        	int y = (int)xy[1];
	        	mOnScaleChangedListener.onSpuitBegin(mCurX, mCurY, mView.getResultLayerPixelColor(x, y));
			}
		}
		public void spuitCancel() {
			if (mInSpuit) {
				mInSpuit = false;
				if (mOnScaleChangedListener != null) {
					mOnScaleChangedListener.onSpuitCancel();
				}
			}
        }
		public void setOnScaleChangedListener(OnGestureListener l) {
			mOnScaleChangedListener = l;
		}
    	public void setSize(int w, int h) {
			mCanvasMatrix.setSize(w, h);
		}

		/**
		 * Returns true while scaling, after a consumed tap, during a long press or while picking,
		 * and that claims the gesture from the drawing handlers.
		 */
		@Override
		public boolean onTouchEvent(int action, MotionEvent ev) {
			boolean handled = false;

			mCurX = ev.getX();
			mCurY = ev.getY();

			mScaleGestureDetector.onTouchEvent(ev);
			// During a scale, single-touch state is dropped so no tap or long press fires when the
			// fingers lift.
			if (mScaleGestureDetector.isInProgress()) {
				cancelSingleTouch();
				handled = true;
			}
            else {
				switch (action) {
				case MotionEvent.ACTION_DOWN: {
					// In picking mode a down does not start tap or long-press tracking.
					if (!mInSpuit) {
						mDownX = ev.getX();
						mDownY = ev.getY();
						mAlwaysInTapRegion = true;
						mIsScaleBeginned = false;
						mInLongPress = false;
						mHandler.removeMessages(LONG_PRESS);
						mHandler.sendEmptyMessageAtTime(LONG_PRESS, ev.getDownTime() + TAP_TIMEOUT + LONGPRESS_TIMEOUT);
					}
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					if (mInSpuit) {
						if (mOnScaleChangedListener != null) {
				        	float[] xy = getCanvasXY(mCurX, mCurY);
				        	int x = (int)xy[0];
				        	int y = (int)xy[1];
							mOnScaleChangedListener.onSpuit(mCurX, mCurY, mView.getResultLayerPixelColor(x, y));
						}
					}
					else if (mAlwaysInTapRegion) {
						// Deltas are truncated to ints before squaring: moving (10, 12) gives 244,
						// still inside a 256 slop square, while (12, 12) gives 288 and leaves it.
						int deltaX = (int) (mCurX - mDownX);
						int deltaY = (int) (mCurY - mDownY);
						int distance = (deltaX * deltaX) + (deltaY * deltaY);
						if (distance > mTouchSlopSquare) {
							mAlwaysInTapRegion = false;
							mHandler.removeMessages(LONG_PRESS);
							// Lets subclasses react once per gesture; PaintView uses it to repaint
							// the stroke hidden while in the tap region.
							onOutofTapRegion(); 
						}
					}

					break;
				}
				case MotionEvent.ACTION_UP: {
					if (mInSpuit) {
						if (mOnScaleChangedListener != null) {
							mOnScaleChangedListener.onSpuitEnd();
						}
						mInSpuit = false;
						cancelSingleTouch();
					}
					else {
						// A tap counts only if the touch never left the slop and no long press
						// fired; the listener's answer decides whether the up is claimed.
						if (mAlwaysInTapRegion && !mInLongPress && mOnScaleChangedListener != null) {
							handled = mOnScaleChangedListener.onTap();
						}
						mInSpuit = false;
						cancelSingleTouch();
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					mInSpuit = false;
					cancelSingleTouch();
					break;
				}
				}
	    	}

			return handled || mInLongPress || mInSpuit;
		}
		protected void onOutofTapRegion() {
		}
		/**
		 * Clearing mAlwaysInTapRegion also makes drawToCanvas show the drawing layer again.
		 */
		private void cancelSingleTouch() {
			mHandler.removeMessages(LONG_PRESS);
			mAlwaysInTapRegion = false;
			mInLongPress = false;
			mCurX = INVALID_OFFSET;
			mCurY = INVALID_OFFSET;
		}

		private boolean isInTapRegion() {
    		return mAlwaysInTapRegion;
    	}
    	/**
    	 * Maps a view point to canvas coordinates with the inverse matrix: scale 2 and translation
    	 * (-100, -50) turn (300, 250) into (200, 150). The returned array is shared and is
    	 * overwritten by the next call.
    	 */
    	public float[] getCanvasXY(float touchX, float touchY) {
    		mSrcXY[0] = touchX;
    		mSrcXY[1] = touchY;
    		mMatrixInverse.mapPoints(mDstXY, mSrcXY);
    		return mDstXY;
    	}
    	public void applyCanvas(Canvas c) {
    		c.concat(mMatrix);
    	}

		public void reset() {
			mCanvasMatrix.reset();
			mMatrix.reset();
			mMatrixInverse.reset();
		}

		/**
		 * The matrix maps a canvas point p to p * scale + (x, y); the inverse is rebuilt each time
		 * so getCanvasXY stays in step.
		 */
		final void updateMatrix() {
			mMatrix.setTranslate(mCanvasMatrix.x,  mCanvasMatrix.y);
			mMatrix.preScale(mCanvasMatrix.scale, mCanvasMatrix.scale);
			mMatrix.invert(mMatrixInverse);
		}
		/**
		 * Maps the rect in place from canvas to view coordinates.
		 */
		public void applyInvalidateRect(RectF rectf) {
	        mMatrix.mapRect(rectf);
		}
		public float getTranslateX() {
			return mCanvasMatrix.x; 
		}
		public float getTranslateY() {
			return mCanvasMatrix.y;
		}
		public float getScale() {
			return mCanvasMatrix.scale;
		}
		/**
		 * Sets the values as given, without the clamping that translate and scaleBy apply, and
		 * rebuilds both matrices.
		 */
		public void setValues(float x, float y, float scale) {
			mCanvasMatrix.x = x;
			mCanvasMatrix.y = y;
			mCanvasMatrix.scale = scale;
			updateMatrix();
		}
	}
    public void setOnScaleChangedListener(OnGestureListener l) {
    	mGestureTouchHandler.setOnScaleChangedListener(l);
    }
    /**
     * The pick starts after the current message has been handled on the UI thread rather than
     * during this call.
     */
    public void spuitStart() {
        post(new Runnable() {
        	@Override
        	public void run() {
        		mGestureTouchHandler.spuitStart();
        	}
        });
    }
    public void spuitCancel() {
    	mGestureTouchHandler.spuitCancel();
    }

    /**
     * Jitters in HSV space: hue by up to plus or minus 180 degrees times jitterHue, saturation and
     * brightness by up to plus or minus half their jitter amounts.
     */
    private int jitterColor(int color) {
    	if (mIsJitterColor) {
	    	float addHue = ((mRandom.nextFloat() - 0.5f) * HUE_MAX) * mBrush.jitterHue;
	    	float addSaturation = (mRandom.nextFloat() - 0.5f) * mBrush.jitterSaturation;
	    	float addBrightness = (mRandom.nextFloat() - 0.5f) * mBrush.jitterBrightness;
	    	float[] hsv = mTempHSV;
	    	Color.colorToHSV(color, hsv);

			float hue = hsv[0];
			float saturation = hsv[1];
			float brightness = hsv[2];
			// Adding 360 before the modulo wraps the hue: 350 plus 20 gives (350 + 20 + 360) % 360
			// = 10.
			hue = (hsv[0] + addHue + HUE_MAX) % HUE_MAX;
			saturation = saturation + addSaturation;
			brightness = brightness + addBrightness;

			hsv[0] = hue;
			hsv[1] = saturation;
			hsv[2] = brightness;

			// colorToHSV drops alpha and HSVToColor returns an opaque color; the fill sets its own
			// alpha afterward anyway.
			return Color.HSVToColor(hsv);
    	}
    	return color;
    }

    public void setColorize(Colorize colorize) {
    	mColorize = colorize;
    }
    public Colorize getColorize() {
    	return mColorize;
    }
    /**
     * Returns the color unchanged when no Colorize is set.
     */
    private int transformColor(int color) {
    	return mColorize != null ? mColorize.convert(color) : color;
    }

    /**
     * Decodes a resource and scales it to the given size; the decoded original is recycled unless
     * scaling returned the same bitmap.
     */
    private static Bitmap decodeScaledResource(Resources res, int resId, float width, float height) {
		Bitmap b1 = BitmapFactory.decodeResource(res, resId);
		if (b1 == null) {
			return null;
		}

		Bitmap b2;
		b2 = Bitmap.createScaledBitmap(b1, (int)width, (int)height, false);
		if (b1 != b2) {
			b1.recycle();
		}
		return b2;
    }

	/**
	 * Decodes a resource, scales it into a width by height box and centers that box in a
	 * transparent bitmap padded on every side; width 40 and padding 11 give 62x62 with the image
	 * from 11 to 51. A failed decode returns null.
	 */
	private static Bitmap decodeScaledExpandResource(Resources res, int resId, int width, int height, int padding) {
		Bitmap b1 = BitmapFactory.decodeResource(res, resId);
		if (b1 == null) {
			return null;
		}

	    Bitmap bNew = Bitmap.createBitmap(padding * 2 + width, padding * 2 + height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bNew);
		Rect srcRect = new Rect(0, 0, b1.getWidth(), b1.getHeight());
        Rect destRect = new Rect(padding, padding, padding + width, padding + height);
        c.drawBitmap(b1, srcRect, destRect, null);
		c.setBitmap(EMPTY_BITMAP);

		if (b1 != bNew) {
			b1.recycle();
		}
		return bNew;
    }

    /**
     * Stores color, alpha, colorize, background color and the pan and zoom; the read order in the
     * Parcel constructor has to match the write order in writeToParcel field by field.
     */
    static class SavedState extends BaseSavedState {
        int color;
        float alpha;
        Colorize colorize;
        int bgColor;
        float translateX;
        float translateY;
        float scale;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            color = in.readInt();
            alpha = in.readFloat();
            colorize = in.readParcelable(Colorize.class.getClassLoader());
            bgColor = in.readInt();
            translateX = in.readFloat();
            translateY = in.readFloat();
            scale = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(color);
            out.writeFloat(alpha);
            out.writeParcelable(colorize, flags);
            out.writeInt(bgColor);
            out.writeFloat(translateX);
            out.writeFloat(translateY);
            out.writeFloat(scale);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Brush, bitmaps and history are not part of the saved state.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.color = mColor;
        ss.alpha = mDrawingAlpha;
        ss.colorize = mColorize;
        ss.bgColor = mBackgroundLayerColor;
        ss.translateX = mGestureTouchHandler.getTranslateX();
        ss.translateY = mGestureTouchHandler.getTranslateY();
        ss.scale = mGestureTouchHandler.getScale();
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
    	// Restores pan and zoom without clamping, then the colors; setDrawingBgColor also
    	// repaints.
    	mGestureTouchHandler.setValues(ss.translateX, ss.translateY, ss.scale);
        setDrawingColor(ss.color);
        setDrawingBgColor(ss.bgColor);
        setDrawingAlpha(ss.alpha);
        setColorize(ss.colorize);
    }


    // picks the direction whose neighbouring background pixel is closest in color,
    // penalizing turns away from the previous direction by "straight"
    private int getAngleOfSimilarColorAtPoint(int x, int y, float straight, int toAngle) {
		// Tracks the last pixel offset tried so directions that truncate to the same pixel as the
		// one before are sampled only once.
		int lastX = Integer.MIN_VALUE;
		int lastY = Integer.MIN_VALUE;
		int refColor = getBackgroundPixelColor(x, y);

    	// Without a previous direction the search starts at direction 0 and the straightness
    	// penalty is switched off.
    	if (toAngle < 0) {
    		toAngle = 0;
    		straight = 0;
    	}

    	// Color differences run from 0 to 3, so 4 accepts any opaque neighbour unless the noise
    	// and penalty push it past 4; if no candidate qualifies, the previous direction is kept.
    	float bestUnitDiffColor = 4;
    	int bestDiffAngle = toAngle;
    	for (int i = 0; i < ANGLE_SEGMENT_NUM; i++) {
    		// i is the offset from the previous direction, so its straightness weight grows as the
    		// candidate turns further away.
    		int currentAngle = (toAngle + i) % (ANGLE_SEGMENT_NUM);
    		float addDiffColor = (ANGLE_SEGMENT_STRAIGHTNESS[i] * straight);
    		// Offsets are truncated to whole pixels: a pitch of 2 in direction 1 gives (1.85,
    		// 0.77), sampled as (1, 0).
    		int currentX = (int)mBrushAngleSegmentX[currentAngle];
    		int currentY = (int)mBrushAngleSegmentY[currentAngle];

    		if (currentX == lastX && currentY == lastY) { // same pixel as the previous direction
    			continue;
    		}
    		lastX = currentX;
    		lastY = currentY;

			int ca = getBackgroundPixelColor(x + currentX,  y + currentY);
			int aa = Color.alpha(ca);

			// Transparent pixels are not candidates.
			if (aa > 0) {
    			// Up to 0.1 of random noise breaks ties between equally similar directions.
    			float diffColor = getColorDifference(ca,  refColor) + (mRandom.nextFloat() * 0.1f) + addDiffColor;
	    		if (diffColor < bestUnitDiffColor) {
	    			bestUnitDiffColor = diffColor;
	    			bestDiffAngle = currentAngle;
	    		}
			}
    	}

	    return bestDiffAngle;
    }
    /**
     * Sums the absolute RGB channel differences and divides by 255, so red against black gives 1
     * and white against black 3; alpha is ignored.
     */
    static private float getColorDifference(int c1, int c2) {
		int dr = Math.abs(Color.red(c1) - Color.red(c2));
		int dg = Math.abs(Color.green(c1) - Color.green(c2));
		int db = Math.abs(Color.blue(c1) - Color.blue(c2));
		int diff = (dr + dg + db);
		return (float)diff / 255;
    }
    /**
     * Returns the background bitmap pixel at the given canvas position,
     * or the background color outside of the bitmap.
     */
    private int getBackgroundPixelColor(float x, float y) {
		// mBackgroundBitmapRect must be non-null, so callers check mBackgroundBitmap first.
		int bgColor;
		Bitmap b = mBackgroundBitmap;
		RectF bitmapRect = mBackgroundBitmapRect;
		// RectF.contains includes the left and top edges and excludes the right and bottom ones.
		if (bitmapRect.contains(x,  y)) {
			bgColor = mBackgroundLayerColor;
			// If reading the pixel throws, the background color set just before is kept and the
			// error is logged.
			try {
				bgColor = b.getPixel((int)(x - bitmapRect.left),  (int)(y - bitmapRect.top));
	        }
	        catch (Exception e) {
	        	Log.e(TAG, "getBackgroundPixelColor e:" + e);
	        }
		}
		else {
			bgColor = mBackgroundLayerColor;
		}
		return bgColor;
    }
    /**
     * Blends the merged layer over the background by the merged pixel's alpha: alpha 128 with red
     * 255 over black gives red 128. The layer index is clamped to the layer at both ends. The result is
     * opaque.
     */
    private int getResultLayerPixelColor(int x, int y) {
		// Like getBackgroundPixelColor, this reads at canvas coordinates.
		int mergedlayerw = mMergedLayer.getWidth();
		int mergedlayerh = mMergedLayer.getHeight();

		// The background bitmap's pixel replaces the layer color where one is set; outside the
		// bitmap the lookup returns the layer color again.
		int bc = mBackgroundLayerColor;
		if (mBackgroundBitmap != null) {
			bc = getBackgroundPixelColor(x, y);
		}

		int br = Color.red(bc);
		int bg = Color.green(bc);
		int bb = Color.blue(bc);

		int fc = mMergedLayer.getPixel(Math.max(0, Math.min(x, mergedlayerw - 1)), Math.max(0, Math.min(y, mergedlayerh - 1)));
		int fa = Color.alpha(fc);
		int fr = Color.red(fc);
		int fg = Color.green(fc);
		int fb = Color.blue(fc);

		// Integer blend that truncates: alpha 100, red 200 over red 50 gives (155 * 50 + 200 *
		// 100) / 255 = 108.
		int mr = ((255 - fa) * br + fr * fa) / 255;
		int mg = ((255 - fa) * bg + fg * fa) / 255;
		int mb = ((255 - fa) * bb + fb * fa) / 255;

		return Color.argb(255, mr, mg, mb);
    }


    /**
     * Replays a stroke from x,y pairs in batch mode: seeding the generator repeats jitter, spread,
     * mask choice and auto strokes for the same seed and points, and the whole stroke becomes one
     * invalidate at the end with no history entry. The first pair is used both for touch down and
     * for the first move.
     */
    public void drawXYT(long seed, float[] xyt) {
        mIsBatchDraw = true;
    	mRandom.setSeed(seed);

    	touchDown(xyt[0], xyt[1]);
    	// Expects an even-length array of at least one pair; each pair becomes one move.
    	for (int idx = 0; idx < xyt.length; idx += 2) {
	    	touchMove(xyt[idx], xyt[idx + 1], 0);
    	}
    	// touchUp does not read its coordinates, so zeros are passed.
    	touchUp(0, 0);

    	// One full repaint replaces the per-spot invalidation skipped during batch mode.
    	invalidate();
        mIsBatchDraw = false;
    }
}
