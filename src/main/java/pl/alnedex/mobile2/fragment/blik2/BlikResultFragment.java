/*
 * Shows a result screen: a toolbar, a tinted success or failure icon on a lightly tinted panel, up
 * to three text lines and a close button that finishes the host activity. onViewCreated reads a
 * stored count first. When arguments are present, it binds views and theme colours, reads "wynik"
 * and "text1" to "text3", then sets up the toolbar, the result and the close button in that order.
 * Without arguments, or on any exception in these steps, the activity is finished. Colours come
 * from the bank code resource, the resolved theme and the ThemeColors accent colour.
 */
package pl.alnedex.mobile2.fragment.blik2;

import android.app.Activity;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class BlikResultFragment extends Fragment {

    /**
     * Set from the "wynik" argument; it chooses between the success and failure drawing in
     * showResult.
     */
    private boolean success = false;
    /**
     * Replaced from the "text1" to "text3" arguments; an empty value hides the matching line.
     */
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private View view;
    private FrameLayout toolbarMenu;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private TextView line1Text, line2Text, line3Text;
    private RelativeLayout resultContainer;
    private ImageView resultImage;
    private MyNewButton closeButton;
    private String bankKnr = "0000";
    int theme = R.style.LightTheme;
    Activity activity;
    private int maxAttempts;
    /**
     * Overwritten in bindViews with the theme's text2pom and text5pom strings. textColorSecondary
     * is later passed to Color.parseColor, so that attribute has to hold a colour string such as
     * "#929090".
     */
    private String textColorPrimary = "#414141";
    private String textColorSecondary = "#929090";
    private ConstraintLayout rootLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_ustawienia_wynik, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        try {
            maxAttempts = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            maxAttempts = 1;
        }
        try {
            // Captured first so the catch block can finish the activity; bindViews also reads the
            // theme through it.
            activity = getActivity();
            if (getArguments() != null) {
                bankKnr = getResources().getString(R.string.bank_knr);
                // Views and theme colours must be bound before setupToolbar and showResult use
                // them.
                bindViews(view);
                success = getArguments().getBoolean("wynik");
                text1 = getArguments().getString("text1");
                text2 = getArguments().getString("text2");
                text3 = getArguments().getString("text3");
                setupToolbar();
                showResult();
                setupCloseButton();
            } else activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building the screen closes it rather than leaving it half drawn.
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the app's active item level to 1 before closing, as the order result screen
                // does.
                App.component.app().findActiveItem().setLevel(1);

                activity.finish();
            }
        });
    }

    private void bindViews(View view) {

        rootLayout = (ConstraintLayout) view.findViewById(R.id.blik_ustawienia_wynik_main);
        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {
        }
        // Each attribute is read against the resolved theme style, not the activity's current
        // theme, and the TypedArray is recycled after each read.
        int[] attrs = new int[]{R.attr.text2pom};
        TypedArray ta = activity.getTheme().obtainStyledAttributes(theme, attrs);
        textColorPrimary = ta.getString(0);
        ta.recycle();
        attrs = new int[]{R.attr.text5pom};
        ta = activity.getTheme().obtainStyledAttributes(theme, attrs);
        textColorSecondary = ta.getString(0);
        ta.recycle();

        rootLayout.setBackground(theme == R.style.LightTheme ? getResources().getDrawable(R.drawable.light_bg) : getResources().getDrawable(R.drawable.dark_bg));
        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        line1Text = (TextView) view.findViewById(R.id.blik_ustawienia_wynik_text1);
        line2Text = (TextView) view.findViewById(R.id.blik_ustawienia_wynik_text2);
        line3Text = (TextView) view.findViewById(R.id.blik_ustawienia_wynik_text3);
        resultContainer = (RelativeLayout) view.findViewById(R.id.blik_ustawienia_wynik_cl);
        resultImage = (ImageView) view.findViewById(R.id.blik_ustawienia_wynik_image);
        closeButton = (MyNewButton) view.findViewById(R.id.blik_ustawienia_wynik_button);
    }

    private void setupToolbar() {
        toolbarText.setText(R.string.potwierdzenie_zmian_blik);
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

    }

    private void showResult() {

        // Error and success colours depend on the bank
        int color = Color.parseColor("#E10A0A");
        // color is used for failure and bgColor for success. Defaults are a fixed failure colour
        // and the accent colour for success.
        int bgColor = ThemeColors.getInstance().getAccentColor();

        // Bank 8762 uses the accent colour for failure and the secondary text colour for success.
        // Banks 9511 and 9206 pair fixed failure colours with the secondary text colour. Bank 8149
        // pairs a fixed failure colour with the accent colour. Any other code keeps the defaults.
        if (bankKnr.equalsIgnoreCase("8762")) {
            color = ThemeColors.getInstance().getAccentColor();
            bgColor = Color.parseColor(textColorSecondary);
        } else if (bankKnr.equalsIgnoreCase("9511")) {
            color = Color.parseColor("#780500");
            bgColor = Color.parseColor(textColorSecondary);
        } else if (bankKnr.equalsIgnoreCase("9206")) {
            color = Color.parseColor("#E31F25");
            bgColor = Color.parseColor(textColorSecondary);
        } else if (bankKnr.equalsIgnoreCase("8149")) {
            color = Color.parseColor("#F39200");
            bgColor = ThemeColors.getInstance().getAccentColor();
        }


        int backgroundColor = Color.parseColor("#F3F5F8");
        // The first assignment is always overwritten: the light theme gets "#F3F5F8" and any other
        // theme "#3c3c3c".
        backgroundColor = Color.parseColor(theme == R.style.LightTheme ? "#F3F5F8" : "#3c3c3c");

        if (success) {
            // A ratio of 0.95 takes 95% of the background and 5% of the tint. For example, a
            // channel of 200 in the tint and 240 in the background gives 200*0.05+240*0.95 = 238,
            // a faint wash.
            int blendedColor = ColorUtils.blendARGB(bgColor, backgroundColor, 0.95f);
            DrawableCompat.setTint(resultImage.getDrawable(), bgColor);
            // The cast assumes the container's background is a GradientDrawable.
            GradientDrawable gd = (GradientDrawable) resultContainer.getBackground();
            gd.setColor(blendedColor);
        } else {
            int blendedColor = ColorUtils.blendARGB(color, backgroundColor, 0.95f);
            // Only failure swaps in the ic_icon_nok icon; success keeps the layout's icon and just
            // tints it.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            DrawableCompat.setTint(resultImage.getDrawable(), color);
            GradientDrawable gd = (GradientDrawable) resultContainer.getBackground();
            gd.setColor(blendedColor);
        }

        // An empty text sets its line to GONE, so it takes up no space.
        if (!text1.equalsIgnoreCase(""))
            line1Text.setText(text1);
        else line1Text.setVisibility(View.GONE);
        if (!text2.equalsIgnoreCase(""))
            line2Text.setText(text2);
        else line2Text.setVisibility(View.GONE);
        if (!text3.equalsIgnoreCase(""))
            line3Text.setText(text3);
        else line3Text.setVisibility(View.GONE);
    }
}
