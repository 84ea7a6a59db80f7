/*
 * Uploads the full local bookmark list to the backend. Before the request runs,
 * extendedPreDoInBackground reads every stored bookmark, turns each into a JSON object and makes
 * the request a POST carrying the array. The reply is only turned into a string and is otherwise
 * ignored. When the task ends it logs the tracking end event under the bookmark-save category and
 * stops this start of the service.
 */
package de.velbefen.epaper.android.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.infonline.lib.IOLEventType;
import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.task.AbstractDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.BackendTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class BookmarkSyncToBackendService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskStart, IOL.Category.BOOKMARKS_SYNC_SAVE);

        new AbstractDownloadJsonAsyncTask<String>(AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.BOOKMARKS_SET)) {

            @Override
            protected void extendedPreDoInBackground(String url) {
                // Add bookmarks array
                List<Bookmark> bookmarks = AppContext.bookmarkDao().findAll();
                JSONArray jsonArray = new JSONArray();
                for (Bookmark bookmark : bookmarks) {
                    jsonArray.put(bookmark.toJSONObject());
                }
                // The whole array travels as one form parameter: two bookmarks give a value like
                // [{...},{...}], and an empty table sends [].
                Map<String, String> postParams = new HashMap<>();
                postParams.put("bookmarks", jsonArray.toString());
                setPostRequestMethod(postParams);
            }

            @Override
            public String prepareResult(byte[] result) throws Exception {
                // new String(byte[]) decodes with the platform default charset; a null body stays
                // null.
                return result != null ? new String(result) : null;
            }

            // Nothing follows a successful upload; failures are only logged below.
            @Override
            public void onSuccess(String result) {
            }

            @Override
            protected void extendedOnFailed(AbstractAsyncTask.FailHolder failHolder) {
                Log.error("Could not sync bookmarks to server");
            }

            @Override
            public void extendedOnPostExecuteEnds(String s) {
                AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskEnd, IOL.Category.BOOKMARKS_SYNC_SAVE);
                // stopSelf(startId) leaves the service running if a later start request is still
                // being handled.
                stopSelf(startId);
            }

        }.setIsNullResponseSuccess().execute();

        return START_NOT_STICKY;
    }

}
