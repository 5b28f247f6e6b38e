package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Account entry of a SearchPage, parcelled as part of its items list. NewClientActivity fills
 * it from the product form response.
 */
public class Account implements Parcelable {

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {

        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    private String name = "";
    private String fee = "";
    private String description = "";
    private int index = 1;

    public Account() {}

    private Account(Parcel source) {
        name = source.readString();
        fee = source.readString();
        description = source.readString();
        index = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(fee);
        dest.writeString(description);
        dest.writeInt(index);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return name;
    }

    /** The account kind has no number of its own: its name identifies it in the form. */
    public String getNumber() {
        return name;
    }

    public String getFee() {
        return fee;
    }

    public String getDescription() {
        return description;
    }

    /** 1 for an account card, 0 for the empty list's placeholder row. */
    public int getViewType() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
