package de.velbefen.epaper.android.base.backend.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.velbefen.android.generic.util.Log;

/**
 * Catalogue image of an article; the file lies in the image directory of the issue package.
 */
public class Image {

    @JsonProperty
    private String filename;

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + value);
    }

    public String getFilename() {
        return filename;
    }
}
