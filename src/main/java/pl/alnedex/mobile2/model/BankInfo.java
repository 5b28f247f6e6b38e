package pl.alnedex.mobile2.model;

import java.util.ArrayList;

/**
 * Bank entry. ByNameComparator orders banks by name, ignoring case.
 */
public class BankInfo extends BaseModel {

    private String name = "";

    private String id = "";
    private String code = "";
    private String secondaryName = "";
    private String street = "";
    private String postalCode = "";
    private String city = "";
    private String description = "";
    private String url = "";
    private String line1 = "";
    private String line2 = "";
    private String line3 = "";
    private String line4 = "";
    private String line5 = "";
    private String phone = "";
    private String email = "";
    private String nip = "";
    private String regon = "";
    /**
     * Cached detail items; AppUtils.clearCachedDetails empties them before an order is stored.
     */
    private ArrayList<Item> items = new ArrayList<>();

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getLine3() {
        return line3;
    }

    public String getLine4() {
        return line4;
    }

    public String getLine5() {
        return line5;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getNip() {
        return nip;
    }

    public String getRegon() {
        return regon;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }
}
