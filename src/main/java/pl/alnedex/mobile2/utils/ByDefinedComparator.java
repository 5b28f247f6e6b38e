/*
 * Compares Payment objects by name in natural, case-sensitive order through compareValues, where a
 * null name sorts before any non-null one.
 */
package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import pl.alnedex.mobile2.model.Payment;

public final class ByDefinedComparator<T>
        implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int result = ComparisonsKt.compareValues((Comparable) ((Payment) obj).getName(), (Comparable) ((Payment) obj2).getName());
        return result;
    }
}
