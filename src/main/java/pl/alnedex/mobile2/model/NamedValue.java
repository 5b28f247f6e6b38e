/*
 * Holds a name, a description and a value as strings. Each starts empty and is read or replaced
 * through plain getters and setters, so none is null unless a setter is given null.
 */
package pl.alnedex.mobile2.model;

public class NamedValue {

    private String name = "";
    private String description = "";
    private String value = "";

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
