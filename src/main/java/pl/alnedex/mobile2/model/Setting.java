package pl.alnedex.mobile2.model;

/**
 * A named per-bank setting, kept as a Gson list under the order id + "17" in SecurePreferences.
 */
public class Setting {

    private String name = "";
    private String value = "";

    public Setting() {}

    public Setting(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
