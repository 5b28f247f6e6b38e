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
}
