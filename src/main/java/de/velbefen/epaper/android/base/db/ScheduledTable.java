/*
 * Describes the table of queued work items: each row stores an Action name, an opaque byte payload
 * and its creation time in epoch milliseconds. insertRow builds such a row and leaves the id for
 * SQLite to assign.
 */
package de.velbefen.epaper.android.base.db;

import android.content.ContentValues;
import android.net.Uri;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;

public class ScheduledTable
{
    /**
     * Constants are stored by name, so a renamed constant no longer matches rows written before
     * the rename.
     */
    public enum Action
    {
        BACKEND_REQUEST
    }

    public static final String TABLE_NAME = "scheduled";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AppContext.modConfig().getString(AbstractModConfig.Strings.DATABASE_AUTHORITY));
    public static final Uri CONTENT_URI_DEFAULT = Uri.withAppendedPath(CONTENT_URI, TABLE_NAME);

    public static final String CN_ID = "scheduled_id";
    public static final String CN_ACTION = "scheduled_action";
    public static final String CN_DATA = "scheduled_data";
    public static final String CN_CREATED_AT = "scheduled_created_at";

    public static final String[] SELECT_ALL_PROJECTION =
    {
        CN_ID,
        CN_ACTION,
        CN_DATA,
        CN_CREATED_AT
    };

    public static ContentValues insertRow(Action action, byte[] data)
    {
        ContentValues cv = new ContentValues();
        cv.put(CN_ACTION, action.name());
        cv.put(CN_DATA, data);
        // The time is taken when the values are built, not when the row is inserted.
        cv.put(CN_CREATED_AT, System.currentTimeMillis());
        return cv;
    }
}
