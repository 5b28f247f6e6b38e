/*
 * Runs the confirmation step of a phone-number payment. The user enters a PIN on the dialer. One
 * of two handlers checks it: a PinAttemptController, or a FingerprintAuthenticator once the stored
 * attempt count reaches 3. When the handler releases a key, that key is split and sent with the
 * payment fields taken from the fragment arguments. A reply with a non-empty pending code starts a
 * PinCountdownTimer that polls the status every 2 seconds. Every outcome (DONE status, rejected
 * reply or the timer running out) leaves through returnToResult. onCreate must fill the argument
 * fields before onViewCreated builds the views and handlers, because the handlers read those
 * fields when a key arrives.
 */
package pl.alnedex.mobile2.fragment.blik;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class BlikPaymentConfirmFragment extends Fragment {

    /**
     * Tracks whether countdownTimer is running, so that a new payment reply cancels a live timer
     * before replacing it. The timer sets it in its constructor, onTick and onFinish, and
     * onDestroy resets it.
     */
    private enum TimerState {
        STARTED,
        STOPPED
    }
    BlikPaymentActivity blikActivity;
    NavController navController;

    private View rootView;
    private Dialog progressDialog;
    private PinAttemptController pinHandler;
    private FingerprintAuthenticator fingerprintPinHandler;
    /**
     * Parsed in onViewCreated from secure preferences, under the user id plus a fixed suffix. A
     * value of 3 or more selects the FingerprintAuthenticator path; anything lower selects the
     * PinAttemptController path.
     */
    private int pinAttempts;

    /**
     * Payment inputs copied from the fragment arguments in onCreate. They start as empty strings
     * but become null when an argument key is absent, because Bundle.getString returns null for a
     * missing key.
     */
    private String senderAccountId = "";
    private String senderName = "";
    private String senderAccount = "";
    private String senderBalance = "";
    private String blikTitle = "";
    private String blikAmount = "";
    private String blikCommissions = "";
    private String phoneNumber = "";
    private String prefix = "";
    private String recipientName1 = "";
    private String recipientName2 = "";
    private String fraudId = "";
    /**
     * First field of an accepted payment reply, used as the code for status polling. While it is
     * blank, onTick sends no request.
     */
    private String pendingCode = "";

    private TimerState timerState = TimerState.STOPPED;
    /**
     * Null until the first accepted payment reply. Each later accepted reply replaces it with a
     * new 10-second instance.
     */
    private PinCountdownTimer countdownTimer = null;
    /**
     * Read from a string resource in onViewCreated and compared with a fixed value. A match wires
     * automatic submission on six digits in place of the confirm button.
     */
    private String bankCode = "";

    private Dialog statusDialog = null;
    private ConfirmDialogParams themeHelper = null;
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;

    private RelativeLayout krok3Layout;
    private TextView krok3Text;
    private TextView krok3LayoutText;

    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;
    private MyNewFingerprintDialerButton fingerprintButton;

    private String textColor = "#414141";
    /**
     * Defaults to the light style and keeps that value when the theme resolver in bindViews
     * throws.
     */
    int themeId = R.style.LightTheme;
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (progressDialog!= null){
            progressDialog.dismiss();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            timerState = TimerState.STOPPED;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewContainer, Bundle savedInstanceState) {
        View v = layoutInflater.inflate(R.layout.fragment_blik_payment_confirm,
                viewContainer, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        rootView = v;
        try {
            // Read before anything else because createPinHandlers picks its handler from it. A
            // missing or non-numeric stored value falls back to 1, which selects the plain PIN
            // controller.
            pinAttempts = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId()+"15"));
        }
        catch (Exception e){
            pinAttempts = 1;
        }
        try {
            if (getArguments()!=null) {

                bankCode = getResources().getString(R.string.bank_knr);

                blikActivity = (BlikPaymentActivity) getActivity();

                // The order matters. bindViews assigns pinDialer, confirmButton, progressDialog
                // and navController, and the handler and button setup that follow use them.
                bindViews(v);

                createPinHandlers();

                setupConfirmButton();

                // Auto-submit is wired only when the bank code matches and the app has a non-blank
                // pin setting. When wired, the confirm button is hidden and its listener removed.
                if (bankCode.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                    attachPinWatcher();
                }

            } else {
                blikActivity.navigateBack();
            }

        }
        catch (Exception e){
            e.printStackTrace();
            blikActivity.navigateBack();
        }
    }

    /**
     * Shows the wait dialog, then hands the dialer PIN to the handler createPinHandlers built. It
     * tests the same pinAttempts threshold of 3, so it always calls the handler that is non-null.
     * The dialog stays up until a handler callback or the payment reply dismisses it.
     */
    private void setupConfirmButton(){
        confirmButton.setOnClickListener(new View.OnClickListener(){


            @Override
            public void onClick(View view) {
                try {
                    if (progressDialog != null) {
                        progressDialog.show();
                    }
                    if (pinAttempts >= 3) {
                        if (fingerprintPinHandler != null) {
                            // The fingerprint path needs the current user id as well as the PIN.
                            fingerprintPinHandler.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                        }
                    } else {
                        pinHandler.submitPin(pinDialer.getPin());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    // On failure the dialog is dismissed so the screen is not left blocked.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Asks the repository for the status of the pending code. The reply is inspected only when the
     * session result is OK and the reply is neither NOK nor error. Fields are separated by '#',
     * and only a second field of DONE ends the flow. For example, 'X#DONE' cancels the timer and
     * returns success, while 'X#WAIT' does nothing and the next tick polls again.
     */
    private void checkBlikStatus(final String code){
        App.component.repository().fetchStatus(code, new ScreenHost<String>() {
            @Override
            public void setData(String s) {
                if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !s.trim().equalsIgnoreCase("NOK") && !s.trim().equalsIgnoreCase("error")) {
                    try {
                        String[] blikStatus = s.split("#");
                        if (blikStatus.length > 0) {
                            if (!blikStatus[1].trim().equalsIgnoreCase("") && blikStatus[1].trim().equalsIgnoreCase("DONE")) {
                                if (progressDialog!= null && !blikActivity.isFinishing()) {
                                    progressDialog.dismiss();
                                }
                                if (countdownTimer != null && timerState == TimerState.STARTED) {
                                    countdownTimer.cancel();
                                }

                                returnToResult(true, "");
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public Customer getUser() {
                return null;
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
            public boolean isActive() {
                return false;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public void refresh() {
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return blikActivity;
            }
        });
    }

    /**
     * Splits the decrypted token at '#' and passes the parts to the repository in swapped order,
     * code[1] then code[0]. For 'A#B', 'B' goes first and 'A' second. The split applies only when
     * the '#' sits after position 0. A token without '#', or one starting with it such as '#B',
     * sends an empty first code and the whole token as the second.
     */
    private void submitBlikPayment(final String fromAccountId, final String prefix, final String toPhoneNo, final String recipientName1, final String amount, final String currencyCode, final String description, final String token, final String sessionId, final String idFDS) {
        String[] code = new String[2];
        try {
            if (token.indexOf("#") > 0) {
                code = token.split("#");
                try {
                    if (code[0] == null) {
                        code[0] = "";
                    }
                    if (code[1] == null) {
                        code[1] = "";
                    }

                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            } else {
                code[0] = token;
                code[1] = "";
            }
        } catch (Exception e) {
            // A null token makes indexOf throw, so both codes become empty strings.
            e.printStackTrace();
            code[0] = "";
            code[1] = "";
        }
        App.component.repository().sendBlikPayment(fromAccountId, prefix, toPhoneNo, recipientName1, amount, currencyCode, description, code[1], code[0], sessionId, idFDS, new ScreenHost<String>() {
            @Override
            public void setData(String s) {
                // In an accepted reply, a non-blank first field becomes pendingCode and starts
                // polling; for example '123#...' stores '123'. A blank first field returns a
                // rejection with no message. An NOK or error reply, or a non-OK session result,
                // returns a rejection carrying the session's message.
                if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !s.trim().equalsIgnoreCase("NOK") && !s.trim().equalsIgnoreCase("error")) {
                    try {
                        String[] blikStatus = s.split("#");
                        if (blikStatus.length > 0) {
                            if (!blikStatus[0].trim().equalsIgnoreCase("")) {
                                pendingCode = blikStatus[0];
                                // Whatever state the old timer is in, the result is a fresh 10000
                                // ms timer with 2000 ms ticks, so polling restarts from the full
                                // length.
                                if (countdownTimer != null) {
                                    if (timerState == TimerState.STARTED) {
                                        countdownTimer.cancel();
                                        countdownTimer = new PinCountdownTimer(10000);
                                        countdownTimer.start();
                                    } else if (timerState == TimerState.STOPPED) {
                                        countdownTimer = new PinCountdownTimer(10000);
                                        countdownTimer.start();
                                    }
                                } else {
                                    countdownTimer = new PinCountdownTimer(10000);
                                    countdownTimer.start();
                                }

                            } else {
                                if (progressDialog != null && !blikActivity.isFinishing()) {
                                    progressDialog.dismiss();
                                }
                                returnToResult(false, "");

                            }

                        }
                    } catch (Exception e) {

                    }
                } else {
                    if(progressDialog != null && !blikActivity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    returnToResult(false, App.component.session().getCurrentOrder().getLastResponse().getMessage());

                }
            }

            @Override
            public void refresh() {
                if (progressDialog != null) {
                    progressDialog.show();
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
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return blikActivity;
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
            public boolean isActive() {
                return false;
            }
        });

    }

    /**
     * The single exit to the result screen. It always passes blikAccepted and adds errorDesc only
     * when it is not blank, so a blank message leaves the key absent. errorDesc must not be null,
     * because trim is called on it.
     */
    private void returnToResult(boolean blikAccepted, String errorDesc){
        if (progressDialog!= null && !blikActivity.isFinishing()) {
            progressDialog.dismiss();
        }

        Bundle args = new Bundle();
        args.putBoolean("blikAccepted", blikAccepted);
        if (!errorDesc.trim().equalsIgnoreCase("")){
            args.putString("errorDesc", errorDesc);
        }

        navController.navigate(R.id.action_blikPaymentConfirmFragment_to_acceptedRejectedBlikFragment2, args);
    }

    // Polls the payment status every 2 seconds; when time runs out the payment is shown as accepted.
    class PinCountdownTimer extends CountDownTimer {

        /**
         * Only the total length comes from the caller; the tick interval is fixed at 2000 ms. The
         * state becomes STARTED at construction, before start is called.
         */
        PinCountdownTimer(long startTime) {
            super(startTime, 2000);
            timerState = TimerState.STARTED;
        }

        @Override
        public void onFinish() {
            timerState = TimerState.STOPPED;
            if (progressDialog!= null && !blikActivity.isFinishing()) {
                progressDialog.dismiss();
            }
            returnToResult(true, getString(R.string.confirm_blik));
        }

        @Override
        public void onTick(long millisUntilFinished) {
            long time = millisUntilFinished / 1000;
            timerState = TimerState.STARTED;

            if (!pendingCode.trim().equalsIgnoreCase("")) {
                checkBlikStatus(pendingCode);
            }

        }
    }

    /**
     * Assigns everything the later setup relies on: navController from the activity's nav host,
     * the theme id, the wait dialog, toolbar and step-row styling, and the dialer with its
     * fingerprint button.
     */
    private void bindViews(View v){

        navController = Navigation.findNavController(blikActivity, R.id.my_nav_host_blik_payment_fragment);

        themeId = R.style.LightTheme;
        try {
            // If the resolver throws, the light style assigned just above is kept.
            themeId = App.component.clock().resolveThemeResId(this.blikActivity);
        } catch (Exception e){

        }
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarTitle = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        krok3Layout = v.findViewById(R.id.krok3_rl);
        krok3LayoutText = v.findViewById(R.id.krok3_rl_text);
        krok3Text = v.findViewById(R.id.krok3_text);
        styleKrok3Row();

        pinDialer = v.findViewById(R.id.blik_payment_potwierdz_dialer);
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        // INVISIBLE hides the button but keeps its space in the dialer layout, unlike GONE.
        fingerprintButton.setVisibility(View.INVISIBLE);

        confirmButton = v.findViewById(R.id.blik_payment_potwierdz_button);
    }
    /**
     * Tints the toolbar image with the theme accent colour. A tap on it goes through the
     * activity's onBackPressed, so the activity's own back handling applies.
     */
    private void setupToolbar(){
        toolbarTitle.setText(getString(R.string.przelew_na_telefon));
        toolbarMenu.setVisibility(View.GONE);

        Drawable d = toolbarImage.getDrawable();
        DrawableCompat.setTint(d, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                blikActivity.onBackPressed();
            }
        });
    }

    private void styleKrok3Row(){
        // The cast requires the row background to be a GradientDrawable; any other type throws,
        // which onViewCreated catches by navigating back.
        GradientDrawable drawable = (GradientDrawable)krok3Layout.getBackground();
        drawable.setColor(ThemeColors.getInstance().getAccentColor());

        int currentTheme = themeId;

        krok3LayoutText.setTextColor(Color.parseColor("#ffffff"));
        krok3Text.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Builds exactly one handler. It is a FingerprintAuthenticator when pinAttempts is 3 or more,
     * otherwise a PinAttemptController, and both get the same LoginProcedure callbacks. The other
     * field stays null, which is why every caller re-tests the same threshold. An exception here
     * leaves both null.
     */
    private void createPinHandlers(){

        try {
            if (pinAttempts >= 3) {
                fingerprintPinHandler = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return blikActivity;
                    }

                    @Override
                    public void onKeyDecrypted(String decKey) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {
                            submitBlikPayment(senderAccountId, prefix, phoneNumber, recipientName1, blikAmount, "PLN", blikTitle, decKey, blikActivity.getDeviceInfo(), fraudId);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        // Only locking dismisses the wait dialog; unlocking leaves it as it is.
                        if (locked && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void showProgress() {
                        // Clears the entered PIN rather than showing anything, so every attempt
                        // starts from an empty dialer.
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
                pinHandler = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return blikActivity;
                    }

                    @Override
                    public void onKeyDecrypted(String decKey) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        try {
                            submitBlikPayment(senderAccountId, prefix, phoneNumber, recipientName1, blikAmount, "PLN", blikTitle, decKey, blikActivity.getDeviceInfo(), fraudId);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        if (locked && progressDialog != null) {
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
                });
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // Submits the PIN automatically once six digits are entered.
    private void attachPinWatcher(){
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

                    // Fires only at exactly six characters. Typing a seventh or deleting down to
                    // five does not submit, but coming back to six submits again.
                    if (editable.length() == 6) {
                        progressDialog.show();
                        try {
                            if (pinAttempts >= 3) {
                                try {
                                    // Before a fingerprint-path submit, a random key is stored
                                    // Base64-encoded under the user id plus a fixed suffix. This
                                    // happens when the stored value is blank or reading it throws.
                                    String keyToUse = SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "13");
                                    if (keyToUse.trim().equalsIgnoreCase("")) {
                                        byte[] userKey = App.component.clock().generateRandomBytes();
                                        SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(userKey, Base64.NO_WRAP));
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    byte[] userKey = App.component.clock().generateRandomBytes();
                                    SecurePreferences.companion.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(userKey, Base64.NO_WRAP));
                                }

                                fingerprintPinHandler.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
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

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        if (getArguments()!=null) {
            senderAccountId = getArguments().getString("senderAccountId");
            senderName = getArguments().getString("senderName");
            senderAccount = getArguments().getString("senderAccount");
            senderBalance = getArguments().getString("senderBalance");
            phoneNumber = getArguments().getString("phoneNumber");
            prefix = getArguments().getString("prefix");
            recipientName1 = getArguments().getString("recipientName1");
            recipientName2 = getArguments().getString("recipientName2");
            blikTitle = getArguments().getString("blikTitle");
            blikAmount = getArguments().getString("blikAmount");
            blikCommissions = getArguments().getString("blikCommisions");
            fraudId = getArguments().getString("idFds");
        }

    }
}
