/*
 * Robolectric tests of PaintView drawing inside a started MainActivity: brush strokes, photo
 * colour and colorize, the eraser, replayed strokes, undo and redo, and what survives a restart.
 * setUp runs TestApp.prepare, starts the activity and keeps its controller, the activity, its
 * PaintView and the vertical midline y in fields, where every test draws. pixel reads the
 * foreground bitmap, so the checks see the drawing layer and not the background. Restart tests
 * destroy the first activity through the controller and replace activity and view with the new
 * instance.
 */
package jp.quatenex.linebrush.android.drawing;

import static jp.quatenex.linebrush.android.TestApp.paintView;
import static jp.quatenex.linebrush.android.TestApp.settle;
import static jp.quatenex.linebrush.android.TestApp.stroke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.TestApp;
import jp.quatenex.linebrush.android.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private PaintView view;
	private int y;

	@Before
	public void setUp() throws Exception {
		TestApp.prepare();
		controller = TestApp.startMain();
		activity = controller.get();
		view = paintView(activity);
		// Half the view height; most strokes run horizontally along this line from x 40 to 200.
		y = view.getHeight() / 2;
	}

	private int pixel(int x, int yy) {
		return view.getForegroundBitmap().getPixel(x, yy);
	}

	/**
	 * A view-sized bitmap of one colour, used as a background photo or as an opened picture.
	 */
	private Bitmap background(int color) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void defaultBrushColoursItsPathOnly() throws Exception {
		stroke(view, 40, y, 80, y, 120, y, 160, y, 200, y);
		assertEquals(0xFF333333, pixel(120, y));
		// Pixels 60 px below the stroke and at x 260, past its end at 200, must stay transparent,
		// so the brush paints only along its path.
		assertEquals(0, pixel(120, y + 60));
		assertEquals(0, pixel(260, y));
	}

	@Test
	public void photoBrushTakesItsColourFromTheBackground() throws Exception {
		view.setDrawingBackgroundBitmap(background(0xFFFF0000));
		Brush photoPen = Brushes.get(activity)[36];
		// Checks that brush 36 is of type 1 before using it, so a reordered brush list fails here
		// rather than at a pixel check.
		assertEquals(1, photoPen.getBrushType());
		view.setBrush(photoPen);
		stroke(view, 40, y, 80, y, 120, y, 160, y, 200, y);
		assertEquals(0xFFFF0000, pixel(120, y));

		Colorize blue = new Colorize();
		blue.set(240, 1, 1);
		// With this colorize set, the same red background must come out blue, so the colorize
		// overrides the photo's own colour.
		view.setColorize(blue);
		stroke(view, 40, y + 40, 120, y + 40, 200, y + 40);
		assertEquals(0xFF0000FF, pixel(120, y + 40));
	}

	@Test
	public void eraserTakesDrawnPixelsAway() throws Exception {
		stroke(view, 40, y, 120, y, 200, y);
		assertEquals(0xFF333333, pixel(120, y));
		view.setBrush(Brushes.get(activity)[9]);
		stroke(view, 40, y, 120, y, 200, y);
		// Only alpha is checked, since an erased pixel's colour channels need not be zero.
		assertEquals(0, Color.alpha(pixel(120, y)));
	}

	@Test
	public void replayedStrokeDrawsWithoutAnUndoStep() throws Exception {
		// drawXYT draws from a flat x, y array without touch events; undo stays disabled, so such
		// strokes add no history step.
		view.drawXYT(1, new float[] { 40, y, 120, y, 200, y });
		settle();
		assertEquals(0xFF333333, pixel(120, y));
		assertFalse(activity.findViewById(R.id.undoButton).isEnabled());
	}

	/** Each brush changes the canvas: colour, texture, smudge, spray, eraser and trace alike. */
	@Test
	public void everyBrushDrawsVisibly() throws Exception {
		Bitmap bg = background(0xFF00FF00);
		// A default Paint is opaque black, so the top half of the background turns black and the
		// lower half stays green.
		new Canvas(bg).drawRect(0, 0, view.getWidth(), y, new android.graphics.Paint());
		view.setDrawingBackgroundBitmap(bg);
		view.setDrawingColor(0xFFFF0000);
		Brush[] brushes = Brushes.get(activity);
		for (int i = 0; i < brushes.length; i++) {
			Bitmap fg = view.getForegroundBitmap();
			fg.eraseColor(0);
			// Each pass resets the foreground to transparent plus a black band up to x 160. The
			// stroke from 60 to 260 then crosses drawn and empty foreground and both background
			// colours, so smudge, eraser and trace brushes also have something to change.
			new Canvas(fg).drawRect(0, 0, 160, view.getHeight(), new android.graphics.Paint());
			Bitmap before = fg.copy(Bitmap.Config.ARGB_8888, false);
			view.setBrush(brushes[i]);
			view.drawXYT(i, new float[] { 60, y, 110, y + 5, 160, y, 210, y - 5, 260, y });
			assertFalse("brush " + i, before.sameAs(fg));
		}
	}

	@Test
	public void undoAndRedoFollowTheHistory() throws Exception {
		stroke(view, 40, y, 120, y, 200, y);
		assertTrue(activity.findViewById(R.id.undoButton).isEnabled());
		assertFalse(activity.findViewById(R.id.redoButton).isEnabled());

		activity.findViewById(R.id.undoButton).performClick();
		settle();
		java.util.List<java.util.Map<String, String>> sent =
				com.google.analytics.tracking.android.EasyTracker.getInstance(activity).sent;
		// The analytics stub records every hit in order; the last one's label must be "undo".
		assertEquals("undo", sent.get(sent.size() - 1).get("&el"));
		assertEquals(0, pixel(120, y));
		assertFalse(activity.findViewById(R.id.undoButton).isEnabled());
		assertTrue(activity.findViewById(R.id.redoButton).isEnabled());

		activity.findViewById(R.id.redoButton).performClick();
		settle();
		assertEquals(0xFF333333, pixel(120, y));
		assertTrue(activity.findViewById(R.id.undoButton).isEnabled());
		assertFalse(activity.findViewById(R.id.redoButton).isEnabled());
	}

	@Test
	public void anOpenedPictureComesBackAfterRestartAndThroughUndo() throws Exception {
		view.setDrawingForegroundBitmap(background(0xFF00FF00));
		settle();
		controller.pause().stop().destroy();
		settle();

		activity = TestApp.startMain().get();
		view = paintView(activity);
		// The opened picture survives the restart. Undoing a stroke drawn on it returns to the
		// picture rather than a blank canvas.
		assertEquals(0xFF00FF00, pixel(20, 20));
		stroke(view, 10, 20, 120, 20, 200, 20);
		activity.findViewById(R.id.undoButton).performClick();
		settle();
		assertEquals(0xFF00FF00, pixel(20, 20));
	}

	@Test
	public void drawingAndHistoryComeBackAfterRestart() throws Exception {
		stroke(view, 40, y, 120, y, 200, y);
		stroke(view, 40, y + 40, 120, y + 40, 200, y + 40);
		controller.pause().stop().destroy();
		settle();

		activity = TestApp.startMain().get();
		view = paintView(activity);
		assertEquals(0xFF333333, pixel(120, y));
		assertEquals(0xFF333333, pixel(120, y + 40));
		assertTrue(activity.findViewById(R.id.undoButton).isEnabled());

		// One undo removes only the later stroke, so the history was restored with both steps.
		activity.findViewById(R.id.undoButton).performClick();
		settle();
		assertEquals(0xFF333333, pixel(120, y));
		assertEquals(0, pixel(120, y + 40));
	}
}
