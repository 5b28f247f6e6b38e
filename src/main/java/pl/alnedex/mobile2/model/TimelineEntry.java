package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card entry of a Customer, parcelled as part of its cards list. It holds no fields, so nothing
 * is written to or read from the Parcel.
 */
public class TimelineEntry implements Parcelable {

    public static final Parcelable.Creator<TimelineEntry> CREATOR = new Parcelable.Creator<TimelineEntry>() {

        @Override
        public TimelineEntry createFromParcel(Parcel source) {
            return new TimelineEntry(source);
        }

        @Override
        public TimelineEntry[] newArray(int size) {
            return new TimelineEntry[size];
        }
    };

    public TimelineEntry() {}

    private TimelineEntry(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
