/*
 * Downloads issue documents one at a time in the background and installs them, reporting progress
 * through a foreground notification and app broadcasts. onStartCommand turns each start intent
 * into a DownloadItem and appends it to a static queue guarded by queueLock, skipping duplicates,
 * and then wakes a single worker thread. The worker polls the queue, streams the file into a temp
 * file, replaces the stored copy, records it in the database and hands each result to a
 * main-thread Handler, which updates the notification and sends broadcasts. A cancel broadcast
 * sets a flag that stops the worker's read loop. Once an item finishes and the queue is empty, the
 * worker loop ends and the service stops itself.
 */
package de.velbefen.epaper.android.base.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import de.infonline.lib.IOLEventType;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.file.AbstractStorageAdapter;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.FormatFileSize;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

public class IssueDownloadService extends Service {

    public static final int NOTIFICATION_ID = 1;
    /**
     * Static so that isDocumentAlreadyInQueue can answer without a service instance. Every access
     * to the list goes through queueLock: onStartCommand adds at the tail and the worker polls
     * from the head, so items run in arrival order.
     */
    private static LinkedList<DownloadItem> downloadQueue = new LinkedList<>();
    private static final Object queueLock = new Object();
    /**
     * The item the worker is processing, or null when the worker is idle or after a cancel.
     * startDownload reads null as "worker is waiting" and interrupts it. The worker sets this
     * field when it polls an item and clears it when the item is done.
     */
    private static DownloadItem currentDownload = null;
    /**
     * Created in onCreate, so it posts to the main thread. The worker routes every notification
     * change and broadcast through it instead of touching contentView itself.
     */
    protected Handler handler;
    /**
     * Partial lock: the CPU keeps running while the screen is off. The worker holds it for one
     * item at a time.
     */
    protected PowerManager.WakeLock wakeLock;

    private NotificationManager notificationManager;
    /**
     * One Notification object is reused for the whole service life. Each update reassigns
     * contentView and re-notifies under NOTIFICATION_ID, which replaces the shown notification
     * rather than adding another.
     */
    private Notification notification;
    protected RemoteViews contentView;
    private BroadcastReceiver cancelDownloadReceiver;
    protected DoNotBlockAsyncTaskThread backgroundThread;

    /**
     * Returns null between items and right after a cancel, even while the worker is still leaving
     * the cancelled read loop.
     */
    public static DownloadItem getCurrentDownload() {
        return currentDownload;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: callers talk to it through start intents and broadcasts, never
        // through a binding.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        handler = new Handler();

        // Started at once, so its first poll may find the queue empty. It then sleeps until
        // startDownload interrupts it.
        backgroundThread = new DoNotBlockAsyncTaskThread();
        backgroundThread.start();

        cancelDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppContext.iolTracking().logEvent(IOLEventType.DownloadCancelled);

                // The remote id in the intent is not used to pick the item; whatever item is
                // running gets cancelled. The id only labels the confirmation broadcast below.
                backgroundThread.cancelCurrentItem();

                // Cleared before startDownload so that startDownload interrupts the worker. If the
                // worker is still inside execute, the interrupt status stays set and its next
                // sleep returns at once, so the queue moves on.
                currentDownload = null;

                contentView.setTextViewText(R.id.text_status, getText(R.string.download_canceled).toString());
                contentView.setViewVisibility(R.id.stop, View.INVISIBLE);
                notification.contentView = contentView;
                notificationManager.notify(NOTIFICATION_ID, notification);

                // Falls back to -1 when the extra is missing.
                IntentUtil.broadcastDocumentDownloadCanceledConfirmed(context, intent.getLongExtra(
                        "domain_document_remote_id", -1));

                Log.debug("IssueDownloadService - on cancel download received, remoteId: " + intent
                        .getLongExtra("domain_document_remote_id", -1));

                //restart the download if there is something in the queue
                startDownload();


            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BROADCAST_DOCUMENT_DOWNLOAD_CANCELED);
        // Passing a Handler created here makes onReceive run on the main thread, the same thread
        // as the posted notification updates.
        registerReceiver(cancelDownloadReceiver, filter, null, new Handler());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Ongoing, so the user cannot swipe the notification away while the service runs.
        builder.setOngoing(true);
        builder.setSmallIcon(R.drawable.ic_launcher);

        // Built once; later updates change this same RemoteViews and assign it again before each
        // notify.
        contentView = new RemoteViews(getPackageName(), R.layout.download_document_notification);
        builder.setContent(contentView);
        notification = builder.getNotification();

        PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Issue Download");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskStart, IOL.Category.DOWNLOAD);

        // Enum.valueOf throws if the variant extra is missing or names no DownloadVariant, so
        // callers must always supply it.
        final DownloadItem downloadItem = new DownloadItem(
                new Document().fromBundle(intent.getBundleExtra("domain_document")),
                Cfg.DownloadVariant.valueOf(intent.getStringExtra("extras_download_variant")),
                intent.getBooleanExtra("extras_download_automatic", false));

        // Overwrites whatever format the bundle carried with the format from the current mod
        // config.
        downloadItem.document.setDocumentFormat(AppContext.modConfig().getDocumentFormat());

        // The check and the add share one lock, so two identical start intents cannot both pass
        // the duplicate test.
        synchronized (queueLock) {
            // A duplicate has the same remote id and variant, whether queued or running. A LITE
            // request for a document whose FULL download is queued is still accepted. The early
            // return skips startForeground and startDownload.
            if (isDocumentAlreadyInQueue(downloadItem.document, downloadItem.variant)) {
                Log.debug("IssueDownloadService - onStartCommand() - already in download queue");

                // tell listeners that the document is already queued
                IntentUtil.broadcastDocumentAlreadyInQueue(this, downloadItem.document.getRemoteId());
                return START_NOT_STICKY;
            }

            downloadQueue.add(downloadItem);
            IntentUtil.broadcastDocumentAddedToQueue(this, downloadItem.document.getRemoteId());
        }

        // On these releases a tap anywhere on the notification sends the cancel broadcast. It
        // carries the id of the item just queued, which may not be the one running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification.contentIntent = getCancelIntent(downloadItem.document.getRemoteId());
        }

        // Called on every accepted start with the same id, so only one foreground notification
        // exists.
        startForeground(NOTIFICATION_ID, notification);
        startDownload();

        // If the process is killed, the system does not recreate the service, and the static queue
        // is lost with the process.
        return START_NOT_STICKY;
    }

    /**
     * Keeps CPU working after screen was turned off.
     * */
    protected final void acquireWakeLock() {
        // Wake locks count references by default, so a second acquire would need a second release;
        // the isHeld check keeps the count at one.
        if (!wakeLock.isHeld()) wakeLock.acquire();
    }

    /**
     * Releases the WakeLock.
     * */
    protected final void releaseWakeLock() {
        // Release is reached both after each item and in the worker's finally block. The check
        // stops the second call from releasing a lock that is no longer held, which would throw.
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Wakes the download thread if no download is currently running.
     */
    protected void startDownload() {

        // The interrupt ends the worker's long sleep so it polls again. If the worker is between
        // its poll and its sleep, the interrupt status persists and the coming sleep throws right
        // away, so the wake-up is not lost.
        if (currentDownload == null) { // a running download picks up the next queue item by itself
            Log.debug("IssueDownloadService - startDownload() - currentDownload is null");
            backgroundThread.interrupt();
        }

        // download the item with only one thread at a time
        Log.debug("IssueDownloadService - startDownload() - start the download sync task");

    }

    /**
     * Read under the lock because the worker and onStartCommand change the list from different
     * threads.
     */
    private int downloadQueueCount() {
        synchronized (queueLock) {
            return downloadQueue.size();
        }
    }

    /**
     * Any variant of the document counts as a match.
     */
    public static boolean isDocumentAlreadyInQueue(Document document) {
        return isDocumentAlreadyInQueue(document, null);
    }

    public static boolean isDocumentAlreadyInQueue(Document document, Cfg.DownloadVariant downloadVariant) {
        synchronized (queueLock) {
            // The running item counts as well as the waiting ones. After a cancel, currentDownload
            // is null, so the cancelled document can be queued again.
            if (currentDownload != null && equalsDownloadItem(document, downloadVariant, currentDownload)) {
                return true;
            }

            Iterator<DownloadItem> iterator = downloadQueue.iterator();
            while (iterator.hasNext()) {
                if (equalsDownloadItem(document, downloadVariant, iterator.next())) {
                    return true;
                }
            }
        }

        return false;
    }

    // compares a download queue item with a document and optionally the variant.
    // if no document variant is passed, only the remoteId will be compared
    private static boolean equalsDownloadItem(final Document document,
                                              final Cfg.DownloadVariant downloadVariant,
                                              final DownloadItem downloadItem) {
        // if no variant was specified only compare remoteIds
        if (downloadVariant == null) {
            if (downloadItem.document.getRemoteId() == document.getRemoteId()) {
                return true;
            }
        } else {
            if (downloadItem.document.getRemoteId() == document.getRemoteId()
                    && downloadItem.variant == downloadVariant) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts only waiting items, because the running one has already been polled. With two
     * waiting, the text becomes base text + "  ( " + download_queue string + " 2 )". It only
     * changes contentView; callers must notify.
     */
    private void updateDownloadStatus(String baseText) {
        int downloadCount = downloadQueueCount();
        String statusText = baseText;
        if (downloadCount > 0) {
            statusText += "  ( " + getString(R.string.download_queue) + " " + downloadCount + " )";
        }

        contentView.setTextViewText(R.id.text_status, statusText);
    }

    /**
     * The event is logged on the worker thread, and the UI work is posted. It resets the bar to 0,
     * hides the processing spinner left from the previous item, and binds the stop button to a
     * cancel intent for this item.
     */
    private void downloadOnStart(final DownloadItem downloadItem) {
        AppContext.iolTracking().logEvent(IOLEventType.DownloadStart);
        handler.post(new Runnable() {
            public void run() {
                contentView.setProgressBar(R.id.progress_bar, 100, 0, false);
                contentView.setTextViewText(R.id.name, downloadItem.document.getTitle());
                contentView.setViewVisibility(R.id.name, View.VISIBLE);
                contentView.setViewVisibility(R.id.stop, View.VISIBLE);
                contentView.setViewVisibility(R.id.progress, View.VISIBLE);
                contentView.setViewVisibility(R.id.unzip_progress_bar, View.GONE);
                updateDownloadStatus(getString(R.string.downloading));
                contentView.setOnClickPendingIntent(R.id.stop, getCancelIntent(downloadItem.document.getRemoteId()));
                contentView.setTextViewText(R.id.progress, "0%");

                notification.contentView = contentView;
                notificationManager.notify(NOTIFICATION_ID, notification);
                IntentUtil.broadcastDocumentDownloadStarted(IssueDownloadService.this,
                        downloadItem.document.getRemoteId());
            }
        });
    }

    /**
     * Broadcast by action only, so it reaches the receiver registered in onCreate. A random
     * request code usually yields a distinct PendingIntent per call. If a code repeats,
     * FLAG_UPDATE_CURRENT replaces the extras of the existing one with this remote id.
     */
    protected PendingIntent getCancelIntent(long remoteDocumentId) {
        Intent intent = new Intent();
        intent.setAction(Constants.BROADCAST_DOCUMENT_DOWNLOAD_CANCELED);
        intent.putExtra("domain_document_remote_id", remoteDocumentId);

        return PendingIntent.getBroadcast(
                getApplicationContext(),
                new Random().nextInt(500000), //not needed, but allows multiple notification for each intent
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called by the worker only after the file is saved and the database row is written. It
     * switches the notification to the processing state; the final done or failed text follows
     * from onPostExecute, which is posted right after.
     */
    protected void onDownloadDone(final DownloadItem downloadItem) {

        AppContext.iolTracking().logEvent(IOLEventType.DownloadSucceeded);

        handler.post(new Runnable() {
            public void run() {
                Log.debug("IssueDownloadService - onDownloadDone()");
                contentView.setTextViewText(R.id.text_status, getString(R.string.processing));
                contentView.setViewVisibility(R.id.progress, View.INVISIBLE);
                contentView.setViewVisibility(R.id.unzip_progress_bar, View.VISIBLE);
                contentView.setViewVisibility(R.id.stop, View.INVISIBLE);
                notification.contentView = contentView;
                notificationManager.notify(NOTIFICATION_ID, notification);

                IntentUtil.broadcastDocumentDownloadFinished(IssueDownloadService.this,
                        downloadItem.document.getRemoteId());
            }
        });
    }

    @Override
    public void onDestroy() {

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(cancelDownloadReceiver);

        super.onDestroy();
    }

    /**
     * Its fields describe the item being processed and are read by run after execute returns. They
     * are reused for the next item, so onPostExecute copies them before posting.
     */
    private class DoNotBlockAsyncTaskThread extends Thread {

        /**
         * Cleared only by onFinished when the queue is empty, which ends the loop after the next
         * interrupt.
         */
        private boolean run = true;
        /**
         * Set by execute on every failing path and by the save loop; read by onPostExecute to
         * choose the failed or done outcome.
         */
        private boolean failed = false;
        private boolean insufficientStorage = false;
        private boolean isCancelled = false;
        /**
         * Set in execute and used in its catch block to pick the size threshold for the
         * storage-shortage check.
         */
        private Cfg.DownloadVariant variant = Cfg.DownloadVariant.FULL;
        /**
         * The current item's temp file. It is replaced when execute asks the storage adapter for a
         * new one.
         */
        private File tempFile;

        @Override
        public void run() {

            while (run) {
                try {

                    // Reset for each polled item, so a cancel or a storage shortage of an earlier
                    // item does not carry over.
                    isCancelled = false;
                    insufficientStorage = false;

                    // get next download from the download queue; a cancel clears currentDownload,
                    // so the thread keeps its own reference to the item
                    DownloadItem downloadItem;
                    synchronized (queueLock) {
                        // Polling and publishing currentDownload in one locked step means
                        // isDocumentAlreadyInQueue never sees an item that is in neither place.
                        // poll returns null when the queue is empty.
                        currentDownload = downloadItem = downloadQueue.poll();
                    }

                    if (downloadItem == null) { //download queue is empty, no more downloads to do
                        Log.debug("IssueDownloadService - startDownload() - download queue empty");
                    } else {
                        Log.debug("IssueDownloadService - startDownload() - new download found, remoteId: " + downloadItem.document.getRemoteId());

                        // Taken before any network work and released after the item, so the CPU
                        // stays awake for the whole download and save.
                        acquireWakeLock();

                        // new download found, proceed to download
                        downloadOnStart(downloadItem);

                        // start the actual download
                        execute(downloadItem, getUrl(downloadItem));

                        // download finished, pass data to onFinished or onPostExecute
                        if (isCancelled) {
                            // A cancelled item skips onPostExecute, so no failed or done broadcast
                            // is sent; the receiver has already shown the cancel text. onFinished
                            // only deletes the temp file and moves the queue on.
                            onFinished(tempFile);
                        } else {
                            onPostExecute(downloadItem);
                        }

                        // clear the item just processed
                        currentDownload = null;

                        // Runs before the sleep so the lock is not held while idle.
                        releaseWakeLock();
                    }

                    //Sleep for 1h and wait for a new interrupt.
                    sleep(1000L*60L*60L);

                } catch (InterruptedException e) {
                    //do nothing, just resume loop
                } finally {
                    // Also runs when the sleep is interrupted, so the lock never stays held across
                    // a wait.
                    releaseWakeLock();
                }
            }

            // Reached only after onFinished has cleared run and interrupted the sleep.
            super.run();
        }

        public void cancelCurrentItem() {
            // Checked by execute once per read chunk and by run after execute returns. It is reset
            // when the next item is polled.
            isCancelled = true;
        }

        private String getUrl(final DownloadItem downloadItem) {
            // The development override applies only to FULL downloads, and only when the offline
            // override is set.
            if(AppContext.isDev()
                    && AppContext.prefs().hasHtmlIssueOverriddenDownloadUrl(DevelopmentDialogFragment.HtmlIssueDownloadUrlType.OFFLINE)
                    && downloadItem.variant == Cfg.DownloadVariant.FULL) {
                return AppContext.prefs().getHtmlIssueOverriddenDownloadUrlOffline();
            } else {
                return AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.DOWNLOAD_ISSUE, downloadItem.document.getRemoteId(),
                        AppContext.modConfig().getDownloadVariant(downloadItem), downloadItem.automatic);
            }
        }

        private void execute(DownloadItem downloadItem, String url) {

            Log.debug("IssueDownloadService - start to download document from " + url);

            // Any variant other than LITE is treated as FULL for the size threshold.
            variant = downloadItem.variant == Cfg.DownloadVariant.LITE ? Cfg.DownloadVariant.LITE : Cfg.DownloadVariant.FULL;

            FileOutputStream output = null;
            HttpURLConnection connection = null;


            int count = 0;
            // A float, so total / lengthOfFile gives a fraction instead of integer 0.
            float total = 0;

            try {

                URL currentURL = new URL(url);
                boolean redirect;
                // Follows 302 responses by reconnecting to the Location header. HttpURLConnection
                // follows same-protocol redirects itself, so this loop handles a 302 it passes
                // back, such as one switching between http and https.
                do {
                    // follow temporary redirects
                    redirect = false;

                    //Handle http and https downloads
                    if (currentURL.getProtocol().startsWith("https")) {
                        connection = (HttpsURLConnection) currentURL.openConnection();
                    } else {
                        connection = (HttpURLConnection) currentURL.openConnection();
                    }


                    // The connect timeout comes from resources. The read timeout limits each
                    // blocking read to 60 s, not the whole download.
                    connection.setConnectTimeout(IssueDownloadService.this.getResources()
                            .getInteger(R.integer.issue_download_connection_timeout));
                    connection.setReadTimeout(60000);

                    connection.connect();

                    int responseCode = connection.getResponseCode();

                    if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                        redirect = true;
                        // A relative Location has no protocol, so new URL throws; the catch below
                        // then marks the item as failed.
                        currentURL = new URL(connection.getHeaderField("Location"));
                    }
                } while (redirect);

                tempFile = AppContext.fileStorage().getAdapter().getTempFile();
                // No temp file means nothing can be written. The item fails, and finally still
                // closes the connection.
                if (tempFile == null) {
                    failed = true;
                    return;
                }

                output = new FileOutputStream(tempFile.getPath());
                Log.debug("temp file:" + tempFile.getPath());

                // getContentLength returns -1 when the length is unknown or exceeds int range.
                // That value is stored for now and replaced after the loop.
                int lengthOfFile = connection.getContentLength();
                downloadItem.document.setFileSize(lengthOfFile);
                Log.debug("total size of downloaded document: " + FormatFileSize.formatFileSize(lengthOfFile, 2, true));

                long totalFileSize = AppContext.documentDao().sumDocumentsFileSize(AppContext
                        .prefs().getStorageType());
                totalFileSize += lengthOfFile;
                Log.debug("total size of all documents: " + FormatFileSize.formatFileSize(totalFileSize, 2, true));
                Log.debug("max size allowed: " + FormatFileSize.formatFileSize(AppContext.prefs().getStorageLimit(),
                        2, true));
                Log.debug("available space: " + FormatFileSize.formatFileSize(AppContext.fileStorage().getAdapter()
                        .getAvailableSpace(), 2, true));

                // Only warns: the broadcast is sent and the download continues. For example, 900
                // MB stored plus 150 MB incoming exceeds a 1000 MB limit.
                if (totalFileSize > AppContext.prefs().getStorageLimit()) {
                    IntentUtil.broadcastStorageExceeded(IssueDownloadService.this);
                }

                // 100 KiB (102400 bytes) per read.
                byte data[] = new byte[1024*100];

                int lastUsedProgress = 0;

                while ((count = connection.getInputStream().read(data)) != -1) {

                    // Cancel takes effect only between chunks, after the current read returns. The
                    // item is not marked failed, and the temp file is left for onFinished to
                    // delete.
                    if (isCancelled) {

                        Log.debug("startDownload() - inside asyncTask - task canceled");

                        output.close();

                        return;
                    }

                    total += count;
                    output.write(data, 0, count);

                    // update the progress bar; without a length it stays at 0 until the end
                    int updatedProgress = lengthOfFile > 0 ? (int) ((total / lengthOfFile) * 100) : 0;

                    // update only if progress has changed
                    if (updatedProgress != lastUsedProgress) {
                        publishProgress(updatedProgress, downloadItem);

                        lastUsedProgress = updatedProgress;
                    }
                }

                // send 100% for the progress bar in case of updatedProgress was not 100 in the above loop
                publishProgress(100, downloadItem);
                // without a length from the server the document's size is what was read
                if (lengthOfFile < 0) {
                    // For example, 3,500,000 bytes read with no announced length sets the size to
                    // 3,500,000.
                    downloadItem.document.setFileSize((long) total);
                }

                Log.debug("startDownload() - inside asyncTask - delete previous document");

                // Removes only the stored copy of this variant before the new file is saved.
                boolean deleted = AppContext.fileStorage().getAdapter().deleteDocument(downloadItem.document,
                        downloadItem.variant);

                // if deletion of the old files/folder wasn't successful, fail immediately
                if (!deleted) {
                    Log.error("Could not delete old document.");
                    failed = true;
                    return;
                }

                Log.debug("startDownload() - inside asyncTask - decompress new document");

                // saves the new file (not replacing the existing file/folder)
                AbstractStorageAdapter storageAdapter = AppContext.fileStorage().getAdapter();

                // Let's give it up to 3 attempts to place the new document in the correct location.
                int tries = 0;
                // Up to three attempts with 1 s between them. An interrupt during a wait only
                // shortens that wait, because the exception is swallowed and the attempts
                // continue.
                int sleeping_time = 1000;
                failed = true;
                // failed is preset to true, so if no attempt succeeds, the item ends as failed
                // without further checks.
                while (tries < 3) {
                    failed = !storageAdapter.saveDocument(tempFile, downloadItem.document
                            .getFileName(downloadItem.variant));
                    if (failed) {
                        Log.error("Could not save new document in the attempt #" + (tries + 1));
                        try {
                            sleep(sleeping_time);
                        } catch (InterruptedException e) {
                            // Do nothing
                        }
                        tries++;
                    } else {
                        Log.error("Saved new document at attempt #" + (tries + 1));
                        break;
                    }
                }

                // If there is still a failure, we should stop here.
                if (failed) {
                    Log.error("Could not save new document at all.");
                    return;
                }

                Log.debug("startDownload() - inside asyncTask - insert new or update existing document in the db, dv: " + downloadItem.variant);

                // The remote version is recorded under the variant just saved. A FULL download
                // also drops the LITE record and files, while a LITE download leaves an existing
                // FULL copy untouched.
                int remoteVersion = downloadItem.document.getRemoteVersion();

                switch (downloadItem.variant) {
                    case FULL: {
                        downloadItem.document.setFullVersion(remoteVersion);

                        removeLiteVersion(downloadItem);

                        break;
                    }
                    case LITE: {
                        downloadItem.document.setLiteVersion(remoteVersion);

                        break;
                    }
                    default: {
                    }
                }

                // db insert or db update
                Long documentId = AppContext.documentDao().insertOrUpdateByStorageTypeAndRemoteId(
                        downloadItem.document, AppContext.prefs().getStorageType(), downloadItem.variant);

                // Both null and negative ids count as a failed insert or update.
                if (documentId == null || documentId < 0) {
                    Log.error("Could not insert new/update document in the db.");
                    failed = true;
                    return;
                }

                // Gives the in-memory document its database id before it is broadcast in
                // onPostExecute.
                downloadItem.document.setId(documentId);

                // everything was fine, so we call the onDownloadDone listener
                onDownloadDone(downloadItem);

            } catch (Exception e) {
                // Any exception in the download, save or database steps ends up here, and the item
                // is marked failed.
                Log.error(e);

                Log.warn("IssueDownloadService - available space: " + AppContext.fileStorage().getAdapter()
                        .getAvailableSpace());

                // For example, for a LITE item, 20 MB free against a DEFAULT_DOCUMENT_SIZE_LITE of
                // 30 MB sets insufficientStorage, which onPostExecute reports with an extra
                // broadcast.
                AbstractModConfig.Integers documentSizeKey = variant == Cfg.DownloadVariant.LITE ?
                        AbstractModConfig.Integers.DEFAULT_DOCUMENT_SIZE_LITE :
                        AbstractModConfig.Integers.DEFAULT_DOCUMENT_SIZE_FULL;

                // checks for insufficient storage
                if (AppContext.fileStorage().getAdapter().getAvailableSpace() <= AppContext.modConfig().getInt(
                        documentSizeKey)) {
                    insufficientStorage = true;
                }

                failed = true;
            } finally {

                try {

                    // output can also be closed in the other method calls. It is closed first, as
                    // getInputStream throws for an error status.
                    if (output != null) {
                        // After a cancel, output was already closed in the loop; closing a
                        // FileOutputStream again has no effect.
                        output.close();
                    }

                    if (connection != null) {
                        if (connection.getInputStream() != null) {
                            connection.getInputStream().close();
                        }
                    }

                } catch (IOException e) {
                    //==> do nothing
                }
            }
        }

        /**
         * Removes the database record first, then the files. The result of the file delete is
         * ignored.
         */
        protected void removeLiteVersion(DownloadItem downloadItem) {
            // delete any existing lite versions
            AppContext.documentDao().removeLiteVersion(downloadItem.document, AppContext.prefs().getStorageType());

            // delete the stored lite version files
            AppContext.fileStorage().getAdapter().deleteDocument(downloadItem.document, Cfg.DownloadVariant.LITE);
        }

        /**
         * Runs on the handler thread. The temp file is deleted after success, failure and cancel
         * alike; a failed delete is only logged. It is the finished item's file, passed in because
         * the field may already hold the next item's file when the posted runnable runs.
         */
        private void onFinished(final File tempFile) {
            handler.post(new Runnable() {
                public void run() {

                    //delete temp file
                    if (tempFile != null) {

                        boolean deleted = tempFile.delete();

                        if (!deleted) {
                            Log.warn("Could not delete temp file after new issue was downloaded.");
                        }

                    }

                    Log.debug("IssueDownloadService - onFinished().");

                    // The queue check runs on the main thread after the item is done. If the queue
                    // is empty, clearing run and interrupting the sleeping worker lets its loop
                    // exit, then the service stops. Otherwise startDownload wakes the worker only
                    // if currentDownload is already null.
                    if(downloadQueueCount() == 0) {
                        // All downloads in the queue are finished, so stop the downloading loop and the service.
                        run = false;
                        interrupt();
                        stopSelf();
                    } else {
                        // There is a new item in the queue and our download loop is waiting for it, so interrupt the thread.
                        startDownload();
                    }
                }
            });
        }

        protected void publishProgress(final int progress, final DownloadItem downloadItem) {
            handler.post(new Runnable() {
                public void run() {

                    // For example, 37 is dropped and 40 is shown. 100 always passes, and the
                    // item's progress field changes only for shown values.
                    if (progress % 5 != 0) {
                        return;
                    }

                    Log.debug("IssueDownloadService - publishProgress() - progress: " + String.valueOf(progress));

                    IntentUtil.broadcastDocumentDownloadProgress(IssueDownloadService.this,
                            downloadItem.document.getRemoteId(), progress);

                    downloadItem.setProgress(progress);

                    // set notification progress
                    if (progress == 100) {
                        updateDownloadStatus(getString(R.string.processing));
                        contentView.setViewVisibility(R.id.progress, View.GONE);
                    } else {
                        updateDownloadStatus(getString(R.string.downloading));
                        contentView.setTextViewText(R.id.progress, progress + "%");
                    }

                    contentView.setProgressBar(R.id.progress_bar, 100, progress, false);

                    notification.contentView = contentView;
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            });
        }

        private void onPostExecute(final DownloadItem downloadItem) {
            // Copied now because the worker resets insufficientStorage and replaces tempFile for
            // the next item before this runnable may run.
            final File finishedTempFile = tempFile;
            final boolean finishedInsufficientStorage = insufficientStorage;
            final boolean finishedFailed = failed;

            handler.post(new Runnable() {
                public void run() {

                    // onFinished posts a further runnable, so the temp file is deleted and the
                    // queue is checked after this runnable's notification update.
                    onFinished(finishedTempFile);

                    // download or processing failed
                    if (finishedFailed) {
                        AppContext.iolTracking().logEvent(IOLEventType.DownloadFailed);

                        // Tells listeners this document failed. The extra storage broadcast
                        // follows only when the catch block found too little free space.
                        IntentUtil.broadcastDocumentGettingFailed(IssueDownloadService.this, downloadItem.document.getRemoteId());

                        // send a broadcast to inform about the insufficient storage space
                        if (finishedInsufficientStorage) {
                            IntentUtil.broadcastInsufficientStorage(IssueDownloadService.this);
                        }

                        contentView.setViewVisibility(R.id.stop, View.INVISIBLE);
                        contentView.setTextViewText(R.id.text_status, String.format(getString(R.string.download_failed), downloadItem.document.getTitle()));

                    } else {
                        // Sends the document, which now carries its database id and version, with
                        // the remote id.
                        IntentUtil.broadcastDocumentProcessingFinished(IssueDownloadService.this,
                                downloadItem.document.getRemoteId(), downloadItem.document);
                        contentView.setTextViewText(R.id.text_status, getString(R.string.download_done));
                    }

                    // Clears the processing spinner and title in both outcomes, leaving only the
                    // status text.
                    contentView.setViewVisibility(R.id.unzip_progress_bar, View.GONE);
                    contentView.setViewVisibility(R.id.name, View.INVISIBLE);
                    notification.contentView = contentView;
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            });
        }
    }

    /**
     * A queued request. Document, variant and automatic are fixed at creation; progress is written
     * only by publishProgress on the main thread.
     */
    public static class DownloadItem {
        public final Document document;
        public final Cfg.DownloadVariant variant;
        public final boolean automatic;
        /**
         * Holds the last shown percentage, a multiple of 5 from 0 to 100. It stays 0 until the
         * first published step.
         */
        protected int progress;

        public DownloadItem(Document document, Cfg.DownloadVariant variant, boolean automatic) {
            this.document = document;
            this.variant = variant;
            this.automatic = automatic;
        }

        public int getProgress() {
            return progress;
        }

        protected void setProgress(final int progress) {
            this.progress = progress;
        }

        /**
         * Shortcut for callers that only need the document's remote id.
         */
        public long getDocumentRemoteId() {
            return document.getRemoteId();
        }
    }
}
