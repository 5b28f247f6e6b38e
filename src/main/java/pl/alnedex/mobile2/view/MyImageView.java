/*
 * Image view that recolours its drawable with the theme accent colour. Each drawable passed to
 * setImageDrawable is tinted right after the superclass stores it, and applyTint does nothing when
 * no drawable is set.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyImageView extends AppCompatImageView {
  public MyImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @ApplyTheme
  public void applyTint() {
    Drawable mDrawable =
        getDrawable();
    if (mDrawable != null) {
      mDrawable.setColorFilter(ThemeColors.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
    }
  }

  @Override public void setImageDrawable(Drawable drawable) {
    // Must run before applyTint so that getDrawable returns the new drawable.
    super.setImageDrawable(drawable);
    applyTint();
  }
}
