/*
 * Shows the detail screen for one shop document and, depending on its purchase and storage state,
 * offers open, download or update rows for a full and a lite variant, login and register rows, and
 * in-app purchase options. The document can come from three sources: the launching intent, the
 * local database and a backend JSON request. The two async loads each set a Status flag and call
 * onJsonAndDbDocumentReady, which goes on only once both report SUCCESS. Two more joins gate
 * progress: initInAppPurchase waits for pending scheduled backend requests to sync and for the
 * final document, and queryInAppPurchaseProductsDetails waits for both the backend purchase
 * options and the payment gateway initialization. Broadcast receivers for download status, login
 * and purchase sync re-enter these paths, and unbind unregisters them and stops further product
 * queries.
 */
package de.velbefen.epaper.android.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.ui.view.PresetSizeImageView;
import de.velbefen.android.generic.util.BackgroundForegroundActivityHelper;
import de.velbefen.android.generic.util.DeprecatedAndroid;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.PurchaseOption;
import de.velbefen.epaper.android.base.db.ScheduledTable;
import de.velbefen.epaper.android.base.file.ExternalStorage;
import de.velbefen.epaper.android.base.file.FileStorage;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment;
import de.velbefen.epaper.android.base.plugins.PluginFactory;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.AbstractInAppPurchase;
import de.velbefen.epaper.android.base.plugins.preview.Preview;
import de.velbefen.epaper.android.base.plugins.userManager.AbstractUserManager;
import de.velbefen.epaper.android.base.receivers.AbstractDownloadStatusReceiver;
import de.velbefen.epaper.android.base.services.IssueDownloadService;
import de.velbefen.epaper.android.base.task.AbstractDocumentDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.task.AbstractDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.ui.library.LibraryViewPagerFragmentAdapter;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.ImageSize;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShopDetailActivity extends AppCompatActivity {

    /**
     * Request code passed to inAppPurchase.purchase and matched again in onActivityResult, so that
     * the store's result is routed back to the purchase plugin.
     */
    public static final int PURCHASE_REQUEST_CODE = 1;
    /**
     * Load state of one document source: NONE before a result arrives, and SUCCESS once one
     * arrived, even a null one. FAILED is set only for the JSON request; the DB side is only ever
     * NONE or SUCCESS.
     */
    private enum Status {NONE, SUCCESS, FAILED}
    /**
     * Built from the intent extras, or a bare document holding only the remote id. Its remote id
     * keys the DB lookup, the JSON URL and the matching of download-status broadcasts.
     */
    protected Document intentDocument;
    protected Document dbDocument;
    protected Document jsonDocument;
    /**
     * The document that all UI and purchase logic reads. It is taken from the intent for
     * DB-created documents, or from the JSON document once both loads have succeeded.
     */
    protected Document finalDocument;
    protected Status jsonDocumentStatus = Status.NONE;
    protected Status dbDocumentStatus = Status.NONE;
    /**
     * Keeps the size suffix from being appended to the row labels twice, because
     * onJsonAndDbDocumentReady runs again after a download refresh or a login.
     */
    private boolean fileSizeShown = false;
    private UiComponentContext uiComponentContext;

    private TextView info;
    private PresetSizeImageView image;
    private ViewGroup options;
    private ViewGroup payments;
    private AbstractInAppPurchase inAppPurchase;
    private BroadcastReceiver downloadStatusReceiver;
    private BroadcastReceiver loginReceiver;
    private BroadcastReceiver scheduledPurchasesSyncedReceiver;
    private BroadcastReceiver scheduledPurchaseSyncedReceiver;

    /**
     * One half of the product-details join, set by the gateway's onInitialized callback;
     * purchaseOptionsPrepared is the other half, set when the backend options arrive.
     */
    private boolean paymentGatewayPrepared = false;
    private boolean purchaseOptionsPrepared = false;
    /**
     * Backend purchase options. onProductDetailsFetched removes entries without store details from
     * this same list in place.
     */
    private List<PurchaseOption> purchaseOptions;

    /**
     * Rows for the full variant; each is inflated only when passed to showElements.
     */
    private RowHolder download;
    private RowHolder update;
    private RowHolder open;

    /**
     * Rows for the lite variant, built the same way as the full ones but with the lite label.
     */
    private RowHolder downloadLite;
    private RowHolder updateLite;
    private RowHolder openLite;

    private RowHolder login;
    private RowHolder register;

    /**
     * Set by the user manager's completion callback; init does nothing until it holds.
     */
    private boolean userManagerPrepared;
    private boolean scheduledPaymentsDone;
    /**
     * Makes init run at most once per activity instance.
     */
    private boolean initialized;
    private boolean isFinalDocumentReady;
    /**
     * Makes initInAppPurchase build the rows only once; the download-status refresh and the login
     * receiver reset it so the rows are rebuilt.
     */
    private boolean inAppPurchaseInitialized;

    /**
     * Set by unbind so that a late gateway or options callback no longer queries product details.
     */
    private boolean isUnbound = false;

    /**
     * Stays null when the intent carries no caller extra, so the NEWS and BOOKMARKS checks are
     * then both false.
     */
    private CallType callType;

    /**
     * Defines from where the activity is called.
     */
    public enum CallType {
        LIBRARY_LOCAL,
        LIBRARY_SHOP,
        BOOKMARKS,
        NEWS;
    }


    @SuppressLint("WrongViewCast") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shop_detail_activity);
        uiComponentContext = new UiComponentContext(this, UiComponentContext.EpaperActivity.SHOP_DOCUMENT_DETAIL);
        Bundle extras = getIntent().getExtras();
        // The document bundle is optional; without it only a remote id extra can identify the
        // document.
        if (extras != null && extras.containsKey("domain_document")) {
            intentDocument = new Document().fromBundle(extras.getBundle("domain_document"));
        }
        // A document created from the DB already carries local state, so it serves as both the DB
        // and the final document, and init then skips the DB lookup.
        if (intentDocument != null && intentDocument.getDocumentCreationType() == Document.DocumentCreationType.DB) {
            dbDocument = intentDocument;
            finalDocument = intentDocument;
        }
        else if (intentDocument == null) {
            // Without a bundle, a bare document holds only the remote id extra; a missing extra
            // yields -1, which the check below rejects.
            intentDocument = new Document();
            intentDocument.setRemoteId(getIntent().getLongExtra("domain_document_remote_id", -1));
        }

        // A remote id of -1 means the intent named no document; the screen shows an error toast
        // and closes, and no views or receivers are set up.
        if (intentDocument == null || intentDocument.getRemoteId() == -1) {
            Log.error("ShopDetailActivity finished because of missing data in intent.");
            Toast.makeText(this,
                    R.string.generic_error,
                    Toast.LENGTH_LONG).show();
            finishAfterError();
        }
        else {
            image = (PresetSizeImageView) findViewById(R.id.image);
            ImageSize.Type type;
            // Phones and tablets use different image size types for the same display measurements.
            if (AppContext.isPhone()) {
                type = ImageSize.Type.SHOP_DETAIL_PHONE;
            }
            else {
                type = ImageSize.Type.SHOP_DETAIL_TABLET;
            }
            // The image view gets fixed dimensions from the display height and width and the
            // configured preview page ratio before any image loads, so the layout does not jump
            // when the picture arrives.
            Point imageDimensions = ImageSize.getSize(AppContext.getDisplayHeight(), AppContext.getDisplayWidth(),
                    AppContext.modConfig().getDouble(AbstractModConfig.Doubles.PREVIEW_PAGE_RATIO), type);
            image.presetDimensions(imageDimensions.x, imageDimensions.y);
            image.setBackgroundColor(DeprecatedAndroid.getColor(ShopDetailActivity.this, R.color.shop_detail_image_bg));

            // The plugin may be null; then no listener is set, and toBePurchased shows a
            // no-options note to logged-in users.
            inAppPurchase = PluginFactory.getInAppPurchase(this);

            if (inAppPurchase != null) {
                inAppPurchase.setOnAsyncListener(new AbstractInAppPurchase.OnAsyncListener() {
                    // Runs after a successful store purchase: it starts a service that posts the
                    // receipt to the backend for this document, then waits for that sync's success
                    // or failure broadcast.
                    public void onPurchaseResult(Map<String, String> postParams) {
                        Log.debug("InAppPurchase - onAsyncListener.onPurchaseResult() start");
                        AppContext.flurry().logEvent(Flurry.Event.ACTION_SHOP_DETAIL_PURCHASE_SUCCESSFUL);
                        Log.debug("Google checkout successful. Post params: ");
                        // Only the parameter keys are logged, not their values.
                        for (Map.Entry<String, String> param : postParams.entrySet()) {
                            Log.debug("key: " + param.getKey());
                        }
                        IntentUtil.startSendReceiptService(ShopDetailActivity.this,
                                AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.PURCHASE_RECEIPT, finalDocument.getRemoteId()),
                                postParams, finalDocument.getRemoteId());
                        scheduledPurchaseSyncedReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // The receiver removes itself on the first sync broadcast it
                                // receives, before checking which document that broadcast
                                // concerns.
                                unregisterScheduledPurchaseSyncedReceiver();
                                uiComponentContext.getProgressBar().hide();

                                long documentRemoteId = intent.getLongExtra("domain_document_remote_id", -1);
                                // Only a broadcast for this document changes the UI: success marks
                                // it purchased and rebuilds the rows through purchased(); failure
                                // clears the payment views and adds the pending-payment note.
                                if (documentRemoteId == finalDocument.getRemoteId()) {
                                    if (Constants.BROADCAST_SYNC_PURCHASE_SUCCESSFUL.equals(intent.getAction())) {
                                        finalDocument.setPurchased(true);
                                        purchased();
                                    }
                                    else {
                                        payments.removeAllViews();
                                        appendInfoText(R.string.pending_payment);
                                    }
                                }
                            }
                        };
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(Constants.BROADCAST_SYNC_PURCHASE_SUCCESSFUL);
                        intentFilter.addAction(Constants.BROADCAST_SYNC_PURCHASE_FAILED);
                        registerReceiver(scheduledPurchaseSyncedReceiver, intentFilter);
                    }

                    // Runs once the store has returned product details. Options whose details are
                    // still null are dropped, and the rest are inflated. For example, three
                    // options where the second has no details give two rows, and the second of
                    // those is flagged as last.
                    public void onProductDetailsFetched() {
                        payments.removeAllViews();

                        // Removing through the iterator needs a list that supports remove, which
                        // is why prepareResult copies the parsed array into an ArrayList.
                        for (Iterator<PurchaseOption> iter = purchaseOptions.iterator(); iter.hasNext(); ) {
                            PurchaseOption purchaseOption = iter.next();
                            if (purchaseOption.getDetails() == null) {
                                iter.remove();
                            }
                        }
                        for (int i = 0; i < purchaseOptions.size(); i++) {
                            boolean last = i + 1 == purchaseOptions.size();
                            inflatePurchaseOption(purchaseOptions.get(i), last);
                        }
                    }

                    // The gateway half of the join; the query runs here only if the purchase
                    // options have already arrived.
                    public void onInitialized() {
                        paymentGatewayPrepared = true;
                        queryInAppPurchaseProductsDetails();
                    }

                    // Every failure clears the payment views and replaces, rather than appends,
                    // the info text with a message for its code; any other code is only logged.
                    public void onFailed(AbstractInAppPurchase.ErrorCode code) {
                        payments.removeAllViews();
                        Log.error("In App Purchase failed, code: " + code);
                        switch (code) {
                            case INIT_FAILED:
                                setInfoText(getString(R.string.payment_gateway_not_initialized));
                                break;

                            case PENDING_PAYMENT:
                                setInfoText(getString(R.string.pending_payment));
                                break;

                            case GET_PRODUCTS_INFO:
                                setInfoText(getString(R.string.payment_product_details_failed));
                                break;

                            case PAYMENT_FAILED:
                                setInfoText(getString(R.string.payment_failed));
                                break;
                        }

                    }
                });
            }

            // The caller extra must hold an exact CallType constant name; any other non-empty
            // string makes valueOf throw IllegalArgumentException.
            String caller = getIntent().getStringExtra("extras_caller");
            if (!TextUtils.isEmpty(caller)) {
                callType = CallType.valueOf(caller);
            }

            options = (ViewGroup) findViewById(R.id.options);
            // Each row pairs a label, a button text, a click action and a button style. These
            // objects are only prepared here; showElements inflates the ones to display.
            download = new RowHolder(R.string.full_version, R.string.download, new View.OnClickListener() {
                public void onClick(View v) {
                    download();
                }
            }, Constants.ButtonType.DOWNLOAD);
            open = new RowHolder(R.string.full_version, R.string.open, new View.OnClickListener() {
                public void onClick(View v) {
                    open();
                }
            }, Constants.ButtonType.OPEN);
            update = new RowHolder(R.string.full_version, R.string.update, new View.OnClickListener() {
                public void onClick(View v) {
                    update();
                }
            }, Constants.ButtonType.UPDATE);

            downloadLite = new RowHolder(R.string.lite_version, R.string.download, new View.OnClickListener() {
                public void onClick(View v) {
                    downloadLite();
                }
            }, Constants.ButtonType.DOWNLOAD);
            updateLite = new RowHolder(R.string.lite_version, R.string.update, new View.OnClickListener() {
                public void onClick(View v) {
                    updateLite();
                }
            }, Constants.ButtonType.UPDATE);
            openLite = new RowHolder(R.string.lite_version, R.string.open, new View.OnClickListener() {
                public void onClick(View v) {
                    openLite();
                }
            }, Constants.ButtonType.OPEN);

            // Login and register use the constructor without a label, so their rows show only a
            // button.
            login = new RowHolder(R.string.login, new View.OnClickListener() {
                public void onClick(View v) {
                    login();
                }
            }, Constants.ButtonType.STANDARD);
            register = new RowHolder(R.string.register, new View.OnClickListener() {
                public void onClick(View v) {
                    register();
                }
            }, Constants.ButtonType.STANDARD);

            payments = (ViewGroup) findViewById(R.id.payments);
            info = (TextView) findViewById(R.id.info);

            // init is started only from this callback, once the user manager is prepared; if
            // preparation fails, the screen closes.
            AppContext.modConfig().getUserManager().onCreateShopDetailActivity(this, new AbstractUserManager.OnCompletionListener() {
                public void onComplete(Object result) {
                    userManagerPrepared = true;
                    init();
                }

                public void onFailed() {
                    finishAfterError();
                }
            });

            // Pending scheduled backend requests are synced first. With none pending the flag is
            // set at once, and initInAppPurchase returns without effect until the final document
            // is ready.
            if (AppContext.scheduledDao().countByAction(ScheduledTable.Action.BACKEND_REQUEST) == 0) {
                scheduledPaymentsDone = true;
                initInAppPurchase();
            }
            else {
                IntentUtil.startSyncScheduledItemsService(ShopDetailActivity.this);
                uiComponentContext.getProgressBar().show();
                // If the sync fails, scheduledPaymentsDone stays false, so initInAppPurchase never
                // builds rows in this activity instance; only the pending-payment note appears.
                scheduledPurchasesSyncedReceiver = new BroadcastReceiver() {
                    public void onReceive(Context context, Intent intent) {
                        unregisterScheduledPurchasesSyncedReceiver();
                        uiComponentContext.getProgressBar().hide();
                        if (Constants.BROADCAST_SYNC_PURCHASES_SUCCESSFUL.equals(intent.getAction())) {
                            scheduledPaymentsDone = true;
                            initInAppPurchase();
                        }
                        else {
                            appendInfoText(R.string.pending_payment);
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Constants.BROADCAST_SYNC_PURCHASES_SUCCESSFUL);
                intentFilter.addAction(Constants.BROADCAST_SYNC_PURCHASES_FAILED);
                registerReceiver(scheduledPurchasesSyncedReceiver, intentFilter);
            }

            // Reacts to the end or cancellation of a download by clearing the info text and, for
            // this document only, reloading its DB state.
            downloadStatusReceiver = new AbstractDownloadStatusReceiver() {
                public void onProcessingFinished() {
                    refresh();
                }

                protected void onCancelled() {
                    refresh();
                }

                private void refresh() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            info.setText("");
                            info.setVisibility(View.GONE);
                        }
                    });
                    // Compares the receiver's documentRemoteId with the intent document's id. On a
                    // match it resets the DB status and the purchase flag and reloads from the DB.
                    // That reruns onJsonAndDbDocumentReady with the last JSON status and so
                    // rebuilds the rows to reflect the new local files.
                    if (documentRemoteId == intentDocument.getRemoteId()) {
                        dbDocumentStatus = Status.NONE;
                        inAppPurchaseInitialized = false;
                        asyncDbDocument();
                    }
                }
            };
            registerReceiver(downloadStatusReceiver, IntentUtil.getDocumentDownloadStatusReceiver());
        }

    }


    /**
     * Chooses one of three start paths. With no final document, both sources load. With a library
     * document flagged for update, the DB side counts as done and only the JSON loads. Any other
     * library document is treated as fully loaded at once.
     */
    protected void init() {
        Log.debug("ShopDocumentDetail - init()");
        if (userManagerPrepared && !initialized) {
            Log.debug("ShopDocumentDetail - init() - userManager prepared.");
            initialized = true;
            if (finalDocument == null) {
                Log.debug("ShopDocumentDetail - init() - finalDocument is null");
                dbDocumentStatus = Status.NONE;
                jsonDocumentStatus = Status.NONE;
                asyncDbDocument();
                asyncJsonDocument();
            } else {
                if (finalDocument.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.UPDATE) {
                    Log.debug("ShopDocumentDetail - init() - came from library - update needed");
                    dbDocumentStatus = Status.SUCCESS;
                    jsonDocumentStatus = Status.NONE;
                    //document from local library has update available, retrieve it from json.
                    asyncJsonDocument();
                } else {
                    Log.debug("ShopDocumentDetail - init() - came from library to pick lite/full to open");
                    // Shows both open rows immediately; onJsonAndDbDocumentReady then replaces
                    // them through purchased() or toBePurchased().
                    showElements(new RowHolder[]{open, openLite}, View.GONE);
                    dbDocumentStatus = Status.SUCCESS;
                    jsonDocumentStatus = Status.SUCCESS;
                    onJsonAndDbDocumentReady();
                }
            }
        }
    }


    private void asyncDbDocument() {
        // Looks up the document off the UI thread by the current storage type and the intent
        // document. The result is stored even when null, and the DB side is marked SUCCESS in
        // extendedOnPostExecuteEnds; onSuccess is left empty.
        new AbstractAsyncTask<Document>() {
            public void onSuccess(Document result) {

            }

            @Override
            public void extendedOnPostExecuteEnds(Document result) {
                dbDocument = result;
                dbDocumentStatus = Status.SUCCESS;
                Log.debug("ShopDocumentDetail - call documentReady from Db success().");
                onJsonAndDbDocumentReady();
            }


            protected Document extendedDoInBackground() {
                return AppContext.documentDao().findByStorageTypeAndRemoteId(AppContext.prefs().getStorageType(), intentDocument);
            }
        }.setShowProgressBar().setContextListener(uiComponentContext).execute();
    }


    private void asyncJsonDocument() {
        // Fetches the single-issue JSON for the intent's remote id. A null or empty list is routed
        // to the failure branch, and only the first element is used otherwise.
        new AbstractDocumentDownloadJsonAsyncTask(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.SHOP_ONE_ISSUE, intentDocument.getRemoteId())) {
            public void onSuccess(List<Document> result) {
                if (result == null || result.size() == 0) {
                    extendedOnFailed(null);
                } else {
                    jsonDocument = result.get(0);
                    jsonDocumentStatus = Status.SUCCESS;
                    Log.debug("ShopDocumentDetail - call documentReady from Json success(), preview: " + jsonDocument.hasPreview() + ", title: " + jsonDocument.getTitle());
                    onJsonAndDbDocumentReady();
                }
            }

            protected void extendedOnFailed(FailHolder failHolder) {
                jsonDocumentStatus = Status.FAILED;
                Log.debug("ShopDocumentDetail - call documentReady from Json fail().");
                onJsonAndDbDocumentReady();
            }
        }.setShowProgressBar().setContextListener(uiComponentContext).execute();
    }


    /**
     * Appends text to a row's label, whether or not the row has been inflated yet.
     */
    protected void updateButtonText(RowHolder rowHolder,String text) {
        rowHolder.updateText(text);
    }

    /**
     * Called by both loads, so it runs once per arriving result and acts only on combinations
     * where the backend failed or both sides succeeded.
     */
    protected void onJsonAndDbDocumentReady() {
        Log.debug("ShopDetailActivity - onJsonAndDbDocumentReady()");
        // The backend failed but the DB returned a document. If that document is downloaded and
        // has a preferred available variant, it opens directly and this screen closes; otherwise
        // an error toast shows and the screen closes.
        if (jsonDocumentStatus == Status.FAILED && dbDocumentStatus == Status.SUCCESS && dbDocument != null) {
            Log.debug("ShopDetailActivity - onJsonAndDbDocumentReady() - backend failed");
            Cfg.DownloadVariant dv = dbDocument.getPreferredAvailableDownloadVariant();
            if (dbDocument.isDownloaded() && dv != null) {
                Log.debug("ShopDetailActivity - onJsonAndDbDocumentReady() - open document directly.");
                IntentUtil.startDocumentActivity(this, dbDocument, dv);
                finish();
            }
            else {
                Log.debug("ShopDetailActivity - onJsonAndDbDocumentReady() - none document is ready for opening, report error.");
                Toast.makeText(this,
                        R.string.generic_error,
                        Toast.LENGTH_LONG).show();
                finishAfterError();
            }
        }
        else if(jsonDocumentStatus == Status.FAILED && dbDocumentStatus == Status.SUCCESS) {
            // The backend failed and the DB result was null: the screen closes without a toast.
            finishAfterError();
        }
        else if (jsonDocumentStatus == Status.SUCCESS && dbDocumentStatus == Status.SUCCESS) {
            Log.debug("ShopDetailActivity - onJsonAndDbDocumentReady() - valid call");
            // A JSON document becomes the final document, enriched from the DB document when one
            // exists. If jsonDocument is null, as on the library path in init, the final document
            // from the intent stays.
            if (jsonDocument != null) {
                finalDocument = jsonDocument;
                if (dbDocument != null) {
                    jsonDocument.enhanceBackendDocumentByDbDocument(dbDocument);
                }
            }
            // The hook runs before isFinalDocumentReady is set, so an override sees the final
            // document but not yet the rows.
            finalDocumentReady();
            isFinalDocumentReady = true;
            // A size of 0 (unknown, or full version unsupported) leaves the labels alone; a
            // positive size appends " (" + readable size + ")" to both full rows, for example the
            // download and update labels.
            long fullSize = getFullSize(finalDocument);
            if (fullSize > 0 && !fileSizeShown) {
                updateButtonText(download," (" + Util.readableFileSize(fullSize) + ")");
                updateButtonText(update," (" + Util.readableFileSize(fullSize) + ")");
            }
            long liteSize = getLiteSize(finalDocument);
            if (liteSize > 0 && !fileSizeShown) {
                updateButtonText(downloadLite," (" + Util.readableFileSize(liteSize) + ")");
                updateButtonText(updateLite," (" + Util.readableFileSize(liteSize) + ")");
            }
            // Set even when both sizes were 0, so later runs never append a size.
            fileSizeShown = true;
            showMainContent();
            // Second trigger of the initInAppPurchase join; the first comes from the
            // scheduled-sync path in onCreate.
            initInAppPurchase();
        }
        else {
            Log.debug("ShopDetailActivity - onJsonAndDbDocumentReady() - not ready");
        }
    }


    /**
     * Returns 0 when the full version is unsupported, which callers treat as "show no size".
     */
    public static long getFullSize(final Document finalDocument) {
        long fullSize = 0;
        if(AppContext.isFullVersionSupported()) {
            fullSize = finalDocument.getSize(Cfg.DownloadVariant.FULL);
        }
        return fullSize;
    }


    /**
     * Returns 0 unless the lite mod flag is set, with the same meaning as in getFullSize.
     */
    public static long getLiteSize(final Document finalDocument) {
        long liteSize = 0;
        if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_LITE_VERSION)) {
            liteSize = finalDocument.getSize(Cfg.DownloadVariant.LITE);
        }
        return liteSize;
    }



    private void initInAppPurchase() {
        // Whichever of the scheduled sync and the final document arrives last does the work. For
        // example, if the sync finishes first, the call from onCreate returns without effect and
        // the later call from onJsonAndDbDocumentReady builds the rows.
        if (scheduledPaymentsDone && !inAppPurchaseInitialized && isFinalDocumentReady) {
            inAppPurchaseInitialized = true;
            if (finalDocument.isPurchased()) {
                purchased();
            } else {
                toBePurchased();
            }
        }
    }


    /**
     * Hook allowing the invoker to do something if final document is ready (called inside onJsonAndDbDocumentReady).
     */
    protected void finalDocumentReady() {};

    /**
     * Shows preview button if a preview is available and no version of the document is stored yet.
     */
    protected void showPreview() {
        Preview preview = AppContext.modConfig().getPreview();
        if(preview != null && finalDocument.hasPreview()) {
            // A version of -1 for both variants means no copy of the document is stored locally.
            if (finalDocument.getLiteVersion() == -1 && finalDocument.getFullVersion() == -1) {
                preview.prepareButtonInShopDetail((ViewGroup) findViewById(R.id.root), this, finalDocument.getRemoteId());
            }
        }
    }


    protected void showMainContent() {
        TextView name = (TextView) findViewById(R.id.name);
        name.setText(finalDocument.getTitle());

        // The subscription text is appended to the info area, below any earlier notes.
        appendInfoText(finalDocument.getSubscription());

        // The preview image URL uses a format chosen from half the display height.
        AppContext.imageCache().displayImage(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.DOCUMENT_PREVIEW_IMAGE, finalDocument.getRemoteId(),
                Cfg.getImagePreviewFormat(AppContext.getDisplayHeight() / 2)), image);
    }


    private void purchased() {
        Log.debug("ShopDocumentDetail - purchased()");
        List<RowHolder> views = new ArrayList<RowHolder>();


        Log.debug("aaaaaaaaaaaaa 1: " + AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_LITE_VERSION));

        // If either variant is already queued, neither the lite nor the full block adds a row, and
        // the queue note is shown below.
        boolean inDownloadQueue = IssueDownloadService.isDocumentAlreadyInQueue(finalDocument, Cfg.DownloadVariant.LITE)
                || IssueDownloadService.isDocumentAlreadyInQueue(finalDocument, Cfg.DownloadVariant.FULL);

        Log.debug("aaaaaaaaaaaaa 2: " + !IssueDownloadService.isDocumentAlreadyInQueue(finalDocument, Cfg.DownloadVariant.LITE));
        Log.debug("aaaaaaaaaaaaa 3: " + (callType != CallType.BOOKMARKS));
        Log.debug("aaaaaaaaaaaaa 4: " + finalDocument.hasDownloadVariant(Cfg.DownloadVariant.LITE));


        // Lite rows need the lite mod flag, nothing queued, a caller other than bookmarks, and a
        // lite variant on the document.
        if (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_LITE_VERSION)
            && !inDownloadQueue
            && callType != CallType.BOOKMARKS
            && finalDocument.hasDownloadVariant(Cfg.DownloadVariant.LITE)) {

            AbstractFileDocument fileDocument = AppContext.fileStorage().getAdapter().getFileDocument(finalDocument, Cfg.DownloadVariant.LITE);
            // A stored lite version whose file is available gives an open row, plus an update row
            // when flagged; otherwise a download row is offered.
            if (dbDocument != null && dbDocument.getLiteVersion() != -1 && fileDocument.isAvailable()) {
                determinePurchasedButtons(views, openLite, updateLite);
            }
            else {
                views.add(downloadLite);
            }
        }

        // Full rows follow the same rules as lite rows, without the bookmark restriction and with
        // the full-version support check in place of the mod flag.
        if (AppContext.isFullVersionSupported()
            && !inDownloadQueue
            && finalDocument.hasDownloadVariant(Cfg.DownloadVariant.FULL)) {

            AbstractFileDocument fileDocument = AppContext.fileStorage().getAdapter().getFileDocument(finalDocument, Cfg.DownloadVariant.FULL);
            if (dbDocument != null && dbDocument.getFullVersion() != -1 && fileDocument.isAvailable()) {
                determinePurchasedButtons(views, open, update);
            }
            else {
                views.add(download);
            }
        }
        if (IssueDownloadService.isDocumentAlreadyInQueue(finalDocument, Cfg.DownloadVariant.FULL)
                || IssueDownloadService.isDocumentAlreadyInQueue(finalDocument, Cfg.DownloadVariant.LITE)) {
            setInfoText(getString(R.string.document_already_in_download_queue));
        }

        Log.debug("ShopDocumentDetail - purchased() - buttons to show: " + views.size());
        RowHolder[] arrayViews = new RowHolder[views.size()];
        views.toArray(arrayViews);
        // Passing GONE hides the payment section, since a purchased document needs no purchase
        // options.
        showElements(arrayViews, View.GONE);
    }


    /**
     * @param secondButton (will only be added if state is update).
     */
    private void determinePurchasedButtons(List<RowHolder> views, RowHolder firstButton, RowHolder secondButton) {
        // The open button is always added; the second, update button follows only for documents
        // flagged for update.
        views.add(firstButton);
        if (finalDocument.getDocumentLibraryStatus() == Document.DocumentLibraryStatus.UPDATE) {
            //user came from library with an update available flag.
            views.add(secondButton);
        }
    }


    private void toBePurchased() {
        Log.debug("ShopDocumentDetail - toBePurchased()");
        if(!AppContext.prefs().isLogged()) {
            Log.debug("ShopDocumentDetail - toBePurchased() - login required");
            appendInfoText(R.string.payment_login_required);
            boolean registerAvailable = AppContext.modConfig().getUserManager().isRegisterAvailable();
            // The array holds one slot for login, plus one for register when the user manager
            // offers registration.
            RowHolder[] rowHolderArray = new RowHolder[(registerAvailable ? 2 : 1)];
            rowHolderArray[0] = login;
            if(registerAvailable){
                rowHolderArray[1] = register;
            }

            showElements(rowHolderArray, View.GONE);
            // After a login it clears the purchase flag and refetches the JSON document. That
            // result passes through onJsonAndDbDocumentReady and initInAppPurchase again, then the
            // receiver removes itself and the info text is cleared.
            loginReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(Constants.BROADCAST_LOGIN_DONE.equals(intent.getAction())) {
                        Log.debug("ShopDocumentDetail - loginReceiver - login done received");
                        inAppPurchaseInitialized = false;
                        asyncJsonDocument();
                        unregisterLoginReceiver();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                clearInfoText();
                            }
                        });
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.BROADCAST_LOGIN_DONE);
            registerReceiver(loginReceiver, intentFilter);
        }
        else {
            // For a logged-in user the empty array clears the option rows; showElements still runs
            // showPreview and hides payments until the options load.
            showElements(new RowHolder[0], View.GONE);
        }

        // Reset so that the product query waits for the freshly requested options, not an earlier
        // list.
        purchaseOptionsPrepared = false;
        // Without a purchase plugin, the no-options note is added only for logged-in users;
        // logged-out users already see the login note.
        if(inAppPurchase == null) {
            if(AppContext.prefs().isLogged()) {
                appendInfoText(R.string.payments_options_no_available);
            }
        }
        else if(!inAppPurchase.isAvailable()) {
            appendInfoText(R.string.in_app_billing_not_available);
        } else {
            // The gateway is initialized only once per activity; its onInitialized callback sets
            // paymentGatewayPrepared and tries the query.
            if(!paymentGatewayPrepared) {
                inAppPurchase.init(AppContext.modConfig().getString(AbstractModConfig.Strings.PURCHASE_API_KEY));
            }
            payments.setVisibility(View.VISIBLE);
            payments.removeAllViews();

            // A loading bar fills the payment area until onProductDetailsFetched or onFailed
            // clears it.
            LayoutInflater.from(ShopDetailActivity.this).inflate(R.layout.loading_bar, payments, true);

            new AbstractDownloadJsonAsyncTask<List<PurchaseOption>>(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.PURCHASE_OPTIONS, finalDocument.getRemoteId())) {
                public List<PurchaseOption> prepareResult(byte[] plain) throws Exception {
                    ObjectMapper mapper = new ObjectMapper();
                    PurchaseOption.PojoWrapper obj =
                            mapper.readValue(plain, new TypeReference<PurchaseOption.PojoWrapper>() {});
                    // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                    // to allow the removal in onProductDetailsFetched.
                    return new ArrayList<PurchaseOption>(Arrays.asList(obj.subscriptions));
                }

                protected void extendedOnFailed(FailHolder failHolder) {
                    appendInfoText(R.string.payments_no_options);
                }

                public void onSuccess(List<PurchaseOption> result) {
                    // An empty options list only adds a note; the gateway is never asked for
                    // product details.
                    if(result.size() == 0) {
                        appendInfoText(R.string.payments_no_options);
                    }
                    else {
                        inAppPurchase.setPurchaseOptions(result);
                        purchaseOptions = result;
                        purchaseOptionsPrepared = true;
                        queryInAppPurchaseProductsDetails();
                    }
                }
            }.execute();
        }
    }



    /**
     * Replaces the whole info text, unlike appendInfoText.
     */
    protected void setInfoText(String message) {
        info.setVisibility(View.VISIBLE);
        info.setText(message);
    }

    protected void clearInfoText() {
        info.setVisibility(View.GONE);
        info.setText(null);
    }


    /**
     * Resolves the string resource and delegates to the String overload.
     */
    public void appendInfoText(int resId) {
        appendInfoText(getString(resId));
    }


    @SuppressLint("SetTextI18n")
    protected void appendInfoText(String message) {
        // Each message is prefixed with a newline: appending "A" to empty text gives "\nA", and
        // then "B" gives "\nA\nB". The null check covers the error path of onCreate, where info is
        // never looked up.
        if (info != null) {
            info.setVisibility(View.VISIBLE);
            info.setText(info.getText() + "\n" + message);
        }
    }


    protected void queryInAppPurchaseProductsDetails() {
        // Runs only when both the backend options and the gateway are ready and the screen is not
        // unbound, whichever of the two arrives last.
        if (purchaseOptionsPrepared && paymentGatewayPrepared && !isUnbound) {
            inAppPurchase.getProductDetails();
        }
    }


    /**
     * Hook to get the inflation done by projects, as this method is called after product details are available.
     *
     * @param isLast is the last element in list.
     */
    protected void inflatePurchaseOption(final PurchaseOption option, boolean isLast) {
        // Inflated without attaching, then appended at the end, so options appear in list order.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.shop_detail_purchase_option, payments, false);
        // Only the last option loses its background, presumably the divider look of the layout
        // row.
        if(isLast) {
            layout.setBackgroundColor(DeprecatedAndroid.getColor(ShopDetailActivity.this, android.R.color.transparent));
        }
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(option.getTitle());
        boolean showDescription = getResources().getBoolean(R.bool.purchase_option_show_description);
        if(showDescription) {
            ((TextView)layout.findViewById(R.id.description)).setText(option.getDescription());
        }
        else {
            layout.findViewById(R.id.description).setVisibility(View.GONE);
        }
        TextView price = (TextView) layout.findViewById(R.id.price);
        price.setText(option.getDetails().getPrice());
        // The price view is the buy button; login is checked at click time, since the user may log
        // in after the options were shown.
        price.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (AppContext.prefs().isLogged()) {
                    AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_BUY);
                    inAppPurchase.purchase(option, PURCHASE_REQUEST_CODE, finalDocument.getRemoteId());
                }
                else {
                    Util.toastMeLonger(ShopDetailActivity.this,
                        getString(R.string.login_or_register),
                        2);
                }
            }
        });
        payments.addView(layout);
    }


    /**
     * One option row, built lazily: it keeps the listener, label, button text and style, while
     * root and textView exist only after inflate.
     */
    private class RowHolder {
        private  ViewGroup root;
        private final View.OnClickListener onClickListener;
        private final int buttonTextResId;
        private final Constants.ButtonType buttonType;
        private TextView textView;
        private String text;

        public RowHolder(int textResId, int buttonTextResId, View.OnClickListener onClickListener, Constants.ButtonType buttonType) {
            // The label is resolved at construction, so size suffixes added before inflation are
            // stored in this text.
            this.text = getString(textResId);
            this.onClickListener = onClickListener;
            this.buttonTextResId = buttonTextResId;
            this.buttonType = buttonType;
        }

        /**
         * Leaves text null, so inflate does not set a label for these rows.
         */
        public RowHolder(int buttonTextResId, View.OnClickListener onClickListener, Constants.ButtonType buttonType) {
            this.onClickListener = onClickListener;
            this.buttonTextResId = buttonTextResId;
            this.buttonType = buttonType;
        }

        @SuppressLint("WrongViewCast") public void inflate() {
            root = (ViewGroup) LayoutInflater.from(ShopDetailActivity.this).inflate(R.layout.shop_detail_option_row, options, false);
            // appended, so the rows stand in the order given to showElements
            options.addView(root);

            textView = (TextView) root.findViewById(R.id.text);
            if(textView != null && text != null) {
                textView.setText(text);
            }

            Button button = (Button) root.findViewById(R.id.button);
            button.setText(buttonTextResId);
            if (onClickListener != null) {
                button.setOnClickListener(onClickListener);
            }
            // The button background depends on the type; STANDARD and any other type keep the
            // layout's default.
            switch (buttonType) {
                case DOWNLOAD:
                    button.setBackgroundResource(R.drawable.download_button);
                    break;
                case UPDATE:
                    button.setBackgroundResource(R.drawable.update_button);
                    break;
                case OPEN:
                    button.setBackgroundResource(R.drawable.open_button);
                    break;
            }
        }


        @SuppressLint("SetTextI18n") public void updateText(String text) {
            // Before inflation the suffix is stored, and after inflation it is appended to the
            // shown text only. For example, a label holding the full-version text gains " (" +
            // size + ")" in either case.
            if(textView == null) {
                this.text = this.text + text;
            }
            else {
                textView.setText(textView.getText() + text);
            }
        }


        public void remove() {
            // A no-op for a row that was never inflated.
            if (root != null) {
                options.removeView(root);
            }
        }


        public void removeBg() {
            // Needs root, so it must only be called after inflate, as showElements does.
            root.setBackgroundColor(DeprecatedAndroid.getColor(ShopDetailActivity.this, android.R.color.transparent));
        }

    }


    private void showElements(RowHolder[] viewsToBeShown, int paymentsVisibility) {
        // Rebuilds the option rows from scratch in the given order. For a purchased document, the
        // row at index length - 2 loses its background; for example, with three rows the second
        // does.
        options.removeAllViews();
        int i = 0;
        for (RowHolder show : viewsToBeShown) {
            show.inflate();
            if (viewsToBeShown.length == (i + 2) && finalDocument.isPurchased()) {
                show.removeBg();
            }
            i++;
        }
        // The preview button is reconsidered each time the rows change.
        showPreview();
        payments.setVisibility(paymentsVisibility);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.debug("onActivityResult, requestcode:" + requestCode + ", resultCode: " +resultCode);
            switch (requestCode) {
                case PURCHASE_REQUEST_CODE:
                    Log.debug("GOOGLE_CHECKOUT_PURCHASE_REQUEST_CODE:" + resultCode);
                    // The purchase result goes to the purchase plugin, which then reports back
                    // through the listener set in onCreate.
                    inAppPurchase.handleActivityResult(requestCode, resultCode, data);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without adding items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }


    public void open() {
        AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_OPEN_FULL);
        // Forwards the optional page and article id extras, -1 when absent, then closes this
        // screen.
        IntentUtil.startDocumentActivity(this, finalDocument, Cfg.DownloadVariant.FULL, getIntent().getIntExtra("domain_page", -1),
                getIntent().getLongExtra("domain_article_id", -1), true);
        finish();
    }


    public void download() {
        AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_DOWNLOAD_FULL);
        // In development builds with an overridden download URL, a long toast names that URL
        // before the download starts.
        if (AppContext.isDev() && AppContext.prefs().hasHtmlIssueOverriddenDownloadUrl(DevelopmentDialogFragment.HtmlIssueDownloadUrlType.OFFLINE)) {
            Util.toastMeLonger(
                    this,
                    "Be aware this is dev version with overridden download url, issue will be downloaded from: '"
                            + AppContext.prefs().getHtmlIssueOverriddenDownloadUrlOffline() + "'", 5);
        }

        // Goes through the same checks as every other download button.
        download(Cfg.DownloadVariant.FULL);
    }


    public void update() {
        AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_UPDATE_FULL);
        update(Cfg.DownloadVariant.FULL);
    }


    public void login() {
        AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_LOGIN);
        // Shows the login fragment that the user manager provides for logins started outside the
        // settings.
        FragmentUtil.showLoginFragment(ShopDetailActivity.this,
                AppContext.userManager().getLoginFragmentAfterLoginButtonOutsideSettingsPressed(),
                AppContext.userManager().getLoginFragmentTagAfterLoginButtonOutsideSettingsPressed());
    }


    public void register() {
        AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_REGISTER);
        FragmentUtil.showRegisterFragment(ShopDetailActivity.this);
    }


    public void openLite() {
        AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_OPEN_LITE);
        IntentUtil.startDocumentActivity(this, finalDocument, Cfg.DownloadVariant.LITE, getIntent().getIntExtra("domain_page", -1),
                getIntent().getLongExtra("domain_article_id", -1), false);
        finish();
    }


    public void downloadLite() {
        AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_DOWNLOAD_LITE);
        download(Cfg.DownloadVariant.LITE);
    }


    public void updateLite() {
        AppContext.flurry().logEvent(Flurry.Event.TAP_SHOP_DETAIL_UPDATE_LITE);
        update(Cfg.DownloadVariant.LITE);
    }


    private void download(Cfg.DownloadVariant variant) {
        // The download and update paths differ only in the isUpdate flag, which changes the space
        // estimate.
        download(variant, false);
    }


    private void update(Cfg.DownloadVariant variant) {
        download(variant, true);
    }


    private void download(final Cfg.DownloadVariant variant, final boolean isUpdate) {
        // External storage must be writable, and enough space must be free, before the download
        // service starts; success shows a toast and leaves the screen.
        if (AppContext.prefs().getStorageType() == FileStorage.StorageType.EXTERNAL && !ExternalStorage.isWritable()) {
            Toast.makeText(ShopDetailActivity.this, getString(R.string.external_storage_unavailable), Toast.LENGTH_LONG).show();
        } else if (!isEnoughSpace(variant, isUpdate, finalDocument)) {
            IntentUtil.showNotEnoughSpaceDialog(uiComponentContext);
        } else {
            IntentUtil.startDownloadService(ShopDetailActivity.this, finalDocument, variant,
                    false);
            Toast.makeText(ShopDetailActivity.this, R.string.download_started, Toast.LENGTH_LONG).show();
            finishAfterSuccess();
        }
    }


    /**
     * Unregisters receiver if it was set before (not null).
     */
    protected void unregisterLoginReceiver() {
        if (loginReceiver != null) {
            unregisterReceiver(loginReceiver);
            // Clearing the field makes a second call a no-op, because unbind runs from both finish
            // paths and again from onDestroy.
            loginReceiver = null;
        }
    }


    /**
     * Unregisters receiver if it was set before (not null).
     */
    protected void unregisterScheduledPurchasesSyncedReceiver() {
        if (scheduledPurchasesSyncedReceiver != null) {
            unregisterReceiver(scheduledPurchasesSyncedReceiver);
            // Nulled like the login receiver, so unbind can call this repeatedly.
            scheduledPurchasesSyncedReceiver = null;
        }
    }


    /**
     * Unregisters receiver if it was set before (not null).
     */
    protected void unregisterScheduledPurchaseSyncedReceiver() {
        if (scheduledPurchaseSyncedReceiver != null) {
            unregisterReceiver(scheduledPurchaseSyncedReceiver);
            // This receiver may also have removed itself already in its own onReceive.
            scheduledPurchaseSyncedReceiver = null;
        }
    }


    /**
     * Unregisters receiver if it was set before (not null).
     */
    protected void unregisterDownloadStatusReceiver() {
        if (downloadStatusReceiver != null) {
            unregisterReceiver(downloadStatusReceiver);
            // Nulled after removal, so a second unbind does not unregister again.
            downloadStatusReceiver = null;
        }
    }


    protected void finishAfterSuccess() {
        // For NEWS callers it starts the library on the shop tab with this document's id; only the
        // other branch unbinds and finishes here.
        if (callType == CallType.NEWS) {
            IntentUtil.startLibraryActivity(ShopDetailActivity.this, LibraryViewPagerFragmentAdapter.FragmentType.SHOP, finalDocument.getRemoteId(), true);
        }
        else {
            unbind();
            super.finish();
        }
    }


    protected void finishAfterError() {
        // Unbinds before finishing, so no receiver or purchase callback acts on a closing screen.
        unbind();
        super.finish();
    }


    public static boolean isEnoughSpace(final Cfg.DownloadVariant variant, final boolean isUpdate, final Document document) {

        // An unknown size of 0 is replaced by the configured default for the variant. The size is
        // then multiplied by 2.25 for updates and 3 for new downloads: 100 units need more than
        // 225 free for an update and more than 300 for a download.
        long size = document.getSize(variant);
        if (size == 0) {
            //no file size available, use default size for document calculation
            if (variant == Cfg.DownloadVariant.FULL) {
                size = AppContext.modConfig().getInt(AbstractModConfig.Integers.DEFAULT_DOCUMENT_SIZE_FULL);
            } else {
                size = AppContext.modConfig().getInt(AbstractModConfig.Integers.DEFAULT_DOCUMENT_SIZE_LITE);
            }
        }

        if (isUpdate) {
            size = (long) (size * 2.25);
        } else {
            size = size * 3;
        }

        // Free space must be strictly greater; equal space counts as too little.
        return AppContext.fileStorage().getAdapter().getAvailableSpace() > size;
    }


    @Override
    protected void onStart(){
        super.onStart();
        // Reports the start to the foreground tracking helper, the view tracking and the shared UI
        // context, then logs analytics page views.
        BackgroundForegroundActivityHelper.onActivityStart();
        AppContext.iolTracking().onActivityStart(getClass().getName()
        , getResources().getConfiguration().orientation, IOL.Category.VIEW_SHOP_DETAIL);
        uiComponentContext.onActivityStart(this);
        AppContext.flurry().pageView();
        AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_SHOP_DETAIL);
    }

    @Override
    protected void onStop(){
        // View tracking stops before super.onStop, while the helper and the UI context are
        // notified after it.
        AppContext.iolTracking().onActivityStop(getClass().getName()
                , getResources().getConfiguration().orientation ,IOL.Category.VIEW_SHOP_DETAIL);
        super.onStop();
        BackgroundForegroundActivityHelper.onActivityStop();
        uiComponentContext.onActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        // Safe after an earlier unbind from a finish path, since every step checks its own state.
        unbind();
        super.onDestroy();
    }

    private void unbind() {
        // Set first, so that any product-details callback arriving during teardown is ignored.
        isUnbound = true;
        unregisterLoginReceiver();
        unregisterScheduledPurchasesSyncedReceiver();
        unregisterScheduledPurchaseSyncedReceiver();
        unregisterDownloadStatusReceiver();
        if(!uiComponentContext.isUnbound()) {
            uiComponentContext.unbind();
        }
        // The purchase plugin is unbound only when it exists and has not been unbound already.
        if (inAppPurchase != null && !inAppPurchase.isUnbound()) {
            inAppPurchase.unbind();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case LibraryActivity.REQUEST_PERMISSION_CODE_GET_ACCOUNTS_LOGIN:
                // A grant is broadcast as granted. A denial for which no rationale should be shown
                // is stored as denied forever, and the denial is broadcast either way.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    de.velbefen.android.generic.util.IntentUtil.broadcastPermissionAllowanceChanged(ShopDetailActivity.this, requestCode, PackageManager.PERMISSION_GRANTED);
                }
                else {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                        AppContext.prefs().setPermissionsGetAccountsDeniedForever(true);
                    }
                    de.velbefen.android.generic.util.IntentUtil.broadcastPermissionAllowanceChanged(ShopDetailActivity.this, requestCode, PackageManager.PERMISSION_DENIED);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
