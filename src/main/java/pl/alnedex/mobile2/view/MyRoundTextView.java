/*
 * Text view styled as a centered white label on the oval_background drawable at size 24; the style
 * is applied in the constructor even in the layout editor.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;

@KeepClass
public class MyRoundTextView extends AppCompatTextView {

    private final Context context;

    public MyRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        applyStyle();
    }


    @ApplyTheme
    public void applyStyle() {
        setBackground(ContextCompat.getDrawable(context, R.drawable.oval_background));
        setTextColor(ContextCompat.getColor(context, R.color.white));
        // A float size passed without a unit is in scaled pixels.
        setTextSize(24F);
        setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
        setGravity(Gravity.CENTER);
    }

}
