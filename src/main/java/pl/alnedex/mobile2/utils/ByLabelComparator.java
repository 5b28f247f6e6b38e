/*
 * Comparator used by SortHelper to sort TaxContractor lists. Lower-casing uses the device's
 * default locale, so "beta", "Alpha" sort as Alpha, beta. Labels that differ only in case compare
 * equal and, because sortedWith is stable, they keep their input order.
 */
package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import pl.alnedex.mobile2.model.TaxContractor;

// Orders by lower-cased label; a missing label sorts first.
public final class ByLabelComparator<T>
        implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        String otherLabel = null;
        String label = ((TaxContractor) obj).getLabel();
        if (label != null) {
            label = label.toLowerCase();
        }
        String rawOtherLabel = ((TaxContractor) obj2).getLabel();
        if (rawOtherLabel != null) {
            otherLabel = rawOtherLabel.toLowerCase();
        }
        int result = ComparisonsKt.compareValues(label, otherLabel);
        return result;
    }
}
