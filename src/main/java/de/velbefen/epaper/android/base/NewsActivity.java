/*
 * Hosts a WebView that shows downloaded web templates for one launch. handleIntent turns the
 * launching intent into a CallType and a url fragment. onCreate sets up the WebView and its action
 * callbacks. Once file storage is ready, fileStorageReady either loads the cached templates at
 * once or starts a template download, and the download's broadcast then calls loadUrl. The loaded
 * url is the templates index path plus urlPath, or a url saved in onStop. For IL launches an
 * ILCall keeps the document, its file view and the current article file, which the catalogue
 * interface, the menu actions and text-to-speech read.
 */
package de.velbefen.epaper.android.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.BackgroundForegroundActivityHelper;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.PermissionsUtil;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.ILArticle;
import de.velbefen.epaper.android.base.catalogue.CatalogueActivity;
import de.velbefen.epaper.android.base.catalogue.CatalogueFragmentInterface;
import de.velbefen.epaper.android.base.dialogs.Abstract2ButtonsOkCancelAlertDialog;
import de.velbefen.epaper.android.base.file.AbstractStorageAdapter;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.plugins.webViewClient.AbstractWebViewClient;
import de.velbefen.epaper.android.base.search.SearchResultsActivity;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.ui.web.EpaperJavascriptInterface;
import de.velbefen.epaper.android.base.util.ActivityUtil;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.Facebook;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for content browsing and displaying in a WebView.
 * Supports a catalogue action bar menu item to call a catalogue related action.
 */
public class NewsActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        CatalogueFragmentInterface {

    /**
     * Entry points the activity tells apart; each one decides how buildArticleUrlPath forms the
     * fragment, whether the toolbar and menu show, and how back navigation behaves. STANDARD is
     * the default and IL needs both a json filename and a document bundle. EXTERNAL comes from
     * share urls, PREVIEW from the caller extra, and ROUTE_V1 or ROUTE_V2 come from the mod config
     * whenever an article id is passed.
     */
    public enum CallType {
        STANDARD,
        IL,
        EXTERNAL,
        ROUTE_V1,
        ROUTE_V2,
        PREVIEW
    }

    /**
     * Created and registered lazily by the first PDF download in openPdf, so onDestroy unregisters
     * it only when it is non-null.
     */
    protected BroadcastReceiver downloadManagerReceiver;
    private BroadcastReceiver noConnectionBroadcastReceiver;
    private BroadcastReceiver storageTypeChangedReceiver;
    private BroadcastReceiver fileStorageReadyReceiver;
    private BroadcastReceiver webTemplatesDownloadReceiver;

    /**
     * Request code handed to the permission check in openPdf and matched in
     * onRequestPermissionsResult to retry the stored PDF url.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PDF_OPEN = 1;

    private CallType callType;

    /**
     * Fragment appended to the web templates index path in loadUrl; it stays empty for STANDARD
     * and ROUTE_V1, so those load the bare index.
     */
    private String urlPath = "";

    private WebView webView;

    private UiComponentContext uiComponentContext;

    private Abstract2ButtonsOkCancelAlertDialog rateAppAlertDialog;

    /**
     * Cleared by the action callbacks that leave the page for another screen or app. While it is
     * false, the next fileStorageReady call only sets it back to true instead of reloading the
     * templates.
     */
    private boolean doReloadOnStart = true;

    private ViewGroup splash;

    /**
     * Set only in the IL branch of handleIntent; the catalogue interface methods, the menu actions
     * and text-to-speech dereference it, so they rely on an IL launch.
     */
    private ILCall ilCall;
    private boolean isPushNotification;
    private String articleId;
    private AbstractStorageAdapter fileStorageAdapter;
    /**
     * Url of the WebView captured in onStop; loadUrl prefers it once over the rebuilt url and then
     * clears it.
     */
    private String restoreUrl;
    /**
     * Becomes true after a loadUrl call; a failed template download falls back to the library
     * screen only while this is still false.
     */
    private boolean webViewLoaded = false;
    /**
     * Url kept when the storage permission is not yet granted, so the permission result can retry
     * the same download.
     */
    private String pendingPdfDownloadUrl;

    private Facebook facebook;

    /**
     * Non-null exactly while an engine is alive; killTextToSpeech shuts it down and nulls it, and
     * the menu item uses this as an on/off toggle.
     */
    private TextToSpeech textToSpeech;
    /**
     * Utterance id shared by both speak variants and matched in the completion listeners. It is
     * built from the package name when the class loads, so AppContext.context() must be usable
     * before this class is first loaded.
     */
    private static final String TEXT_TO_SPEECH_REQUEST_KEY = AppContext.context().getPackageName() + ".text_to_speech";

    /**
     * Reads the call type and the article url path from the intent.
     */
    private void handleIntent() {
        // The later checks below overwrite callType in order, so an article id wins over a share
        // url, which wins over the IL extras. Each winning branch rebuilds urlPath through
        // buildArticleUrlPath, which starts from an empty string.
        final Intent intent = getIntent();

        if (intent != null) {
            isPushNotification = intent.getBooleanExtra("extras_IS_PUSH_NOTIFICATION", false);

            // A missing extra yields null, which is mapped to STANDARD below.
            callType = (CallType) intent.getSerializableExtra("extras_caller");

            // no caller param -> everything fits the basic standard ePaper Workflow
            if (callType == null) {
                callType = CallType.STANDARD;
            } else {
                switch (callType) {
                    case PREVIEW:
                        // PREVIEW builds the path from the remote document id, or 0 when that
                        // extra is missing, and returns at once, so no IL, share or article id
                        // handling runs. For example, an id of 17 gives "#preview,17".
                        buildArticleUrlPath("" + intent.getLongExtra("domain_document_remote_id", 0));
                        return;
                }
            }

            final String jsonFilename = intent.getStringExtra("extras_json_filename");
            Document document = null;

            Bundle bundle = intent.getExtras();
            if(bundle != null && bundle.containsKey("domain_document")) {
                document = new de.velbefen.epaper.android.base.backend.model.Document()
                        .fromBundle(bundle.getBundle("domain_document"));
            }

            // filename might be null in case of standard workflow
            if (jsonFilename != null && document != null) {
                callType = CallType.IL;
                // valueOf throws for an unknown name, and also when the download variant extra is
                // missing, so IL callers must send it.
                final Cfg.DownloadVariant downloadVariant = Cfg.DownloadVariant.valueOf(intent.getStringExtra("extras_download_variant"));
                final AbstractFileDocument fileDocument = AppContext.fileStorage().getAdapter().getFileDocument(document, downloadVariant);

                // ilCall must exist before buildArticleUrlPath runs, because the IL branch there
                // reads its root dir and stores the article file path in it.
                ilCall = new ILCall(fileDocument, document,downloadVariant);
                buildArticleUrlPath(jsonFilename);
            }

            // The whole intent is turned into a uri so a share deep link can be recognized. A link
            // with host "share" and the single segment "article-42" has its prefix stripped and
            // gives urlPath "#,,42".
            Uri intentUri = Uri.parse(intent.toUri(0));
            List<String> pathSegments = intentUri.getPathSegments();

            if (pathSegments.size() == 1 && "share".equals(intentUri.getHost())) {
                callType = CallType.EXTERNAL;
                buildArticleUrlPath(pathSegments.get(0).replace("article-", ""));
            }

            articleId = intent.getStringExtra("domain_article_id");


            // An article id selects the route type from the mod config. ROUTE_V2 needs articleId
            // set before buildArticleUrlPath, which is why the field is assigned first. The empty
            // filename is never appended because both route branches return early.
            if (!TextUtils.isEmpty(articleId)) {
                callType = AppContext.modConfig().getRouteType();
                buildArticleUrlPath("");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only logs; getIntent() keeps returning the original intent, so handleIntent and
        // fileStorageReady keep seeing the first launch data.
        Log.debug("NewsActivity - onNewIntent()");
        super.onNewIntent(intent);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.debug("NewsActivity - onCreate()");

        // Must run first, because callType drives the launcher pre-create step, the toolbar, the
        // JavaScript interface and fileStorageReady.
        handleIntent();

        if (callType == CallType.STANDARD) {
            // Standard launches let the launcher activity from the mod config run its pre-create
            // step before the layout is set.
            AppContext.modConfig().getLauncherActivity(this).onPreCreate();
        }

        Log.debug("NewsActivity - onCreate(), callType: " + callType);

        setContentView(R.layout.news_activity);

        // set up toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ActivityUtil.setupActionBar(ab);

            ab.setHomeButtonEnabled(true);

            if (callType != CallType.IL) {
                // Only IL keeps the toolbar; every other call type starts with the WebView alone.
                ab.hide();
            }
        }

        splash = (ViewGroup) findViewById(R.id.splash);

        if (getResources().getBoolean(R.bool.show_splash)) {
            splash.setVisibility(View.VISIBLE);
        }

        // Bound here and unbound in onDestroy; onStart and onStop pass visibility changes to it.
        uiComponentContext = new UiComponentContext(this, UiComponentContext.EpaperActivity.NEWS);

        fileStorageAdapter = AppContext.fileStorage().getAdapter();

        // A stored -1 means no reminder time yet, so the first launch schedules one at the current
        // time plus a fixed delay. Once that time has passed, the rating dialog is offered and the
        // next reminder is moved far ahead of the current time.
        final long rateTs = AppContext.prefs().getRateTs();
        if (rateTs == -1) {
            AppContext.prefs().setRateTs(System.currentTimeMillis() + 864000000L);
        } else if (rateTs < System.currentTimeMillis()) {
            // reset the timer
            AppContext.prefs().setRateTs(System.currentTimeMillis() + 1576800000000L);
            // offer to rate the app
            rateAppAlertDialog = new Abstract2ButtonsOkCancelAlertDialog() {
                @Override
                public void onOk() {
                    IntentUtil.market(NewsActivity.this);
                }

                @Override
                public void onCancel() {
                    dismiss();
                }
            };
            rateAppAlertDialog.createAndShow(this, R.string.rate_the_app);
        }

        // The toast is posted through runOnUiThread. The receiver is only created here; it is
        // registered in onStart and unregistered in onStop, so it reports only while the activity
        // is visible.
        noConnectionBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                NewsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(NewsActivity.this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
                    }
                });
            }
        };

        // as the type may change while this activity is alive, we register a BroadcastReceiver to track changes to it
        storageTypeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Re-reads the adapter so later loads and template checks use the new storage
                // type; the WebView client was handed the adapter that was current in onCreate.
                fileStorageAdapter = AppContext.fileStorage().getAdapter();
            }
        };

        // Registered for the whole life of the activity and unregistered in onDestroy.
        registerReceiver(storageTypeChangedReceiver, new IntentFilter(Constants.BROADCAST_STORAGE_TYPE_CHANGED));

        webView = (WebView) findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Every load bypasses the WebView http cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);

        // Web databases go into the app-private "database" directory, which getDir creates when it
        // is missing.
        String databasePath = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // the cached web templates are loaded via file:// urls,
        // so universal access from file urls is enabled
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // Append a webview token to the user agent.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + ", webview");

        // The listener maps actions raised by the page to native screens. Callbacks that leave for
        // another screen or app clear doReloadOnStart. onTurn, onPageChanged and onOpenPdf leave
        // it untouched, and onFacebook clears it only when a share actually starts.
        webView.setWebViewClient(AppContext.modConfig().getWebViewClient(this, fileStorageAdapter, new AbstractWebViewClient.OnActionRequiredListener() {

            @Override
            public void onTwitter(String twitterUrl) {
                FragmentUtil.showWebFragment(NewsActivity.this, twitterUrl);
                doReloadOnStart = false;
            }

            @Override
            public void onTurn(String degreeArt) {
                // Only "0" and "-90" are handled; any other value leaves orientation and toolbar
                // unchanged. Portrait brings the toolbar back only for IL, since other call types
                // keep it hidden from onCreate.
                if ("0".equals(degreeArt)) {
                    NewsActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    // For IL, the action bar may be shown again.
                    if (callType == CallType.IL) {
                        getSupportActionBar().show();
                    }

                } else if ("-90".equals(degreeArt)) {
                    // Landscape hides the toolbar for every call type.
                    NewsActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    // Hide the toolbar in landscape.
                    getSupportActionBar().hide();
                }
            }

            @Override
            public void onFacebook(String facebookUrl) {
                // The app id is a string resource whose id comes from the mod config, and an empty
                // value stops the share with a toast. Otherwise the helper is kept in the facebook
                // field so onActivityResult can forward the result to it.
                if (TextUtils.isEmpty(
                        NewsActivity.this.getString(
                                AppContext.modConfig().getInt(AbstractModConfig.Integers.FACEBOOK_APP_ID)
                        )
                )) {
                    Toast.makeText(
                            NewsActivity.this,
                            "FacebookAppId is null.",
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    facebook = new Facebook(NewsActivity.this);
                    facebook.share(facebookUrl);
                    doReloadOnStart = false;
                }
            }

            @Override
            public void onOpenLinkInWebView(String url) {
                FragmentUtil.showWebFragment(NewsActivity.this, url);
                doReloadOnStart = false;
            }

            @Override
            public void onOpenLinkInBrowser(String url) {
                IntentUtil.browser(NewsActivity.this, url);
                doReloadOnStart = false;
            }

            @Override
            public void onVideoPlay(String videoUrl) {
                Log.debug("play video, url: " + videoUrl);
                doReloadOnStart = false;
                IntentUtil.video(NewsActivity.this, videoUrl);
            }

            @Override
            public void onPageChanged(int pageNo) {
                // do nothing
            }

            @Override
            public void onMail() {
                doReloadOnStart = false;
            }

            @Override
            public void onOpenSettings() {
                FragmentUtil.showSettingsDialogFragment(NewsActivity.this);
                doReloadOnStart = false;
            }

            @Override
            public void onOpenPdf(String url) {
                NewsActivity.this.openPdf(url);
            }
        }));

        // This chrome client logs alerts and console output and doubles the database quota when it
        // is exceeded.
        webView.setWebChromeClient(new ExtendedWebChromeClient());
        webView.setBackgroundColor(getResources().getColor(android.R.color.black));

        // Exposed to page scripts under the name "Native". It gets the article id, the splash view
        // and the call type captured here, so it has to be created after handleIntent.
        final EpaperJavascriptInterface epaperJavascriptInterface = new EpaperJavascriptInterface(this, webView, articleId, splash, callType);
        webView.addJavascriptInterface(epaperJavascriptInterface, "Native");

        // When storage is not ready yet, loading waits for the root-dir broadcast; that receiver
        // stays registered until onDestroy.
        if (fileStorageAdapter.isReady()) {
            fileStorageReady();
        } else {
            fileStorageReadyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    fileStorageReady();
                }
            };

            registerReceiver(fileStorageReadyReceiver, new IntentFilter(Constants.BROADCAST_FILE_ROOT_DIR_READY));
        }
    }

    @SuppressLint("NewApi")
    protected void openPdf(String url) {

        // Below Honeycomb no PDF is opened at all; only a toast is shown.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Toast.makeText(NewsActivity.this, R.string.pdf_open_cancelled_api_version, Toast.LENGTH_LONG).show();
        } else {

            // When the check reports no permission, nothing is downloaded and the url is kept. The
            // same request code brings the answer back to onRequestPermissionsResult.
            if (PermissionsUtil.isPermissionGranted(
                    NewsActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PDF_OPEN,
                    true)
                    ) {

                final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                final Uri uri = Uri.parse(url);

                final File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                // A file named after the url's last path segment in the public downloads directory
                // is opened directly without a new download. For example, ".../files/issue.pdf" is
                // looked up as Downloads/issue.pdf.
                if (downloadDirectory != null
                        && downloadDirectory.exists()
                        && downloadDirectory.isDirectory()
                        && downloadDirectory.canRead()) {

                    final File downloadedFile = new File(downloadDirectory, uri.getLastPathSegment());

                    if (downloadedFile.exists() && downloadedFile.canRead()) {
                        de.velbefen.android.generic.util.IntentUtil.pdf(NewsActivity.this, Uri.fromFile(downloadedFile), getString(R.string.app_chooser));
                        return;
                    }
                }

                // Otherwise the file is downloaded under that same name into public Downloads, so
                // a later openPdf with the same url finds it through the check above.
                final DownloadManager.Request downloadRequest = new DownloadManager.Request(uri);
                downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
                downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadRequest.allowScanningByMediaScanner();
                downloadRequest.setVisibleInDownloadsUi(true);
                downloadRequest.setMimeType("application/pdf");
                downloadManager.enqueue(downloadRequest);
                // The completion receiver is created and registered once per activity, and later
                // downloads reuse it. It opens the file of whichever download id the completion
                // broadcast carries and skips id 0.
                if (downloadManagerReceiver == null) {
                    downloadManagerReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                            if (0 != id) {
                                switch (intent.getAction()) {
                                    case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                                        final Uri pdfUri = downloadManager.getUriForDownloadedFile(id);
                                        // null when the download failed
                                        if (pdfUri != null) {
                                            de.velbefen.android.generic.util.IntentUtil.pdf(NewsActivity.this, pdfUri, getString(R.string.app_chooser));
                                        }
                                }

                            }
                        }
                    };
                    registerReceiver(downloadManagerReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
                Toast.makeText(NewsActivity.this, R.string.pdf_download_start, Toast.LENGTH_LONG).show();
            } else {
                // opened again once the permission is granted
                pendingPdfDownloadUrl = url;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PDF_OPEN:
                // Only the first grant result is read, since openPdf asks for a single permission.
                // A denied or cancelled request, which has empty results, shows a toast and leaves
                // the pending url as it is.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPdf(pendingPdfDownloadUrl);
                } else {
                    Toast.makeText(NewsActivity.this, R.string.pdf_open_cancelled_missing_premission, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    protected final void fileStorageReady() {
        // Runs once storage is usable, either from onCreate or from the root-dir broadcast. When
        // an action callback has cleared doReloadOnStart, this call only re-arms the flag and
        // keeps the current page.
        if (!doReloadOnStart) {
            doReloadOnStart = true;
        } else {

            // remove expired web templates images
            new AbstractAsyncTask<Void>() {

                @Override
                protected Void extendedDoInBackground() {
                    fileStorageAdapter.cleanExpiredWebTemplatesImages();
                    return null;
                }
            }.executeOnSeparateThread();

            webView.clearView();

            final Intent intent = getIntent();

            final String jsonFilename = intent.getStringExtra("extras_json_filename");

            Log.debug("NewsActivity - jsonFilename: " + jsonFilename);

            AppContext.iolTracking().onActivityStart();

            // For every non-standard call the cached templates are used when they exist: the
            // splash is hidden and the url is loaded at once. Only a missing template set triggers
            // a download. STANDARD always goes through start(), which loads only after the
            // download service reports ready.
            switch (callType) {
                case PREVIEW:
                case IL:
                case ROUTE_V1:
                case ROUTE_V2:
                case EXTERNAL:
                    if (!fileStorageAdapter.webTemplatesExists()) {
                        start();
                    } else {
                        splash.setVisibility(View.GONE);
                        loadUrl();
                    }
                    break;
                case STANDARD:
                default:
                    start();
                    break;
            }
        }
    }

    private void buildArticleUrlPath(String filename) {
        // Reset first, so repeated calls such as those from catalogueItemClicked replace the
        // fragment instead of extending it. Examples: EXTERNAL with "42" gives "#,,42", and IL
        // gives "#il," plus the encoded file url of the document root, a comma and the encoded
        // filename.
        urlPath = "";
        switch (callType) {
            case PREVIEW:
                Log.debug("NewsActivity - buildArticleUrlPath() - PREVIEW");
                urlPath = urlPath + "#preview";
                break;

            case IL: {
                Log.debug("NewsActivity - buildArticleUrlPath() - IL");
                // Also stores the catalogue item path for this filename in ilCall, which
                // text-to-speech later reads as the article json.
                urlPath = urlPath + "#il," + Uri.encode("file://" + ilCall.getFileDocument().getRootDir());
                ilCall.setContentFilePath(ilCall.getFileDocument().getCatalogueItemPath(filename));
            }
            break;

            // ROUTE_V1 and STANDARD leave urlPath empty. ROUTE_V2 uses only the article id, for
            // example "#article-99", and ignores the filename.
            case ROUTE_V1:
                Log.debug("NewsActivity - buildArticleUrlPath() - ROUTE_V1");
                return;

            case ROUTE_V2:
                Log.debug("NewsActivity - buildArticleUrlPath() - ROUTE_V2");
                urlPath = urlPath + "#article-" + articleId;
                return;

            case EXTERNAL:
                Log.debug("NewsActivity - buildArticleUrlPath() - EXTERNAL");
                urlPath = urlPath + "#,";
                break;

            case STANDARD:
                Log.debug("NewsActivity - buildArticleUrlPath() - STANDARD");
                return;
        }
        // Shared tail for PREVIEW, IL and EXTERNAL. The filename is url-encoded, so spaces or
        // commas in it cannot split the comma-separated fragment.
        urlPath = urlPath + "," + Uri.encode(filename);
        Log.debug("NewsActivity - buildArticleUrlPath() - urlPath: " + urlPath);
    }

    @Override
    protected void onStart() {
        super.onStart();
        uiComponentContext.onActivityStart(this);

        AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_WEB_TEMPLATES_SHOWN);
        AppContext.flurry().pageView();

        BackgroundForegroundActivityHelper.onActivityStart();

        // Registered on every start and unregistered in onStop, keeping the registrations paired.
        registerReceiver(noConnectionBroadcastReceiver, new IntentFilter(Constants.BROADCAST_UNKNOWN_HOST_EXCEPTION));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = false;
        // show a menu only on IL
        if (callType == CallType.IL) {
            getMenuInflater().inflate(R.menu.news_menu, menu);
            result = true;
        }
        // Returning false for non-IL calls means no options menu is shown.
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The catalogue item is hidden on phones for non-IL calls. Since the menu is only inflated
        // for IL, the null check covers the case where the menu has no items.
        final MenuItem catalogueMenuItem = menu.findItem(R.id.catalogue);
        if (catalogueMenuItem != null) {
            if (AppContext.isPhone() && callType != CallType.IL) {
                catalogueMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.catalogue) {
            // Phones start a separate catalogue activity for the IL document and download variant,
            // while larger devices show the catalogue fragment in this activity; both paths read
            // ilCall, so they need an IL launch.
            if (AppContext.isPhone()) {
                IntentUtil.startCatalogueActivity(
                        this,
                        ilCall.getDocument(),
                        ilCall.getDownloadVariant(),
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                        CatalogueActivity.CallType.NEWS);
            } else {
                FragmentUtil.showCatalogueFragment(this, false, true);
            }
        } else {
            if (item.getItemId() == R.id.search) {
                IntentUtil.startSearchResultsActivity(
                        this,
                        ilCall.getDocument(),
                        ilCall.getDownloadVariant(),
                        SearchResultsActivity.Caller.NEWS);
            } else if (item.getItemId() == R.id.text_to_speech) {

                // Toggle: when speech is already running, the tap only stops it and reports the
                // item as handled.
                if (killTextToSpeech()) {
                    return handled;
                }

                // The engine starts asynchronously. onInit reads the current article json from the
                // path in ilCall, converts it to plain text and speaks it in German, dropping
                // anything already queued. Unparseable or empty content shuts the engine down
                // right away.
                textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void onInit(int status) {
                        String toReadJson = Util.readFile(new File(ilCall.getContentFilePath()));

                        ILArticle toRead = ILArticle.parseFromJson(toReadJson);

                        if (toRead == null) {
                            killTextToSpeech();
                            return;
                        }

                        String toReadFinal = toRead.toTextToSpeech();

                        if (toReadFinal == null) {
                            killTextToSpeech();
                            return;
                        }

                        textToSpeech.setLanguage(Locale.GERMANY);

                        // Before Lollipop only the HashMap form of speak exists. Both forms pass
                        // the same utterance id, so the listeners below can recognize this
                        // utterance.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            HashMap<String, String> speakParams = new HashMap<String, String>();
                            speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TEXT_TO_SPEECH_REQUEST_KEY);
                            textToSpeech.speak(toReadFinal, TextToSpeech.QUEUE_FLUSH, speakParams);
                        } else {
                            textToSpeech.speak(toReadFinal, TextToSpeech.QUEUE_FLUSH, null, TEXT_TO_SPEECH_REQUEST_KEY);
                        }

                        // Older releases offer only the completion listener; newer ones use the
                        // progress listener, so an error also releases the engine.
                        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                @Override
                                public void onUtteranceCompleted(String utteranceId) {
                                    if (TEXT_TO_SPEECH_REQUEST_KEY.equals(utteranceId)) {
                                        killTextToSpeech();
                                    }
                                }
                            });
                        } else {
                            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {
                                    // nothing
                                }

                                @Override
                                public void onDone(String utteranceId) {
                                    if (TEXT_TO_SPEECH_REQUEST_KEY.equals(utteranceId)) {
                                        killTextToSpeech();
                                    }
                                }

                                @Override
                                public void onError(String utteranceId) {
                                    if (TEXT_TO_SPEECH_REQUEST_KEY.equals(utteranceId)) {
                                        killTextToSpeech();
                                    }
                                }
                            });
                        }
                    }
                });
            }
            // Search and a started speech also reach this line, so only the catalogue item and
            // stopping speech report the selection as handled.
            handled = false;
        }
        return handled;
    }

    /**
     * Returns whether an engine existed; true lets the menu toggle treat the tap as a stop.
     */
    private boolean killTextToSpeech() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
            return true;
        }

        return false;
    }

    private void loadUrl() {
        if (webView != null) {
            final String url;
            // restoreUrl takes priority once, so the page saved in onStop is reopened instead of
            // the rebuilt one. Otherwise the url is the index path plus urlPath, for example the
            // index path followed by "#,,42".
            if (restoreUrl == null) {
                url = fileStorageAdapter.getWebTemplatesIndexPath() + urlPath;
            } else {
                url = restoreUrl;
                restoreUrl = null;
            }

            Log.debug("NewsActivity - load url: " + url);
            webView.loadUrl(url);
            // Marks that something was loaded, so a later failed template download does not switch
            // to the library screen.
            webViewLoaded = true;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a pending share helper receives the result, and it is dropped afterwards, so each
        // share uses one result.
        if (facebook != null) {
            facebook.onActivityResult(requestCode, resultCode, data);
            facebook = null;
        }
    }

    public static String getWebTemplatesUrl() {
       // A url overridden in the preferences wins over the backend's web templates url.
       return AppContext.prefs().isWebTemplatesOverriddenUrl() ?
                AppContext.prefs().getWebTemplatesOverriddenUrl() :
                AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.WEB_TEMPLATES);
    }

    private void start() {
        Log.debug("NewsActivity - start()");

        final String url = getWebTemplatesUrl();

        if (AppContext.isDev()) {
            Util.toastMeLonger(NewsActivity.this, "This message is shown only in debug mode.\n\nWeb templates loaded from url:\n" + url, 5);
        }

        if (webTemplatesDownloadReceiver == null) {
            // The receiver handles a single broadcast: it unregisters and nulls itself first, so
            // the next start() builds a new one. The no-etag case shows a connection toast, a
            // failed download opens the library only if nothing was loaded yet, and ready resets
            // webViewLoaded and loads the url.
            webTemplatesDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    unregisterReceiver(webTemplatesDownloadReceiver);
                    webTemplatesDownloadReceiver = null;
                    if ("de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_NO_ETAG_NO_TEMPLATES".equals(intent.getAction())) {
                        Toast.makeText(NewsActivity.this, R.string.error_no_connection_once, Toast.LENGTH_LONG).show();
                    } else if ("de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_TEMPLATES_DOWNLOAD_FAILED".equals(intent.getAction())) {
                        // fall back to the library only if nothing has been loaded yet
                        if (!webViewLoaded) {
                            IntentUtil.startLibraryActivity(NewsActivity.this);
                        }
                    } else if ("de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_TEMPLATES_READY".equals(intent.getAction())) {
                        webViewLoaded = false;
                        loadUrl();
                    }
                }
            };
        }

        // The three service actions are matched as full strings, so they have to equal what the
        // download service broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_NO_ETAG_NO_TEMPLATES");
        intentFilter.addAction("de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_TEMPLATES_DOWNLOAD_FAILED");
        intentFilter.addAction("de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_TEMPLATES_READY");
        registerReceiver(webTemplatesDownloadReceiver, intentFilter);

        // The download starts only after the receiver is registered, so a quick result broadcast
        // is not missed.
        IntentUtil.startWebTemplatesDownloadService(NewsActivity.this, url);
    }

    @Override
    public void onBackPressed() {

        Log.debug("NewsActivity - onBackPressed()");
        // kill current news activity in case of push notification event
        if (isPushNotification) {
            Log.debug("NewsActivity - onBackPressed() - is push notification");
            finish();
        } else {

            switch (callType) {
                case PREVIEW:
                    finish();
                    break;
                case IL:
                    // With the current entry at index 2 or later the WebView goes back one step,
                    // so index 2 returns to 1. At index 1 or 0, back finishes the activity.
                    WebBackForwardList list = webView.copyBackForwardList();
                    // the first history entries belong to the IL start, so only go back beyond them
                    if (webView.canGoBack() && list != null && list.getCurrentIndex() > 1) {
                        // actually go back and keep the activity
                        Log.debug("NewsActivity - onBackPressed() IL - webview go back.");
                        webView.goBack();
                    } else {
                        Log.debug("NewsActivity - onBackPressed() IL - finish().");
                        finish();
                    }
                    break;
                default:
                    // Other call types walk back through the whole history before finishing.
                    if (webView.canGoBack()) { // go back and keep the activity
                        Log.debug("NewsActivity - onBackPressed() - webview go back.");
                        webView.goBack();
                    } else {
                        Log.debug("NewsActivity - onBackPressed() - finish().");
                        finish();
                    }
                    break;
            }
        }
    }

    @Override
    public Document getDocument() {
        // ilCall exists only for IL launches, so these catalogue interface methods assume one.
        return ilCall.getDocument();
    }

    @Override
    public AbstractFileDocument getFileDocument() {
        return ilCall.getFileDocument();
    }

    @Override
    public void getCatalogueItems(final AbstractFileDocument.OnJsonDataReadyListener<Map<String, List<Article>>> onJsonDataReadyListener) {
        // The catalogue is delivered asynchronously through the listener the caller supplies.
        ilCall.getFileDocument().getCatalogue(onJsonDataReadyListener);
    }

    @Override
    public void catalogueItemClicked(final Article article) {
        // The filename is assembled from the page and the article id. With an IL launch this also
        // replaces the content file path, so text-to-speech then reads the newly chosen article.
        buildArticleUrlPath(Article.assembleArticleFilename(article.getPage(), article.getArticleId()));
        loadUrl();
    }

    @Override
    public void passGroupPositionClicked(final int groupPosition) {
        // do nothing
    }

    @Override
    public void onGroupClicked(final int pos) {
        // do nothing
    }

    @Override
    protected void onStop() {
        uiComponentContext.onActivityStop(this);

        BackgroundForegroundActivityHelper.onActivityStop();

        // Kept so loadUrl can reopen this page instead of the rebuilt url.
        restoreUrl = webView.getUrl();

        // the receiver is kept, it is registered again in onStart
        if (noConnectionBroadcastReceiver != null) {
            unregisterReceiver(noConnectionBroadcastReceiver);
        }

        // Speech stops as soon as the activity is no longer visible.
        killTextToSpeech();

        AppContext.iolTracking().onActivityStop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            // loadUrl checks for null, so it does nothing after this point.
            webView = null;
        }

        uiComponentContext.unbind();

        if (rateAppAlertDialog != null) {
            rateAppAlertDialog.dismiss();
            rateAppAlertDialog = null;
        }

        // Always registered in onCreate, so it is unregistered unconditionally; the other
        // receivers only when they were created.
        unregisterReceiver(storageTypeChangedReceiver);

        if (fileStorageReadyReceiver != null) {
            unregisterReceiver(fileStorageReadyReceiver);
            fileStorageReadyReceiver = null;
        }

        if (webTemplatesDownloadReceiver != null) {
            unregisterReceiver(webTemplatesDownloadReceiver);
            webTemplatesDownloadReceiver = null;
        }

        if (downloadManagerReceiver != null) {
            unregisterReceiver(downloadManagerReceiver);
            downloadManagerReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Groups the IL data: the document, its file storage view and the download variant, all fixed
     * at construction, plus the article file path that buildArticleUrlPath replaces on each IL
     * build.
     */
    private class ILCall {
        private final AbstractFileDocument fileDocument;
        private final Document document;
        private final Cfg.DownloadVariant downloadVariant;
        private String contentFilePath;

        public ILCall(AbstractFileDocument fileDocument, Document document, Cfg.DownloadVariant downloadVariant) {
            this.fileDocument = fileDocument;
            this.document = document;
            this.downloadVariant = downloadVariant;
        }

        public AbstractFileDocument getFileDocument() {
            return fileDocument;
        }

        public Document getDocument() {
            return document;
        }

        public Cfg.DownloadVariant getDownloadVariant() {
            return downloadVariant;
        }

        public String getContentFilePath() {
            return contentFilePath;
        }

        public void setContentFilePath(String contentFilePath) {
            this.contentFilePath = contentFilePath;
        }
    }

    /**
     * Extended WebChromeClient that logs Javascript alerts and console messages
     * and enlarges the database quota when exceeded.
     */
    final class ExtendedWebChromeClient extends WebChromeClient {

        @Override
        /**
         * Logs Javascript alerts
         */
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.debug("javascript error: " + message);
            // Returning false leaves the alert to the WebView's default handling after it is
            // logged.
            return false;
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The quota is raised to twice the estimated size, so an estimate of 5 MB grants 10
            // MB, and the doubled value is passed to super as well.
            quotaUpdater.updateQuota(estimatedSize * 2);
            super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota, estimatedSize * 2, totalUsedQuota, quotaUpdater);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String msg = consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId();
            Log.debug(msg);
            return true;
        }
    }
}
