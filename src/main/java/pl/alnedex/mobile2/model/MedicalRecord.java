package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Model passed between Android components as a Parcelable. The Parcel constructor and
 * writeToParcel together define the wire layout, so both must list the fields in the same order.
 */
public class MedicalRecord implements Parcelable {

	/**
	 * Android finds this field by the name CREATOR when unparcelling, so it must stay public,
	 * static and keep that name.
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
	private long createdAt = 0;
	private long updatedAt = 0;

	private String alias = "";
	private String reference = "";
	private String tag = "";
	private String label = "";
	private boolean active = false;

	/**
	 * The public constructor creates every list. After unparcelling, a list that was null when
	 * written comes back null, and an empty list comes back empty.
	 */
	private ArrayList<History> history;
	private ArrayList<History> recentHistory;
	private ArrayList<Contact> contacts;
	private ArrayList<HistoryItem> historyItems;
	private ArrayList<Item> items;

	private int level = 1;
	private String status = "no";
	private String description = "";
	private boolean paid = false;
	private boolean signed = false;
	private boolean approved = false;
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
	 * From here on, most string fields start as the placeholder "nieustawiony" rather than "", so
	 * a freshly built record does not report them as empty.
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
	/**
	 * identifier, source and externalId start as "", unlike the fields around them.
	 */
	private String identifier = "";
	private String mark = "nieustawiony";
	private String period = "nieustawiony";
	private String origin = "nieustawiony";
	private String lastUpdate = "nieustawiony";
	private String batch = "nieustawiony";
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
	 * confirmed, blocked and locked are boxed and writeToParcel unboxes them. Setting any of them
	 * to null makes parcelling throw NullPointerException.
	 */
	private Boolean confirmed = false;

	private ArrayList<Payment2> payments;
	private Boolean blocked = false;
	private Boolean locked = false;
	/**
	 * One shared instance for all records. The default locale is read once, when the class loads.
	 * It formats in the default time zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

	/**
	 * After this constructor every collection and loanOffer is non-null.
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
	 * Reads must match writeToParcel exactly. Moving, adding or dropping one read shifts every
	 * later value into the wrong field.
	 */
	private MedicalRecord(Parcel source) {
		// historyItems and loanOffer are not in the parcel, so they get fresh instances here
		// instead of staying null.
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
		// A boolean travels as one byte, and any non-zero byte reads back as true.
		active = source.readByte() != 0;
		// createTypedArrayList returns null when the writer recorded a null list.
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
		// The parameter named source hides the field, so the field has to be reached through this.
		this.source = source.readString();
		target = source.readString();
		route = source.readString();
		externalId = source.readString();
		hint = source.readString();
		// pageSize and offset have no setters, so apart from their defaults this is the only place
		// that assigns them.
		pageSize = source.readInt();
		ordinal = source.readInt();
		rank = source.readInt();
		offset = source.readInt();
		createdAt = source.readLong();
		updatedAt = source.readLong();

		memoText = source.readString();
		confirmed = source.readByte() != 0;

		payments = source.createTypedArrayList(Payment2.CREATOR);

		blocked = source.readByte() != 0;
		locked = source.readByte() != 0;
	}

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

	public void setActiveValue(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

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
	 * Turns epoch millis into yyyy-MM-dd in the default time zone. For example, 0 gives
	 * "1970-01-01" under UTC but "1969-12-31" in zones behind UTC.
	 */
	public String formatDate(long date) {
		return MedicalRecord.formatDate(toDate(date));
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later changes on either side are
	 * shared. Null is accepted and also survives parcelling.
	 */
	public void setHistory(ArrayList<History> history) {
		this.history = history;
	}

	/**
	 * Returns the internal list, so changes made by the caller alter this record.
	 */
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
		// 0 means the parcel carries no special contents such as file descriptors.
		return 0;
	}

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
		// Each boolean is written as a single byte, 1 for true and 0 for false.
		dest.writeByte((byte) (active ? 1 : 0));

		// writeTypedList records a null list as null, so it is not turned into an empty list on
		// the other side.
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

		dest.writeInt(pageSize);

		dest.writeInt(ordinal);
		dest.writeInt(rank);
		dest.writeInt(offset);
		dest.writeLong(createdAt);
		dest.writeLong(updatedAt);

		dest.writeString(memoText);
		dest.writeByte((byte) (confirmed ? 1 : 0));

		dest.writeTypedList(payments);

		dest.writeByte((byte) (blocked ? 1 : 0));
		dest.writeByte((byte) (locked ? 1 : 0));
	}

	public void setRecentHistory(ArrayList<History> recentHistory) {
		this.recentHistory = recentHistory;
	}

	public ArrayList<History> getRecentHistory() {
		return recentHistory;
	}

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

	public void setLoanOffer(LoanOffer loanOffer) {
		this.loanOffer = loanOffer;
	}

	public void setHistoryItems(ArrayList<HistoryItem> historyItems) {
		this.historyItems = historyItems;
	}

	public ArrayList<HistoryItem> getHistoryItems() {
		return historyItems;
	}
}
