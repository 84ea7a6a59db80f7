package de.velbefen.epaper.android.base.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.backend.model.SearchResult;

/**
 * Item view holder for every search result in results list.
 *
 */
public abstract class SearchResultItemHolderAbstract {

	protected Context context;
	protected ViewGroup root;
	protected TextView description;
	protected TextView articleTitle;

	/**
	 * Returns layout for item view holder.
	 *
	 * @return layout of item.
	 */
	protected abstract int getLayoutResId();

	/**
	 * Initializes item view holder.
	 */
	protected abstract void create();

	/**
	 * Bind view in holder with given object
	 *
	 * @param searchResult result to bind with this view holder.
	 * @param position position of given search result in adapter.
	 */
	protected abstract void bindLocally(final SearchResult searchResult, int position);

	/**
	 * Inflates the item view, initializes the view holder and puts it into the view tag.
	 *
	 * @param context android context.
	 * @return result view
	 */
	public View create(final Context context) {
		this.context = context;

		// With a null parent, layout attributes on the root element of the item layout are not
		// applied.
		root = (ViewGroup) LayoutInflater.from(context).inflate(getLayoutResId(), null);
		articleTitle = (TextView) root.findViewById(R.id.article_title);
		description = (TextView) root.findViewById(R.id.description);
		// Storing the holder in the tag lets the adapter get it back when a view is recycled.
		root.setTag(this);
		// The subclass hook runs after root and the shared views are set, so it can look up its
		// own views in root.
		create();
		return root;
	}

	/**
	 * Binds given object with view holder.
	 *
	 * @param searchResult result to bind with this view holder.
	 * @param position position of given search result in adapter.
	 */
	public void bind(final SearchResult searchResult, int position) {
		// The title view is optional in item layouts. The description view must exist, or bind
		// throws.
		if (articleTitle != null) articleTitle.setText(searchResult.getTitle());
		description.setText(searchResult.getDescription());

		bindLocally(searchResult, position);
	}

}
