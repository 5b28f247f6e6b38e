/*
 * Fades a dim view over a CoordinatorLayout supplied by a host. The constructor inflates the view
 * once, while the listener and the two 333 ms alpha animators are built lazily on first use and
 * cached. Both animators share that one listener. show and hide set the view's touch handling and
 * then start the fade-in or the fade-out. When either animation starts, the listener detaches the
 * view and adds it back as the container's last child.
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

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import pl.alnedex.mobile2.R;

public final class CoordinatorDimOverlay {

    private final CoordinatorDimHost host;

    private final View dimView;

    private final Lazy listener;
    private final Lazy showAnimator;
    private final Lazy hideAnimator;

    public CoordinatorDimOverlay(CoordinatorDimHost host) {
        Intrinsics.checkNotNullParameter(host, "dim");

        this.host = host;
        // Inflated with no parent, so layout attributes on the layout's root are not applied; the
        // view gets the container's default layout params when it is added.
        this.dimView = LayoutInflater.from(host.getContext()).inflate(R.layout.dim_view, null, false);
        this.listener = LazyKt.lazy(new ListenerProvider());
        this.showAnimator = LazyKt.lazy(new ShowAnimatorProvider());
        this.hideAnimator = LazyKt.lazy(new HideAnimatorProvider());
    }

    /**
     * The flag is inverted: false makes the dim view clickable and focusable, so it takes touches
     * while shown, and true clears both, so touches reach the views below once it is hidden.
     */
    private void setInteractive(boolean interactive) {
        dimView.setClickable(!interactive);
        dimView.setFocusable(!interactive);
    }

    /**
     * Appends the view, so it draws above every existing child. Adding a view that already has a
     * parent throws, so callers remove it first.
     */
    void addView3() {
        host.getContainer().addView(dimView);
    }

    void removeView() {
        CoordinatorLayout parent = host.getContainer();
        if (dimView != null) {
            // indexOfChild gives -1 when the view is not in this container, which makes a removal
            // before any add, or a second removal, a no-op.
            int index = parent.indexOfChild(dimView);
            if (index != -1) {
                parent.removeViewAt(index);
            }
        }
    }

    private CoordinatorDimOverlayListener getListener() {
        return (CoordinatorDimOverlayListener) listener.getValue();
    }

    private ObjectAnimator getShowAnimator() {
        return (ObjectAnimator) showAnimator.getValue();
    }

    private ObjectAnimator getHideAnimator() {
        return (ObjectAnimator) hideAnimator.getValue();
    }

    public void show() {
        setInteractive(false);
        getShowAnimator().start();
    }

    public void hide() {
        setInteractive(true);
        getHideAnimator().start();
    }

    private final class  ListenerProvider extends Lambda implements Function0 {
        ListenerProvider() {
            super(0);
        }

        public final CoordinatorDimOverlayListener create() {
            return new CoordinatorDimOverlayListener(CoordinatorDimOverlay.this);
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
            ObjectAnimator animator = ObjectAnimator.ofFloat(dimView, "alpha", 0.0F, 1.0F);
            final CoordinatorDimOverlay overlay = CoordinatorDimOverlay.this;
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
            final CoordinatorDimOverlay overlay = CoordinatorDimOverlay.this;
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
