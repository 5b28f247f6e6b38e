/*
 * Compares Transfer objects by their long timestamp, smallest first. Boxing to Long only lets
 * compareValues call compareTo.
 */
package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import pl.alnedex.mobile2.model.Transfer;

public final class ByTimestampComparator<T>
        implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int result = ComparisonsKt.compareValues(Long.valueOf(((Transfer) obj).getTimestamp()), Long.valueOf(((Transfer) obj2).getTimestamp()));
        return result;
    }
}
