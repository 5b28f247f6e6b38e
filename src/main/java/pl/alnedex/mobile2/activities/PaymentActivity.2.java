package pl.alnedex.mobile2.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.OverlayView;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.ExpiryDatePickerFragment;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;

public class PaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, StringCallback, FormCallback, ToggleCallback, ChooseContractorFragment.ContractorSelectionListener, ChooseContractorGroupFragment.ContractorGroupSelectionListener, TaxFormFragment.TaxFormListener {

    private TextView headerView;
    private TextView hintView;
    private Switch agreementSwitch1;
    private Switch agreementSwitch2;
    private TextView agreementText2;
    private EditText amountField;
    private ImageView arrowView;
    private EditText descriptionField;
    private DatePickerFragment datePicker = null;
    private ExpiryDatePickerFragment dialogHelper = null;
    private TextView titleView, accountNumberView, availableFundsView;
    private MyTextView accountNameView;
    private EditText recipientAccountField, recipientNameField1, recipientNameField2;
    private String accountId;
    private String paymentType;
    private ImageView iconView;
    private ImageView chooseButton;
    private TextView currencyLabel;
    private MedicalRecord selectedAccount4;
    private MedicalRecord auxiliaryAccount;
    private MedicalRecord otherAccount;
    /**
     * Dates are shown as a four-digit year, then two-digit month and day, joined by hyphens.
     * SimpleDateFormat is not thread-safe, so this instance should stay on one thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String transferReference;
    ConstraintLayout premiumLayout;

    private ImageView calendarIcon;
    private ConstraintLayout cardLayout;
    private Spinner accountSpinner2;
    private Spinner periodSpinner2;

    private MyTextView addAddressButton;
    private ConstraintLayout accountPickerLayout;
    private ConstraintLayout billChooserLayout;
    private ConstraintLayout contentLayout;
    private ConstraintLayout accountSearchLayout;
    private MyTextView recipientBillTitle, headerTextView;
    private TextView recipientBillAccount;
    private MyButton submitButton;
    private TextView recipientBillBalance;
    private ConstraintLayout accountLayout;
    private ConstraintLayout fullNameLayout;
    private ConstraintLayout extraLayout;
    private RadioGroup accountTypeGroup;
    private Payment payment;
    private Spinner accountSpinner;
    /**
     * Holds the bank names offered by the spinner. Choosing another recipient resets it to a
     * single entry.
     */
    private ArrayList<String> bankNames = new ArrayList<>();
    private int accountCount = 0;
    private int activeAccountCount = 0;
    private int contractorCount = 0;
    private ConstraintLayout agreementLayout;
    private RadioGroup paymentGroup;
    CameraSourcePreview cameraPreview;
    OverlayView overlayView;
    BarcodeFrameProcessor barcodeProcessor;
    AnimationDrawable scanAnimation;
    CheckBox checkBox;
    CameraSource cameraSource = null;
    private View.OnTouchListener spinnerTouchListener;
    private View.OnKeyListener keyListener;
    private View.OnTouchListener noopTouchListener;
    private View.OnKeyListener keyListener2;

    private void onCalendarIconClick(View view) {
        if (!datePicker.D()) {
            datePicker.a(n(), "" + titleView);
        }
    }

    /**
     * Shows the full recipient form and binds its fields, then picks the source account, prefills
     * from an existing payment and renders the agreement texts. arrowView, accountNameView,
     * accountNumberView, availableFundsView, currencyLabel, headerView, chooseButton and
     * premiumLayout are not looked up here, so they must be bound before this runs.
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
        // Moves the cursor after any text already in the field.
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


        // Scans visible RA accounts in PLN or EUR. contractorCount counts them all, accountCount
        // counts the default ones and activeAccountCount the active ones. These are fields and are
        // not reset here.
        for (MedicalRecord account : App.component.getUserData().getProducts().getAccounts()) {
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

        // The arrow stays visible only when more than one qualifying account is marked default.
        if (accountCount <= 1) {
            arrowView.setVisibility(View.INVISIBLE);
        }

        // An existing payment picks its source by account number (exact text, case-insensitive). A
        // new one takes the first qualifying default account. The first match wins either way.
        if (payment != null) {
            for (MedicalRecord account : App.component.getUserData().getProducts().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
                    if (account.getCurrency().equalsIgnoreCase("PLN") || account.getCurrency().equalsIgnoreCase("EUR")) {
                        if (account.getNumber().equalsIgnoreCase(payment.getSourceAccountNumber())) {
                            selectedAccount4 = account;
                            break;
                        }
                    }
                }

            }
        } else {
            for (MedicalRecord account : App.component.getUserData().getProducts().getAccounts()) {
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
            currencyLabel.setText(getString(R.string.EURO));
        } else {
            goBackToPrevious();
        }

        currencyLabel.setText(getString(R.string.EURO));
        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, this));

        // The date field starts at the current day, and a new DatePickerFragment is created for
        // each call.
        titleView.setText(dateFormat.format(new Date()));
        datePicker = new DatePickerFragment();

        if (payment != null) {
            arrowView.setVisibility(View.GONE);
            chooseButton.setVisibility(View.INVISIBLE);
            recipientAccountField.setText(payment.getRecipientAccountNumber());
            // The recipient header appears when any of the four name or address parts is non-blank
            // after trimming.
            if (!payment.getRecipientName1().trim().equalsIgnoreCase("") ||
                    !payment.getRecipientName2().trim().equalsIgnoreCase("") ||
                    !payment.getRecipientAddress1().trim().equalsIgnoreCase("") ||
                    !payment.getRecipientAddress2().trim().equalsIgnoreCase("")) {
                headerView.setVisibility(View.VISIBLE);
            }
            // The two parts are joined with one space before being handed to setTextOrHide.
            setTextOrHide(payment.getRecipientName1() + " " + payment.getRecipientName2(), R.id.payment_recipient_full_form_name_1);
            setTextOrHide(payment.getRecipientAddress1() + " " + payment.getRecipientAddress2(), R.id.payment_recipient_full_form_name_2);
            amountField.setText(payment.getAmount());
            descriptionField.setText(payment.getTitle());
        }
        populateDeliveryOptions(paymentGroup);
        paymentGroup.check(0);


        // agreement texts arrive as Base64-encoded HTML
        if (!App.component.getUserData().getAgreement1().trim().equalsIgnoreCase("")) {
            agreementSwitch1.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.VISIBLE);
            try {
                // The agreement is Base64 text. The decoded bytes become a String in the platform
                // default charset. The view's text is replaced only when the decoded text passes
                // containsHtmlTag; otherwise it keeps whatever it already held.
                byte[] data = Base64.decode(App.component.getUserData().getAgreement1().getBytes(), Base64.DEFAULT);
                if (containsHtmlTag(new String(data))) {
                    // Only when both tags are present, the text is cut down to what lies between
                    // the first <body> and the next </body>. DOTALL lets the match span line
                    // breaks, and the reluctant group stops at the first closing tag, so
                    // "<html><body><b>A</b></body></html>" becomes "<b>A</b>".
                    String r = new String(data);
                    if (r.contains("<body>") && r.contains("</body>")) {
                        Pattern p = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                        Matcher matcher = p.matcher(r);
                        matcher.find();
                        r = matcher.group(1);
                    }

                    // Lets links inside the rendered HTML take taps; without it they show but do
                    // nothing.
                    hintView.setMovementMethod(LinkMovementMethod.getInstance());

                    // From API 24 on, the two-argument fromHtml is used with legacy mode; older
                    // devices only have the one-argument form.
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

        if (!App.component.getUserData().getAgreement2().trim().equalsIgnoreCase("")) {
            agreementSwitch2.setVisibility(View.VISIBLE);
            agreementText2.setVisibility(View.VISIBLE);
            try {
                byte[] data = Base64.decode(App.component.getUserData().getAgreement2().getBytes(), Base64.DEFAULT);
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
        // The whole agreement block is hidden only when both texts are blank after trimming. That
        // happens when an agreement is empty, has no HTML tag, or fails to decode.
        if (hintView.getText().toString().trim().equalsIgnoreCase("") && agreementText2.getText().toString().trim().equalsIgnoreCase(""))
            agreementLayout.setVisibility(View.GONE);

        // Level 10 is the same threshold that widens the currency rules for the target account.
        if (App.component.getUserData().getAccessLevel() >= 10) {
            premiumLayout.setVisibility(View.VISIBLE);
        } else {
            premiumLayout.setVisibility(View.GONE);
        }

        setupListenersForContractor();


    }

    private void onDateFieldClick(View view) {
        if (!datePicker.D()) {
            datePicker.a(n(), "" + titleView);
        }
    }

    private void updateTargetAccount() {

        if (payment != null) {

            for (MedicalRecord account : App.component.getUserData().getProducts().getAccounts()) {

                // The source account is left out so it is never offered as its own target. This
                // needs selectedAccount4 to be set already.
                if (account.getType().equalsIgnoreCase("RA") && !account.getId().equalsIgnoreCase(selectedAccount4.getId())) {
                    if (!account.isHidden()) {
                        // Spaces are stripped from the stored account number but not from the
                        // payment's recipient number. For example, "12 3456" matches "123456" but
                        // not "12 3456".
                        if (account.getNumber().replaceAll(" ", "").equalsIgnoreCase(payment.getRecipientAccountNumber())) {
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

            // Counts the accounts the user could pick as target, using the same currency rules as
            // the selection loop below. With one or none, the chooser arrow is hidden and its
            // click is removed.
            int foreignNumber = 0;

            for (MedicalRecord account : App.component.getUserData().getProducts().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA") && !account.isHidden() && !account.getId().equalsIgnoreCase(selectedAccount4.getId())) {

                    if (App.component.getUserData().getAccessLevel() >= 10) {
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

            // A count of 1 still disables the chooser, because that single account is filled in
            // below with nothing else to choose.
            if (foreignNumber <= 1) {
                iconView.setVisibility(View.INVISIBLE);
                accountPickerLayout.setOnClickListener(null);
            }

            // Picks the default target. For access level 10 and up with a PLN source, it takes the
            // first other visible RA account. With a foreign source, it takes the first one in PLN
            // or in the source's own currency. Below level 10 both branches take the first
            // candidate. In the foreign-source case the name line is set only for a PLN account.
            for (MedicalRecord account : App.component.getUserData().getProducts().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA") && !account.isHidden() && !account.getId().equalsIgnoreCase(selectedAccount4.getId())) {

                    if (App.component.getUserData().getAccessLevel() >= 10) {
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
     * The chooser gets the source account's id and currency only when the id is non-blank. Request
     * code 9005 separates this result from the own-account chooser's 9004.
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
     * Both choosers are wired only for a new payment (payment is null) and only when there are at
     * least two accounts to choose from. Otherwise a tap does nothing.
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

    private void openOwnBillChooser(View view) {
        Intent intent = new Intent(PaymentActivity.this, ChooseBillActivity.class);
        intent.putExtra("wyk", "wyk_own");
        startActivityForResult(intent, 9004);
    }

    /**
     * The choose button gets a handler only for a new payment. An existing payment keeps its
     * recipient fixed.
     */
    private void bindSecondaryListeners() {
        addAddressButton.setOnClickListener(view -> toggleRecipientAddress(view));
        if (payment == null && accountCount >= 2) {
            billChooserLayout.setOnClickListener(view -> onChooseForeignBillClick(view));
        }
        if (payment == null) {
            chooseButton.setOnClickListener(view -> onOwnAccountClick(view));
        }
        titleView.setOnClickListener(view -> sendTransferX(view));
        calendarIcon.setOnClickListener(view -> sendTransferW(view));
        submitButton.setOnClickListener(view -> submitCheckedTransferV(view));
    }

    /**
     * Switches the second name field between GONE and VISIBLE. The button label is updated to
     * match. A field that is INVISIBLE is left as it is.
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
        // Cases are chosen by the button's position in the group, not by its id. Index 0 is the
        // tax office and index 1 is any other recipient, so reordering the buttons changes the
        // behaviour.
        accountTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById((i));
                int index = radioGroup.indexOfChild(radioButton);

                // findViewById returns null for an id that isn't in the group, such as -1 when the
                // check is cleared.
                if (radioButton != null) {

                    switch (index) {

                        // The account field is dimmed and its cursor hidden. On a new payment a
                        // tap opens the tax office picker.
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
                            // Restores the first touch and key listeners on the spinner, which
                            // case 1 swaps out.
                            accountSpinner.setOnTouchListener(spinnerTouchListener);
                            accountSpinner.setOnKeyListener(keyListener);

                            break;
                        case 1:
                            // The bank list is reduced to the single "INNE" entry and the spinner
                            // goes back to position 0. The spinner then gets the second pair of
                            // listeners.
                            bankNames.clear();
                            bankNames.add("INNE");

                            accountSpinner.setSelection(0);
                            accountSpinner.setOnTouchListener(noopTouchListener);
                            accountSpinner.setOnKeyListener(keyListener2);
                            headerView.setVisibility(View.VISIBLE);

                            // Clears what the tax office choice put there, so the user starts from
                            // an empty account number.
                            recipientAccountField.setText("");
                            recipientAccountField.setHint("");
                            recipientAccountField.setOnClickListener(null);
                            recipientNameField1.setVisibility(View.VISIBLE);
                            recipientNameField1.setText(null);
                            recipientNameField1.setFocusable(true);
                            recipientNameField1.setAlpha(1f);
                            // Returning false lets the touch continue to the EditText's own
                            // handling. This listener only turns focus back on.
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

        if (payment == null && accountCount >= 2) {
            billChooserLayout.setOnClickListener(view -> chooseBillForeignAlt(view));
        }
        titleView.setOnClickListener(view -> sendPendingTransfer(view));
        calendarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // datePicker is used when present. dialogHelper is tried only when datePicker is
                // null.
                if (datePicker != null) {
                    if (!datePicker.D()) {
                        datePicker.a(n(), "" + titleView);
                    }
                } else if (dialogHelper != null) {
                    if (!dialogHelper.D()) {
                        dialogHelper.a(n(), "" + titleView);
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
     * Unlike the other binders, this one wires the bill chooser and choose button whether or not a
     * payment is being edited.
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
}
