package jp.quatenex.linebrush.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import jp.quatenex.linebrush.android.R;

/**
 * Toast that shows the done_toast layout centered on screen instead of the standard toast view;
 * text is set on that layout's text1 TextView.
 */
public class DoneToast extends Toast {

    private TextView mTextView;

    
    /**
     * Make a standard toast with the custom layout.
     * @throws android.content.res.Resources.NotFoundException if the text resources don't exist
     */
    public static Toast makeText(Context context, int textId, int duration)
        throws Resources.NotFoundException {
        return makeDoneToast(context, textId, duration);
    }


    public DoneToast(Context context) {
        super(context);
        
        this.setGravity(Gravity.CENTER, 0, 0);
        
        final LayoutInflater inflater = LayoutInflater.from(context);
        
        final View v = inflater.inflate(R.layout.done_toast, null);

        // setText writes into this view, so done_toast must contain a TextView with id
        // android.R.id.text1, or setText throws a NullPointerException.
        mTextView = (TextView) v.findViewById(android.R.id.text1);
        setView(v);
    }

    /**
     * Set the text to be displayed.
     * @param resId the resource id of the string resource to use. Can be formatted text.
     */
    @Override
    public void setText(int resId) {
        mTextView.setText(resId);
    }
    
    
    /**
     * Same as makeText but typed as DoneToast.
     */
    public static DoneToast makeDoneToast(Context context, int textId, int duration) {
        
        DoneToast result = new DoneToast(context);

        result.setDuration(duration);
        result.setText(textId);

        return result;
    }

}
