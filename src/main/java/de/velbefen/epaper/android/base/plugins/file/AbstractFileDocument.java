/*
 * Gives access to one stored issue under a root directory: page images, HTML page URLs,
 * thumbnails, the PDF path, and article data parsed from JSON files whose paths come from the mod
 * config. Article loading is lazy and shared. The first call to templateInitArticles starts one
 * background task, which runs the subclass's initArticles, sets articlesInitialized and then
 * parses the HTML info. Later calls only register another listener on that same task. Until the
 * task has run, the is*Available checks use cheap file-size tests; afterwards they look at the
 * parsed maps.
 */
package de.velbefen.epaper.android.base.plugins.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.backend.model.PageInfoWrapper;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment;
import de.velbefen.epaper.android.base.task.AbstractNotifyStackAsyncTask;
import de.velbefen.epaper.android.base.util.Cfg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class AbstractFileDocument {
     // external interface

    public static interface OnJsonDataReadyListener<RESULT> {
        /**
         * Receives the requested data after the shared background load; the value may be null when
         * its source file was absent.
         */
        public void onJsonDataReady(final RESULT results);
    }

    protected final Document document;
    protected final File root;

    /**
     * Set by the background task as soon as initArticles returns, even if parsing failed inside
     * it. From then on, availability checks inspect the maps rather than file sizes.
     */
    protected boolean articlesInitialized = false;
    /**
     * Becomes true only when the HTML info file exists, whether or not it parsed.
     */
    protected boolean htmlInfoInitialized = false;

    /**
     * Page number to the articles on that page; filled by the subclass and null when its source
     * file was missing.
     */
    protected Map<Integer, List<Article>> articles;
    /**
     * Section name to the articles in that section; filled by the subclass.
     */
    protected Map<String, List<Article>> articlesCatalogue;

    private PageInfoWrapper pageInfoWrapper;

    /**
     * Created once and kept, so initArticles runs at most once per instance and every later
     * listener attaches to this task.
     */
    private AbstractNotifyStackAsyncTask notifyStackAsyncTask;

    public AbstractFileDocument(final Document document, final File root) {
        this.document = document;
        this.root = root;
    }

    public boolean isAvailable() {
        return root.exists() && root.isDirectory();
    }

    /**
     * In a dev build with an online override set, pages load from that URL instead of the local
     * HTML directory. The page argument is not used in either case.
     */
    public String getWebViewPageBaseUrl(final int page) {
        return AppContext.isDev() && AppContext.prefs().hasHtmlIssueOverriddenDownloadUrl(DevelopmentDialogFragment.HtmlIssueDownloadUrlType.ONLINE)
                ? AppContext.prefs().getHtmlIssueOverriddenDownloadUrlOnline()
                : root.getAbsolutePath() + File.separator + Cfg.LIBRARY_DOCUMENT_HTML_DATA_DIR;
    }

    public String getWebViewPageFileName(final int page, final boolean isDoublePageShown) {
        final String fileNameFormat = isDoublePageShown ? "issue%d.doublepage.html" : "issue%d.page.html";
        // For page 3 this appends "issue3.page.html", or "issue3.doublepage.html" when two pages
        // are shown.
        return getWebViewPageBaseUrl(page) + String.format(fileNameFormat, page);
    }

    public String getGeneratedPreviewImagePathForPage(final int page) {
        return getImagePathForPage(page, Cfg.LIBRARY_DOCUMENT_GENERATED_PREVIEWS);
    }

    public String getPreviewImagePathForPage(final int page) {
        return getImagePathForPage(page, Cfg.LIBRARY_DOCUMENT_PREVIEWS);
    }

    /**
     * Builds prefix + page + ".jpg", for example prefix + "5.jpg" for page 5. Returns null when
     * that file is missing or unreadable.
     */
    private String getImagePathForPage(final int page, final String prefix) {
        String path = root.getAbsolutePath() + File.separator + prefix + page + ".jpg";
        File validate = new File(path);
        if (!validate.exists() || !validate.canRead()) {
            path = null;
        }
        return path;
    }

    public Bitmap getGeneratedPreviewImageForPage(final int page) {
        return getBitmap(getImagePathForPage(page, Cfg.LIBRARY_DOCUMENT_GENERATED_PREVIEWS));
    }

    public Bitmap getPreviewImageForPage(final int page) {
        return getBitmap(getImagePathForPage(page, Cfg.LIBRARY_DOCUMENT_PREVIEWS));
    }

    public Bitmap getThumbnailImageForPage(final int page) {
        return getBitmap(getImagePathForPage(page, Cfg.LIBRARY_DOCUMENT_THUMBNAILS));
    }

    protected Bitmap getBitmap(final String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_4444 asks for 16 bits per pixel to cut memory use. It is a preference the decoder
        // may ignore.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        return BitmapFactory.decodeFile(path, options);
    }

    public void getPageArticles(final int[] pages, final OnJsonDataReadyListener<List<Article>> lst) {
        templateInitArticles(new AbstractNotifyStackAsyncTask.OnJobDoneListener() {
            @Override
            public void jobDone() {
                // When articles is null, the listener is not called at all.
                if (articles != null) {
                    final List<Article> res = new ArrayList<Article>();
                    // Pages are gathered in the order given. A page with no entry is skipped, and
                    // a page number given twice adds its articles twice.
                    for (final int page : pages) {
                        if (articles.containsKey(page)) {
                            res.addAll(articles.get(page));
                        }
                    }
                    lst.onJsonDataReady(res);
                }
            }
        });
    }

    /**
     * Before loading, a catalogue file of 10 bytes or fewer (0 when missing) means no catalogue.
     * After loading, a null or empty map means none.
     */
    public boolean isCatalogueAvailable() {
        boolean available = true;
        if (articlesInitialized) {
            if (articlesCatalogue == null || articlesCatalogue.size() == 0) {
                available = false;
            }
        } else {
            if (getCatalogueFile().length() <= 10) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Uses the same two-stage test as isCatalogueAvailable, applied to the file from getILFile and
     * to the articles map.
     */
    public boolean isILAvailable() {
        boolean available = true;
        if (articlesInitialized) {
            if (articles == null || articles.size() == 0) {
                available = false;
            }
        } else {
            if (getILFile().length() <= 10) {
                available = false;
            }
        }
        return available;
    }

    protected boolean isFileAvailable(File file) {
        return file.exists() && file.canRead();
    }

    protected File getCatalogueFile() {
        final String path = root.getAbsolutePath() + File.separator + AppContext.modConfig().getString(AbstractModConfig.Strings.PACKAGE_PATH_CATALOGUE);
        return new File(path);
    }

    protected File getILFile() {
        final String path = root.getAbsolutePath() + File.separator + AppContext.modConfig().getString(AbstractModConfig.Strings.PACKAGE_PATH_SHAPES);
        return new File(path);
    }

    protected File getHtmlInfoFile() {
        final String path = root.getAbsolutePath() + File.separator + AppContext.modConfig().getString(AbstractModConfig.Strings.PACKAGE_PATH_HTML_INFO);
        return new File(path);
    }

    public File getHtmlDirFile(final String filename) {
        return new File(getHtmlDir(), filename);
    }

    public void getCatalogue(final OnJsonDataReadyListener<Map<String, List<Article>>> lst) {
        templateInitArticles(new AbstractNotifyStackAsyncTask.OnJobDoneListener() {
            @Override
            public void jobDone() {
                // The catalogue may be null here when its file was missing.
                lst.onJsonDataReady(articlesCatalogue);
            }
        });
    }

    /**
     * When no background load has started, this parses the HTML info synchronously on the caller's
     * thread. If the file is missing, htmlInfoInitialized stays false, so each call tries again.
     * Once a task exists, this returns whatever that task has set so far, possibly null while it
     * is still running.
     */
    public PageInfoWrapper getPageInfoWrapper() {
        if (!htmlInfoInitialized && notifyStackAsyncTask == null) {
            initHtmlInfo();
        }
        return pageInfoWrapper;
    }

    /**
     * Each call, including the first, registers its listener on the single task, and only the
     * first call creates and starts it. Inside the task, initHtmlInfo runs after
     * articlesInitialized is set, on the same background thread.
     */
    protected final void templateInitArticles(final AbstractNotifyStackAsyncTask.OnJobDoneListener onJobDone) {
        if (notifyStackAsyncTask == null) {
            notifyStackAsyncTask = new AbstractNotifyStackAsyncTask() {
                @Override
                protected Void extendedDoInBackground() {
                    initArticles();
                    articlesInitialized = true;
                    initHtmlInfo();
                    return null;
                }
            };
            notifyStackAsyncTask.execute();
        }
        notifyStackAsyncTask.registerListener(onJobDone);
    }

    /**
     * On a parse error, pageInfoWrapper keeps its earlier value (null at first), yet
     * htmlInfoInitialized is still set in the finally block.
     */
    protected void initHtmlInfo() {
        Log.debug("HtmlActivity - AbstractFileDocument - initHtmlInfo()");
        final File pagesList = getHtmlInfoFile();
        if (isFileAvailable(pagesList)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                BufferedReader reader = new BufferedReader(new FileReader(pagesList));
                pageInfoWrapper = mapper.readValue(reader, PageInfoWrapper.class);
            } catch (Exception ex) {
                Log.error("Cannot parse htmlInfoWrapper", ex);
            } finally {
                htmlInfoInitialized = true;
            }
        }
    }

    /**
     * Fills articles and articlesCatalogue from the subclass's file format. It runs on the
     * background task thread.
     */
    protected abstract void initArticles();

    public String[] getThumbnailsPaths() {
        final String path = root.getAbsolutePath() + File.separator + Cfg.LIBRARY_DOCUMENT_THUMBNAILS;
        final File thumbsRoot = new File(path);
        String[] paths;
        if (thumbsRoot.exists() && thumbsRoot.canRead() && thumbsRoot.isDirectory()) {
            final FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    // Accepts only names made of digits followed by .jpg, such as "12.jpg".
                    return pathname.getName().matches("[0-9]*\\.jpg");
                }
            };
            final List<File> files = new ArrayList<File>(Arrays.asList(thumbsRoot.listFiles(fileFilter)));
            // Sorts numerically rather than by name, so 2.jpg comes before 10.jpg.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // Cuts the name at its first dot and parses the rest, so "12.jpg" gives 12.
                    final int l = Integer.parseInt(lhs.getName().replaceAll("\\..*", ""));
                    final int r = Integer.parseInt(rhs.getName().replaceAll("\\..*", ""));
                    return l < r ? -1 : (l > r ? 1 : 0);
                }
            });
            paths = new String[files.size()];
            for (int i = 0; i < files.size(); i++) {
                paths[i] = files.get(i).getAbsolutePath();
            }
        } else {
            // Null signals that the thumbnails directory is missing, unreadable or not a
            // directory.
            paths = null;
        }
        return paths;
    }

    public void saveGeneratedPreviewImage(final Picture picture, final int page) {
        Log.debug("save captured webview screenshot");
        final String path = root.getAbsolutePath() + File.separator + Cfg.LIBRARY_DOCUMENT_GENERATED_PREVIEWS;
        final File previewsDir = new File(path);
        // mkdir creates only the last directory level, so the root must already exist. If creation
        // fails, nothing is written and only an error is logged.
        if (previewsDir.exists() || previewsDir.mkdir()) {
            final String filename = page + ".jpg";
            Log.debug("save captured webview screenshot, filename: " + filename);
            FileOutputStream out = null;
            try {
                Bitmap bitmap = Util.pictureDrawable2Bitmap(new PictureDrawable(picture));
                // The page file name is appended directly to the previews path, so the file for
                // page 7 is path + "7.jpg".
                out = new FileOutputStream(path + filename);
                // Writes JPEG at quality 90. Any failure is logged at debug level only, and the
                // finally block still closes the stream.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception ex) {
                Log.debug("Could not save webview generated preview image", ex);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        } else {
            Log.error("Could not create '" + path + "' directory.");
        }
    }

    public String getCatalogueItemPath(final String filename) {
        return root.getAbsolutePath() + File.separator + Cfg.LIBRARY_DOCUMENT_CATALOGUE_DIR + filename;
    }

    public String getCatalogueDir() {
        return root.getAbsolutePath() + File.separator + Cfg.LIBRARY_DOCUMENT_CATALOGUE_DIR;
    }

    public String getRootDir() {
        return root.getAbsolutePath() + File.separator;
    }

    public String getHtmlDir() {
        return root.getAbsolutePath() + File.separator + Cfg.LIBRARY_DOCUMENT_HTML_DATA_DIR;
    }

    public Bitmap getCatalogueImage(final String filename) {
        return getBitmap(root.getAbsolutePath() + File.separator + Cfg.LIBRARY_DOCUMENT_CATALOGUE_IMAGE_DIR + filename);
    }

    public String getPdfPath() {
        // The PDF always sits directly in the root as issue.pdf.
        return getRootDir() + "issue.pdf";
    }

    /**
     * Orders "page_order" keys numerically by page and then by order, so "3_2" < "3_10" < "4_1". A
     * key with no order part gets -1, so "3" sorts before "3_1". If either key fails to parse, the
     * pair compares as equal and an error is logged.
     */
    public class ArticlesKeysComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            int result = 0;
            try {
                final int page1 = getPage(s1);
                final int order1 = getArticlePageOrder(s1);
                final int page2 = getPage(s2);
                final int order2 = getArticlePageOrder(s2);
                if (page1 == page2) {
                    if (order1 != order2) {
                        result = order1 < order2 ? -1 : 1;
                    }
                } else {
                    result = page1 < page2 ? -1 : 1;
                }
            } catch (Exception ex) {
                Log.error("Could not parse catalogue item key");
            }
            return result;
        }

        private int getPage(final String key) throws Exception {
            final String[] parts = key.split("_");
            // Returns -1 only when the split yields no parts at all; a non-numeric first part
            // throws instead.
            return parts.length > 0 ? Integer.parseInt(parts[0]) : -1;
        }

        private int getArticlePageOrder(final String key) throws Exception {
            final String[] parts = key.split("_");
            return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        }
    }
}
