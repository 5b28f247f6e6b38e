/*
 * Runs a single screen that builds, checks and sends bank transfers. onCreate reads the "type"
 * extra, and setupForType uses it to show one form variant and bind that form's listeners. On
 * submit, a validator for that form runs, then searchContractor asks the repository for the fee.
 * Its '#'-separated reply, or the same values returned from AddContractorFromPaymentActivity, goes
 * to a builder that fills a Payment and stacks PaymentDetailsFragment. Codes that later arrive
 * through onFilter send the Payment with createPayment or createPaymentWithData and show
 * AcceptedRejectedFragment. All paths share fields such as selectedAccount4, payment, paymentType,
 * lastTitle and accountNumber. Fragments are stacked in clFragmentHost while clMainLayout is
 * hidden.
 */
package pl.alnedex.mobile2.activities;

import support.UnimplementedException;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.transition.Fade;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import com.telranix.android.TelraNixCollector;
import com.telranix.android.TelraNixException;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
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
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.fragment.defined2.PaymentDetailsFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ExchangeRate;
import pl.alnedex.mobile2.model.IBAN;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.OverlayView;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.qrcode.common.FrameMetadata;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.ExpiryDatePickerFragment;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;
import pl.alnedex.mobile2.view.MyToolbar;

/**
 * One screen that switches between form variants by showing and hiding layouts; each set-up method
 * looks up its own views and creates its own date picker.
 *
 * Payment entry screen. Each transfer type has its own validator, which reports the first problem
 * in one alert and returns false.
 *
 * Payment form screen for the "tax", "sp", "qr", "any", "own" and "dw" transfer types. It receives
 * callbacks from the date picker, the spinners, the forms and the contractor and tax-form
 * choosers.
 *
 * Transfer form screen. It is also the listener for date picking, spinner selection and the
 * contractor, contractor-group and tax-form fragments, so those callbacks all land on this one
 * instance.
 *
 * Screen for entering and sending a transfer. The form shown depends on the "type" extra. Results
 * from the scanner, the account pickers and the contractor pickers come back through
 * onActivityResult.
 *
 * Payment form screen that fills its fields from a scanned payment code, switches tax period and
 * identifier inputs to match spinner choices, and asks for phone-state permission before
 * collecting device data.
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
    /**
     * Date picker opened by the date field and the calendar icon. Every form setup creates one,
     * except the tax form, which creates dialogHelper instead when the current year equals the
     * year literal it checks. Handlers that call isAdded() on it without a null check expect it to
     * exist.
     */
    private DatePickerFragment datePicker = null;
    /**
     * Second picker, created only by the tax form. The tax form's handlers show whichever of the
     * two pickers is non-null, and try datePicker first.
     */
    private ExpiryDatePickerFragment dialogHelper = null;
    private ImageView calendarIcon;
    /**
     * The one alert the validators track. A new alert is built only when this is null or no longer
     * showing, so repeated taps never stack dialogs. onPause dismisses it.
     */
    private Dialog dialog7 = null;
    /**
     * Holds the parameters last built by createMessageDialog; each call replaces them.
     */
    private ConfirmDialogParams alertDialog = null;
    private final ConfirmFragment confirmFragment = new ConfirmFragment();
    private final AcceptedRejectedFragment acceptedFragment = new AcceptedRejectedFragment();
    /**
     * Writes the date field as a four-digit year, month and day joined by hyphens. Both the form
     * setups and onDateSet write through this formatter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private RadioGroup paymentGroup;
    private TextView descriptionView;
    private final ChooseContractorFragment contractorFragment = new ChooseContractorFragment();
    /**
     * Recipient account input. Each form setup looks it up again and most attach the "nrb"
     * formatter with a space separator, so its text can hold grouping spaces that readers strip
     * before use.
     */
    private EditText recipientAccountField;
    private MyTextView headerTextView;
    private TextView recipientBillAccount;
    /**
     * Period-type position restored from a parsed tax title, or -1 when none is pending.
     * onItemSelected applies pendingPeriodValue only when the period spinner reports this
     * position, then resets both.
     */
    private int pendingPeriodIndex = -1;
    /**
     * Period value waiting for its value list to load, for example "03" taken from the code
     * "24M03".
     */
    private String pendingPeriodValue = "";
    /**
     * Set to 1 when the chosen tax form needs a settlement period; sendTaxPayment reads it to
     * build the /OKR/ part of the title.
     */
    private int hasPeriod = 0;
    private TextView titleView;
    private TextView paymentDateView;
    private Spinner accountSpinner;
    private String pendingDescription;
    /**
     * Toolbar title from the "title" extra. It can be null; String.valueOf then turns it into the
     * text "null" wherever it is shown.
     */
    private String pendingTitle;
    private String pendingRecipient;
    /**
     * Tax-form entries from the app cache. validateTransferWithIdentifier matches their names
     * against the form-symbol spinner to see whether a period is required. populatePaymentFields
     * matches their titles to show or hide the period section.
     */
    private ArrayList<ItemDetails> bankItems = new ArrayList<>();
    /**
     * List behind the form-symbol spinner's adapter. onCreate seeds it with "INNE", and choosing a
     * tax office appends the cached form names.
     */
    private ArrayList<String> bankNames = new ArrayList<>();
    /**
     * Number of default PLN accounts that have a VAT account, set by the split-payment form. The
     * sender chooser is bound only when it is above 1.
     */
    private int contractorMode = 0;
    /**
     * Stays true until the first update event from the service manager arrives; see the observer
     * in onCreate.
     */
    private boolean firstResume = true;
    /**
     * Visible RA accounts that allow transfers or external transfers, counted in setupForType;
     * getTagList adds its default accounts to this count. Two or more turn on the sender chooser
     * in several forms.
     */
    private int accountCount = 0;
    private int activeAccountCount = 0;
    /**
     * Visible PLN RA accounts counted by setupForType, plus the PLN and EUR accounts counted again
     * by getTagList. bindPrimaryListeners binds the target chooser when it is at least 2.
     */
    private int contractorCount = 0;
    private int contractorIndex = 0;
    private int groupIndex = 0;
    /**
     * Bank data for a foreign recipient. loadIbanInfo replaces it with its parsed reply, and it is
     * then passed to showDwPaymentDetails or to AddContractorFromPaymentActivity.
     */
    private IBAN iban = new IBAN();
    private TextView infoView;

    /**
     * Sends touches on the form-symbol spinner to onFieldTouch. That method consumes them, so the
     * tax-office chooser opens instead of the dropdown.
     */
    private View.OnTouchListener spinnerTouchListener = (view, event) -> onFieldTouch(view, event);
    /**
     * Does the same for the d-pad centre key, through handleKey.
     */
    private View.OnKeyListener keyListener = (v, keyCode, event) -> handleKey(v, keyCode, event);

    private ConstraintLayout accountPickerLayout;
    /**
     * Source account of the transfer. It can arrive as the "sender" extra, is picked by each form
     * setup, and is replaced by the chooser result under request 9004. It must be non-null before
     * any submit, because validators and payment builders read its number and currency.
     */
    private MedicalRecord selectedAccount4;
    private ConstraintLayout cardLayout;
    /**
     * Id of the source account, copied whenever a form shows selectedAccount4.
     */
    private String accountId;
    private RadioGroup accountTypeGroup;
    /**
     * Value of the "type" extra, or "" when there are no extras. routePaymentDetails switches on
     * it to choose the payment builder.
     */
    private String paymentType;
    /**
     * Year choices for the tax period. findSpinnerPosition matches its items after dropping their
     * first two characters.
     */
    private Spinner periodSpinner;
    /**
     * Period-type spinner. Its position drives onItemSelected, and its text picks the /OKR/ letter
     * in sendTaxPayment.
     */
    private Spinner periodSpinner2;
    private TextView titleView2;
    /**
     * Holds the month, quarter, half-year or decade values; onItemSelected swaps its adapter.
     */
    private Spinner periodValueSpinner;
    /**
     * Tax identifier type spinner. Its text chooses both the identifier validator and the
     * one-character /TI/ prefix.
     */
    private Spinner accountSpinner2;
    /**
     * Day text used when the period type is "dzień".
     */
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
    /**
     * Holds searchContractor's second argument, such as "DW", "DWP", "own" or the payment type.
     * The fee reply handler branches on it, and onFilter uses it to choose the foreign or the
     * domestic send.
     */
    String accountNumber = "";
    /**
     * Moment the screen was created; onDateSet rejects any picked date whose resulting time falls
     * before it.
     */
    private Date creationDate;
    /**
     * Camera pipeline built by startBarcodeScanner. It is released and set to null when the
     * preview fails to start, and released by stopCamera.
     */
    CameraSource cameraSource = null;
    private TextView titleView3;
    private ConstraintLayout extraLayout2;
    private EditText descriptionInput;
    private TextView hintView;
    private TextView headerView;
    /**
     * Contractor returned from AddContractorFromPaymentActivity. Payment builders copy its id and
     * details, or empty strings when it is null.
     */
    private Contractor2 selectedContractor = null;
    private MyTextView accountNameView;
    /**
     * Target account of an own transfer, picked by updateTargetAccount or by the chooser under
     * request 9005. searchContractor sends its IBAN when the second argument is "own".
     */
    private MedicalRecord otherAccount;
    private ConstraintLayout chooseContractorLayout;
    private TextView dateLabelView;
    /**
     * Wait dialog built in setupForType. loadIbanInfo shows it when refresh is called and
     * dismisses it when data arrives.
     */
    private AppUtils.DialogWrapper progressHandler;
    /**
     * Container that holds every stacked fragment: details, contractor, tax form, confirmation and
     * result.
     */
    private ConstraintLayout clFragmentHost;
    private MyTextView recipientTitle;
    private FrameLayout flQrFrame;
    /**
     * Starts as the "payment" extra, which pre-fills fields and locks the recipient in each form.
     * Each payment builder replaces it before PaymentDetailsFragment opens, and onFilter sends
     * whatever it holds.
     */
    private Payment payment;
    private MedicalRecord draftTransaction;
    /**
     * Row that holds checkBox. Forms show it only when the API version is 10 or more.
     */
    ConstraintLayout premiumLayout;
    /**
     * Output of the device collector, sent with domestic transfers; empty until collection
     * succeeds.
     */
    private String deviceInfo = "";
    private TelraNixCollector deviceCollector;
    /**
     * The text "true" for the QR type and empty for all others; it is passed to
     * sendDomesticTransfer.
     */
    private String deviceId = "";
    /**
     * When ticked, a successful fee reply first opens AddContractorFromPaymentActivity under
     * request 9006 instead of the details screen.
     */
    CheckBox checkBox;

    GraphicOverlay graphicOverlay;
    CameraSourcePreview cameraPreview;
    OverlayView overlayView;
    BarcodeFrameProcessor barcodeScanner;
    /**
     * Animated corners around the QR preview; stopped on the first detection and in stopCamera.
     */
    AnimationDrawable loadingAnimation;

    // Consumes every touch event.
    private View.OnTouchListener noopTouchListener2 = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getAction();
            return true;
        }
    };

    /**
     * Consumes only the d-pad centre key. It is used while the form-symbol spinner is locked to
     * "INNE".
     */
    private View.OnKeyListener keyListener2 = (v, keyCode, event) -> isCenterKey(v, keyCode, event);

    /**
     * Bound to the looper of the thread that builds the activity. Any message it gets, including
     * the one from sendCameraPermissionDenied, retries the camera preview when a preview view
     * exists.
     */
    private final Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (cameraPreview != null) {
                attachCameraPreview();
            }
        }
    };

    /**
     * Builds the detector and the camera source. It is passed to the permission check and may also
     * run on a worker thread.
     */
    private final Runnable scanRunnable = () -> startBarcodeScanner();

    private TextView agreementText2;
    private EditText descriptionField;
    private MedicalRecord auxiliaryAccount;
    private String transferReference;
    private TextView recipientBillBalance;
    private ConstraintLayout agreementLayout;
    BarcodeFrameProcessor barcodeProcessor;
    AnimationDrawable scanAnimation;
    private View.OnTouchListener noopTouchListener;

    private Date selectedDate;
    String currentText = "";

    private ConstraintLayout contentContainer;
    private RadioGroup paymentOptions;
    private ConstraintLayout extraDetailsLayout;
    private Spinner recipientDropdown;
    private TextView titleLabel;
    private String submissionTitle;
    private MyButton confirmButton;
    private TextView fieldHeaderLabel;
    private ImageView clearAccountButton;
    private ImageView actionIcon;
    private TextView taxInfoLabel;
    private TextView bankInfoLabel;
    private EditText accountNumberInput;
    private EditText recipientNameInput1;
    private EditText recipientNameInput2;
    private TextView paymentDescriptionLabel;
    private String pendingFieldValue;
    private ConstraintLayout barcodeLayout;
    private Switch optionSwitch;
    private ConstraintLayout summaryLayout;
    private TelraNixCollector deviceTrackingCollector;
    private ConstraintLayout personalDetailsLayout;
    private ConstraintLayout personalDetailsLayout2;
    private ConstraintLayout personalDetailsLayout3;
    private ConstraintLayout taxDetailsLayout;
    CameraSourcePreview cameraSourcePreview;
    ConstraintLayout scannerContainer;
    String accountNumberValue = "";
    private MedicalRecord selectedTransaction;
    private MedicalRecord previousTransaction;
    private MedicalRecord pendingTransaction;
    /**
     * The pattern containsHtmlTag reads. It matches '<', then any mix of quoted strings and
     * characters other than quotes and '>', then '>'. So <a title="x>y"> counts as one tag, while
     * text with a lone '<' and no closing '>' does not.
     */
    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
    private DatePickerFragment dateSelector = null;
    private ConfirmDialogParams confirmDialog = null;
    private final ConfirmFragment confirmContainer = new ConfirmFragment();
    private final AcceptedRejectedFragment resultContainer = new AcceptedRejectedFragment();
    private final ChooseContractorFragment contractorChooser = new ChooseContractorFragment();
    private ArrayList<ItemDetails> bankOptions = new ArrayList<>();
    private String deviceTrackingInfo = "";
    private String additionalPaymentData;

    private int redIndicator = 0;
    private MyTextView recipientBillTitle;
    private String lastDescription;
    private ConstraintLayout recipientSearchLayout;

    private String lastTitle;
    private String transferCode;

    private TextView senderNumberText;
    private TextView senderBalanceText;
    private ConstraintLayout ownRecipientLayout;
    private ImageView targetArrowIcon;
    private MyTextView billNameText;
    private TextView billNumText;
    private TextView billBalanceText;
    private EditText descField;
    private EditText paymentValue;
    private TextView currentCurrency;
    private TextView transferDate;
    private RadioGroup radioGroup;
    private TextView statusText;
    private String fromSource;
    private Spinner spinner1;
    private TextView addressLabel;
    private View rootView2;
    private MedicalRecord product;
    private MedicalRecord payIn;
    private MedicalRecord targetProduct;
    private ConstraintLayout contentView;
    private ConstraintLayout fullRecipientLayout;
    private ImageView cardIcon;
    private MyTextView paymentTypeTitle;
    private ConstraintLayout sectionLayout;
    private ConstraintLayout paymentDetailsLayout;
    private ConstraintLayout taxFormLayout;
    private ConstraintLayout zusFormLayout;
    private ConstraintLayout foreignFormLayout;
    private TextView optionLabel;
    BarcodeFrameProcessor barcodeQrProcesor;
    private String pendingType;
    private ConstraintLayout chooseAccountView;
    private ImageView arrowIcon;
    private DatePickerFragment fragmentDate = null;
    private final AcceptedRejectedFragment mTransferFragment = new AcceptedRejectedFragment();
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    private ArrayList<ItemDetails> banks = new ArrayList<>();
    private ArrayList<String> banks2 = new ArrayList<>();
    private int senderAccountCount = 0, accCount = 0, plnAccountCount = 0, foreignAccountCount = 0, premiumAccountCount = 0;
    String cardNum = "";

    private String pendingText;

    /**
     * Builds the tax-transfer form. It shows the tax-type radio group with the first button
     * checked, looks up the tax-specific views, picks an unrestricted PLN source account, fills
     * the spinners with defaults, and with a payment extra locks the recipient and parses its
     * title. setupForType must run first, because the shared views used here are assigned there.
     */
    private void setupTaxTransferForm() {
        headerTextView.setVisibility(View.VISIBLE);
        cardLayout.setVisibility(View.VISIBLE);
        // Checking the first child does not reach the accountTypeGroup listener yet, because
        // setupRecipientListeners binds it at the end. The first mode's state is therefore set up
        // by the lines below.
        accountTypeGroup.check(accountTypeGroup.getChildAt(0).getId());
        usOrCustomsRadio = findViewById(R.id.payment_tax_type_rb_us_or_customs);
        otherTaxRadio = findViewById(R.id.payment_tax_type_rb_other_tax);
        accountPickerLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        accountSearchLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.VISIBLE);
        fullNameLayout.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);

        // accountCount comes from setupForType. With one or no eligible account the arrow becomes
        // invisible but keeps its space in the layout.
        if (accountCount <= 1) arrowView.setVisibility(View.INVISIBLE);

        chooseButton = findViewById(R.id.payment_recipient_full_form_contractor_image_view);
        chooseButton.setImageResource(R.drawable.ic_us);
        recipientAccountField = findViewById(R.id.payment_recipient_full_form_account);
        recipientAccountField.setHint(getString(R.string.wybierz_rachunek));
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        // The account field looks disabled, with half alpha and no cursor, but stays focusable so
        // that taps can open the tax-office chooser.
        recipientAccountField.setFocusable(true);
        recipientAccountField.setAlpha(0.5f);
        recipientAccountField.setCursorVisible(false);
        // Without a payment extra, a tap on the account field opens the tax-form fragment. With
        // one, the field stays read-only.
        if (payment == null)
            recipientAccountField.setOnClickListener(view -> openTaxFragment(view));
        headerView.setVisibility(View.GONE);
        recipientNameField1 = findViewById(R.id.payment_recipient_full_form_name_1);
        recipientNameField1.setVisibility(View.GONE);
        recipientNameField2 = findViewById(R.id.payment_recipient_full_form_name_2);
        recipientNameField2.setVisibility(View.GONE);
        currencyLabel = findViewById(R.id.inc_payment_currency_tax);

        // Pick the source PLN account: the one matching the payment, otherwise the default one.
        if (payment!=null){
            // The number comparison ignores case. If no account matches, selectedAccount4 keeps
            // what onCreate read from the "sender" extra, which may be null.
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.getNumber().equalsIgnoreCase(payment.getSourceNumber())) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        else if (!App.component.app().findActiveItem().usesSecondaryDefault()) {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.isPrimaryDefault()) {
                    selectedAccount4 = record;
                    break;
                }
            }
        } else {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.isSecondaryDefault()) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        // When no source account is found, the screen goes back by popping a fragment or closing.
        // The rest of this method still runs afterwards.
        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getAvailableAmount() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();

            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            goBackToPrevious();
        }

        // Groups the digits with spaces as they are typed; later readers strip the spaces again.
        UiHelpers.COMPANION.addCardNumberFormatter(recipientAccountField, ' ', "nrb");
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        dateLabelView = findViewById(R.id.inc_tax_perid_label);
        extraLayout2 = findViewById(R.id.inc_tax_period);
        descriptionInput = findViewById(R.id.inc_tax_id);
        accountSpinner = findViewById(R.id.inc_symbol_form_or_payment);
        // A null cache leaves the previous list in place.
        if (App.component.app().getItemDetails() != null) {
            bankItems = App.component.app().getItemDetails();
        }
        // The adapter keeps a reference to bankNames, so later changes to that list appear only
        // after the adapter is notified or replaced.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, bankNames);
        accountSpinner.setAdapter(adapter);
        accountSpinner.setSelection(0);
        descriptionField = findViewById(R.id.inc_tax_payment_title);
        accountSpinner2 = findViewById(R.id.inc_tax_id_type_spinner);
        // Preselects the second identifier type.
        accountSpinner2.setSelection(1);
        periodSpinner = findViewById(R.id.inc_year_spinner);
        periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "2019"));
        periodSpinner2 = findViewById(R.id.inc_period_spinner);
        periodSpinner2.setSelection(0);
        periodValueSpinner = findViewById(R.id.inc_period_value_spinner);
        periodValueSpinner.setSelection(0);
        periodDayField = findViewById(R.id.inc_period_value_day);
        amountField = findViewById(R.id.inc_payment_amount_tax);
        titleView = findViewById(R.id.inc_payment_date_tax);
        calendarIcon = findViewById(R.id.inc_payment_image_tax);
        paymentGroup = findViewById(R.id.inc_payment_type_group_tax);
        descriptionView = findViewById(R.id.inc_payment_type_details_tax);

        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, this));
        // The date field starts at today.
        titleView.setText(dateFormat.format(new Date()));
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // A match with the year literal creates ExpiryDatePickerFragment, anything else the
        // regular DatePickerFragment. Only one of the two fields is set here, and the calendar
        // listener in setupRecipientListeners checks both.
        if (year.trim().equalsIgnoreCase("2019")) {
            dialogHelper = new ExpiryDatePickerFragment();
        } else {
            datePicker = new DatePickerFragment();
        }

        // With a payment extra the tax-type choice and the chooser controls are hidden, and the
        // recipient data is shown as fixed text.
        if (payment != null) {
            headerTextView.setVisibility(View.GONE);
            cardLayout.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            recipientAccountField.setAlpha(1);
            recipientAccountField.setText(payment.getRecipientAccount());
            recipientAccountField.setFocusable(false);
            recipientAccountField.setBackground(null);
            if (!payment.getRecipientName1().trim().equalsIgnoreCase("") || !payment.getRecipientName2().trim().equalsIgnoreCase("") || !payment.getRecipientAddress1().trim().equalsIgnoreCase("") || !payment.getRecipientAddress2().trim().equalsIgnoreCase(""))
                headerView.setVisibility(View.VISIBLE);

            // setTextOrHide hides a line whose joined parts are blank; for example, two empty
            // names give " ", which trims to empty.
            setTextOrHide(payment.getRecipientName1() + " " + payment.getRecipientName2(), R.id.payment_recipient_full_form_name_1);
            setTextOrHide(payment.getRecipientAddress1() + " " + payment.getRecipientAddress2(), R.id.payment_recipient_full_form_name_2);
            amountField.setText(payment.getAmount());
            // Restores the identifier, period, form symbol and free text from the payment title.
            parseTaxTransferCode(payment.getTitle());
        }

        // Listeners are bound last, after every view they use has been looked up.
        setupRecipientListeners();
    }

    /**
     * Toggle bound by the split-payment form. It shows or hides the second recipient line and
     * switches the button between its add and remove labels. A line that is INVISIBLE is left as
     * it is.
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

    /**
     * Builds the QR form: the standard recipient fields plus a camera preview that fills them from
     * a scanned payment code. A "sender" extra is kept as the source; otherwise a default
     * unrestricted PLN account is looked up. The scanner starts at the end.
     */
    private void setupQrTransferForm() {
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

        // An account passed in as the "sender" extra is shown as it is; otherwise one of the
        // default PLN accounts is looked up below.
        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getAvailableAmount() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();

            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            if (!App.component.app().findActiveItem().usesSecondaryDefault()) {
                for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                    if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.isPrimaryDefault()) {
                        selectedAccount4 = record;
                        break;
                    }
                }
            } else {
                for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                    if (record.getType().equalsIgnoreCase("RA") && !record.isRestricted() && record.getCurrency().equalsIgnoreCase("PLN") && record.isSecondaryDefault()) {
                        selectedAccount4 = record;
                        break;
                    }
                }
            }
        }
        // Shows the account again so the looked-up case is covered too; a null result leaves the
        // screen.
        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getAvailableAmount() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();

            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            goBackToPrevious();
        }

        UiHelpers.COMPANION.addCardNumberFormatter(recipientAccountField, ' ', "nrb");
        recipientAccountField.setSelection(recipientAccountField.getText().length());

        // amountField, titleView and currencyLabel are still the shared views from setupForType,
        // because this form does not look up its own.
        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, this));
        titleView.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();

        bindDefaultListeners();
        startQrScanner();

        // The checkbox row is offered only from API version 10.
        if (App.component.app().getApiVersion() >= 10)
            premiumLayout.setVisibility(View.VISIBLE);
        else premiumLayout.setVisibility(View.GONE);
    }

    /**
     * Submit handler of the own-transfer form, bound in bindPrimaryListeners. It checks the title
     * and amount, picks the execution Bill and requests the fee with paymentType as the second
     * argument. A type of "own" therefore makes searchContractor send the target account's IBAN.
     */
    private void submitTaxPayment(View view) {
        if (!validateTransfer()) {
            return;
        }

        Bill selectedBill;
        // With exactly one Bill the radio group is not consulted. Otherwise nothing happens unless
        // the checked button carries a Bill with a non-blank code.
        if (App.component.app().getBills().size() == 1) selectedBill = (Bill) App.component.app().getBills().get(0);
        else {
            int selectedId = paymentGroup.getCheckedRadioButtonId();
            if (selectedId == -1) return;
            selectedBill = (Bill) ((RadioButton) findViewById(selectedId)).getTag();
            if (selectedBill == null) return;
            if (selectedBill.getCode().trim().equalsIgnoreCase("")) return;
        }

        searchContractor(selectedBill.getCode(), paymentType, "");
    }

    /**
     * Builds the split-payment form: gross and VAT amounts, NIP, invoice number and free text,
     * sent from a PLN account that has a VAT account. With a payment extra it locks the recipient
     * and restores these fields from the payment title.
     */
    private void setupSplitTransferForm() {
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
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                // An account qualifies only with a non-blank VAT account number;
                // getVatAccountNumber must not return null here.
                if (record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("") && record.getCurrency().equalsIgnoreCase("PLN") && record.getNumber().equalsIgnoreCase(payment.getSourceNumber())) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        else if (!App.component.app().findActiveItem().usesSecondaryDefault()) {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("") && record.getCurrency().equalsIgnoreCase("PLN") && record.isPrimaryDefault()) {
                    selectedAccount4 = record;
                    break;
                }
            }
        } else {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("") && record.getCurrency().equalsIgnoreCase("PLN") && record.isSecondaryDefault()) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        // Counts the qualifying default accounts. One or none hides the arrow, and
        // setupListenersForMode then skips binding the sender chooser.
        int count = 0;
        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            if ((record.isPrimaryDefault() || record.isSecondaryDefault()) && record.getType().equalsIgnoreCase("RA") && !record.getVatAccountNumber().trim().equalsIgnoreCase("") && record.getCurrency().equalsIgnoreCase("PLN"))
                count++;
        }

        contractorMode = count;
        if (contractorMode <= 1) arrowView.setVisibility(View.GONE);

        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getAvailableAmount() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();

            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            goBackToPrevious();
        }

        UiHelpers.COMPANION.addCardNumberFormatter(recipientAccountField, ' ', "nrb");
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        grossAmountEdit = findViewById(R.id.inc_sp_payment_amount);
        // Each amount field gets its own decimal input watcher.
        grossAmountEdit.addTextChangedListener(new DecimalInputWatcher(grossAmountEdit, this));
        spVatAmountField = findViewById(R.id.inc_sp_payment_vat_amount);
        spVatAmountField.addTextChangedListener(new DecimalInputWatcher(spVatAmountField, this));
        idcField = findViewById(R.id.inc_sp_nip_tax_id);
        invoiceField = findViewById(R.id.inc_sp_vat_invoice_id);
        spDescriptionField = findViewById(R.id.inc_sp_additional_payment_description);
        calendarIcon = findViewById(R.id.inc_sp_payment_image);
        // The date widgets are this form's own and replace the shared ones, so onDateSet writes
        // into this form's date field.
        titleView = findViewById(R.id.inc_sp_payment_date);

        titleView.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();

        // paymentGroup now points at this form's radio group. checkServiceStatus fills whichever
        // group the field holds when its reply arrives.
        paymentGroup = findViewById(R.id.inc_payment_type_group_sp);
        descriptionView = findViewById(R.id.inc_payment_type_details_sp);

        if (payment != null) {
            arrowView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            recipientAccountField.setText(payment.getRecipientAccount());
            recipientAccountField.setFocusable(false);
            recipientAccountField.setBackground(null);

            recipientNameField1.setFocusable(false);
            recipientNameField1.setBackground(null);
            recipientNameField2.setFocusable(false);
            recipientNameField2.setBackground(null);

            if (!payment.getRecipientName1().trim().equalsIgnoreCase("") || !payment.getRecipientName2().trim().equalsIgnoreCase("") || !payment.getRecipientAddress1().trim().equalsIgnoreCase("") || !payment.getRecipientAddress2().trim().equalsIgnoreCase(""))
                headerView.setVisibility(View.VISIBLE);

            setTextOrHide(payment.getRecipientName1() + " " + payment.getRecipientName2(), R.id.payment_recipient_full_form_name_1);
            setTextOrHide(payment.getRecipientAddress1() + " " + payment.getRecipientAddress2(), R.id.payment_recipient_full_form_name_2);

            grossAmountEdit.setText(payment.getAmount());

            // The title must contain /VAT/, /IDC/ and /INV/ in that order. Otherwise
            // parseTransferReference throws an index exception that nothing here catches.
            parseTransferReference(payment.getTitle());
        }
        if (App.component.app().getApiVersion() >= 10) {
            premiumLayout.setVisibility(View.VISIBLE);
        } else premiumLayout.setVisibility(View.GONE);
        setupListenersForMode();
    }

    /**
     * Calendar icon handler of the own form. It shows the picker only when it is not already
     * added, so a double tap does not add it twice. The tag is the date view's toString text.
     */
    private void onCalendarIconClick(View view) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), "" + titleView);
        }
    }

    /**
     * Builds the foreign ("dw") transfer form: euro amount, two speed options, and up to two
     * agreement switches whose texts come Base64-encoded from the app. The agreements that stay
     * visible must be accepted in validateForm.
     */
    private void getTagList() {
        headerTextView.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);
        accountPickerLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        accountSearchLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
        fullNameLayout.setVisibility(View.GONE);
        extraLayout.setVisibility(View.VISIBLE);


        recipientAccountField = findViewById(R.id.payment_recipient_full_form_account);
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        recipientNameField1 = findViewById(R.id.payment_recipient_full_form_name_1);
        recipientNameField2 = findViewById(R.id.payment_recipient_full_form_name_2);
        descriptionField = findViewById(R.id.inc_payment_fr_title);
        amountField = findViewById(R.id.inc_payment_fr_amount);
        titleView = findViewById(R.id.inc_payment_fr_date);
        calendarIcon = findViewById(R.id.inc_payment_fr_image);
        paymentGroup = findViewById(R.id.inc_payment_fr_type_group);
        agreementLayout = findViewById(R.id.inc_payment_fr_agreement);
        agreementSwitch1 = findViewById(R.id.inc_payment_fr_switch_1);
        hintView = findViewById(R.id.inc_payment_fr_agreement_text_1);
        agreementSwitch2 = findViewById(R.id.inc_payment_fr_switch_2);
        agreementText2 = findViewById(R.id.inc_payment_fr_agreement_text_2);


        // Counts visible PLN or EUR RA accounts. contractorCount adds to what setupForType
        // counted, accountCount counts defaults and activeAccountCount counts active accounts.
        for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
            if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
                if (account.getCurrency().equalsIgnoreCase("PLN") || account.getCurrency().equalsIgnoreCase("EUR")) {
                    contractorCount++;
                    if (account.isDefault()) {
                        accountCount++;
                    }
                    if (account.isActive()) {
                        activeAccountCount++;
                    }
                }
            }
        }

        // Fewer than two default accounts hide the chooser arrow.
        if (accountCount <= 1) {
            arrowView.setVisibility(View.INVISIBLE);
        }

        // With a payment extra the source is the visible PLN or EUR account whose number matches
        // the payment; otherwise it is the first default one.
        if (payment != null) {
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
                    if (account.getCurrency().equalsIgnoreCase("PLN") || account.getCurrency().equalsIgnoreCase("EUR")) {
                        if (account.getNumber().equalsIgnoreCase(payment.getSourceNumber())) {
                            selectedAccount4 = account;
                            break;
                        }
                    }
                }

            }
        } else {
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
                    if (account.getCurrency().equalsIgnoreCase("PLN") || account.getCurrency().equalsIgnoreCase("EUR")) {

                        if (account.isDefault()) {
                            selectedAccount4 = account;
                            break;
                        }
                    }
                }

            }
        }

        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getBalance() + " " + selectedAccount4.getCurrency()));
            accountId = selectedAccount4.getId();
            // This form always shows the euro label, whatever the source account's currency.
            // onActivityResult sets it again after the sender changes.
            currencyLabel.setText(getString(R.string.EURO));
        } else {
            goBackToPrevious();
        }

        currencyLabel.setText(getString(R.string.EURO));
        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, this));

        titleView.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();

        if (payment != null) {
            arrowView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            recipientAccountField.setText(payment.getRecipientAccount());
            if (!payment.getRecipientName1().trim().equalsIgnoreCase("") ||
                    !payment.getRecipientName2().trim().equalsIgnoreCase("") ||
                    !payment.getRecipientAddress1().trim().equalsIgnoreCase("") ||
                    !payment.getRecipientAddress2().trim().equalsIgnoreCase("")) {
                headerView.setVisibility(View.VISIBLE);
            }
            setTextOrHide(payment.getRecipientName1() + " " + payment.getRecipientName2(), R.id.payment_recipient_full_form_name_1);
            setTextOrHide(payment.getRecipientAddress1() + " " + payment.getRecipientAddress2(), R.id.payment_recipient_full_form_name_2);
            amountField.setText(payment.getAmount());
            descriptionField.setText(payment.getTitle());
        }
        // Adds two speed options whose Bills have empty codes. loadIbanInfo later matches their
        // names to choose DW or DWP.
        populateDeliveryOptions(paymentGroup);
        // check(0) works because populateDeliveryOptions set the button ids to their indexes.
        paymentGroup.check(0);


        // agreement texts arrive as Base64-encoded HTML
        if (!App.component.app().getRegulation1().trim().equalsIgnoreCase("")) {
            // The switch and its text are shown first. If both agreement texts stay empty, the
            // check further down hides the whole block.
            agreementSwitch1.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            try {
                byte[] data = Base64.decode(App.component.app().getRegulation1().getBytes(), Base64.DEFAULT);
                // Only decoded text that contains a tag is put into the view; plain text leaves
                // the view empty.
                if (containsHtmlTag(new String(data))) {
                    String r = new String(data);
                    if (r.contains("<body>") && r.contains("</body>")) {
                        // The match is non-greedy with DOTALL, so the text between the first
                        // <body> and the next </body> is kept, even across line breaks. An empty
                        // body makes group(1) throw; the empty catch absorbs this and the view
                        // stays blank.
                        Pattern p = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                        Matcher matcher = p.matcher(r);
                        matcher.find();
                        r = matcher.group(1);
                    }

                    hintView.setMovementMethod(LinkMovementMethod.getInstance());

                    // Uses legacy mode on Android N and later; older versions only have the
                    // one-argument call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        hintView.setText(Html.fromHtml(r, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        hintView.setText(Html.fromHtml(r));
                    }
                }
            } catch (Exception e) {
            }

        } else {
            agreementSwitch1.setVisibility(View.GONE);
            hintView.setVisibility(View.GONE);
        }

        if (!App.component.app().getRegulation2().trim().equalsIgnoreCase("")) {
            agreementSwitch2.setVisibility(View.VISIBLE);
            agreementText2.setVisibility(View.VISIBLE);
            try {
                // Decodes the second agreement the same way, into agreementText2.
                byte[] data = Base64.decode(App.component.app().getRegulation2().getBytes(), Base64.DEFAULT);
                if (containsHtmlTag(new String(data))) {
                    String r = new String(data);
                    if (r.contains("<body>") && r.contains("</body>")) {
                        Pattern p = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                        Matcher matcher = p.matcher(r);
                        matcher.find();
                        r = matcher.group(1);
                    }


                    agreementText2.setMovementMethod(LinkMovementMethod.getInstance());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        agreementText2.setText(Html.fromHtml(r, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        agreementText2.setText(Html.fromHtml(r));
                    }

                }
            } catch (Exception e) {
            }

        } else {
            agreementSwitch2.setVisibility(View.GONE);
            agreementText2.setVisibility(View.GONE);
        }
        // When neither text is non-blank, the block and both switches are hidden. validateForm
        // tests their visibility, so it then skips both acceptance checks.
        if (hintView.getText().toString().trim().equalsIgnoreCase("") && agreementText2.getText().toString().trim().equalsIgnoreCase("")) {
            agreementLayout.setVisibility(View.GONE);
            agreementSwitch1.setVisibility(View.GONE);
            agreementSwitch2.setVisibility(View.GONE);
        }

        if (App.component.app().getApiVersion() >= 10) {
            premiumLayout.setVisibility(View.VISIBLE);
        } else {
            premiumLayout.setVisibility(View.GONE);
        }

        setupListenersForContractor();


    }

    /**
     * Date field handler of the own form; it uses the same guard as the calendar icon.
     */
    private void onDateFieldClick(View view) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), "" + titleView);
        }
    }

    /**
     * Chooses the target of an own transfer and shows it in the recipient card. With a payment
     * extra it matches the payment's recipient account. Otherwise it counts possible targets to
     * decide whether the chooser stays active, then takes the first one. selectedAccount4 must
     * already be set.
     */
    private void updateTargetAccount() {

        if (payment != null) {

            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {

                if (account.getType().equalsIgnoreCase("RA") && !account.getId().equalsIgnoreCase(selectedAccount4.getId())) {
                    if (!account.isHidden()) {
                        // Only the stored number has its spaces removed, so the payment's
                        // recipient account must already be without spaces to match.
                        if (account.getNumber().replaceAll(" ", "").equalsIgnoreCase(payment.getRecipientAccount())) {
                            this.otherAccount = account;
                            recipientBillTitle.setText(account.getName());
                            recipientBillAccount.setText(account.getNumber());
                            recipientBillBalance.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + this.otherAccount.getBalance() + " " + this.otherAccount.getCurrency()));
                            break;
                        }
                    }
                }
            }
        } else {

            // Counts the targets this sender can use. From API version 10 that is every other
            // account for a PLN sender, otherwise PLN accounts or accounts in the sender's
            // currency; below 10 it is PLN accounts only. Example: a EUR sender whose other
            // accounts are in PLN and USD gets a count of 1 on API 10, so the chooser is turned
            // off.
            int foreignNumber = 0;

            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA") && !account.isHidden() && !account.getId().equalsIgnoreCase(selectedAccount4.getId())) {

                    if (App.component.app().getApiVersion() >= 10) {
                        if (selectedAccount4.getCurrency().equalsIgnoreCase("PLN") || account.getCurrency().equalsIgnoreCase("PLN") || account.getCurrency().equalsIgnoreCase(selectedAccount4.getCurrency())) {
                            foreignNumber++;
                        }
                    } else {
                        if (account.getCurrency().equalsIgnoreCase("PLN")) {
                            foreignNumber++;
                        }
                    }

                }
            }

            // With one or no candidate, the arrow is hidden and the card ignores taps; the single
            // candidate is still picked below.
            if (foreignNumber <= 1) {
                iconView.setVisibility(View.INVISIBLE);
                accountPickerLayout.setOnClickListener(null);
            }

            // Picks the first other visible account that the same rules allow. Below API 10 with a
            // non-PLN sender, it takes the first other account whatever its currency.
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA") && !account.isHidden() && !account.getId().equalsIgnoreCase(selectedAccount4.getId())) {

                    if (App.component.app().getApiVersion() >= 10) {
                        if (selectedAccount4.getCurrency().equalsIgnoreCase("PLN")) {
                            otherAccount = account;
                            recipientBillTitle.setText(account.getName());
                            recipientBillAccount.setText(account.getNumber());
                            recipientBillBalance.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + otherAccount.getBalance() + " " + otherAccount.getCurrency()));
                            break;
                        } else if (account.getCurrency().equalsIgnoreCase("PLN") || account.getCurrency().equalsIgnoreCase(selectedAccount4.getCurrency())) {
                            otherAccount = account;
                            recipientBillTitle.setText(account.getName());
                            recipientBillAccount.setText(account.getNumber());
                            recipientBillBalance.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + otherAccount.getBalance() + " " + otherAccount.getCurrency()));
                            break;
                        }
                    } else {
                        if (selectedAccount4.getCurrency().equalsIgnoreCase("PLN")) {
                            otherAccount = account;
                            recipientBillTitle.setText(account.getName());
                            recipientBillAccount.setText(account.getNumber());
                            recipientBillBalance.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + otherAccount.getBalance() + " " + otherAccount.getCurrency()));
                            break;
                        } else {
                            otherAccount = account;
                            if (account.getCurrency().equalsIgnoreCase("PLN"))
                                recipientBillTitle.setText(account.getName());

                            recipientBillAccount.setText(account.getNumber());
                            recipientBillBalance.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + otherAccount.getBalance() + " " + otherAccount.getCurrency()));
                            break;
                        }
                    }


                }
            }
        }
    }

    /**
     * Opens ChooseBillActivity to pick the target account under request 9005, which
     * onActivityResult handles. The sender's id and currency, with a "wyk" mode string, are added
     * only when the id is non-blank.
     */
    private void openForeignBillChooser(View view) {
        Intent intent = new Intent(PaymentActivity.this, ChooseBillActivity.class);
        if (selectedAccount4.getId() != null)
            if (!selectedAccount4.getId().trim().equalsIgnoreCase("")) {
                intent.putExtra("wyk", "wyk_dewizy3");
                intent.putExtra("nrRach", selectedAccount4.getId());
                intent.putExtra("wykRachWaluta", selectedAccount4.getCurrency());
            }
        startActivityForResult(intent, 9005);
    }

    /**
     * Binds the own-transfer form. Without a payment extra, the sender card opens the chooser when
     * accountCount is at least 2, and the target card when contractorCount is at least 2. The date
     * widgets open the picker, and submit goes to submitTaxPayment.
     */
    private void bindPrimaryListeners() {
        addAddressButton.setOnClickListener(view -> toggleAddressField(view));

        if (payment == null && accountCount >= 2) {
            billChooserLayout.setOnClickListener(view -> openOwnBillChooser(view));
        }
        if (payment == null && contractorCount >= 2) {
            accountPickerLayout.setOnClickListener(view -> openForeignBillChooser(view));
        }
        titleView.setOnClickListener(view -> onDateFieldClick(view));
        calendarIcon.setOnClickListener(view -> onCalendarIconClick(view));
        submitButton.setOnClickListener(view -> submitTaxPayment(view));

    }

    /**
     * Opens the sender chooser under request 9004 in "wyk_own" mode.
     */
    private void openOwnBillChooser(View view) {
        Intent intent = new Intent(PaymentActivity.this, ChooseBillActivity.class);
        intent.putExtra("wyk", "wyk_own");
        startActivityForResult(intent, 9004);
    }

    /**
     * Binds the standard domestic form. The contractor button opens contractor groups only without
     * a payment extra, and submit runs validateRecipientTransfer.
     */
    private void bindSecondaryListeners() {
        addAddressButton.setOnClickListener(view -> toggleRecipientAddress(view));
        if (payment == null && accountCount >= 2) {
            billChooserLayout.setOnClickListener(view -> onChooseForeignAccountClick(view));
        }
        if (payment == null) {
            chooseButton.setOnClickListener(view -> onPickContractorClick(view));
        }
        titleView.setOnClickListener(view -> sendTransferX(view));
        calendarIcon.setOnClickListener(view -> sendTransferW(view));
        submitButton.setOnClickListener(view -> submitCheckedTransferV(view));
    }

    /**
     * Same address toggle, bound for the own-transfer form.
     */
    private void toggleAddressField(View view) {
        if (recipientNameField2.getVisibility() == View.GONE) {
            recipientNameField2.setVisibility(View.VISIBLE);
            addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
        } else if (recipientNameField2.getVisibility() == View.VISIBLE) {
            addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
            recipientNameField2.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the tax form. Its radio group switches between two recipient modes: the first picks a
     * tax office through TaxFormFragment and keeps the name lines hidden; the second accepts any
     * typed recipient, locks the form-symbol spinner and uses contractor groups. The period-type
     * and identifier-type spinners report to onItemSelected.
     */
    private void setupRecipientListeners() {
        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (recipientNameField2.getVisibility() == View.GONE) {
                    recipientNameField2.setVisibility(View.VISIBLE);
                    addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
                } else if (recipientNameField2.getVisibility() == View.VISIBLE) {
                    addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
                    recipientNameField2.setVisibility(View.GONE);
                }
            }
        });

        // This activity is the item listener for both spinners; onItemSelected tells them apart by
        // view id.
        periodSpinner2.setOnItemSelectedListener(this);
        accountSpinner2.setOnItemSelectedListener(this);
        accountSpinner.setOnTouchListener(spinnerTouchListener);
        accountSpinner.setOnKeyListener(keyListener);
        if (payment == null) {
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTaxFragment();
                }
            });
        }
        accountTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The checked id is turned into a child index, so the cases follow the buttons'
                // order in the layout, not their ids.
                RadioButton radioButton = (RadioButton) radioGroup.findViewById((i));
                int index = radioGroup.indexOfChild(radioButton);

                if (radioButton != null) {

                    switch (index) {

                        // Tax-office mode: the account field, the contractor button and the
                        // spinner's touch and key listeners all open the chooser.
                        case 0:
                            recipientAccountField.setHint(getString(R.string.wybierz_urzad_skarbowy));
                            recipientAccountField.setFocusable(true);
                            recipientAccountField.setAlpha(0.5f);
                            recipientAccountField.setCursorVisible(false);
                            if (payment == null)
                                recipientAccountField.setOnClickListener(view -> showTaxFragment());

                            headerView.setVisibility(View.GONE);
                            recipientNameField1.setVisibility(View.GONE);
                            recipientNameField2.setVisibility(View.GONE);
                            chooseButton.setImageResource(R.drawable.ic_us);
                            if (payment == null)
                                chooseButton.setOnClickListener(view -> showTaxFragment());
                            accountSpinner.setOnTouchListener(spinnerTouchListener);
                            accountSpinner.setOnKeyListener(keyListener);

                            break;
                        // Free-recipient mode: the list behind the spinner is cut down to "INNE",
                        // and its listeners consume touches and the centre key so the choice
                        // cannot change.
                        case 1:
                            bankNames.clear();
                            bankNames.add("INNE");

                            accountSpinner.setSelection(0);
                            accountSpinner.setOnTouchListener(noopTouchListener2);
                            accountSpinner.setOnKeyListener(keyListener2);
                            headerView.setVisibility(View.VISIBLE);

                            // Clears the account of any chosen tax office and removes the chooser
                            // click from the field.
                            recipientAccountField.setText("");
                            recipientAccountField.setHint("");
                            recipientAccountField.setOnClickListener(null);
                            recipientNameField1.setVisibility(View.VISIBLE);
                            recipientNameField1.setText(null);
                            recipientNameField1.setFocusable(true);
                            recipientNameField1.setAlpha(1f);
                            // A touch makes the line focusable again, undoing the
                            // setFocusable(false) that populatePaymentFields may have applied.
                            // Returning false lets the touch continue as normal.
                            recipientNameField1.setOnTouchListener((v, event) -> {
                                v.setFocusable(true);
                                v.setFocusableInTouchMode(true);
                                return false;
                            });
                            recipientNameField1.setCursorVisible(true);
                            recipientNameField2.setVisibility(View.VISIBLE);
                            recipientNameField2.setText(null);
                            recipientNameField2.setFocusable(true);
                            recipientNameField2.setAlpha(1f);
                            recipientNameField2.setOnTouchListener((v, event) -> {
                                v.setFocusable(true);
                                v.setFocusableInTouchMode(true);
                                return false;
                            });
                            recipientNameField2.setCursorVisible(true);


                            recipientAccountField.setVisibility(View.VISIBLE);

                            chooseButton.setImageResource(R.drawable.ic_kontrahent);
                            if (payment == null)
                                chooseButton.setOnClickListener(view -> verifyPayment("0", "true"));
                            break;
                    }
                }
            }
        });

        // Without a payment extra and with at least two accounts, the sender card opens
        // ChooseBillActivity in "foreign" mode.
        if (payment == null && accountCount >= 2) {
            billChooserLayout.setOnClickListener(view -> chooseBillForeignAlt(view));
        }
        titleView.setOnClickListener(view -> sendPendingTransfer(view));
        // Shows whichever picker setupTaxTransferForm created; datePicker is tried first.
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (datePicker != null) {
                    if (!datePicker.isAdded()) {
                        datePicker.show(getSupportFragmentManager(), "" + titleView);
                    }
                } else if (dialogHelper != null) {
                    if (!dialogHelper.isAdded()) {
                        dialogHelper.show(getSupportFragmentManager(), "" + titleView);
                    }
                }
            }
        });
        submitButton.setOnClickListener(view -> submitCheckedTransferS(view));
    }

    private void openTaxFragment(View view) {
        showTaxFragment();
    }

    /**
     * Binds the QR form. Unlike the other binders, it binds the sender chooser and the contractor
     * button without checking for a payment extra.
     */
    private void bindDefaultListeners() {
        addAddressButton.setOnClickListener(view -> toggleRecipientAddressR(view));
        if (accountCount >= 2) {
            billChooserLayout.setOnClickListener(view -> chooseBillForeign(view));
        }
        chooseButton.setOnClickListener(view -> chooseDefaultPeriodAgain(view));
        titleView.setOnClickListener(view -> sendTransferO(view));

        calendarIcon.setOnClickListener(view -> sendTransferN(view));
        submitButton.setOnClickListener(view -> submitCheckedTransferAlt(view));

    }

    /**
     * Binds the split-payment form. The sender chooser needs contractorMode above 1, and the
     * contractor button always opens contractor groups.
     */
    private void setupListenersForMode() {
        addAddressButton.setOnClickListener(this::toggleRecipientAddress2);

        if (contractorMode > 1)
            billChooserLayout.setOnClickListener(this::chooseBillDomestic);

        chooseButton.setOnClickListener(this::chooseDefaultPeriod);
        titleView.setOnClickListener(this::retrySendTransfer);
        calendarIcon.setOnClickListener(this::sendTransferI);
        submitButton.setOnClickListener(this::submitCheckedTransfer);
    }

    /**
     * Binds the same views as setupListenersForMode, but to the contractor handlers. A view keeps a
     * single click listener, so whichever of the two methods runs last decides the handlers.
     */
    private void setupListenersForContractor() {
        addAddressButton.setOnClickListener(this::toggleRecipientAddressSection);

        // Uses the same guards as the other forms: no payment extra and at least two accounts.
        if (payment == null && accountCount >= 2)
            billChooserLayout.setOnClickListener(this::openChooseBill);

        if (payment == null)
            chooseButton.setOnClickListener(this::sendDefault);

        titleView.setOnClickListener(this::openDatePicker);
        calendarIcon.setOnClickListener(this::onHelpClicked);
        submitButton.setOnClickListener(this::submitIfValid);
    }

    /**
     * Validator for the own form: title first, then amount. The amount text has commas turned into
     * dots and whitespace removed, so "1 250,5" becomes 1250.5. Text that Float.valueOf cannot
     * read shows the invalid-amount alert; zero or a negative value shows the greater-than-zero
     * alert.
     */
    private boolean validateTransfer() {
        if (descriptionField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.tytul_pusty)));
                styleDialog(dialog7);
            }

            descriptionField.requestFocus();
            return false;
        }

        if (amountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        float kwota;
        try {
            kwota = Float.valueOf(String.valueOf(amountField.getText()).replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.wprowadzono_bledna_kwote)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        // Positive amounts end validation successfully.
        if (!(kwota <= 0))
            return true;

        if (dialog7 == null || !dialog7.isShowing()) {
            dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)));
            styleDialog(dialog7);
        }

        amountField.requestFocus();
        return false;
    }

    /**
     * Validator for the standard and QR forms. It checks, in order: an account is entered; it is
     * valid with a "PL" prefix; it is not the sender's own number; a recipient name; a title; then
     * the amount, parsed as in validateTransfer.
     */
    private boolean validateRecipientTransfer() {
        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
                styleDialog(dialog7);
            }

            return false;
        }

        // The field holds only the national digits, so "PL" is put in front before the IBAN check.
        // Grouping spaces are not removed here.
        if (!App.component.clock().isValidIban(String.valueOf("PL" + recipientAccountField.getText()))) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                styleDialog(dialog7);
            }

            recipientAccountField.requestFocus();
            return false;
        }

        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase(selectedAccount4.getNumber().trim())) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
                styleDialog(dialog7);
            }

            return false;
        }

        // The two name lines are joined and every space removed, so a recipient given only on the
        // second line is accepted.
        if (("" + recipientNameField1.getText() + recipientNameField2.getText()).trim().replace(" ", "").equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.odbiorca_pusty)));
                styleDialog(dialog7);
            }

            recipientNameField1.requestFocus();
            return false;
        }

        if (descriptionField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.tytul_pusty)));
                styleDialog(dialog7);
            }

            descriptionField.requestFocus();
            return false;
        }

        if (amountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        float kwota;
        try {
            kwota = Float.valueOf(amountField.getText().toString().replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        if (!(kwota <= 0))
            return true;

        if (dialog7 == null || !dialog7.isShowing()) {
            dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)));
            styleDialog(dialog7);
        }

        amountField.requestFocus();
        return false;
    }

    /**
     * Validator for the tax form. It checks the account, the recipient name, the identifier with
     * its type-specific check, the period requirement and the amount. It does not check a title.
     */
    private boolean validateTransferWithIdentifier() {
        String msg;
        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
                styleDialog(dialog7);
            }

            return false;
        }

        if (!App.component.clock().isValidIban(String.valueOf("PL" + recipientAccountField.getText()))) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                styleDialog(dialog7);
            }

            recipientAccountField.requestFocus();
            return false;
        }

        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase(selectedAccount4.getNumber().trim())) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
                styleDialog(dialog7);
            }

            return false;
        }

        if (("" + recipientNameField1.getText() + recipientNameField2.getText()).trim().replace(" ", "").equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.odbiorca_pusty)));
                styleDialog(dialog7);
            }

            recipientNameField1.requestFocus();
            return false;
        }

        // In this form descriptionInput holds the tax identifier.
        if (descriptionInput.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.identyfikator_pusty)));
                styleDialog(dialog7);
            }

            descriptionInput.requestFocus();
            return false;
        }

        // Passport numbers and unknown identifier types are not validated
        switch (accountSpinner2.getSelectedItem().toString().trim()) {
            case "NIP":
                // The type comes from the identifier spinner's text; an empty msg means the check
                // passed.
                msg = App.component.clock().isValidNip(String.valueOf(descriptionInput.getText())) ? "" : getString(R.string.nieprawidlowy_identyfikator_nip);
                break;

            case "PESEL":
                msg = App.component.clock().isValidPesel(String.valueOf(descriptionInput.getText())) ? "" : getString(R.string.nieprawidlowy_pesel);
                break;

            case "REGON":
                msg = App.component.clock().isValidRegon(String.valueOf(descriptionInput.getText())) ? "" : getString(R.string.nieprawidlowy_regon);
                break;

            case "Dowód Osobisty":
                msg = App.component.clock().isValidIdCard(String.valueOf(descriptionInput.getText())) ? "" : getString(R.string.nieprawidlowy_numer_dowodu);
                break;

            default:
                msg = "";
        }

        if (!msg.trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(msg));
                styleDialog(dialog7);
            }

            descriptionInput.requestFocus();
            return false;
        }

        hasPeriod = 0;
        // A form symbol needs a period when its cached entry says so. The placeholder "-------" in
        // the period-type spinner counts as no period chosen.
        for (ItemDetails item : bankItems) {
            if (item.getName().equals(accountSpinner.getSelectedItem().toString()) && item.requiresPeriod()) {
                // Set on every match, even when a period is already chosen. It is reset to 0
                // before the loop, so it reflects only the form chosen now.
                hasPeriod = 1;
                if (periodSpinner2.getSelectedItem().toString().trim().equalsIgnoreCase("-------")) {
                    if (dialog7 == null) {
                        dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.dla_formularza) + accountSpinner.getSelectedItem().toString() + getString(R.string.wymagane_podanie_okresu_rozliczenia)));
                        styleDialog(dialog7);
                        return false;
                    } else if (dialog7.isShowing()) {
                        return false;
                    }

                    dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.dla_formularza) + accountSpinner.getSelectedItem().toString() + getString(R.string.wymagane_podanie_okresu_rozliczenia)));
                    styleDialog(dialog7);
                    return false;
                }
            }
        }

        if (amountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        float kwota;
        try {
            kwota = Float.valueOf(String.valueOf(amountField.getText()).replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        if (!(kwota <= 0))
            return true;

        if (dialog7 == null || !dialog7.isShowing()) {
            dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)));
            styleDialog(dialog7);
        }

        amountField.requestFocus();
        return false;
    }

    /**
     * Validator for the split-payment form. It checks the account and name, a gross amount above
     * zero, a VAT amount above zero, a NIP that is present and valid, and an invoice number. Both
     * amounts use the comma-to-dot parsing of the other validators, and the VAT amount is not
     * compared with the gross amount.
     */
    private boolean validateVatInvoice() {
        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
                styleDialog(dialog7);
            }

            return false;
        }

        if (!App.component.clock().isValidIban(String.valueOf("PL" + recipientAccountField.getText()))) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                styleDialog(dialog7);
            }

            recipientAccountField.requestFocus();
            return false;
        }

        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase(selectedAccount4.getNumber().trim())) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
                styleDialog(dialog7);
            }

            return false;
        }

        if (("" + recipientNameField1.getText() + recipientNameField2.getText()).trim().replace(" ", "").equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.odbiorca_pusty)));
                styleDialog(dialog7);
            }

            recipientNameField1.requestFocus();
            return false;
        }

        if (grossAmountEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_brutto_nie_pusta)));
                styleDialog(dialog7);
            }

            grossAmountEdit.requestFocus();
            return false;
        }

        float kwota;
        try {
            kwota = Float.valueOf(String.valueOf(grossAmountEdit.getText()).replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota_faktury_brutto)));
                styleDialog(dialog7);
            }

            grossAmountEdit.requestFocus();
            return false;
        }

        if (kwota <= 0) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.wprowadz_kwote_brutto_faktury_od_zera)));
                styleDialog(dialog7);
            }

            grossAmountEdit.requestFocus();
            return false;
        }

        if (spVatAmountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_vat_nie_pusta)));
                styleDialog(dialog7);
            }

            spVatAmountField.requestFocus();
            return false;
        }

        float kwotaVat;
        try {
            kwotaVat = Float.valueOf(String.valueOf(spVatAmountField.getText()).replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota_vat)));
                styleDialog(dialog7);
            }

            spVatAmountField.requestFocus();
            return false;
        }

        if (kwotaVat <= 0) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)));
                styleDialog(dialog7);
            }

            spVatAmountField.requestFocus();
            return false;
        }

        if (idcField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.identyfikator_pusty)));
                styleDialog(dialog7);
            }

            idcField.requestFocus();
            return false;
        }

        String msg = App.component.clock().isValidNip(String.valueOf(idcField.getText())) ? "" : getString(R.string.nieprawidlowy_identyfikator_nip);

        if (!msg.trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(msg));
                styleDialog(dialog7);
            }

            idcField.requestFocus();
            return false;
        }

        if (invoiceField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.numer_faktury_vat_nie_pusty)));
                styleDialog(dialog7);
            }

            invoiceField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Validator for the foreign form. The account is checked as a full IBAN with spaces removed
     * and no prefix added, so the text must start with its own country letters. It then checks the
     * name, title and a positive amount, and requires each visible agreement switch to be on.
     * loadIbanInfo runs it again after the IBAN lookup.
     */
    private boolean validateForm() {
        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
                styleDialog(dialog7);
            }

            return false;
        }

        if (!App.component.clock().isValidIbanBig(String.valueOf(recipientAccountField.getText()).replaceAll(" ", ""))) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                styleDialog(dialog7);
            }

            recipientAccountField.requestFocus();
            return false;
        }

        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase(selectedAccount4.getNumber().trim())) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
                styleDialog(dialog7);
            }

            return false;
        }

        if (("" + recipientNameField1.getText() + recipientNameField2.getText()).trim().replace(" ", "").equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.odbiorca_pusty)));
                styleDialog(dialog7);
            }

            recipientNameField1.requestFocus();
            return false;
        }

        if (descriptionField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.tytul_pusty)));
                styleDialog(dialog7);
            }

            descriptionField.requestFocus();
            return false;
        }

        if (amountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        float kwota;
        try {
            kwota = Float.valueOf(amountField.getText().toString().replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        if (kwota <= 0) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        // Agreements that getTagList hid are not required.
        if (agreementSwitch1.getVisibility() == View.VISIBLE) {
            if (!agreementSwitch1.isChecked()) {
                if (dialog7 == null) {
                    dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    styleDialog(dialog7);
                } else if (!dialog7.isShowing()) {
                    dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    styleDialog(dialog7);
                }

                agreementSwitch1.requestFocus();
                return false;
            }
        }

        if (agreementSwitch2.getVisibility() == View.VISIBLE) {
            if (!agreementSwitch2.isChecked()) {
                if (dialog7 == null) {
                    dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    styleDialog(dialog7);
                } else if (!dialog7.isShowing()) {
                    dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    styleDialog(dialog7);
                }

                agreementSwitch2.requestFocus();
                return false;
            }
        }

        return true;
    }

		/**
		 * Stacks ChooseContractorGroupFragment in clFragmentHost with a 300 ms fade under
		 * back-stack name CONTRACTOR_GROUP, and hides the form. The chosen group comes back
		 * through onContractorGroupSelected.
		 */
		private void showContractorGroupFragment() {


			hideKeyboard();
			final String fragmentName = "CONTRACTOR_GROUP";
			final FragmentTransaction manager = getSupportFragmentManager().beginTransaction();
			final ChooseContractorGroupFragment contractorGroupFragment = new ChooseContractorGroupFragment();
			Fade transition = new android.transition.Fade();

			transition.setDuration(300);

			contractorGroupFragment.setEnterTransition(transition);
			contractorGroupFragment.setExitTransition(transition);


			manager.addToBackStack(fragmentName);
			manager.add(clFragmentHost.getId(), contractorGroupFragment).commit();

			// The form stays hidden until goBack or goBackToPrevious makes clMainLayout visible
			// again.
			clMainLayout.setVisibility(View.GONE);

		}

		/**
		 * Stacks TaxFormFragment the same way, under the name TAX; the choice comes back through
		 * one of the onContractorSelected overloads. Any exception, such as a commit after the
		 * state is saved, is swallowed, and the form stays visible if it happens before the hide.
		 */
		private void showTaxFragment() {
			try {

				hideKeyboard();
				final String fragmentName = "TAX";
				final FragmentTransaction manager = getSupportFragmentManager().beginTransaction();
				final TaxFormFragment taxFormFragment = new TaxFormFragment();
				Fade transition = new android.transition.Fade();

				transition.setDuration(300);

				taxFormFragment.setEnterTransition(transition);
				taxFormFragment.setExitTransition(transition);


				manager.addToBackStack(fragmentName);
				manager.add(clFragmentHost.getId(), taxFormFragment).commit();

				clMainLayout.setVisibility(View.GONE);

			} catch (Exception e) {
			}

		}

		/**
		 * Hides the fragment host so the preview is not covered, and shows it again whenever a
		 * fragment is on the back stack. The listener stays registered and never hides the host
		 * again.
		 */
		private void startQrScanner() {
			clFragmentHost.setVisibility(View.GONE);
			getSupportFragmentManager().addOnBackStackChangedListener(() -> {
				if (getSupportFragmentManager().getBackStackEntryCount() > 0)
					clFragmentHost.setVisibility(View.VISIBLE);
			});
			if (cameraPreview != null) {
				// When start returns true, scanRunnable is also run on a new thread.
				if (cameraPreview.checkCameraPermission(true, scanRunnable)) {
					Thread t2 = new Thread(scanRunnable);
					t2.start();
				}
			}


			// The cast below expects the frame background to be an animation drawable. The
			// animation runs until a code is read or stopCamera runs.
			flQrFrame.setBackgroundResource(R.drawable.qr_corners_an4);


			loadingAnimation = (AnimationDrawable) flQrFrame.getBackground();
			loadingAnimation.start();


		}

		/**
		 * Finds a year item. The first pass compares each item with its first two characters
		 * dropped, so "24" finds an item ending in "24". The second pass looks for the current
		 * year in full. If neither matches, the result is position 0. An item shorter than two
		 * characters makes the first pass throw.
		 */
		private int findSpinnerPosition(Spinner spinner, String yearValue) {

			for (int i = 0; i < spinner.getCount(); i++)
				if (spinner.getItemAtPosition(i).toString().substring(2).equalsIgnoreCase(yearValue))
					return i;


			String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

			for (int i = 0; i < spinner.getCount(); i++)
				if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(currentYear))
					return i;
			return 0;
		}

		// Dialog button listener that does nothing.
		private static void ignoreDialogClick(DialogInterface dialogInterface, int which) {
		}

		/**
		 * Submit handler of the foreign form. It validates, then looks up the upper-cased
		 * recipient IBAN; the process continues in loadIbanInfo's reply, which requests the fee.
		 */
		private void submitIfValid(View view) {


			if (!validateForm())
				return;


			loadIbanInfo(recipientAccountField.getText().toString().toUpperCase());


		}

		/**
		 * Shows the description of the checked execution option. The Bill's description is Base64.
		 * Decoded text with a tag is shown as HTML with clickable links, cut to its body when it
		 * has one; other text is shown plain. A button without a Bill hides the description. The
		 * group must have a checked button, or findViewById returns null and getTag throws.
		 */
		private void showSelectedPaymentInfo(RadioGroup pg) {
			RadioButton button = findViewById(pg.getCheckedRadioButtonId());
			Bill bill = (Bill) button.getTag();

			if (bill != null) {
				byte[] data = Base64.decode(bill.getDescription().getBytes(), Base64.DEFAULT);
				if (containsHtmlTag(new String(data))) {
					String str = new String(data);
					if (str.contains("<body>") && str.contains("</body>")) {
						Pattern p = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
						Matcher m = p.matcher(str);
						m.find();
						str = m.group(1);
					}

					Spanned spanned = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(str);
					descriptionView.setText(spanned);
					descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
					descriptionView.setLinksClickable(true);


				} else {
					String str = new String(data);
					descriptionView.setText(str);


				}

			} else descriptionView.setVisibility(View.GONE);

		}

		/**
		 * Hides the view when the text is blank. Otherwise it makes the view visible and sets the
		 * text, so a line hidden by an earlier step shows again.
		 */
		private void setTextOrHide(String text, int viewId) {
			if (text.trim().isEmpty())
				findViewById(viewId).setVisibility(View.GONE);
			else {


				if (findViewById(viewId).getVisibility() == View.GONE || findViewById(viewId).getVisibility() == View.INVISIBLE) {
					findViewById(viewId).setVisibility(View.VISIBLE);
				}

				((TextView) findViewById(viewId)).setText(text);
			}
		}

		/**
		 * Opens ChooseContractorFragment with the arguments "grupa" (the group id) and "query",
		 * under back-stack name CONTRACTOR. The chosen contractor comes back through
		 * onContractorSelected2. Failures are swallowed.
		 */
		private void openContractorChooser(String type, String query) {

			try {
				hideKeyboard();
				Bundle contractorArguments = new Bundle();
				contractorArguments.putString("grupa", type);
				contractorArguments.putString("query", query);
				final String fragmentName = "CONTRACTOR";
				final FragmentTransaction manager = getSupportFragmentManager().beginTransaction();
				final ChooseContractorFragment contractorFragment = new ChooseContractorFragment();
				Fade transition = new android.transition.Fade();

				transition.setDuration(300);

				contractorFragment.setEnterTransition(transition);
				contractorFragment.setExitTransition(transition);
				contractorFragment.setArguments(contractorArguments);


				manager.addToBackStack(fragmentName);
				manager.add(clFragmentHost.getId(), contractorFragment).commit();

				clMainLayout.setVisibility(View.GONE);

			} catch (Exception e) {

			}

		}

		/**
		 * Asks the repository for the fee of the transfer being built and routes the reply.
		 * Callers pass the execution Bill code first and a route marker second. The marker is
		 * stored in accountNumber and selects one of three reply formats: DW or DWP, own, and all
		 * others. The request also carries the sender number, the amount text, the currency label,
		 * lastTitle and the third argument.
		 */
		private void searchContractor(String paymentType, String search, String nazwa_kontrahenta) {

			final String pomTyp = paymentType;
			accountNumber = search;
			// A first argument of "own" also becomes the marker.
			if (pomTyp.equalsIgnoreCase("own"))
				accountNumber = pomTyp;

			String number;
			// A second argument of "own" sends the target account's IBAN without spaces; other
			// values send the typed account with spaces removed.
			if (search.equalsIgnoreCase("own"))
				number = otherAccount.getIban().replace(" ", "");
			else number = String.valueOf(this.recipientAccountField.getText()).replace(" ", "").trim();

			App.component.repository().calculateCommission("", "",
					"", "", "",
					"", new ScreenHost<String>() {
						@Override
						public Customer getUser() {
							return null;
						}

						@Override
						public void setData(String o) {

							String data = o;

							// Nothing happens on an empty reply or when the order's last response
							// is not OK.
							if (data != null && !data.trim().equalsIgnoreCase(""))
								if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK"))
									try {

										Intent myIntent111;
										// The response fields are separated by '#'.
										if (accountNumber.equalsIgnoreCase("DW") || accountNumber.equalsIgnoreCase("DWP")) {

											// EUR senders need at least six fields and pass no
											// seventh; other currencies need seven. Fields 0 and 1
											// build the fee text; for example "12.5" and "EUR"
											// give formatAmount("12.5") followed by " EUR". Fields
											// 4 to 6 are passed as the exchange-rate JSON and two
											// info lines. Fields 2 and 3 are not used here.
											String[] parts = data.split("#");
											if (selectedAccount4.getCurrency().equalsIgnoreCase("EUR")) {


												if (parts.length < 6) {
													return;
												}


												if (checkBox == null) {

													showDwPaymentDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1], iban, parts[4], parts[5], "");

												} else {

													// With the checkbox ticked, the values go to
													// AddContractorFromPaymentActivity first, and its
													// result under request 9006 brings them back for the
													// details screen. selectedContractor is cleared
													// before the launch.
													if (checkBox.isChecked()) {
														selectedContractor = null;
														myIntent111 = new Intent(PaymentActivity.this, AddContractorFromPaymentActivity.class);
														myIntent111.putExtra("a", parts[0]);
														myIntent111.putExtra("b", parts[1]);
														myIntent111.putExtra("c", App.component.clock().formatAmount(parts[0]) + " " + parts[1]);
														myIntent111.putExtra("d", iban);
														myIntent111.putExtra("e", parts[4]);
														myIntent111.putExtra("f", parts[5]);
														myIntent111.putExtra("g", "");

														myIntent111.putExtra("dekret", String.valueOf(recipientAccountField.getText()));
														myIntent111.putExtra("rec1", String.valueOf(recipientNameField1.getText()));
														myIntent111.putExtra("rec2", String.valueOf(recipientNameField2.getText()));
														myIntent111.putExtra("isKrajowa", false);
														myIntent111.putExtra("pomTyp", "dw");

														startActivityForResult(myIntent111, 9006);

													} else {
														showDwPaymentDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1], iban, parts[4], parts[5], "");

													}

												}


											} else {
												if (parts.length < 7) {
													return;
												}
												if (checkBox == null) {

													showDwPaymentDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1], iban, parts[4], parts[5], parts[6]);

												} else {

													if (checkBox.isChecked()) {
														selectedContractor = null;
														myIntent111 = new Intent(PaymentActivity.this, AddContractorFromPaymentActivity.class);
														myIntent111.putExtra("a", parts[0]);
														myIntent111.putExtra("b", parts[1]);
														myIntent111.putExtra("c", App.component.clock().formatAmount(parts[0]) + " " + parts[1]);
														myIntent111.putExtra("d", iban);
														myIntent111.putExtra("e", parts[4]);
														myIntent111.putExtra("f", parts[5]);
														myIntent111.putExtra("g", parts[6]);
														myIntent111.putExtra("dekret", String.valueOf(recipientAccountField.getText()));
														myIntent111.putExtra("rec1", String.valueOf(recipientNameField1.getText()));
														myIntent111.putExtra("rec2", String.valueOf(recipientNameField2.getText()));
														myIntent111.putExtra("isKrajowa", false);
														myIntent111.putExtra("pomTyp", "dw");
														startActivityForResult(myIntent111, 9006);

													} else {
														showDwPaymentDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1], iban, parts[4], parts[5], parts[6]);

													}

												}
											}

										} else if (accountNumber.equalsIgnoreCase("own")) {
											// An own reply needs at least three fields; with fewer
											// than seven, the rate JSON and the info lines are
											// passed as empty.
											String[] parts = data.split("#");
											if (parts.length < 7)
												showOwnPaymentDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1], parts[2], "", "", "");
											else
												showOwnPaymentDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1], parts[2], parts[4], parts[5], parts[6]);
										} else {
											// Domestic reply: fields 2 and 3 are passed on, and
											// the last of them is the value routePaymentDetails
											// checks. A reply with fewer than four fields throws,
											// and the catch below prints it.
											String[] parts = data.split("#");
											if (checkBox == null)
												routePaymentDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1], parts[2], parts[3]);
											else {
												if (checkBox.isChecked()) {
													myIntent111 = new Intent(PaymentActivity.this, AddContractorFromPaymentActivity.class);
													myIntent111.putExtra("a", parts[0]);
													myIntent111.putExtra("b", parts[1]);
													myIntent111.putExtra("c", App.component.clock().formatAmount(parts[0]) + " " + parts[1]);
													myIntent111.putExtra("d", parts[2]);
													myIntent111.putExtra("e", parts[3]);

													myIntent111.putExtra("dekret", String.valueOf(recipientAccountField.getText()));
													myIntent111.putExtra("rec1", String.valueOf(recipientNameField1.getText()));
													myIntent111.putExtra("rec2", String.valueOf(recipientNameField2.getText()));
													myIntent111.putExtra("isKrajowa", true);
													myIntent111.putExtra("pomTyp", "any");
													startActivityForResult(myIntent111, 9006);

												} else routePaymentDetails(parts[0], parts[1], App.component.clock().formatAmount(parts[0]) + " " + parts[1], parts[2], parts[3]);
											}
										}

									} catch (Exception e) {
										e.printStackTrace();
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

						// The host gives the repository the activity's content view and always
						// reports itself active.
						@Override
						public ViewGroup getContainer() {
							return PaymentActivity.this.getContentView();
						}

						@Override
						public boolean isActive() {
							return true;
						}

						@Override
						public androidx.appcompat.app.AppCompatActivity getHostActivity() {
							return PaymentActivity.this;
						}
					}, selectedAccount4.getNumber(), "", number, String.valueOf(amountField.getText()), String.valueOf(currencyLabel.getText()), pomTyp, lastTitle, nazwa_kontrahenta);


		}

		/**
		 * Builds the Payment for an "any" or "qr" transfer from the form and the fee reply, then
		 * stacks PaymentDetailsFragment with type "any" under the name DETAILS. The parameters
		 * follow the reply order; the fourth reply field is stored as the recipient bank.
		 */
		private void showAnyPaymentDetails(String nrRachunkuAdresata, String dekret, String odbiorca, String nazwaKontrahenta) {

			payment = new Payment();
			payment.setAccountNumber(selectedAccount4.getNumber());
			payment.setSourceNumber(selectedAccount4.getIban());
			payment.setSourceBankCode(selectedAccount4.getBankCode());
			payment.setSourceName(selectedAccount4.getFirstName() + " " + selectedAccount4.getCurrency());
			payment.setRecipientAccount(String.valueOf(recipientAccountField.getText()));
			payment.setRecipientBank(nazwaKontrahenta);
			payment.setRecipientAddress1(String.valueOf(recipientNameField1.getText()));
			payment.setRecipientAddress2(String.valueOf(recipientNameField2.getText()));
			payment.setTitle(String.valueOf(descriptionField.getText()));
			payment.setAmount(String.valueOf(amountField.getText()));
			payment.setCurrency(String.valueOf(currencyLabel.getText()));
			payment.setDate(String.valueOf(titleView.getText()));
			// The Bill tagged on the checked execution button sets the execution type only when
			// its code is non-blank.
			int selectedRadioId = paymentGroup.getCheckedRadioButtonId();
			if (selectedRadioId != -1) {
				RadioButton button = findViewById(selectedRadioId);
				Bill bill = (Bill) button.getTag();
				if (bill != null) {
					if (!bill.getCode().trim().equalsIgnoreCase("")) {
						payment.setExecutionType(bill.getCode());
						payment.setExecutionTypeName(bill.getName());
					}
				}
			}
			payment.setCommission(nrRachunkuAdresata);
			payment.setCommissionCurrency(dekret);
			payment.setFeeText(odbiorca);


			// Contractor fields are empty strings when no contractor was returned, so the details
			// screen never gets null values for them.
			if (this.selectedContractor != null) {
				payment.setContractorId(String.valueOf(this.selectedContractor.getId()));
				payment.setContractorName(this.selectedContractor.getName());
				payment.setContractorAddress(this.selectedContractor.getStreet());
			} else {
				payment.setContractorId("");
				payment.setContractorName("");
				payment.setContractorAddress("");
			}

			Bundle paymentInfo = new Bundle();
			paymentInfo.putParcelable("payment", payment);
			paymentInfo.putString("typ", "any");
			final String fragmentName = "DETAILS";
			final FragmentTransaction manager = getSupportFragmentManager().beginTransaction();
			final PaymentDetailsFragment paymentDetailsFragment = new PaymentDetailsFragment();
			Fade transition = new android.transition.Fade();

			transition.setDuration(300);

			paymentDetailsFragment.setEnterTransition(transition);
			paymentDetailsFragment.setExitTransition(transition);
			paymentDetailsFragment.setArguments(paymentInfo);


			manager.addToBackStack(fragmentName);
			manager.add(clFragmentHost.getId(), paymentDetailsFragment).commit();


		}

		/**
		 * Checks the last reply field, then runs the builder for paymentType. Only "other" or "1",
		 * in any case, let the transfer go on; a blank or any other value shows the account-error
		 * alert. The types own and dw are not handled in the switch and do nothing here.
		 */
		private void routePaymentDetails(String accountNumber, String accountName, String address, String title, String forceOwn) {

			hideKeyboard();


			if (forceOwn.trim().equalsIgnoreCase("") || (!forceOwn.equalsIgnoreCase("other") && !forceOwn.equalsIgnoreCase("1"))) {


				// An alert that is already showing is dismissed so this one takes its place.
				if (dialog7 != null) {
					if (dialog7.isShowing())
						dialog7.dismiss();
					if (dialog7.isShowing())
						return;
				}

				dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.blad_ee_rachunek)));

				styleDialog(dialog7);


				return;
			}
			// The switch uses the field set from the "type" extra, not the reply.
			switch (paymentType) {


				case "sp":
					sendSpPayment(accountNumber, accountName, address, title);
					break;

				case "tax":
					sendTaxPayment(accountNumber, accountName, address, title);
					break;

				case "any":
				case "qr":
					showAnyPaymentDetails(accountNumber, accountName, address, title);
					break;
			}

		}

		/**
		 * Builds the Payment for a transfer between the customer's own accounts, taking the
		 * target's data from otherAccount, and opens PaymentDetailsFragment with type "own". A
		 * blank JSON gives an empty rate list. Any exception is printed and the details screen
		 * does not open.
		 */
		private void showOwnPaymentDetails(String nrRachunkuAdresata, String dekret, String odbiorca, String nazwaKontrahenta, String exchangeJson, String line1, String line2) {

			try {
				hideKeyboard();
				ArrayList<ExchangeRate> exchangeRates = new ArrayList<>();
				if (!exchangeJson.trim().equalsIgnoreCase("")) {
					ExchangeRate[] rates = new Gson().fromJson(exchangeJson, ExchangeRate[].class);
					List<ExchangeRate> rateList = Arrays.asList(rates);
					exchangeRates = new ArrayList<>(rateList);
				}


				payment = new Payment();

				payment.setAccountNumber(selectedAccount4.getNumber());
				payment.setSourceNumber(selectedAccount4.getIban());
				payment.setSourceBankCode(selectedAccount4.getBankCode());
				payment.setSourceName(selectedAccount4.getFirstName() + " " + selectedAccount4.getCurrency());

				payment.setRecipientAccount(otherAccount.getIban());
				payment.setRecipientBankCode(otherAccount.getBankCode());
				payment.setRecipientAddress1(otherAccount.getAddressLine1());
				payment.setRecipientAddress2(otherAccount.getAddressLine2());
				payment.setRecipientCity(otherAccount.getCity());
				payment.setRecipientPostalCode(otherAccount.getPostalCode());
				payment.setCountry(selectedAccount4.getCurrency());
				payment.setSwiftCode(otherAccount.getCurrency());

				payment.setInfo1(line1);
				payment.setInfo2(line2);


				payment.setTitle(String.valueOf(descriptionField.getText()));
				payment.setAmount(String.valueOf(amountField.getText()));
				payment.setCurrency(String.valueOf(currencyLabel.getText()));
				payment.setDate(String.valueOf(titleView.getText()));
				int selectedRadioId = paymentGroup.getCheckedRadioButtonId();
				if (selectedRadioId != -1) {
					RadioButton button = findViewById(selectedRadioId);
					Bill bill = (Bill) button.getTag();
					if (bill != null) {

						if (!bill.getCode().trim().equalsIgnoreCase("")) {
							payment.setExecutionType(bill.getCode());
							payment.setExecutionTypeName(bill.getName());
						}
					}
				}
				payment.setCommission(nrRachunkuAdresata);
				payment.setCommissionCurrency(dekret);
				payment.setFeeText(odbiorca);

				Bundle paymentInfo = new Bundle();
				paymentInfo.putParcelable("payment", payment);
				paymentInfo.putString("typ", "own");
				// The rate list is attached as "progi" only when the source and target currencies
				// differ.
				if (!selectedAccount4.getCurrency().equalsIgnoreCase(otherAccount.getCurrency()))
					paymentInfo.putParcelableArrayList("progi", exchangeRates);
				final String fragmentName = "DETAILS";
				final FragmentTransaction manager = getSupportFragmentManager().beginTransaction();
				final PaymentDetailsFragment paymentDetailsFragment = new PaymentDetailsFragment();
				Fade transition = new android.transition.Fade();

				transition.setDuration(300);

				paymentDetailsFragment.setEnterTransition(transition);
				paymentDetailsFragment.setExitTransition(transition);
				paymentDetailsFragment.setArguments(paymentInfo);


				manager.addToBackStack(fragmentName);
				manager.add(clFragmentHost.getId(), paymentDetailsFragment).commit();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		/**
		 * Builds the foreign Payment: the recipient account upper-cased and without spaces, the
		 * bank name, country and BIC from the IBAN lookup, and the sender's currency as the source
		 * currency. It attaches the rate list as "progi" and opens the details screen with type
		 * "dw".
		 */
		private void showDwPaymentDetails(String accnumberDw, String korespondent, String odbiorcaDw, IBAN iban, String exchangeJson, String line1, String line2) {
			try {
				hideKeyboard();

				// Unlike the own path, the JSON is always parsed and must be an array or empty;
				// empty gives no rates. Anything that throws ends in the empty catch below, and
				// the details screen is not opened.
				ExchangeRate[] rates = new Gson().fromJson(exchangeJson, ExchangeRate[].class);
				List<ExchangeRate> rateList = rates != null ? Arrays.asList(rates) : new ArrayList<ExchangeRate>();
				ArrayList<ExchangeRate> exchangeRates = new ArrayList<>(rateList);
				payment = new Payment();

				payment.setAccountNumber(selectedAccount4.getNumber());
				payment.setSourceNumber(selectedAccount4.getIban());
				payment.setSourceBankCode(selectedAccount4.getBankCode());
				payment.setSourceName(selectedAccount4.getFirstName() + " " + selectedAccount4.getCurrency());

				payment.setRecipientAccount(String.valueOf(recipientAccountField.getText()).toUpperCase().replaceAll(" ", ""));
				payment.setRecipientBank(iban.getNazwa());
				payment.setCountry(iban.getKraj());
				payment.setSwiftCode(iban.getBic());
				payment.setSourceCurrency(selectedAccount4.getCurrency());
				payment.setInfo1(line1);
				payment.setInfo2(line2);
				payment.setRecipientAddress1(String.valueOf(recipientNameField1.getText()));
				payment.setRecipientAddress2(String.valueOf(recipientNameField2.getText()));
				payment.setTitle(String.valueOf(descriptionField.getText()));
				payment.setAmount(String.valueOf(amountField.getText()));
				payment.setCurrency(String.valueOf(currencyLabel.getText()));
				payment.setDate(String.valueOf(titleView.getText()));
				int selectedRadioId = paymentGroup.getCheckedRadioButtonId();
				if (selectedRadioId != -1) {
					RadioButton button = findViewById(selectedRadioId);
					Bill bill = (Bill) button.getTag();
					if (bill != null) {
						if (!bill.getCode().trim().equalsIgnoreCase("")) {

							payment.setExecutionType(bill.getCode());
							payment.setExecutionTypeName(bill.getName());
						}
					}
				}
				payment.setCommission(accnumberDw);
				payment.setCommissionCurrency(korespondent);
				payment.setFeeText(odbiorcaDw);

				if (this.selectedContractor != null) {
					payment.setContractorId(String.valueOf(this.selectedContractor.getId()));
					payment.setContractorName(this.selectedContractor.getName());
					payment.setContractorAddress(this.selectedContractor.getStreet());
				} else {
					payment.setContractorId("");
					payment.setContractorName("");
					payment.setContractorAddress("");
				}

				Bundle paymentInfo = new Bundle();


				paymentInfo.putParcelable("payment", payment);
				paymentInfo.putString("typ", "dw");
				paymentInfo.putParcelableArrayList("progi", exchangeRates);
				final String fragmentName = "DETAILS";
				final FragmentTransaction manager = getSupportFragmentManager().beginTransaction();
				final PaymentDetailsFragment paymentDetailsFragment = new PaymentDetailsFragment();
				Fade transition = new android.transition.Fade();

				transition.setDuration(300);

				paymentDetailsFragment.setEnterTransition(transition);
				paymentDetailsFragment.setExitTransition(transition);
				paymentDetailsFragment.setArguments(paymentInfo);


				manager.addToBackStack(fragmentName);
				manager.add(clFragmentHost.getId(), paymentDetailsFragment).commit();

			} catch (Exception e) {
			}
		}

    /**
     * Sends a foreign transfer once a code has arrived. The code is split by the rule below. On
     * success, the first '#' field of the repository's reply becomes the reference on the result
     * screen, and the sender's transfer list is fetched again.
     */
    private void createPayment(String result, Payment record) {
        // An "error" code sends nothing.
        if (!result.equalsIgnoreCase("error")) {
            String[] values = new String[2];
            int accessLevel = 1;

            try {
                // The level is stored per user under the user id followed by a fixed suffix; a
                // missing or non-numeric value means level 1.
                accessLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception e) {
                accessLevel = 1;
            }

            // From level 2 on, the result may carry a second value after '#'
            try {
                // Example at level 2: "ABC#123" gives ABC and 123, and "ABC#" gives ABC and an
                // empty second value, because the -1 limit keeps trailing empty parts. At level 1,
                // or with '#' at index 0, the whole text becomes the first value and the second is
                // empty.
                if (result.indexOf("#") > 0 && accessLevel >= 2) {
                    values = result.split("#", -1);

                    try {
                        if (values[0] == null) {
                            values[0] = "";
                        }

                        if (values[1] == null) {
                            values[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    values[0] = result;
                    values[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                values[0] = "";
                values[1] = "";
            }

            App.component.repository().sendForeignTransfer(values[0], lastTitle, record, values[1], new ScreenHost<String>() {
                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return PaymentActivity.this;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public void setData(String data) {
                    // Success needs a reply that is neither "error" nor empty and an OK last
                    // response. Anything else shows the rejected result with no reference.
                    if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        try {
                            MedicalRecord record = selectedAccount4;
                            if (record != null) {
                                // Reloads the sender's transfers with the host's active flag set
                                // to false.
                                loadTransaction(record, false);
                            }

                            String[] values = data.split("#");
                            String transactionId = values[0];

                            showResult(true, transactionId);
                        } catch (Exception e) {

                        }
                    } else {
                        showResult(false, "");
                    }
                }

                @Override
                public void refresh() {

                }

                @Override
                public ViewGroup getContainer() {
                    return getContentView();
                }

                @Override
                public Customer getUser() {
                    return null;
                }
            });

        }
    }

    /**
     * This works like createPayment, but it also passes trackingData and deviceId to
     * the service. The result is split by the same access-level rule.
     */
    private void createPaymentWithData(String result, Payment record, String trackingData) {
        if (!result.equalsIgnoreCase("error")) {
            String[] values = new String[2];
            int accessLevel = 1;

            try {
                accessLevel = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception e) {
                accessLevel = 1;
            }

            // From level 2 on, the result may carry a second value after '#'
            try {
                if (result.indexOf("#") > 0 && accessLevel >= 2) {
                    values = result.split("#", -1);

                    try {
                        if (values[0] == null) {
                            values[0] = "";
                        }

                        if (values[1] == null) {
                            values[1] = "";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    values[0] = result;
                    values[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                values[0] = "";
                values[1] = "";
            }

            // The argument order differs from sendForeignTransfer: the Payment comes before
            // lastTitle here, followed by the device data and deviceId.
            App.component.repository().sendDomesticTransfer(values[0], record, lastTitle, values[1], trackingData, deviceId, new ScreenHost<String>() {
                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return PaymentActivity.this;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public void setData(String data) {
                    if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        try {
                            MedicalRecord record = selectedAccount4;
                            if (record != null) {
                                loadTransaction(record, false);
                            }

                            String[] values = data.split("#");
                            String transactionId = values[0];

                            showResult(true, transactionId);
                        } catch (Exception e) {

                        }
                    } else {
                        showResult(false, "");
                    }
                }

                @Override
                public void refresh() {

                }

                @Override
                public ViewGroup getContainer() {
                    return getContentView();
                }

                @Override
                public Customer getUser() {
                    return null;
                }
            });

        }
    }

    /**
     * Requests the transfer list for record. The host reports the active customer as its user and
     * isAfterPayment as its active flag, and ignores the data it receives.
     */
    private void loadTransaction(MedicalRecord record, boolean isAfterPayment) {
        App.component.repository().fetchTransfers(new ScreenHost<String>() {
            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return PaymentActivity.this;
            }

            @Override
            public boolean isActive() {
                return isAfterPayment;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return record;
            }

            @Override
            public void setData(String data) {

            }

            @Override
            public void refresh() {

            }

            @Override
            public ViewGroup getContainer() {
                return getContentView();
            }

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }
        });
    }

    /**
     * Fills the tax form from a chosen tax office: the account number without spaces, the name
     * lines, the form symbol matched by its text, and whether the period section shows. With the
     * third argument false, non-blank names are shown locked. With true, both name lines are shown
     * editable and keep their current text. Any exception is printed.
     */
    private void populatePaymentFields(TaxContractor contractor, String bankName, boolean readOnly) {
        try {
            recipientNameField1.setVisibility(View.GONE);
            recipientNameField2.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);


            // A missing or blank account number hides the account field.
            if (contractor.getAccountNumber() != null) {
                if (!contractor.getAccountNumber().trim().equalsIgnoreCase("")) {
                    recipientAccountField.setText(contractor.getAccountNumber().replace(" ", "").trim());
                } else {
                    recipientAccountField.setVisibility(View.GONE);
                }
            } else {
                recipientAccountField.setVisibility(View.GONE);
            }

            if (!readOnly) {
                if (contractor.getName1() != null && !contractor.getName1().trim().equalsIgnoreCase("")) {
                    headerView.setVisibility(View.VISIBLE);
                    recipientNameField1.setVisibility(View.VISIBLE);
                    recipientNameField1.setText(contractor.getName1().trim());

                    recipientNameField1.setFocusable(false);
                    recipientNameField1.setAlpha(0.5f);
                    recipientNameField1.setCursorVisible(false);
                }

                if (contractor.getName2() != null && !contractor.getName2().trim().equalsIgnoreCase("")) {
                    headerView.setVisibility(View.VISIBLE);
                    recipientNameField2.setVisibility(View.VISIBLE);
                    recipientNameField2.setText(contractor.getName2().trim());

                    recipientNameField2.setFocusable(false);
                    recipientNameField2.setAlpha(0.5f);
                    recipientNameField2.setCursorVisible(false);
                }

                // Selects the entry whose text equals the code, ignoring case; an unknown code
                // selects position 0.
                accountSpinner.setSelection(findSpinnerPosition2(accountSpinner, bankName));

                recipientAccountField.requestFocus();
            } else {
                contentLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                recipientNameField1.setVisibility(View.VISIBLE);
                recipientNameField1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        return false;
                    }
                });
                recipientNameField1.setFocusable(true);
                recipientNameField1.setAlpha(1f);
                recipientNameField1.setCursorVisible(true);
                recipientNameField2.setVisibility(View.VISIBLE);
                recipientNameField2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        return false;
                    }
                });
                recipientNameField2.setFocusable(true);
                recipientNameField2.setAlpha(1f);
                recipientNameField2.setCursorVisible(true);

                accountSpinner.setSelection(findSpinnerPosition2(accountSpinner, bankName));

                recipientAccountField.requestFocus();

            }

            // Show or hide the bank info depending on the selected bank
            ArrayList<ItemDetails> cachedBanks = bankItems;
            // An entry whose title equals the selected symbol decides: inactive hides the period
            // label and section, and active shows them. With no match they keep their current
            // state.
            for (ItemDetails item : cachedBanks) {
                if (item.getTitle().equals(accountSpinner.getSelectedItem().toString())) {
                    if (!item.isActive()) {
                        dateLabelView.setVisibility(View.GONE);
                        extraLayout2.setVisibility(View.GONE);
                    } else {
                        dateLabelView.setVisibility(View.VISIBLE);
                        extraLayout2.setVisibility(View.VISIBLE);

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the result fragment with a reference line and an accepted flag. The same
     * resultContainer instance is reused, and its arguments are replaced each time.
     */
    private void showResult(boolean success, String transactionId) {
        Bundle extras = new Bundle();
        // For example, the id "123" gives " Nr ref. 123", and an empty id leaves only the prefix.
        extras.putString("details", " Nr ref. " + transactionId);
        extras.putBoolean("accepted", success);

        resultContainer.setArguments(extras);
        showFragment(resultContainer);
    }

    /**
     * Returns true only for the d-pad centre key, so all other keys keep their default handling.
     */
    private static boolean isCenterKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the tax-office chooser when the finger lifts, and consumes every event, so the
     * spinner's own dropdown never opens.
     */
    private boolean onFieldTouch(View v, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            showTaxFragment();
        }

        return true;
    }

    /**
     * Shows the form again and pops one fragment when more than one is stacked. With one or none
     * it uses the superclass back handling instead.
     */
    private void goBack() {
        clMainLayout.setVisibility(View.VISIBLE);

        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Back handler for the toolbar arrow and the back key. It shows the form, pops the top
     * fragment if any is stacked, and otherwise leaves through the superclass back handling.
     */
    private void goBackToPrevious() {
        clMainLayout.setVisibility(View.VISIBLE);

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // The title is set from pendingTitle before popping.
            UiHelpers.COMPANION.setupToolbar(this, R.id.payment_toolbar, String.valueOf(pendingTitle), true);
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stacks a fragment without a back-stack name. commitAllowingStateLoss lets the transaction
     * run even after the state is saved, where commit would throw.
     */
    private void showFragment(androidx.fragment.app.Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack((String) null);
        transaction.add(clFragmentHost.getId(), fragment).commitAllowingStateLoss();
    }

    /**
     * Builds the alert for a date in the past: a title upper-cased with the Polish locale, an OK
     * button, no second button, accent colours and callbacks that do nothing.
     */
    private ConfirmDialogParams createWarningDialog() {
        confirmDialog = new ConfirmDialogParams(this, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), getString(R.string.wrond_date), getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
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
        });

        return confirmDialog;
    }

    /**
     * Stacks a new ConfirmFragment with a 300 ms fade under the name CONFIRM.
     */
    private void showConfirmFragment() {
        if (!confirmContainer.isAdded()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ConfirmFragment confirmFragment = new ConfirmFragment();
            Fade fade = new Fade();
            fade.setDuration(300);
            confirmFragment.setEnterTransition(fade);
            confirmFragment.setExitTransition(fade);

            transaction.addToBackStack("CONFIRM");
            transaction.add(clFragmentHost.getId(), confirmFragment).commit();
        }
    }

    /**
     * Shows the description of the execution option checked now, and shows it again on every
     * change, decoding it as showSelectedPaymentInfo does.
     */
    private void setupBankSelection() {
        showSelectedPaymentInfo(paymentGroup);
        paymentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selectedId = paymentGroup.getCheckedRadioButtonId();
                RadioButton selectedOption = findViewById(selectedId);
                Bill bill = (Bill) selectedOption.getTag();

                if (bill != null) {
                    byte[] data = Base64.decode(bill.getDescription().getBytes(), Base64.DEFAULT);
                    if (containsHtmlTag(new String(data))) {
                        String htmlContent = new String(data);
                        if ((htmlContent.contains("<body>")) && (htmlContent.contains("</body>"))) {

                            Pattern pattern2 = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                            Matcher matcher2 = pattern2.matcher(htmlContent);
                            matcher2.find();

                            htmlContent = matcher2.group(1);
                        }
                        Spanned result = null;
                        if (Build.VERSION.SDK_INT >= 24) {
                            result = Html.fromHtml(htmlContent, 0);
                        } else {
                            result = Html.fromHtml(htmlContent);
                        }

                        descriptionView.setText(result);
                        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
                        descriptionView.setLinksClickable(true);
                    } else {
                        String text2 = new String(data);
                        descriptionView.setText(text2);
                    }
                } else {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Closes the soft keyboard of the focused view; does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the barcode detector with the fixed format option, wraps it in a
     * BarcodeFrameProcessor whose results go to createBarcodeListener, and attaches the preview.
     * It can run on a worker thread. Any exception is printed and the scanner stays off.
     */
    private void startBarcodeScanner() {
        try {
            FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder().setBarcodeFormats(256).build();
            FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);

            cameraSource = new CameraSource(this, graphicOverlay);
            cameraSource.setFacing(0);

            barcodeProcessor = new BarcodeFrameProcessor(detector);
            barcodeProcessor.setResultListener(createBarcodeListener());

            cameraSource.setFrameProcessor(barcodeProcessor);
            attachCameraPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the preview only when the source, the preview and the overlay all exist. An
     * IOException releases and clears cameraSource, so later calls skip until startBarcodeScanner
     * builds a new one.
     */
    private void attachCameraPreview() {
        try {
            if ((cameraSource != null) && (cameraPreview != null) && (graphicOverlay != null)) {
                try {
                    cameraPreview.start(cameraSource, graphicOverlay);
                } catch (IOException e) {
                    e.printStackTrace();

                    cameraSource.release();
                    cameraSource = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the frame animation and the preview, and releases the camera; failures are ignored.
     */
    private void stopCamera() {
        try {
            if (loadingAnimation != null) {
                loadingAnimation.stop();
            }

            if (cameraPreview != null) {
                cameraPreview.stop();
            }

            if (cameraSource != null) {
                cameraSource.release();
            }
        } catch (Exception e) {

        }
    }

    private void checkPhoneStatePermission() {
        // When a rationale should be shown, showPermissionRationale runs instead of the permission
        // request. The request uses code 0.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
            showPermissionRationale();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 0);
        }
    }

    /**
     * Runs on the thread that startDeviceCollection starts. It stores the collector's output in
     * deviceInfo, which onFilter later sends with domestic transfers.
     */
    private void collectDeviceInfo() {
        try {
            String collected = deviceCollector.collect();
            deviceCollector.getVersion();
            // On TelraNixException, deviceInfo keeps its previous value, which is ""
            // at first.
            deviceInfo = collected;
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

    /**
     * Posts a message to scanHandler. Its handler does not read the bundle and retries the preview
     * when a preview view exists.
     */
    private void sendCameraPermissionDenied() {
        Message msg = scanHandler.obtainMessage();
        Bundle bundle = new Bundle();
        // Receivers of scanHandler see CAMERA_PERMISSION_GRANTED set to false.
        bundle.putBoolean("CAMERA_PERMISSION_GRANTED", false);
        msg.setData(bundle);
        scanHandler.sendMessage(msg);
    }

    /**
     * Returns the position of the first item whose text equals value, ignoring case, or 0 when
     * none does. Callers cannot tell a miss from a match at position 0.
     */
    private int findSpinnerPosition2(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Positive button of the rationale dialog; it asks for READ_PHONE_STATE again with request
     * code 0.
     */
    private void onWarningConfirmed(DialogInterface dialog, int which) {
        requestPermission();
    }

    /**
     * Calendar icon handler of the foreign form; it shows the date picker once.
     */
    private void onHelpClicked(View v) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), "" + titleView);
        }
    }

    /**
     * Rebuilds the execution-option radio buttons from the cached Bills. Each button's id is its
     * index and its tag is its Bill, which the submit handlers and builders read back. Nothing
     * changes when the cache is empty.
     */
    private void populateBanks(RadioGroup paymentOptions) {
        if (App.component.app().getBills().size() > 0) {
            ArrayList<Bill> banks = App.component.app().getBills();

            paymentOptions.removeAllViews();

            for (int i = 0; i < banks.size(); i++) {
                RadioButton button = new RadioButton(this);
                button.setText(banks.get(i).getName());
                button.setId(i);
                button.setTag(banks.get(i));
                paymentOptions.addView(button);
                if (banks.get(i).getCode().trim().equalsIgnoreCase("ELIXIR")) {
                    paymentOptions.check(button.getId());
                } else {
                    paymentOptions.check(0);
                }
                if (getString(R.string.bank_knr).equalsIgnoreCase("9511")) {
                    button.setTypeface(ResourcesCompat.getFont(this, R.font.poppinsregular));
                }
            }
        }
    }

    /**
     * Builds the tax Payment and opens PaymentDetailsFragment with type "tax". Besides the form
     * fields, it stores the identifier type and value, the period text, the form symbol, and a
     * structured title /TI/type letter and id/OKR/period code/SFP/symbol, with /TXT/text added
     * when a text is entered.
     */
    private void sendTaxPayment( String eop, String addr, String ap, String eop2) {

        this.payment = new Payment();
        this.payment.setAccountNumber(this.selectedAccount4.getNumber());
        this.payment.setSourceName(this.selectedAccount4.getName());
        this.payment.setSourceName(this.selectedAccount4.getOwnerName());
        this.payment.setSourceBalance(this.selectedAccount4.getBalance() + " " + this.selectedAccount4.getCurrency());
        this.payment.setRecipientAccount(String.valueOf(this.recipientAccountField.getText()));
        this.payment.setRecipientBank(eop2);
        this.payment.setRecipientName1(String.valueOf(this.recipientNameField1.getText()));
        this.payment.setRecipientAddress1(String.valueOf(this.recipientNameField2.getText()));
        this.payment.setTitle(String.valueOf(this.descriptionField.getText()));
        this.payment.setAmount(String.valueOf(this.amountField.getText()));
        this.payment.setCurrency(String.valueOf(this.currencyLabel.getText()));
        this.payment.setDate(String.valueOf(this.titleView.getText()));
        int radioButtonID = this.paymentGroup.getCheckedRadioButtonId();
        if (radioButtonID != -1) {
            Bill bill = (Bill) ((RadioButton) findViewById(radioButtonID)).getTag();
            if (bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {
                this.payment.setExecutionType(bill.getCode());
                this.payment.setExecutionTypeName(bill.getName());
            }
        }
        this.payment.setTaxIdType(this.accountSpinner2.getSelectedItem().toString());
        this.payment.setTaxId(String.valueOf(this.descriptionInput.getText()));
        // Period code: last two digits of the year, period letter and period number
        String suffix;
        // A hasPeriod of 0 means the tax form takes no period. The code becomes "0" and the
        // period text becomes empty.
        if (this.hasPeriod != 0) {
            // Example: a year item ending in "24", the type "kwartał" and the value "2" give the
            // code "24K2" and the period text made of the year item, "KWARTAŁ" and "2". An unknown
            // type text gives an empty code.
            String period_type = this.periodSpinner2.getSelectedItem().toString();
            if (period_type.trim().equalsIgnoreCase("rok")) {
                this.payment.setPeriod(this.periodSpinner.getSelectedItem().toString() + " " + this.periodSpinner2.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")));
                suffix = this.periodSpinner.getSelectedItem().toString().substring(2);
                suffix = suffix + "R";
            } else if (period_type.trim().equalsIgnoreCase("dzień")) {
                this.payment.setPeriod(this.periodSpinner.getSelectedItem().toString() + " " + this.periodSpinner2.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + this.periodDayField.getText());
                suffix = this.periodSpinner.getSelectedItem().toString().substring(2);
                suffix = suffix + "J";
                suffix = suffix + this.periodDayField.getText();
            } else if (period_type.trim().equalsIgnoreCase("miesiąc")) {
                this.payment.setPeriod(this.periodSpinner.getSelectedItem().toString() + " " + this.periodSpinner2.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + this.periodValueSpinner.getSelectedItem().toString());
                suffix = this.periodSpinner.getSelectedItem().toString().substring(2);
                suffix = suffix + "M";
                suffix = suffix + this.periodValueSpinner.getSelectedItem().toString();
            } else if (period_type.trim().equalsIgnoreCase("kwartał")) {
                this.payment.setPeriod(this.periodSpinner.getSelectedItem().toString() + " " + this.periodSpinner2.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + this.periodValueSpinner.getSelectedItem().toString());
                suffix = this.periodSpinner.getSelectedItem().toString().substring(2);
                suffix = suffix + "K";
                suffix = suffix + this.periodValueSpinner.getSelectedItem().toString();
            } else if (period_type.trim().equalsIgnoreCase("półrocze")) {
                this.payment.setPeriod(this.periodSpinner.getSelectedItem().toString() + " " + this.periodSpinner2.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + this.periodValueSpinner.getSelectedItem().toString());
                suffix = this.periodSpinner.getSelectedItem().toString().substring(2);
                suffix = suffix + "P";
                suffix = suffix + this.periodValueSpinner.getSelectedItem().toString();
            } else if (period_type.trim().equalsIgnoreCase("dekada")) {
                this.payment.setPeriod(this.periodSpinner.getSelectedItem().toString() + " " + this.periodSpinner2.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " + this.periodValueSpinner.getSelectedItem().toString());
                suffix = this.periodSpinner.getSelectedItem().toString().substring(2);
                suffix = suffix + "D";
                suffix = suffix + this.periodValueSpinner.getSelectedItem().toString();
            } else {
                suffix = "";
            }
        } else {
            suffix = "0";
            this.payment.setPeriod("");
        }
        // Identifier types map to the one-character prefix placed after /TI/; any text outside the
        // listed types gets no prefix.
        String st_type = this.accountSpinner2.getSelectedItem().toString().trim();
        String st_type2 = "P";
        switch (st_type) {
            case "PESEL":
                st_type2 = "P";
                break;
            case "Dowód Osobisty":
                st_type2 = "1";
                break;
            case "Paszport":
                st_type2 = "2";
                break;
            case "NIP":
                st_type2 = "N";
                break;
            case "REGON":
                st_type2 = "R";
                break;
            default:
                st_type2 = "";
                break;
        }
        this.payment.setFormSymbol(String.valueOf(this.accountSpinner.getSelectedItem().toString()));
        this.payment.setTitle(String.valueOf(this.descriptionField.getText()));
        String temp;
        // Example: NIP with id 1234567890, period code 24K2, symbol S and text T give
        // "/TI/N1234567890/OKR/24K2/SFP/S/TXT/T"; with no text, everything from /TXT/ on is left
        // out.
        if (!String.valueOf(this.descriptionField.getText()).trim().equalsIgnoreCase(""))
            temp = "/TI/" + st_type2 + String.valueOf(this.descriptionInput.getText()) + "/OKR/" + suffix + "/SFP/" + String.valueOf(this.accountSpinner.getSelectedItem().toString()) + "/TXT/" + String.valueOf(this.descriptionField.getText());
        else
            temp = "/TI/" + st_type2 + String.valueOf(this.descriptionInput.getText()) + "/OKR/" + suffix + "/SFP/" + String.valueOf(this.accountSpinner.getSelectedItem().toString());


        // The structured title replaces the plain title set a few steps earlier.
        this.payment.setTitle(temp);
        this.payment.setCommission(eop);
        this.payment.setCommissionCurrency(addr);
        this.payment.setFeeText(ap);
        Bundle b = new Bundle();
        b.putParcelable("payment", this.payment);
        b.putString("typ", "tax");
        FragmentTransaction xa = getSupportFragmentManager().beginTransaction();
        PaymentDetailsFragment fr = new PaymentDetailsFragment();
        Fade fade = new Fade();
        fade.setDuration(300);
        fr.setEnterTransition(fade);
        fr.setExitTransition(fade);
        fr.setArguments(b);
        xa.addToBackStack("DETAILS");
        xa.add(this.clFragmentHost.getId(), fr).commit();
    }

    /**
     * Copies a chosen contractor into the recipient fields and sets the toolbar title from
     * pendingTitle.
     */
    private void fillRecipient(Contractor2 c) {
        try {
            UiHelpers.Companion companion = UiHelpers.COMPANION;
            companion.setupToolbar(this, R.id.payment_toolbar, String.valueOf(this.pendingTitle), true);
            this.recipientAccountField.setText(c.getAccountNumber().replace(" ", "").trim());
            // Name parts are joined with a space, so two blank parts still give " ".
            this.recipientNameField1.setText(c.getName1() + " " + c.getName2());
            this.recipientNameField2.setText(c.getName3() + " " + c.getName4());
            // Non-blank title lines are joined with single spaces; for example "Invoice", "" and
            // "7" give "Invoice 7". The title is replaced only when the result is non-blank.
            String addr = "";
            if (!c.getTitleLine1().trim().equalsIgnoreCase("")) addr = c.getTitleLine1();
            if (!c.getTitleLine2().trim().equalsIgnoreCase("")) addr = addr + " " + c.getTitleLine2();
            if (!c.getTitleLine3().trim().equalsIgnoreCase("")) addr = addr + " " + c.getTitleLine3();
            if (!c.getTitleLine4().trim().equalsIgnoreCase("")) addr = addr + " " + c.getTitleLine4();
            if (!addr.trim().equalsIgnoreCase(""))
                this.descriptionField.setText(String.valueOf(addr));
            // A blank amount or "0" keeps whatever amount is already typed. Any exception, such as
            // a null getter, is swallowed, and the fields already filled stay as they are.
            if (!c.getAmount().trim().equalsIgnoreCase("") && !c.getAmount().trim().equalsIgnoreCase("0"))
                this.amountField.setText(String.valueOf(c.getAmount()));
        } catch (Exception e) {
        }
    }

    /**
     * The centre key opens the tax-office chooser and is consumed; other keys pass through.
     */
    private boolean handleKey(View view, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            showTaxFragment();
            return true;
        }
        return false;

    }

    /**
     * Date field handler of the foreign form.
     */
    private void openDatePicker(View view) {
        if (!this.datePicker.isAdded())
            this.datePicker.show(getSupportFragmentManager(), "" + this.titleView);
    }

    /**
     * Fills the group with two speed options whose Bills have empty codes. Which pair of names is
     * used depends on the order's bank name and the bank_knr resource, and loadIbanInfo compares
     * against the same two pairs. check(0) runs on each pass and leaves the first button checked.
     */
    private void populateDeliveryOptions(RadioGroup radioGroup) {
        List<Bill> deliveryOptions = new ArrayList<>();
        if(App.component.session().getCurrentOrder().getBankInfo().getName().equalsIgnoreCase("BPS") ||  this.getResources().getString(R.string.bank_knr).equalsIgnoreCase("8003")) {
            deliveryOptions.add(new Bill("", "Standardowa", ""));
            deliveryOptions.add(new Bill("", "Pilna", ""));
        }else {
            deliveryOptions.add(new Bill("", "Normalna", ""));
            // The trailing space in this name is removed by trim() in loadIbanInfo before the
            // comparison.
            deliveryOptions.add(new Bill("", "Przyśpieszona ", ""));
        }

        radioGroup.removeAllViews();
        for (int i = 0; i < deliveryOptions.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(deliveryOptions.get(i).getName());
            radioButton.setId(i);
            radioButton.setTag(deliveryOptions.get(i));
            radioGroup.addView(radioButton);
            radioGroup.check(0);
            if(this.getString(R.string.bank_knr).equalsIgnoreCase("9511"))
                radioButton.setTypeface(androidx.core.content.res.ResourcesCompat.getFont(this, R.font.poppinsregular));
        }
    }

    /**
     * Clears the cached menu sections, loads contractor groups for the two arguments and, on a
     * non-empty OK reply, stacks the group chooser.
     */
    private void verifyPayment(final String eop, final String addr) {
        App.component.app().setMenuSections(new ArrayList<MenuSection>());
        App.component.repository().loadContractorGroups(eop, addr, new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (data != null && !data.trim().equalsIgnoreCase("") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    showContractorGroupFragment();
                }
            }

            @Override
            public void refresh() {

            }

            @Override
            public ViewGroup getContainer() {
                return getContentView();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return PaymentActivity.this;
            }
        });
    }

    /**
     * Loads the recipients of group eop and, on a non-empty OK reply, opens the contractor chooser
     * for that group with od_code as the query.
     */
    private void verifyPaymentWithCode(final String eop, final String addr, final String od_code) {

        App.component.repository().fetchRecipients(eop, addr, od_code, new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (data != null && !data.trim().equalsIgnoreCase("") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                    openContractorChooser(eop,od_code);
                }
            }

            @Override
            public void refresh() {

            }

            @Override
            public ViewGroup getContainer() {
                return getContentView();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return PaymentActivity.this;
            }
        });
    }

    /**
     * Builds the split Payment and opens the details screen with type "sp". The title is
     * /VAT/vat/IDC/nip/INV/invoice/TXT/text, and /TXT/ is added even when the text is empty.
     * Contractor id, code and group come from selectedContractor. Any exception is swallowed and
     * the details screen does not open.
     */
    private void sendSpPayment(String eop, String addr, String ap, String eop2) {
        try {

            this.payment = new Payment();
            this.payment.setAccountNumber(this.selectedAccount4.getNumber());
            this.payment.setSourceName(this.selectedAccount4.getName());
            this.payment.setSourceName(this.selectedAccount4.getOwnerName());
            this.payment.setSourceBalance(this.selectedAccount4.getBalance() + " " + this.selectedAccount4.getCurrency());
            this.payment.setRecipientAccount(String.valueOf(this.recipientAccountField.getText()));
            this.payment.setRecipientBank(eop2);
            this.payment.setRecipientName1(String.valueOf(this.recipientNameField1.getText()));
            this.payment.setRecipientAddress1(String.valueOf(this.recipientNameField2.getText()));
            this.payment.setCurrency(String.valueOf(this.currencyLabel.getText()));
            this.payment.setDate(String.valueOf(this.titleView.getText()));

            int radioButtonID = this.paymentGroup.getCheckedRadioButtonId();
            if (radioButtonID != -1) {
                Bill bill = (Bill) ((RadioButton) findViewById(radioButtonID)).getTag();
                if (bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {
                    this.payment.setExecutionType(bill.getCode());
                    this.payment.setExecutionTypeName(bill.getName());
                }
            }
            this.payment.setGrossAmount(String.valueOf(this.grossAmountEdit.getText()));
            this.payment.setVatAmount(String.valueOf(this.spVatAmountField.getText()));
            this.payment.setInvoiceNumber(String.valueOf(this.invoiceField.getText()));
            this.payment.setNip(String.valueOf(this.idcField.getText()));
            this.payment.setAdditionalInfo(String.valueOf(this.spDescriptionField.getText()));

            this.payment.setTitle("/VAT/" + this.spVatAmountField.getText() + "/IDC/" + this.idcField.getText() + "/INV/" + this.invoiceField.getText() + "/TXT/" + this.spDescriptionField.getText());

            this.payment.setCommission(eop);
            this.payment.setCommissionCurrency(addr);
            this.payment.setFeeText(ap);


            if (this.selectedContractor != null) {
                this.payment.setContractorId(String.valueOf(this.selectedContractor.getId()));
                this.payment.setContractorCode(this.selectedContractor.getCode());
                this.payment.setContractorGroup(this.selectedContractor.getGroupName());
            } else {
                this.payment.setContractorId("");
                this.payment.setContractorCode("");
                this.payment.setContractorGroup("");
            }
            Bundle b = new Bundle();
            b.putParcelable("payment", this.payment);
            b.putString("typ", "sp");
            FragmentTransaction xa = getSupportFragmentManager().beginTransaction();
            PaymentDetailsFragment fr = new PaymentDetailsFragment();
            Fade fade = new Fade();
            fade.setDuration(300);
            fr.setEnterTransition(fade);
            fr.setExitTransition(fade);
            fr.setArguments(b);
            xa.addToBackStack("DETAILS");
            xa.add(this.clFragmentHost.getId(), fr).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Contractor button of the foreign form. It passes "false" as the second argument, where the
     * other forms pass "true".
     */
    private void sendDefault(View view) {
        verifyPayment("0", "false");
    }

    /**
     * Sender chooser of the foreign form, under request 9004 in "fr" mode.
     */
    private void openChooseBill( final View view) {
        Intent i = new Intent(this, ChooseBillActivity.class);

                i.putExtra("wyk", "fr");
        this.startActivityForResult(i, 9004);
    }

    /**
     * Counts the customer's visible RA accounts, looks up the views that all forms share, then
     * runs the form setup for type. Types without a case, such as "zus" or "", get no specific
     * form. Each setup uses the views found here and may replace some of them with its own.
     */
    private void setupForType(String type) {

        View contentView = LayoutInflater.from(this).inflate(R.layout.wait_dialog, null);
        this.progressHandler = AppUtils.createDialogWrapper(this, contentView, false);

        List<MedicalRecord> accountList = App.component.app().findActiveItem().getAccounts();
        for (MedicalRecord accountList12 : accountList) {

            // PLN accounts raise contractorCount and other currencies raise contractorIndex; the
            // permission flags raise accountCount, activeAccountCount and groupIndex.
            if (accountList12.getType().equalsIgnoreCase("RA") && !accountList12.isHidden()) {
                if (accountList12.getCurrency().equalsIgnoreCase("PLN"))
                    contractorCount++;
                else
                    contractorIndex++;


                if (accountList12.isTransferAllowed() || accountList12.isExternalTransferAllowed())
                    this.accountCount++;
                if (accountList12.isOwnTransferAllowed())
                    this.activeAccountCount++;
                if (accountList12.isTaxTransferAllowed())
                    this.groupIndex++;
            }
        }


        this.clFragmentHost = (ConstraintLayout) findViewById(R.id.payment_container);
        this.clMainLayout = (ConstraintLayout) findViewById(R.id.payment_root);
        this.toolbar = (MyToolbar) findViewById(R.id.payment_toolbar);
        // The toolbar's back arrow does the same as the back key.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                goBackToPrevious();
            }
        });
        this.headerTextView = findViewById(R.id.payment_tax_type_label);
        this.cardLayout = findViewById(R.id.payment_tax_type);
        this.accountTypeGroup = findViewById(R.id.payment_tax_radio_group);
        this.billChooserLayout = findViewById(R.id.payment_sender_bill_item);
        this.arrowView = findViewById(R.id.payment_sender_bill_item_image);
        this.accountNameView = findViewById(R.id.payment_sender_bill_item_title);
        this.accountNumberView = findViewById(R.id.payment_sender_bill_item_account);
        this.availableFundsView = findViewById(R.id.payment_sender_bill_item_balance);
        this.accountPickerLayout = findViewById(R.id.payment_recipient_bill_item);
        this.iconView = findViewById(R.id.payment_recipient_bill_item_image);
        this.recipientBillTitle = findViewById(R.id.payment_recipient_bill_item_title);
        this.recipientBillAccount = findViewById(R.id.payment_recipient_bill_item_account);
        this.recipientBillBalance = findViewById(R.id.payment_recipient_bill_item_balance);
        this.contentLayout = findViewById(R.id.payment_recipient_full_form);
        this.headerView = findViewById(R.id.payment_recipient_full_form_name_label);
        this.chooseButton = findViewById(R.id.payment_recipient_full_form_contractor_image_view);
        // The contractor icon is the default; the tax form replaces it with the tax-office icon.
        this.chooseButton.setImageResource(R.drawable.ic_kontrahent);
        this.accountSearchLayout = findViewById(R.id.payment_details);
        this.accountLayout = findViewById(R.id.payment_tax_details);
        this.fullNameLayout = findViewById(R.id.payment_sp_details);
        this.extraLayout = findViewById(R.id.payment_fr_details);

        // Default form widgets. Most type setups point these fields at their own included views
        // instead.
        this.descriptionField = findViewById(R.id.inc_payment_title);


        this.amountField = findViewById(R.id.inc_payment_amount);

        this.currencyLabel = findViewById(R.id.inc_payment_currency);

        this.titleView = findViewById(R.id.inc_payment_date);

        this.calendarIcon = findViewById(R.id.inc_payment_image);
        this.dateLabelView = findViewById(R.id.inc_payment_type_label);
        this.paymentGroup = findViewById(R.id.inc_payment_type_group);
        this.descriptionView = findViewById(R.id.inc_payment_type_details);
        this.addAddressButton =  findViewById(R.id.add_recipient_adress);
        this.premiumLayout = (ConstraintLayout) findViewById(R.id.kontr_checkbox_item);
        this.checkBox = findViewById(R.id.kontr_checkbox_checkbox);
        // The checkbox row stays hidden unless a form shows it for API version 10 or above.
        this.premiumLayout.setVisibility(View.GONE);

        this.submitButton = (MyButton) findViewById(R.id.payment_send_button);
        switch (type) {
            case "tax":
                this.setupTaxTransferForm();
                break;
            case "sp":
                this.setupSplitTransferForm();
                break;
            case "qr":
                this.setupQrTransferForm();
                break;
            case "any":
                this.setupStandardTransferForm();
                break;
            case "own":
                this.setupOwnTransferForm();
                break;
            case "dw":
                this.getTagList();
                break;

        }
    }

    // Parses "/VAT/.../IDC/.../INV/...[/TXT/...]" transfer data into the split-payment fields
    private void parseTransferReference(String rawData) {
        String invoiceNumber = "";
        String description = "";
        // Example: "/VAT/23,00/IDC/1234567890/INV/F1/TXT/note" gives VAT "23,00", NIP
        // "1234567890", invoice "F1" and text "note". All "//" pairs are removed before splitting.
        String processedData = rawData.replace("//", "");
        String idcNumber;
        String vatPercent;
        // /TXT/ is accepted at any index; without it the text stays empty.
        if (processedData.indexOf("/TXT/") >= 0) {
            String[] textSplit = processedData.split("/TXT/");
            description = textSplit[1];
            String[] invSplit = textSplit[0].split("/INV/");
            invoiceNumber = invSplit[1];
            String[] idcSplit = invSplit[0].split("/IDC/");
            idcNumber = idcSplit[1];
            vatPercent = idcSplit[0].split("/VAT/")[1];
        } else {
            String[] invSplit = processedData.split("/INV/");
            invoiceNumber = invSplit[1];
            String[] idcSplit = invSplit[0].split("/IDC/");
            idcNumber = idcSplit[1];
            vatPercent = idcSplit[0].split("/VAT/")[1];
        }
        spVatAmountField.setText(vatPercent);
        invoiceField.setText(invoiceNumber);
        idcField.setText(idcNumber);
        spDescriptionField.setText(description);
    }

    /**
     * Address toggle bound by the split-payment form.
     */
    private void toggleRecipientAddress2(View targetView) {
        if (recipientNameField2.getVisibility() == View.GONE) {
            recipientNameField2.setVisibility(View.VISIBLE);
            addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
        } else if (recipientNameField2.getVisibility() == View.VISIBLE) {
            addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
            recipientNameField2.setVisibility(View.GONE);
        }
    }

    /**
     * Submit handler of the split form. It validates, then requests the fee only when the checked
     * option carries a Bill with a non-blank code.
     */
    private void submitCheckedTransfer(View clickedView) {
        if (!validateVatInvoice()) {
            return;
        }
        int checkedId = paymentGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton selectedButton = findViewById(checkedId);
            Bill selectedSource = (Bill) selectedButton.getTag();
            if (selectedSource != null && !selectedSource.getCode().trim().equalsIgnoreCase("")) {
                searchContractor(selectedSource.getCode(), paymentType, "");
            }
        }
    }

    /**
     * Date field handler of the split form.
     */
    private void retrySendTransfer(View weakReference) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), titleView + "");
        }
    }

    /**
     * Calendar icon handler of the split form.
     */
    private void sendTransferI(View receivedView) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), titleView + "");
        }
    }

    // Parses "/TI/.../OKR/.../SFP/...[/TXT/...]" tax transfer data into the tax form fields
    private void parseTaxTransferCode(String rawData) {
        String taxId = "";
        String taxPeriod = "";
        String bankAcct = "";
        String description = "";
        try {
            // Example: "/TI/N1234567890/OKR/24M03/SFP/S1/TXT/note" gives id "N1234567890", period
            // "24M03", symbol "S1" and text "note". Non-alphanumeric characters are stripped from
            // the first three.
            String processed = rawData.replace("//", "");
            // Here /TXT/ must start after index 0.
            if (processed.indexOf("/TXT/") > 0) {
                String[] splitTxt = processed.split("/TXT/");
                String[] splitSfp = splitTxt[0].split("/SFP/");
                String[] splitOkr = splitSfp[0].split("/OKR/");

                taxId = splitOkr[0].split("/TI/")[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
                taxPeriod = splitOkr[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
                bankAcct = splitSfp[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
                description = splitTxt[1].replace("//", "");
            } else {
                String[] splitSfp = processed.split("/SFP/");
                String[] splitOkr = splitSfp[0].split("/OKR/");

                taxId = splitOkr[0].split("/TI/")[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
                taxPeriod = splitOkr[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
                bankAcct = splitSfp[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
            }

            // First character of the identifier tells its type
            switch (taxId.substring(0, 1)) {
                case "N":
                    accountSpinner2.setSelection(findSpinnerPosition2(accountSpinner2, "NIP"));
                    break;
                case "R":
                    accountSpinner2.setSelection(findSpinnerPosition2(accountSpinner2, "REGON"));
                    break;
                case "P":
                    accountSpinner2.setSelection(findSpinnerPosition2(accountSpinner2, "PESEL"));
                    break;
                case "1":
                    accountSpinner2.setSelection(findSpinnerPosition2(accountSpinner2, "Dowód Osobisty"));
                    break;
                case "2":
                    accountSpinner2.setSelection(findSpinnerPosition2(accountSpinner2, "Paszport"));
                    break;
                default:
                    break;
            }
            // A period code holds two year digits, a type letter at index 2, and then the value.
            // For example, "24M03" selects the month type, keeps "03" pending and looks for the
            // year item ending in "24".
            if (!taxPeriod.trim().equalsIgnoreCase("0")) {
                String periodCode = taxPeriod.substring(2, 3);
                switch (periodCode) {
                    case "R":
                        periodSpinner2.setSelection(findSpinnerPosition2(periodSpinner2, "rok"));
                        break;
                    case "P":
                        periodSpinner2.setSelection(findSpinnerPosition2(periodSpinner2, "półrocze"));
                        break;
                    case "K":
                        periodSpinner2.setSelection(findSpinnerPosition2(periodSpinner2, "kwartał"));
                        break;
                    case "M":
                        periodSpinner2.setSelection(findSpinnerPosition2(periodSpinner2, "miesiąc"));
                        break;
                    case "D":
                        periodSpinner2.setSelection(findSpinnerPosition2(periodSpinner2, "dekada"));
                        break;
                    case "J":
                        periodSpinner2.setSelection(findSpinnerPosition2(periodSpinner2, "dzień"));
                        break;
                    default:
                        break;
                }
                // The value waits in pendingPeriodValue because the value spinner gets its adapter
                // only when onItemSelected sees the period type.
                pendingPeriodValue = taxPeriod.substring(3);
                periodSpinner.setSelection(findSpinnerPosition(periodSpinner, taxPeriod.substring(0, 2)));
                pendingPeriodIndex = periodSpinner2.getSelectedItemPosition();
                hasPeriod = 1;
            } else if (taxPeriod.trim().equalsIgnoreCase("0")) {
                periodSpinner.setVisibility(View.GONE);
                periodSpinner2.setVisibility(View.GONE);
                periodValueSpinner.setVisibility(View.GONE);
            }
            // The first character is the type letter, so only the rest is the identifier.
            descriptionInput.setText(taxId.substring(1));
            // The form-symbol spinner is switched to a one-item adapter that holds the parsed
            // symbol.
            ArrayList<String> accounts = new ArrayList<>();
            accounts.add(bankAcct.replace(" ", "").replace("/", ""));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, accounts);
            accountSpinner.setAdapter(adapter);
            accountSpinner.setSelection(0);

            if (processed.indexOf("/TXT/") > 0) {
                descriptionField.setText(description);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Wraps a message in alert parameters: the warning title upper-cased with the Polish locale,
     * an OK button, no second button, accent colours and callbacks that do nothing. The result is
     * also kept in alertDialog.
     */
    private ConfirmDialogParams createMessageDialog(String message) {
        this.alertDialog = (new ConfirmDialogParams(this, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), message, getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override
            public void onNeutralClick() { }
            @Override
            public void onNegativeClick() { }
            @Override
            public void onPositiveClick() { }
            @Override
            public void onDismiss() { }
        }));
        return this.alertDialog;
    }

    /**
     * Contractor button of the split form; it opens the contractor groups.
     */
    private void chooseDefaultPeriod(View sourceView) {
        verifyPayment("0", "true");
    }

    /**
     * Sender chooser of the split form, under request 9004 in "sp" mode.
     */
    private void chooseBillDomestic(View target) {
        Intent billIntent = new Intent(this, ChooseBillActivity.class);
        billIntent.putExtra("wyk", "sp");
        startActivityForResult(billIntent, 9004);
    }

    /**
     * Loads the execution options for the given code, which is lastTitle from onCreate. On an OK
     * reply and an OK session response, a non-empty list becomes radio buttons, with the first
     * checked and its description shown. An empty list hides the label, the group and the
     * description.
     */
    private void checkServiceStatus(String accountId) {
        App.component.repository().fetchPaymentMethods(new ScreenHost<String>() {
            @Override
            public void setData(String data) {
                if (data.equalsIgnoreCase("OK")) {
                    String bankServiceData = App.component.session().getSession().getLastResponse().getResult();
                    if (bankServiceData.equalsIgnoreCase("OK")) {
                        if (App.component.app().getBills().size() > 0) {
                            populateBanks(paymentGroup);
                            // check(0) relies on populateBanks giving the first button the id 0.
                            paymentGroup.check(0);
                            setupBankSelection();
                        } else {
                            dateLabelView.setVisibility(View.GONE);
                            paymentGroup.setVisibility(View.GONE);
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public ViewGroup getContainer() {
                return getContentView();
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return PaymentActivity.this;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void refresh() { }
            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }
            @Override
            public Customer getUser() {
                return null;
            }
            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }
        }, accountId);
    }

    private void toggleRecipientAddressSection(View triggerView) {
        if (recipientNameField2.getVisibility() == View.GONE) {
            recipientNameField2.setVisibility(View.VISIBLE);
            addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
        } else if (recipientNameField2.getVisibility() == View.VISIBLE) {
            addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
            recipientNameField2.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up bank data for a foreign account. When refresh is called the wait dialog shows. The
     * reply is Base64 of JSON and is parsed leniently into iban. A SEPA flag of "True" runs
     * validateForm again and sends the fee request with DW or DWP, chosen by the checked option's
     * name, and the BIC as third argument. Any other flag shows the alert for an account this
     * transfer cannot use.
     */
    private void loadIbanInfo(String accountNumber) {
        App.component.repository().getIbanInfo(accountNumber, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                throw new UnimplementedException();
            }

            @Override
            public void setData(String data) {
                try {
                    if (progressHandler != null) {
                        progressHandler.dismissIfShown();
                    }

                    // Response is Base64-encoded JSON
                    byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
                    // Decoded as UTF-8 whatever the platform default is.
                    String decoded = new String(decodedBytes, "UTF-8");

                    GsonBuilder builder = new GsonBuilder();
                    builder.setLenient();
                    Gson gson = builder.create();
                    iban = gson.fromJson(decoded, IBAN.class);

                    if (iban != null) {
                        if (iban.getSepa().equalsIgnoreCase("True")) {
                            if (validateForm()) {
                                int selectedId = paymentGroup.getCheckedRadioButtonId();
                                if (selectedId != -1) {
                                    RadioButton selectedButton = findViewById(selectedId);
                                    Bill selectedBill = (Bill) selectedButton.getTag();
                                    if (selectedBill != null) {
                                        // Which option names are expected depends on the session's
                                        // bank name and bank_knr; an option that matches neither
                                        // expected name sends nothing.
                                        if (!App.component.session().getSession().getBankInfo().getName().equalsIgnoreCase("BPS") && !getResources().getString(R.string.bank_knr).equalsIgnoreCase("8003")) {
                                            if (!selectedBill.getName().trim().equalsIgnoreCase("") && selectedBill.getName().trim().equalsIgnoreCase("Normalna")) {
                                                lastTitle = "DW";
                                                searchContractor(selectedBill.getCode(), "DW", iban.getBic());
                                            } else if (!selectedBill.getName().trim().equalsIgnoreCase("") && selectedBill.getName().trim().equalsIgnoreCase("Przyśpieszona")) {
                                                // Each path sets lastTitle to its own code, DW or
                                                // DWP.
                                                lastTitle = "DWP";
                                                searchContractor(selectedBill.getCode(), "DWP", iban.getBic());
                                            }
                                        } else {
                                            if (!selectedBill.getName().trim().equalsIgnoreCase("") && selectedBill.getName().trim().equalsIgnoreCase("Standardowa")) {
                                                lastTitle = "DW";
                                                searchContractor(selectedBill.getCode(), "DW", iban.getBic());
                                            } else if (!selectedBill.getName().trim().equalsIgnoreCase("") && selectedBill.getName().trim().equalsIgnoreCase("Pilna")) {
                                                lastTitle = "DWP";
                                                searchContractor(selectedBill.getCode(), "DWP", iban.getBic());
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (dialog7 == null) {
                                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.blad_przelew_rachunek)));
                                styleDialog(dialog7);
                            } else if (!dialog7.isShowing()) {
                                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.blad_przelew_rachunek)));
                                styleDialog(dialog7);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                throw new UnimplementedException();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new UnimplementedException();
            }

            @Override
            public void refresh() {
                if (progressHandler != null) {
                    progressHandler.show();
                }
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
            public AppCompatActivity getHostActivity() {
                return null;
            }
        });
    }

    /**
     * Submit handler of the QR form; it runs validateRecipientTransfer, then requests the fee for
     * the checked option's Bill code.
     */
    private void submitCheckedTransferAlt(View v) {
        if (!validateRecipientTransfer()) {
            return;
        }
        int checkedId = paymentGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton selectedButton = findViewById(checkedId);
            Bill selectedSource = (Bill) selectedButton.getTag();
            if (selectedSource != null && !selectedSource.getCode().trim().equalsIgnoreCase("")) {
                searchContractor(selectedSource.getCode(), paymentType, "");
            }
        }
    }

    /**
     * Returns true if any tag-shaped text appears anywhere in the string, and false when the
     * pattern is null.
     */
    private static boolean containsHtmlTag(String text2) {
        if (htmlTagPattern != null) {
            return htmlTagPattern.matcher(text2).find();
        } else {
            return false;
        }
    }

    /**
     * Calendar icon handler of the QR form.
     */
    private void sendTransferN(View anchorView) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), titleView + "");
        }
    }

    /**
     * Date field handler of the QR form.
     */
    private void sendTransferO(View anchor) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), titleView + "");
        }
    }

    /**
     * Contractor button of the QR form; it opens the contractor groups.
     */
    private void chooseDefaultPeriodAgain(View targetView) {
        verifyPayment("0", "true");
    }

    /**
     * Sender chooser of the QR form, in "foreign" mode.
     */
    private void chooseBillForeign(View sourceView) {
        Intent intent = new Intent(this, ChooseBillActivity.class);
        intent.putExtra("wyk", "foreign");
        startActivityForResult(intent, 9004);
    }

    /**
     * Address toggle bound by the QR form.
     */
    private void toggleRecipientAddressR(View triggerView) {
        if (recipientNameField2.getVisibility() == View.GONE) {
            recipientNameField2.setVisibility(View.VISIBLE);
            addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
        } else if (recipientNameField2.getVisibility() == View.VISIBLE) {
            addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
            recipientNameField2.setVisibility(View.GONE);
        }
    }

    /**
     * Submit handler of the tax form; it runs validateTransferWithIdentifier first.
     */
    private void submitCheckedTransferS(View clickedView) {
        if (!validateTransferWithIdentifier()) {
            return;
        }
        int checkedId = paymentGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton selectedButton = findViewById(checkedId);
            Bill selectedSource = (Bill) selectedButton.getTag();
            if (selectedSource != null && !selectedSource.getCode().trim().equalsIgnoreCase("")) {
                searchContractor(selectedSource.getCode(), paymentType, "");
            }
        }
    }

    /**
     * Date field handler of the tax form; it shows whichever picker exists, trying datePicker
     * first.
     */
    private void sendPendingTransfer(View v) {
        if (datePicker != null) {
            if (!datePicker.isAdded()) {
                datePicker.show(getSupportFragmentManager(), titleView + "");
            }
        } else if (dialogHelper != null && !dialogHelper.isAdded()) {
            dialogHelper.show(getSupportFragmentManager(), titleView + "");
        }
    }

    /**
     * Sender chooser of the tax form, in "foreign" mode.
     */
    private void chooseBillForeignAlt(View root) {
        Intent intent = new Intent(this, ChooseBillActivity.class);
        intent.putExtra("wyk", "foreign");
        startActivityForResult(intent, 9004);
    }

    /**
     * Submit handler of the standard form; it runs validateRecipientTransfer first.
     */
    private void submitCheckedTransferV(View clickedView) {
        if (!validateRecipientTransfer()) {
            return;
        }
        int checkedId = paymentGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton selectedButton = findViewById(checkedId);
            Bill selectedSource = (Bill) selectedButton.getTag();
            if (selectedSource != null && !selectedSource.getCode().trim().equalsIgnoreCase("")) {
                searchContractor(selectedSource.getCode(), paymentType, "");
            }
        }
    }

    /**
     * Calendar icon handler of the standard form.
     */
    private void sendTransferW(View anchorView) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), titleView + "");
        }
    }

    // Starts the device insight collector once the phone state permission is granted
    private void startDeviceCollectionIfWhitelisted() {
        // Accounts that are not whitelisted skip collection completely, and deviceInfo stays
        // empty.
        if (App.component.clock().isWhitelistedAccount()) {
            // Without the permission a request is made, and collection waits for
            // onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                checkPhoneStatePermission();
            } else {
                deviceCollector = new TelraNixCollector(getApplicationContext());
                startDeviceCollection();
            }
        }
    }

    /**
     * Date field handler of the standard form.
     */
    private void sendTransferX(View view) {
        if (!datePicker.isAdded()) {
            datePicker.show(getSupportFragmentManager(), titleView + "");
        }
    }

    /**
     * Builds the own-transfer form: a sender card and a target card, with no recipient input. The
     * counters set here decide which arrows show. Listeners are bound before the accounts are
     * chosen; they read only the payment extra and the earlier counts.
     */
    private void setupOwnTransferForm() {
        // plnAccountCount and senderAccountCount decide further down whether the target and sender
        // arrows show.
        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()) {
                if (record.getCurrency().equalsIgnoreCase("PLN")) {
                    plnAccountCount++;
                } else {
                    foreignAccountCount++;
                }
                if (record.canSendPersonal() || record.canSendCompany() || record.canSendOther()) {
                    senderAccountCount++;
                }
                if (record.isFavourite()) {
                    accCount++;
                }
                if (record.isPremium()) {
                    premiumAccountCount++;
                }
            }
        }
        headerTextView.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);
        accountPickerLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        accountSearchLayout.setVisibility(View.VISIBLE);
        accountLayout.setVisibility(View.GONE);
        fullNameLayout.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);
        bindPrimaryListeners();
        for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
            if (record.getType().equalsIgnoreCase("RA")
                    && (App.component.app().findActiveItem().isCompany() || !record.canSendPersonal())
                    && (!App.component.app().findActiveItem().isCompany() || !record.canSendCompany())
                    && record.isPremium() && !record.getCurrency().equalsIgnoreCase("PLN")) {
                // result is not used, only the call is made
                App.component.app().getApiVersion();
            }
        }
        // With a payment extra, the sender must match its source number and be allowed to send,
        // and the target must match its recipient account exactly.
        if (payment != null) {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()
                        && record.getNumber().equalsIgnoreCase(payment.getSourceNumber())
                        && (record.canSendPersonal() || record.canSendCompany() || record.isPremium())) {
                    selectedAccount4 = record;
                    break;
                }
            }
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()
                        && record.getNumber().equalsIgnoreCase(payment.getRecipientAccount())) {
                    otherAccount = record;
                    break;
                }
            }
        } else {
            // Without an extra, the sender is the first visible RA account allowed for the
            // customer type, or a premium one from API version 10.
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()
                        && (!App.component.app().findActiveItem().isCompany() && record.canSendPersonal()
                        || App.component.app().findActiveItem().isCompany() && record.canSendCompany()
                        || record.isPremium() && App.component.app().getApiVersion() >= 10)) {
                    selectedAccount4 = record;
                    break;
                }
            }
        }
        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getBalance() + " " + selectedAccount4.getCurrency());
            accountId = selectedAccount4.getId();
            currencyLabel.setText(selectedAccount4.getCurrency());
            // The target is picked only after the sender, because updateTargetAccount leaves out
            // the sender and compares currencies against it.
            updateTargetAccount();
        } else {
            goBackToPrevious();
        }
        // Shows a target found in the payment loop above, even if updateTargetAccount matched
        // none.
        if (otherAccount != null) {
            recipientBillTitle.setText(otherAccount.getName());
            recipientBillAccount.setText(otherAccount.getNumber());
            recipientBillBalance.setText(getString(R.string.dostepne_srodki) + " " + otherAccount.getBalance() + " " + otherAccount.getCurrency());
        }
        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, this));
        titleView.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();
        // A payment extra fixes both accounts, so both arrows are hidden.
        if (payment != null) {
            arrowView.setVisibility(View.INVISIBLE);
            iconView.setVisibility(View.INVISIBLE);
            amountField.setText(payment.getAmount());
            descriptionField.setText(payment.getTitle());
        } else {
            if (senderAccountCount <= 1) {
                arrowView.setVisibility(View.INVISIBLE);
            }
            if (plnAccountCount <= 1) {
                iconView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Contractor button of the standard form; it opens the contractor groups.
     */
    private void onPickContractorClick(View view) {
        verifyPayment("0", "true");
    }

    /**
     * Builds the standard domestic form. A "sender" extra is kept. Otherwise, with a payment
     * extra, the source is the visible PLN account with the payment's source number; without one,
     * it is the first visible PLN account allowed for personal or company customers.
     */
    private void setupStandardTransferForm() {
        headerTextView.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);
        accountPickerLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        accountSearchLayout.setVisibility(View.VISIBLE);
        accountLayout.setVisibility(View.GONE);
        fullNameLayout.setVisibility(View.GONE);
        extraLayout.setVisibility(View.GONE);
        recipientAccountField = findViewById(R.id.payment_recipient_full_form_account);
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        recipientNameField1 = findViewById(R.id.payment_recipient_full_form_name_1);
        recipientNameField2 = findViewById(R.id.payment_recipient_full_form_name_2);
        if (senderAccountCount <= 1) {
            arrowView.setVisibility(View.INVISIBLE);
        }
        if (payment != null) {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isHidden() && record.getCurrency().equalsIgnoreCase("PLN")
                        && record.getNumber().equalsIgnoreCase(payment.getSourceNumber())) {
                    selectedAccount4 = record;
                    break;
                }
            }
        } else if (selectedAccount4 == null) {
            if (!App.component.app().findActiveItem().isCompany()) {
                for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                    if (record.getType().equalsIgnoreCase("RA") && !record.isHidden() && record.getCurrency().equalsIgnoreCase("PLN")
                            && record.canSendPersonal()) {
                        selectedAccount4 = record;
                        break;
                    }
                }
            } else {
                for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                    if (record.getType().equalsIgnoreCase("RA") && !record.isHidden() && record.getCurrency().equalsIgnoreCase("PLN")
                            && record.canSendCompany()) {
                        selectedAccount4 = record;
                        break;
                    }
                }
            }
        }
        if (selectedAccount4 != null) {
            accountNameView.setText(selectedAccount4.getName());
            accountNumberView.setText(selectedAccount4.getNumber());
            availableFundsView.setText(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getBalance() + " " + selectedAccount4.getCurrency());
            accountId = selectedAccount4.getId();
            currencyLabel.setText(selectedAccount4.getCurrency());
        } else {
            goBackToPrevious();
        }
        UiHelpers.COMPANION.addCardNumberFormatter(recipientAccountField, ' ', "nrb");
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, this));
        titleView.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();
        if (payment != null) {
            arrowView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            recipientAccountField.setText(payment.getRecipientAccount());
            if (!payment.getRecipientName1().trim().equalsIgnoreCase("") || !payment.getRecipientName2().trim().equalsIgnoreCase("")
                    || !payment.getRecipientAddress1().trim().equalsIgnoreCase("") || !payment.getRecipientAddress2().trim().equalsIgnoreCase("")) {
                headerView.setVisibility(View.VISIBLE);
            }
            setTextOrHide(payment.getRecipientName1() + " " + payment.getRecipientName2(), R.id.payment_recipient_full_form_name_1);
            setTextOrHide(payment.getRecipientAddress1() + " " + payment.getRecipientAddress2(), R.id.payment_recipient_full_form_name_2);
            amountField.setText(payment.getAmount());
            descriptionField.setText(payment.getTitle());
        }
        if (App.component.app().getApiVersion() >= 10) {
            premiumLayout.setVisibility(View.VISIBLE);
        } else {
            premiumLayout.setVisibility(View.GONE);
        }
        bindSecondaryListeners();
    }

    private void onChooseForeignAccountClick(View view) {
        Intent intent = new Intent(this, ChooseBillActivity.class);
        intent.putExtra("wyk", "foreign");
        startActivityForResult(intent, 9004);
    }

    @Override
    public void onRefresh2()
    {

    }

    /**
     * Passes the text on to handlePendingRequest.
     */
    @Override
    public void onText(String value) {
        handlePendingRequest(value);
    }

    /**
     * Hides the keyboard; a non-null payment with the flag set opens the confirmation fragment.
     */
    @Override
    public void setChecked(Payment p, boolean isChecked) {
        hideKeyboard();
        if (p != null) {
            if(isChecked) {
                showConfirmFragment();
            }
        }
    }

    /**
     * A tax office was chosen. This closes the chooser, appends the cached form names to
     * bankNames, puts a new adapter on the spinner and fills the fields with the names locked.
     */
    @Override
    public void onContractorSelected(TaxContractor taxContractor, String code) {
        goBack();
        if (App.component.app().getItemDetails() != null) {
            bankItems = App.component.app().getItemDetails();
        }
        if(App.component.app().getItemDetails() != null && App.component.app().getItemDetails().size() > 0){
            for(ItemDetails it : App.component.app().getItemDetails()){
                bankNames.add(it.getName());
            }
            ArrayAdapter<String> kwotaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, bankNames);
            accountSpinner.setAdapter(kwotaAdapter);
            accountSpinner.setSelection(0);
        }
        if (taxContractor != null) {
            populatePaymentFields(taxContractor, code, false);
        }
    }

    /**
     * Same as the overload above, but passes true, so both name lines stay editable.
     */
    @Override
    public void onContractorSelected(TaxContractor taxContractor, String code, Boolean voucher) {
        goBack();
        if (App.component.app().getItemDetails() != null) {
            bankItems = App.component.app().getItemDetails();
        }
        if(App.component.app().getItemDetails() != null && App.component.app().getItemDetails().size() > 0){
            for(ItemDetails it : App.component.app().getItemDetails()){
                bankNames.add(it.getName());
            }
            ArrayAdapter<String> kwotaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, bankNames);
            accountSpinner.setAdapter(kwotaAdapter);
            accountSpinner.setSelection(0);
        }

        if (taxContractor != null) {
            populatePaymentFields(taxContractor, code, true);
        }
    }

    @Override
    public void onModel(PushMessage msg) {
        openBlikOperation(msg);
    }

    /**
     * A contractor was chosen. This closes the list; only ids above 0 fill the recipient.
     */
    @Override
    public void onContractorSelected2(Contractor2 contractor) {
        goBack();
        if (contractor != null && contractor.getId() > 0) {
            fillRecipient(contractor);
        }
    }

    /**
     * A group was chosen. Ids of -1 and above continue: a group with items opens its contractors
     * directly, and an empty group first fetches its recipients.
     */
    @Override
    public void onContractorGroupSelected(MenuSection group, String code) {
        goBack();
        if ((group != null)) {
            if (group.getId() >= -1) {
                int size = group.getItems().size();
                String id = String.valueOf(group.getId());
                if (size > 0) {
                    openContractorChooser(id, code);
                } else {
                    verifyPaymentWithCode(id, "0", code);
                }
            }
        }
    }

    /**
     * Wraps the context with the app's locale wrapper before the activity uses it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    /**
     * Forwards the text only when a text callback is set.
     */
    public void dispatchText(String text) {
        if (getTextCallback() != null) {
            getTextCallback().onText(text);
        }
    }

    /**
     * Sends the built payment for a code that is not blank, "delete" or "error". The DW and DWP
     * routes use createPayment; all others use createPaymentWithData with the collected device
     * data. "delete" resets the session whether or not a payment exists.
     */
    @Override
    public void onFilter(String code) {
        if (payment != null && !code.trim().equalsIgnoreCase("") && !code.equalsIgnoreCase("delete")
                && !code.equalsIgnoreCase("error")) {
            if (!accountNumber.equalsIgnoreCase("DW") && !accountNumber.equalsIgnoreCase("DWP")) {
                createPaymentWithData(code, payment, deviceInfo);
            } else {
                createPayment(code, payment);
            }
        } else if (code.equalsIgnoreCase("delete")) {
            resetSession();
        }
    }

    /**
     * Handles results from other screens. 9004 replaces the sender and then refreshes the target
     * for "own" or the euro label for "dw". 9005 replaces the own-transfer target. 9001 fills the
     * form from a scanned payment code. 9006 brings back the fee values, and possibly a
     * contractor, from AddContractorFromPaymentActivity. Only 9001 and 9006 with a result code
     * other than 1 reach the closing back call at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9004) {
            if (resultCode == 1 && data != null) {
                try {
                    // Result code 1 with data means an account was picked; other results keep the
                    // current sender.
                    selectedAccount4 = data.getExtras().getParcelable("prod");
                    accountNameView.setText(Objects.requireNonNull(selectedAccount4).getName());
                    accountNumberView.setText(selectedAccount4.getNumber());
                    availableFundsView.setText(getString(R.string.dostepne_srodki) + " " + selectedAccount4.getBalance() + " " + selectedAccount4.getCurrency());
                    currencyLabel.setText(selectedAccount4.getCurrency());
                    switch (paymentType) {
                        case "own":
                            updateTargetAccount();
                            break;
                        case "dw":
                            currencyLabel.setText(getString(R.string.EURO));
                            break;
                    }
                } catch (Exception e) {

                }
            }
            return;
        }
        try {
            if (requestCode == 9005) {
                if (resultCode == 1 && data != null) {
                    otherAccount = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                    recipientBillTitle.setText(Objects.requireNonNull(otherAccount).getName());
                    recipientBillAccount.setText(otherAccount.getNumber());
                    recipientBillBalance.setText(getString(R.string.dostepne_srodki) + " " + otherAccount.getBalance() + " " + otherAccount.getCurrency());
                }
                return;
            }
            if (requestCode == 9001) {
                if (resultCode == 1) {
                    if (data != null) {
                        String canceled = data.getStringExtra("code");
                        // Uses the same layout as the camera scanner: '#' becomes '.' and the
                        // fields are split on '|'. Index 2 is the account, 4 the name, 5 the title
                        // and 3 the amount in hundredths, where "000000" means no amount.
                        String[] info = canceled.replaceAll("#", ".").split("\\|");

                        recipientAccountField.setText(info[2]);
                        recipientNameField1.setText(info[4]);
                        descriptionField.setText(info[5]);
                        descriptionField.requestFocus();
                        if (!info[3].equalsIgnoreCase("000000")) {
                            // Example: "012345" parses to 12345, and dividing by 100 gives 123.45.
                            amountField.setText(String.valueOf(Float.valueOf(Integer.valueOf(info[3]) / 100f)));
                            amountField.requestFocus();
                        }
                    }
                    return;
                }
            } else if (requestCode == 9006) {
                if (resultCode == 1) {
                    if (data != null) {
                        Bundle bundle = data.getBundleExtra("ret");
                        Contractor2 contractor = bundle.getParcelable("kontrahent");
                        if (contractor != null) {
                            fillRecipient(contractor);
                            selectedContractor = contractor;
                        }
                        // The "pomTyp" extra set before the launch chooses between the foreign and
                        // the domestic details builders.
                        if (bundle.getString("pomTyp").equalsIgnoreCase("dw")) {
                            showDwPaymentDetails(bundle.getString("a"), bundle.getString("b"), bundle.getString("c"), (IBAN) bundle.getParcelable("d"),bundle.getString("e"),bundle.getString("f"),bundle.getString("g"));
                        }else {
                            routePaymentDetails(bundle.getString("a"), bundle.getString("b"), bundle.getString("c"), bundle.getString("d"), bundle.getString("e"));
                        }
                    }
                    return;
                }
            } else {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // the scanner or contractor picker was left without a result
        super.onBackPressed();
    }

    /**
     * Sends the back key through goBackToPrevious, so fragments are popped before the activity
     * closes.
     */
    @Override
    public void onBackPressed() {
        goBackToPrevious();
    }

    /**
     * Sets window flags, the layout and the postponed enter transition; reads the extras; picks
     * the service code and the deviceId flag for the type; builds the form; and subscribes to
     * service-manager updates for push handling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(App.component.app().isSecureScreen()){
            // FLAG_SECURE blocks screenshots and screen recording while the app setting asks for
            // it.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        setContentView(R.layout.activity_payment);

        payment = null;
        selectedAccount4 = null;

        bankNames.add("INNE");

        creationDate = Calendar.getInstance().getTime();

        contentView2 = findViewById(R.id.activity_payment_root_view);

        // Runs once: it removes itself, then releases any postponed enter transition before the
        // first draw.
        contentView2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                contentView2.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });

        String title;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            pendingTitle = extras.getString("title");
            paymentType = extras.getString("type");

            try {
                // Each optional extra is read in its own try, so a bad value in one still lets the
                // others be read.
                selectedAccount4 = extras.getParcelable("sender");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                payment = extras.getParcelable("payment");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                fromSource = extras.getString("from");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                payIn = extras.getParcelable("product");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A missing "title" extra becomes the text "null" here.
            title = String.valueOf(pendingTitle);
        } else {
            title = getString(R.string.przelew_dowolny);
            paymentType = "";
        }

        UiHelpers.COMPANION.setupToolbar(this, R.id.payment_toolbar,title,true);

        // Only "any", "own" and "qr" call startDeviceCollectionIfWhitelisted. "dw" sets its code
        // without calling checkServiceStatus. Any other type leaves lastTitle null.
        switch (paymentType) {
            case "any":
                startDeviceCollectionIfWhitelisted();
                lastTitle = "D";
                checkServiceStatus(lastTitle);
                break;
            case "own":
                startDeviceCollectionIfWhitelisted();
                lastTitle = "ME";
                checkServiceStatus(lastTitle);
                break;
            case "tax":
                lastTitle = "US";
                checkServiceStatus(lastTitle);
                break;
            case "zus":
                lastTitle = "ZUS";
                checkServiceStatus(lastTitle);
                break;
            case "sp":
                lastTitle = "SP";
                checkServiceStatus(lastTitle);
                break;
            case "qr":
                startDeviceCollectionIfWhitelisted();
                lastTitle = "D";
                checkServiceStatus(lastTitle);
                break;
            case "dw":
                lastTitle = "DW";
                break;
        }

        // deviceId is the text "true" only for the QR type.
        if(paymentType.trim().equalsIgnoreCase("qr")){
            deviceId = "true";
        }else{
            deviceId = "";
        }

        // checkServiceStatus above reads paymentGroup only in its reply, while the setup here
        // assigns that field.
        setupForType(paymentType);

        // Observed with this activity as the lifecycle owner, so events stop when the activity is
        // destroyed. A LiveData passes its current value to a new observer once it becomes active.
        App.component.app().getServiceManager().getUpdates().observe(PaymentActivity.this, new Observer<Long>() {
            @Override public void onChanged(Long aLong) {
                // the first event is skipped, later ones register the push callback
                if(!firstResume){
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {

                        @Override public void pushDisAuthOrder() {

                        }

                        @Override public void pushDisMessage() {

                        }

                        @Override public BaseActivity pushGetActivity() {
                            return PaymentActivity.this;
                        }

                        @Override public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override public void pushOnAuthOrderMac() {

                        }

                        @Override public void pushOnBlikAuthOrder() {

                        }

                        @Override public void pushOnBlikRequest() {
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override public void pushOnSwitchBank() {
                            // A bank switch resets the session only when refreshStatus returns
                            // true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override public void refreshProd() {
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }
                firstResume = false;
            }
        });
    }

    /**
     * The month is zero-based, as the picker reports it. The time of day comes from the current
     * clock, so picking today gives a moment after creationDate and is accepted, while yesterday
     * falls before it and resets the field.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        Date time = calendar.getTime();
        if (time.before(creationDate)) {
            // a date in the past is rejected and reset to the creation date
            if (dialog7 == null || !dialog7.isShowing()) {
                styleDialog(dialog7 = AppUtils.createAlertDialog(createWarningDialog()));
            }
            if (titleView != null) {
                titleView.setText(dateFormat.format(creationDate));
            }
        } else {
            if (titleView != null) {
                titleView.setText(dateFormat.format(time));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both spinners report here. For the period type, positions 1 to 4 load their value lists and
     * apply a parsed pending value once; 0 and 5 hide the value spinner; 6 shows the day field.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.inc_period_spinner) {
            switch (position) {
                case 0:
                case 5:
                    periodValueSpinner.setVisibility(View.GONE);
                    break;
                case 1:
                    // Miesiąc
                    final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tax_month_value_array, android.R.layout.simple_spinner_item);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    periodValueSpinner.setAdapter(adapter);
                    periodValueSpinner.setVisibility(View.VISIBLE);

                    // The pending value applies only when this position is the one parsed from the
                    // payment title. It is then cleared, so later manual choices are not
                    // overridden.
                    if (pendingPeriodIndex > -1 && !pendingPeriodValue.trim().equalsIgnoreCase("") && position == pendingPeriodIndex) {
                        periodValueSpinner.setSelection(findSpinnerPosition2(periodValueSpinner, pendingPeriodValue));
                        pendingPeriodIndex = -1;
                        pendingPeriodValue = "";
                    }
                    break;
                case 2:
                    // Kwartał
                    final ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.tax_quarter_value_array, android.R.layout.simple_spinner_item);
                    adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    periodValueSpinner.setAdapter(adapter2);
                    periodValueSpinner.setVisibility(View.VISIBLE);

                    if (pendingPeriodIndex > -1 && !pendingPeriodValue.trim().equalsIgnoreCase("") && position == pendingPeriodIndex) {
                        periodValueSpinner.setSelection(findSpinnerPosition2(periodValueSpinner, pendingPeriodValue));
                        pendingPeriodIndex = -1;
                        pendingPeriodValue = "";
                    }
                    break;
                case 3:
                    // Półrocze
                    final ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this, R.array.tax_half_value_array, android.R.layout.simple_spinner_item);
                    adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    periodValueSpinner.setAdapter(adapter3);
                    periodValueSpinner.setVisibility(View.VISIBLE);

                    if (pendingPeriodIndex > -1 && !pendingPeriodValue.trim().equalsIgnoreCase("") && position == pendingPeriodIndex) {
                        periodValueSpinner.setSelection(findSpinnerPosition2(periodValueSpinner, pendingPeriodValue));
                        pendingPeriodIndex = -1;
                        pendingPeriodValue = "";
                    }
                    break;
                case 4:
                    // Dekada
                    final ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this, R.array.tax_decade_value_array, android.R.layout.simple_spinner_item);
                    adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    periodValueSpinner.setAdapter(adapter4);
                    periodValueSpinner.setVisibility(View.VISIBLE);

                    if (pendingPeriodIndex > -1 && !pendingPeriodValue.trim().equalsIgnoreCase("") && position == pendingPeriodIndex) {
                        periodValueSpinner.setSelection(findSpinnerPosition2(periodValueSpinner, pendingPeriodValue));
                        pendingPeriodIndex = -1;
                        pendingPeriodValue = "";
                    }
                    break;
                case 6:
                    periodValueSpinner.setVisibility(View.GONE);
                    periodDayField.setVisibility(View.VISIBLE);
                    break;
            }
        }

        else if (parent.getId() == R.id.inc_tax_id_type_spinner) {
            // Limit the identifier's length and keyboard to the chosen identifier type
            switch (position) {
                case 0:
                    // Longer existing text is cut first, because a LengthFilter only limits later
                    // edits. The limits by position are 10, 11, 14 and 9 characters; the first
                    // three use a number keyboard.
                    if (descriptionInput.getText().length() > 10) {
                        descriptionInput.setText(String.valueOf(descriptionInput.getText()).substring(0, 10));
                    }
                    descriptionInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    break;
                case 1:
                    if (descriptionInput.getText().length() > 11) {
                        descriptionInput.setText(String.valueOf(descriptionInput.getText()).substring(0, 11));
                    }
                    descriptionInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                    break;
                case 2:
                    if (descriptionInput.getText().length() > 14) {
                        descriptionInput.setText(String.valueOf(descriptionInput.getText()).substring(0, 14));
                    }
                    descriptionInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                    break;
                case 3:
                    if (descriptionInput.getText().length() > 9) {
                        descriptionInput.setText(String.valueOf(descriptionInput.getText()).substring(0, 9));
                    }
                    descriptionInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    descriptionInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
                    break;
                case 4:
                    // Only the keyboard type changes here.
                    descriptionInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                default:
                    return;
            }

            // Puts the cursor at the end after any cutting.
            descriptionInput.setSelection(descriptionInput.getText().length());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Dismisses a showing alert so its window does not outlive the screen, hides the content and
     * releases the camera; onResume shows the content again.
     */
    @Override
    protected void onPause() {
        if(dialog7 != null && dialog7.isShowing()) dialog7.dismiss();
        super.onPause();
        contentView2.setVisibility(View.GONE);
        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {

        // Request code 0 is the READ_PHONE_STATE request from requestPermission. Only a
        // single-result answer is handled here; anything else goes to the default handling.
        if (requestCode == 0 && grantResults.length == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A denial ends in a non-cancelable dialog whose OK closes the activity.
                showPermissionDeniedDialog();
            } else {
                // When granted, the collector is created and collection starts on its own thread.
                deviceCollector = new TelraNixCollector(getApplicationContext());
                startDeviceCollection();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        contentView2.setVisibility(View.VISIBLE);
    }

    /**
     * Listener for decoded frames. For each barcode it shows the fragment host, hides the scan
     * frame, stops the camera, vibrates for 100 ms and fills the account, name, title and amount.
     * Parsing failures are swallowed and keep the fields already set. Several codes in one frame
     * are applied in turn, so later ones overwrite earlier ones.
     */
    public pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor.BarcodeResultListener createBarcodeListener() {
        return new pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor.BarcodeResultListener() {
            @Override
            public void onBarcodesDetected(Bitmap bitmap, List<com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode> barcodes, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
                for (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode barcode : barcodes) {
                    try {

                        clFragmentHost.setVisibility(View.VISIBLE);
                        flQrFrame.setVisibility(View.GONE);

                        loadingAnimation.stop();
                        stopCamera();
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(100);

                        // Fields of the payment code are separated by '|'
                        String[] rawString = barcode.getRawValue().replaceAll("#", ".").split("\\|");

                        // Index 2 is the account, 4 the name and 5 the title.
                        recipientAccountField.setText(rawString[2]);
                        recipientNameField1.setText(rawString[4]);
                        descriptionField.setText(rawString[5]);
                        descriptionField.requestFocus();

                        if (!rawString[3].equalsIgnoreCase("000000")) {
                            // The amount is in hundredths; "012345" shows as 123.45.
                            amountField.setText(String.valueOf(Float.valueOf(Integer.valueOf(rawString[3]) / 100f)));
                            amountField.requestFocus();
                        }

                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        };


    }

    /**
     * Non-cancelable dialog; OK closes the activity, so screens that need phone state are not used
     * without it.
     */
    public void showPermissionDeniedDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PaymentActivity.this);
        builder.setMessage(getString(R.string.zezwol_na_dostep_do_telefonu));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Closes with RESULT_FIRST_USER and an empty intent for the caller to read.
     */
    @Override
    public void onEnable() {
        setResult(Activity.RESULT_FIRST_USER, new Intent());
        finish();
    }

    /**
     * Closes the screen, running the exit transition first where one exists.
     */
    @Override
    public void onDisable() {
        ActivityCompat.finishAfterTransition(PaymentActivity.this);
    }

    /**
     * Request code 0, which onRequestPermissionsResult treats as the phone-state request.
     */
    public void requestPermission() {
        ActivityCompat.requestPermissions(PaymentActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }

    /**
     * Non-cancelable explanation. The positive button asks again; the negative button does
     * nothing, and collection stays off.
     */
    public void showPermissionRationale() {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PaymentActivity.this);
        builder.setMessage(getString(R.string.wymagane_zezwolenie_na_telefon));
        builder.setPositiveButton(getString(R.string.zezwol), (dialog, which) -> onWarningConfirmed(dialog, which));
        builder.setNegativeButton(getString(R.string.zamknij), (dialog, which) -> ignoreDialogClick(dialog, which));
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Collection runs on a new thread named "Collector"; each call starts another thread.
     */
    public void startDeviceCollection() {
        new Thread(this::collectDeviceInfo, "Collector").start();
    }

}
