/*
 * Shows the result screen of a fingerprint-login change using the navigation arguments "akcja",
 * "wynik", "text1", "text2" and "text3". onViewCreated reads a config level, binds views and theme
 * colors, and copies the arguments into fields. It then styles the toolbar, colors the result card
 * and wires the button, in that order. Missing arguments, or any exception during setup, finish
 * the host activity. Colors depend on the bank_knr string resource, the current theme and whether
 * "wynik" is true.
 */
package pl.alnedex.mobile2.fragment.bio;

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

import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BioActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class BioWynikFragment extends Fragment {

    private View rootView;
    BioActivity activity;

    private FrameLayout toolbarMenu;
    private ImageView toolbarImage;
    private TextView toolbarText;

    private MyNewButton resultButton;
    private RelativeLayout resultLayout;
    private ImageView resultImage;
    private TextView resultText1View;
    private TextView resultText2View;
    private TextView resultText3View;

    private String action = "";
    private boolean success = false;

    private String resultText1 = "";
    private String resultText2 = "";
    private String resultText3 = "";

    /**
     * Replaced by the bank_knr string resource in onViewCreated; applyResultStyle matches it
     * against fixed codes.
     */
    private String resultCode = "0000";

    private int configLevel;

    int theme = R.style.LightTheme;

    private String textColor = "#414141";
    /**
     * Both are overwritten in initViews with the theme's text2pom and text5pom values; accentColor
     * must be a string Color.parseColor accepts.
     */
    private String accentColor = "#929090";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bio_wynik, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        try {
            // Same secure-preference key as the switch screen, the user id followed by "15"; any
            // failure sets level 1.
            configLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception ignored) {
            configLevel = 1;
        }
        try {
            activity = (BioActivity) getActivity();
            if (getArguments() != null) {
                // resultCode and the views must be ready before setupToolbar and applyResultStyle
                // run below.
                resultCode = getResources().getString(R.string.bank_knr);
                initViews(view);
                action = getArguments().getString("akcja");
                success = getArguments().getBoolean("wynik");
                // A missing text key yields null, and applyResultStyle then throws on it, ending
                // in the catch that finishes the activity; the switch screen passes "" for unused
                // lines.
                resultText1 = getArguments().getString("text1");
                resultText2 = getArguments().getString("text2");
                resultText3 = getArguments().getString("text3");
                setupToolbar();
                // Runs after setupToolbar, so its arrow tint replaces the accent tint set there.
                applyResultStyle();
                setupButton();
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    private void setupButton() {
        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result button closes the whole activity, ending the flow.
                activity.finish();
            }
        });
    }

    private void initViews(View rootView) {
        theme = R.style.LightTheme;
        try {
            // On failure LightTheme stays; applyResultStyle compares theme against LightTheme to
            // pick its text color.
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ignored) {
        }

        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        TypedArray aa = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text5pom});
        accentColor = aa.getString(0);
        aa.recycle();

        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);

        resultText1View = rootView.findViewById(R.id.bio_wynik_text1);
        resultText2View = rootView.findViewById(R.id.bio_wynik_text2);
        resultText3View = rootView.findViewById(R.id.bio_wynik_text3);
        resultLayout = rootView.findViewById(R.id.bio_wynik_cl);
        resultImage = rootView.findViewById(R.id.bio_wynik_image);
        resultButton = rootView.findViewById(R.id.bio_wynik_button);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.fingerprint_login));
        toolbarMenu.setVisibility(View.GONE);
        Drawable arrow = toolbarImage.getDrawable();
        DrawableCompat.setTint(arrow, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the result button, the arrow goes through onBackPressed, so the activity
                // decides what back does.
                activity.onBackPressed();
            }
        });
    }

    private void applyResultStyle() {
        int imageColor = Color.parseColor("#E10A0A");
        int cardColor = ThemeColors.getInstance().getAccentColor();
        // resultCode picks the colors: each of four codes sets an image color and a card color,
        // and any other code keeps the defaults above. Example: "8149" takes its image color from
        // "#F39200" and keeps the theme accent for the card.
        if (resultCode.equalsIgnoreCase("8762")) {
            imageColor = ThemeColors.getInstance().getAccentColor();
            cardColor = Color.parseColor(accentColor);
        } else if (resultCode.equalsIgnoreCase("9511")) {
            imageColor = Color.parseColor("#780500");
            cardColor = Color.parseColor(accentColor);
        } else if (resultCode.equalsIgnoreCase("9206")) {
            imageColor = Color.parseColor("#E31F25");
            cardColor = Color.parseColor(accentColor);
        } else if (resultCode.equalsIgnoreCase("8149")) {
            imageColor = Color.parseColor("#F39200");
            cardColor = ThemeColors.getInstance().getAccentColor();
        }

        // This local shadows the textColor field: one value under LightTheme and another under any
        // other theme, used only as the blend target.
        int textColor = Color.parseColor("#F3F5F8");
        if (theme == R.style.LightTheme) {
            textColor = Color.parseColor("#F3F5F8");
        } else {
            textColor = Color.parseColor("#3c3c3c");
        }
        if (success) {
            // blendARGB with ratio 0.95 takes 95% of textColor and 5% of cardColor per channel; a
            // card channel of 200 and a text channel of 0 give 10.
            int blendedColor = ColorUtils.blendARGB(cardColor, textColor, 0.95f);
            Drawable arrow = toolbarImage.getDrawable();
            DrawableCompat.setTint(arrow, cardColor);
            // The cast requires bio_wynik_cl's background to be a GradientDrawable; any other
            // drawable throws, and onViewCreated's catch finishes the activity.
            GradientDrawable bgShape = (GradientDrawable) resultLayout.getBackground();
            bgShape.setColor(blendedColor);
        } else {
            int blendedColor = ColorUtils.blendARGB(imageColor, textColor, 0.95f);
            // On failure the layout's image is replaced with ic_icon_nok, and imageColor drives
            // the tint and the blend; on success the layout's own image stays.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            Drawable arrow = toolbarImage.getDrawable();
            DrawableCompat.setTint(arrow, imageColor);
            GradientDrawable bgShape = (GradientDrawable) resultLayout.getBackground();
            bgShape.setColor(blendedColor);
        }

        // Each empty text hides its view with GONE so it takes no space; a non-empty one replaces
        // the layout's text.
        if (!resultText1.equalsIgnoreCase(""))
            resultText1View.setText(resultText1);
        else
            resultText1View.setVisibility(View.GONE);

        if (!resultText2.equalsIgnoreCase(""))
            resultText2View.setText(resultText2);
        else
            resultText2View.setVisibility(View.GONE);

        if (!resultText3.equalsIgnoreCase(""))
            resultText3View.setText(resultText3);
        else
            resultText3View.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
