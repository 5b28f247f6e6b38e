/*
 * Loads the oval outline drawable once per holder and returns that same object on every call. It
 * reapplies the current accent color as a SRC_IN filter each time, so a theme change shows on the
 * next call.
 */
package pl.alnedex.mobile2.view;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

public class OvalBackgroundHolder {

  private Drawable drawable = null;

  public Drawable getBackgroundDrawable() {
    if (drawable == null) {
      drawable = ContextCompat.getDrawable(App.component.context(), R.drawable.outline_oval_background);
    }
    drawable.setColorFilter(ThemeColors.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
    return drawable;
  }
}
