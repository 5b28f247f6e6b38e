package pl.alnedex.mobile2.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import java.util.ArrayList;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.ExpiryDatePickerFragment;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Payment entry screen. Each transfer type has its own validator, which reports the first problem
 * in one alert and returns false.
 */
public class PaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        AdapterView.OnItemSelectedListener, StringCallback, FormCallback, ToggleCallback,
        ChooseContractorFragment.ContractorSelectionListener,
        ChooseContractorGroupFragment.ContractorGroupSelectionListener,
        TaxFormFragment.TaxFormListener {

    private ImageView chooseButton;
    GraphicOverlay graphicOverlay;
    private DatePickerFragment datePicker = null;
    private ExpiryDatePickerFragment dialogHelper = null;
    private MyButton submitButton;
    /**
     * Holds the most recently built alert. Every check consults it so that at most one alert from
     * this screen is on display at a time.
     */
    private Dialog dialog7 = null;
    private ConstraintLayout billChooserLayout;
    /**
     * Used as a 0/1 flag. validateTransferWithIdentifier sets it to 1 when the chosen form
     * requires a settlement period.
     */
    private int hasPeriod = 0;
    private ArrayList<ItemDetails> bankItems = new ArrayList<>();
    private ImageView calendarIcon;
    private TextView titleView;
    private EditText descriptionField;
    private EditText amountField;
    private TextView currencyLabel;
    private EditText grossAmountEdit, spVatAmountField, idcField, invoiceField;
    private EditText descriptionInput;
    private Spinner accountSpinner, accountSpinner2, periodSpinner2;
    private Switch agreementSwitch1, agreementSwitch2;
    private MedicalRecord selectedAccount4;
    private Payment payment;
    private Date selectedDate;
    private EditText recipientAccountField;
    private EditText recipientNameField1;
    private EditText recipientNameField2;
    private MyTextView addAddressButton;
    private int contractorMode = 0;
    private int accountCount = 0;
    String currentText = "";

    private void bindDefaultListeners() {
        addAddressButton.setOnClickListener(this::onAddAddressClick);

        // The bill chooser becomes clickable only when contractorMode is above 1. Otherwise its
        // click listener is left as it was.
        if (contractorMode > 1)
            billChooserLayout.setOnClickListener(this::onBillChooserClick);

        chooseButton.setOnClickListener(this::onChooseClick);
        titleView.setOnClickListener(this::onTitleClick);
        calendarIcon.setOnClickListener(this::onCalendarClick);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    /**
     * Binds the same views as bindDefaultListeners, but to the contractor handlers. A view keeps a
     * single click listener, so whichever of the two methods runs last decides the handlers.
     */
    private void setupListenersForContractor() {
        addAddressButton.setOnClickListener(this::onContractorAddAddressClick);

        // The bill chooser and choose button get contractor handlers only when no payment is set.
        // The chooser also needs at least two accounts. Otherwise they keep whatever listener they
        // already had.
        if (payment == null && accountCount >= 2)
            billChooserLayout.setOnClickListener(this::onContractorBillChooserClick);

        if (payment == null)
            chooseButton.setOnClickListener(this::onContractorChooseClick);

        titleView.setOnClickListener(this::onContractorTitleClick);
        calendarIcon.setOnClickListener(this::onContractorCalendarClick);
        submitButton.setOnClickListener(this::onContractorSubmitClick);
    }

    /**
     * Each failed check returns false at once, so only the first problem is reported. If an alert
     * from an earlier tap is still on screen, no new alert is built, so repeated taps on submit
     * never stack dialogs. Focus still moves to the offending field.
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
            // The amount accepts a comma as the decimal separator and any whitespace as grouping.
            // For example, "1 234,56" becomes "1234.56" and parses to 1234.56f. Anything
            // Float.valueOf rejects shows the invalid-amount alert instead.
            kwota = Float.valueOf(String.valueOf(amountField.getText()).replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.wprowadzono_bledna_kwote)));
                styleDialog(dialog7);
            }

            amountField.requestFocus();
            return false;
        }

        // Only an amount above zero passes. Zero and negative values fall through to the alert
        // below.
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
     * Validates, in order: account present, account valid with "PL" prefixed, not the source
     * account, recipient name, title, then amount. The first failure wins.
     */
    private boolean validateRecipientTransfer() {
        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
                styleDialog(dialog7);
            }

            return false;
        }

        // The country code is prepended here, so the field is expected to hold the account number
        // without "PL". The same value without the prefix is what gets compared to the source
        // account below.
        if (!App.component.validator().isValidIban(String.valueOf("PL" + recipientAccountField.getText()))) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                styleDialog(dialog7);
            }

            recipientAccountField.requestFocus();
            return false;
        }

        // A transfer to the selected source account is refused. The comparison is plain text after
        // trimming both ends, so it matches only when both numbers are written the same way.
        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase(selectedAccount4.getAccountNumber().trim())) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
                styleDialog(dialog7);
            }

            return false;
        }

        // Both name fields are joined and every space is removed, so one non-blank field is
        // enough. For example, "  " plus "" gives "" and is rejected, while "A" plus "" passes.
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
     * Like validateRecipientTransfer, but checks the recipient identifier by type and the
     * settlement period before the amount. The title field is not checked here.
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

        if (!App.component.validator().isValidIban(String.valueOf("PL" + recipientAccountField.getText()))) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                styleDialog(dialog7);
            }

            recipientAccountField.requestFocus();
            return false;
        }

        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase(selectedAccount4.getAccountNumber().trim())) {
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
            // Case labels must equal the spinner text exactly after trimming, including the
            // diacritic in "Dowód Osobisty". Any other text reaches default and passes.
            case "NIP":
                msg = App.component.validator().isValidNip(String.valueOf(descriptionInput.getText())) ? "" : getString(R.string.nieprawidlowy_identyfikator_nip);
                break;

            case "PESEL":
                msg = App.component.validator().isValidPesel(String.valueOf(descriptionInput.getText())) ? "" : getString(R.string.nieprawidlowy_pesel);
                break;

            case "REGON":
                msg = App.component.validator().isValidRegon(String.valueOf(descriptionInput.getText())) ? "" : getString(R.string.nieprawidlowy_regon);
                break;

            case "Dowód Osobisty":
                msg = App.component.validator().isValidIdCard(String.valueOf(descriptionInput.getText())) ? "" : getString(R.string.nieprawidlowy_numer_dowodu);
                break;

            default:
                msg = "";
        }

        // An empty message means the identifier passed, or its type has no check.
        if (!msg.trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(msg));
                styleDialog(dialog7);
            }

            descriptionInput.requestFocus();
            return false;
        }

        // The form chosen in accountSpinner is looked up by name in bankItems. Only a form whose
        // item requires a period needs a period picked in periodSpinner2.
        for (ItemDetails item : bankItems) {
            if (item.getName().equals(accountSpinner.getSelectedItem().toString()) && item.requiresPeriod()) {
                // Set on every match, even when a period is already chosen. It is never reset to 0
                // in this method, so it stays 1 after any form that needs a period has been
                // validated once.
                hasPeriod = 1;
                // "-------" is the spinner entry meaning that no period has been chosen.
                if (periodSpinner2.getSelectedItem().toString().trim().equalsIgnoreCase("-------")) {
                    // These branches show an alert only when none is on screen, the same as the
                    // other checks. Unlike them, they return without moving focus.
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

        // Here the amount is checked only after the identifier and the period. A missing period is
        // therefore reported before a missing amount.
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
     * Validates a VAT invoice payment, in order: account, recipient, gross amount, VAT amount, NIP
     * and invoice number. No title or transfer amount is checked.
     */
    private boolean validateVatInvoice() {
        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
                styleDialog(dialog7);
            }

            return false;
        }

        if (!App.component.validator().isValidIban(String.valueOf("PL" + recipientAccountField.getText()))) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                styleDialog(dialog7);
            }

            recipientAccountField.requestFocus();
            return false;
        }

        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase(selectedAccount4.getAccountNumber().trim())) {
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

        // Both the gross amount and the VAT amount must parse and be strictly above zero. They use
        // the same comma and whitespace handling as the transfer amount.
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

        // On this form the identifier is always checked as a NIP, whatever identifier type is
        // chosen elsewhere.
        String msg = App.component.validator().isValidNip(String.valueOf(idcField.getText())) ? "" : getString(R.string.nieprawidlowy_identyfikator_nip);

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
     * Validates a transfer where the full IBAN is typed, including the country code. It then
     * requires every visible agreement switch to be on.
     */
    private boolean validateForm() {
        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
                styleDialog(dialog7);
            }

            return false;
        }

        // Unlike the other forms, no country code is added here, so the field must hold a full
        // IBAN. Only plain spaces are stripped before the check. Tabs or other whitespace are
        // kept.
        if (!App.component.validator().isValidIbanBig(String.valueOf(recipientAccountField.getText()).replaceAll(" ", ""))) {
            if (dialog7 == null || !dialog7.isShowing()) {
                dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                styleDialog(dialog7);
            }

            recipientAccountField.requestFocus();
            return false;
        }

        if (recipientAccountField.getText().toString().trim().equalsIgnoreCase(selectedAccount4.getAccountNumber().trim())) {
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

        // An agreement switch is required only while it is visible. A hidden or gone switch is
        // skipped even if unchecked.
        if (agreementSwitch1.getVisibility() == View.VISIBLE) {
            if (!agreementSwitch1.isChecked()) {
                // An alert is built when none exists or the last one is closed. An open alert is
                // left as it is.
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

}
