/*
 * Defines the document table's columns and content URI, and builds ContentValues for inserting a
 * Document and for recording which full or lite version has been downloaded. Each row carries a
 * storage type, stored as the enum's name, and that pair with the remote id is unique. The
 * document format is written on insert and on a full-version update. It comes from the module
 * configuration at call time, not from the Document.
 */
package de.velbefen.epaper.android.base.db;

import android.content.ContentValues;
import android.net.Uri;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.file.FileStorage;

public class DocumentTable
{
    public static final String TABLE_NAME = "document";

    /**
     * Uses the same authority as the other tables, with this table's name appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AppContext.modConfig().getString(AbstractModConfig.Strings.DATABASE_AUTHORITY));
    public static final Uri CONTENT_URI_DEFAULT = Uri.withAppendedPath(CONTENT_URI, TABLE_NAME);

    public static final String CN_ID = "document_id";
    public static final String CN_REMOTE_ID = "document_remote_id";
    public static final String CN_TITLE = "document_title";
    public static final String CN_VERSION = "document_version";
    public static final String CN_PUBLISHED_AT = "document_published_at";
    public static final String CN_STORAGE_TYPE = "document_storage_type";
    public static final String CN_FILE_SIZE = "document_file_size";
    public static final String CN_DOWNLOADED_FULL_VERSION = "document_downloaded_full_version";
    public static final String CN_DOWNLOADED_LITE_VERSION = "document_downloaded_lite_version";
    public static final String CN_TYPE = "document_type";
    public static final String CN_FORMAT = "document_format";

    /**
     * Holds ten of the eleven columns; CN_STORAGE_TYPE is left out, so a cursor built from it
     * cannot tell which storage a row belongs to.
     */
    public static final String[] SELECT_ALL_PROJECTION =
	{
		CN_ID,
		CN_REMOTE_ID,
		CN_TITLE,
		CN_VERSION,
		CN_PUBLISHED_AT,
		CN_FILE_SIZE,
		CN_DOWNLOADED_FULL_VERSION,
		CN_DOWNLOADED_LITE_VERSION,
        CN_TYPE,
        CN_FORMAT
	};

    /**
     * Inserting the same remote id twice under one storage type collides with the unique index
     * built in DatabaseHelper.
     */
    public static ContentValues insertRow(Document item, FileStorage.StorageType storageType)
    {
	ContentValues cv = new ContentValues();
	cv.put(CN_REMOTE_ID, item.getRemoteId());
	cv.put(CN_TITLE, item.getTitle());
	cv.put(CN_VERSION, item.getVersion());

	// Logs the raw published value and its formatted form.
	Log.debug("insert new document into db, publish date : " + item.getPublished());
	Log.debug("insert new document into db, publish date : " + Util.formatDate(item.getPublished()));

	cv.put(CN_PUBLISHED_AT, item.getPublished());
	cv.put(CN_STORAGE_TYPE, storageType.name());
	cv.put(CN_FILE_SIZE, item.getFileSize());
	cv.put(CN_DOWNLOADED_FULL_VERSION, item.getFullVersion());
	cv.put(CN_DOWNLOADED_LITE_VERSION, item.getLiteVersion());
	cv.put(CN_TYPE, item.getType());
    cv.put(CN_FORMAT, AppContext.modConfig().getDocumentFormat().name());
	return cv;
    }

    /**
     * CN_VERSION takes the remote version, so the stored version follows the latest full download.
     * The format is refreshed as well.
     */
    public static ContentValues updateFullVersion(Document item)
    {
	ContentValues cv = new ContentValues();
	cv.put(CN_DOWNLOADED_FULL_VERSION, item.getFullVersion());
	cv.put(CN_VERSION, item.getRemoteVersion());
    cv.put(CN_FORMAT, AppContext.modConfig().getDocumentFormat().name());
	return cv;
    }

    /**
     * Same as the full-version update, but the stored format is not touched.
     */
    public static ContentValues updateLiteVersion(Document item)
    {
	ContentValues cv = new ContentValues();
	cv.put(CN_DOWNLOADED_LITE_VERSION, item.getLiteVersion());
	cv.put(CN_VERSION, item.getRemoteVersion());
	return cv;
    }

    /**
     * Resets only the lite version to Document.UNKNOWN_VERSION; the full version and CN_VERSION
     * keep their values.
     */
    public static ContentValues removeLiteVersion()
    {
	ContentValues cv = new ContentValues();
	cv.put(CN_DOWNLOADED_LITE_VERSION, Document.UNKNOWN_VERSION);
	return cv;
    }
}
