/*
 * Comparator used by SortHelper to sort BankInfo lists. Names are lower-cased with the default
 * locale, so "Zeta", "alpha" sort as alpha, Zeta. Names equal apart from case compare as 0 and
 * keep their input order under the stable sortedWith.
 */
package pl.alnedex.mobile2.utils;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

import pl.alnedex.mobile2.model.BankInfo;

// Orders by lower-cased name; a missing name sorts first.
public final class ByNameComparator<T>
        implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        String name = ((BankInfo) obj).getName();
        String otherName = null;
        if (name != null) {
            name = name.toLowerCase();
        }
        String rawOtherName = ((BankInfo) obj2).getName();
        if (rawOtherName != null) {
            otherName = rawOtherName.toLowerCase();
        }
        int result = ComparisonsKt.compareValues(name, otherName);
        return result;
    }
}
