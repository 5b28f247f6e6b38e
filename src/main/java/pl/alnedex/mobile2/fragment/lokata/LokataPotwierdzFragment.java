/*
 * Confirms a pending "zamknij" or "otworz" action with a PIN, then passes it to the repository's
 * closeDeposit or openDeposit call and routes to a result screen. onViewCreated first reads a
 * security level from SecurePreferences. It then binds and themes the views, reads the navigation
 * arguments, and builds one authenticator: FingerprintAuthenticator at level 3 and above,
 * PinAttemptController below. The dialer PIN reaches that authenticator through the confirm
 * button, or automatically at six characters when bank_knr is "9511" and a non-empty "pin" setting
 * exists. The authenticator's onKeyDecrypted callback hands the decrypted data to submitClose or
 * submitOpen, whose ScreenHost.setData builds a result Bundle and navigates. The one shared
 * loadingDialog is shown at submission and dismissed by callbacks, by caught errors and in onStop.
 */
package pl.alnedex.mobile2.fragment.lokata;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Branch;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Implementing SimpleCallback lets the host trigger onAction, which routes exactly as a click on
 * the toolbar image does.
 */
public class LokataPotwierdzFragment extends Fragment implements SimpleCallback {

    /**
     * Assigned by casting getActivity() in onViewCreated. It is the root for every NavController
     * lookup, the context of the WaitDialog, and the activity returned to both the LoginProcedure
     * and the ScreenHost callbacks.
     */
    LokataActivity activity;
    /**
     * Stays "0000" unless arguments are present, in which case R.string.bank_knr replaces it; only
     * the "9511" comparison reads it.
     */
    private String bankKnr = "0000";
    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private CardView statusBar;
    private RelativeLayout krok4Layout;
    private TextView krok4LayoutText;
    private TextView krok4Text;
    private MyNewButton confirmButton;
    private MyNewDialer pinDialer;

    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Filled from the "akcja" argument and trimmed before every comparison. Only "zamknij" and
     * "otworz" have effects; any other value leaves the toolbar text unset and makes navigation
     * and onKeyDecrypted do nothing.
     */
    private String action = "";
    /**
     * Forwarded under "lokata" on the zamknij route; depositType and account go forward under
     * "typ_lokaty" and "rachunek" on the otworz route.
     */
    private MedicalRecord lokata;
    private MedicalRecord account;
    private ProductDetails depositType;
    /**
     * Read from the "deposit" argument and passed unchanged to openDeposit through submitOpen.
     */
    private Branch deposit;
    /**
     * This and fundsAccount come from "rachLokaty" and "rachSrodki" and are passed to closeDeposit
     * as its second and third arguments.
     */
    private String lokataAccount = "";
    private String fundsAccount = "";
    /**
     * Built in initViews, so it stays null when the arguments were missing. Most callers
     * null-check it before show or dismiss.
     */
    WaitDialog loadingDialog;

    private String colorHex = "#414141";
    int theme = R.style.LightTheme;

    private PinAttemptController pinAuthenticator;
    private FingerprintAuthenticator fingerprintAuthenticator;
    /**
     * Decides which authenticator exists: from 3 upward only fingerprintAuthenticator is built,
     * below 3 only pinAuthenticator. The confirm button and the auto-submit watcher branch on the
     * same threshold, so they always reach the one that was built.
     */
    private int securityLevel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_lokata_potwierdz, container, false);
    }

    /**
     * zamknij sends lokata to the zamknij screen; otworz sends typ_lokaty and rachunek to the
     * summary screen. This is the same routing as openNextScreen.
     */
    @Override
    public void onAction() {

        Bundle bundle;
        NavController controller;
        int actionId;

        if(action.trim().equals("zamknij")) {
            bundle = new Bundle();
            bundle.putParcelable("lokata", lokata);

            controller = Navigation.findNavController(activity, R.id.lokata_nav_host_fragment);
            actionId = R.id.action_lokataPotwierdzFragment_to_zamknijLokateFragment;

            controller.navigate(actionId, bundle);
        }
        else if(action.trim().equals("otworz")) {
            bundle = new Bundle();
            bundle.putParcelable("typ_lokaty", depositType);
            bundle.putParcelable("rachunek", account);

            controller = Navigation.findNavController(activity, R.id.lokata_nav_host_fragment);
            actionId = R.id.action_lokataPotwierdzFragment_to_otworzLokatePodsumowanieFragment;

            controller.navigate(actionId, bundle);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // A missing preference, a failing session lookup or non-numeric text all land in the
        // catch. For example, a stored "3" gives 3, while "abc" falls back to level 1 and the PIN
        // path.
        try {
            securityLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getLogin() + "15"));
        }
        catch(Exception ex) {
            securityLevel = 1;
        }

        try {
            // Everything below needs arguments. Without them, or when any step throws, the screen
            // calls navigateBack instead of staying half-initialised.
            activity = (LokataActivity) getActivity();

            if(getArguments() != null) {
                // Read before initViews so that setupPinAutoSubmit later compares against the real
                // resource value, not the "0000" default.
                bankKnr = getResources().getString(R.string.bank_knr);

                // Views must be bound before setupHeader, setupConfirmButton and
                // setupPinAutoSubmit touch them, and before the authenticator callbacks use
                // pinDialer.
                initViews(view);

                action = getArguments().getString("akcja");
                lokataAccount = getArguments().getString("rachLokaty");
                fundsAccount = getArguments().getString("rachSrodki");
                deposit = getArguments().getParcelable("deposit");
                depositType = getArguments().getParcelable("typ_lokaty");
                account = getArguments().getParcelable("rachunek");
                lokata = getArguments().getParcelable("lokata");

                // Needs action, which is assigned above, to pick the toolbar title and the
                // visibility of the status bar.
                setupHeader();

                // Must run after securityLevel is parsed, since it builds only the authenticator
                // that matches the level.
                createAuthHandler();

                // Has to come before setupPinAutoSubmit, which hides the button and clears this
                // listener; in the opposite order the button would be wired again.
                setupConfirmButton();

                // Auto-submit needs all three conditions: bank_knr equals "9511", a "pin" setting
                // exists, and its trimmed value is non-empty.
                if (bankKnr.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") &&
                        !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                    setupPinAutoSubmit();
                }
            }
            else {
                activity.navigateBack();
            }
        }
        catch (Exception ex) {
            // Covers failures such as a host activity that is not a LokataActivity, a missing view
            // or a wrong drawable type. The trace is printed and the screen backs out.
            ex.printStackTrace();

            activity.navigateBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initViews(View view) {
        // Starts at LightTheme and keeps it when resolveThemeResId throws, since the catch is
        // empty.
        theme = R.style.LightTheme;

        try {
            theme = App.component.clock().resolveThemeResId(activity);
        }
        catch(Exception ex) { }

        // The WaitDialog gets its theme from a second resolveThemeResId call, not from the theme
        // field set just above.
        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        statusBar = (CardView) view.findViewById(R.id.otworz_lokate_podumowanie_status_bar);

        krok4Layout = (RelativeLayout) view.findViewById(R.id.krok4_rl);
        krok4LayoutText = (TextView) view.findViewById(R.id.krok4_rl_text);
        krok4Text = (TextView) view.findViewById(R.id.krok4_text);

        // applyTheme reads krok4Layout, krok4LayoutText and krok4Text, so it must follow their
        // lookups.
        applyTheme();

        pinDialer = (MyNewDialer) view.findViewById(R.id.lokata_potwierdz_dialer);
        // The fingerprint key comes from the dialer itself. INVISIBLE hides it but keeps its slot,
        // so the dialer grid does not shift.
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();

        fingerprintButton.setVisibility(View.INVISIBLE);

        confirmButton = (MyNewButton) view.findViewById(R.id.lokata_potwierdz_button);
    }

    /**
     * Same routing as onAction: zamknij pushes lokata to the zamknij screen, otworz pushes
     * typ_lokaty and rachunek to the summary screen. The view argument is not read.
     */
    private void openNextScreen(View view) {
        Bundle bundle;
        NavController controller;
        int actionId;

        if(action.trim().equals("zamknij")) {
            bundle = new Bundle();
            bundle.putParcelable("lokata", lokata);

            controller = Navigation.findNavController(activity, R.id.lokata_nav_host_fragment);
            actionId = R.id.action_lokataPotwierdzFragment_to_zamknijLokateFragment;

            controller.navigate(actionId, bundle);
        }
        else if(action.trim().equals("otworz")) {
            bundle = new Bundle();
            bundle.putParcelable("typ_lokaty", depositType);
            bundle.putParcelable("rachunek", account);

            controller = Navigation.findNavController(activity, R.id.lokata_nav_host_fragment);
            actionId = R.id.action_lokataPotwierdzFragment_to_otworzLokatePodsumowanieFragment;

            controller.navigate(actionId, bundle);
        }
    }

    /**
     * The dialog is shown before the PIN is submitted, and the authenticator callbacks dismiss it
     * later. If submission throws here, the catch dismisses it at once.
     */
    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(loadingDialog != null) {
                        loadingDialog.show();
                    }

                    // On the fingerprint path the second argument is the customer id plus only the
                    // digits of the credentials label. For example, id "123" and label "AB-456"
                    // give "123456".
                    if(securityLevel >= 3) {
                        if (fingerprintAuthenticator != null) {
                            fingerprintAuthenticator.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getCredentials().getCustomerId()
                                    + App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                        }
                    }
                    else {
                        pinAuthenticator.submitPin(pinDialer.getPin());
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();

                    if(loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }

    private void setupHeader() {
        // zamknij hides the status bar and otworz shows it. Any other action leaves both the bar
        // and the toolbar text as the layout set them.
        if(action.trim().equals("zamknij")) {
            statusBar.setVisibility(View.GONE);
            toolbarText.setText(getString(R.string.zamykanie_lokaty));
        }
        else if(action.trim().equals("otworz")) {
            statusBar.setVisibility(View.VISIBLE);
            toolbarText.setText(getString(R.string.otwieranie_lokaty));
        }

        toolbarMenu.setVisibility(View.GONE);

        Drawable imageBackDrawable = toolbarImage.getDrawable();
        // The toolbar image is tinted with the theme accent colour; a click on it runs
        // openNextScreen, not a back navigation.
        DrawableCompat.setTint(imageBackDrawable, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(view -> openNextScreen(view));
    }

    private void applyTheme() {
        // The krok4_rl background must be a GradientDrawable. Otherwise the cast throws and
        // onViewCreated's catch navigates back.
        GradientDrawable shape = (GradientDrawable) krok4Layout.getBackground();
        shape.setColor(ThemeColors.getInstance().getAccentColor());

        int currentTheme = theme;

        // White text is drawn over the accent fill set just above.
        krok4LayoutText.setTextColor(Color.parseColor("#ffffff"));
        krok4Text.setTypeface(null, Typeface.BOLD);
    }

    /**
     * The two branches build the same LoginProcedure behaviour around different authenticators. A
     * failure is only printed, which leaves both fields null.
     */
    private void createAuthHandler() {
        try {
            if(securityLevel >= 3) {
                fingerprintAuthenticator = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void onKeyDecrypted(String data) {
                        // The dialog is dismissed before the repository call, so the ScreenHost
                        // refresh callback is what shows it again while that call runs.
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        // The decrypted data goes to submitClose or submitOpen according to
                        // action; either method ignores data equal to "error".
                        if(action.trim().equals("zamknij")) {
                            try {
                                submitClose(data, lokataAccount, fundsAccount);
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();

                                submitClose(data, lokataAccount, fundsAccount);
                            }
                        }
                        else if(action.trim().equals("otworz")) {
                            try {
                                submitOpen(data, deposit);
                            } catch(Exception ex) {
                                ex.printStackTrace();

                                submitOpen(data, deposit);
                            }
                        }
                    }

                    @Override
                    public void setLocked(boolean isLocked) {
                        // The dialog is dismissed only when the authenticator reports a locked
                        // state; an unlock leaves it as it is.
                        if(isLocked && loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        // Clears the dialer on each progress signal, so the next attempt starts
                        // from an empty PIN.
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
            }
            else {
                pinAuthenticator = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }

                    // Behaves exactly like the fingerprint variant's callback, so both levels end
                    // in the same submitClose or submitOpen call.
                    @Override
                    public void onKeyDecrypted(String data) {
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }

                        if(action.trim().equals("zamknij")) {
                            try {
                                submitClose(data, lokataAccount, fundsAccount);
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();

                                submitClose(data, lokataAccount, fundsAccount);
                            }
                        }
                        else if(action.trim().equals("otworz")) {
                            try {
                                submitOpen(data, deposit);
                            } catch(Exception ex) {
                                ex.printStackTrace();

                                submitOpen(data, deposit);
                            }
                        }
                    }

                    @Override
                    public void setLocked(boolean isLocked) {
                        if(isLocked && loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    }
                });
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The bankKnr check repeats the caller's condition. The button is hidden and its listener
     * cleared so that only the text watcher submits on this path.
     */
    private void setupPinAutoSubmit() {
        if (bankKnr.equalsIgnoreCase("9511")) {
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);

            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Fires each time an edit leaves exactly six characters. Deleting the last
                    // digit and typing it again therefore submits again, and a seventh character
                    // does not submit.
                    if (s.length() == 6) {
                        loadingDialog.show();

                        try {
                            // On this path, level 3 and above take the fingerprint branch, the
                            // same threshold used when the authenticators are built in
                            // createAuthHandler.
                            if (securityLevel >= 3) {
                                try {
                                    // Makes sure a value exists under the login plus "13" before
                                    // the fingerprint submission. An empty string, or a read that
                                    // throws, causes fresh random bytes to be stored there in
                                    // NO_WRAP Base64, which is one line with no trailing newline.
                                    String publicKey = SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getLogin() + "13");

                                    if (publicKey.trim().equalsIgnoreCase("")) {
                                        byte[] key = App.component.clock().generateRandomBytes();

                                        String encodedKey = Base64.encodeToString(key, Base64.NO_WRAP);

                                        SecurePreferences.companion.getInstance().putString(App.component.session().getSession().getLogin() + "13", encodedKey);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();

                                    byte[] key = App.component.clock().generateRandomBytes();

                                    String encodedKey = Base64.encodeToString(key, Base64.NO_WRAP);

                                    SecurePreferences.companion.getInstance().putString(App.component.session().getSession().getLogin() + "13", encodedKey);
                                }

                                // On this path the second argument is the session login, not the
                                // customer id plus label digits that the confirm button uses.
                                fingerprintAuthenticator.submitPin(pinDialer.getPin(), App.component.session().getSession().getLogin());
                            }
                            else {
                                pinAuthenticator.submitPin(pinDialer.getPin());
                            }
                        } catch (Exception ex) {
                            // Any failure in key setup or submission dismisses the dialog so the
                            // user can retype the PIN.
                            ex.printStackTrace();

                            if(loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        }
    }

    /**
     * Data equal to "error", in any letter case, ends the method with no repository call and no
     * navigation.
     */
    private void submitClose(String data, final String lokataAcc, final String fundAcc) {
        if (!data.equalsIgnoreCase("error")) {
            String[] dane = new String[2];

            // Read again from the same key as securityLevel; it keeps 1 when that read or the
            // parse fails.
            int loginMaskLevelLogin = 1;

            try {
                loginMaskLevelLogin = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getLogin() + "15"));
            }
            catch(Exception ex) { }

            // data may carry the auth code and an SMS code separated by '#'
            try {
                // The data is split only when '#' is past the first character and the level is at
                // least 2. "ABC#123456" at level 2 gives "ABC" and "123456"; at level 1 the whole
                // text becomes dane[0]; "#123" is never split. With "A#B#C" only "A" and "B" are
                // used.
                if (data.indexOf("#") > 0 && loginMaskLevelLogin >= 2) {
                    dane = data.split("#");

                    try {
                        if (dane[0] == null) dane[0] = "";
                        if (dane[1] == null) dane[1] = "";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    dane[0] = data;
                    dane[1] = "";
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();

                dane[0] = "";
                dane[1] = "";
            }

            // Passes the first part, both account numbers, the second part, and a ScreenHost whose
            // setData receives the repository reply.
            App.component.repository().closeDeposit(dane[0], lokataAcc, fundAcc, dane[1], new ScreenHost<String>() {

                @Override
                public void setData(String dataRe) {
                    // Skipping dismiss while the activity is finishing avoids touching a window
                    // that is being torn down.
                    if(loadingDialog != null && !activity.isFinishing()) {
                        loadingDialog.dismiss();
                    }

                    Bundle bundle;

                    // Success needs three things: a reply that is neither "error" nor empty, and a
                    // last session response whose result is "OK". A non-empty reply with a
                    // non-"OK" result still counts as a failure.
                    if (!dataRe.equalsIgnoreCase("error") && !dataRe.equalsIgnoreCase("")
                            && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                        bundle = new Bundle();
                        bundle.putString("akcja", "zamknij");
                        bundle.putBoolean("wynik", true);

                        bundle.putString("text1", getString(R.string.lokata_zostanie_zamknieta));
                        bundle.putString("text2", getString(R.string.srodki_zostana_przeniesione));
                        bundle.putString("text3", getString(R.string.moze_potrwac));
                    }
                    else {
                        // On failure, text1 carries the server's message when it is not blank and
                        // "" otherwise; text2 and text3 always carry the fixed failure strings.
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putString("akcja", "zamknij");
                            bundle.putBoolean("wynik", false);

                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        }
                        else {
                            bundle = new Bundle();
                            bundle.putString("akcja", "zamknij");
                            bundle.putBoolean("wynik", false);

                            bundle.putString("text1", "");
                        }

                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                    }

                    // Success and failure both go to the same result screen; "akcja" and the
                    // "wynik" flag tell it which case to show.
                    NavController controller = Navigation.findNavController(activity, R.id.lokata_nav_host_fragment);
                    int actionId = R.id.action_lokataPotwierdzFragment_to_lokataWynikFragment;

                    controller.navigate(actionId, bundle);
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public Customer getUser() { return null; }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public boolean isActive() { return true; }

                @Override
                public void refresh() {
                    loadingDialog.show();
                }

                @Override
                public ViewGroup getContainer() { return null; }

                @Override
                public MedicalRecord getCurrentPost() { return null; }
            });
        }
    }

    /**
     * Splits data the same way as submitClose, then sends the first part, the deposit argument and
     * the second part to openDeposit.
     */
    private void submitOpen(String data, final Branch depositData) {
        if (!data.equalsIgnoreCase("error")) {
            String[] dane = new String[2];

            int loginMaskLevelLogin = 1;

            try {
                loginMaskLevelLogin = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getLogin() + "15"));
            }
            catch(Exception ex) { }

            // data may carry the auth code and an SMS code separated by '#'
            try {
                if (data.indexOf("#") > 0 && loginMaskLevelLogin >= 2) {
                    dane = data.split("#");

                    try {
                        if (dane[0] == null) dane[0] = "";
                        if (dane[1] == null) dane[1] = "";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    dane[0] = data;
                    dane[1] = "";
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();

                dane[0] = "";
                dane[1] = "";
            }

            App.component.repository().openDeposit(dane[0], depositData, dane[1], new ScreenHost<String>() {

                @Override
                public void setData(String dataRe) {
                    if(loadingDialog != null && !activity.isFinishing()) {
                        loadingDialog.dismiss();
                    }

                    Bundle bundle;

                    // The success test is the same as in submitClose. On success only text1 is
                    // filled and text2 and text3 are empty strings.
                    if (!dataRe.equalsIgnoreCase("error") && !dataRe.equalsIgnoreCase("")
                            && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "otworz");
                        bundle.putBoolean("wynik", true);

                        bundle.putString("text1", getString(R.string.dyspozycja_przyjeta));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }
                    else {
                        // The failure bundle is built as in submitClose, with "otworz" under
                        // "akcja".
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putString("akcja", "otworz");
                            bundle.putBoolean("wynik", false);

                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        }
                        else {
                            bundle = new Bundle();
                            bundle.putString("akcja", "otworz");
                            bundle.putBoolean("wynik", false);

                            bundle.putString("text1", "");
                        }

                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                    }

                    NavController controller = Navigation.findNavController(activity, R.id.lokata_nav_host_fragment);
                    int actionId = R.id.action_lokataPotwierdzFragment_to_lokataWynikFragment;

                    controller.navigate(actionId, bundle);
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return false;
                }

                @Override
                public void refresh() {
                    loadingDialog.show();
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
    }

    @Override
    public void onStop() {
        super.onStop();

        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
