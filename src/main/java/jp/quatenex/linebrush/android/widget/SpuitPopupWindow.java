/*
 * Shows a color swatch popup. It is sized to the drawable of its ColorMaskView and set with no
 * background, no clipping and no touch handling, so it can float anywhere over the screen without
 * taking input. setColor and getColor pass straight through to that view.
 */
package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import jp.quatenex.linebrush.android.R;

public class SpuitPopupWindow extends PopupWindow
{
	private ColorMaskView mColorMaskView;
	
	public SpuitPopupWindow(Context context)
	{
		super(context);
		
		View v = LayoutInflater.from(context).inflate(R.layout.spuit_popup, null);
		mColorMaskView = (ColorMaskView) v.findViewById(R.id.spuitColorMaskView);
		
		setContentView(v);
		
		setWidth(mColorMaskView.getDrawable().getIntrinsicWidth());
		setHeight(mColorMaskView.getDrawable().getIntrinsicHeight());
		
		setBackgroundDrawable(null);
		setClippingEnabled(false);
		setTouchable(false);
	}
	
	public void setColor(final int c)
	{
		mColorMaskView.setColor(c);
	}
	
	public int getColor()
	{
		return mColorMaskView.getColor();
	}
}
