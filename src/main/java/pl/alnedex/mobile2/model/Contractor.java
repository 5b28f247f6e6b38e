package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contractor in an AccountGroup, parcelled as part of its items list. It holds no fields, so
 * nothing is written to or read from the Parcel.
 */
public class Contractor implements Parcelable {

    public static final Parcelable.Creator<Contractor> CREATOR = new Parcelable.Creator<Contractor>() {

        @Override
        public Contractor createFromParcel(Parcel source) {
            return new Contractor(source);
        }

        @Override
        public Contractor[] newArray(int size) {
            return new Contractor[size];
        }
    };

    public Contractor() {}

    private Contractor(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
