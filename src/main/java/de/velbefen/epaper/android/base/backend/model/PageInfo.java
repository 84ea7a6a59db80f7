/*
 * Holds a page number and an x/y position, filled by PageInfoWrapper.setData or by Jackson, with
 * unknown keys logged.
 */
package de.velbefen.epaper.android.base.backend.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import de.velbefen.android.generic.util.Log;

public class PageInfo {

    public int page;
    public int x;
    public int y;

    @JsonAnySetter
    public void handleUnknown(String key, Object val) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + val);
    }

    @Override
    public String toString() {
        return String.format("page: %d, x: %d; y: %d", page, x, y);
    }

}
