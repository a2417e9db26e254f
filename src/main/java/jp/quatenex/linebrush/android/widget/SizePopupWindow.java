package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.quatenex.linebrush.android.R;

/**
 * Shows a brush size as a number and as a circle of that diameter, as large as the popup allows.
 */
public class SizePopupWindow extends ValuePopupWindow
{
	private final View mCircle;
	private final TextView mTextView;

	public SizePopupWindow(Context context)
	{
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.size_popup, null);
		mCircle = v.findViewById(R.id.sizePopupCircle);
		mTextView = (TextView) v.findViewById(R.id.sizePopupText);
		setContentView(v);
	}

	@Override
	protected void setConvertedValue(float value)
	{
		mTextView.setText(Integer.toString(Math.round(value)));
		ViewGroup.LayoutParams lp = mCircle.getLayoutParams();
		lp.width = lp.height = Math.max(1, Math.min(Math.round(value), getHeight() / 2));
		mCircle.setLayoutParams(lp);
	}
}
