/*
 * Robolectric tests that open ColorSelectActivity from MainActivity's current-colour button, drive
 * its hue ring and seek bars with synthetic taps, and return its result to MainActivity. The tests
 * then check the PaintView's colour, alpha and colorize settings. openPicker stores the picker in
 * a field that the touch helpers and returnResult read, so it must run before them. returnResult
 * passes the picker's result back under the intent MainActivity started, the same path a real
 * return takes.
 */
package jp.quatenex.linebrush.android.activity;

import static jp.quatenex.linebrush.android.TestApp.paintView;
import static jp.quatenex.linebrush.android.TestApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.TestApp;
import jp.quatenex.linebrush.android.drawing.Brushes;
import jp.quatenex.linebrush.android.drawing.Colorize;
import jp.quatenex.linebrush.android.drawing.PaintView;
import jp.quatenex.linebrush.android.widget.ColorMaskView;
import jp.quatenex.linebrush.android.widget.GradientSeekBar;
import jp.quatenex.linebrush.android.widget.GradientSeekRing;

@RunWith(RobolectricTestRunner.class)
public class ColorSelectTest {
	private MainActivity main;
	private ColorSelectActivity picker;

	@Before
	public void setUp() throws Exception {
		TestApp.prepare();
		main = TestApp.startMain().get();
	}

	private void openPicker() throws Exception {
		main.findViewById(R.id.currentColorButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ColorSelectActivity.class.getName(), intent.getComponent().getClassName());
		picker = Robolectric.buildActivity(ColorSelectActivity.class, intent).setup().get();
		settle();
	}

	private void returnResult() throws Exception {
		assertTrue(picker.isFinishing());
		shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle();
	}

	private static void touch(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Each touch is a down and an up at one point, 20 ms apart.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void slide(int id, float fraction) {
		View bar = picker.findViewById(id);
		// Taps land inside the padded track at x = paddingLeft + fraction × usable width, at half
		// height. A fraction of 1 hits the right end and 0.5 hits the midpoint.
		float available = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		touch(bar, bar.getPaddingLeft() + available * fraction, bar.getHeight() / 2f);
	}

	/** Touches the ring at 3 o'clock, which is hue 90. */
	private void touchRingAtHue90() {
		GradientSeekRing ring = (GradientSeekRing) picker.findViewById(R.id.gradientSeekRing);
		// r is half the padded width, so x = paddingLeft + 1.85 r is 0.85 r right of the centre at
		// centre height. The assertion requires the ring to read that point as hue 90 within 0.5.
		float r = (ring.getWidth() - ring.getPaddingLeft() - ring.getPaddingRight()) / 2f;
		touch(ring, ring.getPaddingLeft() + r * 1.85f, ring.getPaddingTop() + r);
		assertEquals(90f, ring.getProgress(), 0.5f);
	}

	private int newColor() {
		return ((ColorMaskView) picker.findViewById(R.id.newColorView)).getColor();
	}

	@Test
	public void barsAndRingMakeTheColourThatDoneApplies() throws Exception {
		openPicker();
		int old = newColor();
		// A fresh canvas draws with 0xFF333333, which the new-colour swatch shows when the picker
		// opens.
		assertEquals(0xFF333333, old);
		touchRingAtHue90();
		slide(R.id.saturationSeekBar, 1f);
		slide(R.id.brightnessSeekBar, 1f);
		slide(R.id.opacitySeekBar, 0.5f);
		int expected = Color.HSVToColor(new float[] { 90, 1, 1 });
		// Only RGB is compared because opacity sets the alpha separately. An opacity of 0.5 gives
		// alpha 127, which is 0.5 × 255 = 127.5 with the fraction dropped.
		assertEquals(expected & 0xFFFFFF, newColor() & 0xFFFFFF);
		assertEquals(127, newColor() >>> 24);

		// Tapping the old-colour swatch restores the opening colour and resets opacity to 1.
		picker.findViewById(R.id.oldColorView).performClick();
		assertEquals(old, newColor());
		assertEquals(1f, ((GradientSeekBar) picker.findViewById(R.id.opacitySeekBar)).getProgress(), 0f);

		touchRingAtHue90();
		slide(R.id.saturationSeekBar, 1f);
		slide(R.id.brightnessSeekBar, 1f);
		slide(R.id.opacitySeekBar, 0.5f);
		// The top-bar text button finishes the picker with the new colour. MainActivity stores it
		// as a fully opaque drawing colour plus a separate drawing alpha of about 0.5.
		picker.findViewById(R.id.topBarTextButton).performClick();
		returnResult();
		PaintView pv = paintView(main);
		assertEquals(expected, pv.getDrawingColor());
		assertEquals(0.5f, pv.getDrawingAlpha(), 0.01f);
		// MainActivity's current-colour button ends up with the same colour as the picker's
		// swatch, alpha included.
		assertEquals(newColor(), ((ColorMaskView) main.findViewById(R.id.currentColorButton)).getColor());
	}

	@Test
	public void backChangesNothing() throws Exception {
		openPicker();
		slide(R.id.brightnessSeekBar, 1f);
		// Back also finishes the picker, but its result must change nothing: the starting colour
		// and full alpha stay.
		picker.onBackPressed();
		returnResult();
		assertEquals(0xFF333333, paintView(main).getDrawingColor());
		assertEquals(1f, paintView(main).getDrawingAlpha(), 0f);
	}

	@Test
	public void eyedropperButtonStartsTheEyedropperOnTheCanvas() throws Exception {
		openPicker();
		// The top-bar image button finishes the picker, and once its result reaches MainActivity a
		// popup window is showing.
		picker.findViewById(R.id.topBarImageButton).performClick();
		returnResult();
		assertTrue(shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void ringKeepsItsSizeUnboundedAndAColourCircleRedrawsAfterReattaching() throws Exception {
		openPicker();
		GradientSeekRing ring = (GradientSeekRing) picker.findViewById(R.id.gradientSeekRing);
		// An UNSPECIFIED spec gives no size limit, yet the ring must still measure to the width it
		// was laid out with.
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		ring.measure(unspecified, unspecified);
		assertEquals(ring.getWidth(), ring.getMeasuredWidth());

		ColorMaskView circle = (ColorMaskView) picker.findViewById(R.id.newColorView);
		// The swatch is detached and re-added after setColorize, and its centre pixel must still
		// draw non-transparent afterwards.
		circle.setColorize(90, 1, 1, 1);
		ViewGroup row = (ViewGroup) circle.getParent();
		int index = row.indexOfChild(circle);
		row.removeView(circle);
		row.addView(circle, index);
		settle();
		Bitmap drawn = Bitmap.createBitmap(circle.getWidth(), circle.getHeight(), Bitmap.Config.ARGB_8888);
		circle.draw(new Canvas(drawn));
		assertTrue(Color.alpha(drawn.getPixel(circle.getWidth() / 2, circle.getHeight() / 2)) > 0);
	}

	@Test
	public void photoBrushOpensInColorizeMode() throws Exception {
		PaintView pv = paintView(main);
		// A type-1 brush needs a background, so a blank bitmap the size of the view is set before
		// brush 36 is chosen.
		pv.setDrawingBackgroundBitmap(Bitmap.createBitmap(pv.getWidth(), pv.getHeight(), Bitmap.Config.ARGB_8888));
		pv.setBrush(Brushes.get(main)[36]);
		openPicker();
		CheckBox original = (CheckBox) picker.findViewById(R.id.originalColorCheckbox);
		assertEquals(View.VISIBLE, original.getVisibility());
		// In colorize mode the picker shows the original-colour checkbox, already checked, and
		// hides the opacity row. Pressing Done while it is checked clears the view's colorize.
		assertEquals(View.GONE, picker.findViewById(R.id.opacitySeekLayout).getVisibility());
		assertTrue(original.isChecked());
		picker.findViewById(R.id.topBarTextButton).performClick();
		returnResult();
		assertNull(pv.getColorize());

		openPicker();
		touchRingAtHue90();
		// Touching the ring unchecks the original-colour box.
		assertFalse(((CheckBox) picker.findViewById(R.id.originalColorCheckbox)).isChecked());
		slide(R.id.saturationSeekBar, 1f);
		picker.findViewById(R.id.topBarTextButton).performClick();
		returnResult();
		Colorize colorize = pv.getColorize();
		assertEquals(90f, colorize.getHue(), 0.5f);
		assertEquals(1f, colorize.getSaturation(), 0f);
		// Brightness is never touched, so the value comes from the starting colour: 0x33 / 0xFF =
		// 51 / 255 = 0.2.
		assertEquals(0.2f, colorize.getValue(), 0.01f);
	}
}
