/*
 * AppBarLayout behavior whose scrolling can be switched off at run time. While scrollEnabled is
 * false, it refuses touch interception, flings and nested scroll starts, so the bar stays at its
 * current offset. It also reports when the bar reaches fully expanded or fully collapsed.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CustomAppBarBehavior extends AppBarLayout.Behavior {

    private boolean scrollEnabled = true;

    public CustomAppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    /**
     * Casts the layout's CoordinatorLayout params and then their behavior. It throws
     * ClassCastException when the bar is not in a CoordinatorLayout or uses another behavior.
     */
    public static CustomAppBarBehavior getBehavior(AppBarLayout layout){
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        return (CustomAppBarBehavior) layoutParams.getBehavior();
    }

    public void addVisibilityCallback(AppBarLayout layout, final VisibilityCallback callback) {
        if( callback == null ) return;

        layout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // Offset 0 is fully expanded; an offset equal in size to the total scroll range is
                // fully collapsed. Example: with a range of 200, an offset of -200 reports false
                // and -100 reports nothing, so in-between positions fire no callback.
                if (i == 0) {
                    callback.onVisibilityChanged(true);
                } else if (Math.abs(i) == appBarLayout.getTotalScrollRange()){
                    callback.onVisibilityChanged(false);
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // Short-circuit: the base class is not consulted at all while disabled.
        return scrollEnabled && super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout parent, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        return scrollEnabled && super.onNestedFling(parent, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        return scrollEnabled && super.onStartNestedScroll(parent, child,directTargetChild,  target,nestedScrollAxes, type);
    }

    public void disableScroll() {
        setScrollEnabled(false);
    }

    public void enableScroll() {
        setScrollEnabled(true);
    }

    public interface VisibilityCallback{
        void onVisibilityChanged(boolean visible);
    }
}
