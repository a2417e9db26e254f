/*
 * Inflates its own layout into the value popup and writes each converted value into the popup's
 * text view as a whole percentage.
 */
package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.quatenex.linebrush.android.R;

/**
 * Shows an opacity from 0 to 1 as a percentage.
 */
public class OpacityPopupWindow extends ValuePopupWindow
{
	private final TextView mTextView;

	public OpacityPopupWindow(Context context)
	{
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.opacity_popup, null);
		mTextView = (TextView) v.findViewById(R.id.opacityPopupText);
		setContentView(v);
	}

	@Override
	protected void setConvertedValue(float value)
	{
		// Rounds value * 100, so 0.456 shows as 46%.
		mTextView.setText(Math.round(value * 100) + "%");
	}
}
