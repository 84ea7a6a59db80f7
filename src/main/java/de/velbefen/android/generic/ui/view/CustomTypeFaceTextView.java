/*
 * Reads the custom attributes once, during construction. It sets the font through TypeFaceFactory
 * and then sets the current text again so the setText override reshapes it. From then on, every
 * setText uppercases first and then spaces out the letters. onDraw draws the normal text and, when
 * any static debug switch is on, paints size, font and padding info over it. The switches are
 * static and read on each draw, so a change shows on every instance at its next redraw.
 */
package de.velbefen.android.generic.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import de.velbefen.android.generic.R;
import de.velbefen.android.generic.ui.TypeFaceFactory;
import de.velbefen.android.generic.util.Log;

import java.util.Locale;

/**
 * TextView that takes a custom font, legacy all-caps and letter spacing from XML, like
 * {@link CustomTypeFaceCompoundBtn}. The static DEBUG_ switches (set from the layout options debug
 * dialog) draw font and spacing info over every instance.
 */
public class CustomTypeFaceTextView extends TextView {

	/**
	 * Shared by all instances and not synchronized. A change takes effect only when a view
	 * redraws.
	 */
	public static boolean DEBUG_SHOW_FONT_INFO;
	public static boolean DEBUG_SHOW_FONT_INFO_TYPE_FACE;
	public static boolean DEBUG_SHOW_SPACE_INFO;

	/**
	 * These stay at their Java defaults while the TextView constructor runs its own setText, and
	 * are filled in later by processCustomAttributes.
	 */
	private float letterSpacing;
	private boolean textAllCaps;
	private String customFont;
	/**
	 * Created on the first debug draw and reused afterwards. Its text size is fixed from the
	 * density at that moment.
	 */
	private Paint debugPaint;

	public CustomTypeFaceTextView(Context context) {
		this(context, null);
	}

	public CustomTypeFaceTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CustomTypeFaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		processCustomAttributes(context, attrs);
	}

	private void processCustomAttributes(Context context, AttributeSet attrs) {
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, R.styleable.CustomTypeFaceTextView);
			// The default is NORMAL_LETTER_SPACING, which makes setText skip the spacing step.
			letterSpacing = a.getFloat(R.styleable.CustomTypeFaceTextView_letterSpacing, CustomTypeFaceCompoundBtn.NORMAL_LETTER_SPACING);
			customFont = a.getString(R.styleable.CustomTypeFaceTextView_customFont);
			textAllCaps = a.getBoolean(R.styleable.CustomTypeFaceTextView_textAllCapsLegacy, false);

			// When no font is given, the theme's typeface stays. If TypeFaceFactory returns null,
			// setTypeface receives null.
			if (!TextUtils.isEmpty(customFont)) {
				setTypeface(TypeFaceFactory.getTypeFace(customFont));
			}
			// set again so that it goes through the all-caps and letter spacing handling
			setText(getText());
		} catch (Exception e) {
			// Any failure is only logged, so the view keeps whatever was applied before the
			// exception.
			Log.error(e);
		} finally {
			if (a != null) {
				a.recycle();
			}
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (textAllCaps && text != null) {
			// toString drops any spans already on the text. The German locale sets the casing
			// rules, so for example "ß" becomes "SS".
			text = text.toString().toUpperCase(Locale.GERMANY);
		}
		// Text of 0 or 1 characters has no gaps to space, so it passes through unchanged.
		if (letterSpacing != CustomTypeFaceCompoundBtn.NORMAL_LETTER_SPACING && text != null && text.length() > 1) {
			// a narrowed space between each pair of characters
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				if (i > 0) {
					// "ABC" becomes "A B C" (length 5), with the inserted spaces at indexes 1 and
					// 3.
					builder.append(' ');
				}
				builder.append(text.charAt(i));
			}
			SpannableString spaced = new SpannableString(builder);
			for (int i = 1; i < builder.length(); i += 2) {
				// Only the inserted spaces are scaled, by (letterSpacing + 1) / 10; a
				// letterSpacing of 2 makes each gap 0.3 of a normal space.
				spaced.setSpan(new ScaleXSpan((letterSpacing + 1) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			text = spaced;
			// The buffer is forced to SPANNABLE so the ScaleXSpans stay attached.
			type = BufferType.SPANNABLE;
		}
		super.setText(text, type);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (DEBUG_SHOW_FONT_INFO || DEBUG_SHOW_FONT_INFO_TYPE_FACE || DEBUG_SHOW_SPACE_INFO) {
			// Divisions by density turn pixel values back into dp for the labels.
			float density = getResources().getDisplayMetrics().density;
			if (debugPaint == null) {
				debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				debugPaint.setColor(Color.RED);
				debugPaint.setTextSize(9 * density);
			}

			StringBuilder info = new StringBuilder();
			if (DEBUG_SHOW_FONT_INFO) {
				// A text size of 42px at density 3 is shown as "14dp".
				info.append(Math.round(getTextSize() / density)).append("dp ");
			}
			if (DEBUG_SHOW_FONT_INFO_TYPE_FACE) {
				info.append(customFont != null ? customFont : "default").append(' ');
			}
			if (DEBUG_SHOW_SPACE_INFO) {
				info.append("p:").append(Math.round(getPaddingLeft() / density))
						.append(',').append(Math.round(getPaddingTop() / density))
						.append(',').append(Math.round(getPaddingRight() / density))
						.append(',').append(Math.round(getPaddingBottom() / density));
				debugPaint.setStyle(Paint.Style.STROKE);
				// The outline is offset by the scroll position so it covers the visible bounds.
				// The -1 keeps the right and bottom edges inside the view.
				canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth() - 1, getScrollY() + getHeight() - 1, debugPaint);
				debugPaint.setStyle(Paint.Style.FILL);
			}
			// The baseline is placed one text size below the top, so the label sits in the
			// top-left corner of the visible area.
			canvas.drawText(info.toString(), getScrollX(), getScrollY() + debugPaint.getTextSize(), debugPaint);
		}
	}
}
