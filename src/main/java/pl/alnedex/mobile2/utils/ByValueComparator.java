/*
 * Compares Item objects by the natural order of getValue, cast to Comparable. A null value sorts
 * before any non-null one.
 */
package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import pl.alnedex.mobile2.model.Item;

public final class ByValueComparator<T>
        implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int result = ComparisonsKt.compareValues((Comparable) ((Item) obj).getValue(), (Comparable) ((Item) obj2).getValue());
        return result;
    }
}
