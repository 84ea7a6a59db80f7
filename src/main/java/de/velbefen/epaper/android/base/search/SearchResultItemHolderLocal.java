/*
 * Fills a row of an in-document search result with a localized page label and an alternating
 * background.
 */
package de.velbefen.epaper.android.base.search;

import android.annotation.SuppressLint;
import android.widget.TextView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.backend.model.SearchResult;

/**
 * Item view holder for every search result for local document search.
 *
 */
public class SearchResultItemHolderLocal extends SearchResultItemHolderAbstract {

	private TextView page;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getLayoutResId() {
		return R.layout.search_result_item_local;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void create() {
		page = (TextView) root.findViewById(R.id.page);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressLint("SetTextI18n")
	protected void bindLocally(final SearchResult searchResult, int position) {
		page.setText(context.getString(R.string.page) + ": " + searchResult.getPage());
		// Even positions get the transparent selector and odd ones the light grey one, which
		// stripes the rows; for example rows 0 and 2 are transparent and row 1 is grey. The
		// background is set on every bind because rows are reused.
		if (position % 2 == 0) root.setBackgroundResource(R.drawable.transparent_to_grey_selector);
		else root.setBackgroundResource(R.drawable.lightgrey_to_grey_selector);
	}
}
