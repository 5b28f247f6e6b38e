/*
 * Holds four strings, arg1 to arg4, and copies them to and from an Android Parcel in that order.
 */
package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Pom implements Parcelable {

    /**
     * Android rebuilds a Pom from a parcel through this public static CREATOR field; newArray only
     * allocates slots that start null.
     */
    public static final Parcelable.Creator<Pom> CREATOR = new Parcelable.Creator<Pom>() {
        @Override
        public Pom createFromParcel(Parcel parcel) {
            return newPom(parcel);
        }

        @Override
        public Pom[] newArray(int i) {
            return newPomArray(i);
        }

        public Pom newPom(Parcel parcel) {
            return new Pom(parcel);
        }

        public Pom[] newPomArray(int i) {
            return new Pom[i];
        }
    };
    private String arg1;
    private String arg2;
    private String arg3;
    private String arg4;

    public Pom() {
        this.arg1 = "";
        this.arg2 = "";
        this.arg3 = "";
        this.arg4 = "";
    }

    /**
     * Public, unlike every other parcel constructor here, so other code can also build a Pom
     * directly from a Parcel. The reads overwrite the "" defaults, so a string written as null
     * comes back null.
     */
    public Pom(Parcel parcel) {
        this.arg1 = "";
        this.arg2 = "";
        this.arg3 = "";
        this.arg4 = "";
        this.arg1 = parcel.readString();
        this.arg2 = parcel.readString();
        this.arg3 = parcel.readString();
        this.arg4 = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getArg1() {
        return this.arg1;
    }

    public String getArg2() {
        return this.arg2;
    }

    public String getArg3() {
        return this.arg3;
    }

    public String getArg4() {
        return this.arg4;
    }

    public void setArg1(String arg1) {
        this.arg1 = arg1;
    }

    public void setArg2(String arg2) {
        this.arg2 = arg2;
    }

    public void setArg3(String arg3) {
        this.arg3 = arg3;
    }

    public void setArg4(String arg4) {
        this.arg4 = arg4;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must stay arg1 to arg4 to match the parcel constructor's reads.
        parcel.writeString(this.arg1);
        parcel.writeString(this.arg2);
        parcel.writeString(this.arg3);
        parcel.writeString(this.arg4);
    }
}
