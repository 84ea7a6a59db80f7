/*
 * Holds one widget entry (title, description, article id, image URL), built either from a JSON
 * object map by a shared widget parser or from a Parcel. Parcel round trips write and read the
 * four fields as one string array in a fixed order.
 */
package de.velbefen.epaper.android.base.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonCreator;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.parsers.AbstractParser;
import de.velbefen.epaper.android.base.backend.model.parsers.ParserFactory;

import java.util.Map;

public class WidgetItemModel implements Parcelable {

    public String title;
    public String description;
    public String articleId;
    public String imageUrl;

    /**
     * Looked up from the module configuration on first use and then shared by all instances.
     */
    private static AbstractParser parser;

    @JsonCreator
    public WidgetItemModel(Map<String, Object> map) {
        // Jackson passes the whole JSON object as a map, and the parser decides which fields are
        // set from it.
        getParser().parse(this, map);
    }

    public static AbstractParser getParser() {
        if (parser == null) {
            parser = AppContext.modConfig().getParser(ParserFactory.ParserType.WIDGET);
        }
        return parser;
    }

    public static final Parcelable.Creator<WidgetItemModel> CREATOR = new Parcelable.Creator<WidgetItemModel>() {
        public WidgetItemModel createFromParcel(Parcel in) {
            return new WidgetItemModel(in);
        }

        public WidgetItemModel[] newArray(int size) {
            return new WidgetItemModel[size];
        }
    };

    public WidgetItemModel(Parcel in) {
        // The length and index order must match writeToParcel: title, description, articleId,
        // imageUrl.
        String[] data = new String[4];
        in.readStringArray(data);
        this.title = data[0];
        this.description = data[1];
        this.articleId = data[2];
        this.imageUrl = data[3];
    }

    @Override
    public int describeContents() {
        // Zero because the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{title, description, articleId, imageUrl});
    }
}
