package pl.alnedex.mobile2.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.AcceptedRejectedFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.model.IBAN;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Screen for entering and sending a transfer. The form shown depends on the "type" extra. Results
 * from the scanner, the account pickers and the contractor pickers come back through
 * onActivityResult.
 */
public class PaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener,
        AdapterView.OnItemSelectedListener, StringCallback, FormCallback, ToggleCallback, ChooseContractorFragment.ContractorSelectionListener,
        ChooseContractorGroupFragment.ContractorGroupListener, TaxFormFragment.TaxFormListener {

    private MyTextView accountNumber;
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
    private String accountId;
    private String lastTitle;
    private String fromSource;
    private Date creationDate;
    private Payment payment;
    private Spinner spinner1;
    private TextView addressLabel;
    private View rootView2;
    private MedicalRecord product;
    private MedicalRecord payIn;
    private MedicalRecord targetProduct;
    private ConstraintLayout contentView;
    private ConstraintLayout fullRecipientLayout;
    private ImageView cardIcon;

    private EditText recipientAccountField, recipientNameField1, recipientNameField2;

    private MyTextView paymentTypeTitle;
    private ConstraintLayout sectionLayout;
    private ConstraintLayout paymentDetailsLayout;
    private ConstraintLayout taxFormLayout;
    private ConstraintLayout zusFormLayout;
    private ConstraintLayout foreignFormLayout;
    private Switch optionSwitch;
    private TextView optionLabel;

    BarcodeFrameProcessor barcodeQrProcesor;
    ConstraintLayout premiumLayout;

    private String pendingType;
    private String pendingTitle;
    private ConstraintLayout chooseAccountView;
    private ImageView arrowIcon;

    private DatePickerFragment fragmentDate = null;
    private Dialog dialog7 = null;
    private final AcceptedRejectedFragment mTransferFragment = new AcceptedRejectedFragment();

    /**
     * Transfer dates are shown in this pattern and written back in it, with year, month and day
     * zero-padded and separated by dashes.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    private ArrayList<ItemDetails> banks = new ArrayList<>();
    private ArrayList<String> banks2 = new ArrayList<>();

    private boolean firstResume = true;

    /**
     * Only setupOwnTransferForm fills these counters, and it only ever increments them. They
     * decide whether the account-choice arrows are shown.
     */
    private int senderAccountCount = 0, accCount = 0, plnAccountCount = 0, foreignAccountCount = 0, premiumAccountCount = 0;

    String cardNum = "";

    CameraSource cameraSource = null;

    private Contractor2 selectedContractor = null;
    private String deviceInfo = "";
    private String deviceId;

    /**
     * Builds the own-account transfer form. With a payment, the sender is the visible "RA" account
     * whose number matches the payment's sender number, ignoring case. Without one, it is the
     * first visible "RA" account that may send in the current mode, or a premium one at user level
     * 10 or more.
     */
    private void setupOwnTransferForm() {
        // Counts visible "RA" accounts only. Any currency other than PLN counts as foreign.
        for (MedicalRecord record : App.component.dataManager().productManager().getProducts()) {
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
        paymentTypeTitle.setVisibility(View.GONE);
        sectionLayout.setVisibility(View.GONE);
        ownRecipientLayout.setVisibility(View.VISIBLE);
        fullRecipientLayout.setVisibility(View.GONE);
        paymentDetailsLayout.setVisibility(View.VISIBLE);
        taxFormLayout.setVisibility(View.GONE);
        zusFormLayout.setVisibility(View.GONE);
        foreignFormLayout.setVisibility(View.GONE);
        refreshAccountViews();
        for (MedicalRecord record : App.component.dataManager().productManager().getProducts()) {
            if (record.getType().equalsIgnoreCase("RA")
                    && (App.component.dataManager().productManager().isCompanyMode() || !record.canSendPersonal())
                    && (!App.component.dataManager().productManager().isCompanyMode() || !record.canSendCompany())
                    && record.isPremium() && !record.getCurrency().equalsIgnoreCase("PLN")) {
                // result is not used, only the call is made
                App.component.dataManager().getUserLevel();
            }
        }
        // Matching is by account number, ignoring case, and the first hit wins. An unmatched
        // number leaves the field as it was.
        if (payment != null) {
            for (MedicalRecord record : App.component.dataManager().productManager().getProducts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()
                        && record.getNumber().equalsIgnoreCase(payment.getSenderNumber())
                        && (record.canSendPersonal() || record.canSendCompany() || record.isPremium())) {
                    product = record;
                    break;
                }
            }
            for (MedicalRecord record : App.component.dataManager().productManager().getProducts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()
                        && record.getNumber().equalsIgnoreCase(payment.getRecipientNumber())) {
                    targetProduct = record;
                    break;
                }
            }
        } else {
            for (MedicalRecord record : App.component.dataManager().productManager().getProducts()) {
                // && binds tighter than ||, so this has three alternatives: a personal sender in
                // personal mode, a company sender in company mode, or a premium account at user
                // level 10 or more.
                if (record.getType().equalsIgnoreCase("RA") && !record.isHidden()
                        && (!App.component.dataManager().productManager().isCompanyMode() && record.canSendPersonal()
                        || App.component.dataManager().productManager().isCompanyMode() && record.canSendCompany()
                        || record.isPremium() && App.component.dataManager().getUserLevel() >= 10)) {
                    product = record;
                    break;
                }
            }
        }
        if (product != null) {
            accountNumber.setText(product.getName());
            senderNumberText.setText(product.getNumber());
            senderBalanceText.setText(getString(R.string.dostepne_srodki) + " " + product.getBalance() + " " + product.getCurrency());
            accountId = product.getId();
            currentCurrency.setText(product.getCurrency());
            updateTargetAccount();
        } else {
            // The rest of the setup still runs after this call.
            goBackToPrevious();
        }
        if (targetProduct != null) {
            billNameText.setText(targetProduct.getName());
            billNumText.setText(targetProduct.getNumber());
            billBalanceText.setText(getString(R.string.dostepne_srodki) + " " + targetProduct.getBalance() + " " + targetProduct.getCurrency());
        }
        paymentValue.addTextChangedListener(new DecimalInputWatcher(paymentValue, this));
        transferDate.setText(format.format(new Date()));
        fragmentDate = new DatePickerFragment();
        // INVISIBLE keeps each arrow's space in the layout while removing the way to change a
        // prefilled account.
        if (payment != null) {
            arrowIcon.setVisibility(View.INVISIBLE);
            targetArrowIcon.setVisibility(View.INVISIBLE);
            paymentValue.setText(payment.getAmount());
            descField.setText(payment.getTitle());
        } else {
            // With at most one eligible sender, or at most one PLN account, there is nothing else
            // to pick, so the arrow is hidden.
            if (senderAccountCount <= 1) {
                arrowIcon.setVisibility(View.INVISIBLE);
            }
            if (plnAccountCount <= 1) {
                targetArrowIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Opens the contractor list with "0" and "true" as arguments.
     */
    private void onPickContractorClick(View view) {
        openContractorList("0", "true");
    }

    /**
     * Builds the form for a transfer to any account. Only visible PLN "RA" accounts can be the
     * sender. A sender already set from the "sender" extra is kept when there is no payment.
     */
    private void setupStandardTransferForm() {
        paymentTypeTitle.setVisibility(View.GONE);
        sectionLayout.setVisibility(View.GONE);
        ownRecipientLayout.setVisibility(View.GONE);
        fullRecipientLayout.setVisibility(View.VISIBLE);
        paymentDetailsLayout.setVisibility(View.VISIBLE);
        taxFormLayout.setVisibility(View.GONE);
        zusFormLayout.setVisibility(View.GONE);
        foreignFormLayout.setVisibility(View.GONE);
        recipientAccountField = findViewById(R.id.payment_recipient_full_form_account);
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        recipientNameField1 = findViewById(R.id.payment_recipient_full_form_name_1);
        recipientNameField2 = findViewById(R.id.payment_recipient_full_form_name_2);
        if (senderAccountCount <= 1) {
            arrowIcon.setVisibility(View.INVISIBLE);
        }
        if (payment != null) {
            for (MedicalRecord record : App.component.dataManager().productManager().getProducts()) {
                if (record.getType().equalsIgnoreCase("RA") && !record.isHidden() && record.getCurrency().equalsIgnoreCase("PLN")
                        && record.getNumber().equalsIgnoreCase(payment.getSenderNumber())) {
                    product = record;
                    break;
                }
            }
        } else if (product == null) {
            if (!App.component.dataManager().productManager().isCompanyMode()) {
                for (MedicalRecord record : App.component.dataManager().productManager().getProducts()) {
                    if (record.getType().equalsIgnoreCase("RA") && !record.isHidden() && record.getCurrency().equalsIgnoreCase("PLN")
                            && record.canSendPersonal()) {
                        product = record;
                        break;
                    }
                }
            } else {
                for (MedicalRecord record : App.component.dataManager().productManager().getProducts()) {
                    if (record.getType().equalsIgnoreCase("RA") && !record.isHidden() && record.getCurrency().equalsIgnoreCase("PLN")
                            && record.canSendCompany()) {
                        product = record;
                        break;
                    }
                }
            }
        }
        if (product != null) {
            accountNumber.setText(product.getName());
            senderNumberText.setText(product.getNumber());
            senderBalanceText.setText(getString(R.string.dostepne_srodki) + " " + product.getBalance() + " " + product.getCurrency());
            accountId = product.getId();
            currentCurrency.setText(product.getCurrency());
        } else {
            goBackToPrevious();
        }
        // The formatting watcher is attached before a payment's account number is filled in, so a
        // prefilled number is formatted as well.
        recipientAccountField.addTextChangedListener(UiHelpers.COMPANION.createFormattingWatcher(recipientAccountField, ' ', "nrb"));
        recipientAccountField.setSelection(recipientAccountField.getText().length());
        paymentValue.addTextChangedListener(new DecimalInputWatcher(paymentValue, this));
        transferDate.setText(format.format(new Date()));
        fragmentDate = new DatePickerFragment();
        if (payment != null) {
            arrowIcon.setVisibility(View.GONE);
            cardIcon.setVisibility(View.INVISIBLE);
            recipientAccountField.setText(payment.getRecipientNumber());
            // The address label appears when at least one recipient line is non-blank after
            // trimming.
            if (!payment.getRecipientLine1().trim().equalsIgnoreCase("") || !payment.getRecipientLine2().trim().equalsIgnoreCase("")
                    || !payment.getRecipientLine3().trim().equalsIgnoreCase("") || !payment.getRecipientLine4().trim().equalsIgnoreCase("")) {
                addressLabel.setVisibility(View.VISIBLE);
            }
            // Two address lines are joined with a space, so two empty lines give a single space.
            setFieldText(payment.getRecipientLine1() + " " + payment.getRecipientLine2(), R.id.payment_recipient_full_form_name_1);
            setFieldText(payment.getRecipientLine3() + " " + payment.getRecipientLine4(), R.id.payment_recipient_full_form_name_2);
            paymentValue.setText(payment.getAmount());
            descField.setText(payment.getTitle());
        }
        // The premium section uses the same user-level threshold of 10 as the premium sender
        // choice.
        if (App.component.dataManager().getUserLevel() >= 10) {
            premiumLayout.setVisibility(View.VISIBLE);
        } else {
            premiumLayout.setVisibility(View.GONE);
        }
        refreshRecipientViews();
    }

    /**
     * The result arrives under request code 9004, the same code used for choosing the sender, and
     * is handled in that branch.
     */
    private void onChooseForeignAccountClick(View view) {
        Intent intent = new Intent(this, ChooseBillActivity.class);
        intent.putExtra("wyk", "foreign");
        startActivityForResult(intent, 9004);
    }

    @Override
    public void onRefresh2()
    {

    }

    @Override
    public void onText(String value) {
        handlePendingRequest(value);
    }

    @Override
    public void setChecked(Payment p, boolean isChecked) {
        hideKeyboard();
        if (p != null) {
            if(isChecked) {
                showConfirmFragment();
            }
        }
    }

    @Override
    public void onContractorsLoaded(TaxContractor taxContractor, String code) {
        goBack();
        if (App.component.dataManager().getBanks() != null) {
            banks = App.component.dataManager().getBanks();
        }
        if(App.component.dataManager().getBanks().size() > 0){
            for(ItemDetails it : App.component.dataManager().getBanks()){
                banks2.add(it.getName());
            }
            ArrayAdapter<String> kwotaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, banks2);
            spinner1.setAdapter(kwotaAdapter);
            spinner1.setSelection(0);
        }
        if (taxContractor != null) {
            fillPaymentDetails(taxContractor, code, false);
        }
    }

    @Override
    public void onContractorsLoadedWithFlag(TaxContractor taxContractor, String code, Boolean voucher) {
        goBack();
        if (App.component.dataManager().getBanks() != null) {
            banks = App.component.dataManager().getBanks();
        }
        if(App.component.dataManager().getBanks().size() > 0){
            for(ItemDetails it : App.component.dataManager().getBanks()){
                banks2.add(it.getName());
            }
            ArrayAdapter<String> kwotaAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, banks2);
            spinner1.setAdapter(kwotaAdapter);
            spinner1.setSelection(0);
        }

        if (taxContractor != null) {
            fillPaymentDetails(taxContractor, code, true);
        }
    }

    @Override
    public void onModel(PushMessage msg) {
        openBlikOperation(msg);
    }

    @Override
    public void onContractorSelected2(Contractor2 contractor) {
        goBack();
        if (contractor != null && contractor.getId() > 0) {
            fillRecipient(contractor);
        }
    }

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

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so this screen's resources are resolved through
        // App.localeWrapper.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    /**
     * Forwards the name only when a text callback is set.
     */
    public void fileExistsInRoots(String file_name) {
        if (getTextCallback() != null) {
            getTextCallback().onText(file_name);
        }
    }

    @Override
    public void onAuthCode(String code) {
        if (payment != null && !code.trim().equalsIgnoreCase("") && !code.equalsIgnoreCase("delete")
                && !code.equalsIgnoreCase("error")) {
            if (!cardNum.equalsIgnoreCase("DW") && !cardNum.equalsIgnoreCase("DWP")) {
                sendPayment(code, payment, deviceInfo);
            } else {
                sendForeignPayment(code, payment);
            }
        } else if (code.equalsIgnoreCase("delete")) {
            dismissPayment();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9004) {
            if (resultCode == 1 && data != null) {
                try {
                    // Any exception in this block is swallowed and the screen stays open.
                    product = data.getExtras().getParcelable("prod");
                    accountNumber.setText(Objects.requireNonNull(product).getName());
                    senderNumberText.setText(product.getNumber());
                    senderBalanceText.setText(getString(R.string.dostepne_srodki) + " " + product.getBalance() + " " + product.getCurrency());
                    currentCurrency.setText(product.getCurrency());
                    // For "dw" the currency label shows euro, whatever the chosen account's
                    // currency.
                    switch (pendingType) {
                        case "own":
                            updateTargetAccount();
                            break;
                        case "dw":
                            currentCurrency.setText(getString(R.string.EURO));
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
                    targetProduct = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                    billNameText.setText(Objects.requireNonNull(targetProduct).getName());
                    billNumText.setText(targetProduct.getNumber());
                    billBalanceText.setText(getString(R.string.dostepne_srodki) + " " + targetProduct.getBalance() + " " + targetProduct.getCurrency());
                }
                return;
            }
            if (requestCode == 9001) {
                if (resultCode == 1) {
                    if (data != null) {
                        String canceled = data.getStringExtra("code");
                        // Fields are separated by '|' after every '#' has become '.'. Fields 2 to
                        // 5 hold account, name, amount and title. Fewer than six fields throws,
                        // and the outer catch returns without closing.
                        String[] info = canceled.replaceAll("#", ".").split("\\|");

                        recipientAccountField.setText(info[2]);
                        recipientNameField1.setText(info[4]);
                        descField.setText(info[5]);
                        descField.requestFocus();
                        // The amount is in hundredths: "012345" becomes 12345 / 100 = 123.45.
                        // "000000" leaves the amount field unchanged.
                        if (!info[3].equalsIgnoreCase("000000")) {
                            paymentValue.setText(String.valueOf(Float.valueOf(Integer.valueOf(info[3]) / 100f)));
                            paymentValue.requestFocus();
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
                        // When "pomTyp" is "dw", an IBAN parcel is expected under "d"; otherwise
                        // "d" is read as a string. A missing "pomTyp" throws, and the catch
                        // returns.
                        if (bundle.getString("pomTyp").equalsIgnoreCase("dw")) {
                            showDwPaymentDetails(bundle.getString("a"), bundle.getString("b"), bundle.getString("c"), (IBAN) bundle.getParcelable("d"),bundle.getString("e"),bundle.getString("f"),bundle.getString("g"));
                        }else {
                            routePaymentDetails(bundle.getString("a"), bundle.getString("b"), bundle.getString("c"), bundle.getString("d"), bundle.getString("e"));
                        }
                    }
                    return;
                }
            } else {
                // Any other request code ends here without closing the screen.
                return;
            }
        } catch (Exception e) {
            // Failures while applying a result keep the screen open instead of leaving it.
            return;
        }
        // the scanner or contractor picker was left without a result
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back goes through goBackToPrevious instead of the default finish.
        goBackToPrevious();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(App.component.dataManager().isSecureScreen()){
            // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        setContentView(R.layout.activity_payment);

        payment = null;
        product = null;

        // Fixed first entry of the bank spinner; bank names are appended after it later.
        banks2.add("INNE");

        // Lower bound for the transfer date accepted in onDateSet.
        creationDate = Calendar.getInstance().getTime();

        rootView2 = findViewById(R.id.activity_payment_root_view);

        // The listener removes itself, so the postponed enter transition starts once, on the first
        // frame after layout.
        rootView2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView2.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });

        String title;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            pendingTitle = extras.getString("title");
            pendingType = extras.getString("type");

            try {
                product = extras.getParcelable("sender");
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

            title = String.valueOf(pendingTitle);
        } else {
            title = getString(R.string.przelew_dowolny);
        }

        UiHelpers.COMPANION.setupToolbar(this, R.id.payment_toolbar,title,true);

        // Only "any", "own" and "qr" call handleBackPress. "dw" sets its code without calling
        // checkServiceStatus. Any other type leaves lastTitle null.
        switch (pendingType) {
            case "any":
                handleBackPress();
                lastTitle = "D";
                checkServiceStatus(lastTitle);
                break;
            case "own":
                handleBackPress();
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
                handleBackPress();
                lastTitle = "D";
                checkServiceStatus(lastTitle);
                break;
            case "dw":
                lastTitle = "DW";
                break;
        }

        // Unlike the exact match in the switch, this comparison trims and ignores case. deviceId
        // is "true" only for QR transfers.
        if(pendingType.trim().equalsIgnoreCase("qr")){
            deviceId = "true";
        }else{
            deviceId = "";
        }

        setupForType(pendingType);

        App.component.dataManager().pushDirector().getPushEvents().observe(PaymentActivity.this, new Observer<Long>() {
            @Override public void onChanged(Long aLong) {
                // the first event is skipped, later ones register the push callback
                if(!firstResume){
                    App.component.dataManager().pushDirector().setCallback(new PushDirectorCallback() {

                        @Override public void pushDisAuthOrder() {

                        }

                        @Override public void pushDisMessage() {

                        }

                        @Override public BaseActivity pushGetActivity() {
                            return PaymentActivity.this;
                        }

                        @Override public void pushOnAuthOrder() {
                            refreshAfterPush();
                        }

                        @Override public void pushOnAuthOrderMac() {

                        }

                        @Override public void pushOnBlikAuthOrder() {

                        }

                        @Override public void pushOnBlikRequest() {
                            handlePendingRequest(App.component.dataManager().pushDirector().getPendingRequest());
                        }

                        @Override public void pushOnMessage() {
                            refreshAfterPush();
                        }

                        @Override public void pushOnSwitchBank() {
                            if (App.component.dataManager().pushDirector().isBankSwitched()) {
                                dismissPayment();
                            }
                        }

                        @Override public void pushSwitchOperator() {
                            handleOperatorSwitch();
                        }

                        @Override public void refreshProd() {
                            App.component.dataManager().productManager().refresh(1);
                        }
                    });
                }
                firstResume = false;
            }
        });
    }

    /**
     * DatePicker gives a zero-based month, which is what Calendar.set expects. The picked day
     * keeps the current time of day, so choosing today lands after creationDate and is accepted.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, dayOfMonth);
        Date time = calendar.getTime();
        if (time.before(creationDate)) {
            // a date in the past is rejected and reset to the creation date
            if (dialog7 == null || !dialog7.isShowing()) {
                showDialog(dialog7 = AppUtils.createDialog(buildDateError()));
            }
            if (transferDate != null) {
                transferDate.setText(format.format(creationDate));
            }
        } else {
            if (transferDate != null) {
                transferDate.setText(format.format(time));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
