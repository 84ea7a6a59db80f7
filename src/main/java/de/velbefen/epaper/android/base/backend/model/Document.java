/*
 * Holds the metadata of one issue, built in one of three ways: by Jackson from backend JSON, from
 * a database row through fromCursor (marked DB and purchased), or as a plain PUBLIC object. A
 * backend copy and a database copy of the same issue are merged through the two enhance methods,
 * which compare versions to pick a library status, and updateAfterDownload copies the local
 * results back after a download. setDocumentLibraryStatus depends on the creation type, so the
 * creation type has to be set first. toBundle and fromBundle flatten the fields into typed arrays
 * whose element order must match exactly.
 */
package de.velbefen.epaper.android.base.backend.model;

import android.database.Cursor;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import de.velbefen.android.generic.util.Log;
import de.velbefen.android.generic.util.Util;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.util.Cfg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Document {

    public enum DocumentCreationType {
        PUBLIC,
        JSON,
        DB
    }

    public enum DocumentLibraryStatus {
        NONE,
        DOWNLOADING,
        DOWNLOADED,
        UPDATE,
        FAILED
    }

    /**
     * Marker for a variant that has no downloaded version; isDownloaded and
     * getPreferredAvailableDownloadVariant compare the lite and full versions against it.
     */
    public static final int UNKNOWN_VERSION = -1;

    private boolean preview;
    private Long id;
    private String title;
    /**
     * setLocalVersion writes only this field, setRemoteVersion writes only remoteVersion, and
     * setVersion writes both, so the two differ only after one of the one-sided setters.
     */
    private int version; // local version
    private int remoteVersion;
    private String type;
    private int downloadedLiteVersion = UNKNOWN_VERSION;
    private int downloadedFullVersion = UNKNOWN_VERSION;
    /**
     * The JSON key id fills this backend identifier, while id holds the local database row id and
     * its setter is ignored by Jackson.
     */
    @JsonProperty("id")
    private long remoteId;
    private long published;
    private String subscription;
    private boolean purchased;
    @JsonProperty("current_issue")
    private boolean currentIssue;
    private long fileSize;
    /**
     * Keyed by the variant's string from variant() rather than by the enum, so getSize and
     * setSizes must use the same key; zero sizes are never stored by setSizes or fromBundle.
     */
    private Map<String, Long> sizes = new HashMap<>();
    @JsonProperty("has_images")
    private boolean hasImages;
    @JsonProperty("image_preview_count")
    private int imagePreviewCount;
    private int disc;
    private DocumentCreationType documentCreationType = DocumentCreationType.PUBLIC;

    private DocumentLibraryStatus documentLibraryStatus = DocumentLibraryStatus.NONE;
    private AbstractModConfig.DocumentFormat documentFormat = AbstractModConfig.DocumentFormat.HTML;
    /**
     * Filled only by setSizes, one entry per variant key found in the JSON node.
     */
    private List<Cfg.DownloadVariant> availableDownloadVariants = new ArrayList<>();

    private static final String BUNDLE_LONGS = "longs";
    private static final String BUNDLE_STRINGS = "strings";
    private static final String BUNDLE_INTS = "ints";
    private static final String BUNDLE_BOOLEANS = "booleanss";

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + value);
    }

    /**
     * Walks the variants in enum order and marks a variant available whenever its key is present,
     * even with a size of 0, but stores only non-zero sizes; e.g. a key with value 0 makes
     * hasDownloadVariant true while getSize returns 0. Calling it again appends the variants
     * again.
     */
    public void setSizes(JsonNode jsonNode) {
        for (Cfg.DownloadVariant variant: Cfg.DownloadVariant.values()) {
            String key = variant.variant();
            if (jsonNode.has(key)) {
                availableDownloadVariants.add(variant);

                long sizeValue = jsonNode.get(key).asLong();
                if (0 != sizeValue) {
                    addSize(key, sizeValue);
                }
            }
        }
    }

    public boolean hasDownloadVariant(Cfg.DownloadVariant variant) {
        return availableDownloadVariants.contains(variant);
    }

    /**
     * Each column is optional: getColumnIndex returns -1 for an absent column and the field keeps
     * its default. A null format falls back to HTML, while a non-null value must be an exact
     * DocumentFormat constant name or valueOf throws IllegalArgumentException.
     */
    public static Document fromCursor(Cursor cursor) {
        Document document = new Document();
        if (-1 != cursor.getColumnIndex("document_id"))
            document.setId(cursor.getLong(cursor.getColumnIndex("document_id")));
        if (-1 != cursor.getColumnIndex("document_remote_id"))
            document.setRemoteId(cursor.getLong(cursor.getColumnIndex("document_remote_id")));
        if (-1 != cursor.getColumnIndex("document_title"))
            document.setTitle(cursor.getString(cursor.getColumnIndex("document_title")));
        if (-1 != cursor.getColumnIndex("document_version"))
            document.setLocalVersion(cursor.getInt(cursor.getColumnIndex("document_version")));
        if (-1 != cursor.getColumnIndex("document_published_at"))
            document.setLocalPublished(cursor.getLong(cursor.getColumnIndex("document_published_at")));
        if (-1 != cursor.getColumnIndex("document_file_size"))
            document.setFileSize(cursor.getLong(cursor.getColumnIndex("document_file_size")));
        if (-1 != cursor.getColumnIndex("document_downloaded_lite_version"))
            document.setLiteVersion(cursor.getInt(cursor.getColumnIndex("document_downloaded_lite_version")));
        if (-1 != cursor.getColumnIndex("document_downloaded_full_version"))
            document.setFullVersion(cursor.getInt(cursor.getColumnIndex("document_downloaded_full_version")));
        if (-1 != cursor.getColumnIndex("document_type"))
            document.setType(cursor.getString(cursor.getColumnIndex("document_type")));
        if (-1 != cursor.getColumnIndex("document_format")) {
            String val = cursor.getString(cursor.getColumnIndex("document_format"));
            if (val == null) {
                document.documentFormat = AbstractModConfig.DocumentFormat.HTML;
            } else {
                document.documentFormat = AbstractModConfig.DocumentFormat.valueOf(val);
            }
        }
        // Rows from the database always count as purchased; no library status is set here, so it
        // stays NONE.
        document.setPurchased(true);
        document.setDocumentCreationType(DocumentCreationType.DB);
        return document;
    }

    /**
     * enhance a backend's document representation by downloaded one form DB
     */
    public void enhanceBackendDocumentByDbDocument(Document doc) {
        // Called on the backend copy with the database copy: e.g. DB version 3 against backend
        // version 4 gives UPDATE, and an equal or higher DB version gives DOWNLOADED, which
        // setDocumentLibraryStatus turns into NONE if this object was created as DB. The local id,
        // the downloaded lite and full versions and the format are taken over.
        setId(doc.getId());
        if (doc.getVersion() < getVersion())
            setDocumentLibraryStatus(DocumentLibraryStatus.UPDATE);
        else
            setDocumentLibraryStatus(DocumentLibraryStatus.DOWNLOADED);

        setLiteVersion(doc.getLiteVersion());
        setFullVersion(doc.getFullVersion());
        this.documentFormat = doc.getDocumentFormat();
    }

    /**
     * enhance a downloaded document by backend one for remote informations like version
     */
    public void enhanceDbDocumentByBackendDocument(Document doc) {
        // Only remoteVersion takes the backend version, so the local version still shows what is
        // on disk; the status changes only when the local version is lower, and otherwise stays as
        // it was.
        setRemoteVersion(doc.getVersion());
        if (getVersion() < doc.getVersion())
            setDocumentLibraryStatus(DocumentLibraryStatus.UPDATE);
    }

    /**
     * updates the db document after a download finished successfully
     */
    public void updateAfterDownload(Document doc) {
        // setVersion sets both version and remoteVersion, so once the download is finished the
        // local and remote versions are equal and no UPDATE is derived until newer backend data
        // arrives.
        setId(doc.getId());
        setDocumentLibraryStatus(doc.getDocumentLibraryStatus());
        setVersion(doc.getVersion());
        setLiteVersion(doc.getLiteVersion());
        setFullVersion(doc.getFullVersion());
        this.documentFormat = doc.getDocumentFormat();
    }

    public void addSize(String variant, Long size) {
        this.sizes.put(variant, size);
    }

    /**
     * Returns 0 both for a variant without a stored size and for one whose size was 0.
     */
    public long getSize(Cfg.DownloadVariant variant) {
        return sizes.containsKey(variant.variant()) ? sizes.get(variant.variant()) : 0L;
    }

    public Long getId() {
        return id;
    }

    public boolean hasPreview() {
        return this.preview;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    @JsonIgnore
    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public int getVersion() {
        return version;
    }

    public void setLocalVersion(int version) {
        this.version = version;
    }

    public void setVersion(int version) {
        this.version = version;
        this.remoteVersion = version;
    }

    public long getPublished() {
        return published;
    }

    public AbstractModConfig.DocumentFormat getDocumentFormat() { return documentFormat; }

    public void setLocalPublished(long published) {
        this.published = published;
    }

    public void setPublished(String published) {
        // Expects date, time and a numeric zone offset; the formatter is built per call. If
        // parsing fails, the error is only logged and published keeps its previous value.
        final SimpleDateFormat pinsPublishedFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        try {
            this.published = pinsPublishedFormatter.parse(published).getTime();
        } catch (Exception e) {
            Log.error("Cannot parse Document published date: '"+published+"'");
        }
    }

    public void setDocumentFormat(AbstractModConfig.DocumentFormat format) { this.documentFormat = format; }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public boolean isCurrentIssue() {
        return currentIssue;
    }

    public void setCurrentIssue(boolean currentIssue) {
        this.currentIssue = currentIssue;
    }

    public boolean isHasImages() {
        return hasImages;
    }

    public void setHasImages(boolean hasImages) {
        this.hasImages = hasImages;
    }

    public int getImagePreviewCount() {
        return imagePreviewCount;
    }

    public void setImagePreviewCount(int imagePreviewCount) {
        this.imagePreviewCount = imagePreviewCount;
    }

    public DocumentLibraryStatus getDocumentLibraryStatus() {
        return documentLibraryStatus;
    }

    public void setDocumentLibraryStatus(DocumentLibraryStatus documentLibraryStatus) {
        // DB-created documents never store DOWNLOADED: that value is mapped to NONE, and all other
        // statuses, as well as all statuses for PUBLIC or JSON documents, are stored as given.
        Log.debug("XXXX set document library status:"+documentLibraryStatus+", remoteId: "+remoteId+
                ",  docInstance: "+ System.identityHashCode(this));
        this.documentLibraryStatus = (documentCreationType==Document.DocumentCreationType.DB &&
                documentLibraryStatus== DocumentLibraryStatus.DOWNLOADED)?
                DocumentLibraryStatus.NONE:
                documentLibraryStatus;
    }

    public long getRemoteId() {
        return remoteId;
    }


    public int getDisc() {
        return disc;
    }

    /**
     * Besides the id, derives type from the first two decimal digits, e.g. 12345 gives "12"; a
     * one-digit id leaves type unchanged.
     */
    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;

        String tagString = remoteId+"";
        if (2 <= tagString.length()) {
            type = tagString.substring(0,2);
        }
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Uses the enum constant's name(), not the variant() string used as the sizes key, so the two
     * can differ for the same variant.
     */
    public String getFileName(Cfg.DownloadVariant variant) {
        return Util.getMd5Hash(getTitle()) + "_" + variant.name();
    }

    public int getFullVersion() {
        return downloadedFullVersion;
    }

    public void setFullVersion(int downloadedFullVersion) {
        this.downloadedFullVersion = downloadedFullVersion;
    }

    public int getLiteVersion() {
        return downloadedLiteVersion;
    }

    public void setLiteVersion(int downloadedLiteVersion) {
        this.downloadedLiteVersion = downloadedLiteVersion;
    }

    public DocumentCreationType getDocumentCreationType() {
        return documentCreationType;
    }

    public void setDocumentCreationType(DocumentCreationType documentCreationType) {
        this.documentCreationType = documentCreationType;
    }

    public int getRemoteVersion() {
        return remoteVersion;
    }

    public void setRemoteVersion(int remoteVersion) {
        this.remoteVersion = remoteVersion;
    }

    /**
     * True when lite mode is enabled and a lite version is known, or when full versions are
     * supported and a full version is known; a known version alone is not enough if its mode is
     * off.
     */
    public boolean isDownloaded() {
        return (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_LITE_VERSION) && UNKNOWN_VERSION != getLiteVersion()) ||
                (AppContext.isFullVersionSupported() && UNKNOWN_VERSION != getFullVersion());
    }

    /**
     * Full is preferred over lite under the same conditions as isDownloaded; returns null when
     * neither applies, so callers must handle null.
     */
    public Cfg.DownloadVariant getPreferredAvailableDownloadVariant() {
        return (AppContext.isFullVersionSupported() && UNKNOWN_VERSION != getFullVersion()) ?
                Cfg.DownloadVariant.FULL :
                (AppContext.modConfig().getBoolean(AbstractModConfig.Booleans.MOD_LITE_VERSION) && UNKNOWN_VERSION != getLiteVersion()) ? Cfg.DownloadVariant.LITE : null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // String order is title, subscription, status, creation type, type, format; fromBundle
        // reads these exact positions, and the enum values are stored by name.
        bundle.putStringArray(BUNDLE_STRINGS, new String[]{title, subscription, documentLibraryStatus.name(),
                documentCreationType.name(), type, documentFormat.name()});

        // One slot per variant followed by four fixed slots; e.g. with two variants the array has
        // 6 entries and id sits at index 2.
        long[] longs = new long[Cfg.DownloadVariant.values().length+4];

        int i=0;
        for (Cfg.DownloadVariant v: Cfg.DownloadVariant.values())
            longs[i++] = getSize(v);

        // -1 stands for a null id, so a real id of -1 would read back as null.
        longs[i++] = (id == null) ? -1 : id;
        longs[i++] = remoteId;
        longs[i++] = published;
        longs[i++] = fileSize;

        bundle.putLongArray(BUNDLE_LONGS, longs);
        // Int order is version, image preview count, lite version, full version, remote version,
        // disc; this must stay in step with fromBundle.
        bundle.putIntArray(BUNDLE_INTS, new int[]{
                version, imagePreviewCount, downloadedLiteVersion, downloadedFullVersion, remoteVersion, disc});
        bundle.putBooleanArray(BUNDLE_BOOLEANS, new boolean[]{purchased, currentIssue, hasImages, preview});
        return bundle;
    }

    /**
     * Fills this instance and returns it. Each array is optional, and a missing one leaves its
     * fields untouched. The status is assigned directly, without the DB mapping done in
     * setDocumentLibraryStatus.
     */
    public Document fromBundle(Bundle bundle) {
        String[] strings = bundle.getStringArray(BUNDLE_STRINGS);
        if (null != strings) {
            title = strings[0];
            subscription = strings[1];
            documentLibraryStatus = DocumentLibraryStatus.valueOf(strings[2]);
            documentCreationType  = DocumentCreationType.valueOf(strings[3]);
            type = strings[4];
            documentFormat = AbstractModConfig.DocumentFormat.valueOf(strings[5]);
        }

        long[] longs = bundle.getLongArray(BUNDLE_LONGS);
        if (null != longs) {
            int i=0;
            // Reads the sizes in the same enum order that toBundle wrote them, skipping zeros so
            // that getSize still returns 0 for them.
            for (Cfg.DownloadVariant v: Cfg.DownloadVariant.values()) {
                final long size = longs[i++];
                if (0 != size)
                    sizes.put(v.variant(), size);
            }

            // Decodes the -1 marker written by toBundle back into a null id.
            id = (longs[i] == -1) ? null : Long.valueOf(longs[i]);
            i++;
            remoteId = longs[i++];
            published = longs[i++];
            fileSize = longs[i++]; // to get next elem easily add his here ;-)
        }

        int[] ints = bundle.getIntArray(BUNDLE_INTS);
        if (null != ints) {
            int j=0;
            version = ints[j++];
            imagePreviewCount = ints[j++];
            downloadedLiteVersion = ints[j++];
            downloadedFullVersion = ints[j++];
            remoteVersion = ints[j++];
            disc = ints[j++];
        }

        boolean[] booleans = bundle.getBooleanArray(BUNDLE_BOOLEANS);
        if (null != booleans) {
            purchased = booleans[0];
            currentIssue = booleans[1];
            hasImages = booleans[2];
            preview = booleans[3];
        }

        return this;
    }

    @Override
    public String toString() {
        // Multi-line debug dump that covers only some fields, followed by every stored size entry.
        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("title: ").append(title).append("\n");
        sb.append("version: ").append(version).append("\n");
        sb.append("remoteId: ").append(remoteId).append("\n");
        sb.append("downloadedLiteVersion: ").append(downloadedLiteVersion).append("\n");
        sb.append("downloadedFullVersion: ").append(downloadedFullVersion).append("\n");
        sb.append("libraryStatus: ").append(documentLibraryStatus.name()).append("\n");
        sb.append("creationType: ").append(documentCreationType.name()).append("\n");
        sb.append("type: ").append(type).append("\n");
        sb.append("sizes: ").append("\n");

        for (Map.Entry<String,Long> e: sizes.entrySet()) {
            sb.append("\t")
                    .append(e.getKey())
                    .append(": ")
                    .append(e.getValue()).append("\n");
        }

        return sb.toString();
    }
}
