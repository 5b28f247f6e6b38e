/*
 * AppBarLayout behavior that gates touch interception, flings and nested scroll starts on the
 * enabled flag, returning the base result when the flag is true.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class MainCustomAppBarBehavior extends AppBarLayout.Behavior {

    /**
     * Checked before the base call in every override; false makes each override return false
     * without calling the base class.
     */
    private boolean enabled = true;

    public MainCustomAppBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        return enabled && super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout parent, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        return enabled && super.onNestedFling(parent, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Refusing the nested scroll start means the bar does not react to the scrolling child's
        // drags for that gesture.
        return enabled && super.onStartNestedScroll(parent, child,directTargetChild,  target,nestedScrollAxes, type);
    }
}
