/*
 * A CompoundButton that applies an XML-configured font, upper-casing and letter spacing to its
 * text, and can draw and animate an extra drawable near its right edge. Each constructor chains
 * into processCustomAttributes, which reads the attributes, sets the typeface, sets the text again
 * so the upper-casing override sees it, and then spaces the letters. A DrawableHolder keeps the
 * drawable plus an x/y offset. startAnimation animates that offset through the holder's setX/setY,
 * which invalidate the button so that onDraw repaints the drawable at the new position. A holder
 * with an AnimType must be set through setDrawableHolder before startAnimation is called.
 */
package de.velbefen.android.generic.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.ui.TypeFaceFactory;
import de.velbefen.android.generic.util.Log;

import java.util.Locale;

public class CustomTypeFaceCompoundBtn extends CompoundButton {
	private float			letterSpacing;
	private boolean			textAllCaps;

	/**
	 * A spacing of 0 means no spaces are inserted.
	 */
	public static final float NORMAL_LETTER_SPACING = 0;


	private DrawableHolder drawableHolder;


	public CustomTypeFaceCompoundBtn(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.processCustomAttributes(context, attrs);
	}

	public CustomTypeFaceCompoundBtn(final Context context) {
		this(context, null);
	}

	public CustomTypeFaceCompoundBtn(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void processCustomAttributes(final Context context, final AttributeSet attrs) {
		TypedArray a = null;

		try {
			a = context.obtainStyledAttributes(attrs, R.styleable.CustomTypeFaceTextView);
			this.letterSpacing = a.getFloat(R.styleable.CustomTypeFaceTextView_letterSpacing, NORMAL_LETTER_SPACING);
			final String customFont = a.getString(R.styleable.CustomTypeFaceTextView_customFont);
			this.textAllCaps = a.getBoolean(R.styleable.CustomTypeFaceTextView_textAllCapsLegacy, false);

			if (!TextUtils.isEmpty(customFont)) {
				this.setTypeface(TypeFaceFactory.getTypeFace(customFont));
			}

			// The superclass constructor set the text while textAllCaps was still false. Setting
			// it again sends it through the upper-casing override.
			this.setText(this.getText()); // text will be set a second time when setting the spans below, but have to trigger its initialization.

		} catch (final Exception e) {
			Log.error(e);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}

		// This check runs after the finally block. If reading the attributes failed early,
		// letterSpacing is still 0 and no spacing is applied.
		if (this.letterSpacing != NORMAL_LETTER_SPACING) {
			this.applyLetterSpacing(this.getText());
		}
	}

	/**
	 * Puts a space between each pair of characters and scales each inserted space horizontally by
	 * (letterSpacing + 1) / 10. Example: "AB" with letterSpacing 4 becomes "A B", with a 0.5 scale
	 * on index 1. Empty or one-character text gets no spans.
	 */
	private void applyLetterSpacing(final CharSequence text) {
		final StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			builder.append(text.charAt(i));
			if (i + 1 < text.length()) {
				builder.append(" ");
			}
		}
		final SpannableString finalText = new SpannableString(builder.toString());
		if (builder.toString().length() > 1) {
			// The inserted spaces sit at the odd indices 1, 3, 5, and so on.
			for (int i = 1; i < builder.toString().length(); i += 2) {
				finalText.setSpan(new ScaleXSpan((this.letterSpacing + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// This calls super directly and skips the upper-casing override. The text was already
		// upper-cased when it was set the second time.
		super.setText(finalText, TextView.BufferType.SPANNABLE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The holder is painted after super.onDraw, so it appears on top of the button's own
		// content.
		if (this.drawableHolder != null) {
			if (this.drawableHolder.isVisible()) {
				final int compoundPaddingTop = this.getCompoundPaddingTop();
				final int compoundPaddingBottom = this.getCompoundPaddingBottom();
				final int vspace = this.getBottom() - this.getTop() - compoundPaddingBottom - compoundPaddingTop;

				// Right-aligns the drawable inside the right padding and follows the scroll
				// offset.
				float xCoord = this.getScrollX() + this.getRight() - this.getLeft() - this.getPaddingRight() - this.drawableHolder.getWidth();
				// Centres the drawable vertically between the compound paddings. Example: a height
				// of 100 with paddings of 10 and 10 gives vspace 80, and a drawable of height 20
				// then gets y = 10 + 30 = 40.
				float yCoord = this.getScrollY() + compoundPaddingTop + (vspace - this.drawableHolder.getHeight()) / 2.0f;

				canvas.save();
				// The holder's animated x/y offset is added to the resting position.
				canvas.translate(this.drawableHolder.getX() + xCoord, this.drawableHolder.getY() + yCoord);
				this.drawableHolder.getDrawable().draw(canvas);
				canvas.restore();
			}
		}
	}

	/**
	 * triggers an animation of the available drawableHolder.
	 */
	public void startAnimation() {
		this.setEnabled(false);

		final int duration = 100;
		float iconPosX = 0f;
		float shakeStartX = 0f;
		float shakeEndX = 0f;
		String axisName = null;
		// A null holder or a null AnimType throws NullPointerException here.
		switch (this.drawableHolder.getAnimType()) {
			case NODDING:
				// Example: a drawable of height 22 nods from -10 to +10 on y. For SHAKING, a
				// drawable of width 23 moves ±10 on x.
				shakeStartX = iconPosX - this.drawableHolder.getHeight() / 2.2f;
				shakeEndX = iconPosX + this.drawableHolder.getHeight() / 2.2f;
				axisName = "y";
				break;
			case SHAKING:
				shakeStartX = iconPosX - this.drawableHolder.getWidth() / 2.3f;
				shakeEndX = iconPosX + this.drawableHolder.getWidth() / 2.3f;
				axisName = "x";
				break;
			default:
				break;
		}

		// The animator resolves the "x" or "y" property name to the holder's setX or setY, which
		// is why those setters are marked unused.
		ValueAnimator moveStartAnim = ObjectAnimator.ofFloat(this.drawableHolder, axisName, iconPosX, shakeStartX);
		moveStartAnim.setDuration(duration);
		moveStartAnim.setInterpolator(new AccelerateInterpolator());

		ValueAnimator shakeAnim = ObjectAnimator.ofFloat(this.drawableHolder, axisName, shakeStartX, shakeEndX);
		shakeAnim.setDuration(duration);
		// Two repeats in REVERSE mode give three 100 ms runs: start→end, end→start, start→end. The
		// motion finishes at shakeEndX, where moveBackAnim begins. The whole sequence lasts 500
		// ms.
		shakeAnim.setRepeatCount(2);
		shakeAnim.setRepeatMode(ValueAnimator.REVERSE);

		ValueAnimator moveBackAnim = ObjectAnimator.ofFloat(this.drawableHolder, axisName, shakeEndX, iconPosX);
		moveBackAnim.setDuration(duration);
		moveBackAnim.setInterpolator(new DecelerateInterpolator());

		AnimatorSet bouncer = new AnimatorSet();
		bouncer.play(moveStartAnim).before(shakeAnim);
		bouncer.play(shakeAnim).before(moveBackAnim);

		// The holder starts hidden (see its constructor) and is only shown here.
		this.drawableHolder.setVisible(true);
		bouncer.start();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// When textAllCaps is set, the text is upper-cased with German locale rules. The
		// conversion through toString drops any spans the text carried.
		super.setText(this.textAllCaps && text != null ? text.toString().toUpperCase(Locale.GERMANY) : text, type);
	}


	/**
	 * Unlike the XML path, this method does not check for an empty font name.
	 */
	public void setCustomFont(final String customFont) {
		this.setTypeface(TypeFaceFactory.getTypeFace(customFont));
	}

	public DrawableHolder getDrawableHolder() {
		return this.drawableHolder;
	}

	public void setDrawableHolder(DrawableHolder drawableHolder) {
		this.drawableHolder = drawableHolder;
	}


	/**
	 * Wraps the extra drawable with an animatable offset, colour and alpha. Each setter
	 * invalidates the parent view when its value changes, so the next onDraw shows the change.
	 */
	public static class DrawableHolder {
		private final View			parentView;

		private Drawable			drawable;

		private float				x = 0.0f;
		private float				y = 0.0f;
		private int					color;
		private float				alpha = 1.0f;

		public enum AnimType {
			NODDING,
			SHAKING
		}

		private AnimType animType;

		public DrawableHolder(View parentView, Drawable drawable) {
			this.parentView = parentView;
			// Bounds are set to the intrinsic size only here. A drawable passed in later through
			// setDrawable keeps whatever bounds it already has.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			this.drawable = drawable;
			this.setVisible(false);
		}

		public Drawable getDrawable() {
			return this.drawable;
		}

		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		@SuppressWarnings("unused")
		public void setX(float value) {
			final float oldValue = this.x;
			this.x = value;
			if (oldValue != value) {
				this.parentView.invalidate();
			}
		}

		public float getX() {
			return this.x;
		}

		@SuppressWarnings("unused")
		public void setY(float value) {
			final float oldValue = this.y;
			this.y = value;
			if (oldValue != value) {
				this.parentView.invalidate();
			}
		}

		public float getY() {
			return this.y;
		}

		public int getColor() {
			return this.color;
		}

		@SuppressWarnings("unused")
		public void setColor(int value) {
			final int oldValue = this.color;
			this.color = value;

			// The tint is reapplied on every call, but a redraw is only requested when the value
			// changes.
			this.drawable.setColorFilter(value, PorterDuff.Mode.SRC_ATOP);

			if (oldValue != value) {
				this.parentView.invalidate();
			}
		}

		@SuppressWarnings("unused")
		public void setAlpha(float alpha) {
			final float oldValue = this.alpha;
			this.alpha = alpha;
			// Maps alpha from 0..1 to 0..255 with rounding. For example, 0.5 becomes 128.
			this.drawable.setAlpha((int) (255f * alpha + 0.5f));
			if (oldValue != alpha) {
				this.parentView.invalidate();
			}
		}

		public float getWidth() {
			return this.drawable.getIntrinsicWidth();
		}

		public float getHeight() {
			return this.drawable.getIntrinsicHeight();
		}

		public void setVisible(boolean visible) {
			// The parent is invalidated on every call, even when visibility does not change.
			this.drawable.setVisible(visible, false);
			this.parentView.invalidate();
		}

		public boolean isVisible() {
			return this.drawable.isVisible();
		}

		public void setAnimType(AnimType value) {
			this.animType = value;
		}

		public AnimType getAnimType() {
			return this.animType;
		}
	}
}
