/*
 * Holds one client's personal, address, contact and identity data, plus the fields of a money
 * transfer: amount, commissions, recipient, title, currency and the sender's account, balance and
 * name. Every field is a plain string that starts as "", so a getter returns "" rather than null
 * until a setter stores something else. Setters store what they are given, null included, with no
 * checks. getIdentityNumber is the only derived value; it picks between the PESEL and NIP fields.
 */
package pl.alnedex.mobile2.model;

public class ClientDetails {

    /**
     * Name fields start as "", so reading them before any set gives an empty string, not null.
     */
    private String name = "";
    private String surname = "";

    /**
     * Street address parts; the apartment number stays "" when none was set.
     */
    private String street = "";
    private String houseNumber = "";
    private String apartmentNumber = "";

    /**
     * Postal and locality fields, kept as free text with no format check on the postal code.
     */
    private String postalCode = "";
    private String region = "";
    private String city = "";
    private String country = "";

    private String phone = "";
    private String email = "";

    /**
     * Identity fields read by getIdentityNumber: pesel is tried first and nip is the fallback.
     */
    private String pesel = "";
    private String nip = "";
    private String clientNumber = "";

    /**
     * Transfer fields kept as strings: amount, commissions and senderBalance are not parsed or
     * validated here. Any number conversion or formatting is left to the code that reads them.
     */
    private String amount = "";
    private String commissions = "";
    private String idFds = "";
    private String phoneNumber = "";
    private String prefix = "";
    private String recipientName = "";
    private String title = "";
    private String currency = "";
    private String senderAccount = "";
    private String senderAccountId = "";
    private String senderBalance = "";
    private String senderName = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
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

    public String getApartmentNumber() {
        return apartmentNumber;
    }

    public void setApartmentNumber(String apartmentNumber) {
        this.apartmentNumber = apartmentNumber;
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

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getClientNumber() {
        return clientNumber;
    }

    public String getPesel() {
        return pesel;
    }

    public void setPesel(String pesel) {
        this.pesel = pesel;
    }

    /**
     * The client's identity number: the PESEL of a person, else the NIP of a firm.
     */
    public String getIdentityNumber() {
        // Both a null and an empty pesel fall through to nip. For example, pesel "" with nip "123"
        // gives "123". A non-empty pesel wins even when nip is also set. When both are empty the
        // result is "", and when pesel is empty and nip was set to null the result is null.
        return pesel == null || pesel.isEmpty() ? nip : pesel;
    }

    public String getNip() {
        return nip;
    }

    public void setNip(String nip) {
        this.nip = nip;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCommissions() {
        return commissions;
    }

    public void setCommissions(String commissions) {
        this.commissions = commissions;
    }

    public String getIdFds() {
        return idFds;
    }

    public void setIdFds(String idFds) {
        this.idFds = idFds;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSenderAccount() {
        return senderAccount;
    }

    public void setSenderAccount(String senderAccount) {
        this.senderAccount = senderAccount;
    }

    public String getSenderAccountId() {
        return senderAccountId;
    }

    public void setSenderAccountId(String senderAccountId) {
        this.senderAccountId = senderAccountId;
    }

    public String getSenderBalance() {
        return senderBalance;
    }

    public void setSenderBalance(String senderBalance) {
        this.senderBalance = senderBalance;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
