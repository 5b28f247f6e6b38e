/*
 * Runs the settings screen. It looks up and tints the option cards, then decides from the active
 * item's accounts and flags, the API version, the current user id and fingerprint hardware which
 * options are shown, enabled and clickable. Most options start another activity. Two open a
 * confirmation dialog instead: blocking all access channels, which starts DisableBeActivity, and
 * disconnecting the device, which goes unlinkDevice → clearUserData → resetSession. onCreate must
 * run initViews before setupOptions, and setupOptions reads the account counters it fills itself.
 * observePushes forwards every update after the first to the service manager's push dispatcher.
 */
package pl.alnedex.mobile2.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.Refreshable;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.dialog.SpannedDialogParams;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public class UstawieniaActivity extends BaseActivity implements StringCallback {

    /**
     * Wait dialog created at the start of initViews. The refresh callback in unlinkDevice shows
     * it, and setData and onPause dismiss it.
     */
    private Dialog loadingDialog;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private TextView securityLabel;
    private CardView disableBeCard;
    private ImageView disableBeIcon;
    private TextView disableBeText;
    private ImageView disableBeArrow;
    private CardView changePinCard;
    private ImageView changePinIcon;
    private TextView changePinText;
    private ImageView changePinArrow;
    private CardView fingerprintCard;
    private ImageView fingerprintIcon;
    private TextView fingerprintText;
    private ImageView fingerprintArrow;
    private CardView channelsCard;
    private ImageView channelsIcon;
    private TextView channelsText;
    private ImageView channelsArrow;

    private TextView paymentsLabel;
    private CardView smartCardOption;
    private ImageView smartCardIcon;
    private TextView smartCardText;
    private ImageView smartCardArrow;
    private CardView blikCard;
    private ImageView blikIcon;
    private TextView blikText;
    private ImageView blikArrow;
    private CardView blikOtherCard;
    private ImageView blikOtherIcon;
    private TextView blikOtherText;
    private ImageView blikOtherArrow;

    private TextView applicationLabel;
    private CardView mainAccountCard;
    private ImageView mainAccountIcon;
    private TextView mainAccountText;
    private ImageView mainAccountArrow;
    private CardView beforeLoginCard;
    private ImageView beforeLoginIcon;
    private TextView beforeLoginText;
    private ImageView beforeLoginArrow;
    private CardView notificationsCard;
    private ImageView notificationsIcon;
    private TextView notificationsText;
    private ImageView notificationsArrow;
    private CardView disconnectCard;
    private ImageView disconnectIcon;
    private TextView disconnectText;
    private ImageView disconnectArrow;

    private CardView personalizationCard;
    private ImageView personalizationIcon;
    private TextView personalizationText;
    private ImageView personalizationArrow;

    /**
     * Reloaded by pushDisMessage only when it is not null.
     */
    private Refreshable pushSettings;

    /**
     * True until the first LiveData emission has been seen, so handlePush runs only for the second
     * and later updates.
     */
    private boolean firstRun = true;

    /**
     * Falls back to LightTheme whenever resolveThemeResId throws in setupOptions.
     */
    int themeRes = R.style.LightTheme;

    /**
     * Replaced in setupOptions by the string value of the text2pom attribute of the resolved
     * theme.
     */
    private String textColor = "#414141";

    /**
     * Holds the parameters of the most recent disconnect dialog built by createOptionDialog.
     */
    private ConfirmDialogParams operatorDialog = null;

    private ConfirmDialogParams confirmDialog = null;

    private ConfirmDialogParams optionDialog = null;

    /**
     * Count of accounts whose type equals "RA", ignoring case. Zero disables both BLIK cards and
     * the smart card option, and decides main-account visibility in one branch.
     */
    private int accountCount = 0;

    /**
     * Accounts with BLIK enabled, counted only when the active item's BLIK flag is "true" or
     * "yes", ignoring case.
     */
    private int blikAccountCount = 0;

    /**
     * Accounts holding at least one smart card, whatever their type.
     */
    private int smartCardCount = 0;

    /**
     * "RA" accounts that can be made the main account.
     */
    private int mainAccountCount = 0;

    /**
     * Set from the bank entry matching the current user id. It stays false when no enabled
     * matching bank is found.
     */
    private boolean blikEnabled = false;

    /**
     * Kept apart from the inherited dialog field, so onPause does not dismiss it.
     */
    private Dialog disableBeDialog = null;

    /**
     * Builds the yes/no dialog used for disconnecting the device, with an empty title, and also
     * stores it in operatorDialog. Only the positive button does anything, and it starts the
     * deletion through unlinkDevice.
     */
    private ConfirmDialogParams createOptionDialog(Activity activity, String message) {
        operatorDialog = new ConfirmDialogParams(activity,
                "",
                message,
                getString(R.string.tak),
                getString(R.string.nie),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                       unlinkDevice();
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

        // onDeleteProfileClick passes these parameters to AppUtils.createAlertDialog to get the
        // actual Dialog.
        return operatorDialog;
    }

    /**
     * Builds and shows the blocking confirmation titled "UWAGA" from pre-rendered HTML. Only the
     * positive button acts.
     */
    private void showDisableBeDialog(Spanned message) {
        disableBeDialog = AppUtils.createTextDialog(new SpannedDialogParams(this,
                "UWAGA",
                message,
                getString(R.string.tak),
                getString(R.string.nie),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        Intent disableBeIntent = new Intent(UstawieniaActivity.this, DisableBeActivity.class);
                        // The extra is the String "true", not a boolean, so the receiving activity
                        // has to read it with getStringExtra. getBooleanExtra would fall back to
                        // its default value.
                        disableBeIntent.putExtra("disableBe", "true");
                        startActivity(disableBeIntent);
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
                }));

        styleDialog(disableBeDialog);
    }

    /**
     * Method-reference target for blikOtherCard. The clicked view is ignored.
     */
    private void openBlikSettingsOther(View view) {
        Intent intent = new Intent(UstawieniaActivity.this, BlikSettingsOtherActivity.class);
        startActivity(intent);
    }

    private void onDeleteProfileClick(View v) {
        String message = getString(R.string.czy_usunac_profil);
        // Skips building a second dialog while one is already showing, so repeated taps do not
        // stack dialogs.
        if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(createOptionDialog(this, message));
            styleDialog(dialog);
            // The built dialog must contain a view with android.R.id.message, otherwise
            // messageText is null and setGravity throws.
            final TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app's secure-screen setting is on, FLAG_SECURE blocks screenshots and shows the
        // window blank in the recent-apps preview.
        if (App.component.app().isSecureScreen()) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        // Runs before setContentView, so any theme it sets is already in place when the layout is
        // inflated.
        ThemeManager.applyTheme(this);

        // The order of these calls matters. View lookups need the inflated layout, and
        // setupOptions dereferences the card fields that initViews assigns.
        setContentView(R.layout.activity_ustawienia);
        initViews();
        setupOptions();
        observePushes();
    }

    @Override
    public void onPause() {
        // Dismisses dialogs while the window is still attached. Dismissing after the activity is
        // gone would leak the window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // No isShowing check is needed, because dismiss on a hidden dialog does nothing.
        if (loadingDialog != null) { loadingDialog.dismiss(); }
        super.onPause();
    }

    /**
     * Bound to the toolbar image, which serves as the back button. finish returns to whatever
     * activity is below on the stack.
     */
    private void onBackClick(View v) {
        finish();
    }

    /**
     * Creates the wait dialog, looks up views and applies accent
     * tints. The toolbar views must be found before setupToolbar, which dereferences them.
     * An exception stops the remaining lookups, and every field after that point stays null.
     */
    private void initViews() {
        // Created before any lookup, so it exists even if a lookup in the try block later throws.
        loadingDialog = AppUtils.createWaitDialog(this, false);

        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        // Looked up outside the try block, so the toolbar and this label are set even when a later
        // lookup fails.
        securityLabel = findViewById(R.id.ustawienia_bezpieczenstwo_label);

        try {

            // A missing id makes findViewById return null, and the next setColorFilter throws a
            // NullPointerException that the catch below absorbs.
            disableBeCard = findViewById(R.id.disable_be_option);
            disableBeIcon = findViewById(R.id.disable_be_settings_option_imageView);
            disableBeIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            disableBeText = findViewById(R.id.disable_be_settings_option_text);
            disableBeArrow = findViewById(R.id.disable_be_settings_option_arrow);
            disableBeArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            changePinCard = findViewById(R.id.change_pin_option);
            changePinIcon = findViewById(R.id.change_pin_option_imageView);
            changePinIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            changePinText = findViewById(R.id.change_pin_option_text);
            changePinArrow = findViewById(R.id.change_pin_option_arrow);
            changePinArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            fingerprintCard = findViewById(R.id.fingerprint_option);
            fingerprintIcon = findViewById(R.id.fingerprint_settings_option_imageView);
            fingerprintIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            fingerprintText = findViewById(R.id.fingerprint_settings_option_text);
            fingerprintArrow = findViewById(R.id.fingerprint_settings_option_arrow);
            fingerprintArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            channelsCard = findViewById(R.id.channels_option);
            channelsIcon = findViewById(R.id.channels_settings_option_imageView);
            channelsIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            channelsText = findViewById(R.id.channels_settings_option_text);
            channelsArrow = findViewById(R.id.channels_settings_option_arrow);
            channelsArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            paymentsLabel = findViewById(R.id.ustawienia_platnosci_label);

            smartCardOption = findViewById(R.id.smartkarta_option);
            smartCardIcon = findViewById(R.id.smartkarta_settings_option_imageView);
            smartCardIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            smartCardText = findViewById(R.id.smartkarta_settings_option_text);
            smartCardArrow = findViewById(R.id.smartkarta_settings_option_arrow);
            smartCardArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            blikCard = findViewById(R.id.blik_option);
            // blikIcon and blikOtherIcon are left untinted. bindBlikOption and bindBlikOtherOption
            // may replace their image with blikmaly_alpha.
            blikIcon = findViewById(R.id.blik_settings_option_imageView);
            blikText = findViewById(R.id.blik_settings_option_text);
            blikArrow = findViewById(R.id.blik_settings_option_arrow);
            blikArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            blikOtherCard = findViewById(R.id.blik_other_option);
            blikOtherIcon = findViewById(R.id.blik_other_settings_option_imageView);
            blikOtherText = findViewById(R.id.blik_other_settings_option_text);
            blikOtherArrow = findViewById(R.id.blik_other_settings_option_arrow);
            blikOtherArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            applicationLabel = findViewById(R.id.ustawienia_aplikacja_label);

            mainAccountCard = findViewById(R.id.rachunek_glowny_option);
            mainAccountIcon = findViewById(R.id.rachunek_glowny_settings_option_imageView);
            mainAccountIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            mainAccountText = findViewById(R.id.rachunek_glowny_settings_option_text);
            mainAccountArrow = findViewById(R.id.rachunek_glowny_settings_option_arrow);
            mainAccountArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            beforeLoginCard = findViewById(R.id.before_login_option);
            beforeLoginIcon = findViewById(R.id.before_login_settings_option_imageView);
            beforeLoginIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            beforeLoginText = findViewById(R.id.before_login_settings_option_text);
            beforeLoginArrow = findViewById(R.id.before_login_settings_option_arrow);
            beforeLoginArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            notificationsCard = findViewById(R.id.notifications_option);
            notificationsIcon = findViewById(R.id.notifications_settings_option_imageView);
            notificationsIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            notificationsText = findViewById(R.id.notifications_settings_option_text);
            notificationsArrow = findViewById(R.id.notifications_settings_option_arrow);
            notificationsArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            disconnectCard = findViewById(R.id.disconnect_device_option);
            disconnectIcon = findViewById(R.id.disconnect_device_settings_option_imageView);
            disconnectIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            disconnectText = findViewById(R.id.disconnect_device_settings_option_text);
            disconnectArrow = findViewById(R.id.disconnect_device_settings_option_arrow);
            disconnectArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            personalizationCard = findViewById(R.id.personalizacja_option);
            personalizationIcon = findViewById(R.id.personalizacja_settings_option_imageView);
            personalizationIcon.setColorFilter(ThemeColors.getInstance().getAccentColor());
            personalizationText = findViewById(R.id.personalizacja_settings_option_text);
            personalizationArrow = findViewById(R.id.personalizacja_settings_option_arrow);
            personalizationArrow.setColorFilter(ThemeColors.getInstance().getAccentColor());

            // mutate gives this arrow its own drawable state, so the tint does not spread to other
            // views built from the same drawable resource.
            DrawableCompat.setTint(personalizationArrow.getDrawable().mutate(), ThemeColors.getInstance().getAccentColor());

        } catch (Exception e) { e.printStackTrace(); }
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.ustawienia));
        // The menu area is not used on this screen.
        toolbarMenu.setVisibility(View.GONE);
        toolbarImage.setOnClickListener(this::onBackClick);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Fills the counters first and then sets visibility, enabled state and click listener for each
     * card. The BLIK, smart card and main account branches all read the counters. Some cards are
     * set twice, and the later call wins.
     */
    private void setupOptions() {

        themeRes = R.style.LightTheme;
        try {
            // Any failure leaves themeRes at LightTheme, so the attribute lookup below always has
            // a style to read.
            themeRes = App.component.clock().resolveThemeResId(this);
        } catch (Exception e) {

        }

        TypedArray ta3 = this.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        textColor = ta3.getString(0);
        // recycle returns the TypedArray to the system pool, and the array must not be used after
        // this.
        ta3.recycle();

        // These counters are not reset here. They start at zero only because setupOptions runs
        // once per instance, from onCreate. A second call would double them.
        for (MedicalRecord rec : App.component.app().findActiveItem().getAccounts()) {
            // Example: accounts RA that can be main, a second RA that cannot, and one of type "KR"
            // give accountCount 2 and mainAccountCount 1.
            if (rec.getType().equalsIgnoreCase("RA")) {
                accountCount++;
                if (rec.canBeMain()) {
                    mainAccountCount++;
                }
            }
        }

        // Both BLIK cards start hidden and stay hidden unless the active item's BLIK flag is
        // "true" or "yes".
        blikCard.setVisibility(View.GONE);

        blikAccountCount = 0;

        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            // The flag is re-checked for each record, so with any other flag value
            // blikAccountCount stays 0. Example: flag "YES" with three accounts, two BLIK-enabled,
            // gives 2.
            if (App.component.app().findActiveItem().getBlikFlag().equalsIgnoreCase("true") || App.component.app().findActiveItem().getBlikFlag().equalsIgnoreCase("yes")) {
                if (record.isBlikEnabled()) {
                    blikAccountCount++;
                }
            }
        }

        blikCard.setVisibility(View.GONE);
        blikOtherCard.setVisibility(View.GONE);

        if(App.component.app().findActiveItem().getBlikFlag().equalsIgnoreCase("true") || App.component.app().findActiveItem().getBlikFlag().equalsIgnoreCase("yes")){
            if (blikAccountCount != 0) {
                blikCard.setVisibility(View.VISIBLE);
                // true attaches the BLIK settings listener. false only swaps the icon for the
                // faded one and leaves the card visible but with no listener.
                bindBlikOption(true);
                if(!App.component.app().findActiveItem().isBlikOtherAvailable()){
                    blikOtherCard.setVisibility(View.GONE);
                }
                else{
                    // Looks for the bank whose id equals the current user id. A matching bank that
                    // is not enabled is skipped without break, so a later match can still decide.
                    // If no enabled match exists, blikEnabled keeps its earlier value.
                    for (Bank bank : App.component.app().getSettings().getBanks()) {
                        if (bank.getId().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId())) {
                            if(bank.getEnabled().trim().equalsIgnoreCase("yes") || bank.getEnabled().trim().equalsIgnoreCase("true")) {
                                if (bank.getBlikActive().trim().equalsIgnoreCase("yes") || bank.getBlikActive().trim().equalsIgnoreCase("true")) {
                                    blikEnabled = true;
                                } else {
                                    blikEnabled = false;
                                }
                                break;
                            }
                        }
                    }

                    // An empty alias or "0" shows the card inactive whatever blikEnabled is.
                    // Otherwise blikEnabled picks between active and inactive.
                    if(App.component.app().findActiveItem().getBlikAlias().trim().equalsIgnoreCase("") || App.component.app().findActiveItem().getBlikAlias().trim().equalsIgnoreCase("0")){
                        blikOtherCard.setVisibility(View.VISIBLE);
                        bindBlikOtherOption(false);
                    }
                    else if(blikEnabled){
                        blikOtherCard.setVisibility(View.VISIBLE);
                        bindBlikOtherOption(true);
                    }
                    else{
                        blikOtherCard.setVisibility(View.VISIBLE);
                        bindBlikOtherOption(false);
                    }

                }
            } else {
                // Flag on but no BLIK-enabled account: both cards are shown, each with the faded
                // icon and no listener.
                blikCard.setVisibility(View.VISIBLE);
                bindBlikOption(false);
                blikOtherCard.setVisibility(View.VISIBLE);
                bindBlikOtherOption(false);
            }
        }

        // The label is chosen whenever the service is available, independent of whether the card
        // was made visible above.
        if (App.component.app().findActiveItem().isBlikOtherAvailable() == true){
            if (App.component.app().findActiveItem().hasBlikServices()) {
                blikOtherText.setText(getString(R.string.us_ugi_blik));
            } else {
                blikOtherText.setText(getString(R.string.przelew_na_telefon2));
            }
        }

        // Without any "RA" account both BLIK cards are marked disabled, even one that was given a
        // listener above.
        if(accountCount <= 0) {
            App.component.clock().setEnabledWithAlpha(false, blikCard);
            App.component.clock().setEnabledWithAlpha(false, blikOtherCard);
        }

        if(App.component.app().findActiveItem().getSmartCardFlag().equalsIgnoreCase("true") || App.component.app().findActiveItem().getSmartCardFlag().equalsIgnoreCase("yes")) {
            smartCardOption.setVisibility(View.VISIBLE);
        }
        else{
            smartCardOption.setVisibility(View.GONE);
        }

        // The smart card option starts disabled and becomes enabled with a listener only when some
        // account holds a smart card.
        App.component.clock().setEnabledWithAlpha(false, smartCardOption);
        smartCardCount = 0;

        for(MedicalRecord rec: App.component.app().findActiveItem().getAccounts()){
            if (rec.getSmartCardCount() > 0){
                smartCardCount++;
            }
        }

        if(smartCardCount >= 1) {
            App.component.clock().setEnabledWithAlpha(true, smartCardOption);
            smartCardOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UstawieniaActivity.this, SmartKartaSettingsActivity.class);
                    startActivity(intent);

                }
            });
        }
        // Overrides the enabling above. Example: one "KR" account with two smart cards gives
        // smartCardCount 1 but accountCount 0, so the option ends disabled though its listener is
        // set.
        if(accountCount <= 0){
            App.component.clock().setEnabledWithAlpha(false, smartCardOption);
        }

        // Channel settings need API version 10 or higher. Below that the card is hidden.
        if (App.component.app().getApiVersion() >= 10) {

            channelsCard.setVisibility(View.VISIBLE);

            channelsCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UstawieniaActivity.this, ChannelSettingsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            channelsCard.setVisibility(View.GONE);
        }

        // Hidden in every case.
        beforeLoginCard.setVisibility(View.GONE);

        // For any user id other than "-1" the card is hidden first. It reappears only on API 14 or
        // higher with at least one main-capable account, so below API 14 it stays hidden.
        if(!((App.component.session().getCurrentOrder().getUserId().trim().equalsIgnoreCase("-1")))){
            mainAccountCard.setVisibility(View.GONE);
            if(App.component.app().getApiVersion() >= 14) {
                if (mainAccountCount > 0) {
                    mainAccountCard.setVisibility(View.VISIBLE);
                    mainAccountCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(UstawieniaActivity.this, RachunekGlownyActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    mainAccountCard.setVisibility(View.GONE);
                }
            }
        }
        else{
            if(App.component.app().getApiVersion() >= 14) {
                if (mainAccountCount > 0) {
                    mainAccountCard.setVisibility(View.VISIBLE);
                    mainAccountCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(UstawieniaActivity.this, RachunekGlownyActivity.class);
                            startActivity(intent);
                        }
                    });
                } else {
                    mainAccountCard.setVisibility(View.GONE);
                }
            }
            else{
                // Only for user id "-1" below API 14 does the plain "RA" count decide. Example:
                // API 12 with two "RA" accounts, neither able to be main, shows the card here but
                // hides it for any other user id.
                if(accountCount > 0) {
                    mainAccountCard.setVisibility(View.VISIBLE);
                    mainAccountCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(UstawieniaActivity.this, RachunekGlownyActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                else{
                    mainAccountCard.setVisibility(View.GONE);
                }
            }
        }

        // Fingerprint APIs exist from Android 6.0 (M). On older systems the card keeps its layout
        // visibility and gets no listener.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            FingerprintHelper fingerprintHelper = new FingerprintHelper();
            // Without fingerprint hardware the card is removed from the layout.
            if (fingerprintHelper.isHardwareAvailable()) {
                fingerprintCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent bioIntent = new Intent(UstawieniaActivity.this, BioActivity.class);
                        startActivity(bioIntent);
                    }
                });
            } else {
                fingerprintCard.setVisibility(View.GONE);
            }
        }

        // Channel blocking needs API version 11 or higher.
        if (App.component.app().getApiVersion() >= 11) {
            disableBeCard.setVisibility(View.VISIBLE);
            disableBeCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The HTML is rebuilt on each tap and rendered to a Spanned before it reaches
                    // the dialog.
                    String html = new StringBuilder()
                            .append("<p style=\"text-align:center\">Zablokowany zostanie dostęp do bankowości internetowej oraz aplikacji mobilnej.</p>")
                            .append("<b><p style=\"text-align:center\">Odwołanie blokady wymaga bezpośredniego kontaktu z bankiem.</p></b>")
                            .append("<p style=\"text-align:center\">Czy na pewno chcesz zablokować wszystkie kanały dostępu do bankowości elektronicznej?</p>")
                            .toString();

                    showDisableBeDialog(Html.fromHtml(html));
                }
            });
        } else {
            disableBeCard.setVisibility(View.GONE);
        }

        // Change PIN, notifications, disconnect and personalization are wired unconditionally.
        // Their visibility comes from the layout.
        changePinCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UstawieniaActivity.this, ZPActivity.class);
                startActivity(intent);
            }
        });

        notificationsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UstawieniaActivity.this, PowiadomieniaActivity.class);
                startActivity(intent);
            }
        });

        disconnectCard.setOnClickListener(this::onDeleteProfileClick);

        personalizationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(UstawieniaActivity.this, PersonalizationSettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Sends the device-deletion request. The host returns null for customer, account and
     * container, and supplies this activity as host. Local cleanup in clearUserData runs only from
     * setData, and any exception it throws is swallowed.
     */
    private void unlinkDevice() {
        App.component.repository().unlinkDevice(new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String document) {
                // The dismiss is skipped while the activity is finishing, so it does not touch a
                // window that is being torn down.
                if (loadingDialog != null && !isFinishing()) {
                    loadingDialog.dismiss();
                }

                // clearUserData runs only when the repository delivers a result through setData.
                try {
                    clearUserData();
                } catch (Exception e) {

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
                // Assumes initViews has already created loadingDialog. Otherwise this call throws.
                loadingDialog.show();
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Reports the host as active regardless of the activity's lifecycle state.
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return UstawieniaActivity.this;
            }
        });
    }

    /**
     * Removes the current user's local data. Entries whose user id matches are dropped from the
     * history stored under key "1", four per-user keys are deleted, and then the session is reset.
     */
    private void clearUserData() {
        AppUtils ap = new AppUtils();

        ArrayList<Order> orders1 = new ArrayList<>();

        String historyItems = SecurePreferences.companion.getInstance().getString("1");
        // The history is kept as a JSON string and parsed into Order objects here.
        ArrayList<Order> orders = ap.parseHistoryList(historyItems);

        // collect the entries belonging to the current user and drop them from the stored history
        for (Order order : orders) {
            if (order.getUserId().trim().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId().trim())) {
                orders1.add(order);
            }
        }

        // Removal is done after the loop, because removing from orders inside the for-each would
        // throw ConcurrentModificationException.
        orders.removeAll(orders1);
        // clearCachedDetails is applied to the remaining entries before they are serialized and
        // written back under the same key.
        String jsonHistory = ap.toJson(App.component.clock().clearCachedDetails(orders));
        SecurePreferences.companion.getInstance().putString("1",jsonHistory);

        // Each key is the user id with a suffix appended, for example user id "42" gives "4213"
        // through "4216". Unlike the comparison above, the id is not trimmed here.
        SecurePreferences.companion.getInstance().remove(App.component.session().getCurrentOrder().getUserId() + "13");
        SecurePreferences.companion.getInstance().remove(App.component.session().getCurrentOrder().getUserId() + "14");
        SecurePreferences.companion.getInstance().remove(App.component.session().getCurrentOrder().getUserId() + "15");
        SecurePreferences.companion.getInstance().remove(App.component.session().getCurrentOrder().getUserId() + "16");

        // Runs after every read of getCurrentOrder above, since those reads need the current
        // session.
        resetSession();

    }


    private void observePushes() {
        // Observing with this activity as owner delivers updates only while it is started and
        // removes the observer when it is destroyed.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long value) {
                onValueChanged(value);
            }

            // The first emission is ignored even if it is a real push, so a push that arrives
            // before the LiveData holds a value is dropped.
            public void onValueChanged(Long value) {

                // the first emission is the current value, only later ones are real pushes
                if (!firstRun) {

                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisMessage() {
                            if (pushSettings != null) {
                                pushSettings.onReload();
                            }
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // The request id is read from the service manager, the same path
                            // onText takes with a supplied id.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus returns true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void refreshProd() {
                            // Marks the active item with level 1.
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            // Supplies this activity to the dispatcher as the screen to act on.
                            return UstawieniaActivity.this;
                        }
                    });
                }

                firstRun = false;

            }
        });
    }

    /**
     * Called only from setupOptions. A Boolean parameter would throw on unboxing if given null,
     * but every caller passes a literal.
     */
    public void bindBlikOption(Boolean alpha) {
        if (alpha) {
            blikCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent blikIntent = new Intent(UstawieniaActivity.this, BlikSettingsActivity.class);
                    startActivity(blikIntent);
                }
            });
        } else {
            blikIcon.setImageResource(R.drawable.blikmaly_alpha);
        }

    }

    /**
     * Entry point from StringCallback. The text is treated as a pending request id, as in
     * pushOnBlikRequest.
     */
    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    /**
     * Hands a push message model to openBlikOperation.
     */
    @Override
    public void onModel(PushMessage model) {
        openBlikOperation(model);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before onCreate, makes every getString on this screen
        // resolve through the app's locale wrapper.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    /**
     * Same contract as bindBlikOption. true routes taps to openBlikSettingsOther, and false fades
     * the icon without a listener.
     */
    public void bindBlikOtherOption(Boolean alpha) {
        if (alpha) {
            blikOtherCard.setOnClickListener(this::openBlikSettingsOther);
        } else {
            blikOtherIcon.setImageResource(R.drawable.blikmaly_alpha);
        }
    }
}
