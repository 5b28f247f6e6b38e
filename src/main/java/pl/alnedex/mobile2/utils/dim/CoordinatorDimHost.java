/*
 * Gives CoordinatorDimOverlay the Context to inflate with and the CoordinatorLayout to attach to.
 */
package pl.alnedex.mobile2.utils.dim;

import android.content.Context;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public interface CoordinatorDimHost {
    Context getContext();
    CoordinatorLayout getContainer();
}
