package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mobile authorization (or Sm@rt Karta notification) of a Customer, parcelled as part of its
 * list. description is its plain description, content the fields of the operation separated by
 * character 25. Times are milliseconds; timeoutMillis is the moment the authorization expires.
 */
public class Task implements Parcelable {

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {

        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    private int id;
    private String orderId = "";
    private int type;
    private String typeName = "";
    private int status;
    private int priority;
    private boolean pending;
    private boolean accepted;
    private boolean active;
    private String description = "";
    private String content = "";
    private long timestamp;
    private long timeoutMillis;

    public Task() {}

    /** One authorization of the list reply: its description, and the fields of its operation joined by character 25. */
    public Task(int id, String orderId, int type, String typeName, int status, int priority, boolean pending,
                boolean accepted, boolean active, String description, String content, long timestamp, long timeoutMillis) {
        this.id = id;
        this.orderId = orderId;
        this.type = type;
        this.typeName = typeName;
        this.status = status;
        this.priority = priority;
        this.pending = pending;
        this.accepted = accepted;
        this.active = active;
        this.description = description;
        this.content = content;
        this.timestamp = timestamp;
        this.timeoutMillis = timeoutMillis;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    private Task(Parcel source) {
        id = source.readInt();
        orderId = source.readString();
        type = source.readInt();
        typeName = source.readString();
        status = source.readInt();
        priority = source.readInt();
        pending = source.readByte() != 0;
        accepted = source.readByte() != 0;
        active = source.readByte() != 0;
        description = source.readString();
        content = source.readString();
        timestamp = source.readLong();
        timeoutMillis = source.readLong();
    }

    public int getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * A Sm@rt Karta notification read as the Sm@rt Karta screens read it: its content (the fields
     * of the operation, separated by U+0019), its time, the moment it stops being open (getTimeout,
     * getEndTime) and whether it is still open.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getDate() {
        return timestamp;
    }

    public long getTimeout() {
        return timeoutMillis;
    }

    public long getEndTime() {
        return timeoutMillis;
    }

    public boolean getEnabled() {
        return active;
    }

    public void setEnabled(boolean enabled) {
        this.active = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(orderId);
        dest.writeInt(type);
        dest.writeString(typeName);
        dest.writeInt(status);
        dest.writeInt(priority);
        dest.writeByte((byte) (pending ? 1 : 0));
        dest.writeByte((byte) (accepted ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(description);
        dest.writeString(content);
        dest.writeLong(timestamp);
        dest.writeLong(timeoutMillis);
    }
}
