/*
 * Restyles the URL spans already in a text. Each span is removed and replaced over the same range
 * by an UnderlineSpan that keeps its URL but draws with a fixed colour and with underlining
 * switched on or off. The four public methods only choose the underline flag and cast their
 * argument to Spannable, so the argument must already be a Spannable or the cast throws
 * ClassCastException. The text is changed in place and returned.
 */
package de.velbefen.android.generic.ui;

import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class UnderlineSpan extends URLSpan {

	private final int color;
	private final boolean underline;

	private UnderlineSpan(final String url, final int aColor, final boolean anUnderline) {
		super(url);
		this.color = aColor;
		this.underline = anUnderline;
	}

	@Override
	public void updateDrawState(final TextPaint ds) {
		// The superclass sets the link colour and turns underlining on, so the two settings below
		// must come after it to take effect.
		super.updateDrawState(ds);
		ds.setUnderlineText(this.underline);
		ds.setColor(this.color);
	}

	private static Spannable createLinks(final Spannable spanText, final int color, final boolean underline) {
		final URLSpan spans[] = spanText.getSpans(0, spanText.length(), URLSpan.class);
		for (URLSpan span : spans) {
			final int start = spanText.getSpanStart(span);
			final int end = spanText.getSpanEnd(span);
			spanText.removeSpan(span);
			// The new span reuses the old one's URL, so clicking still opens the same link.
			span = new UnderlineSpan(span.getURL(), color, underline);
			spanText.setSpan(span, start, end, 0);
		}
		return spanText;
	}


	public static Spannable removeUnderlines(final Spanned spannedText, final int color) {
		return UnderlineSpan.createLinks((Spannable) spannedText, color, false);
	}

	public static Spannable removeUnderlines(final CharSequence charSequence, final int color) {
		return UnderlineSpan.createLinks((Spannable) charSequence, color, false);
	}

	public static Spannable createUnderlines(final Spanned spannedText, final int color) {
		return UnderlineSpan.createLinks((Spannable) spannedText, color, true);
	}

	public static Spannable createUnderlines(final CharSequence charSequence, final int color) {
		return UnderlineSpan.createLinks((Spannable) charSequence, color, true);
	}

}
