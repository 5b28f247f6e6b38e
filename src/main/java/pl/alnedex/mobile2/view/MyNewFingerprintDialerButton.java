/*
 * Inflates the fingerprint key layout into this RelativeLayout and tints its icon and background
 * for a dark or a light look, the same way the backspace key does. The constructor stores the
 * inflated view, the icon and the background layout, then calls applyTheme, which needs them set;
 * in the layout editor neither step happens. The dialer exposes this view through
 * getNewFingerprintDialerButton, and no click handling is set here.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

import androidx.core.graphics.drawable.DrawableCompat;

@KeepClass
public class MyNewFingerprintDialerButton extends RelativeLayout {
    private Context context;

    private View buttonView;
    private ImageView iconView;
    private RelativeLayout backgroundLayout;


    public MyNewFingerprintDialerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            this.context = context;
            buttonView = inflate(getContext(), R.layout.new_fingerprint_button_view, this);
            iconView = buttonView.findViewById(R.id.new_dialer_fingerprint_image_view);
            backgroundLayout = buttonView.findViewById(R.id.new_dialer_fingerprint_rl);
            applyTheme();
        }
    }

    public View getButton() {
        return buttonView;
    }


    @ApplyTheme
    public void applyTheme() {
        if (!isInEditMode()) {
            // "true" forces the dark look, "" follows the system setting
            String darkMode = App.component.clock().getDarkModeSetting();
            // Dark look for "true", or for "" with a dark system; any other setting value tints
            // the icon with the accent color on a light background.
            if (darkMode.equals("") && App.component.clock().isSystemDarkMode(getContext()) || darkMode.equals("true")) {
                DrawableCompat.setTint(iconView.getDrawable(), Color.parseColor("#ffffff"));
                backgroundLayout.setBackgroundColor(Color.parseColor("#3c3c3c"));
            } else {

            DrawableCompat.setTint(iconView.getDrawable(), ThemeColors.getInstance().getAccentColor());
            backgroundLayout.setBackgroundColor(Color.parseColor("#F6F6F6"));

        }
        }
    }
}
