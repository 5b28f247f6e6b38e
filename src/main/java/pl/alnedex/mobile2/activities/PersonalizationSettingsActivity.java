/*
 * Lets the user choose a light or dark theme and a Polish, English or Ukrainian language. onCreate
 * reads a text colour from the theme, then runs initViews, showSavedSettings and
 * attachThemeListeners in that order, so the radios show the stored settings before any theme
 * listener exists. Checking a theme radio or clicking a language radio opens a yes/no dialog. Yes
 * applies the change and restarts the app process; no puts the radios back. currentDialog is
 * shared by confirm and error dialogs, so a new dialog opens only when none is showing.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.Setting;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.LocaleHelper;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;

public class PersonalizationSettingsActivity extends BaseActivity implements StringCallback {
    RadioGroup languageGroup;
    RadioButton lightThemeRadio;
    RadioButton darkThemeRadio;
    RadioButton polishRadio;
    RadioButton englishRadio;
    RadioButton ukrainianRadio;
    /**
     * Supplies the saved language code, which is compared against "en", "pl" and "uk".
     */
    LocaleHelper languageHelper;

    /**
     * Parsed with Color.parseColor in initViews, so it must hold a colour string by then.
     * onCreate fills it from the theme or falls back to "#000000".
     */
    String textColor="";
    private ConfirmDialogParams alertDialog = null;
    /**
     * Shared by showConfirmDialog and showErrorDialog. Each opens a new dialog only when this is
     * null or no longer showing, so a request made while a dialog is up is dropped.
     */
    public Dialog currentDialog = null;

    /**
     * Stays "pl" until showSavedSettings reads the saved language.
     */
    String currentLanguage = "pl";
    private ConfirmDialogParams infoDialog = null;

    /**
     * Holds LightTheme until onCreate resolves it, and is used only to read the text2pom
     * attribute.
     */
    int themeStyle = R.style.LightTheme;

    /**
     * Builds a yes/no dialog whose buttons act on the action key. Yes applies the matching change
     * and then always calls restartApp, even for an unlisted key. No undoes the radio change:
     * language keys re-read the saved language and re-check its radio, and theme keys restore the
     * opposite radio. The title is upper-cased with the Polish locale.
     */
    private ConfirmDialogParams createConfirmDialog(String message, String action) {
        alertDialog = new ConfirmDialogParams(
                this,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                message,
                getString(R.string.tak),
                getString(R.string.nie),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        switch (action) {
                            case "ustawAngielski":
                                setEnglishLanguage();
                                break;
                            case "ustawPolski":
                                setPolishLanguage();
                                break;
                            case "ustawUkrainski":
                                setUkrainianLanguage();
                                break;
                            case "ustawJasny":
                                setLightMode();
                                break;
                            case "ustawCiemny":
                                setDarkMode();
                                break;
                        }
                        restartApp(PersonalizationSettingsActivity.this);
                    }

                    @Override
                    public void onNegativeClick() {
                        switch (action) {
                            case "ustawAngielski":
                            case "ustawPolski":
                            case "ustawUkrainski":
                                // setChecked fires no click, so languageChangeClicked is not
                                // called again from here.
                                currentLanguage = languageHelper.getSavedLanguage();
                                if (currentLanguage.equalsIgnoreCase("en")) {
                                    englishRadio.setChecked(true);
                                }
                                else if (currentLanguage.equalsIgnoreCase("pl")) {
                                    polishRadio.setChecked(true);
                                }
                                else if (currentLanguage.equalsIgnoreCase("uk")) {
                                    ukrainianRadio.setChecked(true);
                                }
                                break;
                            case "ustawJasny":
                                lightThemeRadio.setChecked(false);
                                darkThemeRadio.setChecked(true);
                                break;
                            case "ustawCiemny":
                                lightThemeRadio.setChecked(true);
                                darkThemeRadio.setChecked(false);
                                break;
                        }
                    }

                    @Override
                    public void onNeutralClick() {}

                    @Override
                    public void onDismiss() {}
                });
        return alertDialog;
    }

    /**
     * Only the newly checked radio opens a dialog; unchecking is ignored.
     */
    private void onDarkModeChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) showConfirmDialog("ustawCiemny");
    }

    private void onLightModeChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) showConfirmDialog("ustawJasny");
    }

    private void showConfirmDialog(String action){
        if(currentDialog == null || !currentDialog.isShowing()) {
            currentDialog = AppUtils.createAlertDialog(createConfirmDialog(
                    this.getString(R.string.aby_zapisac_wyloguj),
                    action));
            styleDialog(currentDialog);
        }
    }

    /**
     * Has a single OK button and an empty second label. Both callbacks do nothing, so the dialog
     * only informs.
     */
    private ConfirmDialogParams createInfoDialog(String message){
        infoDialog = new ConfirmDialogParams(
                this,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                message,
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {

                    }

                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onNeutralClick() {}

                    @Override
                    public void onDismiss() {}
                });
        return infoDialog;
    }

    /**
     * Builds a task-clearing intent for the package's launch activity, starts it, then exits the
     * process with status 0, so the app comes back in a fresh process.
     */
    public static void restartApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Both branches build the same dialog. When a dialog is already showing the message is
     * dropped, and any exception while building it is swallowed.
     */
    private void showErrorDialog(String message) {
        try {
            if (currentDialog == null) {
                currentDialog = AppUtils.createAlertDialog(createInfoDialog(message));
                styleDialog(currentDialog);
            } else if (!currentDialog.isShowing()) {
                currentDialog = AppUtils.createAlertDialog(createInfoDialog(message));
                styleDialog(currentDialog);
            }
        } catch(Exception e){}
    }

    /**
     * Must run before showSavedSettings and attachThemeListeners, which use the radios looked up
     * here. Every radio takes its colour from textColor.
     */
    private void initViews() {
        lightThemeRadio = findViewById(R.id.motyw_jasny_radio);
        lightThemeRadio.setTextColor(Color.parseColor(textColor));
        darkThemeRadio = findViewById(R.id.motyw_ciemny_radio);
        darkThemeRadio.setTextColor(Color.parseColor(textColor));
        polishRadio = findViewById(R.id.jezyk_polski_radio);
        polishRadio.setTextColor(Color.parseColor(textColor));
        englishRadio = findViewById(R.id.jezyk_angielski_radio);
        englishRadio.setTextColor(Color.parseColor(textColor));
        ukrainianRadio = findViewById(R.id.jezyk_ukrainski_radio);
        ukrainianRadio.setTextColor(Color.parseColor(textColor));
        languageGroup = findViewById(R.id.jezyk_radio_group);
    }

    /**
     * A missing, empty or unrecognised "darkmode" setting checks the light radio and also stores
     * "false" through setLightMode. Only "true" checks the dark radio. The theme listeners are
     * attached afterwards in attachThemeListeners, so none of these setChecked calls opens a
     * dialog.
     */
    private void showSavedSettings() {
        try {
            if (!App.component.app().hasSetting("darkmode")) {
                lightThemeRadio.setChecked(true);
                setLightMode();
            }
            else if (App.component.app().hasSetting("darkmode") && App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("")) {
                lightThemeRadio.setChecked(true);
                setLightMode();
            }
            else if (App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("true")) {
                darkThemeRadio.setChecked(true);
            }
            else if (App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("false")) {
                lightThemeRadio.setChecked(true);
            }
            else {
                lightThemeRadio.setChecked(true);
                setLightMode();
            }

            // Codes other than "en", "pl" or "uk" leave every language radio unchecked, while
            // currentLanguage keeps the code.
            currentLanguage = languageHelper.getSavedLanguage();
            if (currentLanguage.equalsIgnoreCase("en")) {
                englishRadio.setChecked(true);
            }
            else if (currentLanguage.equalsIgnoreCase("pl")) {
                polishRadio.setChecked(true);
            }
            else if (currentLanguage.equalsIgnoreCase("uk")) {
                ukrainianRadio.setChecked(true);
            }
        }
        catch (Exception e){
            showErrorDialog(e.getMessage());
        }
    }

    /**
     * Attached last, after showSavedSettings has set the initial state, so only later changes
     * ask for confirmation.
     */
    private void attachThemeListeners() {
        lightThemeRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onLightModeChanged(buttonView, isChecked));
        darkThemeRadio.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkModeChanged(buttonView, isChecked));
    }

    /**
     * Applies theme 0 through ThemeManager, then sets the "darkmode" setting to "false", appending
     * it when absent, and saves in both cases. Exceptions propagate, unlike in setDarkMode.
     */
    private void setLightMode() {
        ThemeManager.setThemeAndRestart(this, 0);
        if (App.component.app().hasSetting("darkmode")) {
            App.component.app().updateSettingItem("darkmode", "false");
        }
        else {
            App.component.app().getSettingItems().add(new Setting("darkmode", "false"));
        }
        App.component.app().saveSettings();
    }

    /**
     * Follows the same steps with theme 1 and "true"; any failure is printed and ignored.
     */
    private void setDarkMode() {
        try {
            ThemeManager.setThemeAndRestart(this, 1);
            if (App.component.app().hasSetting("darkmode")) {
                App.component.app().updateSettingItem("darkmode", "true");
            }
            else {
                App.component.app().getSettingItems().add(new Setting("darkmode", "true"));
            }
            App.component.app().saveSettings();
        } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * The three language setters differ only in the code passed to App.localeWrapper, and each
     * shows a failure in the info dialog.
     */
    private void setPolishLanguage() {
        try {
            App.localeWrapper.wrapWithLanguage(this,"pl");
        }
        catch (Exception e) {
            showErrorDialog(e.getMessage());
        }
    }

    private void setEnglishLanguage() {
        try {
            App.localeWrapper.wrapWithLanguage(this,"en");
        }
        catch (Exception e) {
            showErrorDialog(e.getMessage());
        }
    }

    private void setUkrainianLanguage() {
        try {
            App.localeWrapper.wrapWithLanguage(this,"uk");
        }
        catch (Exception e) {
            showErrorDialog(e.getMessage());
        }
    }

    @Override
    public void onModel(PushMessage message) {

    }

    @Override
    public void onText(String stringValue) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    /**
     * Opens the confirmation only for a checked radio whose code differs from currentLanguage,
     * compared trimmed and case-sensitive. Example: with currentLanguage "pl", tapping English
     * opens "ustawAngielski", while tapping Polish again does nothing.
     */
    public void languageChangeClicked(View v) {
        boolean checked = ((RadioButton) v).isChecked();
        switch (v.getId()) {
            case R.id.jezyk_polski_radio:
                if (checked && !currentLanguage.trim().equals("pl")) {
                    showConfirmDialog("ustawPolski");
                }
                break;
            case R.id.jezyk_angielski_radio:
                if (checked && !currentLanguage.trim().equals("en")) {
                    showConfirmDialog("ustawAngielski");
                }
                break;
            case R.id.jezyk_ukrainski_radio:
                if (checked && !currentLanguage.trim().equals("uk")) {
                    showConfirmDialog("ustawUkrainski");
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());

        // Applies the theme before setContentView inflates the layout.
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_personalization);
        UiHelpers.COMPANION.setupToolbar(this, R.id.activity_personalizacja_settings_toolbar,"Personalizacja", true);

        try {
            languageHelper = new LocaleHelper(this);
            themeStyle = R.style.LightTheme;
            try {
                // Falls back silently to LightTheme when resolving the style fails.
                themeStyle = App.component.clock().resolveThemeResId(this);
            } catch(Exception e){}
            // Reads text2pom from the resolved style as a string; the TypedArray is recycled after
            // use, as the API requires.
            TypedArray a=getTheme().obtainStyledAttributes(themeStyle, new int[] { R.attr.text2pom });
            this.textColor=a.getString(0);
            a.recycle();
        }
        catch (Exception e) {
            // Black keeps initViews able to parse a colour, and the error is shown to the
            // user.
            textColor="#000000";
            showErrorDialog(e.getMessage());
        }
        initViews();
        showSavedSettings();
        attachThemeListeners();
    }
}
