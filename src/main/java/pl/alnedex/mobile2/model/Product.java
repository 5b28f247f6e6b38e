package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Product entry of a SearchPage, parcelled as part of its entries list. It holds no fields, so
 * nothing is written to or read from the Parcel.
 */
public class Product implements Parcelable {

    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    public Product() {}

    private Product(Parcel source) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
