package pl.alnedex.mobile2.model.junior;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.CardLimit;

/**
 * A child of the customer in the Junior service, read from the "dzieci" XML of the bank's reply
 * and passed between the Junior screens. nrb is the formatted account number. blikAvailable
 * tells whether the child can have BLIK, blikEnabled whether BLIK is switched on.
 */
public class Child extends BaseModel implements Parcelable {

    public static final Parcelable.Creator<Child> CREATOR = new Parcelable.Creator<Child>() {

        @Override
        public Child createFromParcel(Parcel source) {
            return new Child(source);
        }

        @Override
        public Child[] newArray(int size) {
            return new Child[size];
        }
    };

    private String id = "";
    private String operatorId = "";
    private String firstName = "";
    private String secondName = "";
    private String lastName = "";
    private String pesel = "";
    private String phone = "";
    private String email = "";
    private String accountNumber = "";
    private String nrb = "";
    private String balance = "";
    private String availableBalance = "";
    private boolean blikAvailable;
    private boolean blikEnabled;
    private ArrayList<CardLimit> limits = new ArrayList<>();

    public Child() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private Child(Parcel source) {
        id = source.readString();
        operatorId = source.readString();
        firstName = source.readString();
        secondName = source.readString();
        lastName = source.readString();
        pesel = source.readString();
        phone = source.readString();
        email = source.readString();
        accountNumber = source.readString();
        nrb = source.readString();
        balance = source.readString();
        availableBalance = source.readString();
        blikAvailable = source.readByte() != 0;
        blikEnabled = source.readByte() != 0;
        limits = source.createTypedArrayList(CardLimit.CREATOR);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPesel(String pesel) {
        this.pesel = pesel;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getDekret() {
        return nrb;
    }

    public void setNrb(String nrb) {
        this.nrb = nrb;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setAvailableBalance(String availableBalance) {
        this.availableBalance = availableBalance;
    }

    public boolean isBlikAvailable() {
        return blikAvailable;
    }

    public void setBlikAvailable(boolean blikAvailable) {
        this.blikAvailable = blikAvailable;
    }

    public boolean isBlikEnabled() {
        return blikEnabled;
    }

    public void setBlikEnabled(boolean blikEnabled) {
        this.blikEnabled = blikEnabled;
    }

    public ArrayList<CardLimit> getLimits() {
        return limits;
    }

    public void setLimits(ArrayList<CardLimit> limits) {
        this.limits = limits;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(operatorId);
        dest.writeString(firstName);
        dest.writeString(secondName);
        dest.writeString(lastName);
        dest.writeString(pesel);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeString(accountNumber);
        dest.writeString(nrb);
        dest.writeString(balance);
        dest.writeString(availableBalance);
        dest.writeByte((byte) (blikAvailable ? 1 : 0));
        dest.writeByte((byte) (blikEnabled ? 1 : 0));
        dest.writeTypedList(limits);
    }
}
