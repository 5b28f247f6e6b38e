/*
 * Shows the outcome of a transfer: a success or failure icon, a tinted panel and up to three lines
 * of text, all taken from the fragment arguments. onViewCreated reads the arguments and looks up
 * the views, then styles the toolbar and result panel and wires the button. Any exception, or no
 * arguments at all, sends the activity to handleBackPress. Colours come from ThemeColors, two
 * theme attributes and the bank_knr string resource.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class PrzelewWynikFragment extends Fragment {
    private View rootView;

    PrzelewyActivity activity;

    /**
     * Parsed from secure preferences in onViewCreated; any failure, including a missing or
     * non-numeric value, gives 1.
     */
    private int bankSelector;
    private boolean success = false;
    private String line1 = "";
    private String line2 = "";
    private String line3 = "";
    /**
     * Replaced by the bank_knr string resource before applyResultStyle runs, where it picks the
     * colour pair.
     */
    private String responseCode = "0000";

    int theme = R.style.LightTheme;

    private String textColor = "#414141";

    /**
     * Overwritten from the text5pom theme attribute in initViews; it must be a colour string that
     * Color.parseColor accepts.
     */
    private String secondaryColor = "#929090";

    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;

    private TextView resultText1;
    private TextView resultText2;
    private TextView resultText3;
    private RelativeLayout resultLayout;
    private ImageView resultImage;

    private MyNewButton resultButton;

    /**
     * Selects tab 1 on the active item, then starts MainActivity; this fragment's activity is not
     * finished here.
     */
    private void initButton() {
        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.component.app().findActiveItem().setSelectedTab(1);

                Intent intentMain = new Intent(activity, MainActivity.class);
                startActivity(intentMain);
            }
        });
    }

    /**
     * LightTheme is kept if resolving the theme throws; each TypedArray is recycled once its
     * single value is read.
     */
    private void initViews(View view) {
        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ie) {
        }

        TypedArray themePack = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = themePack.getString(0);
        themePack.recycle();

        TypedArray themePack2 = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text5pom});
        secondaryColor = themePack2.getString(0);
        themePack2.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        resultText1 = view.findViewById(R.id.przelew_wynik_text1);
        resultText2 = view.findViewById(R.id.przelew_wynik_text2);
        resultText3 = view.findViewById(R.id.przelew_wynik_text3);
        resultLayout = view.findViewById(R.id.przelew_wynik_cl);
        resultImage = view.findViewById(R.id.przelew_wynik_image);


        resultButton = (MyNewButton) view.findViewById(R.id.przelew_wynik_button);
    }

    private void setupToolbar() {
        toolbarTitle.setText(R.string.potwierdzenie_transakcji);

        toolbarMenu.setVisibility(View.GONE);

        Drawable backDrawable1 = toolbarImage.getDrawable();
        androidx.core.graphics.drawable.DrawableCompat.setTint(backDrawable1, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back in the toolbar goes through the activity's onBackPressed.
                activity.onBackPressed();
            }
        });
    }

    /**
     * Chooses one colour for the icon and one for the panel, defaulting to red and the accent
     * colour, and replaces them when responseCode matches one of four values. The panel background
     * is blended 95% toward a light or dark base. Example: with LightTheme, blendARGB(colour,
     * #F3F5F8, 0.95f) keeps only 5% of colour, giving a faint tint.
     */
    private void applyResultStyle() {
        int bgResultImage = Color.parseColor("#E10A0A");
        int bgResultLayout = ThemeColors.getInstance().getAccentColor();

        // Colours depend on the bank configured for this build
        if (responseCode.equalsIgnoreCase("8762")) {
            bgResultImage = ThemeColors.getInstance().getAccentColor();
            bgResultLayout = Color.parseColor(secondaryColor);
        } else if (responseCode.equalsIgnoreCase("9511")) {
            bgResultImage = Color.parseColor("#780500");
            bgResultLayout = Color.parseColor(secondaryColor);
        } else if (responseCode.equalsIgnoreCase("9206")) {
            bgResultImage = Color.parseColor("#E31F25");
            bgResultLayout = Color.parseColor(secondaryColor);
        } else if (responseCode.equalsIgnoreCase("8149")) {
            bgResultImage = Color.parseColor("#F39200");
            bgResultLayout = ThemeColors.getInstance().getAccentColor();
        }

        int parent = Color.parseColor("#F3F5F8");
        // Any theme other than LightTheme counts as dark.
        if (theme != R.style.LightTheme) {
            parent = Color.parseColor("#3c3c3c");
        }

        if (success) {
            // The active item is flagged for refresh, with errors ignored, and the existing icon
            // is tinted with the panel colour.
            try {
                if (success) {
                    App.component.app().findActiveItem().setRefreshRequired(true);
                }
            } catch (Exception ie) {
            }
            int popupColor = androidx.core.graphics.ColorUtils.blendARGB(bgResultLayout, parent, 0.95f);

            Drawable backDrawable1 = resultImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(backDrawable1, bgResultLayout);

            // The cast requires the panel background to be a GradientDrawable.
            GradientDrawable shape = (GradientDrawable) resultLayout.getBackground();
            shape.setColor(popupColor);
        } else {
            int popupColor = androidx.core.graphics.ColorUtils.blendARGB(bgResultImage, parent, 0.95f);

            // On failure the icon is swapped for ic_icon_nok before tinting it with the icon
            // colour.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));

            Drawable backDrawable1 = resultImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(backDrawable1, bgResultImage);

            GradientDrawable shape = (GradientDrawable) resultLayout.getBackground();
            shape.setColor(popupColor);
        }

        // An empty line hides its TextView instead of showing blank text.
        if (!line1.equalsIgnoreCase("")) {
            resultText1.setText(line1);
        } else {
            resultText1.setVisibility(View.GONE);
        }

        if (!line2.equalsIgnoreCase("")) {
            resultText2.setText(line2);
        } else {
            resultText2.setVisibility(View.GONE);
        }

        if (!line3.equalsIgnoreCase("")) {
            resultText3.setText(line3);
        } else {
            resultText3.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_przelew_wynik, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        try {
            try {
                // The key is the current order's user id with "15" appended; a missing session,
                // value or number falls back to 1.
                bankSelector = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
            } catch (Exception ie) {
                bankSelector = 1;
            }

            activity = (PrzelewyActivity) getActivity();

            // responseCode must be set and initViews run before setupToolbar and applyResultStyle,
            // which use the views and theme colours.
            if (getArguments() != null) {
                responseCode = getResources().getString(R.string.bank_knr);

                initViews(view);

                // An absent "wynik" reads as false, so a missing flag shows the failure style.
                success = getArguments().getBoolean("wynik");

                line1 = getArguments().getString("text1");
                line2 = getArguments().getString("text2");
                line3 = getArguments().getString("text3");

                setupToolbar();

                applyResultStyle();

                initButton();
            } else {
                // With no arguments nothing is shown and the activity's handleBackPress takes
                // over.
                activity.handleBackPress();
            }
        } catch (Exception e) {
            // Any failure while building the screen, such as a missing text key or an unparseable
            // theme colour, ends in handleBackPress, the same as when getArguments() is null.
            e.printStackTrace();
            activity.handleBackPress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
