/*
 * Callbacks for adding and removing a value of any type.
 */
package pl.alnedex.mobile2.adapter;

public interface ObjectCallback {
    void onAdd(Object value);
    void onRemoveItem(Object value);
}
