/*
 * Collects the PIN that confirms a quick ATM loan and sends the order. onViewCreated reads the
 * attempt level and bank code and takes the loan and product parcelables from the arguments. Only
 * when both parcelables exist does it bind the views, build one PIN handler and wire the confirm
 * button. For bank code 9511 with a non-empty "pin" setting, the button is hidden and a text
 * watcher submits once six digits are entered. Each PIN handler reports back through
 * onKeyDecrypted, which calls submitOrder; submitOrder splits the key, hands it to the repository
 * and, on reply, navigates to the result screen with the bundle that screen reads.
 */
package pl.alnedex.mobile2.fragment.atm_pozyczka;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ATMPozyczkaActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AtmLoan;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class AtmPozyczkaConfirmFragment extends Fragment {
    private View rootView;
    int theme = R.style.LightTheme;
    private String textColor = "#414141";

    ATMPozyczkaActivity activity;
    WaitDialog progressDialog;

    /**
     * Read in onViewCreated before initPinHandlers. Level 3 and above builds a
     * FingerprintAuthenticator, lower levels a PinAttemptController. The submit paths test the
     * same threshold, so they call the handler that was actually built.
     */
    private int attemptLevel = 0;

    private ImageView toolbarImage;
    private TextView toolbarText;

    private FrameLayout toolbarMenu;

    private MyNewDialer pinDialer;
    private MyNewFingerprintDialerButton fingerprintButton;
    private MyNewButton confirmButton;

    private String bankKnr= "0000";

    /**
     * Both come from the arguments "atm_pozyczka" and "atm_product" and are passed unchanged to
     * submitOrder once a key is decrypted.
     */
    private AtmLoan atmPozyczka;
    private MedicalRecord atmProduct;



    private PinAttemptController simplePinHandler;
    private FingerprintAuthenticator securePinHandler;

    /**
     * Shows the wait dialog before submitting; the PIN handler callbacks dismiss it later. At
     * level 3 and above, the second argument is the customer id followed by only the digits of the
     * credentials label, so a label "AB-12 3" contributes "123". Any exception dismisses the
     * dialog straight away.
     */
    private void setConfirmListener() {

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    if (progressDialog != null) {
                        progressDialog.show();
                    }

                    if (attemptLevel >= 3) {
                        if (securePinHandler != null) {
                            securePinHandler.submitPin(
                                    pinDialer.getPin(),
                                    App.component.session().getCurrentOrder().getCredentials().getCustomerId() + App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                        }

                    } else {

                        simplePinHandler.submitPin(pinDialer.getPin());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

    }



    /**
     * Turns the decrypted key into two strings. At level 2 and above, a '#' after the first
     * character splits it: "1234#5678" gives ["1234", "5678"]. Otherwise the whole key becomes the
     * first part and the second is empty. A key beginning with '#' has indexOf 0 and is not split,
     * "a#b#c" uses only its first two parts, and a null key makes both parts empty through the
     * outer catch.
     */
    private void submitOrder(String pin, MedicalRecord product, AtmLoan order) {

        String[] pinTan = new String[2];

        try {

            // From level 2 on, the decrypted key carries two parts separated by '#'
            if ((pin.indexOf("#")) > 0 && (attemptLevel >= 2)) {

                // A limit of -1 keeps trailing empty strings, so "1234#" still yields two
                // elements, "1234" and "".
                pinTan = pin.split("#", -1);

                try {

                    if (pinTan[0] == null) pinTan[0] = "";
                    if (pinTan[1] == null) pinTan[1] = "";

                } catch (Exception e) {
                    e.printStackTrace();
                }



            } else  {
                pinTan[0] = pin;
                pinTan[1] = "";
            }

        } catch (Exception e) {
            e.printStackTrace();
            pinTan[0] = "";
            pinTan[1] = "";
        }

        // The second part is passed before the first, which matches the order the repository
        // method takes them in.
        App.component.repository().submitAtmLoan(product, order, pinTan[1], pinTan[0], new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public void setData(String data) {
                // A reply that comes after this screen was closed or made anew (the phone turned)
                // has no screen left to show it on.
                if (!isAdded()) {
                    return;
                }

                // The dialog is dismissed only while the activity is not finishing.
                if (progressDialog != null) {
                    if (!(activity.isFinishing())) {
                        progressDialog.dismiss();
                    }

                }

                Bundle bundle = null;

                // The request counts as failed when the reply is "error" or empty, or when the
                // session's last response result is not "OK" (case-insensitive). In that case the
                // server message, if it is not blank, becomes the first line of the result screen.
                if (data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") ||
                        !App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                    if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        bundle = new Bundle();

                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);

                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());

                    }
                    else
                    {
                        bundle = new Bundle();

                        bundle.putString("akcja", "");
                        bundle.putBoolean("wynik", false);

                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                } else {

                    // On success only text1 is set; the empty text2 and text3 make the result
                    // screen hide those lines.
                    bundle = new Bundle();

                    bundle.putString("akcja", "");
                    bundle.putBoolean("wynik", true);

                    bundle.putString("text1", getString(R.string.dyspozycja_przyjeta));
                    bundle.putString("text2", "");
                    bundle.putString("text3", "");
                }

                // The nav host fragment with id my_nav_atm_pozyczka_fragment is looked up from the
                // activity, so the activity must still hold that host.
                NavController controller = Navigation.findNavController(activity, R.id.my_nav_atm_pozyczka_fragment);
                controller.navigate(R.id.action_atmPozyczkaConfirmFragment_to_atmPozyczkaAcceptedRejectedFragment, bundle);

            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            // Always reports the screen as active, so the repository delivers setData even after
            // the screen is gone; setData's isAdded check handles that case.
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void refresh() {

                progressDialog.show();

            }
        });


    }

    /**
     * Creates the wait dialog here, so progressDialog stays null if onViewCreated never reaches
     * bindViews; the null checks elsewhere depend on this. The toolbar views are found before
     * setupToolbar uses them. INVISIBLE hides the fingerprint button but keeps its space in the
     * dialer layout.
     */
    private void bindViews(View rootView) {

        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }
        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        pinDialer = rootView.findViewById(R.id.atm_pozyczka_potwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        fingerprintButton.setVisibility(View.INVISIBLE);

        confirmButton = rootView.findViewById(R.id.atm_pozyczka_potwierdz_button);

    }


    /**
     * Back behaves like the system back press of the hosting activity.
     */
    private void onBackClicked(View v) {
        activity.onBackPressed();
    }

    private void setupToolbar() {

        toolbarText.setText(getString(R.string.szybka_pozyczka));
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(v -> onBackClicked(v));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_atm_pozyczka_confirm, container, false);
    }

    /**
     * The two LoginProcedure callbacks are identical. showProgress clears the entered PIN,
     * setLocked(true) and hideProgress dismiss the dialog, and onKeyDecrypted dismisses it and
     * submits the order. If construction throws, the exception is only printed and that handler
     * stays null.
     */
    private void initPinHandlers() {

         try {

            if (attemptLevel >= 3) {
                securePinHandler = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void setLocked(boolean activated) {
                        if (activated && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onKeyDecrypted(String key) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        submitOrder(key, atmProduct, atmPozyczka);

                    }
                });


            } else {
                simplePinHandler = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void setLocked(boolean activated) {
                        if (activated && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onKeyDecrypted(String key) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        submitOrder(key, atmProduct, atmPozyczka);

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs only for bank code 9511, after setConfirmListener, so it removes the listener just
     * attached and replaces the button with automatic submission.
     */
    private void setupPinWatcher() {


        if (bankKnr.equalsIgnoreCase("9511")) {


            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);

            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Submits automatically once a full 6-digit PIN is entered
                    if (editable.length() == 6) {

                        progressDialog.show();

                        try
                        {
                            // At level 3 and above, a random value is stored Base64-encoded
                            // (NO_WRAP) under the login followed by "13" whenever that entry is
                            // blank. If reading the entry throws, a fresh value is written anyway,
                            // so the entry exists before submitPin runs.
                            if (attemptLevel >= 3) {

                                try {

                                    if (SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getLogin() + "13").trim().equalsIgnoreCase("")) {

                                        byte[] fCode = App.component.clock().generateRandomBytes();
                                        SecurePreferences.Companion.getInstance().putString(App.component.session().getSession().getLogin() + "13", Base64.encodeToString(fCode, Base64.NO_WRAP));

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();

                                    byte[] fCode = App.component.clock().generateRandomBytes();
                                    SecurePreferences.Companion.getInstance().putString(App.component.session().getSession().getLogin() + "13", Base64.encodeToString(fCode, Base64.NO_WRAP));

                                }

                                // On this path the second argument is the session login, not the
                                // customer id and label digits the confirm button uses.
                                securePinHandler.submitPin(pinDialer.getPin(), App.component.session().getSession().getLogin());


                            } else {

                                simplePinHandler.submitPin(pinDialer.getPin());

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Dismisses the wait dialog so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // The cast requires the fragment to be hosted by ATMPozyczkaActivity. activity must be set
        // before bindViews, which builds the dialog and reads the theme through it.
        activity = (ATMPozyczkaActivity)getActivity();

        try {
            // Same counter key as on the result screen (the login followed by "15"), with the same
            // fallback to 1.
            String securePinIllegalCounter = SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getLogin() + "15");
            attemptLevel = Integer.parseInt(securePinIllegalCounter);
        } catch (Exception e) {
            attemptLevel = 1;
        }

        try
        {
            bankKnr = getResources().getString(R.string.bank_knr);

            if (getArguments() != null) {
                atmPozyczka = getArguments().getParcelable("atm_pozyczka");
                atmProduct = getArguments().getParcelable("atm_product");

                if ((atmPozyczka != null) && (atmProduct != null))
                {
                    bindViews(rootView);

                    initPinHandlers();

                    setConfirmListener();

                    if (bankKnr.equalsIgnoreCase("9511")) {
                        // Automatic submission also requires an app setting "pin" that exists and
                        // is not blank. Otherwise the confirm button stays in use.
                        if (App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                            setupPinWatcher();
                        }
                    }
                }
                else
                {
                    activity.finish();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup leaves the screen through the activity's back handling.
            activity.onBackPressed();
        }
    }

}
