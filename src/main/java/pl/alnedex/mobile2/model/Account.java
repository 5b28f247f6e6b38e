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

    public Account() {}

    private Account(Parcel source) {
        name = source.readString();
        fee = source.readString();
        description = source.readString();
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
}
