/*
 * Holds one branch's details (index, name, code, address parts, phone, a count, notes and two
 * three-state flags) and moves it between Android components as a Parcelable. The Parcel
 * constructor and writeToParcel handle the same fields in the same order, so the two must change
 * together. The flags are nullable Booleans written as one byte each so that null survives the
 * trip.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Branch implements Parcelable {

    /**
     * Android calls createFromParcel and newArray; both only forward to fromParcel and arrayOf,
     * which run the Parcel constructor or allocate an array of nulls.
     */
    public static final Parcelable.Creator<Branch> CREATOR = new Parcelable.Creator<Branch>() {
        public Branch fromParcel(Parcel source) {
            return new Branch(source);
        }

        public Branch[] arrayOf(int size) {
            return new Branch[size];
        }

        @Override
        public Branch createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Branch[] newArray(int size) {
            return arrayOf(size);
        }
    };
    /**
     * A new Branch has no nulls: strings start empty, active starts false and visible true. A
     * Branch read from a Parcel can still hold null in any string or flag that was written as
     * null.
     */
    private int index = 0;
    private String name = "";
    private String code = "";
    private String address = "";
    private int count = 0;
    private String city = "";
    private String zip = "";
    private String country = "";
    private String phone = "";
    private Boolean active = false;
    private Boolean visible = true;
    private String notes = "";

    public Branch() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: index, three strings, count, four strings,
     * the two flag bytes, then notes. Moving or adding a field on one side only shifts every later
     * value into the wrong field.
     */
    public Branch(Parcel source) {
        index = source.readInt();
        name = source.readString();
        code = source.readString();
        address = source.readString();
        count = source.readInt();
        city = source.readString();
        zip = source.readString();
        country = source.readString();
        phone = source.readString();
        byte tmpActive = source.readByte();
        // Byte 0 restores null, 1 restores true and any other byte gives false. writeToParcel
        // writes 2 for false, so active=false goes out as 2 and comes back false.
        active = tmpActive == 0 ? null : tmpActive == 1;
        byte tmpVisible = source.readByte();
        visible = tmpVisible == 0 ? null : tmpVisible == 1;
        notes = source.readString();
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCity() {
        return city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public Boolean getActive() {
        return active;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(address);
        dest.writeInt(count);
        dest.writeString(city);
        dest.writeString(zip);
        dest.writeString(country);
        dest.writeString(phone);
        // Maps null to 0, true to 1 and false to 2, so null stays distinct from false after
        // reading.
        dest.writeByte((byte) (active == null ? 0 : active ? 1 : 2));
        dest.writeByte((byte) (visible == null ? 0 : visible ? 1 : 2));
        dest.writeString(notes);
    }

}
