package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A flat record passed between Android components through a Parcel. The constructor and
 * writeToParcel must handle the fields in the same fixed order.
 */
public class Item extends BaseModel implements Parcelable {

    /**
     * The Parcelable contract requires this static CREATOR field. It rebuilds an Item through the
     * private Parcel constructor.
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
    private int count3;
    private String type;
    private String status;
    private String extra;
    private boolean enabled = false;

    /**
     * Sort key of ByValueComparator. It is not written to the Parcel.
     */
    private String value;

    public Item() {
    }

    /**
     * Reads must match writeToParcel exactly: position, fifteen strings, count3, three strings,
     * then enabled as a byte. Adding, removing or reordering a field on only one side shifts every
     * later read.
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
        // enabled travels as a single byte, and any nonzero value reads as true.
        enabled = source.readByte() != 0;
    }

    public int getPosition() {
        return position;
    }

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
     * Stores into count3, which is written to the parcel between email and type.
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

    @Override
    public int describeContents() {
        // Returns 0 because the contents include no file descriptors.
        return 0;
    }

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
        // Written as 1 or 0 to match the nonzero test in the Parcel constructor.
        dest.writeByte((byte) (enabled ? 1 : 0));
    }
}
