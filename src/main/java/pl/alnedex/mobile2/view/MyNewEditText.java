/*
 * EditText that switches to the poppinsregular font when the bank_knr string resource equals a
 * fixed code, ignoring case; the constructor runs this once outside the layout editor, it can be
 * called again, and no other styling is applied.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;

@KeepClass
public class MyNewEditText extends AppCompatEditText {

    Context context;

    public MyNewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (!isInEditMode()) {
            applyFont();
        }
    }

    @ApplyTheme
    public void applyFont() {
        if (!isInEditMode()) {
            if(context.getString(R.string.bank_knr).equalsIgnoreCase("9511")){
                setTypeface(ResourcesCompat.getFont(context, R.font.poppinsregular));
            }
        }
    }


}
