/*
 * Holds the state of one customer profile (identifying strings, status and capability flags, BLIK
 * settings, guardian contact fields, and lists of products, timeline entries, tasks, contractors,
 * payments and items) so the whole profile can be handed between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor walk the parcelled fields in one
 * shared order, which is the format's only structure. Many getters are second names for a single
 * field, so setting that field changes every name that reads it. level, visible and the transient
 * fields live in memory only and reset to their defaults when a Customer is rebuilt from a Parcel.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pl.alnedex.mobile2.utils.OperationUtils;

public class Customer implements Parcelable {

    //Private members
    private String token = "";
    /**
     * number and alias start as empty strings, as token does. A fresh Customer can therefore be
     * read without null checks until a setter or a Parcel stores null.
     */
    private String number = "";
    private String alias = "";
    /**
     * enabled has no initializer and starts false. It backs isEnabled and isMobileAuthorized, and
     * both setEnabled and setMobileAuthEnabled write it, so each pair is interchangeable.
     */
    private boolean enabled;
    private boolean blocked = false;
    private boolean pending = false;
    /**
     * The five status fields are strings that default to the text "false", not booleans. The
     * Parcel carries whatever string was stored, null included.
     */
    private String statusA = "false";
    private String statusB = "false";
    private String statusC = "false";
    private String statusD = "false";
    private String statusE = "false";
    private boolean locked = false;
    private boolean verified = false;

    /**
     * The four product lists start empty and are replaced whole by their setters, which keep the
     * caller's list object itself. A caller that later edits its list edits this Customer too, and
     * passing null makes the matching getter return null.
     */
    private ArrayList<MedicalRecord> accounts = new ArrayList<>();
    private ArrayList<TimelineEntry> cards = new ArrayList<>();
    private ArrayList<Task> addresses = new ArrayList<>();
    private ArrayList<Contractor2> documents = new ArrayList<>();

    private String note = "";
    /**
     * Neither writeToParcel nor the Parcel constructor touches level or visible, so a Customer
     * rebuilt from a Parcel reports level 0 and visible false whatever was set before.
     */
    private int level = 0;
    private boolean visible = false;
    private String memo = "";
    private String remark = "";
    private boolean flagW = false;
    private boolean flagX = false;
    private boolean flagY = false;
    private boolean flagZ = false;
    private boolean flagA = false;
    private boolean flagB = false;
    private boolean flagC = false;
    private String addressLine1 = "";
    private String addressLine2 = "";
    private String city = "";
    private String region = "";
    private boolean flagH = false;
    private String phone = "";
    private String mobile = "";
    private String fax = "";
    private boolean flagL = false;
    private boolean flagM = false;
    private boolean flagN = false;

    /**
     * selected has no initializer and starts false. Unlike level and visible it is parcelled,
     * written right after flagN.
     */
    private boolean selected;
    private String state = "";
    private String defaultState = "";
    private String description = "";
    /** "true" when the profile has unread messages */
    private String unreadFlag = "";
    /**
     * definedTransfers is only written to and read from the Parcel. getDefinedTransfers and
     * setDefinedTransfers both go to the transient items list instead.
     */
    private ArrayList<Payment2> payments = new ArrayList<>();
    private ArrayList<Item> definedTransfers = new ArrayList<>();
    /**
     * The capability booleans from company to contactMarkingEnabled start false and are parcelled
     * as one byte each, in this declaration order.
     */
    private boolean company;
    private boolean signatureWorkflow;
    private boolean secondaryProfile;
    private boolean restricted;
    private boolean limited;
    private boolean readOnly;
    private boolean noAccess;
    private boolean junior;
    private boolean exchangeEnabled;
    private boolean signingAvailable;
    private boolean limitsInfoHidden;
    private boolean contactMarkingEnabled;
    /**
     * The BLIK strings default to empty. getBlikAccount, getBlikAlias, getP2pAccount and
     * getBlikAccountNumber all end at blikAccount, and getBlikFlag and getP2pFlag both return
     * blikFlag.
     */
    private String selectedAccountId = "";
    private String blikAccount = "";
    private String blikDefaultAccount = "";
    private String blikFlag = "";
    private String blikStatus = "";
    /**
     * The four BLIK booleans start false and are parcelled after blikStatus, in this order.
     */
    private boolean blikAvailable;
    private boolean blikServices;
    private boolean blikGenerationEnabled;
    private boolean blikTransferEnabled;
    private String smartCardFlag = "";
    private boolean secondaryDefault;
    /**
     * The guardian strings have getters only here and are the last three values in the Parcel.
     */
    private String guardianName = "";
    private String guardianEmail = "";
    private String guardianPhone = "";

    //Constructors
    /** see isP2pActive */
    private transient boolean p2pActive;
    /** Set by a transfer's result screen: the main screens show the tab and reload the accounts. */
    private transient int selectedTab;
    /**
     * refreshRequired, selectedTab and p2pActive are never written to the Parcel. On a Customer
     * rebuilt from one they hold false, 0 and false.
     */
    private transient boolean refreshRequired;
    /** The customer's defined transfers, as the bank's list (pobierzZdefiniowane) gives them. */
    private transient ArrayList<Item> items = new ArrayList<>();

    /**
     * Leaves every field at its declared default: empty strings, false, 0 and new empty lists.
     */
    public Customer() {

    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }

    /** The customer's products (accounts, deposits, credits), as the split-payment form names them. */
    public ArrayList<MedicalRecord> getProducts() {
        // Returns the same list object as getAccounts, so an edit through either name is seen by
        // both.
        return getAccounts();
    }

    public boolean isCorporate() {
        // Reads the company flag, so setCompany changes what both isCompany and isCorporate
        // report.
        return isCompany();
    }

    public ArrayList<Item> getItems() {
        // items is not parcelled. After the Parcel constructor runs, its field initializer has
        // given it a new empty list.
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel holds no field
     * names, so adding, dropping or reordering a value on one side alone shifts every later read.
     * Field initializers run before this body, so fields not read here keep their defaults.
     */
    private Customer(Parcel p) {
        this.token = p.readString();
        this.number = p.readString();
        this.alias = p.readString();
        // Each boolean travels as one byte: writeToParcel writes 1 or 0, and any non-zero byte
        // reads back as true.
        this.enabled = p.readByte() != 0;
        this.blocked = p.readByte() != 0;
        this.pending = p.readByte() != 0;
        this.locked = p.readByte() != 0;
        this.verified = p.readByte() != 0;
        this.statusA = p.readString();
        this.statusB = p.readString();
        this.statusC = p.readString();
        this.statusD = p.readString();
        this.statusE = p.readString();
        // createTypedArrayList builds each element through that type's CREATOR. It returns null
        // for a list written as null, so these fields can be null after a round trip even though
        // they start as empty lists.
        this.accounts = p.createTypedArrayList(MedicalRecord.CREATOR);
        this.cards = p.createTypedArrayList(TimelineEntry.CREATOR);
        this.addresses = p.createTypedArrayList(Task.CREATOR);
        this.documents = p.createTypedArrayList(Contractor2.CREATOR);
        // note, memo and remark are read back to back, although level and visible sit between them
        // in the declarations. The read order follows writeToParcel, not the field list.
        this.note = p.readString();
        this.memo = p.readString();
        this.remark = p.readString();
        this.flagW = p.readByte() != 0;
        this.flagX = p.readByte() != 0;
        this.flagY = p.readByte() != 0;
        this.flagZ = p.readByte() != 0;
        this.flagA = p.readByte() != 0;
        this.flagB = p.readByte() != 0;
        this.flagC = p.readByte() != 0;
        this.addressLine1 = p.readString();
        this.addressLine2 = p.readString();
        this.city = p.readString();
        this.region = p.readString();
        this.flagH = p.readByte() != 0;
        this.phone = p.readString();
        this.mobile = p.readString();
        this.fax = p.readString();
        this.flagL = p.readByte() != 0;
        this.flagM = p.readByte() != 0;
        this.flagN = p.readByte() != 0;
        // selected comes right after flagN in both methods. From here to the end the reads drop
        // the "this." prefix but keep the same one-for-one order.
        selected = p.readByte() != 0;
        state = p.readString();
        defaultState = p.readString();
        description = p.readString();
        unreadFlag = p.readString();
        // The payments list and the definedTransfers list are read through the CREATOR fields of
        // Payment2 and Item.
        payments = p.createTypedArrayList(Payment2.CREATOR);
        definedTransfers = p.createTypedArrayList(Item.CREATOR);
        company = p.readByte() != 0;
        signatureWorkflow = p.readByte() != 0;
        secondaryProfile = p.readByte() != 0;
        restricted = p.readByte() != 0;
        limited = p.readByte() != 0;
        readOnly = p.readByte() != 0;
        noAccess = p.readByte() != 0;
        junior = p.readByte() != 0;
        exchangeEnabled = p.readByte() != 0;
        signingAvailable = p.readByte() != 0;
        limitsInfoHidden = p.readByte() != 0;
        contactMarkingEnabled = p.readByte() != 0;
        // The five BLIK strings are read before the four BLIK booleans, matching the writes.
        selectedAccountId = p.readString();
        blikAccount = p.readString();
        blikDefaultAccount = p.readString();
        blikFlag = p.readString();
        blikStatus = p.readString();
        blikAvailable = p.readByte() != 0;
        blikServices = p.readByte() != 0;
        blikGenerationEnabled = p.readByte() != 0;
        blikTransferEnabled = p.readByte() != 0;
        // smartCardFlag sits between the BLIK booleans and secondaryDefault in both methods.
        smartCardFlag = p.readString();
        secondaryDefault = p.readByte() != 0;
        guardianName = p.readString();
        guardianEmail = p.readString();
        // guardianPhone is the last value read. A new parcelled field goes after this line and
        // after the matching write at the end of writeToParcel.
        guardianPhone = p.readString();
    }

    //Public methods

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    /** The id of the profile's main account (the region field). */
    public String getDefaultAccount() {
        // Returns region itself, so setRegion also changes the default account reported here.
        return getRegion();
    }

    public boolean isFlagH() {
        return flagH;
    }

    public boolean isFlagL() {
        return flagL;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getFax() {
        return fax;
    }

    public boolean isFlagM() {
        return flagM;
    }

    public boolean isFlagN() {
        return flagN;
    }

    public String getStatusE() {
        return statusE;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setStatusE(String statusE) {
        this.statusE = statusE;
    }

    public void setAccounts(ArrayList<MedicalRecord> accounts) {
        this.accounts = accounts;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public String getNumber() {
        return number;
    }

    public void setCards(ArrayList<TimelineEntry> cards) {
        this.cards = cards;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public String getAlias() {
        return alias;
    }

    public void setAddresses(ArrayList<Task> addresses) {
        this.addresses = addresses;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getToken() {
        return token;
    }

    /** The profile id (its token), which the bank settings' entries are keyed by. */
    public String getCustomerId() {
        // Returns token unchanged. The default empty token gives an empty id.
        return getToken();
    }

    public void setDocuments(ArrayList<Contractor2> documents) {
        this.documents = documents;
    }

    public void setStatusA(String statusA) {
        this.statusA = statusA;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    @Override
    public int describeContents() {
        // Returns 0, meaning the flattened form contains no file descriptors that need special
        // handling.
        return 0;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Whether mobile authorization (confirming orders in this app) is switched on for this profile:
     * the enabled flag that the login sets and the activation turns on.
     */
    public boolean isMobileAuthorized() {
        // Reads the same enabled field as isEnabled. setEnabled and setMobileAuthEnabled both
        // write it.
        return enabled;
    }

    public void setMobileAuthEnabled(boolean mobileAuthEnabled) {
        this.enabled = mobileAuthEnabled;
    }

    public void setStatusB(String statusB) {
        this.statusB = statusB;
    }


    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getStatusA() {
        return statusA;
    }

    public void setNote(String note) {
        this.note = note;
    }


    public void setStatusC(String statusC) {
        this.statusC = statusC;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isPending() {
        return pending;
    }

    public void setStatusD(String statusD) {
        this.statusD = statusD;
    }

    public void setFlagW(boolean flagW) {
        this.flagW = flagW;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getStatusC() {
        return statusC;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setFlagX(boolean flagX) {
        this.flagX = flagX;
    }


    public void setFlagY(boolean flagY) {
        this.flagY = flagY;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setFlagB(boolean flagB) {
        this.flagB = flagB;
    }

    public boolean isVerified() {
        return verified;
    }

    /** Whether the profile is a business one, as the legacy transfer panel names it (verified). */
    public boolean isBusiness() {
        // Delegates to isVerified, so the answer is whatever setVerified last stored.
        return isVerified();
    }

    public ArrayList<MedicalRecord> getAccounts() {
        return accounts;
    }

    /** The profile's accounts, as the legacy transfer panel names them. */
    public ArrayList<MedicalRecord> getRecords() {
        // Same list object as getAccounts and getProducts.
        return getAccounts();
    }

    /** The credits (type KR) among the customer's products. */
    public ArrayList<MedicalRecord> getCredits() {
        // Computed on each call. OperationUtils.finder groups the current accounts list and the
        // third group of the result is returned, so a list set later through setAccounts is
        // grouped on the next call.
        return OperationUtils.finder.groupByCategory(accounts).getThird();
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setFlagC(boolean flagC) {
        this.flagC = flagC;
    }

    public ArrayList<TimelineEntry> getCards() {
        return cards;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setFlagH(boolean flag) {
        this.flagH = flag;
    }

    public ArrayList<Task> getAddresses() {
        return addresses;
    }

    public void setCity(String city) {
        this.city = city;
    }


    public void setFlagL(boolean flag) {
        this.flagL = flag;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setFlagM(boolean flag) {
        this.flagM = flag;
    }

    public boolean isLocked() {
        return locked;
    }

    public int getLevel() {
        return level;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setFlagN(boolean flag) {
        this.flagN = flag;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getNote() {
        return note;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getMemo() {
        return memo;
    }

    public String getRemark() {
        return remark;
    }

    public boolean isFlagW() {
        return flagW;
    }

    public boolean isFlagX() {
        return flagX;
    }

    public boolean isFlagY() {
        return flagY;
    }

    public boolean isFlagB() {
        return flagB;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    @Override
    public void writeToParcel(Parcel Dest, int flags) {
        // Writes every parcelled field in the fixed order the private constructor reads back;
        // flags is not consulted. level, visible and the four transient fields are not written.
        Dest.writeString(this.token);
        Dest.writeString(this.number);
        Dest.writeString(this.alias);
        // Booleans become a byte of 1 or 0; the constructor turns any non-zero byte back into
        // true.
        Dest.writeByte((byte) (this.enabled ? 1 : 0));
        Dest.writeByte((byte) (this.blocked ? 1 : 0));
        Dest.writeByte((byte) (this.pending ? 1 : 0));
        Dest.writeByte((byte) (this.locked ? 1 : 0));
        Dest.writeByte((byte) (this.verified ? 1 : 0));
        Dest.writeString(this.statusA);
        Dest.writeString(this.statusB);
        Dest.writeString(this.statusC);
        Dest.writeString(this.statusD);
        Dest.writeString(this.statusE);
        // writeTypedList writes the size and then each element through its own writeToParcel. A
        // null list is written as a marker that reads back as null.
        Dest.writeTypedList(this.accounts);
        Dest.writeTypedList(this.cards);
        Dest.writeTypedList(this.addresses);
        Dest.writeTypedList(this.documents);
        Dest.writeString(this.note);
        Dest.writeString(this.memo);
        Dest.writeString(this.remark);
        Dest.writeByte((byte) (this.flagW ? 1 : 0));
        Dest.writeByte((byte) (this.flagX ? 1 : 0));
        Dest.writeByte((byte) (this.flagY ? 1 : 0));
        Dest.writeByte((byte) (this.flagZ ? 1 : 0));
        Dest.writeByte((byte) (this.flagA ? 1 : 0));
        Dest.writeByte((byte) (this.flagB ? 1 : 0));
        Dest.writeByte((byte) (this.flagC ? 1 : 0));
        Dest.writeString(this.addressLine1);
        Dest.writeString(this.addressLine2);
        Dest.writeString(this.city);
        Dest.writeString(this.region);
        Dest.writeByte((byte) (this.flagH ? 1 : 0));
        Dest.writeString(this.phone);
        Dest.writeString(this.mobile);
        Dest.writeString(this.fax);
        Dest.writeByte((byte) (this.flagL ? 1 : 0));
        Dest.writeByte((byte) (this.flagM ? 1 : 0));
        Dest.writeByte((byte) (this.flagN ? 1 : 0));
        // The remaining writes drop the "this." prefix, but from selected onward they still line
        // up one for one with the constructor's reads.
        Dest.writeByte((byte) (selected ? 1 : 0));
        Dest.writeString(state);
        Dest.writeString(defaultState);
        Dest.writeString(description);
        Dest.writeString(unreadFlag);
        Dest.writeTypedList(payments);
        Dest.writeTypedList(definedTransfers);
        Dest.writeByte((byte) (company ? 1 : 0));
        Dest.writeByte((byte) (signatureWorkflow ? 1 : 0));
        Dest.writeByte((byte) (secondaryProfile ? 1 : 0));
        Dest.writeByte((byte) (restricted ? 1 : 0));
        Dest.writeByte((byte) (limited ? 1 : 0));
        Dest.writeByte((byte) (readOnly ? 1 : 0));
        Dest.writeByte((byte) (noAccess ? 1 : 0));
        Dest.writeByte((byte) (junior ? 1 : 0));
        Dest.writeByte((byte) (exchangeEnabled ? 1 : 0));
        Dest.writeByte((byte) (signingAvailable ? 1 : 0));
        Dest.writeByte((byte) (limitsInfoHidden ? 1 : 0));
        Dest.writeByte((byte) (contactMarkingEnabled ? 1 : 0));
        Dest.writeString(selectedAccountId);
        Dest.writeString(blikAccount);
        Dest.writeString(blikDefaultAccount);
        Dest.writeString(blikFlag);
        Dest.writeString(blikStatus);
        Dest.writeByte((byte) (blikAvailable ? 1 : 0));
        Dest.writeByte((byte) (blikServices ? 1 : 0));
        Dest.writeByte((byte) (blikGenerationEnabled ? 1 : 0));
        Dest.writeByte((byte) (blikTransferEnabled ? 1 : 0));
        Dest.writeString(smartCardFlag);
        Dest.writeByte((byte) (secondaryDefault ? 1 : 0));
        Dest.writeString(guardianName);
        Dest.writeString(guardianEmail);
        Dest.writeString(guardianPhone);
    }

    /**
     * Android looks this public static field up by the name CREATOR when unparcelling a Customer,
     * including one stored inside another Parcelable.
     */
    public static final Creator<Customer> CREATOR = new Creator<Customer>() {

        @Override
        public Customer createFromParcel(Parcel in) {
            // Delegates to the private constructor, the only code that reads the Parcel layout.
            return new Customer(in);
        }

        @Override
        public Customer[] newArray(int size) {
            // Only allocates the array; its slots stay null until the framework fills them.
            return new Customer[size];
        }

    };

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDefaultState() {
        return defaultState;
    }

    public String getDescription() {
        return description;
    }

    public void setUnreadFlag(String unreadFlag) {
        this.unreadFlag = unreadFlag;
    }

    public void setPayments(ArrayList<Payment2> payments) {
        this.payments = payments;
    }

    /** The defined transfers of the account last asked for: the list the parser keeps as the items. */
    public ArrayList<Item> getDefinedTransfers() {
        // Returns the transient items list, the same object getItems returns, not the parcelled
        // definedTransfers field. A Customer rebuilt from a Parcel starts with an empty list here.
        return items;
    }

    public void setDefinedTransfers(ArrayList<Item> definedTransfers) {
        // Stores into items, so getItems sees the new list and the parcelled definedTransfers
        // field is left as it was.
        this.items = definedTransfers;
    }

    public boolean isCompany() {
        return company;
    }

    public void setCompany(boolean company) {
        this.company = company;
    }

    public boolean hasSignatureWorkflow() {
        return signatureWorkflow;
    }

    public boolean isSecondaryProfile() {
        return secondaryProfile;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isLimited() {
        return limited;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean hasNoAccess() {
        return noAccess;
    }

    public boolean hasJunior() {
        return junior;
    }

    public void setJunior(boolean junior) {
        this.junior = junior;
    }

    public boolean isExchangeEnabled() {
        return exchangeEnabled;
    }

    public void setExchangeEnabled(boolean exchangeEnabled) {
        this.exchangeEnabled = exchangeEnabled;
    }

    public boolean isSigningAvailable() {
        return signingAvailable;
    }

    public boolean isLimitsInfoHidden() {
        return limitsInfoHidden;
    }

    public boolean isContactMarkingEnabled() {
        return contactMarkingEnabled;
    }

    public void setContactMarkingEnabled(boolean contactMarkingEnabled) {
        this.contactMarkingEnabled = contactMarkingEnabled;
    }

    public String getSelectedAccountId() {
        return selectedAccountId;
    }

    public void setSelectedAccountId(String selectedAccountId) {
        this.selectedAccountId = selectedAccountId;
    }

    public String getBlikAccount() {
        return blikAccount;
    }

    public void setBlikAccount(String blikAccount) {
        this.blikAccount = blikAccount;
    }

    public String getBlikDefaultAccount() {
        return blikDefaultAccount;
    }

    public void setBlikDefaultAccount(String blikDefaultAccount) {
        this.blikDefaultAccount = blikDefaultAccount;
    }

    /** The profile's BLIK account under the name the settings screen reads ("0" or blank: none). */
    public String getBlikAlias() {
        // Returns blikAccount, the same field as getBlikAccount and getP2pAccount.
        return blikAccount;
    }

    public String getBlikFlag() {
        return blikFlag;
    }

    public void setBlikFlag(String blikFlag) {
        this.blikFlag = blikFlag;
    }

    public String getBlikStatus() {
        return blikStatus;
    }

    public boolean isBlikAvailable() {
        return blikAvailable;
    }

    public boolean hasBlikServices() {
        return blikServices;
    }

    /** Whether the BLIK phone services are offered: BLIK phone transfers at the bank (isP2pActive). */
    public boolean isBlikOtherAvailable() {
        // Reads the transient p2pActive field, so it always agrees with isP2pActive and is false
        // after a Parcel round trip.
        return p2pActive;
    }

    public boolean isBlikGenerationEnabled() {
        return blikGenerationEnabled;
    }

    public boolean isBlikTransferEnabled() {
        return blikTransferEnabled;
    }

    /** The P2P (BLIK phone transfer) account: the profile's BLIK account. */
    public String getP2pAccount() {
        return blikAccount;
    }

    /** The BLIK (P2P) account number, as the legacy transfer panel names it. */
    public String getBlikAccountNumber() {
        // Resolves through getP2pAccount to blikAccount.
        return getP2pAccount();
    }

    /** Whether the profile has BLIK (its BLIK flag). */
    public String getP2pFlag() {
        // Returns the blikFlag string, the same value as getBlikFlag, not a boolean.
        return blikFlag;
    }

    /**
     * Whether the customer's P2P (BLIK phone transfer) account is active. Not parcelled.
     */
    public boolean isP2pActive() {
        // false on a new Customer and on one rebuilt from a Parcel, until setP2pActive is called.
        return p2pActive;
    }

    public void setP2pActive(boolean p2pActive) {
        this.p2pActive = p2pActive;
    }

    public String getSmartCardFlag() {
        return smartCardFlag;
    }

    public void setSmartCardFlag(String smartCardFlag) {
        this.smartCardFlag = smartCardFlag;
    }

    public String getGuardianName() {
        return guardianName;
    }

    public String getGuardianEmail() {
        return guardianEmail;
    }

    public String getGuardianPhone() {
        return guardianPhone;
    }

    /**
     * The messages from the bank to this profile (the cards list).
     */
    public ArrayList<TimelineEntry> getMessages() {
        // Returns the cards list itself, the same object as getCards.
        return cards;
    }

    /**
     * The mobile authorizations waiting for this profile (the addresses list).
     */
    public ArrayList<Task> getAuthorizations() {
        // Returns the addresses list itself, the same object as getAddresses.
        return addresses;
    }

    public boolean usesSecondaryDefault() {
        return secondaryDefault;
    }
}
