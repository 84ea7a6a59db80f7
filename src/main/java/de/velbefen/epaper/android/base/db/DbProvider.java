/*
 * Maps each content URI to one SQLite table and passes query, insert, delete and update to the
 * helper's database. There are no URIs for single rows. Writes that change rows notify observers
 * of the table URI, and each query cursor registers on its URI, so open cursors learn of later
 * changes. init has to run before any call, because getTable and getType use the matcher and
 * authority it sets.
 */
package de.velbefen.epaper.android.base.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;

/**
 * Content provider over the document, bookmark and scheduled tables, one URI per table:
 * content://DATABASE_AUTHORITY/table. The subclass sets the mod config, calls init() and creates
 * databaseHelper in onCreate.
 */
public abstract class DbProvider extends ContentProvider {

    /**
     * Match codes that uriMatcher returns for the three table paths.
     */
    private static final int DOCUMENT = 1;
    private static final int BOOKMARK = 2;
    private static final int SCHEDULED = 3;

    protected DatabaseHelper databaseHelper;

    private UriMatcher uriMatcher;
    private String authority;

    /**
     * Runs in the subclass constructor, before any Context exists, so it only reads the mod config.
     */
    protected void init() {
        authority = AppContext.modConfig().getString(AbstractModConfig.Strings.DATABASE_AUTHORITY);

        // NO_MATCH is returned for any other URI, and getTable turns it into an
        // IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, DocumentTable.TABLE_NAME, DOCUMENT);
        uriMatcher.addURI(authority, BookmarkTable.TABLE_NAME, BOOKMARK);
        uriMatcher.addURI(authority, ScheduledTable.TABLE_NAME, SCHEDULED);
    }

    private String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case DOCUMENT:
                return DocumentTable.TABLE_NAME;
            case BOOKMARK:
                return BookmarkTable.TABLE_NAME;
            case SCHEDULED:
                return ScheduledTable.TABLE_NAME;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // No groupBy or having; selection, args and sort order go to SQLite unchanged.
        Cursor cursor = db.query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on the request URI, so a notifyChange on that URI from the write
        // methods below reaches it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // E.g. authority a.b and table t give vnd.android.cursor.dir/vnd.a.b.t; every table
        // reports a dir type.
        return "vnd.android.cursor.dir/vnd." + authority + "." + getTable(uri);
    }

    /**
     * Returns the table URI with the new row id appended (-1 when the insert failed).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long id = db.insert(getTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, and only a new row notifies observers.
        if (id != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // A null selection deletes every row of the table.
        int count = db.delete(getTable(uri), selection, selectionArgs);
        // Nothing is notified when no row was deleted.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = db.update(getTable(uri), values, selection, selectionArgs);
        // As with delete, only a change to at least one row notifies observers.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
