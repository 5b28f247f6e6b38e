/*
 * Shows the outcome of a notification authorization: onViewCreated reads a result flag and up to
 * three text lines from the fragment arguments, resolves the active theme, then colours the result
 * icon and panel by the bank code string resource and by the theme. bindViews must run first,
 * since setupToolbar, applyResultStyle and setListeners all use the views and theme values it
 * fills in. The host must be a NotyfikacjeActivity, and missing arguments or an exception during
 * setup close it. One button opens MainActivity after setting the active item's level, the other
 * resets the session.
 */
package pl.alnedex.mobile2.fragment.notyfikacje;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

public class NotyfikacjaAutoryzacjaWynikFragment extends Fragment {


    NotyfikacjeActivity activity;

    private TextView text1View, text2View, text3View;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private RelativeLayout resultLayout;
    private MyNewButton button;
    private ConstraintLayout logoutButton;
    private ImageView resultIcon;
    private TextView logoutText;
    private View rootView;

    private String action = "";
    private boolean success = false;
    private String text1 = "", text2 = "", text3 = "";

    /**
     * Replaced by the bank_knr string resource before any styling; this default matches none of
     * the codes checked in applyResultStyle.
     */
    private String resultCode = "0000";

    /**
     * applyResultStyle compares this with LightTheme exactly, so every other resolved theme gets
     * the dark background colours.
     */
    int themeRes = R.style.LightTheme;
    private String textColorHex = "#414141";
    private String accentHex = "#929090";
    private int maxRetries;

    private void setListeners() {
        // The button wired to onLogoutClick opens MainActivity, while logoutButton below resets
        // the session instead.
        button.setOnClickListener(this::onLogoutClick);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.resetSession();
            }
        });
    }

    private void bindViews(View view) {
        themeRes = R.style.LightTheme;
        try {
            // If the lookup throws, themeRes keeps the LightTheme value set just above.
            themeRes = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {

        }
        // Both attributes are read as strings because they are later passed to Color.parseColor as
        // hex text; each TypedArray is recycled right after its single read.
        TypedArray t = activity.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        textColorHex = t.getString(0);
        t.recycle();
        t = activity.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text5pom});
        accentHex = t.getString(0);
        t.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        text1View = view.findViewById(R.id.autoryzacja_wynik_text1);
        text2View = view.findViewById(R.id.autoryzacja_wynik_text2);
        text3View = view.findViewById(R.id.autoryzacja_wynik_text3);
        resultLayout = view.findViewById(R.id.autoryzacja_wynik_cl);
        resultIcon = view.findViewById(R.id.autoryzacja_wynik_image);
        button = view.findViewById(R.id.autoryzacja_wynik_button);
        logoutButton = view.findViewById(R.id.autoryzacja_wynik_button_wyloguj);
        logoutText = view.findViewById(R.id.autoryzacja_wynik_button_wyloguj_text);


    }

    private void onLogoutClick(View v) {

        // The level is set before MainActivity starts; this activity is not finished here.
        App.component.app().findActiveItem().setLevel(1);

        Intent i = new Intent(activity, MainActivity.class);
        startActivity(i);

    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.potwierdzenie_autoryzacji));
        toolbarMenu.setVisibility(View.GONE);
        toolbarImage.setVisibility(View.GONE);
    }

    private void applyResultStyle() {
        // The bank number selects the colours used for the result
        int c = Color.parseColor("#E10A0A");
        int color = ThemeColors.getInstance().getAccentColor();
        // For example, with "9511" a success uses the text5pom colour and a failure the fixed hex;
        // with "8149" or an unknown code a success keeps the ThemeColors accent.
        if (resultCode.equalsIgnoreCase("8762")) {
            c = ThemeColors.getInstance().getAccentColor();
            color = Color.parseColor(accentHex);
        } else if (resultCode.equalsIgnoreCase("9511")) {
            c = Color.parseColor("#780500");
            color = Color.parseColor(accentHex);
        } else if (resultCode.equalsIgnoreCase("9206")) {
            c = Color.parseColor("#E31F25");
            color = Color.parseColor(accentHex);
        } else if (resultCode.equalsIgnoreCase("8149")) {
            c = Color.parseColor("#F39200");
            color = ThemeColors.getInstance().getAccentColor();
        }

        int bg = Color.parseColor("#F3F5F8");
        if (themeRes == R.style.LightTheme) {
            bg = Color.parseColor("#F3F5F8");
            logoutText.setTextColor(ThemeColors.getInstance().getAccentColor());
            // The cast needs the button background to be a GradientDrawable shape; its stroke is
            // drawn 3 px wide in the accent colour.
            GradientDrawable drawable = (GradientDrawable) logoutButton.getBackground();
            drawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
            drawable.setColor(Color.parseColor("#ffffff"));

        } else {
            bg = Color.parseColor("#3c3c3c");
            logoutText.setTextColor(ThemeColors.getInstance().getAccentColor());
            GradientDrawable drawable = (GradientDrawable) logoutButton.getBackground();
            drawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
            drawable.setColor(Color.parseColor("#313131"));
        }
        if (success) {
            // Ratio 0.95 weights bg, so a channel of 200 blended with 243 gives 200*0.05 +
            // 243*0.95 ≈ 241, a faint tint behind the icon.
            int backColor = ColorUtils.blendARGB(color, bg, 0.95f);
            Drawable d = resultIcon.getDrawable();
            DrawableCompat.setTint(d, color);
            ((GradientDrawable) resultLayout.getBackground()).setColor(backColor);
        } else {
            int backColor = ColorUtils.blendARGB(c, bg, 0.95f);
            // Only the failure case swaps the icon; on success the layout's own icon is just
            // tinted.
            resultIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            Drawable d = resultIcon.getDrawable();
            DrawableCompat.setTint(d, c);
            ((GradientDrawable) resultLayout.getBackground()).setColor(backColor);

        }
        // An empty text hides its view; a null text throws here, and the catch in onViewCreated
        // then finishes the activity.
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


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_notyfikacja_autoryzacja_wynik, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            // Stored per user under the user id with the suffix "15"
            maxRetries = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            maxRetries = 1;
        }
        try {
            // Assigned before bindViews, which reads this activity's theme.
            activity = (NotyfikacjeActivity) getActivity();
            if (getArguments() != null) {
                resultCode = getResources().getString(R.string.bank_knr);
                // Views are bound before the arguments are read so that setupToolbar,
                // applyResultStyle and setListeners find them filled.
                bindViews(view);
                action = getArguments().getString("akcja");
                success = getArguments().getBoolean("wynik");
                text1 = getArguments().getString("text1");
                text2 = getArguments().getString("text2");
                text3 = getArguments().getString("text3");

                setupToolbar();
                applyResultStyle();
                setListeners();
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            // Any exception during setup closes the host activity instead of leaving a partly
            // styled screen.
            e.printStackTrace();
            activity.finish();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
