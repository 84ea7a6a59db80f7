package de.velbefen.epaper.android.base.app.modConfig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One option of the library filter's extras spinner. remoteId is sent to the backend as the
 * publication filter (0 = all), title is the spinner label.
 */
public class LibraryFilterItem implements Parcelable {

    public int remoteId;
    public String title;

    public LibraryFilterItem(int remoteId, String title) {
        this.remoteId = remoteId;
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(remoteId);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<LibraryFilterItem> CREATOR = new Parcelable.Creator<LibraryFilterItem>() {
        public LibraryFilterItem createFromParcel(Parcel in) {
            return new LibraryFilterItem(in.readInt(), in.readString());
        }

        public LibraryFilterItem[] newArray(int size) {
            return new LibraryFilterItem[size];
        }
    };
}
