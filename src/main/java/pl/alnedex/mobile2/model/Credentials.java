package pl.alnedex.mobile2.model;

/**
 * The registration of this device with one bank, part of an Order. label is the bank name given
 * at registration, token (the device token) and registrationNumber (the device id) come from the
 * registration reply, and a login reply may renew them; encryptedKey is the device's private key
 * encrypted with the PIN. Every request envelope is built from the keys: arg2 is the device id
 * (getClientId), arg3 the device token (getSecret) RSA-encrypted with publicKey, arg4 the request
 * encrypted with serverKey, and it is posted to the path whose TOTP key is serviceUrl.
 */
public class Credentials {

    private String customerId = "";
    private String label = "";
    private String login = "";
    private String token = "";
    private String registrationNumber = "";
    private String encryptedKey = "";
    private String serverKey = "";
    private String publicKey = "";
    private String serviceUrl = "";
    /**
     * the biometric key: the fingerprint-bound cipher's encryption of the key the fingerprint login
     * signs with, and its IV ("encrypted;iv"), as enabling biometrics stores it
     */
    private String fingerprintData = "";
    /** the app's accent (colorAccent) until the bank sends its own at login */
    private String accentColor = "#009470";
    private String seed = "";
    /** the bank's logos (Base64) for the light and the dark theme */
    private String savedImage = "";
    private String customImage = "";

    public Credentials() {}

    /**
     * Stores the accent colour the bank sent at login, so the theme can be restored before the
     * next login.
     */
    public void saveAccentColor(String accentColor) {
        this.accentColor = accentColor;
    }

    /** the bank's logo for the light theme, Base64 */
    public String getSavedImage() {
        return savedImage;
    }

    /** the bank's logo for the dark theme, Base64 */
    public String getCustomImage() {
        return customImage;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setRegistrationNumber(String registrationNumber) {
        this.registrationNumber = registrationNumber;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public String getServerKey() {
        return serverKey;
    }

    public void setServerKey(String serverKey) {
        this.serverKey = serverKey;
    }

    public String getClientId() {
        return registrationNumber;
    }

    public String getSecret() {
        return token;
    }

    /** The device token the login reply renews; getDefaultUserToken is the one in use. */
    public void setUserToken(String userToken) {
        this.token = userToken;
    }

    public String getDefaultUserToken() {
        return token;
    }

    /** The device id the login reply renews; getDefaultUserSession is the one in use. */
    public void setUserSession(String userSession) {
        this.registrationNumber = userSession;
    }

    public String getDefaultUserSession() {
        return registrationNumber;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setBiometricKey(String biometricKey) {
        this.fingerprintData = biometricKey;
    }

    public String getFingerprintData() {
        return fingerprintData;
    }

    public void setFingerprintData(String fingerprintData) {
        this.fingerprintData = fingerprintData;
    }

    public String getAccentColor() {
        return accentColor;
    }
}
