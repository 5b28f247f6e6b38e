/*
 * Supplies a timestamp as a boxed Long, which can therefore be null.
 */
package pl.alnedex.mobile2.adapter;

public interface TimestampSource {
    Long getTimestamp();
}
