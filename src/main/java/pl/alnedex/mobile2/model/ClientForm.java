package pl.alnedex.mobile2.model;

/**
 * The new-client application form that NewClientActivity holds for its steps. The product form
 * response fills in the RODO text.
 */
public class ClientForm {

    private String rodo = "";

    public ClientForm() {}

    public void setRodo(String rodo) {
        this.rodo = rodo;
    }
}
