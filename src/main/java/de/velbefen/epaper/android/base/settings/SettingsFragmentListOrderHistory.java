/*
 * Shows the user's purchase history as a list by merging two asynchronous sources: purchased items
 * downloaded as JSON from the backend order history URL, and the documents stored locally for the
 * current storage type. showData(List) fills the adapter only once both purchasedItems and
 * dbDocuments are set, so whichever task finishes second triggers the display. Each item that
 * matches a local document by tag gets that document and a DOWNLOADED or UPDATE status, depending
 * on the version, and the list is then sorted newest first. Broadcast receivers reload the list on
 * login or logout and push download progress into the adapter. Clicking a multiple item shows its
 * children and pushes a back action that restores the full list.
 */
package de.velbefen.epaper.android.base.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.adapters.PurchasedItemsAdapter;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.PurchasedItem;
import de.velbefen.epaper.android.base.receivers.AbstractDownloadStatusReceiver;
import de.velbefen.epaper.android.base.task.AbstractDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsFragmentListOrderHistory extends AbstractSettingsFragmentList {

    protected PurchasedItemsAdapter adapter;

    /**
     * Last downloaded order history. It is null until the first download succeeds and is replaced
     * on every reload.
     */
    protected List<PurchasedItem> purchasedItems;
    /**
     * Local documents, loaded once in onCreate; showData does nothing until this is set.
     */
    protected List<Document> dbDocuments;

    protected BroadcastReceiver authReceiver;
    protected BroadcastReceiver downloadStatusReceiver;

    /**
     * Stays null unless set, and then drilling into a multiple item pushes no back action.
     */
    private SettingsDialogFragment.SettingsDialogFragmentInterface settingsDialogInterface;

    public void setSettingsDialogFragmentInterface(SettingsDialogFragment.SettingsDialogFragmentInterface settingsDialogInterface) {
        this.settingsDialogInterface = settingsDialogInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded only when still null, so a later onCreate call on the same instance does not
        // query the database again.
        if (dbDocuments == null) {
            AbstractAsyncTask<List<Document>> task = new AbstractAsyncTask<List<Document>>() {
                @Override
                protected List<Document> extendedDoInBackground() {
                    return AppContext.documentDao().findDocuments(AppContext.prefs().getStorageType());
                }

                @Override
                public void onSuccess(List<Document> result) {
                    dbDocuments = result;
                    // Calls showData(), which shows nothing until the download has also set
                    // purchasedItems.
                    showData();
                }
            };
            task.execute();
        }

        // loadData shows progress, clears the adapter and downloads again, so the history is
        // fetched anew after any of the three login or logout broadcasts.
        authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // reload data if authentication changes
                loadData();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_LOGIN_DONE);
        intentFilter.addAction(Constants.BROADCAST_LOGOUT_DONE);
        intentFilter.addAction(Constants.BROADCAST_PRINT_LOGIN_DONE);
        getActivity().registerReceiver(authReceiver, intentFilter);

        // Progress receiver for updating the progress state of the documents
        downloadStatusReceiver = new AbstractDownloadStatusReceiver() {
            @Override
            public void onStatusChanged() {
                // Skipped until the order history has loaded, because the adapter updates entries
                // within purchasedItems.
                if (purchasedItems != null) {
                    adapter.updateItemProgress(documentRemoteId, documentLibraryStatus, progress, purchasedItems);
                }
            }

            @Override
            protected void onProcessingFinished() {
                if (purchasedItems != null) {
                    adapter.updateItemAfterDownload(document, purchasedItems);
                }
            }
        };
        getActivity().registerReceiver(downloadStatusReceiver, IntentUtil.getDocumentDownloadStatusReceiver());
    }

    @Override
    protected void templateOnCreateView(ViewGroup root) {
        // The adapter is created here because the base class calls loadData right after
        // templateOnCreateView, and loadData clears this adapter.
        adapter = new PurchasedItemsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PurchasedItem clickedItem = adapter.getItem(position);

                if (clickedItem != null) {
                    if (clickedItem.isMultiple()) {
                        // Replaces the shown list with the children; showData(List) also merges
                        // local status into the children and sorts them. The back action then
                        // restores the full purchasedItems list.
                        showData(clickedItem.getChildren());
                        if (settingsDialogInterface != null) {
                            settingsDialogInterface.addBackRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    showData();
                                }
                            });
                        }
                    } else {
                        // NONE opens the shop detail page, and DOWNLOADING ignores the click. Any
                        // other status opens the document in its preferred available download
                        // variant, or falls back to the shop detail page when there is none.
                        if (clickedItem.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.NONE) {
                            IntentUtil.startShopDocumentDetailActivity(getActivity(), clickedItem.getDocument());
                        } else if (clickedItem.getDocumentLibraryStatus() != Document.DocumentLibraryStatus.DOWNLOADING) {
                            Cfg.DownloadVariant downloadVariant = clickedItem.getDocument().getPreferredAvailableDownloadVariant();
                            if (downloadVariant == null) {
                                IntentUtil.startShopDocumentDetailActivity(getActivity(), clickedItem.getDocument());
                            } else {
                                IntentUtil.startDocumentActivity(getActivity(), clickedItem.getDocument(), downloadVariant);
                            }
                        }
                    }
                }

            }
        });
    }

    @Override
    protected void loadData() {
        // The list and info text are hidden; the base class shows the progress animation only
        // while this page is selected in the pager.
        showProgress();
        adapter.clearItems();
        AbstractDownloadJsonAsyncTask<List<PurchasedItem>> task = new AbstractDownloadJsonAsyncTask<List<PurchasedItem>>(AppContext
                .modConfig().getBackendTask().getUrl(BackendTask.Url.ORDER_HISTORY)) {
            @Override
            public List<PurchasedItem> prepareResult(byte[] result) throws Exception {
                ObjectMapper mapper = new ObjectMapper();
                // Maps JSON keys such as created_at onto camelCase properties such as createdAt.
                mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);

                // read into purchaseditem array
                PurchasedItem[] purchases = mapper.readValue(result, new TypeReference<PurchasedItem[]>() {
                });

                // copy name, tag, title and version from a single child element
                for (PurchasedItem p : purchases) {
                    // A single, non-multiple item with exactly one child takes that child's name,
                    // tag, version and title, so the tag matching in showData uses the child's
                    // tag. This needs p to carry a document.
                    if (!p.isMultiple() && p.getChildren() != null && p.getChildren().size() == 1) {
                        PurchasedItem child = p.getChildren().get(0);
                        p.setName(p.getChildren().get(0).getName());
                        p.setTag(child.getTag());
                        p.getDocument().setTitle(child.getName());
                        p.setVersion(child.getVersion());

                    }
                }

                // Copied into a resizable ArrayList, since Arrays.asList returns a fixed-size
                // list.
                return new ArrayList<PurchasedItem>(Arrays.asList(purchases));
            }

            @Override
            public void onSuccess(List<PurchasedItem> result) {
                purchasedItems = result;
                showData(purchasedItems);
            }
        };
        task.execute();
    }

    /**
     * Show the loaded {@link #purchasedItems}.
     */
    protected void showData() {
        showData(purchasedItems);
    }

    protected void showData(List<PurchasedItem> purchasedItems) {
        if (purchasedItems != null && dbDocuments != null) {

            // read db document status into purchased items
            for (Document document : dbDocuments) {
                for (PurchasedItem item : purchasedItems) {
                    // For each local document, only the first item with an equal tag gets it,
                    // because break stops the inner loop. Items without a matching document are
                    // left unchanged here.
                    if (item.getTag() == document.getRemoteId()) {
                        item.setDocument(document);
                        Log.debug("document.getVersion() " + document.getVersion());
                        Log.debug("item.getVersion() " + item.getVersion());

                        // check for new version in subscription items
                        if (document.getVersion() == item.getVersion()) {
                            item.setDocumentLibraryStatus(Document.DocumentLibraryStatus.DOWNLOADED);
                        } else {
                            item.setDocumentLibraryStatus(Document.DocumentLibraryStatus.UPDATE);
                        }

                        break;
                    }
                }
            }

            // sortList sorts the given list in place and returns that same list.
            adapter.setItems(sortList(purchasedItems));

            // A size of zero shows the no-results message instead of the list.
            super.showData(purchasedItems.size(), R.string.order_history_no_results);
        }
    }

    protected List<PurchasedItem> sortList(List<PurchasedItem> purchasedItems) {
        // Sort the list descending by the publishing date, or by the creation date for multiple items

        Collections.sort(purchasedItems, new Comparator<PurchasedItem>() {
            @Override
            public int compare(PurchasedItem lhs, PurchasedItem rhs) {
                long leftSortValue = getSortValue(lhs);
                long rightSortValue = getSortValue(rhs);

                // Descending order: for lhs 100 and rhs 200 this returns 1, so 200 comes first.
                // Explicit comparisons avoid the overflow that subtracting two longs could cause.
                if (leftSortValue < rightSortValue) {
                    return 1;
                } else if (leftSortValue > rightSortValue) {
                    return -1;
                } else {
                    return 0;
                }
            }

            private long getSortValue(PurchasedItem pi) {
                // Multiple items sort by creation date and single items by publishing date.
                return pi.isMultiple() ? pi.getCreatedAt() : pi.getPublished();
            }
        });
        return purchasedItems;
    }

    @Override
    public void onStart() {
        super.onStart();
        // IOL start tracking for the order history view, paired with the stop call in onStop.
        AppContext.iolTracking().onActivityStart(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_ORDER_HISTORY);
    }

    @Override
    public void onStop() {
        AppContext.iolTracking().onActivityStop(getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_ORDER_HISTORY);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters both receivers registered in onCreate, so neither keeps calling into this
        // fragment after it is destroyed.
        getActivity().unregisterReceiver(downloadStatusReceiver);
        getActivity().unregisterReceiver(authReceiver);
        super.onDestroy();
    }

}
