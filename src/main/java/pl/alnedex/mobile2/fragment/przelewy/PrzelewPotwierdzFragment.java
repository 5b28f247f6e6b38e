/*
 * Runs the confirmation step of the transfer flow inside PrzelewyActivity. It shows a header,
 * takes a PIN on the dialer and, once a verifier hands back the decrypted key, sends the matching
 * repository request and opens the result screen. The arguments read in onViewCreated (payment,
 * account, transfer type, action, scheduled item) and the activity's transfer kind string together
 * pick one of five paths: a foreign, domestic, zdefiniowany or oczekujacy send, a pending
 * deletion, or saving a scheduled item. All five senders split the key the same way by the user's
 * stored credential level. Each send callback closes the shared wait dialog, turns the reply and
 * the session's last response into a success flag plus three text lines, and navigates with them.
 * onViewCreated must run initViews before the button and verifier setup, because both rely on the
 * dialog, dialer and nav controller it assigns.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ExchangeRate;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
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
 * Implements SimpleCallback through onAction. Every network request here starts from a verifier's
 * onKeyDecrypted callback, never directly from a click, so nothing is sent until a PIN has been
 * verified.
 */
public class PrzelewPotwierdzFragment extends Fragment implements SimpleCallback {

    /**
     * Looked up in initViews. Every send callback and every back action navigates through it, so
     * it must be set before any verifier can call back.
     */
    NavController navController;
    /**
     * Host activity, cast in onViewCreated. Its transfer kind string is the mode that decides the
     * title, the back action and which sender runs. It also supplies the pending transfer and the
     * collected device id at send time.
     */
    PrzelewyActivity activity;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private TextView step3Title;
    private TextView step3Label;
    private RelativeLayout step3Layout;
    private ConstraintLayout rootLayout;
    private MyNewButton confirmButton;
    private MyNewDialer pinDialer;
    /**
     * Filled in initViews from the text2pom attribute of the resolved theme; the constructor value
     * only holds until then.
     */
    private String accentColor;
    /**
     * Set to LightTheme, then replaced by the clock component's choice in initViews. An exact
     * LightTheme match picks the light background.
     */
    int themeStyle;
    /**
     * One wait dialog shared by every path. It is shown on confirm, by refresh and by the toolbar
     * arrow, and dismissed on decryption, lock, failure, result and in onStop. Every use checks
     * for null, because it only exists after initViews.
     */
    private Dialog loadingDialog;

    /**
     * Replaced in onViewCreated by the bank_knr string resource. When it equals the value tested
     * in onViewCreated and watchPinInput, a six-character entry submits itself and the confirm
     * button is hidden.
     */
    private String bankAccountPrefix;
    /**
     * Credential level parsed in onViewCreated, falling back to 1. A value of 3 or more selects
     * FingerprintAuthenticator with a derived key; anything lower selects PinAttemptController.
     */
    private int authLevel;
    /**
     * Used when authLevel is below 3. createPinVerifier builds exactly one of this and
     * pinVerifier, so the other stays null for the whole life of the fragment.
     */
    private PinAttemptController codeVerifier;
    /**
     * Used when authLevel is 3 or more. It takes the PIN together with a key made of the customer
     * id and the digits of the credentials label.
     */
    private FingerprintAuthenticator pinVerifier;
    /**
     * Taken from the dialer and hidden in initViews; nothing in this class makes it visible again.
     */
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Read from the "payment" argument. A non-null payment together with a non-blank transferType
     * sends the decrypted key to dispatchPayment ahead of every other case.
     */
    private Payment payment;
    /**
     * Read from the "rachunek" argument. When present, a successful send reloads it, and it is
     * passed back when the user returns to the details screen.
     */
    private MedicalRecord account;
    /**
     * Read from the "typ_przelewu" argument and may stay null. Codes such as dw, qr, any, sp, us
     * and own choose the title and the send method. It is handed back under the "typ" key.
     */
    private String transferType;
    private Item scheduledTransfer; //zdefiniowany przelew

    private boolean confirmed = false;
    private String remark;
    private boolean isProcessing;
    private String statusCode;
    private int retryCount;

    private ArrayList<ExchangeRate> items;
    /**
     * Passed to every domestic send. onViewCreated sets it to "true" only for a qr type; otherwise
     * it stays "".
     */
    private String qrFlag;
    private String pendingRef;

    /**
     * Read from "akcja" and never left null. In the shown code only the value usun_oczekujacy has
     * any effect, and only in oczekujacy mode.
     */
    private String action;

    /**
     * Only sets defaults. onViewCreated and initViews overwrite the theme, the bank prefix and the
     * argument-backed fields, so these values matter only if a callback fires before them.
     */
    public PrzelewPotwierdzFragment() {
        accentColor = "#414141";
        themeStyle = R.style.LightTheme;
        bankAccountPrefix = "0000";
        confirmed = false;
        remark = "";
        isProcessing = false;
        statusCode = "0";
        retryCount = 0;
        items = new ArrayList<>();
        qrFlag = "";
        pendingRef = "";
        action = "";
    }

    /*
    przelew europejski
     */
    private void submitPayment(String pin, Payment payment) {
        // A literal "error" key (case ignored) sends nothing. The verifier callback has already
        // dismissed the wait dialog, so the screen simply stays on the dialer.
        if (!pin.equalsIgnoreCase("error")) {
            // Slot 0 is sent as the main key and slot 1 as the separate second part. Every branch
            // below leaves both slots filled, with "" as the fallback.
            String[] finalRef = new String[2];
            int credLevel = 1;
            try {
                // The level is stored per user under the user id followed by a fixed suffix. A
                // missing or non-numeric value leaves it at 1, so the key is then sent whole.
                credLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception e) {
            }

            // od poziomu 2 druga czesc po '#' jest przekazywana osobno
            try {
                // indexOf > 0 needs a '#' after at least one character. At level 2, "1234#ab"
                // gives "1234" and "ab", and "1234#" gives "1234" and "" because the -1 limit
                // keeps trailing empty parts. "#ab" has its '#' at index 0, so it is sent whole
                // with an empty second part.
                if (pin.indexOf("#") > 0 && credLevel >= 2) {
                    finalRef = pin.split("#", -1);
                    try {
                        if (finalRef[0] == null) {
                            finalRef[0] = "";
                        }
                        if (finalRef[1] == null) {
                            finalRef[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    finalRef[0] = pin;
                    finalRef[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the split fails in any way, both parts become empty strings and the request
                // is still sent.
                finalRef[0] = "";
                finalRef[1] = "";
            }

            // Foreign send: the main key, the payment's code, the payment and the second key part.
            // The anonymous ScreenHost receives the outcome in setData and drives the dialog
            // through refresh.
            App.component.repository().sendForeignTransfer(finalRef[0], payment.getCode(), payment, finalRef[1], new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    // This host supplies no user, live data, current post or container; only the
                    // activity and the callbacks are used.
                    return null;
                }

                @Override
                public void setData(String data) {

                    // Skips the dismiss once the activity is finishing, so the dialog is not
                    // touched while its window is being torn down.
                    if (loadingDialog != null && !activity.isFinishing()) {
                        loadingDialog.dismiss();
                    }

                    String messageToUser = "";
                    String messageToUser1 = "";
                    String messageToUser2 = "";
                    boolean b = true;
                    String ref = "";
                    Bundle args = null;

                    // A reply of "error" or "" (case ignored) is a failure. It shows the server
                    // message from the last response, if that message is non-blank, followed by
                    // the two fixed failure strings.
                    if (data.equalsIgnoreCase("error")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else if (data.equalsIgnoreCase("")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else {
                        // A non-empty reply counts as success only when the session's last
                        // response result equals "OK", case ignored. Any other result takes the
                        // same failure texts.
                        if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                            b = false;
                            if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                                messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                            messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                            messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                        } else {

                            if (account != null) {
                                // On success the account, if an argument supplied one, is reloaded
                                // through the activity before the result screen opens.
                                activity.loadAccountDetails(account);
                            }
                            b = true;
                            // The reference is the text before the first '#'. For example, a reply
                            // "R42#x" gives "R42", shown after the nr_ref label; a reply with no
                            // '#' is used whole.
                            String[] finalRef = data.split("#");
                            ref = finalRef[0];
                            messageToUser1 = getString(R.string.transakcja_przyjeta);
                            messageToUser2 = getString(R.string.nr_ref) + " " + ref;
                            messageToUser = "";

                        }
                    }

                    // The result screen gets the flag under "wynik", and the server or acceptance
                    // text, the second line and the retry hint under "text1", "text2" and "text3".
                    args = new Bundle();
                    args.putBoolean("wynik", b);
                    args.putString("text1", messageToUser1);
                    args.putString("text2", messageToUser2);
                    args.putString("text3", messageToUser);
                    navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewWynikFragment, args);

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
                    // Shows the wait dialog whenever the repository calls refresh; setData closes
                    // it again.
                    if (loadingDialog != null)
                        loadingDialog.show();
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    // Returns true here, as the domestic, deletion and reload hosts do. The
                    // oczekujacy, zdefiniowany and save hosts return false.
                    return true;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }
            });
        }
    }

    /*
    przelew oczekujacy
     */
    private void submitPaymentFromAccount(String pin, Payment payment) {
        // Same guard as the foreign sender: a literal "error" key sends nothing.
        if (!pin.equalsIgnoreCase("error")) {
            String[] finalRef = new String[2];
            int credLevel = 1;
            try {
                // The level is read again on every send rather than taken from authLevel, so it
                // uses whatever is stored at the moment of sending.
                credLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception e) {
            }

            // od poziomu 2 druga czesc po '#' jest przekazywana osobno
            try {
                if (pin.indexOf("#") > 0 && credLevel >= 2) {
                    // With three parts, as in "a#b#c", only "a" and "b" are sent, and the rest is
                    // dropped.
                    finalRef = pin.split("#", -1);
                    try {
                        if (finalRef[0] == null) {
                            finalRef[0] = "";
                        }
                        if (finalRef[1] == null) {
                            finalRef[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    finalRef[0] = pin;
                    finalRef[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                finalRef[0] = "";
                finalRef[1] = "";
            }

            // The code sent here comes from activity.getPendingTransfer(), while the other payment senders
            // take it from the payment.
            App.component.repository().modifyPending(finalRef[0], payment, String.valueOf(activity.getPendingTransfer().getCode()), finalRef[1], new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    // The dialog is dismissed first, so it is gone before the navigation below
                    // opens the result screen.
                    if (loadingDialog != null && !activity.isFinishing()) {
                        loadingDialog.dismiss();
                    }

                    String messageToUser = "";
                    String messageToUser1 = "";
                    String messageToUser2 = "";
                    boolean b = true;
                    String ref = "";
                    Bundle args = null;

                    if (data.equalsIgnoreCase("error")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else if (data.equalsIgnoreCase("")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else {
                        // Same "OK" check as the other senders: the reply text alone does not
                        // decide success.
                        if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                            b = false;
                            if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                                messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                            messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                            messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                        } else {

                            if (account != null) {
                                // Success reloads through reloadAccount, which fetches products
                                // from the repository, instead of the activity method used by the
                                // foreign and domestic senders.
                                reloadAccount(account);
                            }
                            b = true;
                            // The reference is split out, but text2 is not set, so on success the
                            // result screen gets an empty second line.
                            String[] finalRef = data.split("#");
                            ref = finalRef[0];
                            messageToUser1 = getString(R.string.transakcja_przyjeta);
                            messageToUser = "";

                        }
                    }

                    args = new Bundle();
                    args.putBoolean("wynik", b);
                    args.putString("text1", messageToUser1);
                    args.putString("text2", messageToUser2);
                    args.putString("text3", messageToUser);
                    navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewWynikFragment, args);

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
                    if (loadingDialog != null)
                        loadingDialog.show();
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    // Returns false, like the zdefiniowany and save hosts.
                    return false;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }
            });
        }
    }

    /*
    przelew dowolny, wlasny, QR, split i podatkowy
     */
    private void submitPaymentWithType(String pin, Payment payment, String deviceId) {
        // A literal "error" key stops here before any request is made.
        if (!pin.equalsIgnoreCase("error")) {
            String[] finalRef = new String[2];
            int credLevel = 1;
            try {
                // Parse failures are swallowed silently and keep the level at 1.
                credLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception e) {
            }

            // od poziomu 2 druga czesc po '#' jest przekazywana osobno
            try {
                // The second part is only separated from level 2 up. At level 1 a '#' stays inside
                // the main key.
                if (pin.indexOf("#") > 0 && credLevel >= 2) {
                    finalRef = pin.split("#", -1);
                    try {
                        if (finalRef[0] == null) {
                            finalRef[0] = "";
                        }
                        if (finalRef[1] == null) {
                            finalRef[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    finalRef[0] = pin;
                    finalRef[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                finalRef[0] = "";
                finalRef[1] = "";
            }

            // Domestic send for the us, sp, own, any and qr types. It passes the key, the payment
            // and its code, the second key part, the device id chosen in dispatchPayment, and
            // qrFlag.
            App.component.repository().sendDomesticTransfer(finalRef[0], payment, payment.getCode(), finalRef[1], deviceId, qrFlag, new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    if (loadingDialog != null && !activity.isFinishing()) {
                        loadingDialog.dismiss();
                    }

                    String messageToUser = "";
                    String messageToUser1 = "";
                    String messageToUser2 = "";
                    boolean b = true;
                    String ref = "";
                    Bundle args = null;

                    // Failure handling matches the foreign sender. When the last response message
                    // is blank, text1 stays empty and only the fixed strings show.
                    if (data.equalsIgnoreCase("error")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else if (data.equalsIgnoreCase("")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else {
                        if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                            b = false;
                            if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                                messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                            messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                            messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                        } else {

                            if (account != null) {
                                activity.loadAccountDetails(account);
                            }
                            b = true;
                            // Same reference rule: the text before the first '#' follows the
                            // nr_ref label in text2.
                            String[] finalRef = data.split("#");
                            ref = finalRef[0];
                            messageToUser1 = getString(R.string.transakcja_przyjeta);
                            messageToUser2 = getString(R.string.nr_ref) + " " + ref;
                            messageToUser = "";

                        }
                    }

                    args = new Bundle();
                    args.putBoolean("wynik", b);
                    args.putString("text1", messageToUser1);
                    args.putString("text2", messageToUser2);
                    args.putString("text3", messageToUser);
                    navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewWynikFragment, args);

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
                    if (loadingDialog != null)
                        loadingDialog.show();
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    // Returns true, like the foreign sender.
                    return true;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }
            });
        }
    }

    /*
    przelew zdefiniowany
     */
    private void submitPaymentWithRef(String pin, Payment payment, String deviceId, String ref) {
        // Same "error" guard as the other senders.
        if (!pin.equalsIgnoreCase("error")) {
            String[] finalRef = new String[2];
            int credLevel = 1;
            try {
                credLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception e) {
            }

            // od poziomu 2 druga czesc po '#' jest przekazywana osobno
            try {
                // A PIN containing a '#' at level 2 or above is split. Any other PIN goes whole
                // into slot 0.
                if (pin.indexOf("#") > 0 && credLevel >= 2) {
                    finalRef = pin.split("#", -1);
                    try {
                        if (finalRef[0] == null) {
                            finalRef[0] = "";
                        }
                        if (finalRef[1] == null) {
                            finalRef[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    finalRef[0] = pin;
                    finalRef[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                finalRef[0] = "";
                finalRef[1] = "";
            }

            // zdefiniowany send through the prompt-id method, with the same argument order as the
            // domestic call but an empty string where that call passes qrFlag.
            App.component.repository().sendTransferWithPromptId(finalRef[0], payment, payment.getCode(), finalRef[1], deviceId, "", new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    if (loadingDialog != null && !activity.isFinishing()) {
                        loadingDialog.dismiss();
                    }

                    String messageToUser = "";
                    String messageToUser1 = "";
                    String messageToUser2 = "";
                    boolean b = true;
                    String ref = "";
                    Bundle args = null;

                    if (data.equalsIgnoreCase("error")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else if (data.equalsIgnoreCase("")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else {
                        // Success requires the "OK" result. The activity then reloads the account,
                        // and the reference goes to text2.
                        if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                            b = false;
                            if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                                messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                            messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                            messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                        } else {

                            if (account != null) {
                                activity.loadAccountDetails(account);
                            }
                            b = true;
                            String[] finalRef = data.split("#");
                            ref = finalRef[0];
                            messageToUser1 = getString(R.string.transakcja_przyjeta);
                            messageToUser2 = getString(R.string.nr_ref) + " " + ref;
                            messageToUser = "";

                        }
                    }

                    args = new Bundle();
                    args.putBoolean("wynik", b);
                    args.putString("text1", messageToUser1);
                    args.putString("text2", messageToUser2);
                    args.putString("text3", messageToUser);
                    navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewWynikFragment, args);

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
                    if (loadingDialog != null)
                        loadingDialog.show();
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    // Returns false, like the oczekujacy and save hosts.
                    return false;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }
            });
        }
    }

    /*
    zapis przelewu zdefiniowanego
    */
    private void submitStandingOrder(String pin, Item item) {

        // This path has no "error" check: whatever key the verifier returns is split and passed to
        // saveItem.
        String[] finalRef = new String[2];
        int credLevel = 1;
        try {
            // The level is read the same way as in the senders, falling back to 1.
            credLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception e) {
        }

        // od poziomu 2 druga czesc po '#' jest przekazywana osobno
        try {
            // At level 2, "1234#ab" becomes the key "1234" plus the separate part "ab" for
            // saveItem.
            if (pin.indexOf("#") > 0 && credLevel >= 2) {
                finalRef = pin.split("#", -1);
                try {
                    if (finalRef[0] == null) {
                        finalRef[0] = "";
                    }
                    if (finalRef[1] == null) {
                        finalRef[1] = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                finalRef[0] = pin;
                finalRef[1] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            finalRef[0] = "";
            finalRef[1] = "";
        }

        // Saves the scheduled item with both key parts. This host's getUser returns the app's
        // active item rather than null.
        App.component.repository().saveItem(item, finalRef[0], finalRef[1], new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data) {

                if (loadingDialog != null && !activity.isFinishing()) {
                    loadingDialog.dismiss();
                }

                String messageToUser = "";
                String messageToUser1 = "";
                String messageToUser2 = "";
                boolean b = true;
                String ref = "";
                Bundle args = null;

                if (data.equalsIgnoreCase("error")) {
                    b = false;
                    if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                        messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                    messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                    messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                } else if (data.equalsIgnoreCase("")) {
                    b = false;
                    if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                        messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                    messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                    messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                } else {
                    // A non-"OK" last response turns a non-empty reply into a failure.
                    if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else {

                        if (account != null) {
                            // Success reloads products through reloadAccount when an account
                            // argument was given.
                            reloadAccount(account);
                        }
                        b = true;
                        String[] finalRef = data.split("#");
                        ref = finalRef[0];
                        // Success shows dyspozycja_przyjeta instead of transakcja_przyjeta, and
                        // text2 stays empty.
                        messageToUser1 = getString(R.string.dyspozycja_przyjeta);
                        messageToUser = "";

                    }
                }

                args = new Bundle();
                args.putBoolean("wynik", b);
                args.putString("text1", messageToUser1);
                args.putString("text2", messageToUser2);
                args.putString("text3", messageToUser);
                navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewWynikFragment, args);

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
                // Unlike the other hosts, refresh here also skips showing the dialog while the
                // activity is finishing.
                if (loadingDialog != null && !activity.isFinishing()) {
                    loadingDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Returns false, like the oczekujacy and zdefiniowany hosts.
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });

    }

    /*
    wybieranie funkcji wysylania przelewu
     */
    private void dispatchPayment(Payment payment, String transferType, String pin) {

        // The send path depends first on the activity mode string, case ignored, and then on the
        // transfer type. In "nowy", "historia" and "junior" modes, "us" and "sp" go to
        // submitPaymentWithType with an empty device id. "own", "any" and "qr" go there with the
        // activity's collected device id. "dw" goes to submitPayment. Any other type sends nothing.
        if (activity.getTransferKind().equalsIgnoreCase("nowy") ||
                activity.getTransferKind().equalsIgnoreCase("historia") ||
                activity.getTransferKind().equalsIgnoreCase("junior")) {
            // Starts empty, so the us and sp types reach the domestic send with "" as device id.
            String deviceId = "";
            switch (transferType) {
                case "us":
                case "sp":
                    deviceId = "";
                    break;
                case "dw":
                    submitPayment(pin, payment);
                    return;
                case "own":
                case "any":
                case "qr":
                    // The device id is read from the activity at the moment of sending, not when
                    // the fragment opens.
                    deviceId = activity.getCollectedDeviceId();
                    break;
                default:
                    return;
            }
            submitPaymentWithType(pin, payment, deviceId);
        } else if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
            // In zdefiniowany mode the type switch is skipped, and the device id always comes from
            // the activity.
            submitPaymentWithRef(pin, payment, activity.getCollectedDeviceId(), transferType);
        } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
            // oczekujacy mode sends a modification. Any other mode string, including
            // zapisz_zdefiniowany, sends nothing from here.
            submitPaymentFromAccount(pin, payment);
        }
    }

    /*
    usuniecie przelewu oczekujacego
     */
    private void submitTransfer(String pin, String transferId) {
        // A literal "error" key sends no deletion.
        if (!pin.equalsIgnoreCase("error")) {
            String[] finalRef = new String[2];
            int credLevel = 1;
            try {
                credLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception e) {
            }

            // od poziomu 2 druga czesc po '#' jest przekazywana osobno
            try {
                // Same split rule as the senders. At level 1, "1234#ab" is sent whole as the main
                // key, with an empty second part.
                if (pin.indexOf("#") > 0 && credLevel >= 2) {
                    finalRef = pin.split("#", -1);

                    try {
                        if (finalRef[0] == null) {
                            finalRef[0] = "";
                        }
                        if (finalRef[1] == null) {
                            finalRef[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    finalRef[0] = pin;
                    finalRef[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                finalRef[0] = "";
                finalRef[1] = "";
            }

            // Deletes the pending transfer whose id was passed in, sending both key parts with it.
            App.component.repository().removePending(finalRef[0], transferId, finalRef[1], new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    if (loadingDialog != null && !activity.isFinishing()) {
                        loadingDialog.dismiss();
                    }

                    String messageToUser = "";
                    String messageToUser1 = "";
                    String messageToUser2 = "";
                    boolean b = true;
                    String ref = "";
                    Bundle args = null;

                    // An "error" or empty reply fails with the server message, if any, and the two
                    // fixed strings.
                    if (data.equalsIgnoreCase("error")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else if (data.equalsIgnoreCase("")) {
                        b = false;
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                            messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();
                        messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                        messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                    } else {
                        if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                            b = false;
                            if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase(""))
                                messageToUser1 = App.component.session().getSession().getLastResponse().getMessage();

                            messageToUser2 = getString(R.string.operacja_nie_moze_byc_zrealizowana);
                            messageToUser = getString(R.string.sprobuj_ponownie_pozniej);
                        } else {

                            if (account != null) {
                                // Success reloads products when an account argument exists. text2
                                // stays empty, as in the other oczekujacy path.
                                reloadAccount(account);
                            }
                            b = true;
                            String[] finalRef = data.split("#");
                            ref = finalRef[0];
                            messageToUser1 = getString(R.string.transakcja_przyjeta);
                            messageToUser = "";

                        }
                    }

                    args = new Bundle();
                    args.putBoolean("wynik", b);
                    args.putString("text1", messageToUser1);
                    args.putString("text2", messageToUser2);
                    args.putString("text3", messageToUser);
                    navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewWynikFragment, args);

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
                    if (loadingDialog != null) {
                        loadingDialog.show();
                    }
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    // Returns true, like the foreign and domestic hosts.
                    return true;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return activity;
                }
            });
        }
    }

    /**
     * Fetches products through the repository, exposing the given account as the current post and
     * the app's active item as the user. Its callback only dismisses the wait dialog; it never
     * navigates.
     */
    private void reloadAccount(MedicalRecord rachunek) {
        App.component.repository().loadProducts(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data) {
                // The same isFinishing check as the send callbacks guards this dismiss.
                if (loadingDialog != null && !activity.isFinishing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                // The account passed in reaches the repository only through this getter.
                return rachunek;
            }

            @Override
            public void refresh() {
                // Shows the dialog on refresh, as the send hosts do.
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Returns true for this request.
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    /**
     * Must run after activity and the arguments are set, because setupTitle reads the transfer
     * kind, transferType and action.
     */
    private void initViews(View view) {
        // The wait dialog is created here. Before this runs, every null-checked use of it simply
        // does nothing.
        loadingDialog = AppUtils.createWaitDialog(getActivity(), false);
        // Resolved through the activity and the nav host's view id, not through this fragment's
        // view.
        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);

        themeStyle = R.style.LightTheme;
        try {
            // Any exception from the theme lookup keeps LightTheme.
            themeStyle = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }
        // Reads the text2pom attribute from the chosen style. The TypedArray is recycled straight
        // after, as the platform requires.
        TypedArray typedArrayColor = activity.getTheme().obtainStyledAttributes(themeStyle, new int[]{R.attr.text2pom});
        accentColor = typedArrayColor.getString(0);
        typedArrayColor.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        // setupTitle needs the three toolbar views assigned just above.
        setupTitle();

        step3Layout = (RelativeLayout) view.findViewById(R.id.krok3_rl);
        step3Label = (TextView) view.findViewById(R.id.krok3_rl_text);
        step3Title = (TextView) view.findViewById(R.id.krok3_text);
        // styleHeader needs the three step views assigned just above.
        styleHeader();

        rootLayout = (ConstraintLayout) view.findViewById(R.id.przelew_potwierdz_root);
        // Only an exact LightTheme id gets the light background; any other resolved style gets the
        // dark one.
        if (themeStyle == R.style.LightTheme) {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.light_bg));
        } else {
            rootLayout.setBackground(getResources().getDrawable(R.drawable.dark_bg));
        }

        confirmButton = (MyNewButton) view.findViewById(R.id.przelew_potwierdz_button);
        pinDialer = (MyNewDialer) view.findViewById(R.id.przelew_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // Hidden from the start, so the dialer offers only PIN entry on this screen.
        fingerprintButton.setVisibility(View.INVISIBLE);
    }

    private void setupTitle() {
        // A null type becomes "", so the switch cannot throw. An unknown or empty type leaves the
        // layout's own title.
        switch (transferType != null ? transferType : "") {
            case "dw":
                toolbarText.setText(getString(R.string.przelew_europejski));
                break;
            case "qr":
                toolbarText.setText(getString(R.string.przelew_qr));
                break;
            case "any":
                toolbarText.setText(getString(R.string.przelew_dowolny));
                break;
            case "sp":
                toolbarText.setText(getString(R.string.przelew_split));
                break;
            case "us":
                toolbarText.setText(getString(R.string.przelew_podatkowy));
                break;
            case "own":
                toolbarText.setText(getString(R.string.przelew_wlasny));
                break;
        }

        // The mode check runs after the type switch, so in zdefiniowany, zapisz_zdefiniowany and
        // oczekujacy modes its title replaces the type title.
        if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany") ||
                activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
            toolbarText.setText(getString(R.string.przelew_zdefiniowany));
        } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
            toolbarText.setText(getString(R.string.przelew_oczekujacy));
        }

        // The toolbar menu is hidden on this screen.
        toolbarMenu.setVisibility(View.GONE);

        // The back arrow is tinted with the theme accent colour from ThemeColors, not with
        // accentColor.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown before navigating, so it is on screen while the next
                // fragment loads.
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
                Bundle args = new Bundle();
                // In oczekujacy mode the arrow navigates only when action is usun_oczekujacy, to
                // the pending details screen. Otherwise it just closes the dialog it has just
                // shown.
                if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {

                    if (action.trim().equalsIgnoreCase("usun_oczekujacy")) {
                        navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewOczekujacySzczegolyFragment);
                    } else if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                } else {
                    // Outside oczekujacy mode, the payment, account and type go back to the
                    // details screen, with the type under "typ" rather than the incoming
                    // "typ_przelewu" key.
                    args.putParcelable("payment", payment);
                    args.putParcelable("rachunek", account);
                    args.putString("typ", transferType);
                    navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewSzczegolyFragment, args);
                }
            }
        });

    }

    private void styleHeader() {
        // The cast requires the step layout's background to be a GradientDrawable, or a
        // ClassCastException is thrown. setColor then recolours that drawable in place.
        GradientDrawable drawable = (GradientDrawable) step3Layout.getBackground();
        drawable.setColor(ThemeColors.getInstance().getAccentColor());
        // The step label text is white against the accent-coloured background, and the step title
        // is set to bold.
        step3Label.setTextColor(Color.parseColor("#ffffff"));
        step3Title.setTypeface(null, Typeface.BOLD);
    }

    private void setupConfirmButton() {
        // Bound before watchPinInput runs, which may remove this listener again.
        confirmButton.setOnClickListener(this::confirmWithPin);
    }

    private void confirmWithPin(View view) {
        try {
            if (loadingDialog != null) {
                loadingDialog.show();
            }
            // Uses the same threshold of 3 as createPinVerifier, since only the verifier for this
            // level has been created.
            if (authLevel >= 3) {
                if (pinVerifier != null) {
                    // The second argument is the customer id followed by the digits of the
                    // credentials label. For example, id "100" and label "AB-12 3" give "100123".
                    pinVerifier.submitPin(pinDialer.getPin(), App.component.session().getSession().getCredentials().getCustomerId() + App.component.session().getSession().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                }
            } else {
                // Any exception from either submit is printed and the wait dialog is closed,
                // leaving the dialer ready for another try.
                codeVerifier.submitPin(pinDialer.getPin());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * Builds one verifier, chosen by authLevel. The two LoginProcedure bodies are identical, so
     * any change to one must be repeated in the other.
     */
    private void createPinVerifier() {
        if (authLevel >= 3) {
            pinVerifier = new FingerprintAuthenticator(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    // Gives the verifier the fragment's current activity, cast to
                    // AppCompatActivity.
                    return (AppCompatActivity) PrzelewPotwierdzFragment.this.getActivity();
                }

                @Override
                public void onKeyDecrypted(String pin) {

                    // The dialog is dismissed before the key is routed, so during a request it
                    // reappears only through a host's refresh.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    // A payment with a non-blank type takes priority. transferType must be
                    // non-null whenever payment is set, or trim() throws here.
                    if (payment != null && !transferType.trim().equalsIgnoreCase("")) {
                        dispatchPayment(payment, transferType, pin);
                    } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
                        if (action.trim().equalsIgnoreCase("usun_oczekujacy")) {
                            // Deletion runs only in oczekujacy mode with the usun_oczekujacy
                            // action. It sends the activity's pending transfer id as a string.
                            submitTransfer(pin, String.valueOf(activity.getPendingTransfer().getId()));
                        }
                    } else if (activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
                        // Saving the scheduled item is the last fallback and runs only in
                        // zapisz_zdefiniowany mode.
                        submitStandingOrder(pin, scheduledTransfer);
                    }

                }

                @Override
                public void setLocked(boolean lock) {
                    // Closes the dialog only when the verifier locks; an unlock leaves the dialog
                    // as it is.
                    if (lock == true && loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void showProgress() {
                    // The verifier's progress signal clears the entered PIN; it does not show a
                    // dialog.
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    // Hiding progress closes the wait dialog.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });


        } else {
            // Same callbacks as the branch above, wrapped in PinAttemptController for levels below
            // 3.
            codeVerifier = new PinAttemptController(new LoginProcedure() {
                @Override
                public AppCompatActivity getActivity() {
                    return (AppCompatActivity) PrzelewPotwierdzFragment.this.getActivity();
                }

                @Override
                public void onKeyDecrypted(String pin) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }

                    // The same order of checks as the other verifier: a payment first, then
                    // oczekujacy deletion, then zapisz_zdefiniowany saving.
                    if (payment != null && !transferType.trim().equalsIgnoreCase("")) {
                        dispatchPayment(payment, transferType, pin);
                    } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
                        if (action.trim().equalsIgnoreCase("usun_oczekujacy")) {
                            submitTransfer(pin, String.valueOf(activity.getPendingTransfer().getId()));
                        }
                    } else if (activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
                        // scheduledTransfer comes from the "zdefiniowany" argument and may be null
                        // if that argument was missing.
                        submitStandingOrder(pin, scheduledTransfer);
                    }

                }

                @Override
                public void setLocked(boolean lock) {
                    if (lock == true && loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void showProgress() {
                    // Clears the dialer when the verifier signals progress.
                    pinDialer.clearPin();
                }

                @Override
                public void hideProgress() {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Turns on auto-submit: the confirm button is hidden and unbound, and an entry of exactly six
     * characters is submitted through the verifier for authLevel.
     */
    private void watchPinInput() {
        if (bankAccountPrefix.equalsIgnoreCase("9511")) {
            confirmButton.setVisibility(View.GONE);
            // Clearing the listener here relies on setupConfirmButton having run first.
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
                    // Fires on every edit that leaves exactly six characters. Typing a seventh
                    // does not submit, but deleting from seven back to six submits again.
                    if (editable.length() == 6) {
                        // Unlike confirmWithPin, this path dismisses the wait dialog rather than
                        // showing it before submitting.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        try {

                            if (authLevel >= 3) {
                                // Derives the key the same way as confirmWithPin: the customer id
                                // followed by the label's digits.
                                pinVerifier.submitPin(pinDialer.getPin(), App.component.session().getSession().getCredentials().getCustomerId() + App.component.session().getSession().getCredentials().getLabel().replaceAll("[^\\d]", ""));
                            } else {
                                codeVerifier.submitPin(pinDialer.getPin());
                            }


                        } catch (Exception e) {
                            // Exceptions are not printed here; only the dialog is closed.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Passes false for attachToRoot, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_przelew_potwierdz, container, false);
    }

    /**
     * SimpleCallback entry point. It shows the wait dialog and returns to the details screen with
     * the same bundle the toolbar arrow builds outside oczekujacy mode.
     */
    @Override
    public void onAction() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        Bundle args = new Bundle();
        args.putParcelable("payment", payment);
        args.putParcelable("rachunek", account);
        args.putString("typ", transferType);
        navController.navigate(R.id.action_przelewPotwierdzFragment_to_przelewSzczegolyFragment, args);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be PrzelewyActivity; any other activity fails this cast.
        activity = (PrzelewyActivity) getActivity();

        // The bank prefix comes from resources and decides below whether auto-submit is enabled.
        bankAccountPrefix = getResources().getString(R.string.bank_knr);

        try {
            // The same per-user level key as the senders. A missing or non-numeric value gives
            // level 1.
            authLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception e) {
            authLevel = 1;
        }

        if (getArguments() != null) {
            // The scheduled item, account and payment may each be null when their argument is
            // absent.
            scheduledTransfer = getArguments().getParcelable("zdefiniowany");
            account = getArguments().getParcelable("rachunek");
            payment = getArguments().getParcelable("payment");
            transferType = getArguments().getString("typ_przelewu");
            action = getArguments().getString("akcja");
            // A missing "akcja" becomes "", so the later trim() calls on action cannot hit null.
            if (action == null) {
                action = "";
            }

            // When the type argument is missing, transferType stays null and qrFlag keeps its
            // empty default.
            if (transferType != null) {
                if (transferType.trim().equalsIgnoreCase("qr")) {
                    // Compared after trimming and ignoring case, so " QR " also sets the flag.
                    qrFlag = "true";
                } else {
                    qrFlag = "";
                }
            }
        } else {
            // Finishing does not return from this method, so the view setup below still runs with
            // null payment and type.
            activity.finish();
        }

        // Order matters: initViews creates the dialog, nav controller and dialer that the confirm
        // listener and the verifier callbacks use.
        initViews(view);
        setupConfirmButton();
        createPinVerifier();

        // Auto-submit is turned on only when the bank prefix matches and the app has a non-blank
        // "pin" setting; otherwise the confirm button stays the way to submit.
        if (bankAccountPrefix.equalsIgnoreCase("9511")) {
            if (App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                watchPinInput();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the wait dialog when the fragment stops, so it is not left showing over another
        // screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

}
