/*
 * Registers its own listener with the superclass in the constructor and keeps the caller's
 * listener separately, so setOnSeekBarChangeListener replaces only the caller's listener and the
 * popup handling stays. Starting a drag shows the popup, and progress changes move it only while
 * it is showing. Stopping the drag tells the caller first, then dismisses the popup.
 */
package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * A GradientSeekBar that shows its ValuePopupWindow above the thumb while it is dragged.
 */
public class PopupGradientSeekBar extends GradientSeekBar {
    private ValuePopupWindow mValuePopupWindow;
    private OnSeekBarChangeListener mListener;
    private final int[] mLocation = new int[2];

    public PopupGradientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly, because this class's override only stores the caller's listener.
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(GradientSeekBar seekBar) {
                showPopup();
                if (mListener != null) mListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onProgressChanged(GradientSeekBar seekBar, float progress, boolean fromUser) {
                // Moves only an open popup, so progress changes made while no popup is showing do
                // not open one.
                if (mValuePopupWindow != null && mValuePopupWindow.isShowing()) showPopup();
                if (mListener != null) mListener.onProgressChanged(seekBar, progress, fromUser);
            }

            @Override
            public void onStopTrackingTouch(GradientSeekBar seekBar) {
                if (mListener != null) mListener.onStopTrackingTouch(seekBar);
                if (mValuePopupWindow != null) mValuePopupWindow.dismiss();
            }
        });
    }

    public void setValuePopupWindow(ValuePopupWindow popup) {
        mValuePopupWindow = popup;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mListener = l;
    }

    /**
     * Centres the popup over the progress position, just above the bar.
     */
    private void showPopup() {
        final ValuePopupWindow popup = mValuePopupWindow;
        if (popup == null) return;
        popup.setValue(getProgress());
        getLocationInWindow(mLocation);
        final int available = getWidth() - getPaddingLeft() - getPaddingRight();
        // Treats getProgress as a 0..1 fraction of the padded track. For example, with left
        // padding 10, a 200-pixel track, progress 0.25 and a 60-pixel popup, x is windowX + 10 +
        // 50 - 30.
        final int x = mLocation[0] + getPaddingLeft() + (int) (available * getProgress()) - popup.getWidth() / 2;
        final int y = mLocation[1] - popup.getHeight();
        if (popup.isShowing()) {
            // Passing -1 for width and height keeps the popup's current size.
            popup.update(x, y, -1, -1);
        } else {
            popup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
        }
    }
}
