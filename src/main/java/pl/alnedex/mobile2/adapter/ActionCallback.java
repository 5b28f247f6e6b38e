/*
 * Single callback with no arguments, fired when an action is triggered.
 */
package pl.alnedex.mobile2.adapter;

public interface ActionCallback {
    void onTrigger();
}
