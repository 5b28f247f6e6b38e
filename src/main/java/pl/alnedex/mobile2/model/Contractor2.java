package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved contractor (payee) of the customer, parcelled as part of a Customer's list and used to
 * fill transfer forms. name1 to name4 are the four lines the bank keeps for it (two name lines,
 * two address lines); titleLine1 to titleLine4 hold the default transfer title.
 */
public class Contractor2 extends BaseModel implements Parcelable {

    public static final Parcelable.Creator<Contractor2> CREATOR = new Parcelable.Creator<Contractor2>() {

        @Override
        public Contractor2 createFromParcel(Parcel source) {
            return new Contractor2(source);
        }

        @Override
        public Contractor2[] newArray(int size) {
            return new Contractor2[size];
        }
    };

    private int id;
    private String code = "";
    private String name = "";
    private String accountNumber = "";
    private String name1 = "";
    private String name2 = "";
    private String name3 = "";
    private String name4 = "";
    private String titleLine1 = "";
    private String titleLine2 = "";
    private String titleLine3 = "";
    private String titleLine4 = "";
    private String amount = "";
    private String description = "";
    private String phone = "";
    private String firstName = "";
    private String lastName = "";
    private String shortName = "";
    private String street = "";
    private String houseNumber = "";
    private String postalCode = "";
    private String city = "";
    private String country = "";
    private int groupId;
    private String groupName = "";
    private String groupType = "";

    public Contractor2() {}

    /** Reads the fields in the order writeToParcel writes them. */
    protected Contractor2(Parcel source) {
        id = source.readInt();
        code = source.readString();
        name = source.readString();
        accountNumber = source.readString();
        name1 = source.readString();
        name2 = source.readString();
        name3 = source.readString();
        name4 = source.readString();
        titleLine1 = source.readString();
        titleLine2 = source.readString();
        titleLine3 = source.readString();
        titleLine4 = source.readString();
        amount = source.readString();
        description = source.readString();
        phone = source.readString();
        firstName = source.readString();
        lastName = source.readString();
        shortName = source.readString();
        street = source.readString();
        houseNumber = source.readString();
        postalCode = source.readString();
        city = source.readString();
        country = source.readString();
        groupId = source.readInt();
        groupName = source.readString();
        groupType = source.readString();
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getName1() {
        return name1;
    }

    public void setName1(String name1) {
        this.name1 = name1;
    }

    public String getName2() {
        return name2;
    }

    public void setName2(String name2) {
        this.name2 = name2;
    }

    public String getName3() {
        return name3;
    }

    public void setName3(String name3) {
        this.name3 = name3;
    }

    public String getName4() {
        return name4;
    }

    public void setName4(String name4) {
        this.name4 = name4;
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

    public String getPhone() {
        return phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getStreet() {
        return street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    // The fields of a payee that the bank's list fills in (XmlResponseParser).

    public void setId(int id) {
        this.id = id;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setTitleLine1(String titleLine1) {
        this.titleLine1 = titleLine1;
    }

    public void setTitleLine2(String titleLine2) {
        this.titleLine2 = titleLine2;
    }

    // The split-payment form's names for a payee's name, address and title lines.

    public String getNameLine1() {
        return firstName;
    }

    public String getNameLine2() {
        return lastName;
    }

    public String getAddressLine1() {
        return street;
    }

    public String getAddressLine2() {
        return houseNumber;
    }

    public String getTitlePart1() {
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(accountNumber);
        dest.writeString(name1);
        dest.writeString(name2);
        dest.writeString(name3);
        dest.writeString(name4);
        dest.writeString(titleLine1);
        dest.writeString(titleLine2);
        dest.writeString(titleLine3);
        dest.writeString(titleLine4);
        dest.writeString(amount);
        dest.writeString(description);
        dest.writeString(phone);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(shortName);
        dest.writeString(street);
        dest.writeString(houseNumber);
        dest.writeString(postalCode);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeInt(groupId);
        dest.writeString(groupName);
        dest.writeString(groupType);
    }
}
