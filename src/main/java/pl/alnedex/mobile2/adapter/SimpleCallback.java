/*
 * Single callback with no arguments, run for an action.
 */
package pl.alnedex.mobile2.adapter;

public interface SimpleCallback {
    void onAction();
}
