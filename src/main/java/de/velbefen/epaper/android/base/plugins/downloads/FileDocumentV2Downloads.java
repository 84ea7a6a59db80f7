/*
 * Adds a downloads index to the version-2 file document. The index is read from a JSON array in
 * the issue's root directory and grouped by disc number, then by section. initArticles runs the
 * parent's article loading first and then initDownloads, so the index is built inside the same
 * background job. getDownloads hands the grouped map to a listener once that job reports done. The
 * class also builds paths and bitmaps for download images and parses per-download detail files
 * when asked.
 */
package de.velbefen.epaper.android.base.plugins.downloads;

import android.graphics.Bitmap;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.plugins.file.FileDocumentV2;
import de.velbefen.epaper.android.base.task.AbstractNotifyStackAsyncTask;
import de.velbefen.epaper.android.base.util.Cfg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FileDocumentV2Downloads extends FileDocumentV2 {
    /**
     * Maps disc number to section name to downloads, with sections in TreeMap key order within a
     * disc. A download that lists several sections is added to each of those lists. The field
     * stays null until a readable downloads file is found.
     */
    protected Map<Integer, Map<String, List<Download>>> downloads;

    public FileDocumentV2Downloads(Document document, File root) {
        super(document, root);
    }

    @Override
    protected void initArticles() {
        super.initArticles();
        // Called from the background job before articlesInitialized is set, so the downloads map
        // is filled in the same pass that loads the articles.
        initDownloads();
    }

    private void initDownloads() {
        File downloadsFile = getDownloadsFile();
        if (isFileAvailable(downloadsFile)) {
            // The map is created before parsing, so a file that fails to parse leaves an empty or
            // partly filled map instead of null, and isDownloadsAvailable then still returns true.
            downloads = new HashMap<>();
            try {
                ObjectMapper mapper = new ObjectMapper();
                BufferedReader reader = new BufferedReader(new FileReader(downloadsFile));
                // This local array shadows the field, which is why the grouping below goes through
                // this.downloads.
                Download[] downloads = mapper.readValue(reader, new TypeReference<Download[]>(){});
                for (Download download : downloads) {
                    if (download != null) {
                        Map<String, List<Download>> disc = this.downloads.get(download.getDisc());
                        if (disc == null) {
                            disc = new TreeMap<>();
                            this.downloads.put(download.getDisc(), disc);
                        }
                        // If getSections returns null, the enhanced for throws. The catch below
                        // logs it, and the map keeps whatever downloads were added before.
                        for (String section : download.getSections()) {
                            if (!disc.containsKey(section)) {
                                disc.put(section, new ArrayList<Download>());
                            }
                            disc.get(section).add(download);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.error("Cannot parse downloads", ex);
            }
        }
    }

    /**
     * Before articles are loaded, the file size decides: a missing file (length 0) or one of 10
     * bytes or fewer counts as unavailable, and nothing is parsed. After loading, only whether the
     * map was created counts.
     */
    public boolean isDownloadsAvailable() {
        boolean available = true;
        if (articlesInitialized) {
            if (downloads == null) {
                available = false;
            }
        } else {
            if (getDownloadsFile().length() <= 10) {
                available = false;
            }
        }
        return available;
    }

    protected File getDownloadsFile() {
        final String path = root.getAbsolutePath() + File.separator + Cfg.PACKAGE_PATH_DOWNLOADS;
        return new File(path);
    }

    /**
     * The listener receives the field as it stands after the shared load, which is null when no
     * downloads file was readable.
     */
    public void getDownloads(final OnJsonDataReadyListener<Map<Integer, Map<String, List<Download>>>> lst) {
        templateInitArticles(new AbstractNotifyStackAsyncTask.OnJobDoneListener() {
            @Override
            public void jobDone() {
                lst.onJsonDataReady(downloads);
            }
        });
    }

    public boolean isDownloadImageAvailable(final String filename) {
        return isFileAvailable(new File(getDownloadImagePath(filename)));
    }

    /**
     * The filename is appended directly to the configured images directory, with no separator
     * inserted between them.
     */
    private String getDownloadImagePath(final String filename) {
        return root.getAbsolutePath() + File.separator + Cfg.PACKAGE_PATH_DOWNLOADS_IMAGES + filename;
    }

    public Bitmap getDownloadImage(final String filename) {
        return getBitmap(getDownloadImagePath(filename));
    }

    public Download parseDownloadDetail(final String downloadId) {
        return parseDownloadDetail(downloadId, null);
    }

    /**
     * Returns the parsed detail when download_content_<id>.json exists and parses. Otherwise it
     * returns the download passed in. For example, ("42", d) yields d when
     * download_content_42.json is missing or broken. The one-argument overload passes null.
     */
    public Download parseDownloadDetail(final String downloadId, Download download) {
        final String filename = String.format("download_content_%s.json", downloadId);
        final String path = root.getAbsolutePath() + File.separator + Cfg.PACKAGE_PATH_DOWNLOAD_DETAIL + filename;
        final File downloadDetail = new File(path);
        if (isFileAvailable(downloadDetail)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                BufferedReader reader = new BufferedReader(new FileReader(downloadDetail));
                download = mapper.readValue(reader, new TypeReference<Download>(){});
            } catch (Exception ex) {
                Log.error(ex);
            }
        }
        return download;
    }
}
