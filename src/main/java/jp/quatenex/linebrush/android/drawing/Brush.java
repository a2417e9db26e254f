/*
 * Reads one brush's settings once from a style resource. The constructor pulls each attribute from
 * R.styleable.Brush with a default for any absent one, packs the mask images that are set into a
 * compact array, and recycles the TypedArray. Every field except size is final. size changes later
 * only through setScaledSize, and the scaled-size helpers convert between it and the 0..1 range
 * using minSize and maxSize. getBrushType splits brushes into the two groups that
 * BrushSelectActivity pages by.
 */
package jp.quatenex.linebrush.android.drawing;

import android.content.Context;
import android.content.res.TypedArray;

import jp.quatenex.linebrush.android.R;

/**
 * One brush, read from a Brush_* style through R.styleable.Brush. The drawn size follows a scaled
 * size from 0 to 1 that maps linearly onto minSize..maxSize.
 */
public class Brush {
	/**
	 * The ten attribute slots that are checked for mask images, in order. A style may fill any
	 * subset of them.
	 */
	private static final int[] MASK_IMAGE_INDEXES = {
		R.styleable.Brush_maskImageArray0, R.styleable.Brush_maskImageArray1,
		R.styleable.Brush_maskImageArray2, R.styleable.Brush_maskImageArray3,
		R.styleable.Brush_maskImageArray4, R.styleable.Brush_maskImageArray5,
		R.styleable.Brush_maskImageArray6, R.styleable.Brush_maskImageArray7,
		R.styleable.Brush_maskImageArray8, R.styleable.Brush_maskImageArray9,
	};

	public final int nameId;
	public final int iconId;
	public final int defaultColor;
	/**
	 * Holds only the nonzero mask resource ids, in slot order and without gaps, so its length runs
	 * from 0 to 10.
	 */
	public final int[] maskImageIdArray;

	/**
	 * The current size, the only setting that changes after construction. It starts at the style's
	 * size, or 10 when the style sets none.
	 */
	public float size;
	public final float minSize;
	public final float maxSize;
	public final float spacing;
	public final float spread;
	public final float colorPatchAlpha;
	/**
	 * Any nonzero value makes getBrushType report a photo brush.
	 */
	public final int coloringType;
	public final boolean isEraser;
	public final float textureDepth;

	public final float angle;
	public final float angleJitter;
	public final boolean useDeviceAngle;
	public final boolean useFlowingAngle;

	public final float jitterHue;
	public final float jitterSaturation;
	public final float jitterBrightness;
	public final boolean useFirstJitter;

	public final boolean useSmudging;
	public final float smudgingPatchAlpha;

	public final float lineEndAlphaScale;
	public final int lineEndFadeLength;
	public final float lineEndSizeScale;
	public final float lineEndSpeedLength;
	public final int lineTaperFadeLength;
	public final int lineTaperStartLength;

	public final boolean traceMode;
	public final int autoStrokeCount;
	public final float autoStrokeDistribution;
	public final float autoStrokeJointPitch;
	public final int autoStrokeLength;
	public final float autoStrokeStraight;

	public Brush(Context context, int styleId) {
		final TypedArray a = context.obtainStyledAttributes(styleId, R.styleable.Brush);
		nameId = a.getResourceId(R.styleable.Brush_name, 0);
		iconId = a.getResourceId(R.styleable.Brush_icon, 0);
		defaultColor = a.getColor(R.styleable.Brush_defaultColor, 0);

		// Compacts the set slots. For example, with slots 0 and 3 set, masks becomes {id0, id3, 0,
		// ...} with count 2, and only those two ids are copied out.
		int count = 0;
		final int[] masks = new int[MASK_IMAGE_INDEXES.length];
		for (int index : MASK_IMAGE_INDEXES) {
			final int id = a.getResourceId(index, 0);
			if (id != 0) masks[count++] = id;
		}
		maskImageIdArray = new int[count];
		System.arraycopy(masks, 0, maskImageIdArray, 0, count);

		size = a.getFloat(R.styleable.Brush_size, 10);
		// minSize and maxSize default to the starting size. A style that sets neither therefore
		// gets a fixed range, and getScaledSize returns 0 for it.
		minSize = a.getFloat(R.styleable.Brush_minSize, size);
		maxSize = a.getFloat(R.styleable.Brush_maxSize, size);
		spacing = a.getFloat(R.styleable.Brush_spacing, 0.1f);
		spread = a.getFloat(R.styleable.Brush_spread, 0);
		colorPatchAlpha = a.getFloat(R.styleable.Brush_colorPatchAlpha, 1);
		coloringType = a.getInt(R.styleable.Brush_coloringType, 0);
		isEraser = a.getBoolean(R.styleable.Brush_isEraser, false);
		textureDepth = a.getFloat(R.styleable.Brush_textureDepth, 0);

		angle = a.getFloat(R.styleable.Brush_angle, 0);
		angleJitter = a.getFloat(R.styleable.Brush_angleJitter, 0);
		useDeviceAngle = a.getBoolean(R.styleable.Brush_useDeviceAngle, false);
		useFlowingAngle = a.getBoolean(R.styleable.Brush_useFlowingAngle, false);

		jitterHue = a.getFloat(R.styleable.Brush_jitterHue, 0);
		jitterSaturation = a.getFloat(R.styleable.Brush_jitterSaturation, 0);
		jitterBrightness = a.getFloat(R.styleable.Brush_jitterBrightness, 0);
		useFirstJitter = a.getBoolean(R.styleable.Brush_useFirstJitter, false);

		useSmudging = a.getBoolean(R.styleable.Brush_useSmudging, false);
		smudgingPatchAlpha = a.getFloat(R.styleable.Brush_smudgingPatchAlpha, 0);

		lineEndAlphaScale = a.getFloat(R.styleable.Brush_lineEndAlphaScale, 1);
		lineEndFadeLength = a.getInt(R.styleable.Brush_lineEndFadeLength, 0);
		lineEndSizeScale = a.getFloat(R.styleable.Brush_lineEndSizeScale, 1);
		lineEndSpeedLength = a.getFloat(R.styleable.Brush_lineEndSpeedLength, 0);
		lineTaperFadeLength = a.getInt(R.styleable.Brush_lineTaperFadeLength, 0);
		lineTaperStartLength = a.getInt(R.styleable.Brush_lineTaperStartLength, 0);

		traceMode = a.getBoolean(R.styleable.Brush_traceMode, false);
		autoStrokeCount = a.getInt(R.styleable.Brush_autoStrokeCount, 0);
		autoStrokeDistribution = a.getFloat(R.styleable.Brush_autoStrokeDistribution, 0);
		autoStrokeJointPitch = a.getFloat(R.styleable.Brush_autoStrokeJointPitch, 0);
		autoStrokeLength = a.getInt(R.styleable.Brush_autoStrokeLength, 0);
		autoStrokeStraight = a.getFloat(R.styleable.Brush_autoStrokeStraight, 0);
		// Recycled after the last read; the TypedArray must not be touched afterwards.
		a.recycle();
	}

	/**
	 * 1 for a photo brush, which takes its colours from the background picture; 0 otherwise.
	 */
	public int getBrushType() {
		return coloringType != 0 ? 1 : 0;
	}

	public float getSizeFromScaledSize(float scaledSize) {
		// Maps the scaled size linearly: with minSize 2 and maxSize 42, scaledSize 0.5 gives 2 +
		// 40 * 0.5 = 22. Inputs outside 0..1 are not clamped.
		return minSize + (maxSize - minSize) * scaledSize;
	}

	public float getScaledSize() {
		// Inverts getSizeFromScaledSize: size 22 in the range 2..42 gives 20 / 40 = 0.5. When
		// maxSize is not above minSize, it returns 0 instead of dividing by zero or a negative
		// width.
		return maxSize > minSize ? (size - minSize) / (maxSize - minSize) : 0;
	}

	/**
	 * Returns whether the size changed, so that callers rebuild what depends on it only then.
	 */
	public boolean setScaledSize(float scaledSize) {
		final float newSize = getSizeFromScaledSize(scaledSize);
		// Uses an exact float comparison, so only an identical computed size counts as unchanged.
		if (newSize == size) return false;
		size = newSize;
		return true;
	}
}
