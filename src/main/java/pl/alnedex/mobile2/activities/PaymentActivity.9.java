package pl.alnedex.mobile2.activities;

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
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.telranix.android.TelraNixCollector;
import java.util.List;
import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.qrcode.common.FrameMetadata;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;

/**
 * Payment form screen that fills its fields from a scanned payment code, switches tax period and
 * identifier inputs to match spinner choices, and asks for phone-state permission before
 * collecting device data.
 */
public class PaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, StringCallback, FormCallback, ToggleCallback, ChooseContractorFragment.ContractorSelectionListener, ChooseContractorGroupFragment.ContractorGroupSelectionListener, TaxFormFragment.TaxFormListener {

    private String paymentType;

    private EditText descriptionInput;

    private Spinner periodValueSpinner;

    private EditText periodDayField;

    private EditText descriptionField;
    private EditText amountField;
    private String pendingText;
    private Dialog dialog7 = null;
    private final ChooseContractorFragment contractorFragment = new ChooseContractorFragment();

    /**
     * Saved period choice waiting to be re-applied. -1 and an empty value mean nothing is pending.
     */
    private int pendingPeriodIndex = -1;
    private String pendingPeriodValue = "";

    AnimationDrawable loadingAnimation;
    ConstraintLayout premiumLayout;
    private ConstraintLayout clFragmentHost;
    private EditText recipientAccountField;
    private EditText recipientNameField1;
    private View contentView2;
    private TelraNixCollector deviceCollector;
    private FrameLayout flQrFrame;
    private ImageView chooseButton;
    CameraSource cameraSource = null;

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

                    // A saved value is restored only when the period type it belongs to is
                    // selected. It is then cleared, so later changes of period type do not force
                    // it again.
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
                // The day field is the only one shown for this period type; the value spinner is
                // hidden.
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
                    // LengthFilter only limits new edits, so longer text already in the field is
                    // cut first. For example, 12 digits become their first 10 when switching to
                    // this type.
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
                    descriptionInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                // Unknown positions leave the field untouched and also skip the cursor move below.
                default:
                    return;
            }

            // Replacing the text or input type can reset the cursor, so it is put back at the end.
            descriptionInput.setSelection(descriptionInput.getText().length());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onPause() {
        // The dialog is closed before the activity pauses so it is not left showing over a paused
        // screen.
        if(dialog7 != null && dialog7.isShowing()) dialog7.dismiss();
        super.onPause();
        // The camera is stopped on every pause. onResume only shows the content again and does not
        // restart scanning.
        contentView2.setVisibility(View.GONE);
        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {

        // Request code 0 is the READ_PHONE_STATE request from restartIdleTimer. Only a
        // single-result answer is handled here; anything else goes to the default handling.
        if (requestCode == 0 && grantResults.length == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // A refusal shows a blocking message whose only button closes this screen.
                unregisterReceivers();
            } else {
                // The collector is built with the application context so it does not hold on to
                // this activity.
                deviceCollector = new TelraNixCollector(getApplicationContext());
                isBlikScreen();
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

    public pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor.BarcodeResultListener registerReceivers() {
        return new pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor.BarcodeResultListener() {
            @Override
            public void onBarcodesDetected(Bitmap bitmap, List<com.google.firebase.ml.vision.barcode.a_2> barcodes, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
                // Every detected code is applied in turn, so the last one that parses wins.
                for (com.google.firebase.ml.vision.barcode.a_2 barcode : barcodes) {
                    try {

                        // The scanner is hidden and the camera stopped before parsing. Even a code
                        // that fails to parse ends scanning.
                        clFragmentHost.setVisibility(View.VISIBLE);
                        flQrFrame.setVisibility(View.GONE);

                        loadingAnimation.stop();
                        stopCamera();
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(100);

                        // Fields of the payment code are separated by '|'
                        String[] rawString = barcode.b().replaceAll("#", ".").split("\\|");

                        recipientAccountField.setText(rawString[2]);
                        recipientNameField1.setText(rawString[4]);
                        descriptionField.setText(rawString[5]);
                        descriptionField.requestFocus();

                        // An all-zero amount leaves the amount field as it was, and focus stays on
                        // the description.
                        if (!rawString[3].equalsIgnoreCase("000000")) {
                            // The amount is read in hundredths. For example, "012550" becomes
                            // 125.5. A non-numeric amount throws and the code is skipped, but the
                            // fields set above keep their new text.
                            amountField.setText(String.valueOf(Float.valueOf(Integer.valueOf(rawString[3]) / 100f)));
                            amountField.requestFocus();
                        }

                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }

            @Override
            public void onDetectionFailed(Exception e) {
                e.printStackTrace();
            }
        };


    }

    public void unregisterReceivers() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(PaymentActivity.this);
        builder.b(getString(R.string.zezwol_na_dostep_do_telefonu));
        builder.a("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.a(false);
        builder.b().show();
    }

    @Override
    public void onEnable() {
        // The caller receives RESULT_FIRST_USER with an empty intent, then this screen closes.
        setResult(Activity.RESULT_FIRST_USER, new Intent());
        finish();
    }

    @Override
    public void onDisable() {
        androidx.core.app.g.a(PaymentActivity.this);
    }

    public void restartIdleTimer() {
        // Request code 0 ties the answer to the branch in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(PaymentActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }

    public void needsBroadcasts() {

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(PaymentActivity.this);
        builder.b(getString(R.string.wymagane_zezwolenie_na_telefon));
        // Both buttons hand off to separate handlers. The dialog can only be left through one of
        // them.
        builder.a(getString(R.string.zezwol), (dialog, which) -> onAllowPhonePermission(dialog, which));
        builder.b(getString(R.string.zamknij), (dialog, which) -> onClosePhonePermission(dialog, which));
        builder.a(false);
        builder.b().show();
    }

    public void isBlikScreen() {
        // Device info is gathered on a separate named thread so the main thread is not blocked.
        new Thread(this::collectDeviceInfo, "Collector").start();
    }

}
