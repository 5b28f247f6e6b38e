package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ATM loan offer read with Gson from the bank's reply. It offers up to four amounts; an amount
 * of "0" means that slot is not offered. Descriptions and terms are Base64 HTML.
 */
public class LoanOffer implements Parcelable {

    public static final Parcelable.Creator<LoanOffer> CREATOR = new Parcelable.Creator<LoanOffer>() {

        @Override
        public LoanOffer createFromParcel(Parcel source) {
            return new LoanOffer(source);
        }

        @Override
        public LoanOffer[] newArray(int size) {
            return new LoanOffer[size];
        }
    };

    private String offerId = "";
    private String id = "";
    private String name = "";
    private String amount1 = "";
    private String description1 = "";
    private String terms1 = "";
    private String link1 = "";
    private String amount2 = "";
    private String description2 = "";
    private String terms2 = "";
    private String link2 = "";
    private String amount3 = "";
    private String description3 = "";
    private String terms3 = "";
    private String link3 = "";
    private String amount4 = "";
    private String description4 = "";
    private String terms4 = "";
    private String link4 = "";

    public LoanOffer() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private LoanOffer(Parcel source) {
        offerId = source.readString();
        id = source.readString();
        name = source.readString();
        amount1 = source.readString();
        description1 = source.readString();
        terms1 = source.readString();
        link1 = source.readString();
        amount2 = source.readString();
        description2 = source.readString();
        terms2 = source.readString();
        link2 = source.readString();
        amount3 = source.readString();
        description3 = source.readString();
        terms3 = source.readString();
        link3 = source.readString();
        amount4 = source.readString();
        description4 = source.readString();
        terms4 = source.readString();
        link4 = source.readString();
    }

    public String getOfferId() {
        return offerId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAmount1() {
        return amount1;
    }

    public String getDescription1() {
        return description1;
    }

    public String getTerms1() {
        return terms1;
    }

    public String getLink1() {
        return link1;
    }

    public String getAmount2() {
        return amount2;
    }

    public String getDescription2() {
        return description2;
    }

    public String getTerms2() {
        return terms2;
    }

    public String getLink2() {
        return link2;
    }

    public String getAmount3() {
        return amount3;
    }

    public String getDescription3() {
        return description3;
    }

    public String getTerms3() {
        return terms3;
    }

    public String getLink3() {
        return link3;
    }

    public String getAmount4() {
        return amount4;
    }

    public String getDescription4() {
        return description4;
    }

    public String getTerms4() {
        return terms4;
    }

    public String getLink4() {
        return link4;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(offerId);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(amount1);
        dest.writeString(description1);
        dest.writeString(terms1);
        dest.writeString(link1);
        dest.writeString(amount2);
        dest.writeString(description2);
        dest.writeString(terms2);
        dest.writeString(link2);
        dest.writeString(amount3);
        dest.writeString(description3);
        dest.writeString(terms3);
        dest.writeString(link3);
        dest.writeString(amount4);
        dest.writeString(description4);
        dest.writeString(terms4);
        dest.writeString(link4);
    }
}
