/*
 * Builds the app's styled dialogs from fixed layouts: a one-button confirmation, a two-button
 * confirmation, a non-cancelable progress message, and a list of string resources with optional
 * icons. Every clickable variant sends its buttons or rows through dispatchClick. dispatchClick
 * dismisses the dialog before telling the caller's DialogInterface listener which choice was made.
 * Buttons report the BUTTON1 and BUTTON2 constants, while list rows report the string resource id
 * of the chosen row rather than its position. Each factory sets the window background and content
 * view before looking up child views, which exist only after setContentView has run.
 */
package jp.quatenex.linebrush.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import jp.quatenex.linebrush.android.R;

public class CustomDialog extends Dialog {
	private final DialogInterface.OnClickListener mOnClickListener;
	
	private CustomDialog(Context context, OnClickListener onClickListener) {
		super(context);
		// requestWindowFeature has to run before any content is set, which is why it sits in the
		// constructor ahead of every factory's setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mOnClickListener = onClickListener;
	}
	
	/**
	 * Dismissing first means a listener that opens another dialog does so after this one is gone.
	 * A null listener makes a click simply close the dialog.
	 */
	private void dispatchClick(int which) {
		dismiss();
		if (mOnClickListener != null) {
			mOnClickListener.onClick(this, which);
		}
	}

	@SuppressWarnings("deprecation")
	public static Dialog createConfirmDialog(Context context, int messageId, int textId,
			DialogInterface.OnClickListener onClickListener) {
		final CustomDialog dialog = new CustomDialog(context, onClickListener);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_bg);
		dialog.setContentView(R.layout.dialog_confirm_1);
		// Touching outside cancels without going through dispatchClick, so the listener hears
		// nothing in that case.
		dialog.setCanceledOnTouchOutside(true);
		
		final TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message);
		messageView.setText(messageId);
		
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single button reports BUTTON1, the same value the positive button of the
				// two-button form sends.
				dialog.dispatchClick(DialogInterface.BUTTON1);
			}
		};
		
		final Button textButton = (Button) dialog.findViewById(R.id.dialog_button);
		textButton.setOnClickListener(clickListener);
		textButton.setText(textId);
		
		return dialog;
	}
	
	@SuppressWarnings("deprecation")
	public static Dialog createConfirmDialog(Context context, int messageId, int negativeTextId, int positiveTextId,
			DialogInterface.OnClickListener onClickListener) {
		final CustomDialog dialog = new CustomDialog(context, onClickListener);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_bg);
		dialog.setContentView(R.layout.dialog_confirm_2);
		dialog.setCanceledOnTouchOutside(true);
		
		final TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message);
		messageView.setText(messageId);
		
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both buttons and tells them apart by view id. Clicks from
				// any other view do nothing.
				switch (v.getId()) {
				case R.id.dialog_negative_button:
					dialog.dispatchClick(DialogInterface.BUTTON2);
					break;
				case R.id.dialog_positive_button:
					dialog.dispatchClick(DialogInterface.BUTTON1);
					break;
				}
			}
		};
		
		final Button negativeButton = (Button) dialog.findViewById(R.id.dialog_negative_button);
		negativeButton.setOnClickListener(clickListener);
		negativeButton.setText(negativeTextId);
		
		final Button positiveButton = (Button) dialog.findViewById(R.id.dialog_positive_button);
		positiveButton.setOnClickListener(clickListener);
		positiveButton.setText(positiveTextId);
		
		return dialog;
	}
	
	@SuppressWarnings("deprecation")
	public static Dialog createProgressDialog(Context context, int messageId) {
		// There is no listener because this dialog has no buttons. setCancelable(false) stops back
		// presses and outside touches from closing it, so the caller must dismiss it.
		final CustomDialog dialog = new CustomDialog(context, null);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(R.layout.dialog_progress);
		dialog.setCancelable(false);
		
		final TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message);
		// A messageId of 0 keeps whatever text the layout already defines.
		if (messageId > 0) {
			messageView.setText(messageId);
		}
		
		return dialog;
	}
	
	/**
	 * Text-only rows: the null icon array makes the adapter skip compound drawables.
	 */
	public static Dialog createListDialog(Context context, int titleId, final int[] textId,
			final DialogInterface.OnClickListener onClickListener) {
		return createListDialog(context, titleId, textId, null, onClickListener, R.layout.dialog_list_item_text, android.R.id.text1);
	}
	
	public static CustomDialog createListDialog(Context context, int titleId, final int[] textId, int[] iconId,
			final DialogInterface.OnClickListener onClickListener) {
		return createListDialog(context, titleId, textId, iconId, onClickListener, R.layout.dialog_list_item_icon_text, android.R.id.text1);
	}
	
	@SuppressWarnings("deprecation")
	private static CustomDialog createListDialog(Context context, int titleId, final int[] textId, int[] iconId,
			final DialogInterface.OnClickListener onClickListener, int resource, int textViewResourceId) {
		final CustomDialog dialog = new CustomDialog(context, onClickListener);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.popup_bg);
		dialog.setContentView(R.layout.dialog_list);
		dialog.setCanceledOnTouchOutside(true);
		
		final TextView titleView = (TextView) dialog.findViewById(R.id.dialog_title);
		final View titleDividerView = dialog.findViewById(R.id.dialog_title_divider);
		// A titleId of 0 hides both the title and its divider.
		if (titleId > 0) {
			titleView.setText(titleId);
		} else {
			titleView.setVisibility(View.GONE);
			titleDividerView.setVisibility(View.GONE);
		}
		
		final ListView listView = (ListView) dialog.findViewById(R.id.dialog_list);
		// Strings are resolved once, in textId order, so each row's position matches its index in
		// textId.
		listView.setAdapter(new DialogListAdapter(context, resource, textViewResourceId, getStringArray(context, textId), iconId));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Reports the tapped row's string resource id as which. For example, with textId
				// {A, B}, a tap on the second row sends B, so callers must match on ids, and
				// duplicate ids cannot be told apart.
				dialog.dispatchClick(textId[position]);
			}
		});
		return dialog;
	}
	
	/**
	 * Resolves each id with Context.getString, in the same order as the input.
	 */
	private static String[] getStringArray(Context context, int[] stringId) {
		final String[] array = new String[stringId.length];
		for (int i = 0; i < array.length; ++i) {
			array[i] = context.getString(stringId[i]);
		}
		return array;
	}
	
	/**
	 * Adds an optional left icon per row. The icon array is indexed by position, so it must be at
	 * least as long as the text array.
	 */
	private static class DialogListAdapter extends ArrayAdapter<CharSequence> {
		private int[] mDrawableId;

		public DialogListAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects,
				int[] drawableId) {
			super(context, resource, textViewResourceId, objects);
			mDrawableId = drawableId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// ArrayAdapter returns the inflated row itself, so this cast requires each row
			// layout's root to be the TextView.
			TextView v = (TextView) super.getView(position, convertView, parent);
			if (mDrawableId != null) {
				// The icon goes on the left at its intrinsic size, and an id of 0 means no
				// drawable.
				v.setCompoundDrawablesWithIntrinsicBounds(mDrawableId[position], 0, 0, 0);
			}
			return v;
		}
		
	}
}
