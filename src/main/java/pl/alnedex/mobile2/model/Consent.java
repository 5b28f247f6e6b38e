package pl.alnedex.mobile2.model;

/**
 * One consent ("zgoda") of the product form response, listed by NewClientActivity.
 */
public class Consent {

    private String id = "";
    private String content = "";

    public Consent() {}

    public void setId(String id) {
        this.id = id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getText() {
        return content;
    }
}
