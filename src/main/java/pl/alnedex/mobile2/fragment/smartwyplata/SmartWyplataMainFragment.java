/*
 * Builds the first step of a Sm@rt payout form: it picks a source account, reads a title, an
 * amount and a delivery channel, checks them and passes a Payment to the next screen. When the
 * view is created, initViews finds and themes the widgets, loadAccount picks a default account,
 * and setupListeners wires the clicks. Two request codes tie it to other screens:
 * ChooseBillActivity returns a replacement account, and the contacts picker fills both phone
 * fields. validateForm runs its checks in order, stops at the first failure with an alert and
 * moves focus to the bad field. The account, payment, dialog and theme fields are shared between
 * these steps.
 */
package pl.alnedex.mobile2.fragment.smartwyplata;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.SmartWyplataActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;

public class SmartWyplataMainFragment extends Fragment {

    private EditText phone2Edit;
    private TextView phone2Label;
    private TextView phone2Prefix;
    private TextInputLayout phone2Layout;
    private EditText phone1Edit;
    private TextInputLayout phone1Layout;
    private TextView phone1Prefix;
    private TextView phone1Label;
    private MyNewButton submitButton;
    private InputMethodManager inputMethodManager;
    SmartWyplataActivity activity;
    private MedicalRecord account;
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;
    private RelativeLayout step1Layout;
    private TextView step1LayoutTitle;
    private TextView step1Text;
    private RelativeLayout step2Layout;
    private TextView step2LayoutTitle;
    private TextView step2Text;
    private RelativeLayout step3Layout;
    private TextView step3LayoutTitle;
    private TextView step3Text;
    private ConstraintLayout accountChangeItem;
    private TextView accountNameView;
    private TextView accountDecreeView;
    private MyAmountTextView accountBalanceView;
    private FrameLayout accountFrame;
    private ImageView accountImage;
    private TextView titleLabel;
    private MyNewEditText titleEdit;
    private TextView amountLabel;
    private MyNewEditText amountEdit;
    private TextView currencyLabel;
    private MySwitchCompat smsSwitch;
    private MySwitchCompat deviceSwitch;
    private String placeholder = "";
    /**
     * Default text colour string for the balance; initViews replaces it with the theme's text2pom
     * attribute before showAccount uses it.
     */
    private String themeTextColor = "#414141";
    /**
     * Theme resource used to choose the amount hint colour; it stays LightTheme if resolving the
     * activity's theme throws.
     */
    int themeRes = R.style.LightTheme;
    /**
     * Last alert built by validateForm; a new one is only created when this is null or no longer
     * showing, so repeated taps do not stack alerts.
     */
    private Dialog dialog = null;
    /**
     * Written by createConfirmDialog and then read by the callers, which pass this field, not the
     * return value, to AppUtils.createAlertDialog.
     */
    private ConfirmDialogParams confirmDialog = null;
    private String note = "";
    String contactsPermission = Manifest.permission.READ_CONTACTS;
    /**
     * Replaced with a fresh instance on every valid submit, so nothing from an earlier attempt
     * carries over.
     */
    private Payment payment = new Payment();
    NavController navController;
    /**
     * Counts PLN accounts that are visible, active and not blocked; loadAccount uses it to hide
     * the account chooser when there is at most one.
     */
    private int usableAccountCount = 0;
    private int plnAccountCount = 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_smart_wyplata_main, container, false);
    }

    // 9004: account chosen in ChooseBillActivity, 9876: phone number picked from contacts
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception in either branch is swallowed, including a null extras bundle rejected by
        // Objects.requireNonNull, so a failed result leaves the form unchanged.
        try {
            if (requestCode == 9004) {
                // ChooseBillActivity signals a chosen account with result code 1, not with
                // Activity.RESULT_OK.
                if(resultCode == 1){
                    if (data != null) {
                        MedicalRecord acc = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                        if (acc != null) {
                            // The new account is displayed and then kept, so the submit handler
                            // and the balance check in validateForm use it.
                            showAccount(acc);
                            account = acc;
                        }
                    }
                }

            } else {
                if (requestCode == 9876 && resultCode == Activity.RESULT_OK) {
                    Uri contactUri = data.getData();
                    // The picked contact URI is queried by calling loadInBackground directly, so
                    // the query runs on the calling thread and the cursor is used right away.
                    Cursor cursor = new androidx.loader.content.CursorLoader(getActivity(), contactUri,
                            null, null, null, null)
                            .loadInBackground();

                    if (cursor.moveToFirst()) {

                        // The number is cleaned for the field next to the fixed prefix: "+48 123
                        // 456-789" loses "+48", then spaces, then every non-digit, giving
                        // "123456789".
                        phone1Edit.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                .replace("+48", "")
                                .replace(" ","")
                                .replaceAll("[^0-9]", ""));

                        // The same cleaned number goes into the confirmation field, so the
                        // equality check in validateForm passes for a picked contact.
                        phone2Edit.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                .replace("+48", "")
                                .replace(" ","").replaceAll("[^0-9]", ""));
                    }
                }
            }

        } catch (Exception ignored) {
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // Request code 1 is the one requestContactsPermission passes, so a grant here goes
            // straight on to the contact picker.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, 9876);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.brak_dostepu_do_kontaktow), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view is kept in a field; activity must be set before initViews, because the nav
        // controller and the theme lookup both go through it.
        rootView = view;

        activity = (SmartWyplataActivity)getActivity();

        // initViews has to run first: loadAccount writes into the account views it finds, and
        // setupListeners attaches to the widgets it assigns.
        initViews(view);
        loadAccount();
        setupListeners();
    }
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks for the keyboard to be shown and for the window to resize around it while this
        // screen is open.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The input manager is stored here because the submit handler uses it to close the
        // keyboard before navigating.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    private void setupListeners(){

        // Opens the account chooser; its result comes back in onActivityResult under request code
        // 9004.
        accountChangeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), ChooseBillActivity.class);
                i.putExtra("wyk", "at");

                startActivityForResult(i, 9004);

            }
        });

        phone1Layout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The end icon of the first phone field opens the contacts picker only when
                // READ_CONTACTS is already granted; otherwise the permission is requested and the
                // grant callback opens the picker.
                if (!hasContactsPermission(contactsPermission)) {
                    requestContactsPermission(contactsPermission);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(intent, 9876);

                }
            }
        });

        // The two switches are kept opposite. Calling setChecked with the value a switch already
        // has fires no listener, so the two listeners calling each other stop after one round.
        smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                deviceSwitch.setChecked(!isChecked);
            }
        });
        deviceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Device mode hides both phone rows, because no number is needed, and SMS mode
                // shows them again; validateForm checks the numbers only when SMS is on.
                if (isChecked) {
                    smsSwitch.setChecked(false);
                    phone1Prefix.setVisibility(View.GONE);
                    phone1Label.setVisibility(View.GONE);
                    phone1Layout.setVisibility(View.GONE);
                    phone2Prefix.setVisibility(View.GONE);
                    phone2Label.setVisibility(View.GONE);
                    phone2Layout.setVisibility(View.GONE);

                } else {
                    smsSwitch.setChecked(true);
                    phone1Prefix.setVisibility(View.VISIBLE);
                    phone1Label.setVisibility(View.VISIBLE);
                    phone1Layout.setVisibility(View.VISIBLE);
                    phone2Prefix.setVisibility(View.VISIBLE);
                    phone2Label.setVisibility(View.VISIBLE);
                    phone2Layout.setVisibility(View.VISIBLE);
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Payment is built only after every check in validateForm has passed; account
                // is not null here because loadAccount either sets it or leaves the screen.
                if (validateForm()) {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    payment = new Payment();
                    payment.setAccountId(account.getId());
                    payment.setAccountNumber(account.getNumber());
                    payment.setAccountName(account.getName());
                    // The balance is stored as display text with the currency appended, for
                    // example "1500,00 PLN".
                    payment.setSourceBalance(account.getBalance() + " "+account.getCurrency());
                    if (smsSwitch.isChecked()) {
                        // A number that still contains "+48" once spaces are removed has that
                        // prefix stripped, so "+48123456789" becomes "+48 123456789". Any other
                        // text is prefixed as typed.
                        if(phone1Edit.getText().toString().replaceAll(" ","").indexOf("+48")>=0){
                            payment.setPhoneNumber("+48 " + phone1Edit.getText().toString().replaceAll(" ","").replace("+48",""));
                        }else {
                            payment.setPhoneNumber("+48 " + phone1Edit.getText());
                        }
                    }

                    payment.setCurrency(String.valueOf(account.getCurrency()));

                    // The channel comes from whichever switch is on; with neither on, no channel
                    // or card presentation is set.
                    if (smsSwitch.isChecked()) {
                        payment.setCardPresentation(getString(R.string.wyslij_sms));
                        payment.setChannel("SMS");
                    } else if (deviceSwitch.isChecked()) {
                        payment.setCardPresentation(getString(R.string.wyswietl_na_urzadzeniu));
                        payment.setChannel("AM");
                    }

                    payment.setAmount(String.valueOf(amountEdit.getText()));
                    payment.setTitle(String.valueOf(titleEdit.getText()));

                    // The next screen receives the payment, the "smart" type marker and the source
                    // account under these keys.
                    Bundle b = new Bundle();
                    b.putParcelable("payment", payment);
                    b.putString("typ", "smart");
                    b.putParcelable("rachunek", account);
                    navController.navigate(R.id.action_smartWyplataMainFragment_to_smartWyplataSzczegolyFragment, b);

                }
            }
        });
    }
    private boolean hasContactsPermission(String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestContactsPermission(String permission) {

        // The rationale toast only adds an explanation; the permission request below is made
        // either way, with request code 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,permission)) {
            Toast.makeText(getActivity(), getString(R.string.zezwol_dla_poprawnego_dzialania), Toast.LENGTH_LONG).show();
        }

        ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, 1);
    }

    /**
     * The name and the formatted account number are set directly. The balance helper gets the
     * window's decor view and the balance view id, so it needs the activity's window.
     */
    private void showAccount(MedicalRecord acc) {
        if (acc != null) {
            accountNameView.setText(acc.getName());
            accountDecreeView.setText(App.component.clock().formatAccountNumber(acc.getNumber()));
            App.component.clock()
                    .setAmountText(acc.getBalance(), acc.getCurrency(), themeTextColor, false, activity.getWindow().getDecorView(), R.id.smart_wyplata_main_rachunek_change_saldo);
        }
    }

    private void initViews(View v) {
        // The nav controller belongs to the activity's nav host, not to this fragment's view, so
        // the activity field must already be set.
        navController = Navigation.findNavController(activity, R.id.smart_wyplata_nav_host_fragment);

        int themeRes1 = R.style.LightTheme;
        // If the theme cannot be resolved, LightTheme is kept, which also decides the amount hint
        // colour below.
        try {
            themeRes1 = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {
        }
        themeRes = themeRes1;
        // Reads the theme's text2pom attribute as a string colour; the TypedArray is recycled as
        // soon as the value is copied out.
        TypedArray a1 = activity.getTheme().obtainStyledAttributes(themeRes1, new int[]{
                R.attr.text2pom
        });

        themeTextColor = a1.getString(0);

        a1.recycle();
        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarTitle = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        step1Layout = v.findViewById(R.id.krok1_rl);
        step1LayoutTitle = v.findViewById(R.id.krok1_rl_text);
        step1Text = v.findViewById(R.id.krok1_text);
        step2Layout = v.findViewById(R.id.krok2_rl);
        step2LayoutTitle = v.findViewById(R.id.krok2_rl_text);
        step2Text = v.findViewById(R.id.krok2_text);
        step3Layout = v.findViewById(R.id.krok3_rl);
        step3LayoutTitle = v.findViewById(R.id.krok3_rl_text);
        step3Text = v.findViewById(R.id.krok3_text);

        styleSteps();

        accountChangeItem = v.findViewById(R.id.smart_wyplata_main_rachunek_change_item);
        // The card's background is cast to GradientDrawable so it can get a 3 px accent-coloured
        // stroke; a different drawable type in the layout would throw here.
        GradientDrawable accountChangeBackground = (GradientDrawable) accountChangeItem.getBackground();
        accountChangeBackground.setStroke(3, ThemeColors.getInstance().getAccentColor());

        accountNameView = v.findViewById(R.id.smart_wyplata_main_rachunek_change_nazwa);
        accountDecreeView = v.findViewById(R.id.smart_wyplata_main_rachunek_change_dekret);
        accountBalanceView = v.findViewById(R.id.smart_wyplata_main_rachunek_change_saldo);
        accountFrame = v.findViewById(R.id.smart_wyplata_main_rachunek_change_frame);
        accountImage = v.findViewById(R.id.smart_wyplata_main_rachunek_change_image);
        Drawable drawable = accountImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

        titleLabel = v.findViewById(R.id.smart_wyplata_main_tytul_label);
        titleEdit = v.findViewById(R.id.smart_wyplata_main_tytul_edit);
        amountLabel = v.findViewById(R.id.smart_wyplata_main_kwota_label);
        amountEdit = v.findViewById(R.id.smart_wyplata_main_kwota_edit);
        try {
            // The hint colour is picked only by comparing the resolved theme with LightTheme; any
            // other theme gets the light hint.
            amountEdit.setHintTextColor(themeRes == R.style.LightTheme ? Color.parseColor("#000000") : Color.parseColor("#ffffff"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Touching the amount field resets the soft input mode set in onCreate. Returning false
        // lets the field still handle the touch and take focus.
        amountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                return false;
            }
        });
        currencyLabel = v.findViewById(R.id.smart_wyplata_main_kwota_edit_waluta);
        smsSwitch = v.findViewById(R.id.smart_wyplata_sms_switch);
        // The defaults are set before any listener is attached, so they fire nothing; SMS on with
        // the phone rows visible matches the layout's starting state.
        smsSwitch.setChecked(true);
        deviceSwitch = v.findViewById(R.id.smart_wyplata_urzadzenie_switch);
        deviceSwitch.setChecked(false);
        phone1Prefix = v.findViewById(R.id.smart_wyplata_main_telefon1_prefix);
        phone1Label = v.findViewById(R.id.smart_wyplata_main_telefon1_label);
        phone1Layout = v.findViewById(R.id.smart_wyplata_main_telefon1_til);
        // The first phone field gets a custom end icon tinted with the accent colour;
        // setupListeners makes that icon open the contacts picker.
        phone1Layout.setEndIconDrawable(R.drawable.ic_icon_user);
        phone1Layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);

        DrawableCompat.setTint(phone1Layout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        phone1Edit = v.findViewById(R.id.smart_wyplata_main_telefon1_edit);

        phone2Prefix = v.findViewById(R.id.smart_wyplata_main_telefon2_prefix);

        phone2Label = v.findViewById(R.id.smart_wyplata_main_telefon2_label);
        phone2Prefix = v.findViewById(R.id.smart_wyplata_main_telefon2_prefix);
        phone2Layout = v.findViewById(R.id.smart_wyplata_main_telefon2_til);
        phone2Edit = v.findViewById(R.id.smart_wyplata_main_telefon2_edit);
        submitButton = v.findViewById(R.id.smart_wyplata_main_button);
    }

    private void setupToolbar() {
        toolbarTitle.setText("Sm@rt wypłata");
        toolbarMenu.setVisibility(View.GONE);

        Drawable drawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

        // The toolbar image works as a back button and closes the whole activity, not only this
        // fragment.
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    private ConfirmDialogParams createConfirmDialog(String msg){
        // The title is upper-cased with the Polish locale. Only the OK button has text, and every
        // callback is empty, so the alert only closes.
        confirmDialog = new ConfirmDialogParams(activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                msg,
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true, new DialogCallbacks() {
            @Override public void onPositiveClick() {}
            @Override public void onNegativeClick() {}
            @Override public void onNeutralClick() {}
            @Override public void onDismiss() {}
        });
        return confirmDialog;
    }

    /**
     * Marks step one of three as current: step one gets the accent background, white title and
     * bold text, and steps two and three get a fixed neutral colour.
     */
    private void styleSteps(){
        GradientDrawable gradientDrawable = (GradientDrawable) step1Layout.getBackground();
        gradientDrawable.setColor(ThemeColors.getInstance().getAccentColor());

        int currentTheme = themeRes;
        step1LayoutTitle.setTextColor(Color.parseColor("#ffffff"));
        step1Text.setTypeface(null, Typeface.BOLD);

        gradientDrawable = (GradientDrawable) step2Layout.getBackground();
        gradientDrawable.setColor(Color.parseColor("#dbdbdb"));

        gradientDrawable = (GradientDrawable) step3Layout.getBackground();
        gradientDrawable.setColor(Color.parseColor("#dbdbdb"));
    }

    private void loadAccount() {
        // Counts PLN accounts of type "RA" that are not hidden, and the subset that is also active
        // and unblocked. The counters are fields and are not reset inside this method.
        for (MedicalRecord record:App.component.app().findActiveItem().getAccounts()){
            if (record.getType().equalsIgnoreCase("RA") && !record.isHidden() && record.getCurrency().equalsIgnoreCase("PLN")){
                plnAccountCount++;
                if (record.isActive() && !record.isBlocked()){
                    usableAccountCount++;
                }
            }
        }

        // With at most one usable account there is nothing to switch to, so the chooser frame is
        // hidden; INVISIBLE keeps the space it takes in the layout.
        if (usableAccountCount<=1){
            accountFrame.setVisibility(View.INVISIBLE);
        }


        // A default is searched for only when no account is set, so an account already chosen in
        // ChooseBillActivity is kept. The first account that matches the same filter and is usable
        // is taken.
        if (account == null) {
            for (MedicalRecord i : App.component.app().findActiveItem().getAccounts()) {
                if (i.getType().equalsIgnoreCase("RA") && !i.isHidden() && i.getCurrency().equalsIgnoreCase("PLN")) {
                    if (i.isActive() && !i.isBlocked()) {
                        account = i;
                        break;
                    }
                }
            }
        }

        if (account != null) {
            showAccount(account);
        } else {
            // Without any usable PLN account the form cannot be filled, so the screen is left
            // through the activity's back handling.
            activity.onBackPressed();
        }
    }


    /**
     * Checks run in a fixed order: title, amount present, amount format, parse, positive, limit,
     * balance, then the phone numbers for SMS. The first failure builds an alert if none is
     * showing, focuses the field and returns false.
     */
    private boolean validateForm(){
        // A title made only of whitespace counts as empty.
        if (titleEdit.getText().toString().trim().equalsIgnoreCase("")){
            if (dialog == null || !dialog.isShowing()) {
                createConfirmDialog(getString(R.string.tytul_pusty));

                dialog = AppUtils.createAlertDialog(confirmDialog);

                activity.styleDialog(dialog);
            }
            titleEdit.requestFocus();
            return false;
        }

        // This empty check must come before the format rule below, which takes the last character
        // and would fail on an empty string.
        if (amountEdit.getText().toString().trim().equalsIgnoreCase("")){
            if (dialog == null || !dialog.isShowing()) {
                createConfirmDialog(getString(R.string.kwota_pusta));

                dialog = AppUtils.createAlertDialog(confirmDialog);

                activity.styleDialog(dialog);
            }
            amountEdit.requestFocus();
            return false;
        }

        // The amount has to end in 0 and must not be 10 or 30
        if (amountEdit.getText().toString().trim().substring(amountEdit.getText().toString().trim().length() - 1).equalsIgnoreCase("0") && !amountEdit.getText().toString().trim().equalsIgnoreCase("10") && !amountEdit.getText().toString().trim().equalsIgnoreCase("30")) {
            // Reached only for amounts like "50", "120" or "1,50"; "25", "10" and "30" go to the
            // final else. Parsing swaps a comma for a dot and drops whitespace, so "1 200" becomes
            // 1200.0 and "1,50" becomes 1.5.
            Float amount;
            try {
                amount = Float.valueOf(String.valueOf(amountEdit.getText()).replace(",", ".").replaceAll("\\s", ""));
            } catch (Exception e) {
                if (dialog == null || !dialog.isShowing()) {
                    createConfirmDialog(getString(R.string.nieprawidlowa_kwota));

                    dialog = AppUtils.createAlertDialog(confirmDialog);

                    activity.styleDialog(dialog);
                }
                amountEdit.requestFocus();
                return false;

            }

            // Amounts of zero, such as "0" or "0,00", pass the format rule but are rejected here.
            if (amount <= 0) {
                if (dialog == null || !dialog.isShowing()) {
                    createConfirmDialog(getString(R.string.kwota_wieksza_od_0));

                    dialog = AppUtils.createAlertDialog(confirmDialog);

                    activity.styleDialog(dialog);
                }
                amountEdit.requestFocus();
                return false;
            }

            // The limit comes from the app component as a number, is compared as a float, and is
            // shown in the alert formatted, followed by " PLN".
            Float limit = (float) App.component.app().getSmartTransferLimit();
            if (amount > limit) {
                if (dialog == null || !dialog.isShowing()) {
                    createConfirmDialog(getString(R.string.przekroczenie_limitu) + " " +
                            App.component.clock().formatAmount(String.valueOf(App.component.app().getSmartTransferLimit())) + " PLN");

                    dialog = AppUtils.createAlertDialog(confirmDialog);

                    activity.styleDialog(dialog);
                }
                amountEdit.requestFocus();
                return false;
            }

            Float stock;
            try {
                // The balance string is parsed the same way as the amount, for example "1 234,50"
                // becomes 1234.5. A balance that cannot be parsed gives the same
                // insufficient-funds alert as a balance that is too low.
                stock = Float.valueOf(String.valueOf(account.getBalance().replace(",", ".").replaceAll("\\s+","")));
            } catch (Exception e) {
                if (dialog == null || !dialog.isShowing()) {
                    createConfirmDialog(getString(R.string.brak_srodkow));

                    dialog = AppUtils.createAlertDialog(confirmDialog);

                    activity.styleDialog(dialog);
                }
                amountEdit.requestFocus();
                return false;

            }
            // With a balance of 100.0, an amount of 120 stops here, while 100 passes.
            if (amount > stock) {
                if (dialog == null || !dialog.isShowing()) {
                    createConfirmDialog(getString(R.string.brak_srodkow));

                    dialog = AppUtils.createAlertDialog(confirmDialog);

                    activity.styleDialog(dialog);
                }
                amountEdit.requestFocus();
                return false;
            }
            // Phone checks apply only in SMS mode. Both fields must be filled and, after trimming,
            // equal, so "123456789" typed twice passes but a single differing digit fails.
            if (smsSwitch.isChecked()){
                if (phone1Edit.getText().toString().trim().equalsIgnoreCase("")){
                    if (dialog == null || !dialog.isShowing()) {
                        createConfirmDialog(getString(R.string.nieprawidlowy_numer2));

                        dialog = AppUtils.createAlertDialog(confirmDialog);

                        activity.styleDialog(dialog);
                    }
                    phone1Edit.requestFocus();
                    return false;
                }
                if (phone2Edit.getText().toString().trim().equalsIgnoreCase("")) {
                    if (dialog == null || !dialog.isShowing()) {
                        createConfirmDialog(getString(R.string.nieprawidlowy_numer2));

                        dialog = AppUtils.createAlertDialog(confirmDialog);

                        activity.styleDialog(dialog);
                    }
                    phone2Edit.requestFocus();
                    return false;
                }
                if (!phone1Edit.getText().toString().trim().equalsIgnoreCase(phone2Edit.getText().toString().trim())) {
                    if (dialog == null || !dialog.isShowing()) {
                        createConfirmDialog(getString(R.string.nieprawidlowy_numer2));

                        dialog = AppUtils.createAlertDialog(confirmDialog);

                        activity.styleDialog(dialog);
                    }
                    phone1Edit.requestFocus();
                    return false;
                }

            }
            // Reaching this point means every check passed for the current mode and no alert was
            // built.
            return true;
        }else {
            // The format rule failed: the amount does not end in 0, or it is exactly 10 or 30.
            // This message is different from the one for an amount that cannot be parsed.
            if (dialog == null || !dialog.isShowing()) {
                createConfirmDialog(getString(R.string.nieprawidlowa_kwota_bankomat));

                dialog = AppUtils.createAlertDialog(confirmDialog);

                activity.styleDialog(dialog);
            }
            amountEdit.requestFocus();
            return false;
        }
    }
}
