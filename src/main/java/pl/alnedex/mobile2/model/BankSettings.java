package pl.alnedex.mobile2.model;

import java.util.ArrayList;

import pl.alnedex.mobile2.di.App;

/**
 * Settings of the current bank order, kept as Gson JSON under the order id + "16" in
 * SecurePreferences (App.loadSettings / saveSettings). banks holds the per-profile entries.
 * Flags that the bank sends as text are "yes"/"true" when on.
 */
public class BankSettings {

    private ArrayList<Bank> banks = new ArrayList<>();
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
    private String confirmMode = "";
    private String phoneNumber = "";
    private String receivingAccount = "";
    private String userId = "";

    public BankSettings() {}

    public ArrayList<Bank> getBanks() {
        return banks;
    }

    public void setBanks(ArrayList<Bank> banks) {
        this.banks = banks;
    }

    /** The accounts of the session's current profile. */
    public ArrayList<MedicalRecord> getAccounts() {
        return App.component.app().findActiveItem().getAccounts();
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

    public void setAccessEnabled(boolean accessEnabled) {
        this.accessEnabled = accessEnabled;
    }

    public boolean isAliasRegistered() {
        return aliasRegistered;
    }

    public void setAliasRegistered(boolean aliasRegistered) {
        this.aliasRegistered = aliasRegistered;
    }

    public boolean isBlikRequestEnabled() {
        return blikRequestEnabled;
    }

    public boolean isContactsEnabled() {
        return contactsEnabled;
    }

    public void setContactsEnabled(boolean contactsEnabled) {
        this.contactsEnabled = contactsEnabled;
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

    public void setRequireConfirm(boolean requireConfirm) {
        this.requireConfirm = requireConfirm;
    }

    /** The key of the current profile's entry in banks: its token. */
    public String getBankCode() {
        return App.component.app().findActiveItem().getToken();
    }

    public String getConfirmMode() {
        return confirmMode;
    }

    public void setConfirmMode(String confirmMode) {
        this.confirmMode = confirmMode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** The account of BLIK phone transfers: the current profile's BLIK account. */
    public String getPreferredAccount() {
        return App.component.app().findActiveItem().getBlikAccount();
    }

    public String getReceivingAccount() {
        return receivingAccount;
    }

    public void setReceivingAccount(String receivingAccount) {
        this.receivingAccount = receivingAccount;
    }

    public String getUserId() {
        return userId;
    }
}
