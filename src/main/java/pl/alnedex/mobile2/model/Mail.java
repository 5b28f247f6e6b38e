package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message of the secure mailbox: the customer's question and the bank's reply. The message and
 * the response are Base64 text.
 */
public class Mail implements Parcelable {

    public static final Parcelable.Creator<Mail> CREATOR = new Parcelable.Creator<Mail>() {

        @Override
        public Mail createFromParcel(Parcel source) {
            return new Mail(source);
        }

        @Override
        public Mail[] newArray(int size) {
            return new Mail[size];
        }
    };

    private String id = "";
    private String type = "";
    private String title = "";
    private String date = "";
    private String message = "";
    private String response = "";
    private String responseDate = "";

    public Mail() {}

    /** One message of the mailbox reply. */
    public Mail(String id, String type, String title, String date, String message, String response, String responseDate) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.date = date;
        this.message = message;
        this.response = response;
        this.responseDate = responseDate;
    }

    /** Reads the fields in the order writeToParcel writes them. */
    private Mail(Parcel source) {
        id = source.readString();
        type = source.readString();
        title = source.readString();
        date = source.readString();
        message = source.readString();
        response = source.readString();
        responseDate = source.readString();
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }

    public String getResponseDate() {
        return responseDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(date);
        dest.writeString(message);
        dest.writeString(response);
        dest.writeString(responseDate);
    }
}
