/*
 * Holds a group of Contractor entries with its id, title, counters and an expanded flag, and
 * copies all of it to and from an Android Parcel, nesting each Contractor through
 * Contractor.CREATOR. Several getter and setter pairs are aliases for one field, so count and load
 * state, items and contractors, and title and name can't hold different values.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AccountGroup extends BaseModel implements Parcelable {

    public static final Parcelable.Creator<AccountGroup> CREATOR = new Parcelable.Creator<AccountGroup>() {

        @Override
        public AccountGroup createFromParcel(Parcel parcel) {
            return newAccountGroup(parcel);
        }

        @Override
        public AccountGroup[] newArray(int i) {
            return newAccountGroupArray(i);
        }

        public AccountGroup newAccountGroup(Parcel parcel) {
            return new AccountGroup(parcel);
        }

        public AccountGroup[] newAccountGroupArray(int i) {
            return new AccountGroup[i];
        }
    };
    private int count;
    private int groupId;
    private ArrayList<Contractor> items;
    private int sortOrder;
    private String subtitle;
    private String title;
    private boolean expanded;

    public AccountGroup() {
        this.groupId = -1;
        this.sortOrder = -99;
        this.title = "";
        this.subtitle = "";
        this.items = new ArrayList<>();
        this.count = 0;
        this.expanded = true;
    }

    /**
     * Reads in the same order writeToParcel writes: groupId, sortOrder, title, subtitle, the typed
     * list, count, then expanded as a byte. If a null list was written, createTypedArrayList
     * returns null, so items can be null after unparceling despite the empty-list default.
     */
    private AccountGroup(Parcel parcel) {
        this.groupId = -1;
        this.sortOrder = -99;
        this.title = "";
        this.subtitle = "";
        this.items = new ArrayList<>();
        this.count = 0;
        this.expanded = true;
        this.groupId = parcel.readInt();
        this.sortOrder = parcel.readInt();
        this.title = parcel.readString();
        this.subtitle = parcel.readString();
        this.items = parcel.createTypedArrayList(Contractor.CREATOR);
        this.count = parcel.readInt();
        this.expanded = parcel.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCount() {
        return this.count;
    }

    public int getGroupId() {
        return this.groupId;
    }

    /**
     * Returns the stored list itself, so changes made through it change this group.
     */
    public ArrayList<Contractor> getItems() {
        return this.items;
    }

    /** The payee screens' names: the group's payees, its id and name, and count as its load state (0 not loaded, -1 more to load, 1 all loaded). */
    public ArrayList<Contractor> getContractors() {
        return this.items;
    }

    public void setContractors(ArrayList<Contractor> items) {
        this.items = items;
    }

    public int getLoadState() {
        return this.count;
    }

    /**
     * Writes the same field as setCount; for example, setLoadState(-1) makes getCount() return -1.
     */
    public void setLoadState(int loadState) {
        this.count = loadState;
    }

    public int getId() {
        return this.groupId;
    }

    public String getName() {
        return this.title;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setItems(ArrayList<Contractor> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.groupId);
        parcel.writeInt(this.sortOrder);
        parcel.writeString(this.title);
        parcel.writeString(this.subtitle);
        // Each Contractor is written by its own writeToParcel, and the reader must use
        // Contractor.CREATOR at this same position.
        parcel.writeTypedList(this.items);
        parcel.writeInt(this.count);
        parcel.writeByte((byte) (this.expanded ? 1 : 0));
    }
}
