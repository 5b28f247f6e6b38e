/*
 * Carries one product record, mostly a bank account with its limits, permission flags and owner
 * lines, plus lists of history, contacts, items, products, payments, blockades and contractors. It
 * moves between Android components as a Parcelable. writeToParcel and the private Parcel
 * constructor walk the same fields in the same order, and CREATOR calls that constructor, so a
 * field added to one must go at the same position in the other. Some setters also change other
 * fields, and several getters are second names for one field, so one value can appear on screens
 * under different names.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MedicalRecord implements Parcelable {

	/**
	 * Android calls this to rebuild records from a Parcel. newArray only allocates an array of
	 * nulls, which typed array reads then fill.
	 */
	public static final Parcelable.Creator<MedicalRecord> CREATOR = new Parcelable.Creator<MedicalRecord>() {

		@Override
		public MedicalRecord createFromParcel(Parcel source) {
			return new MedicalRecord(source);
		}

		@Override
		public MedicalRecord[] newArray(int size) {
			return new MedicalRecord[size];
		}
	};

	/**
	 * A record made by the public constructor starts with empty contact and address strings. The
	 * Parcel constructor overwrites each of them with whatever was written, so a null set before
	 * parcelling comes back as null rather than empty.
	 */
	private String number = "";
	private String issuer = "";
	private String holder = "";
	private String owner = "";
	private String branch = "";

	private String city = "";
	private String street = "";
	private String postalCode = "";
	private String region = "";
	private String country = "";

	private String phone = "";
	private String email = "";
	private String fax = "";
	private String mobile = "";
	private String website = "";
	private String note = "";
	private String memo = "";

	private String comment = "";
	/**
	 * Epoch-millisecond timestamps that start at zero. createdAt has a getter, and
	 * formatDate(long) turns either value into a yyyy-MM-dd string.
	 */
	private long createdAt = 0;
	private long updatedAt = 0;

	private String alias = "";
	private String reference = "";
	private String tag = "";
	private String label = "";
	/**
	 * Parcelled as one byte right after label, before the lists.
	 */
	private boolean active = false;

	/**
	 * The public constructor gives each of these an empty ArrayList. After unparcelling, history,
	 * recentHistory, contacts and items hold what the Parcel carried, but historyItems is never
	 * written, so it always comes back empty.
	 */
	private ArrayList<History> history;
	private ArrayList<History> recentHistory;
	private ArrayList<Contact> contacts;
	private ArrayList<HistoryItem> historyItems;
	private ArrayList<Item> items;

	/**
	 * level starts at 1 and is the last int in the Parcel. status starts as the text "no", not
	 * empty.
	 */
	private int level = 1;
	private String status = "no";
	private String description = "";
	private boolean paid = false;
	private boolean signed = false;
	private boolean approved = false;
	/**
	 * Has no setter of its own. setBlikEnabled writes it together with blikEnabled, and isPending
	 * reads it.
	 */
	private boolean pending = false;
	private boolean ready = false;
	private boolean flagged = false;
	private boolean urgent = false;
	private boolean cancelled = false;
	private boolean archived = false;
	private boolean closed = false;
	private boolean printed = false;
	private boolean enabled = false;
	private boolean validated = false;
	private boolean exported = false;
	private boolean synced = false;
	private String result = "";
	private String extra = "";
	/**
	 * These strings default to the marker text "nieustawiony" instead of an empty string, so an
	 * isEmpty() check cannot tell whether they were set. identifier, source and externalId are the
	 * exceptions in this run and start empty.
	 */
	private String decision = "nieustawiony";
	private String approval = "nieustawiony";
	private String review = "nieustawiony";
	private String outcome = "nieustawiony";
	private String verdict = "nieustawiony";
	private String resolution = "nieustawiony";
	private String conclusion = "nieustawiony";
	private String summary = "nieustawiony";
	private String category = "nieustawiony";
	private String subject = "nieustawiony";
	private String type = "nieustawiony";
	private String reason = "nieustawiony";
	private String due = "nieustawiony";
	private String ownerName = "nieustawiony";
	private String deadline = "nieustawiony";
	private String annotation = "nieustawiony";
	private String identifier = "";
	private String mark = "nieustawiony";
	private String period = "nieustawiony";
	private String origin = "nieustawiony";
	private String lastUpdate = "nieustawiony";
	private String batch = "nieustawiony";
	/**
	 * Written both by setCode and by setVatAccountNumber, which copies the VAT account number
	 * here.
	 */
	private String code = "nieustawiony";
	private String serial = "nieustawiony";
	private String version = "nieustawiony";
	private String layout = "nieustawiony";
	private String revision = "nieustawiony";
	private String source = "";
	private String target = "nieustawiony";
	private String route = "nieustawiony";
	private String externalId = "";
	private String hint = "nieustawiony";
	/**
	 * Both start at -1. They are parcelled between pageSize and offset.
	 */
	private int ordinal = -1;
	private int rank = -1;
	// no setter
	private int pageSize = 100;
	// no setter
	private int offset = 0;

	private String memoText = "";
	private ArrayList<ProductDetails> products;
	private LoanOffer loanOffer;
	/**
	 * Boxed Booleans, unlike the primitive flags around them. They start false, but their setters
	 * accept any Boolean and the getters return the box as it is. Reading one back from a Parcel
	 * always yields true or false.
	 */
	private Boolean confirmed = false;

	private ArrayList<Payment2> payments;
	private Boolean blocked = false;
	private Boolean locked = false;
	/**
	 * One formatter is shared by the whole class. It is built at class load with the default
	 * locale and formats in the default time zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	/**
	 * From here the fields describe an account: limits and amounts as strings, permissions as
	 * primitive booleans that start false, and counts as ints that start at zero. All of them are
	 * parcelled after locked in their declaration order, except places, with viewType and then
	 * level closing the Parcel.
	 */
	private boolean acceptAllowed;
	private String accountId = "";
	private String accountLine1 = "";
	private String accountLine2 = "";
	private String accountType = "";
	private int activeCount;
	private boolean additionalSource;
	private String addressLine1 = "";
	private String addressLine2 = "";
	private String amDailyLimit = "";
	private String amMonthlyLimit = "";
	private String amOperationLimit = "";
	private String amount = "";
	private String amTemporaryLimitDate = "";
	private String arrearsCommission = "";
	private String arrearsInstallments = "";
	private String arrearsInterest = "";
	private boolean authorized;
	/** available funds of the account */
	private String availableAmount = "";
	private String balance = "";
	private String bankCode = "";
	private String bankName = "";
	private String bcOperationLimit = "";
	private boolean blikEnabled;
	private boolean blikRequestEnabled;
	/**
	 * Starts as an empty list and is parcelled with HistoryItem.CREATOR. It is separate from
	 * historyItems, which never enters the Parcel.
	 */
	private ArrayList<HistoryItem> blockades = new ArrayList<>();
	private boolean businessAccount;
	/**
	 * These capability flags are read through canXxx methods. In this class only beMain, fund,
	 * orderCard, saveTemplate and withdrawSignature have setters. setTransfersAllowed writes
	 * transfer. The others get values only from a Parcel.
	 */
	private boolean beMain;
	private boolean fund;
	private boolean orderCard;
	private boolean saveTemplate;
	private boolean sendCompany;
	private boolean sendOther;
	private boolean sendPersonal;
	private boolean supply;
	private boolean transfer;
	private boolean transferAsCompany;
	private boolean transferInternal;
	private boolean transferOther;
	private boolean withdrawSignature;
	private boolean card;
	private boolean closable;
	/**
	 * Parcelled with Contractor2.CREATOR. setContractors replaces the list reference.
	 */
	private ArrayList<Contractor2> contractors = new ArrayList<>();
	private boolean corporateEnabled;
	private String currency = "";
	private String currentInterest = "";
	private String date = "";
	private boolean debitAllowed;
	/**
	 * Exposed as isDefault and setDefault. It is independent of the defaultAccountNumber string
	 * below.
	 */
	private boolean defaultAccount;
	private String defaultAccountNumber = "";
	private boolean definedAvailable;
	private String displayNumber = "";
	private String eeOperationLimit = "";
	private String endInterest = "";
	private boolean excluded;
	private boolean expressTransferAllowed;
	private boolean externalTransferAllowed;
	private boolean favourite;
	private String firstName = "";
	/**
	 * setForeignTransfersAllowed keeps this flag equal to foreignTransferAllowed and frAllowed.
	 * Each of the three still has its own getter.
	 */
	private boolean foreignReady;
	private boolean foreignTransferAllowed;
	private boolean frAllowed;
	private boolean activeLoan;
	private boolean hidden;
	private boolean historyEnabled;
	private String iban = "";
	private String ibDailyLimit = "";
	private String ibMonthlyLimit = "";
	private String ibOperationLimit = "";
	private String ibTemporaryLimitDate = "";
	private String id = "";
	private boolean inactive;
	private String interestRate = "";
	private boolean jointAccount;
	/**
	 * The one numeric limit. Every other limit field is a string.
	 */
	private int limit;
	private boolean loanEligible;
	private String maturityDate = "";
	private String name = "";
	private boolean orderEnabled;
	private boolean ownAccount;
	/**
	 * The second to fourth owner lines. getOwner1 supplies the first from ownerName.
	 */
	private String owner2 = "";
	private String owner3 = "";
	private String owner4 = "";
	private String ownerAddress1 = "";
	private String ownerAddress2 = "";
	private String ownerAddress3 = "";
	private boolean ownTransferAllowed;
	private String penaltyInterest = "";
	private boolean pendingEnabled;
	/**
	 * Starts empty and is parcelled with History.CREATOR between pendingEnabled and
	 * personalAccount.
	 */
	private ArrayList<History> pendingHistory = new ArrayList<>();
	private boolean personalAccount;
	private boolean phoneTransferDisabled;
	/** not parcelled: branches cached for the account */
	private ArrayList<Place> places = new ArrayList<>();
	/**
	 * setTransfersAllowed writes this flag along with eight others.
	 */
	private boolean plnTransferAllowed;
	private boolean premium;
	private boolean primaryDefault;
	private boolean primarySource;
	private String psdDailyLimit = "";
	private String psdMonthlyLimit = "";
	private String psdOperationLimit = "";
	private String psdTemporaryLimitDate = "";
	private boolean quickLoanEnabled;
	private boolean regularTransferAllowed;
	private String renewal = "";
	private boolean restricted;
	private boolean retailEnabled;
	private boolean secondaryDefault;
	private boolean secondarySource;
	private String shopOperationLimit = "";
	private boolean signAllowed;
	private int smartCardCount;
	private boolean special;
	private String spIdentifier = "";
	private boolean taxTransferAllowed;
	private String temporaryLimit = "";
	private String title = "";
	private boolean topUpAllowed;
	private boolean transferAllowed;
	private String userId = "";
	private String vatAccountNumber = "";
	/** 1 for a product row; the lists' "no products" placeholder is 0 */
	private int viewType = 1;

	/**
	 * Allocates the lists that have no field initializer, plus an empty LoanOffer. Their getters
	 * then return empty collections, not null, on a new record.
	 */
	public MedicalRecord() {
		history = new ArrayList<>();
		recentHistory = new ArrayList<>();
		contacts = new ArrayList<>();
		products = new ArrayList<>();
		historyItems = new ArrayList<>();
		items = new ArrayList<>();
		payments = new ArrayList<>();
		loanOffer = new LoanOffer();
	}

	/**
	 * Rebuilds a record in the exact order writeToParcel wrote it. If one read shifts, every later
	 * field takes another field's bytes. historyItems and loanOffer are not in the Parcel, so they
	 * start fresh here. places and the other initialized fields are set by their initializers
	 * before this body runs, and then overwritten where the Parcel carries a value.
	 */
	private MedicalRecord(Parcel source) {
		historyItems = new ArrayList<>();
		loanOffer = new LoanOffer();

		number = source.readString();
		issuer = source.readString();
		holder = source.readString();
		owner = source.readString();
		branch = source.readString();

		city = source.readString();
		street = source.readString();
		postalCode = source.readString();
		region = source.readString();
		country = source.readString();

		phone = source.readString();
		email = source.readString();
		fax = source.readString();
		mobile = source.readString();
		website = source.readString();
		note = source.readString();
		memo = source.readString();
		comment = source.readString();

		alias = source.readString();
		reference = source.readString();
		tag = source.readString();
		label = source.readString();
		active = source.readByte() != 0;
		// createTypedArrayList returns null when writeTypedList was given a null list, so a null
		// list set before parcelling stays null afterwards.
		history = source.createTypedArrayList(History.CREATOR);

		recentHistory = source.createTypedArrayList(History.CREATOR);

		contacts = source.createTypedArrayList(Contact.CREATOR);

		items = source.createTypedArrayList(Item.CREATOR);
		products = source.createTypedArrayList(ProductDetails.CREATOR);

		status = source.readString();

		description = source.readString();
		paid = source.readByte() != 0;
		ready = source.readByte() != 0;
		flagged = source.readByte() != 0;
		urgent = source.readByte() != 0;
		cancelled = source.readByte() != 0;
		archived = source.readByte() != 0;
		enabled = source.readByte() != 0;
		validated = source.readByte() != 0;
		exported = source.readByte() != 0;
		synced = source.readByte() != 0;
		closed = source.readByte() != 0;

		signed = source.readByte() != 0;
		approved = source.readByte() != 0;
		pending = source.readByte() != 0;
		printed = source.readByte() != 0;
		result = source.readString();
		extra = source.readString();
		decision = source.readString();
		approval = source.readString();
		review = source.readString();
		outcome = source.readString();
		verdict = source.readString();
		resolution = source.readString();
		conclusion = source.readString();
		summary = source.readString();
		category = source.readString();
		subject = source.readString();
		type = source.readString();
		reason = source.readString();
		due = source.readString();
		ownerName = source.readString();
		deadline = source.readString();
		annotation = source.readString();
		identifier = source.readString();
		mark = source.readString();
		period = source.readString();
		origin = source.readString();
		lastUpdate = source.readString();
		batch = source.readString();
		code = source.readString();
		serial = source.readString();
		version = source.readString();
		layout = source.readString();
		revision = source.readString();
		// The this. prefix is needed because the constructor parameter is also named source.
		this.source = source.readString();
		target = source.readString();
		route = source.readString();
		externalId = source.readString();
		hint = source.readString();
		// pageSize is read before ordinal and rank, and offset after them, matching the write
		// order. Neither pageSize nor offset has a setter, but both still make the round trip.
		pageSize = source.readInt();
		ordinal = source.readInt();
		rank = source.readInt();
		offset = source.readInt();
		createdAt = source.readLong();
		updatedAt = source.readLong();

		memoText = source.readString();
		// Each flag arrives as one byte, and any nonzero byte reads as true.
		confirmed = source.readByte() != 0;

		payments = source.createTypedArrayList(Payment2.CREATOR);

		blocked = source.readByte() != 0;
		locked = source.readByte() != 0;
		acceptAllowed = source.readByte() != 0;
		accountId = source.readString();
		accountLine1 = source.readString();
		accountLine2 = source.readString();
		accountType = source.readString();
		activeCount = source.readInt();
		additionalSource = source.readByte() != 0;
		addressLine1 = source.readString();
		addressLine2 = source.readString();
		amDailyLimit = source.readString();
		amMonthlyLimit = source.readString();
		amOperationLimit = source.readString();
		amount = source.readString();
		amTemporaryLimitDate = source.readString();
		arrearsCommission = source.readString();
		arrearsInstallments = source.readString();
		arrearsInterest = source.readString();
		authorized = source.readByte() != 0;
		availableAmount = source.readString();
		balance = source.readString();
		bankCode = source.readString();
		bankName = source.readString();
		bcOperationLimit = source.readString();
		blikEnabled = source.readByte() != 0;
		blikRequestEnabled = source.readByte() != 0;
		// Replaces the empty list from the field initializer with the parcelled HistoryItem
		// entries.
		blockades = source.createTypedArrayList(HistoryItem.CREATOR);
		businessAccount = source.readByte() != 0;
		beMain = source.readByte() != 0;
		fund = source.readByte() != 0;
		orderCard = source.readByte() != 0;
		saveTemplate = source.readByte() != 0;
		sendCompany = source.readByte() != 0;
		sendOther = source.readByte() != 0;
		sendPersonal = source.readByte() != 0;
		supply = source.readByte() != 0;
		transfer = source.readByte() != 0;
		transferAsCompany = source.readByte() != 0;
		transferInternal = source.readByte() != 0;
		transferOther = source.readByte() != 0;
		withdrawSignature = source.readByte() != 0;
		card = source.readByte() != 0;
		closable = source.readByte() != 0;
		contractors = source.createTypedArrayList(Contractor2.CREATOR);
		corporateEnabled = source.readByte() != 0;
		currency = source.readString();
		currentInterest = source.readString();
		date = source.readString();
		debitAllowed = source.readByte() != 0;
		defaultAccount = source.readByte() != 0;
		defaultAccountNumber = source.readString();
		definedAvailable = source.readByte() != 0;
		displayNumber = source.readString();
		eeOperationLimit = source.readString();
		endInterest = source.readString();
		excluded = source.readByte() != 0;
		expressTransferAllowed = source.readByte() != 0;
		externalTransferAllowed = source.readByte() != 0;
		favourite = source.readByte() != 0;
		firstName = source.readString();
		foreignReady = source.readByte() != 0;
		foreignTransferAllowed = source.readByte() != 0;
		frAllowed = source.readByte() != 0;
		activeLoan = source.readByte() != 0;
		hidden = source.readByte() != 0;
		historyEnabled = source.readByte() != 0;
		iban = source.readString();
		ibDailyLimit = source.readString();
		ibMonthlyLimit = source.readString();
		ibOperationLimit = source.readString();
		ibTemporaryLimitDate = source.readString();
		id = source.readString();
		inactive = source.readByte() != 0;
		interestRate = source.readString();
		jointAccount = source.readByte() != 0;
		limit = source.readInt();
		loanEligible = source.readByte() != 0;
		maturityDate = source.readString();
		name = source.readString();
		orderEnabled = source.readByte() != 0;
		ownAccount = source.readByte() != 0;
		owner2 = source.readString();
		owner3 = source.readString();
		owner4 = source.readString();
		ownerAddress1 = source.readString();
		ownerAddress2 = source.readString();
		ownerAddress3 = source.readString();
		ownTransferAllowed = source.readByte() != 0;
		penaltyInterest = source.readString();
		pendingEnabled = source.readByte() != 0;
		pendingHistory = source.createTypedArrayList(History.CREATOR);
		personalAccount = source.readByte() != 0;
		phoneTransferDisabled = source.readByte() != 0;
		plnTransferAllowed = source.readByte() != 0;
		premium = source.readByte() != 0;
		primaryDefault = source.readByte() != 0;
		primarySource = source.readByte() != 0;
		psdDailyLimit = source.readString();
		psdMonthlyLimit = source.readString();
		psdOperationLimit = source.readString();
		psdTemporaryLimitDate = source.readString();
		quickLoanEnabled = source.readByte() != 0;
		regularTransferAllowed = source.readByte() != 0;
		renewal = source.readString();
		restricted = source.readByte() != 0;
		retailEnabled = source.readByte() != 0;
		secondaryDefault = source.readByte() != 0;
		secondarySource = source.readByte() != 0;
		shopOperationLimit = source.readString();
		signAllowed = source.readByte() != 0;
		smartCardCount = source.readInt();
		special = source.readByte() != 0;
		spIdentifier = source.readString();
		taxTransferAllowed = source.readByte() != 0;
		temporaryLimit = source.readString();
		title = source.readString();
		topUpAllowed = source.readByte() != 0;
		transferAllowed = source.readByte() != 0;
		userId = source.readString();
		vatAccountNumber = source.readString();
		// viewType and level are the last two ints written, so they are read last.
		viewType = source.readInt();
		level = source.readInt();
	}

	/**
	 * Formats through the shared DATE_FORMAT. formatDate(long) is its only caller here.
	 */
	private static String formatDate(Date date) {
		return DATE_FORMAT.format(date);
	}

	private static Date toDate(long millis) {
		return new Date(millis);
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwner() {
		return owner;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public long getCreatedAt() {
		return this.createdAt;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getHolder() {
		return holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public String getBranch() {
		return branch;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet() {
		return street;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getRegion() {
		return region;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getFax() {
		return fax;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getWebsite() {
		return website;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getNote() {
		return note;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMemo() {
		return memo;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getReference() {
		return reference;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The only setter for active. isActive, isPrimary and isVariableRate all read this one flag,
	 * so changing it changes all three answers.
	 */
	public void setActiveValue(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Replaces the default text "no".
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	public boolean isPaid() {
		return paid;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isReady() {
		return ready;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public boolean isUrgent() {
		return urgent;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setPrinted(boolean printed) {
		this.printed = printed;
	}

	public boolean isPrinted() {
		return printed;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}

	public boolean isApproved() {
		return approved;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	public boolean isExported() {
		return exported;
	}

	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getExtra() {
		return extra;
	}

	public void setDecision(String decision) {
		this.decision = decision;
	}

	public String getDecision() {
		return decision;
	}

	public void setApproval(String approval) {
		this.approval = approval;
	}

	public String getApproval() {
		return approval;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public String getReview() {
		return review;
	}

	public void setOutcome(String outcome) {
		this.outcome = outcome;
	}

	public String getOutcome() {
		return outcome;
	}

	public void setVerdict(String verdict) {
		this.verdict = verdict;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}

	public void setConclusion(String conclusion) {
		this.conclusion = conclusion;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * type starts as the "nieustawiony" marker until this is called.
	 */
	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setDue(String due) {
		this.due = due;
	}

	public String getDue() {
		return due;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public void setDeadline(String deadline) {
		this.deadline = deadline;
	}

	public String getDeadline() {
		return deadline;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getPeriod() {
		return period;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setBatch(String batch) {
		this.batch = batch;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}

	public String getRevision() {
		return revision;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	/**
	 * Converts epoch milliseconds to a Date and formats it as yyyy-MM-dd. For example, 0 gives
	 * "1970-01-01" when the default time zone is UTC, but "1969-12-31" in a zone west of UTC,
	 * because the formatter uses the default zone.
	 */
	public String formatDate(long date) {
		return MedicalRecord.formatDate(toDate(date));
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
	 * show up in this record.
	 */
	public void setHistory(ArrayList<History> history) {
		this.history = history;
	}

	public ArrayList<History> getHistory() {
		return history;
	}

	public void setContacts(ArrayList<Contact> contacts) {
		this.contacts = contacts;
	}

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	public void setItems(ArrayList<Item> items) {
		this.items = items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in the fixed order the Parcel constructor reads them. Each boolean goes
	 * out as one byte, 1 or 0, and each list goes through writeTypedList. historyItems, loanOffer
	 * and places are not written.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(number);
		dest.writeString(issuer);
		dest.writeString(holder);
		dest.writeString(owner);
		dest.writeString(branch);

		dest.writeString(city);
		dest.writeString(street);
		dest.writeString(postalCode);
		dest.writeString(region);
		dest.writeString(country);

		dest.writeString(phone);
		dest.writeString(email);
		dest.writeString(fax);
		dest.writeString(mobile);
		dest.writeString(website);
		dest.writeString(note);
		dest.writeString(memo);

		dest.writeString(comment);
		dest.writeString(alias);
		dest.writeString(reference);
		dest.writeString(tag);
		dest.writeString(label);
		dest.writeByte((byte) (active ? 1 : 0));

		// writeTypedList writes each element through its own writeToParcel. These element types
		// must therefore stay Parcelable, with creators that read in step with their writers.
		dest.writeTypedList(history);
		dest.writeTypedList(recentHistory);
		dest.writeTypedList(contacts);
		dest.writeTypedList(items);
		dest.writeTypedList(products);
		
		dest.writeString(status);

		dest.writeString(description);
		dest.writeByte((byte) (paid ? 1 : 0));
		dest.writeByte((byte) (ready ? 1 : 0));
		dest.writeByte((byte) (flagged ? 1 : 0));
		dest.writeByte((byte) (urgent ? 1 : 0));
		dest.writeByte((byte) (cancelled ? 1 : 0));
		dest.writeByte((byte) (archived ? 1 : 0));
		dest.writeByte((byte) (enabled ? 1 : 0));
		dest.writeByte((byte) (validated ? 1 : 0));
		dest.writeByte((byte) (exported ? 1 : 0));
		dest.writeByte((byte) (synced ? 1 : 0));
		dest.writeByte((byte) (closed ? 1 : 0));
		dest.writeByte((byte) (signed ? 1 : 0));
		dest.writeByte((byte) (approved ? 1 : 0));
		dest.writeByte((byte) (pending ? 1 : 0));
		dest.writeByte((byte) (printed ? 1 : 0));
		dest.writeString(result);
		dest.writeString(extra);

		dest.writeString(decision);
		dest.writeString(approval);
		dest.writeString(review);
		dest.writeString(outcome);
		dest.writeString(verdict);
		dest.writeString(resolution);
		dest.writeString(conclusion);
		dest.writeString(summary);

		dest.writeString(category);
		dest.writeString(subject);
		dest.writeString(type);
		dest.writeString(reason);
		dest.writeString(due);
		dest.writeString(ownerName);
		dest.writeString(deadline);
		dest.writeString(annotation);

		dest.writeString(identifier);
		dest.writeString(mark);
		dest.writeString(period);
		dest.writeString(origin);
		dest.writeString(lastUpdate);
		dest.writeString(batch);
		dest.writeString(code);
		dest.writeString(serial);

		dest.writeString(version);
		dest.writeString(layout);
		dest.writeString(revision);
		dest.writeString(source);
		dest.writeString(target);
		dest.writeString(route);
		dest.writeString(externalId);
		dest.writeString(hint);

		// Written even though pageSize has no setter, because the reader expects an int at this
		// position.
		dest.writeInt(pageSize);

		dest.writeInt(ordinal);
		dest.writeInt(rank);
		dest.writeInt(offset);
		dest.writeLong(createdAt);
		dest.writeLong(updatedAt);

		dest.writeString(memoText);
		// Unboxes confirmed to choose the byte, in the same 1 or 0 form as the primitive flags.
		dest.writeByte((byte) (confirmed ? 1 : 0));

		dest.writeTypedList(payments);

		dest.writeByte((byte) (blocked ? 1 : 0));
		dest.writeByte((byte) (locked ? 1 : 0));
		dest.writeByte((byte) (acceptAllowed ? 1 : 0));
		dest.writeString(accountId);
		dest.writeString(accountLine1);
		dest.writeString(accountLine2);
		dest.writeString(accountType);
		dest.writeInt(activeCount);
		dest.writeByte((byte) (additionalSource ? 1 : 0));
		dest.writeString(addressLine1);
		dest.writeString(addressLine2);
		dest.writeString(amDailyLimit);
		dest.writeString(amMonthlyLimit);
		dest.writeString(amOperationLimit);
		dest.writeString(amount);
		dest.writeString(amTemporaryLimitDate);
		dest.writeString(arrearsCommission);
		dest.writeString(arrearsInstallments);
		dest.writeString(arrearsInterest);
		dest.writeByte((byte) (authorized ? 1 : 0));
		dest.writeString(availableAmount);
		dest.writeString(balance);
		dest.writeString(bankCode);
		dest.writeString(bankName);
		dest.writeString(bcOperationLimit);
		dest.writeByte((byte) (blikEnabled ? 1 : 0));
		dest.writeByte((byte) (blikRequestEnabled ? 1 : 0));
		dest.writeTypedList(blockades);
		dest.writeByte((byte) (businessAccount ? 1 : 0));
		dest.writeByte((byte) (beMain ? 1 : 0));
		dest.writeByte((byte) (fund ? 1 : 0));
		dest.writeByte((byte) (orderCard ? 1 : 0));
		dest.writeByte((byte) (saveTemplate ? 1 : 0));
		dest.writeByte((byte) (sendCompany ? 1 : 0));
		dest.writeByte((byte) (sendOther ? 1 : 0));
		dest.writeByte((byte) (sendPersonal ? 1 : 0));
		dest.writeByte((byte) (supply ? 1 : 0));
		dest.writeByte((byte) (transfer ? 1 : 0));
		dest.writeByte((byte) (transferAsCompany ? 1 : 0));
		dest.writeByte((byte) (transferInternal ? 1 : 0));
		dest.writeByte((byte) (transferOther ? 1 : 0));
		dest.writeByte((byte) (withdrawSignature ? 1 : 0));
		dest.writeByte((byte) (card ? 1 : 0));
		dest.writeByte((byte) (closable ? 1 : 0));
		dest.writeTypedList(contractors);
		dest.writeByte((byte) (corporateEnabled ? 1 : 0));
		dest.writeString(currency);
		dest.writeString(currentInterest);
		dest.writeString(date);
		dest.writeByte((byte) (debitAllowed ? 1 : 0));
		dest.writeByte((byte) (defaultAccount ? 1 : 0));
		dest.writeString(defaultAccountNumber);
		dest.writeByte((byte) (definedAvailable ? 1 : 0));
		dest.writeString(displayNumber);
		dest.writeString(eeOperationLimit);
		dest.writeString(endInterest);
		dest.writeByte((byte) (excluded ? 1 : 0));
		dest.writeByte((byte) (expressTransferAllowed ? 1 : 0));
		dest.writeByte((byte) (externalTransferAllowed ? 1 : 0));
		dest.writeByte((byte) (favourite ? 1 : 0));
		dest.writeString(firstName);
		dest.writeByte((byte) (foreignReady ? 1 : 0));
		dest.writeByte((byte) (foreignTransferAllowed ? 1 : 0));
		dest.writeByte((byte) (frAllowed ? 1 : 0));
		dest.writeByte((byte) (activeLoan ? 1 : 0));
		dest.writeByte((byte) (hidden ? 1 : 0));
		dest.writeByte((byte) (historyEnabled ? 1 : 0));
		dest.writeString(iban);
		dest.writeString(ibDailyLimit);
		dest.writeString(ibMonthlyLimit);
		dest.writeString(ibOperationLimit);
		dest.writeString(ibTemporaryLimitDate);
		dest.writeString(id);
		dest.writeByte((byte) (inactive ? 1 : 0));
		dest.writeString(interestRate);
		dest.writeByte((byte) (jointAccount ? 1 : 0));
		dest.writeInt(limit);
		dest.writeByte((byte) (loanEligible ? 1 : 0));
		dest.writeString(maturityDate);
		dest.writeString(name);
		dest.writeByte((byte) (orderEnabled ? 1 : 0));
		dest.writeByte((byte) (ownAccount ? 1 : 0));
		dest.writeString(owner2);
		dest.writeString(owner3);
		dest.writeString(owner4);
		dest.writeString(ownerAddress1);
		dest.writeString(ownerAddress2);
		dest.writeString(ownerAddress3);
		dest.writeByte((byte) (ownTransferAllowed ? 1 : 0));
		dest.writeString(penaltyInterest);
		dest.writeByte((byte) (pendingEnabled ? 1 : 0));
		dest.writeTypedList(pendingHistory);
		dest.writeByte((byte) (personalAccount ? 1 : 0));
		dest.writeByte((byte) (phoneTransferDisabled ? 1 : 0));
		dest.writeByte((byte) (plnTransferAllowed ? 1 : 0));
		dest.writeByte((byte) (premium ? 1 : 0));
		dest.writeByte((byte) (primaryDefault ? 1 : 0));
		dest.writeByte((byte) (primarySource ? 1 : 0));
		dest.writeString(psdDailyLimit);
		dest.writeString(psdMonthlyLimit);
		dest.writeString(psdOperationLimit);
		dest.writeString(psdTemporaryLimitDate);
		dest.writeByte((byte) (quickLoanEnabled ? 1 : 0));
		dest.writeByte((byte) (regularTransferAllowed ? 1 : 0));
		dest.writeString(renewal);
		dest.writeByte((byte) (restricted ? 1 : 0));
		dest.writeByte((byte) (retailEnabled ? 1 : 0));
		dest.writeByte((byte) (secondaryDefault ? 1 : 0));
		dest.writeByte((byte) (secondarySource ? 1 : 0));
		dest.writeString(shopOperationLimit);
		dest.writeByte((byte) (signAllowed ? 1 : 0));
		dest.writeInt(smartCardCount);
		dest.writeByte((byte) (special ? 1 : 0));
		dest.writeString(spIdentifier);
		dest.writeByte((byte) (taxTransferAllowed ? 1 : 0));
		dest.writeString(temporaryLimit);
		dest.writeString(title);
		dest.writeByte((byte) (topUpAllowed ? 1 : 0));
		dest.writeByte((byte) (transferAllowed ? 1 : 0));
		dest.writeString(userId);
		dest.writeString(vatAccountNumber);
		// The final two ints. Anything appended to the Parcel must go after level in both methods.
		dest.writeInt(viewType);
		dest.writeInt(level);
	}

	public void setRecentHistory(ArrayList<History> recentHistory) {
		this.recentHistory = recentHistory;
	}

	public ArrayList<History> getRecentHistory() {
		return recentHistory;
	}

	/**
	 * Returns the live list, so an element added through it is part of the record and is parcelled
	 * with it.
	 */
	public ArrayList<ProductDetails> getProducts() {
		return products;
	}

	public void setProducts(ArrayList<ProductDetails> products) {
		this.products = products;
	}

	public String getMemoText() {
		return memoText;
	}

	public void setMemoText(String memoText) {
		this.memoText = memoText;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public void setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
	}

	public void setPayments(ArrayList<Payment2> payments) {
		this.payments = payments;
	}

	public ArrayList<Payment2> getPayments() {
		return payments;
	}

	public void setBlocked(Boolean blocked) {
		this.blocked = blocked;
	}

	public Boolean getBlocked() {
		return blocked;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public Boolean getLocked() {
		return locked;
	}

	/**
	 * loanOffer is not parcelled. A record rebuilt from a Parcel gets a new empty LoanOffer
	 * instead of the one set here.
	 */
	public void setLoanOffer(LoanOffer loanOffer) {
		this.loanOffer = loanOffer;
	}

	/**
	 * historyItems is not parcelled either. After a round trip through a Parcel this list is empty
	 * again.
	 */
	public void setHistoryItems(ArrayList<HistoryItem> historyItems) {
		this.historyItems = historyItems;
	}

	public ArrayList<HistoryItem> getHistoryItems() {
		return historyItems;
	}

	public boolean isAcceptAllowed() {
		return acceptAllowed;
	}

	public void setAcceptAllowed(boolean acceptAllowed) {
		this.acceptAllowed = acceptAllowed;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getAccountLine1() {
		return accountLine1;
	}

	public String getAccountLine2() {
		return accountLine2;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	/**
	 * What the bank allows from this account: domestic transfers, in PLN and express, own
	 * transfers and split payments from it.
	 */
	public void setTransfersAllowed(boolean allowed) {
		// All nine flags take one value, and each has its own getter. For example,
		// setTransfersAllowed(false) also makes isDebitAllowed, isRetailEnabled and
		// isPrimarySource return false. Later, one flag can be changed only where its own setter
		// exists.
		primarySource = allowed;
		retailEnabled = allowed;
		transfer = allowed;
		transferAllowed = allowed;
		plnTransferAllowed = allowed;
		expressTransferAllowed = allowed;
		regularTransferAllowed = allowed;
		debitAllowed = allowed;
		ownTransferAllowed = allowed;
	}

	/**
	 * Whether the bank allows foreign (European) transfers from this account: the Payments tab's
	 * tile and the account picker of the foreign form.
	 */
	public void setForeignTransfersAllowed(boolean allowed) {
		// Three flags are kept equal, so isForeignReady, isForeignTransferAllowed and isFrAllowed
		// all answer the same after this call.
		foreignReady = allowed;
		foreignTransferAllowed = allowed;
		frAllowed = allowed;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public boolean isAdditionalSource() {
		return additionalSource;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public String getAmDailyLimit() {
		return amDailyLimit;
	}

	public void setAmDailyLimit(String amDailyLimit) {
		this.amDailyLimit = amDailyLimit;
	}

	public String getAmMonthlyLimit() {
		return amMonthlyLimit;
	}

	public void setAmMonthlyLimit(String amMonthlyLimit) {
		this.amMonthlyLimit = amMonthlyLimit;
	}

	public String getAmOperationLimit() {
		return amOperationLimit;
	}

	public void setAmOperationLimit(String amOperationLimit) {
		this.amOperationLimit = amOperationLimit;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getAmTemporaryLimitDate() {
		return amTemporaryLimitDate;
	}

	public String getArrearsCommission() {
		return arrearsCommission;
	}

	public String getArrearsInstallments() {
		return arrearsInstallments;
	}

	public String getArrearsInterest() {
		return arrearsInterest;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public String getAvailableAmount() {
		return availableAmount;
	}

	/**
	 * The same value as getAvailableAmount, under a second name.
	 */
	public String getAvailableBalance() {
		return availableAmount;
	}

	public void setAvailableAmount(String availableAmount) {
		this.availableAmount = availableAmount;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getBankCode() {
		return bankCode;
	}

	public String getBankName() {
		return bankName;
	}

	public String getBcOperationLimit() {
		return bcOperationLimit;
	}

	public boolean isBlikEnabled() {
		return blikEnabled;
	}

	public void setBlikEnabled(boolean blikEnabled) {
		// Both fields take the value, so setBlikEnabled(false) also clears pending. No other
		// method in this class writes pending.
		this.blikEnabled = blikEnabled;
		// an account that can serve BLIK is what the home screen's BLIK panel counts (isPending)
		this.pending = blikEnabled;
	}

	public boolean isBlikRequestEnabled() {
		return blikRequestEnabled;
	}

	public ArrayList<HistoryItem> getBlockades() {
		return blockades;
	}

	public boolean isBusinessAccount() {
		return businessAccount;
	}

	public boolean canBeMain() {
		return beMain;
	}

	public void setCanBeMain(boolean beMain) {
		this.beMain = beMain;
	}

	public void setCanFund(boolean fund) {
		this.fund = fund;
	}

	public boolean canFund() {
		return fund;
	}

	public boolean canOrderCard() {
		return orderCard;
	}

	public void setCanOrderCard(boolean orderCard) {
		this.orderCard = orderCard;
	}

	public boolean canSaveTemplate() {
		return saveTemplate;
	}

	public void setSaveTemplate(boolean saveTemplate) {
		this.saveTemplate = saveTemplate;
	}

	public boolean canSendCompany() {
		return sendCompany;
	}

	public boolean canSendOther() {
		return sendOther;
	}

	public boolean canSendPersonal() {
		return sendPersonal;
	}

	public boolean canSupply() {
		return supply;
	}

	public boolean canTransfer() {
		return transfer;
	}

	public boolean canTransferAsCompany() {
		return transferAsCompany;
	}

	public boolean canTransferInternal() {
		return transferInternal;
	}

	public boolean canTransferOther() {
		return transferOther;
	}

	public boolean canWithdrawSignature() {
		return withdrawSignature;
	}

	public void setWithdrawSignature(boolean withdrawSignature) {
		this.withdrawSignature = withdrawSignature;
	}

	public boolean isCard() {
		return card;
	}

	public boolean isClosable() {
		return closable;
	}

	public void setClosable(boolean closable) {
		this.closable = closable;
	}

	/**
	 * Stores the given list reference. A null list is parcelled as null and comes back null.
	 */
	public void setContractors(ArrayList<Contractor2> contractors) {
		this.contractors = contractors;
	}

	public boolean isCorporateEnabled() {
		return corporateEnabled;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getCurrentInterest() {
		return currentInterest;
	}

	/**
	 * date is a plain string, separate from the createdAt and updatedAt timestamps.
	 */
	public void setDate(String date) {
		this.date = date;
	}

	public boolean isDebitAllowed() {
		return debitAllowed;
	}

	/** The product's number, as the screens that show it under "Dekret" name it. */
	public String getDecree() {
		// The same value as getAccountNumber and getNumber.
		return getNumber();
	}

	public String getDefaultAccountNumber() {
		return defaultAccountNumber;
	}

	public boolean isDefinedAvailable() {
		return definedAvailable;
	}

	public void setDefinedAvailable(boolean definedAvailable) {
		this.definedAvailable = definedAvailable;
	}

	/** Whether deposits may be opened from the account: its closable flag ("lokaty"). */
	public boolean isDepositAllowed() {
		return isClosable();
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public void setDisplayNumber(String displayNumber) {
		this.displayNumber = displayNumber;
	}

	public String getEeOperationLimit() {
		return eeOperationLimit;
	}

	public String getEndInterest() {
		return endInterest;
	}

	public boolean isExcluded() {
		return excluded;
	}

	public boolean isExpressTransferAllowed() {
		return expressTransferAllowed;
	}

	public boolean isExternalTransferAllowed() {
		return externalTransferAllowed;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public String getFirstName() {
		return firstName;
	}

	public boolean isForeignReady() {
		return foreignReady;
	}

	public boolean isForeignTransferAllowed() {
		return foreignTransferAllowed;
	}

	public boolean isFrAllowed() {
		return frAllowed;
	}

	public boolean hasActiveLoan() {
		return activeLoan;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isHistoryEnabled() {
		return historyEnabled;
	}

	public void setHistoryEnabled(boolean historyEnabled) {
		this.historyEnabled = historyEnabled;
	}

	public String getIban() {
		return iban;
	}

	public String getIbDailyLimit() {
		return ibDailyLimit;
	}

	public void setIbDailyLimit(String ibDailyLimit) {
		this.ibDailyLimit = ibDailyLimit;
	}

	public String getIbMonthlyLimit() {
		return ibMonthlyLimit;
	}

	public void setIbMonthlyLimit(String ibMonthlyLimit) {
		this.ibMonthlyLimit = ibMonthlyLimit;
	}

	public String getIbOperationLimit() {
		return ibOperationLimit;
	}

	public void setIbOperationLimit(String ibOperationLimit) {
		this.ibOperationLimit = ibOperationLimit;
	}

	public String getIbTemporaryLimitDate() {
		return ibTemporaryLimitDate;
	}

	public String getId() {
		return id;
	}

	/** The product's number, as the deposit and history screens name it. */
	public String getAccountNumber() {
		return getNumber();
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isInactive() {
		return inactive;
	}

	public String getInterestRate() {
		return interestRate;
	}

	public void setInterestRate(String interestRate) {
		this.interestRate = interestRate;
	}

	public boolean isJointAccount() {
		return jointAccount;
	}

	/**
	 * The int limit, which is parcelled as an int between jointAccount and loanEligible.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}

	public boolean isLoanEligible() {
		return loanEligible;
	}

	public void setLoanEligible(boolean loanEligible) {
		this.loanEligible = loanEligible;
	}

	public String getMaturityDate() {
		return maturityDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOrderEnabled() {
		return orderEnabled;
	}

	public boolean isOwnAccount() {
		return ownAccount;
	}

	public void setOwnAccount(boolean ownAccount) {
		this.ownAccount = ownAccount;
	}

	/** The holder's name, the first owner line of the product screens. */
	public String getOwner1() {
		// getOwnerName and getOwnerLine1 return the same field, so all three names give the same
		// string.
		return ownerName;
	}

	public String getOwner2() {
		return owner2;
	}

	public String getOwner3() {
		return owner3;
	}

	public String getOwner4() {
		return owner4;
	}

	public String getOwnerAddress1() {
		return ownerAddress1;
	}

	public String getOwnerAddress2() {
		return ownerAddress2;
	}

	public String getOwnerAddress3() {
		return ownerAddress3;
	}

	public boolean isOwnTransferAllowed() {
		return ownTransferAllowed;
	}

	public String getPenaltyInterest() {
		return penaltyInterest;
	}

	public boolean isPendingEnabled() {
		return pendingEnabled;
	}

	public void setPendingEnabled(boolean pendingEnabled) {
		this.pendingEnabled = pendingEnabled;
	}

	public void setPendingHistory(ArrayList<History> pendingHistory) {
		this.pendingHistory = pendingHistory;
	}

	public boolean isPersonalAccount() {
		return personalAccount;
	}

	public void setPersonalAccount(boolean personalAccount) {
		this.personalAccount = personalAccount;
	}

	public boolean isPhoneTransferDisabled() {
		return phoneTransferDisabled;
	}

	public void setPlaces(ArrayList<Place> places) {
		this.places = places;
	}

	public boolean isPlnTransferAllowed() {
		return plnTransferAllowed;
	}

	public boolean isPremium() {
		return premium;
	}

	/** An active account (as the session's account list marks it). */
	public boolean isPrimary() {
		return active;
	}

	public boolean isPrimaryDefault() {
		return primaryDefault;
	}

	public boolean isPrimarySource() {
		return primarySource;
	}

	public String getPsdDailyLimit() {
		return psdDailyLimit;
	}

	public String getPsdMonthlyLimit() {
		return psdMonthlyLimit;
	}

	public String getPsdOperationLimit() {
		return psdOperationLimit;
	}

	public String getPsdTemporaryLimitDate() {
		return psdTemporaryLimitDate;
	}

	public boolean isQuickLoanEnabled() {
		return quickLoanEnabled;
	}

	public void setQuickLoanEnabled(boolean quickLoanEnabled) {
		this.quickLoanEnabled = quickLoanEnabled;
	}

	public boolean isRegularTransferAllowed() {
		return regularTransferAllowed;
	}

	/** A deposit's renewal, as the close screen names it. */
	public String getRenewable() {
		return getRenewal();
	}

	public String getRenewal() {
		return renewal;
	}

	public void setRenewal(String renewal) {
		this.renewal = renewal;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public boolean isRetailEnabled() {
		return retailEnabled;
	}

	public boolean isSecondaryDefault() {
		return secondaryDefault;
	}

	public boolean isSecondarySource() {
		return secondarySource;
	}

	public String getShopOperationLimit() {
		return shopOperationLimit;
	}

	/** Whether transfers from the account may be signed (signAllowed). */
	public boolean isSignable() {
		return signAllowed;
	}

	public boolean isSignAllowed() {
		return signAllowed;
	}

	/**
	 * Parcelled as an int between signAllowed and special.
	 */
	public void setSmartCardCount(int smartCardCount) {
		this.smartCardCount = smartCardCount;
	}

	public void setSignAllowed(boolean signAllowed) {
		this.signAllowed = signAllowed;
	}

	public int getSmartCardCount() {
		return smartCardCount;
	}

	public boolean isSpecial() {
		return special;
	}

	public String getSpIdentifier() {
		return spIdentifier;
	}

	public boolean isTaxTransferAllowed() {
		return taxTransferAllowed;
	}

	public String getTemporaryLimit() {
		return temporaryLimit;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isTopUpAllowed() {
		return topUpAllowed;
	}

	public void setTopUpAllowed(boolean topUpAllowed) {
		this.topUpAllowed = topUpAllowed;
	}

	public boolean isTransferAllowed() {
		return transferAllowed;
	}

	public String getUserId() {
		return userId;
	}

	/** A deposit's variable rate, which the details screen reads as isActive. */
	public boolean isVariableRate() {
		return isActive();
	}

	/** The account's VAT account of split payments, which the split-payment form reads as its code. */
	public void setVatAccountNumber(String vatAccountNumber) {
		this.vatAccountNumber = vatAccountNumber;
		// Keeps code in step with the VAT account number. setCode alone does not touch
		// vatAccountNumber, so calling it afterwards leaves the two different.
		setCode(vatAccountNumber);
	}

	public String getVatAccountNumber() {
		return vatAccountNumber;
	}

	/** The split-payment (VAT) account, as the legacy transfer panel names it. */
	public String getSplitAccountNumber() {
		return getVatAccountNumber();
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}

	/**
	 * Reads the defaultAccount flag, not defaultAccountNumber.
	 */
	public boolean isDefault() {
		return defaultAccount;
	}

	public void setDefault(boolean defaultAccount) {
		this.defaultAccount = defaultAccount;
	}

	public boolean isBlocked() {
		// setBlocked can store null. A null counts as not blocked here, while getBlocked returns
		// the box as it is.
		return blocked != null && blocked;
	}

	public boolean isPending() {
		return pending;
	}

	public String getCountry() {
		return country;
	}

	public String getOwnerName() {
		return ownerName;
	}

	/** The owner's name and address as the lines a transfer's sender shows. */
	public String getOwnerLine1() {
		return ownerName;
	}

	public String getOwnerLine2() {
		// The sender's second line is the street field, not addressLine1 or ownerAddress1.
		return street;
	}

	public String getOwnerLine3() {
		// Joins the postal code and city with a space and trims the result. For example, "" and
		// "Gdynia" give "Gdynia", and two empty strings give "". A null part is concatenated as
		// the text "null".
		return (postalCode + " " + city).trim();
	}

	public String getOwnerLine4() {
		// This record supplies no fourth sender line. The result is always the empty string.
		return "";
	}
}
