/*
 * Flat button colored from ThemeColors: an accent background and white text when enabled, a
 * translucent accent background when disabled, and no elevation or press animation.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyButton extends androidx.appcompat.widget.AppCompatButton {

    /**
     * Both colors are read once, when the button is built; later calls to applyStyle and
     * setEnabled reuse these cached values.
     */
    private final int enabledColor = ThemeColors.getInstance().getAccentColor();

    private final int disabledColor = ThemeColors.getInstance().getAccentColorTransparent();

    Context context;

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyStyle();
    }

    @ApplyTheme
    public void applyStyle() {
        setBackgroundColor(enabledColor);
        setTextColor(Color.WHITE);
        setElevation(0);
        setTranslationZ(0);
        // A null StateListAnimator removes the elevation change that the default button style
        // animates on press.
        setStateListAnimator(null);

        if (context.getString(R.string.bank_knr).equalsIgnoreCase("9511")) {
            setTypeface(ResourcesCompat.getFont(context, R.font.poppinsregular));
        }
    }

    @Override
    public void setForeground(Drawable foreground) {
        super.setForeground(foreground);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // The background is reset on every call, so a color set elsewhere through
        // setBackgroundColor is overwritten by the next setEnabled.
        setBackgroundColor(enabled ? enabledColor : disabledColor);
        super.setEnabled(enabled);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }
}
