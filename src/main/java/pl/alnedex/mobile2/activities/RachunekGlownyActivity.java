/*
 * Screen for choosing an account and, when the active item's token equals "-1", editing the
 * settings stored under SecurePreferences key "0": show last operation, show available funds, and
 * the amount mode with its number. onCreate applies window flags and theme, then initViews binds
 * views, observePushes subscribes to service updates, loadSettings reads the stored settings
 * (token "-1" only), showCurrentSettings picks the account and fills the form, and attachListeners
 * wires the controls. Submit runs validateAmount, then saveAndSubmit persists the form and either
 * closes or builds a payload that submitBill sends to the repository. A different account comes
 * back from ChooseBillActivity through onActivityResult with request code 9004.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.di.component.AppComponent;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.OperationUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;

public class RachunekGlownyActivity extends BaseActivity implements StringCallback {

    private ConstraintLayout changeItem;
    private TextView accountName;
    private TextView accountDecree;
    private ImageView accountImage;
    private MyAmountTextView accountBalance;
    private FrameLayout balanceFrame;
    private TextView settingsLabel;
    private CardView startDataCard;
    private MySwitchCompat transactionSwitch;
    private MySwitchCompat fundsSwitch;
    private ConstraintLayout amountButton;
    private TextView amountButtonText;
    private ConstraintLayout percentButton;
    private TextView percentButtonText;
    private CardView amountCard;
    private MyNewEditText amountEdit;
    private MyNewButton submitButton;
    private CardView mainCard;
    /**
     * Lets observePushes ignore the first update emission; it is cleared after every emission.
     */
    private boolean firstLoad = true;
    private String bankCode = "";
    /**
     * Default text color, replaced in initViews by the theme's text2pom attribute and used when
     * drawing non-negative balances.
     */
    private String textColorHex = "#414141";
    /**
     * Read by styleOption to choose the inactive background; initViews sets it to the resolved
     * theme.
     */
    int themeStyle = R.style.LightTheme;
    private float amountValue;
    private ItemList settingsRecord;
    private TransferSettings billSettings;
    private ArrayList<TransferSettings> billList = new ArrayList<>();
    private boolean transactionChecked = false;
    private boolean fundsChecked = false;
    /**
     * 0 when the amount button is active (amount card hidden), 1 when the percent button is active
     * (amount card shown); saved as the available-money type.
     */
    private int amountMode = 0;
    private BigDecimal amountDecimal = BigDecimal.valueOf(0);
    /**
     * Stays null until showCurrentSettings or a chooser result sets it; submit refuses to continue
     * while it is null.
     */
    private MedicalRecord selectedAccount = null;
    private String selectedAccountId;
    /**
     * Holds the params last built by buildWarningDialog; each warning replaces it.
     */
    private ConfirmDialogParams warningDialog = null;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * Paints one of the two mode buttons: active gets white text on a primary-color background,
     * inactive gets primary text on white (light theme) or #313131 (other themes). Only Shape,
     * Gradient and Color drawables are recolored; any other background type keeps its color while
     * the label still changes.
     */
    private void styleOption(ConstraintLayout button, TextView label, boolean active) {
        if (active) {
            label.setTextColor(Color.parseColor("#ffffff"));
            Drawable bg = button.getBackground();
            // ShapeDrawable has no setColor, so its Paint is recolored instead.
            if (bg instanceof ShapeDrawable) {
                ((ShapeDrawable) bg).getPaint().setColor(ThemeColors.getInstance().getPrimaryColor());
            } else if (bg instanceof GradientDrawable) {
                ((GradientDrawable) bg).setColor(ThemeColors.getInstance().getPrimaryColor());
            } else if (bg instanceof ColorDrawable) {
                ((ColorDrawable) bg).setColor(ThemeColors.getInstance().getPrimaryColor());
            }
        } else {
            if (themeStyle == R.style.LightTheme) {
                label.setTextColor(ThemeColors.getInstance().getPrimaryColor());
                Drawable bg = button.getBackground();
                if (bg instanceof ShapeDrawable) {
                    ((ShapeDrawable) bg).getPaint().setColor(Color.parseColor("#ffffff"));
                } else if (bg instanceof GradientDrawable) {
                    ((GradientDrawable) bg).setColor(Color.parseColor("#ffffff"));
                } else if (bg instanceof ColorDrawable) {
                    ((ColorDrawable) bg).setColor(Color.parseColor("#ffffff"));
                }
            } else {
                label.setTextColor(ThemeColors.getInstance().getPrimaryColor());
                Drawable bg = button.getBackground();
                if (bg instanceof ShapeDrawable) {
                    ((ShapeDrawable) bg).getPaint().setColor(Color.parseColor("#313131"));
                } else if (bg instanceof GradientDrawable) {
                    ((GradientDrawable) bg).setColor(Color.parseColor("#313131"));
                } else if (bg instanceof ColorDrawable) {
                    ((ColorDrawable) bg).setColor(Color.parseColor("#313131"));
                }
            }
        }
    }

    /**
     * Sends the account id and payload through the repository's changeAccount. The ScreenHost
     * drives the loading view: refresh shows it, setData dismisses it and closes the activity, so
     * the screen only closes once a result arrives.
     */
    private void submitBill(String accountId, String data) {
        AppComponent app = App.component;
        app.repository().changeAccount(accountId, data, new ScreenHost<String>() {
            @Override
            public void setData(String value) {
                if (loadingView != null) {
                    loadingView.dismiss();
                }
                finish();
            }

            @Override
            public void refresh() {
                if (loadingView != null) {
                    loadingView.show();
                }
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return RachunekGlownyActivity.this;
            }

            @Override
            public boolean isActive() {
                // Always reports the host as active, so a result is delivered even after the
                // activity has paused.
                return true;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                // The user is looked up fresh on each call rather than captured when the request
                // starts.
                Customer c = App.component.app().findActiveItem();
                return c;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });
    }

    /**
     * Fills the account card with a chosen account. Negative balances (text starting with "-") are
     * drawn in red, formatted as "#FF0000"; when bankCode equals "9511" that call is repeated with
     * the primary color. Any exception is printed, leaving the card partly updated.
     */
    private void showAccount(MedicalRecord a) {
        try {
            accountName.setText(a.getName());
            accountDecree.setText(App.component.clock().formatAccountNumber(a.getDecree()));
            if (a.getBalance().startsWith("-")) {
                App.component.clock().setAmountText(a.getBalance(), a.getCurrency(), String.format("#%06X", 0xFF0000), false, getWindow().getDecorView(), R.id.rachunek_glowny_change_saldo);

                if (bankCode.equalsIgnoreCase("9511")) {
                    // Masking with 0xFFFFFF drops the alpha byte so "%06X" gives six digits, e.g.
                    // primary 0xFF1E88E5 becomes "#1E88E5".
                    App.component.clock().setAmountText(a.getBalance(), a.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getPrimaryColor())), false, getWindow().getDecorView(), R.id.rachunek_glowny_change_saldo);
                }
            } else {
                App.component.clock().setAmountText(a.getBalance(), a.getCurrency(), textColorHex, false, getWindow().getDecorView(), R.id.rachunek_glowny_change_saldo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an OK-only warning with the "uwaga" string upper-cased in Polish locale as its title;
     * every callback is empty, so pressing OK just dismisses it.
     */
    private ConfirmDialogParams buildWarningDialog(final String message) {
        warningDialog = new ConfirmDialogParams(this, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), message, getString(android.R.string.ok), "", ThemeColors.getInstance().getPrimaryColor(), ThemeColors.getInstance().getPrimaryColor(), true, new DialogCallbacks() {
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

    private void initViews() {
        themeStyle = R.style.LightTheme;
        AppComponent app = App.component;
        // The resolved theme overrides the LightTheme default set just above; styleOption and the
        // attribute lookup below both depend on it.
        themeStyle = app.clock().resolveThemeResId(this);
        // Reads text2pom from the resolved theme as a string color such as "#414141"; the
        // TypedArray must be recycled after use.
        TypedArray themeArray = getTheme().obtainStyledAttributes(themeStyle, new int[]{R.attr.text2pom});
        textColorHex = themeArray.getString(0);
        themeArray.recycle();

        //toolbar

        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        // Needs the three toolbar views bound first, since it sets text, visibility and a tint on
        // them.
        setupToolbar();

        mainCard = findViewById(R.id.rachunekg);

        changeItem = findViewById(R.id.rachunek_glowny_change_item);
        // Each bordered control assumes a GradientDrawable background and gets a 3px stroke in the
        // primary color; another background type would throw ClassCastException here.
        GradientDrawable shape1 = (GradientDrawable) changeItem.getBackground();
        shape1.setStroke(3, ThemeColors.getInstance().getPrimaryColor());
        accountName = findViewById(R.id.rachunek_glowny_change_nazwa);
        accountDecree = findViewById(R.id.rachunek_glowny_change_dekret);
        accountBalance = findViewById(R.id.rachunek_glowny_change_saldo);
        balanceFrame = findViewById(R.id.rachunek_glowny_change_frame);
        accountImage = findViewById(R.id.rachunek_glowny_change_image);
        DrawableCompat.setTint(accountImage.getDrawable(), ThemeColors.getInstance().getPrimaryColor());

        settingsLabel = findViewById(R.id.rachunekg_ustawienia_label);
        startDataCard = findViewById(R.id.rachunekg_dane_startowe_card);
        transactionSwitch = findViewById(R.id.transakcja_switch);
        fundsSwitch = findViewById(R.id.srodki_switch);

        amountButton = findViewById(R.id.kwotowo_button);
        GradientDrawable shape2 = (GradientDrawable) amountButton.getBackground();
        shape2.setStroke(3, ThemeColors.getInstance().getPrimaryColor());
        amountButtonText = findViewById(R.id.kwotowo_button_text);

        percentButton = findViewById(R.id.procentowo_button);
        GradientDrawable shape3 = (GradientDrawable) percentButton.getBackground();
        shape3.setStroke(3, ThemeColors.getInstance().getPrimaryColor());
        percentButtonText = findViewById(R.id.procentowo_button_text);

        amountCard = findViewById(R.id.rachunekg_kwota_card);
        amountEdit = findViewById(R.id.rachunekg_kwota);

        // Unless the token is "-1" the whole settings section is hidden, leaving only the account
        // picker and the submit button.
        if (!App.component.app().findActiveItem().getToken().equalsIgnoreCase("-1")) {
            settingsLabel.setVisibility(View.GONE);
            startDataCard.setVisibility(View.GONE);
            amountButton.setVisibility(View.GONE);
            percentButton.setVisibility(View.GONE);
            amountCard.setVisibility(View.GONE);
        }

        submitButton = findViewById(R.id.rachunekg_button);
    }

    /**
     * Runs only in token "-1" mode. It closes the screen when there is no active operator or no
     * accounts from filterRaOperations. Then it loads the ItemList under key "0", and SortHelper
     * picks the current TransferSettings from it. When no account is stored, the first filtered
     * account is written into those settings, in memory only, until saveAndSubmit saves them.
     */
    private void loadSettings() {
        Customer user = OperationUtils.finder.findActiveOperator();
        if (user == null) {
            finish();
            return;
        }
        List<MedicalRecord> accounts = OperationUtils.finder.filterRaOperations(user);

        if (accounts.isEmpty()) {
            finish();
            return;
        }

        settingsRecord = SecurePreferences.companion.getInstance().getObject("0", ItemList.class);
        billList = settingsRecord.getItems();
        billSettings = SortHelper.INSTANCE.findCurrentSetting(billList);

        selectedAccountId = billSettings.getAccount();
        if (selectedAccountId == null || selectedAccountId.isEmpty()) {
            selectedAccountId = accounts.get(0).getAccountId();
            billSettings.setAccount(selectedAccountId);
        }

        if (selectedAccountId == null) {
            finish();
        }

        // Copies the stored flags into fields so showCurrentSettings can restore the switches and
        // mode buttons.
        transactionChecked = billSettings.getShowLastOperation();
        fundsChecked = billSettings.getShowAvailableMoney();
        amountMode = billSettings.getAvailableMoneyType();
        amountValue = billSettings.getMoney();
    }

    /**
     * Chooses the account to show, trying in order: an id match (trimmed, case-insensitive)
     * against selectedAccountId; for tokens other than "-1", an id match against the item's
     * region; then an "RA" account that is default (API version 14 or higher) or the first "RA"
     * account. Outside token "-1" mode selectedAccountId is null, so the first loop never matches
     * because equalsIgnoreCase(null) is false.
     */
    private void showCurrentSettings() {
        for (MedicalRecord ac : App.component.app().findActiveItem().getAccounts()) {
            if (ac.getAccountId().trim().equalsIgnoreCase(selectedAccountId)) {
                selectedAccount = ac;
                break;
            }
        }

        if (!App.component.app().findActiveItem().getToken().equalsIgnoreCase("-1")) {
            if (selectedAccount == null) {
                for (MedicalRecord ac : App.component.app().findActiveItem().getAccounts()) {
                    if (ac.getAccountId().trim().equalsIgnoreCase(App.component.app().findActiveItem().getRegion())) {
                        selectedAccount = ac;
                        break;
                    }
                }
            }
        }

        if (selectedAccount == null) {
            if (App.component.app().getApiVersion() >= 14) {
                for (MedicalRecord ac : App.component.app().findActiveItem().getAccounts()) {
                    if (ac.getType().equalsIgnoreCase("RA") && ac.isDefault()) {
                        selectedAccount = ac;
                        break;
                    }
                }
            } else {
                for (MedicalRecord ac : App.component.app().findActiveItem().getAccounts()) {
                    if (ac.getType().equalsIgnoreCase("RA")) {
                        selectedAccount = ac;
                        break;
                    }
                }
            }
        }

        // If every lookup failed, selectedAccount is null; the exception is printed and the card
        // keeps its layout text.
        try {
            accountName.setText(selectedAccount.getName());
            accountDecree.setText(App.component.clock().formatAccountNumber(selectedAccount.getDecree()));
            App.component.clock().setAmountText(selectedAccount.getBalance(), selectedAccount.getCurrency(), textColorHex, false, getWindow().getDecorView(), R.id.rachunek_glowny_change_saldo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only token "-1" mode restores the form, and it is the only mode in which billSettings
        // was loaded.
        if (App.component.app().findActiveItem().getToken().equalsIgnoreCase("-1")) {
            // The switches are set before attachListeners adds their listeners, so restoring them
            // does not fire onCheckedChanged.
            transactionSwitch.setChecked(transactionChecked);
            fundsSwitch.setChecked(fundsChecked);
            if (fundsChecked) {
                amountButton.setVisibility(View.VISIBLE);
                percentButton.setVisibility(View.VISIBLE);
            } else {
                amountButton.setVisibility(View.GONE);
                percentButton.setVisibility(View.GONE);
                amountEdit.setVisibility(View.GONE);
            }
            if (fundsSwitch.isChecked()) {
                amountCard.setVisibility(View.VISIBLE);
                amountEdit.setVisibility(View.VISIBLE);
                // Mode 0 hides the amount card again right after it was shown, so only mode 1
                // leaves it visible.
                if (amountMode == 0) {
                    amountCard.setVisibility(View.GONE);
                    styleOption(amountButton, amountButtonText, true);
                    styleOption(percentButton, percentButtonText, false);
                } else {
                    amountCard.setVisibility(View.VISIBLE);
                    styleOption(amountButton, amountButtonText, false);
                    styleOption(percentButton, percentButtonText, true);
                }
            } else {
                amountCard.setVisibility(View.GONE);
                amountEdit.setVisibility(View.GONE);
            }
            // Whole-number text with no grouping, truncated toward zero: a stored 1234.9 shows as
            // "1234".
            DecimalFormat f = new DecimalFormat("#");
            f.setRoundingMode(RoundingMode.DOWN);
            f.setGroupingUsed(false);
            amountEdit.setText(f.format(billSettings.getMoney()));
        }
    }

    private void attachListeners() {
        changeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the account chooser with a "wyk" extra that depends on the API version;
                // the picked account comes back in onActivityResult under request code 9004.
                Intent i = new Intent(RachunekGlownyActivity.this, ChooseBillActivity.class);
                if (App.component.app().getApiVersion() >= 14) {
                    i.putExtra("wyk", "zwyklyR");
                } else {
                    i.putExtra("wyk", "zwykly");
                }
                startActivityForResult(i, 9004);
            }
        });

        // Turning funds on shows both mode buttons and restores the card layout for the current
        // amountMode; turning it off hides the buttons and the card.
        fundsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    amountButton.setVisibility(View.VISIBLE);
                    percentButton.setVisibility(View.VISIBLE);
                    if (amountMode == 0) {
                        amountCard.setVisibility(View.GONE);
                        amountEdit.setVisibility(View.GONE);
                        styleOption(amountButton, amountButtonText, true);
                        styleOption(percentButton, percentButtonText, false);
                    } else {
                        amountCard.setVisibility(View.VISIBLE);
                        amountEdit.setVisibility(View.VISIBLE);
                        styleOption(amountButton, amountButtonText, false);
                        styleOption(percentButton, percentButtonText, true);
                    }
                } else {
                    amountButton.setVisibility(View.GONE);
                    percentButton.setVisibility(View.GONE);
                    amountCard.setVisibility(View.GONE);
                }
            }
        });

        amountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountMode = 0;
                amountCard.setVisibility(View.GONE);
                amountEdit.setVisibility(View.GONE);
                styleOption(amountButton, amountButtonText, true);
                styleOption(percentButton, percentButtonText, false);
            }
        });

        percentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountMode = 1;
                amountCard.setVisibility(View.VISIBLE);
                amountEdit.setVisibility(View.VISIBLE);
                styleOption(amountButton, amountButtonText, false);
                styleOption(percentButton, percentButtonText, true);
            }
        });

        // Focused: 2px stroke in the primary color; unfocused: 3px stroke in the theme's strColor.
        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                boolean b = hasFocus;
                GradientDrawable shape = (GradientDrawable) amountEdit.getBackground();
                shape.setStroke(b ? 2 : 3, b ? ThemeColors.getInstance().getPrimaryColor() : UiHelpers.COMPANION.resolveThemeColor(RachunekGlownyActivity.this, R.attr.strColor));
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no account selected a warning appears, unless a dialog is already showing,
                // and nothing is saved.
                if (selectedAccount == null) {
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = AppUtils.createAlertDialog(buildWarningDialog(getString(R.string.wybierz_rachunek)));
                        styleDialog(dialog);
                    }
                    return;
                }
                // The amount is validated only in token "-1" mode with funds on and mode 1, and
                // the card must be visible; every other case saves without checking the field.
                if (App.component.app().findActiveItem().getToken().equalsIgnoreCase("-1") && fundsSwitch.isChecked() && amountMode == 1) {
                    if (amountCard.getVisibility() == View.VISIBLE && validateAmount()) {
                        saveAndSubmit();
                    }
                } else {
                    saveAndSubmit();
                }
            }
        });
    }

    /**
     * Checks the amount field in order: empty gives the greater-than-zero warning, unparseable
     * gives the wrong-amount warning, negative gives the wrong-amount warning, zero gives the
     * greater-than-zero warning. A comma is turned into a dot first, so "12,5" passes as 12.5,
     * "0,0" fails as zero and "abc" fails to parse. Each failure opens a dialog only if none is
     * already showing.
     */
    private boolean validateAmount() {
        if (amountEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(buildWarningDialog(getString(R.string.kwota_wieksza_od_0)));
                styleDialog(dialog);
            }
            return false;
        } else {
            try {
                Float.valueOf(String.valueOf(amountEdit.getText().toString().replace(",", ".")));
            } catch (NumberFormatException e) {
                if (dialog == null || !dialog.isShowing()) {
                    dialog = AppUtils.createAlertDialog(buildWarningDialog(getString(R.string.wprowadzono_bledna_kwote)));
                    styleDialog(dialog);
                }
                return false;
            }
            if (Float.valueOf(String.valueOf(amountEdit.getText().toString().replace(",", "."))) < 0) {
                if (dialog == null || !dialog.isShowing()) {
                    dialog = AppUtils.createAlertDialog(buildWarningDialog(getString(R.string.wprowadzono_bledna_kwote)));
                    styleDialog(dialog);
                }
                return false;
            } else if (Float.valueOf(String.valueOf(amountEdit.getText().toString().replace(",", "."))) == 0) {
                if (dialog == null || !dialog.isShowing()) {
                    dialog = AppUtils.createAlertDialog(buildWarningDialog(getString(R.string.kwota_wieksza_od_0)));
                    styleDialog(dialog);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * In token "-1" mode it writes the form into billSettings and saves the whole ItemList back
     * under key "0". The active item's level is then set to 1 in every mode. With API version 14
     * or higher the change is also sent to the server; otherwise the screen just closes.
     */
    private void saveAndSubmit() {
        if (App.component.app().findActiveItem().getToken().equalsIgnoreCase("-1")) {
            try {
                // If the field does not parse (for example empty in mode 0), the exception is
                // printed and the previous stored amount is kept.
                Float vf = Float.valueOf(String.valueOf(amountEdit.getText().toString().replace(",", ".")));
                billSettings.setMoney(vf);
            } catch (Exception e) {
                e.printStackTrace();
            }
            billSettings.setShowLastOperation(transactionSwitch.isChecked());
            billSettings.setShowAvailableMoney(fundsSwitch.isChecked());
            billSettings.setAvailableMoneyType(amountMode);
            billSettings.setAccount(selectedAccount.getAccountId());

            // Merges the edited settings into the record before the record itself is saved.
            SortHelper.INSTANCE.updateBeforeLoginSettings(billSettings, settingsRecord);
            SecurePreferences.companion.getInstance().putObject("0", settingsRecord);
        }

        App.component.app().findActiveItem().setLevel(1);

        if (App.component.app().getApiVersion() >= 14) {
            sendPayload();
        } else {
            finish();
        }
    }

    /**
     * Builds the payload in token "-1" mode; every other mode sends an empty string. Example:
     * funds on, mode 1, text "1 500", transactions off gives "1-1500,0"; funds on, mode 0,
     * transactions on gives "1,1".
     */
    private void sendPayload() {
        if (App.component.app().findActiveItem().getToken().equalsIgnoreCase("-1")) {
            // Payload: "<funds flag>[-<amount>],<transaction flag>"
            String data = fundsSwitch.isChecked() ? "1" : "0";
            if (amountMode == 1) {
                try {
                    // Whitespace is stripped and a comma becomes a dot; if parsing fails the
                    // amount part is left out and only the flags are sent.
                    BigDecimal p = new BigDecimal(amountEdit.getText().toString().replace(",", ".").replaceAll("\\s", ""));
                    // Pattern "#" uses the default HALF_EVEN rounding, so "12,5" becomes "12" and
                    // "13,5" becomes "14".
                    DecimalFormat f = new DecimalFormat("#");
                    data += "-" + f.format(p);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            data += "," + (transactionSwitch.isChecked() ? "1" : "0");

            submitBill(selectedAccount.getAccountId(), data);
        } else {
            submitBill(selectedAccount.getAccountId(), "");
        }
    }

    /**
     * Sets the title, hides the menu, tints the back image and makes it close the screen.
     */
    private void setupToolbar() {
        toolbarText.setText(R.string.rachunek_glowny);
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getPrimaryColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Subscribes to the service manager's update stream for this activity's lifecycle. Every
     * emission after the first passes a new PushDirectorCallback bound to this activity to
     * handlePush, which routes message, auth-order, request, bank-switch and operator-switch
     * events to BaseActivity helpers. Several callbacks are left empty, so those events do nothing
     * on this screen.
     */
    private void observePushes() {
        App.component.app().getServiceManager().getUpdates().observe(RachunekGlownyActivity.this, new Observer<Long>() {
            @Override
            public void onChanged(Long t) {
                // The first emission is skipped; later ones register the push callback
                if (!firstLoad) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public BaseActivity pushGetActivity() {
                            return RachunekGlownyActivity.this;
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus reports true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public void pushOnBlikRequest() {
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void refreshProd() {
                            // Matches saveAndSubmit, which sets the same level on the active item.
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }
                firstLoad = false;
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super so resources on this screen load in the app's
        // chosen locale.
        Context newBase = App.localeWrapper.wrap(base);
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE stops screenshots and recent-apps previews of this screen when the app
        // requires it.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getPrimaryColor());

        // The theme must be applied before setContentView so the layout inflates with it.
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_rachunek_glowny);
        initViews();

        observePushes();

        if (App.component.app().findActiveItem().getToken().equalsIgnoreCase("-1")) {
            // loadSettings may call finish; returning here skips filling the form and wiring
            // listeners on a closing screen.
            loadSettings();
            if (isFinishing()) {
                return;
            }
        }
        showCurrentSettings();
        attachListeners();
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage model) {
        openBlikOperation(model);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The chooser signals a pick with result code 1, not RESULT_OK, and puts the account in
        // the "prod" extra. Missing extras or any other exception are swallowed, leaving the
        // current selection and card as they were.
        if (requestCode == 9004) {
            if (resultCode == 1) {
                if (data != null) {
                    try {
                        MedicalRecord a = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                        selectedAccount = a;
                        showAccount(a);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
