package pl.alnedex.mobile2.model;

import java.util.ArrayList;

/**
 * A card order, read with Gson from the bank's card-order reply and completed by the card-order
 * screens: the card types to choose from (the chosen one is active), the account the card is
 * for, the delivery address and the 3-D Secure choice.
 */
public class Cart {

    /** card types offered; the active one is ordered */
    private ArrayList<AccountDetails> photos = new ArrayList<>();
    private String accountId = "";
    private String description = "";
    private String cardNumber = "";
    private String cardSequence = "";
    private String cardHolder = "";
    private String cardBranch = "";
    private String postalCode = "";
    private String city = "";
    private String street = "";
    private String houseNumber = "";
    private String flatNumber = "";
    /** 3-D Secure on */
    private boolean ready = true;

    public Cart() {}

    public ArrayList<AccountDetails> getPhotos() {
        return photos;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getDescription() {
        return description;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardSequence() {
        return cardSequence;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getCardBranch() {
        return cardBranch;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getFlatNumber() {
        return flatNumber;
    }

    public void setFlatNumber(String flatNumber) {
        this.flatNumber = flatNumber;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
