/*
 * Holds a label and a value as a list item, and copies the two strings to and from an Android
 * Parcel.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ListEntry extends ListItemBase implements Parcelable {

    public static final Parcelable.Creator<ListEntry> CREATOR = new Parcelable.Creator<ListEntry>() {

        @Override
        public ListEntry createFromParcel(Parcel parcel) {
            return newListEntry(parcel);
        }

        @Override
        public ListEntry[] newArray(int i) {
            return newListEntryArray(i);
        }

        public ListEntry newListEntry(Parcel parcel) {
            return new ListEntry(parcel);
        }

        public ListEntry[] newListEntryArray(int i) {
            return new ListEntry[i];
        }
    };
    private String label;
    private String value;

    public ListEntry() {
    }

    /**
     * Reads label and then value, matching writeToParcel. The inherited type and selected are not
     * in the parcel, so an unparceled entry has type -1 and selected false.
     */
    private ListEntry(Parcel parcel) {
        this.label = parcel.readString();
        this.value = parcel.readString();
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public Integer getType() {
        return this.type;
    }

    /**
     * Stores the given code boxed, unlike History, which ignores it.
     */
    @Override
    public void setType(int i) {
        this.type = Integer.valueOf(i);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.label);
        parcel.writeString(this.value);
    }
}
