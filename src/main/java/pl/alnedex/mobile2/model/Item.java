/*
 * Carries one list entry or defined transfer as many string fields, plus a position, a count and
 * two flags, and moves it between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel walk the same fields in the same order, so a field added to one must go in the
 * other at the same place. Several getters and setters under other names read or write an existing
 * field rather than one of their own. A value written through one name therefore shows up under
 * every name that shares the field.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Item extends BaseModel implements Parcelable {

    /**
     * Android rebuilds Items and Item arrays through this. createFromParcel and newArray only
     * forward to fromParcel and arrayOf, which call the private Parcel constructor or allocate an
     * array of nulls.
     */
    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        public Item fromParcel(Parcel source) {
            return new Item(source);
        }

        public Item[] arrayOf(int size) {
            return new Item[size];
        }

        @Override
        public Item createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public Item[] newArray(int size) {
            return arrayOf(size);
        }
    };

    /**
     * These fields start as null, 0 or false until set. A null string goes through the Parcel and
     * comes back as null.
     */
    private int position;
    private String title;
    private String subtitle;
    private String summary;
    private String detail;
    private String note;
    private String label;
    private String url;
    private String imageUrl;
    private String category;
    private String code;
    private String date;
    private String price;
    private String phone;
    private String email;
    /**
     * Set through setCount and carried through the Parcel. This class has no getter for it.
     */
    private int count3;
    private String type;
    private String status;
    private String extra;
    private boolean enabled = false;

    /**
     * Sort key of ByValueComparator. It is not written to the Parcel.
     */
    private String value;

    /**
     * From here on every string starts empty rather than null. The Parcel constructor still
     * replaces each one with whatever was written, null included.
     */
    private String accountInfo = "";
    private String accountNumber = "";
    private String authorization = "";
    private String bankName = "";
    private String direction = "";
    private String executionType = "";
    private String firstName = "";
    private String houseNumber = "";
    private String id = "";
    private String lastName = "";
    private String maximumAmount = "";
    private String name = "";
    /**
     * Starts false. No setter exists in this class, so only the Parcel constructor changes it,
     * reading any non-zero byte as true.
     */
    private boolean periodRequired;
    private String recipientAccount = "";
    private String recipientAddress1 = "";
    private String recipientAddress2 = "";
    private String recipientBank = "";
    private String recipientName1 = "";
    private String recipientName2 = "";
    private String senderAccount = "";
    private String senderAccountId = "";
    private String sourceSubtype = "";
    private String sourceType = "";
    private String street = "";
    private String subject = "";
    private String titleLine1 = "";
    private String titleLine2 = "";
    private String titleLine3 = "";
    private String titleLine4 = "";
    private String transferTitle = "";
    private String transferType = "";
    private String vendorName = "";
    private String vendorVatNumber = "";
    private String description = "";
    private String sourceId = "";
    private String sourceName = "";
    private String sourceNumber = "";
    private String sourceBank = "";
    private String productId = "";
    private String recipientName = "";
    private String recipientAddress = "";

    public Item() {
    }

    /**
     * Private, so only CREATOR builds an Item from a Parcel. It must read in exactly the order
     * writeToParcel writes. Swapping title and subtitle here, for example, would swap them on
     * every Item passed between screens, and one read too many or too few shifts every later
     * field.
     */
    private Item(Parcel source) {
        position = source.readInt();
        title = source.readString();
        subtitle = source.readString();
        summary = source.readString();
        detail = source.readString();
        note = source.readString();
        label = source.readString();
        url = source.readString();
        imageUrl = source.readString();
        category = source.readString();
        code = source.readString();
        date = source.readString();
        price = source.readString();
        phone = source.readString();
        email = source.readString();
        count3 = source.readInt();
        type = source.readString();
        status = source.readString();
        extra = source.readString();
        // writeToParcel writes 1 or 0. Any non-zero byte reads as true.
        enabled = source.readByte() != 0;
        accountInfo = source.readString();
        accountNumber = source.readString();
        authorization = source.readString();
        bankName = source.readString();
        direction = source.readString();
        executionType = source.readString();
        firstName = source.readString();
        houseNumber = source.readString();
        id = source.readString();
        lastName = source.readString();
        maximumAmount = source.readString();
        name = source.readString();
        periodRequired = source.readByte() != 0;
        recipientAccount = source.readString();
        recipientAddress1 = source.readString();
        recipientAddress2 = source.readString();
        recipientBank = source.readString();
        recipientName1 = source.readString();
        recipientName2 = source.readString();
        senderAccount = source.readString();
        senderAccountId = source.readString();
        sourceSubtype = source.readString();
        sourceType = source.readString();
        street = source.readString();
        subject = source.readString();
        titleLine1 = source.readString();
        titleLine2 = source.readString();
        titleLine3 = source.readString();
        titleLine4 = source.readString();
        transferTitle = source.readString();
        transferType = source.readString();
        vendorName = source.readString();
        vendorVatNumber = source.readString();
        description = source.readString();
        sourceId = source.readString();
        sourceName = source.readString();
        sourceNumber = source.readString();
        sourceBank = source.readString();
        productId = source.readString();
        recipientName = source.readString();
        recipientAddress = source.readString();
    }

    public int getPosition() {
        return position;
    }

    /**
     * The sort key is null on a new Item and after a Parcel round trip, because the Parcel does
     * not carry it.
     */
    public String getValue() {
        return value;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores into count3. The name differs, but no other count field exists here.
     */
    public void setCount(int count3) {
        this.count3 = count3;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getLabel() {
        return label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getUrl() {
        return url;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getCategory() {
        return category;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPhone() {
        return phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEmail() {
        return email;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getExtra() {
        return extra;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    // The fields of a defined transfer that the bank's list fills in (XmlResponseParser).

    public void setId(String id) {
        this.id = id;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    /**
     * sourceType and sourceSubtype also back getTitlePart3 and getTitlePart4, so the bank list's
     * values show up as those title parts.
     */
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceSubtype(String sourceSubtype) {
        this.sourceSubtype = sourceSubtype;
    }

    // The own-account form's names for a defined transfer: its type (channel), the sender's and
    // recipient's accounts and the title lines.

    public String getChannel() {
        // Reads extra, so setExtra is the only way the channel gets a value.
        return getExtra();
    }

    /**
     * Reads senderAccount directly, the same value getSenderAccount returns and setSenderAccount
     * writes.
     */
    public String getSenderNumber() {
        return senderAccount;
    }

    /**
     * Reads code, which setCode writes.
     */
    public String getRecipientNumber() {
        return getCode();
    }

    /**
     * Writes recipientAccount, which getRecipientAccount reads back.
     */
    public void setRecipientDisplayNumber(String recipientDisplayNumber) {
        setRecipientAccount(recipientDisplayNumber);
    }

    /**
     * Writes recipientName1. The next setter writes recipientName2, and getRecipientName1 and
     * getRecipientName2 read them back.
     */
    public void setRecipientHolderName1(String recipientHolderName1) {
        setRecipientName1(recipientHolderName1);
    }

    public void setRecipientHolderName2(String recipientHolderName2) {
        setRecipientName2(recipientHolderName2);
    }

    /**
     * Writes recipientAddress1, the field also behind setRecipientName3 and getRecipientName3.
     */
    public void setRecipientHolderAddress1(String recipientHolderAddress1) {
        setRecipientAddress1(recipientHolderAddress1);
    }

    /**
     * Writes recipientAddress2, the field also behind setRecipientName4 and getRecipientName4.
     */
    public void setRecipientHolderAddress2(String recipientHolderAddress2) {
        setRecipientAddress2(recipientHolderAddress2);
    }

    /**
     * The four title parts read title, sourceId, sourceType and sourceSubtype, in that order. Any
     * setter of those fields changes the matching part.
     */
    public String getTitlePart1() {
        return getTitle();
    }

    public String getTitlePart2() {
        return getSourceId();
    }

    public String getTitlePart3() {
        return getSourceType();
    }

    public String getTitlePart4() {
        return getSourceSubtype();
    }

    // The split-payment form's names for the recipient's name and address lines.

    public String getRecipientLine1() {
        // The four recipient lines are firstName, lastName, street and houseNumber, the fields the
        // bank list's setFirstName, setLastName, setStreet and setHouseNumber fill. A value stored
        // by the list appears as the matching line, and editing a line replaces it.
        return getFirstName();
    }

    public String getRecipientLine2() {
        return getLastName();
    }

    public String getRecipientLine3() {
        return getStreet();
    }

    public String getRecipientLine4() {
        return getHouseNumber();
    }

    public void setRecipientLine1(String line) {
        setFirstName(line);
    }

    public void setRecipientLine2(String line) {
        setLastName(line);
    }

    public void setRecipientLine3(String line) {
        setStreet(line);
    }

    public void setRecipientLine4(String line) {
        setHouseNumber(line);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in the order the Parcel constructor reads. The two booleans go out as byte 1 or 0,
     * value is left out and flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(summary);
        dest.writeString(detail);
        dest.writeString(note);
        dest.writeString(label);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeString(category);
        dest.writeString(code);
        dest.writeString(date);
        dest.writeString(price);
        dest.writeString(phone);
        dest.writeString(email);
        dest.writeInt(count3);
        dest.writeString(type);
        dest.writeString(status);
        dest.writeString(extra);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(accountInfo);
        dest.writeString(accountNumber);
        dest.writeString(authorization);
        dest.writeString(bankName);
        dest.writeString(direction);
        dest.writeString(executionType);
        dest.writeString(firstName);
        dest.writeString(houseNumber);
        dest.writeString(id);
        dest.writeString(lastName);
        dest.writeString(maximumAmount);
        dest.writeString(name);
        // periodRequired is written right after name and before recipientAccount. The reader
        // expects its byte at exactly this point.
        dest.writeByte((byte) (periodRequired ? 1 : 0));
        dest.writeString(recipientAccount);
        dest.writeString(recipientAddress1);
        dest.writeString(recipientAddress2);
        dest.writeString(recipientBank);
        dest.writeString(recipientName1);
        dest.writeString(recipientName2);
        dest.writeString(senderAccount);
        dest.writeString(senderAccountId);
        dest.writeString(sourceSubtype);
        dest.writeString(sourceType);
        dest.writeString(street);
        dest.writeString(subject);
        dest.writeString(titleLine1);
        dest.writeString(titleLine2);
        dest.writeString(titleLine3);
        dest.writeString(titleLine4);
        dest.writeString(transferTitle);
        dest.writeString(transferType);
        dest.writeString(vendorName);
        dest.writeString(vendorVatNumber);
        dest.writeString(description);
        dest.writeString(sourceId);
        dest.writeString(sourceName);
        dest.writeString(sourceNumber);
        dest.writeString(sourceBank);
        dest.writeString(productId);
        dest.writeString(recipientName);
        dest.writeString(recipientAddress);
    }

    /**
     * accountInfo has a getter but no setter in this class. It changes only when read back from a
     * Parcel.
     */
    public String getAccountInfo() {
        return accountInfo;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getBankName() {
        return bankName;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getExecutionType() {
        return executionType;
    }

    public void setExecutionType(String executionType) {
        this.executionType = executionType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getId() {
        return id;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMaximumAmount() {
        return maximumAmount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPeriodRequired() {
        return periodRequired;
    }

    public String getRecipientAccount() {
        return recipientAccount;
    }

    public void setRecipientAccount(String recipientAccount) {
        this.recipientAccount = recipientAccount;
    }

    public String getRecipientAddress1() {
        return recipientAddress1;
    }

    /**
     * recipientAddress1 is also written by setRecipientHolderAddress1 and setRecipientName3. The
     * last of these calls decides what getRecipientAddress1 and getRecipientName3 both return.
     */
    public void setRecipientAddress1(String recipientAddress1) {
        this.recipientAddress1 = recipientAddress1;
    }

    public String getRecipientAddress2() {
        return recipientAddress2;
    }

    /**
     * Shared the same way with setRecipientHolderAddress2 and setRecipientName4.
     */
    public void setRecipientAddress2(String recipientAddress2) {
        this.recipientAddress2 = recipientAddress2;
    }

    public String getRecipientBank() {
        return recipientBank;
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

    /** The recipient's third and fourth name lines of the defined-transfer screens (its address lines). */
    public String getRecipientName3() {
        return getRecipientAddress1();
    }

    public void setRecipientName3(String recipientName3) {
        setRecipientAddress1(recipientName3);
    }

    public String getRecipientName4() {
        return getRecipientAddress2();
    }

    public void setRecipientName4(String recipientName4) {
        setRecipientAddress2(recipientName4);
    }

    public void setRecipientName2(String recipientName2) {
        this.recipientName2 = recipientName2;
    }

    public String getSenderAccount() {
        return senderAccount;
    }

    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount;
    }

    public String getSenderAccountId() {
        return senderAccountId;
    }

    public String getSourceSubtype() {
        return sourceSubtype;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getStreet() {
        return street;
    }

    public String getSubject() {
        return subject;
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

    public String getTransferTitle() {
        return transferTitle;
    }

    public String getTransferType() {
        return transferType;
    }

    public void setTransferType(String transferType) {
        this.transferType = transferType;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getVendorVatNumber() {
        return vendorVatNumber;
    }

    public String getDescription() {
        return description;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    /** A defined transfer's sender (source account) name, as the defined-transfer screens name it. */
    public String getSenderName() {
        return getSourceName();
    }

    /**
     * Writes sourceName, so setSenderName and setSourceName replace each other's value.
     */
    public void setSenderName(String senderName) {
        setSourceName(senderName);
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    /**
     * sourceBank has no getter here. It only travels through the Parcel.
     */
    public void setSourceBank(String sourceBank) {
        this.sourceBank = sourceBank;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * recipientName is a field of its own, separate from recipientName1 and recipientName2.
     */
    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    /**
     * recipientAddress is likewise separate from recipientAddress1 and recipientAddress2.
     */
    public String getRecipientAddress() {
        return recipientAddress;
    }

    public void setRecipientAddress(String recipientAddress) {
        this.recipientAddress = recipientAddress;
    }
}
