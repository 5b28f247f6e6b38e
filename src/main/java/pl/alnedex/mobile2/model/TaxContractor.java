package pl.alnedex.mobile2.model;

/**
 * Tax office contractor. ByLabelComparator orders them by label, ignoring case.
 */
public class TaxContractor extends BaseModel {

    private String label = "";

    public String getLabel() {
        return label;
    }

}
