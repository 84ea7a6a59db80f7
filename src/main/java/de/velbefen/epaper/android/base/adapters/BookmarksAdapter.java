/*
 * Supplies bookmark rows to a list. getView inflates bookmark_item only when no row view is
 * offered for reuse, keeps its three text views in a Holder stored as the view's tag, and fills
 * them from the bookmark at that position of the inherited items list. extendedGetItemId gives
 * each position its bookmark id, and clearItem removes one bookmark from that same list and
 * redraws.
 */
package de.velbefen.epaper.android.base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velbefen.android.generic.adapters.AbstractAdapter;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.backend.model.Bookmark;

import java.text.DateFormat;
import java.util.Date;

/**
 * List rows for bookmarks: title, page and creation date.
 */
public class BookmarksAdapter extends AbstractAdapter<Bookmark> {

    public static class Holder {
        public TextView title;
        public TextView page;
        public TextView date;
    }

    public BookmarksAdapter(Context context) {
        super(context);
    }

    @Override
    protected long extendedGetItemId(int position) {
        // The id is the bookmark's own id, not its position.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder;

        // A null view means there is no row to reuse: inflate one and cache its views in the tag.
        // A reused row takes the Holder from its tag instead, so findViewById runs once per row
        // view.
        if (v == null) {
            holder = new Holder();

            // attachToRoot is false because the list adds the row itself.
            v = LayoutInflater.from(context).inflate(R.layout.bookmark_item, parent, false);

            holder.title = (TextView) v.findViewById(R.id.title);
            holder.page = (TextView) v.findViewById(R.id.page);
            holder.date = (TextView) v.findViewById(R.id.date);

            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        Bookmark bookmark = items.get(position);

        holder.title.setText(bookmark.getTitle());
        // E.g. a page label of "Page" and page 12 give "Page 12".
        holder.page.setText(context.getString(R.string.page) + " " + bookmark.getPage());
        // createdAt is held in milliseconds.
        holder.date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(bookmark.getCreatedAt())));

        return v;
    }

    /**
     * Removes the bookmark from the rows, e.g. after it was flagged deleted in the database.
     */
    public void clearItem(Bookmark bookmark) {
        // remove matches by Bookmark equality; if no element equals the argument, the list stays
        // the same but the redraw still runs.
        items.remove(bookmark);
        notifyDataSetChanged();
    }

}
