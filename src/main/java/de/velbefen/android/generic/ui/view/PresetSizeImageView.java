package de.velbefen.android.generic.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose size can be fixed before its bitmap arrives, so the layout does not jump when
 * an image is loaded asynchronously.
 */
public class PresetSizeImageView extends ImageView {

	private int presetWidth;
	private int presetHeight;

	public PresetSizeImageView(Context context) {
		super(context);
	}

	public PresetSizeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PresetSizeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Fixes the measured size in px; 0 for either value restores normal measuring.
	 */
	public void presetDimensions(float width, float height) {
		presetWidth = (int) width;
		presetHeight = (int) height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (presetWidth > 0 && presetHeight > 0) {
			setMeasuredDimension(presetWidth, presetHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
