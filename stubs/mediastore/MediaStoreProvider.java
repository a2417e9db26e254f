/*
 * Stand-in for the device's media store (authority "media"), which Robolectric lacks: a plain
 * ContentProvider over SQLite with the images table at MediaStore.Images.Media.EXTERNAL_CONTENT_URI
 * and the thumbnails table at MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI. As on the device,
 * an image's title defaults to its display name, every image gets a mini (kind 1) thumbnail, an
 * image's file is opened through openFile and deleted with its row, and cursors follow changes.
 * Opening a thumbnail gives its image scaled to fit the row's 96 px, written once beside the image.
 * The start and the tests register it; the app does not.
 */
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MediaStoreProvider extends ContentProvider {
	private static final int IMAGES = 1;
	private static final int IMAGE_ID = 2;
	private static final int THUMBNAILS = 3;
	private static final int THUMBNAIL_ID = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "external/images/media", IMAGES);
		MATCHER.addURI("media", "external/images/media/#", IMAGE_ID);
		MATCHER.addURI("media", "external/images/thumbnails", THUMBNAILS);
		MATCHER.addURI("media", "external/images/thumbnails/#", THUMBNAIL_ID);
	}
	private static final Uri IMAGES_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri THUMBNAILS_URI = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	private static final int MINI_KIND = MediaStore.Images.Thumbnails.MINI_KIND;
	/**
	 * Mini thumbnails are sized 96 by 96 in this stub, whereas on the platform 96 by 96 is the
	 * micro kind and mini thumbnails are larger.
	 */
	private static final int MINI_SIZE = 96;

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// A null database name gives an in-memory SQLite database, so rows last only as long as
		// this provider instance, unlike the platform's media store, which keeps them on disk.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
						+ " _display_name TEXT, description TEXT, mime_type TEXT, _size INTEGER,"
						+ " is_pending INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER)");
				db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER,"
						+ " _data TEXT, kind INTEGER, width INTEGER, height INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case IMAGES:
		case IMAGE_ID:
			return "images";
		case THUMBNAILS:
		case THUMBNAIL_ID:
			return "thumbnails";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	/** Narrows the selection to the row a URI with an id names. */
	private static String where(Uri uri, String selection) {
		final int match = MATCHER.match(uri);
		if (match != IMAGE_ID && match != THUMBNAIL_ID) return selection;
		return selection == null || selection.isEmpty() ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	/** The selection's arguments, after the id of a URI that names a row. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		final int match = MATCHER.match(uri);
		if (match != IMAGE_ID && match != THUMBNAIL_ID) return selectionArgs;
		final int n = selectionArgs == null ? 0 : selectionArgs.length;
		final String[] args = new String[n + 1];
		args[0] = Long.toString(ContentUris.parseId(uri));
		if (n > 0) System.arraycopy(selectionArgs, 0, args, 1, n);
		return args;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(IMAGES_URI, null);
		getContext().getContentResolver().notifyChange(THUMBNAILS_URI, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI in this stub, whereas the platform's media store reports MIME
		// types for its image URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final String table = table(uri);
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		values = new ContentValues(values);
		if ("images".equals(table) && !values.containsKey(MediaStore.Images.Media.TITLE)) {
			values.put(MediaStore.Images.Media.TITLE, values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		}
		final long id = db.insert(table, null, values);
		if ("images".equals(table)) {
			final ContentValues thumbnail = new ContentValues();
			thumbnail.put(MediaStore.Images.Thumbnails.IMAGE_ID, id);
			thumbnail.put(MediaStore.Images.Thumbnails.KIND, MINI_KIND);
			thumbnail.put(MediaStore.Images.Thumbnails.WIDTH, MINI_SIZE);
			thumbnail.put(MediaStore.Images.Thumbnails.HEIGHT, MINI_SIZE);
			db.insert("thumbnails", null, thumbnail);
		}
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final int count = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
		notifyChange();
		return count;
	}

	/** Deleting an image deletes its file and its thumbnails too. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final String table = table(uri);
		if ("images".equals(table)) {
			final Cursor c = db.query(table, new String[] { "_id", "_data" }, where(uri, selection), args(uri, selectionArgs), null, null, null);
			while (c.moveToNext()) {
				if (c.getString(1) != null) new File(c.getString(1)).delete();
				final Cursor t = db.rawQuery("SELECT _data FROM thumbnails WHERE image_id=? AND _data IS NOT NULL", new String[] { c.getString(0) });
				while (t.moveToNext()) new File(t.getString(0)).delete();
				t.close();
				db.delete("thumbnails", "image_id=?", new String[] { c.getString(0) });
			}
			c.close();
		}
		final int count = db.delete(table, where(uri, selection), args(uri, selectionArgs));
		notifyChange();
		return count;
	}

	/**
	 * Opens an image's file. An image without a file yet gets one under Pictures, named after it.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (MATCHER.match(uri) == THUMBNAIL_ID) return openThumbnail(uri);
		if (MATCHER.match(uri) != IMAGE_ID) throw new FileNotFoundException(uri.toString());
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final String[] id = { Long.toString(ContentUris.parseId(uri)) };
		final Cursor c = db.rawQuery("SELECT _data, _display_name FROM images WHERE _id=?", id);
		if (!c.moveToFirst()) {
			c.close();
			throw new FileNotFoundException(uri.toString());
		}
		String path = c.getString(0);
		final String name = c.getString(1);
		c.close();
		if (path == null) {
			final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			path = new File(dir, (name != null ? name : id[0]) + ".jpg").getAbsolutePath();
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, path);
			db.update("images", values, "_id=?", id);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}

	/** A thumbnail's file, made on first use from its image, scaled to fit the row's size. */
	private ParcelFileDescriptor openThumbnail(Uri uri) throws FileNotFoundException {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final String[] id = { Long.toString(ContentUris.parseId(uri)) };
		final Cursor c = db.rawQuery("SELECT t._data, t.width, t.height, i._data FROM thumbnails t"
				+ " JOIN images i ON i._id = t.image_id WHERE t._id=?", id);
		if (!c.moveToFirst() || c.isNull(3)) {
			c.close();
			throw new FileNotFoundException(uri.toString());
		}
		String path = c.getString(0);
		final int width = c.getInt(1);
		final int height = c.getInt(2);
		final String imagePath = c.getString(3);
		c.close();
		if (path == null) {
			final Bitmap image = BitmapFactory.decodeFile(imagePath);
			if (image == null) throw new FileNotFoundException(imagePath);
			final float scale = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
			final Bitmap thumbnail = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
					Math.max(1, Math.round(image.getHeight() * scale)), true);
			path = imagePath + ".thumb.jpg";
			try (OutputStream out = new FileOutputStream(path)) {
				thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (IOException e) {
				throw new FileNotFoundException(e.toString());
			}
			final ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Thumbnails.DATA, path);
			db.update("thumbnails", values, "_id=?", id);
		}
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}
}
