/*
 * Reacts to both fade animators of one CoordinatorDimOverlay. Only the start callback acts;
 * cancel, end and repeat just reject a null animator.
 */
package pl.alnedex.mobile2.utils.dim;

import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;

public final class CoordinatorDimOverlayListener implements Animator.AnimatorListener {

    final CoordinatorDimOverlay overlay;

    CoordinatorDimOverlayListener(CoordinatorDimOverlay overlay) {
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
        // Removal has to come first, because adding a view that still has a parent throws. Both
        // steps also run for the fade-out, and nothing here detaches the view when an animation
        // ends.
        overlay.addView3();
    }
}
