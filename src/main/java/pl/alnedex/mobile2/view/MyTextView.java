/*
 * Text view colored with the accent color that dims to half opacity when disabled and returns to
 * full opacity when enabled again.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyTextView extends AppCompatTextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyTheme();
        }
    }

    @ApplyTheme
    public void applyTheme() {
        // The constructor calls this only outside the layout editor.
        setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
