package de.velbefen.epaper.android.base.task;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;

import java.util.Calendar;
import java.util.List;

/**
 * Loads documents from the DAO for the current storage type, filtered by the values given to
 * setFilter.
 */
public abstract class FindDocumentsInDb extends AbstractAsyncTask<List<Document>> {

    private int range;
    private Calendar calendar;
    private String type;

    /**
     * @param calendar the calendar to filter by
     * @param range    the range to filter by
     * @param type     the document type to filter by
     */
    public void setFilter(Calendar calendar, int range, String type) {
        this.calendar = calendar;
        this.range = range;
        this.type = type;
    }

    /**
     * Without a prior setFilter call, the query receives a null calendar, a null type and a range
     * of 0.
     */
    @Override
    protected List<Document> extendedDoInBackground() {
        return AppContext.documentDao().findDocuments(AppContext.prefs().getStorageType(), calendar, range, type);
    }
}
