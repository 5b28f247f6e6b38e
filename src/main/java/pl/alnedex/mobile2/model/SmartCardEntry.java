package pl.alnedex.mobile2.model;

/**
 * One row of an ATM's cash (SmartCardDetailsFragment): the note's nominal, its currency, how many
 * there are and the cassette that holds them.
 */
public class SmartCardEntry {

    private String nominal = "";
    private String currency = "";
    private String quantity = "";
    private String cassette = "";

    public String getNominal() {
        return nominal;
    }

    public void setNominal(String nominal) {
        this.nominal = nominal;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getCassette() {
        return cassette;
    }

    public void setCassette(String cassette) {
        this.cassette = cassette;
    }
}
