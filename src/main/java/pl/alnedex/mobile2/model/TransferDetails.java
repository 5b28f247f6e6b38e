/*
 * Holds a title, a favorite flag and four more strings, and copies them to and from an Android
 * Parcel in a fixed order.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TransferDetails implements Parcelable {

    /**
     * Android rebuilds TransferDetails from a parcel through this public static CREATOR field;
     * newArray only allocates null slots.
     */
    public static final Parcelable.Creator<TransferDetails> CREATOR = new Parcelable.Creator<TransferDetails>() {

        @Override
        public TransferDetails createFromParcel(Parcel parcel) {
            return newTransferDetails(parcel);
        }

        @Override
        public TransferDetails[] newArray(int i) {
            return newTransferDetailsArray(i);
        }

        public TransferDetails newTransferDetails(Parcel parcel) {
            return new TransferDetails(parcel);
        }

        public TransferDetails[] newTransferDetailsArray(int i) {
            return new TransferDetails[i];
        }
    };
    private String bankName;
    private String bic;
    private String country;
    private String iban;
    /**
     * A boxed Boolean, so setFavorite can store null. It must be non-null when writeToParcel runs,
     * because that method calls booleanValue() on it.
     */
    private Boolean favorite;
    private String title;

    public TransferDetails() {
        this.title = "";
        this.favorite = false;
        this.iban = "";
        this.bic = "";
        this.bankName = "";
        this.country = "";
    }

    /**
     * Reads title, favorite as a byte, iban, bic, bankName and country, the order writeToParcel
     * writes; the favorite byte reads as true when it is nonzero.
     */
    protected TransferDetails(Parcel parcel) {
        this.title = "";
        this.favorite = false;
        this.iban = "";
        this.bic = "";
        this.bankName = "";
        this.country = "";
        this.title = parcel.readString();
        this.favorite = parcel.readByte() != 0;
        this.iban = parcel.readString();
        this.bic = parcel.readString();
        this.bankName = parcel.readString();
        this.country = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean getFavorite() {
        return this.favorite;
    }

    public String getTitle() {
        return this.title;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.title);
        // true becomes 1 and false becomes 0, the single byte the parcel constructor reads back
        // between title and iban.
        parcel.writeByte((byte) (this.favorite.booleanValue() ? 1 : 0));
        parcel.writeString(this.iban);
        parcel.writeString(this.bic);
        parcel.writeString(this.bankName);
        parcel.writeString(this.country);
    }
}
