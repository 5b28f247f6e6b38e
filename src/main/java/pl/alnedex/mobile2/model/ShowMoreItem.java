package pl.alnedex.mobile2.model;

/**
 * Footer row of an operations list that opens the whole history; its type is always SHOW_MORE.
 */
public class ShowMoreItem extends ListItemBase {

    public ShowMoreItem() {
        this.type = SHOW_MORE;
    }

    @Override
    public Integer getType() {
        return this.type;
    }

    @Override
    public void setType(int i) {
        this.type = Integer.valueOf(i);
    }
}
