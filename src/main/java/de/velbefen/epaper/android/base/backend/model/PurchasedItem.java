/*
 * Represents one purchase entry from JSON, which may nest further entries as children (filled from
 * either an issues or a children key). Alongside its own fields it keeps an embedded Document
 * marked as purchased, and the setters for tag, version, published and library status also write
 * through to that document. Timestamps arrive in seconds and are kept in milliseconds.
 */
package de.velbefen.epaper.android.base.backend.model;

import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import de.velbefen.android.generic.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PurchasedItem {

    private List<PurchasedItem> children;
    private String name;
    private long createdAt;
    private boolean multiple;
    private long tag;
    private int version;
    private String download;
    private long published;

    private Document.DocumentLibraryStatus documentLibraryStatus = Document.DocumentLibraryStatus.NONE;

    private Bundle extras = new Bundle();

    private Document document = new Document();

    @JsonAnySetter
    public void handleUnknown(String key, Object val) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + val);
    }

    /**
     * The default document is marked purchased, and setDocument does the same for a replacement.
     */
    public PurchasedItem() {
        document.setPurchased(true);
    }

    public void setIssues(List<PurchasedItem> issues) {
        this.children = issues;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        // Seconds are turned into milliseconds, e.g. 1500 becomes 1500000.
        this.createdAt = createdAt*1000;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PurchasedItem> getChildren() {
        return children;
    }

    public void setChildren(List<PurchasedItem> children) {
        this.children = children;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public long getTag() {
        return tag;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public void setTag(long tag) {
        // Through setRemoteId the document also derives its type from the tag's first two digits.
        this.document.setRemoteId(tag);
        this.tag = tag;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        // Document.setVersion writes both its local and its remote version.
        this.document.setVersion(version);
        this.version = version;
    }

    public long getPublished() {
        return published;
    }

    public void setPublished(long published) { // given in seconds, stored in millis
        published *= 1000;
        // The document title becomes the day, month and year without zero padding, formatted in
        // the device's default time zone.
        final SimpleDateFormat pinsPublishedFormatter = new SimpleDateFormat("d.M.yyyy", Locale.UK);
        this.document.setTitle(pinsPublishedFormatter.format(new Date(published)));
        this.document.setLocalPublished(published);
        this.published = published;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public Document.DocumentLibraryStatus getDocumentLibraryStatus() {
        return documentLibraryStatus;
    }

    public void setDocumentLibraryStatus(Document.DocumentLibraryStatus documentLibraryStatus) {
        // The document may end up with NONE instead of DOWNLOADED if it was created as DB, while
        // this item keeps the value it was given.
        this.document.setDocumentLibraryStatus(documentLibraryStatus);
        this.documentLibraryStatus = documentLibraryStatus;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * Values already written through to the previous document by the other setters are not carried
     * over to the new one.
     */
    public void setDocument(Document doc) {
        this.document = doc;
        this.document.setPurchased(true);
    }
}
