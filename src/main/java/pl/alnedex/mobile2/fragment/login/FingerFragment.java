/*
 * Runs a fingerprint login screen: when the device and FingerprintHelper allow it, authentication
 * starts on resume and is cancelled on pause or when the activity calls onSwitch. A successful
 * scan hands a Cipher to onCipher, which decrypts the current order's stored fingerprint data and
 * passes the text to performLogin. performLogin splits that text according to the login mode and
 * calls the repository login. An OK response may re-encrypt and store the first part, then loads
 * user data or opens the next screen; failures show messages. Most fallback paths, including the
 * login button, navigate to the dialer fragment.
 */
package pl.alnedex.mobile2.fragment.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.adapter.CipherCallback;
import pl.alnedex.mobile2.crypto.PinCipher;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.LoginDialog;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Implements LogActivity.LogActivityListener so that, once registered in onViewCreated, the
 * activity can call onSwitch to stop a running scan.
 */
public class FingerFragment extends Fragment implements LogActivity.LogActivityListener {

    /**
     * Set in onViewCreated by casting getActivity(), outside any try block, so the fragment must
     * be hosted by a LogActivity or creation fails with a ClassCastException.
     */
    LogActivity activity;
    NavController navController;

    private View rootView;

    private ConstraintLayout rootLayout;
    private TextView fingerprintLabel;
    private ImageView fingerprintImage;
    private MyTextView loginButton;

    private FingerprintHelper fingerprintHelper;

    /**
     * Read from secure preferences in onViewCreated and set to 1 when that read fails.
     * performLogin splits on '#' only when this is 2 or more, and a successful login in mode 2
     * stores 3 in preferences without changing this field.
     */
    private int loginMode;

    private Dialog dialog = null;

    /**
     * Created in bindViews, shown by the login host's refresh and dismissed first thing in its
     * setData.
     */
    LoginDialog loadingDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_finger, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        activity = (LogActivity) getActivity();

        try {
            // The key is the user id followed by "15"; for example, user id "42" gives key "4215".
            // A missing order, a null string or a non-numeric value throws, and the catch falls
            // back to mode 1.
            loginMode = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e){
            e.printStackTrace();
            loginMode = 1;
        }

        // bindViews must run before setupFingerprint, because the fallback branch there uses
        // navController. An exception in any step skips the later ones and is only printed.
        try {
            bindViews(view);
            setButtonListener();
            setupFingerprint();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Registers this fragment with the activity, which can then call onSwitch on
            // it.
            activity.setListener((LogActivity.LogActivityListener) this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onActivityCreated(Bundle outState) {
        super.onActivityCreated(outState);
    }

    /**
     * Binds layout item views to references
     */
    private void bindViews(View view) {
        loadingDialog = new LoginDialog(activity, App.component.clock().resolveThemeResId(activity));

        // Looked up from the activity's login nav host, so every navigate call in this class acts
        // on that graph.
        navController = Navigation.findNavController(activity, R.id.login_nav_host_fragment);
        rootLayout = view.findViewById(R.id.finger_fragment_root_view);
        fingerprintLabel = view.findViewById(R.id.dialer_fingerprint_label);
        loginButton = view.findViewById(R.id.finger_fragment_button);
        fingerprintImage = view.findViewById(R.id.dialer_fingerprint_image_view);


        activity.setDialerTheme(false);
    }


    /**
     * Sets onClick listeners to buttons
     */
    private void setButtonListener() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking the current destination keeps navigate from running after this fragment
                // is no longer current, for example on a second quick tap, where the action id
                // would not resolve and NavController would throw.
                if(navController.getCurrentDestination().getId() == R.id.fingerFragment) {
                    navController.navigate(R.id.action_fingerFragment_to_dialerFragment);
                }
            }
        });
    }

    /**
     * Performs initialization of @{@link FingerprintHelper} object and binds fingerprint logging
     */
    private void setupFingerprint() {
        // The no-argument helper is used only for the capability check. Below API 23, or when the
        // check fails, fingerprintHelper stays null, which makes onResume, onPause and onSwitch do
        // nothing, and the user is sent to the dialer instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && new FingerprintHelper().canUseFingerprintLogin()) {
            fingerprintHelper = new FingerprintHelper(new CipherCallback() {
                @Override
                public void onStart() {
                    // Tints the icon red, and pulseIcon restores the accent colour 300 ms later,
                    // so the red shows only briefly.
                    fingerprintLabel.setText(getString(R.string.wykonaj_ponownie));
                    final Drawable drawable = fingerprintImage.getDrawable();
                    DrawableCompat.setTint(drawable, Color.RED);

                    pulseIcon();
                }

                @Override
                public void onCipher(Cipher cipher) {
                    try {
                        final Drawable drawable = fingerprintImage.getDrawable();
                        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

                        String message;
                        String alias;

                        // The stored data is expected as two parts separated by ';'; for example,
                        // "a;b" gives message "a" and alias "b". With no ';', including empty
                        // data, split[1] throws ArrayIndexOutOfBoundsException, which reaches the
                        // last catch and is ignored.
                        String decode = App.component.session().getCurrentOrder().getCredentials().getFingerprintData();
                        String[] split = decode.split(";");
                        message = split[0];
                        alias = split[1];

                        // The second part only has to be valid Base64; its value is not used here
                        Base64.decode(alias.getBytes(), Base64.DEFAULT);

                        // Only the first part is decrypted, using the cipher the helper passes in
                        // after the scan, and the result is read as UTF-8.
                        byte[] encryptedBytes = Base64.decode(message.getBytes(), Base64.DEFAULT);
                        byte[] decrypted = cipher.doFinal(encryptedBytes);

                        String decryptedPin = new String(decrypted, "UTF-8");

                        // The decrypted text becomes performLogin's first argument. Whitelisted
                        // accounts log in only when the activity's login token is non-blank and
                        // pass it as the second argument; other accounts pass an empty string.
                        if(App.component.clock().isWhitelistedAccount()) {
                            if(!activity.getLoginToken().trim().equalsIgnoreCase("")){
                                performLogin(decryptedPin, activity.getLoginToken());
                            }
                        } else {
                            performLogin(decryptedPin, "");
                        }

                    } catch (IllegalBlockSizeException | BadPaddingException | IllegalArgumentException e) {
                        // Invalid Base64 or a failed decryption clears the order's fingerprint
                        // data, persists all orders under key "1" after clearCachedDetails, and
                        // moves the user to the dialer, so the stored data no longer holds the
                        // value that failed.
                        App.component.session().getCurrentOrder().getCredentials().setFingerprintData("");
                        String string = App.component.clock().toJson(App.component.clock().clearCachedDetails(App.component.session().getOrders()));
                        SecurePreferences.companion.getInstance().putString("1", string);

                        if (navController.getCurrentDestination().getId() == R.id.fingerFragment) {
                            navController.navigate(R.id.action_fingerFragment_to_dialerFragment);
                        }
                    } catch (Exception ee){

                    }
                }

                // onSuccess, onFailure and onCancel all lead to the dialer through the same
                // guarded navigate; the login itself starts only from onCipher.
                @Override
                public void onSuccess() {
                    if (navController.getCurrentDestination().getId() == R.id.fingerFragment) {
                        navController.navigate(R.id.action_fingerFragment_to_dialerFragment);
                    }
                }

                @Override
                public void onFailure() {
                    if (navController.getCurrentDestination().getId() == R.id.fingerFragment) {
                        navController.navigate(R.id.action_fingerFragment_to_dialerFragment);
                    }
                }

                @Override
                public void onCancel() {
                    if (navController.getCurrentDestination().getId() == R.id.fingerFragment) {
                        navController.navigate(R.id.action_fingerFragment_to_dialerFragment);
                    }
                }

                // Resets the icon tint to the accent colour after 300 ms, on the main thread
                private void pulseIcon() {
                    fingerprintImage.postDelayed(() -> {
                        Drawable drawable = fingerprintImage.getDrawable();
                        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
                    }, 300L);
                }
            });
        } else {
            if(navController.getCurrentDestination().getId() == R.id.fingerFragment) {
                navController.navigate(R.id.action_fingerFragment_to_dialerFragment);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Authentication starts only when a helper exists, fingerprint login is still usable and
        // an IV has been saved; otherwise the method returns and the user stays on this screen
        // with the login button. If authenticate throws, the user falls back to the dialer.
        if (fingerprintHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerprintHelper.canUseFingerprintLogin() || !fingerprintHelper.hasSavedIv()) {
                return;
            }
            try {
                fingerprintHelper.authenticate();
            } catch (Exception e) {
                e.printStackTrace();
                if(navController.getCurrentDestination().getId() == R.id.fingerFragment) {
                    navController.navigate(R.id.action_fingerFragment_to_dialerFragment);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses the same conditions as onResume, so a scan is cancelled only when one could have
        // been started. Errors are ignored.
        if (fingerprintHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerprintHelper.canUseFingerprintLogin() || !fingerprintHelper.hasSavedIv()) {
                return;
            }
            try {
                fingerprintHelper.cancelAuthentication();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Exceptions are ignored here, for example when activity is still null because
            // onViewCreated never ran.
            activity.onDialerStopped();
        }catch (Exception e){

        }
    }

    @Override
    public void onSwitch() {
        // Mirrors onPause, but prints errors; the activity calls it through the listener
        // registered in onViewCreated.
        if (fingerprintHelper != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!fingerprintHelper.canUseFingerprintLogin() || !fingerprintHelper.hasSavedIv()) {
                return;
            }
            try {
                fingerprintHelper.cancelAuthentication();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Splits the first argument into two parts and passes them with the second argument to the
     * repository login. For example, "1234#5678" in mode 2 gives "1234" and "5678"; in mode 1 it
     * gives "1234#5678" and "". Text starting with '#' has index 0 and is not split.
     */
    private void performLogin(String orderNumber, String pin){

        String ordNum[] = new String[2];

        try {
            if (orderNumber.indexOf("#") > 0 && loginMode >= 2) {
                ordNum = orderNumber.split("#");

                try {
                    if(ordNum[0] == null){
                        ordNum[0] = "";
                    }
                    if(ordNum[1] == null){
                        ordNum[1] = "";
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            else {
                ordNum[0] = orderNumber;
                ordNum[1] = "";
            }
        } catch (Exception e){
            // Reached, for example, when orderNumber is null; both parts then become empty
            // strings.
            e.printStackTrace();
            ordNum[0] = "";
            ordNum[1] = "";
        }

        // ordNum is reassigned by split, so it is not effectively final; this copy lets the
        // anonymous ScreenHost below capture the array.
        String finalOrdNum[] = ordNum;

        // The host returns null for the user, post and container. refresh runs while the login is
        // in progress, and setData receives the result string.
        App.component.repository().login(finalOrdNum[0], finalOrdNum[1], pin,new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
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
                try {
                    // Hiding the button and removing its listener stops the user from leaving for
                    // the dialer while the login request is running.
                    loginButton.setVisibility(View.INVISIBLE);
                    loginButton.setOnClickListener(null);

                    if (loadingDialog != null) loadingDialog.show();
                } catch (Exception e) {
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public void setData(String dat) {
                if (loadingDialog != null) loadingDialog.dismiss();

                // Success needs both the returned string and the current order's last response
                // result to equal "OK", compared case-insensitively.
                if(!dat.equalsIgnoreCase("error") && dat.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")){

                    if (dat.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                        try {
                            // In mode 2, when the value under the user id plus "13" and the first
                            // part are both non-blank, the first part is encrypted with PinCipher
                            // and stored under the user id plus "14". The mode is then set to 3,
                            // the order's encrypted key is cleared and the orders are persisted
                            // under "1". For example, user id "42" uses keys "4213", "4214" and
                            // "4215". A null preference value throws, is printed, and the login
                            // still goes on below.
                            if (loginMode == 2) {
                                if (!SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "13").trim().equalsIgnoreCase("")) {
                                    if (!finalOrdNum[0].trim().equalsIgnoreCase("")) {
                                        String encryptedPin = new PinCipher(App.component.session().getCurrentOrder().getUserId(), App.component.session().getCurrentOrder()).encrypt(finalOrdNum[0]);
                                        SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "14", encryptedPin);
                                        SecurePreferences.companion.getInstance().putObject(App.component.session().getCurrentOrder().getUserId() + "15", 3);

                                        App.component.session().getCurrentOrder().getCredentials().setEncryptedKey("");


                                        ArrayList<Order> list = App.component.session().getOrders();
                                        ArrayList<Order> logins = App.component.clock().clearCachedDetails(list);
                                        String json = App.component.clock().toJson(logins);
                                        SecurePreferences.companion.getInstance().putString("1", json);
                                    }
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        // When settings ask for user data, the next screen opens only after
                        // loadUserData finishes with an OK result; otherwise it opens at once.
                        if (App.component.app().getSettings().shouldLoadUserData()) {
                            App.component.repository().loadUserData(new ScreenHost() {
                                @Override
                                public Customer getUser() {
                                    return App.component.app().findActiveItem();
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

                                }

                                @Override
                                public ViewGroup getContainer() {
                                    return null;
                                }

                                @Override
                                public void setData(Object dat) {
                                    // If the result after loading user data is not OK, no
                                    // navigation happens here.
                                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                                        // hasPendingTarget() decides the branch: true calls
                                        // openPendingTarget(), false calls openMain().
                                        if(activity.hasPendingTarget()) activity.openPendingTarget();
                                        else activity.openMain();
                                    }
                                }

                                @Override
                                public boolean isActive() {
                                    return true;
                                }

                                @Override
                                public AppCompatActivity getHostActivity() {
                                    return activity;
                                }
                            });
                        }
                        else {

                            if(activity.hasPendingTarget()) activity.openPendingTarget();
                            else activity.openMain();
                        }
                    }
                } else {
                    try {
                        // NOK_APP403 and NOK_APP500 show the generic failure text. Other codes
                        // show the server message: ERR_PK is Base64-decoded and then rendered as
                        // HTML, ERR_PK2 is rendered as HTML directly, any other code is shown as
                        // plain text, and a blank message falls back to the generic text. Any
                        // exception, such as a missing response, is ignored, so nothing is shown.
                        if (App.component.session().getCurrentOrder().getLastResponse().getErrorCode().equalsIgnoreCase("NOK_APP403") || App.component.session().getCurrentOrder().getLastResponse().getErrorCode().equalsIgnoreCase("NOK_APP500")) {
                            activity.showMessage(getString(R.string.nieudane_logowanie), false, false, true, false, "");
                        } else {
                            if (!App.component.session().getCurrentOrder().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                                if (App.component.session().getCurrentOrder().getLastResponse().getErrorCode().equalsIgnoreCase("ERR_PK")) {
                                    // new String(bytes) uses the platform default charset, which
                                    // is UTF-8 on Android.
                                    byte[] bytes = Base64.decode(App.component.session().getCurrentOrder().getLastResponse().getMessage().getBytes(), Base64.DEFAULT);
                                    String decoded = new String(bytes);
                                    activity.showHtmlMessage(Html.fromHtml(decoded));
                                } else if (App.component.session().getCurrentOrder().getLastResponse().getErrorCode().equalsIgnoreCase("ERR_PK2"))
                                    activity.showHtmlMessage(Html.fromHtml(App.component.session().getCurrentOrder().getLastResponse().getMessage()));
                                else
                                    activity.showMessage(App.component.session().getCurrentOrder().getLastResponse().getMessage(), false, false, true, false, "");
                            } else {
                                activity.showMessage(getString(R.string.nieudane_logowanie), false, false, true, false, "");
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }

            // Always reports active and returns the hosting LogActivity, so the repository can
            // deliver results to this fragment's activity.
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }
}
