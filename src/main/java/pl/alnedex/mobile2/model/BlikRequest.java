package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A BLIK payment request, sent (direction "WY") or received ("WE"), as listed by the bank or
 * being written by the user. Dates are the bank's "yyyy-MM-dd HH:mm:ss" text.
 */
public class BlikRequest implements Parcelable {

    public static final Parcelable.Creator<BlikRequest> CREATOR = new Parcelable.Creator<BlikRequest>() {

        @Override
        public BlikRequest createFromParcel(Parcel source) {
            return new BlikRequest(source);
        }

        @Override
        public BlikRequest[] newArray(int size) {
            return new BlikRequest[size];
        }
    };

    private String id = "";
    private String paymentId = "";
    private String channelId = "";
    private String direction = "";
    private String status = "";
    private String state = "";
    private boolean read;
    private String recipientName = "";
    private String phonePrefix = "";
    private String phoneNumber = "";
    private String amount = "";
    private String commission = "";
    private String title = "";
    private String description = "";
    private String createDate = "";
    private String validDate = "";
    private String rejectReason = "";

    public BlikRequest() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private BlikRequest(Parcel source) {
        id = source.readString();
        paymentId = source.readString();
        channelId = source.readString();
        direction = source.readString();
        status = source.readString();
        state = source.readString();
        read = source.readByte() != 0;
        recipientName = source.readString();
        phonePrefix = source.readString();
        phoneNumber = source.readString();
        amount = source.readString();
        commission = source.readString();
        title = source.readString();
        description = source.readString();
        createDate = source.readString();
        validDate = source.readString();
        rejectReason = source.readString();
    }

    public String getId() {
        return id;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getDirection() {
        return direction;
    }

    public String getStatus() {
        return status;
    }

    public String getState() {
        return state;
    }

    public boolean isRead() {
        return read;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getPhonePrefix() {
        return phonePrefix;
    }

    public void setPhonePrefix(String phonePrefix) {
        this.phonePrefix = phonePrefix;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCommission() {
        return commission;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getValidDate() {
        return validDate;
    }

    public String getRejectReason() {
        return rejectReason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(paymentId);
        dest.writeString(channelId);
        dest.writeString(direction);
        dest.writeString(status);
        dest.writeString(state);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeString(recipientName);
        dest.writeString(phonePrefix);
        dest.writeString(phoneNumber);
        dest.writeString(amount);
        dest.writeString(commission);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(createDate);
        dest.writeString(validDate);
        dest.writeString(rejectReason);
    }
}
