package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payee of a group (AccountGroup's items), as the payee screens show and edit it: the payee of
 * Contractor2 with the tax numbers the bank keeps for it (NIP, PESEL, REGON). Its two recipient
 * lines are name1 and name2 (nazwa1, nazwa2: what a change sends as nazwaOdb1, nazwaOdb2), its two
 * address lines name3 and name4 (adres1, adres2).
 */
public class Contractor extends Contractor2 {

    /** The longest line the bank keeps for a name, an address or a title. */
    private static final int LINE = 35;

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

    private String nip = "";
    private String pesel = "";
    private String regon = "";

    public Contractor() {}

    private Contractor(Parcel source) {
        super(source);
        nip = source.readString();
        pesel = source.readString();
        regon = source.readString();
    }

    public String getNip() {
        return nip;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public String getPesel() {
        return pesel;
    }

    public void setPesel(String pesel) {
        this.pesel = pesel;
    }

    public String getRegon() {
        return regon;
    }

    public void setRegon(String regon) {
        this.regon = regon;
    }

    public String getRecipientLine1() {
        return getName1();
    }

    public String getRecipientLine2() {
        return getName2();
    }

    @Override
    public String getNameLine1() {
        return getName1();
    }

    @Override
    public String getNameLine2() {
        return getName2();
    }

    /** The recipient typed in one field, kept in the two recipient lines. */
    public void setRecipient(String recipient) {
        setName1(line(recipient, 0));
        setName2(line(recipient, 1));
    }

    @Override
    public String getAddressLine1() {
        return getName3();
    }

    @Override
    public String getAddressLine2() {
        return getName4();
    }

    public String getAddressLine3() {
        return getPostalCode();
    }

    public String getAddressLine4() {
        return getCity();
    }

    /** The address typed in one field, kept in the two address lines. */
    public void setAddress(String address) {
        setName3(line(address, 0));
        setName4(line(address, 1));
    }

    /** The title lines joined, as a transfer to this payee gets it. */
    public String getTitle() {
        return getTitleLine1() + getTitleLine2() + getTitleLine3() + getTitleLine4();
    }

    public void setTitle(String title) {
        setTitleLine1(line(title, 0));
        setTitleLine2(title.length() > LINE ? title.substring(LINE) : "");
    }

    public String getTransferTitle() {
        return getTitle();
    }

    public String getNote() {
        return getDescription();
    }

    public String getTaxId() {
        return nip;
    }

    public String getPersonalId() {
        return pesel;
    }

    public String getCompanyId() {
        return regon;
    }

    public String getEmail() {
        return "";
    }

    public String getBankName() {
        return "";
    }

    public String getSwiftCode() {
        return "";
    }

    public String getCurrency() {
        return "";
    }

    /** The line'th LINE characters of text ("" past its end). */
    private static String line(String text, int line) {
        return text.length() <= LINE * line ? "" : text.substring(LINE * line, Math.min(text.length(), LINE * (line + 1)));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(nip);
        dest.writeString(pesel);
        dest.writeString(regon);
    }
}
