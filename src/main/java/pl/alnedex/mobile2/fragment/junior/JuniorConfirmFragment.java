/*
 * Confirms a junior-account operation by PIN entry, then sends it to the repository and shows the
 * outcome. onViewCreated reads the operation name, device name, device id and limits from the
 * arguments. It builds the views and one of two authenticators, chosen by the stored security
 * level. Submission is wired to the confirm button or, for one bank code, to automatic submission
 * once six digits are typed. The authenticator hands back a key through onKeyDecrypted, which
 * picks one of five confirm methods by the action; each, unless the key is "error", splits the
 * key, calls the repository and navigates from setData. The activity, progress dialog, action and
 * security level fields are shared by all these callbacks.
 */
package pl.alnedex.mobile2.fragment.junior;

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
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.junior.ChildProfile;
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
 * Besides the confirmation flow, implements SimpleCallback so onAction can route forward to the
 * screen that matches the current action.
 */
public class JuniorConfirmFragment extends Fragment implements SimpleCallback {

    /**
     * Set in onViewCreated and read by every callback below, both for navigation and as the host
     * activity handed to the authenticators and the repository.
     */
    JuniorActivity activity;
    NavController navController;
    /**
     * Shown when a PIN is submitted and dismissed by the authenticator and repository callbacks;
     * created in initViews, so it is null until then.
     */
    WaitDialog progressDialog;

    /**
     * Starts at the light theme and is replaced in initViews when the theme lookup succeeds.
     */
    int themeRes = R.style.LightTheme;


    private View rootView;
    private MyNewFingerprintDialerButton fingerprintButton;
    private MyNewDialer pinDialer;
    /**
     * Parsed once in onViewCreated; 3 or more selects the fingerprint authenticator, and 2 or more
     * makes the six-digit watcher ensure a stored seed before submitting.
     */
    private int securityLevel;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    /**
     * Only one of these two authenticators is created, by the same threshold that
     * setupConfirmClick and the PIN watcher use to choose which one to call.
     */
    private PinAttemptController pinAuthenticator;
    private FingerprintAuthenticator fingerprintAuthenticator;
    private MyNewButton confirmButton;
    /**
     * Replaced from the bank_knr string resource when arguments are present; the value "9511"
     * switches on the six-digit auto-submit.
     */
    private String bankCode = "0000";

    /**
     * Holds the "akcja" argument and decides both where onAction navigates and which confirm
     * method onKeyDecrypted calls.
     */
    private String action = "";
    private String accentColor = "#414141";
    String deviceName = "";
    String deviceId = "";
    String limits = "";

    /**
     * attachToRoot is false because the fragment machinery adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_junior_confirm, container, false);
    }

    @Override
    public void onAction() {

        // The controller is looked up again here from the activity's junior nav host rather than
        // relying on the one stored by initViews.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_junior_fragment);

        // Matches are case-insensitive; an action matching none of the branches leaves the user on
        // this screen.
        if (action.equalsIgnoreCase("dodaj_dziecko")) {
            navController.navigate(R.id.action_juniorConfirmFragment_to_juniorDodajDaneDzieckaZgodyFragment);
        } else if (action.equalsIgnoreCase("dodaj_urzadzenie")) {

            // The target screen reads the device name under "nazwaUrzadzenia", not the
            // "nazwa_urzadzenia" key this fragment itself was given.
            Bundle bundle = new Bundle();
            bundle.putString("nazwaUrzadzenia", deviceName);
            navController.navigate(R.id.action_juniorConfirmFragment_to_juniorDodajUrzadzenieFragment, bundle);
        } else if (action.equalsIgnoreCase("usun_urzadzenie") || action.equalsIgnoreCase("share_blik_enable")) {
            navController.navigate(R.id.action_juniorConfirmFragment_to_juniorSzczegolyDzieckoFragment);
        } else if (action.equalsIgnoreCase("zmien_limity_blik")) {
            navController.navigate(R.id.action_juniorConfirmFragment_to_juniorLimityFragment);
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        try {
            // The level is stored as text under the user id followed by "15". Any failure (no
            // session, missing entry, non-numeric text) falls back to 1, which selects the plain
            // PIN authenticator; a stored "3" selects the fingerprint one.
            securityLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception er) {
            securityLevel = 1;
        }
        try {

            // The cast requires the host to be JuniorActivity, whose getSelectedChild and
            // getSelectedSetup the confirm callbacks use.
            activity = (JuniorActivity) getActivity();

            // Without arguments there is no operation to confirm, so the screen goes back instead
            // of building anything.
            if (getArguments() != null) {

                bankCode = getResources().getString(R.string.bank_knr);

                // Must run before setupToolbar, setupConfirmClick and setupPinWatcher, which all
                // use the views found here.
                initViews(view);

                action = getArguments().getString("akcja");

                try {
                    // Bundle.getString yields null for an absent key; the catch covers only a
                    // thrown exception, so these three fields may hold null.
                    deviceName = getArguments().getString("nazwa_urzadzenia");
                } catch (Exception er) {
                    deviceName = "";
                }

                try {
                    deviceId = getArguments().getString("id_urzadzenia");
                } catch (Exception er) {
                    deviceId = "";
                }

                try {
                    limits = getArguments().getString("limity");
                } catch (Exception er) {
                    limits = "";
                }


                // The order matters at the end: setupPinWatcher later removes the click listener
                // that setupConfirmClick installs here.
                setupToolbar();
                createAuthenticator();
                setupConfirmClick();


                if (bankCode.equalsIgnoreCase("9511")) {

                    // The watcher is added only when the "pin" setting exists and is not blank
                    // after trimming.
                    if (App.component.app().hasSetting("pin") && (!App.component.app().getSettingValue("pin").trim().equalsIgnoreCase(""))) {

                        setupPinWatcher();

                    }

                }


            } else {

                // No arguments: leave the screen without building views or an authenticator.
                activity.navigateBack();
            }

        } catch (Exception er) {
            er.printStackTrace();
            // Any failure during setup ends in activity.navigateBack(), the same as the else branch
            // above.
            activity.navigateBack();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    private void initViews(View view) {

        navController = Navigation.findNavController(activity, R.id.my_nav_host_junior_fragment);


        themeRes = R.style.LightTheme;
        // If the theme lookup throws, themeRes keeps the light theme set just above.
        try {
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception er) {
        }

        // This call is made again without the guard above, so if it throws here, the exception
        // reaches onViewCreated's outer catch and the screen navigates back.
        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));


        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        pinDialer = view.findViewById(R.id.junior_dodaj_dziecko_potwierdz_dialer);
        // The dialer's own fingerprint button is hidden; INVISIBLE keeps its place in the layout,
        // unlike GONE.
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        fingerprintButton.setVisibility(View.INVISIBLE);

        confirmButton = view.findViewById(R.id.junior_dodaj_dziecko_potwierdz_button);

    }


    @Override
    public void onStop() {

        super.onStop();

    }

    /**
     * Submits the dialer's PIN through whichever authenticator createAuthenticator built; the
     * button may later lose this listener in setupPinWatcher.
     */
    private void setupConfirmClick() {


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    if (progressDialog != null) {

                        // Shown before submitting; onKeyDecrypted, setLocked(true) and
                        // hideProgress are what dismiss it again.
                        progressDialog.show();
                    }


                    // Same threshold as createAuthenticator, so the authenticator called is the
                    // one that was built there.
                    if (securityLevel >= 3) {
                        if (fingerprintAuthenticator != null) {

                            // The fingerprint authenticator takes the current session's user id
                            // along with the PIN.
                            fingerprintAuthenticator.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());

                        }
                    } else {
                        pinAuthenticator.submitPin(pinDialer.getPin());

                    }

                } catch (Exception er) {
                    // Dismissed on any thrown error so the waiting dialog does not stay on screen.
                    er.printStackTrace();
                    if (progressDialog != null) {

                        progressDialog.dismiss();
                    }
                }

            }
        });


    }

    private void setupToolbar() {


        // Sets the title, hides the toolbar menu and tints the back image with the theme's accent
        // colour.
        toolbarText.setText(getString(R.string.potwierdz_operacje));
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The toolbar image acts as the back button and defers to the activity's back handling.
        toolbarImage.setOnClickListener((view) -> onBackClicked(view));

    }

    private void onBackClicked(View view) {

        activity.onBackPressed();
    }

    /**
     * Builds one authenticator whose LoginProcedure callbacks carry the rest of the flow; the key
     * it reports decides which repository call is made.
     */
    private void createAuthenticator() {


        try {


            if (securityLevel >= 3) {

                // Fingerprint path, used from security level 3; its callbacks match the PIN path
                // below, so a change to the dispatch must be made in both.
                fingerprintAuthenticator = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {

                        return activity;
                    }

                    @Override
                    public void onKeyDecrypted(String key) {

                        // Dismissed as soon as a key arrives; the repository host's refresh shows
                        // it again while a request runs.
                        if (progressDialog != null) {

                            progressDialog.dismiss();
                        }


                        // Unlike onAction, these matches trim the action and are case-sensitive,
                        // so the argument must be exactly lowercase.
                        if (action.trim().equals("dodaj_dziecko")) {

                            try {
                                // activity.getSelectedSetup() is evaluated again for the second
                                // attempt.
                                confirmChildAdd(key, activity.getSelectedSetup());
                            } catch (Exception err) {
                                // A failed call is retried once with the same arguments; a second
                                // failure propagates out of onKeyDecrypted to the authenticator.
                                err.printStackTrace();
                                confirmChildAdd(key, activity.getSelectedSetup());

                            }


                        } else if (action.trim().equals("dodaj_urzadzenie")) {


                            try {
                                // activity.getSelectedChild() is called again for the second attempt, so
                                // it supplies the number afresh.
                                confirmDeviceAdd(key, activity.getSelectedChild().getId(), deviceName);
                            } catch (Exception err) {
                                err.printStackTrace();
                                confirmDeviceAdd(key, activity.getSelectedChild().getId(), deviceName);

                            }


                        } else if (action.trim().equals("share_blik_enable")) {

                            try {

                                // Only enabling is confirmed here: the share flag is always true.
                                confirmBlikShare(key, true, activity.getSelectedChild().getId());
                            } catch (Exception err) {
                                err.printStackTrace();

                                confirmBlikShare(key, true, activity.getSelectedChild().getId());

                            }
                        } else if (action.trim().equals("usun_urzadzenie")) {


                            try {
                                // The device id from the arguments is what confirmChildAction
                                // receives as its session parameter.
                                confirmChildAction(key, deviceId);
                            } catch (Exception err) {
                                err.printStackTrace();
                                confirmChildAction(key, deviceId);

                            }

                        } else if (action.trim().equals("zmien_limity_blik")) {


                            try {
                                // The limits string from the arguments is passed through unchanged
                                // as the note.
                                confirmRequest(key, activity.getSelectedChild().getId(), limits);
                            } catch (Exception err) {
                                err.printStackTrace();
                                confirmRequest(key, activity.getSelectedChild().getId(), limits);

                            }

                        }


                    }

                    // Only locking dismisses the dialog; an unlock leaves it as it is.
                    @Override
                    public void setLocked(boolean locked) {

                        if (locked) {

                            if (progressDialog != null) {

                                progressDialog.dismiss();
                            }
                        }


                    }

                    // Despite its name, this only clears the digits entered in the dialer.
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


                });

            } else {
                // Plain PIN path, used below security level 3; the dispatch mirrors the
                // fingerprint callbacks above.
                pinAuthenticator = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {

                        return activity;
                    }

                    @Override
                    public void onKeyDecrypted(String key) {

                        if (progressDialog != null) {

                            progressDialog.dismiss();
                        }



                        // Same action-to-method mapping as the fingerprint callbacks, including
                        // the single retry per operation.
                        if (action.trim().equals("dodaj_dziecko")) {

                            try {
                                confirmChildAdd(key, activity.getSelectedSetup());
                            } catch (Exception err) {
                                err.printStackTrace();
                                confirmChildAdd(key, activity.getSelectedSetup());

                            }


                        } else if (action.trim().equals("dodaj_urzadzenie")) {


                            try {
                                confirmDeviceAdd(key, activity.getSelectedChild().getId(), deviceName);
                            } catch (Exception err) {
                                err.printStackTrace();
                                confirmDeviceAdd(key, activity.getSelectedChild().getId(), deviceName);

                            }


                        } else if (action.trim().equals("share_blik_enable")) {

                            try {

                                // As on the fingerprint path, only enabling is confirmed, so share
                                // is always true.
                                confirmBlikShare(key, true, activity.getSelectedChild().getId());
                            } catch (Exception err) {
                                err.printStackTrace();

                                confirmBlikShare(key, true, activity.getSelectedChild().getId());

                            }
                        } else if (action.trim().equals("usun_urzadzenie")) {


                            try {
                                confirmChildAction(key, deviceId);
                            } catch (Exception err) {
                                err.printStackTrace();
                                confirmChildAction(key, deviceId);

                            }

                        } else if (action.trim().equals("zmien_limity_blik")) {


                            try {
                                confirmRequest(key, activity.getSelectedChild().getId(), limits);
                            } catch (Exception err) {
                                err.printStackTrace();
                                confirmRequest(key, activity.getSelectedChild().getId(), limits);

                            }

                        }


                    }

                    @Override
                    public void setLocked(boolean locked) {

                        if (locked) {

                            if (progressDialog != null) {

                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void showProgress() {

                        // Clears the entered digits so a new PIN can be typed.
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {

                        if (progressDialog != null) {

                            progressDialog.dismiss();
                        }

                    }


                });

            }

        } catch (Exception er) {
            // If construction throws, the authenticator field stays null and later submissions
            // have nothing to call.
            er.printStackTrace();
        }

    }


    /**
     * Replaces the confirm button with automatic submission, so the user only types the six
     * digits.
     */
    private void setupPinWatcher() {


        // Repeats the caller's bank-code check, so calling this for any other bank does nothing.
        if (bankCode.equalsIgnoreCase("9511")) {
            // Hiding the button and removing its listener leaves the watcher as the only way to
            // submit.
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);

            // submit automatically once six digits have been entered
            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {


                    // Fires each time the text length becomes exactly 6: typing the sixth digit
                    // submits, and deleting back to five then retyping submits again, while a
                    // seventh character does not.
                    if (editable.length() == 6) {


                        // The dialog was created in initViews, which always runs before this
                        // watcher is added.
                        progressDialog.show();

                        try {

                            // From level 2, a random seed must exist under the user id followed by
                            // "13" before the PIN goes out.
                            if (securityLevel >= 2) {

                                try {


                                    if (SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "13").trim().equalsIgnoreCase("")) {

                                        // A new seed is generated only when the stored value is
                                        // blank after trimming, so an existing seed is kept.
                                        byte[] newSeed = App.component.clock().generateRandomBytes();

                                        // Stored as Base64 with NO_WRAP, giving a single line of
                                        // text without line breaks.
                                        SecurePreferences.getInstance().putString(App.component.session().getSession().getUserId() + "13", Base64.encodeToString(newSeed, Base64.NO_WRAP));

                                    }
                                } catch (Exception er) {
                                    // If reading the entry throws, a fresh seed is written anyway,
                                    // replacing whatever was stored.
                                    er.printStackTrace();
                                    byte[] newSeed = App.component.clock().generateRandomBytes();

                                    SecurePreferences.getInstance().putString(App.component.session().getSession().getUserId() + "13", Base64.encodeToString(newSeed, Base64.NO_WRAP));

                                }


                                // Same level-3 split as the confirm button: fingerprint
                                // authenticator with the user id, otherwise the PIN authenticator.
                                if (securityLevel >= 3) {
                                    fingerprintAuthenticator.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());
                                } else {
                                    pinAuthenticator.submitPin(pinDialer.getPin());
                                }
                            } else {
                                pinAuthenticator.submitPin(pinDialer.getPin());

                            }
                        } catch (Exception err) {
                            // Errors here are only logged; nothing in this block dismisses the
                            // dialog shown above.
                            err.printStackTrace();
                        }


                    }
                }
            });
        }

    }


    /**
     * Removes a device: splits the decrypted key into two parts, calls removeDevice with them and
     * the device id, and returns to the child's details with the outcome.
     */
    private void confirmChildAction(String keyEnc, String session) {

        // A key of "error" (any case) means decryption failed; nothing is sent, and onKeyDecrypted
        // has already dismissed the dialog.
        if (!keyEnc.equalsIgnoreCase("error")) {

            String token;
            String session1;
            String[] arr=new String[2];

            // The level is re-read from preferences rather than taken from the field; any failure
            // leaves 1, which keeps the whole key unsplit.
            int patter1 = 1;
            try {

                patter1 = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception er) {

            }
            try {


                // from security level 2 on, the key carries two parts separated by '#'
                if (keyEnc.indexOf("#") > 0 && patter1 >= 2) {

                    // The -1 limit keeps trailing empty parts, so there are always at least two.
                    // Examples: "ab#cd" gives "ab" and "cd", "ab#" gives "ab" and "", and
                    // "ab#cd#ef" gives three parts of which only the first two are used.
                    arr = keyEnc.split("#", -1);

                    try {

                        token = arr[0];
                        session1 = arr[1];

                        if (token == null) {

                            arr[0] = "";

                        }
                        if (session1 == null) {

                            arr[1] = "";

                        }
                    } catch (Exception err) {

                        err.printStackTrace();
                    }

                } else {

                    // Reached when there is no '#', when '#' is the first character (index 0 is
                    // not greater than 0, so "#ab" stays whole) or when the level is below 2; the
                    // whole key becomes the first part.
                    arr[0] = keyEnc;
                    arr[1] = "";

                }
            } catch (Exception err) {

                err.printStackTrace();
                // Any failure in splitting sends two empty parts rather than aborting the request.
                arr[0] = "";
                arr[1] = "";
            }

            // The parts go in reversed order, second part first, followed by the device id.
            App.component.repository().removeDevice(arr[1], arr[0], session, new ScreenHost<String>() {

                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public void refresh() {
                    // The host's refresh shows the waiting dialog again while the request is in
                    // progress.
                    progressDialog.show();
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    // This screen supplies no user, container or post; these members return null.
                    return null;
                }

                @Override
                public void setData(String data) {

                    if (progressDialog != null) {
                        // The dialog is not touched while the activity is finishing.
                        if (!activity.isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                    Bundle bundle;
                    // Failure is a data value of "error", an empty value, or a last response whose
                    // result is not "OK". For example, data "done" with result "FAILED" still
                    // counts as failure.
                    if (data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") || (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK"))) {
                        // The server's message is shown when it is not blank; otherwise the
                        // generic could-not-be-done string is used.
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putString("wynik", "nie-ok");
                            bundle.putString("wynikText", App.component.session().getSession().getLastResponse().getMessage());
                        } else {
                            bundle = new Bundle();
                            bundle.putString("wynik", "nie-ok");
                            bundle.putString("wynikText", getString(R.string.operacja_nie_moze_byc_zrealizowana));

                        }

                    } else {
                        bundle = new Bundle();
                        bundle.putString("wynik", "ok");
                        bundle.putString("wynikText", "");

                    }
                    // Both outcomes return to the child's details screen, which reads "wynik" and
                    // "wynikText".
                    navController.navigate(R.id.action_juniorConfirmFragment_to_juniorSzczegolyDzieckoFragment, bundle);

                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    // Always reports the host as active.
                    return true;
                }
            });
        }
    }

    /**
     * Adds a device for the selected child: same key split as the other confirm methods, then
     * addDevice, and the outcome is shown on the add-device screen.
     */
    private void confirmDeviceAdd(String keyEnc, String session, String note) {

        // An "error" key sends nothing; the dialog was already dismissed by onKeyDecrypted.
        if (!keyEnc.equalsIgnoreCase("error")) {

            String token;
            String session1;
            String[] arr=new String[2];
            int patter1 = 1;
            try {
                patter1 = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception er) {

            }
            try {


                // from security level 2 on, the key carries two parts separated by '#'
                if (keyEnc.indexOf("#") > 0 && patter1 >= 2) {

                    // Same splitting as confirmChildAction: "ab#cd" becomes "ab" and "cd", and
                    // only the first two parts are used.
                    arr = keyEnc.split("#", -1);

                    try {

                        token = arr[0];
                        session1 = arr[1];

                        if (token == null) {

                            arr[0] = "";

                        }
                        if (session1 == null) {

                            arr[1] = "";

                        }
                    } catch (Exception err) {

                        err.printStackTrace();
                    }

                } else {

                    // No usable '#', or a level below 2: the whole key is the first part and the
                    // second is empty.
                    arr[0] = keyEnc;
                    arr[1] = "";

                }
            } catch (Exception err) {

                err.printStackTrace();
                // A failed split still proceeds, with both parts empty.
                arr[0] = "";
                arr[1] = "";
            }


            // Same reversed order as the other operations: arr[1] first, then arr[0]. The session
            // argument is the child's number from activity.getSelectedChild(), and the note is the device
            // name.
            App.component.repository().addDevice(arr[1], arr[0], session, note, new ScreenHost<String>() {
                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public void refresh() {
                    progressDialog.show();
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    if (progressDialog != null) {
                        if (!activity.isFinishing()) {
                            progressDialog.dismiss();

                        }
                    }
                    Bundle bundle;
                    // Same failure test as removeDevice: "error", empty data, or a last result
                    // other than "OK".
                    if (data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") || (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK"))) {
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putString("wynik", "nie-ok");
                            // This screen takes the message under "text" rather than "wynikText".
                            bundle.putString("text", App.component.session().getSession().getLastResponse().getMessage());
                        } else {
                            bundle = new Bundle();
                            bundle.putString("wynik", "nie-ok");
                            bundle.putString("text", getString(R.string.operacja_nie_moze_byc_zrealizowana));

                        }
                        // The device name goes back in both outcomes so the add-device screen can
                        // show it again.
                        bundle.putString("nazwaUrzadzenia", deviceName);


                        navController.navigate(R.id.action_juniorConfirmFragment_to_juniorDodajUrzadzenieFragment, bundle);
                    } else {
                        bundle = new Bundle();
                        bundle.putString("wynik", "ok");
                        // On success the text is the repository's own data rather than a fixed
                        // string.
                        bundle.putString("text", data);
                        bundle.putString("nazwaUrzadzenia", deviceName);

                        navController.navigate(R.id.action_juniorConfirmFragment_to_juniorDodajUrzadzenieFragment, bundle);

                    }


                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return true;
                }
            });
        }
    }

    /**
     * Adds the child described by the profile from activity.getSelectedSetup() and shows the
     * outcome on the common result screen.
     */
    private void confirmChildAdd(String keyEnc, final ChildProfile child) {

        // An "error" key sends nothing; onKeyDecrypted has already dismissed the dialog.
        if (!keyEnc.equalsIgnoreCase("error")) {

            String token;
            String session1;
            String[] arr = new String[2];
            int patter1 = 1;
            try {
                patter1 = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception er) {

            }
            try {


                // from security level 2 on, the key carries two parts separated by '#'
                if (keyEnc.indexOf("#") > 0 && patter1 >= 2) {

                    // Split as in the other confirm methods; "ab#cd" gives "ab" and "cd".
                    arr = keyEnc.split("#", -1);

                    try {

                        token = arr[0];
                        session1 = arr[1];

                        if (token == null) {

                            arr[0] = "";

                        }
                        if (session1 == null) {

                            arr[1] = "";

                        }
                    } catch (Exception err) {

                        err.printStackTrace();
                    }

                } else {

                    // Without a usable '#' or below level 2, the whole key goes as the first part.
                    arr[0] = keyEnc;
                    arr[1] = "";

                }
            } catch (Exception err) {

                err.printStackTrace();
                // A failed split still sends the request, with two empty parts.
                arr[0] = "";
                arr[1] = "";
            }


            // Pieces go in reversed order (arr[1], arr[0]), followed by the child profile the
            // callbacks got from activity.getSelectedSetup().
            App.component.repository().addChild(arr[1], arr[0], child, new ScreenHost<String>() {
                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public void refresh() {
                    progressDialog.show();
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    if (progressDialog != null) {
                        if (!activity.isFinishing()) {
                            progressDialog.dismiss();

                        }
                    }

                    // The selected profile is cleared before the outcome is checked, so it is gone
                    // after a failure as well as a success.
                    activity.setSelectedSetup((ChildProfile) null);

                    Bundle bundle;
                    // Failure when data is "error" or empty, or the last result is not "OK".
                    if (data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") || (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK"))) {
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            // The result screen gets "zamknij" as its action, a boolean "wynik"
                            // and up to three text lines.
                            bundle.putString("akcja", "zamknij");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        } else {
                            bundle = new Bundle();
                            bundle.putString("akcja", "zamknij");
                            bundle.putBoolean("wynik", false);
                            // With a blank server message the first line stays empty; the generic
                            // lines below still explain the failure.
                            bundle.putString("text1", "");

                        }
                        // Both failure variants add the could-not-be-done and try-again-later
                        // lines.
                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));


                    } else {
                        bundle = new Bundle();
                        bundle.putString("akcja", "zamknij");
                        bundle.putBoolean("wynik", true);
                        // Success shows only the child-data-added line; the other two are left
                        // empty.
                        bundle.putString("text1", getString(R.string.dane_dziecka_dodane));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");


                    }


                    // Both outcomes end on the result screen.
                    navController.navigate(R.id.action_juniorConfirmFragment_to_juniorWynikFragment, bundle);


                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return true;
                }
            });
        }
    }

    /**
     * Turns on sharing for the child id given and returns to the child's details with the outcome.
     */
    private void confirmBlikShare(String keyEnc, boolean share, String idChild) {


        // An "error" key sends nothing; the dialog was dismissed earlier.
        if (!keyEnc.equalsIgnoreCase("error")) {

            String token;
            String session1;
            String[] arr = new String[2];
            int patter1 = 1;
            try {
                patter1 = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception er) {

            }
            try {


                // from security level 2 on, the key carries two parts separated by '#'
                if (keyEnc.indexOf("#") > 0 && patter1 >= 2) {

                    // Same split: "ab#cd" gives "ab" and "cd", and trailing empty parts are kept.
                    arr = keyEnc.split("#", -1);

                    try {

                        token = arr[0];
                        session1 = arr[1];

                        if (token == null) {

                            arr[0] = "";

                        }
                        if (session1 == null) {

                            arr[1] = "";

                        }
                    } catch (Exception err) {

                        err.printStackTrace();
                    }

                } else {

                    // Without a usable '#' or below level 2, the whole key is the first part.
                    arr[0] = keyEnc;
                    arr[1] = "";

                }
            } catch (Exception err) {

                err.printStackTrace();
                // A failed split still sends the request, with both parts empty.
                arr[0] = "";
                arr[1] = "";
            }


            // Reversed order again (arr[1], arr[0]). The share flag is always true from both
            // callbacks, and idChild comes from activity.getSelectedChild().getId().
            App.component.repository().toggleBlik(arr[1], arr[0], share, idChild, new ScreenHost<String>() {
                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public void refresh() {
                    progressDialog.show();
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    if (progressDialog != null) {
                        if (!activity.isFinishing()) {
                            progressDialog.dismiss();

                        }
                    }

                    Bundle bundle;
                    // Failure is "error", empty data, or a last result other than "OK".
                    if (data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") || (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK"))) {
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putString("wynik", "nie-ok");
                            // The server message is used when not blank, otherwise the generic
                            // string.
                            bundle.putString("wynikText", App.component.session().getSession().getLastResponse().getMessage());
                        } else {
                            bundle = new Bundle();
                            bundle.putString("wynik", "nie-ok");
                            bundle.putString("wynikText", getString(R.string.operacja_nie_moze_byc_zrealizowana));

                        }

                    } else {

                        // On success the selected child is marked enabled in memory so the details
                        // screen reflects it without reloading.
                        activity.getSelectedChild().setBlikEnabled(true);

                        bundle = new Bundle();
                        bundle.putString("wynik", "ok");
                        bundle.putString("wynikText", "");

                    }

                    // The device name is added in both outcomes before returning to the child's
                    // details.
                    bundle.putString("nazwaUrzadzenia", deviceName);
                    navController.navigate(R.id.action_juniorConfirmFragment_to_juniorSzczegolyDzieckoFragment, bundle);


                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return true;
                }
            });
        }
    }


    /**
     * Changes the selected child's limits: the child id and limits string go to setBlikLimit with
     * the split key, and the outcome is shown on the result screen.
     */
    private void confirmRequest(String keyEnc, String session, String note) {

        // An "error" key sends nothing; the dialog was already dismissed in onKeyDecrypted.
        if (!keyEnc.equalsIgnoreCase("error")) {

            String token;
            String session1;
            String[] arr=new String[2];
            int patter1 = 1;
            try {
                patter1 = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception er) {

            }
            try {


                // from security level 2 on, the key carries two parts separated by '#'
                if (keyEnc.indexOf("#") > 0 && patter1 >= 2) {

                    // Split as elsewhere: "ab#cd" gives "ab" and "cd"; a third part, if any, is
                    // ignored.
                    arr = keyEnc.split("#", -1);

                    try {

                        token = arr[0];
                        session1 = arr[1];

                        if (token == null) {

                            arr[0] = "";

                        }
                        if (session1 == null) {

                            arr[1] = "";

                        }
                    } catch (Exception err) {

                        err.printStackTrace();
                    }

                } else {

                    // Without a usable '#' or below level 2, the whole key is the first part and
                    // the second is empty.
                    arr[0] = keyEnc;
                    arr[1] = "";

                }
            } catch (Exception err) {

                err.printStackTrace();
                // A failed split still sends the request with two empty parts.
                arr[0] = "";
                arr[1] = "";
            }


            // Reversed order as in the other calls: second part, first part, then the child id and
            // the limits text.
            App.component.repository().setBlikLimit(arr[1], arr[0], session, note, new ScreenHost<String>() {
                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public void refresh() {
                    progressDialog.show();
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    if (progressDialog != null) {
                        if (!activity.isFinishing()) {
                            progressDialog.dismiss();

                        }
                    }
                    Bundle bundle;
                    // Failure when data is "error" or empty, or the last result is not "OK".
                    if (data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") || (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK"))) {
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                            bundle = new Bundle();
                            bundle.putString("akcja", "zamknij");
                            bundle.putBoolean("wynik", false);
                            // The first line carries the server message, or stays empty when there
                            // is none.
                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        } else {
                            bundle = new Bundle();
                            bundle.putString("akcja", "zamknij");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", "");

                        }
                        // Both failure variants add the could-not-be-done and try-again-later
                        // lines.
                        bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));


                    } else {
                        bundle = new Bundle();
                        bundle.putString("akcja", "zamknij");
                        bundle.putBoolean("wynik", true);
                        // Success reports that the instruction was accepted, with the other two
                        // lines left empty.
                        bundle.putString("text1", getString(R.string.dyspozycja_przyjeta));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");


                    }


                    // Both outcomes end on the result screen, as after adding a child.
                    navController.navigate(R.id.action_juniorConfirmFragment_to_juniorWynikFragment, bundle);


                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return true;
                }
            });
        }
    }

}
