package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * Line of an Order2, parcelled as part of its items list. Its fields are not parcelled, so nothing
 * is written to or read from the Parcel.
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

    /**
     * A summary line: the name it groups by, how many entries it counts, and their sum as a float
     * (weight) and as an exact BigDecimal (price).
     */
    private String name = "";
    private int quantity;
    private float weight;
    private BigDecimal price = BigDecimal.ZERO;

    public OrderLine() {}

    public OrderLine(String name, int quantity, float weight, BigDecimal price) {
        this.name = name;
        this.quantity = quantity;
        this.weight = weight;
        this.price = price;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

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
