package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A BLIK operation waiting for the customer's decision, built from a reply or push whose fields
 * are separated by character 25: kind, operationId, title, text, sender, reference, details,
 * category, description, timeoutSeconds, createdAt and the optional note and extra, in that order.
 * createdAt is a "yyyy-MM-dd HH:mm:ss" time and the operation expires timeoutSeconds after it.
 */
public class PushMessage implements Parcelable {

    public static final Parcelable.Creator<PushMessage> CREATOR = new Parcelable.Creator<PushMessage>() {

        @Override
        public PushMessage createFromParcel(Parcel source) {
            return new PushMessage(source);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };

    private String kind = "";
    private String operationId = "";
    private String title = "";
    private String text = "";
    private String sender = "";
    private String reference = "";
    private String details = "";
    private String category = "";
    private String description = "";
    private String timeoutSeconds = "";
    private String createdAt = "";
    private String note = "";
    private String extra = "";
    private String user = "";
    private String type = "";
    private String requestId = "";
    private String orderId = "";
    private String acceptance = "";
    private int state;
    private int status;

    public PushMessage() {}

    /*
     * The names the BLIK screens read a BLIK operation by (App.loginResponse fills the fields from
     * the bank's reply in the order kind, id, title, text, sender, reference, details, category,
     * description, timeout, created, note, extra; the code it polls for is the user).
     */
    public String getTransactionType() {
        return kind;
    }

    public String getTransactionId() {
        return operationId;
    }

    public String getPid() {
        return operationId;
    }

    public String getAmount() {
        return text;
    }

    public String getRecipient() {
        return sender;
    }

    public String getRecipientLine1() {
        return reference;
    }

    public String getRecipientLine2() {
        return details;
    }

    public String getUrl() {
        return category;
    }

    public String getTypeText() {
        return description;
    }

    public String getExpirationDelay() {
        return timeoutSeconds;
    }

    public String getFee() {
        return note;
    }

    public String getBlikCode() {
        return user;
    }

    /** The result's lines: recipient, its two lines, the title and the amount. */
    public String getLine1() {
        return sender;
    }

    public String getLine2() {
        return reference;
    }

    public String getLine3() {
        return details;
    }

    public String getLine4() {
        return title;
    }

    public String getLine5() {
        return text;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    private PushMessage(Parcel source) {
        kind = source.readString();
        operationId = source.readString();
        title = source.readString();
        text = source.readString();
        sender = source.readString();
        reference = source.readString();
        details = source.readString();
        category = source.readString();
        description = source.readString();
        timeoutSeconds = source.readString();
        createdAt = source.readString();
        note = source.readString();
        extra = source.readString();
        user = source.readString();
        type = source.readString();
        requestId = source.readString();
        orderId = source.readString();
        acceptance = source.readString();
        state = source.readInt();
        status = source.readInt();
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(String timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /** The polling's name of the request id (the code's key), which the answer to the operation sends. */
    public String getSessionId() {
        return requestId;
    }

    public void setSessionId(String sessionId) {
        this.requestId = sessionId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /** The decision flag of a BLIK operation, sent back with the user's answer. */
    public String getAcceptance() {
        return acceptance;
    }

    public void setAcceptance(String acceptance) {
        this.acceptance = acceptance;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(kind);
        dest.writeString(operationId);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(sender);
        dest.writeString(reference);
        dest.writeString(details);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeString(timeoutSeconds);
        dest.writeString(createdAt);
        dest.writeString(note);
        dest.writeString(extra);
        dest.writeString(user);
        dest.writeString(type);
        dest.writeString(requestId);
        dest.writeString(orderId);
        dest.writeString(acceptance);
        dest.writeInt(state);
        dest.writeInt(status);
    }
}
