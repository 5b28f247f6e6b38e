package pl.alnedex.mobile2.model;

/**
 * The settings of one profile of the current bank order (id "-1" is the main profile), kept in
 * BankSettings. Flags are "yes"/"true" when on: enabled tells whether BLIK is switched on for the
 * profile, blikActive whether BLIK is active at the bank, smartCardFlag whether Sm@rt Karta is.
 */
public class Bank {

    private String id = "";
    private String companyName = "";
    private String enabled = "";
    private String blikActive = "";
    private String account = "";
    private String availableFunds = "";
    private String smartCardFlag = "";
    private String smartKartaAccount = "";

    public Bank() {}

    public String getId() {
        return id;
    }

    /** The profile id the entry belongs to (its id). */
    public String getCustomerId() {
        return getId();
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The BLIK settings screen names the entry by its login: the profile's id. */
    public String getLogin() {
        return id;
    }

    public void setLogin(String login) {
        this.id = login;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getEnabled() {
        return enabled;
    }

    public String getActiveFlag() {
        return getEnabled();
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getBlikActive() {
        return blikActive;
    }

    public String getBlikFlag() {
        return getBlikActive();
    }

    public void setBlikActive(String blikActive) {
        this.blikActive = blikActive;
    }

    /** The profile's BLIK account ("0" or blank: none). */
    public String getBlikAlias() {
        return account;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAvailableFunds() {
        return availableFunds;
    }

    public void setAvailableFunds(String availableFunds) {
        this.availableFunds = availableFunds;
    }

    public String getSmartCardFlag() {
        return smartCardFlag;
    }

    public void setSmartCardFlag(String smartCardFlag) {
        this.smartCardFlag = smartCardFlag;
    }

    public String getSmartKartaAccount() {
        return smartKartaAccount;
    }

    public void setSmartKartaAccount(String smartKartaAccount) {
        this.smartKartaAccount = smartKartaAccount;
    }
}
