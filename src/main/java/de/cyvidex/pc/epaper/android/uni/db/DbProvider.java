/*
 * Content provider that installs this app's ModConfig and database helper into the shared base
 * provider.
 */
package de.cyvidex.pc.epaper.android.uni.db;

import de.cyvidex.pc.epaper.android.uni.app.ModConfig;
import de.velbefen.epaper.android.base.app.AppContext;

public class DbProvider extends de.velbefen.epaper.android.base.db.DbProvider {
    public DbProvider() {
        // Set before super.init(), so the config is in place when init runs.
        AppContext.setModConfig(new ModConfig());

        super.init();
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());

        return false;
    }
}
