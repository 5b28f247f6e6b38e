/*
 * Shows the outcome of a PIN change and lets the user close the flow. onViewCreated reads the
 * stored attempt counter and then needs fragment arguments: it binds the views, reads the success
 * flag and up to three messages, styles the toolbar and result panel, and wires the close button.
 * With no arguments, or on any exception in that sequence, the hosting activity is finished. The
 * panel colours depend on the bank code string resource, the success flag and whether the resolved
 * theme is the light style.
 */
package pl.alnedex.mobile2.fragment.zp;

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
import pl.alnedex.mobile2.activities.ZPActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class ZPWynikFragment extends Fragment {
    /**
     * Assigned in onViewCreated before any listener is attached, so the click handlers can rely on
     * it.
     */
    ZPActivity activity;

    private String action = "";
    private boolean success = false;
    private String message1 = "";
    private String message2 = "";
    private String message3 = "";
    /**
     * The default matches none of the branches in applyResultStyle, so the default colours apply
     * until onViewCreated replaces it from the resource.
     */
    private String bankCode = "0000";
    int theme = R.style.LightTheme;

    private View rootView;
    private TextView toolbarText;
    private ImageView toolbarImage;
    private FrameLayout toolbarMenu;
    private TextView text1View;
    private TextView text2View;
    private TextView text3View;
    private RelativeLayout resultContainer;
    private ImageView resultImage;

    /**
     * Both defaults are overwritten from theme attributes in bindViews, and accentColor is later
     * passed to Color.parseColor, so the attribute must hold a colour string.
     */
    private String textColor = "#414141";
    private String accentColor = "#929090";
    private MyNewButton closeButton;
    private int pinAttempts;

    private void setupCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing finishes the whole hosting activity, not just this fragment.
                activity.finish();
            }
        });
    }

    private void bindViews(View view) {
        // Reset first so that if theme resolution throws, the light style is what gets used for
        // the attribute lookups below.
        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ex) {

        }
        // Reads the text2pom attribute of the resolved style as a string. The TypedArray is
        // recycled right after the single read.
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        TypedArray a2 = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text5pom});
        accentColor = a2.getString(0);
        a2.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        text1View = (TextView) view.findViewById(R.id.zp_wynik_text1);
        text2View = (TextView) view.findViewById(R.id.zp_wynik_text2);
        text3View = (TextView) view.findViewById(R.id.zp_wynik_text3);
        resultContainer = (RelativeLayout) view.findViewById(R.id.zp_wynik_cl);
        resultImage = (ImageView) view.findViewById(R.id.zp_wynik_image);
        closeButton = (MyNewButton) view.findViewById(R.id.zp_wynik_button);
    }

    private void setupToolbar() {
        toolbarText.setText(R.string.potwierdzenie_zmiany_pinu);
        toolbarMenu.setVisibility(View.GONE);
        // This accent tint is provisional; applyResultStyle retints the same drawable with the
        // result colour.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow goes through the activity's back handling, while the close button
                // finishes the activity.
                activity.onBackPressed();
            }
        });
    }

    private void applyResultStyle() {
        // firstColor is used on failure and secondColor on success. Known bank codes override
        // these defaults, and for some codes the success colour comes from the theme's text5pom
        // attribute.
        int firstColor = Color.parseColor("#E10A0A");
        int secondColor = ThemeColors.getInstance().getAccentColor();
        if (bankCode.equalsIgnoreCase("8762")) {
            firstColor = ThemeColors.getInstance().getAccentColor();
            secondColor = Color.parseColor(accentColor);
        } else if (bankCode.equalsIgnoreCase("9511")) {
            firstColor = Color.parseColor("#780500");
            secondColor = Color.parseColor(accentColor);
        } else if (bankCode.equalsIgnoreCase("9206")) {
            firstColor = Color.parseColor("#E31F25");
            secondColor = Color.parseColor(accentColor);
        } else if (bankCode.equalsIgnoreCase("8149")) {
            firstColor = Color.parseColor("#F39200");
            secondColor = ThemeColors.getInstance().getAccentColor();
        }
        // Base colour for the panel tint, light grey for the light style and dark grey for any
        // other theme.
        int whiteColor = Color.parseColor("#F3F5F8");
        if (theme != R.style.LightTheme) {
            whiteColor = Color.parseColor("#3c3c3c");
        }

        if (success) {
            // With ratio 0.95 the result is 95% whiteColor and 5% of the status colour, giving
            // only a faint tint. The background cast below needs a GradientDrawable; any other
            // type throws and the activity is finished.
            int blendedColor = ColorUtils.blendARGB(secondColor, whiteColor, 0.95f);

            DrawableCompat.setTint(toolbarImage.getDrawable(), secondColor);
            ((GradientDrawable)resultContainer.getBackground()).setColor(blendedColor);
        } else {
            // Example: a failed change with the default red #E10A0A on the light base #F3F5F8
            // gives roughly 242, 233, 236 for red, green and blue.
            int blendedColor = ColorUtils.blendARGB(firstColor, whiteColor, 0.95f);
            // Only failure swaps the image; on success the layout's own image stays.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));

            DrawableCompat.setTint(toolbarImage.getDrawable(), firstColor);
            ((GradientDrawable)resultContainer.getBackground()).setColor(blendedColor);
        }

        // An empty message hides its line. A message missing from the arguments is null, so this
        // call throws and onViewCreated finishes the activity.
        if (!message1.equalsIgnoreCase("")) {
            text1View.setText(message1);
        } else {
            text1View.setVisibility(View.GONE);
        }
        if (!message2.equalsIgnoreCase("")) {
            text2View.setText(message2);
        } else {
            text2View.setVisibility(View.GONE);
        }
        if (!message3.equalsIgnoreCase("")) {
            text3View.setText(message3);
        } else {
            text3View.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_z_p_wynik, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            // The counter is stored as text under the user id plus "15". If it is missing or not a
            // number, the fallback is 1.
            pinAttempts = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId()+"15"));
        } catch (Exception e) {
            pinAttempts = 1;
        }
        try {
            activity = (ZPActivity) getActivity();
            if(getArguments()!=null) {
                // The bank code must be set and the views bound before setupToolbar and
                // applyResultStyle run, because both use them.
                bankCode = getResources().getString(R.string.bank_knr);
                bindViews(rootView);
                action = this.getArguments().getString("akcja");
                success = this.getArguments().getBoolean("wynik");
                message1 = this.getArguments().getString("text1");
                message2 = this.getArguments().getString("text2");
                message3 = this.getArguments().getString("text3");

                setupToolbar();
                applyResultStyle();
                setupCloseButton();
            } else {
                activity.finish();
            }
        } catch (Exception ex) {
            // Any failure during setup ends the flow rather than leaving a half-styled screen.
            ex.printStackTrace();
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
