package pl.alnedex.mobile2.model;

/**
 * Defined payment. ByDefinedComparator orders payments by name.
 */
public class Payment extends BaseModel {

    private String name = "";

    public String getName() {
        return name;
    }

}
