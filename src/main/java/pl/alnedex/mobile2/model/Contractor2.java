package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Document entry of a Customer, parcelled as part of its documents list. It holds no fields, so
 * nothing is written to or read from the Parcel.
 */
public class Contractor2 implements Parcelable {

    public static final Parcelable.Creator<Contractor2> CREATOR = new Parcelable.Creator<Contractor2>() {

        @Override
        public Contractor2 createFromParcel(Parcel source) {
            return new Contractor2(source);
        }

        @Override
        public Contractor2[] newArray(int size) {
            return new Contractor2[size];
        }
    };

    public Contractor2() {}

    private Contractor2(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
