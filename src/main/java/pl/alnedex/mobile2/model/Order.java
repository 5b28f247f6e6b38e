package pl.alnedex.mobile2.model;

import java.util.ArrayList;

/**
 * One bank this device is registered with, as stored (Gson JSON list under key "1" in
 * SecurePreferences) and, for the current one, the state of its session. userId is the customer
 * id followed by the digits of the bank label; it prefixes this order's SecurePreferences keys.
 * The fields under "session state" are cleared before the orders are stored.
 */
public class Order {

    private String userId = "";
    private boolean active;
    private boolean selected;
    private ArrayList<Customer> customers = new ArrayList<>();
    private Credentials credentials = new Credentials();
    private BankInfo bankInfo = new BankInfo();
    /** the logged-in customer's personal data */
    private ClientDetails client = new ClientDetails();
    private String topSheetText = "";
    private String authMethod = "";
    private boolean requestServiceEnabled;
    /** session state */
    private String sessionId = "";
    private OperationResult lastResponse = new OperationResult();
    private String status = "";
    private String title = "";
    private String description = "";
    private History history;
    private ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private Product2 product;
    /** the bank's branches and ATMs, as fetched for the branch map */
    private ArrayList<Place> branches = new ArrayList<>();

    public Order() {}

    /** The order's key (SecurePreferences "3" holds the selected one's): its userId. */
    public String getId() {
        return userId;
    }

    /** The payee screens' name for the userId, the prefix of this order's SecurePreferences keys. */
    public String getProfileId() {
        return userId;
    }

    public String getUserId() {
        return userId;
    }

    /** The login of this profile, its user id: its secure preferences are kept under it. */
    public String getLogin() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ArrayList<Customer> getCustomers() {
        return customers;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public BankInfo getBankInfo() {
        return bankInfo;
    }

    public void setBankInfo(BankInfo bankInfo) {
        this.bankInfo = bankInfo;
    }

    public ClientDetails getClient() {
        return client;
    }

    public String getTopSheetText() {
        return topSheetText;
    }

    public void setTopSheetText(String topSheetText) {
        this.topSheetText = topSheetText;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public boolean isRequestServiceEnabled() {
        return requestServiceEnabled;
    }

    public void setRequestServiceEnabled(boolean requestServiceEnabled) {
        this.requestServiceEnabled = requestServiceEnabled;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /** The status of the last reply, as the BLIK confirmation reads it. */
    public OperationResult getResponseStatus() {
        return lastResponse;
    }

    public OperationResult getLastResponse() {
        return lastResponse;
    }

    /** The payee screens' names for the last reply (getLastResponse). */
    public OperationResult getResponse() {
        return lastResponse;
    }

    public OperationResult getLastResult() {
        return lastResponse;
    }

    public void setLastResponse(OperationResult lastResponse) {
        this.lastResponse = lastResponse;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setHistory(History history) {
        this.history = history;
    }

    public void setHistoryItems(ArrayList<HistoryItem> historyItems) {
        this.historyItems = historyItems;
    }

    public void setProduct(Product2 product) {
        this.product = product;
    }

    /**
     * The start data's widget account, shown on the login screen's top sheet: its balance, its
     * currency, the share of the available funds and the last operation. They are the session state
     * that setStatus, setTitle, setDescription and setHistory write (and clear before storing).
     */
    public String getBalance() {
        return status;
    }

    public String getCurrency() {
        return title;
    }

    public String getAvailablePercent() {
        return description;
    }

    public History getLastOperation() {
        return history;
    }

    public ArrayList<Place> getBranches() {
        return branches;
    }
}
