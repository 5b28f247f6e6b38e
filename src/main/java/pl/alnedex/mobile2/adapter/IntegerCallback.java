/*
 * Single callback receiving a boxed Integer, which can therefore be null.
 */
package pl.alnedex.mobile2.adapter;

public interface IntegerCallback {
    void onValue(Integer value);
}
