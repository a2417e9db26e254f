/*
 * Shows saved images from the media store in a grid and lets the user open, share or delete one,
 * or ask for a new canvas. A cursor loader feeds the grid's adapter, and the adapter also holds
 * the selected image id. An id of 0 means nothing is selected and disables share and delete. The
 * first tap on an item selects it, and a second tap on the same item returns its URI as the
 * result. While the activity is started, a broadcast receiver watches external storage: it shows
 * an error popup that closes the activity when storage goes away, and reloads the grid after a
 * media scan.
 */
package jp.quatenex.linebrush.android.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageButton;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.util.ImageUtils;
import jp.quatenex.linebrush.android.util.Statistics;
import jp.quatenex.linebrush.android.widget.CustomDialog;

public class GalleryActivity extends FragmentActivity implements
	LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	private static final String TAG = "LineBrush";
	private static final boolean DEBUG = false;

	private ImageUtils.ImageAdapter mAdapter;
	private ImageButton mShareButton, mDeleteButton;
	private Dialog mStorageErrorPopup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_gallery);

		// register buttons
		findViewById(R.id.topBarBackButton).setOnClickListener(this);
		findViewById(R.id.topBarTextButton).setOnClickListener(this);
		mShareButton = (ImageButton) findViewById(R.id.galleryButtonShare);
		mShareButton.setOnClickListener(this);
		mDeleteButton = (ImageButton) findViewById(R.id.galleryButtonDelete);
		mDeleteButton.setOnClickListener(this);
		
		GridView gridView = (GridView) findViewById(R.id.galleryGridView);
		// The adapter starts with no cursor and empty column mappings; rows arrive later through
		// swapCursor from the loader callbacks.
		mAdapter = ImageUtils.getImageAdapter(this,
				R.layout.gallery_item, null, new String[0], new int[0], 0);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Comparing with the stored selection id is what turns a second tap on the same
				// item into opening it rather than selecting it again.
				if (mAdapter.getSelectedImageId() != id) {
					selectImage(id, (Checkable)view);
				} else {
					Statistics.sendEvent(GalleryActivity.this, "menu", "gallery", "open image");
					// click on seleted image -> open it
					Intent data = new Intent();
					data.setData(mAdapter.getImageUriWithId(id));
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});
		
		// Loader id 0 is the only loader; restartLoader reuses it after a media scan.
		getSupportLoaderManager().initLoader(0, null, this);

		// initially, deselect
		selectImage(0, null); 
	}
	
	private void selectImage(long id, Checkable view) {
		mAdapter.setSelectedImageId(id, view);
		// Ids above 0 are real rows. Passing 0 both clears the selection and disables the buttons
		// that need one.
		mShareButton.setEnabled(id > 0);
		mDeleteButton.setEnabled(id > 0);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The check runs on every start, so returning to the activity after storage was removed
		// shows the popup again.
		if (!ImageUtils.isStorageReadable()) {
			showStorageErrorPopup();
		}
		
		// watch for storage state changes
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file URI, so without this scheme the filter would match none of
		// them.
		filter.addDataScheme("file");
		registerReceiver(mExternalStorageListener, filter);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		dismissStorageErrorPopup();
		
		// This is paired with the registration in onStart. Unregistering a receiver that is not
		// registered throws, so the two calls must stay balanced.
		unregisterReceiver(mExternalStorageListener);
	}
	
	private BroadcastReceiver mExternalStorageListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// re-read gallery when media is scanned
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				dismissStorageErrorPopup();
				// The old selection may no longer exist after a rescan, so it is cleared before
				// the cursor is reloaded.
				selectImage(0, null);
				getSupportLoaderManager().restartLoader(0, null, GalleryActivity.this);
			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
				showStorageErrorPopup();
			}
		}
	};
	
	private void showStorageErrorPopup() {
		// Only one popup is shown at a time; a popup that was never created or is no longer
		// showing is replaced by a new one.
		if (mStorageErrorPopup == null || !mStorageErrorPopup.isShowing()) {
			mStorageErrorPopup = CustomDialog.createConfirmDialog(this, R.string.not_available_external_storage, android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cleared before finishing, so the dismiss call in onStop does not act
							// on this popup.
							mStorageErrorPopup = null;
							finish();
						}
					});
			mStorageErrorPopup.show();
		}
	}
	
	private void dismissStorageErrorPopup() {
		if (mStorageErrorPopup != null) {
			mStorageErrorPopup.dismiss();
			mStorageErrorPopup = null;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ImageUtils.getImageMediaStoreCursorLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Hands the loader's cursor to the adapter for the grid to display.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor when the loader resets.
		mAdapter.swapCursor(null);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topBarBackButton:
			finish();
			break;
		case R.id.topBarTextButton:
			// The result intent carries no data URI, which separates it from the open-image result
			// that sets one.
			setResult(RESULT_OK, new Intent());
			Statistics.sendEvent(this, "menu", "gallery", "new canvas");
			finish();
			break;
		case R.id.galleryButtonShare:
			// Read now, so the share choice uses the image that was selected when the dialog
			// opened.
			final Uri uri = mAdapter.getImageUriWithId(mAdapter.getSelectedImageId());
			Dialog dialog = CustomDialog.createListDialog(this, 0,
					new int[] {R.string.gallery_share_send_to_line, R.string.gallery_share_other_apps},
					new int[] {R.drawable.popup_line_icon, R.drawable.popup_other_app_icon},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// List items are matched by the string resource ids given for their
							// labels.
							switch (which) {
							case R.string.gallery_share_send_to_line:
								ImageUtils.startLineActivity(GalleryActivity.this, uri);
								Statistics.sendEvent(GalleryActivity.this, "menu", "gallery", "send to LINE");
								break;
							case R.string.gallery_share_other_apps:
								ImageUtils.shareToOthers(GalleryActivity.this, uri);
								Statistics.sendEvent(GalleryActivity.this, "menu", "gallery", "other Apps");
								break;
							}
						}
					});
			dialog.show();
			break;
		case R.id.galleryButtonDelete:
			// TODO: better error handling & reporting here?
			if (!ImageUtils.isStorageWritable()) {
				CustomDialog.createConfirmDialog(this, R.string.not_available_external_storage, android.R.string.ok, null).show();
				break;
			}
			
			Dialog confirmDialog = CustomDialog.createConfirmDialog(this, R.string.delete_confirm_message,
					R.string.delete_confirm_negative, R.string.delete_confirm_positive,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The negative label is passed before the positive one, and only the
							// positive button deletes.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								Statistics.sendEvent(GalleryActivity.this, "menu", "gallery", "delete");
								// The selected id is read at the moment the user confirms.
								ImageUtils.removeImageFromMediaStore(getContentResolver(), mAdapter.getSelectedImageId(), 
										new ImageUtils.RemoveImageListener() {
											@Override
											public void onError(long id) {
												Log.e(TAG, "Remove error " + id);
												// failed to remove
												Dialog errorDialog = CustomDialog.createConfirmDialog(GalleryActivity.this,
														R.string.not_available_external_storage, android.R.string.ok, null);
												errorDialog.show();
											}
											@Override
											public void onCompleted(long id) {
												// A deleted item must not stay selected, so the
												// selection is cleared and share and delete are
												// disabled.
												selectImage(0, null);
											}
										}
								);
							}
						}
					});
			confirmDialog.show();
		}
	}
}
