/*
 * Shows the result of an operation in the KontrahentActivity flow and leads the user back to a
 * list. onViewCreated reads a stored page index. If arguments are present, it resolves theme
 * colors and views, copies the result flag, message lines, action name and group id, and runs
 * toolbar, result and button setup in that order. The action name sets the toolbar title, the
 * button label and the target. "usun_grupe", "grupa_kontr_zmieniona" and "dodaj_grupe" lead to the
 * group list; any other value leads to listaKontrahentowFragment with idGrupy passed on. A
 * successful result also flags the app's active item for refresh.
 */
package pl.alnedex.mobile2.fragment.kontrahent;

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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * Unlike JuniorWynikFragment it has no onAction; navigation goes only through the button and the
 * toolbar back icon.
 */
public class KontrahenciWynikFragment extends Fragment {
    KontrahentActivity activity;
    NavController navController;
    private ImageView bToolbarImage;
    private TextView bToolbarText;
    private FrameLayout bToolbarMenu;
    private View rootView;
    private int pageIndex;
    private boolean success = false;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    private TextView text1View;
    private TextView text2View;
    private TextView text3View;
    private RelativeLayout resultLayout;
    private ImageView resultImage;
    private MyNewButton actionButton;
    private String bankCode = "0000";
    int theme = R.style.LightTheme;
    private String color = "#414141";
    private String color2 = "#929090";
    /**
     * Argument "akcja". It chooses the toolbar title, the button label and the navigation target.
     */
    private String action = "";
    /**
     * Argument "idGrupy", forwarded to the list fragment for non-group actions. getInt gives 0
     * when the key is absent.
     */
    private int idGrupy = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kontrahenci_wynik, container, false);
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
            // Any failure in the session lookup or in parsing gives page 1.
            pageIndex = 1;
        }

        try {
            activity = (KontrahentActivity) getActivity();
            // With no arguments there is no result to show; the screen goes back (handleBackPress).
            if (getArguments() == null) {
                // This activity's back method is handleBackPress, while the toolbar icon uses
                // onBackPressed.
                activity.handleBackPress();
            } else {
                // Set before applyResult reads it. bindViews then resolves colors and views, and
                // must precede the setup calls that use them.
                bankCode = getResources().getString(R.string.bank_knr);
                bindViews(view);

                success = getArguments().getBoolean("wynik");
                // The "" defaults mean a missing line is hidden rather than left null.
                text1 = getArguments().getString("text1", "");
                text2 = getArguments().getString("text2", "");
                text3 = getArguments().getString("text3", "");
                action = getArguments().getString("akcja");
                idGrupy = getArguments().getInt("idGrupy");

                // Replaced here because setupToolbar, applyResult and the click listener all call
                // action.trim().
                if (action == null) action = "";

                setupToolbar();
                applyResult();
                setupActionButton();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any setup failure also goes back, such as a panel background that is not a
            // GradientDrawable or an unparseable theme color.
            activity.handleBackPress();
        }
    }

    private void bindViews(View view) {
        theme = R.style.LightTheme;

        try {
            // The theme comes from the clock component, whereas KontrahenciDodajGrupeFragment
            // reads the activity's declared theme. A failure keeps LightTheme.
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ignored) {
        }

        TypedArray t3 = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        color = t3.getString(0);
        t3.recycle();

        // text5pom supplies the success tint for three of the bank codes in applyResult.
        TypedArray t6 = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text5pom});
        color2 = t6.getString(0);
        t6.recycle();

        // Needs activity already set. The controller serves both destinations of the action
        // button.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_kontrahent_fragment);

        bToolbarImage = view.findViewById(R.id.new_toolbar_image);
        bToolbarText = view.findViewById(R.id.new_toolbar_text);
        bToolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        text1View = view.findViewById(R.id.kontrahenci_wynik_text1);
        text2View = view.findViewById(R.id.kontrahenci_wynik_text2);
        text3View = view.findViewById(R.id.kontrahenci_wynik_text3);

        resultLayout = view.findViewById(R.id.kontrahenci_wynik_cl);
        resultImage = view.findViewById(R.id.kontrahenci_wynik_image);

        actionButton = view.findViewById(R.id.kontrahenci_wynik_button);
    }

    private void setupToolbar() {
        // Only the three group actions change the title; for any other action the layout's own
        // title stays.
        if (action.trim().equalsIgnoreCase("usun_grupe") || action.trim().equalsIgnoreCase("grupa_kontr_zmieniona") || action.trim().equalsIgnoreCase("dodaj_grupe")) {
            bToolbarText.setText(R.string.grupy_kontrahentow);
        }

        bToolbarMenu.setVisibility(View.GONE);

        Drawable backIcon = (bToolbarImage).getDrawable();
        DrawableCompat.setTint(backIcon, ThemeColors.getInstance().getAccentColor());

        // The toolbar image acts as a back button, tinted with the accent color by the lines
        // above.
        bToolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    private void applyResult() {
        // success and failure colors depend on the bank code
        int color = ThemeColors.getInstance().getAccentColor();
        int color2 = Color.parseColor("#E10A0A");
        // Same color table as JuniorWynikFragment. Codes 8762, 9511 and 9206 take text5pom for
        // success, 8149 keeps the accent, and other codes keep both defaults.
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

        // Base that the panel tint is blended toward; only LightTheme keeps this first value.
        int initialColor = Color.parseColor("#F3F5F8");

        if (theme != R.style.LightTheme) {
            initialColor = Color.parseColor("#3c3c3c");
        }


        if (success) {
            if (success) {
                try {
                    // Flags the active item from the app component for refresh. Any exception is
                    // swallowed so the result still shows.
                    App.component.app().findActiveItem().setRefreshRequired(true);
                } catch (Exception ignored) {
                }
            }
            // Ratio 0.95 keeps 5% of the tint per channel. For example, a tint channel of 100 over
            // a base of 240 gives 100*0.05 + 240*0.95 = 233.
            int finalColor = ColorUtils.blendARGB(color,
                    initialColor,
                    0.95f);
            Drawable newIcon = (resultImage).getDrawable();
            DrawableCompat.setTint(newIcon, color);

            ((GradientDrawable) resultLayout.getBackground()).setColor(finalColor);
        } else {
            int finalColor = ColorUtils.blendARGB(color2,
                    initialColor,
                    0.95f);
            // The failure icon replaces the layout's drawable before the tint is applied.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
            Drawable newIcon = (resultImage).getDrawable();
            DrawableCompat.setTint(newIcon, color2);

            ((GradientDrawable) resultLayout.getBackground()).setColor(finalColor);

        }
        // Empty lines are removed with GONE, so the remaining lines close up.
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
        // The label depends on the same three group actions that decide the navigation target.
        if (action.trim().equalsIgnoreCase("usun_grupe") || action.trim().equalsIgnoreCase("grupa_kontr_zmieniona") || action.trim().equalsIgnoreCase("dodaj_grupe")) {
            actionButton.setText(getString(R.string.przejdz_do_listy_grup));
        } else {
            actionButton.setText(getString(R.string.przejdz_do_listy_kontrahentow));
        }
    }

    private void setupActionButton() {

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label set here repeats the one from applyResult. Group actions go to the
                // group list with no arguments; any other action goes to the list fragment with
                // idGrupy, which is 0 when the argument was missing.
                if (action.trim().equalsIgnoreCase("usun_grupe") || action.trim().equalsIgnoreCase("grupa_kontr_zmieniona") || action.trim().equalsIgnoreCase("dodaj_grupe")) {
                    actionButton.setText(getString(R.string.przejdz_do_listy_grup));
                    navController.navigate(R.id.action_kontrahenciWynikFragment_to_listaGrupKontrahentowFragment);
                } else {
                    actionButton.setText(getString(R.string.przejdz_do_listy_kontrahentow));
                    Bundle bundle = new Bundle();
                    bundle.putInt("idGrupy", idGrupy);

                    navController.navigate(R.id.action_kontrahenciWynikFragment_to_listaKontrahentowFragment, bundle);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
