/*
 * Asks for the user's PIN to confirm turning on biometric login, using the "pu" and "ret" values
 * that BioFingerFragment passed as arguments. onViewCreated reads a stored counter under the
 * current order's user id plus "15". If it reaches 3, it builds a FingerprintAuthenticator;
 * otherwise it builds a PinAttemptController. The PIN is later sent to whichever handler exists,
 * either from the confirm button or, for flow code "9511", automatically at six digits. When a
 * handler reports the decrypted key, submitBiometricSetup splits it, calls the repository's
 * setBiometrics with "enable" and both keys, and moves to the result screen with a message. The
 * loading dialog is shown on submit and dismissed by the handler and repository callbacks.
 */
package pl.alnedex.mobile2.fragment.bio;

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

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BioActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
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

public class BioPotwierdzFragment extends Fragment {

    private View rootView;
    BioActivity activity;

    WaitDialog loadingDialog;

    /**
     * Replaced by the bank_knr string resource in onViewCreated; only "9511" changes behaviour,
     * turning on automatic submission in watchPinInput.
     */
    private String flowCode = "0000";
    private String textColor = "#414141";
    int theme = R.style.LightTheme;

    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;

    private MyNewDialer pinDialer;
    private MyNewFingerprintDialerButton fingerprintButton;
    private MyNewButton confirmButton;

    /**
     * Filled from the "pu" and "ret" arguments in onCreate, so signature holds the encrypted
     * private key and its IV. If either is blank, onKeyDecrypted reports an error instead of
     * enabling biometrics.
     */
    String publicKey = "", signature = "";

    /**
     * Only one of these two handlers is built by createPinHandlers, so the other stays null.
     */
    private PinAttemptController pinHandler;
    private FingerprintAuthenticator pinWithIdHandler;
    /**
     * Read once in onViewCreated from the secure preference under user id plus "15", falling back
     * to 1 when that value is missing or not a number. A value of 3 or more selects
     * pinWithIdHandler, and anything lower selects pinHandler.
     */
    private int failedAttempts;

    /**
     * Wires the visible confirm button; in the "9511" flow, watchPinInput later hides the button
     * and removes this listener.
     */
    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // The dialog is shown before submitting and is closed by the handler
                    // callbacks, or by the catch below if submitting throws.
                    if (loadingDialog != null)
                        loadingDialog.show();
                    // Must use the same threshold as createPinHandlers, which builds only
                    // pinWithIdHandler from 3 upwards and only pinHandler below. The ID is the
                    // order's user id, the prefix of its keys in the secure preferences.
                    if (failedAttempts >= 3) {
                        if (pinWithIdHandler != null)
                            pinWithIdHandler.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                    } else {
                        pinHandler.submitPin(pinDialer.getPin());
                    }

                } catch (Exception e) {
                    // This path closes the dialog itself only when submitting throws.
                    e.printStackTrace();
                    if (loadingDialog != null)
                        loadingDialog.dismiss();

                }
            }
        });
    }

    /**
     * Turns the decrypted value into the two strings setBiometrics expects and registers the keys;
     * pu and pr receive publicKey and signature. The literal "error", in any case, ends the method
     * with no repository call and no navigation.
     */
    private void submitBiometricSetup(String actionFlag, String decryptedKey, String pu, String pr) {

        if (!decryptedKey.equalsIgnoreCase("error")) {

            int salt = 1;
            try {
                // This is the same user id plus "15" preference that failedAttempts reads. The
                // value stays 1 if that entry is missing or not numeric, which keeps the decrypted
                // value unsplit.
                salt = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
            } catch (Exception e) {

            }

            // from version 2 on the decrypted value may hold two parts separated by '#'
            String[] decParams = new String[2];
            try {
                // Splits only when '#' appears after the first character and the stored number is
                // at least 2. For example, "abc#def" with 2 gives "abc" and "def"; with 1, the
                // whole "abc#def" becomes the first part and the second part is empty. A leading
                // '#' as in "#x" is never split. The -1 limit keeps trailing empties, so "abc#"
                // gives "abc" and "". With "a#b#c", only "a" and "b" are used.
                if (decryptedKey.indexOf("#") > 0 && salt >= 2) {

                    decParams = decryptedKey.split("#", -1);

                    try {
                        if (decParams[0] == null)
                            decParams[0] = "";

                        if (decParams[1] == null)
                            decParams[1] = "";

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {

                    decParams[0] = decryptedKey;
                    decParams[1] = "";

                }
            } catch (Exception e) {
                e.printStackTrace();
                decParams[0] = "";
                decParams[1] = "";

            }


            // Sends the action flag, the first part, both keys and the second part. Of the host
            // methods below, only setData, refresh and getHostActivity do anything; the rest
            // return null or false.
            App.component.repository().setBiometrics(actionFlag, decParams[0], pu, pr, decParams[1], new ScreenHost<Boolean>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(Boolean result) {
                    if (loadingDialog != null)
                        loadingDialog.dismiss();

                    Bundle args = null;
                    // Both outcomes go to the result screen with wynik true. Only the message
                    // differs: biometria_wylaczona when the repository reports false,
                    // biometria_wlaczona when it reports true.
                    if (!result) {

                        args = new Bundle();
                        args.putString("akcja", "");
                        args.putBoolean("wynik", true);
                        args.putString("text1", getString(R.string.biometria_wylaczona));
                        args.putString("text2", "");
                        args.putString("text3", "");

                    } else {
                        args = new Bundle();
                        args.putString("akcja", "");
                        args.putBoolean("wynik", true);
                        args.putString("text1", getString(R.string.biometria_wlaczona));
                        args.putString("text2", "");
                        args.putString("text3", "");

                    }
                    Navigation.findNavController(activity, R.id.bio_nav_host_fragment).navigate(R.id.action_bioPotwierdzFragment_to_bioWynikFragment, args);
                }

                @Override
                public void refresh() {
                    // Lets the repository show the loading dialog again while it works.
                    if (loadingDialog != null)
                        loadingDialog.show();
                }

                @Override
                public ViewGroup getContainer() {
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
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }
            });


        }

    }


    private void bindViews(View v) {

        theme = R.style.LightTheme;
        try {
            // The theme is resolved by the clock component, with LightTheme kept if that throws;
            // the same call then supplies the dialog's theme.
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }

        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarTitle = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);

        pinDialer = (MyNewDialer) v.findViewById(R.id.bio_potwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // INVISIBLE hides the fingerprint key but keeps its space, so the dialer's layout does not
        // shift.
        fingerprintButton.setVisibility(View.INVISIBLE);

        confirmButton = (MyNewButton) v.findViewById(R.id.bio_potwierdz_button);
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.fingerprint_login));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onBackPressed();
            }
        });
    }


    @Override
    public void onStop() {
        super.onStop();
        // Any dialog still showing is closed when the screen stops.
        loadingDialog.dismiss();

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bio_potwierdz, container, false);
    }

    private void watchPinInput() {
        // Hides the confirm button and drops its listener, so the text watcher below is the only
        // way the PIN is sent in this flow.
        if (flowCode.equalsIgnoreCase("9511")) {

            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);

            // the PIN is submitted automatically once six digits are entered
            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Checked after every edit, so the submit happens when the length is exactly
                    // six; the dialog is shown before sending.
                    if (s.length() == 6) {
                        loadingDialog.show();

                        try {

                            if (failedAttempts >= 3) {
                                try {
                                    // Before the authenticator is used, a value must exist under
                                    // user id plus "13". A blank entry, or any exception while
                                    // reading it, is replaced by random bytes from the clock
                                    // component, stored as single-line Base64.
                                    String keyString = SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "13");
                                    if (keyString.trim().equalsIgnoreCase("")) {
                                        byte[] key = App.component.clock().generateRandomBytes();
                                        SecurePreferences.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(key, Base64.NO_WRAP));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    byte[] key = App.component.clock().generateRandomBytes();

                                    String v = Base64.encodeToString(key, Base64.NO_WRAP);
                                    SecurePreferences.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", v);
                                }

                                // Submits with the order's user id, as the confirm button path
                                // does.
                                pinWithIdHandler.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                            } else {
                                pinHandler.submitPin(pinDialer.getPin());
                            }

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }
            });
        }
    }

    private void createPinHandlers() {
        try {

            // Uses the same threshold of 3 as both submit paths, which call whichever handler is
            // built here.
            if (failedAttempts >= 3) {
                pinWithIdHandler = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        // Only a lock closes the dialog; an unlock leaves it as it is.
                        if (locked) {
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        // Clears the entered digits so the PIN can be typed again.
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onKeyDecrypted(String decryptedKey) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        // Both arguments must be non-blank; otherwise the result screen opens with
                        // wynik false and the operacja_error message.
                        if (!publicKey.trim().equalsIgnoreCase("") && !signature.trim().equalsIgnoreCase("")) {

                            submitBiometricSetup("enable", decryptedKey, publicKey, signature);
                        } else {

                            //fail
                            Bundle args = new Bundle();
                            args.putString("akcja", "");
                            args.putBoolean("wynik", false);
                            args.putString("text1", getString(R.string.operacja_error));
                            args.putString("text2", "");
                            args.putString("text3", "");
                            Navigation.findNavController(activity, R.id.bio_nav_host_fragment).navigate(R.id.action_bioPotwierdzFragment_to_bioWynikFragment, args);
                        }
                    }

                });
            } else {
                // Has the same callbacks as the authenticator branch above and differs only in the
                // handler class.
                pinHandler = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        if (locked) {
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                    }

                    @Override
                    public void onKeyDecrypted(String decryptedKey) {
                        if (loadingDialog != null)
                            loadingDialog.dismiss();

                        if (!publicKey.trim().equalsIgnoreCase("") && !signature.trim().equalsIgnoreCase("")) {

                            submitBiometricSetup("enable", decryptedKey, publicKey, signature);
                        } else {
                            //fail

                            Bundle args = new Bundle();
                            args.putString("akcja", "");
                            args.putBoolean("wynik", false);
                            args.putString("text1", getString(R.string.operacja_error));
                            args.putString("text2", "");
                            args.putString("text3", "");
                            Navigation.findNavController(activity, R.id.bio_nav_host_fragment).navigate(R.id.action_bioPotwierdzFragment_to_bioWynikFragment, args);
                        }
                    }

                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;


        try {
            // Must run before createPinHandlers, which picks the handler by this count. Any
            // failure, including a missing order or preference, gives 1.
            failedAttempts = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            failedAttempts = 1;
        }

        // Assigned before bindViews, because the wait dialog and the theme lookup use it.
        activity = (BioActivity) getActivity();


        try {

            // flowCode has to be set before the check below decides whether to call watchPinInput.
            flowCode = getResources().getString(R.string.bank_knr);
            bindViews(view);
            setupToolbar();

            createPinHandlers();

            setupConfirmButton();

            // Automatic six-digit submission applies only for code "9511", and only when a
            // non-blank "pin" setting exists.
            if (flowCode.equalsIgnoreCase("9511")
                    && App.component.app().hasSetting("pin")
                    && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                watchPinInput();
            }

        } catch (Exception e) {
            // Any failure while setting up the screen is logged, and the user is sent back.
            e.printStackTrace();
            activity.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both values come from BioFingerFragment's navigation arguments; a missing key leaves
            // the field null rather than the empty default.
            publicKey = getArguments().getString("pu");
            signature = getArguments().getString("ret");
        }
    }

}
