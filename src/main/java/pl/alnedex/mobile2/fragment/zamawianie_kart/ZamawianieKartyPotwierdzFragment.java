/*
 * Shows the last step of ordering a card. It reads the selected account and the delivery details
 * from the host activity's order, and collects a PIN on a dialer. The PIN goes to either a PIN
 * authenticator or a fingerprint authenticator, picked by a stored security level. When that
 * authenticator's LoginProcedure callback delivers a decrypted key, submitCardOrder splits it into
 * two parts and sends them, with the card details, to the repository's orderCard call. The
 * ScreenHost callback then navigates to the result screen with a bundle that describes success or
 * failure.
 */
package pl.alnedex.mobile2.fragment.zamawianie_kart;

import android.app.Dialog;
import android.content.res.TypedArray;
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

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AccountDetails;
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
import pl.alnedex.mobile2.view.WaitDialog;

public class ZamawianieKartyPotwierdzFragment extends Fragment {

    private View rootView;




    //progress dialog definition
    WaitDialog progressDialog;
    /**
     * Created in bindViews and dismissed in onStop, so onStop depends on bindViews having run for
     * this view.
     */
    private Dialog confirmationDialog;
    /**
     * Host activity, cast in onViewCreated; it supplies the order, back navigation and the context
     * for dialogs and authenticators.
     */
    ZamawianieKartyActivity activity;
    /**
     * Found in bindViews from the activity's nav host and used by setData to move to the result
     * screen.
     */
    NavController navController;

    //security level
    private int securityLevel;

    //toolbar
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    /**
     * Needs the four toolbar views bound first, which is why bindViews calls it only after finding
     * them; the menu is hidden and the back image is tinted with the theme accent.
     */
    private void setupToolbar(){
        toolbarText.setText(getString(R.string.zamow_karte));
        toolbarMenu.setVisibility(View.GONE);
        Drawable drawable = toolbarImage.getDrawable();
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(this::onToolbarBackClicked);
    }

    // bottom content
    private String textColor = "#414141";
    /**
     * Starts as the light style and is overwritten in bindViews when the clock component resolves
     * a theme.
     */
    int themeRes = R.style.LightTheme;
    private ConfirmDialogParams helper = null;
    /**
     * Replaced in onViewCreated by the bank_knr string resource before either comparison with 9511
     * runs.
     */
    private String bankCode = "0000";

    //card details:
    String cardId = "";
    /**
     * These stay empty strings unless onViewCreated finds a selected account; they are handed
     * unchanged to orderCard.
     */
    String cardNumber = "";
    String cardSequence = "";
    String cardHolder = "";
    String cardBranch = "";
    String cardCity = "";
    String cardStreet = "";
    String cardPostalCode = "";


    private MyNewDialer pinDialer;
    private MyNewButton confirmButton;
    // pin auth
    private PinAttemptController pinHandler;
    // fingerprint auth
    private FingerprintAuthenticator fingerprintPinHandler;
    /**
     * Taken from the dialer in bindViews and hidden there.
     */
    private MyNewFingerprintDialerButton fingerprintButton;

    /**
     * Must run after activity is assigned, since the nav controller, both dialogs and the theme
     * lookup all use it.
     */
    private void bindViews(View v){
        //controller
        navController = Navigation.findNavController(activity, R.id
                .zamawianie_karty_nav_host_fragment);

        //progress dialog
        progressDialog = new WaitDialog(activity,
                App.component.clock().resolveThemeResId(activity));
        confirmationDialog = AppUtils.createWaitDialog(getActivity(),
                false);

        // screen theme
        themeRes = R.style.LightTheme;
        // If theme resolution throws, themeRes keeps the light style, so the attribute lookup
        // below still has a style to read.
        try {
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e){
        }
        // Reads the text2pom attribute from the chosen style into textColor; the TypedArray is
        // recycled right after, as the platform requires.
        TypedArray secondaryTextAttrs = activity.getTheme().obtainStyledAttributes(
                themeRes, new int[]{ R.attr.text2pom });
        // colors
        textColor = secondaryTextAttrs.getString(0);
        secondaryTextAttrs.recycle();

        // toolbar
        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarText = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = v.findViewById(R.id.new_toolbar_menu_image);
        setupToolbar();

        // dialer
        pinDialer = v.findViewById(R.id.zamawianie_karty_potwierdz_dialer);
        // The fingerprint key on the dialer is kept invisible while it still takes up its place in
        // the layout.
        fingerprintButton = pinDialer.getNewFingerprintDialerButton();
        fingerprintButton.setVisibility(View.INVISIBLE);
        // button
        confirmButton =
                v.findViewById(R.id.zamawianie_karty_potwierdz_button);
    }

    // utils
    private void onToolbarBackClicked(View v){
        activity.onBackPressed();
    }

    /**
     * The progress dialog is shown before submitting and is normally dismissed by the
     * LoginProcedure callbacks; if submitting throws, it is dismissed in the catch so it does not
     * stay on screen.
     */
    private void setupConfirmClick(){
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    if(progressDialog != null){
                        progressDialog.show();
                    }
                    // Level 3 or higher goes to the fingerprint authenticator, whose second
                    // argument is the customer id followed by only the digits of the label; e.g.
                    // id 42 and label "Card 12-3" give "42123".
                    if(securityLevel>=3){
                        //fingerprint
                        if(fingerprintPinHandler != null){
                            fingerprintPinHandler.submitPin(
                                    pinDialer.getPin(),
                                    App.component.session().getCurrentOrder().getCredentials().getCustomerId()
                                            +
                                            App.component.session().getCurrentOrder().getCredentials().getLabel()
                                                    .replaceAll("[^\\d]", "")
                            );
                        }
                    } else {
                        // pin handler
                        pinHandler.submitPin(pinDialer.getPin());
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Creates just one authenticator, using the same level-3 split as setupConfirmClick, so
     * securityLevel must be read first. The two LoginProcedure bodies match: onKeyDecrypted
     * dismisses progress and submits with the current card fields, showProgress clears the typed
     * PIN, and setLocked(true) or hideProgress dismiss the dialog.
     */
    private void initPinHandlers(){
        try{
            if(securityLevel >= 3){
                fingerprintPinHandler = new FingerprintAuthenticator(
                        new LoginProcedure() {
                            @Override
                            public androidx.appcompat.app.AppCompatActivity getActivity() {
                                return activity;
                            }

                            @Override
                            public void onKeyDecrypted(String decrypted) {
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                                // Exceptions from building or sending the order are swallowed, so
                                // a failure leaves this screen showing with the dialog already
                                // dismissed.
                                try{
                                    //submit
                                    submitCardOrder(decrypted, cardId,
                                            cardNumber,cardSequence,cardHolder,cardBranch,
                                            cardCity,cardStreet,cardPostalCode);
                                } catch (Exception e){
                                }
                            }

                            @Override
                            public void setLocked(boolean locked) {
                                // locked handler
                                if(locked){
                                    if(progressDialog != null){
                                        progressDialog.dismiss();
                                    }
                                }
                            }

                            @Override
                            public void showProgress() {
                                // Only clears the entered PIN; the progress dialog itself is shown
                                // by the click or text watcher before submitPin.
                                pinDialer.clearPin();
                            }

                            @Override
                            public void hideProgress() {
                                // hide progress handler
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                            }
                        }
                );
            } else {
                // Levels below 3, including the fallback level 1, use the plain PIN controller.
                pinHandler = new PinAttemptController(
                        new LoginProcedure() {
                            @Override
                            public androidx.appcompat.app.AppCompatActivity getActivity() {
                                return activity;
                            }

                            @Override
                            public void onKeyDecrypted(String decrypted) {
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                                // Same submission as the fingerprint branch, using the card fields
                                // filled in onViewCreated.
                                try{
                                    //submit
                                    submitCardOrder(decrypted,
                                            cardId,cardNumber,cardSequence,cardHolder,cardBranch,
                                            cardCity,cardStreet,cardPostalCode);
                                } catch (Exception e){
                                }
                            }

                            @Override
                            public void setLocked(boolean locked) {
                                // locked handler
                                if(locked){
                                    if(progressDialog != null){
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
                                // hide progress handler
                                if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                            }
                        }

                );
            }


        } catch (Exception e){
            e.printStackTrace();
        }
    }

    // api call
    private void submitCardOrder(String decrypted,
                                 String accountId,
                        String cardNumber, String cardSequence,
                        String cardHolder, String cardBranch,
                        String cardCity, String cardStreet,
                        String cardPostalCode){
        // An authenticator result of "error", in any case, ends here without a request, so the
        // progress dialog dismissed by the caller is not shown again.
        if(decrypted.equalsIgnoreCase("error")){
            return;
        }

        String[] data = new String[2];
        // Reads the same preference as securityLevel again; a missing or non-numeric value leaves
        // it at 1, which takes the single-part branch below.
        int result = 1;
        try{
            result = Integer.parseInt(
                    SecurePreferences.companion.getInstance().getString(
                            App.component.session().getSession().getUserId()+"15"));
        } catch (Exception e){
            // result = 1
        }
        try{
            // The key is split on '#' only when '#' sits after the first character and the stored
            // level is at least 2; e.g. "abc#xyz" at level 2 gives "abc" and "xyz", while "#xyz",
            // or any value at level 1, is sent whole as the first part with an empty second part.
            if(
                    (decrypted.indexOf("#")>0)
                    && (result >= 2)
            ){
                data = decrypted.split("#");
                try{
                    if(data[0] == null){
                        data[0] = "";
                    }
                    if(data[1] == null){
                        data[1] = "";
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            } else{
                data[0] = decrypted;
                data[1] = "";
            }
        } catch (Exception e){
            e.printStackTrace();
            // If anything above throws, both parts are sent as empty strings.
            data[0] = "";
            data[1] = "";
        }

        // cardId, the selected account's id, arrives here as accountId; the ScreenHost below
        // receives the outcome and drives navigation.
        App.component.repository().orderCard(data[0], data[1],accountId,
                cardNumber, cardSequence, cardHolder, cardBranch, cardCity, cardStreet,
                cardPostalCode, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                // The repository gets no user, live data or post through this host; it only
                // reports results and progress.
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
            public void setData(String object) {
                // Skips dismissing while the activity is finishing.
                if(progressDialog != null &&
                        (!activity.isFinishing())){
                    progressDialog.dismiss();
                }
                // Failure means an "error" or empty payload, or a last session response whose
                // result is not OK, even if the payload looks valid.
                if(object.equalsIgnoreCase("error")
                        || object.equalsIgnoreCase("")
                || !(App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK"))){
                    // error could not have been submitted
                    Bundle bundle;
                    // A blank message after trimming gives an empty text1 rather than whitespace;
                    // text2 and text3 are the fixed retry strings either way.
                    if(!App.component.session().getSession().getLastResponse().getMessage()
                            .trim().equalsIgnoreCase("")){
                        bundle = new Bundle();
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", App.component.session().getSession().getLastResponse().getMessage());
                    } else{
                        bundle = new Bundle();
                        bundle.putBoolean("wynik", false);
                        bundle.putString("text1", "");
                    }
                    bundle.putString("text2",
                            getString(R.string.operacja_nie_moze_byc_zrealizowana));
                    bundle.putString("text3",
                            getString(R.string.sprobuj_ponownie_pozniej));
                    // Both outcomes use the same action; the result fragment tells them apart by
                    // the wynik flag.
                    navController.navigate(
                            R.id.action_zamawianieKartyPotwierdzFragment_to_zamawianieKartyWynikFragment
                            , bundle
                    );
                } else{
                    // success!
                    Bundle bundle = new Bundle();
                    // Success sends the ordered and delivery texts with an empty text3.
                    bundle.putBoolean("wynik", true);
                    bundle.putString("text1",
                            getString(R.string.karta_została_zamowiona));
                    bundle.putString("text2",
                            getString(R.string.karta_dotrze));
                    bundle.putString("text3",
                            "");
                    navController.navigate(
                            R.id.action_zamawianieKartyPotwierdzFragment_to_zamawianieKartyWynikFragment
                            , bundle
                    );
                }
            }

            // Re-shows the progress dialog; setData dismisses it when the result arrives.
            @Override
            public void refresh() {
                // show progress dialog
                progressDialog.show();
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Reports the host as active in every case.
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    //pin key pad logic
    private void attachPinTextWatcher(){
        // Only for bank code 9511: the confirm button is hidden and its listener removed, and the
        // PIN is submitted as soon as the input reaches six characters.
        if(bankCode.equalsIgnoreCase(
                "9511"
        )){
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
                    // Fires whenever the text becomes exactly six characters long, so deleting one
                    // and retyping submits again.
                    if (s.length() == 6) {
                        progressDialog.show();
                        try {
                            // At level 2 or above, a random key is Base64-encoded without line
                            // breaks and stored under the user id plus "13" when that preference
                            // is blank; if reading it throws, a fresh key is written in the catch.
                            if(securityLevel>=2){
                                try{
                                    if(SecurePreferences.companion.getInstance().getString(
                                            App.component.session().getSession().getUserId()+
                                                    "13")
                                            .trim()
                                            .equalsIgnoreCase("")){
                                        // write bytes
                                        byte[] keyBytes =
                                                App.component.clock().generateRandomBytes();
                                        SecurePreferences.companion.getInstance().putString(
                                                App.component.session().getSession().getUserId()+
                                                        "13",
                                                Base64.encodeToString(keyBytes, Base64.NO_WRAP));
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                    // write bytes
                                    byte[] keyBytes =
                                            App.component.clock().generateRandomBytes();
                                    SecurePreferences.companion.getInstance().putString(
                                            App.component.session().getSession().getUserId()+
                                                    "13",
                                            Base64.encodeToString(keyBytes, Base64.NO_WRAP));
                                }
                                //fingerprint
                                if(securityLevel>=3){
                                    // Unlike the button path, the fingerprint submit here passes
                                    // the session user id as its second argument.
                                    fingerprintPinHandler.submitPin(
                                            pinDialer.getPin(),
                                            App.component.session().getSession().getUserId()
                                    );
                                } else {
                                    // pin handler
                                    pinHandler.submitPin(pinDialer.getPin());
                                }
                            } else {
                                // pin handler
                                pinHandler.submitPin(pinDialer.getPin());
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * Inflates without attaching, because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_zamawianie_karty_potwierdz, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        try{
            // The level comes from the user's preference under the user id plus "15"; a missing or
            // unparsable value falls back to 1, the plain PIN path.
            securityLevel = Integer.parseInt(SecurePreferences.companion.getInstance()
                    .getString(App.component.session().getSession().getUserId()+"15"));
        } catch (Exception e){
            // enforce lowest level
            securityLevel = 1;
        }

        // The cast requires this fragment to be hosted by ZamawianieKartyActivity.
        activity = ((ZamawianieKartyActivity)getActivity());

        // Loaded before bindViews and the handler setup so both bank-code checks see the resource
        // value.
        bankCode = getResources().getString(
                R.string.bank_knr
        );

        // bindViews runs before the null-order check, so confirmationDialog exists by the time
        // onStop dismisses it even when the screen leaves at once.
        bindViews(view);

        // With no order there is nothing to confirm, so the screen goes back and skips handler
        // setup.
        if(activity.getOrder()==null){
            activity.onBackPressed();
            return;
        }
        //get all details from getOrder
        for(AccountDetails accountDetails : activity.getOrder().getAccounts()){
            // Only the first selected account is used, and the break stops there; with none
            // selected, the card fields stay empty.
            if(!(accountDetails.isSelected())){continue;}
            cardId = accountDetails.getId();
            cardNumber = activity.getOrder().getCardNumber();
            // String.valueOf turns the numeric sequence into text for the request.
            cardSequence = String.valueOf(activity.getOrder().getCardSequence());
            cardHolder = activity.getOrder().getCardHolder();
            cardBranch = activity.getOrder().getCardBranch();
            cardCity = activity.getOrder().getCity();
            cardStreet = activity.getOrder().getStreet();
            cardPostalCode = activity.getOrder().getPostalCode();
            break;
        }

        // init pin handlers
        initPinHandlers();

        // confirm click
        setupConfirmClick();

        // The auto-submit watcher is attached only for bank code 9511 with a non-blank "pin" app
        // setting; it runs after setupConfirmClick, so its removal of the button listener takes
        // effect.
        if((bankCode.equalsIgnoreCase(
                "9511"
        )) && App.component.app().hasSetting(
                "pin"
        ) && !App.component.app().getSettingValue("pin").trim().equalsIgnoreCase(
                ""
        )){
            attachPinTextWatcher();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the dialog created in bindViews each time the fragment stops.
        confirmationDialog.dismiss();
    }
}
