/*
 * Holds a list of AccountGroup entries and one int, and copies both to and from an Android Parcel,
 * nesting each group through AccountGroup.CREATOR.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AccountGroupList extends BaseModel implements Parcelable {

    public static final Parcelable.Creator<AccountGroupList> CREATOR = new Parcelable.Creator<AccountGroupList>() {

        @Override
        public AccountGroupList createFromParcel(Parcel parcel) {
            return newAccountGroupList(parcel);
        }

        @Override
        public AccountGroupList[] newArray(int i) {
            return newAccountGroupListArray(i);
        }

        public AccountGroupList newAccountGroupList(Parcel parcel) {
            return new AccountGroupList(parcel);
        }

        public AccountGroupList[] newAccountGroupListArray(int i) {
            return new AccountGroupList[i];
        }
    };
    private ArrayList<AccountGroup> groups;
    private int position;

    public AccountGroupList() {
        this.groups = new ArrayList<>();
        this.position = 0;
    }

    /**
     * Reads the typed list first and the int second, matching writeToParcel. A list written as
     * null comes back null and replaces the empty-list default.
     */
    protected AccountGroupList(Parcel parcel) {
        this.groups = new ArrayList<>();
        this.position = 0;
        this.groups = parcel.createTypedArrayList(AccountGroup.CREATOR);
        this.position = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * getGroups and getItems both return the stored list itself, so edits made through either one
     * change this object.
     */
    public ArrayList<AccountGroup> getGroups() {
        return this.groups;
    }

    public int getPosition() {
        return this.position;
    }

    /** The payee screens' names: the groups, and position as their load state (0 not loaded, -1 more to load, 1 all loaded). */
    public ArrayList<AccountGroup> getItems() {
        return this.groups;
    }

    public void setItems(ArrayList<AccountGroup> groups) {
        this.groups = groups;
    }

    public int getLoadState() {
        return this.position;
    }

    public void setLoadState(int loadState) {
        this.position = loadState;
    }

    /**
     * setGroupId, setLoadState and setPosition all write position; for example, setGroupId(3)
     * makes both getLoadState() and getPosition() return 3.
     */
    public void setGroupId(int position) {
        this.position = position;
    }

    public void setGroups(ArrayList<AccountGroup> groups) {
        this.groups = groups;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(this.groups);
        parcel.writeInt(this.position);
    }
}
