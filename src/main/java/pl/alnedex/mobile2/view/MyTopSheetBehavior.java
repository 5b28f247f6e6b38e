/*
 * A BottomSheetBehavior that refuses every nested scroll, so scrolling inside a child view never
 * moves the sheet; everything else is inherited unchanged.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class MyTopSheetBehavior extends BottomSheetBehavior<View> {

  public MyTopSheetBehavior(@NonNull Context context, @NonNull AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
    return false;
  }
}
