/*
 * Holds one queued action read from a database row: its id, an action constant, a binary payload
 * and a creation time. fromCursor fills only the columns the cursor contains, and any absent
 * column leaves its field at the default (0 or null).
 */
package de.velbefen.epaper.android.base.backend.model;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.db.ScheduledTable;

public class Scheduled {

    private long id;
    private long createdAt;
    private byte[] data;
    private ScheduledTable.Action action;

    @JsonAnySetter
    public void handleUnknown(String key, Object val) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + val);
    }

    /**
     * The action column must hold the exact name of a ScheduledTable.Action constant, since
     * valueOf throws IllegalArgumentException for any other text. The data column is read as a
     * blob and kept as the returned array, and the creation time is stored without any unit
     * conversion.
     */
    public static Scheduled fromCursor(Cursor cursor) {
        Scheduled scheduled = new Scheduled();
        if (-1 != cursor.getColumnIndex("scheduled_id"))
            scheduled.setId(cursor.getLong(cursor.getColumnIndex("scheduled_id")));
        if (-1 != cursor.getColumnIndex("scheduled_action"))
            scheduled.setAction(ScheduledTable.Action.valueOf(cursor.getString(cursor.getColumnIndex("scheduled_action"))));
        if (-1 != cursor.getColumnIndex("scheduled_data"))
            scheduled.setData(cursor.getBlob(cursor.getColumnIndex("scheduled_data")));
        if (-1 != cursor.getColumnIndex("scheduled_created_at"))
            scheduled.setCreatedAt(cursor.getLong(cursor.getColumnIndex("scheduled_created_at")));
        return scheduled;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public ScheduledTable.Action getAction() {
        return action;
    }

    public void setAction(ScheduledTable.Action action) {
        this.action = action;
    }
}
