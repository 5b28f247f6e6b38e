/*
 * Single callback that receives one String value.
 */
package pl.alnedex.mobile2.adapter;

public interface StringCallback {
    void onText(String value);
}
