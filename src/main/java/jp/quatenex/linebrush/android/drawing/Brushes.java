/*
 * Holds one shared array of Brush objects built from the style list. The array position of each
 * brush is the brush id that other code passes around. get builds the array on first use and
 * returns that same array afterwards, while loadBrushList rebuilds it from scratch.
 */
package jp.quatenex.linebrush.android.drawing;

import android.content.Context;

import jp.quatenex.linebrush.android.R;

/**
 * The brush list, indexed by brush id: drawing brushes from 0, the two erasers at 9 and 10, and
 * the photo brushes last.
 */
public class Brushes {
	/**
	 * The order here fixes every brush id, so reordering or inserting entries changes which brush
	 * a stored id means.
	 */
	private static final int[] BRUSH_STYLES = {
		R.style.Brush_Pen, R.style.Brush_BallpointPen, R.style.Brush_InkPen, R.style.Brush_FeltPen,
		R.style.Brush_HardPencil, R.style.Brush_SoftPencil, R.style.Brush_Calligraphy,
		R.style.Brush_Bamboo1, R.style.Brush_Bamboo2, R.style.Brush_HardEraser, R.style.Brush_SoftEraser,
		R.style.Brush_AirBrush, R.style.Brush_Oil, R.style.Brush_WaterColor, R.style.Brush_OilPastel,
		R.style.Brush_Pastel, R.style.Brush_HardPastel, R.style.Brush_Creyon, R.style.Brush_Knife1,
		R.style.Brush_Knife2, R.style.Brush_CombKnife, R.style.Brush_ColorlessOil, R.style.Brush_Finger,
		R.style.Brush_InkSpot, R.style.Brush_Flowers, R.style.Brush_Fish, R.style.Brush_Sponge,
		R.style.Brush_ImageVanGogh, R.style.Brush_ImageRenoir, R.style.Brush_ImageSeurat,
		R.style.Brush_ImageWetCanvas, R.style.Brush_ImageWetSponge, R.style.Brush_ImageImpress,
		R.style.Brush_ImageOil, R.style.Brush_ImageWaterColor, R.style.Brush_ImageAcrylic,
		R.style.Brush_ImagePen, R.style.Brush_ImageFish, R.style.Brush_ImageFlowers,
		R.style.Brush_ImageHardPastel, R.style.Brush_ImageAirBrush, R.style.Brush_ImageOilPastel,
	};

	private static Brush[] sBrushes;

	public static void loadBrushList(Context context) {
		final Brush[] brushes = new Brush[BRUSH_STYLES.length];
		for (int i = 0; i < brushes.length; i++) {
			brushes[i] = new Brush(context, BRUSH_STYLES[i]);
		}
		// Assigned only after every Brush has been built, so this method never publishes a partly
		// filled array.
		sBrushes = brushes;
	}

	public static Brush[] get(Context context) {
		if (sBrushes == null) loadBrushList(context);
		return sBrushes;
	}
}
