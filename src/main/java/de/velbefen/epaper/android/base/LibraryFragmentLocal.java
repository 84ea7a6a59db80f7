/*
 * Shows the documents stored on the device as a library list and ties IOL view tracking to whether
 * that list has anything in it. The base class loads the stored documents. templateShowData then
 * shows them, merges in backend data for matching remote ids and hands the list to the adapter. On
 * the first data pass an empty library calls back to the hosting activity's onLibraryEmpty and
 * suppresses tracking. The IOL start is sent once per onStart: in onStart itself when an earlier
 * data pass allowed it, or otherwise from the next data pass, with trackOnStartCalled deciding
 * which.
 */
package de.velbefen.epaper.android.base;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.Constants;

public class LibraryFragmentLocal extends LibraryFragmentAbstract {
    private LibraryFragmentLocalInterface activity;

    public interface LibraryFragmentLocalInterface {
        void onLibraryEmpty();
    }

    /**
     * Stays true until the first data pass that gets past templateShowData's guard; only while it
     * is true can an empty library trigger onLibraryEmpty, so later empty results only show the
     * info text.
     */
    private boolean canRedirectToShop = true;
    /**
     * canTrackChecked turns true once a data pass has decided canTrack. canTrack is false after a
     * redirect to the shop and gates both the IOL start and stop. trackOnStartCalled is cleared in
     * onStart and set by iolTrackStart, so the start is sent once per onStart.
     */
    private boolean canTrackChecked;
    private boolean canTrack = true;
    private boolean trackOnStartCalled = true;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host must implement the callback interface; a failed cast is rethrown with a message
        // naming the context.
        try {
            activity = (LibraryFragmentLocalInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LibraryFragmentLocalInterface");
        }
    }

    @Override
    protected ViewGroup getRootView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return (ViewGroup) inflater.inflate(R.layout.library_fragment, container, false);
    }

    @Override
    protected void loadDataForOverriding() {
        // nothing to load
    }

    @Override
    protected void templateShowData() {
        // Nothing is shown until the stored documents exist and are flagged loaded.
        if (dbDocuments == null || !dbDataLoaded) return;
        // Reset on every pass; isEmpty may clear it again if the empty library redirects to the
        // shop.
        canTrack = true;
        // isEmpty shows the zero-results info itself when the list is empty, so the list is made
        // visible only in the non-empty case.
        if (!isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
        }
        //track library on first load
        canTrackChecked = true;
        // Sends the IOL start only when onStart ran without sending it, for example when onStart
        // came before this first data pass; afterwards the flag blocks a second send until the
        // next onStart.
        if (canTrack && !trackOnStartCalled) {
            iolTrackStart();
        }
        canRedirectToShop = false;
        // Backend data is optional here; without it the stored documents are shown as they are.
        if (backendDocuments != null) {
            enhanceDbDocuments();
        }

        // A list the adapter does not hold yet, that of the first fill or of a reload, is handed to
        // it. Later passes over the same list only refresh the images of the items already held.
        if (!libraryAdapter.holds(dbDocuments)) {
            libraryAdapter.setItems(dbDocuments);
        } else {
            recyclerView.updateImagesOnly();
        }
    }

    /**
     * @return true if Library is empty
     */
    private boolean isEmpty() {
        boolean result = false;

        if (dbDocuments.size() == 0) {

            // show message
            showInfo(R.string.library_zero_results);
            if (canRedirectToShop) {
                // redirect to shop
                activity.onLibraryEmpty();
                canTrack = false;
            }
            result = true;
        }

        return result;
    }


    /**
     * For each backend document, the first stored document with the same remote id is enriched
     * from it and the inner search stops. Backend documents with no stored match are ignored, and
     * a second stored document with the same id is left as is.
     */
    protected void enhanceDbDocuments() {
        outer:
        for (final Document docFromJson : backendDocuments) {
            for (final Document docFromDb : dbDocuments) {
                if (docFromJson.getRemoteId() == docFromDb.getRemoteId()) {
                    docFromDb.enhanceDbDocumentByBackendDocument(docFromJson);
                    continue outer;
                }
            }
        }
    }

    @Override
    protected void onAddedToQueue(final long newDocumentRemoteId) {
        // nothing to do here
    }

    @Override
    protected void onDocumentProcessingFinished(final Document doc, final long documentRemoteId) {
        // With the flag cleared, templateShowData returns at its guard until stored data is
        // flagged loaded again, so the old list is not rendered in between.
        dbDataLoaded = false;
        // reload all docs - re-run templateShowData
        loadData();
    }

    @Override
    protected void registerLoadDataReceiverActions(final IntentFilter filter) {
        // Only a storage type change is added, while the shop fragment also adds login, logout and
        // domain changes.
        filter.addAction(Constants.BROADCAST_STORAGE_TYPE_CHANGED);
    }

    @Override
    public void onStart() {
        super.onStart();
        final IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(Constants.BROADCAST_DOCUMENT_PROCESSING_FINISHED);

        AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_LOCAL_LIBRARY_SHOWN);
        AppContext.flurry().pageView();

        // Cleared first so that either this method or the next data pass sends the IOL start.
        trackOnStartCalled = false;

        // Only when a previous data pass has already settled canTrack; otherwise templateShowData
        // sends the start once data arrives.
        if (canTrackChecked && canTrack) {
            iolTrackStart();
        }
    }

    protected void iolTrackStart() {
        AppContext.iolTracking().onActivityStart(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_LIBRARY);
        trackOnStartCalled = true;
    }

    @Override
    public void onStop() {
        // No IOL stop is sent when the empty library redirected to the shop, which matches the
        // start that was never sent in that case.
        if (canTrack) {
            AppContext.iolTracking().onActivityStop(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_LIBRARY);
        }

        super.onStop();
    }

    @Override
    protected void onBackendRequestError() {
        //nothing to do in library view
    }

    @Override
    protected void onUpdateProgress(final Document.DocumentLibraryStatus dls, final long documentRemoteId, final int progress) {
        // downloaded documents are shown without a status
        setDownloadUpdateProgress(dls == Document.DocumentLibraryStatus.DOWNLOADED ? Document.DocumentLibraryStatus.NONE : dls, documentRemoteId, progress);
    }

    @Override
    protected Fragment getFragmentType() {
        return Fragment.LOCAL;
    }

    @Override
    void onRemoved(final int position, final Document doc) {
        // Tablets in landscape pass true to the adapter's removal. isEmpty then checks dbDocuments
        // and shows the zero-results info if it is empty; its return value is not used.
        libraryAdapter.removeItem(position, !AppContext.isPhone() && AppContext.isLandscape());
        isEmpty();
    }
}
