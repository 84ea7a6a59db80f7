/*
 * Supplies search results to the list or grid, creates a row holder that matches the caller for
 * new rows, and rebinds recycled rows.
 */
package de.velbefen.epaper.android.base.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.android.generic.adapters.AbstractAdapter;
import de.velbefen.epaper.android.base.backend.model.SearchResult;

public class SearchResultsAdapter extends AbstractAdapter<SearchResult> {

	private final SearchResultsActivity.Caller caller;

	public SearchResultsAdapter(final Context context, final SearchResultsActivity.Caller caller) {
		super(context);
		this.caller = caller;
	}

	@Override
	protected long extendedGetItemId(int position) {
		// Item ids are the search results' own ids and not their positions.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		SearchResultItemHolderAbstract holder;
		if (v == null) {
			// LOCAL gets the holder with the page label and striped rows. NEWS and any other
			// caller get the global holder with document title and thumbnail.
			switch (caller) {
				case LOCAL:
					holder = new SearchResultItemHolderLocal();
					break;
				case NEWS:
					holder = new SearchResultItemHolderGlobal();
					break;
				default:
					holder = new SearchResultItemHolderGlobal();
			}
			v = holder.create(context);
		} else {
			// A recycled view carries its holder in its tag, which the holder's create sets.
			// Because caller is final, the holder type always matches.
			holder = (SearchResultItemHolderAbstract) v.getTag();
		}
		holder.bind(items.get(position), position);
		return v;
	}
}
