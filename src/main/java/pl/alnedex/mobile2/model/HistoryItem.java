/*
 * A list entry for history screens that carries a timestamp, title, subtitle, footer and priority,
 * and can be passed between Android components as a Parcel. The Parcel holds only the timestamp
 * and the three strings, in that order, and the private Parcel constructor reads them back in the
 * same order. Priority is not written, so an item rebuilt from a Parcel has priority 1. The
 * timestamp is exposed as a Long through TimestampSource.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Locale;

import pl.alnedex.mobile2.adapter.TimestampSource;

public class HistoryItem extends ListItemBase implements Parcelable, TimestampSource {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private long timestamp;

    private String title = "";

    private String subtitle = "";

    private String footer = "";

    private int priority = 1;

    public HistoryItem() {}

    /**
     * Fields must be read in exactly the order writeToParcel writes them; reordering one side
     * alone shifts every later value into the wrong field.
     */
    private HistoryItem(Parcel in) {
        timestamp = in.readLong();
        title = in.readString();
        subtitle = in.readString();
        footer = in.readString();
    }

    public String getTitle() {
        return title;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public int getPriority() {
        return priority;
    }

    // The given type is ignored; history items always use the small list item type
    @Override
    public void setType(int type) {
        this.type = TYPE_SMALL_LIST_MAIN_ITEM;
    }

    @Override
    public Integer getType() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timestamp);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(footer);
    }

    public static final Creator<HistoryItem> CREATOR = new Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };

    @Override
    public Long getTimestamp() {
        // The primitive timestamp is boxed to a Long here, so the value is 0 when setTimestamp was
        // never called.
        return timestamp;
    }
}
