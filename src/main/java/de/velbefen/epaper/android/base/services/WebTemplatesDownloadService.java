/*
 * Keeps a local copy of the web templates current, using an ETag check before downloading. run
 * sends a HEAD request to the url from the start intent, with the stored ETag in If-None-Match,
 * and records the returned ETag in the shared eTag field. When that ends, an existing local copy
 * is kept if the server reported no change or gave no ETag. Otherwise downloadNewTemplates fetches
 * the templates, saves them through the storage adapter and only then stores the new ETag. Each
 * path ends by broadcasting ready or failed and stopping the service.
 */
package de.velbefen.epaper.android.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.tasks.AbstractHttpAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.file.AbstractStorageAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;

public class WebTemplatesDownloadService extends Service {

    /**
     * Intent extra key for the templates URL that both requests use.
     */
    public final static String EXTRAS_URL = "EXTRAS_URL";
    public final static String BROADCAST_TEMPLATES_READY = "de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_TEMPLATES_READY";
    public final static String BROADCAST_TEMPLATES_DOWNLOAD_FAILED = "de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_TEMPLATES_DOWNLOAD_FAILED";
    public final static String BROADCAST_NO_ETAG_NO_TEMPLATES = "de.velbefen.epaper.android.base.services.WebTemplatesDownloadService.BROADCAST_NO_ETAG_NO_TEMPLATES";

    /**
     * Set in onStartCommand and shared by the HEAD check and the later download.
     */
    private String url;
    private AbstractStorageAdapter fileStorageAdapter;
    /**
     * ETag header from the HEAD response, null if absent; written to prefs only after the download
     * is saved.
     */
    private String eTag;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        url = intent.getStringExtra(EXTRAS_URL);
        fileStorageAdapter = AppContext.fileStorage().getAdapter();

        run();
        return START_NOT_STICKY | START_REDELIVER_INTENT;
    }


    private void run() {

        new AbstractHttpAsyncTask<Void>() {

            // True when the HEAD request fails or returns anything but 200, meaning an existing
            // local copy may be kept.
            private boolean notModified = false;

            @Override
            protected void extendedPreConnect(HttpURLConnection httpUrlConnection) {
                Log.debug("start the HEAD request to get ETag for web templates, eTAG: " + AppContext.prefs().getWebTemplatesETag());
                // A HEAD request returns headers only; If-None-Match lets the server answer 304
                // when the stored ETag still matches.
                setRequestMethod("HEAD");
                httpUrlConnection.setRequestProperty("If-None-Match", AppContext.prefs().getWebTemplatesETag());
            }

            @Override
            protected void extendedPostConnect(HttpURLConnection httpUrlConnection, String url) {

                try {
                    int responseCode = httpUrlConnection.getResponseCode();
                    // Read before the status check, so eTag is set whatever the code; it is null
                    // when the header is missing.
                    eTag = httpUrlConnection.getHeaderField("ETag");
                    Log.debug("Etag request, responseCode: " + responseCode);

                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            Log.debug("Etag request, eTag in response: " + eTag);
                            break;
                        // Any other code, such as 304 or 500, counts as not modified.
                        default:
                            notModified = true;
                            break;
                    }
                } catch (Exception e) {
                    // On an exception notModified stays false, so the decision below rests on the
                    // local file and the eTag.
                    Log.error("Could not download new web templates");
                }
            }

            @Override
            protected void extendedOnFailed(AbstractAsyncTask.FailHolder failHolder) {
                Log.error("Failed to fetch the ETag for web templates.", failed.throwable);
                notModified = true; //not to download because there seems to be no connection
                //if there is no initial web templates file - warn user
                if (!fileStorageAdapter.webTemplatesExists()) {
                    sendBroadcast(new Intent(BROADCAST_NO_ETAG_NO_TEMPLATES));
                }
            }

            @Override
            protected Void extendedPostDoInBackground(byte[] result) {
                return null;
            }

            // Example: file present and a 304 keeps the file; file present and a 200 with an ETag
            // downloads; no local file always downloads, even after a failed HEAD.
            @Override
            public void extendedOnPostExecuteEnds(Void aVoid) {
                //if file already exists but eTag was not in the HEAD request or the connection was refused
                // - show the local file and do not download files
                if (fileStorageAdapter.webTemplatesExists() && (notModified || TextUtils.isEmpty(eTag))) {
                    Log.debug("WebTemplatesDownloadService - show page without downloading");
                    sendBroadcast(new Intent(BROADCAST_TEMPLATES_READY));
                    // Only this branch stops here; in the other branch the download task stops the
                    // service.
                    WebTemplatesDownloadService.this.stopSelf();

                } else {
                    Log.debug("WebTemplatesDownloadService - download new");
                    downloadNewTemplates();
                }
            }

        }.setUrl(url).setIsNullResponseSuccess().execute();

    }

    protected void downloadNewTemplates() {

        // Second request to the same url, this time passing the response stream to the template
        // store.
        new AbstractHttpAsyncTask<byte[]>(url) {

            @Override
            public void onSuccess(byte[] result) {
            }

            @Override
            protected boolean extendedHandleResult(HttpURLConnection httpURLConnection) {
                try {

                    //save the new template files
                    if (!fileStorageAdapter.saveWebTemplates(httpURLConnection.getInputStream())) {
                        Log.error("Could not save new web templates");
                        // FailHolder(null) marks the failure without a throwable;
                        // extendedOnPostExecuteEnds checks failed to choose the broadcast.
                        failed = new FailHolder(null);
                        return true;
                    }

                } catch (IOException e) {
                    Log.error(e);
                    failed = new FailHolder(null);
                    return true;
                }

                //if saving is successful, save new ETag
                Log.debug("save new ETag: " + eTag);
                // Stored only after a successful save, so a failed save leaves the previous ETag
                // in place.
                AppContext.prefs().setWebTemplatesETag(eTag);
                return true;
            }


            @Override
            public void extendedOnPostExecuteEnds(byte[] bytes) {
                if (failed == null) {
                    WebTemplatesDownloadService.this.sendBroadcast(new Intent(BROADCAST_TEMPLATES_READY));
                } else {
                    WebTemplatesDownloadService.this.sendBroadcast(new Intent(BROADCAST_TEMPLATES_DOWNLOAD_FAILED));
                }
                WebTemplatesDownloadService.this.stopSelf();
            }

            @Override
            protected byte[] extendedPostDoInBackground(byte[] result) {
                return result;
            }
        }.executeOnSeparateThread();
    }
}
