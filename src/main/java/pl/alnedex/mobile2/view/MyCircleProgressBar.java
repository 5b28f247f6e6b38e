/*
 * Circular progress bar whose indeterminate drawable is recoloured with the theme accent colour,
 * once at construction and again whenever applyTint is called.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyCircleProgressBar extends ProgressBar {

  public MyCircleProgressBar(
      Context context,
      AttributeSet attrs) {
    super(context, attrs);
    applyTint();
  }

  @ApplyTheme
  public void applyTint() {
    Drawable mDrawable =
        getIndeterminateDrawable();
    // SRC_IN keeps the drawable's shape and alpha but replaces its colour. There is no null check,
    // so the bar needs an indeterminate drawable.
    mDrawable.setColorFilter(ThemeColors.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
    setIndeterminateDrawable(mDrawable);
  }
}
