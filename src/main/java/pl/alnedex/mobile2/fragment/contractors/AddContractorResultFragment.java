/*
 * Shows the outcome of adding a contractor: a tinted icon, a tinted background and up to three
 * lines of text, all taken from the fragment arguments. onViewCreated reads the stored mode, the
 * bank code resource and the arguments, then sets up the toolbar, result styling and button. A
 * missing argument bundle or any exception during this setup sends the user back through the
 * activity's onBackPressed. The result button also goes back, while the toolbar arrow and onAction
 * finish the activity.
 */
package pl.alnedex.mobile2.fragment.contractors;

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
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ContractorActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * Expects ContractorActivity as host; the SimpleCallback action finishes it.
 */
public class AddContractorResultFragment extends Fragment implements SimpleCallback {

    ContractorActivity activity;
    int themeResId = R.style.LightTheme;
    private View rootView;
    private boolean success = false;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private String bankCode = "0000";
    private int savedMode;

    private ImageView toolbarImage; // new_toolbar_image
    private TextView toolbarText; // new_toolbar_text
    private FrameLayout toolbarMenu; // new_toolbar_menu
    private TextView resultText1; // kontrahent_wynik_text1
    private TextView resultText2; // kontrahent_wynik_text2
    private TextView resultText3; // kontrahent_wynik_text3
    private RelativeLayout resultLayout; // kontrahent_wynik_cl
    private ImageView resultImage; // kontrahent_wynik_image

    private MyNewButton resultButton; // kontrahent_wynik_button

    private String textColor = "#414141";
    private String secondaryTextColor = "#929090";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_add_contractor_result, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        try {
            // The key is the current order id followed by "15", so id 42 reads key "4215"; a
            // missing or non-numeric value falls back to mode 1.
            this.savedMode = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getId() + "15"));
        } catch (Exception e) {
            this.savedMode = 1;
        }

        try {
            activity = (ContractorActivity) getActivity();

            if (getArguments() != null) {

                // The bank code must be read before applyResultStyle, which picks colours from it.
                this.bankCode = getResources().getString(R.string.bank_knr);

                bindViews(view);

                success = getArguments().getBoolean("wynik");
                // A null text argument makes applyResultStyle throw, which lands in the catch and
                // leaves the screen.
                text1 = getArguments().getString("text1");
                text2 = getArguments().getString("text2");
                text3 = getArguments().getString("text3");

                setupToolbar();
                applyResultStyle();
                setupButtonListener();

            } else {
                activity.onBackPressed();
            }
        } catch (Exception exception) {
            exception.printStackTrace();

            activity.onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindViews(@NonNull View view) {

        // Falls back to LightTheme when theme resolution throws; that choice later decides between
        // the light and the dark background.
        themeResId = R.style.LightTheme;

        try {
            themeResId = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {
        }

        TypedArray themeArray = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        this.textColor = themeArray.getString(0);
        themeArray.recycle();

        // text5pom must hold a colour string that Color.parseColor accepts, because some bank
        // codes use it as the success colour.
        themeArray = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text5pom});
        this.secondaryTextColor = themeArray.getString(0);
        themeArray.recycle();

        this.toolbarImage = view.findViewById(R.id.new_toolbar_image);
        this.toolbarText = view.findViewById(R.id.new_toolbar_text);
        this.toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        this.resultText1 = view.findViewById(R.id.kontrahent_wynik_text1);
        this.resultText2 = view.findViewById(R.id.kontrahent_wynik_text2);
        this.resultText3 = view.findViewById(R.id.kontrahent_wynik_text3);
        this.resultLayout = view.findViewById(R.id.kontrahent_wynik_cl);
        this.resultImage = view.findViewById(R.id.kontrahent_wynik_image);

        this.resultButton = view.findViewById(R.id.kontrahent_wynik_button);
    }

    private void setupButtonListener() {
        resultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.onBackPressed();
            }
        });

    }

    private void setupToolbar() {
        toolbarText.setText(R.string.potwierdzenie_transakcji);
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackClicked(v);
            }
        });
    }

    @Override
    public void onAction() {
        activity.finish();
    }

    private void onBackClicked(View v) {
        activity.finish();
    }

    /**
     * color1 tints the failure state and color2 the success state; unmatched bank codes keep the
     * default pair of a fixed red hex and the theme accent.
     */
    private void applyResultStyle() {

        int color1 = Color.parseColor("#E10A0A");
        int color2 = ThemeColors.getInstance().getAccentColor();

        // Colours depend on the configured bank code
        if (bankCode.equalsIgnoreCase("8762")) {
            color1 = ThemeColors.getInstance().getAccentColor();
            color2 = Color.parseColor(secondaryTextColor);
        } else if (bankCode.equalsIgnoreCase("9511")) {
            color1 = Color.parseColor("#780500");
            color2 = Color.parseColor(secondaryTextColor);
        } else if (bankCode.equalsIgnoreCase("9206")) {
            color1 = Color.parseColor("#E31F25");
            color2 = Color.parseColor(secondaryTextColor);
        } else if (bankCode.equalsIgnoreCase("8149")) {
            color1 = Color.parseColor("#F39200");
            color2 = ThemeColors.getInstance().getAccentColor();
        }

        Color.parseColor("#F3F5F8");
        // Any theme other than LightTheme gets the dark background.
        int backgroundColor = Color.parseColor(themeResId != R.style.LightTheme ? "#3c3c3c" : "#F3F5F8");

        if (success) {
            // Ratio 0.95 gives 95% background and 5% colour; red #FF0000 over #F3F5F8 blends to
            // about #F3E8EB, a faint tint.
            int blend = ColorUtils.blendARGB(color2, backgroundColor, 0.95f);

            DrawableCompat.setTint(resultImage.getDrawable(), color2);
            ((GradientDrawable) resultLayout.getBackground()).setColor(blend);
        } else {
            int blend = ColorUtils.blendARGB(color1, backgroundColor, 0.95f);
            // Only the failure case swaps the icon to ic_icon_nok; success keeps the icon from the
            // layout and only tints it.
            resultImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            DrawableCompat.setTint(resultImage.getDrawable(), color1);
            ((GradientDrawable) resultLayout.getBackground()).setColor(blend);
        }

        // An empty text hides its view rather than leaving an empty gap, and the same rule applies
        // to all three lines.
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
}
