/*
 * An image view whose picture is always a StateListDrawable built from the delete icon: plain when
 * not pressed, and tinted with the theme accent color when pressed. The constructor builds that
 * drawable. setImageDrawable is overridden so that the state list is shown whatever drawable is
 * passed in.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class DeleteButton extends AppCompatImageView {

  private StateListDrawable stateDrawable;
  private final Context context;

  public DeleteButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setupStateDrawable();
  }

  @ApplyTheme
  public void setupStateDrawable() {
    // A new state list is built on every call, so calling this again picks up the current accent
    // color.
    stateDrawable = new StateListDrawable();
    final Drawable deleteDrawableNormal = ContextCompat.getDrawable(context, R.drawable.ic_delete);
    final Drawable deleteDrawableSelected = ContextCompat.getDrawable(context, R.drawable.ic_delete);
    assert deleteDrawableSelected != null;
    deleteDrawableSelected.setColorFilter(ThemeColors.getInstance().getAccentColor(), PorterDuff.Mode.SRC_IN);
    // States are matched in the order they are added: this entry matches any state without
    // pressed, and the next one matches only pressed.
    stateDrawable.addState(new int[]{-android.R.attr.state_pressed}, deleteDrawableNormal);
    stateDrawable.addState(new int[]{android.R.attr.state_pressed}, deleteDrawableSelected);
    // Null is passed only to reach the override below, which installs stateDrawable.
    setImageDrawable(null);
  }

  @Override
  public void setBackground(Drawable background) {
    super.setBackground(background);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    // The argument is ignored.
    super.setImageDrawable(stateDrawable);
  }
}
