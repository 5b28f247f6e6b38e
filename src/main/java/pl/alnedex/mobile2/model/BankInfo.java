package pl.alnedex.mobile2.model;

/**
 * Bank entry. ByNameComparator orders banks by name, ignoring case.
 */
public class BankInfo extends BaseModel {

    private String name = "";

    public String getName() {
        return name;
    }

}
