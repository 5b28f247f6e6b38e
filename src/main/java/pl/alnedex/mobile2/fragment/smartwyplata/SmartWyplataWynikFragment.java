/*
 * Shows the result screen of a payment operation and, for a coupon, its code and expiry time. When
 * the view is created, the fragment reads the bank id from secure preferences and the bank code
 * from resources. It then binds views, which also resolves the theme and its text colours. Next it
 * copies the fragment arguments into fields and splits the description on '#'. Only after that
 * does it set up the toolbar, apply the result styling and wire the button. If there are no
 * arguments, or any step throws, the hosting activity is finished. Both the toolbar image and the
 * button also finish it.
 */
package pl.alnedex.mobile2.fragment.smartwyplata;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartWyplataActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class SmartWyplataWynikFragment extends Fragment {

    private View rootView;

    private TextView toolbarTitle;
    private ImageView toolbarImage;
    private FrameLayout toolbarMenu;

    private ConstraintLayout itemLayout;
    private TextView headerText;
    private TextView couponText;
    private TextView dateText;
    private TextView line1View;
    private TextView line2View;
    private TextView line3View;
    private RelativeLayout resultLayout;
    private ImageView resultImage;
    private MyNewButton actionButton;

    /**
     * Set by casting getActivity() in onViewCreated. Every click handler and every failure path
     * calls finish() on it.
     */
    SmartWyplataActivity activity;
    /**
     * Parsed from secure preferences in onViewCreated. It falls back to 1 when the stored value is
     * missing or not an integer.
     */
    private int bankId;

    private String action = "";
    private boolean success = false;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private String description = "";
    /**
     * The result of splitting description on '#'. applyStatusStyle shows index 0 as the coupon
     * text and parses index 1 as the expiry time.
     */
    String[] descriptionParts;

    /**
     * onViewCreated replaces the default before styling. applyStatusStyle compares it
     * case-insensitively against four fixed codes.
     */
    private String code = "0000"; // bank number, read from resources

    /**
     * The same pattern is used to parse the expiry time and to format it again, so the value is
     * shown in the form it arrived in.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * Replaced in bindViews. applyStatusStyle treats any value other than LightTheme as dark.
     */
    int themeRes = R.style.LightTheme;

    /**
     * Overwritten from the theme attributes text2pom and text5pom. accentColor is later passed to
     * Color.parseColor, so the attribute must resolve to a colour string.
     */
    private String textColor = "#414141";
    private String accentColor = "#929090";

    private void setupButton() {
        actionButton.setOnClickListener(this::onButtonClick);
    }

    private void bindViews(View view) {

        // Resets to LightTheme first, so a failing theme lookup keeps the light style instead of a
        // stale value.
        themeRes = R.style.LightTheme;
        try {
            themeRes = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {

        }

        // Reads each attribute as a string from the chosen style resource. recycle() returns the
        // array, and it must not be read afterwards.
        TypedArray attraccentuarray1 = activity.getTheme().obtainStyledAttributes(themeRes, new int[] {R.attr.text2pom});
        textColor = attraccentuarray1.getString(0);
        attraccentuarray1.recycle();

        TypedArray attraccentuarray2 = activity.getTheme().obtainStyledAttributes(themeRes, new int[] {R.attr.text5pom});
        accentColor = attraccentuarray2.getString(0);
        attraccentuarray2.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);

        itemLayout = view.findViewById(R.id.smart_wyplata_wynik_item);
        headerText = view.findViewById(R.id.smart_wyplata_wynik_textpom);
        couponText = view.findViewById(R.id.smart_wyplata_wynik_kupon);
        dateText = view.findViewById(R.id.smart_wyplata_wynik_data);
        line1View = view.findViewById(R.id.smart_wyplata_wynik_text1);
        line2View = view.findViewById(R.id.smart_wyplata_wynik_text2);
        line3View = view.findViewById(R.id.smart_wyplata_wynik_text3);
        resultLayout = view.findViewById(R.id.smart_wyplata_wynik_cl);
        resultImage = view.findViewById(R.id.smart_wyplata_wynik_image);
        actionButton = view.findViewById(R.id.smart_wyplata_wynik_button);
    }

    private void onToolbarBackClick(View view) {
        activity.finish();
    }

    /**
     * The title is fixed, the menu is hidden and the back image is tinted with the global accent
     * colour.
     */
    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.potwierdzenie_operacji));
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(this::onToolbarBackClick);
    }

    private void onButtonClick(View view) {
        activity.finish();
    }

    /**
     * Picks a primary colour and a text colour from the bank code, and a background from the
     * theme. It tints the result icon and fills the result panel. It then shows either the coupon
     * block or up to three plain text lines. Example: a failure with an unmatched code in the
     * light theme tints the icon #E10A0A. The panel gets that red blended 95% toward #F3F5F8.
     */
    private void applyStatusStyle() {

        int primaryColor = Color.parseColor("#E10A0A");
        int textColor = ThemeColors.getInstance().getAccentColor();

        // Codes that do not match keep the red default and the theme accent as the text colour.
        if(code.equalsIgnoreCase("8762")) {
            primaryColor = ThemeColors.getInstance().getAccentColor();
            textColor = Color.parseColor(this.accentColor);
        } else if(code.equalsIgnoreCase("9511")) {
            primaryColor = Color.parseColor("#780500");
            textColor = Color.parseColor(this.accentColor);
        } else if(code.equalsIgnoreCase("9206")) {
            primaryColor = Color.parseColor("#E31F25");
            textColor = Color.parseColor(this.accentColor);
        } else if(code.equalsIgnoreCase("8149")) {
            primaryColor = Color.parseColor("#F39200");
            textColor = ThemeColors.getInstance().getAccentColor();
        }

        int backgroundColor = 0;
        int neutralColor = Color.parseColor("#F3F5F8");

        // The light theme uses #F3F5F8 as the blend target. Every other theme uses #3c3c3c.
        if(themeRes == R.style.LightTheme) {
            backgroundColor = neutralColor;
        } else {
            neutralColor = Color.parseColor("#3c3c3c");
            backgroundColor = neutralColor;
        }


        if(success)
        {
            // On success the panel takes the text colour blended 95% toward the background. The
            // icon keeps its layout drawable and is tinted with the text colour.
            primaryColor = textColor;
            primaryColor = ColorUtils.blendARGB(primaryColor, backgroundColor, 0.95f);
            DrawableCompat.setTint(resultImage.getDrawable(), textColor);
            ((GradientDrawable)resultLayout.getBackground()).setColor(primaryColor);
        }
        else
        {
            int blendedColor = ColorUtils.blendARGB(primaryColor, backgroundColor, 0.95f);

            // On failure the icon is swapped for ic_icon_nok before tinting, so the tint applies
            // to the new drawable.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));

            DrawableCompat.setTint(resultImage.getDrawable(), primaryColor);
            ((GradientDrawable)resultLayout.getBackground()).setColor(blendedColor);
        }

        // A non-blank description switches to coupon mode. If the "opis" argument is absent,
        // description is null and trim() throws. The outer catch in onViewCreated then finishes
        // the activity.
        if(!description.trim().equalsIgnoreCase("")) {

            try {

                headerText.setVisibility(View.VISIBLE);
                couponText.setVisibility(View.VISIBLE);
                dateText.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);

                // The visibility changes above are already applied when this line runs. A parse
                // failure, or fewer than two parts, is caught below and leaves the coupon and date
                // texts unset.
                Date date = dateFormat.parse(descriptionParts[1]);
                // The label and the reformatted time are joined by the platform line separator, so
                // they show on two lines.
                String dateTextString = getString(R.string.zgoda_na_wyplate_wazna_do) +System.getProperty("line.separator")+ dateFormat.format(date);

                couponText.setText(descriptionParts[0]);
                dateText.setText(dateTextString);

                line1View.setVisibility(View.GONE);
                line2View.setVisibility(View.GONE);
                line3View.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {

            headerText.setVisibility(View.GONE);
            couponText.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);

            // Each empty text hides its line, so only the lines that were supplied stay visible.
            if(!text1.equalsIgnoreCase("")) {
                line1View.setText(text1);
            } else {
                line1View.setVisibility(View.GONE);
            }

            if(!text2.equalsIgnoreCase("")) {
                line2View.setText(text2);
            } else {
                line2View.setVisibility(View.GONE);
            }

            if(!text3.equalsIgnoreCase("")) {
                line3View.setText(text3);
            } else {
                line3View.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_smart_wyplata_wynik, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final @NonNull View view, final @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        activity = (SmartWyplataActivity)getActivity();

        try {
            // The preference key is the session user id followed by "15". Its value must parse as
            // an integer.
            final String userHashed = SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15");
            bankId = Integer.parseInt(userHashed);
        }catch (Exception e) {
            bankId = 1;
        }

        try {

            if (getArguments() != null)
            {
                // The code is loaded before styling because applyStatusStyle depends on it.
                code = getResources().getString(R.string.bank_knr);

                // bindViews must run before setupToolbar, applyStatusStyle and setupButton. It
                // assigns the views, themeRes and accentColor that they use.
                bindViews(rootView);

                // Argument keys: "akcja", "wynik", "text1" to "text3" and "opis".
                action = getArguments().getString("akcja");
                success = getArguments().getBoolean("wynik");

                text1 = getArguments().getString("text1");
                text2 = getArguments().getString("text2");
                text3 = getArguments().getString("text3");
                description = getArguments().getString("opis");

                try
                {
                    // A null description makes split throw. The exception is printed and
                    // descriptionParts stays null.
                    descriptionParts = description.split("#");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                setupToolbar();
                applyStatusStyle();
                setupButton();
            }
            else
            {
                // Without arguments there is nothing to show, so the activity is closed.
                if(activity != null) {
                    activity.finish();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
