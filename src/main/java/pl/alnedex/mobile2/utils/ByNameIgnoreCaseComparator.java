/*
 * Comparator used by SortHelper to sort ItemDetails lists. Both names are lower-cased with the
 * default locale before comparing, so "Bread" and "bread" compare as 0 and stay in input order
 * under the stable sortedWith.
 */
package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import pl.alnedex.mobile2.model.ItemDetails;

// Orders by lower-cased name; a missing name sorts first.
public final class ByNameIgnoreCaseComparator<T>
        implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        String otherName = null;
        String name = ((ItemDetails) obj).getName();
        if (name != null) {
            name = name.toLowerCase();
        }
        String rawOtherName = ((ItemDetails) obj2).getName();
        if (rawOtherName != null) {
            otherName = rawOtherName.toLowerCase();
        }
        int compare = ComparisonsKt.compareValues(name, otherName);
        return compare;
    }
}
