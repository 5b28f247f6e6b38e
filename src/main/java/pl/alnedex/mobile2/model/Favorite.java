/*
 * Holds one contact-like entry (an id, name, description, code, two flags, note, tag, extra, first
 * and last name, and a selected flag) that Android can pass between components as a Parcelable.
 * writeToParcel and the private constructor mirror each other field by field. Equality compares
 * Gson JSON of the two objects, while the hash uses name and description only. getPhone and
 * setPhone are other names for description, and getPrefix and setPrefix are other names for code.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class Favorite extends BaseModel implements Parcelable {

    //Private members
    private long id;
    private String name = "";
    private String description = "";
    private String code = "";
    private boolean active = false;
    private boolean visible = false;
    private String note = "";
    private String tag = "";
    private String extra = "";

    private String firstName = "";
    private String lastName = "";
    private boolean selected;

    public Favorite() {

    }

    /**
     * Leaves code, note, tag, extra, firstName and lastName as empty strings and both flags false.
     */
    public Favorite(long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public Favorite(long id, String name, String description, String code, boolean active, boolean visible,
                    String note, String tag, String extra) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.code = code;
        this.active = active;
        this.visible = visible;
        this.note = note;
        this.tag = tag;
        this.extra = extra;
    }

    /**
     * Reads id as a long first, then the rest in the order writeToParcel writes them. Any change
     * to one side alone misreads everything after it.
     */
    private Favorite(Parcel p) {
        this.id = p.readLong();
        this.name = p.readString();
        this.description = p.readString();
        this.code = p.readString();
        this.active = p.readByte() != 0;
        this.visible = p.readByte() != 0;
        this.note = p.readString();
        this.tag = p.readString();
        this.extra = p.readString();
        firstName = p.readString();
        lastName = p.readString();
        selected = p.readByte() != 0;
    }


    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDescription() {
        return description;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getCode() {
        return code;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean equals(Object obj) {
        // Anything that is not a Favorite, null included, falls through to false.
        if (obj instanceof Favorite) {
            Favorite objToCheck = (Favorite) obj;
            // This side is copied through the nine-argument constructor, so its firstName and
            // lastName become the empty defaults and selected becomes false. The other object is
            // serialized as it is.
            Favorite thisCopy = new Favorite(this.id, this.name, this.description, this.code, this.active,
                    this.visible, this.note, this.tag, this.extra);
            Gson oGson = new Gson();
            String sObj = oGson.toJson(objToCheck);
            String sObjToCheck = oGson.toJson(thisCopy);
            // The comparison ignores case. Two entries equal except for name "Home" and "HOME"
            // count as equal.
            if (sObj.equalsIgnoreCase(sObjToCheck)) {
                return true;
            }
        }
        return false;
    }

    public String getNote() {
        return note;
    }

    public String getTag() {
        return tag;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Worked example: name "ab" with a null description gives "ab".hashCode() + 0 = 97*31 + 98 =
     * 3105.
     */
    @Override
    public int hashCode() {
        // Only name and description feed the hash; a null one counts as 0.
        return (this.name != null ? this.name.hashCode() : 0)
                + (this.description != null ? this.description.hashCode() : 0);
    }


    @Override
    public void writeToParcel(Parcel Dest, int flags) {
        // firstName, lastName and selected are written after extra, the same trailing order the
        // constructor reads.
        Dest.writeLong(this.id);
        Dest.writeString(this.name);
        Dest.writeString(this.description);
        Dest.writeString(this.code);
        Dest.writeByte((byte) (this.active ? 1 : 0));
        Dest.writeByte((byte) (this.visible ? 1 : 0));
        Dest.writeString(this.note);
        Dest.writeString(this.tag);
        Dest.writeString(this.extra);
        Dest.writeString(firstName);
        Dest.writeString(lastName);
        Dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {

        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }

    };

    public String getFirstName() {
        return firstName;
    }

    /** The request contacts' name of the mark that the number receives BLIK (active). */
    public boolean hasContactImage() {
        // Reads the active flag that setActive and the constructors set, so it always matches
        // isActive.
        return active;
    }

    public String getLastName() {
        return lastName;
    }

    /** The phone number: the description, as the contacts lists hold it. */
    public String getPhone() {
        // setPhone overwrites description, so it changes both equals and hashCode.
        return description;
    }

    public void setPhone(String phone) {
        this.description = phone;
    }

    /** The phone number's country prefix: the code. */
    public String getPrefix() {
        // setPrefix overwrites code, which takes part in equals but not in hashCode.
        return code;
    }

    public void setPrefix(String prefix) {
        this.code = prefix;
    }

    public boolean isSelected() {
        // selected is filled only from a Parcel here, so a Favorite built through a constructor
        // reports false.
        return selected;
    }
}
