/*
 * Creates and migrates the app's SQLite database, which holds the document, bookmark and scheduled
 * tables. The database name and schema version are read from the module configuration. onCreate
 * builds the whole current schema in one go, while onUpgrade brings an older database forward one
 * step at a time. Both must agree, so a new column goes into onCreate and also into a new upgrade
 * step. Column names come from the table classes, so their constants define the schema.
 */
package de.velbefen.epaper.android.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;

import java.lang.ref.WeakReference;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.ExceptionHandler;

public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * A null cursor factory gives the default cursors. SQLiteOpenHelper compares the configured
     * version with the stored one to decide whether onCreate or onUpgrade runs.
     */
    protected DatabaseHelper(final Context context)
    {
	super(context, AppContext.modConfig().getString(AbstractModConfig.Strings.DATABASE_NAME), null, AppContext.modConfig().getInt(AbstractModConfig.Integers.DATABASE_VERSION));
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
	// CN_ID as INTEGER PRIMARY KEY aliases the rowid, so it is filled in automatically on insert.
	String sqlStmt = "CREATE TABLE "
		+ DocumentTable.TABLE_NAME + " ("
		+ DocumentTable.CN_ID + " INTEGER PRIMARY KEY, "
		+ DocumentTable.CN_REMOTE_ID + " INTEGER, "
		+ DocumentTable.CN_TITLE + " TEXT, "
		+ DocumentTable.CN_VERSION + " INTEGER, "
		+ DocumentTable.CN_PUBLISHED_AT + " INTEGER, "
		+ DocumentTable.CN_STORAGE_TYPE + " TEXT, "
		+ DocumentTable.CN_FILE_SIZE + " INTEGER, "
		+ DocumentTable.CN_DOWNLOADED_FULL_VERSION + " INTEGER, "
		+ DocumentTable.CN_DOWNLOADED_LITE_VERSION + " INTEGER, "
		+ DocumentTable.CN_TYPE + " TEXT, "
		+ DocumentTable.CN_FORMAT + " TEXT "
		+ ")";

	db.execSQL(sqlStmt);

	sqlStmt = "CREATE INDEX IF NOT EXISTS storage_type_index ON " + DocumentTable.TABLE_NAME + " ("
		+ DocumentTable.CN_STORAGE_TYPE
		+ ")";
	db.execSQL(sqlStmt);

	// A remote id may appear once per storage type: remote id 42 can exist under two storage
	// types, but not twice under one.
	sqlStmt = "CREATE UNIQUE INDEX IF NOT EXISTS ri_st_index ON " + DocumentTable.TABLE_NAME + " ("
		+ DocumentTable.CN_STORAGE_TYPE + ", "
		+ DocumentTable.CN_REMOTE_ID
		+ ")";
	db.execSQL(sqlStmt);

	// Coordinates and zoom are REAL; the layer and deleted flags are INTEGER 0 or 1.
	sqlStmt = "CREATE TABLE "
		+ BookmarkTable.TABLE_NAME + " ("
		+ BookmarkTable.CN_ID + " INTEGER PRIMARY KEY, "
		+ BookmarkTable.CN_REMOTE_ID + " TEXT, "
		+ BookmarkTable.CN_TITLE + " TEXT, "
		+ BookmarkTable.CN_ARTICLE_FILEPATH + " TEXT, "
		+ BookmarkTable.CN_CREATED_AT + " INTEGER, "
		+ BookmarkTable.CN_DOCUMENT_ID + " INTEGER, "
		+ BookmarkTable.CN_IS_DELETED + " INTEGER, "
		+ BookmarkTable.CN_LAYER + " INTEGER, "
		+ BookmarkTable.CN_MODE + " INTEGER, "
		+ BookmarkTable.CN_ORIENTATION + " INTEGER, "
		+ BookmarkTable.CN_PAGE + " INTEGER, "
		+ BookmarkTable.CN_POSITION + " INTEGER, "
		+ BookmarkTable.CN_UPDATED_AT + " INTEGER, "
		+ BookmarkTable.CN_X + " REAL, "
		+ BookmarkTable.CN_Y + " REAL, "
		+ BookmarkTable.CN_ZOOM + " REAL "
		+ ")";

	db.execSQL(sqlStmt);

	// Keeps the bookmark hash unique across the whole table.
	sqlStmt = "CREATE UNIQUE INDEX IF NOT EXISTS remote_id_index ON " + BookmarkTable.TABLE_NAME + " ("
		+ BookmarkTable.CN_REMOTE_ID
		+ ")";
	db.execSQL(sqlStmt);

	sqlStmt = "CREATE INDEX IF NOT EXISTS position_index ON " + BookmarkTable.TABLE_NAME + " ("
		+ BookmarkTable.CN_POSITION + ")";
	db.execSQL(sqlStmt);

	// CN_DATA is a BLOB holding the raw bytes given to ScheduledTable.insertRow.
	sqlStmt = "CREATE TABLE "
		+ ScheduledTable.TABLE_NAME + " ("
		+ ScheduledTable.CN_ID + " INTEGER PRIMARY KEY, "
		+ ScheduledTable.CN_ACTION + " TEXT, "
		+ ScheduledTable.CN_DATA + " BLOB, "
		+ ScheduledTable.CN_CREATED_AT + " INTEGER "
		+ ")";

	db.execSQL(sqlStmt);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // The cases have no break on purpose. A version 1 database runs the steps for 1, 2 and 3
        // in that order and ends at version 4. A new step goes in as a further case before default.
        switch (oldVersion)
        {
            // A failure here is swallowed silently, while steps 2 and 3 report theirs. No step
            // aborts the upgrade.
            case 1:
            {
                try {
                    // With DEFAULT 0, rows that existed before the upgrade get 0 as their type.
                    db.execSQL("ALTER TABLE " + DocumentTable.TABLE_NAME + " ADD COLUMN " + DocumentTable.CN_TYPE + " TEXT DEFAULT 0");
                }
                catch(SQLiteException e) {
                    // ignored, e.g. when the column already exists
                }
            }
            case 2:
            {
                try {
                    db.execSQL("ALTER TABLE " + DocumentTable.TABLE_NAME + " ADD COLUMN " + DocumentTable.CN_FORMAT + " TEXT");
                }
                catch(SQLiteException e) {
                    // The exception is stored and the stored stack traces are sent, and then the
                    // next step still runs. The new version is recorded once onUpgrade returns, so
                    // a failed column add is not retried later.
                    ExceptionHandler.saveException(e, null);
                    CrashManager.submitStackTraces(new WeakReference<Context>(AppContext.context()), null);
                }
            }
            case 3:
            {
                try {
                    db.execSQL("ALTER TABLE " + BookmarkTable.TABLE_NAME + " ADD COLUMN " + BookmarkTable.CN_ARTICLE_FILEPATH + " TEXT");
                }
                catch(SQLiteException e) {
                    ExceptionHandler.saveException(e, null);
                    CrashManager.submitStackTraces(new WeakReference<Context>(AppContext.context()), null);
                }
            }
            default:
            {
            }
        }
    }

    /**
     * The base class throws on a downgrade; this empty override instead opens an older schema at
     * the lower version with its tables untouched.
     */
    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
    	// not supported
    }
}
