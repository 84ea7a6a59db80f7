/*
 * Collects app-wide constants: storage directory and file-name patterns, cache lifetimes, backend
 * error code strings and debug switches, plus helpers that choose image format names by display
 * size. A size above HD pixels counts as high resolution. That switches image formats to their
 * double variants and switches the full download variant to its HD value.
 */
package de.velbefen.epaper.android.base.util;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;

import java.io.File;

public class Cfg {
    public final static int MIN_API_VERSION_DOWNLOAD_VARIANT_FULL_DEFAULT = 11;

    public enum DownloadVariant {
        /**
         * These constants read string resources from AppContext.context() while the enum class
         * initializes, so DownloadVariant must not be touched before the application context is
         * available.
         */
        FULL(AppContext.context().getResources().getString(R.string.value_download_variant_full), R.string.download_variant_full),
        LITE(AppContext.context().getResources().getString(R.string.value_download_variant_lite), R.string.download_variant_lite);

        private final String variant;
        private final int stringResId;

        DownloadVariant(String variant, int stringResId) {
            this.variant = variant;
            this.stringResId = stringResId;
        }

        public String variant() {
            // Only FULL depends on the display: on an HD screen it returns the full-HD resource
            // value instead of the stored one. This is checked again on each call.
            if (this == FULL) {
                return isHd() ? AppContext.context().getResources().getString(R.string.value_download_variant_full_hd) : variant;
            } else {
                return variant;
            }
        }

        public int stringResId() {
            return stringResId;
        }
    }

    /**
     * HD is not final, so changing it at runtime affects every later isHd check.
     */
    public static int HD = 1024;

    public static final String BACKEND_OUTPUT                         = "?output=json";

    public static final String JSON_ENCODING = "UTF-8";

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000, which still fits in int arithmetic.
     */
    public static final long DEFAULT_CACHE_VALIDITY = 60*60*1000;

    /**
     * These are templates for String.format; for example, issue%d.page.html with 7 gives
     * issue7.page.html.
     */
    public static final String DOWNLOAD_DETAIL_FILENAME_TEMPLATE = "download_content_%s.json";
    public static final String LIBRARY_DOCUMENT_HTML_PAGE_FILE_PATTERN = "issue%d.page.html";
    public static final String LIBRARY_DOCUMENT_HTML_DOUBLE_PAGE_FILE_PATTERN = "issue%d.doublepage.html";

    public static final String LIBRARY_TEMP_FILE_NAME                 = "tempDownloading";
    /**
     * Every directory constant ends with the platform separator, so names can be appended
     * directly, such as documents/ followed by html/ on Android.
     */
    public static final String LIBRARY_DOCUMENTS_ROOT_DIR             = "documents"+ File.separator;
    public static final String LIBRARY_DOCUMENT_HTML_DATA_DIR         = "html"+ File.separator;
    public static final String LIBRARY_DOCUMENT_THUMBNAILS            = "thumbnail"+ File.separator;
    public static final String LIBRARY_DOCUMENT_PREVIEWS              = "preview"+ File.separator;
    public static final String LIBRARY_DOCUMENT_GENERATED_PREVIEWS    = "generated-preview"+ File.separator;
    public static final String LIBRARY_DOCUMENT_CATALOGUE_DIR         = "json"+ File.separator;
    public static final String LIBRARY_DOCUMENT_CATALOGUE_IMAGE_DIR   = "image"+ File.separator;
    public static final String LIBRARY_WEB_ROOT_DIR                   = "web"+ File.separator;
    public static final String LIBRARY_WEB_IMAGES_DIR                 = "images"+ File.separator;
    public static final String LIBRARY_WEB_TEMPLATES_DIR              = "templates" + File.separator;

    public static final String PACKAGE_PATH_DOWNLOADS                 = "json"+ File.separator + "downloads.json";
    public static final String PACKAGE_PATH_DOWNLOADS_IMAGES          = "downloadThumbnails"+ File.separator;
    public static final String PACKAGE_PATH_DOWNLOAD_DETAIL           = "json"+ File.separator;

    public static final long IMAGE_DEFAULT_CACHE_EXPIRE               = 1000L * 60 * 60 * 24; //24hours
    /**
     * The L suffix makes this long arithmetic. Thirty days is 2,592,000,000 ms, which is above the
     * int maximum of 2,147,483,647, so int arithmetic would overflow.
     */
    public static final long WEB_TEMPLATES_IMAGES_EXPIRE_AFTER        = 1000L * 60 * 60 * 24 * 30; //30days

    // debug
    public static final boolean OVERRIDE_DOWNLOAD_URL = false;
    public static final String  OVERRIDED_DOWNLOAD_URL_FULL = "http://files.example/pdftest/epaper_issue_pdf.zip";
    public static final String  OVERRIDED_DOWNLOAD_URL_LITE =  "http://192.168.5.167/html_lite.zip";

    public static final boolean OVERRIDE_WEB_TEMPLATES_URL = false;
    public static final String OVERRIDED_WEB_TEMPLATES_URL = "http://templates.example/zip.php";


    public static final boolean SKIP_NEWS = false;

    public static String getImagePreviewFormat(int width) {
        // The width is doubled before the check, so any width above 512 selects the double format.
        // A width of 600 gives 1200 > 1024, while 512 gives exactly 1024 and stays on preview.
        return isHd(width * 2) ? "preview-double" : "preview";
    }

    public static String getImageThumbnailFormat() {
        return isHd() ? "thumbnail-double" : "thumbnail";
    }

    public static boolean isHd(int width) {
        return width > Cfg.HD;
    }

    public static boolean isHd() {
        // Uses the longer display side, so the result does not change with orientation; an 800 x
        // 1280 screen counts as HD.
        return Math.max(AppContext.getDisplayWidth(), AppContext.getDisplayHeight()) > Cfg.HD;
    }

    // backend error codes
    public static final String BACKEND_ERROR_CODE_USERNAME_EXISTS = "username-exists";
    public static final String BACKEND_ERROR_CODE_INVALID_PASSWORD = "invalid-password";
    public static final String BACKEND_ERROR_CODE_INVALID_USERNAME = "invalid-username";
    public static final String BACKEND_ERROR_CODE_BAD_PARAMETERS = "bad-parameters";
    public static final String BACKEND_ERROR_CODE_DEVICE_LIMIT = "device-limit";
    public static final String BACKEND_ERROR_CODE_ACCESS_DENIED = "access-denied";
    public static final String BACKEND_ERROR_CODE_PRINT_USER_DIFFERENT = "print-user-different";
    public static final String BACKEND_ERROR_CODE_PRINT_USER_EXPIRED = "print-user-expired";
    public static final String BACKEND_ERROR_CODE_PRINT_USER_INVALID = "print-user-invalid";
    public static final String BACKEND_ERROR_CODE_PRINT_INVALID = "invalid-print-subscription";
}
