package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Line of an Order2, parcelled as part of its items list. It holds no fields, so nothing is
 * written to or read from the Parcel.
 */
public class OrderLine implements Parcelable {

    public static final Parcelable.Creator<OrderLine> CREATOR = new Parcelable.Creator<OrderLine>() {

        @Override
        public OrderLine createFromParcel(Parcel source) {
            return new OrderLine(source);
        }

        @Override
        public OrderLine[] newArray(int size) {
            return new OrderLine[size];
        }
    };

    public OrderLine() {}

    private OrderLine(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
