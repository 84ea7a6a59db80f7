/*
 * Keeps scheduled entries in the content provider at ScheduledTable.CONTENT_URI_DEFAULT, each an
 * action from ScheduledTable.Action with a byte payload. Callers insert entries, read them all
 * back as Scheduled objects, count the entries of one action and delete an entry by its local id.
 * The reads go through CursorExecutor hooks.
 */
package de.velbefen.epaper.android.base.db.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Scheduled;
import de.velbefen.epaper.android.base.db.CursorExecutor;
import de.velbefen.epaper.android.base.db.ScheduledTable;

import java.util.ArrayList;
import java.util.List;

public class ScheduledDao extends AbstractDao {
    public ScheduledDao(Context context) {
        super(context);
    }

    /**
     * Removes one entry by scheduled_id, the id that insert returned.
     */
    public void delete(long id) {
        getContext().getContentResolver().delete(ScheduledTable.CONTENT_URI_DEFAULT, "scheduled_id = ? ", new String[]{"" + id});
    }

    /**
     * Stores the action and its data through ScheduledTable.insertRow and returns the new local
     * id, parsed from the provider's result URI, for later use with delete.
     */
    public Long insert(ScheduledTable.Action action, byte[] data) {
        return Long.valueOf(ContentUris.parseId(getContext().getContentResolver().insert(ScheduledTable.CONTENT_URI_DEFAULT, ScheduledTable.insertRow(action, data))));
    }

    public List<Scheduled> findAll() {
        return new CursorExecutor<List<Scheduled>>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = ScheduledTable.SELECT_ALL_PROJECTION;
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = ScheduledTable.CONTENT_URI_DEFAULT;
                // Uses no selection and no sort order, so every entry comes back in the order the
                // provider gives. An empty table yields an empty list, while onCursorNull yields
                // null.
                return contentResolver.query(uri, selectAllProjection, null, null, null);
            }

            @Override
            public List<Scheduled> doExecute(Cursor c) {
                List<Scheduled> data = new ArrayList<>();
                while (c.moveToNext()) {
                    Scheduled scheduled = Scheduled.fromCursor(c);
                    data.add(scheduled);
                }
                return data;
            }

            @Override
            public List<Scheduled> onCursorNull() {
                return null;
            }
        }.execute();
    }

    /**
     * Matches scheduled_action against the action's enum name, so only rows holding exactly that
     * name count. The count is read from column 0 of the COUNT(*) row, and a missing row or
     * onCursorNull gives 0.
     */
    public int countByAction(final ScheduledTable.Action action) {
        return new CursorExecutor<Integer>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = {"COUNT(*)"};
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = ScheduledTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, "scheduled_action=?", new String[]{action.name()}, null);
            }

            @Override
            public Integer doExecute(Cursor c) {
                return c.moveToNext() ? Integer.valueOf(c.getInt(0)) : 0;
            }

            @Override
            public Integer onCursorNull() {
                return 0;
            }
        }.execute().intValue();
    }
}
