/*
 * Fills one WidgetItemModel from a parsed map by copying four strings stored under short keys, and
 * names DefaultWidgetWrapper as the type that holds the resulting list.
 */
package de.velbefen.epaper.android.base.widget;

import de.velbefen.epaper.android.base.backend.model.parsers.AbstractParser;
import de.velbefen.epaper.android.base.backend.model.parsers.AbstractWrapper;

import java.util.Map;

public class DefaultWidgetParser extends AbstractParser {
    @Override
    public void parse(Object target, Map<String, Object> map) {
        // The target must be a WidgetItemModel and each value a String or null, or a
        // ClassCastException is thrown.
        WidgetItemModel item = (WidgetItemModel)target;
        item.articleId = (String)map.get("uid");
        item.title = (String)map.get("tit");
        item.description = (String)map.get("dsc");
        item.imageUrl = (String)map.get("pic");
        if(item.imageUrl != null) {
            // replace changes every occurrence of the scheme text, not only a leading one.
            item.imageUrl = item.imageUrl.replace("cache://", "http://");
        }
    }

    @Override
    public Class<? extends AbstractWrapper> getWrapper() {
        return DefaultWidgetWrapper.class;
    }
}
