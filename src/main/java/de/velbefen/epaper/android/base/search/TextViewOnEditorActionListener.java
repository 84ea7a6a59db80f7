/*
 * Reacts to the keyboard's search action by checking the typed query against a minimum length
 * taken from resources, and passes queries that are long enough to the subclass's onSuccess.
 */
package de.velbefen.epaper.android.base.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;

public abstract class TextViewOnEditorActionListener implements TextView.OnEditorActionListener {

	private Context context;

	public TextViewOnEditorActionListener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			final String query = v.getText().toString();
			int charMin = AppContext.context().getResources().getInteger(R.integer.search_min_characters);

			// Queries that are too short get a toast naming the minimum; for example, with a
			// minimum of 3, "ab" is rejected and "abc" is accepted.
			if (TextUtils.isEmpty(query) || query.length() < charMin) {
				Toast.makeText(context, String.format(AppContext.context().getString(R.string.search_query_too_short), charMin), Toast.LENGTH_LONG).show();
				return false;
			}

			onSuccess(query);
		}
		// False is returned in every case, so the editor action is never reported as consumed.
		return false;
	}

	public abstract void onSuccess(String query);
}
