package pl.alnedex.mobile2.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telranix.android.TelraNixCollector;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.AcceptedRejectedFragment;
import pl.alnedex.mobile2.fragment.ConfirmFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.IBAN;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.OverlayView;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.ExpiryDatePickerFragment;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;
import pl.alnedex.mobile2.view.MyToolbar;

/**
 * One screen that switches between form variants by showing and hiding layouts; each set-up method
 * looks up its own views and creates its own date picker.
 */
public class PaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        AdapterView.OnItemSelectedListener, StringCallback, FormCallback, ToggleCallback, ChooseContractorFragment.ContractorSelectionListener,
        ChooseContractorGroupFragment.ContractorGroupSelectionListener, TaxFormFragment.TaxFormListener {
    // Matches markup tags.
    private static final Pattern HTML_TAG_PATTERN = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null
            : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
    private final int defaultMode = 0;
    private ConstraintLayout clMainLayout;
    private MyToolbar toolbar;
    private View contentView2;
    private ConstraintLayout billChooserLayout;
    private ConstraintLayout contentLayout;
    private ImageView arrowView;
    private RadioButton usOrCustomsRadio;
    private RadioButton otherTaxRadio;
    private ImageView chooseButton;
    private ConstraintLayout accountSearchLayout;
    private ConstraintLayout accountLayout;
    private TextView accountNumberView;
    private TextView availableFundsView;
    private ConstraintLayout fullNameLayout;
    private EditText amountField;
    private TextView currencyLabel;
    private DatePickerFragment datePicker = null;
    private ExpiryDatePickerFragment dialogHelper = null;
    private ImageView calendarIcon;
    private Dialog dialog7 = null;
    private ConfirmDialogParams alertDialog = null;
    private final ConfirmFragment confirmFragment = new ConfirmFragment();
    private final AcceptedRejectedFragment acceptedFragment = new AcceptedRejectedFragment();
    /**
     * Payment dates are shown and kept as a four-digit year, then a two-digit month and day,
     * separated by hyphens.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private RadioGroup paymentGroup;
    private TextView descriptionView;
    private final ChooseContractorFragment contractorFragment = new ChooseContractorFragment();
    private EditText recipientAccountField;
    private MyTextView headerTextView;
    private TextView recipientBillAccount;
    private int pendingPeriodIndex = -1;
    private String pendingPeriodValue = "";
    private int hasPeriod = 0;
    private EditText titleView;
    private TextView paymentDateView;
    private Spinner accountSpinner;
    private String pendingDescription;
    private String pendingTitle;
    private String pendingRecipient;
    private ArrayList<ItemDetails> bankItems = new ArrayList<>();
    private ArrayList<String> bankNames = new ArrayList<>();
    private int contractorMode = 0;
    private boolean firstResume = true;
    private int accountCount = 0;
    private int activeAccountCount = 0;
    private int contractorCount = 0;
    private int contractorIndex = 0;
    private int groupIndex = 0;
    private IBAN iban = new IBAN();
    private TextView infoView;

    private View.OnTouchListener spinnerTouchListener = (view, event) -> onFieldTouch(view, event);
    private View.OnKeyListener keyListener = (v, keyCode, event) -> handleKey(v, keyCode, event);

    private ConstraintLayout accountPickerLayout;
    private MedicalRecord selectedAccount4;
    private ConstraintLayout cardLayout;
    private String accountId;
    private RadioGroup accountTypeGroup;
    private String paymentType;
    private Spinner periodSpinner;
    private Spinner periodSpinner2;
    private TextView titleView2;
    private Spinner periodValueSpinner;
    private Spinner accountSpinner2;
    private EditText periodDayField;
    private ConstraintLayout extraLayout;
    private MyTextView addAddressButton;
    private EditText spVatAmountField;
    private EditText idcField;
    private EditText invoiceField;
    private EditText spDescriptionField;
    private EditText grossAmountEdit;
    private MyButton submitButton;
    private ImageView iconView;
    private Switch agreementSwitch1;
    private Switch agreementSwitch2;
    private EditText recipientNameField1;
    private EditText recipientNameField2;
    String accountNumber = "";
    private Date creationDate;
    CameraSource cameraSource = null;
    private TextView titleView3;
    private ConstraintLayout extraLayout2;
    private EditText descriptionInput;
    private TextView hintView;
    private TextView headerView;
    private Contractor2 selectedContractor = null;
    private MyTextView accountNameView;
    private MedicalRecord otherAccount;
    private ConstraintLayout chooseContractorLayout;
    private TextView dateLabelView;
    private AppUtils.DialogWrapper progressHandler;
    private ConstraintLayout clFragmentHost;
    private MyTextView recipientTitle;
    private FrameLayout flQrFrame;
    private Payment payment;
    private MedicalRecord draftTransaction;
    ConstraintLayout premiumLayout;
    private String deviceInfo = "";
    private TelraNixCollector deviceCollector;
    private String deviceId = "";
    CheckBox checkBox;

    GraphicOverlay graphicOverlay;
    CameraSourcePreview cameraPreview;
    OverlayView overlayView;
    BarcodeFrameProcessor barcodeScanner;
    AnimationDrawable loadingAnimation;

    // Consumes every touch event.
    private View.OnTouchListener noopTouchListener2 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getAction();
            return true;
        }
    };

    private View.OnKeyListener keyListener2 = (v, keyCode, event) -> isCenterKey(v, keyCode, event);

    /**
     * Scanning restarts only once cameraPreview has been assigned by the QR form set-up; the
     * message content is ignored.
     */
    private final Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (cameraPreview != null) {
                restartScanning();
            }
        }
    };

    private final Runnable scanRunnable = () -> onScanTimeout();


    private void getSentList() {
        headerTextView.setVisibility(View.VISIBLE);
        cardLayout.setVisibility(View.VISIBLE);
        // The radio group must have at least one child, or getChildAt returns null and this line
        // throws.
        accountTypeGroup.check(accountTypeGroup.getChildAt(0).getId());
        usOrCustomsRadio = findViewById(R.id.payment_tax_type_rb_us_or_customs);
        otherTaxRadio = findViewById(R.id.payment_tax_type_rb_other_tax);
        accountPickerLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        accountSearchLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.VISIBLE);
        fullNameLayout.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);

        // With at most one account there is nothing to switch to, so the arrow is hidden but keeps
        // its space.
        if (accountCount <= 1) arrowView.setVisibility(View.INVISIBLE);

        chooseButton = findViewById(R.id.payment_recipient_full_form_contractor_image_view);
        chooseButton.setImageResource(R.drawable.ic_us);
        recipientAccountField = findViewById(R.id.payment_recipient_full_form_account);
        recipientAccountField.setHint(getString(R.string.wybierz_rachunek));
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        recipientAccountField.setFocusable(true);
        // Half alpha and a hidden cursor make the field look inactive while no payment is given;
        // for an existing payment the alpha goes back to 1 below.
        recipientAccountField.setAlpha(0.5f);
        recipientAccountField.setCursorVisible(false);
        // The click listener is wired only for a new payment; an existing payment makes the field
        // non-focusable further down.
        if (payment == null)
            recipientAccountField.setOnClickListener(view -> onSubmitClick(view));
        headerView.setVisibility(View.GONE);
        recipientNameField1 = findViewById(R.id.payment_recipient_full_form_name_1);
        recipientNameField1.setVisibility(View.GONE);
        recipientNameField2 = findViewById(R.id.payment_recipient_full_form_name_2);
        recipientNameField2.setVisibility(View.GONE);
        currencyLabel = findViewById(R.id.inc_payment_currency_tax);

        // Pick the source PLN account: the one matching the payment, otherwise the default one.
        if (payment!=null){
            // Only unrestricted PLN accounts of type "RA" qualify, and the first one whose number
            // matches the payment's source number (ignoring case) wins.
            for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.getNumber().equalsIgnoreCase(payment.getSourceAccountNumber())) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        else if (!App.component.getSessionData().getUser().usesSecondaryDefault()) {
            for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.isPrimaryDefault()) {
                    selectedAccount4 = record;
                    break;
                }
            }
        } else {
            for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.isSecondaryDefault()) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        // selectedAccount4 is never cleared before the lookup above. If no record matched, a value
        // set by an earlier call stays and is shown here.
        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            // Label, funds and currency are joined with single spaces; funds 1200.50 in PLN give
            // the label text, then "1200.50 PLN".
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getAvailableFunds() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();

            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            setupRecipientListeners();
        }

        // The watcher groups the account digits with spaces while the user types.
        recipientAccountField.addTextChangedListener(UiHelpers.Companion.formattingWatcher(recipientAccountField, ' ', "nrb"));
        // The cursor is moved to the end again now that the formatting watcher may have changed
        // the text.
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        dateLabelView = findViewById(R.id.inc_tax_perid_label);
        extraLayout2 = findViewById(R.id.inc_tax_period);
        descriptionInput = findViewById(R.id.inc_tax_id);
        accountSpinner = findViewById(R.id.inc_symbol_form_or_payment);
        // The previous bankItems list stays when the session holds no form symbols.
        if (App.component.getSessionData().getFormSymbols() != null) {
            bankItems = App.component.getSessionData().getFormSymbols();
        }
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, bankNames);
        accountSpinner.setAdapter(adapter);
        accountSpinner.setSelection(0);
        titleView = findViewById(R.id.inc_tax_payment_title);
        accountSpinner2 = findViewById(R.id.inc_tax_id_type_spinner);
        accountSpinner2.setSelection(1);
        periodSpinner = findViewById(R.id.inc_year_spinner);
        periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "2019"));
        periodSpinner2 = findViewById(R.id.inc_period_spinner);
        periodSpinner2.setSelection(0);
        periodValueSpinner = findViewById(R.id.inc_period_value_spinner);
        periodValueSpinner.setSelection(0);
        periodDayField = findViewById(R.id.inc_period_value_day);
        amountField = findViewById(R.id.inc_payment_amount_tax);
        paymentDateView = findViewById(R.id.inc_payment_date_tax);
        calendarIcon = findViewById(R.id.inc_payment_image_tax);
        paymentGroup = findViewById(R.id.inc_payment_type_group_tax);
        descriptionView = findViewById(R.id.inc_payment_type_details_tax);

        // The amount watcher reports decimal input back to this activity through its callback.
        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, this));
        paymentDateView.setText(dateFormat.format(new Date()));
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Only one picker is created: ExpiryDatePickerFragment when the current year reads "2019",
        // DatePickerFragment otherwise, and the other stays null.
        if (year.trim().equalsIgnoreCase("2019")) {
            dialogHelper = new ExpiryDatePickerFragment();
        } else {
            datePicker = new DatePickerFragment();
        }

        // For an existing payment the form becomes read-only: account and recipient come from the
        // payment and the pickers above are hidden.
        if (payment != null) {
            headerTextView.setVisibility(View.GONE);
            cardLayout.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            recipientAccountField.setAlpha(1);
            recipientAccountField.setText(payment.getRecipientAccountNumber());
            recipientAccountField.setFocusable(false);
            recipientAccountField.setBackground(null);
            // Each of the four payment values must be non-null, since trim is called on it. The
            // header shows if any one of them holds more than blank text.
            if (!payment.getNameLine1().trim().equalsIgnoreCase("") || !payment.getNameLine2().trim().equalsIgnoreCase("") || !payment.getAddressLine1().trim().equalsIgnoreCase("") || !payment.getAddressLine2().trim().equalsIgnoreCase(""))
                headerView.setVisibility(View.VISIBLE);

            // The two lines are joined with a space, so "ABC" and "XYZ" give "ABC XYZ", and two
            // empty lines still give " ".
            setTextOrHide(payment.getNameLine1() + " " + payment.getNameLine2(), R.id.payment_recipient_full_form_name_1);
            setTextOrHide(payment.getAddressLine1() + " " + payment.getAddressLine2(), R.id.payment_recipient_full_form_name_2);
            amountField.setText(payment.getAmount());
            parseTaxTransferCode(payment.getTitle());
        }

        goBackToPrevious();
    }

    /**
     * Only GONE and VISIBLE are toggled; if the field is INVISIBLE, nothing changes, not even the
     * button text.
     */
    private void toggleRecipientAddress(View view) {
        if (recipientNameField2.getVisibility() == View.GONE) {
            recipientNameField2.setVisibility(View.VISIBLE);
            addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
        } else if (recipientNameField2.getVisibility() == View.VISIBLE) {
            addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
            recipientNameField2.setVisibility(View.GONE);
        }
    }

    private void getDraftList() {
        headerTextView.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);
        accountPickerLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        accountSearchLayout.setVisibility(View.VISIBLE);
        accountLayout.setVisibility(View.GONE);
        fullNameLayout.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);

        flQrFrame = findViewById(R.id.qr_frame);
        graphicOverlay = findViewById(R.id.qr_barcodeOverlay);
        cameraPreview = findViewById(R.id.qr_preview);
        overlayView = findViewById(R.id.overlayView);
        flQrFrame.setVisibility(View.VISIBLE);
        cameraPreview.setVisibility(View.VISIBLE);

        recipientAccountField = findViewById(R.id.payment_recipient_full_form_account);
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        recipientNameField1 = findViewById(R.id.payment_recipient_full_form_name_1);
        recipientNameField2 = findViewById(R.id.payment_recipient_full_form_name_2);

        if (accountCount <= 1) arrowView.setVisibility(View.INVISIBLE);

        // An account chosen earlier is kept; the defaults are looked up only when none is set.
        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getAvailableFunds() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();

            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            // This uses the same default rule as the tax form but without a payment match, since
            // this form takes no existing payment.
            if (!App.component.getSessionData().getUser().usesSecondaryDefault()) {
                for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
                    if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.isPrimaryDefault()) {
                        selectedAccount4 = record;
                        break;
                    }
                }
            } else {
                for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
                    if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.isSecondaryDefault()) {
                        selectedAccount4 = record;
                        break;
                    }
                }
            }
        }
        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getAvailableFunds() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();

            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            setupRecipientListeners();
        }

        recipientAccountField.addTextChangedListener(UiHelpers.Companion.formattingWatcher(recipientAccountField, ' ', "nrb"));
        recipientAccountField.setSelection(recipientAccountField.getText().length());

        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, this));
        paymentDateView.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();

        bindDefaultListeners();
        startQrScanner();

        // Access level 10 or higher shows the premium section; 9 hides it.
        if (App.component.getSessionData().getAccessLevel() >= 10)
            premiumLayout.setVisibility(View.VISIBLE);
        else premiumLayout.setVisibility(View.GONE);
    }

    /**
     * Every failed check below returns without any message to the user.
     */
    private void submitTaxPayment(View view) {
        if (!validateTransfer()) {
            return;
        }

        Bill selectedBill;
        // With exactly one payment type, it is used without reading the radio group, and that list
        // element must be a Bill.
        if (App.component.getSessionData().getPaymentTypes().size() == 1) selectedBill = (Bill) App.component.getSessionData().getPaymentTypes().get(0);
        else {
            int selectedId = paymentGroup.getCheckedRadioButtonId();
            // -1 is what RadioGroup returns when no button is checked.
            if (selectedId == -1) return;
            // The checked button's tag must be a Bill; a tag of another type throws here, and a
            // null tag or a blank code stops the submit.
            selectedBill = (Bill) ((RadioButton) findViewById(selectedId)).getTag();
            if (selectedBill == null) return;
            if (selectedBill.getCode().trim().equalsIgnoreCase("")) return;
        }

        searchContractor(selectedBill.getCode(), paymentType, "");
    }

    /**
     * Split-payment form: the gross and VAT amounts, tax id and invoice id come from the "inc_sp_"
     * views.
     */
    private void getFolderList() {
        headerTextView.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);
        accountPickerLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        accountSearchLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        fullNameLayout.setVisibility(View.VISIBLE);
        extraLayout.setVisibility(View.GONE);

        recipientAccountField = findViewById(R.id.payment_recipient_full_form_account);
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        recipientNameField1 = findViewById(R.id.payment_recipient_full_form_name_1);
        recipientNameField2 = findViewById(R.id.payment_recipient_full_form_name_2);

        // Only PLN accounts with a VAT account qualify here.
        if (payment!=null){
            for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
                // Unlike the tax form, restriction is not checked here; a non-blank VAT account
                // number is required instead, so getVatAccountNumber must not return null.
                if (record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("") && record.getCurrency().equalsIgnoreCase("PLN") && record.getNumber().equalsIgnoreCase(payment.getSourceAccountNumber())) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        else if (!App.component.getSessionData().getUser().usesSecondaryDefault()) {
            for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("") && record.getCurrency().equalsIgnoreCase("PLN") && record.isPrimaryDefault()) {
                    selectedAccount4 = record;
                    break;
                }
            }
        } else {
            for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("") && record.getCurrency().equalsIgnoreCase("PLN") && record.isSecondaryDefault()) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        // Counts qualifying accounts that are a primary or a secondary default. One primary plus
        // one secondary default gives 2, which keeps the arrow visible; 0 or 1 hides it.
        int count = 0;
        for (MedicalRecord record : App.component.getSessionData().getUser().getAccounts()) {
            if ((record.isPrimaryDefault() || record.isSecondaryDefault()) && record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("") && record.getCurrency().equalsIgnoreCase("PLN"))
                count++;
        }

        // contractorMode holds that count here, so later readers of contractorMode see the number
        // of qualifying default accounts.
        contractorMode = count;
        // GONE here, unlike the INVISIBLE used in the other forms, also frees the arrow's space in
        // the layout.
        if (contractorMode <= 1) arrowView.setVisibility(View.GONE);

        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getAvailableFunds() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();

            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            setupRecipientListeners();
        }

        recipientAccountField.addTextChangedListener(UiHelpers.Companion.formattingWatcher(recipientAccountField, ' ', "nrb"));
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        grossAmountEdit = findViewById(R.id.inc_sp_payment_amount);
        // The gross and VAT amounts each get their own decimal watcher, both reporting back to
        // this activity.
        grossAmountEdit.addTextChangedListener(new DecimalInputWatcher(grossAmountEdit, this));
        spVatAmountField = findViewById(R.id.inc_sp_payment_vat_amount);
        spVatAmountField.addTextChangedListener(new DecimalInputWatcher(spVatAmountField, this));
        idcField = findViewById(R.id.inc_sp_nip_tax_id);
        invoiceField = findViewById(R.id.inc_sp_vat_invoice_id);
        spDescriptionField = findViewById(R.id.inc_sp_additional_payment_description);
        calendarIcon = findViewById(R.id.inc_sp_payment_image);
        paymentDateView = findViewById(R.id.inc_sp_payment_date);

        paymentDateView.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();

        paymentGroup = findViewById(R.id.inc_payment_type_group_sp);
        descriptionView = findViewById(R.id.inc_payment_type_details_sp);

        // For an existing payment the recipient account and both name lines are read-only, the
        // amount goes to the gross field, and the title is read by parseTransferReference rather
        // than the tax parser.
        if (payment != null) {
            arrowView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            recipientAccountField.setText(payment.getRecipientAccountNumber());
            recipientAccountField.setFocusable(false);
            recipientAccountField.setBackground(null);

            recipientNameField1.setFocusable(false);
            recipientNameField1.setBackground(null);
            recipientNameField2.setFocusable(false);
            recipientNameField2.setBackground(null);

            if (!payment.getNameLine1().trim().equalsIgnoreCase("") || !payment.getNameLine2().trim().equalsIgnoreCase("") || !payment.getAddressLine1().trim().equalsIgnoreCase("") || !payment.getAddressLine2().trim().equalsIgnoreCase(""))
                headerView.setVisibility(View.VISIBLE);

            setTextOrHide(payment.getNameLine1() + " " + payment.getNameLine2(), R.id.payment_recipient_full_form_name_1);
            setTextOrHide(payment.getAddressLine1() + " " + payment.getAddressLine2(), R.id.payment_recipient_full_form_name_2);

            grossAmountEdit.setText(payment.getAmount());

            parseTransferReference(payment.getTitle());
        }
        // The premium section uses the same access threshold as the QR form.
        if (App.component.getSessionData().getAccessLevel() >= 10) {
            premiumLayout.setVisibility(View.VISIBLE);
        } else premiumLayout.setVisibility(View.GONE);
        setupListenersForMode();
    }

}
