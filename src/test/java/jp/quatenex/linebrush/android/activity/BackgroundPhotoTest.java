/*
 * Robolectric tests that use MainActivity's photo button to set, hide, remove and restore a canvas
 * background, then check the PaintView's background bitmap, the toggle button and the brush. setUp
 * starts a fresh MainActivity through TestApp and keeps its controller, activity and PaintView in
 * fields that every test uses. choose opens the photo list, picks an item and returns the intent
 * the activity launched. pickFromGallery feeds a gallery result back through receiveResult and
 * then settles, so the picture has been handled before any assertion runs.
 */
package jp.quatenex.linebrush.android.activity;

import static jp.quatenex.linebrush.android.TestApp.near;
import static jp.quatenex.linebrush.android.TestApp.paintView;
import static jp.quatenex.linebrush.android.TestApp.settle;
import static jp.quatenex.linebrush.android.TestApp.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.TestApp;
import jp.quatenex.linebrush.android.drawing.Brushes;
import jp.quatenex.linebrush.android.drawing.PaintView;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPhotoTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private PaintView view;

	@Before
	public void setUp() throws Exception {
		TestApp.prepare();
		controller = TestApp.startMain();
		main = controller.get();
		view = paintView(main);
	}

	/** Opens the photo button's list and picks the item with the label. */
	private Intent choose(int label) throws Exception {
		main.findViewById(R.id.gnbButtonPhoto).performClick();
		TestApp.pickItem(label);
		// getNextStartedActivity returns the intent launched by the picked item, or null when
		// nothing was started, as with the remove item, whose return value is ignored.
		return shadowOf(main).getNextStartedActivity();
	}

	private void pickFromGallery(Uri uri) throws Exception {
		Intent pick = choose(R.string.bg_photo_from_gallery);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// receiveResult delivers the result as if the launched picker had returned, and the data
		// intent carries the picture URI.
		shadowOf(main).receiveResult(pick, MainActivity.RESULT_OK, new Intent().setData(uri));
		// settle is called so that work posted while handling the result has run before the caller
		// inspects the view.
		settle();
	}

	@Test
	public void galleryPictureBecomesTheTurnedScaledBackgroundThatPhotoBrushesPaintWith() throws Exception {
		File picture = new File(main.getCacheDir(), "picked.jpg");
		TestApp.writePicture(picture);
		pickFromGallery(Uri.fromFile(picture));

		Bitmap bg = view.getBackgroundBitmap();
		assertNotNull(bg);
		// The loaded background must cover the whole view in both dimensions.
		assertTrue(bg.getWidth() >= view.getWidth() && bg.getHeight() >= view.getHeight());
		// The portrait shape, together with red sampled 5 px from the top and blue 5 px from the
		// bottom, checks the orientation the loaded picture ends up in.
		assertTrue(bg.getHeight() > bg.getWidth());
		assertTrue(near(0xFFFF0000, bg.getPixel(bg.getWidth() / 2, 5)));
		assertTrue(near(0xFF0000FF, bg.getPixel(bg.getWidth() / 2, bg.getHeight() - 5)));
		// The loaded background is also written to a file named background in the app's files
		// directory.
		assertTrue(new File(main.getFilesDir(), "background").exists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bgToggleButton).getVisibility());

		// Brush 36 is a type-1 brush. A stroke with it a quarter of the way down lies in the red
		// region, so the foreground pixel under the stroke at x=120 takes the background's colour.
		view.setBrush(Brushes.get(main)[36]);
		int y = view.getHeight() / 4;
		stroke(view, 40, y, 120, y, 200, y);
		assertTrue(near(0xFFFF0000, view.getForegroundBitmap().getPixel(120, y)));

		// A gallery result with no data intent must leave the existing background bitmap as the
		// very same object.
		shadowOf(main).receiveResult(choose(R.string.bg_photo_from_gallery), MainActivity.RESULT_OK, null);
		settle();
		assertSame(bg, view.getBackgroundBitmap());
	}

	@Test
	public void cameraPictureBecomesTheBackground() throws Exception {
		Intent capture = choose(R.string.bg_photo_camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture intent names an output file under a LINEbrush folder. The test writes the
		// picture there itself and returns no data, so the activity has to read the file it chose.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(output.getPath().contains("/LINEbrush/"));
		TestApp.writePicture(new File(output.getPath()));
		shadowOf(main).receiveResult(capture, MainActivity.RESULT_OK, null);
		settle();
		assertNotNull(view.getBackgroundBitmap());
	}

	@Test
	public void removeAndToggleDoWhatTheySay() throws Exception {
		File picture = new File(main.getCacheDir(), "picked.jpg");
		TestApp.writePicture(picture);
		pickFromGallery(Uri.fromFile(picture));
		View toggle = main.findViewById(R.id.bgToggleButton);

		// Each click flips both the view's background visibility and the button's selected state.
		// The background starts visible, so the first click hides it.
		toggle.performClick();
		assertFalse(view.isBgVisible());
		assertFalse(toggle.isSelected());
		toggle.performClick();
		assertTrue(view.isBgVisible());
		assertTrue(toggle.isSelected());

		int y = view.getHeight() / 2;
		long t = android.os.SystemClock.uptimeMillis();
		// A tap on the canvas (down and up at one point, 20 ms apart) hides the toggle, and a
		// second tap 100 ms later shows it again.
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 100, y, 0));
		assertEquals(View.GONE, toggle.getVisibility());
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 100, t + 100, android.view.MotionEvent.ACTION_DOWN, 100, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 100, t + 120, android.view.MotionEvent.ACTION_UP, 100, y, 0));
		assertEquals(View.VISIBLE, toggle.getVisibility());

		main.findViewById(R.id.firstBrushButton).performClick();
		Intent brushPicker = shadowOf(main).getNextStartedActivity();
		// Returning brush 36 from the picker switches the view to a type-1 brush, so the later
		// reset to brush 0 can be seen.
		shadowOf(main).receiveResult(brushPicker, MainActivity.RESULT_OK, new Intent().putExtra("brushId", 36));
		assertEquals(1, view.getBrush().getBrushType());

		// Removing the background clears the bitmap, hides the toggle and falls back to brush 0.
		choose(R.string.bg_photo_remove_bg);
		assertNull(view.getBackgroundBitmap());
		assertEquals(View.GONE, toggle.getVisibility());
		assertSame(Brushes.get(main)[0], view.getBrush());
	}

	@Test
	public void backgroundComesBackAfterRestart() throws Exception {
		File picture = new File(main.getCacheDir(), "picked.jpg");
		TestApp.writePicture(picture);
		pickFromGallery(Uri.fromFile(picture));
		// The background is hidden before the activity is destroyed, so the restart checks that
		// the hidden state survives along with the bitmap.
		main.findViewById(R.id.bgToggleButton).performClick();
		controller.pause().stop().destroy();
		settle();

		MainActivity again = TestApp.startMain().get();
		PaintView pv = paintView(again);
		assertNotNull(pv.getBackgroundBitmap());
		assertFalse(pv.isBgVisible());
		assertEquals(View.VISIBLE, again.findViewById(R.id.bgToggleButton).getVisibility());
	}

	@Test
	public void unreadablePictureLeavesNoBackgroundAndNoLoadingDialog() throws Exception {
		File junk = new File(main.getCacheDir(), "junk.jpg");
		try (FileOutputStream out = new FileOutputStream(junk)) {
			// These bytes do not decode as an image, so loading must fail.
			out.write("not a picture".getBytes());
		}
		pickFromGallery(Uri.fromFile(junk));
		// Advancing the main looper by one second lets delayed callbacks run before the test
		// checks that no dialog is left showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(view.getBackgroundBitmap());
		Dialog latest = ShadowDialog.getLatestDialog();
		assertFalse(latest != null && latest.isShowing());
		assertEquals(View.GONE, main.findViewById(R.id.bgToggleButton).getVisibility());
	}
}
