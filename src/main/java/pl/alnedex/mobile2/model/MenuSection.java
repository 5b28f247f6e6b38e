/*
 * A titled group of Contractor2 entries for a menu, with visibility and enabled flags, that can
 * travel as a Parcel. writeToParcel and the private Parcel constructor use the same sequence: id,
 * sortOrder, title, subtitle, the item list, then the two flags as single bytes. The
 * three-argument constructor seeds sortOrder from id, so new MenuSection(3, ...) gets id 3 and
 * sortOrder 3.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MenuSection extends BaseModel implements Parcelable {

    /**
     * A section made with the no-argument constructor keeps id -1 and sortOrder -99 until setId is
     * called. sortOrder has no setter, so it changes only through the three-argument constructor
     * or a Parcel.
     */
    private int
            id = -1,
            sortOrder = -99;

    private String
            title = "",
            subtitle = "";

    private ArrayList<Contractor2> items = new ArrayList<>();

    private boolean
            visible = true,
            enabled = true;

    public MenuSection() {
    }

    private MenuSection(Parcel in) {
        id = in.readInt();
        sortOrder = in.readInt();
        title = in.readString();
        subtitle = in.readString();
        // Each Contractor2 is rebuilt through its own CREATOR. A list that was null when written
        // reads back as null, not as an empty list.
        items = in.createTypedArrayList(Contractor2.CREATOR);
        // Each boolean travels as one byte. Any non-zero byte reads back as true, which matches
        // the 1 or 0 written by writeToParcel.
        visible = in.readByte() != 0;
        enabled = in.readByte() != 0;
    }

    public static final Creator<MenuSection> CREATOR = new Creator<MenuSection>() {
        @Override
        public MenuSection createFromParcel(Parcel in) {
            return new MenuSection(in);
        }

        @Override
        public MenuSection[] newArray(int size) {
            return new MenuSection[size];
        }
    };

    public MenuSection(int id, String title, String subtitle) {
        this.id = id;
        this.sortOrder = id;
        this.title = title;
        this.subtitle = subtitle;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes made through either
     * reference are shared.
     */
    public void setItems(ArrayList<Contractor2> items) {
        this.items = items;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ArrayList<Contractor2> getItems() {
        return items;
    }

    public boolean getVisible() {
        return visible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(sortOrder);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeTypedList(items);
        dest.writeByte((byte) (visible ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
    }
}
