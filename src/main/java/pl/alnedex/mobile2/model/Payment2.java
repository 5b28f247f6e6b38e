/*
 * A payment record with status, amount, date, parties, bank details, notes and four flags, which
 * can be passed between Android components as a Parcel. All values except status, id and the flags
 * are strings, so amounts and dates keep whatever text form they were set with. writeToParcel and
 * the private Parcel constructor share one fixed sequence. Status comes first, then the strings
 * from reference through paymentTitle, then urgent, confirmed, pending and cleared as single
 * bytes. A payment read from a Parcel therefore has id 0, whatever id it had before.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Payment2 extends BaseModel implements Parcelable {

    /**
     * status has no initializer, so a new payment starts at 0.
     */
    private int status;

    /**
     * Sort key of ByIdComparator. It is not written to the Parcel.
     */
    private int id;

    /**
     * These strings and the three flags below start as "" or false. By contrast, the fields from
     * reference to payeeAccount have no initializer and read as null until set.
     */
    private String payerAccount = "";
    private String note = "";
    private String memo = "";
    private String category = "";
    private String paymentTitle = "";

    private boolean
        confirmed = false,
        pending = false,
        cleared = false;

    private String channel = "";
    private String label = "";

    /**
     * Null values survive the Parcel round trip, because writeString accepts null and readString
     * returns it.
     */
    private String reference;
    private String description;
    private String currency;
    private String amount;
    private String date;

    private String recipient;
    private String recipientAccount;

    private String bankName;
    private String bankAddress;
    private String branch;
    private String swift;

    private String iban;
    private String payer;
    private String payee;
    private String payeeAccount;

    /**
     * urgent is the first of the four flag bytes in the Parcel, ahead of confirmed, pending and
     * cleared.
     */
    private boolean urgent = false;

    public Payment2() {
    }

    /**
     * Reads must match writeToParcel exactly. Note that note, memo, category, channel,
     * payerAccount, label and paymentTitle come after payeeAccount, not in declaration order.
     */
    private Payment2(Parcel in) {
        status = in.readInt();
        reference = in.readString();
        description = in.readString();
        currency = in.readString();
        amount = in.readString();
        date = in.readString();
        recipient = in.readString();
        recipientAccount = in.readString();
        bankName = in.readString();
        bankAddress = in.readString();
        branch = in.readString();
        swift = in.readString();
        iban = in.readString();
        payer = in.readString();
        payee = in.readString();
        payeeAccount = in.readString();
        note = in.readString();
        memo = in.readString();
        category = in.readString();
        channel = in.readString();
        payerAccount = in.readString();
        label = in.readString();
        paymentTitle = in.readString();
        urgent = in.readByte() != 0;
        confirmed = in.readByte() != 0;
        pending = in.readByte() != 0;
        cleared = in.readByte() != 0;
    }

    public static final Creator<Payment2> CREATOR = new Creator<Payment2>() {
        @Override
        public Payment2 createFromParcel(Parcel in) {
            return new Payment2(in);
        }

        @Override
        public Payment2[] newArray(int size) {
            return new Payment2[size];
        }
    };

    public int getStatus() {
        return status;
    }

    /**
     * Nothing in this class assigns id, so this returns 0 for a payment created with either
     * constructor.
     */
    public int getId() {
        return id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getDescription() {
        return description;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    public String getCurrency() {
        return currency;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getDate() {
        return date;
    }

    public void setRecipientAccount(String recipientAccount) {
        this.recipientAccount = recipientAccount;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getRecipientAccount() {
        return recipientAccount;
    }

    public void setBankAddress(String bankAddress) {
        this.bankAddress = bankAddress;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getBankAddress() {
        return bankAddress;
    }

    public void setSwift(String swift) {
        this.swift = swift;
    }

    public String getBranch() {
        return branch;
    }

    public void setPayerAccount(String payerAccount) {
        this.payerAccount = payerAccount;
    }

    public String getSwift() {
        return swift;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public String getPayerAccount() {
        return payerAccount;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public String getIban() {
        return iban;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getPayer() {
        return payer;
    }

    public void setPayeeAccount(String payeeAccount) {
        this.payeeAccount = payeeAccount;
    }

    public String getPayee() {
        return payee;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPayeeAccount() {
        return payeeAccount;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getNote() {
        return note;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMemo() {
        return memo;
    }

    public void setPaymentTitle(String paymentTitle) {
        this.paymentTitle = paymentTitle;
    }

    public String getCategory() {
        return category;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public boolean getPending() {
        return pending;
    }

    public boolean getCleared() {
        return cleared;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // status leads the Parcel, matching the first read in the Parcel constructor.
        dest.writeInt(status);
        dest.writeString(reference);
        dest.writeString(description);
        dest.writeString(currency);
        dest.writeString(amount);
        dest.writeString(date);
        dest.writeString(recipient);
        dest.writeString(recipientAccount);
        dest.writeString(bankName);
        dest.writeString(bankAddress);
        dest.writeString(branch);
        dest.writeString(swift);
        dest.writeString(iban);
        dest.writeString(payer);
        dest.writeString(payee);
        dest.writeString(payeeAccount);
        dest.writeString(note);
        dest.writeString(memo);
        dest.writeString(category);
        dest.writeString(channel);
        dest.writeString(payerAccount);
        dest.writeString(label);
        dest.writeString(paymentTitle);
        // Each flag becomes one byte, 1 for true and 0 for false, and the reader treats any
        // non-zero byte as true. The four bytes must stay in the order urgent, confirmed, pending,
        // cleared on both sides.
        dest.writeByte((byte) (urgent ? 1 : 0));
        dest.writeByte((byte) (confirmed ? 1 : 0));
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeByte((byte) (cleared ? 1 : 0));
    }
}
