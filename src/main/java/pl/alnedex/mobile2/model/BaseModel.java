package pl.alnedex.mobile2.model;

/**
 * count is public and mutable, and it starts at 1 in every subclass instance.
 */
public abstract class BaseModel {
	public int count = 1;
	/** the row type of the payee list (viewType) and of the payee groups' list (itemViewType) */
	public int viewType;
	public int itemViewType;
}
