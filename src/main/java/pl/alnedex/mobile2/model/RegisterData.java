package pl.alnedex.mobile2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data collected while a device is registered with a bank, passed between the registration
 * screens. The activation code comes either from the QR code (36 characters: identifier,
 * verification code and bank code) or from the bank's web page redirect (identifier,
 * verification code and a token); state protects that redirect.
 */
public class RegisterData implements Parcelable {

    public static final Parcelable.Creator<RegisterData> CREATOR = new Parcelable.Creator<RegisterData>() {

        @Override
        public RegisterData createFromParcel(Parcel source) {
            return new RegisterData(source);
        }

        @Override
        public RegisterData[] newArray(int size) {
            return new RegisterData[size];
        }
    };

    private String state = "";
    /** first 24 characters of the activation code */
    private String identifier = "";
    /** next 8 characters of the activation code */
    private String verificationCode = "";
    /** last 4 characters of the QR text */
    private String bankCode = "";
    /** id of the bank chosen from the bank list */
    private String bankId = "";
    private String token = "";
    /** internet banking login */
    private String ident = "";
    private String profileName = "";
    private String pin = "";

    public RegisterData() {}

    /** Reads the fields in the order writeToParcel writes them. */
    private RegisterData(Parcel source) {
        state = source.readString();
        identifier = source.readString();
        verificationCode = source.readString();
        bankCode = source.readString();
        bankId = source.readString();
        token = source.readString();
        ident = source.readString();
        profileName = source.readString();
        pin = source.readString();
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * The whole activation code, identifier and verification code: the Base64 key that encrypts
     * the registration request.
     */
    public String getSecret() {
        return identifier + verificationCode;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state);
        dest.writeString(identifier);
        dest.writeString(verificationCode);
        dest.writeString(bankCode);
        dest.writeString(bankId);
        dest.writeString(token);
        dest.writeString(ident);
        dest.writeString(profileName);
        dest.writeString(pin);
    }
}
