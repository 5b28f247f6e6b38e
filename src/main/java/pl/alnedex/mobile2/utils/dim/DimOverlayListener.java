/*
 * Animator listener for DimOverlay. Only onAnimationStart acts, calling removeView and then
 * addView2 on the overlay; the cancel, end and repeat callbacks just throw on a null animator.
 */
package pl.alnedex.mobile2.utils.dim;

import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;

public final class DimOverlayListener implements Animator.AnimatorListener {

    final DimOverlay overlay;

    DimOverlayListener(DimOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        Intrinsics.checkNotNullParameter(animator, "p0");
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        Intrinsics.checkNotNullParameter(animator, "p0");
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        Intrinsics.checkNotNullParameter(animator, "p0");
    }

    @Override
    public void onAnimationStart(Animator animator) {
        Intrinsics.checkNotNullParameter(animator, "p0");
        // re-attach the dim view as the topmost child of the container
        overlay.removeView();
        // Removal must come first, because addView2 on a view that is still attached would throw.
        // When the view is absent, removeView simply skips it.
        overlay.addView2();
    }

}
