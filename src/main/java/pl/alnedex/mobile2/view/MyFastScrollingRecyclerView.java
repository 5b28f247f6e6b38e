/*
 * Recycler view that keeps the attribute set it was inflated with so get() can build a copy. get()
 * reads the drawable at index 6 of the fastScrollingRecyclerView styleable. When that drawable is
 * a StateListDrawable, get() tints its current state with the accent colour, recycles the
 * TypedArray and returns a new view made from the same context and attributes. This instance
 * itself is not changed.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.theme.ThemeColors;

public final class MyFastScrollingRecyclerView extends RecyclerView {
  private final AttributeSet attributes;
  /**
   * The raw LinkedHashMap is cast to Map<Integer, View>, so iteration follows insertion order.
   */
  public Map<Integer, View> cachedViews = (Map) new LinkedHashMap<>();

  public MyFastScrollingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.attributes = attrs;
  }

  public final MyFastScrollingRecyclerView get() {
    TypedArray typedArray = getContext() == null ? null : getContext().obtainStyledAttributes(this.attributes, R.styleable.fastScrollingRecyclerView, 0, 0);
    Drawable mDrawable = typedArray == null ? null : typedArray.getDrawable(6);
    // Only a StateListDrawable is tinted, and only the drawable for its current state. Any other
    // drawable type is left as is.
    StateListDrawable stateListDrawable = mDrawable instanceof StateListDrawable ? (StateListDrawable) mDrawable : null;
    if (stateListDrawable != null) {
      mDrawable = stateListDrawable.getCurrent();
      if (mDrawable != null) {
        mDrawable.setColorFilter(ThemeColors.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
      }
    }
    if (typedArray != null) {
      // Recycled before returning, after the drawable has been read and tinted.
      typedArray.recycle();
    }
    return new MyFastScrollingRecyclerView(getContext(), this.attributes);
  }
}
