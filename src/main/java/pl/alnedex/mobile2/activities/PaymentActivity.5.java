package pl.alnedex.mobile2.activities;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.transition.Fade;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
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
import androidx.fragment.app.u;
import androidx.lifecycle.o;

import com.telranix.android.TelraNixCollector;
import com.telranix.android.TelraNixException;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.OverlayView;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.DatePickerFragment;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyButton;

public class PaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, StringCallback, FormCallback, ToggleCallback, ChooseContractorFragment.ContractorSelectionListener, ChooseContractorGroupFragment.ContractorGroupSelectionListener, TaxFormFragment.TaxFormListener {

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
    GraphicOverlay graphicOverlay;
    CameraSourcePreview cameraSourcePreview;
    OverlayView overlayView;
    BarcodeFrameProcessor barcodeProcessor;
    AnimationDrawable loadingAnimation;
    ConstraintLayout scannerContainer;

    String accountNumberValue = "";

    private MedicalRecord selectedTransaction;
    private MedicalRecord previousTransaction;
    private MedicalRecord pendingTransaction;

    /**
     * isEmpty on this literal is always false, so the pattern is always compiled. A '>' inside a
     * quoted attribute does not end the tag; for example, "<a href='x>y'>" matches as a whole.
     */
    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    private DatePickerFragment dateSelector = null;
    private ConfirmDialogParams confirmDialog = null;
    private final ConfirmFragment confirmContainer = new ConfirmFragment();
    private final AcceptedRejectedFragment resultContainer = new AcceptedRejectedFragment();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private final ChooseContractorFragment contractorChooser = new ChooseContractorFragment();

    private ArrayList<ItemDetails> bankOptions = new ArrayList<>();

    CameraSource cameraSource = null;

    private String deviceTrackingInfo = "";
    private String additionalPaymentData;
    private View.OnKeyListener keyListener;
    private final Handler cameraHandler;

    private void createPayment(String result, Payment record) {
        if (!result.equalsIgnoreCase("error")) {
            String[] values = new String[2];
            int accessLevel = 1;

            try {
                // The access level is stored under the session user key plus "15". Any exception,
                // such as a missing or non-numeric value, leaves it at 1, which disables the '#'
                // split below.
                accessLevel = Integer.parseInt(SecurePreferences.Companion.getInstance().getString(App.component.sessionManager().getSession().getUserKey() + "15"));
            } catch (Exception e) {
                accessLevel = 1;
            }

            // From level 2 on, the result may carry a second value after '#'
            try {
                // A '#' at index 0 is not a separator, because indexOf must be above 0. Below
                // access level 2, the whole result goes through as the first value. For example,
                // "123#456" at level 2 gives "123" and "456", while at level 1 it gives "123#456"
                // and "".
                if (result.indexOf("#") > 0 && accessLevel >= 2) {
                    values = result.split("#");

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

            App.component.paymentService().createTransfer(values[0], record, submissionTitle, values[1], new ScreenHost<String>() {
                @Override
                public o<Customer> getUserLiveData() {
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
                    // The payment counts as successful only when the reply is neither "error" nor
                    // empty and the session's response status code is "OK", all compared
                    // case-insensitively. Any other case shows the rejected result.
                    if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("") && App.component.sessionManager().getSession().getResponseStatus().getCode().equalsIgnoreCase("OK")) {
                        try {
                            // This local shadows the Payment parameter. It is the selected
                            // MedicalRecord, and the transaction list is reloaded from it before
                            // the result is shown.
                            MedicalRecord record = selectedTransaction;
                            if (record != null) {
                                loadTransaction(record, false);
                            }

                            // Only the part before the first '#' is used as the reference shown to
                            // the user. For example, "987#x" shows "987".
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
     * This works like createPayment, but it also passes trackingData and additionalPaymentData to
     * the service. The result is split by the same access-level rule.
     */
    private void createPaymentWithData(String result, Payment record, String trackingData) {
        if (!result.equalsIgnoreCase("error")) {
            String[] values = new String[2];
            int accessLevel = 1;

            try {
                accessLevel = Integer.parseInt(SecurePreferences.Companion.getInstance().getString(App.component.sessionManager().getSession().getUserKey() + "15"));
            } catch (Exception e) {
                accessLevel = 1;
            }

            // From level 2 on, the result may carry a second value after '#'
            try {
                // A leading '#' is not a separator. Below access level 2 the result is passed
                // whole, with an empty second value.
                if (result.indexOf("#") > 0 && accessLevel >= 2) {
                    values = result.split("#");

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

            App.component.paymentService().createTransferWithData(values[0], record, submissionTitle, values[1], trackingData, additionalPaymentData, new ScreenHost<String>() {
                @Override
                public o<Customer> getUserLiveData() {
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
                    // The success rule is the same as in createPayment: a non-empty reply other
                    // than "error", and a session status of "OK".
                    if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("") && App.component.sessionManager().getSession().getResponseStatus().getCode().equalsIgnoreCase("OK")) {
                        try {
                            MedicalRecord record = selectedTransaction;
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
     * The host reports isActive as isAfterPayment and hands over record as the current post. The
     * refresh reply is ignored here.
     */
    private void loadTransaction(MedicalRecord record, boolean isAfterPayment) {
        App.component.paymentService().refreshTransactions(new ScreenHost<String>() {
            @Override
            public o<Customer> getUserLiveData() {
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
                return App.component.userRepository().getCustomer();
            }
        });
    }

    /**
     * When readOnly is false, the name lines come from the contractor and are locked. When it is
     * true, both name fields are shown editable. Any exception is printed and ends the remaining
     * steps.
     */
    private void populatePaymentFields(TaxContractor contractor, String bankName, boolean readOnly) {
        try {
            // Both name fields start hidden, so blank or null name lines below stay hidden.
            recipientNameInput1.setVisibility(View.GONE);
            recipientNameInput2.setVisibility(View.GONE);
            personalDetailsLayout2.setVisibility(View.GONE);
            personalDetailsLayout2.setVisibility(View.VISIBLE);


            if (contractor.getAccountNumber() != null) {
                if (!contractor.getAccountNumber().trim().equalsIgnoreCase("")) {
                    // Spaces are stripped from the account number. A null or blank number hides
                    // the field instead.
                    accountNumberInput.setText(contractor.getAccountNumber().replace(" ", "").trim());
                } else {
                    accountNumberInput.setVisibility(View.GONE);
                }
            } else {
                accountNumberInput.setVisibility(View.GONE);
            }

            if (!readOnly) {
                if (contractor.getNameLine1() != null && !contractor.getNameLine1().trim().equalsIgnoreCase("")) {
                    fieldHeaderLabel.setVisibility(View.VISIBLE);
                    recipientNameInput1.setVisibility(View.VISIBLE);
                    recipientNameInput1.setText(contractor.getNameLine1().trim());

                    // Unfocusable with no cursor keeps the prefilled name from being edited, and
                    // alpha 0.5 greys it out.
                    recipientNameInput1.setFocusable(false);
                    recipientNameInput1.setAlpha(0.5f);
                    recipientNameInput1.setCursorVisible(false);
                }

                if (contractor.getNameLine2() != null && !contractor.getNameLine2().trim().equalsIgnoreCase("")) {
                    fieldHeaderLabel.setVisibility(View.VISIBLE);
                    recipientNameInput2.setVisibility(View.VISIBLE);
                    recipientNameInput2.setText(contractor.getNameLine2().trim());

                    recipientNameInput2.setFocusable(false);
                    recipientNameInput2.setAlpha(0.5f);
                    recipientNameInput2.setCursorVisible(false);
                }

                // If no bank name matches, findSpinnerPosition2 falls back to position 0.
                recipientDropdown.setSelection(findSpinnerPosition2(recipientDropdown, bankName));

                accountNumberInput.requestFocus();
            } else {
                personalDetailsLayout2.setVisibility(View.GONE);
                personalDetailsLayout2.setVisibility(View.VISIBLE);
                recipientNameInput1.setVisibility(View.VISIBLE);
                // Touch restores focusability, and returning false lets the normal touch handling
                // still place the cursor.
                recipientNameInput1.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        return false;
                    }
                });
                recipientNameInput1.setFocusable(true);
                recipientNameInput1.setAlpha(1f);
                recipientNameInput1.setCursorVisible(true);
                recipientNameInput2.setVisibility(View.VISIBLE);
                recipientNameInput2.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        return false;
                    }
                });
                recipientNameInput2.setFocusable(true);
                recipientNameInput2.setAlpha(1f);
                recipientNameInput2.setCursorVisible(true);

                recipientDropdown.setSelection(findSpinnerPosition2(recipientDropdown, bankName));

                accountNumberInput.requestFocus();

            }

            // Show or hide the bank info depending on the selected bank
            ArrayList<ItemDetails> cachedBanks = bankOptions;
            // The bank is matched by exact title against the spinner's selected text. The active
            // flag shows or hides the bank info, and if no bank matches, visibility stays as it
            // was.
            for (ItemDetails item : cachedBanks) {
                if (item.getTitle().equals(recipientDropdown.getSelectedItem().toString())) {
                    if (!item.isActive()) {
                        bankInfoLabel.setVisibility(View.GONE);
                        personalDetailsLayout3.setVisibility(View.GONE);
                    } else {
                        bankInfoLabel.setVisibility(View.VISIBLE);
                        personalDetailsLayout3.setVisibility(View.VISIBLE);

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reference is appended after " Nr ref. ". For example, "123" gives " Nr ref. 123", and a
     * failure with "" gives " Nr ref. ".
     */
    private void showResult(boolean success, String transactionId) {
        Bundle extras = new Bundle();
        extras.putString("details", " Nr ref. " + transactionId);
        extras.putBoolean("accepted", success);

        resultContainer.g(extras);
        showFragment(resultContainer);
    }

    /**
     * Only the key code matters; the view and event are ignored.
     */
    private static boolean isCenterKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every event is consumed by returning true, so the field never takes focus or opens the
     * keyboard. The tax form opens only on ACTION_UP.
     */
    private boolean onFieldTouch(View v, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            showTaxFragment();
        }

        return true;
    }

    /**
     * This pops only when n().e() is above 1; goBackToPrevious uses above 0. The barcode layout is
     * shown again in both cases.
     */
    private void goBack() {
        barcodeLayout.setVisibility(View.VISIBLE);

        if (n().e() > 1) {
            n().c();
        } else {
            super.onBackPressed();
        }
    }

    private void goBackToPrevious() {
        barcodeLayout.setVisibility(View.VISIBLE);

        if (n().e() > 0) {
            // The title is set from pendingFieldValue before popping.
            updateTitle(pendingFieldValue);
            n().c();
        } else {
            super.onBackPressed();
        }
    }

    private void showFragment(androidx.fragment.app.d fragment) {
        u transaction = n().a();
        transaction.a((String) null);
        transaction.a(contentContainer.getId(), fragment).c();
    }

    private ConfirmDialogParams createWarningDialog() {
        // The Polish locale keeps the upper-casing independent of the device locale. The negative
        // label is empty and all callbacks are empty, so the dialog only informs.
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

    private void showConfirmFragment() {
        if (!confirmContainer.D()) {
            u transaction = n().a();
            ConfirmFragment confirmFragment = new ConfirmFragment();
            Fade fade = new Fade();
            // The same 300 ms Fade instance is given to both a and b.
            fade.setDuration(300);
            confirmFragment.a(fade);
            confirmFragment.b(fade);

            transaction.a("CONFIRM");
            transaction.a(contentContainer.getId(), confirmFragment).b();
        }
    }

    private void setupBankSelection() {
        // This shows the info for the current selection before the listener exists, so the initial
        // choice is displayed too.
        showSelectedPaymentInfo(paymentOptions);
        paymentOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked id is read from the group itself rather than from checkedId.
                int selectedId = paymentOptions.getCheckedRadioButtonId();
                RadioButton selectedOption = findViewById(selectedId);
                Bill bill = (Bill) selectedOption.getTag();

                if (bill != null) {
                    // The Bill description is Base64 text. The decoded bytes become a String in
                    // the platform default charset.
                    byte[] data = Base64.decode(bill.getDescription().getBytes(), Base64.DEFAULT);
                    if (containsHtmlTag(new String(data))) {
                        String htmlContent = new String(data);
                        // When both body tags are present, only the content of the first body is
                        // rendered. DOTALL lets it span lines, and the lazy group stops at the
                        // first "</body>".
                        if ((htmlContent.contains("<body>")) && (htmlContent.contains("</body>"))) {

                            Pattern pattern2 = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                            Matcher matcher2 = pattern2.matcher(htmlContent);
                            matcher2.find();

                            htmlContent = matcher2.group(1);
                        }
                        Spanned result = null;
                        // The flags overload exists from API 24 on; 0 gives legacy HTML parsing.
                        // Older devices use the deprecated single-argument call.
                        if (Build.VERSION.SDK_INT >= 24) {
                            result = Html.fromHtml(htmlContent, 0);
                        } else {
                            result = Html.fromHtml(htmlContent);
                        }

                        paymentDescriptionLabel.setText(result);
                        // Without LinkMovementMethod, links in the rendered HTML would display but
                        // not respond to taps.
                        paymentDescriptionLabel.setMovementMethod(LinkMovementMethod.getInstance());
                        paymentDescriptionLabel.setLinksClickable(true);
                    } else {
                        String text2 = new String(data);
                        paymentDescriptionLabel.setText(text2);
                    }
                } else {
                    paymentDescriptionLabel.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * This does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void startBarcodeScanner() {
        try {
            FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder().setBarcodeFormats(256).build();
            FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);

            cameraSource = new CameraSource(this, graphicOverlay);
            cameraSource.setCameraFacing(0);

            barcodeProcessor = new BarcodeFrameProcessor(detector);
            // The result listener must be set before the processor is attached to the camera
            // source.
            barcodeProcessor.setResultListener(registerReceivers());

            cameraSource.setFrameProcessor(barcodeProcessor);
            attachCameraPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The preview starts only when the source, preview and overlay are all set. On IOException the
     * source is released and nulled, so later calls skip starting it.
     */
    private void attachCameraPreview() {
        try {
            if ((cameraSource != null) && (cameraSourcePreview != null) && (graphicOverlay != null)) {
                try {
                    cameraSourcePreview.start(cameraSource, graphicOverlay);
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
     * The preview is stopped before the source it draws from is released. Any exception here is
     * swallowed.
     */
    private void stopCamera() {
        try {
            if (loadingAnimation != null) {
                loadingAnimation.stop();
            }

            if (cameraSourcePreview != null) {
                cameraSourcePreview.stop();
            }

            if (cameraSource != null) {
                cameraSource.release();
            }
        } catch (Exception e) {

        }
    }

    private void checkPhoneStatePermission() {
        // When a rationale should be shown, needsBroadcasts runs instead of the permission
        // request. The request uses code 0.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
            needsBroadcasts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_PHONE_STATE"}, 0);
        }
    }

    private void collectDeviceInfo() {
        try {
            String collected = deviceTrackingCollector.collect();
            deviceTrackingCollector.getVersion();
            // On TelraNixException, deviceTrackingInfo keeps its previous value, which is ""
            // at first.
            deviceTrackingInfo = collected;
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

    private void sendCameraPermissionDenied() {
        Message msg = cameraHandler.obtainMessage();
        Bundle bundle = new Bundle();
        // Receivers of cameraHandler see CAMERA_PERMISSION_GRANTED set to false.
        bundle.putBoolean("CAMERA_PERMISSION_GRANTED", false);
        msg.setData(bundle);
        cameraHandler.sendMessage(msg);
    }

    /**
     * The match is case-insensitive. No match, or a null value, returns 0, the first item.
     */
    private int findSpinnerPosition2(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
                return i;
            }
        }

        return 0;
    }

    private void onWarningConfirmed(DialogInterface dialog, int which) {
        restartIdleTimer();
    }

    private void onHelpClicked(View v) {
        if (!dateSelector.D()) {
            dateSelector.a(n(), "" + titleLabel);
        }
    }

    /**
     * Radio button ids are list indices starting at 0, so check(0) targets the first button. Old
     * buttons are removed first, so repeated calls don't stack duplicates. With an empty list the
     * group is left untouched.
     */
    private void populateBanks(RadioGroup paymentOptions) {
        if (App.component.userRepository().getTransferTypes().size() > 0) {
            ArrayList<Bill> banks = App.component.userRepository().getTransferTypes();

            paymentOptions.removeAllViews();

            for (int i = 0; i < banks.size(); i++) {
                RadioButton button = new RadioButton(this);
                button.setText(banks.get(i).getName());
                button.setId(i);
                // The Bill tag is what the checked-change listener in setupBankSelection reads
                // back.
                button.setTag(banks.get(i));
                paymentOptions.addView(button);
                if (banks.get(i).getCode().trim().equalsIgnoreCase("ELIXIR")) {
                    paymentOptions.check(button.getId());
                } else {
                    paymentOptions.check(0);
                }
                // The font is applied only when R.string.bank_knr equals "9511", compared
                // case-insensitively.
                if (getString(R.string.bank_knr).equalsIgnoreCase("9511")) {
                    button.setTypeface(ResourcesCompat.getFont(this, R.font.poppinsregular));
                }
            }
        }
    }
}
