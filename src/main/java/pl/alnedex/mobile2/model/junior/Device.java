package pl.alnedex.mobile2.model.junior;

import android.os.Parcel;
import android.os.Parcelable;

import pl.alnedex.mobile2.model.BaseModel;

/**
 * A device of a Junior child, read from the "urzadzenia" XML of the bank's reply.
 */
public class Device extends BaseModel implements Parcelable {

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {

        @Override
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    private String id = "";
    private String name = "";
    private String code = "";
    private String expiryDate = "";

    public Device() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private Device(Parcel source) {
        id = source.readString();
        name = source.readString();
        code = source.readString();
        expiryDate = source.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(expiryDate);
    }
}
