package pl.alnedex.mobile2.model;

/**
 * One consent of a card order ("zgody" of the card-order reply, read with Gson): its text, the
 * text and address of its link, and whether the user accepted it.
 */
public class Contact2 {

    private String text = "";
    private String linkText = "";
    private String url = "";
    private boolean accepted;

    public String getText() {
        return text;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}
