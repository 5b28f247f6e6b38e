/*
 * Holds one transfer's details, mostly as strings (amounts, dates, accounts, recipient name and
 * address lines, title lines, and source and type codes), and lets Android pass it between
 * components as a Parcelable. writeToParcel and the private Parcel constructor cover every field
 * declared here in one fixed order. Several getter groups give other screens' names to the same
 * fields. The description and recipient lines read city, region, postCode and postName, and the
 * sender, recipient and title-part getters read accountId, recipientAccount and the four title
 * lines.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Transfer extends BaseModel implements Parcelable {

    //Private members
    private int code;
    /**
     * title through city have no initializer and stay null until set. writeString and readString
     * carry a null through a Parcel as null.
     */
    private String title;
    private String subtitle;
    private String detail;
    private String date;
    private String time;
    private String amount;
    private String currency;
    private String accountNumber;
    private String reference;
    private String beneficiary;
    private String bankName;
    private String address;
    private String postalCode;
    private String city;
    /**
     * From country on, strings start empty, so their getters return "" rather than null on a new
     * Transfer.
     */
    private String country = "";
    private String phone = "";
    /**
     * timestamp is the only long and code the only int; both need their own typed write and read.
     */
    private long timestamp = 0;
    private String status = "";
    private String channel = "";
    private String extra = "";
    private String comment = "";
    private boolean confirmed = false;

    /**
     * The second block starts empty and is filled by the pending-transfer setters. accountId,
     * accountInfo and senderAccountId have no setters here, so outside the Parcel constructor they
     * keep "".
     */
    private String accountId = "";
    private String accountInfo = "";
    private String definedId = "";
    private String executionType = "";
    private String id = "";
    private String label = "";
    private String number = "";
    /**
     * periodRequired changes only in the Parcel constructor within this class, so a new Transfer
     * reports false.
     */
    private boolean periodRequired;
    private String postCode = "";
    private String postName = "";
    private String recipientAccount = "";
    private String recipientAddress1 = "";
    private String recipientAddress2 = "";
    private String recipientBank = "";
    private String recipientName1 = "";
    private String recipientName2 = "";
    private String region = "";
    private String senderAccountId = "";
    private String sourceId = "";
    private String sourceSubtype = "";
    private String sourceType = "";
    private String titleLine1 = "";
    private String titleLine2 = "";
    private String titleLine3 = "";
    private String titleLine4 = "";
    private String transferId = "";
    private String transferType = "";
    private String type = "";

    //Constructors
    public Transfer() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: an int, strings, a long,
     * more strings and two bytes for the booleans. One read of the wrong type or position
     * misaligns every value after it.
     */
    private Transfer(Parcel p) {
        this.code = p.readInt();
        this.title = p.readString();
        this.subtitle = p.readString();
        this.detail = p.readString();
        this.date = p.readString();
        this.time = p.readString();
        this.amount = p.readString();
        this.currency = p.readString();
        this.accountNumber = p.readString();
        this.reference = p.readString();
        this.beneficiary = p.readString();
        this.bankName = p.readString();
        this.address = p.readString();
        this.postalCode = p.readString();
        this.city = p.readString();
        this.country = p.readString();
        this.phone = p.readString();
        // timestamp is read as a long between phone and status. Reading it as an int would consume
        // too few bytes and shift the rest.
        this.timestamp = p.readLong();
        this.status = p.readString();
        this.channel = p.readString();
        this.extra = p.readString();
        this.comment = p.readString();
        // confirmed is one byte; any non-zero value reads back as true.
        this.confirmed = p.readByte() != 0;
        accountId = p.readString();
        accountInfo = p.readString();
        definedId = p.readString();
        executionType = p.readString();
        id = p.readString();
        label = p.readString();
        number = p.readString();
        // periodRequired is the second and last boolean byte, between number and postCode.
        periodRequired = p.readByte() != 0;
        postCode = p.readString();
        postName = p.readString();
        recipientAccount = p.readString();
        recipientAddress1 = p.readString();
        recipientAddress2 = p.readString();
        recipientBank = p.readString();
        recipientName1 = p.readString();
        recipientName2 = p.readString();
        region = p.readString();
        senderAccountId = p.readString();
        sourceId = p.readString();
        sourceSubtype = p.readString();
        sourceType = p.readString();
        titleLine1 = p.readString();
        titleLine2 = p.readString();
        titleLine3 = p.readString();
        titleLine4 = p.readString();
        transferId = p.readString();
        transferType = p.readString();
        // type is the last value read, matching the last write.
        type = p.readString();
    }

    //Public methods
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getTitle() {
        return title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAmount() {
        return amount;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getCurrency() {
        return currency;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getReference() {
        return reference;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBeneficiary() {
        return beneficiary;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBankName() {
        return bankName;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAddress() {
        return address;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setBeneficiary(String beneficiary) {
        this.beneficiary = beneficiary;
    }

    public String getCity() {
        return city;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCountry() {
        return country;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStatus() {
        return status;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getChannel() {
        return channel;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getComment() {
        return comment;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    // The fields of a pending transfer that the bank's list fills in (XmlResponseParser).

    public void setId(String id) {
        this.id = id;
    }

    public void setRecipientAccount(String recipientAccount) {
        this.recipientAccount = recipientAccount;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setPostName(String postName) {
        this.postName = postName;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceSubtype(String sourceSubtype) {
        this.sourceSubtype = sourceSubtype;
    }

    public void setTitleLine1(String titleLine1) {
        this.titleLine1 = titleLine1;
    }

    public void setTitleLine2(String titleLine2) {
        this.titleLine2 = titleLine2;
    }

    public void setTitleLine3(String titleLine3) {
        this.titleLine3 = titleLine3;
    }

    public void setTitleLine4(String titleLine4) {
        this.titleLine4 = titleLine4;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /** The recipient's name and address lines, as the pending list searches them. */
    public String getDescriptionLine1() {
        // The four description lines are stored in city, region, postCode and postName, so
        // setCity, setRegion, setPostCode and setPostName fill them.
        return city;
    }

    public String getDescriptionLine2() {
        return region;
    }

    public String getDescriptionLine3() {
        return postCode;
    }

    public String getDescriptionLine4() {
        return postName;
    }

    // The own-account form's names for a pending transfer: the accounts and the title lines.

    public String getSenderNumber() {
        // Returns accountId, not senderAccountId or accountNumber.
        return accountId;
    }

    public String getRecipientNumber() {
        // Same field as getRecipientAccount, which setRecipientAccount fills.
        return recipientAccount;
    }

    public String getTitlePart1() {
        // The title parts read the same fields as getTitleLine1 to getTitleLine4.
        return titleLine1;
    }

    public String getTitlePart2() {
        return titleLine2;
    }

    public String getTitlePart3() {
        return titleLine3;
    }

    public String getTitlePart4() {
        return titleLine4;
    }

    // The split-payment form's names for the recipient's name and address lines.

    public String getRecipientLine1() {
        // The recipient lines resolve through the description lines to city, region, postCode and
        // postName, not to recipientName1/2 or recipientAddress1/2.
        return getDescriptionLine1();
    }

    public String getRecipientLine2() {
        return getDescriptionLine2();
    }

    public String getRecipientLine3() {
        return getDescriptionLine3();
    }

    public String getRecipientLine4() {
        return getDescriptionLine4();
    }

    /**
     * Returns 0: the flattened form has no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not consulted. The field order here is the format the private constructor expects.
     */
    public void writeToParcel(Parcel Dest, int flags) {
        Dest.writeInt(this.code);
        Dest.writeString(this.title);
        Dest.writeString(this.subtitle);
        Dest.writeString(this.detail);
        Dest.writeString(this.date);
        Dest.writeString(this.time);
        Dest.writeString(this.amount);
        Dest.writeString(this.currency);
        Dest.writeString(this.accountNumber);
        Dest.writeString(this.reference);
        Dest.writeString(this.beneficiary);
        Dest.writeString(this.bankName);
        Dest.writeString(this.address);
        Dest.writeString(this.postalCode);
        Dest.writeString(this.city);
        Dest.writeString(this.country);
        Dest.writeString(this.phone);
        // writeLong, to match readLong in the constructor.
        Dest.writeLong(this.timestamp);
        Dest.writeString(this.status);
        Dest.writeString(this.channel);
        Dest.writeString(this.extra);
        Dest.writeString(this.comment);
        // Booleans go out as 1 or 0.
        Dest.writeByte((byte) (this.confirmed ? 1 : 0));
        Dest.writeString(accountId);
        Dest.writeString(accountInfo);
        Dest.writeString(definedId);
        Dest.writeString(executionType);
        Dest.writeString(id);
        Dest.writeString(label);
        Dest.writeString(number);
        // periodRequired follows number, as the constructor reads it.
        Dest.writeByte((byte) (periodRequired ? 1 : 0));
        Dest.writeString(postCode);
        Dest.writeString(postName);
        Dest.writeString(recipientAccount);
        Dest.writeString(recipientAddress1);
        Dest.writeString(recipientAddress2);
        Dest.writeString(recipientBank);
        Dest.writeString(recipientName1);
        Dest.writeString(recipientName2);
        Dest.writeString(region);
        Dest.writeString(senderAccountId);
        Dest.writeString(sourceId);
        Dest.writeString(sourceSubtype);
        Dest.writeString(sourceType);
        Dest.writeString(titleLine1);
        Dest.writeString(titleLine2);
        Dest.writeString(titleLine3);
        Dest.writeString(titleLine4);
        Dest.writeString(transferId);
        Dest.writeString(transferType);
        // type is written last; a new field goes after it and after the matching read.
        Dest.writeString(type);
    }

    /**
     * Android looks this public static field up by the name CREATOR when unparcelling a Transfer.
     */
    public static final Creator<Transfer> CREATOR = new Creator<Transfer>() {

        @Override
        public Transfer createFromParcel(Parcel in) {
            // Delegates to the private constructor, the only reader of the layout.
            return new Transfer(in);
        }

        @Override
        public Transfer[] newArray(int size) {
            // Allocates only; the slots stay null.
            return new Transfer[size];
        }

    };

    public String getAccountId() {
        // No setter here, so this is "" unless the Transfer came from a Parcel.
        return accountId;
    }

    public String getAccountInfo() {
        return accountInfo;
    }

    public String getDate() {
        return date;
    }

    public String getDefinedId() {
        return definedId;
    }

    public void setDefinedId(String definedId) {
        this.definedId = definedId;
    }

    public String getExecutionType() {
        return executionType;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getNumber() {
        return number;
    }

    public boolean isPeriodRequired() {
        return periodRequired;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getPostName() {
        return postName;
    }

    public String getRecipientAccount() {
        return recipientAccount;
    }

    public String getRecipientAddress1() {
        return recipientAddress1;
    }

    public void setRecipientAddress1(String recipientAddress1) {
        this.recipientAddress1 = recipientAddress1;
    }

    public String getRecipientAddress2() {
        return recipientAddress2;
    }

    public void setRecipientAddress2(String recipientAddress2) {
        this.recipientAddress2 = recipientAddress2;
    }

    public String getRecipientBank() {
        return recipientBank;
    }

    public void setRecipientBank(String recipientBank) {
        this.recipientBank = recipientBank;
    }

    public String getRecipientName1() {
        return recipientName1;
    }

    public void setRecipientName1(String recipientName1) {
        this.recipientName1 = recipientName1;
    }

    public String getRecipientName2() {
        return recipientName2;
    }

    public void setRecipientName2(String recipientName2) {
        this.recipientName2 = recipientName2;
    }

    public String getRegion() {
        return region;
    }

    public String getSenderAccountId() {
        return senderAccountId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceSubtype() {
        return sourceSubtype;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getTitleLine1() {
        return titleLine1;
    }

    public String getTitleLine2() {
        return titleLine2;
    }

    public String getTitleLine3() {
        return titleLine3;
    }

    public String getTitleLine4() {
        return titleLine4;
    }

    public String getTransferId() {
        // transferId is set through setTransferId and is carried through the Parcel.
        return transferId;
    }

    public void setTransferId(String transferId) {
        this.transferId = transferId;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public String getType() {
        // type has no setter here and is filled only from a Parcel.
        return type;
    }
}
