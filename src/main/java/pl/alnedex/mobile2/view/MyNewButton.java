/*
 * Themed button that fills its background shape with the accent color, uses white text, and shows
 * the disabled state with a transparent accent fill. Outside the layout editor the constructor
 * runs applyTheme once. setEnabled recolors the same background on its own.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyNewButton extends AppCompatButton {

    public MyNewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyTheme();
        }
    }


    @ApplyTheme
    public void applyTheme() {
        if (!isInEditMode()) {
            // The background from the layout must be a GradientDrawable, or this cast throws
            // ClassCastException; the stroke and the fill both use the accent color, and the
            // stroke is 3 pixels wide.
            GradientDrawable gradientDrawable = (GradientDrawable) getBackground();
            gradientDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
            gradientDrawable.setColor(ThemeColors.getInstance().getAccentColor());
            setTextColor(Color.WHITE);
            // The font changes only when the bank_knr string resource matches this fixed code,
            // ignoring case.
            if(App.component.context().getString(R.string.bank_knr).equalsIgnoreCase("9511")){
                setTypeface(ResourcesCompat.getFont(App.component.context(), R.font.poppinsregular));
            }
        }
    }


    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
    }

    @Override
    public void setEnabled(boolean enabled) {
        ThemeColors colors = ThemeColors.getInstance();
        int color = enabled ? colors.getAccentColor() : colors.getAccentColorTransparent();
        Drawable background = getBackground();
        // mutate gives this button its own drawable state, so changing the fill does not recolor
        // other views that share the background resource; a background that is not a
        // GradientDrawable falls back to a plain background color.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else {
            setBackgroundColor(color);
        }
        super.setEnabled(enabled);
    }

    @Override
    public void setForeground(Drawable foreground) {
        super.setForeground(foreground);
    }
}
