/*
 * Holds the parsed widget item list. setNws and setBer both store into the same field, so
 * getResult returns whichever list was set last, or null if neither was set.
 */
package de.velbefen.epaper.android.base.widget;

import de.velbefen.epaper.android.base.backend.model.parsers.AbstractWrapper;

import java.util.List;

public class DefaultWidgetWrapper extends AbstractWrapper<List<WidgetItemModel>> {

    public List<WidgetItemModel> results;

    public void setNws(List<WidgetItemModel> value) {
        results = value;
    }

    public void setBer(List<WidgetItemModel> value) {
        results = value;
    }

    @Override
    public List<WidgetItemModel> getResult() {
        return results;
    }
}
