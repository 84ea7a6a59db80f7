package de.velbefen.android.generic.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of T. Subclasses implement getView and extendedGetItemId.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {

	protected Context context;
	/**
	 * May be null until items are set.
	 */
	protected List<T> items;

	public AbstractAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return extendedGetItemId(position);
	}

	protected abstract long extendedGetItemId(int position);

	public List<T> getItems() {
		return items;
	}

	/**
	 * Replaces the items (the list itself is kept, not copied) and refreshes the views.
	 */
	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public void clearItems() {
		setItems(null);
	}
}
