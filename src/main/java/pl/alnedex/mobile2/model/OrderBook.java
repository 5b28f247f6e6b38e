package pl.alnedex.mobile2.model;

import java.util.ArrayList;

/**
 * The banks this device is registered with and the one in use (the session), as loaded by
 * App.syncSession from SecurePreferences. timeOffset is the difference between the device clock
 * and the bank's clock, in milliseconds.
 */
public class OrderBook {

    private ArrayList<Order> orders = new ArrayList<>();
    /** An empty order until a bank is loaded, so the first screens read blank settings. */
    private Order currentOrder = new Order();
    private long timeOffset;
    /** The pending transfers of the account the pending list shows (pobierzOczekujace). */
    private ArrayList<Transfer> pendingTransfers = new ArrayList<>();
    /** The top-up operators of the bank (name, amounts: "10,20,50" or a range "5-100") and its top-up terms, Base64. */
    private ArrayList<NamedValue> operators = new ArrayList<>();
    private String agreement = "";

    public OrderBook() {}

    /**
     * The order in use: the bank whose session the requests run in.
     */
    public Order getCurrentOrder() {
        return currentOrder;
    }

    /**
     * The order in use, under the name most callers use for it; the same as getCurrentOrder.
     */
    public Order getSession() {
        return currentOrder;
    }

    public ArrayList<NamedValue> getOperators() {
        return operators;
    }

    public void setOperators(ArrayList<NamedValue> operators) {
        this.operators = operators;
    }

    public String getAgreement() {
        return agreement;
    }

    public void setAgreement(String agreement) {
        this.agreement = agreement;
    }

    public void setCurrentOrder(Order currentOrder) {
        this.currentOrder = currentOrder;
    }

    /**
     * Forgets the loaded orders and the current one, so that the next App.syncSession loads them
     * again from SecurePreferences.
     */
    public void clearSession() {
        orders = new ArrayList<>();
        currentOrder = new Order();
        timeOffset = 0;
        operators = new ArrayList<>();
        agreement = "";
    }

    public ArrayList<Order> getOrders() {
        return orders;
    }

    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public ArrayList<Transfer> getPendingTransfers() {
        return pendingTransfers;
    }

    public void setPendingTransfers(ArrayList<Transfer> pendingTransfers) {
        this.pendingTransfers = pendingTransfers;
    }
}
