package pl.alnedex.mobile2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Holder of the top sheet behaviour used by TopSheetPanel: a sheet anchored to the top of a
 * CoordinatorLayout that is either expanded (fully shown), collapsed (only its peek height shown
 * at the bottom edge) or hidden above the top.
 */
public final class TopSheetDialog {

    private TopSheetDialog() {
    }

    /**
     * Mirror of BottomSheetBehavior for a sheet at the top. Set it in the layout with
     * {@code app:layout_behavior="pl.alnedex.mobile2.view.TopSheetDialog$TopSheetBehavior"}; the
     * peek height comes from {@code app:behavior_peekHeight}.
     */
    public static class TopSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

        public static final int STATE_DRAGGING = 1;
        public static final int STATE_SETTLING = 2;
        public static final int STATE_EXPANDED = 3;
        public static final int STATE_COLLAPSED = 4;
        public static final int STATE_HIDDEN = 5;

        /** Told of every state change and of the sheet's slide, as in BottomSheetBehavior. */
        public abstract static class TopSheetCallback {
            public abstract void onStateChanged(@NonNull View topSheet, int newState);

            public abstract void onSlide(@NonNull View topSheet, float slideOffset, @Nullable Boolean isOpening);
        }

        private int state = STATE_COLLAPSED;
        private int peekHeight;
        private boolean hideable;
        private V sheet;
        private TopSheetCallback callback;

        public TopSheetBehavior() {
        }

        public TopSheetBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs,
                    com.google.android.material.R.styleable.BottomSheetBehavior_Layout);
            peekHeight = a.getDimensionPixelSize(
                    com.google.android.material.R.styleable.BottomSheetBehavior_Layout_behavior_peekHeight, 0);
            hideable = a.getBoolean(
                    com.google.android.material.R.styleable.BottomSheetBehavior_Layout_behavior_hideable, false);
            a.recycle();
        }

        @SuppressWarnings("unchecked")
        public static <V extends View> TopSheetBehavior<V> from(V view) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (!(params instanceof CoordinatorLayout.LayoutParams)) {
                throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
            }
            CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
            if (!(behavior instanceof TopSheetBehavior)) {
                throw new IllegalArgumentException("The view is not associated with TopSheetBehavior");
            }
            return (TopSheetBehavior<V>) behavior;
        }

        @Override
        public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
            parent.onLayoutChild(child, layoutDirection);
            sheet = child;
            ViewCompat.offsetTopAndBottom(child, topFor(state) - child.getTop());
            return true;
        }

        public void setHideable(boolean hideable) {
            this.hideable = hideable;
        }

        public void setTopSheetCallback(TopSheetCallback callback) {
            this.callback = callback;
        }

        public int getState() {
            return state;
        }

        /** Moves the sheet to an expanded, collapsed or (when hideable) hidden position. */
        public void setState(int state) {
            if (state == this.state || (state == STATE_HIDDEN && !hideable)) {
                return;
            }
            Boolean opening = state == STATE_EXPANDED;
            this.state = state;
            if (sheet != null) {
                ViewCompat.offsetTopAndBottom(sheet, topFor(state) - sheet.getTop());
                if (callback != null) {
                    int range = Math.max(1, sheet.getHeight() - peekHeight);
                    callback.onSlide(sheet, (float) (sheet.getTop() + range) / range - 1f, opening);
                }
            }
            if (callback != null && sheet != null) {
                callback.onStateChanged(sheet, state);
            }
        }

        private int topFor(int state) {
            if (sheet == null || state == STATE_EXPANDED) {
                return 0;
            }
            return state == STATE_HIDDEN ? -sheet.getHeight() : Math.min(0, peekHeight - sheet.getHeight());
        }
    }
}
