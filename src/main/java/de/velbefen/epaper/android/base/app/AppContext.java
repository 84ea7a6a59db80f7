/*
 * Holds the application's process-wide services as static fields, which initialize builds once and
 * static getters return. setModConfig must be called before initialize, because initialize takes
 * the user manager from the module config. Prefs is created before FileStorage because the storage
 * type comes from preferences. The cache and image cache are layered on the file storage adapter.
 * The service fields stay null until initialize has run.
 */
package de.velbefen.epaper.android.base.app;

import android.content.Context;
import android.os.Build;

import de.velbefen.android.generic.app.GenericAppContext;
import de.velbefen.android.generic.cache.Cache;
import de.velbefen.android.generic.cache.CacheConfiguration;
import de.velbefen.android.generic.cache.ImageCache;
import de.velbefen.android.generic.tasks.HttpAsyncTaskConfiguration;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.db.dao.BookmarkDao;
import de.velbefen.epaper.android.base.db.dao.DocumentDao;
import de.velbefen.epaper.android.base.db.dao.ScheduledDao;
import de.velbefen.epaper.android.base.file.FileStorage;
import de.velbefen.epaper.android.base.plugins.userManager.AbstractUserManager;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.Cfg;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import net.hockeyapp.android.CrashManagerListener;

public class AppContext extends GenericAppContext {

    private static Prefs prefs;
    private static FileStorage fileStorage;
    private static Cache cache;
    private static ImageCache imageCache;
    private static Config config;
    private static AbstractUserManager userManager;
    private static CrashManagerListener crashManagerListener;
    private static DocumentDao documentDao;
    private static BookmarkDao bookmarkDao;
    private static ScheduledDao scheduledDao;
    private static Flurry flurry;
    private static IOL iolTracking;

    private static AbstractModConfig modConfig;

    public static void initialize(Context context) {
        GenericAppContext.initialize(context);
        Log.initialize("epaper", 100);

        // User agent for the HTTP tasks, filled with the app name, device and model, manufacturer,
        // OS release with SDK level, and real display size (e.g. "1080x1920"). Then come the
        // version code in the Sub slot, AMAZON or STANDARD as the platform, and the version code
        // again.
        HttpAsyncTaskConfiguration.defaultUserAgent = String.format(
                "%s (%s; %s; %s; %s; Sub: %s; android-platform: %s; android-app-version: %s)",

                getAppName(),
                Build.DEVICE + " " + Build.MODEL,
                Build.MANUFACTURER,
                Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")",
                getDisplayRealSize().x + "x" + getDisplayRealSize().y,
                getAppVersionCode(),
                isAmazon() ? "AMAZON" : "STANDARD",
                getAppVersionCode()
        );

        prefs = new Prefs(context);

        fileStorage = new FileStorage(context, prefs().getStorageType());
        // Cached data is stored through the file storage adapter with the default validity. The
        // image cache below reuses this cache, ignores server expiry headers and keeps images for
        // its own fixed period.
        cache = new Cache(fileStorage.getAdapter(), new CacheConfiguration.Builder()
                .setCacheValidity(Cfg.DEFAULT_CACHE_VALIDITY) /** 1h */
                .build());

        imageCache = new ImageCache(new HttpAsyncTaskConfiguration.Builder()
                .setCache(cache)
                .setUseHeaderExpiresAt(false)
                .setCachePeriod(Cfg.IMAGE_DEFAULT_CACHE_EXPIRE) /** 24h */
                .build());

        config = new Config();

        // modConfig must already be set through setModConfig, or this line throws a
        // NullPointerException.
        userManager = modConfig.getUserManager();

        documentDao = new DocumentDao(context);
        bookmarkDao = new BookmarkDao(context);
        scheduledDao = new ScheduledDao(context);
        flurry = new Flurry();
        iolTracking = new IOL();
        iolTracking.initSession(context);

        // LauncherActivity registers crash reporting with this listener. Crashes upload without
        // asking, and the description attaches every record in the in-memory log buffer, one per
        // line.
        crashManagerListener = new CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }

            @Override
            public String getDescription() {
                StringBuilder sb = new StringBuilder();

                for (Log.LogRecord lr : Log.getLogBuffer()) {
                    sb.append(lr.getFormattedRecord() + "\n");
                }

                return sb.toString();
            }
        };

        // Installs a process-wide in-memory cookie store that accepts cookies from any host, so
        // java.net HTTP connections share session cookies.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);
    }

    public static Context context() {
        return context;
    }

    public static Prefs prefs() {
        return prefs;
    }

    public static Cache getCache() {
        return cache;
    }

    public static AbstractUserManager userManager() {
        return userManager;
    }

    public static CrashManagerListener crashManagerListener() {
        return crashManagerListener;
    }

    public static ImageCache imageCache() {
        return imageCache;
    }

    public static Config config() {
        return config;
    }

    public static FileStorage fileStorage() {
        return fileStorage;
    }

    public static DocumentDao documentDao() {
        return documentDao;
    }

    public static BookmarkDao bookmarkDao() {
        return bookmarkDao;
    }

    public static ScheduledDao scheduledDao() {
        return scheduledDao;
    }

    public static Flurry flurry() {
        return flurry;
    }

    public static IOL iolTracking() {
        return iolTracking;
    }

    /**
     * Switching domain only clears the stored user in preferences.
     */
    public static void changeDomain() {
        AppContext.prefs().cleanUser();
    }

    /**
     * The minimum comes from Config, which falls back to preferences and then to a built-in
     * default.
     */
    public static boolean isFullVersionSupported() {
        return Build.VERSION.SDK_INT >= config().getMinApiVersionDownloadVariantFull();
    }

    public static AbstractModConfig modConfig() {
        return modConfig;
    }

    public static void setModConfig(AbstractModConfig modConfig) {
        AppContext.modConfig = modConfig;
    }
}
