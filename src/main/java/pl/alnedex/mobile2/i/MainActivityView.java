/*
 * Extends DimHost and adds no members of its own.
 */
package pl.alnedex.mobile2.i;

import pl.alnedex.mobile2.utils.dim.DimHost;

public interface MainActivityView extends DimHost {
}
