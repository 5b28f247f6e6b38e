/*
 * Shows the outcome of an operation, built from the fragment's arguments: a success flag and up to
 * three lines of text. onViewCreated binds the views and reads the arguments. It then sets up the
 * toolbar, the result styling and the button in that order, because each step needs the bound
 * views and the styling also needs the theme and result code read before it. Colours come from the
 * theme, a resource string and the ThemeColors accent. Missing arguments or any exception during
 * setup finish the host activity, and the close icon and the button both set the active item's
 * level to 1 before finishing it.
 */
package pl.alnedex.mobile2.fragment.doladowanie;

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
import pl.alnedex.mobile2.activities.DoladowanieActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class DoladowanieWynikFragment extends Fragment {

    DoladowanieActivity activity;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private View rootView;

    private TextView text1View;
    private TextView text2View;
    private TextView text3View;
    private RelativeLayout containerLayout;
    private ImageView iconImage;
    private MyNewButton myNewButton;


    private String action = "";
    private boolean success = false;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    /**
     * Replaced in onViewCreated by the bank_knr string resource. applyResultStyle compares it
     * against four fixed codes, and any other value, including this default, keeps the default
     * colours.
     */
    private String resultCode = "0000";

    /**
     * Parsed from a secure preference whose key is the current order's user id followed by "15".
     * Any exception while reading or parsing falls back to 1.
     */
    private int channelId;

    /**
     * Both defaults are overwritten in bindViews from the theme's text2pom and text5pom
     * attributes. errorColor is later parsed as a colour string.
     */
    private String textColor = "#414141";
    private String errorColor = "#929090";
    /**
     * Stays LightTheme if resolving the theme throws. applyResultStyle compares against it to
     * choose the background.
     */
    int theme = R.style.LightTheme;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doladowanie_wynik, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // Assigned before bindViews, which reads this activity's theme.
        activity = (DoladowanieActivity) getActivity();

        try {
            channelId = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            channelId = 1;
        }

        try {
            // Without arguments nothing is bound and the activity is closed at once.
            if (getArguments() != null) {

                // Read before applyResultStyle, which picks its colour scheme from this value.
                resultCode = getResources().getString(R.string.bank_knr);
                // Views are bound first because the toolbar, styling and button steps all use
                // them.
                bindViews(view);

                // A missing "wynik" boolean reads as false, so the failure styling is shown.
                action = getArguments().getString("akcja");
                success = getArguments().getBoolean("wynik");
                text1 = getArguments().getString("text1");
                text2 = getArguments().getString("text2");
                text3 = getArguments().getString("text3");

                setupToolbar();
                applyResultStyle();
                setupButton();

            } else {
                if (activity != null) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            // Any exception during binding or styling, such as an unparsable colour string, is
            // printed and the activity is finished.
            e.printStackTrace();
            if (activity != null) {
                activity.finish();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void setupButton() {
        myNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same effect as the toolbar close icon: the active item's level is set to 1, then
                // the activity finishes.
                App.component.app().findActiveItem().setLevel(1);
                activity.finish();
            }
        });
    }

    private void bindViews(View view) {
        theme = R.style.LightTheme;
        try {
            // If theme resolution throws, the LightTheme set just above remains.
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ignored) { }

        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text2pom});
        textColor = typedArray.getString(0);
        typedArray.recycle();

        TypedArray typedArrayError = activity.getTheme().obtainStyledAttributes(theme, new int[] {R.attr.text5pom});
        errorColor = typedArrayError.getString(0);
        typedArrayError.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);

        text1View = (TextView) view.findViewById(R.id.doladowanie_wynik_text1);
        text2View = (TextView) view.findViewById(R.id.doladowanie_wynik_text2);
        text3View = (TextView) view.findViewById(R.id.doladowanie_wynik_text3);
        containerLayout = (RelativeLayout) view.findViewById(R.id.doladowanie_wynik_cl);
        iconImage = (ImageView) view.findViewById(R.id.doladowanie_wynik_image);

        myNewButton = (MyNewButton) view.findViewById(R.id.doladowanie_wynik_button);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.potwierdzenie_operacji));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view) {
        App.component.app().findActiveItem().setLevel(1);
        activity.finish();
    }

    private void applyResultStyle() {

        // colours depend on the bank number (bank_knr)
        int colorLeftNok = Color.parseColor("#E10A0A");
        // Defaults are a fixed red for failure and the accent colour for success. The branches
        // below override one or both for specific result codes.
        int colorRightOk = ThemeColors.getInstance().getAccentColor();

        // Codes are compared case-insensitively. For example, "9511" gives "#780500" for failure
        // and the theme's error colour for success, while "8149" changes only the failure colour.
        if(resultCode.equalsIgnoreCase("8762")){
            colorLeftNok = ThemeColors.getInstance().getAccentColor();
            colorRightOk = Color.parseColor(errorColor);

        } else if(resultCode.equalsIgnoreCase("9511")){
            colorLeftNok = Color.parseColor("#780500");
            colorRightOk = Color.parseColor(errorColor);

        } else if(resultCode.equalsIgnoreCase("9206")){
            colorLeftNok = Color.parseColor("#E31F25");
            colorRightOk = Color.parseColor(errorColor);

        } else if(resultCode.equalsIgnoreCase("8149")){
            colorLeftNok = Color.parseColor("#F39200");
            colorRightOk = ThemeColors.getInstance().getAccentColor();

        }

        int colorBackground = Color.parseColor("#F3F5F8");
        // Only the exact LightTheme resource gets the light background; every other resolved theme
        // gets the dark one.
        if(theme == R.style.LightTheme){
            colorBackground = Color.parseColor("#F3F5F8");
        } else {
            colorBackground = Color.parseColor("#3c3c3c");
        }


        if (success) {
            // A ratio of 0.95 takes 95% of the background and 5% of the status colour in each
            // channel. For example, red "#E10A0A" over "#F3F5F8" gives about (242, 233, 236), a
            // faint tint.
            int colorBg = ColorUtils.blendARGB(colorRightOk, colorBackground,0.95f);
            DrawableCompat.setTint(iconImage.getDrawable(), colorRightOk);
            // The container's background must be a GradientDrawable, otherwise the cast throws and
            // the catch in onViewCreated finishes the activity.
            GradientDrawable gradientDrawable = (GradientDrawable) containerLayout.getBackground();
            gradientDrawable.setColor(colorBg);

        } else {
            int colorBg = ColorUtils.blendARGB(colorLeftNok, colorBackground,0.95f);
            // The icon is swapped for ic_icon_nok first so the tint below applies to the new
            // drawable. On success, the layout's own icon keeps its image.
            iconImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            DrawableCompat.setTint(iconImage.getDrawable(), colorLeftNok);
            GradientDrawable gradientDrawable = (GradientDrawable) containerLayout.getBackground();
            gradientDrawable.setColor(colorBg);

        }

        // An empty text hides its line instead of leaving a blank TextView, and the same rule
        // applies to each of the three lines.
        if(!text1.equalsIgnoreCase("")){
            text1View.setText(text1);
        } else {
            text1View.setVisibility(View.GONE);
        }
        if(!text2.equalsIgnoreCase("")){
            text2View.setText(text2);
        } else {
            text2View.setVisibility(View.GONE);
        }
        if(!text3.equalsIgnoreCase("")){
            text3View.setText(text3);
        } else {
            text3View.setVisibility(View.GONE);
        }

    }

}
