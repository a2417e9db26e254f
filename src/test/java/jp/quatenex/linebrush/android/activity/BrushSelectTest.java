/*
 * Robolectric tests for choosing a brush. MainActivity's first brush slot starts
 * BrushSelectActivity; the test builds that activity from the same intent, clicks a grid item and
 * hands the picker's result back to MainActivity. page finds the pager page whose grid lists
 * brushes of a given type by reading the page's first item, and pick finds a brush id's position
 * within that grid. In these tests the array from Brushes.get is indexed by brush id, so
 * brushes[3] is the brush the picker returns for id 3.
 */
package jp.quatenex.linebrush.android.activity;

import static jp.quatenex.linebrush.android.TestApp.paintView;
import static jp.quatenex.linebrush.android.TestApp.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.TestApp;
import jp.quatenex.linebrush.android.drawing.Brush;
import jp.quatenex.linebrush.android.drawing.Brushes;

@RunWith(RobolectricTestRunner.class)
public class BrushSelectTest {
	private MainActivity main;
	private Brush[] brushes;

	@Before
	public void setUp() throws Exception {
		TestApp.prepare();
		main = TestApp.startMain().get();
		brushes = Brushes.get(main);
	}

	/** Opens the picker from the first slot, as MainActivity starts it. */
	private BrushSelectActivity openPicker() throws Exception {
		main.findViewById(R.id.firstBrushButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BrushSelectActivity.class.getName(), intent.getComponent().getClassName());
		// setup() takes the picker through create, start and resume with MainActivity's own
		// intent, so the picker sees whatever extras MainActivity put there.
		BrushSelectActivity picker = Robolectric.buildActivity(BrushSelectActivity.class, intent).setup().get();
		settle();
		return picker;
	}

	/** The page of the picker that lists brushes of the type. */
	private ViewGroup page(BrushSelectActivity picker, int type) {
		ViewPager pager = (ViewPager) picker.findViewById(R.id.pager);
		// Only pages the pager has created exist as children, so a type whose page has not been
		// created ends in the AssertionError.
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.brushGridView);
			// Adapter items are brush ids boxed as Integer. A page's type is read from its first
			// brush, which relies on each page holding a single type.
			if (brushes[(Integer) grid.getAdapter().getItem(0)].getBrushType() == type) {
				return (ViewGroup) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page of type " + type);
	}

	private void pick(BrushSelectActivity picker, int type, int brushId) throws Exception {
		GridView grid = (GridView) page(picker, type).findViewById(R.id.brushGridView);
		int position = 0;
		while ((Integer) grid.getAdapter().getItem(position) != brushId) position++;
		grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
		// A single item click must both finish the picker and set RESULT_OK.
		assertTrue(picker.isFinishing());
		assertEquals(MainActivity.RESULT_OK, shadowOf(picker).getResultCode());
		// receiveResult needs the intent MainActivity started; the picker was started with it.
		shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		settle();
	}

	@Test
	public void pickedBrushTakesTheSlotAndItsDefaultColourUntilTheUserChoseOne() throws Exception {
		BrushSelectActivity picker = openPicker();
		GridView grid = (GridView) page(picker, 0).findViewById(R.id.brushGridView);
		// On a fresh canvas the type-0 grid has position 0 checked, which matches the starting
		// brush.
		assertEquals(0, grid.getCheckedItemPosition());
		pick(picker, 0, 3);
		assertSame(brushes[3], paintView(main).getBrush());
		assertEquals(brushes[3].iconId, MainScreenTest.slotIcon(main, R.id.firstBrushButton));
		// While the user has not chosen a colour, the picked brush's defaultColor becomes the
		// drawing colour.
		assertEquals(brushes[3].defaultColor, paintView(main).getDrawingColor());

		main.findViewById(R.id.currentColorButton).performClick();
		// Once the user has picked green at full opacity in the colour picker, a later brush
		// change keeps green instead of brush 5's default.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), MainActivity.RESULT_OK,
				new Intent().putExtra("rgb", 0xFF00FF00).putExtra("opacity", 1f));
		pick(openPicker(), 0, 5);
		assertSame(brushes[5], paintView(main).getBrush());
		assertEquals(0xFF00FF00, paintView(main).getDrawingColor());
	}

	@Test
	public void photoBrushesNeedABackground() throws Exception {
		BrushSelectActivity picker = openPicker();
		ViewGroup photoPage = page(picker, 1);
		// With no background, the type-1 page shows a blocker view. A tap on the page must neither
		// pick a brush nor finish the picker.
		View blocker = photoPage.findViewById(R.id.disableBlocker);
		assertEquals(View.VISIBLE, blocker.getVisibility());
		long t = SystemClock.uptimeMillis();
		photoPage.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		photoPage.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 20, 20, 0));
		assertFalse(picker.isFinishing());

		// A blank bitmap the size of the view counts as a background, and setting it makes the
		// next picker hide the blocker.
		Bitmap bg = Bitmap.createBitmap(paintView(main).getWidth(), paintView(main).getHeight(), Bitmap.Config.ARGB_8888);
		paintView(main).setDrawingBackgroundBitmap(bg);
		picker = openPicker();
		assertEquals(View.GONE, page(picker, 1).findViewById(R.id.disableBlocker).getVisibility());
		pick(picker, 1, 36);
		assertSame(brushes[36], paintView(main).getBrush());

		main.findViewById(R.id.currentColorButton).performClick();
		// With a type-1 brush selected, the colour button starts the colour picker with isColorize
		// true.
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("isColorize", false));
	}
}
