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
    /** the consents of the order; each must be accepted */
    private ArrayList<Contact2> consents = new ArrayList<>();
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

    /** The account the card is for (the order's account number). */
    public String getCardNumber() {
        return accountId;
    }

    /** 3-D Secure on, as the order sends it. */
    public boolean getCardSequence() {
        return ready;
    }

    public String getCardHolder() {
        return houseNumber;
    }

    public String getCardBranch() {
        return flatNumber;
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

    public ArrayList<Contact2> getConsents() {
        return consents;
    }

    /** The card types offered, as the details and confirm screens name them. */
    public ArrayList<AccountDetails> getCardTypes() {
        return photos;
    }

    public ArrayList<AccountDetails> getAccounts() {
        return photos;
    }

    /** The delivery address as the main screen shows it: "hint tag, label caption/note". */
    public String getHint() {
        return postalCode;
    }

    public String getTag() {
        return city;
    }

    public String getLabel() {
        return street;
    }

    public String getCaption() {
        return houseNumber;
    }

    public String getNote() {
        return flatNumber;
    }
}
