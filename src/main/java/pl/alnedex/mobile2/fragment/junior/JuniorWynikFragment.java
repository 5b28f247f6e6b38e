/*
 * Shows the result screen of a junior-area operation. onViewCreated reads a stored page index. If
 * arguments are present, it resolves the theme and its colors, binds views, copies the result
 * flag, action name and up to three message lines from the arguments, and styles the screen. The
 * success flag picks the tint of the result icon and a faint blend of that tint for the result
 * panel, and the color pair depends on the bank_knr resource. The button closes the hosting
 * JuniorActivity, and so does onAction for the action "dodaj_dziecko". Missing arguments or any
 * setup exception send the activity back instead.
 */
package pl.alnedex.mobile2.fragment.junior;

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
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * Implements SimpleCallback so the host can call onAction. Every field keeps its initializer until
 * onViewCreated fills it.
 */
public class JuniorWynikFragment extends Fragment implements SimpleCallback {
    private ImageView bToolbarImage;
    private TextView bToolbarText;
    private FrameLayout bToolbarMenu;
    private View rootView;
    /**
     * Argument "akcja". It stays "" until the arguments are read and becomes null if that key is
     * absent, because it is read with no default.
     */
    private String action = "";
    private int pageIndex;
    private boolean success = false;
    /**
     * Message lines from the arguments; an empty string hides the matching TextView. A missing key
     * gives null here, so applyResultColors throws and the catch in onViewCreated navigates back.
     */
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private TextView text1View;
    private TextView text2View;
    private TextView text3View;
    private RelativeLayout resultLayout;
    private ImageView resultImage;
    private MyNewButton actionButton;
    /**
     * Replaced by the bank_knr string resource in onViewCreated before applyResultColors compares
     * it with four fixed codes.
     */
    private String bankCode = "0000";
    /**
     * Style the color attributes are read from. applyResultColors picks one panel base for
     * LightTheme and another for any other style.
     */
    int theme = R.style.LightTheme;
    /**
     * Strings read from the theme attributes text2pom and text5pom in bindViews. applyResultColors
     * declares int locals with the same names, so there only this.color2 refers to a field.
     */
    private String color = "#414141";
    private String color2 = "#929090";
    JuniorActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_junior_wynik, container, false);
    }

    @Override
    public void onAction() {
        // Only this action closes the activity. trim and equalsIgnoreCase also accept values with
        // surrounding spaces or other letter case.
        if (action.trim().equalsIgnoreCase("dodaj_dziecko")) {
            activity.finish();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            // stored value under the user's key with suffix "15"
            pageIndex = Integer.parseInt(SecurePreferences.companion.getInstance()
                    .getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            // Any failure falls back to page 1, whether the session or order lookup fails or the
            // stored value is absent or not an integer.
            pageIndex = 1;
        }
        try {
            // activity must be set before bindViews, which reads its theme.
            activity = (JuniorActivity) getActivity();
            if (getArguments() == null) {
                activity.navigateBack();
            } else {
                // bankCode must be set before applyResultColors. bindViews must run before the
                // three styling calls, because it finds every view they touch and reads color2.
                bankCode = getResources().getString(R.string.bank_knr);
                bindViews(view);

                action = getArguments().getString("akcja");
                success = getArguments().getBoolean("wynik");
                text1 = getArguments().getString("text1");
                text2 = getArguments().getString("text2");
                text3 = getArguments().getString("text3");

                hideToolbarItems();
                applyResultColors();
                setupButton();
            }
        } catch (Exception ex) {
            // Any failure in setup, such as a failed cast or an unparseable color string, ends in
            // navigateBack.
            ex.printStackTrace();
            activity.navigateBack();
        }
    }

    private void bindViews(View view) {
        // Reset to LightTheme so that a failed resolve below still leaves a valid style to read
        // attributes from.
        theme = R.style.LightTheme;

        try {
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ignored) {
        }

        // With an explicit style, obtainStyledAttributes reads the attribute from that style.
        // recycle returns the array to the framework once the string is taken.
        TypedArray t3 = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        color = t3.getString(0);
        t3.recycle();

        TypedArray t6 = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text5pom});
        color2 = t6.getString(0);
        t6.recycle();

        bToolbarImage = view.findViewById(R.id.new_toolbar_image);
        bToolbarText = view.findViewById(R.id.new_toolbar_text);
        bToolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        text1View = view.findViewById(R.id.junior_wynik_text1);
        text2View = view.findViewById(R.id.junior_wynik_text2);
        text3View = view.findViewById(R.id.junior_wynik_text3);

        resultLayout = view.findViewById(R.id.junior_wynik_cl);
        resultImage = view.findViewById(R.id.junior_wynik_image);

        actionButton = view.findViewById(R.id.junior_wynik_button);
    }

    private void setupButton() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    private void hideToolbarItems() {
        // Sets a fixed confirmation title and removes the menu. INVISIBLE hides the toolbar image
        // but keeps its space, and the null listener makes it unclickable.
        bToolbarText.setText(R.string.potwierdzenie_operacji);

        bToolbarMenu.setVisibility(View.GONE);

        bToolbarImage.setVisibility(View.INVISIBLE);
        bToolbarImage.setOnClickListener(null);
    }

    private void applyResultColors() {
        // success and failure colors depend on the bank code
        int color = ThemeColors.getInstance().getAccentColor();
        int color2 = Color.parseColor("#E10A0A");
        // Codes 8762, 9511 and 9206 use the theme's text5pom color for success, and 8149 keeps the
        // accent. Any other code, including the default "0000", keeps both values set above.
        if (bankCode.equalsIgnoreCase("8762")) {
            color = Color.parseColor(this.color2);
            color2 = ThemeColors.getInstance().getAccentColor();
        } else if (bankCode.equalsIgnoreCase("9511")) {
            color = Color.parseColor(this.color2);
            color2 = Color.parseColor("#780500");
        } else if (bankCode.equalsIgnoreCase("9206")) {
            color = Color.parseColor(this.color2);
            color2 = Color.parseColor("#E31F25");
        } else if (bankCode.equalsIgnoreCase("8149")) {
            color = ThemeColors.getInstance().getAccentColor();
            color2 = Color.parseColor("#F39200");
        }

        // Base color that the panel tint is blended toward; only LightTheme keeps this first
        // value.
        int initialColor = Color.parseColor("#F3F5F8");

        if (theme != R.style.LightTheme) {
            initialColor = Color.parseColor("#3c3c3c");
        }


        if (success) {
            // With ratio 0.95, blendARGB takes 5% of the tint and 95% of the base on each channel.
            // For example, a tint channel of 200 over a base of 240 gives 200*0.05 + 240*0.95 =
            // 238.
            int finalColor = ColorUtils.blendARGB(color,
                    initialColor,
                    0.95f);
            // On success, the icon from the layout is kept and only tinted. The panel background
            // must be a GradientDrawable, otherwise the cast throws into onViewCreated's catch.
            Drawable newIcon = (resultImage).getDrawable();
            DrawableCompat.setTint(newIcon, color);

            ((GradientDrawable) resultLayout.getBackground()).setColor(finalColor);
        } else {
            int finalColor = ColorUtils.blendARGB(color2,
                    initialColor,
                    0.95f);
            (resultImage).setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            // On failure, ic_icon_nok is swapped in first, so the tint lands on the new drawable
            // rather than the layout's default one.
            Drawable newIcon = (resultImage).getDrawable();
            DrawableCompat.setTint(newIcon, color2);

            ((GradientDrawable) resultLayout.getBackground()).setColor(finalColor);

        }
        // Empty lines are removed with GONE rather than INVISIBLE, so the remaining lines close
        // up.
        if (!text1.equalsIgnoreCase("")) {
            text1View.setText(text1);
        } else {
            text1View.setVisibility(View.GONE);
        }
        if (!text2.equalsIgnoreCase("")) {
            text2View.setText(text2);
        } else {
            text2View.setVisibility(View.GONE);
        }
        if (!text3.equalsIgnoreCase("")) {
            text3View.setText(text3);
        } else {
            text3View.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
