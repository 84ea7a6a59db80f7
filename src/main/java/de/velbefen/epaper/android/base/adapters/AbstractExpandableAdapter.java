/*
 * Backs an expandable list with a map from group title to a list of child items, and the groups
 * are the map entries in the map's iteration order. Group and child lookups walk the entry set on
 * every call. A null map shows as zero groups.
 */
package de.velbefen.epaper.android.base.adapters;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import java.util.List;
import java.util.Map;

public abstract class AbstractExpandableAdapter<ITEM> extends BaseExpandableListAdapter {

	protected final Context context;
	/**
	 * Group positions are only stable if the map iterates in a fixed order.
	 */
	protected Map<String, List<ITEM>> data;

	public AbstractExpandableAdapter(final Context context) {
		this.context = context;
	}

	public void setData(final Map<String, List<ITEM>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		// The group value is the child list. A position with no group gives null, while a child
		// position past the end of the list throws from List.get.
		final List<ITEM> childData = (List<ITEM>) getGroup(groupPosition);
		return childData != null ?  childData.get(childPosition) : null;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// Every child id is 0, and so is every group id below.
		return 0;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		final List<ITEM> childData = (List<ITEM>) getGroup(groupPosition);
		return childData != null ?  childData.size() : 0;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		if (data == null) {
			return null;
		}
		final Map.Entry<String, List<ITEM>> groupEntry = getGroupEntry(groupPosition);

		return groupEntry != null ? groupEntry.getValue() : null;
	}

	/**
	 * Walks the entries in order up to groupPosition, and positions outside the map give null.
	 * Unlike getGroup it does not check data for null, so data must be set before it is called
	 * directly.
	 */
	public Map.Entry<String,List<ITEM>> getGroupEntry(final int groupPosition) {
		int index = 0;
		Map.Entry<String,List<ITEM>> groupData = null;

		for (Map.Entry<String,List<ITEM>> entry : data.entrySet()) {
			if (index == groupPosition) {
				groupData = entry;
				break;
			}
			index++;
		}
		return groupData;
	}

	@Override
	public int getGroupCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		// Every group and child id is 0, so none is stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}

}
