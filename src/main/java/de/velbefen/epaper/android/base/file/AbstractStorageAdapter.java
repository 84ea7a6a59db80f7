/*
 * Manages the app's on-device library under a root directory that each subclass supplies. It waits
 * for that root, lays out the document, web template and web image folders, unzips downloaded
 * documents and template bundles into them, deletes them again, and reports space on the root's
 * file system. The constructor either sets up at once or polls on a background thread until
 * getRootDirectory returns non-null; until then root is null and isReady is false, so path methods
 * should wait for it. Zip extraction is shared by saveDocument and saveWebTemplates, and the
 * recursive delete serves both document removal and template refreshes.
 */
package de.velbefen.epaper.android.base.file;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import de.velbefen.android.generic.cache.AbstractCache;
import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.backend.model.Document;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.util.Cfg;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

public abstract class AbstractStorageAdapter extends AbstractCache {

    /**
     * Initialised after the superclass constructor has run, so a subclass's getRootDirectory can
     * already use context. Volatile because the polling task writes it from another thread while
     * isReady and the path methods read it.
     */
    protected volatile File root = getRootDirectory();

    public abstract FileStorage.StorageType getStorageType();

    public AbstractStorageAdapter(final Context context) {
        super(context);

        if(root == null) {
            // the root directory may not be available yet, poll until it is
            new AbstractAsyncTask<Void>() {
                @Override
                protected Void extendedDoInBackground() {
                    root = getRootDirectory();
                    while(root == null) {
                        try {
                            // One second passes between checks; an interrupt only shortens that
                            // wait, and the loop still runs until a root appears.
                            Thread.sleep(1000);
                        } catch(InterruptedException e) {
                            // ignore
                        }
                        root = getRootDirectory();
                    }

                    return null;
                }

                @Override
                public void onSuccess(Void result) {
                    // Runs only after root is set, so receivers of the ready broadcast and the
                    // folder setup both see a usable root.
                    IntentUtil.broadcastFileRootDirReady(context);

                    basicFoldersExistOrCreate();
                }
            }.setIsNullResponseSuccess().executeOnSeparateThread();
        }
        else {
            IntentUtil.broadcastFileRootDirReady(context);

            basicFoldersExistOrCreate();
        }
    }

    public boolean isReady() {
        return root != null;
    }

    /**
     * Checks if all folders/files are existing which are needed.
     * If not, create them.
     */
    private void basicFoldersExistOrCreate() {
        // Called at construction once root is known and again before each temp file, so it must
        // tolerate folders that already exist; failures at each step are only logged.
        File dir = getLibraryDocumentsRootDirectory();

        Log.debug("is file: " + dir.isFile());
        Log.debug("is directory: " + dir.isDirectory());
        if(!dir.exists()) {
            if(dir.mkdirs()) {
                Log.debug("Created directories for: " + dir.getAbsolutePath());
            }
            else {
                Log.error("Couldn't not create directories " + dir.getAbsolutePath());
            }
        }

        // A .nomedia file in the root tells the Android media scanner to skip the library's files.
        File noMedia = new File(root, ".nomedia");
        if(!noMedia.exists()) {
            try {
                if(!noMedia.createNewFile()) {
                    Log.error("Could not create .noMedia file");
                }
                Log.debug("created noMedia file");
            } catch(IOException e) {
                Log.error("Could not create .noMedia file", e);
            }
        }

        File webTemplateRoot = new File(root, Cfg.LIBRARY_WEB_ROOT_DIR);
        if(!webTemplateRoot.exists()) {
            // mkdir creates one level only, so this relies on root existing; the images folder
            // below likewise needs the web root just created.
            if(webTemplateRoot.mkdir()) {
                Log.debug("created '" + Cfg.LIBRARY_WEB_ROOT_DIR + "' file (web templates root)");
            }
            else {
                Log.error("Could not create dir: " + webTemplateRoot.getAbsolutePath());
            }
        }

        File webImagesRoot = new File(webTemplateRoot, Cfg.LIBRARY_WEB_IMAGES_DIR);
        if(!webImagesRoot.exists()) {
            if(webImagesRoot.mkdir()) {
                Log.debug("created '" + Cfg.LIBRARY_WEB_IMAGES_DIR + "' file (web templates images)");
            }
            else {
                Log.error("Could not create dir: " + webImagesRoot.getAbsolutePath());
            }
        }

        Log.debug("dirs exists: " + dir.exists());
    }

    @SuppressWarnings("deprecation")
    public long getMaxSize() {
        long blockSize;
        long blockCount;

        // StatFs reports the whole file system holding root, not the library folder alone; e.g.
        // 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes. The variables are long, so the
        // older int getters are widened before multiplying and the product cannot wrap at int
        // size.
        StatFs stat = new StatFs(root.getPath());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            blockCount = stat.getBlockCountLong();
        }
        else {
            blockSize = stat.getBlockSize();
            blockCount = stat.getBlockCount();
        }

        return blockCount * blockSize;
    }

    @SuppressWarnings("deprecation")
    public long getAvailableSpace() {
        long blockSize;
        long availableBlocks;

        // Same computation over the blocks available to the app, giving the free space in bytes
        // that decompress compares against the configured document size.
        StatFs stat = new StatFs(root.getPath());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        }
        else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }

        return availableBlocks * blockSize;
    }

    public File getLibraryDocumentsRootDirectory() {
        return new File(root, Cfg.LIBRARY_DOCUMENTS_ROOT_DIR);
    }

    public File getTempFile() {
        File tempFile = null;
        File parentDir = getLibraryDocumentsRootDirectory();
        try {
            // Folders are rechecked first because createTempFile fails if the documents directory
            // is missing; any IOException yields null, which callers must handle.
            basicFoldersExistOrCreate();
            // A null suffix makes Java use ".tmp", so names look like tempDownloading followed by
            // random digits and .tmp inside the documents directory.
            tempFile = File.createTempFile("tempDownloading", null, parentDir);
        } catch(IOException e) {
            Log.error(e);
        }
        return tempFile;
    }

    public boolean deleteDocument(Document document, Cfg.DownloadVariant downloadVariant) {
        // Each download variant has its own directory named by the document; deleteRoot true
        // removes that directory itself, and a missing one counts as success.
        File doc = new File(getLibraryDocumentsRootDirectory(), document.getFileName(downloadVariant));
        return deleteRecursively(doc, true);
    }

    public boolean deleteDocument(Document document) {
        boolean completelySucceed = true;

        // Every variant is tried even after a failure, so one folder that can't be removed does
        // not keep the others; the result is false if any variant failed.
        for(Cfg.DownloadVariant downloadVariant : Cfg.DownloadVariant.values()) {
            if(!deleteDocument(document, downloadVariant)) {
                completelySucceed = false;
            }
        }

        return completelySucceed;
    }

    public boolean deleteRecursively(File dir, boolean deleteRoot) {
        return deleteRecursively(dir, deleteRoot, 0);
    }

    protected boolean deleteRecursively(File dir, boolean deleteRoot, int level) {
        boolean completelySucceed = true;

        // The generic FileUtil check runs at every level, so a rejected child makes its parent
        // report failure too.
        if(!de.velbefen.android.generic.util.FileUtil.isPathSafeToBeDeleted(dir)) {
            return false;
        }

        // A path that does not exist is left alone and reported as success.
        if(dir.exists()) {
            if(dir.isDirectory()) {
                String[] children = dir.list();
                for(String childName : children) {
                    File child = new File(dir, childName);
                    if(child.isDirectory()) {
                        if(!deleteRecursively(child, deleteRoot, level + 1)) {
                            completelySucceed = false;
                        }
                    }
                    else {
                        if(!child.delete()) {
                            completelySucceed = false;
                        }
                    }
                }
            }

            // the top level directory is only removed if requested
            if((level > 0 || deleteRoot) && !dir.delete()) {
                completelySucceed = false;
            }
        }
        return completelySucceed;
    }

    public boolean saveDocument(File tempFile, String documentFileName) {
        File documentFile = new File(getLibraryDocumentsRootDirectory(), documentFileName);
        boolean docIsInDirectory;

        // Fails when the folder cannot be made (mkdir needs the documents directory to exist) or
        // when the name is taken by a file or an unwritable directory; an existing folder is
        // reused and extracted over.
        if((!documentFile.exists() && !documentFile.mkdir()) || (documentFile.exists() && (!documentFile.isDirectory() || !documentFile.canWrite()))) {
            Log.error("Could not create document dir");
            docIsInDirectory = false;
        }
        else {
            docIsInDirectory = decompress(tempFile, documentFile, "zip");
        }

        return docIsInDirectory;
    }

    private boolean decompress(File source, File destination, String format) {
        boolean success;
        try {
            // Any failure opening the file, such as a missing temp file, becomes false just like
            // an extraction error.
            InputStream fin = new FileInputStream(source);

            success = decompress(fin, destination, format);
        } catch(Exception e) {
            success = false;
        }
        return success;
    }

    private boolean decompress(InputStream in, File out, String format) {
        boolean success = true;
        ArchiveInputStream ais = null;
        try {
            ais = new ArchiveStreamFactory().createArchiveInputStream(format, in);
            // Canonical paths resolve ".." and links, so the check below compares real locations.
            final String outDirPath = out.getCanonicalPath();
            ArchiveEntry entry;
            while((entry = ais.getNextEntry()) != null) {
                final File outFile = new File(out, entry.getName());
                // reject entries that would end up outside of the target directory
                final String outFilePath = outFile.getCanonicalPath();
                // The separator is appended so a sibling such as /x/docsOther does not pass as
                // inside /x/docs; e.g. an entry "../a" under /x/docs/d resolves to /x/docs/a and
                // is refused.
                if(!outFilePath.equals(outDirPath) && !outFilePath.startsWith(outDirPath + File.separator)) {
                    throw new IllegalStateException(String.format("Archive entry '%s' is outside of the target directory.", entry.getName()));
                }
                if(entry.isDirectory()) {
                    if(!outFile.exists()) {
                        // mkdirs also makes missing parents, and an existing directory is accepted
                        // as is.
                        if(!outFile.mkdirs()) {
                            throw new IllegalStateException(String.format("Couldn't create directory '%s'.", outFile.getAbsolutePath()));
                        }
                    }
                }
                else {
                    // FileOutputStream does not create parent folders, so a file entry needs its
                    // directory from an earlier entry or from out itself; an existing file is
                    // overwritten.
                    final OutputStream outputStream = new FileOutputStream(outFile);
                    try {
                        // Copies only the current entry, since the archive stream ends at each
                        // entry's boundary.
                        IOUtils.copy(ais, outputStream);
                    } finally {
                        outputStream.close();
                    }
                }
            }
            ais.close();
        } catch(final Exception e) {
            // Any failure, including a refused entry, ends extraction; files written before it
            // stay on disk.
            Log.error(e);
            Log.warn("available space: " + getAvailableSpace());
            // The configured full document size is compared in bytes with free space; e.g.
            // 50,000,000 against 40,000,000 free shows the dialog, while 60,000,000 free does not.
            if(AppContext.modConfig().getInt(AbstractModConfig.Integers.DEFAULT_DOCUMENT_SIZE_FULL) >= getAvailableSpace()) {
                IntentUtil.showNotEnoughSpaceDialog(context);
            }
            success = false;
            IOUtils.closeQuietly(ais);
        }
        return success;
    }

    public AbstractFileDocument getFileDocument(Document document) {
        // Variants are tried in enum declaration order and the first existing, readable folder
        // wins; null means no variant is on disk.
        for(Cfg.DownloadVariant downloadVariant : Cfg.DownloadVariant.values()) {
            File documentDir = new File(getLibraryDocumentsRootDirectory(), document.getFileName(downloadVariant));
            if(documentDir.exists() && documentDir.canRead()) {
                return AppContext.modConfig().getFileDocument(document, documentDir);
            }
        }

        return null;
    }

    public AbstractFileDocument getFileDocument(Document document, Cfg.DownloadVariant downloadVariant) {
        // Unlike the lookup above, the folder is not checked, so this returns a document object
        // whether or not it was downloaded.
        File documentDir = new File(getLibraryDocumentsRootDirectory(), document.getFileName(downloadVariant));
        return AppContext.modConfig().getFileDocument(document, documentDir);
    }

    /*
    web dir stuff
     */
    private String getWebImageFilenameByTag(String tag) {
        // A tag's image name is its hash from Util.getMd5Hash, so any tag string maps to one
        // stable file name.
        return Util.getMd5Hash(tag);
    }

    public boolean webImageExists(String tag) {
        File webImage = new File(getWebImagePath(tag));
        // Files of 100 bytes or fewer count as missing, so a truncated or empty image is treated
        // as not present.
        return webImage.exists() && webImage.canRead() && webImage.length() > 100;
    }

    public String getWebImagesDirPath() {
        // No separator is added between the web root and images parts, nor before the hashed name
        // in getWebImagePath, so the Cfg parts must carry their own for these paths to match the
        // folders made in basicFoldersExistOrCreate.
        return root.getAbsolutePath() + File.separator + Cfg.LIBRARY_WEB_ROOT_DIR + Cfg.LIBRARY_WEB_IMAGES_DIR;
    }

    public String getWebImagePath(String tag) {
        return getWebImagesDirPath() + getWebImageFilenameByTag(tag);
    }

    /**
     * saves a web image for documents, an already existing image is kept
     *
     * @param imageAsBytes The content
     * @param tag          The tag the filename is derived from
     */
    @SuppressWarnings("UnusedDeclaration")
    public void saveWebImage(byte[] imageAsBytes, String tag) {
        File webImage = new File(getWebImagePath(tag));
        FileOutputStream fos = null;
        try {
            // createNewFile also returns false when the file appeared since the exists check, in
            // which case nothing is written.
            if(!webImage.exists() && webImage.createNewFile()) {
                fos = new FileOutputStream(webImage);
                fos.write(imageAsBytes);
            }
        } catch(Exception e) {
            Log.error("Could not save web image, tag: " + tag, e);
            // an empty or partly written image would be kept by the next save
            webImage.delete();
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch(Exception e) {
                    //ignored
                }
            }
        }
    }

    public void cleanExpiredWebTemplatesImages() {
        File imagesDir = new File(getWebImagesDirPath());
        // listFiles returns null when the folder is missing or unreadable, which skips the sweep.
        if(imagesDir.listFiles() != null && de.velbefen.android.generic.util.FileUtil.isPathSafeToBeDeleted(imagesDir)) {
            for(File image : imagesDir.listFiles()) {
                // lastModified is in milliseconds, so the expiry constant is too; with an expiry
                // of 86,400,000 a file written at time t is deleted once now passes t +
                // 86,400,000. Subfolders are left alone.
                if(image.isFile() && image.lastModified() + Cfg.WEB_TEMPLATES_IMAGES_EXPIRE_AFTER < System.currentTimeMillis()) {
                    Log.info("Delete cleanExpiredWebTemplates: " + image.getAbsolutePath());
                    if(!image.delete()) {
                        Log.error("Delete cleanExpiredWebTemplates: Image could not be deleted.");
                    }
                }
            }
        }
    }

    public String getWebTemplatesDirPath() {
        return root.getAbsolutePath() + File.separator + Cfg.LIBRARY_WEB_ROOT_DIR + Cfg.LIBRARY_WEB_TEMPLATES_DIR;
    }

    public String getWebTemplatesIndexPath() {
        return "file://" + getWebTemplatesDirPath() + "index.html";
    }

    public boolean webTemplatesExists() {
        // The templates count as present once index.html is readable; other files are not checked.
        File webTemplate = new File(getWebTemplatesDirPath() + "index.html");
        return webTemplate.exists() && webTemplate.canRead();
    }

    /**
     * @param inputStream stream of a zip archive
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean saveWebTemplates(InputStream inputStream) {
        boolean success = false;

        File webTemplatesDir = new File(getWebTemplatesDirPath());
        Log.debug("web templates dir: " + webTemplatesDir.getAbsolutePath());
        // mkdirs returns false for an existing folder too, so only a path that is still not a
        // directory is logged as an error.
        if(!webTemplatesDir.mkdirs() && !webTemplatesDir.isDirectory()) {
            Log.error("Web templates dir could not be created.");
        }

        if(webTemplatesDir.exists() && webTemplatesDir.canWrite()) {
            // Old templates are cleared but the folder itself kept (deleteRoot false), so the new
            // zip replaces rather than merges; a failed extraction leaves the folder partly
            // filled.
            deleteRecursively(webTemplatesDir, false);

            success = decompress(inputStream, webTemplatesDir, "zip");
        }
        else {
            Log.error("web templates dir doesn't exist or cannot write");
        }

        return success;
    }

}
