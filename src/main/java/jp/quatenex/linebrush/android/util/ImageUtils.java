/*
 * Saves drawings into a shared picture folder and the MediaStore, lists them back as thumbnails,
 * deletes them, reloads them for editing, and hands finished pictures to other apps. Each save
 * uses one generated name for three files: the flattened picture, registered in the MediaStore
 * with that name as its title, plus a foreground PNG and a copied background in a data subfolder.
 * Later loads and deletes therefore find the editing files from the record's title alone. Disk and
 * provider work runs in AsyncTask subclasses, and their results reach the caller through the
 * listener interfaces on the UI thread. External storage must be mounted read-write for saving and
 * listing, and the directory getters return null otherwise.
 */
package jp.quatenex.linebrush.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.support.v4.content.CursorLoader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.widget.CustomDialog;

public class ImageUtils {
	
	@SuppressWarnings("unused")
	private static final String TAG = "LineBrush";
	/**
	 * Folder made directly under the external storage root; DATA_DIRECTORY_NAME is a subfolder of
	 * it holding the editing data.
	 */
	private static final String DIRECTORY_NAME = "LINEbrush";
	private static final String DATA_DIRECTORY_NAME = "data";
	/**
	 * Letters appended to the generated name only when a background file is saved; the load path
	 * tests the title's end for POSTFIX_BG_NOT_VISIBLE_FILENAME, so these two must stay distinct.
	 */
	private static final String POSTFIX_BG_VISIBLE_FILENAME = "b";	// 背景あり
	private static final String POSTFIX_BG_NOT_VISIBLE_FILENAME = "a";	// 背景なし
	/**
	 * Prefixes put before the shared name for the background copy, the foreground PNG and the
	 * published picture, so one name yields three distinct files.
	 */
	private static final String PREFIX_BGDATA_FILENAME = "b";
	private static final String PREFIX_FGDATA_FILENAME = "f";
	private static final String PREFIX_PICTURE_FILENAME = "p";  // picture
	// LINEの設定
	private static final String LINE_PACKAGE = "jp.quatenex.line.android";
	private static final String LINE_CLASS = "jp.quatenex.line.android.activity.selectchat.SelectChatActivity";

	private static final boolean USE_THUMBNAILS_MEDIA_STORE = true;
	/**
	 * Written as the MediaStore description of each saved picture; the thumbnail loader lists only
	 * images whose description equals this string.
	 */
	private static final String THUMBNAIL_DESCRIPTION = "jp.quatenex.linebrush.android";
	
	private static final boolean CREATE_PNG_RESULT = false; // falseならJPEGにする
		
	// エラーコード
	public static final int NO_ERROR = 0;
	/**
	 * Codes passed to the listeners' onError; NO_ERROR equals an int field's default, so a task's
	 * code reads as success until something sets it.
	 */
	public static final int ERROR_BITMAP_UNAVAILABLE = 1;
	public static final int ERROR_MEDIA_UNMOUNTED = 2;
	public static final int ERROR_MKDIR_FAIL = 3;
	public static final int ERROR_FILE_NOT_FOUND = 4;
	public static final int ERROR_IO_EXCEPTION = 5;
	public static final int ERROR_OUT_OF_MEMORY_DECODE_BITMAP = 6;
	
	/**
	 * メディアの読み書き
	 * @return
	 */
	public static boolean isStorageReadable() {
		// Readable accepts both mounted states; isStorageWritable below accepts only the
		// read-write one.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
	public static boolean isStorageWritable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static void saveImageFromBitmap(Context context, Bitmap bitmap, Bitmap fgBitmap, String bgFileName, boolean isBgVisible, SaveImageListener listener) {
		new ImageSaveProviderAsyncTask(context, bitmap, fgBitmap, bgFileName, isBgVisible, null, listener).execute();
	}
	public static void saveImageFromBitmap(Context context, Bitmap bitmap, Bitmap fgBitmap, String bgFileName, boolean isBgVisible, Uri overwrittenUri, SaveImageListener listener) {
		new ImageSaveProviderAsyncTask(context, bitmap, fgBitmap, bgFileName, isBgVisible, overwrittenUri, listener).execute();
	}

	/**
	 * Returns the app's picture folder, creating it on first use. Null when storage isn't mounted
	 * read-write or the folder can't be made; mkdir creates only this one level.
	 */
	private static final File getPictureDir() {
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File pictureDir = new File(Environment.getExternalStorageDirectory(), DIRECTORY_NAME);

		if (!pictureDir.exists()) {
			if (!pictureDir.mkdir()) {
				return null;
			}
		}
		
		return pictureDir;
	}

	/**
	 * Same as getPictureDir one level down; null if either folder is missing and can't be made.
	 */
	private static final File getPictureDataDir() {
		File pictureDir = getPictureDir();
		File dataDir = null;
		
		if(pictureDir != null) {
			dataDir = new File(pictureDir, DATA_DIRECTORY_NAME);
			if (!dataDir.exists()) {
				if (!dataDir.mkdir()) {
					dataDir = null;
				}
			}
		}
		return dataDir;
	}

	/**
	 * Name shared by all files of one save: the current milliseconds followed by a zero-padded
	 * two-digit random number, so millis 123456 with random 7 give "12345607".
	 */
	private static String generateMagicNumber() {
		return Long.toString(System.currentTimeMillis()) + String.format("%02d", new Random().nextInt(100));
	}
	
	/**
	 * Only builds a file URI for a camera app to write to, named "c" plus a fresh name and a .jpg
	 * ending; no file is created here. Null when the picture folder can't be had.
	 */
	public static Uri getNewUriForCamera() {
		File pictureDir = getPictureDir();
		if(pictureDir == null) return null;
		
		String fileName = "c" + generateMagicNumber() + ".jpg";
		File dst = new File(pictureDir, fileName);
		return Uri.fromFile(dst);
	}
	
	private static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri THUMBNAIL_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	/**
	 * Column order matters: insertImageSimple reads the file path at index 1.
	 */
	private static final String[] PROJECTION_ID_DATA = {
		Images.Media._ID,
		Images.Media.DATA
	};
	
    /**
     * Emulates a join the provider can't do: before loading, it queries a second URI for one
     * column and narrows the main query to rows whose join column is in that list.
     */
    private static class JoinedCursorLoader extends CursorLoader {

        /**
         * The second query's URI, selection and arguments, and the columns matched across the two:
         * mJoinColumn1 in the main query, mJoinColumn2 in the second.
         */
        private final Uri mUri2;
        private final String mSelection1;
        private final String mSelection2;
        private final String[] mSelectionArgs2;
        private final String mJoinColumn1;
        private final String mJoinColumn2;
    	
        public JoinedCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
        		Uri uri2, String selection2, String[] selectionArgs2, String column1, String column2) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
            mSelection1 = selection;
            mUri2 = uri2;
            mSelection2 = selection2;
            mSelectionArgs2 = selectionArgs2;
            mJoinColumn1 = column1;
            mJoinColumn2 = column2;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread; only index 0 exists, since the projection
            // holds just the join column.
            Cursor c2 = getContext().getContentResolver().query(mUri2, new String[]{mJoinColumn2}, mSelection2, mSelectionArgs2, null);
            if (c2 != null) {
                StringBuilder sb = new StringBuilder();
                // The original selection is kept and ANDed, so "kind=1" with ids 12 and 15 becomes
                // "kind=1 AND image_id IN (12, 15)". It comes from mSelection1 because
                // setSelection below replaces the loader's own copy, and otherwise each reload
                // would append to the last result.
                if (!TextUtils.isEmpty(mSelection1)) {
                    sb.append(mSelection1);
                    sb.append(" AND ");
                }
                // Ids are appended as numbers straight into the SQL text, so the list needs no
                // selection arguments.
                sb.append(mJoinColumn1 + " IN (");
                boolean isFirst = true;
                while(c2.moveToNext()) {
                	long id = c2.getLong(0);
                	if(isFirst) isFirst = false;
                	else {
                		sb.append(", ");
                	}
                	sb.append(id);
                }
                c2.close();
                c2 = null;
                sb.append(")");
                // The super call runs the main query with this built selection plus the original
                // arguments and sort order.
                setSelection(sb.toString());
                return super.loadInBackground();
            }
            else {
            	// A failed second query means no load at all, so consumers get a null cursor
            	// rather than an unfiltered list.
            	return null;
            }
        }
    }
    
	/**
	 * Grid adapter that draws each row's image from its content URI and keeps one row checked.
	 * Column 0 is the id appended to mBaseUri for drawing, while getImagesMediaId picks the id
	 * used for selection, which ThumbnailsAdapter moves to column 1.
	 */
	public static class ImageAdapter extends SimpleCursorAdapter {
		/**
		 * Image id of the checked row; it starts at 0, the same value getImagesMediaId returns for
		 * a null cursor.
		 */
		private long mSelectedImageId;
		/**
		 * The view currently showing the check, kept so a new selection can uncheck it without
		 * rebinding the grid.
		 */
		private Checkable mCurrentCheckable;
		protected final Uri mBaseUri;
		
		public ImageAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			this(context, layout, c, from, to, flags, IMAGE_URI);
		}
		public ImageAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, Uri baseUri) {
			super(context, layout, c, from, to, flags);
			mBaseUri = baseUri;
		}

		/**
		 * Each item view must be an ImageView that also implements Checkable, since it is cast to
		 * both. Views are reused for other rows, so the checked state is set both ways on every
		 * bind, and mCurrentCheckable follows whichever view now holds the selected row.
		 */
		public void bindView(View view, Context context, Cursor cursor) {
			final ImageView iv = (ImageView) view;
			final long id = cursor.getLong(0);
			setUriDrawable(iv, ContentUris.withAppendedId(mBaseUri, id));
			
	    	// Compared with the selection id rather than the drawing id, so in ThumbnailsAdapter a
	    	// thumbnail row matches by its image id.
	    	long imageId = getImagesMediaId(cursor);
    		Checkable checkable = (Checkable) view;
	    	if(imageId == mSelectedImageId) {
	    		checkable.setChecked(true);
	    		mCurrentCheckable = checkable;
	    	}
	    	else {
	    		checkable.setChecked(false);
	    	}
		}

		/**
		 * Moves the check between views at once; the id is kept so later binds restore the check
		 * after scrolling. Either view may be null.
		 */
		public void setSelectedImageId(long imageId, Checkable newCheckable) {
    		if(mCurrentCheckable != null) {
    			mCurrentCheckable.setChecked(false);
    		}
    		if(newCheckable != null) {
    			newCheckable.setChecked(true);
    		}
			mSelectedImageId = imageId;
    		mCurrentCheckable = newCheckable;
		}

		public long getSelectedImageId() {
			return mSelectedImageId;
		}
		
		/**
		 * Reports the selection id as the item id, so click callbacks carry an image id even when
		 * the rows are thumbnails.
		 */
		public long getItemId(int position) {
	    	Cursor cursor = (Cursor) getItem(position);
	    	return getImagesMediaId(cursor);
	    }

		/**
		 * Always uses the full-image URI whatever mBaseUri is, turning an id from getItemId or
		 * getSelectedImageId into the picture's record URI.
		 */
		public Uri getImageUriWithId(long id) {
			return ContentUris.withAppendedId(IMAGE_URI, id);
		}
		
		protected long getImagesMediaId(Cursor cursor) {
	    	return cursor != null ? cursor.getLong(0) : 0;
		}
	}
	/**
	 * Thumbnail rows are drawn from THUMBNAIL_URI using the thumbnail's own id in column 0, while
	 * selection and item ids come from column 1, the image id in the loader's projection.
	 */
	public static class ThumbnailsAdapter extends ImageAdapter {
		public ThumbnailsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags, THUMBNAIL_URI);
		}

		@Override
		protected long getImagesMediaId(Cursor cursor) {
	    	return cursor != null ? cursor.getLong(1) : 0;
		}
	}
	
	/**
	 * Lists saved pictures through their thumbnails: rows of kind 1 (the mini kind) whose image id
	 * belongs to an image carrying THUMBNAIL_DESCRIPTION, highest image id first. The projection
	 * puts _ID at 0 and IMAGE_ID at 1, matching what ThumbnailsAdapter reads. Null when the
	 * picture folder isn't available.
	 */
	public static CursorLoader getImageMediaStoreCursorLoader(Context context) {
		File pictureDir = getPictureDir();
		if(pictureDir != null) {
			// Thumbnails._ID is passed as the column read from the image table; it names the same
			// _id column there.
			return new JoinedCursorLoader(context, THUMBNAIL_URI, 
					new String[] { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA, Thumbnails.WIDTH, Thumbnails.HEIGHT, Thumbnails.KIND },
					Thumbnails.KIND + "=1",
					null,
					Thumbnails.IMAGE_ID + " DESC", IMAGE_URI,
					Images.Media.DESCRIPTION + "='" + THUMBNAIL_DESCRIPTION + "'",
					null,
					Thumbnails.IMAGE_ID, Thumbnails._ID);
		}
		else {
			return null;
		}
	}

	/**
	 * Always the thumbnail adapter, so it pairs with the cursor from
	 * getImageMediaStoreCursorLoader.
	 */
	public static ImageAdapter getImageAdapter(final Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		return new ThumbnailsAdapter(context, layout, c, from, to, flags);
	}
	
	private static void dumpImage(ContentResolver cr, long id) {
		Cursor c = cr.query(ContentUris.withAppendedId(IMAGE_URI, id), null, null, null, null);
		DatabaseUtils.dumpCursor(c);
		c.close();
		c = cr.query(THUMBNAIL_URI, null, Thumbnails.IMAGE_ID + "=" + id, null, null);
		DatabaseUtils.dumpCursor(c);
		c.close();
	}
	
	/**
	 * Deletes one saved picture off the UI thread: it drops cached thumbnails first, then the
	 * editing files and the record, and reports the id to the listener.
	 */
	private static class DeleteImageAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private final ContentResolver mContentResolver;
		private final long mId;
		private final RemoveImageListener mListener;
		public DeleteImageAsyncTask(ContentResolver cr, long id, RemoveImageListener listener) {
			mContentResolver = cr;
			mId = id;
			mListener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// サムネイルキャッシュをクリア
			deleteThumbnailCache(mContentResolver, mId);

			Uri uri = ContentUris.withAppendedId(IMAGE_URI, mId);
			return deleteImageUri(mContentResolver, uri);
		}

		/**
		 * Notified whether or not deletion worked, so a loader watching thumbnails reloads either
		 * way. The listener must be non-null.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			mContentResolver.notifyChange(THUMBNAIL_URI, null);
			if(result) {
				mListener.onCompleted(mId);
			}
			else {
				mListener.onError(mId);
			}
		}

		/**
		 * Reads the record's title before deleting it, because the editing files are named from
		 * it: title "12345607b" maps to "f12345607b" and "b12345607b" in the data folder. Returns
		 * true when at least one record row was deleted.
		 */
		private static boolean deleteImageUri(ContentResolver cr, Uri uri) {
			// 編集用データ削除
			String magicNumber = getMagicNumber(cr, uri);
			String path = getPictureDataPath(PREFIX_FGDATA_FILENAME + magicNumber);
	    	new File(path).delete();
			path = getPictureDataPath(PREFIX_BGDATA_FILENAME + magicNumber);
	    	new File(path).delete();
			
			return cr.delete(uri, null, null) > 0;
		}
		
		/**
		 * Looks up the image's thumbnail rows so each thumbnail's drawn bitmap can be dropped from
		 * memory; with no rows nothing is cleared, so this must run while those rows can still be
		 * found.
		 */
		private static void deleteThumbnailCache(ContentResolver cr, long imageId) {
			// サムネイルキャッシュをクリア
			Cursor c = cr.query(THUMBNAIL_URI, new String[]{Thumbnails._ID}, Thumbnails.IMAGE_ID + "=" + imageId, null, null);
			if(c != null) {
		    	while(c.moveToNext()) {
		    		long thumbId = c.getLong(0);
		    		Uri uri = ContentUris.withAppendedId(THUMBNAIL_URI, thumbId);
		    		removeUriDrawable(uri);
		    	}
		    	c.close();
			}
		}
		
	}
	
	public interface RemoveImageListener {
		void onCompleted(long id);
		void onError(long id);
	}
	
	/**
	 * Starts the delete on a new task; call it from the UI thread so the result callback lands
	 * there.
	 */
	public static void removeImageFromMediaStore(ContentResolver cr, long id, RemoveImageListener listener) {
		new DeleteImageAsyncTask(cr, id, listener).execute();
	}
	
	/**
	 * Registers the bitmap through the provider's insertImage, which writes a file where the
	 * provider chooses, then moves that file to path and points the record at it. Returns the
	 * record URI, or null when the bitmap is null or insertion fails; a failed rename is only
	 * logged and the URI is still returned.
	 */
	private static final Uri insertImageSimple(ContentResolver cr, Bitmap bitmap, String path, String title, String description, String mimeType) {
		if(bitmap == null) return null;
		
		String urlString = Images.Media.insertImage(cr, bitmap, title, description);
		if(urlString == null) return null;
		Uri url = Uri.parse(urlString);

		// The record's file path at index 1 tells which file to move.
		Cursor c = cr.query(url, PROJECTION_ID_DATA, null, null, null);
		long fileSizeOrg = 0;
		if(c != null) {
			if(c.moveToFirst()) {
				String imagePath = c.getString(1);
				// 登録されたファイルを指定のパスへ移動する
				if(imagePath != null) {
					File orgFile = new File(imagePath);
					// The size is taken before the rename, since orgFile still names the old path
					// and would report 0 once the file has moved.
					fileSizeOrg = orgFile.length();
					File newFile = new File(path);
					if(!orgFile.renameTo(newFile)) {
						Log.e(TAG, "insertImageSimple rename fail");
					}
				}
			}
			c.close();
			c = null;
		}
		// The update repoints DATA to the new path so the record follows the moved file; SIZE is
		// written only when a size was read.
		ContentValues cv = new ContentValues();
		if(mimeType != null) {
			cv.put(Images.Media.MIME_TYPE, mimeType);
		}
		cv.put(Images.Media.DATA, path);
		// Android 10 and later drop the description that insertImage is given.
		cv.put(Images.Media.DESCRIPTION, description);
		if(fileSizeOrg > 0) {
			cv.put(Images.Media.SIZE, fileSizeOrg);
		}
		cr.update(url, cv, null, null);
		return url;
	}
	
	/**
	 * Column order fixed: DATA at 0 and TITLE at 1, read by index in getMagicNumber and
	 * LoadBitmapFromUriAsyncTask.
	 */
	private static final String[] projection = new String[]{Images.Media.DATA, Images.Media.TITLE};

	/**
	 * Returns the record's title, which for pictures saved here is the shared name; null when the
	 * query fails or finds no row.
	 */
	private static String getMagicNumber(ContentResolver cr, Uri uri) {
		Cursor cursor = cr.query(uri, projection, null, null, null);
		String magicNumber = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				magicNumber = cursor.getString(1);
			}
			cursor.close();
			cursor = null;
		}
		return magicNumber;
	}
	
	/**
	 * Saves one drawing with a progress dialog showing. Steps run in this order: remove an
	 * overwritten picture, write the foreground PNG, copy the background, then publish the merged
	 * bitmap, and the picture is published only if every earlier write succeeded.
	 */
	private static class ImageSaveProviderAsyncTask extends AsyncTask<Void, Integer, Uri> {
		private final Context mContext;
		private Bitmap mBitmap;
		private Bitmap mFgBitmap;
		private final String mBgFileName;
		private final SaveImageListener mListener;
		private final Uri mOverwrittenUri;
		private Dialog mProgressDialog;
		private final boolean mIsBgVisible;
		/**
		 * Set only in doInBackground and read in onPostExecute, which runs after it finishes.
		 */
		private int mErrorCode = NO_ERROR;
		
		private ImageSaveProviderAsyncTask(Context context, Bitmap bitmap, Bitmap fgBitmap, String bgFileName, boolean isBgVisible, Uri overwrittenUri, SaveImageListener listener) {
			mContext = context;
			mBitmap = bitmap;
			mFgBitmap = fgBitmap;
			mBgFileName = bgFileName;
			mIsBgVisible = isBgVisible;
			mListener = listener;
			mOverwrittenUri = overwrittenUri;
		}
		
		private void setErrorCode(int errorCode) {
			mErrorCode = errorCode;
		}
		
		@Override
		protected void onPreExecute() {
			mProgressDialog = CustomDialog.createProgressDialog(mContext, R.string.popup_saving);
			mProgressDialog.show();
		}

		/**
		 * Fails early, without touching any file, when there is no bitmap or storage isn't mounted
		 * read-write.
		 */
		@Override
		protected Uri doInBackground(Void... params) {
			if(mBitmap == null) {
				setErrorCode(ERROR_BITMAP_UNAVAILABLE);
				return null;
			}
			else if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				setErrorCode(ERROR_MEDIA_UNMOUNTED);
				return null;
			}
			
			// Stays true only while each optional write succeeds; &= keeps any single failure.
			boolean result = true;
			
			
			// 上書きする場合はまず消す
			if(mOverwrittenUri != null) {
				// サムネイルキャッシュをクリア。先にDBから消す
				DeleteImageAsyncTask.deleteThumbnailCache(mContext.getContentResolver(), ContentUris.parseId(mOverwrittenUri));
				// The overwritten picture's record and editing files go before the new ones are
				// written, so a save that fails afterwards leaves neither version. Its cached
				// thumbnails are looked up just before this, while its thumbnail rows can still be
				// found.
				DeleteImageAsyncTask.deleteImageUri(mContext.getContentResolver(), mOverwrittenUri);
			}
			
			// 共通のファイル名を作成
			String commonFileName = generateMagicNumber();
			if(mBgFileName != null) {
				commonFileName += (mIsBgVisible)? POSTFIX_BG_VISIBLE_FILENAME : POSTFIX_BG_NOT_VISIBLE_FILENAME;
			}
			
			// 前景
			if(mFgBitmap != null) {
				String fgFileName = PREFIX_FGDATA_FILENAME + commonFileName;
		    	String fgPath = getPictureDataPath(fgFileName);
		    	// Saved as PNG so the foreground keeps its transparency. The field is dropped
		    	// after writing, but the bitmap isn't recycled here.
		    	result &= saveBitmapToPath(mFgBitmap, fgPath);
		    	mFgBitmap = null;
			}
			
			// 背景
			if(mBgFileName != null) {
				String bgFileName = PREFIX_BGDATA_FILENAME + commonFileName;

			    String bgPath = getPictureDataPath(bgFileName);
			    // mBgFileName names a file in the app's private files; an empty source counts as a
			    // failure.
			    result &= copyFile(mContext, mBgFileName, bgPath);
			}
    	    
			// 本体
			Uri addedImageUri = null;
			// The title is the bare shared name, which deletes and loads later turn back into data
			// file names; the file itself gets the "p" prefix and a .jpg ending in the picture
			// folder.
			if(result) {
			    String title = commonFileName;
			    String imageTitle = PREFIX_PICTURE_FILENAME + commonFileName + ".jpg";
			    String imagePath = new File(getPictureDir(), imageTitle).getAbsolutePath();
			    
				addedImageUri = insertImageSimple(mContext.getContentResolver(), mBitmap, imagePath, title, THUMBNAIL_DESCRIPTION, null);
    		}
			// Both a failed data write and a failed insert report ERROR_IO_EXCEPTION.
			if(addedImageUri == null) {
				setErrorCode(ERROR_IO_EXCEPTION);
			}

		    // The merged bitmap is recycled on every path that reaches here, so callers must not
		    // draw it after starting a save; the unmounted-storage return above skips this.
		    mBitmap.recycle();
			mBitmap = null;
		    
		    return addedImageUri;
		}

		@Override
		protected void onPostExecute(Uri addedImageUri) {
			// Runs on the UI thread after doInBackground; a null URI means failure, with the code
			// set there.
			mProgressDialog.dismiss();
	    	if(addedImageUri == null) {
				mListener.onError(mErrorCode);
	        }
	        else {
				mListener.onCompleted(addedImageUri);
	        }
		}
	}
	
	public interface SaveImageListener {
		void onCompleted(Uri uri);
		void onError(int errorCode);
	}
	
	/**
	 * Absolute path of a file in the data folder. If that folder can't be had, the parent is null
	 * and File uses the name alone, a relative path.
	 */
	private static String getPictureDataPath(String fileName) {
		File desc = new File(getPictureDataDir(), fileName);
		return desc.getAbsolutePath();
	}
	
	/**
	 * Picks a loader by the string's form: content and file URIs are decoded, scaled to the given
	 * size and saved as JPEG into the private file toBgFileName, and any other string is taken as
	 * a private file name and loaded as it is. Either way the listener gets no foreground.
	 */
	public static void loadBgBitmapFromUri(Context context, String uriString, String toBgFileName, float newWidth, float newHeight, LoadImageListener listener) {
		if(uriString.startsWith("content") || uriString.startsWith("file")) {
			new LoadBitmapFromUriAndSaveScaledFile(context, Uri.parse(uriString), toBgFileName, newWidth, newHeight, listener).execute();
		}
		else {
			new LoadBitmapFromUriAsyncTask(context, uriString, toBgFileName, listener).execute();
		}
	}
	
	/**
	 * Reopens a saved drawing: for a content URI it loads the foreground and background files
	 * named from the record's title, copying the background into toBgFileName.
	 */
	public static void loadFgBgBitmapFromUri(Context context, String uriString, String toBgFileName, LoadImageListener listener) {
		new LoadBitmapFromUriAsyncTask(context, uriString, toBgFileName, listener).execute();
	}	
	
	/**
	 * Loads a drawing for editing. For a content URI it reads the record's path and title, decodes
	 * the foreground PNG, and copies the background data file into the private file mToBgFileName
	 * before decoding it. Errors set mErrorCode, and where the background isn't usable
	 * mToBgFileName is nulled, so the listener gets null rather than the requested name.
	 */
	private static class LoadBitmapFromUriAsyncTask extends AsyncTask<Void, Void, Void> {
		private final Context mContext;
		private Bitmap mFgBitmap;
		private Bitmap mBgBitmap;
		private final LoadImageListener mListener;
		private final String mUriString;
		private String mToBgFileName;
		/**
		 * Taken from the title's last letter: false only when the title ends with the hidden
		 * letter, so titles without a visibility letter count as shown.
		 */
		private boolean mIsBgVisible;
		private int mErrorCode;
		
		public LoadBitmapFromUriAsyncTask(Context context, String uriString, String toBgFileName, LoadImageListener listener) {
			mContext = context;
			mUriString = uriString;
			mToBgFileName = toBgFileName;
			mListener = listener;
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream bgIs = null;
			FileInputStream bgFis = null;
			FileOutputStream bgFos = null;
			
			if(mUriString.startsWith("content")) {
				// ContentProvider経由
				Uri uri = Uri.parse(mUriString);
				Cursor c = mContext.getContentResolver().query(uri, projection, null, null, null);
				if(c != null) {
					if(c.moveToFirst()) {
						String path = c.getString(0);
						String magicNumber = c.getString(1);
						// For title "12345607a" this is false; for "12345607b" or the bare
						// "12345607" it is true.
						mIsBgVisible = !magicNumber.endsWith(POSTFIX_BG_NOT_VISIBLE_FILENAME);
						
						String fgFileName = PREFIX_FGDATA_FILENAME + magicNumber;
						String bgFileName = PREFIX_BGDATA_FILENAME + magicNumber;
						
						String fgPath = getPictureDataPath(fgFileName);
						String bgPath = getPictureDataPath(bgFileName);
						
						try {
							// When there is no foreground file, for example for a picture saved
							// without one, the flattened picture becomes the foreground to edit
							// on.
							mFgBitmap = BitmapFactory.decodeFile(fgPath);
							if(mFgBitmap == null) {
								mFgBitmap = BitmapFactory.decodeFile(path);
							}
						}
						catch (OutOfMemoryError e) {
							e.printStackTrace();
							Log.e(TAG, "LoadBitmapFromUrl failed to decode fg");
							mErrorCode = ERROR_OUT_OF_MEMORY_DECODE_BITMAP;
						}
						
						File bgFile = new File(bgPath);
						if(bgFile.exists()) {
							try {
								bgFis = new FileInputStream(bgFile);
								bgFos = mContext.openFileOutput(mToBgFileName, Context.MODE_PRIVATE);
								// The background is copied into the app's private files under
								// mToBgFileName, the same store the save path's copyFile reads
								// from.
								int bg = copyStream(bgFis, bgFos);
								// An empty copy counts as failure: the name is cleared and the
								// error set, but decoding still goes ahead from the same stream.
								if(bg <= 0) {
									mToBgFileName = null;
									mErrorCode = ERROR_IO_EXCEPTION;
									Log.e(TAG, "LoadBitmapFromUrl failed to copy background");
								}
								if(bgFos != null) {
									bgFos.close();
									bgFos = null;
								}
								
								// The copy left the stream at its end and the decode reads from
								// where it is, so it goes back to the start first.
								bgFis.getChannel().position(0);
								FileDescriptor fd = bgFis.getFD();
								try {
									mBgBitmap = BitmapFactory.decodeFileDescriptor(fd);
								}
								catch (OutOfMemoryError e) {
									e.printStackTrace();
									// An out-of-memory decode sets the error only when the copy
									// already failed; otherwise the copied file name is still
									// reported and the background bitmap stays null.
									if(mToBgFileName == null) {
										mErrorCode = ERROR_OUT_OF_MEMORY_DECODE_BITMAP;
									}
								}
								bgFis.close();
							} catch (IOException e) {
								mErrorCode = ERROR_IO_EXCEPTION;
								mToBgFileName = null;
							}
						}
						else {
							// No background data file means there is no background file name to
							// report.
							mToBgFileName = null;
						}
					}
					c.close();
					c = null;
				}
			}
			else {
				try {
					// Anything other than a content URI is treated as a file name inside the app's
					// private files. Such a file carries no visibility, so a decoded one counts
					// as shown.
					mIsBgVisible = true;
					// mToBgFileName keeps the caller's value here; the file is decoded in place
					// and not copied.
					bgIs = mContext.openFileInput(mUriString);
					mBgBitmap = BitmapFactory.decodeStream(bgIs, null, null);
				}
				catch (FileNotFoundException e) {
					mToBgFileName = null;
					e.printStackTrace();
					mErrorCode = ERROR_IO_EXCEPTION;
				}
				catch (OutOfMemoryError e) {
					e.printStackTrace();
					mErrorCode = ERROR_OUT_OF_MEMORY_DECODE_BITMAP;
				}
				finally {
					if(bgIs != null) {
						try {
							bgIs.close();
							bgIs = null;
						} catch (IOException e) {
							e.printStackTrace();
							mErrorCode = ERROR_IO_EXCEPTION;
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Any error code fails the whole load even if one bitmap decoded, and a load with
			// neither bitmap fails with the code as set, which may still be NO_ERROR.
			if((mBgBitmap == null && mFgBitmap == null) || mErrorCode != NO_ERROR) {
				mListener.onError(mErrorCode);
			}
			else {
				// Visibility is reported true only when a background bitmap exists. The fields are
				// cleared afterwards, so the task holds no bitmaps once they are delivered.
				mListener.onCompleted(mFgBitmap, mBgBitmap, mIsBgVisible && mBgBitmap != null, mToBgFileName);
			}
			mFgBitmap = null;
			mBgBitmap = null;
		}
	}
	
	public interface LoadImageListener {
		void onCompleted(Bitmap fgBitmap, Bitmap bgBitmap, boolean isBgVisible, String bgFileName);
		void onError(int errorCode);
	}
	
	/**
	 * Copies a private file to a full path; true only when at least one byte was copied. Open and
	 * copy failures are printed and yield false, and both streams are closed in every case.
	 */
	private static boolean copyFile(Context context, String fromContextPath, String toFullPath) {
		boolean result = false;
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			is = context.openFileInput(fromContextPath);
			os = new FileOutputStream(toFullPath);
			int size = copyStream(is, os);
			if(size > 0) {
				return true;
			}
			else {
				return false;
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(is != null) {
				try {
					is.close();
					is = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os != null) {
				try {
					os.close();
					os = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * Copies to end of stream in 1 KiB chunks and returns the byte count, 0 for an empty source;
	 * the caller closes both streams, and read or write errors propagate as IOException.
	 */
	private static int copyStream(InputStream i, OutputStream o) throws IOException {
		byte[] stuff = new byte[1024];
	    int total = 0;
	    for(;;) {
	    	int read = i.read(stuff);
	        if(read == -1) {
	        	break;
	        }
	        o.write(stuff, 0, read);
	        total += read;
	    }
	    return total;
	}
	
	/**
	 * Writes the bitmap to path as PNG; true only when compress reports success, false for a
	 * failed compress or a file that can't be opened. The stream is closed on every path.
	 */
	private static boolean saveBitmapToPath(Bitmap bitmap, String path) {
		OutputStream os = null;
		try {
		    os = new FileOutputStream(path);
		    boolean compress;
		    // PNG is lossless, so the quality value has no effect on the result.
		    compress = bitmap.compress(CompressFormat.PNG, 100, os);
		    if(!compress) {
		    	if(os != null) {
		    		try {
		    			os.close();
		    			os = null;
		    		}
		    		catch (IOException e) {
		    			e.printStackTrace();
		    		}
		    	}
	    		return false;
		    }
		    return true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			if(os != null) {
				try {
					os.close();
					os = null;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	/**
	 * Shows the image behind uri in iv, keyed by the URI string. The callback reads the image
	 * through the content resolver; an IOException or an undecodable stream gives null.
	 */
	private static void setUriDrawable(final ImageView iv, final Uri uri) {
		// Memory cache only, no file cache, which is why removeUriDrawable is enough to drop a
		// stale image. AQuery 0.25.9 leaves its policy unset until one is given, and fetches only
		// over HTTP; it asks the callback's data store first, which reads the content URI here.
		BitmapAjaxCallback callback = new BitmapAjaxCallback() {
			@Override
			protected Bitmap datastoreGet(String url) {
				try {
					InputStream in = iv.getContext().getContentResolver().openInputStream(uri);
					try {
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					return null;
				}
			}
		};
		// The arguments after the URL turn the memory cache on and the file cache off, with no
		// target width and no fallback image.
		new AQuery(iv).policy(0).image(uri.toString(), true, false, 0, 0, callback);
	}
	
	// AQuery 0.25.9 can only drop its whole memory cache, which drops this image's entry too.
	private static void removeUriDrawable(Uri uri) {
		// Every cached image goes, so other grid items are decoded again on their next bind.
		BitmapAjaxCallback.clearCache();
	}

	/**
	 * Loads an image from a content or file URI, shrinks and turns it to fit the requested size,
	 * saves it as JPEG in private files, and passes the bitmap to the listener as a shown
	 * background with no foreground.
	 */
	private static class LoadBitmapFromUriAndSaveScaledFile extends AsyncTask<Void, Void, Bitmap> {
		private final Uri mFromUri;
		private final Context mContext;
		private final float mNewWidth;
		private final float mNewHeight;
		private final String mToBgFileName;
		private final LoadImageListener mListener;

		public LoadBitmapFromUriAndSaveScaledFile(Context context, Uri fromUri, String toBgFileName, float newWidth, float newHeight, LoadImageListener listener) {
			mContext = context;
			mFromUri = fromUri;
			mToBgFileName = toBgFileName;
			mNewWidth = newWidth;
			mNewHeight = newHeight;
			mListener = listener;
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			return saveScaledBitmapFromUri(mContext, mFromUri, mToBgFileName, mNewWidth, mNewHeight);
		}

		@Override
		protected void onPostExecute(Bitmap bgBitmap) {
			if(bgBitmap != null) {
				mListener.onCompleted(null, bgBitmap, true, mToBgFileName);
			}
			else {
				mListener.onError(ERROR_BITMAP_UNAVAILABLE);
			}
		}
	
		/**
		 * Two-pass decode: a bounds-only pass gives the size, a power-of-two sample size cuts
		 * memory, and a matrix scales the image (and rotates it when the orientations differ) so
		 * it covers newWidth by newHeight. Null on a null URI, a stream that can't be opened, a
		 * failed decode, out-of-memory or an I/O error.
		 */
		private static Bitmap adjustMatrixBitmap(Context context, Uri uri, float newWidth, float newHeight) {
			if(uri == null) return null;
			
			Bitmap bitmap = null;
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			InputStream is = null;
			try {
				is = context.getContentResolver().openInputStream(uri);
				if(is != null) {
					BitmapFactory.decodeStream(is, null, opt);
					is.close();
					is = null;
					
					float bitmapWidth = opt.outWidth;
					float bitmapHeight = opt.outHeight;
					// Long sides are compared, so a 4000×3000 source for a 1080×1920 target gives
					// 4000/1920 ≈ 2.08.
					float bitmapSize = Math.max(bitmapWidth, bitmapHeight);
					float newSize = Math.max(newWidth, newHeight);
					float size = bitmapSize / newSize;
					
					// inSampleSizeでなるべく小さく読み込む
					opt.inSampleSize = 1;
					// Doubles the sample size while the source is still more than twice the
					// target: 2.08 gives 2, leaving 1.04 for the matrix, and a ratio of 8.5 gives
					// 8. When any sampling happens, the sampled long side stays above the
					// target's.
					while(size > 2) {
						opt.inSampleSize *= 2;
						size /= 2;
					}
					
					// The first stream was consumed by the bounds pass, so a fresh one is opened
					// for the real decode.
					opt.inJustDecodeBounds = false;
					is = context.getContentResolver().openInputStream(uri);
					if(is != null) {
						Bitmap base = BitmapFactory.decodeStream(is, null, opt);
						is.close();
						is = null;
						if(base != null) {
							bitmapWidth = opt.outWidth;
							bitmapHeight = opt.outHeight;
							Matrix matrix = new Matrix();
							float scalew;
							float scaleh;
							float scale;
							// Same-way orientations (or a square source) only scale. The larger
							// ratio is taken so both sides reach the target. Continuing the
							// example, 2000×1500 landscape against a portrait target takes the
							// other branch, where sides swap: max(1080/1500, 1920/2000) = 0.96
							// gives 1920×1440 before turning and 1440×1920 after.
							if(bitmapWidth == bitmapHeight || (bitmapHeight > bitmapWidth) == (newHeight > newWidth)) {
								scalew = newWidth / bitmapWidth;
								scaleh = newHeight / bitmapHeight;
								scale = Math.max(scalew, scaleh);
								matrix.setScale(scale, scale);
							}
							else {
								// 回転をかける場合縦横が入れ替わる
								scalew = newWidth / bitmapHeight;
								scaleh = newHeight / bitmapWidth;
								scale = Math.max(scalew, scaleh);
								matrix.setScale(scale, scale);
								// EXIF 270 turns the other way, and any other value, including no
								// EXIF, turns by 90. The path comes from uri.getPath().
								if(getExifOrientation(uri.getPath()) == 270) {
									matrix.postRotate(-90, opt.outWidth/2f, opt.outHeight/2f);
								}
								else
									matrix.postRotate(90, opt.outWidth/2f, opt.outHeight/2f); 
							}
							// createBitmap may return the source itself when the matrix changes
							// nothing, so the source is recycled only when a new bitmap was made.
							Bitmap newBitmap = Bitmap.createBitmap(base, 0, 0, base.getWidth(), base.getHeight(), matrix, true);
							if(base != newBitmap) {
								base.recycle();
								base = null;
							}
							bitmap = newBitmap;
						}
					}
				}
			}
			catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(is != null) {
					try {
						is.close();
						is = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return bitmap;
		}

		/**
		 * EXIFの向きを回転角度で返す
		 * @param filepath
		 * @return
		 */
		public static int getExifOrientation(String filepath) {
		    // Maps the EXIF orientation tag to 90, 180 or 270; an unreadable file, a missing tag
		    // or any other value, mirrored ones included, gives 0.
		    int degree = 0;
		    ExifInterface exif = null;
		    try {
		        exif = new ExifInterface(filepath);
		    } catch (IOException ex) {
		        Log.d(TAG, "cannot read exif" + ex);
		    }
		    if (exif != null) {
		        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		        if (orientation != -1) {
		            switch(orientation) {
		                case ExifInterface.ORIENTATION_ROTATE_90:
		                    degree = 90;
		                    break;
		                case ExifInterface.ORIENTATION_ROTATE_180:
		                    degree = 180;
		                    break;
		                case ExifInterface.ORIENTATION_ROTATE_270:
		                    degree = 270;
		                    break;
		            }
		        }
		    }
		    return degree;
		}

		/**
		 * When the image can't be loaded, any existing file under toContextPath is deleted before
		 * returning null, so no earlier content remains under that name.
		 */
		private static Bitmap saveScaledBitmapFromUri(Context context, Uri fromUri, String toContextPath, float newWidth, float newHeight) {
			Bitmap bitmap = adjustMatrixBitmap(context, fromUri, newWidth, newHeight);
			if(bitmap == null) {
				File file = new File(context.getFilesDir(), toContextPath);
				if(file.exists()) {
				// 上手くいかない場合でも存在している場合がある
					file.delete();
				}
				return null;
			}
			FileOutputStream os = null;
			try {
				os = context.openFileOutput(toContextPath, Context.MODE_PRIVATE);
				// Saved as JPEG at quality 50; a failed compress returns null.
				if(!bitmap.compress(CompressFormat.JPEG, 50, os)) {
					Log.e(TAG, "compress fail");
					return null;
				}
				return bitmap;
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finally {
				if(os != null) {
					try {
						os.close();
						os = null;
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}
	/**
	 * Sends the picture URI straight to the activity named by LINE_PACKAGE and LINE_CLASS,
	 * bypassing the chooser; if that activity isn't installed, the user is offered to install the
	 * app.
	 */
	public static void startLineActivity(Activity activity, Uri uri) {
		// LINEに送る
		try {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setComponent(new ComponentName(LINE_PACKAGE, LINE_CLASS));
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			installLine(activity);
		}
	}
	
	/**
	 * Asks before opening the store. On OK it opens the package's details page through the market
	 * scheme, and if no app handles that, the same page over HTTPS; cancel just closes the dialog.
	 */
	private static void installLine(final Activity activity) {
		Dialog dialog = CustomDialog.createConfirmDialog(activity, R.string.do_you_want_to_install_line, android.R.string.cancel, android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("market://details?id=" + LINE_PACKAGE));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + LINE_PACKAGE));
						try {
							activity.startActivity(intent);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		});
		dialog.show();
	}
	/**
	 * Sends the same image intent as startLineActivity, but through the system chooser, with no
	 * title.
	 */
	public static void shareToOthers(Activity activity, Uri uri) {
		// その他の項目に送る
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
