/*
 * Debounces long clicks: onLongClick calls safeOnLongClicked only when more than 500 ms have
 * passed since the last forwarded long click, and otherwise returns false.
 */
package de.velbefen.android.generic.ui.listeners;

import android.view.View;

public abstract class AbstractSafeOnLongClickListener implements View.OnLongClickListener {
	/**
	 * The field is static, so one timestamp is shared by every subclass instance. A long click on
	 * one view blocks a long click on any other for 500 ms.
	 */
	private static long lastTimeOnLongClickTs;

	public abstract boolean safeOnLongClicked(View v);

	@Override
	public final boolean onLongClick(final View v) {
		boolean result = false;
		// Example: if the last forwarded click was at 1000 ms, a click at 1500 fails the strict
		// test (1500 < 1500) and is ignored, while one at 1501 passes.
		if (AbstractSafeOnLongClickListener.lastTimeOnLongClickTs + 500L < System.currentTimeMillis()) {
			AbstractSafeOnLongClickListener.lastTimeOnLongClickTs = System.currentTimeMillis();
			result = this.safeOnLongClicked(v);
		}
		return result;
	}
}
