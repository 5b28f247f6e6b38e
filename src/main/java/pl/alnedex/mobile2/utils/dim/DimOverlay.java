/*
 * Manages a dim view for a FrameLayout supplied by a DimHost, with the same inflate, attach and
 * fade setup as CoordinatorDimOverlay. The constructor inflates the view once and sets up lazy
 * holders for one DimOverlayListener and two 333 ms alpha animators. Each holder runs its provider
 * on first access and caches the result. Both animators register that same listener, which calls
 * removeView and then addView2 when an animation starts.
 */
package pl.alnedex.mobile2.utils.dim;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import kotlin.LazyKt;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import pl.alnedex.mobile2.R;

public final class DimOverlay {

    private final DimHost host;

    private final View dimView;
    private final Lazy listener;
    private final Lazy showAnimator;
    private final Lazy hideAnimator;

    public DimOverlay(DimHost host) {
        Intrinsics.checkNotNullParameter(host, "dim");

        this.host = host;
        // With a null parent the root's layout attributes are dropped, so the FrameLayout's
        // default layout params apply when addView2 adds the view; those defaults fill the
        // container in both directions.
        this.dimView = LayoutInflater.from(host.getContext()).inflate(R.layout.dim_view, null, false);
        this.listener = LazyKt.lazy(new ListenerProvider());
        this.showAnimator = LazyKt.lazy(new ShowAnimatorProvider());
        this.hideAnimator = LazyKt.lazy(new HideAnimatorProvider());
    }

    private DimOverlayListener getListener() {
        return (DimOverlayListener) listener.getValue();
    }

    /**
     * Appends the view as the last child, which draws on top. This throws if the view already has
     * a parent, so the listener removes it first.
     */
    void addView2() {
        host.getContainer().addView(dimView);
    }

    void removeView() {
        FrameLayout parent = host.getContainer();
        if (dimView != null) {
            // A -1 index means the view is not a child of this container, so the removal is
            // skipped.
            int index = parent.indexOfChild(dimView);
            if (index != -1) {
                parent.removeViewAt(index);
            }
        }
    }

    private final class ListenerProvider extends Lambda implements Function0 {
        ListenerProvider() {
            super(0);
        }

        public final DimOverlayListener create() {
            return new DimOverlayListener(DimOverlay.this);
        }

        @Override
        public Object invoke() {
            return create();
        }
    }

    private final class ShowAnimatorProvider extends Lambda implements Function0 {

        ShowAnimatorProvider() {
            super(0);
        }

        public final ObjectAnimator create() {
            // Fades alpha from 0 to 1 over 333 ms; the hide provider runs the reverse, from 1 to
            // 0, with the same duration and listener.
            ObjectAnimator animator = ObjectAnimator.ofFloat(dimView, "alpha", 0.0F, 1.0F);
            final DimOverlay overlay = DimOverlay.this;
            animator.setDuration(333);
            animator.addListener(overlay.getListener());
            return animator;
        }

        @Override
        public Object invoke() {
            return create();
        }
    }

    private final class HideAnimatorProvider extends Lambda implements Function0 {

        HideAnimatorProvider() {
            super(0);
        }

        public final ObjectAnimator create() {
            ObjectAnimator animator = ObjectAnimator.ofFloat(dimView, "alpha", 1.0F, 0.0F);
            final DimOverlay overlay = DimOverlay.this;
            animator.setDuration(333);
            animator.addListener(overlay.getListener());
            return animator;
        }

        @Override
        public Object invoke() {
            return create();
        }
    }

}
