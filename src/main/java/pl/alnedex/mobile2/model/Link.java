/*
 * Holds a named URL as a list item whose type comes from ListItemBase. Only name and url are
 * parcelled, so the type is not carried across a Parcel.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Link extends ListItemBase implements Parcelable {
    //Private members
    private String name;
    private String url;

    //Constructors
    public Link() {

    }

    /**
     * Reads name and then url, the order writeToParcel writes them.
     */
    private Link(Parcel p) {
        this.name = p.readString();
        this.url = p.readString();
    }

    //Public methods
    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Integer getType() {
        // Boxes the type field that ListItemBase holds.
        return this.type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel Dest, int flags) {
        Dest.writeString(this.name);
        Dest.writeString(this.url);
    }

    public static final Creator<Link> CREATOR = new Creator<Link>() {

        @Override
        public Link createFromParcel(Parcel in) {
            return new Link(in);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }

    };
}
