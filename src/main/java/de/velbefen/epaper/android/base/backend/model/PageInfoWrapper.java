/*
 * Holds a zoom value, a page count and a list of page positions. setData builds that list from a
 * JSON object keyed by page number.
 */
package de.velbefen.epaper.android.base.backend.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.JsonNode;

import de.velbefen.android.generic.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PageInfoWrapper {

    public float zoom;

    public int pages;

    public List<PageInfo> pageInfo = new ArrayList<>();

    @JsonAnySetter
    public void handleUnknown(String key, Object val) {
        Log.warn("Parser found unknown property key: " + key + ", value: " + val);
    }

    /**
     * Each field name is a page number and its value an object with x and y; e.g.
     * {"3":{"x":10,"y":20}} adds page 3 at 10/20. A non-numeric key throws NumberFormatException,
     * which is logged, and that entry is skipped. Entries are appended to whatever the list
     * already holds.
     */
    public void setData(JsonNode infosNode) {
        Iterator<String> infos = infosNode.fieldNames();
        while (infos.hasNext()) {
            String pageKey = infos.next();
            PageInfo pInfo = new PageInfo();
            JsonNode pageNode = infosNode.get(pageKey);
            try {
                pInfo.page = Integer.parseInt(pageKey);
                pInfo.x = pageNode.get("x").intValue();
                pInfo.y = pageNode.get("y").intValue();
                pageInfo.add(pInfo);
            } catch (NumberFormatException e) {
                Log.error("Cannot parse HtmlInfo page", e);
            }
        }
    }
}
