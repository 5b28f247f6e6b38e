/*
 * Sorts TimestampSource items by timestamp in ascending order; compareValues puts a null timestamp
 * first, and other items fail the cast.
 */
package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import pl.alnedex.mobile2.adapter.TimestampSource;

public final class TimestampComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return kotlin.comparisons.ComparisonsKt.compareValues((Comparable) (((TimestampSource) first).getTimestamp()), (Comparable) (((TimestampSource) second).getTimestamp()));
    }
}
