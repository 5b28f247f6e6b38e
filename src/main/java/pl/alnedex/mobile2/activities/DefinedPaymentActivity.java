package pl.alnedex.mobile2.activities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.transition.Fade;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import com.telranix.android.TelraNixCollector;
import com.telranix.android.TelraNixException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.AcceptedRejectedFragment;
import pl.alnedex.mobile2.fragment.ConfirmFragment;
import pl.alnedex.mobile2.fragment.defined2.DefinedPaymentDetailsFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.ExpiryDatePickerFragment;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Besides being the screen, the activity is the listener for the date picker and for the period
 * and tax-id-type spinners, and it handles the text, authorization-code and toggle callbacks in
 * onText, onFilter and setChecked.
 */
public class DefinedPaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener ,StringCallback, FormCallback, ToggleCallback {

    /**
     * Matches a tag-like run that starts at '<' and ends at the first '>' outside single or double
     * quotes, so "<a href='x>y'>" counts as one tag. containsHtml uses it to decide whether a
     * decoded payment-type description goes through Html.fromHtml or is shown as plain text. Text
     * such as "a < b" has no closing '>' and stays plain.
     */
    private static final Pattern HTML_PATTERN = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Sender account, picked in onCreate by comparing account ids case-insensitively with the
     * sender id of the template or pending transfer. It stays null when nothing matches, and in
     * that case the bind methods leave the header views untouched.
     */
    private MedicalRecord account;
    /**
     * Template passed under the "defined" extra. It is non-null only on the template path, where
     * it supplies recipient, title lines and type to the panels, the fee request and
     * buildAndShowDetails.
     */
    private Item definedItem;
    /**
     * Pending transfer passed under the "pending" extra. When it is set, every send handler and
     * onFilter take the pending branch, so the payment goes through modifyPending rather than
     * createStandingOrder.
     */
    private Transfer pendingTransfer;
    private ConstraintLayout paymentDetailsLayout;
    private ConstraintLayout taxDetailsLayout;
    private ConstraintLayout spDetailsLayout;
    /**
     * Created by initPaymentViews, by initSpViews or, in one of two variants, by initTaxViews. The
     * click handlers show it only while it is not already added, so repeated taps open one picker.
     */
    private DatePickerFragment datePicker = null;
    /**
     * Alternative picker that only initTaxViews may create; bindTaxClicks falls back to it when
     * datePicker is null.
     */
    private ExpiryDatePickerFragment expiryPicker = null;
    /**
     * Date view of whichever panel was initialised. onDateSet writes the chosen or corrected date
     * into it, and the builders copy its text into the Payment's date.
     */
    private TextView dateField;
    private TextView dateViewAlt;
    /**
     * Header line with the available funds. updateAccountBalance rewrites it after a successful
     * template payment when the reply carries a currency.
     */
    private TextView balanceView;
    private ImageView dateIcon;
    private TextView currencyView;
    /**
     * titleField, currencyView, dateField and dateIcon are assigned by every panel's init method,
     * and amountField by the ordinary and tax ones. They therefore point at the views of the panel
     * initialised last, and the validators and builders read them without checking which panel
     * that was.
     */
    private EditText amountField;
    private EditText titleField;
    /**
     * Execution-type group of the ordinary panel, or of the SP panel when initSpViews assigned it.
     * Its buttons come from fillPaymentTypes and carry their Bill as the tag.
     */
    private RadioGroup paymentTypeGroup;
    private TextView typeDetailsView;
    private MyButton sendButton;
    /**
     * Moment captured in onCreate, time of day included; onDateSet rejects any picked date that
     * falls before it.
     */
    private Date today;
    /**
     * Format of every date written into the date views: four-digit year, then zero-padded month
     * and day, joined by dashes.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private ConstraintLayout containerLayout;
    private Payment payment;
    /**
     * Most recently built dialog parameters; createMessageDialog and createDateErrorDialog
     * overwrite it on every call.
     */
    private ConfirmDialogParams dialogParams = null;
    /**
     * One alert at a time. Every validation message is created only when this is null or no longer
     * showing, so an error raised while another is open is not shown. onPause dismisses it.
     */
    private Dialog dialog = null;
    /**
     * Chooses how the tax identifier is limited and checked. onItemSelected maps positions 0 to 4
     * to NIP, PESEL, REGON, Dowód Osobisty and Paszport, while the validators and title builders
     * switch on the displayed label, so the array order and the label texts must agree.
     */
    private Spinner taxIdTypeSpinner;
    private EditText taxIdField;
    /**
     * Form symbol. fillTaxFromDetails replaces its adapter with the single symbol taken from the
     * stored title and disables it.
     */
    private Spinner symbolSpinner;
    /**
     * Gross amount of the SP panel. For type SP it is sent both as the amount and as the gross
     * amount.
     */
    private EditText spAmountField;
    private EditText spVatField;
    private RadioGroup paymentTypeGroupTax;
    private final ConfirmFragment confirmFragment = new ConfirmFragment();
    /**
     * One result fragment reused for both outcomes; showResult replaces its arguments before each
     * add.
     */
    private final AcceptedRejectedFragment resultFragment = new AcceptedRejectedFragment();
    private Spinner yearSpinner;
    /**
     * Day value for the "dzień" period. onItemSelected shows it at period position 6, and the
     * builders append it after "J" in the period code.
     */
    private EditText periodDayField;
    /**
     * Period type. Its position decides which value list periodValueSpinner gets in
     * onItemSelected, while the title builders read its label ("rok", "miesiąc" and so on).
     */
    private Spinner periodSpinner;
    private Spinner periodValueSpinner;
    private EditText spInvoiceField;
    private EditText spNipField;
    private TextView taxIdLabel;
    private TextView paymentTypeDetailsTax;
    private final int flag = 0;
    /**
     * Pending restore of the period value. fillTaxFromDetails stores the period spinner position
     * and the value parsed from the title. onItemSelected applies the value once that position is
     * reported, then resets these to -1 and "" so later choices by the user are not overwritten.
     */
    private int lastPeriodIndex = -1 ;
    private String lastPeriodValue = "";
    /**
     * 0 means no settlement period: the builders then write "0" after /OKR/ and leave the period
     * text empty. fillTaxFromDetails sets 1 when the stored title carried a period, and the
     * builders then read the year and period spinners.
     */
    private int taxMode = 0;
    /**
     * The first value the push observer receives, which LiveData delivers on registration when it
     * already holds one, only clears this flag. Push handling starts with the next value.
     */
    private boolean firstResume = true;
    /**
     * Title lines of the template or pending transfer joined without separators; the panel init
     * methods prefill from it or parse it.
     */
    private String details = "";
    /**
     * Result of the background device collection, sent with createStandingOrder. It stays "" when
     * collection never ran or threw.
     */
    private String deviceInfo = "";
    /**
     * Created only after READ_PHONE_STATE is granted on a whitelisted account;
     * startDeviceCollection uses it on its own thread.
     */
    private TelraNixCollector deviceCollector;

    /**
     * Template-path twin of showSpPanel: makes only the SP layout visible and fills it from
     * details.
     */
    private void showSpPanelDefined(){
        paymentDetailsLayout.setVisibility(View.GONE);
        taxDetailsLayout.setVisibility(View.GONE);
        spDetailsLayout.setVisibility(View.VISIBLE);
        initSpViews(details);
    }

    /**
     * Binds the pending path. It sets the modification toolbar title, looks up the layouts and the
     * fragment container, hides the template title block and fills the sender and recipient header
     * views. It then joins the four trimmed title lines into details and picks the panel by type.
     * A type other than the five handled leaves no panel initialised and the send button without a
     * click listener.
     */
    private void loadPendingScreen(){

        UiHelpers.COMPANION.setupToolbar(this, R.id.activity_defined_payment_toolbar, getString(R.string.modyfikacja_przelewu), true);

        paymentDetailsLayout = findViewById(R.id.payment_details);
        taxDetailsLayout = findViewById(R.id.payment_tax_details);
        spDetailsLayout = findViewById(R.id.payment_sp_details);
        containerLayout = findViewById(R.id.definedContainer);

        ConstraintLayout titleLayout = findViewById(R.id.defined_title);
        titleLayout.setVisibility(View.GONE);

        TextView accountNameView = findViewById(R.id.sender_name);
        balanceView = findViewById(R.id.sender_balance);
        TextView accountNumberView = findViewById(R.id.sender_account);

        // Without a matching account the header keeps its layout text; otherwise the balance line
        // shows the available amount and the currency.
        if (account != null) {
            accountNameView.setText(account.getName());
            balanceView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + account.getAvailableAmount() + " " + account.getCurrency()));
            accountNumberView.setText(UiHelpers.COMPANION.formatAccountNumber(account.getNumber()));
        }

        TextView recAccountView = findViewById(R.id.inc_recipient_account);
        TextView recBankView = findViewById(R.id.inc_recipient_bank);

        recAccountView.setText(UiHelpers.COMPANION.formatAccountNumber(pendingTransfer.getRecipientAccount()));
        recBankView.setText(pendingTransfer.getRecipientBank());

        // Trimmed values go to setTextOrHide, which hides a blank line, so a recipient with a
        // single name line shows no empty rows.
        setTextOrHide(pendingTransfer.getRecipientName1().trim(), R.id.inc_recipient_name1);
        setTextOrHide(pendingTransfer.getRecipientName2().trim(), R.id.inc_recipient_name2);
        setTextOrHide(pendingTransfer.getRecipientAddress1().trim(), R.id.inc_recipient_name3);
        setTextOrHide(pendingTransfer.getRecipientAddress2().trim(), R.id.inc_recipient_name4);

        // Lines are trimmed and concatenated with nothing between them. A structured title split
        // over lines, such as "/TI/N123/OKR/0" and "/SFP/ABC", becomes "/TI/N123/OKR/0/SFP/ABC",
        // which the tax and SP parsers split on their markers.
        details = pendingTransfer.getTitleLine1().trim();
        details += pendingTransfer.getTitleLine2().trim();
        details += pendingTransfer.getTitleLine3().trim();
        details += pendingTransfer.getTitleLine4().trim();

        // The label changes to potwierdz for the modification flow; the template path keeps the
        // layout's label.
        sendButton = findViewById(R.id.sendButton);
        sendButton.setText(getString(R.string.potwierdz));

        // Type codes are compared trimmed and ignoring case, so " zus" also selects the ordinary
        // panel.
        if(pendingTransfer.getType().trim().equalsIgnoreCase("D") || pendingTransfer.getType().trim().equalsIgnoreCase("ME") || pendingTransfer.getType().trim().equalsIgnoreCase("ZUS")){

            showPaymentPanel();

        } else if (pendingTransfer.getType().trim().equalsIgnoreCase("US")) {

            showTaxPanel();

        } else if (pendingTransfer.getType().trim().equalsIgnoreCase("SP")) {

            showSpPanel();
        }
    }

    private void showPaymentPanel() {

        paymentDetailsLayout.setVisibility(View.VISIBLE);
        taxDetailsLayout.setVisibility(View.GONE);
        spDetailsLayout.setVisibility(View.GONE);
        initPaymentViews(details);
    }

    private void showTaxPanel() {

        paymentDetailsLayout.setVisibility(View.GONE);
        taxDetailsLayout.setVisibility(View.VISIBLE);
        spDetailsLayout.setVisibility(View.GONE);
        initTaxViews(details);
    }

    private void showSpPanel() {

        paymentDetailsLayout.setVisibility(View.GONE);
        taxDetailsLayout.setVisibility(View.GONE);
        spDetailsLayout.setVisibility(View.VISIBLE);
        initSpViews(details);
    }

    /**
     * Wires the ordinary panel. The date view and its icon open the same picker. Send runs
     * validateDetails, reads the Bill of the checked execution-type button and hands the request
     * to submitPayment.
     */
    private void bindDetailsClicks() {

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // isAdded is true while the picker dialog is on screen, so a second tap does not
                // show it again.
                if(!datePicker.isAdded()) {

                    // The fragment tag is built from the date view's toString, not from the date
                    // text.
                    datePicker.show(getSupportFragmentManager(), "" + String.valueOf(dateField));
                }
            }
        });

        dateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!datePicker.isAdded()) {

                    datePicker.show(getSupportFragmentManager(), "" + String.valueOf(dateField));
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // validateDetails shows its own message, and nothing else happens when it fails.
                if(validateDetails()){

                    // Button ids equal the Bill's index in the cached list, as set in
                    // fillPaymentTypes; -1 means no button is checked.
                    int radioButtonPosition = paymentTypeGroup.getCheckedRadioButtonId();
                    if(radioButtonPosition != -1) {

                        RadioButton radioButton = findViewById(radioButtonPosition);
                        Bill bill = (Bill) radioButton.getTag();
                        if(bill != null) {

                            // A Bill with a blank code ends the click silently, without a message.
                            if (bill.getCode().trim().equalsIgnoreCase(""))
                                return;

                            // Pending transfers send an empty template id. Both branches pass the
                            // amount text as typed, commas and spaces included, and an empty
                            // details argument.
                            if(pendingTransfer != null) {

                                submitPayment(bill.getCode(), account.getAccountId(), "", pendingTransfer.getRecipientAccount(), String.valueOf(amountField.getText()), String.valueOf(currencyView.getText()), pendingTransfer.getType(), "");

                            } else {

                                submitPayment(bill.getCode(), account.getAccountId(), String.valueOf(definedItem.getId()), definedItem.getRecipientAccount(), String.valueOf(amountField.getText()), String.valueOf(currencyView.getText()), definedItem.getType(), "");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Wires the SP panel like bindDetailsClicks, but validates with validateSp. The amount sent is
     * the gross amount when the type is SP and amountField otherwise.
     */
    private void bindSpClicks() {

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!datePicker.isAdded()) {

                    datePicker.show(getSupportFragmentManager(), "" + String.valueOf(dateField));
                }
            }
        });

        dateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!datePicker.isAdded()) {

                    datePicker.show(getSupportFragmentManager(), "" + String.valueOf(dateField));
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(validateSp()){

                    int radioButtonPosition = paymentTypeGroup.getCheckedRadioButtonId();
                    if(radioButtonPosition != -1) {

                        RadioButton radioButton = findViewById(radioButtonPosition);
                        Bill bill = (Bill) radioButton.getTag();
                        if(bill != null) {

                            if (bill.getCode().trim().equalsIgnoreCase(""))
                                return;

                            // The pending transfer is checked before the template, as in the other
                            // send handlers.
                            if(pendingTransfer != null) {

                                if(pendingTransfer.getType().equalsIgnoreCase("SP")){
                                    submitPayment(bill.getCode(), account.getAccountId(), "", pendingTransfer.getRecipientAccount(), String.valueOf(spAmountField.getText()), String.valueOf(currencyView.getText()), pendingTransfer.getType(), "");
                                } else {
                                    submitPayment(bill.getCode(), account.getAccountId(), "", pendingTransfer.getRecipientAccount(), String.valueOf(amountField.getText()), String.valueOf(currencyView.getText()), pendingTransfer.getType(), "");
                                }

                            } else {

                                if(definedItem.getType().equalsIgnoreCase("SP")){

                                    submitPayment(bill.getCode(), account.getAccountId(), String.valueOf(definedItem.getId()), definedItem.getRecipientAccount(), String.valueOf(spAmountField.getText()), String.valueOf(currencyView.getText()), definedItem.getType(), "");

                                } else {

                                    submitPayment(bill.getCode(), account.getAccountId(), String.valueOf(definedItem.getId()), definedItem.getRecipientAccount(), String.valueOf(amountField.getText()), String.valueOf(currencyView.getText()), definedItem.getType(), "");
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Wires the tax panel. The activity becomes the item listener of the period and tax-id-type
     * spinners, and the date controls open whichever picker initTaxViews created. Send runs
     * validateTax before reading the tax panel's own radio group.
     */
    private void bindTaxClicks() {

        // Registered before fillTaxFromDetails sets the stored selections, so onItemSelected sees
        // them and can apply lastPeriodValue.
        periodSpinner.setOnItemSelectedListener(this);
        taxIdTypeSpinner.setOnItemSelectedListener(this);

        dateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // datePicker wins when both exist; expiryPicker is used only while datePicker is
                // null.
                if (datePicker != null) {

                    if (!datePicker.isAdded()) {

                        datePicker.show(getSupportFragmentManager(), "" + String.valueOf(dateField));
                    }
                } else if (expiryPicker != null) {

                    if (!expiryPicker.isAdded()) {
                        expiryPicker.show(getSupportFragmentManager(), "" + String.valueOf(dateField));
                    }
                }
            }
        });

        dateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (datePicker != null) {

                    if (!datePicker.isAdded()) {

                        datePicker.show(getSupportFragmentManager(), "" + String.valueOf(dateField));
                    }
                } else if (expiryPicker != null) {

                    if (!expiryPicker.isAdded()) {
                        expiryPicker.show(getSupportFragmentManager(), "" + String.valueOf(dateField));
                    }
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(validateTax()){

                    // The tax panel has its own group, which loadPaymentTypes fills for type US.
                    int radioButtonPosition = paymentTypeGroupTax.getCheckedRadioButtonId();
                    if(radioButtonPosition != -1) {

                        RadioButton radioButton = findViewById(radioButtonPosition);
                        Bill bill = (Bill) radioButton.getTag();
                        if(bill != null) {

                            if (bill.getCode().trim().equalsIgnoreCase(""))
                                return;

                            if(pendingTransfer != null) {

                                submitPayment(bill.getCode(), account.getAccountId(), "", pendingTransfer.getRecipientAccount(), String.valueOf(amountField.getText()), String.valueOf(currencyView.getText()), pendingTransfer.getType(), "");

                            } else {

                                submitPayment(bill.getCode(), account.getAccountId(), String.valueOf(definedItem.getId()), definedItem.getRecipientAccount(), String.valueOf(amountField.getText()), String.valueOf(currencyView.getText()), definedItem.getType(), "");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows the description of the checked execution type at once and again on every change. The
     * description is Base64-decoded and rendered as HTML when containsHtml finds a tag. A button
     * must be checked; loadPaymentTypes calls check(0) just before.
     */
    private void bindPaymentTypeListener() {

        showTypeDetails(paymentTypeGroup, R.id.inc_payment_type_details);

        paymentTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Reads the checked id from the group again; it is the same id as the i argument.
                int radioButtonPosition = paymentTypeGroup.getCheckedRadioButtonId();
                RadioButton radioButton = findViewById(radioButtonPosition);
                Bill bill = (Bill) radioButton.getTag();
                if(bill != null) {
                    // The Bill keeps its description as Base64. Decoding uses the DEFAULT flags,
                    // and the bytes become a String in the platform charset.
                    byte[] decode = Base64.decode(bill.getDescription().getBytes(), Base64.DEFAULT);
                    if(containsHtml(new String(decode))){
                        String text = new String(decode);
                        // For a full document only the content of the first body element is kept.
                        // The reluctant DOTALL pattern spans line breaks and stops at the first
                        // closing tag, so "<html><body><b>Hi</b></body></html>" yields
                        // "<b>Hi</b>".
                        if(text.contains("<body>") && text.contains("</body>")) {
                            String pattern = "<body>(.+?)</body>";
                            Pattern csRegex = Pattern.compile(pattern, Pattern.DOTALL);
                            Matcher matcher = csRegex.matcher(text);
                            matcher.find();
                            text = matcher.group(1);
                        }
                        Spanned spanned = null;
                        // API 24 and later take the mode flag; older releases only offer the
                        // one-argument fromHtml.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            spanned = Html.fromHtml(text);
                        }
                        typeDetailsView .setText(spanned);
                    } else {
                        String text = new String(decode);
                        typeDetailsView .setText(text);
                    }
                } else {

                    // A button without a Bill hides the details view.
                    typeDetailsView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Same rendering as bindPaymentTypeListener, for the tax panel's group, written into
     * paymentTypeDetailsTax.
     */
    private void bindTaxTypeListener() {

        showTypeDetails(paymentTypeGroupTax, R.id.inc_payment_type_details_tax);

        paymentTypeGroupTax.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int radioButtonPosition = paymentTypeGroupTax.getCheckedRadioButtonId();
                RadioButton radioButton = findViewById(radioButtonPosition);
                Bill bill = (Bill) radioButton.getTag();
                if(bill != null) {
                    byte[] decode = Base64.decode(bill.getDescription().getBytes(), Base64.DEFAULT);
                    if(containsHtml(new String(decode))){
                        String text = new String(decode);
                        if(text.contains("<body>") && text.contains("</body>")) {
                            String pattern = "<body>(.+?)</body>";
                            Pattern csRegex = Pattern.compile(pattern, Pattern.DOTALL);
                            Matcher matcher = csRegex.matcher(text);
                            matcher.find();
                            text = matcher.group(1);
                        }
                        Spanned spanned = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                        } else {
                            spanned = Html.fromHtml(text);
                        }
                        paymentTypeDetailsTax.setText(spanned);
                    } else {
                        String text = new String(decode);
                        paymentTypeDetailsTax.setText(text);
                    }
                } else {

                    paymentTypeDetailsTax.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Checks the ordinary panel in this order: title not blank, amount not blank, amount parses,
     * amount above zero, an execution type checked. The first failure shows one message through
     * the shared dialog, and a field failure also moves focus to that field.
     */
    private boolean validateDetails() {

        boolean valid = true;

        EditText invalidField = null;

        if (titleField.getText().toString().trim().equalsIgnoreCase("")) {

            valid = false;
            // The dialog field is assigned inside the call, so the guards of the later checks see
            // the dialog just shown.
            if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.tytul_pusty)))));
            invalidField = titleField;

        } else if (amountField.getText().toString().trim().equalsIgnoreCase("")) {

            valid = false;
            if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)))));
            invalidField = amountField;

        } else {

            float sum = 0;

            try {

                // The amount is normalised before parsing: the comma becomes a dot and all
                // whitespace is removed, so "1 234,50" parses as 1234.5. Text such as "1,2,3"
                // becomes "1.2.3", fails, and shows wprowadzono_bledna_kwote.
                sum = Float.valueOf(String.valueOf(amountField.getText()).replace(",", ".").replaceAll("\\s", ""));

            } catch (Exception e) {

                valid = false;
                if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.wprowadzono_bledna_kwote)))));
                invalidField = amountField;
            }

            // The valid flag keeps a parse failure from also running the zero check. "0,00" parses
            // to 0 and is rejected, as is any negative value.
            if (valid && sum <= 0) {

                valid = false;
                if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)))));
                invalidField = amountField;
            }

            // Reached only when the amount passed; it returns false directly, without moving
            // focus.
            if(valid && paymentTypeGroup.getCheckedRadioButtonId() == -1){

                if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog("Wybierz typ operacji"))));
                return false;
            }
        }

        // A field failure focuses the field kept in invalidField.
        if(!valid) {

            if (invalidField != null)
                invalidField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Checks the tax panel: identifier present, identifier valid for the chosen type, a settlement
     * period when the pending transfer or template requires one, then the amount as in
     * validateDetails. inputType is both the error text and the pass flag: it stays "" only while
     * the identifier passes.
     */
    private boolean validateTax() {

        boolean valid = true;

        String inputType = "";
        EditText invalidField = null;

        if (taxIdField.getText().toString().trim().equalsIgnoreCase("")) {

            valid = false;
            inputType = getString(R.string.identyfikator_pusty);
            if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(inputType))));
            invalidField = taxIdField;

        } else {

            // The switch uses the displayed label. Paszport, and any label that matches no case,
            // gets no identifier check.
            switch (taxIdTypeSpinner.getSelectedItem().toString().trim()) {

                // The checks come from App.component.clock(); each gets the raw field text, whose
                // length onItemSelected already limited.
                case "NIP":
                    if(!App.component.clock().isValidNip(String.valueOf(taxIdField.getText()))) {

                        inputType = getString(R.string.nieprawidlowy_identyfikator);
                    }
                    break;
                case "PESEL":
                    if(!App.component.clock().isValidPesel(String.valueOf(taxIdField.getText()))) {

                        inputType = getString(R.string.nieprawidlowy_identyfikator);
                    }
                    break;
                case "REGON":
                    if(!App.component.clock().isValidRegon(String.valueOf(taxIdField.getText()))) {

                        inputType = getString(R.string.nieprawidlowy_identyfikator);
                    }
                    break;
                case "Dowód Osobisty":
                    if(!App.component.clock().isValidIdCard(String.valueOf(taxIdField.getText()))) {

                        inputType = getString(R.string.nieprawidlowy_identyfikator);
                    }
                    break;
                case "Paszport":

                    break;
            }

            if (inputType.trim().equalsIgnoreCase("")) {

                // The pending transfer is checked first. The template's requirement flag is read
                // only when no pending transfer exists.
                if(pendingTransfer != null) {

                    if (pendingTransfer.isPeriodRequired()) {

                        // "-------" is the placeholder entry. A required period left on it stops
                        // validation with a message naming the selected form symbol.
                        if (periodSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("-------")) {

                            inputType = getString(R.string.dla_formularza) + symbolSpinner.getSelectedItem().toString() + getString(R.string.wymagane_podanie_okresu_rozliczenia);
                            if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(inputType))));
                            // Returns without moving focus.
                            return false;
                        }
                    }

                } else if (definedItem != null) {

                    if (definedItem.isPeriodRequired()) {

                        if (periodSpinner.getSelectedItem().toString().trim().equalsIgnoreCase("-------")) {

                            inputType = getString(R.string.dla_formularza) + symbolSpinner.getSelectedItem().toString() + getString(R.string.wymagane_podanie_okresu_rozliczenia);
                            if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(inputType))));
                            return false;
                        }
                    }
                }

                // Same amount rules as validateDetails: not blank, parsable after comma and
                // whitespace normalisation, and above zero.
                if (amountField.getText().toString().trim().equalsIgnoreCase("")) {

                    valid = false;
                    if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)))));
                    invalidField = amountField;

                } else {

                    float sum = 0;

                    try {

                        sum = Float.valueOf(String.valueOf(amountField.getText()).replace(",", ".").replaceAll("\\s",""));

                    } catch (Exception e) {

                        valid = false;
                        if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.wprowadzono_bledna_kwote)))));
                        invalidField = amountField;
                    }

                    if (valid && sum <= 0) {

                        valid = false;
                        if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)))));
                        invalidField = amountField;
                    }
                }

            } else {

                // An invalid identifier shows nieprawidlowy_identyfikator and focuses the
                // identifier field.
                valid = false;
                if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(inputType))));
                invalidField = taxIdField;
            }
        }

        if(!valid) {

            if (invalidField != null)
                invalidField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Checks the SP panel and returns at the first failure: execution type checked, then the gross
     * amount present, parsable and above zero, then the VAT amount under the same three rules,
     * then the invoice number present. The NIP is not checked; initSpViews fills it and disables
     * editing.
     */
    private boolean validateSp() {

        boolean valid = true;

        if(paymentTypeGroup.getCheckedRadioButtonId() == -1){

            valid = false;
            if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog("Wybierz typ operacji"))));
            return false;
        }

        if (spAmountField.getText().toString().trim().equalsIgnoreCase("")) {

            valid = false;
            if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_brutto_nie_pusta)))));
            spAmountField.requestFocus();
            return false;

        } else {

            float sum = 0;

            try {

                // Normalised like the ordinary amount, so "12,5" becomes 12.5.
                sum = Float.valueOf(String.valueOf(spAmountField.getText()).replace(",", ".").replaceAll("\\s",""));

            } catch (Exception e) {

                valid = false;
                if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota_faktury_brutto)))));
                spAmountField.requestFocus();
                return false;
            }

            if (valid && sum <= 0) {

                valid = false;
                if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.wprowadz_kwote_brutto_faktury_od_zera)))));
                spAmountField.requestFocus();
                return false;
            }
        }

        if(spVatField.getText().toString().trim().equalsIgnoreCase("")) {

            valid = false;
            if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_vat_nie_pusta)))));
            spVatField.requestFocus();
            return false;

        } else {

            float sum = 0;

            try {

                sum = Float.valueOf(String.valueOf(spVatField.getText()).replace(",", ".").replaceAll("\\s",""));

            } catch (Exception e) {

                valid = false;
                if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota_vat)))));
                spVatField.requestFocus();
                return false;
            }

            // A zero VAT amount is rejected like a zero gross amount.
            if (valid && sum <= 0) {

                valid = false;
                if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)))));
                spVatField.requestFocus();
                return false;
            }
        }

        // The last check: it sets focus and lets the method return false through valid.
        if(spInvoiceField.getText().toString().trim().equalsIgnoreCase("")) {

            valid = false;
            if (dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.numer_faktury_vat_nie_pusty)))));
            spInvoiceField.requestFocus();

        }

        return valid;
    }

    /**
     * Hides the soft keyboard of the focused view; with nothing focused it does nothing.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the date views at today or later. A picked day that lies before the moment stored in
     * today shows the wrong-date dialog and resets the views to today's date.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // getInstance starts at the current time, and set changes only year, month and day, so the
        // picked moment keeps the current time of day. Picking today's date therefore lands after
        // today and is accepted. The month is zero-based, as DatePicker delivers it.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        Date selectedDate = calendar.getTime();

        if(selectedDate.before(today)){

            if(dialog == null || !dialog.isShowing()) styleDialog((dialog = AppUtils.createAlertDialog(createDateErrorDialog())));

            // Either view may be null, depending on which panel was set up, so each is written
            // only when present.
            if(dateField != null)
                dateField.setText(dateFormat.format(today));

            if(dateViewAlt != null)
                dateViewAlt.setText(dateFormat.format(today));

        } else {

            if(dateField != null)
                dateField.setText(dateFormat.format(selectedDate));

            if(dateViewAlt != null)
                dateViewAlt.setText(dateFormat.format(selectedDate));
        }
    }

    /**
     * Builds the wrong-date message: the uwaga title in upper case under the Polish locale, the
     * wrond_date text, an OK button, an empty second label, the accent colour twice and callbacks
     * that do nothing, so the dialog only closes.
     */
    private ConfirmDialogParams createDateErrorDialog () {

        dialogParams = new ConfirmDialogParams(this, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), getString(R.string.wrond_date),
                getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {

            @Override
            public void onPositiveClick() {}

            @Override
            public void onNegativeClick() {}

            @Override
            public void onNeutralClick() {}

            @Override
            public void onDismiss() {}
        });

        return dialogParams;
    }

    /**
     * Serves both spinners, told apart by view id. For the period spinner the position picks the
     * value list: 1 months, 2 quarters, 3 halves, 4 decades. Positions 0 and 5 hide the value
     * spinner, and 6 hides it and shows the day field. For the tax-id-type spinner the position
     * sets the input type and the maximum length.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        if(adapter.getId() == R.id.inc_period_spinner){

            switch (position){
                case 0:
                    periodValueSpinner.setVisibility(View.GONE);
                    break;
                case 1:
                    ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(this, R.array.tax_month_value_array, android.R.layout.simple_spinner_item);
                    monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    periodValueSpinner.setAdapter(monthAdapter);
                    periodValueSpinner.setVisibility(View.VISIBLE);
                    // setAdapter resets the selection, so the stored value can only be applied
                    // after the new adapter is set. It is applied only when this position is the
                    // one restored from the title, and then cleared.
                    if(lastPeriodIndex > -1 && !lastPeriodValue.trim().equalsIgnoreCase("")) {
                        if(position == lastPeriodIndex) {
                            // findSpinnerPosition falls back to 0 when the stored value is not in
                            // the new list.
                            periodValueSpinner.setSelection(findSpinnerPosition(periodValueSpinner, lastPeriodValue));
                            lastPeriodIndex = -1;
                            lastPeriodValue = "";
                        }
                    }
                    break;
                case 2:
                    ArrayAdapter<CharSequence> quotersAdapter = ArrayAdapter.createFromResource(this, R.array.tax_quarter_value_array, android.R.layout.simple_spinner_item);
                    quotersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    periodValueSpinner.setAdapter(quotersAdapter);
                    periodValueSpinner.setVisibility(View.VISIBLE);
                    if(lastPeriodIndex > -1 && !lastPeriodValue.trim().equalsIgnoreCase("")) {
                        if(position == lastPeriodIndex) {
                            periodValueSpinner.setSelection(findSpinnerPosition(periodValueSpinner, lastPeriodValue));
                            lastPeriodIndex = -1;
                            lastPeriodValue = "";
                        }
                    }
                    break;
                case 3:
                    ArrayAdapter<CharSequence> halfAdapter = ArrayAdapter.createFromResource(this, R.array.tax_half_value_array, android.R.layout.simple_spinner_item);
                    halfAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    periodValueSpinner.setAdapter(halfAdapter);
                    periodValueSpinner.setVisibility(View.VISIBLE);
                    if(lastPeriodIndex > -1 && !lastPeriodValue.trim().equalsIgnoreCase("")) {
                        if(position == lastPeriodIndex) {
                            periodValueSpinner.setSelection(findSpinnerPosition(periodValueSpinner, lastPeriodValue));
                            lastPeriodIndex = -1;
                            lastPeriodValue = "";
                        }
                    }
                    break;
                case 4:
                    ArrayAdapter<CharSequence> decadeAdapter = ArrayAdapter.createFromResource(this, R.array.tax_decade_value_array, android.R.layout.simple_spinner_item);
                    decadeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    periodValueSpinner.setAdapter(decadeAdapter);
                    periodValueSpinner.setVisibility(View.VISIBLE);
                    if(lastPeriodIndex > -1 && !lastPeriodValue.trim().equalsIgnoreCase("")) {
                        if(position == lastPeriodIndex) {
                            periodValueSpinner.setSelection(findSpinnerPosition(periodValueSpinner, lastPeriodValue));
                            lastPeriodIndex = -1;
                            lastPeriodValue = "";
                        }
                    }
                    break;
                case 5:
                    periodValueSpinner.setVisibility(View.GONE);
                    break;
                case 6:
                    periodValueSpinner.setVisibility(View.GONE);
                    periodDayField.setVisibility(View.VISIBLE);
                    break;
            }

        } else if(adapter.getId() == R.id.inc_tax_id_type_spinner){

            switch (position) {

                case 0: //NIP
                    // Text longer than the new limit is cut first, because a length filter only
                    // limits later edits. An 11-digit PESEL becomes its first 10 digits when NIP
                    // is picked.
                    if(taxIdField.getText().length() > 10) {

                        taxIdField.setText(String.valueOf(taxIdField.getText()).substring(0, 10));
                    }
                    // NIP, PESEL and REGON accept digits only; the identity-card and passport
                    // types use text input.
                    taxIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    taxIdField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    break;
                case 1: //PESEL
                    if(taxIdField.getText().length() > 11) {

                        taxIdField.setText(String.valueOf(taxIdField.getText()).substring(0, 11));
                    }
                    taxIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    taxIdField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    break;
                case 2: //REGON
                    if(taxIdField.getText().length() > 14) {

                        taxIdField.setText(String.valueOf(taxIdField.getText()).substring(0, 14));
                    }
                    taxIdField.setInputType(InputType.TYPE_CLASS_NUMBER);
                    taxIdField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                    break;
                case 3: //Dowód Osobisty
                    if(taxIdField.getText().length() > 9) {

                        taxIdField.setText(String.valueOf(taxIdField.getText()).substring(0, 9));
                    }
                    taxIdField.setInputType(InputType.TYPE_CLASS_TEXT);
                    taxIdField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                    break;
                // Passport changes only the input type and keeps whatever length filter the
                // previous type set.
                case 4: //Paszport
                    taxIdField.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                // Any other position returns before the cursor move below.
                default:
                    return;
            }

            // Puts the cursor at the end after the truncation and filter change.
            taxIdField.setSelection(taxIdField.getText().length());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Returns the index of the first entry equal to value, ignoring case, or 0 when none matches,
     * so an unknown value selects the first entry.
     */
    private int findSpinnerPosition(Spinner spinner, String value) {

        for (int i = 0; i < spinner.getCount(); i++) {
            String currValue = spinner.getItemAtPosition(i).toString();
            if (currValue.equalsIgnoreCase(value)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Like findSpinnerPosition, but compares each entry from its third character on, so a
     * four-digit year entry matches the two digits stored in a period code. Every entry needs at
     * least two characters.
     */
    private int findSpinnerPositionSuffix(Spinner spinner, String value) {

        for (int i = 0; i < spinner.getCount(); i++) {
            String currValue = spinner.getItemAtPosition(i).toString();
            if (currValue.substring(2).equalsIgnoreCase(value)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Routes the system back key through onBackNavigate.
     */
    @Override
    public void onBackPressed() {

        onBackNavigate();
    }

    /**
     * Decides by back-stack depth. With one entry it pops that entry, with two it pops both, and
     * with zero or three or more it finishes the activity with its exit transition.
     */
    private void onBackNavigate() {

        switch (getSupportFragmentManager().getBackStackEntryCount()) {

            case 1:
                getSupportFragmentManager().popBackStack();
                break;

            // Details plus confirmation are two entries, so one press returns straight to the
            // input panel.
            case 2:
                getSupportFragmentManager().popBackStack();
                getSupportFragmentManager().popBackStack();
                break;

            default:
                ActivityCompat.finishAfterTransition(this);
                break;
        }
    }

    /**
     * Adds the fragment over the form in the container with an unnamed back-stack entry.
     * commitAllowingStateLoss lets a network reply show it even after the activity's state was
     * saved, in which case the entry may be missing on restore.
     */
    private void showFragment(androidx.fragment.app.Fragment fragment){

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack((String) null);
        fragmentTransaction.add(containerLayout.getId(), fragment).commitAllowingStateLoss();
    }

    /**
     * Adds a ConfirmFragment with a 300 ms fade on enter and exit under the back-stack name
     * CONFIRM; it is skipped when the confirmFragment field reports itself added.
     */
    private void showConfirmFragment(){

        if(!confirmFragment.isAdded()) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.addToBackStack("CONFIRM");
            final ConfirmFragment fragment = new ConfirmFragment();
            Fade enter = new Fade();
            enter.setDuration(300);
            fragment.setEnterTransition(enter);
            fragment.setExitTransition(enter);
            fragmentTransaction.add(containerLayout.getId(), fragment).commit();
        }
    }

    /**
     * Builds one radio button per Bill in the app's cached list, with the list index as view id
     * and the Bill as tag. The handlers find the Bill again through findViewById on the checked
     * id. An empty list adds nothing.
     */
    private void fillPaymentTypes(RadioGroup radioGroup) {

        if(App.component.app().getBills().size() > 0) {

            ArrayList<Bill> paymentTypes = App.component.app().getBills();

            for (int i = 0; i < paymentTypes.size(); i++) {

                RadioButton button1 = new RadioButton(this);
                button1.setText(paymentTypes.get(i).getName());
                // findViewById returns the first view in the hierarchy with a given id, so these
                // small index ids resolve to the buttons only while no earlier view carries the
                // same id.
                button1.setId(i);
                button1.setTag(paymentTypes.get(i));
                RadioButton button = new RadioButton(this);
                button.setText(paymentTypes.get(i).getName());
                button.setId(i);
                button.setTag(paymentTypes.get(i));
                radioGroup.addView(button);
                if(paymentTypes.get(i).getCode().trim().equalsIgnoreCase("ELIXIR")){

                    radioGroup.check(button1.getId());

                } else {

                    radioGroup.check(0);
                }

                // When the bank_knr string resource equals the literal here, the buttons use the
                // poppinsregular font.
                if(String.valueOf(getString(R.string.bank_knr)).equalsIgnoreCase("9511")){

                    Typeface tf = ResourcesCompat.getFont(this, R.font.poppinsregular);
                    button1.setTypeface(tf);
                    button.setTypeface(tf);
                }
            }
        }
    }

    /**
     * Renders the description of typeGroup's checked button into the view with the given id, with
     * the same Base64 and HTML handling as the change listeners. A button without a Bill hides
     * that view. A button must be checked.
     */
    private void showTypeDetails(RadioGroup typeGroup, int id){

        RadioButton radioButton = findViewById(typeGroup.getCheckedRadioButtonId());
        Bill bill = (Bill) radioButton.getTag();
        if(bill != null) {
            byte[] decode = Base64.decode(bill.getDescription().getBytes(), Base64.DEFAULT);
            if(containsHtml(new String(decode))){
                String text = new String(decode);
                if(text.contains("<body>") && text.contains("</body>")) {
                    String pattern = "<body>(.+?)</body>";
                    Pattern csRegex = Pattern.compile(pattern, Pattern.DOTALL);
                    Matcher matcher = csRegex.matcher(text);
                    matcher.find();
                    text = matcher.group(1);
                }
                Spanned spanned = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
                } else {
                    spanned = Html.fromHtml(text);
                }
                TextView view = findViewById(id);
                view.setText(spanned);
            } else {
                String text = new String(decode);
                TextView view = findViewById(id);
                view.setText(text);
            }
        } else {

            findViewById(id).setVisibility(View.GONE);
        }
    }

    /**
     * Shows text in the view with the given id, or hides the view when the text is blank; text
     * must not be null.
     */
    private void setTextOrHide(String text, int id){

        if(text.trim().isEmpty()) {

            findViewById(id).setVisibility(View.GONE);

        } else {

            TextView view = findViewById(id);
            view.setText(text);
        }
    }

    /**
     * Builds the Payment for the template path from definedItem, the sender account and the
     * current panel, then opens DefinedPaymentDetailsFragment with it. result, txRef and amount
     * receive the fee, its currency and the formatted fee text from submitPayment, and are stored
     * as commission, commission currency and fee text.
     */
    private void buildAndShowDetails(String result, String txRef, String amount){

        // The keyboard is hidden before the details fragment covers the form.
        hideKeyboard();

        // A new Payment replaces the field. onFilter later sends this exact object, and onPause
        // clears it.
        payment = new Payment();
        payment.setId(definedItem.getId());
        payment.setName(definedItem.getName());
        payment.setSourceId(account.getAccountId());
        payment.setAccountNumber(account.getNumber());
        payment.setSourceName(account.getName());
        payment.setSourceBalance(account.getBalance() + " " + account.getCurrency());
        payment.setRecipientAccount(definedItem.getRecipientAccount());
        payment.setRecipientBank(definedItem.getRecipientBank());
        payment.setRecipientName1(definedItem.getRecipientName1());
        payment.setRecipientName2(definedItem.getRecipientName2());
        payment.setRecipientAddress1(definedItem.getRecipientAddress1());
        payment.setRecipientAddress2(definedItem.getRecipientAddress2());
        payment.setTitle(String.valueOf(titleField.getText()));
        // SP sends the gross amount; every other type sends amountField as typed.
        if(definedItem.getType().trim().equalsIgnoreCase("SP")){

            payment.setAmount(String.valueOf(spAmountField.getText()));

        } else {

            payment.setAmount(String.valueOf(amountField.getText()));
        }
        payment.setCurrency(account.getCurrency());
        payment.setDate(String.valueOf(dateField.getText()));

        // The execution type comes only from a checked button whose Bill has a non-blank code;
        // otherwise the Payment gets none.
        if(definedItem.getType().trim().equalsIgnoreCase("D") || definedItem.getType().trim().equalsIgnoreCase("ME") || definedItem.getType().trim().equalsIgnoreCase("ZUS")){

            int radioButtonPosition = paymentTypeGroup.getCheckedRadioButtonId();
            if(radioButtonPosition != -1) {

                RadioButton radioButton = findViewById(radioButtonPosition);
                Bill bill = (Bill) radioButton.getTag();
                if(bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {

                    payment.setExecutionType(bill.getCode());
                    payment.setExecutionTypeName(bill.getName());
                }
            }

        } else if (definedItem.getType().trim().equalsIgnoreCase("US")) {

            int radioButtonPosition = paymentTypeGroupTax.getCheckedRadioButtonId();
            if(radioButtonPosition != -1) {

                RadioButton radioButton = findViewById(radioButtonPosition);
                Bill bill = (Bill) radioButton.getTag();
                if(bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {

                    payment.setExecutionType(bill.getCode());
                    payment.setExecutionTypeName(bill.getName());
                }
            }

            // For US the Payment also carries the displayed id-type label and the identifier as
            // typed.
            payment.setTaxIdType(taxIdTypeSpinner.getSelectedItem().toString());
            payment.setTaxId(String.valueOf(taxIdField.getText()));

            String periodCode = "";
            String period = "";

            // The period is read only when fillTaxFromDetails found one (taxMode 1). Otherwise the
            // period text is empty and "0" goes after /OKR/.
            if(taxMode != 0) {

                String periodVal = periodSpinner.getSelectedItem().toString();

                // Period code is the year entry from its third character on, then a letter for the
                // period type, then the value. R stands for rok and has no value, and J for dzień
                // takes the day field. M for miesiąc, K for kwartał, P for półrocze and D for
                // dekada take the value spinner's entry. fillTaxFromDetails reads the same layout
                // back.
                if(periodVal.trim().equalsIgnoreCase("rok")) {

                    // The readable period text joins the year entry, the period label upper-cased
                    // under the Polish locale and, for every type but rok, the chosen value.
                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")));
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "R";
                    period = periodCode;

                } else if(periodVal.trim().equalsIgnoreCase("dzień")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodDayField.getText());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "J" + String.valueOf(periodDayField.getText());
                    period = periodCode;

                } else if(periodVal.trim().equalsIgnoreCase("miesiąc")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodValueSpinner.getSelectedItem().toString());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "M" + periodValueSpinner.getSelectedItem().toString();
                    period = periodCode;

                } else if(periodVal.trim().equalsIgnoreCase("kwartał"))  {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodValueSpinner.getSelectedItem().toString());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "K" + periodValueSpinner.getSelectedItem().toString();
                    period = periodCode;

                } else if(periodVal.trim().equalsIgnoreCase("półrocze")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodValueSpinner.getSelectedItem().toString());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "P" + periodValueSpinner.getSelectedItem().toString();
                    period = periodCode;

                } else if (periodVal.trim().equalsIgnoreCase("dekada")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodValueSpinner.getSelectedItem().toString());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "D" + periodValueSpinner.getSelectedItem().toString();
                    period = periodCode;
                }

            } else {

                payment.setPeriod("");
                period = "0";
            }

            // Identifier prefix for the title: N for NIP, P for PESEL, R for REGON, 1 for Dowód
            // Osobisty, 2 for Paszport. A label matching none leaves it empty. fillTaxFromDetails
            // maps the first identifier character back the same way.
            String idPrefix = "";

            switch (taxIdTypeSpinner.getSelectedItem().toString().trim()) {

                case "NIP":
                    idPrefix = "N";
                    break;
                case "PESEL":
                    idPrefix = "P";
                    break;
                case "REGON":
                    idPrefix = "R";
                    break;
                case "Dowód Osobisty":
                    idPrefix = "1";
                    break;
                case "Paszport":
                    idPrefix = "2";
                    break;
            }

            payment.setFormSymbol(String.valueOf(symbolSpinner.getSelectedItem().toString()));
            payment.setTitle(String.valueOf(titleField.getText()));

            // Structured tax title: "/TI/" with prefix and identifier, "/OKR/" with the period and
            // "/SFP/" with the symbol, followed by "/TXT/" and the free text when the title field
            // is not blank. NIP 1234567890 with no period, symbol ABC and a blank title gives
            // "/TI/N1234567890/OKR/0/SFP/ABC".
            if(String.valueOf(titleField.getText()).trim().equalsIgnoreCase(""))
                payment.setTitle("/TI/" + idPrefix
                        + String.valueOf(taxIdField.getText()) + "/OKR/"
                        + period + "/SFP/" + String.valueOf(symbolSpinner.getSelectedItem().toString()));
            else
                payment.setTitle("/TI/" + idPrefix
                        + String.valueOf(taxIdField.getText()) + "/OKR/"
                        + period + "/SFP/" + String.valueOf(symbolSpinner.getSelectedItem().toString()) + "/TXT/" + String.valueOf(titleField.getText()));

        } else if (definedItem.getType().trim().equalsIgnoreCase("SP")) {

            // For SP the execution type is taken as above, then gross, VAT, invoice, NIP and
            // description are copied as typed.
            int radioButtonPosition = paymentTypeGroup.getCheckedRadioButtonId();
            if(radioButtonPosition != -1) {

                RadioButton radioButton = findViewById(radioButtonPosition);
                Bill bill = (Bill) radioButton.getTag();
                if(bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {

                    payment.setExecutionType(bill.getCode());
                    payment.setExecutionTypeName(bill.getName());
                }
            }

            payment.setGrossAmount(String.valueOf(spAmountField.getText()));
            payment.setVatAmount(String.valueOf(spVatField.getText()));
            payment.setInvoiceNumber(String.valueOf(spInvoiceField.getText()));
            payment.setNip(String.valueOf(spNipField.getText()));
            payment.setDescription(String.valueOf(titleField.getText()));

            // Split-payment title "/VAT/vat/IDC/nip/INV/invoice/TXT/text", the layout initSpViews
            // parses. The /TXT/ part is added even when the description is empty.
            payment.setTitle("/VAT/" + String.valueOf(spVatField.getText()) + "/IDC/" + String.valueOf(spNipField.getText()) + "/INV/" + String.valueOf(spInvoiceField.getText()) + "/TXT/" + String.valueOf(titleField.getText()));
        }

        payment.setCommission(result);
        payment.setCommissionCurrency(txRef);
        payment.setFeeText(amount);
        // Mode "defined" marks the template flow for the details fragment; the pending builder
        // sets "pending".
        payment.setMode("defined");
        payment.setTransferType(definedItem.getType());

        Bundle extras = new Bundle();
        extras.putParcelable("payment", payment);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        final DefinedPaymentDetailsFragment fragment = new DefinedPaymentDetailsFragment();
        Fade enter = new Fade();
        enter.setDuration(300);
        fragment.setEnterTransition(enter);
        fragment.setExitTransition(enter);
        fragment.setArguments(extras);
        // Named DETAILS entry. Once the confirmation is added the stack holds two entries, which
        // onBackNavigate pops together.
        fragmentTransaction.addToBackStack("DETAILS");
        fragmentTransaction.add(containerLayout.getId(), fragment).commit();
    }

    /**
     * Sets up the window and layout, starts device collection for whitelisted accounts and clears
     * the cached bills. It then binds the template or the pending transfer from the intent extras
     * and observes push updates. Without extras the activity finishes right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With secure-screen enabled, FLAG_SECURE blocks screenshots and hides the content in the
        // recent-apps view.
        if(App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        Window window = getWindow();
        window.setStatusBarColor(ThemeColors.getInstance().getAccentColor());

        setContentView(R.layout.activity_defined_payment);

        // Device data is collected only for whitelisted accounts and only with READ_PHONE_STATE
        // granted. Otherwise checkPhonePermission asks first, and onRequestPermissionsResult
        // starts collection after a grant.
        if(App.component.clock().isWhitelistedAccount()) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                checkPhonePermission();

            } else {

                deviceCollector = new TelraNixCollector(getApplicationContext());
                startDeviceCollection();
            }
        }

        // The cached list is emptied before the new request. fillPaymentTypes reads it only after
        // the payment-method request answers OK.
        App.component.app().setBills(new ArrayList<Bill>());

        // Reference moment for onDateSet, set before any panel can open a picker.
        this.today = Calendar.getInstance().getTime();

        final View rootView = (View) findViewById(R.id.activity_defined_payment_root_view);
        // One-shot pre-draw listener. It removes itself and starts the postponed enter transition
        // once the views are laid out, and returning true lets this first frame draw.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });

        Bundle extras = getIntent().getExtras();

        // Template title; loadPendingScreen replaces it on the pending path.
        UiHelpers.COMPANION.setupToolbar(this, R.id.activity_defined_payment_toolbar, getString(R.string.przelew_zdefiniowany), true );

        if(extras == null) {

            finish();

        } else {

            // Both extras are read. If both are present, the pending setup runs second, and its
            // account match and screen binding overwrite the template's.
            definedItem = extras.getParcelable("defined");

            if(definedItem != null) {

                // The last account whose id matches, ignoring case, becomes the sender.
                for(MedicalRecord record: App.component.app().findActiveItem().getAccounts()) {

                    if(record.getAccountId().equalsIgnoreCase(definedItem.getSenderAccountId())){

                        account = record;
                    }
                }

                // The reply fills paymentTypeGroup or paymentTypeGroupTax, which bindDefinedScreen
                // looks up right after this call, so the reply is expected to arrive after
                // binding.
                loadPaymentTypes(definedItem.getType());
                bindDefinedScreen();
            }

            pendingTransfer = extras.getParcelable("pending");

            if(pendingTransfer != null) {

                for(MedicalRecord record: App.component.app().findActiveItem().getAccounts()) {

                    if(record.getAccountId().equalsIgnoreCase(pendingTransfer.getSenderAccountId())){

                        account = record;
                    }
                }

                // As on the template path, the reply relies on the radio group that
                // loadPendingScreen, called next, looks up.
                loadPaymentTypes(pendingTransfer.getType());

                loadPendingScreen();
            }
        }

        // Observes the service manager's update stream; each value is cast to Long inside
        // onChanged.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer() {
            @Override
            public void onChanged(Object push) {

                onPushUpdate((Long) push);
            }

            public void onPushUpdate(Long push) {

                // Skips the first delivered value (see firstResume). Every later value goes to
                // handlePush, which receives this activity and the reactions below.
                if(!firstResume) {

                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public BaseActivity pushGetActivity() {
                            return DefinedPaymentActivity.this;
                        }

                        @Override
                        public void refreshProd() {

                            // Sets level 1 on the active item; nothing on this screen is redrawn
                            // here.
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public void pushOnAuthOrder() {

                            // Authorization orders and messages both show pending notifications
                            // when needed.
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushOnBlikRequest() {

                            // Handles the request whose id the service manager currently holds.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnMessage() {

                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {

                            // Resets the session only when refreshStatus reports true.
                            if(App.component.app().getServiceManager().refreshStatus()) {

                                resetSession();
                            }
                        }

                        @Override
                        public void pushSwitchOperator() {

                            // A switch of operator reloads the accounts.
                            refreshAccounts();
                        }
                    });
                }

                // Cleared after every delivery, so only the first one is skipped.
                firstResume = false;
            }
        });
    }

    /**
     * App.localeWrapper wraps the base context before the activity uses it, so resources resolve
     * through the wrapped context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    /**
     * Request code 0 belongs to the phone-state request made by requestPermission and
     * checkPhonePermission. A denial ends in a dialog that closes the screen, and a grant creates
     * the collector and starts it. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0 && grantResults.length == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDeniedDialog();
            } else {
                deviceCollector = new TelraNixCollector(getApplicationContext());
                startDeviceCollection();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Non-cancellable notice whose only button finishes the activity, so the screen cannot be used
     * once the permission is denied.
     */
    public void showPermissionDeniedDialog(){

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.zezwol_na_dostep_do_telefonu);
        builder.setPositiveButton(getString(R.string.ok), (dialog, which) -> {

            closeScreen(dialog, which);

        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Uses request code 0, which onRequestPermissionsResult matches.
     */
    public void requestPermission() {

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }

    /**
     * Shows the rationale first when the system says it should be shown; otherwise requests
     * directly.
     */
    private void checkPhonePermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {

            showPermissionRationale();

        } else {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }
    }

    /**
     * Non-cancellable rationale. zezwol requests the permission. zamknij only closes the dialog,
     * which leaves the screen without device collection and deviceInfo empty.
     */
    public void showPermissionRationale(){

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.wymagane_zezwolenie_na_telefon));

        builder.setPositiveButton(getString(R.string.zezwol), (dialog, which) -> {

            requestPhonePermission(dialog, which);

        });
        builder.setNegativeButton(getString(R.string.zamknij), (dialog, which) -> {

            ignoreClick(dialog, which);

        });

        builder.setCancelable(false);
        builder.create().show();
    }

    private void requestPhonePermission(final DialogInterface dialog, final int which) {

        requestPermission();
    }

    /**
     * Close-button handler; the dialog dismisses itself.
     */
    private static void ignoreClick(final DialogInterface dialog, final int which) {

    }

    /**
     * Finishes the activity after the permission was denied.
     */
    private void closeScreen(final DialogInterface dialog, final int which) {

        finish();
    }

    /**
     * Ends the screen with result code 1 and an empty Intent.
     */
    @Override
    public void onEnable() {

        setResult(1, new Intent());
        finish();
    }

    /**
     * Finishes with the exit transition and sets no result.
     */
    @Override
    public void onDisable() {

        ActivityCompat.finishAfterTransition(this);
    }

    /**
     * Dismisses an open alert so its window is not left attached, clears the cached bills and
     * drops the built Payment. A code that reaches onFilter after a pause is then ignored until
     * send is pressed again.
     */
    @Override
    protected void onPause() {

        if(dialog != null && dialog.isShowing())
            dialog.dismiss();

        App.component.app().setBills(new ArrayList<Bill>());
        payment = null;
        super.onPause();
    }

    @Override
    public void onRefresh2() {
    }

    /**
     * Sends the edited pending transfer. The code may carry a second part after '#'. It is split
     * only when '#' is not the first character and the stored method setting is at least 2;
     * otherwise the whole code is the first part and the second is empty. An "error" code sends
     * nothing.
     */
    private void confirmSend(final String TAN, final Payment payment) {

        if (!TAN.equalsIgnoreCase("error")) {

            int impMeth = 1;

            try {
                // The method setting is stored under the user id followed by "15". A missing or
                // non-numeric value keeps the default 1.
                impMeth = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
            } catch (Exception ex) {

            }

            String[] parts = new String[2];
            try {
                if (TAN.indexOf("#") > 0 && impMeth >= 2) {
                    // Limit -1 keeps a trailing empty part, so "123456#" gives "123456" and "".
                    // "a#b#c" uses "a" and "b" and ignores the rest.
                    parts = TAN.split("#", -1);
                    try {
                        if (parts[0] == null)
                            parts[0] = "";
                        if (parts[1] == null)
                            parts[1] = "";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    parts[0] = TAN;
                    parts[1] = "";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                parts[0] = "";
                parts[1] = "";
            }

            // modifyPending gets the first part, the Payment, the pending type and the second
            // part; its reply arrives in setData.
            App.component.repository().modifyPending(parts[0], payment, pendingTransfer.getType(), parts[1], new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    // A reply of "error", an empty reply, or a last response whose result is not
                    // OK shows the rejected result. Otherwise the accepted result is shown, then
                    // the account's transfers are refreshed.
                    if (data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") || !App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                        showResult(false, "");

                    } else {

                        try {

                            showResult(true, "");

                            if (account != null)
                                refreshAccount(account, false);

                        } catch (Exception ignored) {

                        }
                    }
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
                    return getContentView();
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return DefinedPaymentActivity.this;
                }
            });
        }
    }

    /**
     * Template counterpart of confirmSend. It splits the code by the same rule, then calls
     * createStandingOrder with the template type and the collected device data.
     */
    private void confirmSendWithDevice(final String TAN, final Payment payment, final String deviceInfo) {

        if (!TAN.equalsIgnoreCase("error")) {

            int impMeth = 1;

            try {
                impMeth = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
            } catch (Exception ex) {

            }

            String[] parts = new String[2];
            try {
                if (TAN.indexOf("#") > 0 && impMeth >= 2) {
                    parts = TAN.split("#");
                    try {
                        if (parts[0] == null)
                            parts[0] = "";
                        if (parts[1] == null)
                            parts[1] = "";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    parts[0] = TAN;
                    parts[1] = "";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                parts[0] = "";
                parts[1] = "";
            }

            // createStandingOrder receives the first code part, the Payment, the template type,
            // the second part and deviceInfo as it stands at this moment.
            App.component.repository().createStandingOrder(parts[0], payment, definedItem.getType(), parts[1], deviceInfo, new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(String data) {

                    // Same failure test as confirmSend. On success the account refresh starts
                    // before the reply is read for the reference and the balance.
                    if (data.equalsIgnoreCase("error") || data.equalsIgnoreCase("") || !App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                        showResult(false, "");

                    } else {

                        try {

                            if (account != null)
                                refreshAccount(account, false);

                            // Success replies carry "ref#balance#currency". The reference goes
                            // into the result text " Nr ref. <ref>", and balance and currency go
                            // into the cached account. A reply without them (the parser's
                            // "ref#status") leaves the account as it is and still shows the result.
                            String[] parts = data.split("#");
                            String ref = parts[0];

                            updateAccountBalance(payment.getSourceNumber(), parts.length > 2 ? parts[1] : "", parts.length > 2 ? parts[2] : "");

                            showResult(true, (" Nr ref. " + ref));

                        } catch (Exception ignored) {

                        }
                    }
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
                    return getContentView();
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return DefinedPaymentActivity.this;
                }
            });
        }
    }

    /**
     * Finds the active item's account whose trimmed id equals acc, ignoring case, and stores the
     * new available amount and currency, skipping blank values. The header is rewritten only when
     * a currency came with them: balance "100,00" and currency "PLN" show dostepne_srodki 100,00
     * PLN.
     */
    private void updateAccountBalance(String acc, String balance, String currency) {

        if(acc != null) {

            for (int i = 0; i < App.component.app().findActiveItem().getAccounts().size(); i++) {

                if (App.component.app().findActiveItem().getAccounts().get(i).getAccountId().trim().equalsIgnoreCase(acc)) {

                    if (balance != null && !balance.trim().equalsIgnoreCase("")) {
                        App.component.app().findActiveItem().getAccounts().get(i).setAvailableAmount(balance);
                    }

                    if (currency != null && !currency.trim().equalsIgnoreCase("")) {

                        App.component.app().findActiveItem().getAccounts().get(i).setCurrency(currency);
                        balanceView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + App.component.app().findActiveItem().getAccounts().get(i).getAvailableAmount() + " " + App.component.app().findActiveItem().getAccounts().get(i).getCurrency()));
                    }
                }
            }
        }

        // The active item's documents are cleared in every case, acc null included.
        App.component.app().findActiveItem().setDocuments(new ArrayList<Contractor2>());
    }

    /**
     * Asks the repository to fetch transfers for the given account of the active item, with active
     * reported through isActive. The reply is ignored here.
     */
    private void refreshAccount(final MedicalRecord record, final boolean active) {

        App.component.repository().fetchTransfers(new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data) {

            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return record;
            }

            @Override
            public void refresh() {

            }

            @Override
            public ViewGroup getContainer() {
                return getContentView();
            }

            @Override
            public boolean isActive() {
                return active;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return DefinedPaymentActivity.this;
            }
        });
    }

    /**
     * Adds the shared result fragment, with the "details" text and the "accepted" flag as
     * arguments, through showFragment.
     */
    private void showResult(boolean success, String details) {

        Bundle extras = new Bundle();
        extras.putString("details", details);
        extras.putBoolean("accepted", success);
        resultFragment.setArguments(extras);

        showFragment(resultFragment);

    }

    /**
     * Binds the template path like loadPendingScreen, with three differences: the title view shows
     * the template name, title lines are added untrimmed and only when non-empty, and the send
     * button keeps the layout label.
     */
    private void bindDefinedScreen(){

        paymentDetailsLayout = findViewById(R.id.payment_details);
        taxDetailsLayout = findViewById(R.id.payment_tax_details);
        spDetailsLayout = findViewById(R.id.payment_sp_details);
        containerLayout = findViewById(R.id.definedContainer);

        MyTextView titleView = findViewById(R.id.defined_title_details);
        titleView.setText(definedItem.getName());

        TextView accountNameView = findViewById(R.id.sender_name);
        balanceView = findViewById(R.id.sender_balance);
        TextView accountNumberView = findViewById(R.id.sender_account);

        if (account != null) {

            accountNameView.setText(account.getName());
            balanceView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + account.getAvailableAmount() + " " + account.getCurrency()));
            accountNumberView.setText(UiHelpers.COMPANION.formatAccountNumber(account.getNumber()));
        }

        TextView recAccountView = findViewById(R.id.inc_recipient_account);
        TextView recBankView = findViewById(R.id.inc_recipient_bank);

        recAccountView.setText(UiHelpers.COMPANION.formatAccountNumber(definedItem.getRecipientAccount()));
        recBankView.setText(definedItem.getRecipientBank());

        setTextOrHide(definedItem.getRecipientName1().trim(), R.id.inc_recipient_name1);
        setTextOrHide(definedItem.getRecipientName2().trim(), R.id.inc_recipient_name2);
        setTextOrHide(definedItem.getRecipientAddress1().trim(), R.id.inc_recipient_name3);
        setTextOrHide(definedItem.getRecipientAddress2().trim(), R.id.inc_recipient_name4);

        // A non-empty first line replaces details, and later lines append. A non-empty fourth line
        // is followed by the system line separator.
        if(!definedItem.getTitleLine1().equalsIgnoreCase("")) details = "" + definedItem.getTitleLine1();
        if(!definedItem.getTitleLine2().equalsIgnoreCase("")) details += definedItem.getTitleLine2();
        if(!definedItem.getTitleLine3().equalsIgnoreCase("")) details += definedItem.getTitleLine3();
        if(!definedItem.getTitleLine4().equalsIgnoreCase("")) details += definedItem.getTitleLine4() + System.getProperty("line.separator");

        sendButton = findViewById(R.id.sendButton);

        // A type outside the five handled leaves no panel bound.
        if(definedItem.getType().trim().equalsIgnoreCase("D") || definedItem.getType().trim().equalsIgnoreCase("ME") || definedItem.getType().trim().equalsIgnoreCase("ZUS")){

            showPaymentPanelDefined();

        } else if (definedItem.getType().trim().equalsIgnoreCase("US")) {

            showTaxPanelDefined();

        } else if (definedItem.getType().trim().equalsIgnoreCase("SP")) {

            showSpPanelDefined();
        }
    }

    private void showPaymentPanelDefined() {

        paymentDetailsLayout.setVisibility(View.VISIBLE);
        taxDetailsLayout.setVisibility(View.GONE);
        spDetailsLayout.setVisibility(View.GONE);
        initPaymentViews(details);
    }

    /**
     * Binds the ordinary panel. It looks up the views, puts details into the title and focuses it,
     * shows the account currency and today's date, and creates the picker. It then overrides
     * amount and date for a pending transfer and attaches a DecimalInputWatcher to the amount
     * before wiring the clicks. account must be non-null.
     */
    private void initPaymentViews(String details) {

        titleField = findViewById(R.id.inc_payment_title);
        amountField = findViewById(R.id.inc_payment_amount);
        currencyView = findViewById(R.id.inc_payment_currency);
        dateField = findViewById(R.id.inc_payment_date);
        dateIcon = findViewById(R.id.inc_payment_image);
        paymentTypeGroup = findViewById(R.id.inc_payment_type_group);
        typeDetailsView = findViewById(R.id.inc_payment_type_details);

        titleField.setText(details);
        titleField.requestFocus();

        currencyView.setText(account.getCurrency());

        dateField.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();

        if(pendingTransfer != null) {

            amountField.setText(pendingTransfer.getAmount());
            // The pending date comes from its timestamp through OperationFilter.formatMillis and
            // replaces today's date.
            dateField.setText(OperationFilter.formatMillis(pendingTransfer.getTimestamp()));
        }

        DecimalInputWatcher inputWatcher = new DecimalInputWatcher(amountField, this);
        amountField.addTextChangedListener(inputWatcher);

        bindDetailsClicks();
    }

    private void showTaxPanelDefined() {

        paymentDetailsLayout.setVisibility(View.GONE);
        taxDetailsLayout.setVisibility(View.VISIBLE);
        spDetailsLayout.setVisibility(View.GONE);
        initTaxViews(details);
    }

    /**
     * Reads a stored tax title back into the tax panel: "/TI/" with type character and identifier,
     * "/OKR/" with the period code, "/SFP/" with the form symbol, and an optional "/TXT/" text.
     * Each coded part keeps only ASCII letters and digits. Any exception, for instance from a
     * title lacking a marker, is swallowed and leaves the panel partly filled.
     */
    private void fillTaxFromDetails(String details){

        try {
            details = details.replace("//", "");
            String taxId = "";
            String sfp = "";
            String txt = "";

            // "/TXT/" counts as a marker only after the first character; a title without it takes
            // the shorter branch below.
            if(details.indexOf("/TXT/") > 0){
                String[] txtParts = details.split("/TXT/");
                String sfpPart = txtParts[0];
                String[] sfpParts = sfpPart.split("/SFP/");
                String taxIdPart = sfpParts[0];
                String[] taxIdParts = taxIdPart.split("/OKR/");
                taxId = taxIdParts[0];
                taxId = taxId.split("/TI/")[1];
                taxId = taxId.replaceAll("[^a-zA-Z0-9]", "");
                taxId = taxId.replace("//", "");
                String period = taxIdParts[1];
                period = period.replaceAll("[^a-zA-Z0-9]", "");
                period = period.replace("//", "");
                sfp = sfpParts[1];
                sfp = sfp.replaceAll("[^a-zA-Z0-9]", "");
                sfp = sfp.replace("//", "");
                txt = txtParts[1];
                txt = txt.replace("//", "");

                // The first identifier character gives the type and the rest goes into the field,
                // so "P12345678901" selects PESEL and shows 12345678901.
                String idType = taxId.substring(0, 1);
                switch (idType){

                    case "1":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "Dowód Osobisty"));
                        break;
                    case "N":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "NIP"));
                        break;
                    case "P":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "PESEL"));
                        break;
                    case "R":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "REGON"));
                        break;
                    case "2":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "Paszport"));
                        break;
                }

                // A period "12M05" selects miesiąc, stores "05" for the value spinner and selects
                // the year entry whose digits from the third on are "12". A period of "0" instead
                // hides the year, period and value spinners and the period label.
                if(!period.trim().equalsIgnoreCase("0")) {

                    String periodType = period.substring(2, 3);
                    switch (periodType){
                        case "R":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "rok"));
                            break;
                        case "P":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "półrocze"));
                            break;
                        case "K":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "kwartał"));
                            break;
                        case "M":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "miesiąc"));
                            break;
                        case "D":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "dekada"));
                            break;
                        case "J":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "dzień"));
                            break;
                    }

                    // onItemSelected applies lastPeriodValue when the period spinner reports the
                    // position stored just below.
                    lastPeriodValue = period.substring(3);
                    yearSpinner.setSelection(findSpinnerPositionSuffix(yearSpinner, period.substring(0, 2)));

                    lastPeriodIndex = periodSpinner.getSelectedItemPosition();
                    // taxMode 1 makes the builders encode the period again from the spinners.
                    taxMode = 1;

                } else if (period.trim().equalsIgnoreCase("0")) {

                    yearSpinner.setVisibility(View.GONE);
                    periodSpinner.setVisibility(View.GONE);
                    periodValueSpinner.setVisibility(View.GONE);
                    taxIdLabel.setVisibility(View.GONE);
                }

            } else {

                // Same parsing without a free-text part.
                String[] sfpParts = details.split("/SFP/");
                String taxIdPart = sfpParts[0];
                String[] taxIdParts = taxIdPart.split("/OKR/");
                taxId = taxIdParts[0];
                taxId = taxId.split("/TI/")[1];
                taxId = taxId.replaceAll("[^a-zA-Z0-9]", "");
                taxId = taxId.replace("//", "");
                String period = taxIdParts[1];
                period = period.replaceAll("[^a-zA-Z0-9]", "");
                period = period.replace("//", "");
                sfp = sfpParts[1];
                sfp = sfp.replaceAll("[^a-zA-Z0-9]", "");
                sfp = sfp.replace("//", "");

                String idType = taxId.substring(0, 1);
                switch (idType){

                    case "1":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "Dowód Osobisty"));
                        break;
                    case "N":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "NIP"));
                        break;
                    case "P":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "PESEL"));
                        break;
                    case "R":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "REGON"));
                        break;
                    case "2":
                        taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner, "Paszport"));
                        break;
                }

                if(!period.trim().equalsIgnoreCase("0")) {

                    String periodType = period.substring(2, 3);
                    switch (periodType){
                        case "R":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "rok"));
                            break;
                        case "P":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "półrocze"));
                            break;
                        case "K":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "kwartał"));
                            break;
                        case "M":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "miesiąc"));
                            break;
                        case "D":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "dekada"));
                            break;
                        case "J":
                            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "dzień"));
                            break;
                    }

                    lastPeriodValue = period.substring(3);
                    yearSpinner.setSelection(findSpinnerPositionSuffix(yearSpinner, period.substring(0, 2)));

                    lastPeriodIndex = periodSpinner.getSelectedItemPosition();
                    taxMode = 1;

                } else if (period.trim().equalsIgnoreCase("0")) {

                    yearSpinner.setVisibility(View.GONE);
                    periodSpinner.setVisibility(View.GONE);
                    periodValueSpinner.setVisibility(View.GONE);
                    taxIdLabel.setVisibility(View.GONE);
                }
            }

            // The identifier field receives everything after the type character.
            taxIdField.setText(taxId.substring(1));

            sfp = sfp.replace(" ", "");
            sfp = sfp.replace("/", "");
            ArrayList<String> symbolList = new ArrayList<>();
            symbolList.add(sfp);
            // A one-entry adapter, with the spinner disabled below, keeps the form symbol at the
            // stored value.
            ArrayAdapter<String> symbolAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, symbolList);
            symbolSpinner.setAdapter(symbolAdapter);
            symbolSpinner.setSelection(0);
            symbolSpinner.setEnabled(false);

            // The free text is copied only when "/TXT/" was found after the first character, the
            // same test as the branch choice above.
            if(details.indexOf("/TXT/") > 0)
                titleField.setText(txt);

        } catch (Exception e) { }
    }

    /**
     * Binds the tax panel. It looks up the views, sets the id type to position 1 and the period to
     * position 0, shows the currency and today's date, and creates one of two pickers. It wires
     * the listeners before fillTaxFromDetails restores the stored values, so the restored
     * selections reach onItemSelected. A pending transfer's amount and date come last.
     */
    private void initTaxViews(String details) {

        taxIdField = findViewById(R.id.inc_tax_id);
        symbolSpinner = findViewById(R.id.inc_symbol_form_or_payment);
        titleField = findViewById(R.id.inc_tax_payment_title);
        taxIdTypeSpinner = findViewById(R.id.inc_tax_id_type_spinner);
        // Position 1 is PESEL in onItemSelected's mapping; fillTaxFromDetails replaces it from the
        // stored identifier.
        taxIdTypeSpinner.setSelection(1);
        taxIdLabel = findViewById(R.id.inc_tax_perid_label);
        yearSpinner = findViewById(R.id.inc_year_spinner);
        periodSpinner = findViewById(R.id.inc_period_spinner);
        periodSpinner.setSelection(0);
        periodValueSpinner = findViewById(R.id.inc_period_value_spinner);
        periodValueSpinner.setSelection(0);
        periodDayField = findViewById(R.id.inc_period_value_day);
        amountField = findViewById(R.id.inc_payment_amount_tax);
        currencyView = findViewById(R.id.inc_payment_currency_tax);
        dateField = findViewById(R.id.inc_payment_date_tax);
        dateIcon = findViewById(R.id.inc_payment_image_tax);
        paymentTypeGroupTax = findViewById(R.id.inc_payment_type_group_tax);
        paymentTypeDetailsTax = findViewById(R.id.inc_payment_type_details_tax);

        currencyView.setText(account.getCurrency());
        dateField.setText(dateFormat.format(new Date()));

        String yearStr = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

        // When the current year's decimal string equals this literal, an ExpiryDatePickerFragment
        // is created instead of a DatePickerFragment; bindTaxClicks opens whichever field is
        // non-null.
        if(yearStr.trim().equalsIgnoreCase("2019")) {

            expiryPicker = new ExpiryDatePickerFragment();

        } else {

            datePicker = new DatePickerFragment();
        }

        bindTaxClicks();

        fillTaxFromDetails(details);


        if(pendingTransfer != null) {

            amountField.setText(pendingTransfer.getAmount());

            dateField.setText(OperationFilter.formatMillis(pendingTransfer.getTimestamp()));
        }

        DecimalInputWatcher inputWatcher = new DecimalInputWatcher(amountField, this);
        amountField.addTextChangedListener(inputWatcher);
    }

    /**
     * Binds the SP panel. It attaches decimal watchers to the gross and VAT amounts and shows the
     * account currency and today's date. It then parses details of the form
     * "/VAT/vat/IDC/nip/INV/invoice[/TXT/text]" from the end backwards. NIP and free text are
     * filled and locked, while the invoice stays editable. Only a pending transfer prefills the
     * gross and VAT amounts.
     */
    private void initSpViews(String details) {

        spAmountField = findViewById(R.id.inc_sp_payment_amount);
        DecimalInputWatcher inputWatcher = new DecimalInputWatcher(spAmountField, this);
        spAmountField.addTextChangedListener(inputWatcher);
        spVatField = findViewById(R.id.inc_sp_payment_vat_amount);
        DecimalInputWatcher inputWatcher2 = new DecimalInputWatcher(spVatField, this);
        spVatField.addTextChangedListener(inputWatcher2);
        currencyView = findViewById(R.id.inc_payment_currency_tax);
        currencyView.setText(account.getCurrency());
        spNipField = findViewById(R.id.inc_sp_nip_tax_id);
        spInvoiceField = findViewById(R.id.inc_sp_vat_invoice_id);
        titleField = findViewById(R.id.inc_sp_additional_payment_description);
        dateIcon = findViewById(R.id.inc_sp_payment_image);
        dateField = findViewById(R.id.inc_sp_payment_date);
        dateField.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();
        paymentTypeGroup = findViewById(R.id.inc_payment_type_group_sp);
        typeDetailsView = findViewById(R.id.inc_payment_type_details_sp);

        String vat = "";
        String idc = "";
        String inv = "";
        String txt = "";

        details = details.replace("//", "");

        // "/VAT/23,00/IDC/1234567890/INV/F1/TXT/abc" gives text "abc", invoice "F1", NIP
        // "1234567890" and VAT "23,00". Each of /INV/, /IDC/ and /VAT/ must occur, because the
        // part after it is read at index 1.
        if(details.indexOf("/TXT/") >= 0){

            String[] txtParts = details.split("/TXT/");
            txt = txtParts[1];
            String[] invParts = txtParts[0].split("/INV/");
            inv = invParts[1];
            String[] idcParts = invParts[0].split("/IDC/");
            idc = idcParts[1];
            String[] vatParts = idcParts[0].split("/VAT/");
            vat = vatParts[1];

        } else {

            String[] invParts = details.split("/INV/");
            inv = invParts[1];
            String[] idcParts = invParts[0].split("/IDC/");
            idc = idcParts[1];
            String[] vatParts = idcParts[0].split("/VAT/");
            vat = vatParts[1];
        }

        spNipField.setText(idc);
        spNipField.setEnabled(false);
        // The disabled fields get a white SRC_ATOP tint on a mutated background, so other views
        // sharing that drawable keep their look.
        spNipField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        spInvoiceField.setText(inv);

        titleField.setText(txt);
        titleField.setEnabled(false);
        titleField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        if(pendingTransfer != null) {

            spAmountField.setText(pendingTransfer.getAmount());

            // The VAT from the title is shown through clock().formatAmount; the gross amount is
            // the pending amount.
            spVatField.setText(App.component.clock().formatAmount(vat));
        }

        // Clicks are bound last, after every field is assigned.
        bindSpClicks();
    }

    /**
     * Parameters for a validation message: the uwaga title in upper case, the given text, an OK
     * button and callbacks that do nothing.
     */
    private ConfirmDialogParams createMessageDialog (String message) {

        dialogParams = new ConfirmDialogParams(this, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), message,
                getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {

            @Override
            public void onPositiveClick() {}

            @Override
            public void onNegativeClick() {}

            @Override
            public void onNeutralClick() {}

            @Override
            public void onDismiss() {}
        });

        return dialogParams;
    }

    /**
     * Requests the fee for the chosen execution type and opens the details screen with the answer.
     * After six empty strings and the host, the call passes account, template id, recipient,
     * amount text, currency, execution code, transfer type and details, in that order.
     */
    private void submitPayment(final String id, final String from, final String defId, final String to, final String amount, final String currency, final String type, final String details){

        App.component.repository().calculateCommission("", "", "", "", "", "", new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {

                // Only a non-blank reply with an OK last response continues; anything else leaves
                // the form as it is, with no message.
                if(data != null && !data.trim().equalsIgnoreCase("")) {

                    if(App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                        try {

                            // The reply is split on '#'. For "a#b", a becomes the commission, b
                            // its currency and formatAmount(a) followed by " b" the fee text. A
                            // reply without '#' throws on parts[1]; the catch prints it and no
                            // details screen opens.
                            String[] parts = data.split("#");

                            if(pendingTransfer != null) {

                                buildAndShowPendingDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1]);

                            } else {

                                buildAndShowDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1]);
                            }

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                    }
                }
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
                return getContentView();
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return DefinedPaymentActivity.this;
            }
        }, from, defId, to, amount, currency, id, type, details);
    }

    /**
     * Asks the repository for the payment methods of the given type. On an OK reply it fills the
     * radio group of the matching panel, checks id 0 and attaches the description listener. The
     * groups must already be assigned by the panel init methods.
     */
    private void loadPaymentTypes(final String type) {

        App.component.repository().fetchPaymentMethods(new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {

                if(data.equalsIgnoreCase("OK")) {

                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                        // SP shares paymentTypeGroup, which initSpViews points at the SP panel's
                        // group; any other type gets no buttons.
                        if (type.trim().equalsIgnoreCase("D") || type.trim().equalsIgnoreCase("ME") || type.trim().equalsIgnoreCase("ZUS") || type.trim().equalsIgnoreCase("SP")) {

                            fillPaymentTypes(paymentTypeGroup);
                            // Checks the button with id 0, the first Bill, before
                            // bindPaymentTypeListener renders the checked button's description.
                            paymentTypeGroup.check(0);
                            bindPaymentTypeListener();

                        } else if (type.trim().equalsIgnoreCase("US")) {

                            fillPaymentTypes(paymentTypeGroupTax);
                            paymentTypeGroupTax.check(0);
                            bindTaxTypeListener();
                        }
                    }
                }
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
                return getContentView();
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return DefinedPaymentActivity.this;
            }
        }, type);
    }

    /**
     * Forwards text to the registered text callback; without one the text is dropped.
     */
    public void dispatchText(String data){

        if(getTextCallback() != null){
            getTextCallback().onText(data);
        }
    }

    /**
     * Text from the text callback is treated as a pending request id.
     */
    @Override
    public void onText(String data) {

        handlePendingRequest(data);
    }

    /**
     * Receives the authorization code once a Payment exists. A blank, "delete" or "error" code
     * sends nothing, and "delete" also resets the session. Any other code sends the pending
     * modification or, on the template path, the standing order with the device data collected so
     * far.
     */
    @Override
    public void onFilter(String TAN) {

        if(payment != null) {

            if (TAN.trim().equalsIgnoreCase("") || TAN.equalsIgnoreCase("delete") || TAN.equalsIgnoreCase("error")) {

                if (TAN.equalsIgnoreCase("delete")) {

                    resetSession();
                }

            } else {

                if (pendingTransfer != null) {

                    payment.getMode().equalsIgnoreCase("pending");
                    confirmSend(TAN, payment);

                } else {

                    confirmSendWithDevice(TAN, payment, deviceInfo);
                }
            }
        }
    }

    /**
     * Opens the BLIK operation carried by the pushed message.
     */
    @Override
    public void onModel(PushMessage pushMessage) {

        openBlikOperation(pushMessage);
    }

    /**
     * Opens the confirmation only when the toggle is turned on for a non-null payment; turning it
     * off does nothing.
     */
    @Override
    public void setChecked(Payment payment, boolean checked) {

        if(payment != null) {

            if (checked)
                showConfirmFragment();
        }
    }

    /**
     * The collector's result is stored in deviceInfo. On TelraNixException the field keeps
     * its previous value.
     */
    public void startDeviceCollection() {
        // Run the collection on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // collect returns the device string that deviceInfo receives.
                    final String info = deviceCollector.collect();
                    deviceCollector.getVersion();

                    // Written from the collector thread. onFilter sends whatever value is present
                    // when the code arrives, "" if collection has not finished.
                    deviceInfo = info;
                } catch (TelraNixException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }, "Collector").start();
    }

    /**
     * False when the pattern is null; otherwise true when a tag-like run occurs anywhere in the
     * text.
     */
    private static boolean containsHtml(String data) {
        Pattern pattern = HTML_PATTERN;
        return pattern != null && pattern.matcher(data).find();
    }

    /**
     * Pending-path twin of buildAndShowDetails. It fills the same Payment fields from
     * pendingTransfer instead of the template, sets no name and uses mode "pending". txRef and
     * userId receive the fee and its currency from submitPayment.
     */
    private void buildAndShowPendingDetails(String txRef, String userId, String amount) {

        hideKeyboard();

        payment = new Payment();
        payment.setId(pendingTransfer.getId());
        payment.setSourceId(account.getAccountId());
        payment.setAccountNumber(account.getNumber());
        payment.setSourceName(account.getName());
        payment.setSourceBalance(account.getBalance() + " " + account.getCurrency());
        payment.setRecipientAccount(pendingTransfer.getRecipientAccount());
        payment.setRecipientBank(pendingTransfer.getRecipientBank());
        payment.setRecipientName1(pendingTransfer.getRecipientName1());
        payment.setRecipientName2(pendingTransfer.getRecipientName2());
        payment.setRecipientAddress1(pendingTransfer.getRecipientAddress1());
        payment.setRecipientAddress2(pendingTransfer.getRecipientAddress2());
        payment.setTitle(String.valueOf(titleField.getText()));
        // SP pending transfers send the gross amount; all others send the amount field.
        if(pendingTransfer.getType().trim().equalsIgnoreCase("SP")){

            payment.setAmount(String.valueOf(spAmountField.getText()));

        } else {

            payment.setAmount(String.valueOf(amountField.getText()));
        }
        payment.setCurrency(account.getCurrency());
        payment.setDate(String.valueOf(dateField.getText()));



        if(pendingTransfer.getType().trim().equalsIgnoreCase("D") || pendingTransfer.getType().trim().equalsIgnoreCase("ME") || pendingTransfer.getType().trim().equalsIgnoreCase("ZUS")){

            int radioButtonPosition = paymentTypeGroup.getCheckedRadioButtonId();
            if(radioButtonPosition != -1) {

                RadioButton radioButton = findViewById(radioButtonPosition);
                Bill bill = (Bill) radioButton.getTag();
                if(bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {

                    payment.setExecutionType(bill.getCode());
                    payment.setExecutionTypeName(bill.getName());
                }
            }

        } else if (pendingTransfer.getType().trim().equalsIgnoreCase("US")) {

            int radioButtonPosition = paymentTypeGroupTax.getCheckedRadioButtonId();
            if(radioButtonPosition != -1) {

                RadioButton radioButton = findViewById(radioButtonPosition);
                Bill bill = (Bill) radioButton.getTag();
                if(bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {

                    payment.setExecutionType(bill.getCode());
                    payment.setExecutionTypeName(bill.getName());
                }
            }

            payment.setTaxIdType(taxIdTypeSpinner.getSelectedItem().toString());
            payment.setTaxId(String.valueOf(taxIdField.getText()));

            String periodCode = "";
            String period = "";

            // Period and identifier encoding match buildAndShowDetails, so the title sent here has
            // the /TI/, /OKR/, /SFP/ layout that fillTaxFromDetails parsed.
            if(taxMode != 0) {

                String periodVal = periodSpinner.getSelectedItem().toString();

                if(periodVal.trim().equalsIgnoreCase("rok")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")));
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "R";
                    period = periodCode;

                } else if(periodVal.trim().equalsIgnoreCase("dzień")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodDayField.getText());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "J" + String.valueOf(periodDayField.getText());
                    period = periodCode;

                } else if(periodVal.trim().equalsIgnoreCase("miesiąc")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodValueSpinner.getSelectedItem().toString());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "M" + periodValueSpinner.getSelectedItem().toString();
                    period = periodCode;

                } else if(periodVal.trim().equalsIgnoreCase("kwartał"))  {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodValueSpinner.getSelectedItem().toString());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "K" + periodValueSpinner.getSelectedItem().toString();
                    period = periodCode;

                } else if(periodVal.trim().equalsIgnoreCase("półrocze")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodValueSpinner.getSelectedItem().toString());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "P" + periodValueSpinner.getSelectedItem().toString();
                    period = periodCode;

                } else if (periodVal.trim().equalsIgnoreCase("dekada")) {

                    String periodText = String.valueOf(yearSpinner.getSelectedItem().toString() + " " + periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + periodValueSpinner.getSelectedItem().toString());
                    payment.setPeriod(periodText);

                    periodCode = String.valueOf(yearSpinner.getSelectedItem().toString().substring(2))
                            + "D" + periodValueSpinner.getSelectedItem().toString();
                    period = periodCode;
                }

            } else {

                payment.setPeriod("");
                period = "0";
            }

            String idPrefix = "";

            switch (taxIdTypeSpinner.getSelectedItem().toString().trim()) {

                case "NIP":
                    idPrefix = "N";
                    break;
                case "PESEL":
                    idPrefix = "P";
                    break;
                case "REGON":
                    idPrefix = "R";
                    break;
                case "Dowód Osobisty":
                    idPrefix = "1";
                    break;
                case "Paszport":
                    idPrefix = "2";
                    break;
            }

            payment.setFormSymbol(String.valueOf(symbolSpinner.getSelectedItem().toString()));
            payment.setTitle(String.valueOf(titleField.getText()));

            if(String.valueOf(titleField.getText()).trim().equalsIgnoreCase(""))
                payment.setTitle("/TI/" + idPrefix
                        + String.valueOf(taxIdField.getText()) + "/OKR/"
                        + period + "/SFP/" + String.valueOf(symbolSpinner.getSelectedItem().toString()));
            else
                payment.setTitle("/TI/" + idPrefix
                        + String.valueOf(taxIdField.getText()) + "/OKR/"
                        + period + "/SFP/" + String.valueOf(symbolSpinner.getSelectedItem().toString()) + "/TXT/" + String.valueOf(titleField.getText()));

        } else if (pendingTransfer.getType().trim().equalsIgnoreCase("SP")) {

            int radioButtonPosition = paymentTypeGroup.getCheckedRadioButtonId();
            if(radioButtonPosition != -1) {

                RadioButton radioButton = findViewById(radioButtonPosition);
                Bill bill = (Bill) radioButton.getTag();
                if(bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {

                    payment.setExecutionType(bill.getCode());
                    payment.setExecutionTypeName(bill.getName());
                }
            }

            payment.setGrossAmount(String.valueOf(spAmountField.getText()));
            payment.setVatAmount(String.valueOf(spVatField.getText()));
            payment.setInvoiceNumber(String.valueOf(spInvoiceField.getText()));
            payment.setNip(String.valueOf(spNipField.getText()));
            payment.setDescription(String.valueOf(titleField.getText()));

            payment.setTitle("/VAT/" + String.valueOf(spVatField.getText()) + "/IDC/" + String.valueOf(spNipField.getText()) + "/INV/" + String.valueOf(spInvoiceField.getText()) + "/TXT/" + String.valueOf(titleField.getText()));
        }

        // The fee, its currency and the formatted fee text from submitPayment are stored as on the
        // template path.
        payment.setCommission(txRef);
        payment.setCommissionCurrency(userId);
        payment.setFeeText(amount);
        payment.setMode("pending");
        payment.setTransferType(pendingTransfer.getType());

        Bundle extras = new Bundle();
        extras.putParcelable("payment", payment);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        final DefinedPaymentDetailsFragment fragment = new DefinedPaymentDetailsFragment();
        Fade enter = new Fade();
        enter.setDuration(300);
        fragment.setEnterTransition(enter);
        fragment.setExitTransition(enter);
        fragment.setArguments(extras);
        // Same DETAILS entry and fade as the template path, so onBackNavigate treats both flows
        // alike.
        fragmentTransaction.addToBackStack("DETAILS");
        fragmentTransaction.add(containerLayout.getId(), fragment).commit();
    }
}
