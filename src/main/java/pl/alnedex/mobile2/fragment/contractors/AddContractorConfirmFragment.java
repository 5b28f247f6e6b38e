/*
 * Confirms adding the contractor from the kontrahent argument: the user enters a PIN, and the PIN
 * result is sent with the contractor to the repository. The stored config level picks the
 * authenticator: FingerprintAuthenticator for level 3 or above, PinAttemptController otherwise.
 * Both report through matching LoginProcedure callbacks whose onKeyDecrypted passes the result
 * string to sendConfirmation. sendConfirmation may split that string at '#' into two parts,
 * submits them, and on reply navigates to the result screen with wynik, text1, text2 and text3
 * arguments. The confirm button starts submission, or for bank code 9511 with a non-empty pin
 * setting, typing six characters does.
 */
package pl.alnedex.mobile2.fragment.contractors;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ContractorActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

/**
 * Only one authenticator is created, matching configLevel, and the other stays null; each submit
 * path branches on configLevel the same way createAuthenticators does.
 */
public class AddContractorConfirmFragment extends Fragment implements SimpleCallback {

    NavController navController;
    ContractorActivity activity;

    int theme = R.style.LightTheme;
    private String textColor = "#414141";
    /**
     * Replaced by the bank_knr resource in onViewCreated; the value 9511 switches to automatic PIN
     * submission.
     */
    private String bankCode = "0000";

    private ConstraintLayout rootLayout;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private MyNewButton confirmButton;

    private Contractor2 contractor;
    /**
     * Read once in onViewCreated to pick the authenticator and submit path; sendConfirmation reads
     * its own local copy.
     */
    private int configLevel;
    /**
     * Wait dialog shown around PIN checks and requests, and dismissed by the callbacks and in
     * onDestroyView.
     */
    private Dialog progressDialog;

    private MyNewFingerprintDialerButton fingerprintButton;
    private MyNewDialer pinDialer;

    private boolean confirmed = false;
    private String pendingNote = "";
    private boolean sent = false;
    private String lastStatus = "0";
    private int retryCount = 0;
    private String pendingPin = "";
    private String pendingCode = "";
    private String pendingReason = "";

    private PinAttemptController pinAuth;
    private FingerprintAuthenticator fingerprintAuth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_contractor_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = (ContractorActivity) getActivity();

        bankCode = getResources().getString(R.string.bank_knr);
        try {
            // Stored level keyed by the session user id followed by "15"; any failure falls back
            // to 1, which selects the plain PIN controller.
            configLevel = Integer.parseInt(SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception ex) {
            configLevel = 1;
        }

        if (getArguments() != null) {
            // If no arguments arrive, contractor stays null and the decrypt callbacks skip
            // sending.
            contractor = (Contractor2) getArguments().getParcelable("kontrahent");
        } else {
            activity.finish();
        }

        // Order matters: bindViews creates the dialog, nav controller and dialer that the click
        // listener and the authenticators use, and the authenticators must exist before any PIN is
        // submitted.
        bindViews(view);
        setConfirmClickListener();
        createAuthenticators();

        // For bank code 9511 with a non-blank pin setting, watchPinInput replaces the confirm
        // button with automatic submission.
        if(bankCode.equalsIgnoreCase("9511")) {
            if (App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                watchPinInput();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void sendConfirmation(String str, Contractor2 user) {
        // This local copy hides the field; it is read again here each time a PIN result arrives.
        int configLevel = 1;
        try {
            configLevel = Integer.parseInt(SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception ex) {
            configLevel = 1;
        }

        String[] pass = new String[2];
        try {
            // The string is split only when '#' comes after its first character and the level is 2
            // or more. Example: "ab#cd" gives [ab, cd] and "ab#" gives [ab, ""] because of the -1
            // limit. "#cd", or any string at level 1, is sent whole as pass[0] with an empty
            // pass[1].
            if(str.indexOf("#")>0 && configLevel >= 2) {
                pass = str.split("#", -1);
                try {
                    if(pass[0]==null)
                        pass[0]="";
                    if(pass[1]==null)
                        pass[1]="";
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                pass[0] = str;
                pass[1] = "";
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Any exception while splitting leaves both parts empty.
            pass[0] = "";
            pass[1] = "";
        }

        // pass is reassigned above, so the anonymous host cannot capture it; these locals are what
        // it captures instead.
        String finalStr = pass[0];
        String finalStr1 = pass[1];

        App.component.repository().submit(user, finalStr, finalStr1, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                // Supplies the active customer to the repository for this submission.
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null && !activity.isFinishing())
                    progressDialog.dismiss();

                Bundle bundle;
                // Success needs a reply that is neither empty nor error and an OK result on the
                // session's last response; both outcomes navigate to the same result screen and
                // differ only in the bundle.
                if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    String resultData = data.split("#")[0];
                    bundle = new Bundle();
                    bundle.putBoolean("wynik", true);
                    bundle.putString("text1", getString(R.string.dyspozycja_przyjeta));
                    bundle.putString("text2", "");
                    bundle.putString("text3", "");
                } else {
                    // On failure text1 is the server message when it is not blank, otherwise
                    // empty; text2 and text3 always hold the fixed failure strings.
                    if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        bundle = new Bundle();
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    } else {
                        bundle = new Bundle();
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }

                    bundle.putString("text2", getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", getString(R.string.sprobuj_ponownie_pozniej));
                }

                navController.navigate(R.id.action_addContractorConfirmFragment_to_addContractorResultFragment, bundle);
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
                // Shows the wait dialog while the request runs; setData dismisses it.
                progressDialog.show();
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
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    //BINDING VIEWS
    private void bindViews(View view) {
        // Created here so the toolbar handler and the authenticator callbacks can show and dismiss
        // it.
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);
        navController = Navigation.findNavController(activity, R.id.my_nav_host_contractor_fragment);

        theme = R.style.LightTheme;
        try {
            // If theme resolution throws, the LightTheme value set just above stays.
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {

        }

        TypedArray a = activity.getTheme().obtainStyledAttributes(theme,
                new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        rootLayout = view.findViewById(R.id.kontrahent_potwierdz_root);
        // Only LightTheme gets the light background; any other resolved theme gets the dark one.
        if(theme == R.style.LightTheme) {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.light_bg));
        } else {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.dark_bg));
        }

        confirmButton = view.findViewById(R.id.kontrahent_potwierdz_button);

        pinDialer = view.findViewById(R.id.kontrahent_potwierdz_dialer);

        // The dialer's fingerprint key stays invisible on this screen.
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        fingerprintButton.setVisibility(View.INVISIBLE);
    }

    //SETTING VIEWS ACTIONS
    private void onConfirmClick(View view) {
        // Shows the wait dialog, then passes the dialer's PIN to whichever authenticator exists;
        // at level 3 or above the session user id goes with it. Any exception dismisses the dialog
        // so the screen stays usable.
        try {
            if (progressDialog != null)
                progressDialog.show();

            if (configLevel >= 3) {
                if (fingerprintAuth != null) {
                    fingerprintAuth.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());
                }
            } else {
                pinAuth.submitPin(pinDialer.getPin());
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    //INITIALIZING VIEWS
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.potwierdz_operacje));
        toolbarMenu.setVisibility(View.GONE);
        Drawable cancel = toolbarImage.getDrawable();
        DrawableCompat.setTint(cancel, ThemeColors.getInstance().getAccentColor());

        // Shows the wait dialog before handing control to the activity's back handling.
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog != null)
                    progressDialog.show();
                activity.onBackPressed();
            }
        });
    }

    private void setConfirmClickListener() {
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    private void createAuthenticators() {
        // Both LoginProcedure implementations behave the same: onKeyDecrypted dismisses the wait
        // dialog and sends, setLocked(true) and hideProgress dismiss it, and showProgress clears
        // the entered PIN.
        if (configLevel >= 3) {
            fingerprintAuth = new FingerprintAuthenticator(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public void onKeyDecrypted(String data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // Sending is skipped when no contractor came in the arguments.
                    if (contractor != null)
                    {
                        sendConfirmation(data, contractor);
                    }
                }

                @Override
                public void setLocked(boolean locked) {
                    if (locked) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                }

                @Override
                public void showProgress() {
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });
        } else {
            // Levels below 3, the fallback level 1 included, use the plain PIN controller.
            pinAuth = new PinAttemptController(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return activity;
                }

                @Override
                public void onKeyDecrypted(String data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    if (contractor != null)
                    {
                        sendConfirmation(data, contractor);
                    }
                }

                @Override
                public void setLocked(boolean locked) {
                    if (locked) {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                }

                @Override
                public void showProgress() {
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onAction() {

    }

    private void watchPinInput() {
        if(bankCode.equalsIgnoreCase("9511")) {
            // The button is hidden and its listener removed, so on this path the PIN can only be
            // sent by typing it.
            confirmButton.setVisibility(View.GONE);
            confirmButton.setOnClickListener(null);

            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Submits when the input length is exactly six; editing it away from six and
                    // back submits again.
                    if(s.length() == 6) {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        try {
                            if (configLevel >= 3) {
                                fingerprintAuth.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());
                            } else {
                                pinAuth.submitPin(pinDialer.getPin());
                            }
                        } catch(Exception ex) {
                            // Exceptions are swallowed after the wait dialog is dismissed.
                            if (progressDialog != null)
                                progressDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the wait dialog when the view is torn down, so it does not stay on screen
        // after the fragment's view is gone.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

}
