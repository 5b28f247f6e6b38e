/*
 * Shows a PIN-entry screen for answering a pending authorization task, then sends the answer to
 * the server and moves on to the next screen. onViewCreated reads the stored PIN level, binds the
 * views, takes the action and the Task from the fragment arguments, and builds one PIN checker: a
 * FingerprintAuthenticator for level 3 and above, or a PinAttemptController below that. The PIN is
 * submitted by the confirm button or, for bank code 9511 with a non-blank "pin" setting, by a text
 * watcher. The checker's onKeyDecrypted callback passes the resulting code to
 * sendAuthorizationResult. That method calls the repository and, from the response, navigates to
 * the result screen or opens BlikActivity, showing and dismissing one shared WaitDialog along the
 * way.
 */
package pl.alnedex.mobile2.fragment.notyfikacje;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Task;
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
 * Implements SimpleCallback so that onAction opens the task details screen, the same navigation as
 * a click on the toolbar image.
 */
public class NotyfikacjaPotwierdzAutoryzacjeFragment extends Fragment implements SimpleCallback {


    private View rootView;


    /**
     * Set in onViewCreated from secure preferences, falling back to 1 when the value is missing or
     * not a number. A value of 3 or more selects the fingerprint-based checker; lower values
     * select the attempt controller.
     */
    private int pinLevel;

    /**
     * Replaced in onViewCreated by the bank_knr string resource when arguments are present. The
     * value 9511 switches PIN entry to automatic submission.
     */
    private String bankCode = "0000";
    /**
     * The task being answered, taken from the "auth" argument. It is sent to the repository and
     * passed to the details screen.
     */
    private Task authorization;

    NotyfikacjeActivity activity;
    NavController navController;


    /**
     * Shared wait dialog. It is shown on submit and by the repository's refresh callback, and
     * dismissed by the checker callbacks, the repository result and onStop.
     */
    WaitDialog progressDialog;

    private MyNewDialer pinDialer;
    private MyNewFingerprintDialerButton fingerprintButton;
    private MyNewButton confirmButton;
    private FingerprintAuthenticator securePinChecker;
    private PinAttemptController simplePinChecker;

    private ImageView toolbarImage;
    private TextView toolbarText;

    private FrameLayout toolbarMenu;

    private String accentColor = "#414141";


    /**
     * Overwritten in onViewCreated with the string argument under "accept". The result handler
     * compares it with "accept" to choose between the accepted and rejected messages.
     */
    private String acceptAction = "accept";



    /**
     * Set in bindViews from the clock component's theme resolver, keeping LightTheme if that call
     * throws.
     */
    int theme = R.style.LightTheme;

    /**
     * Returns without doing anything when the checker's code equals "error" (case ignored) or when
     * auth is null. Otherwise it splits the code into two parts and calls the repository's
     * authorize with action, first part, task and second part. The ScreenHost callback then picks
     * the next screen from the response.
     */
    private void sendAuthorizationResult(String action, String wynik, Task auth) {

        if (!wynik.equalsIgnoreCase("error") && auth != null) {


            // Two slots so that the else branch can fill both. The split branch replaces this
            // array with the one split returns.
            String[] result = new String[2];

            // the pin level is stored under the login followed by "15"
            int pinLevel;
            try {
                pinLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
            } catch (Exception e) {
                // A missing or non-numeric level counts as 1, so the code is never split.
                pinLevel = 1;
            }

            // from level 2 on the result may carry a second part after '#'
            try {
                // With level 2 and code "1234#abcd", indexOf returns 4, so the parts are "1234"
                // and "abcd". A code that starts with '#' (index 0), has no '#', or a level below
                // 2 keeps the whole code as the first part and an empty second part.
                if (wynik.indexOf("#") > 0 && pinLevel >= 2) {
                    // Limit -1 keeps trailing empty strings, so "1234#" still gives two elements.
                    // With more than one '#', only the first two parts reach the repository.
                    result = wynik.split("#", -1);

                    try {
                        if (result[0] == null) {
                            result[0] = "";
                        }
                        if (result[1] == null) {
                            result[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    result[0] = wynik;
                    result[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while splitting sends two empty parts instead of aborting the call.
                result[0] = "";
                result[1] = "";
            }

            // The anonymous ScreenHost receives the response in setData. Its getters return null,
            // this activity or true, and refresh re-shows the wait dialog.
            App.component.repository().authorize(action, result[0], auth, result[1], new ScreenHost<String>() {

                @Override
                public void setData(String data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        // Success needs data that is neither "error" nor empty, and a
                        // last-response result of OK in the current order. A null data or null
                        // response throws and ends in the catch below.
                        if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                            // Reset on both the success and the failure branch before any
                            // navigation.
                            App.component.app().getServiceManager().setHandled(false);

                            // Tasks with priority 17 take their own path: accepting one opens
                            // BlikActivity, while rejecting one shows the same result screen as
                            // other tasks.
                            if (auth.getPriority() != 17) {
                                Bundle arg = new Bundle();
                                arg.putBoolean("wynik", true);
                                arg.putString("text1", action.equalsIgnoreCase("accept") ? getString(R.string.mobilna_autoryzacja_zaakceptowana) : getString(R.string.mobilna_autoryzacja_odrzucona));
                                arg.putString("text2", "");
                                arg.putString("text3", "");
                                // The action below belongs to this fragment's destination. A
                                // response that arrives after the user has navigated elsewhere
                                // therefore returns without navigating.
                                if (navController.getCurrentDestination().getId() != R.id.notyfikacjaPotwierdzAutoryzacjeFragment) {
                                    return;
                                }
                                navController.navigate(R.id.action_notyfikacjaPotwierdzAutoryzacjeFragment_to_notyfikacjaAutoryzacjaWynikFragment, arg);
                            } else {
                                if (action.equalsIgnoreCase("accept")) {
                                    // the operation's fields are separated by the 0x19 control character
                                    String[] przelew = auth.getContent().split(Character.toString((char) 25));

                                    Intent intent = new Intent(activity, BlikActivity.class);
                                    // The third field of the content is passed as loginDziecka.
                                    // Content with fewer than three fields throws here, and the
                                    // catch finishes the activity.
                                    intent.putExtra("loginDziecka", przelew[2]);
                                    startActivity(intent);
                                    activity.finish();
                                } else {
                                    Bundle arg = new Bundle();
                                    arg.putBoolean("wynik", true);
                                    arg.putString("text1", getString(R.string.mobilna_autoryzacja_odrzucona));
                                    arg.putString("text2", "");
                                    arg.putString("text3", "");
                                    if (navController.getCurrentDestination().getId() != R.id.notyfikacjaPotwierdzAutoryzacjeFragment) {
                                        return;
                                    }
                                    navController.navigate(R.id.action_notyfikacjaPotwierdzAutoryzacjeFragment_to_notyfikacjaAutoryzacjaWynikFragment, arg);
                                }
                            }
                        } else {
                            App.component.app().getServiceManager().setHandled(false);
                            // On failure, the server message becomes the first line when it is
                            // non-blank; otherwise the first line stays empty. Both variants add
                            // the same two generic lines and pass wynik false.
                            if (!App.component.session().getCurrentOrder().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                                Bundle arg = new Bundle();
                                arg.putBoolean("wynik", false);
                                arg.putString("text1", App.component.session().getCurrentOrder().getLastResponse().getMessage());
                                arg.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                                arg.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                                if (navController.getCurrentDestination().getId() != R.id.notyfikacjaPotwierdzAutoryzacjeFragment) {
                                    return;
                                }
                                navController.navigate(R.id.action_notyfikacjaPotwierdzAutoryzacjeFragment_to_notyfikacjaAutoryzacjaWynikFragment, arg);
                            } else {
                                Bundle arg = new Bundle();
                                arg.putBoolean("wynik", false);
                                arg.putString("text1", "");
                                arg.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                                arg.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                                if (navController.getCurrentDestination().getId() != R.id.notyfikacjaPotwierdzAutoryzacjeFragment) {
                                    return;
                                }
                                navController.navigate(R.id.action_notyfikacjaPotwierdzAutoryzacjeFragment_to_notyfikacjaAutoryzacjaWynikFragment, arg);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while handling the response, such as a null field in the
                        // chain, closes the whole notification activity.
                        activity.finish();
                    }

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
                public AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public boolean isActive() {
                    return true;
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
                public void refresh() {
                    // Lets the repository re-show the wait dialog after a checker callback has
                    // dismissed it.
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                }
            });
        }
    }



    /**
     * Looks up the nav controller from the activity's notification host and every widget this
     * screen uses. It must run before setupToolbar, initPinChecker, setupConfirmButton and
     * setupPinTextWatcher, which all read these fields.
     */
    private void bindViews(View v) {

        navController = Navigation.findNavController(activity, R.id.my_nav_host_notyfikacje);

        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {
        }

        // Unlike the theme lookup above, this resolver call has no try, so an exception here
        // leaves bindViews and makes onViewCreated go back.
        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarText = v.findViewById(R.id.new_toolbar_text);

        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);

        pinDialer = (MyNewDialer) v.findViewById(R.id.notyfikacja_potwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // The dialer's fingerprint button stays hidden, so input comes from the typed PIN.
        fingerprintButton.setVisibility(View.INVISIBLE);


        confirmButton = (MyNewButton) v.findViewById(R.id.notyfikacja_potwierdz_button);


    }

    /**
     * Shows the wait dialog and submits the dialer's PIN to the checker that initPinChecker built;
     * the outcome arrives later through the LoginProcedure callbacks. On level 3 and above, the
     * second argument joins the credentials' customer id with only the digits of the credential
     * label, e.g. id "77" and label "A-12" give "7712".
     */
    private void confirmPin(View v) {
        try {
            if (progressDialog != null) {
                progressDialog.show();
            }
            if (pinLevel >= 3) {
                if (securePinChecker != null) {
                    securePinChecker.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getCredentials().getCustomerId() + App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                }
            } else {
                simplePinChecker.submitPin(pinDialer.getPin());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An exception while submitting only hides the dialog, leaving the PIN on the dialer.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

    }


    /**
     * Sets the title, hides the menu, tints the toolbar image with the theme accent and makes the
     * image open the task details. It relies on bindViews having set the toolbar fields.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.potwierdzenie_autoryzacji));
        toolbarMenu.setVisibility(View.GONE);

        Drawable settingsDraw = toolbarImage.getDrawable();
        DrawableCompat.setTint(settingsDraw, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(v -> openAuthDetails(v));

    }

    /**
     * Passes the task and the origin "potwierdz" to the details screen.
     */
    private void openAuthDetails(View v) {
        Bundle arg = new Bundle();
        arg.putParcelable("autoryzacja", authorization);
        arg.putString("from", "potwierdz");

        NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_notyfikacje);
        navController.navigate(R.id.action_notyfikacjaPotwierdzAutoryzacjeFragment_to_notyfikacjeAutoryzacjaSzczegolyFragment, arg);
    }

    private void setupConfirmButton() {

        confirmButton.setOnClickListener(v -> confirmPin(v));
    }

    /**
     * Builds one checker matching pinLevel and leaves the other null, so pinLevel must be read
     * first. Both LoginProcedure implementations behave alike: onKeyDecrypted dismisses the dialog
     * and sends the code with acceptAction, setLocked(true) and hideProgress dismiss it, and
     * showProgress clears the typed PIN.
     */
    private void initPinChecker() {
        try {

            if (pinLevel >= 3) {
                securePinChecker = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public void onKeyDecrypted(String outCode) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {
                            sendAuthorizationResult(acceptAction, outCode, authorization);
                        } catch (Exception e) {

                            e.printStackTrace();

                            sendAuthorizationResult(acceptAction, outCode, authorization);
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
                        // Only clears the dialer; showing the dialog is left to the code that
                        // submits.
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }
                });
            } else {
                simplePinChecker = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public void onKeyDecrypted(String outCode) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {
                            sendAuthorizationResult(acceptAction, outCode, authorization);
                        } catch (Exception e) {

                            e.printStackTrace();

                            sendAuthorizationResult(acceptAction, outCode, authorization);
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
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public AppCompatActivity getActivity() {
                        return activity;
                    }
                });

            }


        } catch (Exception e) {
            // If construction throws, the failure is only printed and both checker fields remain
            // null.
            e.printStackTrace();
        }
    }

    // submits the pin automatically once six digits are entered
    private void setupPinTextWatcher() {
        // Automatic submission is wired only for bank code 9511. The confirm button is then hidden
        // and its listener removed, so the PIN goes in only through this watcher.
        if (bankCode.equalsIgnoreCase("9511")) {
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);


            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Fires each time the text reaches length six, including when a longer entry
                    // is shortened back to six.
                    if (editable.length() == 6) {
                        progressDialog.show();
                        try {
                            if (pinLevel >= 3) {


                                try {


                                    // Before the level-3 submit, a random value is stored
                                    // Base64-encoded under the user id followed by "13" when that
                                    // entry is blank; an existing non-blank entry is kept.
                                    if (SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "13").trim().equalsIgnoreCase("")) {
                                        byte[] imageAsBytes = App.component.clock().generateRandomBytes();
                                        SecurePreferences.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(imageAsBytes, Base64.NO_WRAP));

                                    }


                                } catch (Exception e) {
                                    // If reading or trimming the entry throws, a new random value
                                    // is written anyway.
                                    e.printStackTrace();

                                    byte[] imageAsBytes = App.component.clock().generateRandomBytes();
                                    SecurePreferences.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(imageAsBytes, Base64.NO_WRAP));

                                }

                                // Here the second argument is the user id alone, unlike in
                                // confirmPin.
                                securePinChecker.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                            } else {
                                simplePinChecker.submitPin(pinDialer.getPin());

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }



                    }
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Only inflates the layout; views are bound and listeners set in onViewCreated.
        return inflater.inflate(R.layout.fragment_notyfikacja_potwierdz_autoryzacje,
                container, false);
    }

    @Override
    public void onAction() {
        Bundle arg = new Bundle();
        arg.putParcelable("autoryzacja", authorization);
        arg.putString("from", "potwierdz");

        NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_notyfikacje);
        navController.navigate(R.id.action_notyfikacjaPotwierdzAutoryzacjeFragment_to_notyfikacjeAutoryzacjaSzczegolyFragment, arg);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.rootView = view;

        try {
            // Read before the setup steps because initPinChecker picks the checker from this
            // value.
            pinLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            pinLevel = 1;
        }

        try {
            activity = (NotyfikacjeActivity) getActivity();

            // Without arguments there is no task to answer, so the screen goes back at once.
            if (getArguments() != null) {

                this.bankCode = this.getResources().getString(R.string.bank_knr);
                this.bindViews(view);

                this.acceptAction = getArguments().getString("accept");

                this.authorization = (Task) getArguments().getParcelable("auth");

                // Order matters: bindViews above must come first, and the checker must exist
                // before any submit path is enabled.
                this.setupToolbar();
                this.initPinChecker();
                this.setupConfirmButton();
                // The text watcher is added only when the bank code is 9511 and the app has a
                // non-blank "pin" setting; otherwise the confirm button remains the way to submit.
                if (!bankCode.equalsIgnoreCase("9511") || !App.component.app().hasSetting("pin") || App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                } else {
                    this.setupPinTextWatcher();
                }

            } else {
                activity.onBackPressed();
            }

        } catch (Exception e) {
            // Any failure during setup leaves the screen by going back.
            e.printStackTrace();
            activity.onBackPressed();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    @Override
    public void onStop() {
        super.onStop();
        // Hides the wait dialog when the fragment stops, so it does not stay on screen over other
        // content.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
