/*
 * Confirms one card operation with the user's PIN, sends the matching request and shows its
 * outcome on a result screen. onViewCreated reads the security level, the arguments and the
 * selected card, then builds the views and one PIN verifier. A confirm click, or a sixth typed
 * digit in the auto-submit mode, hands the PIN to that verifier. On success its onKeyDecrypted
 * callback picks one of six request methods by cardAction. Each method splits the decrypted key
 * into two passwords and calls the repository with a ScreenHost whose setData fills a bundle
 * (akcja, wynik, text1 to text3) and navigates to the result fragment, all sharing one wait
 * dialog.
 */
package pl.alnedex.mobile2.fragment.cards;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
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

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order2;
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

/**
 * Must be hosted by a CardActivity, because onViewCreated casts its activity to that type and
 * takes the selected card from it.
 */
public class CardConfirmFragment extends Fragment {

    private View rootView;
    /**
     * Set in onViewCreated. Every ScreenHost and LoginProcedure callback returns it as the host
     * activity, and setData uses it to find the card nav controller.
     */
    CardActivity activity;

    /**
     * Taken from the activity's selected card. Its code goes into every repository request, and a
     * null value makes onViewCreated finish the activity.
     */
    private Order2 card = null;
    /**
     * Expected values are zastrzez, odblokuj, aktywuj, zmien_c, zmien_limit, zablokuj_nfc and
     * odblokuj_nfc. It picks the toolbar title in setupToolbarText and the request in
     * onKeyDecrypted. Any other non-empty value keeps the generic title and sends no request,
     * since neither switch has a default.
     */
    private String cardAction = "";
    private ConfirmDialogParams cardKey = null;
    private Dialog dialog = null, progressDialog;
    /**
     * Replaced by the bank_knr resource in onViewCreated. Only the value "9511" enables the
     * six-digit auto-submit in setupPinListener.
     */
    private String bankCode = "0000";
    /**
     * Read from the limity argument in onViewCreated and passed as-is to changeLimits.
     */
    private String limits = "";
    /**
     * Read from the c argument. changeCardPin sends it as the second argument of setCardPin, the
     * slot where the other requests send the user password.
     */
    private String cardId = "";

    private String accentColor = "#414141";
    /**
     * initViews resolves it through the clock component and keeps LightTheme if that throws.
     * applyStatusTheme compares against it.
     */
    int theme=R.style.LightTheme;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    private CardView statusBar;
    private RelativeLayout statusStepLayout;
    private TextView statusStepLayoutText, statusStepText;

    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Parsed in onViewCreated from secure preferences and set to 1 when the value is missing or
     * not a number. A level of 3 or more selects the FingerprintAuthenticator path. A level of 2
     * or more lets a decrypted key be split at "#" into two passwords.
     */
    private int securityLevel;
    /**
     * initVerifier creates this only when securityLevel is below 3. onConfirmClicked and the
     * six-digit watcher submit to it on that path.
     */
    private PinAttemptController pinVerifier;
    /**
     * initVerifier creates this only when securityLevel is 3 or more.
     */
    private FingerprintAuthenticator securePinVerifier;

    /**
     * From the nadaj argument, false when absent. For zmien_c it chooses the toolbar title, and
     * changeCardPin copies it into the result bundle.
     */
    private boolean issuePin = false;

    /**
     * Wires the confirm button. onViewCreated calls this before setupPinListener, so in
     * auto-submit mode that method can hide the button and remove the listener again.
     */
    private void setupClickListeners() {
        confirmButton.setOnClickListener(this::onConfirmClicked);
    }

    /**
     * Unlocks the card through the repository's blockCard call with "0" as the fourth argument.
     * Every outcome is reported under the action odblokuj, and a success uses the text
     * karta_zostala_odblokowana.
     */
    private void unlockCard(String activateCode){
        String userPassword="", transactionPassword="";
        try {
            // The key is split only when "#" appears after the first character and securityLevel
            // is at least 2. Example: "abc#123" gives user password abc and transaction password
            // 123. "#123", or any key at level 1, goes whole into the user password with an empty
            // transaction password.
            if (activateCode.indexOf("#")>0 && securityLevel >= 2){
                String[] passComposed = activateCode.split("#");
                // String.split drops trailing empty strings, so "abc#" yields one element and
                // reading index 1 throws. The catch keeps abc as the user password and leaves the
                // transaction password empty from its initial value.
                try {
                    userPassword = passComposed[0];
                    if (userPassword == null){
                        userPassword = "";
                    }
                    transactionPassword = passComposed[1];
                    if (transactionPassword == null){
                        transactionPassword = "";
                    }
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }else{
                userPassword = activateCode;
                transactionPassword = "";
            }
        }catch (Exception e){
            e.printStackTrace();
            userPassword = "";
            transactionPassword = "";
        }

        // The host always reports itself active and supplies no container, user or record. Apart
        // from returning the activity, only setData and refresh do any work.
        App.component.repository().blockCard(transactionPassword, userPassword, card.getCode(), "0", new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            // Receives the request's result string. The value "error" or an empty string counts as
            // a failed call. Any other value means a reply arrived, and the session's last
            // response decides success.
            @Override
            public void setData(String data) {
                // Dismissal is skipped while the activity is finishing. Navigation below still
                // runs.
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                Bundle bundle;
                // On a failed call, the last response's message becomes text1 if it is not blank
                // after trimming, otherwise text1 is empty. text2 and text3 always carry the fixed
                // cannot-complete and try-later strings.
                if(data.equalsIgnoreCase("error")||data.equalsIgnoreCase("")){
                    if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                        bundle = new Bundle();
                        bundle.putString("akcja", "odblokuj");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    }else{
                        bundle = new Bundle();
                        bundle.putString("akcja", "odblokuj");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));

                }else {
                    // The comparison ignores case, so a result of "ok" or "OK" both count as
                    // success. Any other result takes the same message logic as a failed call.
                    if(App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "odblokuj");
                        bundle.putBoolean("wynik", true);
                        bundle.putString("text1", CardConfirmFragment.this.getString(R.string.karta_zostala_odblokowana));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }else{
                        if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                            bundle = new Bundle();
                            bundle.putString("akcja", "odblokuj");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        }else{
                            bundle = new Bundle();
                            bundle.putString("akcja", "odblokuj");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", "");
                        }
                        bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));
                    }
                }
                // Every outcome, success or failure, ends on the result fragment through the nav
                // host inside the card activity, carrying the bundle built above.
                NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_card_fragment);
                navController.navigate(R.id.action_cardConfirmFragment_to_cardResultFragment, bundle);
            }

            @Override
            public void refresh() {
                // The repository calls this to show the wait dialog while a request runs.
                // initViews creates progressDialog before any request can start.
                progressDialog.show();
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
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });

    }

    /**
     * Uses the same password split as unlockCard, then calls setNfcCard with toogleSet. The value
     * "1" is reported as zablokuj_nfc with success text zblizeniowosc_zostala_wylaczona. The value
     * "0" is reported as odblokuj_nfc with success text zblizeniowosc_zostala_wlaczona.
     */
    private void toggleNfc(String activateCode, String toogleSet){
        String userPassword="", transactionPassword="";
        try {
            if (activateCode.indexOf("#")>0 && securityLevel >= 2){
                String[] passComposed = activateCode.split("#");
                try {
                    userPassword = passComposed[0];
                    if (userPassword == null){
                        userPassword = "";
                    }
                    transactionPassword = passComposed[1];
                    if (transactionPassword == null){
                        transactionPassword = "";
                    }
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }else{
                userPassword = activateCode;
                transactionPassword = "";
            }
        }catch (Exception e){
            e.printStackTrace();
            userPassword = "";
            transactionPassword = "";
        }

        // toogleSet is forwarded unchanged as the fourth argument, after the card code.
        App.component.repository().setNfcCard(transactionPassword, userPassword, card.getCode(), toogleSet, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                Bundle bundle;
                if(data.equalsIgnoreCase("error")||data.equalsIgnoreCase("")){
                    if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                        bundle = new Bundle();
                        // Only "1" and "0" set akcja. Any other toogleSet leaves akcja out of the
                        // bundle.
                        if (toogleSet.equalsIgnoreCase("1")){
                            bundle.putString("akcja", "zablokuj_nfc");
                        }else if (toogleSet.equalsIgnoreCase("0")){
                            bundle.putString("akcja", "odblokuj_nfc");
                        }
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    }else{
                        bundle = new Bundle();
                        if (toogleSet.equalsIgnoreCase("1")){
                            bundle.putString("akcja", "zablokuj_nfc");
                        }else if (toogleSet.equalsIgnoreCase("0")){
                            bundle.putString("akcja", "odblokuj_nfc");
                        }
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));

                }else {
                    // On success with a toogleSet other than "1" or "0", neither akcja nor text1
                    // is set. Only wynik, text2 and text3 reach the result screen.
                    if(App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        bundle = new Bundle();
                        bundle.putBoolean("wynik", true);
                        if (toogleSet.equalsIgnoreCase("1")){
                            bundle.putString("akcja", "zablokuj_nfc");
                            bundle.putString("text1", CardConfirmFragment.this.getString(R.string.zblizeniowosc_zostala_wylaczona));
                        }else if (toogleSet.equalsIgnoreCase("0")){
                            bundle.putString("akcja", "odblokuj_nfc");
                            bundle.putString("text1", CardConfirmFragment.this.getString(R.string.zblizeniowosc_zostala_wlaczona));
                        }
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }else{
                        if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                            bundle = new Bundle();
                            if (toogleSet.equalsIgnoreCase("1")){
                                bundle.putString("akcja", "zablokuj_nfc");
                            }else if (toogleSet.equalsIgnoreCase("0")){
                                bundle.putString("akcja", "odblokuj_nfc");
                            }
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        }else{
                            bundle = new Bundle();
                            if (toogleSet.equalsIgnoreCase("1")){
                                bundle.putString("akcja", "zablokuj_nfc");
                            }else if (toogleSet.equalsIgnoreCase("0")){
                                bundle.putString("akcja", "odblokuj_nfc");
                            }
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", "");
                        }
                        bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));
                    }
                }
                // Both NFC directions use the same navigation action as the other card operations.
                NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_card_fragment);
                navController.navigate(R.id.action_cardConfirmFragment_to_cardResultFragment, bundle);
            }

            @Override
            public void refresh() {
                progressDialog.show();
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
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });

    }

    /**
     * Must run before initVerifier and the listener setup, because they use progressDialog,
     * pinDialer and confirmButton found here. setupToolbarText also expects cardAction and
     * issuePin to be read already.
     */
    private void initViews(View view) {


        //get theme
        theme = R.style.LightTheme;
        // Any exception while resolving the theme is swallowed, and the LightTheme default set
        // just above stays.
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        }catch (Exception e){

        }

        // This single wait dialog is shared by everything in the file. Confirm, the auto-submit
        // watcher and repository refresh show it. The verifier callbacks, setData, the error
        // catches and onDestroy dismiss it.
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        //TOOLBAR*****************************************************************
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);
        // Needs the four toolbar views assigned just above.
        setupToolbarText();

        statusBar = view.findViewById(R.id.cp_status_bar);
        statusStepLayout = view.findViewById(R.id.cp_status_krok3_rl);
        statusStepLayoutText = view.findViewById(R.id.cp_status_krok3_rl_text);
        statusStepText = view.findViewById(R.id.cp_status_krok3_text);

        applyStatusTheme();


        // The step status bar is shown only for the zmien_c action and hidden for every other
        // action.
        if(cardAction.equalsIgnoreCase("zmien_c")){
            statusBar.setVisibility(View.VISIBLE);
            applyStatusTheme();
        }else {
            statusBar.setVisibility(View.GONE);

        }

        pinDialer = (MyNewDialer) view.findViewById(R.id.card_potwierdz_dialer);

        // The fingerprint key inside the dialer is kept invisible on this screen.
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        fingerprintButton.setVisibility(View.INVISIBLE);

        confirmButton = view.findViewById(R.id.card_potwierdz_button);

    }

    /**
     * Uses the same password split, then calls the repository's activateCard with the card code.
     * Outcomes are reported under the action aktywuj, and a success uses karta_zostala_aktywowana.
     */
    private void activateCard(String activateCode){
        String userPassword="", transactionPassword="";
        try {
            if (activateCode.indexOf("#")>0 && securityLevel >= 2){
                String[] passComposed = activateCode.split("#");
                try {
                    userPassword = passComposed[0];
                    if (userPassword == null){
                        userPassword = "";
                    }
                    transactionPassword = passComposed[1];
                    if (transactionPassword == null){
                        transactionPassword = "";
                    }
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }else{
                userPassword = activateCode;
                transactionPassword = "";
            }
        }catch (Exception e){
            e.printStackTrace();
            userPassword = "";
            transactionPassword = "";
        }

        // Unlike unlockCard and toggleNfc, this request takes no extra flag after the card code.
        App.component.repository().activateCard(transactionPassword, userPassword, card.getCode(), new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                Bundle bundle;
                // When data is null, equalsIgnoreCase throws inside the callback before any
                // navigation happens.
                if(data.equalsIgnoreCase("error")||data.equalsIgnoreCase("")){
                    if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                        bundle = new Bundle();
                        bundle.putString("akcja", "aktywuj");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    }else{
                        bundle = new Bundle();
                        bundle.putString("akcja", "aktywuj");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));

                }else {
                    if(App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "aktywuj");
                        bundle.putBoolean("wynik", true);
                        bundle.putString("text1", CardConfirmFragment.this.getString(R.string.karta_zostala_aktywowana));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }else{
                        if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                            bundle = new Bundle();
                            bundle.putString("akcja", "aktywuj");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        }else{
                            bundle = new Bundle();
                            bundle.putString("akcja", "aktywuj");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", "");
                        }
                        bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));
                    }
                }
                NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_card_fragment);
                navController.navigate(R.id.action_cardConfirmFragment_to_cardResultFragment, bundle);
            }

            @Override
            public void refresh() {
                progressDialog.show();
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
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });

    }

    /**
     * Starts from the generic potwierdz_operacje title, so an action matched by no case keeps it.
     * zmien_c shows nadaj_pin_do_karty when issuePin is true and zmien_pin_do_karty otherwise.
     */
    private void setupToolbarText(){
        toolbarText.setText(getString(R.string.potwierdz_operacje));
        switch (cardAction){
            case "zastrzez":
                toolbarText.setText(getString(R.string.potwierdz_zastrzezenie));
                break;
            case "odblokuj":
                toolbarText.setText(getString(R.string.potwierdz_odblokowanie));
                break;
            case "aktywuj":
                toolbarText.setText(getString(R.string.potwierdz_aktywacje_karty));
                break;
            case "zmien_c":
                if (this.issuePin){
                    toolbarText.setText(getString(R.string.nadaj_pin_do_karty));
                }else{
                    toolbarText.setText(getString(R.string.zmien_pin_do_karty));
                }
                break;
            case "zmien_limit":
                toolbarText.setText(getString(R.string.potwierdz_zmiane_limitow));
                break;
            case "zablokuj_nfc":
                toolbarText.setText(getString(R.string.potwierdz_wylaczenie_zblizeniowosci));
                break;
            case "odblokuj_nfc":
                toolbarText.setText(getString(R.string.potwierdz_wlaczenie_zblizeniowosci));
                break;
        }
        // The toolbar menu is hidden, and the toolbar image is tinted with the theme accent and
        // acts as the back control.
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(this::onBackClicked);
    }

    /**
     * Delegates to the activity's back handling, so leaving this screen follows the card
     * navigation stack.
     */
    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    /**
     * Shows the wait dialog, then submits the typed PIN to the verifier for the current security
     * level. The verifier's callbacks dismiss the dialog and, on success, start the request. If
     * anything throws first, the catch dismisses the dialog here.
     */
    private void onConfirmClicked(View view) {
        try {
            if(progressDialog!=null){
                progressDialog.show();
            }

            if (securityLevel >= 3){
                // When the fingerprint verifier was not built, nothing is submitted and the wait
                // dialog stays shown.
                if (securePinVerifier != null){
                    // The second argument is the order credentials' customer id followed by the
                    // label with every non-digit removed. Example: customer id 42 and label
                    // "AB-7x9" give "4279".
                    securePinVerifier.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getCredentials().getCustomerId() + App.component.session().getCurrentOrder().getCredentials().getLabel().replaceAll("[^\\d]",""));
                }
            }else{
                pinVerifier.submitPin(pinDialer.getPin());
            }

        }catch (Exception e){
            e.printStackTrace();
            if(progressDialog!=null){
                progressDialog.dismiss();

            }
        }
    }

    /**
     * Uses the same password split, then calls revokeCard with the card code. Outcomes are
     * reported under the action zastrzez, and a success uses karta_zostala_zastrzezona.
     */
    private void blockCard(String activateCode){

        String userPassword="", transactionPassword="";
        try {
            if (activateCode.indexOf("#")>0 && securityLevel >= 2){
                String[] passComposed = activateCode.split("#");
                try {
                    userPassword = passComposed[0];
                    if (userPassword == null){
                        userPassword = "";
                    }
                    transactionPassword = passComposed[1];
                    if (transactionPassword == null){
                        transactionPassword = "";
                    }
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }else{
                userPassword = activateCode;
                transactionPassword = "";
            }
        }catch (Exception e){
            e.printStackTrace();
            userPassword = "";
            transactionPassword = "";
        }

        App.component.repository().revokeCard(transactionPassword, userPassword, card.getCode(), new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                Bundle bundle;
                // A blank server message still produces a failure bundle, with an empty text1 and
                // the two fixed explanatory texts.
                if(data.equalsIgnoreCase("error")||data.equalsIgnoreCase("")){
                    if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                        bundle = new Bundle();
                        bundle.putString("akcja", "zastrzez");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    }else{
                        bundle = new Bundle();
                        bundle.putString("akcja", "zastrzez");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));

                }else {
                    if(App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "zastrzez");
                        bundle.putBoolean("wynik", true);
                        bundle.putString("text1", CardConfirmFragment.this.getString(R.string.karta_zostala_zastrzezona));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }else{
                        if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                            bundle = new Bundle();
                            bundle.putString("akcja", "zastrzez");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        }else{
                            bundle = new Bundle();
                            bundle.putString("akcja", "zastrzez");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", "");
                        }
                        bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));
                    }
                }
                NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_card_fragment);
                navController.navigate(R.id.action_cardConfirmFragment_to_cardResultFragment, bundle);
            }

            @Override
            public void refresh() {
                progressDialog.show();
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
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });

    }

    /**
     * Fills the step badge background with the accent colour, makes its text white and the step
     * label bold. The cast requires that background to be a GradientDrawable.
     */
    private void applyStatusTheme(){
        ((GradientDrawable) statusStepLayout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
        if(theme==R.style.LightTheme) {
            statusStepLayoutText.setTextColor(Color.parseColor("#ffffff"));
        }else {
            statusStepLayoutText.setTextColor(Color.parseColor("#ffffff"));
        }
        statusStepText.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Uses the same password split, then calls changeLimits with the card code and the limits
     * string from the arguments. Outcomes are reported under the action limit, and a success uses
     * confirm_blik as text1.
     */
    private void changeLimit(String activateCode){

        String userPassword="", transactionPassword="";
        try {
            if (activateCode.indexOf("#")>0 && securityLevel >= 2){
                String[] passComposed = activateCode.split("#");
                try {
                    userPassword = passComposed[0];
                    if (userPassword == null){
                        userPassword = "";
                    }
                    transactionPassword = passComposed[1];
                    if (transactionPassword == null){
                        transactionPassword = "";
                    }
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }else{
                userPassword = activateCode;
                transactionPassword = "";
            }
        }catch (Exception e){
            e.printStackTrace();
            userPassword = "";
            transactionPassword = "";
        }

        // limits is sent exactly as received, with no parsing or validation in this class.
        App.component.repository().changeLimits(transactionPassword, userPassword, card.getCode(), limits, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                Bundle bundle;
                if(data.equalsIgnoreCase("error")||data.equalsIgnoreCase("")){
                    if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                        bundle = new Bundle();
                        bundle.putString("akcja", "limit");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    }else{
                        bundle = new Bundle();
                        bundle.putString("akcja", "limit");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));

                }else {
                    if(App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "limit");
                        bundle.putBoolean("wynik", true);
                        bundle.putString("text1", CardConfirmFragment.this.getString(R.string.confirm_blik));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }else{
                        if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                            bundle = new Bundle();
                            bundle.putString("akcja", "limit");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        }else{
                            bundle = new Bundle();
                            bundle.putString("akcja", "limit");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", "");
                        }
                        bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));
                    }
                }
                NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_card_fragment);
                navController.navigate(R.id.action_cardConfirmFragment_to_cardResultFragment, bundle);
            }

            @Override
            public void refresh() {
                progressDialog.show();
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
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });

    }

    /**
     * Builds one verifier chosen by securityLevel, so it must run after onViewCreated has parsed
     * that level. Both branches give their verifier LoginProcedure callbacks with identical
     * behaviour, so any change to the dispatch has to be made in both. The
     * FingerprintAuthenticator is created only for level 3 or more, and the PinAttemptController
     * only for lower levels.
     */
    private void initVerifier() {
        try{

            if (securityLevel >= 3){
                    securePinVerifier = new FingerprintAuthenticator(new LoginProcedure() {
                        // Called with the decrypted key after a successful PIN check. It dismisses
                        // the wait dialog and routes the key to the request method for cardAction,
                        // which may show the dialog again through refresh.
                        @Override
                        public void onKeyDecrypted(String decryptedKey) {
                            if(progressDialog!=null){
                                progressDialog.dismiss();

                            }

                            switch (cardAction){
                                case "zastrzez":
                                    blockCard(decryptedKey);
                                    break;
                                case "odblokuj":
                                    unlockCard(decryptedKey);
                                    break;
                                case "aktywuj":
                                    activateCard(decryptedKey);
                                    break;
                                // zmien_c is the only action whose request uses cardId. It also
                                // takes the user password in a different argument position.
                                case "zmien_c":
                                    changeCardPin(decryptedKey);
                                    break;
                                case "zmien_limit":
                                    changeLimit(decryptedKey);
                                    break;
                                case "zablokuj_nfc":
                                    // The NFC actions share one method and differ only in the
                                    // flag: "1" for zablokuj_nfc and "0" for odblokuj_nfc.
                                    toggleNfc(decryptedKey, "1");
                                    break;
                                case "odblokuj_nfc":
                                    toggleNfc(decryptedKey, "0");
                                    break;
                            }
                        }

                        @Override
                        public void setLocked(boolean isLocked) {
                            if (isLocked){
                                if (progressDialog != null){
                                    progressDialog.dismiss();
                                }
                            }
                        }

                        @Override
                        public androidx.appcompat.app.AppCompatActivity getActivity() {
                            return activity;
                        }

                        @Override
                        public void showProgress() {
                            pinDialer.clearPin();
                        }

                        @Override
                        public void hideProgress() {

                            if(progressDialog!=null){
                                progressDialog.dismiss();
                            }

                        }
                    });
            }else{
                // Used below level 3. Its callbacks mirror the fingerprint branch one for one.
                pinVerifier = new PinAttemptController(new LoginProcedure() {
                    @Override
                    public void onKeyDecrypted(String decryptedKey) {
                        if(progressDialog!=null){
                            progressDialog.dismiss();

                        }

                        switch (cardAction){
                            case "zastrzez":
                                blockCard(decryptedKey);
                                break;
                            case "odblokuj":
                                unlockCard(decryptedKey);
                                break;
                            case "aktywuj":
                                activateCard(decryptedKey);
                                break;
                            case "zmien_c":
                                changeCardPin(decryptedKey);
                                break;
                            case "zmien_limit":
                                changeLimit(decryptedKey);
                                break;
                            case "zablokuj_nfc":
                                toggleNfc(decryptedKey, "1");
                                break;
                            case "odblokuj_nfc":
                                toggleNfc(decryptedKey, "0");
                                break;
                        }
                    }

                    @Override
                    public void setLocked(boolean isLocked) {
                        if (isLocked){
                            if (progressDialog != null){
                                progressDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public androidx.appcompat.app.AppCompatActivity getActivity() {
                        return activity;
                    }

                    @Override
                    public void showProgress() {
                        pinDialer.clearPin();
                    }

                    @Override
                    public void hideProgress() {

                        if(progressDialog!=null){
                            progressDialog.dismiss();
                        }

                    }
                });
            }

        }catch (Exception e){
            // A failure while building a verifier is only logged, and the verifier field for that
            // level stays null.
            e.printStackTrace();
        }
    }

    /**
     * Uses the same password split, but setCardPin receives the transaction password, then cardId,
     * then the card code, then the user password. Outcomes are reported under the action cp, and a
     * success uses confirm_blik as text1.
     */
    private void changeCardPin(String activateCode){
        String userPassword="", transactionPassword="";
        try {
            if (activateCode.indexOf("#")>0 && securityLevel >= 2){
                String[] passComposed = activateCode.split("#");
                try {
                    userPassword = passComposed[0];
                    if (userPassword == null){
                        userPassword = "";
                    }
                    transactionPassword = passComposed[1];
                    if (transactionPassword == null){
                        transactionPassword = "";
                    }
                }catch (Exception ee){
                    ee.printStackTrace();
                }
            }else{
                userPassword = activateCode;
                transactionPassword = "";
            }
        }catch (Exception e){
            e.printStackTrace();
            userPassword = "";
            transactionPassword = "";
        }

        // Example: key "abc#123" at level 2 sends 123, then cardId, then the card code, then abc.
        App.component.repository().setCardPin(transactionPassword, cardId, card.getCode(), userPassword, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                Bundle bundle;
                if(data.equalsIgnoreCase("error")||data.equalsIgnoreCase("")){
                    if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                        bundle = new Bundle();
                        bundle.putString("akcja", "cp");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    }else{
                        bundle = new Bundle();
                        bundle.putString("akcja", "cp");
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));

                }else {
                    if(App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        bundle = new Bundle();
                        bundle.putString("akcja", "cp");
                        bundle.putBoolean("wynik", true);
                        bundle.putString("text1", CardConfirmFragment.this.getString(R.string.confirm_blik));
                        bundle.putString("text2", "");
                        bundle.putString("text3", "");
                    }else{
                        if(!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")){
                            bundle = new Bundle();
                            bundle.putString("akcja", "cp");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                        }else{
                            bundle = new Bundle();
                            bundle.putString("akcja", "cp");
                            bundle.putBoolean("wynik", false);
                            bundle.putString("text1", "");
                        }
                        bundle.putString("text2", CardConfirmFragment.this.getString(R.string.operacja_nie_moze_byc_zrealizowana));
                        bundle.putString("text3", CardConfirmFragment.this.getString(R.string.sprobuj_ponownie_pozniej));
                    }
                }
                // issuePin is added under nadaj after either branch, so the result screen gets it
                // on success and failure alike.
                bundle.putBoolean("nadaj", issuePin);
                NavController navController = Navigation.findNavController(activity, R.id.my_nav_host_card_fragment);
                navController.navigate(R.id.action_cardConfirmFragment_to_cardResultFragment, bundle);
            }

            @Override
            public void refresh() {
                progressDialog.show();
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
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });
    }

    /**
     * onViewCreated calls this only when the app has a non-blank pin setting, and it acts only
     * when bankCode is "9511". The confirm button is hidden and its listener removed, and the PIN
     * is submitted automatically once the dialer text reaches six characters.
     */
    private void setupPinListener() {
        if(bankCode.equalsIgnoreCase("9511")){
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
                public void afterTextChanged(Editable editable) {
                    // Fires at exactly six characters, so typing a seventh does not submit again.
                    // Deleting back to five and retyping the sixth submits again.
                    if (editable.length() == 6) {
                        progressDialog.show();
                        try {
                            if (securityLevel >= 3) {

                                try {
                                    // At level 3 or more, the code first makes sure a value exists
                                    // under the user id followed by "13". If the stored string is
                                    // blank after trimming, or reading it throws, random bytes
                                    // from the clock component are Base64-encoded without line
                                    // wrapping and stored there.
                                    if (SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "13").trim().equalsIgnoreCase("")) {
                                        byte[] salt = App.component.clock().generateRandomBytes();
                                        SecurePreferences.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(salt, Base64.NO_WRAP));
                                    }
                                }catch (Exception e1){
                                    e1.printStackTrace();
                                    byte[] salt = App.component.clock().generateRandomBytes();
                                    SecurePreferences.getInstance().putString(App.component.session().getCurrentOrder().getUserId() + "13", Base64.encodeToString(salt, Base64.NO_WRAP));
                                }

                                // Here the second argument is the order's user id, not the
                                // customer id plus label digits that onConfirmClicked sends.
                                securePinVerifier.submitPin(pinDialer.getPin(), App.component.session().getCurrentOrder().getUserId());
                            }else{
                                pinVerifier.submitPin(pinDialer.getPin());
                            }
                        }catch (Exception e){
                            // Any failure during submission dismisses the wait dialog shown above,
                            // so the user can type again.
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_card_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        // This cast sits outside the try block below, so a host other than CardActivity throws
        // straight out of onViewCreated.
        activity = (CardActivity) getActivity();

        try{
            // Reads the level stored under the user id followed by "15". A missing or non-numeric
            // value falls back to 1, which means the PinAttemptController path with no "#" split.
            securityLevel = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        }catch (Exception e){
            securityLevel = 1;
        }

        try {
            bankCode = getResources().getString(R.string.bank_knr);

            // Without arguments none of the setup below runs, so views, verifier and listeners
            // stay unset.
            if (getArguments() != null) {
                card = activity.getSelectedCard();
                cardAction = getArguments().getString("card_action");
                issuePin = getArguments().getBoolean("nadaj");
                try {
                    // Bundle.getString returns null for an absent key without throwing, so this
                    // catch does not replace a missing value.
                    limits = getArguments().getString("limity");
                }catch (Exception e){
                    limits = "";
                }

                try {
                    cardId = getArguments().getString("c");
                }catch (Exception e){
                    cardId = "";
                }

                // An absent card or empty action closes the whole card activity, not just this
                // fragment.
                if (card == null || cardAction.equalsIgnoreCase("")) {
                    activity.finish();
                } else {
                    // The order matters. Views and the wait dialog must exist before the verifier
                    // callbacks can use them, and the click listener is set before
                    // setupPinListener may remove it.
                    initViews(view);
                    initVerifier();
                    setupClickListeners();

                    if(bankCode.equalsIgnoreCase("9511")) {
                        // Auto-submit needs both the "9511" bank code and a non-blank pin app
                        // setting. Otherwise the confirm button stays the only way to submit.
                        if (App.component.app().hasSetting("pin") && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase("")) {
                            setupPinListener();
                        }
                    }


                }
            }
        }catch (Exception e){
            // Any other failure during setup is only logged, and the fragment stays on screen with
            // whatever parts were already initialised.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
