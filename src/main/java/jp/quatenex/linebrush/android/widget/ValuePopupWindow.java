package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.widget.PopupWindow;

import jp.quatenex.linebrush.android.R;

/**
 * A popup that shows one value. setValue passes the value through convertValue, and subclasses
 * show the result in setConvertedValue.
 */
public class ValuePopupWindow extends PopupWindow
{
	public ValuePopupWindow(Context context)
	{
		super(context);
		prepare(context);
	}

	/**
	 * Called from the constructor, before a subclass has set its own fields.
	 */
	protected void prepare(Context context)
	{
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bg));
		setWidth(context.getResources().getDimensionPixelSize(R.dimen.popup_width));
		setHeight(context.getResources().getDimensionPixelSize(R.dimen.popup_height));
		setTouchable(false);
	}

	public void setValue(float value)
	{
		setConvertedValue(convertValue(value));
	}

	public float convertValue(float value)
	{
		return value;
	}

	protected void setConvertedValue(float value)
	{
	}
}
