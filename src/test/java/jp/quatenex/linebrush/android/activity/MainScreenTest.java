/*
 * Robolectric tests that drive MainActivity through its widgets and synthetic touch events, then
 * check the PaintView, popups, dialogs and started intents. Private helpers build MotionEvent
 * sequences (a one-finger drag along a seek bar, a two-finger pinch or pan, a tap) and read back
 * slot icons, popup texts and rendered pixels. setUp calls TestApp.prepare() before each test, and
 * every test but the first starts the activity through TestApp.startMain. The first test builds
 * the lifecycle by hand so that it can hold up the worker looper. Several tests destroy and
 * recreate the activity to check that colour, opacity, brush slots and scaled size come back.
 */
package jp.quatenex.linebrush.android.activity;

import static jp.quatenex.linebrush.android.TestApp.near;
import static jp.quatenex.linebrush.android.TestApp.paintView;
import static jp.quatenex.linebrush.android.TestApp.settle;
import static jp.quatenex.linebrush.android.TestApp.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.TestApp;
import jp.quatenex.linebrush.android.drawing.Brush;
import jp.quatenex.linebrush.android.drawing.Brushes;
import jp.quatenex.linebrush.android.drawing.PaintView;
import jp.quatenex.linebrush.android.widget.ColorMaskView;
import jp.quatenex.linebrush.android.widget.GradientSeekBar;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() throws Exception {
		TestApp.prepare();
	}

	/**
	 * Compares icons by the resource id Robolectric recorded when the drawable was created, not by
	 * pixels, so the assertions match Brush.iconId directly.
	 */
	static int slotIcon(MainActivity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Returns the last popup the application shadow recorded, even after it was dismissed; tests
	 * keep the reference so they can check isShowing once the gesture ends.
	 */
	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/**
	 * The id must name a TextView inside the popup's content view; anything else ends in a
	 * NullPointerException or ClassCastException.
	 */
	static String popupText(PopupWindow popup, int id) {
		return ((TextView) popup.getContentView().findViewById(id)).getText().toString();
	}

	/**
	 * Presses at the start of the track (left padding) and moves to the given fraction of the
	 * padded track width at mid-height, 20 ms later. For example, width 300 with paddings 20 and
	 * 20 at fraction 0.5 gives x = 20 + 260 × 0.5 = 150. With up false the finger stays down, so a
	 * test can read the popup while it shows.
	 */
	private static void drag(View bar, float fraction, boolean up) {
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y, 0));
		if (up) bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void startShowsDefaultsAndTheLoadingDialogUntilTheHistoryIsReset() throws Exception {
		// A launcher MAIN intent, so the activity sees an ordinary start from the home screen.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
		CountDownLatch release = new CountDownLatch(1);
		// This task blocks the worker looper until the latch is counted down, so anything queued
		// behind it on that worker waits; that keeps the loading dialog up long enough to observe
		// it.
		new Handler(TestApp.worker().getLooper()).post(() -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		controller.start().resume().visible();
		// Advances the main looper by 600 ms of virtual time, so main-thread tasks delayed up to
		// that long run while the worker is still blocked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		release.countDown();
		settle();
		assertFalse(loading.isShowing());

		MainActivity a = controller.get();
		// By default slot one holds brush 0 and slot two holds brush 9, the brush DrawingTest uses
		// as the eraser.
		Brush[] brushes = Brushes.get(a);
		assertEquals(brushes[0].iconId, slotIcon(a, R.id.firstBrushButton));
		assertEquals(brushes[9].iconId, slotIcon(a, R.id.secondBrushButton));
		assertSame(brushes[0], paintView(a).getBrush());
		assertEquals(0xFF333333, ((ColorMaskView) a.findViewById(R.id.currentColorButton)).getColor());
		assertEquals(0xFF333333, paintView(a).getDrawingColor());
		assertEquals(1f, paintView(a).getDrawingAlpha(), 0f);
		// Undo starts disabled because a fresh history has nothing to undo.
		assertFalse(a.findViewById(R.id.undoButton).isEnabled());
	}

	@Test
	public void sizeAndOpacityBarsChangeTheBrushAndShowTheirValue() throws Exception {
		ActivityController<MainActivity> controller = TestApp.startMain();
		MainActivity a = controller.get();
		PaintView pv = paintView(a);
		GradientSeekBar size = (GradientSeekBar) a.findViewById(R.id.sizePopupSeekbar);
		drag(size, 0.5f, false);
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		// The popup shows the brush's real size, not the bar's raw progress: getSizeFromScaledSize
		// maps the progress, and the result is rounded to a whole number.
		String expected = Integer.toString(Math.round(pv.getBrush().getSizeFromScaledSize(size.getProgress())));
		assertEquals(expected, popupText(popup, R.id.sizePopupText));
		// The second drag starts again from the left edge with a new DOWN, then lifts. Lifting
		// hides the popup and commits the progress as the drawing's scaled size.
		drag(size, 0.5f, true);
		assertFalse(popup.isShowing());
		assertEquals(size.getProgress(), pv.getDrawingScaledSize(), 1e-4);

		GradientSeekBar opacity = (GradientSeekBar) a.findViewById(R.id.opacityPopupSeekbar);
		drag(opacity, 0.25f, false);
		// Opacity shows as a rounded percentage; a progress of 0.25 gives "25%".
		assertEquals(Math.round(opacity.getProgress() * 100) + "%", popupText(latestPopup(), R.id.opacityPopupText));
		drag(opacity, 0.25f, true);
		assertEquals(opacity.getProgress(), pv.getDrawingAlpha(), 0f);
		// The colour button carries the opacity in its alpha byte, truncated: 255 × 0.25 = 63.75
		// gives 63. The unsigned shift keeps the top byte positive when the colour starts 0xFF.
		int expectedAlpha = (int) (255 * opacity.getProgress());
		assertEquals(expectedAlpha, ((ColorMaskView) a.findViewById(R.id.currentColorButton)).getColor() >>> 24);

		// The system ends the process behind the screen, and a new one loads the brush list again.
		Bundle state = new Bundle();
		// State is saved before teardown so the Bundle holds what onSaveInstanceState wrote, and
		// setup(state) replays it below.
		controller.saveInstanceState(state).pause().stop().destroy();
		// Clearing the static brush list by reflection forces Brushes to build it again; renaming
		// the field makes getDeclaredField throw NoSuchFieldException.
		Field brushList = Brushes.class.getDeclaredField("sBrushes");
		brushList.setAccessible(true);
		brushList.set(null, null);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity again = Robolectric.buildActivity(MainActivity.class, launcher).setup(state).get();
		settle();
		// The old bar object still holds its progress, so it serves as the expected value for the
		// recreated activity.
		assertEquals(size.getProgress(), paintView(again).getDrawingScaledSize(), 1e-4);
	}

	@Test
	public void secondSlotSwapsTheBrushAndTheEraser() throws Exception {
		MainActivity a = TestApp.startMain().get();
		Brush[] brushes = Brushes.get(a);
		// One click swaps the contents of the two slots and selects the swapped-in brush; a second
		// click swaps them back.
		a.findViewById(R.id.secondBrushButton).performClick();
		assertSame(brushes[9], paintView(a).getBrush());
		assertEquals(brushes[9].iconId, slotIcon(a, R.id.firstBrushButton));
		assertEquals(brushes[0].iconId, slotIcon(a, R.id.secondBrushButton));
		a.findViewById(R.id.secondBrushButton).performClick();
		assertSame(brushes[0], paintView(a).getBrush());
	}

	/**
	 * Builds one event with two finger pointers, ids 0 and 1, on the same y. The remaining obtain
	 * arguments (meta and button state, precisions, device, edge flags, source, flags) are fixed.
	 */
	private static MotionEvent twoFingers(long down, long t, int action, float x0, float x1, float y) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * First finger down at x0, then pointer index 1 down at x1. Five moves follow in which each
	 * finger moves outward by spread × i / 5 and both shift by move × i / 5 in x and y. Then
	 * pointer 1 lifts, then the last finger, 90 ms in all. With fingers 100 apart and spread 100,
	 * they end 300 apart (a pinch out); with spread 0 and move 30, both slide 30 right and down (a
	 * pan).
	 */
	private static void twoFingerGesture(View v, float x0, float x1, float y, float spread, float move) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		v.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, x1, y));
		for (int i = 1; i <= 5; i++) {
			float d = move * i / 5;
			v.dispatchTouchEvent(twoFingers(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, x0 - spread * i / 5 + d, x1 + spread * i / 5 + d, y + d));
		}
		v.dispatchTouchEvent(twoFingers(t, t + 80, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0 - spread + move, x1 + spread + move, y + move));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x0 - spread + move, y + move, 0));
	}

	/**
	 * Renders the view into a fresh bitmap, so the pixel shows what is on screen after zoom and
	 * pan, unlike getForegroundBitmap, which holds the drawing itself.
	 */
	private static int screenPixel(View v, int x, int y) {
		Bitmap screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}

	@Test
	public void pinchZoomsWithItsPopupTwoFingersPanAndATapTogglesFullScreen() throws Exception {
		MainActivity a = TestApp.startMain().get();
		PaintView pv = paintView(a);
		int x = pv.getWidth() / 2;
		int y = pv.getHeight() / 2;
		pv.setDrawingColor(0xFF0000FF);
		stroke(pv, x - 20, y, x, y, x + 20, y);
		// An immutable copy of the drawing, used later to prove the gestures left it untouched.
		Bitmap drawn = pv.getForegroundBitmap().copy(Bitmap.Config.ARGB_8888, false);

		twoFingerGesture(pv, x - 50, x + 50, y, 100, 0);
		PopupWindow zoom = latestPopup();
		String percent = popupText(zoom, R.id.zoomPopupText);
		// The message argument puts the actual text into the failure report; the zoom must read
		// above 100% after spreading the fingers.
		assertTrue(percent, percent.endsWith("%") && Integer.parseInt(percent.replace("%", "")) > 100);
		assertFalse(zoom.isShowing());
		settle();
		assertTrue(near(0xFF0000FF, screenPixel(pv, x, y)));

		// With spread 0 this is a pure pan of 30 px right and down, so the stroke must appear at
		// (x+30, y+30) and the old centre shows the white background.
		twoFingerGesture(pv, x - 50, x + 50, y, 0, 30);
		settle();
		assertTrue(near(0xFF0000FF, screenPixel(pv, x + 30, y + 30)));
		assertTrue(near(0xFFFFFFFF, screenPixel(pv, x, y)));
		// Zoom and pan change only the view: the foreground bitmap still matches the copy taken
		// before either gesture.
		assertTrue(drawn.sameAs(pv.getForegroundBitmap()));

		// A single tap away from the stroke hides the top buttons, palette and undo button; a
		// second tap restores the top buttons and palette.
		tap(pv, 100, y);
		assertEquals(View.GONE, a.findViewById(R.id.gnbButtonsLayout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.paletteLayout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.undoButton).getVisibility());
		tap(pv, 100, y);
		assertEquals(View.VISIBLE, a.findViewById(R.id.gnbButtonsLayout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.paletteLayout).getVisibility());
	}

	/**
	 * Down and up at the same point 30 ms apart, then settle() before the caller checks the
	 * result.
	 */
	private static void tap(View v, float x, float y) throws Exception {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	@Test
	public void longPressPicksTheColourShownUnderTheFingerAndSurvivesLeavingTheCanvas() throws Exception {
		MainActivity a = TestApp.startMain().get();
		PaintView pv = paintView(a);
		int y = pv.getHeight() / 2;
		// A photo overhanging the canvas by 100 px above and below: red on top, blue below.
		Bitmap photo = Bitmap.createBitmap(pv.getWidth(), pv.getHeight() + 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFFFF0000);
		// Clipping to the lower half makes drawColor paint only that half blue and leaves the top
		// red.
		Canvas lower = new Canvas(photo);
		lower.clipRect(0, photo.getHeight() / 2, photo.getWidth(), photo.getHeight());
		lower.drawColor(0xFF0000FF);
		pv.setDrawingBackgroundBitmap(photo);
		pv.setDrawingColor(0xFF00FF00);
		stroke(pv, 40, y - 60, 120, y - 60, 200, y - 60);
		// The drawing colour is reset to grey so a later green can only come from the picker.
		pv.setDrawingColor(0xFF333333);

		long t = SystemClock.uptimeMillis();
		// Canvas row y+50 lies on photo row y+150 when the photo overhangs by 100 above. The
		// photo's midline is y+100, so that row is blue; without the overhang it would be y+50,
		// which is red. x = 250 lies past the stroke's end at 200.
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y + 50, 0));
		// Idles one virtual second with the finger still down, so the long-press delay passes and
		// the picker popup opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		PopupWindow spuit = latestPopup();
		assertTrue(spuit.isShowing());
		ColorMaskView picked = (ColorMaskView) spuit.getContentView();
		assertEquals(0xFF0000FF, picked.getColor());
		// The picked colour follows the finger while it moves: over the green stroke it turns
		// green.
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, 120, y - 60, 0));
		assertEquals(0xFF00FF00, picked.getColor());
		// The finger leaves the canvas to negative coordinates and comes back; lifting on the
		// stroke must still apply green.
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1150, MotionEvent.ACTION_MOVE, -20, -40, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_MOVE, 120, y - 60, 0));
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 120, y - 60, 0));
		settle();
		assertFalse(spuit.isShowing());
		assertEquals(0xFF00FF00, pv.getDrawingColor());
		assertEquals(0xFF00FF00, ((ColorMaskView) a.findViewById(R.id.currentColorButton)).getColor());
	}

	@Test
	public void deleteAsksOnADrawnCanvasAndThenClearsIt() throws Exception {
		MainActivity a = TestApp.startMain().get();
		PaintView pv = paintView(a);
		int y = pv.getHeight() / 2;
		stroke(pv, 40, y, 120, y, 200, y);
		a.findViewById(R.id.gnbButtonDelete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.dialog_positive_button).performClick();
		settle();
		// After confirming, the cleared foreground is fully transparent (0) and the history is
		// emptied as well, so undo turns off.
		assertEquals(0, pv.getForegroundBitmap().getPixel(120, y));
		assertTrue(pv.isClear());
		assertFalse(a.findViewById(R.id.undoButton).isEnabled());

		// On an already clear canvas, delete opens no new dialog: the latest one is still the
		// earlier one.
		a.findViewById(R.id.gnbButtonDelete).performClick();
		assertSame(confirm, ShadowDialog.getLatestDialog());
	}

	@Test
	public void menuItemsOpenTheirPages() throws Exception {
		MainActivity a = TestApp.startMain().get();
		// clickMenuItem takes a menu item id, so the test relies on the menu items carrying these
		// string resource ids as their ids. getNextStartedActivity removes each intent it returns,
		// so the second call sees only the privacy page.
		shadowOf(a).clickMenuItem(R.string.terms_of_use);
		Intent terms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("http://maker.example/terms", terms.getDataString());
		shadowOf(a).clickMenuItem(R.string.privacy_policy);
		assertEquals("http://maker.example/rules", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void colourOpacityAndSlotsComeBackAfterRestart() throws Exception {
		ActivityController<MainActivity> controller = TestApp.startMain();
		MainActivity a = controller.get();
		a.findViewById(R.id.currentColorButton).performClick();
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertNotNull(picker);
		// Delivers the picker's result straight to the activity: a blue rgb and opacity 0.5 under
		// the extra keys the activity reads.
		shadowOf(a).receiveResult(picker, MainActivity.RESULT_OK,
				new Intent().putExtra("rgb", 0xFF0000FF).putExtra("opacity", 0.5f));
		a.findViewById(R.id.secondBrushButton).performClick();
		// Destroyed without saveInstanceState, so what comes back in the new activity must come
		// from persistent storage, not from a Bundle.
		controller.pause().stop().destroy();
		settle();

		MainActivity b = TestApp.startMain().get();
		Brush[] brushes = Brushes.get(b);
		assertEquals(0xFF0000FF, paintView(b).getDrawingColor());
		assertEquals(0.5f, paintView(b).getDrawingAlpha(), 0f);
		// The button shows alpha (int)(255 × 0.5) = 127 = 0x7F over the blue.
		assertEquals(0x7F0000FF, ((ColorMaskView) b.findViewById(R.id.currentColorButton)).getColor());
		assertSame(brushes[9], paintView(b).getBrush());
		// After the swap before the restart, slot two holds brush 0 and the eraser is active.
		assertEquals(brushes[0].iconId, slotIcon(b, R.id.secondBrushButton));
	}
}
