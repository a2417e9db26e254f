/*
 * Adds a checked flag to ImageView. setChecked and toggle change the flag, refresh the drawable
 * state so state-list drawables see state_checked, and redraw the view. While checked, onDraw
 * paints the button drawable after the image, stretched over the whole view. The button drawable
 * is read once from the layout attributes and may be absent.
 */
package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import jp.quatenex.linebrush.android.R;

/**
 * An ImageView that can be checked; while checked it draws its android:button drawable over the
 * image.
 */
public class CheckableImageView extends ImageView implements Checkable {
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private final Drawable mButton;
	private boolean mChecked;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckableImageView);
		mButton = a.getDrawable(R.styleable.CheckableImageView_android_button);
		a.recycle();
	}

	@Override
	public void setChecked(boolean checked) {
		// Skips the state refresh and redraw when the value does not change.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
			invalidate();
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks super for one extra slot, so state_checked can be merged in without overflowing the
		// returned array.
		final int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChecked && mButton != null) {
			mButton.setBounds(0, 0, getWidth(), getHeight());
			mButton.draw(canvas);
		}
	}
}
