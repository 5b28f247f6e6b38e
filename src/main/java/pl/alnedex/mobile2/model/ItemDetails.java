package pl.alnedex.mobile2.model;

/**
 * Item details. ByNameIgnoreCaseComparator orders them by name, ignoring case.
 */
public class ItemDetails extends BaseModel {

    private String name = "";

    private boolean active;
    private String code = "";
    private String description = "";
    private String footer = "";
    private String imageUrl = "";
    private String label = "";
    private String symbol = "";
    private String title = "";
    private String type = "";
    private String url = "";
    private boolean periodRequired;

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public String getFooter() {
        return footer;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean requiresPeriod() {
        return periodRequired;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
