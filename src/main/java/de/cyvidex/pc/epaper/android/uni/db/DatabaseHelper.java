package de.cyvidex.pc.epaper.android.uni.db;

import android.content.Context;

/**
 * SQLite helper of this app. Name, version and schema come from the base helper and the mod config.
 */
public class DatabaseHelper extends de.velbefen.epaper.android.base.db.DatabaseHelper {
    public DatabaseHelper(Context context) {
        super(context);
    }
}
