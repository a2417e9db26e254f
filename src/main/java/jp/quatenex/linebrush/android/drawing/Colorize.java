/*
 * Holds a target hue, saturation, value factor and blend proportion, all set through set. convert
 * applies them to one ARGB colour through HSV and keeps the colour's alpha. The Parcelable methods
 * write the four floats in the same order that createFromParcel reads them back into set. convert
 * writes into one shared scratch array held by the instance.
 */
package jp.quatenex.linebrush.android.drawing;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Recolours a pixel with one hue and saturation, keeping its brightness scaled by value. The
 * proportion blends the result with the original colour; 1 replaces it.
 */
public class Colorize implements Parcelable {
	private float mHue;
	private float mSaturation;
	private float mValue;
	private float mProportion;
	/**
	 * Scratch buffer for colorToHSV, reused by every convert call instead of allocating a new
	 * array each time.
	 */
	private final float[] mHSV = new float[3];

	public Colorize() {
	}

	/**
	 * A proportion of 1 makes convert return the recoloured colour unblended.
	 */
	public void set(float h, float s, float v) {
		set(h, s, v, 1f);
	}

	public void set(float h, float s, float v, float p) {
		mHue = h;
		mSaturation = s;
		mValue = v;
		mProportion = p;
	}

	public float getHue() {
		return mHue;
	}

	public float getSaturation() {
		return mSaturation;
	}

	public float getValue() {
		return mValue;
	}

	public int convert(int color) {
		final float[] hsv = mHSV;
		Color.colorToHSV(color, hsv);
		hsv[0] = mHue;
		hsv[1] = mSaturation;
		// Scales the brightness rather than replacing it: a value of 0.5 turns a pixel of
		// brightness 0.8 into 0.4.
		hsv[2] *= mValue;
		final int c = Color.HSVToColor(Color.alpha(color), hsv);
		// Below 1, each channel is blended on its own. With p 0.25, original red 200 and
		// recoloured red 100 give (int)(200 - 100 * 0.25) = 175; the cast truncates toward zero.
		if (mProportion >= 1) return c;
		final float p = mProportion;
		return Color.argb(Color.alpha(color),
				(int) (Color.red(color) + (Color.red(c) - Color.red(color)) * p),
				(int) (Color.green(color) + (Color.green(c) - Color.green(color)) * p),
				(int) (Color.blue(color) + (Color.blue(c) - Color.blue(color)) * p));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(mHue);
		out.writeFloat(mSaturation);
		out.writeFloat(mValue);
		out.writeFloat(mProportion);
	}

	public static final Parcelable.Creator<Colorize> CREATOR = new Parcelable.Creator<Colorize>() {
		@Override
		public Colorize createFromParcel(Parcel in) {
			final Colorize c = new Colorize();
			c.set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
			return c;
		}

		@Override
		public Colorize[] newArray(int size) {
			return new Colorize[size];
		}
	};
}
