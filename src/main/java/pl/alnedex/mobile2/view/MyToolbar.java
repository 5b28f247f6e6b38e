/*
 * Toolbar whose background and title colors come from the theme, not from callers: both setter
 * overrides ignore their arguments, so the background uses the accent color and the title uses the
 * stored tint. applyTheme stores the tint first, then runs both setters and sets a back arrow
 * tinted the same way as the navigation icon.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyToolbar extends Toolbar {

    private final Context context;
    private int tintColor;

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyTheme();
    }

    @ApplyTheme
    public void applyTheme() {
        // Must be set before setTitleTextColor below, which reads this field instead of its
        // argument.
        this.tintColor = ThemeColors.getInstance().getToolbarTextColor();
        setBackgroundColor(Color.WHITE);
        setTitleTextColor(Color.WHITE);

        Drawable backArrow = ContextCompat.getDrawable(context, R.drawable.ic_arrow_left);
        assert backArrow != null;
        backArrow.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        setNavigationIcon(backArrow);
    }

    // Ignores the argument and always uses the accent color.
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
    }

    // Ignores the argument and always uses the theme tint.
    @Override
    public void setTitleTextColor(int color) {
        super.setTitleTextColor(tintColor);
    }

}
