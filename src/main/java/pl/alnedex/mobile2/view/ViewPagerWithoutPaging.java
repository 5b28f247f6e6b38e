/*
 * A ViewPager whose swiping and scrolling stay off until setPagingEnabled(true) is called. While
 * paging is off, touch events are neither intercepted nor handled, and scrollTo calls are dropped.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerWithoutPaging extends ViewPager {

  private boolean pagingEnabled = false;

  public ViewPagerWithoutPaging(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private boolean isPagingEnabled() {
    return this.pagingEnabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // The short-circuit means super never sees the event while paging is disabled.
    return isPagingEnabled() && super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return isPagingEnabled() && super.onTouchEvent(event);
  }

  @Override
  public void scrollTo(int x, int y) {
    // This also drops scrolls the pager requests itself, so the scroll offset stays where it is
    // while paging is disabled.
    if (isPagingEnabled()) {
      super.scrollTo(x, y);
    }
  }

  public void setPagingEnabled(boolean pagingEnabled) {
    this.pagingEnabled = pagingEnabled;
  }
}
