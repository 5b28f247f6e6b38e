/*
 * Lets the signed-in user turn blik on or off for the active item, pick the RA account it uses,
 * accept terms and view limits. onCreate finds the stored Bank entry whose login matches the
 * current order's user id, or creates one. It then reconciles that entry with the item's blik
 * account, runs bindViews, which picks selectedRecord and fills the screen, and attaches
 * listeners. The save button either stores settings locally, opens a PinConfirmFragment for an
 * account change, or asks before disabling. onFilter takes the confirmed value and passes it
 * through sendBlikCode to the repository, whose reply decides which BlikResultFragment is shown.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.transition.Fade;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.blik2.BlikResultFragment;
import pl.alnedex.mobile2.fragment.confirm.PinConfirmFragment;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.CardLimit;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

public class BlikSettingsActivity extends BaseActivity implements StringCallback, FormCallback {
    private CardView toolbarCard;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private ConstraintLayout mainLayout;
    private ConstraintLayout rootLayout;
    private CardView blikCard;
    private TextView availableFundsText;
    private MySwitchCompat blikEnableSwitch, availableFundsSwitch;
    private TextView accountLabel;
    private CardView accountCard;
    private ConstraintLayout accountChangeItem;
    private TextView accountNameView, accountDecreeView;
    private MyAmountTextView accountBalanceView;
    private FrameLayout accountChangeFrame;
    private ImageView accountChangeImage;
    private CardView termsCard;
    private TextView termsText;
    private MySwitchCompat termsSwitch;
    private TextView limitsLabel;
    private CardView limitsCard;
    private LinearLayout limitsContainer;
    private TextView limitsInfoView;
    private MyNewButton saveButton;

    WaitDialog loadingDialog;

    /**
     * Replaced as a whole in fetchLimits by the parsed reply, then handed to showLimits to build
     * one row per entry.
     */
    private ArrayList<CardLimit> limitItems = new ArrayList<>();
    private ArrayList<TransferSettings> operationList = new ArrayList<>();
    /**
     * Count the "RA" products and the active ones among them. They are filled in bindViews.
     */
    private int activeAccountCount = 0, accountCount = 0;
    /**
     * Read in onCreate from secure preferences under the key userId + "15"; any parse or lookup
     * failure leaves it at 1.
     */
    private int limitSetting = 1;
    /**
     * The stored Bank entry for the current user, found or created in onCreate before bindViews
     * reads its account and showSettings reads its flags.
     */
    private Bank userSettings = null;
    private String selectedAccountNumber = "";
    /**
     * The account shown on the card and used by the save button and onFilter; set in bindViews and
     * replaced by the account picker's result in onActivityResult.
     */
    private MedicalRecord selectedRecord;

    /**
     * Checked with isAdded to stop a second overlay from being added while one is attached.
     */
    private final PinConfirmFragment confirmFragment = new PinConfirmFragment();
    private final BlikResultFragment resultFragment = new BlikResultFragment();
    /**
     * Kept so the latest built dialog parameters stay reachable; each create call replaces the
     * previous object.
     */
    private ConfirmDialogParams questionDialog = null;
    private ConfirmDialogParams warningDialog = null;
    /**
     * Compared with "9511" to choose the colour of a negative balance; starts empty, so only the
     * red colour applies until it is set.
     */
    private String bankCode="";

    /**
     * Fallback balance colour; bindViews replaces it with the theme's text2pom attribute before
     * any balance is drawn.
     */
    private String textColor = "#414141";
    /**
     * Resolved in bindViews and used only to look up the text2pom attribute for textColor.
     */
    int themeStyle = R.style.LightTheme;
    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Writes the enabled flag and account into every stored Bank entry whose login matches the
     * current user id, then saves and mirrors the account on the active item. Any exception is
     * swallowed, so a failed lookup or save silently leaves the item's blik account unchanged.
     */
    private void persistBlikState(String account, boolean enabled) {
        try {
            for (Bank settings : App.component.app().getSettings().getBanks()) {
                // Both sides are trimmed and compared ignoring case, so "User1 " matches "user1".
                if (settings.getLogin().trim().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId().trim())) {
                    settings.setEnabled(String.valueOf(enabled));
                    settings.setAccount(account);
                }
            }
            // Settings are saved before the item is updated; if saveSettings throws,
            // setBlikAccount is skipped.
            App.component.app().saveSettings();
            App.component.app().findActiveItem().setBlikAccount(account);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the limits section and appends one inflated limit_view row per entry to
     * limitsContainer; an empty list hides the label and card instead.
     */
    private void showLimits(ArrayList<CardLimit> items) {
        if (items.size() >= 1) {
            limitsLabel.setVisibility(View.VISIBLE);
            limitsCard.setVisibility(View.VISIBLE);
            // The info line follows the active item's isLimitsInfoHidden flag, independent of the
            // list contents.
            if (!App.component.app().findActiveItem().isLimitsInfoHidden()) {
                limitsInfoView.setVisibility(View.VISIBLE);
            } else {
                limitsInfoView.setVisibility(View.GONE);
            }
            try {
                for (int i = 0; i < items.size(); i++) {
                    // Inflating with a null parent means the row's own root layout attributes are
                    // not applied; addView below gives it the container's default parameters.
                    View limitView = LayoutInflater.from(this).inflate(R.layout.limit_view, null);
                    TextView limitLabel = limitView.findViewById(R.id.limit_view_label);
                    MyNewEditText value = limitView.findViewById(R.id.limit_view_kwota);
                    TextView currency = limitView.findViewById(R.id.limit_view_waluta);
                    limitLabel.setText(items.get(i).getDescription());
                    // Values pass through formatAmount before display; the currency label is
                    // always the pln string whatever the limit holds.
                    value.setText(App.component.clock().formatAmount(items.get(i).getValue()));
                    currency.setText(getString(R.string.pln));
                    limitsContainer.addView(limitView);
                }
            } catch (Exception e) {
                // An exception partway through keeps the rows already added and stops adding the
                // rest.
                e.printStackTrace();
            }
        } else {
            limitsLabel.setVisibility(View.GONE);
            limitsCard.setVisibility(View.GONE);
        }
    }

    /**
     * Disabled controls are dimmed to 0.5 alpha and made unclickable. Enabling also re-runs
     * setupListeners to restore listeners.
     */
    private void setControlsEnabled(final boolean isEnabled) {
        if (isEnabled) {
            accountCard.setAlpha(1.0f);
            availableFundsText.setAlpha(1.0f);
            availableFundsSwitch.setAlpha(1.0f);
            availableFundsSwitch.setClickable(true);
            termsCard.setAlpha(1.0f);
            termsSwitch.setClickable(true);
            limitsLabel.setAlpha(1.0f);
            limitsContainer.setAlpha(1.0f);

            setupListeners();
        } else {
            accountCard.setAlpha(0.5f);
            availableFundsText.setAlpha(0.5f);
            availableFundsSwitch.setAlpha(0.5f);
            availableFundsSwitch.setClickable(false);
            // Disabling also drops the account picker's click listener; enabling adds it back
            // through setupListeners only while blikEnableSwitch is checked. The enable switch
            // itself is never dimmed, so it stays usable.
            accountChangeItem.setOnClickListener(null);
            termsCard.setAlpha(0.5f);
            termsSwitch.setClickable(false);
            limitsLabel.setAlpha(0.5f);
            limitsContainer.setAlpha(0.5f);
        }
    }

    /**
     * Overlays a BlikResultFragment on mainLayout with a 300 ms fade and hides the toolbar. The
     * three texts are passed through unchanged.
     */
    private void showResultScreen(final boolean result, final String text1, final String text2, final String text3) {
        if (resultFragment.isAdded()) return;

        Bundle b = new Bundle();
        // The result fragment reads these keys: "wynik" carries success or failure and text1 to
        // text3 the lines to show.
        b.putBoolean("wynik", result);
        b.putString("text1", text1);
        b.putString("text2", text2);
        b.putString("text3", text3);

        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        BlikResultFragment resultFragment = new BlikResultFragment();

        resultFragment.setArguments(b);

        Fade fade = new Fade();
        fade.setDuration(300);
        resultFragment.setEnterTransition(fade);
        resultFragment.setExitTransition(fade);
        // Added to the back stack under "WYNIK", so Back pops the overlay rather than leaving the
        // activity at once.
        fr.addToBackStack("WYNIK");
        fr.add(mainLayout.getId(), resultFragment).commit();
        toolbarCard.setVisibility(View.GONE);
    }

    /**
     * Stores both switch states and the given account into every matching Bank entry, saves, and
     * sets the item's blik account to the same number. onFilter calls it with either the selected
     * account number or "0".
     */
    private void saveBlikSettings(String number) {
        for (Bank settings : App.component.app().getSettings().getBanks()) {
            if (settings.getLogin().trim().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId().trim())) {
                settings.setEnabled(String.valueOf(blikEnableSwitch.isChecked()));
                settings.setAvailableFunds(String.valueOf(availableFundsSwitch.isChecked()));
                settings.setAccount(App.component.app().findActiveItem().getBlikDefaultAccount());
                // This call runs after the default-account assignment, so the stored account ends
                // as number.
                settings.setAccount(number);
            }
        }
        App.component.app().saveSettings();
        App.component.app().findActiveItem().setBlikAccount(number);
    }

    /**
     * Builds a single-button warning with an upper-cased title in the pl-PL locale; all four
     * callbacks are empty, so closing it changes no state.
     */
    private ConfirmDialogParams createWarningDialog(String description) {
        warningDialog = new ConfirmDialogParams(BlikSettingsActivity.this, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), description, getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {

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
        return warningDialog;
    }

    /**
     * Splits the confirmed value and sends it with the account to saveBlikAccount, then shows a
     * result screen from the reply. Account "0" is the disable request used by the question dialog
     * and by onFilter when the switch is off.
     */
    private void sendBlikCode(String send, final String account) {
        String data[] = new String[2];
        // the value may carry two parts separated by '#'
        try {
            // Only a '#' after the first character splits: "1234#ab" gives data[0] "1234" and
            // data[1] "ab"; "#ab" keeps "#ab" whole in data[0] with data[1] empty.
            if (send.indexOf("#") > 0) {
                // The -1 limit keeps a trailing empty part, so "1234#" gives "1234" and "". For
                // "a#b#c" only "a" and "b" are used and "c" is dropped.
                data = send.split("#", -1);
                try {
                    if (data[0] == null) {
                        data[0] = "";
                    }
                    if (data[1] == null) {
                        data[1] = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // An empty send, as from the question dialog, gives two empty parts.
                data[0] = send;
                data[1] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            data[0] = "";
            data[1] = "";
        }
        // The second part is passed before the first: saveBlikAccount(account, data[1], data[0]).
        App.component.repository().saveBlikAccount(account, data[1], data[0], new ScreenHost<String>() {
            @Override
            public void setData(String data) {
                // The wait dialog is left alone once the activity is finishing.
                if (loadingDialog != null && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // Both paths read the reply and the session status: a real account's success shows
                // only when the save did not fail; a failure, and the disable path ("0"), go below.
                boolean failed = data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") || !App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK");
                // Example: account "12345" with reply "OK" and session result "OK" shows
                // confirm_blik; account "0" with the same reply shows confirm_blik_disable; any
                // "error" or empty reply shows the failure screen.
                if (!account.trim().equalsIgnoreCase("0") && !failed) {
                    showResultScreen(true, getString(R.string.confirm_blik), "", "");
                } else {
                    if (failed) {
                        String errorText = "";
                        String errorDescription = "";
                        // When the server sent a message it becomes the headline and the generic
                        // text the description; otherwise the headline is empty.
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            errorText = App.component.session().getSession().getLastResponse().getMessage();
                            errorDescription = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        } else {
                            errorDescription = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        }
                        showResultScreen(false, errorText, errorDescription, getString(R.string.sprobuj_ponownie_pozniej));
                    } else {
                        showResultScreen(true, getString(R.string.confirm_blik_disable), "", "");
                    }
                }
            }

            // The repository calls refresh to show the wait dialog while the request runs.
            @Override
            public void refresh() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return BlikSettingsActivity.this;
            }

            // Reports false here, while the limits request's host reports true.
            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }
        });
    }

    /**
     * Builds the yes/no question shown before disabling. Yes sends the disable request and records
     * "0" as both the stored and the default account; No puts the switch back.
     */
    private ConfirmDialogParams createQuestionDialog(String title, String description) {
        questionDialog = new ConfirmDialogParams(BlikSettingsActivity.this, title, description, getString(R.string.tak), getString(R.string.nie), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {
                // Empty code and account "0" reach saveBlikAccount as two empty parts with account
                // "0".
                sendBlikCode("", "0");
                persistBlikState("0", false);
                App.component.app().findActiveItem().setBlikDefaultAccount("0");
            }

            @Override
            public void onNegativeClick() {
                // Flipping the switch back fires its change listener when one is attached, so
                // setControlsEnabled restores the controls to match.
                blikEnableSwitch.setChecked(!blikEnableSwitch.isChecked());
            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onDismiss() {

            }
        });
        return questionDialog;
    }

    /**
     * Wires the enable switch, the account picker and the save button from the current switch and
     * terms state. It runs from onCreate and again whenever setControlsEnabled enables the screen,
     * each time replacing the earlier listeners.
     */
    private void setupListeners() {
        // With blik off and no terms card (the user already has an account), the switch is
        // detached and made unclickable, so it cannot be turned on from this screen.
        if (!blikEnableSwitch.isChecked() && termsCard.getVisibility() == View.GONE) {
            blikEnableSwitch.setOnCheckedChangeListener(null);
            blikEnableSwitch.setClickable(false);
        } else {
            blikEnableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setControlsEnabled(isChecked);
                }
            });
        }
        // The picker only opens while blik is on; request code 9004 must match the check in
        // onActivityResult.
        if (blikEnableSwitch.isChecked()) {
            accountChangeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(BlikSettingsActivity.this, ChooseBillActivity.class);
                    intent.putExtra("wyk", "blik");
                    startActivityForResult(intent, 9004);
                }
            });
        }
        // Enabled path: if the terms check passes, an unchanged account is saved locally without a
        // server call, and a changed account needs the PIN confirm step. Disabled path: a question
        // dialog with a text chosen from the p2p account and the two flags.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (blikEnableSwitch.isChecked()) {
                        if (isTermsAccepted()) {
                            // Only the item's stored account is trimmed before the
                            // case-insensitive compare with the record number.
                            if (App.component.app().findActiveItem().getBlikAccount().trim().equalsIgnoreCase(selectedRecord.getNumber())) {
                                saveLocalSettings();
                            } else {
                                showConfirmFragment();
                            }
                        }
                    } else {
                        String def = getString(R.string.czy_wylaczyc_blik3);
                        String infoText = def;
                        // A p2p account counts as set unless it is "0" or empty. Set with
                        // generation and transfer on gives the first text; generation off with
                        // transfer on gives czy_wylaczyc_blik2 whether set or not; unset with both
                        // on gives the blik3 variant. Transfer off falls through to the default.
                        if (!App.component.app().findActiveItem().getP2pAccount().equalsIgnoreCase("0") && !App.component.app().findActiveItem().getP2pAccount().equalsIgnoreCase("") && App.component.app().findActiveItem().isBlikGenerationEnabled() && App.component.app().findActiveItem().isBlikTransferEnabled()) {
                            infoText = getString(R.string.jeżeli_zrobisz_stracisz_generowanie_blik_wysylanie_blik);
                        } else if (!App.component.app().findActiveItem().getP2pAccount().equalsIgnoreCase("0") && !App.component.app().findActiveItem().getP2pAccount().equalsIgnoreCase("") && !App.component.app().findActiveItem().isBlikGenerationEnabled() && App.component.app().findActiveItem().isBlikTransferEnabled()) {
                            infoText = getString(R.string.czy_wylaczyc_blik2);
                        } else if ((App.component.app().findActiveItem().getP2pAccount().equalsIgnoreCase("0") || App.component.app().findActiveItem().getP2pAccount().equalsIgnoreCase("")) && App.component.app().findActiveItem().isBlikGenerationEnabled() && App.component.app().findActiveItem().isBlikTransferEnabled()) {
                            infoText = getString(R.string.jezeli_zrobisz_stracisz_generowanie_blik_wysylanie_blik3);
                        } else if ((App.component.app().findActiveItem().getP2pAccount().equalsIgnoreCase("0") || App.component.app().findActiveItem().getP2pAccount().equalsIgnoreCase("")) && !App.component.app().findActiveItem().isBlikGenerationEnabled() && App.component.app().findActiveItem().isBlikTransferEnabled()) {
                            infoText = getString(R.string.czy_wylaczyc_blik2);
                        } else {
                            infoText = def;
                        }
                        // The dialog's buttons decide what happens; nothing is sent until Yes is
                        // pressed.
                        showQuestionDialog(getString(R.string.czy_wylaczyc_przelewy_blik), infoText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showConfirmFragment() {
        // This guard reads the confirmFragment field, while the transaction below adds a new
        // PinConfirmFragment.
        if (confirmFragment.isAdded()) return;

        FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
        PinConfirmFragment fragment = new PinConfirmFragment();

        Fade fade = new Fade();
        fade.setDuration(300);
        fragment.setEnterTransition(fade);
        fragment.setExitTransition(fade);
        fr.addToBackStack("CONFIRM");
        // Added to rootLayout with a 300 ms fade and back-stack name "CONFIRM", so it covers the
        // whole screen, unlike the result overlay on mainLayout.
        fr.add(rootLayout.getId(), fragment).commit();
    }

    /**
     * Saves the switch states for the matching Bank entries without contacting the server, then
     * shows the success screen. It is used when the chosen account already equals the item's blik
     * account.
     */
    private void saveLocalSettings() {
        for (Bank settings : App.component.app().getSettings().getBanks()) {
            if (settings.getLogin().trim().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId().trim())) {
                settings.setEnabled(String.valueOf(blikEnableSwitch.isChecked()));
                settings.setAvailableFunds(String.valueOf(availableFundsSwitch.isChecked()));
                // The stored account becomes the item's default blik account rather than the
                // selected record's number.
                settings.setAccount(App.component.app().findActiveItem().getBlikDefaultAccount());
            }
        }
        App.component.app().saveSettings();
        showResultScreen(true, getString(R.string.confirm_blik), "", "");
    }

    /**
     * Resolves the theme colour, binds every view, counts the RA accounts and picks
     * selectedRecord, then calls showSettings. With no usable record it backs out of the screen.
     */
    private void bindViews() {
        loadingDialog = new WaitDialog(this, App.component.clock().resolveThemeResId(this));
        themeStyle = R.style.LightTheme;
        themeStyle = App.component.clock().resolveThemeResId(this);
        // text2pom is read as a string and later passed as the colour for a non-negative balance.
        TypedArray ta = getTheme().obtainStyledAttributes(themeStyle, new int[] { R.attr.text2pom });
        textColor = ta.getString(0);
        ta.recycle();
        toolbarCard = findViewById(R.id.blik_settings_toolbar);
        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        mainLayout = findViewById(R.id.blik_ustawienia_main);
        rootLayout = findViewById(R.id.blik_settings_root);
        blikCard = findViewById(R.id.blik_card);
        availableFundsText = findViewById(R.id.blik_dostepne_srodki_switch_text);
        blikEnableSwitch = findViewById(R.id.blik_enable_switch);
        blikEnableSwitch.setChecked(false);
        availableFundsSwitch = findViewById(R.id.blik_dostepne_srodki_switch);
        availableFundsSwitch.setChecked(false);

        accountLabel = findViewById(R.id.blik_rachunek_label);
        accountLabel.setVisibility(View.GONE);
        accountCard = findViewById(R.id.blik_rachunek);
        accountCard.setVisibility(View.GONE);
        accountChangeItem = findViewById(R.id.blik_rachunek_change_item);
        // The background must be a GradientDrawable for this cast; its 3 px stroke takes the
        // accent colour.
        GradientDrawable stroke = (GradientDrawable) accountChangeItem.getBackground();
        stroke.setStroke(3, ThemeColors.getInstance().getAccentColor());
        accountNameView = findViewById(R.id.blik_rachunek_change_nazwa);
        accountDecreeView = findViewById(R.id.blik_rachunek_change_dekret);
        accountBalanceView = findViewById(R.id.blik_rachunek_change_saldo);
        accountChangeFrame = findViewById(R.id.blik_rachunek_change_frame);
        accountChangeImage = findViewById(R.id.blik_rachunek_change_image);
        DrawableCompat.setTint(accountChangeImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        termsCard = findViewById(R.id.blik_regulamin_card);
        termsText = findViewById(R.id.blik_regulamin_switch_text);
        termsSwitch = findViewById(R.id.blik_regulamin_switch);

        limitsLabel = findViewById(R.id.blik_limity_label);
        limitsCard = findViewById(R.id.blik_limity);
        limitsContainer = findViewById(R.id.blik_limits_item);
        limitsInfoView = findViewById(R.id.blik_limits_info);

        saveButton = findViewById(R.id.saveBlikSettingsButton);

        // Example: three RA records with two active gives accountCount 3 and activeAccountCount 2,
        // so the card is shown and the change arrow stays visible.
        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            if (record.getType().equalsIgnoreCase("RA")) {
                accountCount++;
                if (record.isActive()) {
                    activeAccountCount++;
                }
            }
        }
        if (activeAccountCount > 0) {
            accountLabel.setVisibility(View.VISIBLE);
            accountCard.setVisibility(View.VISIBLE);
        }

        // With one active account or none, the change arrow is hidden.
        if (activeAccountCount <= 1) {
            accountChangeImage.setVisibility(View.INVISIBLE);
        }

        // The stored account number is matched first, with the record side trimmed and case
        // ignored; this match does not require the record to be active.
        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            if (record.getNumber().trim().equalsIgnoreCase(userSettings.getAccount()) && record.getType().equalsIgnoreCase("RA")) {
                selectedRecord = record;
                selectedAccountNumber = record.getNumber();
                break;
            }
        }

        // fall back to the first active account
        if (selectedRecord == null) {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && record.isActive()) {
                    selectedRecord = record;
                    break;
                }
            }
        }
        // With no RA record at all, or none matching and none active, the screen backs out instead
        // of showing settings.
        if (selectedRecord != null) {
            showSettings();
        } else {
            onBackPressed();
        }
    }

    /**
     * Sets the title, hides the menu and tints the image, which finishes the activity when tapped.
     */
    private void setupToolbar() {
        toolbarText.setText(R.string.blik);
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This runs before setupListeners attaches the switch listener, so setChecked triggers
     * nothing. The controls are therefore enabled or disabled explicitly on the next line.
     */
    private void showSettings() {
        // Boolean.valueOf is true only for "true" in any letter case; "yes" or null give false.
        blikEnableSwitch.setChecked(Boolean.valueOf(userSettings.getEnabled()));
        setControlsEnabled(Boolean.parseBoolean(userSettings.getEnabled()));
        availableFundsSwitch.setChecked(Boolean.valueOf(userSettings.getAvailableFunds()));
        try {
            accountNameView.setText(selectedRecord.getName());
            accountDecreeView.setText(App.component.clock().formatAccountNumber(selectedRecord.getIban()));
            if (selectedRecord.getBalance().startsWith("-")) {
                // A balance string starting with "-" is drawn in "#FF0000"; other balances use
                // textColor.
                App.component.clock().setAmountText(selectedRecord.getBalance(), selectedRecord.getCurrency(), String.format("#%06X", (0xFF0000 & 0xFF0000)), false, getWindow().getDecorView(), R.id.blik_rachunek_change_saldo);
                // Redraws the same balance with the accent colour's RGB; the 0xFFFFFF mask drops
                // alpha, so accent 0xFF1E88E5 becomes "#1E88E5".
                if(bankCode.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(selectedRecord.getBalance(), selectedRecord.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, getWindow().getDecorView(), R.id.blik_rachunek_change_saldo);

                }
            } else {
                App.component.clock().setAmountText(selectedRecord.getBalance(), selectedRecord.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.blik_rachunek_change_saldo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Terms are shown only when storage holds terms and the user has no BLIK account (empty or
        // "0"). Otherwise the card is hidden, and isTermsAccepted then skips the acceptance check.
        if(!App.component.app().getBlikTerms().trim().equalsIgnoreCase("") && (App.component.app().findActiveItem().getBlikAccount().trim().equalsIgnoreCase("") || App.component.app().findActiveItem().getBlikAccount().trim().equalsIgnoreCase("0"))) {
            try {


                // Stored terms are Base64 text; they are shown only when the decoded text contains
                // an HTML tag, otherwise termsText keeps its layout content while the card stays
                // visible.
                byte[] data = Base64.decode(App.component.app().getBlikTerms().getBytes(), Base64.DEFAULT);
                if(AppUtils.containsHtmlTag(new String(data))) {
                    String termsHtmlContent = new String(data);
                    // Only the part between <body> and </body> is rendered when both tags are
                    // present.
                    if (termsHtmlContent.contains("<body>") && termsHtmlContent.contains("</body>")) {
                        Pattern pattern = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(termsHtmlContent.toString());
                        // If </body> comes before <body>, find fails and group throws; the catch
                        // below then leaves termsText unset.
                        matcher.find();
                        termsHtmlContent = matcher.group(1);
                    }
                    // Html.fromHtml with a mode flag needs API 24; older devices use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        termsText.setText(Html.fromHtml(termsHtmlContent, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        //noinspection deprecation
                        termsText.setText(Html.fromHtml(termsHtmlContent));
                    }
                    // Linkify marks plain links, and the movement method makes the links in the
                    // text tappable.
                    Linkify.addLinks(termsText, Linkify.ALL);
                    termsText.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }  catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            termsCard.setVisibility(View.GONE);
        }

    }

    /**
     * Returns true when the terms card is hidden or its switch is on. Otherwise it shows a
     * warning, focuses the switch and returns false, so the save handler stops.
     */
    private boolean isTermsAccepted() {
        if (termsCard.getVisibility() == View.VISIBLE) {
            if (!termsSwitch.isChecked()) {
                // A warning is built only when no dialog is showing, so repeated taps do not stack
                // dialogs.
                if (dialog == null || !dialog.isShowing()) {
                    dialog = AppUtils.createAlertDialog(createWarningDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    styleDialog(dialog);
                }
                termsSwitch.requestFocus();
                return false;
            } else {
                return true;
            }
        }
        return true;
    }
    /**
     * Requests limits and, on an "OK" session result with a non-blank reply, parses it as a JSON
     * array of CardLimit and calls showLimits. Parse failures and empty or failed replies hide the
     * limits section.
     */
    private void fetchLimits() {
        App.component.repository().fetchLimits("", new ScreenHost<String>() {
            @Override
            public void refresh() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }
            @Override
            public boolean isActive() {
                return true;
            }
            @Override
            public void setData(String data) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // A null reply only dismisses the wait dialog and leaves the limits views as they
                // were.
                if(data != null) {
                    if (!data.trim().equalsIgnoreCase("") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        try {
                            // Lenient parsing accepts slightly malformed JSON; Arrays.asList is
                            // copied so limitItems is a resizable ArrayList.
                            CardLimit[] jsonParsed = new GsonBuilder().setLenient().create().fromJson(data, CardLimit[].class);
                            List<CardLimit> parsedArrayTemp = Arrays.asList(jsonParsed);
                            limitItems = new ArrayList<>(parsedArrayTemp);
                            showLimits(limitItems);
                        } catch (Exception e) {
                            e.printStackTrace();
                            limitsLabel.setVisibility(View.GONE);
                            limitsCard.setVisibility(View.GONE);
                        }
                    } else {
                        limitsLabel.setVisibility(View.GONE);
                        limitsCard.setVisibility(View.GONE);
                    }
                }

            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return BlikSettingsActivity.this;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }
        });
    }
    @Override
    public void onRefresh2() {

    }

    @Override
    public void onText(String data) {
        handlePendingRequest(data);
    }

    /**
     * Dismisses any showing dialog first, so only one question is on screen at a time.
     */
    public void showQuestionDialog(String title, String description) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = AppUtils.createAlertDialog(createQuestionDialog(title, description));
        styleDialog(dialog);
    }

    @Override
    public void onModel(PushMessage model) {
        openBlikOperation(model);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The locale wrapper is applied before super, so resources read through this activity use
        // the wrapped context.
        Context localeContext = App.localeWrapper.wrap(base);
        super.attachBaseContext(localeContext);
    }

    /**
     * Handles the value returned after the PIN step. Blank, "delete" and "error" send nothing, and
     * "delete" also calls resetSession. Any other value, with a record selected, clears the timer,
     * session and schedule, sets level 1, then sends it with the selected account, or with "0"
     * when blik is off.
     */
    @Override
    public void onFilter(String data) {
        getSupportFragmentManager().beginTransaction().remove(confirmFragment).commit();
        // The check runs after the remove transaction is committed, so the remove is issued for
        // every value.
        if (data.trim().equalsIgnoreCase("") || data.equalsIgnoreCase("delete") || data.equalsIgnoreCase("error")) {
            if (data.equalsIgnoreCase("delete")) {
                resetSession();
            }
        } else {
            if (selectedRecord != null) {
                App.component.app().stopTimer();
                App.component.app().setSession(null);
                App.component.app().setSchedule(null);
                App.component.app().findActiveItem().setLevel(1);
                // The switch state chooses the account: checked sends and stores selectedRecord's
                // number; unchecked sends and stores "0".
                if (blikEnableSwitch.isChecked()) {
                    sendBlikCode(data, selectedRecord.getNumber());
                    App.component.app().findActiveItem().setBlikDefaultAccount(selectedRecord.getNumber());
                    saveBlikSettings(selectedRecord.getNumber());
                } else {
                    sendBlikCode(data, "0");
                    App.component.app().findActiveItem().setBlikDefaultAccount("0");
                    saveBlikSettings("0");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker launched with code 9004 and returning result code 1 with data is
        // handled; other results leave the card unchanged.
        if (requestCode == 9004 && resultCode == 1 && data != null) {
            try {
                // The chosen account comes back as the Parcelable extra "prod"; missing extras
                // throw from requireNonNull and are swallowed.
                selectedRecord = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                accountNameView.setText(selectedRecord.getName());
                accountDecreeView.setText(App.component.clock().formatAccountNumber(selectedRecord.getIban()));
                // Uses the same balance colour rules as showSettings.
                if (selectedRecord.getBalance().startsWith("-")) {
                    App.component.clock().setAmountText(selectedRecord.getBalance(), selectedRecord.getCurrency(), String.format("#%06X", 0xFF0000 & 0xFF0000), false, getWindow().getDecorView(), R.id.blik_rachunek_change_saldo);
                    if(bankCode.equalsIgnoreCase("9511")) {
                        App.component.clock().setAmountText(selectedRecord.getBalance(), selectedRecord.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, getWindow().getDecorView(), R.id.blik_rachunek_change_saldo);
                    }
                } else {
                    App.component.clock().setAmountText(selectedRecord.getBalance(), selectedRecord.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.blik_rachunek_change_saldo);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays when the app's
        // secure-screen option is on.
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        // The theme is applied before setContentView, so the layout inflates after it.
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_blik_settings);
        try {
            limitSetting = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception e) {
            limitSetting = 1;
        }
        // Settings are loaded for the session's user before the Bank entries are searched.
        App.component.app().loadSettings(App.component.session().getSession().getUserId());
        try {
            if (App.component.app().getSettings() != null) {
                for (Bank settings : App.component.app().getSettings().getBanks()) {
                    // Unlike the save paths, this lookup compares logins without trimming.
                    if (settings.getLogin().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId())) {
                        userSettings = settings;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A user with no stored entry gets a new one with both flags "false", appended to the bank
        // list and saved at once.
        if (userSettings == null) {
            userSettings = new Bank();
            userSettings.setLogin(App.component.session().getCurrentOrder().getUserId());
            userSettings.setEnabled("false");
            userSettings.setAvailableFunds("false");
            ArrayList<Bank> settings = new ArrayList<>();
            if (App.component.app().getSettings() != null) {
                settings = App.component.app().getSettings().getBanks();
            }
            settings.add(userSettings);
            App.component.app().getSettings().setBanks(settings);
            App.component.app().saveSettings();
        }
        // An item account other than "0" or blank turns the entry on only when an active RA record
        // carries that number; without such a record the stored flags stay as loaded.
        if (!App.component.app().findActiveItem().getBlikAccount().equalsIgnoreCase("0") && !App.component.app().findActiveItem().getBlikAccount().trim().equalsIgnoreCase("")) {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getNumber().trim().equalsIgnoreCase(App.component.app().findActiveItem().getBlikAccount()) && record.getType().equalsIgnoreCase("RA") && record.isActive()) {
                    userSettings.setEnabled("true");
                    userSettings.setAccount(App.component.app().findActiveItem().getBlikAccount());
                    persistBlikState(App.component.app().findActiveItem().getBlikAccount(), true);
                    break;
                }
            }
        } else {
            // With no item account the entry is reset to disabled with account "0", and that is
            // saved too.
            userSettings.setEnabled("false");
            userSettings.setAccount("0");
            persistBlikState("0", false);
        }
        // bindViews must bind the views before setupListeners and the limits code use them.
        bindViews();
        setupListeners();
        // Limits are requested only when the API version is 9 or higher; older versions hide the
        // section.
        if(App.component.app().getApiVersion() >= 9) {
            fetchLimits();
        } else {
            limitsLabel.setVisibility(View.GONE);
            limitsCard.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dialogs are dismissed whenever the screen pauses. The dialog field keeps its reference, so
     * isTermsAccepted checks isShowing and not just null.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
