/*
 * Stores and queries document rows through the ContentResolver at
 * DocumentTable.CONTENT_URI_DEFAULT. Rows have a local key, document_id, and are grouped by
 * document_storage_type, with document_remote_id identifying a document within one storage type.
 * Writes call the resolver directly. Reads wrap each query in a CursorExecutor: createCursor
 * builds the selection, doExecute maps rows with Document.fromCursor or reads an aggregate, and
 * onCursorNull supplies the fallback. insertOrUpdateByStorageTypeAndRemoteId looks a document up
 * before it either inserts a row or updates the existing one with full-version or lite-version
 * values.
 */
package de.velbefen.epaper.android.base.db.dao;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.db.CursorExecutor;
import de.velbefen.epaper.android.base.db.DocumentTable;
import de.velbefen.epaper.android.base.file.FileStorage;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DocumentDao extends AbstractDao {
    /**
     * Sorts by publication time, newest first; document_remote_id descending gives documents with
     * equal publication times a fixed order.
     */
    private static final String DEFAULT_ORDER = "document_published_at DESC, document_remote_id DESC";

    public DocumentDao(Context context) {
        super(context);
    }

    /**
     * Deletes by local document_id only; rows for the same remote document in other storage types
     * stay in place.
     */
    public void delete(long documentId) {
        getContext().getContentResolver().delete(DocumentTable.CONTENT_URI_DEFAULT, "document_id = ? ", new String[]{"" + documentId});
    }

    /**
     * Applies the values from DocumentTable.removeLiteVersion to the row matching this document's
     * remote id within the given storage type. The row itself remains, and so do copies of the
     * document in other storage types.
     */
    public void removeLiteVersion(Document document, FileStorage.StorageType storageType) {
        getContext().getContentResolver().update(DocumentTable.CONTENT_URI_DEFAULT, DocumentTable.removeLiteVersion(), "document_storage_type=? AND document_remote_id=?", new String[]{storageType.name(), "" + document.getRemoteId()});
    }

    /**
     * Inserts a new row tagged with storageType and returns its local id, parsed from the URI the
     * provider returns. It does not check for an existing row;
     * insertOrUpdateByStorageTypeAndRemoteId adds that check.
     */
    public Long insert(Document document, FileStorage.StorageType storageType) {
        return Long.valueOf(ContentUris.parseId(getContext().getContentResolver().insert(DocumentTable.CONTENT_URI_DEFAULT, DocumentTable.insertRow(document, storageType))));
    }

    /**
     * Looks the document up by storage type and remote id first. With no match it inserts a new
     * row; with a match it keeps the row and updates it by its local document_id. Only FULL
     * selects the full-version values, and any other variant, including null, selects the
     * lite-version values. Either way the result is the local document_id, so a document already
     * stored for that storage type returns the existing row's id.
     */
    public Long insertOrUpdateByStorageTypeAndRemoteId(Document document, FileStorage.StorageType storageType, Cfg.DownloadVariant downloadVariant) {
        Long id;
        Document dbDocument = findByStorageTypeAndRemoteId(storageType, document);
        if (dbDocument == null) {
            id = insert(document, storageType);
        } else {
            ContentValues cv = downloadVariant == Cfg.DownloadVariant.FULL ? DocumentTable.updateFullVersion(document) : DocumentTable.updateLiteVersion(document);
            getContext().getContentResolver().update(DocumentTable.CONTENT_URI_DEFAULT, cv, "document_id=?", new String[]{"" + dbDocument.getId()});
            id = dbDocument.getId();
        }
        return id;
    }

    public Document find(long localId) {
        return find("document_id", "" + localId);
    }

    public Document findByRemoteId(long remoteId) {
        return find("document_remote_id", "" + remoteId);
    }

    /**
     * Shared lookup for find and findByRemoteId. The column name is concatenated into the
     * selection while the value is bound to the placeholder, so column must be a fixed column
     * name, as it is in both callers. No sort order is given, so when several rows match, such as
     * one remote id in two storage types, the result is whichever row the provider yields first.
     */
    private Document find(final String column, final String value) {
        return new CursorExecutor<Document>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = DocumentTable.SELECT_ALL_PROJECTION;
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = DocumentTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, column + "=?", new String[]{value}, null);
            }

            @Override
            public Document doExecute(Cursor c) {
                // Reads only the first row; zero rows give null, the same result as onCursorNull.
                return c.moveToNext() ? Document.fromCursor(c) : null;
            }

            @Override
            public Document onCursorNull() {
                return null;
            }
        }.execute();
    }

    /**
     * Uses only document.getRemoteId() from the passed document. This is the existence check that
     * insertOrUpdateByStorageTypeAndRemoteId relies on, and it returns the first matching row or
     * null.
     */
    public Document findByStorageTypeAndRemoteId(final FileStorage.StorageType storageType, final Document document) {
        return new CursorExecutor<Document>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = DocumentTable.SELECT_ALL_PROJECTION;
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = DocumentTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, "document_storage_type=? AND document_remote_id=?", new String[]{storageType.name(), "" + document.getRemoteId()}, null);
            }

            @Override
            public Document doExecute(Cursor c) {
                return c.moveToNext() ? Document.fromCursor(c) : null;
            }

            @Override
            public Document onCursorNull() {
                return null;
            }
        }.execute();
    }

    /**
     * Lists all documents of one storage type in DEFAULT_ORDER, with no date or type filter; an
     * empty result is an empty list, and onCursorNull gives null.
     */
    public List<Document> findDocuments(final FileStorage.StorageType storageType) {
        return new CursorExecutor<List<Document>>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = DocumentTable.SELECT_ALL_PROJECTION;
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = DocumentTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, "document_storage_type=?", new String[]{storageType.name()}, DocumentDao.DEFAULT_ORDER);
            }

            @Override
            public List<Document> doExecute(Cursor c) {
                List<Document> data = new ArrayList<>();
                while (c.moveToNext()) {
                    Document document = Document.fromCursor(c);
                    data.add(document);
                }
                return data;
            }

            @Override
            public List<Document> onCursorNull() {
                return null;
            }
        }.execute();
    }

    /**
     * Builds the selection step by step. The storage type filter always applies, the date window
     * applies only when selectedDay is set, and the type filter applies only to a type other than
     * null or "0". Each clause appends its arguments in the same order as its placeholders, and
     * binding depends on that order.
     */
    public List<Document> findDocuments(final FileStorage.StorageType storageType, final Calendar selectedDay, final int windowSize, final String type) {
        return new CursorExecutor<List<Document>>() {
            @Override
            public Cursor createCursor() {
                long start;
                long end;
                String[] selectAllProjection = DocumentTable.SELECT_ALL_PROJECTION;
                String condition = "document_storage_type=?";
                List<String> arguments = new ArrayList<>();
                arguments.add(storageType.name());
                if (selectedDay != null) {
                    condition = condition + " AND document_published_at>=? AND document_published_at<?";
                    // Both bounds come from DateUtil with the same selectedDay and windowSize, and
                    // they are bound as decimal strings compared against document_published_at.
                    start = DateUtil.getStart(selectedDay, windowSize);
                    arguments.add("" + start);
                    end = DateUtil.getEnd(selectedDay, windowSize);
                    // The upper bound is end + 1 with a strict less-than, so a document published
                    // exactly at end still matches. If getEnd returned 1999, the bound is < 2000,
                    // and 1999 passes.
                    arguments.add("" + (end + 1));
                }
                // "0" stands for all document types
                if (type != null && !type.equals("0")) {
                    condition = condition + " AND document_type=?";
                    arguments.add(type);
                }
                // Example: with a storage type, a selectedDay and type "2", there are four
                // arguments in the order storage type, start, end + 1, "2", matching the four
                // placeholders of the condition.
                String[] selectionArgs = new String[arguments.size()];
                arguments.toArray(selectionArgs);
                // Logs the final selection and each bound argument at debug level, showing which
                // filters took effect.
                Log.debug("Library - find documents in db by condition: " + condition);
                for (String argument : selectionArgs) {
                    Log.debug("Library - find documents in db, argument: " + argument);
                }
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = DocumentTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, condition, selectionArgs, DocumentDao.DEFAULT_ORDER);
            }

            @Override
            public List<Document> doExecute(Cursor c) {
                List<Document> data = new ArrayList<>();
                while (c.moveToNext()) {
                    Document document = Document.fromCursor(c);
                    data.add(document);
                }
                return data;
            }

            @Override
            public List<Document> onCursorNull() {
                return null;
            }
        }.execute();
    }

    /**
     * Counts the rows of one storage type with a COUNT(*) projection instead of loading documents.
     * The count sits in column 0 of the single result row, and both a missing row and onCursorNull
     * give 0.
     */
    public int countDocuments(final FileStorage.StorageType storageType) {
        return new CursorExecutor<Integer>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = {"COUNT(*)"};
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = DocumentTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, "document_storage_type=?", new String[]{storageType.name()}, null);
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

    /**
     * Adds up document_file_size over one storage type with SUM in the projection. As in
     * countDocuments, the total arrives in column 0 of one row, and a missing row or onCursorNull
     * gives 0.
     */
    public long sumDocumentsFileSize(final FileStorage.StorageType storageType) {
        return new CursorExecutor<Long>() {
            @Override
            public Cursor createCursor() {
                String[] selectAllProjection = {"SUM(document_file_size)"};
                ContentResolver contentResolver = AppContext.context().getContentResolver();
                Uri uri = DocumentTable.CONTENT_URI_DEFAULT;
                return contentResolver.query(uri, selectAllProjection, "document_storage_type=?", new String[]{storageType.name()}, null);
            }

            @Override
            public Long doExecute(Cursor c) {
                return c.moveToNext() ? Long.valueOf(c.getLong(0)) : 0L;
            }

            @Override
            public Long onCursorNull() {
                return 0L;
            }
        }.execute().longValue();
    }
}
