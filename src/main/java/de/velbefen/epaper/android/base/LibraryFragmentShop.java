/*
 * Shows the shop's backend document list, with each entry enriched from the stored document that
 * has the same remote id. templateShowData waits until both backend and stored data are loaded. It
 * then either shows a zero-results info or enriches the backend documents and hands them to the
 * adapter. Download events update single adapter items in place, found by remote id, and a removal
 * resets a document's download state. IOL view tracking for the shop category is started in
 * onStart and stopped in onStop.
 */
package de.velbefen.epaper.android.base;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.Constants;

public class LibraryFragmentShop extends LibraryFragmentAbstract {
    @Override
    protected ViewGroup getRootView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return (ViewGroup) inflater.inflate(R.layout.library_fragment, container, false);
    }

    @Override
    protected void onAddedToQueue(final long newDocumentRemoteId) {
        // Redraws only the row of the document that was queued; a document not in the list, index
        // -1, is skipped.
        final int index = libraryAdapter.getItemPositionByRemoteItemId(newDocumentRemoteId);
        if (index != -1) {
            libraryAdapter.notifyItemChanged(index);
        }
    }

    @Override
    protected void onDocumentProcessingFinished(final Document doc, final long documentRemoteId) {
        // refresh the properties of the item in the adapter
        final int itemPosition = libraryAdapter.getItemPositionByRemoteItemId(documentRemoteId);

        if (itemPosition != -1) {// -1 means the item was not found
            // The adapter's own Document object is updated from the finished document, so the
            // listed entry reflects the download.
            final Document itemInAdapter = libraryAdapter.getItem(itemPosition);
            if (itemInAdapter != null) {
                itemInAdapter.updateAfterDownload(doc);
            }
        }
    }

    /**
     * The local library merges the other way; here each backend document is enriched from the
     * first stored document with the same remote id. Backend documents with no stored match keep
     * only their backend data.
     */
    protected void enhanceBackendDocuments() {
        outer:
        for (final Document jsonDoc : backendDocuments) {
            for (final Document dbDoc : dbDocuments) {
                if (jsonDoc.getRemoteId() == dbDoc.getRemoteId()) {
                    jsonDoc.enhanceBackendDocumentByDbDocument(dbDoc);
                    continue outer;
                }
            }
        }
    }

    @Override
    protected void templateShowData() {
        Log.debug("LibraryFragmentShop - templateShowData()");
        // Both sources must be loaded and non-null, since the displayed list is the backend list
        // enriched by the stored one.
        if (!backendDataLoaded || !dbDataLoaded || backendDocuments == null || dbDocuments == null) return;
        if (backendDocuments.size() == 0) {
            showInfo(R.string.zero_results);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);

            // Enrichment must run before setItems so that the adapter receives documents that
            // already carry the stored data.
            enhanceBackendDocuments();
            libraryAdapter.setItems(backendDocuments);
        }
    }


    @Override
    protected void registerLoadDataReceiverActions(final IntentFilter filter) {
        // Four actions are added to the filter supplied by the base class, where the local library
        // adds only the storage type change.
        filter.addAction(Constants.BROADCAST_LOGIN_DONE);
        filter.addAction(Constants.BROADCAST_LOGOUT_DONE);
        filter.addAction(Constants.BROADCAST_CHANGE_DOMAIN);
        filter.addAction(Constants.BROADCAST_STORAGE_TYPE_CHANGED);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_REMOTE_SHOP_SHOWN);
        AppContext.flurry().pageView();

        AppContext.iolTracking().onActivityStart(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_SHOP);
    }

    @Override
    protected void onBackendRequestError() {
        // A failed backend request shows the generic error text as info.
        showInfo(R.string.generic_error);
    }

    @Override
    public void onStop() {
        AppContext.iolTracking().onActivityStop(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_SHOP);

        super.onStop();
    }

    @Override
    protected void onUpdateProgress(final Document.DocumentLibraryStatus dls, final long documentRemoteId, final int progress) {

        Log.debug("LibraryFragmentShop - onUpdateProgress() - progress: " + progress + ", status:" + dls + ", documentRemoteId: " + documentRemoteId);

        // Unlike the local library, the DOWNLOADED status is passed on unchanged, so shop entries
        // can show it.
        setDownloadUpdateProgress(dls, documentRemoteId, progress);
    }

    @Override
    protected Fragment getFragmentType() {
        return Fragment.SHOP;
    }

    @Override
    void onRemoved(final int position, final Document doc) {
        // reset the download state of the document
        if (doc != null) {
            // The item stays in the shop list; only its status is reset and both versions are set
            // to -1.
            doc.setDocumentLibraryStatus(Document.DocumentLibraryStatus.NONE);
            doc.setLiteVersion(-1);
            doc.setFullVersion(-1);

            // Position -1 means the item is not in the adapter, so there is no row to redraw.
            if (position != -1) {
                libraryAdapter.notifyItemChanged(position);
            }
        }
    }
}
