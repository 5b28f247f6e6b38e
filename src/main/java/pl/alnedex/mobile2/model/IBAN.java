/*
 * Holds five strings and copies them to and from an Android Parcel. Unlike the other models here,
 * its no-argument constructor sets no defaults, so each field is null until it is set.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class IBAN implements Parcelable {

    /**
     * Android rebuilds an IBAN from a parcel through this public static field named CREATOR;
     * newArray only allocates empty slots.
     */
    public static final Parcelable.Creator<IBAN> CREATOR = new Parcelable.Creator<IBAN>() {

        @Override
        public IBAN createFromParcel(Parcel parcel) {
            return newIban(parcel);
        }

        @Override
        public IBAN[] newArray(int i) {
            return newIbanArray(i);
        }

        public IBAN newIban(Parcel parcel) {
            return new IBAN(parcel);
        }

        public IBAN[] newIbanArray(int i) {
            return new IBAN[i];
        }
    };
    private String bic;
    private String idkraj;
    private String kraj;
    private String nazwa;
    private String sepa;

    public IBAN() {
    }

    /**
     * Reads idkraj, kraj, bic, nazwa and sepa, which is the order writeToParcel writes and not the
     * order in which the fields are declared, so both must change together.
     */
    protected IBAN(Parcel parcel) {
        this.idkraj = parcel.readString();
        this.kraj = parcel.readString();
        this.bic = parcel.readString();
        this.nazwa = parcel.readString();
        this.sepa = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getBic() {
        return this.bic;
    }

    public String getIdkraj() {
        return this.idkraj;
    }

    public String getKraj() {
        return this.kraj;
    }

    public String getNazwa() {
        return this.nazwa;
    }

    public String getSepa() {
        return this.sepa;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public void setIdkraj(String idkraj) {
        this.idkraj = idkraj;
    }

    public void setKraj(String kraj) {
        this.kraj = kraj;
    }

    public void setNazwa(String nazwa) {
        this.nazwa = nazwa;
    }

    public void setSepa(String sepa) {
        this.sepa = sepa;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A null field is written as a null string and reads back as null.
        parcel.writeString(this.idkraj);
        parcel.writeString(this.kraj);
        parcel.writeString(this.bic);
        parcel.writeString(this.nazwa);
        parcel.writeString(this.sepa);
    }
}
