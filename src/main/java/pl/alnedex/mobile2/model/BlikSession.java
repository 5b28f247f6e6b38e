package pl.alnedex.mobile2.model;

/**
 * A generated BLIK code, read with Gson from the bank's reply. createdAt and expiresAt are
 * "yyyy-MM-dd HH:mm:ss" times; validitySeconds is how long the code is valid. While the code is
 * valid App polls for the operation it authorizes, which is identified by id, name and key.
 */
public class BlikSession {

    private String code = "";
    private String juniorCode = "";
    private String amount = "";
    private String accountName = "";
    private String createdAt = "";
    private String validitySeconds = "";
    private String expiresAt = "";
    private String shown = "";
    private String id = "";
    private String name = "";
    private String key = "";

    public BlikSession() {}

    public String getCode() {
        return code;
    }

    public String getJuniorCode() {
        return juniorCode;
    }

    public String getAmount() {
        return amount;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getValiditySeconds() {
        return validitySeconds;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setShown(String shown) {
        this.shown = shown;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
