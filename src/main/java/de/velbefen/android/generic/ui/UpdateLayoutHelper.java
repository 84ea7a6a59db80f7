/*
 * Reads four optional dimension resource ids (left and right padding, left and right margin) from
 * the view's XML attributes in init(), and applies them in update(). init must run first, because
 * an id of 0 means "not set". With every id at 0, update leaves padding and margins as they are.
 * Padding goes through setPadding. Margins are written straight into the view's existing
 * MarginLayoutParams.
 */
package de.velbefen.android.generic.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.util.Log;

/**
 * the UpdateLayoutHelper is used for views to be able to specify margins and paddings via xml
 * resource ids, which are applied when update() is called.
 */
public class UpdateLayoutHelper {

	private final View view;

	private int paddingLeftResId;
	private int paddingRightResId;
	private int marginLeftResId;
	private int marginRightResId;

	public UpdateLayoutHelper(final View view) {
		this.view = view;
	}

	public void init(final Context context, final AttributeSet attrs) {
		// Any exception while reading is logged and swallowed. The ids read so far are kept, and
		// the rest stay at their previous values (0 on a fresh helper).
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, R.styleable.UpdateLayouts);
			this.paddingLeftResId = a.getResourceId(R.styleable.UpdateLayouts_paddingLeftResId, 0);
			this.paddingRightResId	= a.getResourceId(R.styleable.UpdateLayouts_paddingRightResId, 0);
			this.marginLeftResId = a.getResourceId(R.styleable.UpdateLayouts_marginLeftResId, 0);
			this.marginRightResId = a.getResourceId(R.styleable.UpdateLayouts_marginRightResId, 0);

			Log.debug("xxxxxxxxxxxxxxxx class: " + this.view.getClass().getName() + ", pl:" + this.paddingLeftResId + ",pr:" + this.paddingRightResId + ", ml: " + this.marginLeftResId + ", mr: " + this.marginRightResId);
		} catch (final Exception e) {
			Log.error(e);
		} finally {
			// The TypedArray is recycled in finally, so it is released on both the normal and the
			// failing path.
			if (a != null) {
				a.recycle();
			}
		}
	}

	public void update() {
		//Padding
		final int left = (this.paddingLeftResId == 0) ? this.view.getPaddingLeft() : this.view.getResources().getDimensionPixelOffset(this.paddingLeftResId);
		final int right = (this.paddingRightResId == 0) ? this.view.getPaddingRight() : this.view.getResources().getDimensionPixelOffset(this.paddingRightResId);
		// Only left and right are taken from resources. Top and bottom are read back from the view
		// so they stay unchanged.
		this.view.setPadding(left, this.view.getPaddingTop(), right, this.view.getPaddingBottom());

		//Margin
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.view.getLayoutParams();
		if (lp != null) {
			if (this.marginLeftResId != 0) {
				lp.leftMargin = this.view.getResources().getDimensionPixelOffset(this.marginLeftResId);
			}
			if (this.marginRightResId != 0) {
				lp.rightMargin = this.view.getResources().getDimensionPixelOffset(this.marginRightResId);
			}
		}
	}


}
