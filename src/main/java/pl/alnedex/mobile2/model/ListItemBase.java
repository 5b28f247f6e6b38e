/*
 * Gives list items a public integer type code and a selected flag, and leaves it to each subclass
 * to decide how setType fills the code.
 */
package pl.alnedex.mobile2.model;

public abstract class ListItemBase {
    public static final Integer ONLY_ACCOUNT_NAME = 5;
    public static final Integer SHOW_MORE = 6;
    public static final Integer TYPE_EXTENDED_LIST_HEADER = 2;
    public static final Integer TYPE_EXTENDED_LIST_MAIN_ITEM = 3;
    public static final Integer TYPE_NO_OPERATIONS = 4;
    public static final Integer TYPE_SMALL_LIST_HEADER = 0;
    public static final Integer TYPE_SMALL_LIST_MAIN_ITEM = 1;
    /**
     * Starts at -1, which matches none of the constants above, until a subclass's setType sets it.
     */
    public Integer type;
    private boolean selected;

    public ListItemBase() {
        this.type = -1;
        this.selected = false;
    }

    public abstract Integer getType();

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public abstract void setType(int i);

    public enum ListItemType {
        SMALL_LIST,
        EXTENDED_LIST,
        NO_OPERATIONS,
        ONLY_ACCOUNT_NAME,
        SHOW_MORE
    }
}
