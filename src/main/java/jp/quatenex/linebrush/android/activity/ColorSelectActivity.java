/*
 * Lets the user pick a color in HSV with a hue ring and saturation, brightness and opacity bars,
 * starting from a color passed in the launching intent and returning the choice as a result. The
 * intent gives an RGB value, an opacity and, in colorize mode, an optional Colorize; a null
 * Colorize means the original colors are kept, which a checked checkbox shows. Each bar's listener
 * repaints the gradients of the other bars from the current hue, saturation and brightness. Only
 * user moves refresh the new-color swatch and select the done button to mark a change. Tapping the
 * old swatch restores every starting value, and the top bar returns the color, asks for the
 * eyedropper, or leaves.
 */
package jp.quatenex.linebrush.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import jp.quatenex.linebrush.android.R;
import jp.quatenex.linebrush.android.drawing.Colorize;
import jp.quatenex.linebrush.android.util.Statistics;
import jp.quatenex.linebrush.android.widget.ColorMaskView;
import jp.quatenex.linebrush.android.widget.GradientSeekBar;
import jp.quatenex.linebrush.android.widget.GradientSeekRing;

public class ColorSelectActivity extends Activity implements OnClickListener {
	// Intent String Constants
	public static final String IS_COLORIZE = "isColorize";
	/**
	 * The same keys name both the extras read in onCreate and the extras put into the result in
	 * onClick.
	 */
	public static final String COLOR_RGB = "rgb";
	public static final String COLOR_COLORIZE = "colorize";
	public static final String COLOR_OPACITY = "opacity";
	public static final String USE_SPUIT = "useSpuit";
	
	
	
	// HSV Color Gradient
	private static final int[] COLOR_GRADIENT =
		{Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA};
	
	/**
	 * Starting opacity in 0..1, 1 when the extra is absent; it is restored when the old swatch is
	 * tapped.
	 */
	private float mOldOpacity;
	private boolean mIsColorize;
	private Colorize mOldColorize; // may be null for RGB colors
	/**
	 * Scratch HSV array reused by every gradient and color computation; each use writes all three
	 * entries before converting, so no value carries over between calls.
	 */
	private float[] mTempHSVColor = new float[3];
	
	private Button mDoneButton;
	/**
	 * HSV of the starting color, kept so that a tap on the old swatch can restore the controls.
	 */
	private float[] mOldColorHSV = new float[3];
	private ColorMaskView mOldColorView, mNewColorView;
	private GradientSeekRing mHueSeek;
	private GradientSeekBar mSaturationSeek, mBrightnessSeek, mOpacitySeek;
	private CheckBox mOriginalColorCheckbox;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_color_select);
		
		// When extras are missing, the color is black (0), the mode is RGB, there is no Colorize
		// and opacity is full.
		int oldColorRGB = getIntent().getIntExtra(COLOR_RGB, 0);
		mIsColorize = getIntent().getBooleanExtra(IS_COLORIZE, false);
		mOldColorize = getIntent().getParcelableExtra(COLOR_COLORIZE);
		mOldOpacity = getIntent().getFloatExtra(COLOR_OPACITY, 1f);
		
		// to colorize or not to colorize?
		findViewById(R.id.originalColorCheckboxLayout).setVisibility(mIsColorize ? View.VISIBLE : View.GONE);
		findViewById(R.id.originalColorCheckboxDivider).setVisibility(mIsColorize ? View.VISIBLE : View.GONE);
		mOriginalColorCheckbox = (CheckBox) findViewById(R.id.originalColorCheckbox);
		mOriginalColorCheckbox.setVisibility(mIsColorize ? View.VISIBLE : View.GONE);
		// Checked means keep the original colors, the same state a null Colorize stands for.
		mOriginalColorCheckbox.setChecked(mOldColorize == null);
		mOriginalColorCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateDoneButton();
			}
		});
		
		float[] oldHSV = mOldColorHSV;
		// In colorize mode a given Colorize supplies the HSV directly. Otherwise, including
		// colorize mode with a null Colorize, the HSV is derived from the RGB extra, and that
		// extra's alpha is ignored.
		if (mIsColorize && mOldColorize != null) {
			oldHSV[0] = mOldColorize.getHue();
			oldHSV[1] = mOldColorize.getSaturation();
			oldHSV[2] = mOldColorize.getValue();
		} else {
			Color.RGBToHSV(Color.red(oldColorRGB), Color.green(oldColorRGB), Color.blue(oldColorRGB), oldHSV);
		}
		
		mDoneButton = (Button) findViewById(R.id.topBarTextButton);
		
		// Both swatches show the starting color with the passed opacity as alpha, e.g. opacity 0.5
		// gives alpha 127.
		int oldColor = getColorWithAlpha(oldColorRGB, mOldOpacity); 		
		mOldColorView = (ColorMaskView) findViewById(R.id.oldColorView);
		mOldColorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Statistics.sendEvent(ColorSelectActivity.this, "tool bar", "Palette", "pre-color");
				float[] hsv = mOldColorHSV;
				mHueSeek.setProgress(hsv[0]);
				mSaturationSeek.setProgress(hsv[1]);
				mBrightnessSeek.setProgress(hsv[2]);
				mOpacitySeek.setProgress(mOldOpacity); // opacity
				
				// reset colorize checkbox, too; its listener marks a change, so this comes first
				mOriginalColorCheckbox.setChecked(mOldColorize == null);
				
				// Copies the old swatch's color, alpha included, rather than recomputing it from
				// the bars.
				mNewColorView.setColor(mOldColorView.getColor());
				// Deselecting last undoes the selection the checkbox listener just made, so the
				// done button reads as unchanged.
				mDoneButton.setSelected(false);
			}
		});
		mNewColorView = (ColorMaskView) findViewById(R.id.newColorView);
		
		mOldColorView.setColor(oldColor);
		mNewColorView.setColor(oldColor);
		
		
		mSaturationSeek = (GradientSeekBar) findViewById(R.id.saturationSeekBar);
		
		// Progress is set before the listener is attached, so this initial value runs none of the
		// gradient updates below.
		mSaturationSeek.setProgress(oldHSV[1]);
		mSaturationSeek.setOnSeekBarChangeListener(new GradientSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(GradientSeekBar seekBar) {
				// Starting to drag saturation, brightness or hue means a new color is being
				// chosen, so the keep-original checkbox is cleared.
				updateOriginalColorCheckbox();
			}
			@Override
			public void onProgressChanged(GradientSeekBar seekBar, float progress, boolean fromUser) {
				if (fromUser) {
					Statistics.sendEvent(ColorSelectActivity.this, "tool bar", "Palette", "saturation_android only");
				}
				// The brightness bar runs from black to full value at this saturation, so its
				// gradient depends on the new value.
				updateBrightnessGradient(progress);
				updateOpacityGradient();
				
				// Programmatic changes, such as restoring the old color, leave the new swatch and
				// the done button alone.
				if (fromUser) updateColorCircle();
			}
		});
		
		mBrightnessSeek = (GradientSeekBar) findViewById(R.id.brightnessSeekBar);
		mBrightnessSeek.setProgress(oldHSV[2]);
		mBrightnessSeek.setOnSeekBarChangeListener(new GradientSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(GradientSeekBar seekBar) {
				updateOriginalColorCheckbox();
			}
			@Override
			public void onProgressChanged(GradientSeekBar seekBar, float progress, boolean fromUser) {
				if (fromUser) {
					Statistics.sendEvent(ColorSelectActivity.this, "tool bar", "Palette", "brightness");
				}
				updateSaturationGradient(progress);
				updateOpacityGradient();
				
				if (fromUser) updateColorCircle();
			}
		});
		
		
		mOpacitySeek = (GradientSeekBar) findViewById(R.id.opacitySeekBar);
		// Opacity is hidden in colorize mode, but its value is still returned in the result.
		findViewById(R.id.opacitySeekLayout).setVisibility(mIsColorize ? View.GONE : View.VISIBLE);
		mOpacitySeek.setSecondaryShaderResource(R.drawable.color_detail_tile);
		mOpacitySeek.setProgress(mOldOpacity);
		mOpacitySeek.setOnSeekBarChangeListener(new GradientSeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(GradientSeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(GradientSeekBar seekBar, float progress, boolean fromUser) {
				if (fromUser) {
					Statistics.sendEvent(ColorSelectActivity.this, "tool bar", "Palette", "opacity_android only");
				}
				if (fromUser) updateColorCircle();
			}
		});
		
		mHueSeek = (GradientSeekRing) findViewById(R.id.gradientSeekRing);
		mHueSeek.setOnSeekRingChangeListener(new GradientSeekRing.OnSeekRingChangeListener() {
			@Override
			public void onStopTrackingTouch(GradientSeekRing seekRing) {
			}
			@Override
			public void onStartTrackingTouch(GradientSeekRing seekRing) {
				updateOriginalColorCheckbox();
			}
			@Override
			public void onProgressChanged(GradientSeekRing seekRing, float progress, boolean fromUser) {
				if (fromUser) {
					Statistics.sendEvent(ColorSelectActivity.this, "tool bar", "Palette", "color papette");
				}
				// A hue change alters the colors of all three bars, so each gradient is rebuilt
				// from the other bars' current progress.
				updateSaturationGradient(mBrightnessSeek.getProgress());
				updateBrightnessGradient(mSaturationSeek.getProgress());
				updateOpacityGradient();

				if (fromUser) updateColorCircle();
			}
		});
		// Hue is set only after every bar has been found and its listener attached, because the
		// hue listener reads the saturation and brightness bars and repaints all three gradients.
		mHueSeek.setProgress(oldHSV[0]);

		// register listeners
		findViewById(R.id.topBarBackButton).setOnClickListener(this);
		findViewById(R.id.topBarImageButton).setOnClickListener(this);
		findViewById(R.id.topBarTextButton).setOnClickListener(this);
	}
	 
	/**
	 * Runs from gray (saturation 0) to full saturation at the current hue and the given
	 * brightness.
	 */
	private void updateSaturationGradient(float brightness) {
		float[] hsv = mTempHSVColor;
		hsv[0] = mHueSeek.getProgress();
		hsv[2] = brightness;
		
		hsv[1] = 0;
		int startStop = Color.HSVToColor(hsv); 
		
		hsv[1] = 1;
		int endStop = Color.HSVToColor(hsv);
		
		mSaturationSeek.setGradientColors(startStop, endStop);
	}
	
	/**
	 * Runs from black (value 0) to full value at the current hue and the given saturation.
	 */
	private void updateBrightnessGradient(float saturation) {
		float[] hsv = mTempHSVColor;
		hsv[0] = mHueSeek.getProgress();
		hsv[1] = saturation;
		
		hsv[2] = 0;
		int startStop = Color.HSVToColor(hsv); 
		
		hsv[2] = 1;
		int endStop = Color.HSVToColor(hsv);
		
		mBrightnessSeek.setGradientColors(startStop, endStop);
	}

	/**
	 * Runs from the current color at alpha 0 to the same color fully opaque.
	 */
	private void updateOpacityGradient() {
		float[] hsv = mTempHSVColor;
		hsv[0] = mHueSeek.getProgress();
		hsv[1] = mSaturationSeek.getProgress();
		hsv[2] = mBrightnessSeek.getProgress();
		
		int startStop = Color.HSVToColor(0, hsv); 
		
		int endStop = Color.HSVToColor(255, hsv);
		
		mOpacitySeek.setGradientColors(startStop, endStop);
	}
	
	/**
	 * Returns the current hue, saturation and brightness as an opaque RGB color; opacity is
	 * applied separately.
	 */
	private int getCurrentColor() {
		float[] hsv = mTempHSVColor;
		hsv[0] = mHueSeek.getProgress();
		hsv[1] = mSaturationSeek.getProgress();
		hsv[2] = mBrightnessSeek.getProgress();
		return Color.HSVToColor(hsv);
	}
	
	private void updateColorCircle() {
		int color = getColorWithAlpha(getCurrentColor(), mOpacitySeek.getProgress());
		mNewColorView.setColor(color);
		
		updateDoneButton();
	}
	
	/**
	 * The done button's selected state is the only change marker: user edits set it, and restoring
	 * the old color clears it.
	 */
	private void updateDoneButton() {
		mDoneButton.setSelected(true);
	}
	
	private void updateOriginalColorCheckbox() {
		mOriginalColorCheckbox.setChecked(false);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topBarBackButton:
			finish();
			break;
		case R.id.topBarImageButton:
			Statistics.sendEvent(this, "tool bar", "Palette", "eyedroper");
			// Returns only the eyedropper flag, with no color.
			setResult(RESULT_OK, new Intent().putExtra(USE_SPUIT, true));
			finish();
			break;
		case R.id.topBarTextButton:
			Intent data = new Intent();
			// The RGB value is opaque; alpha travels separately as the opacity extra.
			data.putExtra(COLOR_RGB, getCurrentColor());
			if (mIsColorize) {
				// A checked checkbox returns a null Colorize, meaning keep the original colors, in
				// the same form a null Colorize arrived in.
				Colorize colorize = null;
				if (!mOriginalColorCheckbox.isChecked()) {
					colorize = new Colorize();
					colorize.set(mHueSeek.getProgress(), mSaturationSeek.getProgress(), mBrightnessSeek.getProgress());
				}
				data.putExtra(COLOR_COLORIZE, colorize);
			}
			data.putExtra(COLOR_OPACITY, mOpacitySeek.getProgress());
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}
	
	/**
	 * Scales opacity 0..1 to alpha 0..255 with truncation, e.g. 0.5 gives 127 and 1 gives 255; the
	 * input color's own alpha is dropped.
	 */
	private static final int getColorWithAlpha(int color, float a) {
		int alpha = (int)(0xff * a);
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}
}
