/*
 * Single callback that asks the implementor to reload its content.
 */
package pl.alnedex.mobile2.adapter;

public interface Refreshable {
    void onReload();
}
