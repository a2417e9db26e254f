/*
 * Robolectric tests for saving, sharing and reopening drawings. MainActivity's send menu saves the
 * canvas to external storage and the media store, and GalleryActivity lists the saved pictures,
 * opens one back into MainActivity, shares pictures and deletes them. openGallery pauses and stops
 * the main controller before building the gallery from the intent MainActivity started. backToMain
 * returns the gallery's result and then restarts and resumes main, the same lifecycle order as a
 * real round trip. The field y is the view's mid height, where strokes are drawn. savedUri reads
 * the currentUri preference, which records which saved picture the canvas stands for.
 */
package jp.quatenex.linebrush.android.activity;

import static jp.quatenex.linebrush.android.TestApp.near;
import static jp.quatenex.linebrush.android.TestApp.paintView;
import static jp.quatenex.linebrush.android.TestApp.pickItem;
import static jp.quatenex.linebrush.android.TestApp.settle;
import static jp.quatenex.linebrush.android.TestApp.stroke;
import static jp.quatenex.linebrush.android.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.TestApp;
import jp.quatenex.linebrush.android.drawing.PaintView;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * This component is added to and removed from the package manager so that both the direct send
	 * and the install offer can be tested.
	 */
	private static final String CHAT_PACKAGE = "jp.quatenex.line.android";
	private static final String CHAT_CLASS = "jp.quatenex.line.android.activity.selectchat.SelectChatActivity";

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private PaintView view;
	private int y;

	@Before
	public void setUp() throws Exception {
		TestApp.prepare();
		controller = TestApp.startMain();
		main = controller.get();
		view = paintView(main);
		y = view.getHeight() / 2;
	}

	private void send(int label) throws Exception {
		main.findViewById(R.id.gnbButtonSend).performClick();
		pickItem(label);
	}

	/** Delete, confirmed: a clear canvas that no saved picture stands for. */
	private void deleteCanvas() throws Exception {
		main.findViewById(R.id.gnbButtonDelete).performClick();
		// Delete asks for confirmation, and clicking the positive button of the latest dialog
		// gives it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		settle();
	}

	private Cursor images() {
		// Columns are read by index below: 1 is the file path, 2 the title that names one save's
		// files, and 3 the description. Rows are ordered by _id.
		return main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id", "_data", "title", "description" }, null, null, "_id");
	}

	private String savedUri() {
		return android.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("currentUri", null);
	}

	private void setBackground() throws Exception {
		File picture = new File(main.getCacheDir(), "picked.jpg");
		TestApp.writePicture(picture);
		main.findViewById(R.id.gnbButtonPhoto).performClick();
		pickItem(R.string.bg_photo_from_gallery);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), MainActivity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		settle();
	}

	private GalleryActivity openGallery() throws Exception {
		main.findViewById(R.id.gnbButtonGallery).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// MainActivity is paused and stopped as it would be behind the gallery, and backToMain
		// brings it back.
		controller.pause().stop();
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		settle();
		return gallery;
	}

	private void backToMain(GalleryActivity gallery) throws Exception {
		assertTrue(gallery.isFinishing());
		shadowOf(main).receiveResult(gallery.getIntent(), shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		controller.restart().resume();
		settle();
	}

	private static GridView grid(GalleryActivity gallery, int count) throws Exception {
		GridView grid = (GridView) gallery.findViewById(R.id.galleryGridView);
		// Waits until both the adapter count and the number of laid-out children reach count,
		// because tiles are then read by child index.
		waitFor(() -> grid.getAdapter().getCount() == count && grid.getChildCount() == count);
		return grid;
	}

	private static void tap(GridView grid, int position) throws Exception {
		grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
		settle();
	}

	@Test
	public void saveWritesThePictureItsLayersAndOneRowOnlyOnce() throws Exception {
		setBackground();
		stroke(view, 40, y, 120, y, 200, y);
		send(R.string.save);
		// A successful save shows a toast whose text is the done message.
		assertEquals(main.getString(R.string.popup_done),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.text1)).getText().toString());

		Cursor c = images();
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		File picture = new File(c.getString(1));
		// The title value names every file of one save: p<title>.jpg for the picture, and
		// data/f<title> and data/b<title> for the layers, all under LINEbrush on external storage.
		String magic = c.getString(2);
		assertEquals("jp.quatenex.linebrush.android", c.getString(3));
		c.close();
		File dir = new File(Environment.getExternalStorageDirectory(), "LINEbrush");
		assertEquals(new File(dir, "p" + magic + ".jpg"), picture);
		assertTrue(picture.length() > 0);
		// Both layer files are non-empty, because this canvas has a stroke and a background.
		assertTrue(new File(dir, "data/f" + magic).length() > 0);
		assertTrue(new File(dir, "data/b" + magic).length() > 0);

		String uri = savedUri();
		// Saving an unchanged canvas again keeps the same currentUri and adds no second media row.
		send(R.string.save);
		assertEquals(uri, savedUri());
		c = images();
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void sendGoesToTheChatAppOrOffersItAndOtherAppsGetAChooser() throws Exception {
		// With the chat component present, send goes straight to it with the saved URI as
		// EXTRA_STREAM. The send also sets currentUri, which savedUri reads afterwards.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(new ComponentName(CHAT_PACKAGE, CHAT_CLASS));
		send(R.string.gallery_share_send_to_line);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(CHAT_CLASS, chat.getComponent().getClassName());
		assertEquals(Uri.parse(savedUri()), chat.getParcelableExtra(Intent.EXTRA_STREAM));

		send(R.string.gallery_share_other_apps);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse(savedUri()), share.getParcelableExtra(Intent.EXTRA_STREAM));

		shadowOf(main.getPackageManager()).removeActivity(new ComponentName(CHAT_PACKAGE, CHAT_CLASS));
		// checkActivities(true) makes starting an unresolvable activity fail, so the missing chat
		// app leads to the install dialog. It is switched off before the positive button starts
		// the market intent.
		shadowOf(main.getApplication()).checkActivities(true);
		send(R.string.gallery_share_send_to_line);
		Dialog install = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.do_you_want_to_install_line),
				((TextView) install.findViewById(R.id.dialog_message)).getText().toString());
		shadowOf(main.getApplication()).checkActivities(false);
		install.findViewById(R.id.dialog_positive_button).performClick();
		assertEquals("market://details?id=" + CHAT_PACKAGE, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void galleryListsNewestFirstAndOpensAPictureAfterAskingAboutUnsavedWork() throws Exception {
		setBackground();
		stroke(view, 40, y, 120, y, 200, y);
		send(R.string.save);
		String first = savedUri();
		deleteCanvas();
		stroke(view, 40, y + 40, 120, y + 40, 200, y + 40);
		send(R.string.save);
		String second = savedUri();
		deleteCanvas();
		// The third stroke is left unsaved, so opening a picture from the gallery first asks about
		// unsaved work.
		stroke(view, 40, y + 80, 120, y + 80, 200, y + 80);

		GalleryActivity gallery = openGallery();
		GridView grid = grid(gallery, 2);
		// The grid lists newest first, so position 0 is the second save and position 1 is the
		// first save. That tile's thumbnail still shows the red-top, blue-bottom background.
		ImageView tile = (ImageView) grid.getChildAt(1);
		waitFor(() -> tile.getDrawable() instanceof BitmapDrawable);
		Bitmap shown = ((BitmapDrawable) tile.getDrawable()).getBitmap();
		assertTrue(near(0xFFFF0000, shown.getPixel(shown.getWidth() / 2, 2)));
		assertTrue(near(0xFF0000FF, shown.getPixel(shown.getWidth() / 2, shown.getHeight() - 3)));
		assertEquals(Uri.parse(second), ((jp.quatenex.linebrush.android.util.ImageUtils.ImageAdapter) grid.getAdapter())
				.getImageUriWithId(grid.getAdapter().getItemId(0)));
		// Share is disabled until a tile is checked. The first tap checks the tile and enables
		// share and delete; a second tap on the checked tile opens it and finishes the gallery.
		assertFalse(gallery.findViewById(R.id.galleryButtonShare).isEnabled());
		tap(grid, 1);
		assertTrue(gallery.findViewById(R.id.galleryButtonShare).isEnabled());
		assertTrue(gallery.findViewById(R.id.galleryButtonDelete).isEnabled());
		assertTrue(((android.widget.Checkable) grid.getChildAt(1)).isChecked());
		tap(grid, 1);
		backToMain(gallery);

		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.gallery_button_confirm_message),
				((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		// Declining with the negative button still loads the picked picture. The first save's
		// stroke at y comes back in the default colour, the unsaved stroke at y+80 is gone, the
		// background returns, and currentUri points at the first save.
		ask.findViewById(R.id.dialog_negative_button).performClick();
		settle();
		assertEquals(0xFF333333, view.getForegroundBitmap().getPixel(120, y));
		assertEquals(0, view.getForegroundBitmap().getPixel(120, y + 80));
		assertNotNull(view.getBackgroundBitmap());
		assertEquals(first, savedUri());

		stroke(view, 40, y + 80, 120, y + 80, 200, y + 80);
		gallery = openGallery();
		grid = grid(gallery, 2);
		tap(grid, 0);
		tap(grid, 0);
		backToMain(gallery);
		// This time the positive button is taken: the second save opens and the media store still
		// holds exactly two rows.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		settle();
		assertEquals(second, savedUri());
		assertEquals(0xFF333333, view.getForegroundBitmap().getPixel(120, y + 40));
		assertEquals(0, view.getForegroundBitmap().getPixel(120, y));
		Cursor c = images();
		assertEquals(2, c.getCount());
		c.close();
	}

	@Test
	public void galleryMakesANewCanvasSharesAndDeletes() throws Exception {
		stroke(view, 40, y, 120, y, 200, y);
		send(R.string.save);
		Cursor c = images();
		c.moveToFirst();
		File picture = new File(c.getString(1));
		File fg = new File(picture.getParentFile(), "data/f" + c.getString(2));
		c.close();

		GalleryActivity gallery = openGallery();
		// The top-bar text button leaves the gallery with a new, clear canvas.
		gallery.findViewById(R.id.topBarTextButton).performClick();
		backToMain(gallery);
		assertTrue(view.isClear());
		assertEquals(0, view.getForegroundBitmap().getPixel(120, y));

		gallery = openGallery();
		GridView grid = grid(gallery, 1);
		tap(grid, 0);
		// With a tile checked, share followed by the other-apps item starts a chooser from the
		// gallery itself.
		gallery.findViewById(R.id.galleryButtonShare).performClick();
		pickItem(R.string.gallery_share_other_apps);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// A confirmed delete empties the grid, disables delete again, and removes the picture
		// file, its foreground layer and the thumbnail rows.
		gallery.findViewById(R.id.galleryButtonDelete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
		settle();
		grid(gallery, 0);
		assertFalse(gallery.findViewById(R.id.galleryButtonDelete).isEnabled());
		assertFalse(picture.exists());
		assertFalse(fg.exists());
		c = main.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void missingStorageShowsTheErrorAndTheGalleryCloses() throws Exception {
		// With external storage reported as removed, send shows only an error message with no item
		// list, and the gallery shows a popup whose button finishes the gallery.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		main.findViewById(R.id.gnbButtonSend).performClick();
		Dialog error = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.not_available_external_storage),
				((TextView) error.findViewById(R.id.dialog_message)).getText().toString());
		assertNull(error.findViewById(R.id.dialog_list));

		GalleryActivity gallery = openGallery();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.dialog_button).performClick();
		assertTrue(gallery.isFinishing());
	}
}
