/*
 * Shows a zoom factor as a whole percentage in a text popup. The two methods override
 * ValuePopupWindow hooks: prepare sets the background and popup size, and setConvertedValue
 * formats the value.
 */
package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.quatenex.linebrush.android.R;

public class ZoomPopupWindow extends ValuePopupWindow
{
	private TextView mTextView;
	
	public ZoomPopupWindow(Context context)
	{
		super(context);
		View v = LayoutInflater.from(context).inflate(R.layout.zoom_popup, null);
		mTextView = (TextView) v.findViewById(R.id.zoomPopupText);
		setContentView(v);
	}
	
	@Override
	protected void prepare(Context context)
	{
		Drawable d = context.getResources().getDrawable(R.drawable.zoom_text_bg);
		setBackgroundDrawable(d);
		
		int width = context.getResources().getDimensionPixelSize(R.dimen.zoomPopupWidth);
		// The width comes from a dimension resource and the height from the background drawable.
		int height = d.getIntrinsicHeight();
		setWidth(width);
		setHeight(height);
	}

	@Override
	protected void setConvertedValue(float value)
	{
		// The cast truncates toward zero: 0.5 shows as 50% and 1.257 as 125%.
		mTextView.setText(Integer.toString((int) (value * 100)) + "%");
	}
}
