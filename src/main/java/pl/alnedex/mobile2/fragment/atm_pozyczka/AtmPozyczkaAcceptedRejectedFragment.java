/*
 * Shows the outcome of a quick ATM loan request. onViewCreated reads an attempt level from secure
 * preferences and the bank code from resources, binds the views, takes the result flag and three
 * message strings from the arguments, then runs setupToolbar, applyResultStyle and
 * setButtonListener in that order. All three rely on fields that bindViews and the argument reads
 * have already filled. Colours are chosen by bank code and success flag, and the card background
 * is a faint blend of that colour with a theme-dependent gray. The button and the hidden toolbar
 * image both set the active item's level to 1 and close the hosting activity.
 */
package pl.alnedex.mobile2.fragment.atm_pozyczka;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ATMPozyczkaActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class AtmPozyczkaAcceptedRejectedFragment extends Fragment {

    private View rootView;
    /**
     * Style resource id. It starts as LightTheme and is replaced in bindViews; applyResultStyle
     * compares it with LightTheme to pick the background gray.
     */
    int theme = R.style.LightTheme;
    /**
     * The defaults are overwritten in bindViews from the theme attributes text2pom and text5pom.
     */
    private String textColor = "#414141";
    /**
     * Passed to Color.parseColor in applyResultStyle for some bank codes, so the text5pom theme
     * attribute must hold a parseable colour string.
     */
    private String accentColor = "#929090";

    ATMPozyczkaActivity activity;

    /**
     * Comes from the boolean argument "wynik" and selects the success or failure styling.
     */
    private boolean success = false;
    private int attemptLevel;
    private String action = "";

    private ImageView toolbarImage;
    private TextView toolbarText;

    private TextView resultText1;
    private TextView resultText2;
    private TextView resultText3;

    private MyNewButton resultButton;

    /**
     * The default "0000" matches none of the bank-code branches in applyResultStyle, so the
     * default colours apply unless the resource value matches one of them.
     */
    private String bankKnr= "0000";

    private String text1 = "";
    private String text2 = "";
    private String text3 = "";

    private RelativeLayout resultLayout;
    private ImageView resultImage;

    private FrameLayout toolbarMenu;

    /**
     * Sets level 1 on the active item before finishing, the same action the toolbar image
     * performs.
     */
    private void setButtonListener() {

        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.component.app().findActiveItem().setLevel(1);
                activity.finish();
            }
        });

    }


    /**
     * Needs activity to be set already, because the theme attributes are read through
     * activity.getTheme(). If resolving the theme throws, theme stays LightTheme.
     */
    private void bindViews(View rootView) {

        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {
        }
        // Reads the attribute from the resolved style rather than from the activity's current
        // theme. Each TypedArray is recycled before the next one is obtained.
        TypedArray themeColor = activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text2pom});
        textColor = themeColor.getString(0);
        themeColor.recycle();

        themeColor = activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text5pom});
        accentColor = themeColor.getString(0);
        themeColor.recycle();

        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);

        resultText1 = rootView.findViewById(R.id.atm_pozyczka_wynik_text1);
        resultText2 = rootView.findViewById(R.id.atm_pozyczka_wynik_text2);
        resultText3 = rootView.findViewById(R.id.atm_pozyczka_wynik_text3);

        resultLayout = rootView.findViewById(R.id.atm_pozyczka_wynik_cl);

        resultImage = rootView.findViewById(R.id.atm_pozyczka_wynik_image);

        resultButton = rootView.findViewById(R.id.atm_pozyczka_wynik_button);
    }

    /**
     * Both colours start as defaults, and some bank codes replace one or both. The card background
     * uses ColorUtils.blendARGB with ratio 0.95, which keeps 5% of the chosen colour and 95% of
     * colorGray. For the light-theme red channel, colorRed 0xE1 (225) and gray 0xF3 (243) give
     * 225*0.05 + 243*0.95 ≈ 242.
     */
    private void applyResultStyle() {

        // Colours depend on the bank code configured for this build
        int colorRed = Color.parseColor("#E10A0A");
        int colorBlue = ThemeColors.getInstance().getAccentColor();
        if (bankKnr.equalsIgnoreCase("8762")) {
            colorRed = ThemeColors.getInstance().getAccentColor();
            colorBlue = Color.parseColor(accentColor);
        } else
            if (bankKnr.equalsIgnoreCase("9511")) {
                colorRed = Color.parseColor("#780500");
                colorBlue = Color.parseColor(accentColor);
            } else
            if (bankKnr.equalsIgnoreCase("9206")) {
                colorRed = Color.parseColor("#E31F25");
                colorBlue = Color.parseColor(accentColor);
            } else
            if (bankKnr.equalsIgnoreCase("8149")) {
                colorRed = Color.parseColor("#F39200");
                colorBlue = ThemeColors.getInstance().getAccentColor();
            }
        int colorGray = Color.parseColor("#F3F5F8");
        // Any theme other than LightTheme gets the darker gray.
        if (theme != R.style.LightTheme) {
            colorGray = Color.parseColor("#3c3c3c");
        } else {
            colorGray = Color.parseColor("#F3F5F8");
        }

        int blendColor;

        // On success the existing result image is tinted in place. On failure it is first replaced
        // by ic_icon_nok.
        if (success) {
            blendColor = ColorUtils.blendARGB(colorBlue, colorGray, 0.95f);
            DrawableCompat.setTint(resultImage.getDrawable(), colorBlue);
            ((GradientDrawable) (resultLayout.getBackground())).setColor(blendColor);

        } else {
            blendColor = ColorUtils.blendARGB(colorRed, colorGray, 0.95f);
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            DrawableCompat.setTint(toolbarImage.getDrawable(), colorRed);
            ((GradientDrawable) (resultLayout.getBackground())).setColor(blendColor);
        }

        // An empty message hides its TextView, so the confirm screen can pass "" for any line it
        // does not need.
        if (!text1.equalsIgnoreCase("")) {
            resultText1.setText(text1);
        } else {
            resultText1.setVisibility(View.GONE);
        }

        if (!text2.equalsIgnoreCase("")) {
            resultText2.setText(text2);
        } else {
            resultText2.setVisibility(View.GONE);
        }

        if (!text3.equalsIgnoreCase("")) {
            resultText3.setText(text3);
        } else {
            resultText3.setVisibility(View.GONE);
        }

    }

    /**
     * The toolbar image is hidden, yet it is still tinted and given the same close action as the
     * result button.
     */
    private void setupToolbar() {

        toolbarText.setText(getString(R.string.potwierdzenie_szybkiej_pozyczki));
        toolbarMenu.setVisibility(View.GONE);

        toolbarImage.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.component.app().findActiveItem().setLevel(1);
                activity.finish();
            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_atm_pozyczka_accepted_rejected, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // The counter is stored under the login followed by "15". A missing or non-numeric value
        // falls back to 1.
        try {
            String securePinIllegalCounter = SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getLogin() + "15");
            attemptLevel = Integer.parseInt(securePinIllegalCounter);
        } catch (Exception e) {
            attemptLevel = 1;
        }

        try
        {
            activity = (ATMPozyczkaActivity) getActivity();

            // bankKnr and the bound views must exist before applyResultStyle runs. A null getArguments() or
            // any exception ends the activity.
            if (getArguments() != null) {

                bankKnr = getResources().getString(R.string.bank_knr);

                bindViews(rootView);

                // These keys match the bundle built in AtmPozyczkaConfirmFragment.submitOrder.
                action = getArguments().getString("akcja");
                success = getArguments().getBoolean("wynik");

                text1 = getArguments().getString("text1");
                text2 = getArguments().getString("text2");
                text3 = getArguments().getString("text3");

                setupToolbar();
                applyResultStyle();
                setButtonListener();
            }
            else {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }


    }

}
