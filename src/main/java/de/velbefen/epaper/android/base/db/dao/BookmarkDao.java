/*
 * Reads and writes bookmark rows through the Android ContentResolver at
 * BookmarkTable.CONTENT_URI_DEFAULT. Deletes and updates call the resolver directly. Each query
 * builds a CursorExecutor: createCursor runs the query, doExecute maps every row with
 * Bookmark.fromCursor, and onCursorNull supplies the result for a null cursor. Bookmarks can be
 * flagged instead of removed: updateDeleted changes the flag, findAll still returns flagged rows,
 * and the two frontend queries keep only rows whose bookmark_is_deleted is 0.
 */
package de.velbefen.epaper.android.base.db.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Bookmark;
import de.velbefen.epaper.android.base.db.BookmarkTable;
import de.velbefen.epaper.android.base.db.CursorExecutor;

import java.util.ArrayList;
import java.util.List;

public class BookmarkDao extends AbstractDao {
    public BookmarkDao(Context context) {
        super(context);
    }

    /**
     * Removes the row whose local key bookmark_id equals localId; the id is turned into a string
     * because selection arguments are bound as text to the ? placeholder.
     */
    public void deleteByLocalId(long localId) {
        getContext().getContentResolver().delete(BookmarkTable.CONTENT_URI_DEFAULT, "bookmark_id = ? ", new String[]{"" + localId});
    }

    /**
     * Compares remoteId with the bookmark_hash column rather than the local bookmark_id, so this
     * method and deleteByLocalId are not interchangeable.
     */
    public void deleteByRemoteId(long remoteId) {
        getContext().getContentResolver().delete(BookmarkTable.CONTENT_URI_DEFAULT, "bookmark_hash = ? ", new String[]{"" + remoteId});
    }

    /**
     * Null selection and arguments match every row, so this clears all bookmarks the provider
     * exposes, flagged or not.
     */
    public void deleteAll() {
        getContext().getContentResolver().delete(BookmarkTable.CONTENT_URI_DEFAULT, null, null);
    }

    /**
     * Returns the new row's local id, parsed by ContentUris.parseId from the last path segment of
     * the URI the provider returns; deleteByLocalId and updateDeleted expect this id.
     */
    public Long insert(Bookmark bookmark) {
        return Long.valueOf(ContentUris.parseId(getContext().getContentResolver().insert(BookmarkTable.CONTENT_URI_DEFAULT, BookmarkTable.insertRow(bookmark))));
    }

    /**
     * Returns every bookmark, including flagged ones, ordered by bookmark_id descending; an empty
     * table gives an empty list, while onCursorNull gives null, so callers must handle both.
     */
    public List<Bookmark> findAll() {
        return new CursorExecutor<List<Bookmark>>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = BookmarkTable.SELECT_ALL_PROJECTION;
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = BookmarkTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, null, null, "bookmark_id DESC");
            }

            @Override
            public List<Bookmark> doExecute(Cursor c) {
                List<Bookmark> data = new ArrayList<>();
                while (c.moveToNext()) {
                    Bookmark bookmark = Bookmark.fromCursor(c);
                    data.add(bookmark);
                }
                return data;
            }

            @Override
            public List<Bookmark> onCursorNull() {
                return null;
            }
        }.execute();
    }

    /**
     * Same mapping as findAll, but the selection keeps only rows whose bookmark_is_deleted is "0",
     * so rows flagged through updateDeleted drop out here while findAll still returns them.
     */
    public List<Bookmark> findAllForFrontend() {
        return new CursorExecutor<List<Bookmark>>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = BookmarkTable.SELECT_ALL_PROJECTION;
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = BookmarkTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, "bookmark_is_deleted= ?", new String[]{"0"}, "bookmark_id DESC");
            }

            @Override
            public List<Bookmark> doExecute(Cursor c) {
                List<Bookmark> data = new ArrayList<>();
                while (c.moveToNext()) {
                    Bookmark bookmark = Bookmark.fromCursor(c);
                    data.add(bookmark);
                }
                return data;
            }

            @Override
            public List<Bookmark> onCursorNull() {
                return null;
            }
        }.execute();
    }

    /**
     * Narrows findAllForFrontend to one document: the two placeholders are bound in order, "0" to
     * bookmark_is_deleted and documentRemoteId as text to bookmark_document_id.
     */
    public List<Bookmark> findForFrontend(final long documentRemoteId) {
        return new CursorExecutor<List<Bookmark>>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = BookmarkTable.SELECT_ALL_PROJECTION;
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = BookmarkTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, "bookmark_is_deleted= ? AND bookmark_document_id= ?", new String[]{"0", "" + documentRemoteId}, "bookmark_id DESC");
            }

            @Override
            public List<Bookmark> doExecute(Cursor c) {
                List<Bookmark> data = new ArrayList<>();
                while (c.moveToNext()) {
                    Bookmark bookmark = Bookmark.fromCursor(c);
                    data.add(bookmark);
                }
                return data;
            }

            @Override
            public List<Bookmark> onCursorNull() {
                return null;
            }
        }.execute();
    }

    /**
     * Sets the deleted flag of one row, chosen by its local bookmark_id, from the values
     * BookmarkTable.updateDeleted builds; the row stays in the table, which is how a bookmark can
     * leave the frontend lists yet remain in findAll.
     */
    public void updateDeleted(long localBookmarkId, boolean deleted) {
        getContext().getContentResolver().update(BookmarkTable.CONTENT_URI_DEFAULT, BookmarkTable.updateDeleted(deleted), "bookmark_id = ? ", new String[]{"" + localBookmarkId});
    }
}
