package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A message from the bank in the notifications list of a Customer, parcelled as part of its
 * list. The content is Base64 HTML.
 */
public class TimelineEntry extends BaseModel implements Parcelable {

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

    private String id = "";
    private String title = "";
    private String content = "";
    private Date date;
    private boolean read;
    private boolean important;

    public TimelineEntry() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private TimelineEntry(Parcel source) {
        id = source.readString();
        title = source.readString();
        content = source.readString();
        date = (Date) source.readSerializable();
        read = source.readByte() != 0;
        important = source.readByte() != 0;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isImportant() {
        return important;
    }

    /** One message of the list reply: its id, title, Base64 content, date, read and important flags. */
    public TimelineEntry(String id, String title, String content, Date date, boolean read, boolean important) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.date = date;
        this.read = read;
        this.important = important;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeSerializable(date);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeByte((byte) (important ? 1 : 0));
    }
}
