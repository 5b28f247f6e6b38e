package pl.alnedex.mobile2.activities;

import support.UnimplementedException;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.o;

import com.telranix.android.TelraNixCollector;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.fragment.ConfirmFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.model.IBAN;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.OverlayView;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.ExpiryDatePickerFragment;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Transfer form screen. It is also the listener for date picking, spinner selection and the
 * contractor, contractor-group and tax-form fragments, so those callbacks all land on this one
 * instance.
 */
public class PaymentActivity extends BaseActivity
        implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, StringCallback, FormCallback, ToggleCallback, ChooseContractorFragment.ContractorSelectionListener, ChooseContractorGroupFragment.ContractorGroupSelectionListener, TaxFormFragment.TaxFormListener {

    // Matches HTML/XML tags in user input
    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null
            : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    private DatePickerFragment datePicker = null;
    private ExpiryDatePickerFragment dialogHelper = null;
    private Dialog dialog7 = null;

    pl.alnedex.mobile2.qrcode.OverlayView overlayView;
    private TextView titleView;
    private String lastTitle;
    private RadioGroup paymentGroup;

    private Spinner accountSpinner;
    private TextView descriptionView;
    private ImageView calendarIcon;
    private EditText descriptionInput;
    private TextView dateLabelView;
    private EditText recipientNameField2;
    private MyTextView addAddressButton;
    private Spinner periodSpinner2;
    private Spinner accountSpinner2;
    private ConstraintLayout contentLayout;
    private ConstraintLayout cardLayout, extraLayout, premiumLayout;


    private Spinner periodValueSpinner;
    CheckBox checkBox;
    private String paymentType;

    private Spinner periodSpinner;
    private String transferCode;


    private ConfirmDialogParams alertDialog = null;
    private final ConfirmFragment confirmFragment = new ConfirmFragment();

    /**
     * -1 and "" mean no tax period has been parsed. parseTaxTransferCode sets these two together
     * with hasPeriod, which goes from 0 to 1 at that point.
     */
    private int pendingPeriodIndex = -1;
    private String pendingPeriodValue = "";
    private int hasPeriod = 0;

    private IBAN iban = new IBAN();

    AnimationDrawable loadingAnimation;


    private EditText descriptionField;
    private EditText spDescriptionField;
    private EditText spVatAmountField;
    private EditText invoiceField;
    private EditText idcField;
    ConstraintLayout agreementLayout;
    String accountNumber = "";

    private Date creationDate;

    pl.alnedex.mobile2.qrcode.common.CameraSourcePreview cameraPreview;
    GraphicOverlay graphicOverlay;
    pl.alnedex.mobile2.qrcode.common.CameraSource cameraSource = null;
    BarcodeFrameProcessor barcodeScanner;
    private AppUtils.DialogWrapper progressHandler;
    private TelraNixCollector deviceCollector;
    private View.OnKeyListener keyListener;

    // Parses "/VAT/.../IDC/.../INV/...[/TXT/...]" transfer data into the split-payment fields
    private void parseTransferReference(String rawData) {
        String invoiceNumber = "";
        String description = "";
        String processedData = rawData.replace("//", "");
        String idcNumber;
        String vatPercent;
        // A /TXT/ at index 0 also takes this branch. Example:
        // "/VAT/23,00/IDC/123/INV/FV1/TXT/note" gives VAT "23,00", IDC "123", invoice "FV1" and
        // description "note".
        if (processedData.indexOf("/TXT/") >= 0) {
            String[] textSplit = processedData.split("/TXT/");
            // split drops trailing empty strings, so a data string ending in "/TXT/" with no text
            // after it throws here.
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
        // These four fields are written only after all parsing has succeeded, so a failed parse
        // changes none of them.
        spVatAmountField.setText(vatPercent);
        invoiceField.setText(invoiceNumber);
        idcField.setText(idcNumber);
        spDescriptionField.setText(description);
    }

    /**
     * Visibility and button text always flip together. A field that is INVISIBLE matches neither
     * branch and is left alone.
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

    private void submitCheckedTransfer(View clickedView) {
        // Validation runs first. After that, nothing is sent if no radio button is checked, its
        // tag is null or the source id is blank.
        if (!validateVatInvoice()) {
            return;
        }
        int checkedId = paymentGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton selectedButton = findViewById(checkedId);
            // Each payment radio button must carry a Bill as its tag; any other tag type fails
            // this cast.
            Bill selectedSource = (Bill) selectedButton.getTag();
            if (selectedSource != null && !selectedSource.getId().trim().equalsIgnoreCase("")) {
                // The empty third argument is the BIC slot. Only loadIbanInfo fills it.
                searchContractor(selectedSource.getId(), paymentType, "");
            }
        }
    }

    private void retrySendTransfer(View weakReference) {
        // datePicker must already be set here. Only sendPendingTransfer checks it for null.
        if (!datePicker.D()) {
            datePicker.a(n(), titleView + "");
        }
    }

    private void sendTransferI(View receivedView) {
        if (!datePicker.D()) {
            datePicker.a(n(), titleView + "");
        }
    }

    // Parses "/TI/.../OKR/.../SFP/...[/TXT/...]" tax transfer data into the tax form fields
    private void parseTaxTransferCode(String rawData) {
        String taxId = "";
        String taxPeriod = "";
        String bankAcct = "";
        String description = "";
        try {
            // Example: "/TI/N1234567890/OKR/24M03/SFP/PIT4R/TXT/abc" gives the id type "NIP", the
            // number "1234567890", the period spinners "24" and "miesiąc", the pending value "03"
            // and the only account entry "PIT4R".
            String processed = rawData.replace("//", "");
            // Unlike parseTransferReference, a /TXT/ at index 0 is treated here as if there were
            // no description.
            if (processed.indexOf("/TXT/") > 0) {
                String[] splitTxt = processed.split("/TXT/");
                String[] splitSfp = splitTxt[0].split("/SFP/");
                String[] splitOkr = splitSfp[0].split("/OKR/");

                // Only letters and digits are kept in the id, the period and the SFP value;
                // spaces, dashes and other punctuation are dropped.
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
            // A period of "0" means there is none, so all three period spinners are hidden.
            // Otherwise the period needs at least three characters, or substring throws.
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
                // The value part is stored for later rather than applied. The index is read back
                // from the spinner only after its selection has been set.
                pendingPeriodValue = taxPeriod.substring(3);
                periodSpinner.setSelection(findSpinnerPosition(periodSpinner, taxPeriod.substring(0, 2)));
                pendingPeriodIndex = periodSpinner2.getSelectedItemPosition();
                hasPeriod = 1;
            } else if (taxPeriod.trim().equalsIgnoreCase("0")) {
                periodSpinner.setVisibility(View.GONE);
                periodSpinner2.setVisibility(View.GONE);
                periodValueSpinner.setVisibility(View.GONE);
            }
            // The leading type character is stripped, so only the number goes into the input.
            descriptionInput.setText(taxId.substring(1));
            ArrayList<String> accounts = new ArrayList<>();
            accounts.add(bankAcct.replace(" ", "").replace("/", ""));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, accounts);
            accountSpinner.setAdapter(adapter);
            accountSpinner.setSelection(0);

            // /TXT/ is tested again against the same string, so the description is set exactly
            // when the first branch parsed one.
            if (processed.indexOf("/TXT/") > 0) {
                descriptionField.setText(description);
            }
        } catch (Exception ex) {
        }
    }


    private ConfirmDialogParams createMessageDialog(String message) {
        // The title is upper-cased with the Polish locale so that Polish letters convert
        // correctly. All callbacks are empty, so the dialog only informs. Each call replaces
        // alertDialog.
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

    private void chooseDefaultPeriod(View sourceView) {
        verifyPayment("0", "true");
    }

    /**
     * Both bill pickers use request code 9004. Only the "wyk" extra ("sp" or "foreign") tells them
     * apart.
     */
    private void chooseBillDomestic(View target) {
        Intent billIntent = new Intent(this, ChooseBillActivity.class);
        billIntent.putExtra("wyk", "sp");
        startActivityForResult(billIntent, 9004);
    }

    private void checkServiceStatus(String accountId) {
        App.component.transferService().checkStatus(new ScreenHost<String>() {
            @Override
            public void setData(String data) {
                // The form is shown only when both the service reply and the session login status
                // are "OK", compared case-insensitively. Otherwise nothing here changes the views.
                if (data.equalsIgnoreCase("OK")) {
                    String bankServiceData = App.component.sessionStore().getSession().getLoginState().getStatus();
                    if (bankServiceData.equalsIgnoreCase("OK")) {
                        // With no transfer types, the date label, the payment group and the
                        // description are hidden instead of being shown empty.
                        if (App.component.transferTypeStore().getTransferTypes().size() > 0) {
                            populateBanks(paymentGroup);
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
            public o<Customer> getUserLiveData() {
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

    private void loadIbanInfo(String accountNumber) {
        // refresh shows the progress dialog and setData dismisses it. Both check progressHandler
        // for null.
        App.component.transferService().getIbanInfo(accountNumber, new ScreenHost<String>() {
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
                    String decoded = new String(decodedBytes, "UTF-8");

                    GsonBuilder builder = new GsonBuilder();
                    builder.a();
                    Gson gson = builder.create();
                    // iban is overwritten with the parse result, which can be null; a null result
                    // skips everything below.
                    iban = gson.fromJson(decoded, IBAN.class);

                    if (iban != null) {
                        // Only a sepa value of "True", compared case-insensitively, continues. Any
                        // other value shows the account error dialog.
                        if (iban.getSepa().equalsIgnoreCase("True")) {
                            if (validateForm()) {
                                int selectedId = paymentGroup.getCheckedRadioButtonId();
                                if (selectedId != -1) {
                                    RadioButton selectedButton = findViewById(selectedId);
                                    Bill selectedBill = (Bill) selectedButton.getTag();
                                    if (selectedBill != null) {
                                        // The two branches expect different names for the same two
                                        // bill kinds ("Normalna"/"Przyśpieszona" versus
                                        // "Standardowa"/"Pilna"). A bill with any other name sends
                                        // nothing.
                                        if (!App.component.sessionStore().getSession().getBankName().equalsIgnoreCase("BPS") && !getResources().getString(R.string.bank_knr).equalsIgnoreCase("8003")) {
                                            if (!selectedBill.getName().trim().equalsIgnoreCase("") && selectedBill.getName().trim().equalsIgnoreCase("Normalna")) {
                                                searchContractor(selectedBill.getId(), "DW", iban.getBic());
                                            } else if (!selectedBill.getName().trim().equalsIgnoreCase("") && selectedBill.getName().trim().equalsIgnoreCase("Przyśpieszona")) {
                                                // lastTitle is set only for the DWP path. A DW send
                                                // leaves it unchanged.
                                                lastTitle = "DWP";
                                                searchContractor(selectedBill.getId(), "DWP", iban.getBic());
                                            }
                                        } else {
                                            if (!selectedBill.getName().trim().equalsIgnoreCase("") && selectedBill.getName().trim().equalsIgnoreCase("Standardowa")) {
                                                searchContractor(selectedBill.getId(), "DW", iban.getBic());
                                            } else if (!selectedBill.getName().trim().equalsIgnoreCase("") && selectedBill.getName().trim().equalsIgnoreCase("Pilna")) {
                                                lastTitle = "DWP";
                                                searchContractor(selectedBill.getId(), "DWP", iban.getBic());
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A new error dialog is built only when none exists or the previous
                            // one is no longer showing, so repeated replies do not stack dialogs.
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
            public o<Customer> getUserLiveData() {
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



    private void submitCheckedTransferAlt(View v) {
        if (!validateRecipientTransfer()) {
            return;
        }
        int checkedId = paymentGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton selectedButton = findViewById(checkedId);
            Bill selectedSource = (Bill) selectedButton.getTag();
            if (selectedSource != null && !selectedSource.getId().trim().equalsIgnoreCase("")) {
                searchContractor(selectedSource.getId(), paymentType, "");
            }
        }
    }

    /**
     * find() searches the whole text, so "a<b>c" returns true. A "<" with no closing ">" does not
     * match.
     */
    private static boolean containsHtmlTag(String text2) {
        if (htmlTagPattern != null) {
            return htmlTagPattern.matcher(text2).find();
        } else {
            return false;
        }
    }

    private void sendTransferN(View anchorView) {
        if (!datePicker.D()) {
            datePicker.a(n(), titleView + "");
        }
    }

    private void sendTransferO(View anchor) {
        if (!datePicker.D()) {
            datePicker.a(n(), titleView + "");
        }
    }

    private void chooseDefaultPeriodAgain(View targetView) {
        verifyPayment("0", "true");
    }

    private void chooseBillForeign(View sourceView) {
        Intent intent = new Intent(this, ChooseBillActivity.class);
        intent.putExtra("wyk", "foreign");
        startActivityForResult(intent, 9004);
    }

    private void toggleRecipientAddressR(View triggerView) {
        if (recipientNameField2.getVisibility() == View.GONE) {
            recipientNameField2.setVisibility(View.VISIBLE);
            addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
        } else if (recipientNameField2.getVisibility() == View.VISIBLE) {
            addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
            recipientNameField2.setVisibility(View.GONE);
        }
    }

    private void submitCheckedTransferS(View clickedView) {
        if (!validateTransferWithIdentifier()) {
            return;
        }
        int checkedId = paymentGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton selectedButton = findViewById(checkedId);
            Bill selectedSource = (Bill) selectedButton.getTag();
            if (selectedSource != null && !selectedSource.getId().trim().equalsIgnoreCase("")) {
                searchContractor(selectedSource.getId(), paymentType, "");
            }
        }
    }

    private void sendPendingTransfer(View v) {
        // datePicker is preferred whenever it is set. dialogHelper is used only when datePicker is
        // null.
        if (datePicker != null) {
            if (!datePicker.D()) {
                datePicker.a(n(), titleView + "");
            }
        } else if (dialogHelper != null && !dialogHelper.D()) {
            dialogHelper.a(n(), titleView + "");
        }
    }

    private void chooseBillForeignAlt(View root) {
        Intent intent = new Intent(this, ChooseBillActivity.class);
        intent.putExtra("wyk", "foreign");
        startActivityForResult(intent, 9004);
    }

    private void submitCheckedTransferV(View clickedView) {
        if (!validateRecipientTransfer()) {
            return;
        }
        int checkedId = paymentGroup.getCheckedRadioButtonId();
        if (checkedId != -1) {
            RadioButton selectedButton = findViewById(checkedId);
            Bill selectedSource = (Bill) selectedButton.getTag();
            if (selectedSource != null && !selectedSource.getId().trim().equalsIgnoreCase("")) {
                searchContractor(selectedSource.getId(), paymentType, "");
            }
        }
    }

    private void sendTransferW(View anchorView) {
        if (!datePicker.D()) {
            datePicker.a(n(), titleView + "");
        }
    }

    // Starts the device insight collector once the phone state permission is granted
    private void handleBackPress() {
        if (App.component.settings().isTelraNixEnabled()) {
            // A result other than 0 (PERMISSION_GRANTED) asks for the permission instead of
            // starting collection.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != 0) {
                checkPhoneStatePermission();
            } else {
                // The application context keeps the collector from holding on to this activity.
                deviceCollector = new TelraNixCollector(getApplicationContext());
                isBlikScreen();
            }
        }
    }

    private void sendTransferX(View view) {
        if (!datePicker.D()) {
            datePicker.a(n(), titleView + "");
        }
    }

}
