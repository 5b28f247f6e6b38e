/*
 * Callbacks for a form's refresh request and for filtering by a query string.
 */
package pl.alnedex.mobile2.adapter;

public interface FormCallback {
    void onRefresh2();
    void onFilter(String query);
}
