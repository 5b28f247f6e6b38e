/*
 * Shows the outcome screen after a card operation, filled from the fragment arguments: the
 * operation name (akcja), a success flag (wynik) and up to three message lines. onViewCreated
 * reads the arguments, then bindViews, applyActionText, applyColors and setButtonAction fill the
 * toolbar title, tint the result icon and panel, and wire the single button. bindViews fills the
 * view and color fields that the later steps read, so it has to run first. A successful aktywuj
 * result makes the button request card PIN data through submitCardRequest, which navigates onward
 * on success or shows an alert. The close icon, the default button and the alert's OK each set the
 * active customer's level to 1 and finish the activity.
 */
package pl.alnedex.mobile2.fragment.cards;

import android.app.Dialog;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * Arguments and bound views are kept in fields that are set in onViewCreated and read by the
 * helper methods, so none of those helpers may run before it.
 */
public class CardResultFragment extends Fragment {

    CardActivity activity;

    private String action = "";
    private boolean result = false;
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";
    /**
     * Replaced by the bank_knr string resource in onViewCreated; applyColors compares it with
     * fixed codes to pick the status colors.
     */
    private String colorCode = "0000";

    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * Theme style resource id; it stays LightTheme unless the clock component resolves another one
     * in bindViews, and applyColors compares it with LightTheme to choose the blend base.
     */
    int theme = R.style.LightTheme;
    private String textColor = "#414141";
    /**
     * Color string read from the theme's text5pom attribute in bindViews; applyColors parses it
     * for some bank codes.
     */
    private String accentColor = "#929090";

    private TextView resultText1, resultText2, resultText3;
    private RelativeLayout resultLayout;
    private ImageView resultImage;

    /**
     * Wait dialog created in bindViews; the request host's refresh shows it and setData dismisses
     * it.
     */
    private Dialog progressDialog;
    private int configLevel;
    private ConfirmDialogParams messageDialog = null;
    private Dialog alertDialog = null;

    /**
     * Read from the optional nadaj argument; it only decides which title the cp action gets.
     */
    private boolean pinRequested = false;

    private MyNewButton resultButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_card_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // The host is expected to be a CardActivity; this cast runs outside the try blocks below.
        activity = (CardActivity) getActivity();

        try {
            // Reads a stored level keyed by the current order's user id followed by "15"; any
            // failure, such as a missing or non-numeric value, falls back to 1.
            configLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception ex) {
            configLevel = 1;
        }

        try {
            if (getArguments() != null) {
                // Loaded before the other steps because applyColors compares it.
                colorCode = getResources().getString(R.string.bank_knr);

                // Must run before the apply steps, which use the views, theme and colors it sets.
                bindViews(view);

                action = getArguments().getString("akcja");
                result = getArguments().getBoolean("wynik");

                text1 = getArguments().getString("text1");
                text2 = getArguments().getString("text2");
                text3 = getArguments().getString("text3");
                try {
                    // getBoolean returns false for a missing nadaj key, so pinRequested then keeps
                    // its false default.
                    pinRequested = getArguments().getBoolean("nadaj");
                } catch(Exception e) {
                    e.printStackTrace();
                }

                // Runs after pinRequested is read, because the cp title depends on it.
                applyActionText();
                applyColors();
                setButtonAction();

            } else {
                // Without arguments there is nothing to show, so the host activity is closed.
                if (activity != null)
                    activity.finish();
            }
        } catch (Exception ex) {
            // Any failure while binding or applying closes the activity instead of leaving a
            // half-filled screen.
            ex.printStackTrace();
            if (activity != null)
                activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void bindViews(View view) {
        theme = R.style.LightTheme;
        try {
            // If the clock component throws, the LightTheme value set just above stays.
            theme = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception ex) {

        }

        // Colors are read from the resolved theme style, not from the activity's current theme,
        // and each TypedArray is recycled right after its value is read.
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme,
                new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();
        a = activity.getTheme().obtainStyledAttributes(theme,
                new int[]{R.attr.text5pom});
        accentColor = a.getString(0);
        a.recycle();
        progressDialog = AppUtils.createWaitDialog(activity, false);

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        resultText1 = view.findViewById(R.id.card_wynik_text1);
        resultText2 = view.findViewById(R.id.card_wynik_text2);
        resultText3 = view.findViewById(R.id.card_wynik_text3);

        resultLayout = view.findViewById(R.id.card_wynik_cl);
        resultImage = view.findViewById(R.id.card_wynik_image);

        resultButton = view.findViewById(R.id.card_wynik_button);
    }

    private void applyActionText() {
        // Each known action sets its own title and an unknown action keeps the layout's default;
        // the trimmed value is compared, so " limit " still selects potwierdzenie_zmiany_limitow.
        if (action.trim().equals("odblokuj"))
            toolbarText.setText(getString(R.string.potwierdzenie_odblokowania));

        if (action.trim().equals("zablokuj"))
            toolbarText.setText(getString(R.string.potwierdzenie_zablokowania));

        if (action.trim().equals("zablokuj_nfc"))
            toolbarText.setText(getString(R.string.potwierdzenie_wylaczenia_zblizeniowosci));

        if (action.trim().equals("odblokuj_nfc"))
            toolbarText.setText(getString(R.string.potwierdzenie_wlaczenia_zblizeniowosci));

        if (action.trim().equals("aktywuj"))
            toolbarText.setText(getString(R.string.potwierdzenie_aktywacji_karty));

        if (action.trim().equals("zastrzez"))
            toolbarText.setText(getString(R.string.potwierdzenie_zastrzezenia));

        if (action.trim().equals("limit"))
            toolbarText.setText(getString(R.string.potwierdzenie_zmiany_limitow));

        // For cp the nadaj flag chooses between potwierdzenie_nadania_pinu_karty and
        // potwierdzenie_zmiany_pinu_karty.
        if (action.trim().equals("cp")) {
            if(pinRequested)
                toolbarText.setText(getString(R.string.potwierdzenie_nadania_pinu_karty));
            else
                toolbarText.setText(getString(R.string.potwierdzenie_zmiany_pinu_karty));
        }

        // The menu is hidden and the close image is tinted with the theme accent; tapping it works
        // like the default button.
        toolbarMenu.setVisibility(View.GONE);
        Drawable cancel = toolbarImage.getDrawable();
        DrawableCompat.setTint(cancel, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(this::onFinishClick);
    }

    private void setButtonAction() {
        // Only a successful aktywuj result continues to the PIN request; every other case, a
        // failed aktywuj included, closes the activity.
        if (result && action.trim().equals("aktywuj")) {
            resultButton.setOnClickListener(this::onActivateClick);
        }
        else {
            resultButton.setOnClickListener(this::onBackClick);
        }
    }

    private void onFinishClick(View view) {
        App.component.app().findActiveItem().setLevel(1);
        activity.finish();
    }

    private void onBackClick(View view) {
        App.component.app().findActiveItem().setLevel(1);
        activity.finish();
    }

    private void onActivateClick(View view) {
        // Unlike the other handlers, this one keeps the activity open while the PIN request runs.
        App.component.app().findActiveItem().setLevel(1);
        submitCardRequest();
    }

    private void applyColors() {
        // The failure color starts as a fixed value and the success color as the theme accent; the
        // bank code may override both. For code 9511 the failure color becomes another fixed value
        // and the success color is parsed from accentColor.
        int colorFirstColor = Color.parseColor("#E10A0A");
        int colorSecondColor = ThemeColors.getInstance().getAccentColor();

        if (colorCode.equalsIgnoreCase("8762")) {
            colorFirstColor = ThemeColors.getInstance().getAccentColor();
            colorSecondColor = Color.parseColor(accentColor);
        } else if (colorCode.equalsIgnoreCase("9511")) {
            colorFirstColor = Color.parseColor("#780500");
            colorSecondColor = Color.parseColor(accentColor);
        } else if (colorCode.equalsIgnoreCase("9206")) {
            colorFirstColor = Color.parseColor("#E31F25");
            colorSecondColor = Color.parseColor(accentColor);
        } else if (colorCode.equalsIgnoreCase("8149")) {
            colorFirstColor = Color.parseColor("#F39200");
            colorSecondColor = ThemeColors.getInstance().getAccentColor();
        }

        int colorGrayLight = Color.parseColor("#F3F5F8");
        int colorWhite = Color.parseColor("#F3F5F8");
        // The blend base is the same fixed value for LightTheme and a different fixed value for
        // any other theme.
        if (theme != R.style.LightTheme) {
            colorWhite = Color.parseColor("#3c3c3c");
        }

        if (result) {
            // blendARGB with ratio 0.95 mixes 5% of the status color into 95% of the base, so the
            // panel gets only a faint tint while the icon gets the full color.
            int bgColor = ColorUtils.blendARGB(colorSecondColor, colorWhite, 0.95f);

            Drawable check = resultImage.getDrawable();
            DrawableCompat.setTint(check, colorSecondColor);

            // The cast requires the layout background to be a GradientDrawable; setColor replaces
            // that drawable's fill.
            GradientDrawable resultLayoutBg = (GradientDrawable) resultLayout.getBackground();
            resultLayoutBg.setColor(bgColor);
        } else {
            int bgColor = ColorUtils.blendARGB(colorFirstColor, colorWhite, 0.95f);

            // Success keeps the layout's own icon, while failure swaps in ic_icon_nok before
            // tinting it.
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));

            Drawable check = resultImage.getDrawable();
            DrawableCompat.setTint(check, colorFirstColor);

            GradientDrawable resultLayoutBg = (GradientDrawable) resultLayout.getBackground();
            resultLayoutBg.setColor(bgColor);
        }

        // An empty text hides its whole line instead of leaving a blank gap.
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

        // The label follows the same rule as setButtonAction: nadaj_pin for a successful aktywuj,
        // otherwise przejdz_do_pulpitu.
        if(result && action.trim().equals("aktywuj")) {
            resultButton.setText(getString(R.string.nadaj_pin));
        } else {
            resultButton.setText(getString(R.string.przejdz_do_pulpitu));
        }
    }

    private void submitCardRequest() {
        // Only refresh, setData, isActive and getHostActivity give the repository anything to use;
        // the other host members return null.
        App.component.repository().fetchCardPin(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null && !activity.isFinishing())
                    progressDialog.dismiss();

                Bundle bundle;
                // Success needs an OK result on the order's last response and a reply that, once
                // trimmed, is neither NOK nor error in any letter case; the reply is passed on as
                // cpc together with nadaj set to true.
                if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error")) {
                    try {
                        bundle = new Bundle();
                        bundle.putBoolean("nadaj", true);
                        bundle.putString("cpc", data);
                        // Navigation exceptions are swallowed, which leaves this screen in place.
                        Navigation.findNavController(activity, R.id.my_nav_host_card_fragment)
                                .navigate(R.id.action_cardResultFragment_to_cardPodajFragment, bundle);
                    } catch (Exception ex) {
                    }
                } else {
                    // Any other reply shows an alert whose OK closes the activity.
                    showErrorDialog(getString(R.string.problem_pob_dane));
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {
                progressDialog.show();
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    private void showErrorDialog(String msg) {
        // A new alert is created only when none is showing, so repeated failures do not stack
        // dialogs.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = AppUtils.createAlertDialog(createMessageDialog(msg));
            activity.styleDialog(alertDialog);
        }
    }

    private ConfirmDialogParams createMessageDialog(String msg) {
        // The title is the uwaga string upper-cased with Polish locale rules, only an OK label is
        // given, and the built params are also kept in messageDialog.
        messageDialog = new ConfirmDialogParams(getActivity(), getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), msg,
                getString(R.string.ok), "",
                ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(),
                true, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                // Same exit as the close icon: reset the active customer's level, then finish.
                App.component.app().findActiveItem().setLevel(1);
                activity.finish();
            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onDismiss() {

            }
        });
        return messageDialog;
    }
}
