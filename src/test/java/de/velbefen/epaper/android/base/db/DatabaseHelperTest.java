/*
 * Checks that a database file left by an older app version still takes bookmarks with an article
 * path. The test writes a version 3 database by hand at the path the app uses, with a bookmark
 * table that lacks that column. It then saves and reads a bookmark through the app's bookmark DAO.
 * The test relies on that access opening the hand-made file and bringing its schema up to date
 * before the insert.
 */
package de.velbefen.epaper.android.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Bookmark;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** A bookmark saved after the app was updated over a version 3 database, whose bookmark table has no article path. */
    @Test
    public void bookmarkIsSavedInADatabaseUpgradedFromVersion3() {
        Context context = RuntimeEnvironment.getApplication();
        // The file name comes from the mod config, so the hand-made file lands exactly where the
        // app will look for its database.
        File path = context.getDatabasePath(AppContext.modConfig().getString(AbstractModConfig.Strings.DATABASE_NAME));
        // getDatabasePath only builds the path, and openOrCreateDatabase needs the directory to
        // exist first.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("CREATE TABLE bookmark (bookmark_id INTEGER PRIMARY KEY, bookmark_hash TEXT, bookmark_title TEXT, "
                + "bookmark_created_at INTEGER, bookmark_document_id INTEGER, bookmark_is_deleted INTEGER, bookmark_layer INTEGER, "
                + "bookmark_mode INTEGER, bookmark_orientation INTEGER, bookmark_page INTEGER, bookmark_position INTEGER, "
                + "bookmark_udpated_at INTEGER, bookmark_x REAL, bookmark_y REAL, bookmark_zoom REAL)");
        // The stored version is what SQLiteOpenHelper compares with its own version to decide
        // whether to upgrade. Closing the file lets the app open it fresh.
        old.setVersion(3);
        old.close();

        Bookmark bookmark = new Bookmark();
        bookmark.setHash("h1");
        bookmark.setArticleFilepath("json/article_9001.json");
        AppContext.bookmarkDao().insert(bookmark);

        assertEquals(1, AppContext.bookmarkDao().findAll().size());
        // findAll is called again, so the value is read back from the database rather than taken
        // from the inserted object.
        assertEquals("json/article_9001.json", AppContext.bookmarkDao().findAll().get(0).getArticleFilepath());
    }
}
