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

    /** A card limit line: its code, title, current value and the most it may be set to. */
    private String code = "";
    private String title = "";
    private String value = "";
    private String max = "";

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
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
