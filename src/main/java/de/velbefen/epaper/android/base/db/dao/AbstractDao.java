package de.velbefen.epaper.android.base.db.dao;

import android.content.Context;

/**
 * Base of the DAOs. Keeps the Context whose ContentResolver reaches the DbProvider.
 */
public abstract class AbstractDao {
    private final Context context;

    public AbstractDao(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }
}
