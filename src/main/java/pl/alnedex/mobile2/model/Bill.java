package pl.alnedex.mobile2.model;

/**
 * A transfer execution type (for example standard or urgent) offered for a transfer; description
 * is Base64 text shown when the type is picked. A blank code marks a type with no code.
 */
public class Bill {

    private String code = "";
    private String name = "";
    private String description = "";

    public Bill() {}

    public Bill(String code, String name, String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    /** The execution method's code, which the split-payment form calls its id. */
    public String getId() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
