package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One limit (for example a daily BLIK or card limit): its description, current value and the maximum
 * the bank allows. Read from the "limity" XML of a child or with Gson from a limits reply.
 */
public class CardLimit implements Parcelable {

    public static final Parcelable.Creator<CardLimit> CREATOR = new Parcelable.Creator<CardLimit>() {

        @Override
        public CardLimit createFromParcel(Parcel source) {
            return new CardLimit(source);
        }

        @Override
        public CardLimit[] newArray(int size) {
            return new CardLimit[size];
        }
    };

    private String type = "";
    private String description = "";
    private String value = "";
    private String maxValue = "";

    public CardLimit() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private CardLimit(Parcel source) {
        type = source.readString();
        description = source.readString();
        value = source.readString();
        maxValue = source.readString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(description);
        dest.writeString(value);
        dest.writeString(maxValue);
    }
}
