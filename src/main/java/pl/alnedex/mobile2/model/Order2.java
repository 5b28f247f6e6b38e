/*
 * An order record that can be passed between Android components as a Parcel. It carries
 * descriptive strings, a count, a position, six boolean flags, a status text, a comment, a list of
 * OrderLine entries and a list of HistoryItem entries. writeToParcel and the private Parcel
 * constructor walk the fields in one fixed sequence that differs from declaration order. Position
 * comes between extra and reference, the two lists follow, then the six flags as bytes, then
 * statusText and comment. Setters store values directly, with no checks and no copying of lists.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Order2 implements Parcelable {

    private String code = "";
    private String title = "";
    private String subtitle = "";
    /**
     * count starts at -1 until setCount is called; in the Parcel it sits right after subtitle.
     */
    private int count = -1;
    private String description = "";
    private String detail = "";
    private String notes = "";
    private String color = "";
    private String icon = "";
    private String url = "";
    private String imageUrl = "";
    private String label = "";
    private String extra = "";
    private String reference = "";
    /**
     * Six flags, all false by default. In the Parcel each is one byte, 1 for true and 0 for false,
     * and any non-zero byte reads back as true.
     */
    private boolean
            flagged = false,
            active = false,
            hidden = false,
            locked = false,
            archived = false,
            deleted = false;
    /**
     * statusText starts as "-" rather than "", so it is never empty until a setter replaces it.
     */
    private String statusText = "-";
    private String comment = "";
    private int position = 1;
    /**
     * Both lists start empty. setItems and setProducts replace them with the caller's list by
     * reference. A list that was null when written reads back from a Parcel as null, not as an
     * empty list.
     */
    private ArrayList<OrderLine> items = new ArrayList<>();
    private ArrayList<HistoryItem> products = new ArrayList<>();

    /**
     * Reads fields in the same order writeToParcel writes them. A new field must be added at the
     * same position on both sides, or every later value lands in the wrong field.
     */
    private Order2(Parcel in) {
        code = in.readString();
        title = in.readString();
        subtitle = in.readString();
        count = in.readInt();
        description = in.readString();
        detail = in.readString();
        notes = in.readString();
        color = in.readString();
        icon = in.readString();
        url = in.readString();
        imageUrl = in.readString();
        label = in.readString();
        extra = in.readString();
        position = in.readInt();
        reference = in.readString();
        // OrderLine and HistoryItem entries are rebuilt by their own CREATORs. A HistoryItem read
        // this way carries only its timestamp, title, subtitle and footer, and its priority is
        // back at 1.
        items = in.createTypedArrayList(OrderLine.CREATOR);
        products = in.createTypedArrayList(HistoryItem.CREATOR);
        flagged = in.readByte() != 0;
        active = in.readByte() != 0;
        hidden = in.readByte() != 0;
        locked = in.readByte() != 0;
        archived = in.readByte() != 0;
        deleted = in.readByte() != 0;
        statusText = in.readString();
        comment = in.readString();
    }

    public Order2() {
    }

    public String getCode() {
        return code;
    }

    public void setItems(ArrayList<OrderLine> items) {
        this.items = items;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUrl() {
        return url;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getPosition() {
        return position;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getReference() {
        return reference;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public ArrayList<OrderLine> getItems() {
        return items;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<HistoryItem> getProducts() {
        return products;
    }

    public void setProducts(ArrayList<HistoryItem> products) {
        this.products = products;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public boolean getFlagged() {
        return flagged;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean getActive() {
        return active;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public boolean getHidden() {
        return hidden;
    }

    public String getComment() {
        return comment;
    }

    public boolean getLocked() {
        return locked;
    }

    public boolean getArchived() {
        return archived;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public String getStatusText() {
        return statusText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(count);
        dest.writeString(description);
        dest.writeString(detail);
        dest.writeString(notes);
        dest.writeString(color);
        dest.writeString(icon);
        dest.writeString(url);
        dest.writeString(imageUrl);
        dest.writeString(label);
        dest.writeString(extra);
        // position is written here, out of declaration order, to mirror the read between extra and
        // reference in the Parcel constructor.
        dest.writeInt(position);
        dest.writeString(reference);
        dest.writeTypedList(items);
        dest.writeTypedList(products);
        dest.writeByte((byte) (flagged ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (locked ? 1 : 0));
        dest.writeByte((byte) (archived ? 1 : 0));
        dest.writeByte((byte) (deleted ? 1 : 0));
        dest.writeString(statusText);
        dest.writeString(comment);
    }

    public static final Creator<Order2> CREATOR = new Creator<Order2>() {
        @Override
        public Order2 createFromParcel(Parcel in) {
            return new Order2(in);
        }

        @Override
        public Order2[] newArray(int size) {
            return new Order2[size];
        }
    };
}
