/*
 * Renders purchased entries in a list. Multiple entries (groups) show a creation date, and single
 * documents show a status button and an optional update icon. Download code reports progress and
 * completion through updateItemProgress and updateItemAfterDownload. Each of these first looks
 * among the adapter's top-level items by tag and then searches the given purchased tree
 * recursively. It then changes the found item and calls notifyDataSetChanged, so getView redraws
 * from the item's library status and from the integer stored in its extras under "progress".
 */
package de.velbefen.epaper.android.base.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbefen.android.generic.adapters.AbstractAdapter;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.PurchasedItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class PurchasedItemsAdapter extends AbstractAdapter<PurchasedItem> {

    /**
     * View holder stored as the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class Holder {
        public TextView name;
        public TextView date;
        public TextView button;
        public ImageView icon;
    }

    public PurchasedItemsAdapter(Context context) {
        super(context);
    }

    @Override
    protected long extendedGetItemId(int position) {
        // Row ids are PurchasedItem.getTag(), the same value getItemByRemoteId compares against a
        // document remote id.
        return items.get(position).getTag();
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        Holder holder;

        // A null v means no row can be recycled. Otherwise the saved holder is reused, so every
        // view below must be reset for each item because the row may have shown a different kind
        // of item before.
        if (v == null) {
            holder = new Holder();

            v = LayoutInflater.from(context).inflate(R.layout.purchased_item, null);

            holder.name = (TextView) v.findViewById(R.id.name);
            holder.date = (TextView) v.findViewById(R.id.date);
            holder.button = (TextView) v.findViewById(R.id.button);
            holder.icon = (ImageView) v.findViewById(R.id.icon);

            v.setTag(holder);
        } else {
            holder = (Holder) v.getTag();
        }

        PurchasedItem item = items.get(position);

        holder.name.setText(item.getName());

        // Group entries let the name reach the right edge and show only the date, built from
        // getCreatedAt as epoch milliseconds in the default locale's medium date style.
        if (item.isMultiple()) {
            ((ViewGroup.MarginLayoutParams) holder.name.getLayoutParams()).rightMargin = 0;
            holder.icon.setVisibility(View.GONE);
            holder.button.setVisibility(View.GONE);
            holder.date.setVisibility(View.VISIBLE);
            holder.date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(item.getCreatedAt())));
        } else { /** a document */
            ((ViewGroup.MarginLayoutParams) holder.name.getLayoutParams()).rightMargin = AppContext.dp2px(150.0F);
            // Documents keep a 150 dp right margin on the name, set just above, and show the
            // status button instead of the date.
            holder.button.setVisibility(View.VISIBLE);
            holder.date.setVisibility(View.GONE);

            // The update icon shows only for UPDATE and is hidden explicitly otherwise, since a
            // recycled row may still show it.
            if (item.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.UPDATE) {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setBackgroundResource(R.drawable.ic_library_document_update);
            } else {
                holder.icon.setVisibility(View.GONE);
            }

            // NONE offers a download and DOWNLOADING shows progress on grey; every other status,
            // including DOWNLOADED and UPDATE, shows the blue open button.
            if (item.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.NONE) {
                holder.button.setText(R.string.download_indifferent);
                holder.button.setBackgroundResource(R.drawable.grey_button);
            } else if (item.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.DOWNLOADING) {
                int progress = item.getExtras().getInt("progress");

                // Values below 100 read like "Downloading 42%"; 100 or more shows the processing
                // text instead.
                if (progress < 100) {
                    holder.button.setText(context.getString(R.string.downloading) + " " + progress + "%");
                } else {
                    holder.button.setText(context.getString(R.string.processing));
                }

                holder.button.setBackgroundResource(R.drawable.grey_button);
            } else {
                holder.button.setText(R.string.open);
                holder.button.setBackgroundResource(R.drawable.blue_button);
            }
        }

        return v;
    }

    /**
     * Returns without effect when items is null or when neither lookup finds the remote id.
     * purchasedItems must be non-null whenever the adapter lookup misses, since findItem iterates
     * it.
     */
    public void updateItemProgress(long documentRemoteId, Document.DocumentLibraryStatus documentLibraryStatus, int progress, List<PurchasedItem> purchasedItems) {
        if (items == null) {
            return;
        }

        // The adapter's own items are matched by tag, not by their document's remote id.
        PurchasedItem purchasedItem = this.getItemByRemoteId(documentRemoteId);

        if (purchasedItem == null) {
            purchasedItem = this.findItem(documentRemoteId, purchasedItems);
        }

        if (purchasedItem != null) {
            this.updateItemProgress(purchasedItem, documentLibraryStatus, progress);
        }
    }

    private void updateItemProgress(PurchasedItem purchasedItem, Document.DocumentLibraryStatus documentLibraryStatus, int progress) {
        purchasedItem.setDocumentLibraryStatus(documentLibraryStatus);
        // Progress is stored where getView reads it, then the whole list redraws.
        purchasedItem.getExtras().putInt("progress", progress);

        notifyDataSetChanged();
    }

    /**
     * Depth-first search that returns the first match in list order, or null. Each item's document
     * remote id is tested first, and only multiple items are searched further through getChildren.
     * Every visited item therefore needs a non-null document.
     */
    private PurchasedItem findItem(long documentRemoteId, List<PurchasedItem> purchasedItems) {
        PurchasedItem found = null;

        for (PurchasedItem item : purchasedItems) {
            if (item.getDocument().getRemoteId() == documentRemoteId) {
                found = item;
                break;
            }

            if (!item.isMultiple()) {
                continue;
            }

            found = findItem(documentRemoteId, item.getChildren());

            if (found != null) {
                break;
            }
        }

        return found;
    }

    /**
     * Same two-step lookup as updateItemProgress, with the remote id taken from the downloaded
     * document.
     */
    public void updateItemAfterDownload(Document document, List<PurchasedItem> purchasedItems) {
        if (items == null) {
            return;
        }

        PurchasedItem purchasedItem = this.getItemByRemoteId(document.getRemoteId());

        if (purchasedItem == null) {
            purchasedItem = this.findItem(document.getRemoteId(), purchasedItems);
        }

        if (purchasedItem != null) {
            this.updateItemAfterDownload(purchasedItem, document);
        }
    }

    private void updateItemAfterDownload(PurchasedItem purchasedItem, Document document) {
        // The status is forced to DOWNLOADED, which getView draws as the open button. The stored
        // document is then updated from the downloaded one and takes its title.
        purchasedItem.setDocumentLibraryStatus(Document.DocumentLibraryStatus.DOWNLOADED);

        purchasedItem.getDocument().updateAfterDownload(document);
        purchasedItem.getDocument().setTitle(document.getTitle());

        notifyDataSetChanged();
    }

    /**
     * Linear scan of top-level items comparing getTag with the remote id; returns the first match
     * or null.
     */
    private PurchasedItem getItemByRemoteId(long documentRemoteId) {
        for (PurchasedItem pi: items) {
            if (pi.getTag() == documentRemoteId) {
                return pi;
            }
        }

        return null;
    }

}
