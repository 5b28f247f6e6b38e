package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ATM loan chosen from a LoanOffer, passed between the loan screens and sent with the loan
 * request. description and terms are Base64 HTML.
 */
public class AtmLoan implements Parcelable {

    public static final Parcelable.Creator<AtmLoan> CREATOR = new Parcelable.Creator<AtmLoan>() {

        @Override
        public AtmLoan createFromParcel(Parcel source) {
            return new AtmLoan(source);
        }

        @Override
        public AtmLoan[] newArray(int size) {
            return new AtmLoan[size];
        }
    };

    private String id = "";
    private String name = "";
    private String loanNumber = "";
    private String amount = "";
    private String description = "";
    private String terms = "";
    private String link = "";

    public AtmLoan() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private AtmLoan(Parcel source) {
        id = source.readString();
        name = source.readString();
        loanNumber = source.readString();
        amount = source.readString();
        description = source.readString();
        terms = source.readString();
        link = source.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLoanNumber() {
        return loanNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(loanNumber);
        dest.writeString(amount);
        dest.writeString(description);
        dest.writeString(terms);
        dest.writeString(link);
    }
}
