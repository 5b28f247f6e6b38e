/*
 * Text view styled as an accent-coloured banner: theme accent background, white text, 16 sp. The
 * styling is applied at construction and again whenever applyColors is called.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyColoredTextView extends AppCompatTextView {

  private final Context context;

  public MyColoredTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Must be set before applyColors, which reads context to resolve the white colour.
    this.context = context;
    applyColors();
  }

  @ApplyTheme
  public void applyColors() {
    this.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
    this.setTextColor(ContextCompat.getColor(context, R.color.white));
    // The float overload takes scaled pixels, so 16 follows the user's font scale.
    this.setTextSize(16f);
  }
}
