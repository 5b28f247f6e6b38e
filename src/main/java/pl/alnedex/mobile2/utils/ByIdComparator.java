/*
 * Compares Payment2 objects by ascending integer id. The ids are boxed only so compareValues can
 * call compareTo on them.
 */
package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import pl.alnedex.mobile2.model.Payment2;

public final class ByIdComparator<T>
        implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int result = ComparisonsKt.compareValues(Integer.valueOf(((Payment2) obj).getId()), Integer.valueOf(((Payment2) obj2).getId()));
        return result;
    }
}
