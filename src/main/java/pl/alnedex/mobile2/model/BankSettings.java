package pl.alnedex.mobile2.model;

import java.util.ArrayList;

/**
 * Settings of the current bank order, kept as Gson JSON under the order id + "16" in
 * SecurePreferences (App.loadSettings / saveSettings). banks holds the per-profile entries.
 * Flags that the bank sends as text are "yes"/"true" when on.
 */
public class BankSettings {

    private ArrayList<Bank> banks = new ArrayList<>();
    private ArrayList<MedicalRecord> accounts = new ArrayList<>();
    private String bankId = "";
    private String operatorId = "";
    private String defaultAccountNumber = "";
    private String blikEnabled = "";
    private String cardsEnabled = "";
    private String smartCardEnabled = "";
    private boolean blikFavoritesOnly;
    private boolean mobileAuthEnabled;
    private boolean phoneBlockingEnabled;
    /** the products are loaded at login, before the home screen, unless the settings say otherwise */
    private boolean loadUserData = true;
    private boolean accessEnabled;
    private boolean aliasRegistered;
    private boolean blikRequestEnabled;
    private boolean contactsEnabled;
    /** the same after the PIN login (loadUserData: after the fingerprint login) */
    private boolean customerSyncEnabled = true;
    private boolean limitsInfoHidden;
    private boolean requireConfirm;
    private String bankCode = "";
    private String confirmMode = "";
    private String phoneNumber = "";
    private String preferredAccount = "";
    private String receivingAccount = "";
    private String userId = "";

    public BankSettings() {}

    public ArrayList<Bank> getBanks() {
        return banks;
    }

    public void setBanks(ArrayList<Bank> banks) {
        this.banks = banks;
    }

    public ArrayList<MedicalRecord> getAccounts() {
        return accounts;
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getDefaultAccountNumber() {
        return defaultAccountNumber;
    }

    public String getBlikEnabled() {
        return blikEnabled;
    }

    public String getCardsEnabled() {
        return cardsEnabled;
    }

    public String getSmartCardEnabled() {
        return smartCardEnabled;
    }

    public void setSmartCardEnabled(String smartCardEnabled) {
        this.smartCardEnabled = smartCardEnabled;
    }

    public boolean isBlikFavoritesOnly() {
        return blikFavoritesOnly;
    }

    public boolean isMobileAuthEnabled() {
        return mobileAuthEnabled;
    }

    public boolean isPhoneBlockingEnabled() {
        return phoneBlockingEnabled;
    }

    public void setPhoneBlockingEnabled(boolean phoneBlockingEnabled) {
        this.phoneBlockingEnabled = phoneBlockingEnabled;
    }

    public boolean shouldLoadUserData() {
        return loadUserData;
    }

    public boolean isAccessEnabled() {
        return accessEnabled;
    }

    public boolean isAliasRegistered() {
        return aliasRegistered;
    }

    public boolean isBlikRequestEnabled() {
        return blikRequestEnabled;
    }

    public boolean isContactsEnabled() {
        return contactsEnabled;
    }

    public boolean isCustomerSyncEnabled() {
        return customerSyncEnabled;
    }

    public boolean isLimitsInfoHidden() {
        return limitsInfoHidden;
    }

    public boolean isRequireConfirm() {
        return requireConfirm;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getConfirmMode() {
        return confirmMode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPreferredAccount() {
        return preferredAccount;
    }

    public String getReceivingAccount() {
        return receivingAccount;
    }

    public String getUserId() {
        return userId;
    }
}
