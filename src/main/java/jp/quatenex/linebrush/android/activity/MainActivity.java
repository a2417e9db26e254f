/*
 * Runs the drawing screen. It connects a PaintView to the toolbar buttons, the size and opacity
 * seek bars, a two-slot recent-brush bar and the options menu, and it feeds results from the
 * gallery, camera, brush picker and color picker back into the canvas. Lasting settings go to the
 * default SharedPreferences, both in onPause and through the put helpers. Recreation-only state
 * goes into the instance-state Bundle. Background images load asynchronously through ImageUtils
 * behind a delayed, counted loading dialog. mModifiedAfterSaveCount decides whether sharing can
 * reuse the last saved uri or must save first.
 */
package jp.quatenex.linebrush.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.drawing.Brush;
import jp.quatenex.linebrush.android.drawing.Brushes;
import jp.quatenex.linebrush.android.drawing.Colorize;
import jp.quatenex.linebrush.android.drawing.PaintView;
import jp.quatenex.linebrush.android.util.ImageUtils;
import jp.quatenex.linebrush.android.util.Statistics;
import jp.quatenex.linebrush.android.widget.ColorMaskView;
import jp.quatenex.linebrush.android.widget.CustomDialog;
import jp.quatenex.linebrush.android.widget.DoneToast;
import jp.quatenex.linebrush.android.widget.GradientSeekBar;
import jp.quatenex.linebrush.android.widget.OpacityPopupWindow;
import jp.quatenex.linebrush.android.widget.PopupGradientSeekBar;
import jp.quatenex.linebrush.android.widget.SizePopupWindow;
import jp.quatenex.linebrush.android.widget.SpuitPopupWindow;
import jp.quatenex.linebrush.android.widget.ValuePopupWindow;
import jp.quatenex.linebrush.android.widget.ZoomPopupWindow;

/**
 * One onClick handles the top-bar buttons, undo/redo, the color button and the background toggle.
 * The recent-brush buttons use mRecentBrushesClickListener instead.
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private static final boolean DEBUG = false;
	private static final String TAG = "LineBrush";

	private static final String SCALED_BACKGROUND_FILE_NAME = "background";

	/**
	 * Slot indices shared by mRecentBrushes and mRecentBrushesButtons. Slot 0 is the brush set on
	 * the PaintView, and slot 1 is the alternate brush shown on the second button.
	 */
	private static final int FIRST_BRUSH_INDEX = 0;
	private static final int SECOND_BRUSH_INDEX = 1;

	private PaintView mPaintView;
	private ColorMaskView mColorButton;
	private ImageView mUndoButton;
	private ImageView mRedoButton;
	private ImageView mBgToggleButton;
	private ImageView mRecentBrushesButtons[];
	private PopupGradientSeekBar mSizeSeekBar;
	private PopupGradientSeekBar mOpacitySeekBar;

	/**
	 * Brush ids used as indices into the Brushes.get(this) array. After setRecentBrushes() runs,
	 * the PaintView's brush is the one in slot 0.
	 */
	private int[] mRecentBrushes;
	private Dialog mLoadingDialog;

	/**
	 * A value of -1 means the count is not yet known; it is set to -1 in onCreate and replaced by
	 * the stored count on the first undo/redo callback. A value of 0 means the canvas matches
	 * PREF_CURRENT_URI, and a positive value means it has unsaved changes.
	 */
	private int mModifiedAfterSaveCount;
	/**
	 * Set once the user picks a color through the spuit or the color picker. While it is false, a
	 * brush chosen from the brush picker also applies its default color.
	 */
	private boolean mIsUserChangedColor;

	/**
	 * Output uri handed to the camera intent. It is kept in the instance state so it outlives
	 * recreation, and it is used when the camera result carries no data uri.
	 */
	private Uri mUriFromCamera;

	/**
	 * While pinching it shows a zoom popup, and a tap toggles full screen. A long press starts
	 * spuit mode, whose callbacks move a color preview popup and commit the color when the gesture
	 * ends. Both popups are created lazily on first use.
	 */
	private PaintView.OnGestureListener mPaintViewGestureListener = new PaintView.OnGestureListener() {
		private ValuePopupWindow mScalePopup;
		private SpuitPopupWindow mSpuitPopup;
		// Window position of the PaintView, filled once at spuit begin. Spuit coordinates are
		// view-relative, and this offset turns them into window coordinates for the popup.
		private final int[] mPaintViewOffsetXY = new int[2];
		private int mScalePopupOffsetY;

		@Override
		public void onScaleBegin(float scale) {
			if (mScalePopup == null) {
				mScalePopup = new ZoomPopupWindow(MainActivity.this);
				mScalePopupOffsetY = getResources().getDimensionPixelOffset(R.dimen.zoomPopupOffsetY);
			}
			mScalePopup.setValue(scale);
			mScalePopup.showAtLocation(mPaintView, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, mScalePopupOffsetY);
		}

		@Override
		public void onScale(float scale) {
			// Relies on onScaleBegin having already created mScalePopup.
			mScalePopup.setValue(scale);
		}

		@Override
		public void onScaleEnd() {
			mScalePopup.dismiss();
		}

		@Override
		public boolean onTap() {
			toggleFullScreen();
			return true;
		}

		@Override
		public void onLongPress() {
			// After this call PaintView reports the gesture through onSpuitBegin, onSpuit, and
			// then onSpuitEnd or onSpuitCancel.
			mPaintView.spuitStart();
		}

		@Override
		public void onSpuitBegin(float x, float y, int color) {
			if (mSpuitPopup == null) {
				mSpuitPopup = new SpuitPopupWindow(MainActivity.this);
			}
			// The offset is captured once per gesture and reused by every following onSpuit call.
			mPaintView.getLocationInWindow(mPaintViewOffsetXY);
			showSpuitPopup(color, x, y);
		}

		@Override
		public void onSpuit(float x, float y, int color) {
			showSpuitPopup(color, x, y);
		}

		@Override
		public void onSpuitEnd() {
			mSpuitPopup.dismiss();
			// Commits the last color shown in the popup rather than any callback argument. The
			// flag makes later brush picks keep this color.
			setColor(mSpuitPopup.getColor());
			mIsUserChangedColor = true;
		}

		private void showSpuitPopup(int color, float x, float y) {
			mSpuitPopup.setColor(color);
			// Centers the popup on the touch point. For example, x = 300, popup width 100 and view
			// left offset 20 give ix = 300 - 50 + 20 = 270.
			final int ix = (int) x - mSpuitPopup.getWidth() / 2 + mPaintViewOffsetXY[0];
			final int iy = (int) y - mSpuitPopup.getHeight() / 2 + mPaintViewOffsetXY[1];
			// A visible popup is moved in place; only the first call shows it.
			if (mSpuitPopup.isShowing()) {
				mSpuitPopup.update(ix, iy, -1, -1);
			} else {
				mSpuitPopup.showAtLocation(mPaintView, 0, ix, iy);
			}
		}

		@Override
		public void onSpuitCancel() {
			// Cancelling only closes the popup, and the drawing color is left unchanged.
			mSpuitPopup.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mPaintView = (PaintView) findViewById(R.id.paintView);
		mPaintView.setOnScaleChangedListener(mPaintViewGestureListener);

		findViewById(R.id.gnbButtonGallery).setOnClickListener(this);
		findViewById(R.id.gnbButtonPhoto).setOnClickListener(this);
		findViewById(R.id.gnbButtonDelete).setOnClickListener(this);
		findViewById(R.id.gnbButtonSend).setOnClickListener(this);
		mUndoButton = (ImageView) findViewById(R.id.undoButton);
		mUndoButton.setOnClickListener(this);
		mRedoButton = (ImageView) findViewById(R.id.redoButton);
		mRedoButton.setOnClickListener(this);
		mBgToggleButton = (ImageView) findViewById(R.id.bgToggleButton);
		mBgToggleButton.setOnClickListener(this);

		// Sized by MAX_RECENT_BRUSHES_SIZE (2), which matches the two buttons looked up just
		// below.
		mRecentBrushesButtons = new ImageView[MAX_RECENT_BRUSHES_SIZE];
		mRecentBrushesButtons[FIRST_BRUSH_INDEX] = (ImageView) findViewById(R.id.firstBrushButton);
		mRecentBrushesButtons[SECOND_BRUSH_INDEX] = (ImageView) findViewById(R.id.secondBrushButton);
		for (int i = 0; i < mRecentBrushesButtons.length; i++) {
			mRecentBrushesButtons[i].setOnClickListener(mRecentBrushesClickListener);
			// The tag holds the slot index that mRecentBrushesClickListener reads back.
			mRecentBrushesButtons[i].setTag(Integer.valueOf(i));
		}

		mColorButton = (ColorMaskView) findViewById(R.id.currentColorButton);
		mColorButton.setOnClickListener(this);

		mSizeSeekBar = (PopupGradientSeekBar) findViewById(R.id.sizePopupSeekbar);
		mSizeSeekBar.setOnSeekBarChangeListener(new GradientSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(GradientSeekBar seekBar) {
				// Size is applied only when the drag ends, so the value popup alone follows the
				// thumb. Opacity, by contrast, is applied on every user change.
				float scaledSize = seekBar.getProgress();
				setScaledSize(scaledSize);
				Statistics.sendEvent(MainActivity.this, "tool bar", "size/opacity", "size");
			}
		});
		mOpacitySeekBar = (PopupGradientSeekBar) findViewById(R.id.opacityPopupSeekbar);
		mOpacitySeekBar.setOnSeekBarChangeListener(new GradientSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(GradientSeekBar seekBar, float progress, boolean fromUser) {
				// Only changes flagged as coming from the user are applied and logged as a
				// statistics event.
				if (fromUser) {
					setOpacity(progress);
					Statistics.sendEvent(MainActivity.this, "tool bar", "size/opacity", "opacity");
				}
			}
		});

		if (savedInstanceState == null) {
			mRecentBrushes = new int[mRecentBrushesButtons.length];
			// On a first run with empty prefs, these fall back to brush id 0 and eraser id 9.
			mRecentBrushes[FIRST_BRUSH_INDEX] = getPrefInt(PREF_FIRST_BRUSH, DEFAULT_BRUSH_ID);
			mRecentBrushes[SECOND_BRUSH_INDEX] = getPrefInt(PREF_SECOND_BRUSH, DEFAULT_ERASER_ID);
			setRecentBrushes();
			setColor(getPrefInt(PREF_COLOR, DEFAULT_COLOR));
			setOpacity(getPrefFloat(PREF_OPACITY, DEFAULT_OPACITY));
		} else {
			mRecentBrushes = savedInstanceState.getIntArray(STATE_RECENT_BRUSH_IDS);
			setRecentBrushes();
			// On recreation only brushes, size, the camera uri and the color flag come from the
			// Bundle; color and opacity are not set here.
			setScaledSize(savedInstanceState.getFloat(STATE_BRUSH_SCALED_SIZE));
			mUriFromCamera = savedInstanceState.getParcelable(STATE_URI_FROM_CAMERA);
			mIsUserChangedColor = savedInstanceState.getBoolean(STATE_USER_CHANGED_COLOR);
		}
		
		// Runs in both branches. The stored value is the background file name written by the
		// loaders. A null value just clears the background and hides its toggle.
		String backgroundPath = getPrefString(PREF_BACKGROUND_PATH, null);
		startBackgroundUriRunnable(backgroundPath);

		// Must come after startBackgroundUriRunnable, which increments the counter; resetting to
		// -1 discards that increment. The first onUndoRedoChanged then loads the persisted count.
		mModifiedAfterSaveCount = -1;

		mSizeSeekBar.setValuePopupWindow(new SizePopupWindow(this) {
			@Override
			public float convertValue(float progress) {
				// The popup shows the real brush size, converted from the scaled progress by the
				// current brush.
				return mPaintView.getBrush().getSizeFromScaledSize(progress);
			}
		});
		mOpacitySeekBar.setValuePopupWindow(new OpacityPopupWindow(this));

		// The 500 ms delay keeps a fast reset from flashing the dialog. onResetCompleted balances
		// this request with a dismiss.
		showLoadingDialog(500);
		mPaintView.setOnStateChangedListener(new PaintView.OnStateChangedListener() {
			@Override
			public void onUndoRedoChanged(int undoSize, int redoSize) {
				updateUndoRedo(undoSize, redoSize);
				// Every undo/redo change after initialisation counts as an edit. The count returns
				// to 0 only when both stacks are empty. For example, a stroke followed by an undo
				// gives 2.
				if (mModifiedAfterSaveCount >= 0) {
					if (undoSize <= 0 && redoSize <= 0) {
						mModifiedAfterSaveCount = 0;
					} else {
						mModifiedAfterSaveCount++;
					}
				} else {
					mModifiedAfterSaveCount = getPrefInt(PREF_MODIFIED_COUNT, 0);
				}
			}

			@Override
			public void onResetCompleted() {
				dismissLoadingDialog();
			}
		});
		// Disables both buttons until PaintView reports real stack sizes.
		updateUndoRedo(0, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any spuit popup before the activity leaves the screen, then persists settings,
		// including the modified count that onActivityResult reads back.
		mPaintView.spuitCancel();
		putPrefAll();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// String resource ids double as menu item ids, so onOptionsItemSelected can switch on
		// them.
		menu.add(0, R.string.terms_of_use, 0, R.string.terms_of_use);
		menu.add(0, R.string.privacy_policy, 1, R.string.privacy_policy);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Statistics.sendEvent(this, "menu", "gallery", "info");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String url = null;
		switch (item.getItemId()) {
		case R.string.terms_of_use:
			url = "http://maker.example/terms";
			break;
		case R.string.privacy_policy:
			url = "http://maker.example/rules";
			break;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		// If no activity can handle the view intent, the exception is only printed.
		try {
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	private void toggleFullScreen() {
		int visibility;
		// Visibility of the top bar serves as the full-screen flag. On leaving full screen, the
		// background toggle comes back only if a background bitmap exists.
		if (findViewById(R.id.gnbButtonsLayout).getVisibility() == View.VISIBLE) {
			visibility = View.GONE;
			mBgToggleButton.setVisibility(View.GONE);
		} else {
			visibility = View.VISIBLE;
			if (mPaintView.getBackgroundBitmap() != null) {
				mBgToggleButton.setVisibility(View.VISIBLE);
			}
		}
		findViewById(R.id.gnbButtonsLayout).setVisibility(visibility);
		findViewById(R.id.gnbButtonsLayoutShadow).setVisibility(visibility);
		findViewById(R.id.paletteLayout).setVisibility(visibility);
		findViewById(R.id.paletteLayoutShadow).setVisibility(visibility);
		mUndoButton.setVisibility(visibility);
		mRedoButton.setVisibility(visibility);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Settings such as color and opacity are not stored here because onPause writes them to
		// prefs.
		super.onSaveInstanceState(outState);
		outState.putIntArray(STATE_RECENT_BRUSH_IDS, mRecentBrushes);
		outState.putFloat(STATE_BRUSH_SCALED_SIZE, mPaintView.getDrawingScaledSize());
		outState.putBoolean(STATE_USER_CHANGED_COLOR, mIsUserChangedColor);
		if (mUriFromCamera != null) {
			outState.putParcelable(STATE_URI_FROM_CAMERA, mUriFromCamera);
		}
	}

	@Override
	public void onClick(View v) {
		// Any button press first cancels an in-progress spuit.
		mPaintView.spuitCancel();
		switch (v.getId()) {
		case R.id.gnbButtonGallery:
			Intent gallery = new Intent(this, GalleryActivity.class);
			startActivityForResult(gallery, REQUEST_USER_GALLERY);
			break;
		case R.id.gnbButtonPhoto:
			int[] textLists;
			// The remove option is offered only when a background exists. The listener switches on
			// string ids, so CustomDialog is relied on to pass the chosen text id as which.
			if (mPaintView.getBackgroundBitmap() != null) {
				textLists = new int[] { R.string.bg_photo_remove_bg, R.string.bg_photo_from_gallery, R.string.bg_photo_camera };
			} else {
				textLists = new int[] { R.string.bg_photo_from_gallery, R.string.bg_photo_camera };
			}
			CustomDialog.createListDialog(this, R.string.bg_photo_title, textLists, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case R.string.bg_photo_remove_bg:
						startBackgroundUriRunnable(null);
						// When the active brush has type 1 (the same test sent to the color picker
						// as isColorize), removing the background also resets the recent brushes
						// to their defaults.
						if (mPaintView.getBrush().getBrushType() == 1) {
							resetRecentBrushes();
						}
						break;
					case R.string.bg_photo_from_gallery:
						Statistics.sendEvent(MainActivity.this, "menu", "photo", "photos");
						startSystemGallery();				
						break;
					case R.string.bg_photo_camera:
						Statistics.sendEvent(MainActivity.this, "menu", "photo", "camera");
						startSystemCamera();
						break;
					}
				}
			}).show();
			break;
		case R.id.gnbButtonDelete:
			// The confirmation appears only when the canvas has content. The positive button loads
			// a null uri, which clears the canvas and the background.
			if (mPaintView.isClear() == false) {
				Dialog confirmDialog = CustomDialog.createConfirmDialog(this, R.string.delete_confirm_message,
						R.string.delete_confirm_negative, R.string.delete_confirm_positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							loadUri(null);
							Statistics.sendEvent(MainActivity.this, "menu", "delete", "delete");
						}
					}
				});
				confirmDialog.show();
			}
			break;
		case R.id.gnbButtonSend:
			if (ImageUtils.isStorageWritable()) {
				int[] popupTexts = new int[] { R.string.gallery_share_send_to_line, R.string.save, R.string.gallery_share_other_apps };
				int[] popupIcons = new int[] { R.drawable.popup_line_icon, R.drawable.popup_save_photo_album, R.drawable.popup_other_app_icon };
				CustomDialog.createListDialog(this, 0, popupTexts, popupIcons, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						final String currentUriString = getPrefString(PREF_CURRENT_URI, null);
						// Reuses the stored uri when nothing changed since the last save (count 0
						// or still -1) and a uri exists. Otherwise it saves first and shares the
						// new uri.
						if (mModifiedAfterSaveCount <= 0 && currentUriString != null) {
							Uri uri = Uri.parse(currentUriString);
							shareOrSave(which, uri);
						} else {
							saveImage(new ImageUtils.SaveImageListener() {
								@Override
								public void onError(int errorCode) {
									Log.e(TAG, "Save Error " + errorCode);
									CustomDialog.createConfirmDialog(MainActivity.this, R.string.not_available_external_storage, android.R.string.ok, null).show();
								}

								@Override
								public void onCompleted(Uri uri) {
									// Resetting the count and storing the uri lets a second send
									// reuse this file without saving again.
									mModifiedAfterSaveCount = 0;
									putPrefString(PREF_CURRENT_URI, uri.toString());
									shareOrSave(which, uri);
								}
							});
						}
					}
				}).show();
			} else {
				CustomDialog.createConfirmDialog(this, R.string.not_available_external_storage, android.R.string.ok, null).show();
			}
			break;
		case R.id.undoButton:
			mPaintView.undo();
			Statistics.sendEvent(this, "menu", "undo/redo", "undo");
			break;
		case R.id.redoButton:
			mPaintView.redo();
			Statistics.sendEvent(this, "menu", "undo/redo", "redo");
			break;
		case R.id.currentColorButton:
			Intent i = new Intent(this, ColorSelectActivity.class);
			i.putExtra("rgb", mPaintView.getDrawingColor());
			i.putExtra("opacity", mPaintView.getDrawingAlpha());
			// Sends the picker the current color, alpha, colorize settings, and whether the brush
			// is type 1.
			i.putExtra("isColorize", mPaintView.getBrush().getBrushType() == 1);
			i.putExtra("colorize", mPaintView.getColorize());
			startActivityForResult(i, REQUEST_COLOR_SELECT);
			break;
		case R.id.bgToggleButton:
			setBgVisible(!mPaintView.isBgVisible());
			// Toggling background visibility counts as an edit, because saveImage passes the
			// visibility along with the image.
			mModifiedAfterSaveCount++;
			break;
		}
	}

	/**
	 * which is the chosen string id. The save option only shows a done toast, since the image was
	 * already written by saveImage or an earlier save. The other two hand the uri to ImageUtils
	 * helpers.
	 */
	private void shareOrSave(int which, final Uri uri) {
		switch (which) {
		case R.string.gallery_share_send_to_line:
			ImageUtils.startLineActivity(MainActivity.this, uri);
			Statistics.sendEvent(MainActivity.this, "menu", "send", "send to LINE");
			break;
		case R.string.save:
			DoneToast.makeDoneToast(MainActivity.this, R.string.popup_done, Toast.LENGTH_SHORT).show();
			Statistics.sendEvent(MainActivity.this, "menu", "send", "save to Photo Album");
			break;
		case R.string.gallery_share_other_apps:
			ImageUtils.shareToOthers(MainActivity.this, uri);
			Statistics.sendEvent(MainActivity.this, "menu", "send", "other Apps");
			break;
		}
	}

	private void startSystemGallery() {
		Intent i = new Intent(Intent.ACTION_PICK);
		i.setType("vnd.android.cursor.dir/image");
		startActivityForResult(i, REQUEST_SYSTEM_GALLERY);
	}

	private void startSystemCamera() {
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The uri is created before launch and kept, because some results arrive without a data
		// uri.
		mUriFromCamera = ImageUtils.getNewUriForCamera();
		i.putExtra(MediaStore.EXTRA_OUTPUT, mUriFromCamera);
		startActivityForResult(i, REQUEST_SYSTEM_CAMERA);
	}

	private void saveImage(ImageUtils.SaveImageListener listener) {
		// Passes the stored current uri, or null when none exists. The background path is passed
		// only when a background bitmap is present, together with its visibility.
		String uriString = getPrefString(PREF_CURRENT_URI, null);
		Uri uri = null;
		if (uriString != null) uri = Uri.parse(uriString);
		ImageUtils.saveImageFromBitmap(MainActivity.this, mPaintView.createResultBitmap(),
				mPaintView.getForegroundBitmap(), mPaintView.getBackgroundBitmap() != null ? getPrefString(PREF_BACKGROUND_PATH, null) : null,
						mPaintView.isBgVisible(), uri, listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored entirely, so a pending mUriFromCamera stays set.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_USER_GALLERY:
				Uri selectedUri = null;
				if (data != null) selectedUri = data.getData();
				// Reads the count from prefs; launching the gallery paused this activity, and
				// onPause wrote the count there.
				mModifiedAfterSaveCount = getPrefInt(PREF_MODIFIED_COUNT, 0);
				if (mModifiedAfterSaveCount > 0) {
					final Uri confirmedUri = selectedUri;
					Dialog confirmDialog = CustomDialog.createConfirmDialog(this, R.string.gallery_button_confirm_message,
							R.string.gallery_button_confirm_negative, R.string.gallery_button_confirm_positive,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The negative button discards the changes and loads the picked image.
							// The other button saves first and loads only after the save succeeds.
							if (which == Dialog.BUTTON_NEGATIVE) {
								loadUri(confirmedUri);
							} else {
								saveImage(new ImageUtils.SaveImageListener() {
									@Override
									public void onError(int errorCode) {
										Log.e(TAG, "Save Error " + errorCode);
										CustomDialog.createConfirmDialog(MainActivity.this, R.string.not_available_external_storage, android.R.string.ok, null).show();
									}

									@Override
									public void onCompleted(Uri uri) {
										putPrefString(PREF_CURRENT_URI, uri.toString());
										loadUri(confirmedUri);
									}
								});
							}
						}
					});
					confirmDialog.show();
				} else {
					loadUri(selectedUri);
				}
				break;
			case REQUEST_SYSTEM_GALLERY:
				Uri galleryUri = null;
				if (data != null) galleryUri = data.getData();
				// A result that carries no picture leaves the background as it is.
				if (galleryUri != null) startBackgroundUriRunnable(galleryUri.toString());
				break;
			case REQUEST_SYSTEM_CAMERA:
				Uri cameraUri = null;
				if (data != null) cameraUri = data.getData();
				// Falls back to the EXTRA_OUTPUT uri when the camera returns no data uri, and
				// clears it so it is not reused.
				if (cameraUri == null) {
					cameraUri = mUriFromCamera;
					mUriFromCamera = null;
				}
				if (cameraUri != null) startBackgroundUriRunnable(cameraUri.toString());
				break;
			case REQUEST_BRUSH_SELECT:
				int brushId = data.getIntExtra("brushId", 0);
				// recentIndex -1 means the brush came from the full picker. Its default color is
				// applied only while the user has not chosen a color.
				setRecentBrushes(brushId, -1, !mIsUserChangedColor);
				break;
			case REQUEST_COLOR_SELECT:
				// With useSpuit set, the user returns to the canvas in spuit mode and no picker
				// values are applied.
				if (data.getBooleanExtra("useSpuit", false)) {
					mPaintView.spuitStart();
				} else {
					int rgb = data.getIntExtra("rgb", 0);
					float opacity = data.getFloatExtra("opacity", 1f);
					Colorize colorize = data.getParcelableExtra("colorize");
					// setColor draws the button with the old alpha; setOpacity then redraws it
					// with the new opacity.
					setColor(rgb);
					mIsUserChangedColor = true;
					setOpacity(opacity);
					setColorize(colorize);
				}
				break;
			}
		}
	}

	/**
	 * Keeps the canvas, the toggle's selected state and the stored preference in step.
	 */
	private void setBgVisible(boolean visible) {
		mPaintView.setBgVisible(visible);
		mBgToggleButton.setSelected(visible);
		putPrefBoolean(PREF_BG_VISIBLE, visible);
	}

	private void loadUri(final Uri uri) {
		// Loading or clearing starts a fresh baseline. Removing any pending background runnable
		// stops it from overwriting the loaded background later.
		mModifiedAfterSaveCount = 0;
		mPaintView.removeCallbacks(mSetBackgroundUriRunnable);
		if (uri == null) {
			putPrefString(PREF_CURRENT_URI, null);
			mPaintView.clear();
			setDrawingBackgroundBitmapAndVisibility(null, null);
			// Clearing while a type 1 brush is active restores the default brushes, as removing
			// the background does.
			if (mPaintView.getBrush().getBrushType() == 1) {
				resetRecentBrushes();
			}
		} else {
			showLoadingDialog(0);
			// Clears the old background right away while the load runs.
			mPaintView.setDrawingBackgroundBitmap(null);
			ImageUtils.loadFgBgBitmapFromUri(this, uri.toString(), SCALED_BACKGROUND_FILE_NAME, new ImageUtils.LoadImageListener() {
				@Override
				public void onError(int errorCode) {
					Log.e(TAG, "loadUri onError " + errorCode);
					dismissLoadingDialog();
					setDrawingBackgroundBitmapAndVisibility(null, null);
					// On failure, forgets the current uri so the next send saves a new file.
					putPrefString(PREF_CURRENT_URI, null);
				}

				@Override
				public void onCompleted(Bitmap fgBitmap, Bitmap bgBitmap, boolean isBgVisible, String bgFilename) {
					dismissLoadingDialog();
					setDrawingBackgroundBitmapAndVisibility(bgBitmap, bgFilename, isBgVisible);
					mPaintView.setDrawingForegroundBitmap(fgBitmap);
					fgBitmap.recycle();
					putPrefString(PREF_CURRENT_URI, uri.toString());
					// A loaded image without a background resets a type 1 brush, the same rule
					// used on clear.
					if (bgBitmap == null && mPaintView.getBrush().getBrushType() == 1) {
						resetRecentBrushes();
					}
				}
			});
		}
	}

	/**
	 * Any background change counts as an edit.
	 */
	private void startBackgroundUriRunnable(String uriString) {
		mSetBackgroundUriRunnable.start(uriString);
		mModifiedAfterSaveCount++;
	}

	/**
	 * A single reusable instance. start cancels any pending post and stores the uri. A null uri
	 * clears the background immediately; any other value is posted, so run loads it later on the
	 * UI thread using the PaintView's width and height at that time.
	 */
	private class SetBackgroundUriRunnable implements Runnable {
		private String mUriString;

		@Override
		public void run() {
			showLoadingDialog(200);
			mPaintView.setDrawingBackgroundBitmap(null);
			ImageUtils.loadBgBitmapFromUri(MainActivity.this, mUriString, SCALED_BACKGROUND_FILE_NAME, mPaintView.getWidth(), mPaintView.getHeight(),
					new ImageUtils.LoadImageListener() {
				@Override
				public void onError(int errorCode) {
					Log.e(TAG, "load bg error " + errorCode);
					dismissLoadingDialog();
					setDrawingBackgroundBitmapAndVisibility(null, null);
					putPrefString(PREF_BACKGROUND_PATH, null);
				}

				@Override
				public void onCompleted(Bitmap fgBitmap, Bitmap bgBitmap, boolean isBgVisible, String bgFilename) {
					dismissLoadingDialog();
					// When the uri is the scaled background file itself (the reload done in
					// onCreate), the stored visibility is restored. A newly picked picture is
					// always shown.
					if (SCALED_BACKGROUND_FILE_NAME.equals(mUriString)) {
						setDrawingBackgroundBitmapAndVisibility(bgBitmap, bgFilename, getPrefBoolean(PREF_BG_VISIBLE, true));
					} else {
						setDrawingBackgroundBitmapAndVisibility(bgBitmap, bgFilename);
					}
				}
			});
		}

		public void start(String uriString) {
			mPaintView.removeCallbacks(mSetBackgroundUriRunnable);

			mUriString = uriString;
			if (uriString == null) {
				setDrawingBackgroundBitmapAndVisibility(null, null);
			} else {
				mPaintView.post(this);
			}
		}
	}

	private SetBackgroundUriRunnable mSetBackgroundUriRunnable = new SetBackgroundUriRunnable();

	private void setDrawingBackgroundBitmapAndVisibility(Bitmap bitmap, String bgFileName) {
		setDrawingBackgroundBitmapAndVisibility(bitmap, bgFileName, bitmap != null);
	}

	private void setDrawingBackgroundBitmapAndVisibility(Bitmap bitmap, String bgFileName, boolean isVisible) {
		mPaintView.setDrawingBackgroundBitmap(bitmap);
		if (bitmap != null) {
			putPrefString(PREF_BACKGROUND_PATH, bgFileName);
			if (mUndoButton.getVisibility() == View.VISIBLE) { // hidden in full screen mode
				mBgToggleButton.setVisibility(View.VISIBLE);
			}
			setBgVisible(isVisible);
		} else {
			putPrefString(PREF_BACKGROUND_PATH, null);
			mBgToggleButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Counts outstanding show requests. The dialog is dismissed only when the count returns to 0,
	 * and it is clamped so extra dismisses never push it negative. For example, two shows give 2;
	 * one dismiss leaves 1 and the dialog stays; a second dismiss hides it.
	 */
	private int mLoadingDialogShowCount = 0;
	private final int SHOW_DIALOG_MSG = 100;
	/**
	 * Shows the dialog after a delay through a message. Each new request replaces the pending
	 * message, so only the latest delay counts.
	 */
	private Handler mShowLoadingDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DIALOG_MSG:
				if (mLoadingDialog == null) {
					mLoadingDialog = CustomDialog.createProgressDialog(MainActivity.this, R.string.popup_loading);
				}
				mLoadingDialog.show();
				break;
			}
		}
	};

	private Runnable mShowLoadingDialogRunnable = new Runnable() {
		@Override
		public void run() {
			mPaintView.removeCallbacks(this);
			if (mLoadingDialog == null) {
				mLoadingDialog = CustomDialog.createProgressDialog(MainActivity.this, R.string.popup_loading);
			}
			mLoadingDialog.show();
		}
	};

	private void showLoadingDialog(int delayMs) {
		mLoadingDialogShowCount++;

		mShowLoadingDialogHandler.removeMessages(SHOW_DIALOG_MSG);
		mShowLoadingDialogHandler.sendEmptyMessageDelayed(SHOW_DIALOG_MSG, delayMs);
	}

	private void dismissLoadingDialog() {
		mLoadingDialogShowCount--;
		if (mLoadingDialogShowCount < 0) mLoadingDialogShowCount = 0;

		// Dropping the pending message keeps a dialog whose delay has not yet run from appearing
		// after the work is done.
		mShowLoadingDialogHandler.removeMessages(SHOW_DIALOG_MSG);
		if (mLoadingDialog != null && mLoadingDialogShowCount == 0) {
			mLoadingDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// A pending delayed show must not open the dialog over a finished activity.
		mShowLoadingDialogHandler.removeMessages(SHOW_DIALOG_MSG);
		// Dismissing here keeps the dialog's window from staying attached to the destroyed
		// activity.
		if (mLoadingDialog != null) mLoadingDialog.dismiss();
		super.onDestroy();
	}

	private static final int MAX_RECENT_BRUSHES_SIZE = 2;

	/**
	 * Applies a brush choice to the two slots. newBrushId -1 means take the brush in slot
	 * recentIndex. Choosing a brush from slot 1 swaps the two slots: [A,E] becomes [E,A].
	 */
	private void setRecentBrushes(int newBrushId, int recentIndex, boolean applyDefaultColor) {
		int oldBrushId = mRecentBrushes[FIRST_BRUSH_INDEX];
		if (newBrushId == -1) {
			newBrushId = mRecentBrushes[recentIndex];
		}
		// Choosing the brush that is already active changes nothing, and no default color is
		// applied.
		if (oldBrushId == newBrushId) return;

		final Brush oldBrush = Brushes.get(this)[oldBrushId];
		final Brush newBrush = Brushes.get(this)[newBrushId];
		if (newBrush.isEraser) {
			// Picking an eraser while a normal brush is active moves that brush to slot 1. Eraser
			// to eraser only replaces slot 0.
			if (oldBrush.isEraser == false) mRecentBrushes[SECOND_BRUSH_INDEX] = oldBrushId;
		} else {
			if (recentIndex == -1) {
				// A brush picked from the full list that already sits in slot 1 is handled as if
				// that slot was clicked.
				for (int i = 1; i < mRecentBrushes.length; i++) {
					if (mRecentBrushes[i] == newBrushId) {
						recentIndex = i;
						break;
					}
				}
			}
			if (recentIndex == -1) {
				if (oldBrush.isEraser == false) {
					mRecentBrushes[FIRST_BRUSH_INDEX] = mRecentBrushes[SECOND_BRUSH_INDEX];
					mRecentBrushes[SECOND_BRUSH_INDEX] = oldBrushId;
				}
				for (int i = mRecentBrushes.length - 1; i > 0; i--) {
					mRecentBrushes[i] = mRecentBrushes[i - 1];
				}
			} else {
				if (oldBrush.isEraser) {
					mRecentBrushes[recentIndex] = mRecentBrushes[SECOND_BRUSH_INDEX];
					mRecentBrushes[SECOND_BRUSH_INDEX] = oldBrushId;
				} else {
					mRecentBrushes[recentIndex] = oldBrushId;
				}
			}
		}
		mRecentBrushes[FIRST_BRUSH_INDEX] = newBrushId;
		setRecentBrushes();
		if (applyDefaultColor) applyBrushDefaultColor(newBrush);
	}

	private void applyBrushDefaultColor(final Brush brush) {
		int defaultColor = brush.defaultColor;
		// Only a fully opaque default color is applied. A lower alpha means the brush keeps the
		// current color.
		if (Color.alpha(defaultColor) == 255) setColor(defaultColor);
	}

	/**
	 * Restores brush 0 and eraser 9 and applies brush 0's default color, regardless of
	 * mIsUserChangedColor.
	 */
	private void resetRecentBrushes() {
		mRecentBrushes[FIRST_BRUSH_INDEX] = DEFAULT_BRUSH_ID;
		mRecentBrushes[SECOND_BRUSH_INDEX] = DEFAULT_ERASER_ID;
		setRecentBrushes();
		applyBrushDefaultColor(Brushes.get(this)[DEFAULT_BRUSH_ID]);
	}

	/**
	 * Refreshes both button icons. Only slot 0's brush is set on the PaintView, and the size bar
	 * is then synced to that brush's scaled size.
	 */
	private void setRecentBrushes() {
		for (int i = 0; i < mRecentBrushesButtons.length; i++) {
			int id = mRecentBrushes[i];
			Brush brush = Brushes.get(this)[id];
			mRecentBrushesButtons[i].setImageResource(brush.iconId);
			if (i == FIRST_BRUSH_INDEX) {
				mPaintView.setBrush(brush);
				setScaledSize(mPaintView.getDrawingScaledSize());
			}
		}
	}

	private void setColor(int color) {
		mPaintView.setDrawingColor(color);
		// The opacity bar's gradient runs from the color at alpha 0 to fully opaque. The button
		// shows the color at the current drawing alpha.
		mOpacitySeekBar.setGradientColors(getColorWithAlpha(color, 0f), getColorWithAlpha(color, 1f));
		mColorButton.setColor(getColorWithAlpha(color, mPaintView.getDrawingAlpha()));
	}

	private void setColorize(Colorize colorize) {
		mPaintView.setColorize(colorize);
	}

	private void setOpacity(float opacity) {
		mOpacitySeekBar.setProgress(opacity);
		mColorButton.setColor(getColorWithAlpha(mPaintView.getDrawingColor(), opacity));
		mPaintView.setDrawingAlpha(opacity);
	}

	private void setScaledSize(float scaledSize) {
		mSizeSeekBar.setProgress(scaledSize);
		mPaintView.setDrawingScaledSize(scaledSize);
	}

	/**
	 * Alpha is truncated. Opacity 0.5 gives (int) 127.5 = 127, and 1f gives 255.
	 */
	private static final int getColorWithAlpha(int color, float opacity) {
		return Color.argb((int) (255 * opacity), Color.red(color), Color.green(color), Color.blue(color));
	}

	private void updateUndoRedo(int undoSize, int redoSize) {
		// -1 leaves that button's enabled state unchanged.
		if (undoSize != -1) {
			mUndoButton.setEnabled(undoSize > 0);
		}
		if (redoSize != -1) {
			mRedoButton.setEnabled(redoSize > 0);
		}
	}

	@SuppressWarnings("deprecation")
	private void putPrefAll() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt(PREF_COLOR, mPaintView.getDrawingColor());
		editor.putFloat(PREF_OPACITY, mPaintView.getDrawingAlpha());
		editor.putInt(PREF_FIRST_BRUSH, mRecentBrushes[FIRST_BRUSH_INDEX]);
		editor.putInt(PREF_SECOND_BRUSH, mRecentBrushes[SECOND_BRUSH_INDEX]);
		editor.putInt(PREF_MODIFIED_COUNT, mModifiedAfterSaveCount);
		// Uses commit below Gingerbread, where Editor.apply is not available, and the asynchronous
		// apply otherwise.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	private boolean getPrefBoolean(String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, defValue);
	}

	private int getPrefInt(String key, int defValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(key, defValue);
	}

	private float getPrefFloat(String key, float defValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getFloat(key, defValue);
	}

	private String getPrefString(String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, defValue);
	}

	@SuppressWarnings("deprecation")
	private void putPrefBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(key, value);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	@SuppressWarnings("deprecation")
	private void putPrefString(String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// A null value removes the key, so later reads return their default.
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	/**
	 * Distinct codes that onActivityResult switches on.
	 */
	private static final int REQUEST_USER_GALLERY = 0;
	private static final int REQUEST_SYSTEM_GALLERY = 1;
	private static final int REQUEST_SYSTEM_CAMERA = 2;
	private static final int REQUEST_BRUSH_SELECT = 3;
	private static final int REQUEST_COLOR_SELECT = 4;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_RECENT_BRUSH_IDS = "recentBrushIds";
	private static final String STATE_BRUSH_SCALED_SIZE = "brushScaledSize";
	private static final String STATE_URI_FROM_CAMERA = "uriFromCamera";
	private static final String STATE_USER_CHANGED_COLOR = "userChangedColor";

	private static final int DEFAULT_BRUSH_ID = 0;
	private static final int DEFAULT_ERASER_ID = 9;
	private static final int DEFAULT_COLOR = 0xFF333333;
	private static final float DEFAULT_OPACITY = 1f;

	/**
	 * Holds the background file name reported by the loaders, not the uri the user picked.
	 */
	private static final String PREF_BACKGROUND_PATH = "backgroundPath";
	private static final String PREF_COLOR = "color";
	private static final String PREF_OPACITY = "opacity";
	private static final String PREF_FIRST_BRUSH = "firstBrush";
	private static final String PREF_SECOND_BRUSH = "secondBrush";
	private static final String PREF_BG_VISIBLE = "bgVisible";
	private static final String PREF_MODIFIED_COUNT = "modifiedCount";
	private static final String PREF_CURRENT_URI = "currentUri";
	
	private static final String PREF_COLORIZE_HUE = "hue";
	private static final String PREF_COLORIZE_SATURATION = "saturation";
	private static final String PREF_COLORIZE_BRIGHTNESS = "brightness";	
	
	/**
	 * Slot 0 opens the full brush picker, passing the current id and whether a background exists.
	 * Other slots switch brushes directly and never apply a default color.
	 */
	private View.OnClickListener mRecentBrushesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag();
			if (index == FIRST_BRUSH_INDEX) {
				Intent i = new Intent(MainActivity.this, BrushSelectActivity.class);
				i.putExtra("brushId", mRecentBrushes[index]);
				i.putExtra("hasBackground", mPaintView.getBackgroundBitmap() != null);
				startActivityForResult(i, REQUEST_BRUSH_SELECT);
			} else {
				Brush newBrush = Brushes.get(MainActivity.this)[mRecentBrushes[index]];
				// The null check only guards the statistics event; the switch below runs in either
				// case.
				if (newBrush != null) {
					if (newBrush.isEraser) {
						Statistics.sendEvent(MainActivity.this, "tool bar", "mode change", "to erase");						
					} else {
						Statistics.sendEvent(MainActivity.this, "tool bar", "mode change", "to brush");
					}
				}
				setRecentBrushes(-1, index, false);
			}
		}
	};
}
