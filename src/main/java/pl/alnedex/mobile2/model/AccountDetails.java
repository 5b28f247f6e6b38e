/*
 * Holds five account fields and copies them to and from an Android Parcel, one field at a time in
 * a fixed order. A second set of getters reads the same fields under card-type names, so either
 * set of setters changes what both sets return.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountDetails implements Parcelable {

    /**
     * Android finds this creator through the public static field named CREATOR when it rebuilds
     * the object from a parcel; newArray only allocates an array whose slots start null.
     */
    public static final Parcelable.Creator<AccountDetails> CREATOR = new Parcelable.Creator<AccountDetails>() {

        @Override
        public AccountDetails createFromParcel(Parcel parcel) {
            return newAccountDetails(parcel);
        }

        @Override
        public AccountDetails[] newArray(int i) {
            return newAccountDetailsArray(i);
        }

        public AccountDetails newAccountDetails(Parcel parcel) {
            return new AccountDetails(parcel);
        }

        public AccountDetails[] newAccountDetailsArray(int i) {
            return new AccountDetails[i];
        }
    };
    private boolean active;
    private String accountNumber;
    private String accountName;
    private String currency;
    private String balance;

    public AccountDetails() {
        this.accountNumber = "";
        this.accountName = "";
        this.currency = "";
        this.balance = "";
        this.active = false;
    }

    /**
     * Reads in exactly the order writeToParcel writes: accountNumber, accountName, currency,
     * balance, then active as one byte. The reads overwrite every "" default above, so a string
     * written as null comes back null.
     */
    protected AccountDetails(Parcel parcel) {
        this.accountNumber = "";
        this.accountName = "";
        this.currency = "";
        this.balance = "";
        this.active = false;
        this.accountNumber = parcel.readString();
        this.accountName = parcel.readString();
        this.currency = parcel.readString();
        this.balance = parcel.readString();
        this.active = parcel.readByte() != 0;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getAccountNumber() {
        return this.accountNumber;
    }

    public String getBalance() {
        return this.balance;
    }

    public String getCurrency() {
        return this.currency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isActive() {
        return this.active;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.accountNumber);
        parcel.writeString(this.accountName);
        parcel.writeString(this.currency);
        parcel.writeString(this.balance);
        // active travels as one byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        parcel.writeByte((byte) (this.active ? 1 : 0));
    }

    /** A card type of a card order: chosen, its image (Base64), its name and id. */
    public boolean isSelected() {
        return active;
    }

    /**
     * Returns currency, so the image lives in the currency field and setCurrency replaces it.
     */
    public String getImage() {
        return currency;
    }

    public String getName() {
        return accountName;
    }

    public String getId() {
        return accountNumber;
    }
}
