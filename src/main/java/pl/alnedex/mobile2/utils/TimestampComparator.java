package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import pl.alnedex.mobile2.adapter.TimestampSource;

/**
 * Orders items by getTimestamp. T must implement TimestampSource, or compare throws
 * ClassCastException.
 */
public final class TimestampComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return a.b.a_2.a((Comparable) (((TimestampSource) first).getTimestamp()), (Comparable) (((TimestampSource) second).getTimestamp()));
    }
}
