/*
 * Shows and changes the user's BLIK settings: the contacts, receive and request switches, the
 * receiving account and, from API version 9, a list of P2P limits. onCreate loads the stored
 * settings, finds the bank and receiving account, fills the views and only then attaches the
 * switch listeners. Turning a switch leads either to a confirmation fragment, whose token comes
 * back through onFilter, or to an agreement or unregister dialog, where accepting the agreement
 * opens an SMS code input. Both paths end in submitBlikSettings, which sends all three switch
 * states to the repository and then shows a result fragment. dialog6 holds the dialog this screen
 * opened most recently, and every dialog method reads or replaces it.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.ConfirmFragment;
import pl.alnedex.mobile2.fragment.blik2.BlikResultFragment;
import pl.alnedex.mobile2.fragment.confirm.PinConfirmFragment;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.CardLimit;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.dialog.InputDialog;
import pl.alnedex.mobile2.utils.dialog.SpannedDialogParams;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

public class BlikSettingsOtherActivity extends BaseActivity implements FormCallback, StringCallback {
    private ConstraintLayout mainLayout;
    private CardView toolbarCard;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ConstraintLayout rootLayout;
    private CardView blikCard;
    private TextView contactsSwitchText;
    private MySwitchCompat contactsSwitch;
    private TextView contactsSwitchText2;
    private TextView receiveSwitchText;
    private MySwitchCompat receiveSwitch;
    private TextView receiveSwitchText2;
    private TextView receiveNumberLabel;
    private TextView receiveNumber;
    private TextView accountLabel;
    private CardView accountChangeCard;
    private ConstraintLayout accountChangeItem;
    private TextView accountName;
    private TextView accountDecree;
    private MyAmountTextView accountBalance;
    private FrameLayout accountFrame;
    private ImageView accountImage;
    private CardView requestCard;
    private TextView requestSwitchText;
    private MySwitchCompat requestSwitch;
    private CardView numberBlockCard;
    private TextView numberBlockText;
    private ImageView numberBlockArrow;
    private TextView limitsLabel;
    private CardView limitsCard;
    private LinearLayout limitsContainer;
    private TextView limitsInfo;

    private MyNewButton saveButton;

    private String bankCode = "";
    /**
     * Fallback balance text color. bindViews replaces it with the theme's text2pom attribute, read
     * as a string, and showSettings uses it for balances that are not negative.
     */
    private String textColor = "#414141";
    int themeStyle = R.style.LightTheme;
    /**
     * One slot for the dialog this screen creates (agreement, unregister or SMS input). The
     * agreement and unregister methods build a new dialog only when the slot is empty or not
     * showing. showSmsDialog dismisses the current one and replaces it, and onDestroy dismisses
     * it.
     */
    private Dialog dialog6 = null;

    private Bank selectedBank = null;
    /**
     * Receiving account chosen by showSettings. onFilter submits only while it is non-null, and
     * the receive listener reads its name and IBAN for the agreement text.
     */
    private MedicalRecord selectedAccount2 = null;
    private String accountNumber = "";

    private ConfirmDialogParams pendingDialog = null;
    private final PinConfirmFragment confirmFragment = new PinConfirmFragment();

    /**
     * Configuration level read in onCreate from secure preferences. It stays 1 when the stored
     * value is missing or not an integer. submitBlikSettings splits a token on '#' only when the
     * level is 2 or more.
     */
    private int configLevel = 1;

    private ConfirmDialogParams alertDialog = null;

    private ConfirmDialogParams promptDialog = null;

    /**
     * Holds the last list of limits parsed by fetchLimits.
     */
    private ArrayList<CardLimit> limitList = new ArrayList<>();

    /**
     * Set by createInputDialog each time an SMS input is built.
     */
    private InputDialog inputDialog = null;

    /////////////////////////////////////////////////////////////////
    ///////////////////////// PROJECT FUNCTIONS /////////////////////
    /////////////////////////////////////////////////////////////////

    @Override
    public void onModel(PushMessage payload) {
        openBlikOperation(payload);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale wrapper has to wrap the context before it is handed to
        // super.attachBaseContext, because the activity reads its resources from that base context
        // afterwards.
        Context context = App.localeWrapper.wrap(newBase);
        super.attachBaseContext(context);
    }

    /**
     * Opens BlikSettingsBlockPhoneActivity. The clicked view is not used; the parameter lets
     * setupListeners pass this method as a View.OnClickListener method reference.
     */
    private void openBlockPhoneScreen(final View view) {
        Intent intent = new Intent(this, BlikSettingsBlockPhoneActivity.class);
        startActivity(intent);
    }

    /**
     * The new state is ignored, so any change of requestSwitch asks for confirmation through
     * showConfirmFragment.
     */
    private void onRequestSwitchChanged(CompoundButton compoundButton, boolean b) {
        showConfirmFragment();
    }

    /**
     * Shows the statement the user must accept before receiving is turned on. Accepting starts the
     * SMS step in this order: showSmsDialog replaces dialog6 with the code input, the repository
     * is asked to send a code to the stored phone number for service "BLIK", and the request
     * listener that the receive listener removed is attached again.
     */
    private void showAgreementDialog(final String title, final Spanned text) {
        final SpannedDialogParams params = new SpannedDialogParams(
                this,
                title,
                text,
                getString(R.string.akceptuje),
                getString(R.string.anuluj),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        showSmsDialog(getString(R.string.potwierdz_sms), 1);

                        sendAliasRequest(App.component.app().getSettings().getPhoneNumber(),
                                "BLIK");
                        requestSwitch.setOnCheckedChangeListener((compoundButton, b) -> onRequestSwitchChanged(compoundButton, b));
                    }

                    @Override
                    public void onNegativeClick() {
                        // Unchecking receiveSwitch fires the receive listener again. The alias is
                        // still registered with no receiving account, so the listener takes its
                        // agreement branch, which acts only on a checked state, and no new dialog
                        // opens.
                        receiveSwitch.setChecked(!receiveSwitch.isChecked());
                        // The receive listener removed requestSwitch's listener before this dialog
                        // opened, so this revert does not call showConfirmFragment. The listener is
                        // put back only after the revert.
                        requestSwitch.setChecked(!requestSwitch.isChecked());
                        requestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                showConfirmFragment();
                            }
                        });
                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

        // Dialogs are not stacked: while dialog6 is still showing, the params built above are
        // dropped.
        if (dialog6 == null || !dialog6.isShowing()) {
            dialog6 = AppUtils.createTwoButtonDialog(params);
            styleDialog(dialog6);
        }
    }

    /**
     * Asks the repository to send an SMS code for the given phone number and service name. This
     * host reports isActive as false and returns this activity as its host. setData only checks
     * that the last session response is OK and that the result is neither "error" nor "NOK".
     */
    private void sendAliasRequest(final String phone, final String serviceName) {
        App.component.repository().sendSmsCode(phone, serviceName, new ScreenHost<String>() {
            @Override
            public void refresh() {

            }

            @Override
            public void setData(String result) {
                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")
                        && !result.trim().equalsIgnoreCase("error")
                        && !result.trim().equalsIgnoreCase("NOK")) {
                    if (!result.trim().equalsIgnoreCase("")) {
                    }
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return BlikSettingsOtherActivity.this;
            }
        });
    }

    /**
     * Shows the limits section and appends one limit_view row for each entry. Each row shows the
     * description as its label, the value formatted as an amount and the PLN currency text. An
     * empty list hides the label, the card and the info text.
     */
    private void showLimits(ArrayList<CardLimit> limits) {
        if (limits.size() >= 1) {
            limitsLabel.setVisibility(View.VISIBLE);
            limitsCard.setVisibility(View.VISIBLE);
            // The info text follows the user's isLimitsInfoHidden setting.
            if (!App.component.app().getSettings().isLimitsInfoHidden()) {
                limitsInfo.setVisibility(View.VISIBLE);
            }
            else {
                limitsInfo.setVisibility(View.GONE);
            }

            // An exception while inflating or filling a row ends the loop. Rows added before it
            // stay, and the later ones are skipped.
            try {
                for (int i = 0; i < limits.size(); i++) {
                    View limitView = LayoutInflater.from(this).inflate(R.layout.limit_view, null);
                    MyNewEditText kwota = limitView.findViewById(R.id.limit_view_kwota);
                    TextView waluta = limitView.findViewById(R.id.limit_view_waluta);
                    TextView label = limitView.findViewById(R.id.limit_view_label);
                    label.setText(limits.get(i).getDescription());
                    kwota.setText(App.component.clock().formatAmount(limits.get(i).getValue()));
                    waluta.setText(getString(R.string.pln));
                    limitsContainer.addView(limitView);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            limitsLabel.setVisibility(View.GONE);
            limitsCard.setVisibility(View.GONE);
            limitsInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only the card's opacity: 1.0 when enabled and 0.5 when dimmed.
     */
    private void setAccountCardEnabled(boolean enable) {
        if (enable) {
            accountChangeCard.setAlpha(1.0f);
        }
        else {
            accountChangeCard.setAlpha(0.5f);
        }
    }

    /**
     * Puts a BlikResultFragment over mainLayout and hides the toolbar card. The status goes in
     * "wynik" and the three lines in text1 to text3. The fragment is added to the back stack as
     * "WYNIK", so Back removes it.
     */
    private void showResultFragment(boolean status, String text1, String text2, String text3) {
        // Uses the same guard as showConfirmFragment, so nothing is shown while confirmFragment.isAdded() is
        // true.
        if (confirmFragment.isAdded()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("wynik", status);
        bundle.putString("text1", text1);
        bundle.putString("text2", text2);
        bundle.putString("text3", text3);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BlikResultFragment fragment = new BlikResultFragment();
        fragment.setArguments(bundle);
        Fade fade = new Fade();
        fade.setDuration(300);
        fragment.setEnterTransition(fade);
        fragment.setExitTransition(fade);
        transaction.addToBackStack("WYNIK");
        transaction.add(mainLayout.getId(), fragment).commit();
        toolbarCard.setVisibility(View.GONE);
    }

    /**
     * Turns the confirmation token or the SMS code into the two credentials sent with the switch
     * states. With token "" and password "1234", username is "1234" and pass is "". Token "abc",
     * or any token at level 1, gives pass "abc" and username "". At level 2, "ab#cd" gives pass
     * "ab" and username "cd". "#ab" has '#' at index 0, so it stays whole as pass.
     */
    private void submitBlikSettings(boolean contactsSwitch, boolean requestSwitch, boolean receiveSwitch, String token, String password) {
        String[] array = new String[2];
        if (token.trim().equalsIgnoreCase("")) {
            array[1] = password;
            array[0] = "";
        }
        else {
            try {
                // From level 2 on, a token of the form "first#second" is split into its two parts
                if (token.indexOf("#") <= 0 || configLevel < 2) {
                    array[0] = token;
                    array[1] = "";
                }
                else {
                    // A token such as "ab#" splits to just ["ab"], because split drops trailing
                    // empty parts. copyOf then pads it to two elements with null, and the checks
                    // below turn that null into "". If the token holds more than one '#', only the
                    // first two parts are kept.
                    array = Arrays.copyOf(token.split("#"), 2);
                    try {
                        if (array[0] == null) {
                            array[0] = "";
                        }
                        if (array[1] == null) {
                            array[1] = "";
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                array[0] = "";
                array[1] = "";
            }
        }

        final String username = array[1];
        final String pass = array[0];

        // This host reports isActive as true, and its refresh shows the loading dialog while the
        // call runs.
        App.component.repository().updateBlikSettings(contactsSwitch, requestSwitch, receiveSwitch, username, pass, new ScreenHost<String>() {
            @Override
            public void refresh() {
                loadingView.show();
            }

            @Override
            public void setData(String response) {
                // Skips the dismiss once the activity is finishing.
                if (loadingView != null && !isFinishing()) {
                    loadingView.dismiss();
                }
                // An empty or "error" response shows the failure screen. Its first line is the
                // server's last message, or "" when that message is only whitespace, followed by
                // the two generic retry texts.
                if (response.equalsIgnoreCase("error") || response.equalsIgnoreCase("")) {
                    showResultFragment(false, App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("") ?
                            "" :
                            App.component.session().getSession().getLastResponse().getMessage(),
                            getString(R.string.operacja_nie_moze_byc_zrealizowana),
                            getString(R.string.sprobuj_ponownie_pozniej));
                }
                else {
                    // Success needs both a usable response and an OK result on the last session
                    // response. Any other result shows the same failure screen as above.
                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        showResultFragment(true, getString(R.string.confirm_blik), "", "");
                    }
                    else {
                        showResultFragment(false, App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("") ?
                                "" :
                                App.component.session().getSession().getLastResponse().getMessage(),
                                getString(R.string.operacja_nie_moze_byc_zrealizowana),
                                getString(R.string.sprobuj_ponownie_pozniej));
                    }
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return BlikSettingsOtherActivity.this;
            }
        });
    }

    /**
     * Groups the digits for display. "+48123456789" (12 characters without spaces) becomes "+48
     * 123 456 789", and "123456789" (9 characters) becomes "123 456 789". A number of any other
     * length is returned unchanged.
     */
    private String formatPhoneNumber(String number) {
        String returnVal = number;
        String n_txt = "";
        if (number.startsWith("+48") && number.replaceAll(" ", "").length() == 12) {
            n_txt = number.substring(0, 3) + " " + number.substring(3, 6) + " " + number.substring(6, 9) + " " + number.substring(9, 12);
            returnVal = n_txt;
        }
        else {
            if (number.replaceAll(" ", "").length() == 9) {
                n_txt = number.substring(0, 3) + " " + number.substring(3, 6) + " " + number.substring(6, 9);
                returnVal = n_txt;
            }
        }
        return returnVal;
    }

    /**
     * Asks whether to unregister the alias. Accepting dims or restores the account card to match
     * receiveSwitch, attaches the request listener again and opens the confirmation fragment,
     * whose token reaches submitBlikSettings through onFilter. Cancelling turns receiveSwitch back
     * on, which the receive listener ignores in its unregister branch. The request revert runs
     * while requestSwitch has no listener.
     */
    private void showUnregisterDialog(final String title, final Spanned text) {
        final SpannedDialogParams params = new SpannedDialogParams(
                this,
                title,
                text,
                getString(R.string.wyrejestruj),
                getString(R.string.anuluj),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        setAccountCardEnabled(receiveSwitch.isChecked());
                        requestSwitch.setOnCheckedChangeListener((compoundButton, b) -> onRequestSwitchChanged(compoundButton, b));
                        showConfirmFragment();
                    }

                    @Override
                    public void onNegativeClick() {
                        receiveSwitch.setChecked(!receiveSwitch.isChecked());
                        requestSwitch.setChecked(!requestSwitch.isChecked());
                        requestSwitch.setOnCheckedChangeListener((compoundButton, b) -> onRequestSwitchChanged(compoundButton, b));
                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

        if (dialog6 == null || !dialog6.isShowing()) {
            dialog6 = AppUtils.createTwoButtonDialog(params);
            styleDialog(dialog6);
        }
    }

    /**
     * Builds the SMS code input and stores it in inputDialog. OK reads the typed code from
     * R.id.input in dialog6, which by then holds the dialog built by showSmsDialog, and submits it
     * as the password with an empty token. Cancel turns receiveSwitch off again.
     */
    private InputDialog createInputDialog(final String text) {

        return inputDialog = new InputDialog(
                this,
                "",
                text,
                getString(R.string.ok),
                getString(R.string.anuluj),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        // Hiding the keyboard throws when the dialog window has no focused view.
                        // The exception is caught here so the code is still submitted.
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    dialog6.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        EditText editText = dialog6.findViewById(R.id.input);

                        submitBlikSettings(contactsSwitch.isChecked(), requestSwitch.isChecked(), receiveSwitch.isChecked(), "", editText.getText().toString());
                    }

                    @Override
                    public void onNegativeClick() {
                        // Unchecking here goes through the receive listener's agreement branch,
                        // which opens nothing for an unchecked state.
                        receiveSwitch.setChecked(!receiveSwitch.isChecked());
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    dialog6.getWindow().getCurrentFocus().getWindowToken(), 0);
                        }
                        catch (Exception e) {

                        }
                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });
    }

    /**
     * Handles the token returned by the confirmation step. A non-blank token other than "delete"
     * or "error" (in any case) is submitted, but only after a receiving account was found.
     * "delete" resets the session. A blank token or "error" is ignored.
     */
    @Override
    public void onFilter(String token) {
        if (!token.trim().equalsIgnoreCase("") && !token.equalsIgnoreCase("delete") && !token.equalsIgnoreCase("error") && selectedAccount2 != null) {
            submitBlikSettings(contactsSwitch.isChecked(), requestSwitch.isChecked(), receiveSwitch.isChecked(), token, "");
        }
        else {
            if (token.equalsIgnoreCase("delete")) {
                resetSession();
            }
        }
    }

    /////////////////////////////////////////////////////////////////
    ///////////////////////// ACTIVITY FUNCTIONS ////////////////////
    /////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and screen recordings when the app
        // setting asks for it.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_blik_settings_other);

        try {
            // The level is stored under the user id followed by "15". A missing or non-numeric
            // value throws here, and the level stays 1.
            configLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        }
        catch (Exception e) {
            configLevel = 1;
        }

        // Settings must be loaded for this user before the bank lookup and showSettings read them.
        App.component.app().loadSettings(App.component.session().getSession().getUserId());

        // Takes the first bank whose code matches the profile's bank code, ignoring case. showSettings
        // uses selectedBank when the receiving account is "0", so this lookup has to run before
        // it.
        try {
            if (App.component.app().getSettings() != null) {
                for (Bank bank : App.component.app().getSettings().getBanks()) {
                    if (bank.getId().equalsIgnoreCase(App.component.app().getSettings().getBankCode())) {
                        selectedBank = bank;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Views are bound first, then showSettings sets the initial switch states, and setupListeners
        // attaches the listeners last. In this order, the programmatic setChecked calls in
        // showSettings do not trigger dialogs or confirmations.
        bindViews();

        showSettings();

        // Limits are fetched only from API version 9 on. Older versions hide the limits label and
        // card.
        if (App.component.app().getApiVersion() >= 9) {
            fetchLimits();
        }
        else {
            limitsLabel.setVisibility(View.GONE);
            limitsCard.setVisibility(View.GONE);
        }


        setupListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // dialog6 is dismissed before the activity is destroyed, so its window does not stay
        // attached to a finished activity.
        if (dialog6 != null) {
            dialog6.dismiss();
        }

        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////
    /////////////////////// SETUP SCREEN FUNCTIONS //////////////////
    /////////////////////////////////////////////////////////////////

    private void bindViews() {
        // The wait dialog that the repository callbacks show and dismiss is created here, before
        // any request starts.
        loadingView = new WaitDialog(this, App.component.clock().resolveThemeResId(this));
        themeStyle = R.style.LightTheme;
        themeStyle = App.component.clock().resolveThemeResId(this);

        // text2pom is read as a string color, and the TypedArray has to be recycled after this
        // single read.
        TypedArray typedArray = getTheme().obtainStyledAttributes(themeStyle, new int[]{R.attr.text2pom});
        textColor = typedArray.getString(0);
        typedArray.recycle();

        mainLayout = findViewById(R.id.blik_other_ustawienia_main);
        toolbarCard = findViewById(R.id.activity_blik_settings_other_toolbar);
        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        rootLayout = findViewById(R.id.blik_settings_other_activity_root);
        blikCard = findViewById(R.id.blik_other_card);
        contactsSwitchText= findViewById(R.id.blik_kontakty_switch_text);
        contactsSwitch = findViewById(R.id.blik_kontakty_switch);
        contactsSwitch.setChecked(false);
        contactsSwitchText2= findViewById(R.id.blik_kontakty_switch_text2);
        receiveSwitchText= findViewById(R.id.blik_odbieranie_switch_text);
        receiveSwitch = findViewById(R.id.blik_odbieranie_switch);
        receiveSwitch.setChecked(false);
        receiveSwitchText2 = findViewById(R.id.blik_odbieranie_switch_text2);
        receiveNumberLabel = findViewById(R.id.blik_odbieranie_switch_numer_label);
        receiveNumber = findViewById(R.id.blik_odbieranie_switch_numer);
        accountLabel = findViewById(R.id.blik_other_rachunek_label);
        accountChangeCard = findViewById(R.id.blik_other_rachunek_change);
        accountChangeItem = findViewById(R.id.blik_other_rachunek_change_item);
        // The cast expects the layout to give accountChangeItem a GradientDrawable background. Its
        // stroke becomes 3 px in the accent color.
        GradientDrawable certificateImageShapeGradientDrawable = (GradientDrawable) accountChangeItem.getBackground();
        certificateImageShapeGradientDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
        accountName = findViewById(R.id.blik_other_rachunek_change_nazwa);
        accountDecree = findViewById(R.id.blik_other_rachunek_change_dekret);
        accountBalance = findViewById(R.id.blik_other_rachunek_change_saldo);
        accountFrame = findViewById(R.id.blik_other_rachunek_change_frame);
        accountImage = findViewById(R.id.blik_other_rachunek_change_image);
        requestCard = findViewById(R.id.blik_prosba_card);
        requestSwitchText = findViewById(R.id.blik_prosba_switch_text);
        requestSwitch = findViewById(R.id.blik_prosba_switch);
        requestSwitch.setChecked(false);
        numberBlockCard = findViewById(R.id.blik_blokada_numeru_card);
        numberBlockText = findViewById(R.id.blokada_numeru_text);
        numberBlockArrow = findViewById(R.id.blokada_numeru_arrow);
        limitsLabel = findViewById(R.id.blik_other_limity_label);
        limitsCard = findViewById(R.id.blik_other_limity);
        limitsContainer = findViewById(R.id.blik_other_limits_item);
        limitsInfo = findViewById(R.id.blik_other_limits_info);

        numberBlockCard = findViewById(R.id.blik_blokada_numeru_card);

        saveButton = findViewById(R.id.saveBlikSettingsOtherButton);
        // The save button stays hidden, because changes are submitted through the confirmation and
        // SMS flows.
        saveButton.setVisibility(View.GONE);
    }

    /**
     * Sets the title, hides the menu, tints the back image with the accent color and makes tapping
     * it close the screen.
     */
    private void setupToolbar() {
        toolbarText.setText(R.string.przelew_na_telefon);
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void showSettings() {
        if (App.component.app().getSettings().isContactsEnabled()) {
            contactsSwitch.setChecked(true);
        }
        else {
            contactsSwitch.setChecked(false);
        }

        // Receiving counts as on only when the alias is registered, a receiving account other than
        // "0" is set and a phone number is stored. Otherwise the account card is also dimmed.
        if (App.component.app().getSettings().isAliasRegistered() && !App.component.app().getSettings().getReceivingAccount().equalsIgnoreCase("0") && !App.component.app().getSettings().getPhoneNumber().trim().equalsIgnoreCase("")) {
            receiveSwitch.setChecked(true);
        }
        else {
            receiveSwitch.setChecked(false);
            setAccountCardEnabled(false);
        }

        // A receiving account of "0" is treated as unset. In that case the first account is used
        // that matches the selected bank's account number, has type "RA", is not blocked and is in
        // PLN. Otherwise the first account whose trimmed number equals the stored one, ignoring
        // case, is used.
        if (App.component.app().getSettings().getReceivingAccount().equalsIgnoreCase("0")) {
            for (MedicalRecord acc : App.component.app().getSettings().getAccounts()) {
                if (selectedBank != null && acc.getNumber().trim().equalsIgnoreCase(selectedBank.getAccount())
                        && acc.getType().equalsIgnoreCase("RA")
                        && !acc.isBlocked()
                        && acc.getCurrency().equalsIgnoreCase("PLN")) {

                    selectedAccount2 =  acc;
                    accountNumber = acc.getNumber();
                    break;
                }
            }
        }
        else {
            for (MedicalRecord acc : App.component.app().getSettings().getAccounts()) {
                if (acc.getNumber().trim().equalsIgnoreCase(App.component.app().getSettings().getReceivingAccount())) {
                    selectedAccount2 =  acc;
                    accountNumber = acc.getNumber();
                    break;
                }
            }
        }

        // finish() does not end this method, so the phone number and the card visibility below are
        // still set when no account was found.
        if (selectedAccount2 == null || accountNumber.trim().equalsIgnoreCase("")) {
            finish();
        }
        else {
            try {
                accountName.setText(selectedAccount2.getName());
                accountDecree.setText(App.component.clock().formatAccountNumber(selectedAccount2.getIban()));
                if (selectedAccount2.getBalance().startsWith("-")) {
                    // For a negative balance the color comes from Color.RED: 0xFFFF0000 masked to
                    // 0xFF0000 formats as "#FF0000".
                    App.component.clock().setAmountText(selectedAccount2.getBalance(), selectedAccount2.getCurrency(), String.format("#%06X", (0xFFFFFF & Color.RED)), false, getWindow().getDecorView(), R.id.blik_other_rachunek_change_saldo);
                    // This bank code shows negative balances in the accent color instead of red
                    if (bankCode.equalsIgnoreCase("9511")) {
                        App.component.clock().setAmountText(selectedAccount2.getBalance(), selectedAccount2.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, getWindow().getDecorView(), R.id.blik_other_rachunek_change_saldo);
                    }
                }
                else {
                    App.component.clock().setAmountText(selectedAccount2.getBalance(), selectedAccount2.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.blik_other_rachunek_change_saldo);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        receiveNumber.setText(formatPhoneNumber(App.component.app().getSettings().getPhoneNumber()));
        // The request card and the number-block card are shown only when the session has the
        // request service enabled.
        if (!App.component.session().getSession().isRequestServiceEnabled()) {
            requestCard.setVisibility(View.GONE);
            numberBlockCard.setVisibility(View.GONE);
        }
        else {
            requestCard.setVisibility(View.VISIBLE);
            numberBlockCard.setVisibility(View.VISIBLE);
        }
    }

    private void setupListeners() {
        // These listeners are attached after showSettings. The contacts and request switches go
        // straight to the confirmation fragment, while receiveSwitch opens a dialog first.
        contactsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showConfirmFragment();
            }
        });

        receiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The agreement path applies when the alias is registered but no receiving account
                // is set ("0" or blank); turning the switch off in that state does nothing. In any
                // other state only turning it off acts, by opening the unregister dialog.
                if (App.component.app().getSettings().isAliasRegistered() &&
                        (App.component.app().getSettings().getReceivingAccount().equalsIgnoreCase("0") || App.component.app().getSettings().getReceivingAccount().trim().equalsIgnoreCase(""))) {
                    if (isChecked) {
                        // The request listener is removed before requestSwitch is checked, so this
                        // change does not open the confirmation fragment. The dialog callbacks
                        // attach the listener again.
                        requestSwitch.setOnCheckedChangeListener(null);
                        requestSwitch.setChecked(true);
                        String text = getString(R.string.dyspozycja_ksiegowania_na_rachunku)
                                + "<b>" + selectedAccount2.getName() + "</b>" + "<br>";
                        text += "<b>" + selectedAccount2.getIban() + "</b>" + "<br><br>";
                        text += getString(R.string.przelewow_na_telefon_blik);
                        text += "<b>" + App.component.app().getSettings().getPhoneNumber() + "</i></b><br><br>";
                        text += getString(R.string.dyspozycja_uchyla_wczesniej_zlozone);
                        if (App.component.session().getSession().isRequestServiceEnabled()) {
                            text += getString(R.string.aktywowana_usluga_odbierania_blik);
                        }

                        // Html.fromHtml renders the <b> and <br> tags in the assembled statement.
                        showAgreementDialog(getString(R.string.oswiadczenie), Html.fromHtml(text));
                    }
                }
                else {
                    if (!isChecked) {
                        requestSwitch.setOnCheckedChangeListener(null);
                        requestSwitch.setChecked(false);
                        // Both title branches use the same string; only the body text depends on
                        // the request service.
                        showUnregisterDialog(App.component.session().getSession().isRequestServiceEnabled() ?
                                getString(R.string.wyrejestrowanie_aliasu) :
                                getString(R.string.wyrejestrowanie_aliasu), App.component.session().getSession().isRequestServiceEnabled() ?
                                Html.fromHtml(getString(R.string.czy_wylaczyc_usluge_konsekwencja)) :
                                Html.fromHtml(getString(R.string.czy_wylaczyc_przelewy_blik)));
                    }
                }
            }
        });

        requestSwitch.setOnCheckedChangeListener((compoundButton, b) -> onRequestSwitchChanged(compoundButton, b));

        numberBlockCard.setOnClickListener(this::openBlockPhoneScreen);
    }

    private void fetchLimits() {
        // Fetches the "P2P" limits. refresh shows the loading dialog, and setData dismisses it
        // before it reads the response.
        App.component.repository().fetchLimits("P2P", new ScreenHost<String>() {
            @Override
            public void refresh() {
                if (loadingView != null) {
                    loadingView.show();
                }
            }

            @Override
            public void setData(String response) {
                if (loadingView != null) {
                    loadingView.dismiss();
                }

                // A null response leaves the limits section as it was.
                if (response != null) {
                    if (!response.trim().equalsIgnoreCase("")
                            && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        try {
                            // Lenient Gson parses the response as a JSON array of CardLimit. A
                            // parse failure hides the limits label and card.
                            com.google.gson.GsonBuilder gson = new com.google.gson.GsonBuilder();
                            CardLimit[] array = gson.setLenient().create()
                                    .fromJson(response, CardLimit[].class);
                            List<CardLimit> list = Arrays.asList(array);

                            limitList = new ArrayList<>(list);
                            showLimits(limitList);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            limitsLabel.setVisibility(View.GONE);
                            limitsCard.setVisibility(View.GONE);
                        }
                    }
                    else {
                        limitsLabel.setVisibility(View.GONE);
                        limitsCard.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return BlikSettingsOtherActivity.this;
            }
        });
    }

    //////////////////////////////////////////////////////////////
    ///////////////////// CONFIRM FUNCTIONS //////////////////////
    //////////////////////////////////////////////////////////////

    private void showConfirmFragment() {
        // Does nothing while confirmFragment.isAdded() is true. Otherwise it adds ConfirmFragment over
        // rootLayout on the "CONFIRM" back stack entry, with its button turned off.
        if (confirmFragment.isAdded()) return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("button", false);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ConfirmFragment fragment = new ConfirmFragment();
        fragment.setArguments(bundle);
        Fade fade = new Fade();
        fade.setDuration(300);
        fragment.setEnterTransition(fade);
        fragment.setExitTransition(fade);
        transaction.addToBackStack("CONFIRM");
        transaction.add(rootLayout.getId(), fragment).commit();
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    /**
     * Dismisses any dialog still showing in dialog6, then shows a new SMS input built by
     * createInputDialog inside rootLayout. It uses the R.string.wprowadz_sms text and the given
     * type; showAgreementDialog passes type 1.
     */
    public void showSmsDialog(final String text, final int type) {
        if (dialog6 != null && dialog6.isShowing()) {
            dialog6.dismiss();
        }
        dialog6 = AppUtils.createInputDialog(createInputDialog(text), rootLayout, getString(R.string.wprowadz_sms),
                type
        );
        styleDialog(dialog6);
    }

    @Override
    public void onRefresh2() {

    }

}
