/*
 * A horizontal or vertical slider view that fills a mask shape with a linear gradient and moves a
 * thumb along it to show a float progress between 0 and 1. The constructor reads XML attributes
 * and splits the mask into background, gradient and overlay layers. onSizeChanged and onMeasure
 * set the bounds and size of the mask and thumb, and the gradient shader is rebuilt from the
 * current width or height. Progress changes from setProgress or from touch tracking are clamped,
 * move the thumb along the axis and are reported to the optional listener. onDraw composites the
 * gradient into the mask's shape inside an offscreen layer, and the saved instance state carries
 * progress and colors.
 */
package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.quatenex.linebrush.android.R;

/**
 * Same as SeekBar just you can set the gradient colors via xml.
 */
public class GradientSeekBar extends View {
    
    /**
     * Kept within 0..1 by setProgress(float, boolean), which every path that changes progress goes
     * through.
     */
    private float mProgress;
    
    /**
     * Colors handed to the LinearGradient: white to black unless XML sets them. setGradientColors
     * stores the caller's array itself, not a copy.
     */
    private int[] mColors;
    /**
     * Reused buffer for setGradientColors(int, int). After that call mColors is this same array,
     * so a later two-int call changes it in place.
     */
    private int[] mStartEndColor = new int[2];
    /**
     * Set only when XML gives no maskDrawable. onMeasure then writes its intrinsic size, which
     * updateThumbPos reads as the track thickness.
     */
    private ShapeDrawable mDefaultMaskDrawable;
    /**
     * Track thickness across the axis for the default mask. onMeasure uses it when the cross-axis
     * measure spec is not EXACTLY.
     */
    private int mMaskWidth;
    private Drawable mMaskDrawable;
    /**
     * The next three fields are filled by setMaskDrawable, and onDraw skips any that are null.
     */
    private Drawable mBackgroundLayerDrawable;
    private Drawable mGradientLayerDrawable;
    private Drawable mOverlayLayerDrawable;
    private Paint mGradientPaint;
    private boolean mIsUserSeekable = true;
    /**
     * True from onStartTrackingTouch until onStopTrackingTouch. onTouchEvent uses it to tell a
     * drag from a tap.
     */
    private boolean mIsDragging = false;
    /**
     * Pixels the thumb may overhang past each end of the track. It widens the travel in
     * setThumbPos* and is subtracted again in onDraw.
     */
    private int mThumbOffset;
    private Drawable mThumb;
    private OnSeekBarChangeListener mOnSeekBarChangeListener;
    /**
     * Optional shader drawn under the gradient. It takes effect only when updateShader next runs.
     */
    private Shader mSecondaryShader;
    /**
     * Colors for a secondary gradient across the track. onSizeChanged builds it only when no
     * secondary shader has been set.
     */
    private int[] mSecondaryShaderGradientColors;
    /**
     * Read from android:orientation, where 0 is horizontal and 1 is vertical, matching the
     * constants below.
     */
    private final int mOrientation;
    
    private static final int VERTICAL = 1;
    private static final int HORIZONTAL = 0;
    
    /**
     * A callback that notifies clients when the progress level has been
     * changed. This includes changes that were initiated by the user through a
     * touch gesture as well as changes that were initiated programmatically.
     */
    public static class OnSeekBarChangeListener {
    
        /**
         * Notification that the progress level has changed. Clients can use the fromUser parameter
         * to distinguish user-initiated changes from those that occurred programmatically.
         *
         * @param seekBar The SeekBar whose progress has changed
         * @param progress The current progress level. This will be in the range 0..1.
         * @param fromUser True if the progress change was initiated by the user.
         */
        public void onProgressChanged(GradientSeekBar seekBar, float progress, boolean fromUser) {
        }
    
        /**
         * Notification that the user has started a touch gesture. Clients may want to use this
         * to disable advancing the seekbar.
         * @param seekBar The SeekBar in which the touch gesture began
         */
        public void onStartTrackingTouch(GradientSeekBar seekBar) {
        }
    
        /**
         * Notification that the user has finished a touch gesture. Clients may want to use this
         * to re-enable advancing the seekbar.
         * @param seekBar The SeekBar in which the touch gesture began
         */
        public void onStopTrackingTouch(GradientSeekBar seekBar) {
        }
    }
    
    
    public GradientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientSeekBar, 0, 0);
        mOrientation = a.getInt(R.styleable.GradientSeekBar_android_orientation, HORIZONTAL);
        
        // With no mask drawable, a rounded rectangle is built instead; its intrinsic size stays
        // unset until onMeasure.
        final Drawable maskDrawable = a.getDrawable(R.styleable.GradientSeekBar_maskDrawable);
        
        if (maskDrawable == null) {
            mMaskWidth = a.getDimensionPixelSize(R.styleable.GradientSeekBar_maskWidth, 0);
            final float radius = a.getDimension(R.styleable.GradientSeekBar_maskRoundRadius, 0);
            
            // Eight values give an x and y radius for each of the four corners. The null inset
            // arguments make the shape solid.
            mDefaultMaskDrawable = new ShapeDrawable(new RoundRectShape(new float[] { radius, radius, radius, radius,
                    radius, radius, radius, radius }, null, null));
            // During construction the width and height are 0, so the updateThumbPos call inside
            // returns early, and onSizeChanged positions things later.
            setMaskDrawable(mDefaultMaskDrawable);
        } else {
            setMaskDrawable(maskDrawable);
        }
        
        final Drawable thumb = a.getDrawable(R.styleable.GradientSeekBar_android_thumb);
        if (thumb != null) {
            if (mOrientation == HORIZONTAL) {
                // By default the offset is half the thumb's length along the axis, so the thumb's
                // center can reach both ends of the track.
                mThumbOffset = thumb.getIntrinsicWidth() / 2;
            } else {
                mThumbOffset = thumb.getIntrinsicHeight() / 2;
            }
            // An explicit android:thumbOffset replaces the half-size default.
            mThumbOffset = a.getDimensionPixelOffset(R.styleable.GradientSeekBar_android_thumbOffset, mThumbOffset);
            // mThumb is still null here, so setThumb sees no replacement and skips positioning.
            setThumb(thumb);
        }
        
        final int startColor = a.getColor(R.styleable.GradientSeekBar_android_startColor, 0xFFFFFFFF);
        final int endColor = a.getColor(R.styleable.GradientSeekBar_android_endColor, 0xFF000000);
        mColors = new int[] { startColor, endColor };
        
        // Recycled only after every attribute has been read, because the TypedArray must not be
        // used after this.
        a.recycle();
        
        mGradientPaint = new Paint();
        // SRC_IN keeps paint only where the layer already has alpha, so the gradient takes the
        // shape of the gradient layer drawn just before it.
        mGradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int saveCount = canvas.save();
        // Mask and thumb bounds are kept in content coordinates, with 0 at the inner edge of the
        // padding.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        if (mBackgroundLayerDrawable != null) {
            mBackgroundLayerDrawable.draw(canvas);
        }

        // Offscreen layer so that SRC_IN composites only against the gradient layer and not
        // against the background drawn before it. restoreToCount merges the layer back.
        canvas.saveLayer(null, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

        if (mGradientLayerDrawable != null) {
            mGradientLayerDrawable.draw(canvas);
            // Fills the whole layer with the gradient, but SRC_IN leaves it visible only inside
            // the gradient layer's shape.
            canvas.drawPaint(mGradientPaint);
        }

        if (mOverlayLayerDrawable != null) {
            mOverlayLayerDrawable.draw(canvas);
        }

        if (mThumb != null) {
            // Thumb bounds start at 0 for progress 0. Shifting back by the offset centers it on
            // the track ends: with a thumb width of 20, an offset of 10 and a track of 200,
            // progress 0 is drawn at -10..10 and progress 1 at 190..210.
            if (mThumbOffset != 0) {
                if(mOrientation == HORIZONTAL) {
                    canvas.translate(-mThumbOffset, 0);
                } else {
                    canvas.translate(0, -mThumbOffset);
                }
            }
            mThumb.draw(canvas);
        }

        // Undoes both the padding translation and the offscreen layer in one call.
        canvas.restoreToCount(saveCount);
    }
    
    /**
     * A LayerDrawable is split by the platform layer ids; findDrawableByLayerId returns null for
     * an id that is absent. Any other drawable is used whole as the gradient shape.
     */
    private void setMaskDrawable(Drawable drawable) {
        mMaskDrawable = drawable;
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layer = (LayerDrawable) drawable;
            mBackgroundLayerDrawable = layer.findDrawableByLayerId(android.R.id.background);
            mGradientLayerDrawable = layer.findDrawableByLayerId(android.R.id.progress);
            mOverlayLayerDrawable = layer.findDrawableByLayerId(android.R.id.secondaryProgress);
        } else {
            mBackgroundLayerDrawable = null;
            mGradientLayerDrawable = drawable;
            mOverlayLayerDrawable = null;
        }
        
        // Bounds are set on mMaskDrawable, and a LayerDrawable passes them on to its layers.
        updateThumbPos(getWidth(), getHeight());
    }
    
    /**
     * Programmatic entry point, so listeners receive fromUser as false.
     */
    public void setProgress(float progress) {
        setProgress(progress, false);
    }

    public float getProgress() {
        return mProgress;
    }
    
    /**
     * Clamps to 0..1. For example, 1.5 becomes 1, and if progress is already 1 nothing else
     * happens.
     */
    private void setProgress(float progress, boolean fromUser) {
        if(progress < 0) {
            progress = 0;
        }
        if(progress > 1) {
            progress = 1;
        }

        // An unchanged value neither moves the thumb nor calls the listener.
        if (progress != mProgress) {
            mProgress = progress;
            onProgressRefresh(progress, fromUser);
        }
    }

    /**
     * Tiles the decoded bitmap in both directions. It is not applied until the next size change or
     * setGradientColors call.
     */
    public void setSecondaryShaderResource(int resId) {
        mSecondaryShader = new BitmapShader(BitmapFactory.decodeResource(getResources(), resId),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    public void setSecondaryShaderBitmap(Bitmap bitmap) {
        mSecondaryShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }

    /**
     * Read only in onSizeChanged, so it must be set before the view is laid out or resized to have
     * any effect.
     */
    public void setSecondaryShaderGradientColors(int[] colors) {
        mSecondaryShaderGradientColors = colors;
    }

    /**
     * Builds the gradient over the full view width or height and stores it in mGradientPaint,
     * combining it with the secondary shader when there is one.
     */
    private void updateShader() {
        Shader shader;
        if (mOrientation == HORIZONTAL) {
            // Depends on getWidth/getHeight, so before layout the gradient has zero length;
            // onSizeChanged calls this again once the size is known.
            shader = new LinearGradient(0, 0, getWidth(), 0, mColors, null, Shader.TileMode.REPEAT);
        } else {
            shader = new LinearGradient(0, 0, 0, getHeight(), mColors, null, Shader.TileMode.REPEAT);
        }
        if (mSecondaryShader == null) {
            mGradientPaint.setShader(shader);
        } else {
            // The secondary shader is the destination and the gradient the source in SRC_OVER, so
            // the secondary shader shows only where the gradient colors are translucent.
            mGradientPaint.setShader(new ComposeShader(mSecondaryShader, shader, PorterDuff.Mode.SRC_OVER));
        }
    }

    private void setThumb(Drawable thumb) {
        final boolean needUpdate;
        
        // An update is needed only when an existing thumb is replaced by a different one, so the
        // first thumb set in the constructor skips positioning.
        if (mThumb != null && thumb != mThumb) {
            needUpdate = true;
        } else {
            needUpdate = false;
        }
        
        if (thumb != null) {
            if (needUpdate) {
                // onMeasure uses the thumb's intrinsic size, so a thumb of a different size needs
                // a new layout.
                if ((thumb.getIntrinsicWidth() != mThumb.getIntrinsicWidth())
                        || (thumb.getIntrinsicHeight() != mThumb.getIntrinsicHeight())) {
                    requestLayout();
                }
            }
        }

        mThumb = thumb;
        invalidate();
        
        if(needUpdate) {
            updateThumbPos(getWidth(), getHeight());
            if(thumb != null && thumb.isStateful()) {
                // A stateful replacement thumb is given the view's current drawable state so that
                // it matches pressed and enabled states.
                int[] state = getDrawableState();
                thumb.setState(state);
            }
        }
    }
    
    /**
     * Lays out the mask and thumb across the axis and places the thumb along it for the current
     * progress; it does nothing before the view has a size.
     */
    private void updateThumbPos(int w, int h) {
        if(w == 0 || h == 0) {
            return;
        }
        final Drawable d = mMaskDrawable;
        final Drawable thumb = mThumb;
        final float pos = getProgress();
        if(mOrientation == HORIZONTAL) {
            final int thumbHeight = thumb == null ? 0 : thumb.getIntrinsicHeight();
            final int dh = d == null ? 0 : d.getIntrinsicHeight();
            int thumbTop = 0;
            int gradientTop = 0;
            // The thicker of thumb and mask starts at 0 and the thinner is centered. For example,
            // a thumb height of 30 and a mask height of 10 give gradientTop 10 and thumbTop 0.
            if(thumbHeight > dh) {
                gradientTop = (thumbHeight - dh) / 2;
            } else {
                thumbTop = (dh - thumbHeight) / 2;
            }
            if(thumb != null) {
                setThumbPosHorizontal(w, thumb, pos, thumbTop);
            }
            if(d != null) {
                // The right edge is the inner width because onDraw has already translated by the
                // left padding.
                d.setBounds(0, gradientTop, w - getPaddingRight() - getPaddingLeft(), gradientTop + dh);
            }
        } else {
            final int thumbWidth = thumb == null ? 0 : thumb.getIntrinsicWidth();
            final int dw = d == null ? 0 : d.getIntrinsicWidth();
            int thumbLeft = 0;
            int gradientLeft = 0;
            if(thumbWidth > dw) {
                gradientLeft = (thumbWidth - dw) / 2;
            } else {
                thumbLeft = (dw - thumbWidth) / 2;
            }
            if(thumb != null) {
                setThumbPosVertical(h, thumb, pos, thumbLeft);
            }
            if(d != null) {
                d.setBounds(gradientLeft, 0, gradientLeft + dw, h - getPaddingBottom() - getPaddingTop());
            }
        }
    }
    
    /**
     * Travel is the inner width minus the thumb width plus twice the offset, scaled by progress
     * and truncated to an int. With an inner width of 200, a thumb of 20, an offset of 10 and
     * progress 0.5, available is 200 and thumbPos is 100.
     */
    private void setThumbPosHorizontal(int w, Drawable thumb, float scale, int top) {
        int available = w - getPaddingLeft() - getPaddingRight();
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();
        available -= thumbWidth;
        // The extra space for the thumb to move on the track
        available += mThumbOffset * 2;
        final int thumbPos = (int)(scale * available);
        
        final int topBound, bottomBound;
        // Integer.MIN_VALUE is a sentinel from onProgressRefresh meaning keep the current
        // cross-axis bounds and move only along the axis.
        if (top == Integer.MIN_VALUE) {
            final Rect oldBounds = thumb.getBounds();
            topBound = oldBounds.top;
            bottomBound = oldBounds.bottom;
        } else {
            topBound = top;
            bottomBound = top + thumbHeight;
        }
        
        thumb.setBounds(thumbPos, topBound, thumbPos + thumbWidth, bottomBound);
    }
    
    /**
     * Vertical counterpart of setThumbPosHorizontal: travel is measured on the inner height, and a
     * left of Integer.MIN_VALUE keeps the current horizontal bounds.
     */
    private void setThumbPosVertical(int h, Drawable thumb, float scale, int left) {
        int available = h - getPaddingTop() - getPaddingBottom();
        final int thumbWidth = thumb.getIntrinsicWidth();
        final int thumbHeight = thumb.getIntrinsicHeight();
        available -= thumbHeight;
        // The extra space for the thumb to move on the track
        available += mThumbOffset * 2;
        final int thumbPos = (int)(scale * available);
        
        final int leftBound, rightBound;
        if (left == Integer.MIN_VALUE) {
            final Rect oldBounds = thumb.getBounds();
            leftBound = oldBounds.left;
            rightBound = oldBounds.right;
        } else {
            leftBound = left;
            rightBound = left + thumbWidth;
        }
        
        thumb.setBounds(leftBound, thumbPos, rightBound, thumbPos + thumbHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Must run first, because the secondary gradient below reads the mask bounds that this
        // sets.
        updateThumbPos(w, h);
        // Built only once: after this mSecondaryShader is non-null, so later resizes keep the
        // first bounds.
        if (mSecondaryShader == null && mSecondaryShaderGradientColors != null && mMaskDrawable != null) {
            Rect r = mMaskDrawable.getBounds();
            if (mOrientation == HORIZONTAL) {
                // This gradient runs across the track, from top to bottom for a horizontal bar, at
                // right angles to the main gradient.
                mSecondaryShader = new LinearGradient(r.left, r.top, r.left, r.bottom,
                        mSecondaryShaderGradientColors, null, Shader.TileMode.REPEAT);
            } else {
                mSecondaryShader = new LinearGradient(r.left, r.top, r.right, r.top,
                        mSecondaryShaderGradientColors, null, Shader.TileMode.REPEAT);
            }
        }
        updateShader();
    }

    /**
     * Copies the two colors into the shared buffer rather than allocating a new array.
     */
    public void setGradientColors(int startColor, int endColor) {
        mStartEndColor[0] = startColor;
        mStartEndColor[1] = endColor;
        setGradientColors(mStartEndColor);
    }
    
    /**
     * Rebuilds the shader right away and redraws; the array is kept by reference.
     */
    public void setGradientColors(int[] colors) {
        mColors = colors;
        updateShader();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int dw = 0;
        int dh = 0;
        
        // For the default mask, the size comes from an exact spec, then from mMaskWidth across the
        // axis, then from the thumb's size, else 0. That result becomes the mask's intrinsic size.
        if (mDefaultMaskDrawable != null) {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY) {
                dw = MeasureSpec.getSize(widthMeasureSpec);
            } else if (mOrientation == VERTICAL && mMaskWidth > 0) {
                dw = mMaskWidth;
            } else if(mThumb != null) {
                dw = mThumb.getIntrinsicWidth();
            } else {
                dw = 0;
            }
            
            final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode == MeasureSpec.EXACTLY) {
                dh = MeasureSpec.getSize(heightMeasureSpec);
            } else if (mOrientation == HORIZONTAL && mMaskWidth > 0) {
                dh = mMaskWidth;
            } else if (mThumb != null) {
                dh = mThumb.getIntrinsicHeight();
            } else {
                dh = 0;
            }
            
            mDefaultMaskDrawable.setIntrinsicWidth(dw);
            mDefaultMaskDrawable.setIntrinsicHeight(dh);
        } else {
            if(mMaskDrawable != null) {
                dw = mMaskDrawable.getIntrinsicWidth();
                dh = mMaskDrawable.getIntrinsicHeight();
            }
        }

        // The thumb may be thicker than the mask across the axis, so the wider of the two sets the
        // measured thickness.
        if (mThumb != null) {
            if(mOrientation == HORIZONTAL) {
                dh = Math.max(mThumb.getIntrinsicHeight(), dh);
            } else {
                dw = Math.max(mThumb.getIntrinsicWidth(), dw);
            }
        }
        
        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        // resolveSize returns the spec size under EXACTLY, so the padding added above matters only
        // for AT_MOST and UNSPECIFIED.
        setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, events are not consumed; otherwise every action is consumed by returning
        // true.
        if(!mIsUserSeekable || !isEnabled()) {
            return false;
        }
        
        switch(event.getAction()) {
            // Tracking starts on touch down, so the first touch already moves the thumb to the
            // finger.
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if(mThumb != null) {
                    invalidate(mThumb.getBounds()); // This may be within the padding region
                }
                onStartTrackingTouch();
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move without an active drag starts one and asks the parent not to intercept,
                // such as a scrolling container taking the gesture.
                if(mIsDragging) {
                    trackTouchEvent(event);
                } else {
                    setPressed(true);
                    if(mThumb != null) {
                        invalidate(mThumb.getBounds()); // This may be within the padding region
                    }
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    attemptClaimDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A drag ends with a final position update before the listener is told that
                // tracking stopped.
                if(mIsDragging) {
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold
                    // should be interpreted as a tap-seek to that location.
                    onStartTrackingTouch();
                    trackTouchEvent(event);
                    onStopTrackingTouch();
                }
                // Repaint the thumb in its inactive state even when the
                // value has not apparently changed
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag without taking the pointer position, so progress stays at
                // the last tracked value.
                if(mIsDragging) {
                    onStopTrackingTouch();
                    setPressed(false);
                }
                invalidate(); // see above explanation
                break;
        }
        
        return true;
    }
    
    /**
     * Maps the pointer onto the padded inner length. For example, with a width of 220, padding of
     * 10 on each side and x of 110, scale is (110 - 10) / 200 = 0.5; points inside the padding
     * clamp to 0 or 1.
     */
    private void trackTouchEvent(MotionEvent event) {
        final int width = getWidth();
        final int available = width - getPaddingLeft() - getPaddingRight();
        final int x = (int) event.getX();
        float scale;
        if(mOrientation == HORIZONTAL) {
            if (x < getPaddingLeft()) {
                scale = 0;
            } else if (x > width - getPaddingRight()) {
                scale = 1;
            } else {
                scale = (float)(x - getPaddingLeft()) / (float)available;
            }
        } else {
            final int height = getHeight();
            final int availableHeight = height - getPaddingTop() - getPaddingBottom();
            final int y = (int) event.getY();
            if(y < getPaddingTop()) {
                scale = 0;
            } else if(y > height - getPaddingBottom()) {
                scale = 1;
            } else {
                scale = (float)(y - getPaddingTop()) / (float)availableHeight;
            }
        }
        setProgress(scale, true);
    }
    
    private void attemptClaimDrag() {
        // The parent is null when the view is detached, so the request is skipped then.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }
    
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;
    }
    
    private void onStartTrackingTouch() {
        mIsDragging = true;
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(this);
        }
    }
    
    private void onStopTrackingTouch() {
        mIsDragging = false;
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(this);
        }
    }
    
    /**
     * Moves the thumb along the axis only, keeping its cross-axis bounds, and redraws only if
     * there is a thumb. The listener is called either way, with the stored progress.
     */
    private void onProgressRefresh(float scale, boolean fromUser) {
        final Drawable thumb = mThumb;
        if (thumb != null) {
            if (mOrientation == HORIZONTAL) {
                setThumbPosHorizontal(getWidth(), thumb, scale, Integer.MIN_VALUE);
            } else {
                setThumbPosVertical(getHeight(), thumb, scale, Integer.MIN_VALUE);
            }
            invalidate();
        }

        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(this, getProgress(), fromUser);
        }
    }
    
    /**
     * Parcel layout is progress, then the array length, then the colors. The Parcel constructor
     * must read them in the same order as writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        float progress;
        int[] colors;
        
        SavedState(Parcelable superState) {
            super(superState);
        }
        
        private SavedState(Parcel in) {
            super(in);
            progress = in.readFloat();
            // The length written first lets the array be sized before readIntArray fills it.
            int length = in.readInt();
            colors = new int[length];
            in.readIntArray(colors);
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(progress);
            out.writeInt(colors.length);
            out.writeIntArray(colors);
        }
        
        /**
         * Parcelable requires this static CREATOR to rebuild the state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            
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
    
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.progress = mProgress;
        // Saves a reference to the current colors array, which may be the shared two-color buffer.
        ss.colors = mColors;
        return ss;
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState of this class.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Uses the public setter, so listeners hear fromUser as false if the restored progress
        // differs.
        setProgress(ss.progress);
        // Rebuilds the gradient shader from the restored colors and redraws.
        setGradientColors(ss.colors);
    }
}
