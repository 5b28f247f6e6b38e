package pl.alnedex.mobile2.model;

/**
 * Tax office contractor. ByLabelComparator orders them by label, ignoring case.
 */
public class TaxContractor extends BaseModel {

    private String label = "";

    private String accountNumber = "";
    private String address = "";
    private String city = "";
    private String code = "";
    private String name = "";
    private String name1 = "";
    private String name2 = "";
    private String imageUrl = "";
    private String url = "";

    public String getLabel() {
        return label;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getName1() {
        return name1;
    }

    public String getName2() {
        return name2;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setName(String name) {
        this.name = name;
    }
}
