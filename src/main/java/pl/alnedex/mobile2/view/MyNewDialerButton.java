/*
 * Single PIN pad key that inflates a layout with a digit line and a letter line, offers setters
 * for both texts, and parses the digit back out for the dialer's click handlers. The constructor
 * may switch the digit font, then applies dark or light colors to both texts; applyTheme can
 * recolor the key later. In the layout editor nothing is inflated and the view fields stay null.
 */
package pl.alnedex.mobile2.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.annotation.ApplyTheme;
import pl.alnedex.mobile2.annotation.KeepClass;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;

@KeepClass
public class MyNewDialerButton extends RelativeLayout {

    private View buttonView;
    private TextView numberView;
    private TextView letterView;
    private CardView cardView;


    public MyNewDialerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            buttonView = inflate(getContext(), R.layout.new_dialer_button_view, this);
            numberView = buttonView.findViewById(R.id.dialer_button_number_text_view);
            letterView = buttonView.findViewById(R.id.dialer_button_letter_text_view);
            cardView = buttonView.findViewById(R.id.dialer_button_card);
            // Only the digit line gets this font, and only when bank_knr matches this fixed code,
            // ignoring case.
            if(context.getString(R.string.bank_knr).equalsIgnoreCase("9511")){
                numberView.setTypeface(ResourcesCompat.getFont(context, R.font.poppinsregular));
            }
            applyTheme();
        }
    }

    public View getButton() {
        return buttonView;
    }

    /**
     * Parses the digit text: "7" gives 7, and empty text gives -1, which the dialer treats as no
     * digit; non-numeric text makes Integer.valueOf throw NumberFormatException.
     */
    public int getNumber() {
        String s = String.valueOf(numberView.getText());
        if (s.length() > 0) {
            return Integer.valueOf(s);
        }
        return -1;
    }

    public void setLetter(String text) {
        letterView.setText(text);
    }

    public void setNumber(String text) {
        numberView.setText(text);
    }

    @ApplyTheme
    public void applyTheme() {
        if (!isInEditMode()) {
            // "true" forces the dark look, "" follows the system setting
            String darkMode = App.component.clock().getDarkModeSetting();
            // Dark look for "true", or for "" with a dark system; both texts and their backgrounds
            // get the same pair: white on a fixed dark background, or accent color on a fixed
            // light background.
            if (darkMode.equals("") &&App.component.clock().isSystemDarkMode(getContext()) || darkMode.equals("true")){
                numberView.setTextColor(Color.parseColor("#FFFFFF"));
                numberView.setBackgroundColor(Color.parseColor("#3c3c3c"));
                letterView.setTextColor(Color.parseColor("#FFFFFF"));
                letterView.setBackgroundColor(Color.parseColor("#3c3c3c"));
            }else {

                numberView.setTextColor(ThemeColors.getInstance().getAccentColor());
                numberView.setBackgroundColor(Color.parseColor("#F6F6F6"));
                letterView.setTextColor(ThemeColors.getInstance().getAccentColor());
                letterView.setBackgroundColor(Color.parseColor("#F6F6F6"));

            }
        }
    }



}
