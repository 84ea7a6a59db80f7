/*
 * Holds one page entry as read from JSON: a content index, an array of page numbers, thumbnail
 * paths, a printable page label, an overall position and a type that defaults to STANDARD when the
 * JSON gives none. Unknown keys are logged as warnings rather than failing the parse.
 */
package de.velbefen.epaper.android.base.backend.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import de.velbefen.android.generic.util.Log;

public class Page {

    public enum Type {
        STANDARD,
        AD
    }

    private int contentIndex;
    private int[] pages;
    private String[] thumbnailsPaths;
    private String textualPageNumber;
    private int overallIndex;
    /**
     * Stays STANDARD unless setType is called, so entries without a type are treated as standard
     * pages.
     */
    private Type type = Type.STANDARD;

    @JsonAnySetter
    public void handleUnknown(String key, Object val) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + val);
    }

    public int getContentIndex() {
        return contentIndex;
    }

    public void setContentIndex(int contentIndex) {
        this.contentIndex = contentIndex;
    }

    public int[] getPages() {
        return pages;
    }

    /**
     * Stores the caller's array reference, so later changes to that array show through getPages.
     */
    public void setPages(int[] pages) {
        this.pages = pages;
    }

    public String[] getThumbnailsPaths() {
        return thumbnailsPaths;
    }

    /**
     * Same as pages: the array is kept by reference, not copied.
     */
    public void setThumbnailsPaths(String[] thumbnailsPaths) {
        this.thumbnailsPaths = thumbnailsPaths;
    }

    public String getTextualPageNumber() {
        return textualPageNumber;
    }

    public void setTextualPageNumber(String textualPageNumber) {
        this.textualPageNumber = textualPageNumber;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public int getOverallIndex() { return overallIndex; }

    public void setOverallIndex(int overallIndex) {
        this.overallIndex = overallIndex;
    }
}
