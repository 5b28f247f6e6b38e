package pl.alnedex.mobile2.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.u;
import androidx.lifecycle.o;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.fragment.defined2.PaymentDetailsFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.OverlayView;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;
import pl.alnedex.mobile2.view.MyToolbar;

/**
 * Payment form screen for the "tax", "sp", "qr", "any", "own" and "dw" transfer types. It receives
 * callbacks from the date picker, the spinners, the forms and the contractor and tax-form
 * choosers.
 */
public class PaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, StringCallback, FormCallback,
        ToggleCallback, ChooseContractorFragment.ContractorSelectionListener, ChooseContractorGroupFragment.ContractorGroupSelectionListener, TaxFormFragment.TaxFormListener{
    private DatePickerFragment datePicker = null;
    private ConfirmDialogParams alertDialog = null;
    private int redIndicator = 0;
    private int accountCount = 0;
    private int activeAccountCount = 0;
    private int contractorCount = 0;
    private int contractorIndex = 0;
    private int groupIndex = 0;
    private TextView headerView;
    private ImageView chooseButton;
    private MyTextView headerTextView;
    private TextView dateLabelView;
    private TextView descriptionView;
    private EditText recipientAccountField;
    private EditText recipientNameField1;
    private EditText recipientNameField2;
    private EditText amountField;
    private EditText descriptionField;
    private TextView currencyLabel;
    private TextView titleView;
    private RadioGroup paymentGroup;
    private EditText descriptionInput;
    private Spinner accountSpinner;
    private EditText grossAmountEdit;
    private EditText spVatAmountField;
    private EditText invoiceField;
    private EditText idcField;
    private EditText spDescriptionField;
    private Payment payment;
    private Spinner accountSpinner2;
    private Spinner periodValueSpinner;
    private MedicalRecord draftTransaction;
    private AppUtils.DialogWrapper progressHandler;
    String accountNumber = "";
    private Contractor2 selectedContractor = null;

    /**
     * Builds a tax payment from the form and pushes PaymentDetailsFragment with "typ" set to
     * "tax". eop, addr and ap are stored as the confirmation code, flag and value, and eop2
     * becomes the recipient bank. Nothing here catches exceptions, so a failing lookup stops the
     * method before any navigation.
     */
    private void sendTaxPayment( String eop, String addr, String ap, String eop2) {

        this.payment = new Payment();
        this.payment.setSenderNumber(this.draftTransaction.getNumber());
        this.payment.setSenderName(this.draftTransaction.getName());
        this.payment.setSenderOwnerName(this.draftTransaction.getOwnerName());
        this.payment.setSenderBalance(this.draftTransaction.getBalance() + " " + this.draftTransaction.getCurrency());
        this.payment.setRecipientAccount(String.valueOf(this.recipientAccountField.getText()));
        this.payment.setRecipientBank(eop2);
        this.payment.setRecipientName(String.valueOf(this.recipientNameField1.getText()));
        this.payment.setRecipientAddress(String.valueOf(this.recipientNameField2.getText()));
        this.payment.setTitle(String.valueOf(this.descriptionField.getText()));
        this.payment.setAmount(String.valueOf(this.amountField.getText()));
        this.payment.setCurrency(String.valueOf(this.currencyLabel.getText()));
        this.payment.setExecutionDate(String.valueOf(this.titleView.getText()));
        // A result of -1 means no radio button is checked, so the transfer mode stays unset.
        int radioButtonID = this.paymentGroup.getCheckedRadioButtonId();
        if (radioButtonID != -1) {
            Bill bill = (Bill) ((RadioButton) findViewById(radioButtonID)).getTag();
            // The transfer mode is copied only when the selected Bill has a non-blank code.
            if (bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {
                this.payment.setTransferModeCode(bill.getCode());
                this.payment.setTransferModeName(bill.getName());
            }
        }
        this.payment.setIdType(this.accountSpinner2.getSelectedItem().toString());
        this.payment.setIdNumber(String.valueOf(this.descriptionInput.getText()));
        // Period code: last two digits of the year, period letter and period number
        String suffix;
        // A redIndicator of 0 means the tax form takes no period. The code becomes "0" and the
        // period text becomes empty.
        if (this.redIndicator != 0) {
            String period_type = this.periodSpinner2.getSelectedItem().toString();
            if (period_type.trim().equalsIgnoreCase("rok")) {
                this.payment.setPeriod(this.periodSpinner.getSelectedItem().toString() + " " + this.periodSpinner2.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")));
                // For example, year "2024" with "rok" gives "24R", and with "miesiąc" and value
                // "03" it gives "24M03". A year string shorter than two characters throws here.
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
                // An unrecognised period type leaves the /OKR/ segment empty but still sends the
                // period text that was not set in this branch.
                suffix = "";
            }
        } else {
            suffix = "0";
            this.payment.setPeriod("");
        }
        String st_type = this.accountSpinner2.getSelectedItem().toString().trim();
        String st_type2 = "P";
        // This maps the ID type label to its one-character code, for example "NIP" to "N". The
        // initial "P" is always overwritten by a branch below.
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
            // For an unknown ID type label the /TI/ segment holds only the ID number, with no type
            // code.
            default:
                st_type2 = "";
                break;
        }
        this.payment.setFormSymbol(String.valueOf(this.accountSpinner.getSelectedItem().toString()));
        this.payment.setTaxTitle(String.valueOf(this.descriptionField.getText()));
        String temp;
        // /TXT/ is appended only when the description is not blank. For example, ID type PESEL,
        // number 123, period "24R" and symbol "PIT" give "/TI/P123/OKR/24R/SFP/PIT".
        if (!String.valueOf(this.descriptionField.getText()).trim().equalsIgnoreCase(""))
            temp = "/TI/" + st_type2 + String.valueOf(this.descriptionInput.getText()) + "/OKR/" + suffix + "/SFP/" + String.valueOf(this.accountSpinner.getSelectedItem().toString()) + "/TXT/" + String.valueOf(this.descriptionField.getText());
        else
            temp = "/TI/" + st_type2 + String.valueOf(this.descriptionInput.getText()) + "/OKR/" + suffix + "/SFP/" + String.valueOf(this.accountSpinner.getSelectedItem().toString());


        // This replaces the plain title set earlier. The plain text stays available through
        // taxTitle.
        this.payment.setTitle(temp);
        this.payment.setConfirmationCode(eop);
        this.payment.setConfirmationFlag(addr);
        this.payment.setConfirmationValue(ap);
        // The details screen reads the payment under the key "payment" and the flow type under the
        // key "typ".
        Bundle b = new Bundle();
        b.putParcelable("payment", this.payment);
        b.putString("typ", "tax");
        u xa = n().a();
        PaymentDetailsFragment fr = new PaymentDetailsFragment();
        Fade fade = new Fade();
        fade.setDuration(300);
        fr.a(fade);
        fr.b(fade);
        fr.g(b);
        xa.a("DETAILS");
        xa.a(this.clFragmentHost.getId(), fr).b();
    }
    /**
     * Copies a chosen contractor into the recipient fields and sets the toolbar title from
     * pendingDescription.
     */
    private void fillRecipient(Contractor2 c) {
        // Any exception ends the fill at that point. Fields already set keep their new values and
        // no error is shown.
        try {
            UiHelpers.Companion companion = UiHelpers.COMPANION;
            companion.setupToolbar(this, R.id.payment_toolbar, String.valueOf(this.pendingDescription), true);
            // Spaces are removed so that a grouped account number is entered as one run of digits.
            this.recipientAccountField.setText(c.getAccountNumber().replace(" ", "").trim());
            this.recipientNameField1.setText(c.getNameLine1() + " " + c.getNameLine2());
            this.recipientNameField2.setText(c.getNameLine3() + " " + c.getNameLine4());
            // Only non-blank title lines are joined with single spaces. For example, "Faktura",
            // "", "nr 5" and "" give "Faktura nr 5".
            String addr = "";
            if (!c.getTitleLine1().trim().equalsIgnoreCase("")) addr = c.getTitleLine1();
            if (!c.getTitleLine2().trim().equalsIgnoreCase("")) addr = addr + " " + c.getTitleLine2();
            if (!c.getTitleLine3().trim().equalsIgnoreCase("")) addr = addr + " " + c.getTitleLine3();
            if (!c.getTitleLine4().trim().equalsIgnoreCase("")) addr = addr + " " + c.getTitleLine4();
            // The existing description is kept when the contractor has no title text.
            if (!addr.trim().equalsIgnoreCase(""))
                this.descriptionField.setText(String.valueOf(addr));
            // A blank amount or "0" leaves the amount field the user typed untouched.
            if (!c.getAmount().trim().equalsIgnoreCase("") && !c.getAmount().trim().equalsIgnoreCase("0"))
                this.amountField.setText(String.valueOf(c.getAmount()));
        } catch (Exception e) {
        }
    }

    /**
     * Only the D-pad centre key opens the tax form and is consumed. Other keys return false so
     * that default handling still runs.
     */
    private boolean handleKey(View view, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            showTaxFragment();
            return true;
        }
        return false;

    }


    private void openDatePicker(View view) {
        if (!this.datePicker.D())
            this.datePicker.a(n(), "" + this.titleView);
    }

    /**
     * Fills the radio group with the delivery-speed options. The labels depend on the session bank
     * name "BPS" or the bank_knr resource "8003".
     */
    private void populateDeliveryOptions(RadioGroup radioGroup) {
        List<Bill> deliveryOptions = new ArrayList<>();
        if(App.component.sessionManager().getCurrentSession().getBankName().equalsIgnoreCase("BPS") ||  this.getResources().getString(R.string.bank_knr).equalsIgnoreCase("8003")) {
            deliveryOptions.add(new Bill("", "Standardowa", ""));
            deliveryOptions.add(new Bill("", "Pilna", ""));
        }else {
            deliveryOptions.add(new Bill("", "Normalna", ""));
            deliveryOptions.add(new Bill("", "Przyśpieszona ", ""));
        }

        // Existing buttons are removed first, so repeated calls do not duplicate the options.
        radioGroup.removeAllViews();
        for (int i = 0; i < deliveryOptions.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(deliveryOptions.get(i).getName());
            // Button IDs are the list indexes 0 and 1. The send methods look up the checked button
            // by this ID to read its Bill tag.
            radioButton.setId(i);
            radioButton.setTag(deliveryOptions.get(i));
            radioGroup.addView(radioButton);
            // ID 0 is the first option, so the first option is always checked by default.
            radioGroup.check(0);
            // The custom font is applied only for bank_knr "9511".
            if(this.getString(R.string.bank_knr).equalsIgnoreCase("9511"))
                radioButton.setTypeface(androidx.core.content.a.f.a(this, R.font.poppinsregular));
        }
    }
    /**
     * Authorises with the given values and opens the contractor group screen on success. The menu
     * sections are cleared before the request is sent.
     */
    private void verifyPayment(final String eop, final String addr) {
        App.component.accountStore().setMenuSections(new ArrayList<MenuSection>());
        App.component.paymentService().authorize(eop, addr, new ScreenHost<String>() {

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
                // The flow continues only when data is non-blank and the session's last response
                // status is "OK", compared case-insensitively. Otherwise nothing happens.
                if (data != null && !data.trim().equalsIgnoreCase("") && App.component.sessionManager().getCurrentSession().getLastResponse().getStatus().equalsIgnoreCase("OK")) {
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
            public o<Customer> getUserLiveData() {
                return null;
            }

            // Always reports the host as active, so the callback is never skipped by this check.
            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.c getHostActivity() {
                return PaymentActivity.this;
            }
        });
    }
    /**
     * Same authorisation as verifyPayment but with od_code. On success it opens the contractor
     * chooser with eop and od_code.
     */
    private void verifyPaymentWithCode(final String eop, final String addr, final String od_code) {

        App.component.paymentService().authorize(eop, addr, od_code, new ScreenHost<String>() {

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
                if (data != null && !data.trim().equalsIgnoreCase("") && App.component.sessionManager().getCurrentSession().getLastResponse().getStatus().equalsIgnoreCase("OK")) {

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
            public o<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.c getHostActivity() {
                return PaymentActivity.this;
            }
        });
    }
    /**
     * Builds a split payment and pushes PaymentDetailsFragment with "typ" set to "sp". Any
     * exception aborts the method before navigation, with no message shown.
     */
    private void sendSpPayment(String eop, String addr, String ap, String eop2) {
        try {

            this.payment = new Payment();
            this.payment.setSenderNumber(this.draftTransaction.getNumber());
            this.payment.setSenderName(this.draftTransaction.getName());
            this.payment.setSenderOwnerName(this.draftTransaction.getOwnerName());
            this.payment.setSenderBalance(this.draftTransaction.getBalance() + " " + this.draftTransaction.getCurrency());
            this.payment.setRecipientAccount(String.valueOf(this.recipientAccountField.getText()));
            this.payment.setRecipientBank(eop2);
            this.payment.setRecipientName(String.valueOf(this.recipientNameField1.getText()));
            this.payment.setRecipientAddress(String.valueOf(this.recipientNameField2.getText()));
            this.payment.setCurrency(String.valueOf(this.currencyLabel.getText()));
            this.payment.setExecutionDate(String.valueOf(this.titleView.getText()));

            int radioButtonID = this.paymentGroup.getCheckedRadioButtonId();
            if (radioButtonID != -1) {
                Bill bill = (Bill) ((RadioButton) findViewById(radioButtonID)).getTag();
                if (bill != null && !bill.getCode().trim().equalsIgnoreCase("")) {
                    this.payment.setTransferModeCode(bill.getCode());
                    this.payment.setTransferModeName(bill.getName());
                }
            }
            this.payment.setGrossAmount(String.valueOf(this.grossAmountEdit.getText()));
            this.payment.setVatAmount(String.valueOf(this.spVatAmountField.getText()));
            this.payment.setInvoiceNumber(String.valueOf(this.invoiceField.getText()));
            this.payment.setIdc(String.valueOf(this.idcField.getText()));
            this.payment.setSplitTitle(String.valueOf(this.spDescriptionField.getText()));

            // Every segment is always present, even when its field is empty. For example, VAT
            // "23.00", IDC "123" and invoice "A1" give "/VAT/23.00/IDC/123/INV/A1/TXT/" followed
            // by the description.
            this.payment.setTitle("/VAT/" + this.spVatAmountField.getText() + "/IDC/" + this.idcField.getText() + "/INV/" + this.invoiceField.getText() + "/TXT/" + this.spDescriptionField.getText());

            this.payment.setConfirmationCode(eop);
            this.payment.setConfirmationFlag(addr);
            this.payment.setConfirmationValue(ap);


            // Without a selected contractor the three contractor fields are sent as empty strings
            // rather than left unset.
            if (this.selectedContractor != null) {
                this.payment.setContractorId(String.valueOf(this.selectedContractor.getId()));
                this.payment.setContractorCode(this.selectedContractor.getCode());
                this.payment.setContractorGroupName(this.selectedContractor.getGroupName());
            } else {
                this.payment.setContractorId("");
                this.payment.setContractorCode("");
                this.payment.setContractorGroupName("");
            }
            Bundle b = new Bundle();
            b.putParcelable("payment", this.payment);
            b.putString("typ", "sp");
            u xa = n().a();
            PaymentDetailsFragment fr = new PaymentDetailsFragment();
            Fade fade = new Fade();
            fade.setDuration(300);
            fr.a(fade);
            fr.b(fade);
            fr.g(b);
            xa.a("DETAILS");
            xa.a(this.clFragmentHost.getId(), fr).b();
        } catch (Exception e) {
        }
    }

    /**
     * Default send, which authorises with the fixed values "0" and "false".
     */
    private void sendDefault(View view) {
        verifyPayment("0", "false");
    }

    ConstraintLayout premiumLayout;
    CameraSourcePreview cameraPreview;
    OverlayView overlayView;
    BarcodeFrameProcessor barcodeProcessor;
    private MyTextView accountNameView;
    private TextView accountNumberView;
    private TextView availableFundsView;
    private ConstraintLayout accountPickerLayout;
    private ConstraintLayout contentLayout;
    private ConstraintLayout cardLayout;
    private ImageView iconView;
    private MyTextView recipientBillTitle;
    private TextView recipientBillAccount;
    private TextView recipientBillBalance;
    private RadioGroup accountTypeGroup;
    private ConstraintLayout accountSearchLayout;
    private ConstraintLayout accountLayout;
    private ConstraintLayout fullNameLayout;
    private ConstraintLayout extraLayout;
    private Spinner periodSpinner;

    private MyTextView addAddressButton;
    private Spinner periodSpinner2;
    private MedicalRecord selectedAccount4;
    private EditText periodDayField;
    private ConstraintLayout clFragmentHost;
    private ConstraintLayout clMainLayout;
    private MyButton submitButton;
    private String lastDescription;
    private ConstraintLayout recipientSearchLayout;
    private ImageView arrowView;
    private ImageView calendarIcon;

    /**
     * Opens ChooseBillActivity with "wyk" set to "fr". The result comes back through
     * onActivityResult with request code 9004, so that code must match there.
     */
    private void openChooseBill( final View view) {
        Intent i = new Intent(this, ChooseBillActivity.class);

                i.putExtra("wyk", "fr");
        this.startActivityForResult(i, 9004);
    }
    /**
     * Binds the views, counts the accounts and then runs the loader for the given type. An unknown
     * type binds the views but runs no loader.
     */
    private void setupForType(String type) {

        View contentView = LayoutInflater.from(this).inflate(R.layout.wait_dialog, null);
        // The wait dialog is only created here. It is not shown by this method.
        this.progressHandler = AppUtils.createDialogWrapper(this, contentView, false);

        // Counts only visible accounts of type "RA": PLN accounts go to contractorCount and others
        // to contractorIndex. The counters are never reset, so a second call adds to the earlier
        // totals.
        List<MedicalRecord> accountList = App.component.accountStore().getAccountsData().getAccounts();
        for (MedicalRecord accountList12 : accountList) {

            if (accountList12.getType().equalsIgnoreCase("RA") && !accountList12.isHidden()) {
                if (accountList12.getCurrency().equalsIgnoreCase("PLN"))
                    contractorCount++;
                else
                    contractorIndex++;


                // An account counts once toward accountCount if it allows either domestic or
                // external transfers.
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
        this.chooseButton.setImageResource(R.drawable.ic_kontrahent);
        this.accountSearchLayout = findViewById(R.id.payment_details);
        this.accountLayout = findViewById(R.id.payment_tax_details);
        this.fullNameLayout = findViewById(R.id.payment_sp_details);
        this.extraLayout = findViewById(R.id.payment_fr_details);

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
        // The contractor checkbox row starts hidden for every type.
        this.premiumLayout.setVisibility(View.GONE);

        this.submitButton = (MyButton) findViewById(R.id.payment_send_button);
        // The type switch runs last, after every view above has been bound.
        switch (type) {
            case "tax":
                this.getSentList();
                break;
            case "sp":
                this.getFolderList();
                break;
            case "qr":
                this.getDraftList();
                break;
            case "any":
                this.getInboxList();
                break;
            case "own":
                this.getUserInfo();
                break;
            case "dw":
                this.getTagList();
                break;

        }
    }




    private String pendingDescription;
    private ConstraintLayout billChooserLayout;
    CheckBox checkBox;
    private MyToolbar toolbar;

}
