package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One threshold row of a currency exchange table, read with Gson from the rate list the bank
 * sends for foreign and own-account transfers. Rates are decimal strings; "-1" means the rate is
 * not offered for that threshold.
 */
public class ExchangeRate implements Parcelable {

    public static final Parcelable.Creator<ExchangeRate> CREATOR = new Parcelable.Creator<ExchangeRate>() {

        @Override
        public ExchangeRate createFromParcel(Parcel source) {
            return new ExchangeRate(source);
        }

        @Override
        public ExchangeRate[] newArray(int size) {
            return new ExchangeRate[size];
        }
    };

    /** lowest amount of the threshold, in the transfer currency */
    private String fromAmount = "";
    private String buyRate = "";
    private String sellRate = "";
    /** row shown in bold (the rate that applies) */
    private boolean highlighted;

    public ExchangeRate() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private ExchangeRate(Parcel source) {
        fromAmount = source.readString();
        buyRate = source.readString();
        sellRate = source.readString();
        highlighted = source.readByte() != 0;
    }

    public String getFromAmount() {
        return fromAmount;
    }

    public String getBuyRate() {
        return buyRate;
    }

    public String getSellRate() {
        return sellRate;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fromAmount);
        dest.writeString(buyRate);
        dest.writeString(sellRate);
        dest.writeByte((byte) (highlighted ? 1 : 0));
    }
}
