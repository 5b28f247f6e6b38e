package pl.alnedex.mobile2.model;

/**
 * Item details. ByNameIgnoreCaseComparator orders them by name, ignoring case.
 */
public class ItemDetails extends BaseModel {

    private String name = "";

    public String getName() {
        return name;
    }

}
