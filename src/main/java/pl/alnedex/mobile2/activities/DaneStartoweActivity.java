/*
 * Shows and edits the settings used before login: which account is shown, whether the last
 * transaction and the available funds are shown, and an amount mode of 0 or 1. onCreate finds the
 * views, starts watching push updates, then loadSettings reads an ItemList from SecurePreferences
 * under key "0" and picks the current TransferSettings into startupData, and showSettings copies
 * it into the switches, mode buttons and account card. Choosing another account opens
 * ChooseBillActivity, and onActivityResult feeds the chosen account to showAccount. The save
 * button checks the amount in mode 1, and saveSettings writes startupData back into the same
 * ItemList and closes the screen.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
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
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Implements StringCallback by passing onText to handlePendingRequest and onModel to
 * openBlikOperation, both inherited from BaseActivity.
 */
public class DaneStartoweActivity extends BaseActivity implements StringCallback {
    private MySwitchCompat srodkiSwitch;
    private MySwitchCompat transakcjaSwitch;
    private TextView rachunekChangeDekret;
    private TextView procentowoButtonText;
    WaitDialog waitDialog;
    /**
     * Hex colour string such as "#414141" that is passed to setAmountText for balances that are
     * not negative.
     */
    private String amountColor;
    private TextView kwotowoButtonText;
    private MyNewButton daneStartoweButton;
    private TextView toolbarText;
    private ConstraintLayout kwotowoButton;
    private ImageView rachunekChangeImage;
    private ConstraintLayout rachunekChangeItem;
    private TextView rachunekChangeNazwa;
    private ConstraintLayout procentowoButton;
    private ImageView toolbarImage;
    /**
     * Cleared after the first push-update emission, so every emission after that installs the push
     * callback.
     */
    private boolean firstLoad;
    private CardView rachunekCard;
    private CardView kwotaCard;
    private MyAmountTextView rachunekChangeSaldo;
    private FrameLayout rachunekChangeFrame;
    private MyNewEditText kwotaEditText;
    private FrameLayout toolbarMenu;
    private String bankCode;
    int themeStyle;


    /**
     * Items of storedSettings, so changes made through startupData end up inside the list object
     * that is saved.
     */
    private ArrayList<TransferSettings> settingsList;
    /**
     * The whole stored list object, kept so saveSettings can write it back under the same key it
     * was read from.
     */
    private ItemList storedSettings;
    /**
     * The entry being edited; loadSettings sets it and the views are filled from it, so it must be
     * set before showSettings or saveSettings run.
     */
    private TransferSettings startupData;
    private String accountId;
    private boolean transakcjaEnabled;
    private boolean srodkiEnabled;
    private float amount;
    /**
     * 0 hides the amount card and saves at once; 1 shows the card and requires a positive amount
     * before saving.
     */
    private int amountMode;
    /**
     * Account shown on the card; saveSettings takes its id, so it must be set first by
     * showSettings or onActivityResult.
     */
    private MedicalRecord selectedAccount;


    private ConfirmDialogParams messageDialog;
    /**
     * The warning dialog most recently created; the save handler checks isShowing on it so that no
     * second warning is added while one is on screen.
     */
    private Dialog currentDialog;

    public DaneStartoweActivity() {
        // firstLoad starts as true so that the first push-event emission is skipped in
        // observePushes.
        this.firstLoad = true;
        this.bankCode = "";
        // amountColor holds a default colour until initViews reads it from the theme.
        this.amountColor = "#414141";
        // A default until initViews replaces it with the theme resolved for this activity.
        this.themeStyle = R.style.LightTheme;
        this.settingsList = new ArrayList<TransferSettings>();
        this.transakcjaEnabled = false;
        this.srodkiEnabled = false;
        this.amountMode = 0;
        this.selectedAccount = null;
        this.messageDialog = null;
        this.currentDialog = null;
    }

    /**
     * Highlights one of the two mode buttons: when b is true the text is white on an accent
     * background; otherwise the text is accent and the background is white under LightTheme or
     * #313131 under any other theme. Only ShapeDrawable, GradientDrawable and ColorDrawable
     * backgrounds are recoloured; for any other background type only the text colour changes.
     */
    private void applyButtonStyle(final ConstraintLayout constraintLayout, final TextView textView, final boolean b) {
        if (b) {
            textView.setTextColor(Color.parseColor("#ffffff"));
            final Drawable background = constraintLayout.getBackground();
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable)background).getPaint().setColor(ThemeColors.getInstance().getAccentColor());
            }
            else if (background instanceof GradientDrawable) {
                ((GradientDrawable)background).setColor(ThemeColors.getInstance().getAccentColor());
            }
            else if (background instanceof ColorDrawable) {
                ((ColorDrawable)background).setColor(ThemeColors.getInstance().getAccentColor());
            }
        }
        else if (this.themeStyle == R.style.LightTheme) {
            textView.setTextColor(ThemeColors.getInstance().getAccentColor());
            final Drawable background2 = constraintLayout.getBackground();
            if (background2 instanceof ShapeDrawable) {
                ((ShapeDrawable)background2).getPaint().setColor(Color.parseColor("#ffffff"));
            }
            else if (background2 instanceof GradientDrawable) {
                ((GradientDrawable)background2).setColor(Color.parseColor("#ffffff"));
            }
            else if (background2 instanceof ColorDrawable) {
                ((ColorDrawable)background2).setColor(Color.parseColor("#ffffff"));
            }
        }
        else {
            textView.setTextColor(ThemeColors.getInstance().getAccentColor());
            final Drawable background3 = constraintLayout.getBackground();
            if (background3 instanceof ShapeDrawable) {
                ((ShapeDrawable)background3).getPaint().setColor(Color.parseColor("#313131"));
            }
            else if (background3 instanceof GradientDrawable) {
                ((GradientDrawable)background3).setColor(Color.parseColor("#313131"));
            }
            else if (background3 instanceof ColorDrawable) {
                ((ColorDrawable)background3).setColor(Color.parseColor("#313131"));
            }
        }
    }

    /**
     * Called with the account chosen in ChooseBillActivity. It repeats the switch and amount mode
     * setup from showSettings, but shows getBalance instead of the available balance.
     */
    private void showAccount(final MedicalRecord account) {
        this.transakcjaSwitch.setChecked(this.transakcjaEnabled);
        this.srodkiSwitch.setChecked(this.srodkiEnabled);
        if (this.amountMode == 0) {
            this.kwotaCard.setVisibility(View.GONE);
            this.applyButtonStyle(this.kwotowoButton, this.kwotowoButtonText, true);
            this.applyButtonStyle(this.procentowoButton, this.procentowoButtonText, false);
        }
        else {
            this.kwotaCard.setVisibility(View.VISIBLE);
            this.applyButtonStyle(this.kwotowoButton, this.kwotowoButtonText, false);
            this.applyButtonStyle(this.procentowoButton, this.procentowoButtonText, true);
        }
        try {
            this.rachunekChangeNazwa.setText(account.getName());
            this.rachunekChangeDekret.setText(App.component.clock().formatAccountNumber(account.getNumber()));
            // A negative balance is recognised by a leading "-" in its string form.
            if (account.getBalance().startsWith("-")) {
                // Colours are passed as "#RRGGBB" strings; masking an ARGB int with 0xFFFFFF drops
                // alpha, e.g. 0xFF1E88E5 becomes "#1E88E5".
                App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), String.format("#%06X", 16711680), false, this.getWindow().getDecorView(), R.id.dane_startowe_rachunek_change_saldo);
                // When bankCode matches "9511" ignoring case, this second call redraws the same
                // balance in the accent colour, replacing the colour just set.
                if (this.bankCode.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), String.format("#%06X", 0xFFFFFF & ThemeColors.getInstance().getAccentColor()), false, this.getWindow().getDecorView(), R.id.dane_startowe_rachunek_change_saldo);
                }
            }
            else {
                App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), this.amountColor, false, this.getWindow().getDecorView(), R.id.dane_startowe_rachunek_change_saldo);
            }
        }
        catch (Exception ex) {
            // Any failure while filling the card, such as a null field on the account, is only
            // printed; the amount field below is still filled.
            ex.printStackTrace();
        }
        // The field is refilled from the stored money value, so an amount typed before choosing
        // the account is replaced.
        this.kwotaEditText.setText(String.valueOf(this.startupData.getMoney()));
    }

    /**
     * Builds the parameters for a one-button warning: the title is upper-cased with a fixed Polish
     * locale so it does not depend on the device locale, the second button label is empty, and
     * every callback is empty, so the dialog only closes. The result is also kept in
     * messageDialog.
     */
    private ConfirmDialogParams createMessageDialog(final String s) {
        return this.messageDialog = new ConfirmDialogParams(this, this.getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), s, this.getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {
            }

            @Override
            public void onDismiss() {
            }

            @Override
            public void onPositiveClick() {
            }
        });
    }

    private void initViews() {
        // The wait dialog gets the same resolved theme id that themeStyle receives below.
        this.waitDialog = new WaitDialog(this, App.component.clock().resolveThemeResId(this));
        this.themeStyle = R.style.LightTheme;
        this.themeStyle = App.component.clock().resolveThemeResId(this);
        // Reads the text2pom attribute of the resolved theme as a string; if the theme does not
        // define it, getString returns null and amountColor becomes null.
        final TypedArray obtainStyledAttributes = this.getTheme().obtainStyledAttributes(this.themeStyle, new int[] { R.attr.text2pom });
        this.amountColor = obtainStyledAttributes.getString(0);
        // A TypedArray must be recycled after use.
        obtainStyledAttributes.recycle();
        this.toolbarImage = (ImageView)this.findViewById(R.id.new_toolbar_image);
        this.toolbarText = (TextView)this.findViewById(R.id.new_toolbar_text);
        this.toolbarMenu = (FrameLayout)this.findViewById(R.id.new_toolbar_menu);
        // setupToolbar uses the three toolbar views, so it must run after they are found.
        this.setupToolbar();
        this.transakcjaSwitch = (MySwitchCompat)this.findViewById(R.id.transakcja_switch);
        this.srodkiSwitch = (MySwitchCompat)this.findViewById(R.id.srodki_switch);
        ((GradientDrawable)(this.kwotowoButton = (ConstraintLayout)this.findViewById(R.id.kwotowo_button)).getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
        this.kwotowoButtonText = (TextView)this.findViewById(R.id.kwotowo_button_text);
        ((GradientDrawable)(this.procentowoButton = (ConstraintLayout)this.findViewById(R.id.procentowo_button)).getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
        this.procentowoButtonText = (TextView)this.findViewById(R.id.procentowo_button_text);
        this.kwotaCard = (CardView)this.findViewById(R.id.dane_startowe_kwota_card);
        this.kwotaEditText = (MyNewEditText)this.findViewById(R.id.dane_startowe_kwota);
        this.rachunekCard = (CardView)this.findViewById(R.id.dane_startowe_rachunek);
        ((GradientDrawable)(this.rachunekChangeItem = (ConstraintLayout)this.findViewById(R.id.dane_startowe_rachunek_change_item)).getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
        this.rachunekChangeNazwa = (TextView)this.findViewById(R.id.dane_startowe_rachunek_change_nazwa);
        this.rachunekChangeDekret = (TextView)this.findViewById(R.id.dane_startowe_rachunek_change_dekret);
        this.rachunekChangeSaldo = (MyAmountTextView)this.findViewById(R.id.dane_startowe_rachunek_change_saldo);
        this.rachunekChangeFrame = (FrameLayout)this.findViewById(R.id.dane_startowe_rachunek_change_frame);
        // Tints the account card's image with the accent colour.
        DrawableCompat.setTint((this.rachunekChangeImage = (ImageView)this.findViewById(R.id.dane_startowe_rachunek_change_image)).getDrawable(), ThemeColors.getInstance().getAccentColor());
        this.daneStartoweButton = (MyNewButton)this.findViewById(R.id.dane_startowe_button);
    }

    private void loadSettings() {
        // finish() does not leave this method; where the steps below would fail, a return follows it.
        final Customer customer = OperationUtils.finder.findActiveOperator();
        if (customer == null) {
            this.finish();
            return;
        }
        // Accounts of the active operator as returned by filterRaOperations; an empty list ends
        // the screen.
        final List<MedicalRecord> accounts = OperationUtils.finder.filterRaOperations(customer);
        if (accounts.isEmpty()) {
            this.finish();
            return;
        }
        // The settings are kept under the preference key "0" as an ItemList. The list object is
        // held in storedSettings so that saveSettings can write the same list back under the
        // same key.
        this.settingsList = (storedSettings = SecurePreferences.companion.getInstance().getObject("0", ItemList.class)).getItems();
        // findCurrentSetting chooses which entry of the stored list this screen edits.
        this.startupData = SortHelper.INSTANCE.findCurrentSetting(this.settingsList);
        this.accountId = this.startupData.getAccount();
        // With no stored account, the first account in the list is used and written into
        // startupData, so it is saved even if the user never picks one.
        if (this.accountId == null || this.accountId.isEmpty()) {
            this.accountId = accounts.get(0).getId();
            this.startupData.setAccount(this.accountId);
        }
        OperationUtils.finder.findAccountByNumber(this.accountId, accounts);
        if (this.accountId == null) {
            this.finish();
        }
        // Copies the stored values into fields that showSettings reads and that the buttons and
        // switches change.
        this.transakcjaEnabled = this.startupData.getShowLastOperation();
        this.srodkiEnabled = this.startupData.getShowAvailableMoney();
        this.amountMode = this.startupData.getAvailableMoneyType();
        this.amount = this.startupData.getMoney();
        // Reads the account id again from startupData, which by now holds either the stored id or
        // the default set above.
        this.accountId = this.startupData.getAccount();
    }

    private void saveSettings() {
        try {
            // Commas become dots so "12,50" parses as 12.5; an empty or invalid text throws, is
            // printed, and the earlier money value stays while the save goes on.
            this.startupData.setMoney(Float.valueOf(String.valueOf(this.kwotaEditText.getText().toString().replace(",", "."))));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.startupData.setShowLastOperation(this.transakcjaSwitch.isChecked());
        this.startupData.setShowAvailableMoney(this.srodkiSwitch.isChecked());
        this.startupData.setAvailableMoneyType(this.amountMode);
        // Needs selectedAccount to be set. It comes from showSettings or from onActivityResult.
        this.startupData.setAccount(this.selectedAccount.getId());
        // Merges the edited entry into the stored list before the list is saved.
        SortHelper.INSTANCE.updateBeforeLoginSettings(this.startupData, this.storedSettings);
        // Written under the same key "0" that loadSettings reads.
        SecurePreferences.companion.getInstance().putObject("0", this.storedSettings);
        // Sets level 1 on the active item before the screen closes, the same call the refreshProd
        // push handler makes.
        App.component.app().findActiveItem().setLevel(1);
        this.finish();
    }

    private void showSettings() {
        this.transakcjaSwitch.setChecked(this.transakcjaEnabled);
        this.srodkiSwitch.setChecked(this.srodkiEnabled);
        if (this.amountMode == 0) {
            this.kwotaCard.setVisibility(View.GONE);
            this.applyButtonStyle(this.kwotowoButton, this.kwotowoButtonText, true);
            this.applyButtonStyle(this.procentowoButton, this.procentowoButtonText, false);
        }
        else {
            this.kwotaCard.setVisibility(View.VISIBLE);
            this.applyButtonStyle(this.kwotowoButton, this.kwotowoButtonText, false);
            this.applyButtonStyle(this.procentowoButton, this.procentowoButtonText, true);
        }
        // Matches the trimmed account id against accountId ignoring case, searching the active
        // item's accounts rather than the list used in loadSettings.
        final Iterator<MedicalRecord> iterator = App.component.app().findActiveItem().getAccounts().iterator();
        while (iterator.hasNext()) {
            final MedicalRecord account = iterator.next();
            if (account.getId().trim().equalsIgnoreCase(this.accountId)) {
                this.selectedAccount = account;
                break;
            }
        }
        // Fall back to the first account of type "RA"
        if (this.selectedAccount == null) {
            for (final MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA")) {
                    this.selectedAccount = account;
                    break;
                }
            }
        }
        // If no account matched either search, selectedAccount is still null and the resulting
        // exception is only printed.
        try {
            this.rachunekChangeNazwa.setText(this.selectedAccount.getName());
            this.rachunekChangeDekret.setText(App.component.clock().formatAccountNumber(this.selectedAccount.getNumber()));
            // Unlike showAccount, this shows the available amount in amountColor whatever its
            // sign.
            App.component.clock().setAmountText(this.selectedAccount.getAvailableAmount(), this.selectedAccount.getCurrency(), this.amountColor, false, this.getWindow().getDecorView(), R.id.dane_startowe_rachunek_change_saldo);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Shows the stored money value with String.valueOf, e.g. 25.0f appears as "25.0".
        this.kwotaEditText.setText(String.valueOf(this.startupData.getMoney()));
    }

    private void setupListeners() {
        // Selects mode 0: sets the field, hides the amount card and swaps the button highlight.
        this.kwotowoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DaneStartoweActivity.this.amountMode = 0;
                DaneStartoweActivity.this.kwotaCard.setVisibility(View.GONE);
                DaneStartoweActivity.this.applyButtonStyle(DaneStartoweActivity.this.kwotowoButton, DaneStartoweActivity.this.kwotowoButtonText, true);
                DaneStartoweActivity.this.applyButtonStyle(DaneStartoweActivity.this.procentowoButton, DaneStartoweActivity.this.procentowoButtonText, false);
            }
        });
        // Selects mode 1: sets the field, shows the amount card and swaps the button highlight.
        this.procentowoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DaneStartoweActivity.this.amountMode = 1;
                DaneStartoweActivity.this.kwotaCard.setVisibility(View.VISIBLE);
                DaneStartoweActivity.this.applyButtonStyle(DaneStartoweActivity.this.kwotowoButton, DaneStartoweActivity.this.kwotowoButtonText, false);
                DaneStartoweActivity.this.applyButtonStyle(DaneStartoweActivity.this.procentowoButton, DaneStartoweActivity.this.procentowoButtonText, true);
            }
        });
        this.rachunekChangeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The extra "wyk" set to "zwykly" is passed to ChooseBillActivity; request code
                // 9004 is the one onActivityResult accepts.
                final Intent intent = new Intent(DaneStartoweActivity.this, ChooseBillActivity.class);
                intent.putExtra("wyk", "zwykly");
                // Result is handled in onActivityResult
                DaneStartoweActivity.this.startActivityForResult(intent, 9004);
            }
        });
        // Focused, the amount field gets a 2 px accent border; unfocused, a 3 px border in the
        // theme's strColor. The cast requires its background to be a GradientDrawable.
        this.kwotaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View view, final boolean b) {
                final GradientDrawable gradientDrawable = (GradientDrawable)DaneStartoweActivity.this.kwotaEditText.getBackground();
                int strokeWidth;
                int strokeColor;
                if (b) {
                    strokeWidth = 2;
                    strokeColor = ThemeColors.getInstance().getAccentColor();
                }
                else {
                    strokeWidth = 3;
                    strokeColor = UiHelpers.COMPANION.resolveThemeColor(DaneStartoweActivity.this, R.attr.strColor);
                }
                gradientDrawable.setStroke(strokeWidth, strokeColor);
            }
        });
        this.daneStartoweButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The amount is checked only in mode 1. Mode 0 saves at once, though
                // saveSettings still tries to parse the field.
                if (DaneStartoweActivity.this.amountMode == 1) {
                    // First pass only tries to parse non-empty text, e.g. "1,5" becomes "1.5" and
                    // parses while "1.2.3" throws; on failure a warning is shown unless one is
                    // already showing, and the handler returns without saving.
                    try {
                        if (!DaneStartoweActivity.this.kwotaEditText.getText().toString().trim().equalsIgnoreCase("")) {
                            Float.valueOf(String.valueOf(DaneStartoweActivity.this.kwotaEditText.getText().toString().replace(",", ".")));
                        }
                    }
                    catch (NumberFormatException ex) {
                        if (DaneStartoweActivity.this.currentDialog == null || !DaneStartoweActivity.this.currentDialog.isShowing()) {
                            DaneStartoweActivity.this.currentDialog = AppUtils.createAlertDialog(DaneStartoweActivity.this.createMessageDialog(DaneStartoweActivity.this.getString(R.string.wprowadzono_bledna_kwote)));
                            DaneStartoweActivity.this.styleDialog(DaneStartoweActivity.this.currentDialog);
                        }
                        return;
                    }
                    // A negative amount such as "-5" creates the invalid-amount warning. It then
                    // fails the positive check below, and the kwota_wieksza_od_0 warning is added
                    // only if the first one is not showing by then.
                    if (!DaneStartoweActivity.this.kwotaEditText.getText().toString().trim().equalsIgnoreCase("") && Float.valueOf(String.valueOf(DaneStartoweActivity.this.kwotaEditText.getText().toString().replace(",", "."))) < 0.0f && (DaneStartoweActivity.this.currentDialog == null || !DaneStartoweActivity.this.currentDialog.isShowing())) {
                        DaneStartoweActivity.this.currentDialog = AppUtils.createAlertDialog(DaneStartoweActivity.this.createMessageDialog(DaneStartoweActivity.this.getString(R.string.wprowadzono_bledna_kwote)));
                        DaneStartoweActivity.this.styleDialog(DaneStartoweActivity.this.currentDialog);
                    }
                    // Only a value above zero saves. "0" or empty text skip the warning above and
                    // lead to the kwota_wieksza_od_0 warning unless a dialog is already showing.
                    if (!DaneStartoweActivity.this.kwotaEditText.getText().toString().trim().equalsIgnoreCase("") && Float.valueOf(String.valueOf(DaneStartoweActivity.this.kwotaEditText.getText().toString().replace(",", "."))) > 0.0f) {
                        DaneStartoweActivity.this.saveSettings();
                    }
                    else if (DaneStartoweActivity.this.currentDialog == null || !DaneStartoweActivity.this.currentDialog.isShowing()) {
                        DaneStartoweActivity.this.currentDialog = AppUtils.createAlertDialog(DaneStartoweActivity.this.createMessageDialog(DaneStartoweActivity.this.getString(R.string.kwota_wieksza_od_0)));
                        DaneStartoweActivity.this.styleDialog(DaneStartoweActivity.this.currentDialog);
                    }
                }
                else {
                    // Mode 0 saves without checking the field.
                    DaneStartoweActivity.this.saveSettings();
                }
            }
        });
    }

    /**
     * Sets the title, hides the menu and tints the back image; tapping the image finishes the
     * activity without saving.
     */
    private void setupToolbar() {
        this.toolbarText.setText(R.string.rachunek_widoczny_przed_zalogowaniem);
        this.toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(this.toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        this.toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                DaneStartoweActivity.this.finish();
            }
        });
    }

    private void observePushes() {
        // Observing with the activity as lifecycle owner ties the observer to this screen's
        // lifecycle. A LiveData that already holds a value delivers it when the observer first
        // becomes active, and that delivery reaches the first-emission check below.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(final Long value) {
                // The first emission is skipped; later ones install the push callback
                if (!DaneStartoweActivity.this.firstLoad) {
                    // Each later emission hands the service manager a new callback. Auth-order and
                    // message pushes call showNotificationsIfNeeded, a request push passes the
                    // manager's request id to handlePendingRequest, a bank switch resets the
                    // session only when refreshStatus returns true, and an operator switch calls
                    // refreshAccounts.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnAuthOrderMac() {
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            DaneStartoweActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            // Gives the push handling this activity as the one to act on.
                            return DaneStartoweActivity.this;
                        }

                        @Override
                        public void pushOnMessage() {
                            DaneStartoweActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnBlikRequest() {
                            DaneStartoweActivity.this.handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void refreshProd() {
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                DaneStartoweActivity.this.resetSession();
                            }
                        }

                        @Override
                        public void pushSwitchOperator() {
                            DaneStartoweActivity.this.refreshAccounts();
                        }
                    });
                }
                // Cleared after every emission, so only the very first one is skipped.
                DaneStartoweActivity.this.firstLoad = false;
            }
        });
    }

    @Override
    public void onText(final String s) {
        this.handlePendingRequest(s);
    }

    @Override
    public void onModel(final PushMessage pushMessage) {
        this.openBlikOperation(pushMessage);
    }

    @Override
    protected void attachBaseContext(final Context context) {
        // Wraps the base context so resources are resolved through the app's locale wrapper before
        // onCreate runs.
        super.attachBaseContext(App.localeWrapper.wrap(context));
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        super.onActivityResult(n, n2, intent);
        // Accepts only request 9004 with result code 1 and a non-null intent.
        if (n == 9004 && n2 == 1 && intent != null) {
            try {
                // The "prod" parcelable becomes selectedAccount before showAccount draws it;
                // missing extras make requireNonNull throw, and that exception is dropped without
                // a message.
                this.showAccount(this.selectedAccount = Objects.requireNonNull(intent.getExtras()).getParcelable("prod"));
            }
            catch (Exception ex) {}
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays when the
        // app setting asks for it.
        if (App.component.app().isSecureScreen()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        this.getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        // The theme is applied before setContentView so the inflated views pick it up.
        ThemeManager.applyTheme(this);
        this.setContentView(R.layout.activity_dane_startowe);
        // The order matters: this finds the views and reads the theme, then the push observer is
        // attached, then the settings are loaded, and only then can showSettings fill the views from
        // startupData. Click listeners are attached last.
        this.initViews();
        this.observePushes();
        this.loadSettings();
        // loadSettings may have called finish(); stopping here keeps showSettings from reading a
        // startupData that was never loaded.
        if (this.isFinishing()) {
            return;
        }
        this.showSettings();
        this.setupListeners();
    }

    @Override
    protected void onPause() {
        // Adds nothing to the base class pause handling.
        super.onPause();
    }
}
