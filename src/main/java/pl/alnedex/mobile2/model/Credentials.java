package pl.alnedex.mobile2.model;

/**
 * The registration of this device with one bank, part of an Order. label is the bank name given
 * at registration, token and registrationNumber come from the registration reply, encryptedKey is
 * the device's private key encrypted with the PIN. Every request envelope is built from the
 * other keys: arg2 is clientId, arg3 is secret RSA-encrypted with publicKey, arg4 is the request
 * encrypted with serverKey, and it is posted to serviceUrl.
 */
public class Credentials {

    private String customerId = "";
    private String label = "";
    private String login = "";
    private String token = "";
    private String registrationNumber = "";
    private String encryptedKey = "";
    private String serverKey = "";
    private String clientId = "";
    private String secret = "";
    private String publicKey = "";
    private String serviceUrl = "";
    private String biometricKey = "";
    private String fingerprintData = "";
    private String accentColor = "";

    public Credentials() {}

    /**
     * Stores the accent colour the bank sent at login, so the theme can be restored before the
     * next login.
     */
    public void saveAccentColor(String accentColor) {
        this.accentColor = accentColor;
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

    public String getClientId() {
        return clientId;
    }

    public String getSecret() {
        return secret;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setBiometricKey(String biometricKey) {
        this.biometricKey = biometricKey;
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
