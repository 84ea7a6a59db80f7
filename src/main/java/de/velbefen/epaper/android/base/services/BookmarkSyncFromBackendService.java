/*
 * Pulls the user's bookmarks from the backend and makes the local bookmark table match them.
 * onStartCommand logs a tracking start event and launches a download task for the BOOKMARKS_GET
 * URL. In that task, prepareResult parses the JSON bytes, clears the table and inserts each
 * bookmark not flagged as deleted. When the task ends, extendedOnPostExecuteEnds logs the tracking
 * end event and stops this start of the service.
 */
package de.velbefen.epaper.android.base.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import de.infonline.lib.IOLEventType;
import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.task.AbstractDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.util.BackendTask;

public class BookmarkSyncFromBackendService extends Service {


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskStart);
        new AbstractDownloadJsonAsyncTask<Void> (AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.BOOKMARKS_GET)) {
            @Override
            public Void prepareResult(byte[] result) throws Exception {
                ObjectMapper mapper = new ObjectMapper();
                // Maps snake_case keys in the JSON onto camelCase properties, so a key such as
                // last_modified would fill a property named lastModified.
                mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
                Bookmark.PojoWrapper wrapper = mapper.readValue(result, new TypeReference<Bookmark.PojoWrapper>() {});
                // The table is cleared only once the response has parsed and holds a list, so a
                // failure leaves the stored bookmarks as they were.
                if (wrapper.bookmarks == null) {
                    throw new IllegalStateException("The response holds no bookmark list.");
                }
                //replace all bookmarks with the obtained ones
                AppContext.bookmarkDao().deleteAll();
                for (Bookmark bookmark : wrapper.bookmarks) {
                    // Entries the server marks as deleted are dropped rather than stored locally,
                    // so they vanish from the table after the clear above.
                    if (!bookmark.isDeleted()) {
                        AppContext.bookmarkDao().insert(bookmark);
                    }
                }
                return null;
            }

            @Override
            protected void extendedOnFailed(AbstractAsyncTask.FailHolder failHolder) {
                Log.error("Could not sync bookmarks from server");
            }

            @Override
            public void extendedOnPostExecuteEnds(Void aVoid) {
                AppContext.iolTracking().logEvent(IOLEventType.BackgroundTaskEnd);
                // stopSelf(startId) stops the service only if no newer start request has arrived
                // since this one, so an overlapping sync keeps it alive.
                stopSelf(startId);
            }

        }.setIsNullResponseSuccess().execute();

        // If the process is killed mid-sync the system does not recreate the service; the next
        // explicit start runs a fresh sync.
        return START_NOT_STICKY;
    }

}
