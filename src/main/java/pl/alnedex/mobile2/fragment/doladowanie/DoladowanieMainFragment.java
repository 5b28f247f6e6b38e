/*
 * Runs the first step of a phone top-up form: the user picks a funding account, an operator, an
 * amount and a phone number, then moves on to a details screen. onViewCreated drives setup in a
 * fixed order. It binds views, then shows the terms text, either from the session cache or after
 * fetching it. It then reads the arguments to choose between the standard flow (loadDefaultBill)
 * and a prefilled flow (applyTopUp), and only then wires listeners, because setupListeners depends
 * on topUpType. Operator amounts come from session operators as either a comma list shown in a
 * spinner or a "min-max" range typed into an edit box. validateForm checks the same operator data
 * again before the Payment and account are bundled for navigation.
 */
package pl.alnedex.mobile2.fragment.doladowanie;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.loader.content.CursorLoader;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.DoladowanieActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.NamedValue;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

public class DoladowanieMainFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    /**
     * Compiled once per class load; matches one markup tag from "<" to ">", treating quoted
     * attribute values as opaque, so `<a href="x>y">` is one match rather than ending at the inner
     * ">".
     */
    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Host activity, set by casting getActivity() in onViewCreated; this fragment therefore
     * assumes it is hosted by DoladowanieActivity and calls its styleDialog and onBackPressed.
     */
    DoladowanieActivity activity;

    WaitDialog loadingDialog;

    NavController navController;

    private View rootView;

    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;


    private RelativeLayout step1Layout;
    private TextView step1TextLayout;
    private TextView step1Text;
    private RelativeLayout step2Layout;
    private TextView step2TextLayout;
    private TextView step2Text;
    private RelativeLayout step3Layout;
    private TextView step3TextLayout;
    private TextView step3Text;
    private ConstraintLayout billChangeItem;
    private TextView billChangeName;
    private TextView billChangeAccount;
    private MyAmountTextView billChangeBalance;
    private FrameLayout billChangeFrame;
    private ImageView billChangeImage;
    private Spinner operatorSpinner;
    private TextView amountLabel;
    private MyNewEditText amountEdit;
    private TextView amountCurrency;
    private Spinner amountSpinner;
    private TextView amountSpinnerCurrency;
    private TextView description;
    private TextInputLayout phone1Layout;
    private EditText phone1Edit;
    private TextView phone2Label;
    private TextView phone2Prefix;
    private TextInputLayout phone2Layout;
    private EditText phone2Edit;
    private MySwitchCompat agreementSwitch;
    private TextView agreementText;
    private TextView agreementText2;
    private TextView agreementText3;
    private MyNewButton submitButton;

    /**
     * Funding account for the top-up, chosen by loadDefaultBill, replaced by the account picker
     * result, or taken from arguments and refreshed in applyTopUp; submit reads its id, name and
     * number.
     */
    private MedicalRecord selectedBill;
    private Payment savedTopUp;
    private String subtitle = "";
    /**
     * Fallback amount colour, overwritten in initViews from the theme's text2pom attribute before
     * showBill passes it to setAmountText.
     */
    private String textColor = "#414141";
    /**
     * Payment filled field by field on submit and passed on under "doladowanie"; in the prefilled
     * flow it is replaced by the Payment from the arguments.
     */
    private Payment topUp = new Payment();
    private InputMethodManager inputMethodManager;
    int themeStyle = R.style.LightTheme;
    /**
     * Empty or any value other than "zdefiniowane" means the standard flow; "zdefiniowane" selects
     * the prefilled flow, which hides the contact picker and the confirmation number and changes
     * back navigation.
     */
    private String topUpType = "";
    String contactsPermission = Manifest.permission.READ_CONTACTS;
    /**
     * Counts visible, unblocked PLN "RA" accounts that allow top-ups; loadDefaultBill uses it to
     * decide whether the account switcher is shown and clickable.
     */
    private int selectableBillCount = 0;
    private int plnBillCount = 0;
    /**
     * Last alert shown by validateForm; checked before each new alert so at most one validation
     * dialog is visible at a time.
     */
    private Dialog currentDialog = null;
    private ConfirmDialogParams infoDialog = null;
    /**
     * Amount copied from the edit box or the spinner after a successful amount check, then stored
     * in the Payment on submit.
     */
    private String selectedAmount = "";

    /**
     * Builds single-button alert parameters: the title is a resource string upper-cased with
     * Polish locale rules, the accent colour is used for both colour slots, and all callbacks are
     * empty, so pressing OK or dismissing only closes the dialog. The result is also kept in
     * infoDialog. Every validation message goes through here, then through
     * AppUtils.createAlertDialog and activity.styleDialog.
     */
    private ConfirmDialogParams buildInfoDialog(String message) {
        infoDialog = new ConfirmDialogParams(
                getActivity(),
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                message,
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                    }

                    @Override
                    public void onNegativeClick() {
                    }

                    @Override
                    public void onNeutralClick() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                }
        );
        return infoDialog;
    }

    private void setupListeners() {

        // The contact icon is wired only in the standard flow; applyTopUp hides that icon in the
        // prefilled flow.
        if (!topUpType.equalsIgnoreCase("zdefiniowane")) {
            phone1Layout.setEndIconOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without READ_CONTACTS the picker is not opened here;
                    // onRequestPermissionsResult opens it once the user grants access.
                    if (!hasContactsPermission(contactsPermission)) {
                        requestContactsPermission(contactsPermission);
                    } else {
                        // Picks a phone-number row rather than a whole contact, so the returned
                        // URI can be queried directly for Phone.NUMBER in onActivityResult under
                        // request code 9876.
                        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                        startActivityForResult(contactPickerIntent, 9876);
                    }
                }
            });
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is written to topUp unless every check passes; a failing check has
                // already shown its alert and moved focus.
                if (validateForm()) {
                    // inputMethodManager is assigned in onActivityCreated, which runs before the
                    // user can press this button.
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    topUp.setAccountId(selectedBill.getId());
                    topUp.setAccountName(selectedBill.getName());
                    topUp.setAccountNumber(selectedBill.getNumber());
                    topUp.setPhoneNumber(phone1Edit.getText().toString());
                    topUp.setAmount(selectedAmount);
                    topUp.setOperator(operatorSpinner.getSelectedItem().toString());
                    // Uses the same keys "doladowanie" and "rachunek" that onViewCreated reads
                    // back when this fragment is opened in the prefilled flow.
                    Bundle bundle1 = new Bundle();
                    bundle1.putParcelable("doladowanie", topUp);
                    bundle1.putParcelable("rachunek", selectedBill);
                    navController.navigate(R.id.action_doladowanieMainFragment_to_doladowanieSzczegolyFragment, bundle1);
                }
            }
        });
    }

    /**
     * Sets up a fixed operator and its amounts for the prefilled flow. The operator spinner holds
     * only the given name and is disabled. All amount views are hidden first, then one mode is
     * shown. With "5,10,20" the spinner lists 5, 10 and 20. With "5-100" the edit box and a range
     * hint appear. A value with neither separator after position 0 leaves every amount view
     * hidden.
     */
    private void setupOperatorAmount(String operator, String amountRangeOrList) {
        final List<String> operatorList = new ArrayList<>();
        operatorList.add(0, operator);
        try {
            ArrayAdapter<String> operatorSpinnerAdapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, operatorList);
            operatorSpinner.setAdapter(operatorSpinnerAdapter);
            operatorSpinner.setSelection(0);
            operatorSpinner.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        operatorSpinner.getSelectedItem();
        amountEdit.setVisibility(android.view.View.GONE);
        amountCurrency.setVisibility(android.view.View.GONE);
        amountSpinner.setVisibility(android.view.View.GONE);
        amountSpinnerCurrency.setVisibility(android.view.View.GONE);
        description.setVisibility(android.view.View.GONE);
        final List<String> amounts = new ArrayList<>();
        try {
            // indexOf > 0 requires the separator after the first character, so a list is detected
            // only when at least one value precedes the first comma.
            if (amountRangeOrList.indexOf(",") > 0) {
                amountSpinner.setVisibility(android.view.View.VISIBLE);
                amountSpinnerCurrency.setVisibility(android.view.View.VISIBLE);
                String[] wordsInAmountList = amountRangeOrList.split(",");
                for (String item : wordsInAmountList) {
                    amounts.add(item);
                }
                ArrayAdapter<String> operatorSpinnerAmountAdapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, amounts);
                amountSpinner.setAdapter(operatorSpinnerAmountAdapter);
                amountSpinner.setSelection(0);
                amountSpinner.setEnabled(true);
            } else if (amountRangeOrList.indexOf("-") > 0) {
                amountEdit.setVisibility(android.view.View.VISIBLE);
                amountCurrency.setVisibility(android.view.View.VISIBLE);
                description.setVisibility(android.view.View.VISIBLE);
                description.setText(getString(R.string.podaj_kwote_z_przedzialu_dwukropek) + amountRangeOrList + getString(R.string.pln_w_pelnych_zlotych));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the Payment's account id among the active customer's accounts, case-insensitively.
     * A match replaces the account passed in the arguments, so the shown balance comes from the
     * current customer data. The phone fields are then locked and the operator and amounts are set
     * from the Payment.
     */
    private void applyTopUp(Payment topUp) {
        List<MedicalRecord> medicalRecords = App.component.app().findActiveItem().getAccounts();
        for (MedicalRecord medicalRecord : medicalRecords) {
            if (medicalRecord.getId().equalsIgnoreCase(topUp.getAccountId())) {
                selectedBill = medicalRecord;
                break;
            }
        }
        // In this flow the account cannot be changed, so the switcher frame is removed entirely
        // instead of made invisible.
        billChangeFrame.setVisibility(android.view.View.GONE);
        if (selectedBill != null) {
            showBill(selectedBill);
        } else {
            activity.onBackPressed();
        }
        phone1Layout.setEndIconVisible(false);
        // Drops the "+48" prefix so the field holds the bare number; "+48 123456789" becomes
        // "123456789", the nine characters validateForm expects.
        phone1Edit.setText(topUp.getPhoneNumber().replace("+48", "").trim());
        // TYPE_NULL stops the soft keyboard from editing the stored number.
        phone1Edit.setInputType(InputType.TYPE_NULL);
        phone2Prefix.setVisibility(View.GONE);
        phone2Label.setVisibility(View.GONE);
        // The confirmation number is hidden; validateForm skips it because topUpType is
        // "zdefiniowane" in this flow.
        phone2Layout.setVisibility(View.GONE);
        setupOperatorAmount(topUp.getOperator(), topUp.getAmounts());
    }

    /**
     * Shows the account's name and formatted number. setAmountText writes the balance into the
     * view found by id in the activity's decor view, which is the billChangeBalance view. A null
     * account leaves the previous values on screen.
     */
    private void showBill(MedicalRecord item1) {
        if (item1 != null) {
            billChangeName.setText(item1.getName());
            billChangeAccount.setText(App.component.clock().formatAccountNumber(item1.getNumber()));
            App.component.clock().setAmountText(item1.getBalance(), item1.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.doladowanie_main_rachunek_change_saldo);
        }
    }

    /**
     * Fetches the offer data through the repository when the session has no cached operators. The
     * host reports itself always active and returns the current customer; its remaining members
     * return null or do nothing. A status other than "OK" leaves the screen. On "OK" the operator
     * spinner is filled and the terms text from the session is rendered.
     */
    private void loadAgreement() {
        App.component.repository().fetchOffers(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String item1) {
                if (!item1.equalsIgnoreCase("OK")) {
                    activity.onBackPressed();
                } else {
                    // Refills the spinner from the operators that have just arrived;
                    // loadDefaultBill may have filled it earlier from an empty session list,
                    // leaving only the placeholder.
                    loadOperators();
                    // An empty stored agreement keeps the layout's default texts. The
                    // Base64-decoded text replaces them only when containsHtmlTag reports markup.
                    if (!App.component.session().getAgreement().trim().equalsIgnoreCase("")) {
                        try {
                            byte[] data = Base64.decode(App.component.session().getAgreement().getBytes(), Base64.DEFAULT);
                            if (App.component.clock().containsHtmlTag(new String(data))) {
                                String agreement = new String(data);
                                // Keeps only the markup inside the body element:
                                // "<html><body><p>x</p></body></html>" becomes "<p>x</p>". DOTALL
                                // lets the body span lines, and the lazy group stops at the first
                                // closing tag.
                                if (agreement.contains("<body>") & agreement.contains("</body>")) {
                                    Pattern TAG_BODY = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                                    Matcher matcher = TAG_BODY.matcher(agreement);
                                    matcher.find();
                                    agreement = matcher.group(1);
                                }
                                // LinkMovementMethod makes links in the rendered terms clickable.
                                agreementText.setMovementMethod(LinkMovementMethod.getInstance());
                                // Html.fromHtml(String, int) exists from API 24; older devices use
                                // the single-argument form. Flag 0 is the legacy mode.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    agreementText.setText(Html.fromHtml(agreement, 0));
                                } else {
                                    agreementText.setText(Html.fromHtml(agreement));
                                }
                                // The two extra agreement texts are hidden whenever the decoded
                                // terms are rendered.
                                agreementText2.setVisibility(View.GONE);
                                agreementText3.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void refresh() {

            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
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
            public ViewGroup getContainer() {
                return null;
            }
        });
    }

    /**
     * Binds every view and applies theme colours. themeStyle is resolved first because styleSteps
     * and the hint colour read it; setupToolbar runs after the toolbar views are found. If
     * resolving the theme throws, LightTheme is kept.
     */
    private void initViews(View v) {
        navController = Navigation.findNavController(activity, R.id.doladowanie_nav_host_fragment);

        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));
        themeStyle = R.style.LightTheme;
        try {
            themeStyle = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }
        // Reads the text2pom colour of the resolved theme as a string for setAmountText; recycle
        // returns the TypedArray to the framework pool.
        int[] res = {R.attr.text2pom};
        TypedArray ta = activity.getTheme().obtainStyledAttributes(themeStyle, res);
        textColor = ta.getString(0);
        ta.recycle();

        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarTitle = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        step1Layout = v.findViewById(R.id.krok1_rl);
        step1TextLayout = v.findViewById(R.id.krok1_rl_text);
        step1Text = v.findViewById(R.id.krok1_text);
        step2Layout = v.findViewById(R.id.krok2_rl);
        step2TextLayout = v.findViewById(R.id.krok2_rl_text);
        step2Text = v.findViewById(R.id.krok2_text);
        step3Layout = v.findViewById(R.id.krok3_rl);
        step3TextLayout = v.findViewById(R.id.krok3_rl_text);
        step3Text = v.findViewById(R.id.krok3_text);
        styleSteps();
        billChangeItem = v.findViewById(R.id.doladowanie_main_rachunek_change_item);
        // The account box background must be a GradientDrawable, or this cast throws; a 3 px
        // accent-coloured border is drawn on it.
        GradientDrawable gd = (GradientDrawable) billChangeItem.getBackground();
        gd.setStroke(3, ThemeColors.getInstance().getAccentColor());
        billChangeName = v.findViewById(R.id.doladowanie_main_rachunek_change_nazwa);
        billChangeAccount = v.findViewById(R.id.doladowanie_main_rachunek_change_dekret);
        billChangeBalance = v.findViewById(R.id.doladowanie_main_rachunek_change_saldo);
        billChangeFrame = v.findViewById(R.id.doladowanie_main_rachunek_change_frame);
        billChangeImage = v.findViewById(R.id.doladowanie_main_rachunek_change_image);
        Drawable dw = billChangeImage.getDrawable();
        DrawableCompat.setTint(dw, ThemeColors.getInstance().getAccentColor());
        operatorSpinner = v.findViewById(R.id.doladowanie_main_operator_spinner);
        amountLabel = v.findViewById(R.id.doladowanie_main_kwota_label);
        amountEdit = v.findViewById(R.id.doladowanie_main_kwota_edit);
        try {
            // Hint text is black on the light theme and white on any other.
            amountEdit.setHintTextColor(themeStyle == R.style.LightTheme ? Color.parseColor("#000000") : Color.parseColor("#ffffff"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Touching the amount box replaces the STATE_VISIBLE input mode set in onCreate with
        // UNSPECIFIED. Returning false lets normal focus and cursor handling continue.
        amountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                return false;
            }
        });
        amountCurrency = v.findViewById(R.id.doladowanie_main_kwota_edit_waluta);
        amountSpinner = v.findViewById(R.id.doladowanie_main_kwota_spinner);
        amountSpinnerCurrency = v.findViewById(R.id.doladowanie_main_kwota_spinner_waluta);
        description = v.findViewById(R.id.doladowanie_main_opis);
        phone1Layout = v.findViewById(R.id.doladowanie_main_telefon1_til);
        // A custom end icon turns the phone field's trailing icon into the contact picker button
        // wired in setupListeners; it is tinted with the accent colour.
        phone1Layout.setEndIconDrawable(R.drawable.ic_icon_user);
        phone1Layout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        Drawable dw1 = phone1Layout.getEndIconDrawable();
        DrawableCompat.setTint(dw1, ThemeColors.getInstance().getAccentColor());
        phone1Edit = v.findViewById(R.id.doladowanie_main_telefon1_edit);
        phone2Label = v.findViewById(R.id.doladowanie_main_telefon2_label);
        phone2Prefix = v.findViewById(R.id.doladowanie_main_telefon2_prefix);
        phone2Layout = v.findViewById(R.id.doladowanie_main_telefon2_til);
        phone2Edit = v.findViewById(R.id.doladowanie_main_telefon2_edit);
        agreementSwitch = v.findViewById(R.id.doladowanie_agreement_switch);
        agreementText = v.findViewById(R.id.doladowanie_agreement_text);
        agreementText2 = v.findViewById(R.id.doladowanie_agreement_text2);
        agreementText3 = v.findViewById(R.id.doladowanie_agreement_text3);
        submitButton = v.findViewById(R.id.doladowanie_main_button);
    }

    /**
     * Shows a long toast when the system says a rationale is due, then requests the permission
     * with code 1, which onRequestPermissionsResult handles.
     */
    private void requestContactsPermission(String readContactsPermission) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, readContactsPermission)) {
            Toast.makeText(getActivity(), R.string.zezwol_dla_poprawnego_dzialania, android.widget.Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(getActivity(), new String[]{readContactsPermission}, 1);
    }


    /**
     * In the standard flow the whole activity is closed. In the prefilled flow it goes back
     * through the activity instead, returning to the screen that passed the arguments.
     */
    private void onBackClick(View v) {
        if (!topUpType.equalsIgnoreCase("zdefiniowane")) {
            activity.finish();
        } else {
            activity.onBackPressed();
        }

    }

    /**
     * The toolbar shows a fixed title and hides its menu; the tinted image acts as the back
     * button.
     */
    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.doladowanie_telefonu));
        toolbarMenu.setVisibility(View.GONE);

        Drawable dw = toolbarImage.getDrawable();
        DrawableCompat.setTint(dw, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(v -> onBackClick(v));

    }

    /**
     * True only when READ_CONTACTS is currently granted to the host activity.
     */
    private boolean hasContactsPermission(String readContactsPermission) {
        int result = ContextCompat.checkSelfPermission(getActivity(), readContactsPermission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Marks step one of the three-step header as current: its background takes the accent colour,
     * its label is white and bold, and steps two and three get a grey background. Each step
     * background must be a GradientDrawable.
     */
    private void styleSteps() {

        GradientDrawable gd = (GradientDrawable) step1Layout.getBackground();
        gd.setColor(ThemeColors.getInstance().getAccentColor());
        step1TextLayout.setTextColor(themeStyle == R.style.LightTheme ? Color.parseColor("#ffffff") : Color.parseColor("#ffffff"));
        step1Text.setTypeface(null, Typeface.BOLD);
        GradientDrawable gd1 = (GradientDrawable) step2Layout.getBackground();
        gd1.setColor(Color.parseColor("#dbdbdb"));
        GradientDrawable gd2 = (GradientDrawable) step3Layout.getBackground();
        gd2.setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * Chooses the funding account in the standard flow. Accounts count only when their type is
     * "RA", they are not hidden and their currency is PLN; of those, selectable ones also allow
     * top-ups and are not blocked. Example: A (eligible), B (eligible but blocked) and C (EUR)
     * give plnBillCount 2 and selectableBillCount 1. The switcher is then invisible and A is
     * selected.
     */
    private void loadDefaultBill() {
        List<MedicalRecord> medicalRecords = App.component.app().findActiveItem().getAccounts();
        for (MedicalRecord medicalRecord : medicalRecords) {
            if ((medicalRecord.getType().equalsIgnoreCase("RA")) && medicalRecord.isHidden() == false && medicalRecord.getCurrency().equalsIgnoreCase("PLN")) {
                plnBillCount += 1;
                if (medicalRecord.isTopUpAllowed() && medicalRecord.isBlocked() == false) {
                    selectableBillCount += 1;
                }
            }
        }

        // With zero or one selectable account there is nothing to switch to, so the frame stays in
        // the layout but cannot be seen.
        if (selectableBillCount <= 1) {
            billChangeFrame.setVisibility(android.view.View.INVISIBLE);
        }

        // The first selectable account in list order becomes the default.
        for (MedicalRecord medicalRecord : medicalRecords) {
            if ((medicalRecord.getType().equalsIgnoreCase("RA")) && medicalRecord.isHidden() == false && medicalRecord.getCurrency().equalsIgnoreCase("PLN") && medicalRecord.isTopUpAllowed() && medicalRecord.isBlocked() == false) {
                selectedBill = medicalRecord;
                break;
            }
        }
        // The picker opens only with at least two choices; its result returns under request code
        // 9004 in onActivityResult.
        if (selectableBillCount >= 2) {
            billChangeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ChooseBillActivity.class);
                    intent.putExtra("wyk", "at");
                    startActivityForResult(intent, 9004);
                }
            });
        }
        if (selectedBill != null) {
            showBill(selectedBill);
        } else {
            activity.onBackPressed();
        }
        // The operator listener is attached only in this flow; in the prefilled flow
        // setupOperatorAmount sets the amount views and no selection event changes them.
        loadOperators();
        operatorSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Checks the form in a fixed order and stops at the first failure. The order is: operator
     * chosen, balance parsable, amount valid and covered by the balance, phone number of nine
     * characters, confirmation matching in the standard flow, and terms accepted. Each failure
     * shows one alert, unless one is already showing, and most also move focus. Returns true only
     * when every check passes; selectedAmount is set as a side effect.
     */
    private boolean validateForm() {

        //walidacja operatora
        if (operatorSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("--- wybierz operatora ---")) {
            // A new alert is built only when none exists or the last one has closed, so repeated
            // taps do not stack dialogs.
            if (currentDialog == null || (!currentDialog.isShowing())) {
                Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nie_wybrano_operatora)));
                activity.styleDialog(currentDialog = notification);
            }
            operatorSpinner.requestFocus();
            return false;
        } else {

            //walidacja kwoty
            Float Balance = 0.0f;
            try {
                // Normalises the balance before parsing: "1 234,56" becomes "1234.56" and then
                // 1234.56f. Text that still fails to parse is treated as insufficient funds.
                Balance = Float.valueOf(String.valueOf(selectedBill.getBalance().replace(",", ".").replaceAll("\\s+", "")));

            } catch (Exception e) {
                if (currentDialog == null || (!currentDialog.isShowing())) {
                    Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.brak_srodkow)));
                    activity.styleDialog(currentDialog = notification);
                }
                operatorSpinner.requestFocus();
                return false;
            }

            // 0 is View.VISIBLE, so the edit box being shown means range mode, as set by
            // onItemSelected or setupOperatorAmount.
            if (amountEdit.getVisibility() == 0) {

                List<NamedValue> operators = App.component.session().getOperators();
                for (NamedValue operator : operators) {
                    if (operator.getName().trim().equalsIgnoreCase(operatorSpinner.getSelectedItem().toString().trim()) && operator.getValue().indexOf("-") > 0) {
                        // For an operator value "5-500", a is 5 and b is 500; the typed amount
                        // must be a whole number in that closed range.
                        int a = Integer.parseInt(operator.getValue().split("-")[0]);
                        int b = Integer.parseInt(operator.getValue().split("-")[1]);
                        try {
                            // An empty or non-numeric entry makes parseInt throw, which lands in
                            // the catch below with the invalid-amount alert. "3" with range 5-500
                            // fails the lower bound and shows the range hint.
                            if (Integer.parseInt(amountEdit.getText().toString()) < a || Integer.parseInt(amountEdit.getText().toString()) > b || amountEdit.getText().toString().trim().equalsIgnoreCase("")) {
                                if (currentDialog == null) {
                                    Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.podaj_kwote_z_przedzialu_dwukropek) + operator.getValue() + getString(R.string.pln_w_pelnych_zlotych)));
                                    activity.styleDialog(currentDialog = notification);
                                } else if (!currentDialog.isShowing()) {
                                    Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.podaj_kwote_z_przedzialu_dwukropek) + operator.getValue() + getString(R.string.pln_w_pelnych_zlotych)));
                                    activity.styleDialog(currentDialog = notification);
                                }
                                amountEdit.requestFocus();
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (currentDialog == null || (!currentDialog.isShowing())) {
                                Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nieprawidlowa_kwota)));
                                activity.styleDialog(currentDialog = notification);
                            }
                            return false;
                        }
                        try {
                            // The whole-number amount is compared with the parsed balance; 150
                            // against a balance of 120.5 shows the insufficient-funds alert.
                            if (Float.valueOf(Float.parseFloat(amountEdit.getText().toString())) > Balance) {
                                if (currentDialog == null) {
                                    Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.brak_srodkow)));
                                    activity.styleDialog(currentDialog = notification);
                                } else if (!currentDialog.isShowing()) {
                                    Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.brak_srodkow)));
                                    activity.styleDialog(currentDialog = notification);
                                }
                                amountEdit.requestFocus();
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (currentDialog == null || (!currentDialog.isShowing())) {
                                Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nieprawidlowa_kwota)));
                                activity.styleDialog(currentDialog = notification);
                            }
                            return false;
                        }
                    }
                }
                // Reached only after every matching range check passed; the raw typed text is
                // stored.
                selectedAmount = amountEdit.getText().toString();
            } else if (amountSpinner.getVisibility() == 0) {

                List<NamedValue> operators = App.component.session().getOperators();
                for (NamedValue operator : operators) {
                    // List mode: the selected spinner value must appear among the operator's
                    // comma-separated amounts. Both sides are trimmed, so " 10" matches "10".
                    if (operator.getName().trim().equalsIgnoreCase(operatorSpinner.getSelectedItem().toString().trim()) && operator.getValue().indexOf(",") > 0) {
                        boolean amountIsOk = false;
                        String amountList = operator.getValue();
                        String[] wordsInAmountList = amountList.split(",");
                        for (String item : wordsInAmountList) {
                            if (item.trim().equalsIgnoreCase(amountSpinner.getSelectedItem().toString().trim())) {
                                amountIsOk = true;
                                break;
                            }
                        }
                        if (amountIsOk == false) {
                            if (currentDialog == null || (!currentDialog.isShowing())) {
                                Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nieprawidlowa_kwota)));
                                activity.styleDialog(currentDialog = notification);
                            }
                            amountSpinner.requestFocus();
                            return false;
                        }
                        try {
                            // A list amount above the parsed balance fails the same way as a typed
                            // amount.
                            if (Float.valueOf(Float.parseFloat(amountSpinner.getSelectedItem().toString())) > Balance) {
                                if (currentDialog == null) {
                                    Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.brak_srodkow)));
                                    activity.styleDialog(currentDialog = notification);
                                } else if (!currentDialog.isShowing()) {
                                    Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.brak_srodkow)));
                                    activity.styleDialog(currentDialog = notification);
                                }
                                amountSpinner.requestFocus();
                                return false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (currentDialog == null || (!currentDialog.isShowing())) {
                                Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nieprawidlowa_kwota)));
                                activity.styleDialog(currentDialog = notification);
                            }
                            return false;
                        }
                    }
                }
                selectedAmount = amountSpinner.getSelectedItem().toString();
            }

            // The number must be exactly nine characters after trimming; "123456789" passes, and
            // "+48123456789" or an empty field fails.
            if ((phone1Edit.getText().toString().trim().equalsIgnoreCase("")) || (phone1Edit.getText().toString().trim().length() != 9)) {
                if (currentDialog == null || (!currentDialog.isShowing())) {
                    Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nieprawidlowy_numer2)));
                    activity.styleDialog(currentDialog = notification);
                }
                phone1Edit.requestFocus();
                return false;
            } else {

                // The confirmation field is checked only in the standard flow; it must also have
                // nine characters and equal the first number exactly after trimming.
                if (!topUpType.equalsIgnoreCase("zdefiniowane")) {
                    if ((phone2Edit.getText().toString().trim().equalsIgnoreCase("")) || (phone2Edit.getText().toString().trim().length() != 9)) {
                        if (currentDialog == null || (!currentDialog.isShowing())) {
                            Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nieprawidlowy_numer2)));
                            activity.styleDialog(currentDialog = notification);
                        }
                        phone2Edit.requestFocus();
                        return false;
                    } else {
                        //walidacja numeruu telefonu
                        if (!(phone1Edit.getText().toString().trim().equalsIgnoreCase((phone2Edit.getText().toString().trim())))) {
                            if (currentDialog == null || (!currentDialog.isShowing())) {
                                Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nieprawidlowy_numer2)));
                                activity.styleDialog(currentDialog = notification);
                            }
                            phone1Edit.requestFocus();
                            return false;
                        }
                    }
                }
                // Accepting the terms is the last check, so an unchecked switch is reported only
                // after every other field is valid.
                if (!agreementSwitch.isChecked()) {
                    if (currentDialog == null || (!currentDialog.isShowing())) {
                        Dialog notification = AppUtils.createAlertDialog(buildInfoDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                        activity.styleDialog(currentDialog = notification);
                    }
                    agreementSwitch.requestFocus();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds the operator spinner from the session list with a placeholder entry at index 0.
     * validateForm and onItemSelected compare against that placeholder, so it must stay the first
     * item and keep the same text.
     */
    private void loadOperators() {
        List<String> operatorList = new ArrayList<>();
        List<NamedValue> operators = App.component.session().getOperators();
        for (NamedValue operator : operators) {
            operatorList.add(operator.getName());
        }
        operatorList.add(0, "--- wybierz operatora ---");
        try {
            ArrayAdapter<String> operatorSpinnerAdapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, operatorList);
            operatorSpinner.setAdapter(operatorSpinnerAdapter);
            operatorSpinner.setSelection(0);
            operatorSpinner.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup vg, Bundle b) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = i.inflate(R.layout.fragment_doladowanie_main, vg, false);
        return v;
    }

    /**
     * Handles results from the account picker (9004) and the contact picker (9876); the picker
     * code is also used from onRequestPermissionsResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9004) //rachunki
        {
            if (resultCode == 1 && data != null) {
                try {
                    // The chosen account arrives under "prod"; missing extras make requireNonNull
                    // throw, which is caught, and a null account is ignored, so the previous
                    // selection stays.
                    MedicalRecord item1 = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                    if (item1 == null) return;
                    showBill(item1);
                    selectedBill = item1;
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 9876) { //kontakty
            try {
                // -1 is Activity.RESULT_OK; a cancelled pick leaves both phone fields unchanged.
                if (requestCode == 9876 && resultCode == -1) { // rw kontakt wybr
                    Uri uri = data.getData();
                    // loadInBackground runs the query on the calling thread and returns the cursor
                    // directly.
                    Cursor cursor = new CursorLoader(getActivity(), uri, null, null, null, null).loadInBackground();
                    if (cursor.moveToFirst()) {
                        int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        // Strips "+48", spaces and any other non-digits, so "+48 123-456-789"
                        // becomes "123456789". The same number goes into both fields so the
                        // confirmation check passes.
                        phone1Edit.setText(cursor.getString(phoneIdx).replace("+48", "").replace(" ", "").replaceAll("[^0-9]", ""));
                        phone2Edit.setText(cursor.getString(phoneIdx).replace("+48", "").replace(" ", "").replaceAll("[^0-9]", ""));
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Request code 1 comes from requestContactsPermission; once granted, the same
                // phone picker used by the end icon is started.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                    startActivityForResult(contactPickerIntent, 9876);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.brak_dostepu_do_kontaktow), android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Entry point of setup. With no cached operators the terms and operators are fetched
     * asynchronously through loadAgreement. Otherwise the cached terms are rendered here with the
     * same decoding used in loadAgreement.
     */
    @Override
    public void onViewCreated(View v, Bundle b) {
        super.onViewCreated(v, b);

        rootView = v;
        activity = (DoladowanieActivity) getActivity();

        initViews(v);

        if (App.component.session().getOperators().size() <= 0) {
            loadAgreement();
        } else {
            if (!App.component.session().getAgreement().trim().equalsIgnoreCase("")) {
                try {
                    byte[] data = Base64.decode(App.component.session().getAgreement().getBytes(), Base64.DEFAULT);
                    if (App.component.clock().containsHtmlTag(new String(data))) {
                        String agreement = new String(data);
                        if (agreement.contains("<body>") & agreement.contains("</body>")) {
                            Pattern TAG_BODY = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                            Matcher m = TAG_BODY.matcher(agreement);
                            m.find();
                            agreement = m.group(1);
                        }
                        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            agreementText.setText(Html.fromHtml(agreement, 0));
                        } else {
                            agreementText.setText(Html.fromHtml(agreement));
                        }
                        agreementText2.setVisibility(View.GONE);
                        agreementText3.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        }

        if (getArguments() != null) {
            try {
                // A missing "typ_doladowania" argument makes toString throw; the catch falls back
                // to the standard flow with loadDefaultBill.
                topUpType = getArguments().get("typ_doladowania").toString();
                if (topUpType.equalsIgnoreCase("zdefiniowane")) {
                    topUp = getArguments().getParcelable("doladowanie");
                    selectedBill = getArguments().getParcelable("rachunek");
                    // The prefilled flow needs both the Payment and the account; if either is
                    // absent the screen is left. savedTopUp keeps the argument Payment that
                    // applyTopUp uses.
                    if (topUp != null && selectedBill != null) {
                        try {
                            savedTopUp = topUp;
                            showBill(selectedBill);
                            applyTopUp(savedTopUp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        activity.onBackPressed();
                    }

                } else {
                    loadDefaultBill();
                }
            } catch (Exception e) {
                loadDefaultBill();
                e.printStackTrace();
            }
        } else {
            loadDefaultBill();
        }
        // Runs last because the contact-icon wiring depends on topUpType, which is read from the
        // arguments above.
        setupListeners();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Resizes the window for the keyboard and asks for the keyboard to be shown when this
        // fragment is created.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        // Keeps the input manager for the submit handler and hides the keyboard once the view
        // exists.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // loadingDialog is created in initViews, so this assumes the view was built before the
        // fragment stops.
        loadingDialog.dismiss();
    }

    /**
     * Reacts to operator changes in the standard flow. The placeholder hides every amount view.
     * Otherwise list mode is shown by default, and the edit box with a range hint replaces it when
     * the operator value is a range. Example: "5,10,20" fills the spinner, and "5-100" shows the
     * edit box with the "5-100" hint.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
        if (parent.getId() == R.id.doladowanie_main_operator_spinner) {
            if (parent.getSelectedItem().toString().trim().equalsIgnoreCase("--- wybierz operatora ---")) {
                amountLabel.setVisibility(View.GONE);
                amountSpinner.setVisibility(android.view.View.GONE);
                amountSpinnerCurrency.setVisibility(android.view.View.GONE);
                amountEdit.setVisibility(android.view.View.GONE);
                amountCurrency.setVisibility(android.view.View.GONE);
                description.setVisibility(android.view.View.GONE);
            } else {
                amountLabel.setVisibility(View.VISIBLE);
                amountSpinner.setVisibility(android.view.View.VISIBLE);
                amountSpinnerCurrency.setVisibility(android.view.View.VISIBLE);
                amountEdit.setVisibility(android.view.View.GONE);
                amountCurrency.setVisibility(android.view.View.GONE);
                description.setVisibility(android.view.View.GONE);
                final List<String> amounts = new ArrayList<>();
                List<NamedValue> operators = App.component.session().getOperators();
                for (NamedValue operator : operators) {
                    // Names are matched case-insensitively but without trimming, unlike the
                    // trimmed comparison in validateForm.
                    if (operator.getName().equalsIgnoreCase(parent.getSelectedItem().toString())) {
                        if (operator.getValue().indexOf(",") > 0) {
                            String[] wordsInAmountList = operator.getValue().split(",");
                            for (String s : wordsInAmountList) {
                                amounts.add(s);
                            }
                        } else if (operator.getValue().indexOf("-") > 0) {
                            amountSpinner.setVisibility(android.view.View.GONE);
                            amountSpinnerCurrency.setVisibility(android.view.View.GONE);
                            amountEdit.setVisibility(android.view.View.VISIBLE);
                            amountCurrency.setVisibility(android.view.View.VISIBLE);
                            description.setVisibility(android.view.View.VISIBLE);
                            description.setText(getString(R.string.podaj_kwote_z_przedzialu_dwukropek) + operator.getValue() + getString(R.string.pln_w_pelnych_zlotych));
                        }
                    }
                }
                // In range mode the list is empty, so the hidden amount spinner gets an empty
                // adapter; validateForm then checks the edit box instead.
                ArrayAdapter<String> operatorSpinnerAmountAdapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, amounts);
                amountSpinner.setAdapter(operatorSpinnerAmountAdapter);
                amountSpinner.setSelection(0);
                amountSpinner.setEnabled(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
