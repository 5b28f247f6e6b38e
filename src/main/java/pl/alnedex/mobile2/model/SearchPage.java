package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Search result page passed as a Parcelable. The parcel carries no field names, so writeToParcel
 * and the Parcel constructor must handle the same fields in the same order with the same types.
 */
public class SearchPage implements Parcelable {

    //Private members
    private String title = "";
    private String description = "";
    private boolean enabled = false;
    private String note = "";
    private ArrayList<Account> items = new ArrayList<>();
    private ArrayList<Product> entries = new ArrayList<>();
    /**
     * A new page starts at index 1, not 0.
     */
    private int pageIndex = 1;

    //Constructors
    public SearchPage() {

    }

    /**
     * Reads title, description, the enabled byte, note, items, entries and pageIndex. This must match
     * the write order exactly, or every value after the first mismatch is read wrong.
     */
    private SearchPage(Parcel p) {
        this.title = p.readString();
        this.description = p.readString();
        // A boolean travels as one byte, and any nonzero byte reads as true.
        this.enabled = p.readByte() != 0;
        this.note = p.readString();
        // createTypedArrayList returns null if a null list was written, so items and entries may
        // be null after unparcelling.
        this.items = p.createTypedArrayList(Account.CREATOR);
        this.entries = p.createTypedArrayList(Product.CREATOR);
        this.pageIndex = p.readInt();
    }

    //Public methods
    public String getTitle() {
        return title;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(ArrayList<Account> items) {
        this.items = items;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEntries(ArrayList<Product> entries) {
        this.entries = entries;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int describeContents() {
        return 0;
    }

    public String getNote() {
        return note;
    }

    public ArrayList<Account> getItems() {
        return items;
    }

    public ArrayList<Product> getEntries() {
        return entries;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Writes in the order the Parcel constructor reads. A new field must be added at the same
     * position in both methods.
     */
    public void writeToParcel(Parcel Dest, int flags) {
        Dest.writeString(this.title);
        Dest.writeString(this.description);
        Dest.writeByte((byte) (this.enabled ? 1 : 0));
        Dest.writeString(this.note);
        Dest.writeTypedList(this.items);
        Dest.writeTypedList(this.entries);
        Dest.writeInt(this.pageIndex);
    }

    public static final Creator<SearchPage> CREATOR = new Creator<SearchPage>() {

        @Override
        public SearchPage createFromParcel(Parcel in) {
            return new SearchPage(in);
        }

        @Override
        public SearchPage[] newArray(int size) {
            return new SearchPage[size];
        }

    };

    /** The segment can be applied for in the app, through the e-ID step (edoApp). */
    public boolean hasEdoApplication() {
        return enabled;
    }

    /** The address of the bank's online application form (ewniosek). */
    public String getApplicationLink() {
        return note;
    }

    /** 1 for a segment card, 0 for the empty list's placeholder row. */
    public int getViewType() {
        return pageIndex;
    }
}
