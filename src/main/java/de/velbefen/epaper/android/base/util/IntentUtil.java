/*
 * Builds and fires the app's Android intents from static helpers. These cover activity starts,
 * either by explicit class or by URI scheme, and action-only broadcasts for download, sync,
 * storage and generic-action events. They also cover explicit service starts, broadcast intents
 * for the home-screen widget, and hand-offs to external mail, store, browser and video apps. Data
 * travels as intent extras under plain string keys: documents are packed through toBundle and
 * enums are sent as their name strings, so each receiver must read the same key with the same
 * type. The shop detail and search result classes, and the URI schemes that route the reader and
 * the catalogue, come from AppContext.modConfig(). The IntentFilter factories near the end pair
 * with the broadcast senders above them.
 */
package de.velbefen.epaper.android.base.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.LibraryActivity;
import de.velbefen.epaper.android.base.MaintenanceActivity;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.ShopDetailActivity;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.catalogue.CatalogueActivity;
import de.velbefen.epaper.android.base.dialogs.Abstract1ButtonAlertDialog;
import de.velbefen.epaper.android.base.plugins.renderer.html.HtmlActivity;
import de.velbefen.epaper.android.base.search.SearchResultsActivity;
import de.velbefen.epaper.android.base.services.BookmarkSyncFromBackendService;
import de.velbefen.epaper.android.base.services.BookmarkSyncToBackendService;
import de.velbefen.epaper.android.base.services.ConfigDownloadService;
import de.velbefen.epaper.android.base.services.IssueDownloadService;
import de.velbefen.epaper.android.base.services.SendReceiptService;
import de.velbefen.epaper.android.base.services.SyncScheduledItemsService;
import de.velbefen.epaper.android.base.services.WebTemplatesDownloadService;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.ui.library.LibraryViewPagerFragmentAdapter;
import de.velbefen.epaper.android.base.widget.EpaperAppWidgetProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.ExceptionHandler;

/**
 * Has no fields and keeps no state between calls; every method is static and only builds, sends or
 * starts intents, so the methods can be called in any order.
 */
public class IntentUtil {

    public static void startMaintenanceActivity(Context context, int finishCode) {
        // The finish code is carried under the key "extras_SIZE", so MaintenanceActivity has to
        // read it back under that exact key.
        Intent intent = new Intent(context, MaintenanceActivity.class);
        intent.putExtra("extras_SIZE", finishCode);
        context.startActivity(intent);

    }

    public static void startLibraryActivity(Context context) {
        Intent intent = new Intent(context, LibraryActivity.class);

        context.startActivity(intent);
    }

    /**
     * The flags are added to an otherwise flag-free intent, so the caller's value is the complete
     * launch flag set for the library start.
     */
    public static void startLibraryActivity(Context context, int flags) {
        Intent intent = new Intent(context, LibraryActivity.class);
        intent.addFlags(flags);

        context.startActivity(intent);
    }

    /**
     * The fragment type is an enum and goes in as a Serializable extra. The remote id and the
     * centering flag travel with it, and LibraryActivity decides what to do with them.
     */
    public static void startLibraryActivity(Context context, LibraryViewPagerFragmentAdapter.FragmentType fragmentType, long selectedDocRemoteId, boolean centerOnRemoteId) {
        Intent intent = new Intent(context, LibraryActivity.class);
        intent.putExtra("extras_landing_fragment", fragmentType);
        intent.putExtra("domain_document_remote_id", selectedDocRemoteId);
        intent.putExtra("extras_center_on_given_remote_id", centerOnRemoteId);
        context.startActivity(intent);

    }

    /**
     * The four shorter overloads all funnel into the six-argument form. They fill -1 for an absent
     * remote id, page and article, and null for an absent document and caller. This overload sends
     * only the document, with page -1 and article -1.
     */
    public static void startShopDocumentDetailActivity(Context context, Document document) {
        startShopDocumentDetailActivity(context, -1, document, -1, -1, null);
    }

    public static void startShopDocumentDetailActivity(Context context, Document document, int pageIndex, long articleId) {
        startShopDocumentDetailActivity(context, -1, document, pageIndex, articleId, null);
    }

    public static void startShopDocumentDetailActivity(Context context, long remoteId) {
        startShopDocumentDetailActivity(context, remoteId, null, -1, -1, null);
    }

    public static void startShopDocumentDetailActivity(Context context, long remoteId, ShopDetailActivity.CallType caller) {
        startShopDocumentDetailActivity(context, remoteId, null, -1, -1, caller);
    }

    /**
     * Starts whatever getShopDocumentDetailActivityIntent builds. The target class is looked up
     * from the mod config on every call, not cached.
     */
    public static void startShopDocumentDetailActivity(Context context, long remoteId, Document document, int pageIndex, long articleId, ShopDetailActivity.CallType caller) {
        context.startActivity(getShopDocumentDetailActivityIntent(context, remoteId, document, pageIndex, articleId, caller));
    }

    /**
     * Returns the intent without starting it, using the same -1 and null defaults as the start
     * overload that takes only a remote id.
     */
    public static Intent getShopDocumentDetailActivityIntent(Context context, long remoteId) {
        return getShopDocumentDetailActivityIntent(context, remoteId, null, -1, -1, null);
    }

    /**
     * The remote id, document and caller are each written only when present: -1 for the id, or
     * null for the other two, leaves that key out entirely. Page and article ids are always
     * written, so a receiver sees -1 there rather than a missing key. For example, remoteId 42
     * with no document and no caller gives domain_document_remote_id=42, domain_page=-1 and
     * domain_article_id=-1.
     */
    public static Intent getShopDocumentDetailActivityIntent(Context context, long remoteId, Document document, int pageNo, long articleId, ShopDetailActivity.CallType caller) {
        Intent i = new Intent(context, AppContext.modConfig().getShopDetailActivity());
        if (remoteId != -1) {
            i.putExtra("domain_document_remote_id", remoteId);
        }
        if (document != null) {
            i.putExtra("domain_document", document.toBundle());
        }
        if (caller != null) {
            i.putExtra("extras_caller", caller.name());
        }
        i.putExtra("domain_page", pageNo);
        i.putExtra("domain_article_id", articleId);

        return i;
    }

    /**
     * Defaults to page and article -1, no bookmark, no page alteration and no base intent.
     */
    public static void startDocumentActivity(Context ctx, Document document, Cfg.DownloadVariant downloadVariant) {
        startDocumentActivity(ctx, document, downloadVariant, -1, -1, null, false, null);
    }

    public static void startDocumentActivity(Context ctx, Document document, Cfg.DownloadVariant downloadVariant, int pageNo, long articleId, boolean alterPageIfDouble) {
        startDocumentActivity(ctx, document, downloadVariant, pageNo, articleId, null, alterPageIfDouble, null);
    }

    public static void startDocumentActivity(Context ctx, Document document, Cfg.DownloadVariant downloadVariant, int pageNo, long articleId, boolean alterPageIfDouble, String searchedQuery) {
        // A fresh base intent carries the search query into getHtmlActivityIntent, which then
        // fills in the rest. A null query still writes the key, with a null value. Only the FULL
        // branch of the router uses this base intent.
        Intent intent = new Intent();
        intent.putExtra("extras_search_query", searchedQuery);
        startDocumentActivity(ctx, document, downloadVariant, pageNo, articleId, null, alterPageIfDouble, intent);
    }

    public static void startDocumentActivity(Context ctx, Document document, Cfg.DownloadVariant downloadVariant, Bookmark bookmark) {
        // Opening from a bookmark always passes true for page alteration, while page and article
        // stay at -1.
        startDocumentActivity(ctx, document, downloadVariant, -1, -1, bookmark, true, null);
    }

    public static void startDocumentActivity(Context ctx, Document document, Cfg.DownloadVariant downloadVariant, int pageNo, long articleId, Bookmark bookmark, boolean alterPageIfDouble, Intent intent) {
        // Routes by download variant. FULL goes to the scheme-resolved reader with every argument.
        // LITE opens the catalogue with page and article, flags 0 and no caller, and does not pass
        // on the bookmark, the alteration flag or the base intent. A variant matching neither case
        // starts nothing, and a null variant throws NullPointerException at the switch.
        switch (downloadVariant) {
            case FULL:
                startHtmlActivity(ctx, document, pageNo, articleId, bookmark, alterPageIfDouble, intent);
                break;
            case LITE:
                startCatalogueActivity(ctx, document, downloadVariant, pageNo, articleId, 0, null);
                break;
        }

    }

    public static void startHtmlActivity(Context context, Document document, int pageNo, long articleId) {
        // Same as the seven-argument form, with no bookmark, no page alteration and a new base
        // intent.
        startHtmlActivity(context, document, pageNo, articleId, null, false, null);
    }

    /**
     * Start html activity, without a click by the user.
     *
     * @param context
     * @param document
     * @param pageNo
     * @param articleId
     * @param bookmark
     * @param alterPageIfDouble
     */
    public static void startHtmlActivityDirectly(Context context, Document document, int pageNo, long articleId, Bookmark bookmark, boolean alterPageIfDouble) {
        // The intent keeps its ACTION_VIEW action, all extras and the run-solo flags. Only the
        // routing changes, from scheme lookup to a direct start of HtmlActivity.
        Intent intent = getHtmlActivityIntent(document, pageNo, articleId, bookmark, alterPageIfDouble, null);
        intent.setData(null);   // drop the scheme so the explicit class is used
        intent.setClass(context, HtmlActivity.class);
        context.startActivity(intent);
    }

    public static void startHtmlActivityDirectly(Context context, Document document) {
        // Same as the six-argument form, with page and article -1, no bookmark and no page
        // alteration.
        Intent intent = getHtmlActivityIntent(document, -1, -1, null, false, null);
        intent.setData(null); // drop the scheme so the explicit class is used
        intent.setClass(context, HtmlActivity.class);
        context.startActivity(intent);
    }

    public static Intent getHtmlActivityIntent(Document document, int pageNo, long articleId, Bookmark bookmark, boolean alterPageIfDouble, Intent i) {

        // Fills the caller's intent when one is given, so extras already on it, such as a search
        // query, survive. The document must be non-null, because toBundle and getDocumentFormat
        // are called on it.
        if (i == null) {
            i = new Intent();
        }
        i.putExtra("domain_document", document.toBundle());
        i.putExtra("domain_page", pageNo);
        i.putExtra("domain_article_id", articleId);
        i.putExtra("EXTRAS_ALTER_PAGE_IF_DOUBLE", alterPageIfDouble);

        addFlagsRunSolo(i);

        // The bookmark key is written only when a bookmark is given, so its absence tells the
        // receiver there is none.
        if (bookmark != null) {
            i.putExtra("domain_bookmark", bookmark);
        }

        Uri data = null;
        i.setAction(Intent.ACTION_VIEW);

        // The target is chosen by the data URI, not by a class. HTML and PDF documents each get
        // their scheme string from the mod config, and an activity whose intent filter accepts
        // that scheme receives the intent. Any other format leaves data null, so the intent is
        // resolved by ACTION_VIEW alone.
        switch (document.getDocumentFormat()) {

            case HTML:
                data = Uri.parse(AppContext.modConfig().getString(AbstractModConfig.Strings.OPEN_FULL_ISSUE_SCHEME_HTML));
                break;
            case PDF:
                data = Uri.parse(AppContext.modConfig().getString(AbstractModConfig.Strings.OPEN_FULL_ISSUE_SCHEME_PDF));
                break;
        }
        i.setData(data);


        return i;
    }

    public static void startHtmlActivity(Context context, Document document, int pageNo, long articleId, Bookmark bookmark, boolean alterPageIfDouble, Intent i) {

        // Starts the intent exactly as built, so resolution depends on the action and data URI
        // chosen in getHtmlActivityIntent.
        context.startActivity(getHtmlActivityIntent(document, pageNo, articleId, bookmark, alterPageIfDouble, i));
    }

    /**
     * Start news activity. Using clear top together with new task <strong>and</strong> clear task, so the news
     * activity is started in a fresh task.
     *
     * @param context
     */
    public static void startNewsActivity(Context context) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(intent);
    }

    public static Intent getNewsActivityIntent(Context context, String articleId) {
        // The article id is a String here, while the shop and HTML intents put a long under the
        // same key. The receiving side therefore has to read it with the String getter.
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("domain_article_id", articleId);

        return intent;
    }


    public static void startNewsActivity(Context context, Document doc, String jsonFilename, Cfg.DownloadVariant downloadVariant) {
        // Sends the document bundle, the variant as its enum name and the JSON file name. No flags
        // are added, so the screen opens on top of the caller's task.
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra("extras_json_filename", jsonFilename);
        intent.putExtra("domain_document", doc.toBundle());
        intent.putExtra("extras_download_variant", downloadVariant.name());

        context.startActivity(intent);
    }

    public static void startNewsActivityFromOutside(Context context, String articleId) {
        Intent intent = getNewsActivityIntent(context, articleId);
        // FLAG_ACTIVITY_NEW_TASK lets this start come from a context that is not an activity, such
        // as a widget or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }


    public static void startCatalogueActivityForResult(Activity act, Document doc, int requestCode, Cfg.DownloadVariant downloadVariant) {
        // The result comes back to act.onActivityResult under requestCode. This intent carries
        // only the document and variant, with no page, article or caller extras.
        act.startActivityForResult(getCatalogueIntent(doc, downloadVariant), requestCode);
    }

    public static void startCatalogueActivity(Context context, Document doc, Cfg.DownloadVariant downloadVariant) {
        // Uses page and article -1, flags 0 and no caller.
        startCatalogueActivity(context, doc, downloadVariant, -1, -1, 0, null);
    }

    public static void startCatalogueActivity(Context context, Document doc, Cfg.DownloadVariant downloadVariant, int flags, CatalogueActivity.CallType callType) {
        startCatalogueActivity(context, doc, downloadVariant, -1, -1, flags, callType);

    }

    private static Intent getCatalogueIntent(Document doc, Cfg.DownloadVariant downloadVariant) {
        // Like the reader, the catalogue is reached through ACTION_VIEW and a scheme from the mod
        // config rather than a class name. The variant travels as its enum name.
        Intent intent = new Intent();
        intent.putExtra("domain_document", doc.toBundle());

        intent.putExtra("extras_download_variant", downloadVariant.name());
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(AppContext.modConfig().getString(AbstractModConfig.Strings.CATALOGUE_SCHEME)));

        return intent;
    }

    public static void startCatalogueActivity(Context context, Document doc, Cfg.DownloadVariant downloadVariant, int pageNo, long articleId, int flags, CatalogueActivity.CallType callType) {
        // Page and article are always written, with -1 meaning none, and the caller key is left
        // out when callType is null.
        Intent intent = getCatalogueIntent(doc, downloadVariant);
        intent.putExtra("domain_article_id", articleId);
        intent.putExtra("domain_page", pageNo);
        if (callType != null) {
            intent.putExtra("extras_caller", callType.name());
        }

        // setFlags replaces any flags rather than adding to them, so the given value becomes the
        // full set. The 0 passed by the shorter overloads means no launch flags.
        intent.setFlags(flags);
        context.startActivity(intent);
    }

    public static void startSearchResultsActivity(Context ctx) {
        // Delegates with a null word, so the query key is left out and the default search applies.
        startSearchResultsActivity(ctx, null);
    }

    /**
     * Starts the SearchResultsActivity with the given search word.
     *
     * @param context
     * @param searchword - the word to be searched for, may be null, if search is default
     */

    public static void startSearchResultsActivity(Context context, String searchword) {
        // The class comes from the mod config and the run-solo flags apply. If a results screen is
        // already in the stack, everything above it is cleared and it receives the new intent
        // through onNewIntent instead of being stacked again.
        Intent intent = new Intent(context, AppContext.modConfig().getSearchResultsActivityClass());
        addFlagsRunSolo(intent);
        if (searchword != null) {
            intent.putExtra("extras_search_query", searchword);
        }

        context.startActivity(intent);
    }

    public static void startSearchResultsActivity(Context context, Document doc, Cfg.DownloadVariant downloadVariant, SearchResultsActivity.Caller caller) {
        // Scoped to one document: the bundle and the variant name are always sent, and the caller
        // only when non-null. Both doc and downloadVariant must be non-null.
        Intent intent = new Intent(context, AppContext.modConfig().getSearchResultsActivityClass());
        intent.putExtra("domain_document", doc.toBundle());
        intent.putExtra("extras_download_variant", downloadVariant.name());
        addFlagsRunSolo(intent);
        if (caller != null) {
            intent.putExtra("extras_caller", caller.name());
        }

        context.startActivity(intent);
    }


    private static Intent getWidgetIntentBase(Context context, String action, EpaperAppWidgetProvider.CustomIntentType intentType) {
        // Explicitly targets EpaperAppWidgetProvider with the given action. The custom type is
        // sent as its enum name under the provider's own key.
        Intent i = new Intent(context, EpaperAppWidgetProvider.class);
        i.setAction(action);
        i.putExtra(EpaperAppWidgetProvider.CUSTOM_INTENT_TYPE, intentType.name());

        return i;
    }

    public static Intent getWidgetIntent(Context context, String action, int widgetId, EpaperAppWidgetProvider.CustomIntentType intentType) {
        Intent i = getWidgetIntentBase(context, action, intentType);
        // The id has to be in place before setData below, because the URI is taken from the intent
        // as it stands at that moment. For example, ids 3 and 7 give different data URIs.
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // data built from the intent itself, widget id included, so intents with different extras are kept apart
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        return i;

    }

    public static Intent getWidgetsIntent(Context context, String action, int[] widgetIds, EpaperAppWidgetProvider.CustomIntentType intentType) {

        Intent i = getWidgetIntentBase(context, action, intentType);
        // Intents that differ only in their id arrays share one data URI and compare equal under
        // Intent.filterEquals. Only a different request code keeps their pending intents apart.
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        // an id array is not part of the URI, so the data is the same for any ids
        i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
        return i;
    }

    public static PendingIntent getWidgetPendingIntent(Context context, Intent intent) {
        // The request code is the current time in milliseconds cast to int, which keeps the low 32
        // bits; for example, 4294967396 ms becomes 100. Calls in different milliseconds usually
        // get different codes and therefore new pending intents. FLAG_UPDATE_CURRENT makes a match
        // with the same code and an equal intent take the new extras.
        return PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showNotEnoughSpaceDialog(Context context) {
        // Both callbacks log the same analytics event. Only onConfirm dismisses the dialog, while
        // onCanceled just logs. The message and the button text come from string resources.
        Abstract1ButtonAlertDialog dialog = new Abstract1ButtonAlertDialog() {
            @Override
            public void onConfirm() {
                dismiss();
                AppContext.flurry().logEvent(Flurry.Event.ACTION_SHOP_DETAIL_DOWNLOAD_CANCELED_4_SPACE_REASONS);
            }

            @Override
            public void onCanceled() {
                AppContext.flurry().logEvent(Flurry.Event.ACTION_SHOP_DETAIL_DOWNLOAD_CANCELED_4_SPACE_REASONS);
            }
        };
        dialog.createAndShow(context, R.string.not_enough_space_on_storage, R.string.ok);
    }

    //
    // Broadcasts
    //
    public static void broadcastChangeDomain(Context context) {
        // Each broadcast is implicit, matched only by its action string from Constants and sent
        // with sendBroadcast. Every registered receiver whose filter lists that action gets it,
        // and the bare events like this one carry no extras.
        context.sendBroadcast(new Intent(Constants.BROADCAST_CHANGE_DOMAIN));
    }

    public static void broadcastUnknownHostException(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_UNKNOWN_HOST_EXCEPTION));
    }

    public static void broadcastLoginDone(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_LOGIN_DONE));
    }

    public static void broadcastLogoutDone(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_LOGOUT_DONE));
    }

    public static void broadcastPrintLoginDone(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_PRINT_LOGIN_DONE));
    }

    public static void broadcastDocumentDownloadStarted(Context context, long documentRemoteId) {
        // Document events carry the remote id under domain_document_remote_id, so a receiver can
        // check which document the event concerns.
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_DOWNLOAD_STARTED);
        intent.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentDownloadCanceled(Context context, long documentRemoteId) {
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_DOWNLOAD_CANCELED);
        intent.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentDownloadCanceledConfirmed(Context context, long documentRemoteId) {
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_DOWNLOAD_CANCELED_CONFIRMED);
        intent.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentDownloadFinished(Context context, long documentRemoteId) {
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_DOWNLOAD_FINISHED);
        intent.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentGettingFailed(Context context, long documentRemoteId) {
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_GETTING_FAILED);
        intent.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentDownloadProgress(Context context, long documentRemoteId, int progress) {
        // Progress travels under extras_download_progress next to the remote id. Its range is
        // whatever the download code passes in; nothing here clamps it.
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_DOWNLOAD_PROGRESS);
        intent.putExtra("extras_download_progress", progress);
        intent.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentProcessingFinished(Context context, long documentRemoteId, Document document) {
        // The only broadcast here that also sends the whole document as a bundle, so document must
        // be non-null.
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_PROCESSING_FINISHED);
        intent.putExtra("domain_document_remote_id", documentRemoteId);
        intent.putExtra("domain_document", document.toBundle());
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentAlreadyInQueue(Context context, long remoteId) {
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_ALREADY_IN_QUEUE);
        intent.putExtra("domain_document_remote_id", remoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentAddedToQueue(Context context, long remoteId) {
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_ADDED_TO_QUEUE);
        intent.putExtra("domain_document_remote_id", remoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastDocumentRemoved(Context context, long documentRemoteId) {
        Intent intent = new Intent(Constants.BROADCAST_DOCUMENT_REMOVED);
        intent.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(intent);
    }

    public static void broadcastFileRootDirReady(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_FILE_ROOT_DIR_READY));
    }

    public static void broadcastDbDocumentsReady(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_DB_DOCUMENTS_READY));
    }

    public static void broadcastStorageTypeChanged(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_STORAGE_TYPE_CHANGED));
    }

    public static void broadcastStorageExceeded(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_STORAGE_EXCEEDED));
    }

    public static void broadcastBookmarkSaved(Context context) {
        context.sendBroadcast(new Intent(Constants.BROADCAST_BOOKMARK_SAVED));
    }

    public static void broadcastSyncPurchaseSuccessful(Context context, long documentRemoteId) {
        // Single-purchase sync results carry the remote id, while the plural results below carry
        // nothing.
        Intent i = new Intent(Constants.BROADCAST_SYNC_PURCHASE_SUCCESSFUL);
        i.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(i);
    }

    public static void broadcastSyncPurchaseFailed(Context context, long documentRemoteId) {
        Intent i = new Intent(Constants.BROADCAST_SYNC_PURCHASE_FAILED);
        i.putExtra("domain_document_remote_id", documentRemoteId);
        context.sendBroadcast(i);
    }

    public static void broadcastSyncPurchasesSuccessful(Context context) {
        Intent i = new Intent(Constants.BROADCAST_SYNC_PURCHASES_SUCCESSFUL);
        context.sendBroadcast(i);
    }

    public static void broadcastSyncPurchasesFailed(Context context) {
        Intent i = new Intent(Constants.BROADCAST_SYNC_PURCHASES_FAILED);
        context.sendBroadcast(i);
    }

    public static void broadcastConfigReady(Context context) {
        Intent i = new Intent(Constants.BROADCAST_CONFIG_READY);
        context.sendBroadcast(i);
    }

    public static void broadcastInsufficientStorage(Context context) {
        Intent i = new Intent(Constants.BROADCAST_STORAGE_SPACE_INSUFFICIENT);
        context.sendBroadcast(i);
    }

    public static void broadcastActionStarted(Context context) {
        // Start, progress, end and failure form one group that getGenericActionReceiver registers
        // together. Progress uses extras_progress, a different key from the document download
        // progress.
        Intent i = new Intent(Constants.BROADCAST_ACTION_STARTED);
        context.sendBroadcast(i);
    }

    public static void broadcastActionEnded(Context context) {
        Intent i = new Intent(Constants.BROADCAST_ACTION_ENDED);
        context.sendBroadcast(i);
    }

    public static void broadcastActionProgress(Context context, int progress) {
        Intent i = new Intent(Constants.BROADCAST_ACTION_PROGRESS);
        i.putExtra("extras_progress", progress);
        context.sendBroadcast(i);
    }

    public static void broadcastActionFailed(Context context) {
        Intent i = new Intent(Constants.BROADCAST_ACTION_FAILED);
        context.sendBroadcast(i);
    }

//
// Service intents
//

    public static void startDownloadService(Context context, Document doc, Cfg.DownloadVariant downloadVariant, boolean automatic) {
        // Sends the document bundle, the variant name and the automatic flag. Calling startService
        // again for a running IssueDownloadService delivers the new intent to that same instance.
        Intent intent = new Intent(context, IssueDownloadService.class);
        intent.putExtra("domain_document", doc.toBundle());
        intent.putExtra("extras_download_variant", downloadVariant.name());
        intent.putExtra("extras_download_automatic", automatic);
        context.startService(intent);
    }

    public static void startBookmarksSyncToBackend(Context context) {
        // The bookmark sync services and the scheduled-item and config services are started with
        // bare intents, so no input reaches them from here.
        Intent intent = new Intent(context, BookmarkSyncToBackendService.class);
        context.startService(intent);
    }

    public static void startBookmarksSyncFromBackend(Context context) {
        Intent intent = new Intent(context, BookmarkSyncFromBackendService.class);
        context.startService(intent);
    }

    public static void startSendReceiptService(Context context, String serviceUrl, Map<String, String> postParams, long remoteId) {
        // The post parameters are packed into a single extra by Util.serializePostParams, and -1
        // is passed as the scheduled id.
        Intent intent = new Intent(context, SendReceiptService.class);
        intent.putExtra("extras_url", serviceUrl);
        intent.putExtra("domain_document_remote_id", remoteId);
        intent.putExtra("extras_post_params", Util.serializePostParams(postParams));
        startSendReceiptService(context, intent, -1);
    }

    public static void startSendReceiptService(Context context, Intent intent, long newsScheduledId) {
        // Accepts any prepared intent and adds the scheduled id, overwriting any earlier value,
        // before starting it. The intent's component decides which service runs, so it has to
        // target SendReceiptService, as the overload above ensures.
        intent.putExtra("domain_scheduled_id", newsScheduledId);
        context.startService(intent);
    }

    public static void startSyncScheduledItemsService(Context context) {
        Intent intent = new Intent(context, SyncScheduledItemsService.class);
        context.startService(intent);

    }

    public static void startConfigDownloadService(Context context) {
        Intent intent = new Intent(context, ConfigDownloadService.class);
        context.startService(intent);

    }

    public static void startWebTemplatesDownloadService(Context context, String urlString) {
        Intent intent = new Intent(context, WebTemplatesDownloadService.class);
        // This key is upper-case EXTRAS_URL while the receipt service uses extras_url. Extra keys
        // are case-sensitive, so each service must read its own spelling.
        intent.putExtra("EXTRAS_URL", urlString);
        context.startService(intent);
    }

    public static void mail(Context context, String[] receivers, String subject, String messageText, String chooserTitle) {
        // Lists activities that accept ACTION_SEND with text/plain and keeps those whose package
        // name contains "email" or "android.gm". For each kept app it builds an explicit intent
        // carrying the receivers, subject and text.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        Intent emailChooser = null;

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentActivities(emailIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {

            // The first mail app becomes the chooser target, the others are added as labeled extra intents
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (packageName.contains("email") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, receivers);
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.setPackage(packageName);
                // For example, three matching apps give a chooser wrapped around the first one and
                // an initial-intent array holding the other two. Each of those two is labeled with
                // its app's label and icon.
                if(emailChooser==null){
                    emailChooser = Intent.createChooser(intent, chooserTitle);

                } else {
                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));

                }
            }
        }

        LabeledIntent[] array = intentList.toArray(new LabeledIntent[intentList.size()]);
        // When no app matches, emailChooser stays null, so nothing starts and the caller gets no
        // signal.
        if (emailChooser != null) {
            emailChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);

            context.startActivity(emailChooser);
        }
    }

    public static void market(Context context) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the store listing for this app's own package through the market scheme.
        marketIntent.setData(Uri.parse("market://details?id=" + context.getPackageName()));

        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            // When no activity handles the intent, the exception is saved and stack traces are
            // submitted through HockeyApp. This uses the application context from AppContext
            // rather than the caller's context, and nothing is shown to the user.
            ExceptionHandler.saveException(activityNotFoundException, null);
            CrashManager.submitStackTraces(new WeakReference<Context>(AppContext.context()), null);
        }
    }

    public static void browser(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setType("text/html");
        // The url must parse to a URI that some installed app can view. If none can, the failure
        // takes the same reporting path as market.
        browserIntent.setData(Uri.parse(url));

        try {
            context.startActivity(browserIntent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            ExceptionHandler.saveException(activityNotFoundException, null);
            CrashManager.submitStackTraces(new WeakReference<Context>(AppContext.context()), null);
        }

    }

    public static void video(Context context, String videoUrl) {

        Uri videoUri = Uri.parse(videoUrl);
        Intent videoIntent = new Intent(Intent.ACTION_VIEW, videoUri);
        // setDataAndType sets the URI together with the video/mp4 MIME type, so only apps that
        // match both data and type are offered.
        videoIntent.setDataAndType(videoUri, "video/mp4");
        try {
            context.startActivity(videoIntent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            ExceptionHandler.saveException(activityNotFoundException, null);
            CrashManager.submitStackTraces(new WeakReference<Context>(AppContext.context()), null);
        }

    }


    /**
     * IntentFilter for receiving the document download status broadcasts.
     *
     * @return IntentFilter
     */

    public static IntentFilter getDocumentDownloadStatusReceiver() {
        // Covers canceled-confirmed, started, progress, processing-finished and getting-failed.
        // The other document broadcasts, such as finished, canceled, removed and the queue events,
        // need their own filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_DOCUMENT_DOWNLOAD_CANCELED_CONFIRMED);
        intentFilter.addAction(Constants.BROADCAST_DOCUMENT_DOWNLOAD_STARTED);
        intentFilter.addAction(Constants.BROADCAST_DOCUMENT_DOWNLOAD_PROGRESS);
        intentFilter.addAction(Constants.BROADCAST_DOCUMENT_PROCESSING_FINISHED);
        intentFilter.addAction(Constants.BROADCAST_DOCUMENT_GETTING_FAILED);
        return intentFilter;
    }

    public static IntentFilter getGenericActionReceiver() {
        // Lists all four generic action broadcasts, so one receiver can follow an action from
        // start to end or failure.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_ACTION_ENDED);
        intentFilter.addAction(Constants.BROADCAST_ACTION_FAILED);
        intentFilter.addAction(Constants.BROADCAST_ACTION_PROGRESS);
        intentFilter.addAction(Constants.BROADCAST_ACTION_STARTED);
        return intentFilter;
    }

    public static IntentFilter getInsufficientStorageReceiver() {
        // Matches only the broadcast from broadcastInsufficientStorage, not the
        // BROADCAST_STORAGE_EXCEEDED one from broadcastStorageExceeded.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_STORAGE_SPACE_INSUFFICIENT);
        return intentFilter;
    }

    /**
     * Adds flags runsolo to intent: FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_SINGLE_TOP, so an existing instance
     * is brought to the front instead of a new one being stacked.
     */
    public static void addFlagsRunSolo(Intent i) {
        i.addFlags(getFlagsRunSolo());
    }

    /**
     * Returns the same flag pair as a plain value, so code that uses setFlags or builds its own
     * intents can apply run-solo too.
     */
    public static int getFlagsRunSolo() {
        return Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    }
}
