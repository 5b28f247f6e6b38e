package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A deposit type that the bank offers on an account (pobierzTypyLokat), parcelled as part of a
 * MedicalRecord's list.
 */
public class ProductDetails extends BaseModel implements Parcelable {

    public static final Parcelable.Creator<ProductDetails> CREATOR = new Parcelable.Creator<ProductDetails>() {

        @Override
        public ProductDetails createFromParcel(Parcel source) {
            return new ProductDetails(source);
        }

        @Override
        public ProductDetails[] newArray(int size) {
            return new ProductDetails[size];
        }
    };

    private String id = "";
    private String name = "";
    private String currency = "";
    /** the customer chooses whether the deposit renews */
    private boolean renewalChoice;
    /** the customer chooses whether the interest goes to the deposit or to the account */
    private boolean interestChoice;
    /** Z variable, S fixed rate */
    private String rateType = "";
    /** M: the thresholds are months and the amount is a count of units; else amount thresholds */
    private String thresholdType = "";
    private String minAmount = "0";
    private String maxAmount = "0";
    /** the amount of one unit, "0" for an amount typed freely */
    private String unit = "0";
    private String termsLink = "";
    private String termsText = "";
    /** "0": the deposit opens today */
    private String openDate = "0";
    private String consentText = "";
    private String consentLink = "";
    /** title: the threshold's lower bound (or month), content: its rate */
    private ArrayList<Note> thresholds = new ArrayList<>();
    private String period = "";
    /** new funds: the date of the earlier funds, today's funds and those of that date */
    private String fundsDate = "";
    private String fundsToday = "";
    private String fundsBefore = "";
    /** why the deposit can't be opened now; "" when it can */
    private String note = "";

    public ProductDetails() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private ProductDetails(Parcel source) {
        count = source.readInt();
        id = source.readString();
        name = source.readString();
        currency = source.readString();
        renewalChoice = source.readInt() == 1;
        interestChoice = source.readInt() == 1;
        rateType = source.readString();
        thresholdType = source.readString();
        minAmount = source.readString();
        maxAmount = source.readString();
        unit = source.readString();
        termsLink = source.readString();
        termsText = source.readString();
        openDate = source.readString();
        consentText = source.readString();
        consentLink = source.readString();
        thresholds = source.createTypedArrayList(Note.CREATOR);
        period = source.readString();
        fundsDate = source.readString();
        fundsToday = source.readString();
        fundsBefore = source.readString();
        note = source.readString();
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getCurrency() { return currency; }
    public boolean isRenewalChoice() { return renewalChoice; }
    public boolean isInterestChoice() { return interestChoice; }
    public String getRateType() { return rateType; }
    public String getThresholdType() { return thresholdType; }
    public String getMinAmount() { return minAmount; }
    public String getMaxAmount() { return maxAmount; }
    public String getUnit() { return unit; }
    public String getTermsLink() { return termsLink; }
    public String getTermsText() { return termsText; }
    public String getOpenDate() { return openDate; }
    public String getConsentText() { return consentText; }
    public String getConsentLink() { return consentLink; }
    public ArrayList<Note> getThresholds() { return thresholds; }
    public String getPeriod() { return period; }
    public String getFundsDate() { return fundsDate; }
    public String getFundsToday() { return fundsToday; }
    public String getFundsBefore() { return fundsBefore; }
    public String getNote() { return note; }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setCurrency(String currency) { this.currency = currency; }
    public void setRenewalChoice(boolean renewalChoice) { this.renewalChoice = renewalChoice; }
    public void setInterestChoice(boolean interestChoice) { this.interestChoice = interestChoice; }
    public void setRateType(String rateType) { this.rateType = rateType; }
    public void setThresholdType(String thresholdType) { this.thresholdType = thresholdType; }
    public void setMinAmount(String minAmount) { this.minAmount = minAmount; }
    public void setMaxAmount(String maxAmount) { this.maxAmount = maxAmount; }
    public void setUnit(String unit) { this.unit = unit; }
    public void setTerms(String text, String link) { termsText = text; termsLink = link; }
    public void setOpenDate(String openDate) { this.openDate = openDate; }
    public void setConsent(String text, String link) { consentText = text; consentLink = link; }
    public void setPeriod(String period) { this.period = period; }
    public void setFunds(String date, String today, String before) { fundsDate = date; fundsToday = today; fundsBefore = before; }
    public void setNote(String note) { this.note = note; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(currency);
        dest.writeInt(renewalChoice ? 1 : 0);
        dest.writeInt(interestChoice ? 1 : 0);
        dest.writeString(rateType);
        dest.writeString(thresholdType);
        dest.writeString(minAmount);
        dest.writeString(maxAmount);
        dest.writeString(unit);
        dest.writeString(termsLink);
        dest.writeString(termsText);
        dest.writeString(openDate);
        dest.writeString(consentText);
        dest.writeString(consentLink);
        dest.writeTypedList(thresholds);
        dest.writeString(period);
        dest.writeString(fundsDate);
        dest.writeString(fundsToday);
        dest.writeString(fundsBefore);
        dest.writeString(note);
    }
}
