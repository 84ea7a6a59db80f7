/*
 * Base screen for a document library that merges two sources: documents stored in the local
 * database and documents listed by the backend shop. loadData resets the shared load flags and
 * starts both queries in parallel. Each success callback stores its list and calls showData, which
 * hands the rendering to the subclass through templateShowData and then scrolls to a document if
 * the launching intent asks for it. The month, year and content-type filter arrives through
 * onFilterSet, survives recreation through the saved instance state, and shapes both queries.
 * Broadcast receivers pass download progress, removals and purchase syncs to hooks that subclasses
 * implement.
 */
package de.velbefen.epaper.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.app.modConfig.LibraryFilterItem;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.dialogs.Abstract2ButtonsOkCancelAlertDialog;
import de.velbefen.epaper.android.base.fragmentDialogs.LibraryFilterDialogFragment;
import de.velbefen.epaper.android.base.receivers.AbstractDownloadStatusReceiver;
import de.velbefen.epaper.android.base.services.IssueDownloadService;
import de.velbefen.epaper.android.base.task.AbstractDocumentDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.task.FindDocumentsInDb;
import de.velbefen.epaper.android.base.ui.library.LibraryOnItemClickListener;
import de.velbefen.epaper.android.base.ui.library.LibraryRecyclerAdapter;
import de.velbefen.epaper.android.base.ui.library.LibraryRecyclerView;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.DateUtil;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses provide the layout, the fragment type, the actions that trigger a reload, the
 * rendering of the merged lists and the reactions to download and removal events. The superclass
 * is written with its full name because the nested enum below takes the simple name Fragment.
 */
public abstract class LibraryFragmentAbstract extends android.support.v4.app.Fragment implements LibraryFilterDialogFragment.OnFilterSetListener {

    /**
     * The adapter is created again on every onCreateView, and the receivers and item listeners
     * look up positions in whichever instance is current.
     */
    protected LibraryRecyclerAdapter libraryAdapter;

    protected LibraryRecyclerView recyclerView;

    protected BroadcastReceiver loadDataReceiver;

    protected BroadcastReceiver downloadStatusReceiver;

    protected BroadcastReceiver documentReceiver;

    /**
     * Starts true, becomes false at the end of onCreateView and true again in onDestroyView. The
     * download receiver lives from onCreate to onDestroy, so progress updates can arrive while no
     * views exist, and this flag keeps them away from the recycler.
     */
    protected boolean viewsDestroyed = true;

    /**
     * Held in a field so that at most one delete confirmation is open at a time and onStop can
     * dismiss it.
     */
    protected Abstract2ButtonsOkCancelAlertDialog deleteDownloadedDocumentDialog;

    protected UiComponentContext uiComponentContext;

    protected TextView info;

    private ViewGroup dateRoot;

    private TextView dateSelectedDate;

    /**
     * The callbacks set this to true and loadData sets it back to false, so subclasses can tell
     * which source has answered in the current round.
     */
    protected boolean dbDataLoaded;

    protected boolean backendDataLoaded;

    /**
     * loadData sets both running flags before it starts the two tasks, and hideProgress checks
     * both, so the progress bar stays visible until both tasks have finished.
     */
    private boolean dbAsyncRunning;

    private boolean backendAsyncRunning;

    private boolean isFiltered;

    /**
     * The value is a zero-based Calendar.MONTH. A value of -1 means the month is not part of the
     * filter, which is how onFilterSet and loadData read it.
     */
    private int filterMonth;

    /**
     * A value of -1 means the year is not part of the filter. The value 0 after a reset has no
     * effect, because isFiltered is false at that point.
     */
    private int filterYear;

    private LibraryFilterItem filterType;

    private LibraryFragmentInterface activityInterface;

    /**
     * The load callbacks replace each list as a whole; they do not append to it.
     */
    protected List<Document> dbDocuments;

    protected List<Document> backendDocuments;

    /**
     * The host activity must implement this interface. onAttach enforces that, and the progress
     * methods call into it.
     */
    public interface LibraryFragmentInterface {

        void showProgressBar();

        void hideProgressBar();
    }

    /**
     * Passed to the adapter and used to decide whether backend connection problems are reported to
     * the user.
     */
    public enum Fragment {LOCAL, SHOP}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here at attach time, before any
        // progress call could reach a null reference.
        if (context instanceof LibraryFragmentInterface) {
            activityInterface = (LibraryFragmentInterface) context;
        } else {
            throw new RuntimeException("Library activity has to implement LibraryFragmentInterface.");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any broadcast that matches the actions a subclass adds in
        // registerLoadDataReceiverActions triggers a full reload. The receiver is registered only
        // between onStart and onStop.
        loadDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadData();
            }
        };
        uiComponentContext = new UiComponentContext(getActivity());
        // Each hook reads the fields that the receiver filled from the intent. A cancellation is
        // shown the same way as a progress change, using the status and progress it carries.
        downloadStatusReceiver = new AbstractDownloadStatusReceiver() {

            @Override
            protected void onStatusChanged() {
                onUpdateProgress(documentLibraryStatus, documentRemoteId, progress);
            }

            @Override
            protected void onProcessingFinished() {
                onDocumentProcessingFinished(document, documentRemoteId);
            }

            @Override
            protected void onCancelled() {
                onUpdateProgress(documentLibraryStatus, documentRemoteId, progress);
            }

            @Override
            protected void onAddedToQueue() {
                LibraryFragmentAbstract.this.onAddedToQueue(documentRemoteId);
            }
        };
        // The download-status filter is extended with the queued action so that one receiver
        // handles both. Registration here is paired with unregistration in onDestroy.
        IntentFilter downloadFilter = IntentUtil.getDocumentDownloadStatusReceiver();
        downloadFilter.addAction(Constants.BROADCAST_DOCUMENT_ADDED_TO_QUEUE);
        getActivity().registerReceiver(downloadStatusReceiver, downloadFilter);

        // initialize receiver for removed documents and successful purchase syncs
        documentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.BROADCAST_DOCUMENT_REMOVED.equals(intent.getAction())) {
                    // The default value -1 marks a missing extra, and that broadcast is ignored. A
                    // position of -1 means the document is not in the current list.
                    long documentRemoteId = intent.getLongExtra("domain_document_remote_id", -1);
                    if (documentRemoteId != -1) {
                        int position = libraryAdapter.getItemPositionByRemoteItemId(documentRemoteId);
                        if (position != -1) {
                            LibraryFragmentAbstract.this.onRemoved(position, libraryAdapter.getItem(position));
                        }
                    }
                } else if (Constants.BROADCAST_SYNC_PURCHASE_SUCCESSFUL.equals(intent.getAction())) {
                    Log.debug("receive LibraryFragmentAbstract Constants.BROADCAST_SYNC_PURCHASE_SUCCESSFUL");
                    LibraryFragmentAbstract.this.loadData();
                }
            }
        };
        IntentFilter documentFilter = new IntentFilter(Constants.BROADCAST_DOCUMENT_REMOVED);
        documentFilter.addAction(Constants.BROADCAST_SYNC_PURCHASE_SUCCESSFUL);
        getActivity().registerReceiver(documentReceiver, documentFilter);
    }

    protected abstract void onAddedToQueue(long documentRemoteId);

    protected abstract void onDocumentProcessingFinished(Document document, long documentRemoteId);

    protected abstract void onUpdateProgress(Document.DocumentLibraryStatus dls, long documentRemoteId, int progress);

    /**
     * Subclasses call this instead of touching the recycler directly, so that updates arriving
     * without views are dropped.
     */
    protected void setDownloadUpdateProgress(Document.DocumentLibraryStatus dls, long documentRemoteId, int progress) {
        if (!viewsDestroyed) {
            recyclerView.setDownloadUpdateProgress(dls, documentRemoteId, progress);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The filter is saved here so that onCreateView can restore it and reapply it through
        // onFilterSet, including the bar text.
        outState.putInt("filterMonth", filterMonth);
        outState.putInt("filterYear", filterYear);
        outState.putParcelable("filterType", filterType);
        outState.putBoolean("isFiltered", isFiltered);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The subclass layout has to contain the views with ids info, cancel_date_selection,
        // selected_date, library_date_bar and grid, or the lookups below return null.
        ViewGroup root = getRootView(inflater, container, savedInstanceState);

        info = (TextView) root.findViewById(R.id.info);
        ImageView dateHide = (ImageView) root.findViewById(R.id.cancel_date_selection);
        dateSelectedDate = (TextView) root.findViewById(R.id.selected_date);
        dateRoot = (ViewGroup) root.findViewById(R.id.library_date_bar);

        // restore values
        if (savedInstanceState != null) {
            filterMonth = savedInstanceState.getInt("filterMonth");
            filterYear = savedInstanceState.getInt("filterYear");
            filterType = savedInstanceState.getParcelable("filterType");
            isFiltered = savedInstanceState.getBoolean("isFiltered");
        }

        recyclerView = (LibraryRecyclerView) root.findViewById(R.id.grid);
        // The grid has two columns and scrolls vertically.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        libraryAdapter = new LibraryRecyclerAdapter(getActivity(), getFragmentType());
        // Stable ids are switched on so the adapter's items keep their identity when the data
        // changes.
        libraryAdapter.setHasStableIds(true);

        boolean isInLandscape = AppContext.isLandscape();
        libraryAdapter.setIsInLandscape(isInLandscape);

        recyclerView.init();
        recyclerView.setAdapter(libraryAdapter);

        recyclerView.setOnItemClickListener(new OnContainerItemClickListener());

        // A long click offers deletion only for documents that came from the database or are
        // already downloaded; for shop-only items it does nothing.
        recyclerView.setOnItemLongClickListener(new LibraryOnItemClickListener() {

            @Override
            public void onItemClick(final Document document, View view, final int position) {
                if (document.getDocumentCreationType() == Document.DocumentCreationType.DB || document.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.DOWNLOADED) {
                    // A document that is waiting in the download queue cannot be deleted; the
                    // click is ignored without any message.
                    if (IssueDownloadService.isDocumentAlreadyInQueue(document)) {
                        return;
                    }

                    // Any earlier dialog is dismissed first so that two confirmations never stack.
                    if (deleteDownloadedDocumentDialog != null) {
                        deleteDownloadedDocumentDialog.dismiss();
                    }

                    deleteDownloadedDocumentDialog = new Abstract2ButtonsOkCancelAlertDialog() {

                        @Override
                        public void onOk() {
                            // Order of the deletion steps: the database row first, then the list
                            // item, then a broadcast so other screens can update, and last the
                            // files, which are deleted on a background thread so the UI thread is
                            // not blocked by disk work.
                            AppContext.documentDao().delete(document.getId());

                            // remove item from the list
                            LibraryFragmentAbstract.this.onRemoved(position, document);

                            IntentUtil.broadcastDocumentRemoved(LibraryFragmentAbstract.this.getActivity(), document.getRemoteId());

                            // delete all document data from file system
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    AppContext.fileStorage().getAdapter().deleteDocument(document);
                                    return null;
                                }
                            }.execute();
                        }

                        @Override
                        public void onCancel() {
                            dismiss();
                        }
                    };

                    deleteDownloadedDocumentDialog.createAndShow(LibraryFragmentAbstract.this.getActivity(),
                            R.string.confirm_delete);
                }
            }

        });


        // Closing the filter bar clears every filter field and reloads the unfiltered data.
        dateHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateRoot.setVisibility(View.GONE); // hide filter header
                // reset filter parameters
                isFiltered = false;
                filterMonth = 0;
                filterYear = 0;
                filterType = null;
                loadData();
            }
        });

        // This flag is cleared before the first load, so progress updates that arrive during
        // loading already reach the new recycler.
        viewsDestroyed = false;

        // check for filter
        if (isFiltered) {
            // onFilterSet rebuilds the bar text from the restored values and then calls loadData
            // itself, so loadData is not called twice.
            onFilterSet(filterYear, filterMonth, filterType);
        } else {
            loadData();
        }

        return root;
    }

    protected abstract ViewGroup getRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract Fragment getFragmentType();


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.calendar) {
            int currentMonth;
            int currentYear;
            // A month or year goes to the dialog only when the module configuration enables that
            // filter. Otherwise the dialog receives -1, the same value that onFilterSet and
            // loadData read as "not filtered".
            if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.LIBRARY_FILTER_MONTHS)) {
                currentMonth = filterMonth;
            } else {
                currentMonth = -1;
            }
            if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.LIBRARY_FILTER_YEARS)) {
                currentYear = filterYear;
            } else {
                currentYear = -1;
            }
            // The host is cast to FragmentActivity, so the activity that implements the interface
            // must also be one. This fragment receives the chosen values through onFilterSet.
            FragmentUtil.showLibraryFilterFragment((FragmentActivity) activityInterface, currentMonth, currentYear, filterType, AppContext.modConfig().getLibraryFilterItems(), this);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onFilterSet(int year, int month, LibraryFilterItem contentType) {
        // Called both by the filter dialog and from onCreateView on restore. It stores the values,
        // shows the bar and reloads.
        isFiltered = true;
        // save filter values
        filterMonth = month;
        filterYear = year;
        filterType = contentType;

        // display filter bar
        StringBuilder patternBuilder = new StringBuilder();
        // The bar text is built from the current date, with only the filtered fields changed. For
        // example, month 2 with year -1 gives the pattern "MMMM" and shows the month name for
        // index 2 (March) only. Month -1 with a year gives " yyyy", so only the year is shown.
        Calendar filterDate = Calendar.getInstance(Locale.getDefault());
        if (month != -1) {
            // Day 1 exists in every month, so a later day does not roll over into the next one.
            filterDate.set(Calendar.DAY_OF_MONTH, 1);
            filterDate.set(Calendar.MONTH, month);
            patternBuilder.append("MMMM");
        }
        if (year != -1) {
            filterDate.set(Calendar.YEAR, year);
            patternBuilder.append(" yyyy");
        }
        SimpleDateFormat sdf = new SimpleDateFormat(patternBuilder.toString(), Locale.getDefault());

        StringBuilder titleBuilder = new StringBuilder(getString(R.string.filter));
        titleBuilder.append(": ");
        // When no content type is chosen, a generic label is shown in its place.
        if (contentType == null) {
            titleBuilder.append(getString(R.string.date_local_initial_text));
        } else {
            titleBuilder.append(contentType.title);
        }
        titleBuilder.append(" ").append(getString(R.string.date_for)).append(" ").append(sdf.format(filterDate.getTime()));

        dateSelectedDate.setText(titleBuilder.toString());
        dateRoot.setVisibility(View.VISIBLE); // show the filter bar
        loadData(); // refresh the data
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation only changes the adapter's landscape flag and rebinds every item. The data is
        // not reloaded.
        boolean isInLandscape = AppContext.isLandscape();
        libraryAdapter.setIsInLandscape(isInLandscape);
        libraryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The recycler may have been rebuilt while the screen was away, so the progress of the
        // running download is pushed again directly rather than waiting for the next broadcast.
        IssueDownloadService.DownloadItem currentDownload = IssueDownloadService.getCurrentDownload();
        Log.debug("Slider - onResume()");

        if (currentDownload != null) {
            Log.debug("Slider - onResume() - update progress");
            setDownloadUpdateProgress(Document.DocumentLibraryStatus.DOWNLOADING, currentDownload.getDocumentRemoteId(), currentDownload.getProgress());
        }
    }

    /**
     * Queries the local database on a separate thread. The filter is applied only when a calendar
     * or a type is given; with neither, the query has no filter.
     */
    protected void loadDbData(final Calendar calendar, final int range, final String filterType) {
        FindDocumentsInDb findDocumentsInDb = new FindDocumentsInDb() {
            @Override
            public void onSuccess(List<Document> documents) {
                // The running flag is cleared before hideProgress, so the bar hides if the backend
                // task has already finished. showData runs first, so the items are bound before
                // the bar disappears.
                dbDocuments = documents;
                dbDataLoaded = true;

                dbAsyncRunning = false;
                showData();
                hideProgress();
            }

            @Override
            public void onFailed(AbstractAsyncTask.FailHolder failHolder, List<Document> defaultReturn) {
                // On failure the previous dbDocuments value stays and dbDataLoaded stays false.
                // Only the progress state is updated.
                dbAsyncRunning = false;
                hideProgress();
            }
        };
        if (calendar != null || filterType != null) {
            findDocumentsInDb.setFilter(calendar, range, filterType);
        }
        findDocumentsInDb.executeOnSeparateThread();
    }

    /**
     * The URL arguments are positional: the shop limit if one is set, then a date range written as
     * "yyyy-MM-dd:yyyy-MM-dd", then the content type if one is set.
     */
    protected void loadBackendData(final Calendar calendar, final int range, final String filterType) {
        // prepare url
        List<Object> args = new ArrayList<>();

        int shopLimit = AppContext.modConfig().getInt(AbstractModConfig.Integers.SHOP_ISSUES_LIMIT);
        // A limit of -1 means no limit, and the argument is left out completely, so the later
        // arguments move one position forward.
        if (shopLimit != -1) {
            args.add(shopLimit);
        }

        String url;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        if (isFiltered) {
            if (calendar != null) {
                // The range runs from the start to the end of the filtered month or year. DateUtil
                // works out both ends from the calendar and the range field.
                args.add(sdf.format(new Date(DateUtil.getStart(calendar, range))) + ":" + sdf.format(new Date(DateUtil.getEnd(calendar, range))));
            }

            if (filterType != null) {
                args.add(filterType);
            }

            // A filtered request uses the SHOP_DATE URL. It is built even if neither a calendar
            // nor a type was added.
            url = AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.SHOP_DATE, args.toArray(new Object[args.size()]));
        } else {
            // Both calendars start at the current time. After the roll, the range runs from the
            // start of this year to the end of next year.
            Calendar thisYear = Calendar.getInstance();
            Calendar nextYear = Calendar.getInstance();
            // With no filter the shop covers the current year through the next one.
            nextYear.roll(Calendar.YEAR, 1);
            args.add(sdf.format(new Date(DateUtil.getStart(thisYear, Calendar.YEAR))) + ":" + sdf.format(new Date(DateUtil.getEnd(nextYear, Calendar.YEAR))));

            url = AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.SHOP, args.toArray(new Object[args.size()]));
        }

        // Both error paths go to the subclass through onBackendRequestError. The running flag is
        // cleared only in extendedOnPostExecuteEnds, so the progress bar waits for that call.
        new AbstractDocumentDownloadJsonAsyncTask(url) {

            @Override
            public void onSuccess(List<Document> documents) {
                backendDocuments = documents;
                backendDataLoaded = true;

                showData();
            }

            @Override
            public void onJsonErrorResponse(String code, String message) {
                onBackendRequestError();
            }

            @Override
            public void onFailedWithoutErrorResponse(Throwable e) {
                onBackendRequestError();
            }

            @Override
            public void extendedOnPostExecuteEnds(List<Document> documents) {
                backendAsyncRunning = false;
                hideProgress();
            }

        }.setReportConnectionProblems((getFragmentType() == Fragment.SHOP)).executeOnSeparateThread();
    }

    protected void loadDataForOverriding() {
        // will be only overwritten if needed
    }

    /**
     * Final so that every reload resets the same state. Subclasses add their own work through
     * loadDataForOverriding, which runs first. For example, filterMonth 4 with filterYear -1 gives
     * the current year, May, and range MONTH.
     */
    protected final void loadData() {
        Log.debug("LibraryFragmentAbstract - loadData()");
        loadDataForOverriding();

        Calendar calendar = null;
        int range = Calendar.YEAR;
        String filterType = null;
        if (isFiltered) {
            calendar = Calendar.getInstance(Locale.getDefault());
            if (filterMonth != -1) {
                // Day 1 exists in every month, so a later day does not roll over into the next one.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, filterMonth);
                range = Calendar.MONTH;
            }

            if (filterYear != -1) {
                calendar.set(Calendar.YEAR, filterYear);
            }

            if (this.filterType != null) {
                // The type's remote id is passed to both queries as a string.
                filterType = "" + this.filterType.remoteId;
            }
        }

        showProgress();

        // The adapter is emptied and both flag pairs are reset before either task starts. The
        // tasks run in parallel and may finish in either order.
        libraryAdapter.clearItems();
        backendDataLoaded = false;
        dbDataLoaded = false;
        backendAsyncRunning = true;
        dbAsyncRunning = true;

        loadDbData(calendar, range, filterType);
        loadBackendData(calendar, range, filterType);
    }


    protected final void showData() {
        // The callbacks can arrive after the fragment is detached or before its views exist, and
        // in that case nothing is shown.
        if (getActivity() == null || info == null) {
            return;
        }
        Log.debug("LibraryFragmentAbstract - showData()");

        templateShowData();

        Intent intent = getActivity().getIntent();
        // The launching intent can ask the screen to scroll to a document with a given remote id.
        // This check runs after every showData call, so it runs once for each source that answers.
        boolean centerOnGivenRemoteId = intent.getBooleanExtra("extras_center_on_given_remote_id", false);
        if (centerOnGivenRemoteId) {
            long documentRemoteId = intent.getLongExtra("domain_document_remote_id", -1);
            int position = libraryAdapter.getItemPositionByRemoteItemId(documentRemoteId);
            if (position != -1) {
                recyclerView.setSelection(position);
            }
        }
    }

    protected abstract void templateShowData();

    abstract void onRemoved(final int position, final Document document);


    /**
     * Each finishing task calls this method, but the bar hides only after the second one, when
     * both running flags are false and the fragment is still added.
     */
    protected void hideProgress() {
        if (activityInterface != null && isAdded() && !dbAsyncRunning && !backendAsyncRunning) {
            activityInterface.hideProgressBar();
        }
    }

    protected void showProgress() {
        if (activityInterface != null && isAdded()) {
            activityInterface.showProgressBar();
        }
    }

    /**
     * Replaces the grid with a message, for example when a subclass finds no documents or receives
     * an error.
     */
    protected void showInfo(int messageResId) {
        recyclerView.setVisibility(View.GONE);
        info.setText(messageResId);
        info.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The filter starts empty, and only the actions added by the subclass make
        // loadDataReceiver react.
        IntentFilter intentFilter = new IntentFilter();
        registerLoadDataReceiverActions(intentFilter);

        if (loadDataReceiver != null) {
            getActivity().registerReceiver(loadDataReceiver, intentFilter);
        }
    }

    protected abstract void registerLoadDataReceiverActions(IntentFilter intentFilter);

    abstract protected void onBackendRequestError();

    @Override
    public void onPause() {
        // The bar is hidden only if both loads have already finished. A pause during loading
        // leaves it for the callbacks to hide.
        hideProgress();
        super.onPause();
    }

    @Override
    public void onStop() {
        // This is the pair of the registration in onStart. An open delete dialog is also dismissed
        // here so it does not outlive the visible screen.
        if (loadDataReceiver != null) {
            getActivity().unregisterReceiver(loadDataReceiver);
        }
        if (deleteDownloadedDocumentDialog != null) {
            deleteDownloadedDocumentDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        viewsDestroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // These receivers were registered in onCreate and are unregistered here, their matching
        // point in the lifecycle.
        uiComponentContext.unbind();
        getActivity().unregisterReceiver(downloadStatusReceiver);
        getActivity().unregisterReceiver(documentReceiver);
        super.onDestroy();
    }

    /**
     * Routes a normal click according to the document's library status. Any status other than the
     * three handled below does nothing.
     */
    private class OnContainerItemClickListener implements LibraryOnItemClickListener {

        @Override
        public void onItemClick(Document document, View view, int position) {
            Log.debug("Document clicked - status: " + document.getDocumentLibraryStatus());
            switch (document.getDocumentLibraryStatus()) {
                case NONE:
                    // A database document that has not been downloaded opens directly if a
                    // download variant is available; otherwise it goes to the shop detail page, as
                    // shop items always do.
                    if (document.getDocumentCreationType() == Document.DocumentCreationType.DB) {
                        Cfg.DownloadVariant dv = document.getPreferredAvailableDownloadVariant();
                        if (dv != null) {
                            IntentUtil.startDocumentActivity(LibraryFragmentAbstract.this.getActivity(), document, dv);
                        } else {
                            IntentUtil.startShopDocumentDetailActivity(LibraryFragmentAbstract.this.getActivity(), document);
                        }
                    } else {
                        IntentUtil.startShopDocumentDetailActivity(LibraryFragmentAbstract.this.getActivity(), document);
                    }
                    break;
                case DOWNLOADED:
                    // A downloaded document opens the full version when full versions are
                    // supported and one exists (not -1). Without full-version support, it opens
                    // the lite version if the lite module is enabled and a lite version exists.
                    // Otherwise it falls back to the detail page.
                    if (AppContext.isFullVersionSupported() && document.getFullVersion() != -1) {
                        IntentUtil.startDocumentActivity(LibraryFragmentAbstract.this.getActivity(), document, Cfg.DownloadVariant.FULL);
                    } else if (!AppContext.isFullVersionSupported() && AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_LITE_VERSION) && document.getLiteVersion() != -1) {
                        IntentUtil.startDocumentActivity(LibraryFragmentAbstract.this.getActivity(), document, Cfg.DownloadVariant.LITE);
                    } else {
                        IntentUtil.startShopDocumentDetailActivity(LibraryFragmentAbstract.this.getActivity(), document);
                    }
                    break;
                case UPDATE:
                    // A document with an update goes to the detail page, where the update can be
                    // obtained.
                    IntentUtil.startShopDocumentDetailActivity(LibraryFragmentAbstract.this.getActivity(), document);
                    break;
            }
        }
    }
}
