package de.velbefen.epaper.android.base.ui.horizontalListView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.android.generic.adapters.AbstractAdapter;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.backend.model.Page;

/**
 * <p>
 * This is an ABC for any list which shall be displayed in the {@link HorizontalListView}.
 * </p>
 * <p/>
 * <p><b>Implementation of an adapter</b>
 * While the Android base SDK provides common adapter implementations for standard views,
 * this one provides a specialized adapter taking the interactive scrolling into consideration.
 * </p>
 * <p/>
 * <ul>
 * <li>Depending on the density of displayed items, it might be necessary to change the INIT_EDGE_NOT_VISIBLE value in
 * {@link HorizontalListView} which decides how much is loaded.</li>
 * </ul>
 */
public abstract class HorizontalListViewAdapter extends AbstractAdapter<Page> {

    /**
     * The ViewHolder tag that should be used in reusable item layouts.
     */
    public static final int TAG_VIEW_HOLDER = R.id.horizontal_list_view_adapter_tag_view_holder;

    /**
     * The tag that remembers the position of a list item view within the list.
     */
    public static final int TAG_POSITION = R.id.horizontal_list_view_adapter_tag_position;

    public HorizontalListViewAdapter(Context appContext) {
        super(appContext);
    }

    /**
     * Indicates that the view has entered the init area.
     *
     * @param v        The view that has entered the area.
     * @param position The position, which can be used to obtain the item data.
     */
    public void viewEnteringScreen(View v, int position) {
        // v must carry the PositionHolder set by HorizontalListView; without it this fails.
        PositionHolder holder = (PositionHolder) v.getTag(TAG_POSITION);

        // The flag makes enter and leave idempotent. The template methods run only on a real state
        // change, so repeated notifications from load do no repeated work.
        if (holder.isWithinInitArea) {
            // It is already within init area. Nothing to perform here.
            return;
        }

        holder.isWithinInitArea = true;

        templateViewEnteringScreen(v, position);
    }

    /**
     * Use this method to write initialization-specific tasks that shall be executed when the view enters the
     * init area, such as loading images.
     *
     * @param v        the view that entered the area.
     * @param position the position of the item.
     */
    public abstract void templateViewEnteringScreen(View v, int position);

    /**
     * Indicates that the view has left the init area and it might be a good
     * idea to unload the data.
     *
     * @param v        the view that left the area.
     * @param position the position of the item.
     */
    public void viewLeavingScreen(View v, int position) {
        PositionHolder holder = (PositionHolder) v.getTag(TAG_POSITION);

        // Same rule as viewEnteringScreen: only a change from inside to outside reaches the
        // template method.
        if (!holder.isWithinInitArea) {
            // It is already outside of init area. Nothing to perform here.
            return;
        }

        holder.isWithinInitArea = false;

        templateViewLeavingScreen(v, position);
    }

    /**
     * Use this method to write cleanup-specific tasks that shall be executed when the view leaves the
     * init area.
     *
     * @param v        the view that left the area.
     * @param position the position of the item.
     */
    public abstract void templateViewLeavingScreen(View v, int position);

    /**
     * Returns a view that stands in for an item outside the init area.
     *
     * @param position    the position of the item.
     * @param convertView the view to reuse, if any.
     * @param parent      the parent the view will be attached to.
     * @return the placeholder view.
     */
    public abstract View getPlaceholderView(int position, View convertView, ViewGroup parent);

    /**
     * Keeps track of the location of an item within the list.
     */
    public static class PositionHolder {
        /**
         * Scroller coordinates computed from the position, with right = left + item width.
         */
        public int left, right;
        /**
         * addChild sets this to true when a view is added, and load resets it for placeholders.
         */
        public boolean isWithinInitArea = false;
    }
}
