/*
 * Defines the bookmark table's column names and content URI, and builds ContentValues for
 * inserting a Bookmark or for changing only its deleted flag. The URI root is read from the module
 * configuration when the class is first loaded, so that configuration must be ready before any
 * static member here is touched. DatabaseHelper uses the same constants to create the table, so
 * these strings are the schema.
 */
package de.velbefen.epaper.android.base.db;

import android.content.ContentValues;
import android.net.Uri;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Bookmark;

public class BookmarkTable
{
    public static final String TABLE_NAME = "bookmark";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AppContext.modConfig().getString(AbstractModConfig.Strings.DATABASE_AUTHORITY));
    public static final Uri CONTENT_URI_DEFAULT = Uri.withAppendedPath(CONTENT_URI, TABLE_NAME);

    public static final String CN_ID = "bookmark_id";
    public static final String CN_REMOTE_ID = "bookmark_hash";
    public static final String CN_TITLE = "bookmark_title";
    public static final String CN_DOCUMENT_ID = "bookmark_document_id";
    public static final String CN_PAGE = "bookmark_page";
    public static final String CN_X = "bookmark_x";
    public static final String CN_Y = "bookmark_y";
    public static final String CN_LAYER = "bookmark_layer";
    public static final String CN_ZOOM = "bookmark_zoom";
    public static final String CN_ORIENTATION = "bookmark_orientation";
    public static final String CN_POSITION = "bookmark_position";
    public static final String CN_MODE = "bookmark_mode";
    public static final String CN_IS_DELETED = "bookmark_is_deleted";
    public static final String CN_CREATED_AT = "bookmark_created_at";
    /**
     * This literal is the real column name in existing databases, so changing it needs a migration
     * step in onUpgrade.
     */
    public static final String CN_UPDATED_AT = "bookmark_udpated_at";
    public static final String CN_ARTICLE_FILEPATH = "bookmark_article_filepath";

    /**
     * Lists all sixteen columns of the table.
     */
    public static final String[] SELECT_ALL_PROJECTION =
	{
		CN_ID,
		CN_REMOTE_ID,
		CN_TITLE,
		CN_DOCUMENT_ID,
		CN_PAGE,
		CN_X,
		CN_Y,
		CN_LAYER,
		CN_ZOOM,
		CN_ORIENTATION,
		CN_POSITION,
		CN_MODE,
		CN_IS_DELETED,
		CN_CREATED_AT,
		CN_UPDATED_AT,
		CN_ARTICLE_FILEPATH
	};

    /**
     * CN_ID is left out so SQLite assigns the INTEGER PRIMARY KEY itself. The boolean layer and
     * deleted flags land in INTEGER columns as 1 or 0. A second bookmark with an already stored
     * hash collides with the unique index on CN_REMOTE_ID.
     */
    public static ContentValues insertRow(Bookmark bookmark)
    {
	ContentValues cv = new ContentValues();
	cv.put(CN_REMOTE_ID, bookmark.getHash());
	cv.put(CN_TITLE, bookmark.getTitle());
	cv.put(CN_DOCUMENT_ID, bookmark.getDocumentRemoteId());
	cv.put(CN_PAGE, bookmark.getPage());
	cv.put(CN_X, bookmark.getX());
	cv.put(CN_Y, bookmark.getY());
	cv.put(CN_LAYER, bookmark.isLayer());
	cv.put(CN_ZOOM, bookmark.getZoom());
	cv.put(CN_ORIENTATION, bookmark.getOrientation());
	cv.put(CN_POSITION, bookmark.getPosition());
	cv.put(CN_MODE, bookmark.getMode());
	cv.put(CN_IS_DELETED, bookmark.isDeleted());
	cv.put(CN_CREATED_AT, bookmark.getCreatedAt());
	cv.put(CN_UPDATED_AT, bookmark.getUpdatedAt());
	cv.put(CN_ARTICLE_FILEPATH, bookmark.getArticleFilepath());
	return cv;
    }

    /**
     * Holds only the deleted flag, so an update with it marks a row deleted or restored and leaves
     * every other column as it was.
     */
    public static ContentValues updateDeleted(boolean deleted)
    {
	ContentValues cv = new ContentValues();
	cv.put(CN_IS_DELETED, deleted);
	return cv;
    }
}
