/*
 * Collects the PIN that confirms an incoming BLIK payment request and submits the decision through
 * the repository. onViewCreated reads a stored attempts counter, the BlikRequest from the
 * arguments and the bank code resource, then builds one authenticator: a FingerprintAuthenticator
 * when attempts is 3 or more, otherwise a PinAttemptController. The apply button, or for one bank
 * code the sixth typed character, hands the PIN to that authenticator, and its onKeyDecrypted
 * callback passes the returned key to submitBlik. submitBlik sends the code to setBlikOption and,
 * judging by the session's last response, navigates to the result fragment with an accepted flag
 * and an optional error text. The submit paths show the wait dialog, and the authenticator and
 * repository callbacks dismiss it.
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.pin.FingerprintAuthenticator;
import pl.alnedex.mobile2.utils.pin.LoginProcedure;
import pl.alnedex.mobile2.utils.pin.PinAttemptController;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyDialer;
import pl.alnedex.mobile2.view.MyTextView;

public class BlikRequestConfirmFragment extends Fragment {

    private View rootView;
    private BlikPaymentRequestActivity blikActivity;
    /**
     * initAuthenticators creates only one of pinAuthenticator and smsAuthenticator, chosen by
     * attempts, so the other stays null.
     */
    private PinAttemptController pinAuthenticator;
    private FingerprintAuthenticator smsAuthenticator;
    private BlikRequest blikRequest;
    private AppUtils.DialogWrapper waitDialog;
    private MyButton applyButton;
    private MyDialer pinDialer;
    private MyTextView confirmLabel;
    /**
     * Read in onViewCreated from secure preferences under the user id plus "15". A missing or
     * non-numeric value becomes 1. A value of 3 or more selects the FingerprintAuthenticator path,
     * and a value below 2 keeps submitBlik from splitting the key on '#'.
     */
    private int attempts;

    /**
     * onViewCreated overwrites this with the bank_knr string resource before any comparison in
     * this class reads it.
     */
    private String bankCode="0000";

    private void bindViews(View view){
        // The wait dialog is inflated from the activity, so this must run while the fragment is
        // attached. Callbacks check waitDialog for null because bindViews is skipped when the
        // arguments are missing.
        waitDialog= AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);
        confirmLabel = view.findViewById(R.id.blik_payment_request_confirm_label);
        pinDialer=view.findViewById(R.id.blik_payment_request_confirm_dialer);
        applyButton=view.findViewById(R.id.blik_payment_request_apply_button);
    }

    private void initAuthenticators(){
        try {
            // Both branches pass equivalent LoginProcedure callbacks. Only the authenticator class
            // differs, and with it the submitPin signature the submit paths use.
            if (attempts>=3) {
                smsAuthenticator = new FingerprintAuthenticator(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return blikActivity;
                    }

                    @Override
                    public void onKeyDecrypted(String key) {
                        // The key handed back becomes submitBlik's blikCode, sent with the
                        // request's payment id, channel id and authMethod "AUT".
                        if (waitDialog != null) {
                            waitDialog.dismissIfShown();
                        }
                        try {
                                submitBlik(key, blikRequest.getPaymentId(), "AUT", blikRequest.getChannelId());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        // Only locking dismisses the dialog; setLocked(false) leaves it as it is.
                        if (locked) {
                            if (waitDialog != null) {
                                waitDialog.dismissIfShown();
                            }
                        }
                    }

                    @Override
                    public void showProgress() {
                        // showProgress clears the dialer's PIN and shows nothing itself; the wait
                        // dialog is shown by the submit paths.
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (waitDialog != null) {
                            waitDialog.dismissIfShown();
                        }
                    }
                });
            } else {
                // Same callbacks as the branch above, wired to a PinAttemptController instead.
                pinAuthenticator = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return blikActivity;
                    }

                    @Override
                    public void onKeyDecrypted(String key) {
                        if (waitDialog != null) {
                            waitDialog.dismissIfShown();
                        }
                        try {
                            submitBlik(key, blikRequest.getPaymentId(), "AUT", blikRequest.getChannelId());
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }

                    @Override
                    public void setLocked(boolean locked) {
                        if (locked) {
                            if (waitDialog != null) {
                                waitDialog.dismissIfShown();
                            }
                        }
                    }

                    @Override
                    public void showProgress() {
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {
                        if (waitDialog != null) {
                            waitDialog.dismissIfShown();
                        }
                    }
                });
            }
        }catch(Exception e1){
            e1.printStackTrace();
        }
    }

    private void setupPinAutoSubmit(){
        // Only for this bank code is the apply button removed and its listener cleared, so
        // submission happens as soon as the dialer input reaches six characters.
        if(bankCode.equalsIgnoreCase("9511")){
            applyButton.setVisibility(View.GONE);
            applyButton.setOnClickListener(null);
            pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Example: typing the sixth digit makes the length 6 and submits once;
                    // deleting back to 5 and typing again submits again.
                    if (s.length() == 6) {
                        waitDialog.show();
                        try {
                            if(attempts>=3) {
                                // Generate and store a key for the user if none is saved yet
                                try{
                                    // A blank stored value counts as absent. If reading throws,
                                    // for instance because trim() is called on a null value, the
                                    // catch writes a fresh random value Base64-encoded with
                                    // NO_WRAP, so an entry exists before submitPin either way.
                                    String metaKey=SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getUserId() + "13");
                                    if(metaKey.trim().equalsIgnoreCase("")){
                                        byte[] metaKeyBytes=App.component.clock().generateRandomBytes();
                                        String metaKeyString= Base64.encodeToString(metaKeyBytes, Base64.NO_WRAP);
                                        SecurePreferences.Companion.getInstance().putString(App.component.session().getSession().getUserId() + "13", metaKeyString);
                                    }
                                }catch(Exception e1){
                                    e1.printStackTrace();
                                    byte[] metaKeyBytes=App.component.clock().generateRandomBytes();
                                    String metaKeyString= Base64.encodeToString(metaKeyBytes, Base64.NO_WRAP);
                                    SecurePreferences.Companion.getInstance().putString(App.component.session().getSession().getUserId() + "13", metaKeyString);
                                }
                                // This path passes the session's user id as the second argument,
                                // whereas the apply button passes the customer id followed by the
                                // digits of the label.
                                smsAuthenticator.submitPin(pinDialer.getPin(), App.component.session().getSession().getUserId());
                            } else {
                                pinAuthenticator.submitPin(pinDialer.getPin());
                            }
                        }catch (Exception e1){
                            e1.printStackTrace();
                            waitDialog.dismissIfShown();
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The fragment can be destroyed while a submit is in progress with the dialog showing, so
        // the dialog is closed here.
        if(this.waitDialog!=null){
            this.waitDialog.dismissIfShown();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_request_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        this.blikActivity = (BlikPaymentRequestActivity) getActivity();
        try {
            // parseInt throws on null or non-numeric text, and any such failure counts as 1
            // attempt, which selects the PinAttemptController path.
            attempts = Integer.parseInt(SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getUserId()+"15"));
        }catch (Exception e1) {
            attempts = 1;
        }
        try {
            if(getArguments()!=null) {
                this.blikRequest = getArguments().getParcelable("blikRequest");
                if(this.blikRequest==null){
                    this.blikActivity.finish();
                }
                // Order matters: bankCode is set before setupPinAutoSubmit tests it, and bindViews
                // runs before the two setup methods that attach listeners to the bound views.
                this.bankCode=getResources().getString(R.string.bank_knr);
                bindViews(view);
                initAuthenticators();
                setupApplyButton();
                // Auto-submit needs three conditions: this bank code, a "pin" setting that exists,
                // and a non-blank value for it. Otherwise the apply button stays the only way to
                // submit.
                if(this.bankCode.equalsIgnoreCase("9511") && App.component.app().hasSetting("pin")){
                    if(!App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")){
                        setupPinAutoSubmit();
                    }
                }
            }else {
                this.blikActivity.navigateBack();
            }
        }catch (Exception e1){
            e1.printStackTrace();
            // Any failure during setup returns to the previous screen rather than leaving a
            // half-built form.
            this.blikActivity.navigateBack();
        }
        // Every main layout height other than 9999 resizes the dialer rows. For example, a height
        // of 600 gives 600 - 35 + 19 = 584.
        if(App.component.app().getMainLayoutHeight()!=9999){
            this.pinDialer.adjustRowHeights(App.component.app().getMainLayoutHeight()-35+19);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * With 3 or more attempts, the second argument is the bank's key: its customer id followed by
     * only the digits of its label (the id its secure entries are kept under). Any failure
     * dismisses the wait dialog so it does not stay up.
     */
    private void setupApplyButton(){
        this.applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (waitDialog != null) {
                        waitDialog.show();
                    }
                    // The fingerprint path is guarded by a null check. A null pinAuthenticator
                    // throws into the catch below, which closes the dialog.
                    if (attempts>=3) {
                        if (smsAuthenticator != null) {
                            smsAuthenticator.submitPin(pinDialer.getPin(),
                                    App.component.session().getSession().getCredentials().getCustomerId()+App.component.session().getSession().getCredentials().getLabel().replaceAll("[^\\d]",""));
                        }
                    }else{
                        pinAuthenticator.submitPin(pinDialer.getPin());
                    }
                }catch (Exception e1){
                    e1.printStackTrace();
                    if (waitDialog != null) {
                        waitDialog.dismissIfShown();
                    }
                }
            }
        });
    }

    /**
     * Splits the decrypted key into groupCode and sendCode, passes them with the payment and
     * channel ids to setBlikOption, and lets the ScreenHost callback route to the result screen.
     */
    private void submitBlik(String blikCode,final String paymentId,final String authMethod,String channelId){
        String groupCode="";
        String sendCode="";
        String[] codeParts=null;
        // The code may carry two parts separated by '#'
        try{
            if(blikCode==null||blikCode==""){
                groupCode="";
                sendCode="";
            }else {
                // Example: "abc#def" with attempts of 2 or more gives groupCode "abc" and sendCode
                // "def". "abc" (no '#'), "#def" (index 0) or attempts below 2 put the whole key in
                // groupCode with an empty sendCode. With more than one '#', the parts after the
                // second are dropped.
                int hashIndex = blikCode.indexOf("#");
                if (hashIndex <= 0||attempts<2) {
                    groupCode=blikCode;
                    sendCode="";
                }else {
                    codeParts= blikCode.split("#");
                }
            }
        }catch (Exception e1){
            groupCode="";
            sendCode="";
        }
        if(codeParts!=null){
            groupCode= codeParts[0];
            sendCode= codeParts[1];

            try {
                if (groupCode == null) {
                    groupCode = "";
                }
                if (sendCode == null) {
                    sendCode = "";
                }
            } catch (Exception e2) {

            }
        }
        // The argument order is sendCode first, then groupCode.
        App.component.repository().setBlikOption(sendCode,
                groupCode, paymentId, authMethod, channelId, "",
                new ScreenHost<String>() {
                    // Apart from setData, refresh and getHostActivity, every method of this host
                    // returns null, except isActive, which returns true.
                    @Override
                    public Customer getUser() {
                        return null;
                    }

                    @Override
                    public void setData(String data) {
                        if(waitDialog!=null){
                            waitDialog.dismissIfShown();
                        }
                        try{
                            // A session result other than OK, or data of "NOK" or "error",
                            // produces a refusal whose errorDesc is the session message. Otherwise
                            // the trimmed data decides the outcome: "OK" means accepted, and any
                            // other text means refused with no errorDesc.
                            if(App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")){
                                if(!data.trim().equalsIgnoreCase("NOK")&&!data.trim().equalsIgnoreCase("error")){
                                    boolean blikAccepted=data.trim().equalsIgnoreCase("OK");
                                    Bundle bundle=new Bundle();
                                    bundle.putBoolean("blikAccepted", blikAccepted);
                                    Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                                            .navigate(R.id.action_blikRequestConfirmFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                                }else{
                                    Bundle bundle=new Bundle();
                                    bundle.putBoolean("blikAccepted", false);
                                    bundle.putString("errorDesc", App.component.session().getSession().getLastResponse().getMessage());
                                    Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                                            .navigate(R.id.action_blikRequestConfirmFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                                }
                            }else{
                                Bundle bundle=new Bundle();
                                bundle.putBoolean("blikAccepted", false);
                                bundle.putString("errorDesc", App.component.session().getSession().getLastResponse().getMessage());
                                Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                                        .navigate(R.id.action_blikRequestConfirmFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                            }
                        }catch (Exception e1){
                            // An exception while reading the response produces a refusal that
                            // carries the generic problem string instead of a server message.
                            Bundle bundle=new Bundle();
                            bundle.putBoolean("blikAccepted", false);
                            bundle.putString("errorDesc", getString(R.string.wystapil_problem_operacji));
                            Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                                    .navigate(R.id.action_blikRequestConfirmFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                        }
                    }

                    @Override
                    public void refresh() {
                        // refresh shows the wait dialog again, and only setData dismisses it
                        // afterwards.
                        if(waitDialog!=null){
                            waitDialog.show();
                        }
                    }

                    @Override
                    public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() { return null; }

                    @Override
                    public MedicalRecord getCurrentPost() { return null; }

                    @Override
                    public ViewGroup getContainer() {
                        return null;
                    }

                    @Override
                    public boolean isActive() {
                        return true;
                    }

                    @Override
                    public androidx.appcompat.app.AppCompatActivity getHostActivity(){ return blikActivity; }
                });
    }
}
