/*
 * RecyclerView adapter that shows a document list as portrait or landscape cards. It keeps the
 * list reference passed to setItems, and holds() compares that reference by identity. One
 * LibraryAdapterHelper is shared by all holders. A progress report goes through
 * setDownloadUpdateProgress into the helper, then notifyItemChanged rebinds that row so its holder
 * redraws the overlay. setIsInLandscape should be called before views are created, because the
 * flag chooses the layout, holder class, view type and id sign.
 */
package de.velbefen.epaper.android.base.ui.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.LibraryFragmentAbstract;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.backend.model.Document;

import java.util.List;

public class LibraryRecyclerAdapter extends RecyclerView.Adapter<LibraryRecyclerItemHolder> {
    private List<? extends Document> items;
    private final Context context;
    private LibraryOnItemClickListener onItemClickListener;
    private LibraryOnItemClickListener onLongItemClickListener;

    private final LibraryAdapterHelper libraryAdapterHelper;
    private final LibraryFragmentAbstract.Fragment fragmentType;

    /**
     * Read when holders are created and when ids and view types are computed; changing it does not
     * by itself refresh existing rows.
     */
    private boolean isInLandscape;

    public LibraryRecyclerAdapter(Context context, LibraryFragmentAbstract.Fragment fragmentType) {
        this.context = context;
        this.libraryAdapterHelper = new LibraryAdapterHelper(context, this);
        this.fragmentType = fragmentType;
    }

    public void setIsInLandscape(boolean isInLandscape) {
        this.isInLandscape = isInLandscape;
    }

    @Override
    public LibraryRecyclerItemHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View itemView;
        LibraryRecyclerItemHolder holder ;

        if (isInLandscape) {
            itemView = LayoutInflater.from(context).inflate(R.layout.library_landscape_item, viewGroup, false);
            holder = new LibraryRecyclerLandscapeItemHolder(itemView, libraryAdapterHelper, fragmentType).create();
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.library_item, viewGroup, false);
            holder = new LibraryRecyclerItemHolder(itemView, libraryAdapterHelper).create();
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final LibraryRecyclerItemHolder holder, int position) {
        // Click listeners are attached again on every bind and capture this item, but they report
        // the adapter position at click time, which reflects any later insertions or removals.
        final Document item = items.get(position);
        holder.bind(item, position);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item, v, holder.getAdapterPosition());
                }
            }
        });

        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onLongItemClickListener != null) {
                    onLongItemClickListener.onItemClick(item, v, holder.getAdapterPosition());
                }
                // The long click is consumed even when no listener is set.
                return true;
            }
        });

    }


    @Override
    public int getItemCount() {
        return items != null? items.size() : 0;
    }

    /**
     * Returns -1 for a position with no item. In landscape the remote id is negated, so id 42
     * becomes -42, which keeps the ids distinct from the portrait ones.
     */
    @Override
    public long getItemId(int position) {
        Document document = getItem(position);
        long documentRemoteId = (document == null) ? -1 : document.getRemoteId();
        // landscape items get negated ids so they differ from portrait ones
        documentRemoteId = (documentRemoteId == -1 || !isInLandscape) ? documentRemoteId : (documentRemoteId * -1);
        return documentRemoteId;
    }

    @Override
    public int getItemViewType(int position) {
        return isInLandscape ?
                1 : 0;
    }

    public void setDownloadUpdateProgress(Document.DocumentLibraryStatus documentLibraryStatus, long documentRemoteId, int progress) {
        // The helper is updated first so that the rebind triggered below reads the new status; if
        // the document is not in the list, no row is refreshed.
        libraryAdapterHelper.setDownloadUpdateProgress(documentLibraryStatus, documentRemoteId, progress);

        int position = getItemPositionByRemoteItemId(documentRemoteId);
        if(position != -1) {
            Log.debug("LibraryRecyclerAdapter - setDownloadUpdateProgress() - notifyItemChanged position: " + position);
            notifyItemChanged(position);
        }

    }

    public void setOnItemClickListener(LibraryOnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnLongItemClickListener(LibraryOnItemClickListener listener) {
        onLongItemClickListener = listener;
    }

    public void clearItems() {
        if(items != null && items.size() > 0) {
            // This clears the caller's list itself, since the adapter stores the same reference.
            items.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan that returns the first matching index, or -1 when there is no list or no match.
     */
    public int getItemPositionByRemoteItemId(long documentRemoteId) {
        if(items != null) {
            for (int i = 0; i < items.size(); i++) {
                Document d = items.get(i);
                if (d.getRemoteId() == documentRemoteId) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Out-of-range positions are ignored. With 5 items, removing position 1 leaves 4, and
     * updateAllFollowing then rebinds positions 1 to 3 so their holders store their new positions.
     */
    public void removeItem(int position, boolean updateAllFollowing) {
        if(items != null
                && position >=0
                && position < items.size()) {

            items.remove(position);

            notifyItemRemoved(position);

            if(updateAllFollowing) {
                notifyItemRangeChanged(position, getItemCount() - position);
            }
        }
    }

    public int getCount() {
        return getItemCount();
    }

    /**
     * Whether the adapter holds this very list, not an equal one.
     */
    public boolean holds(List<? extends Document> items) {
        return this.items == items;
    }

    /**
     * Stores the reference without copying and redraws every row.
     */
    public void setItems(List<? extends Document> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a missing list or an out-of-range position, which getItemId relies on.
     */
    public Document getItem(int pos) {
        return (items != null && pos >= 0 && pos < items.size()) ? items.get(pos) : null;
    }


}
