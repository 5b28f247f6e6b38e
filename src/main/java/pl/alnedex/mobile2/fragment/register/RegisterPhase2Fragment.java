/*
 * Runs the QR-scanning step of device registration. It loads the RegisterData from the fragment
 * arguments or from the activity, styles the step header, and waits for camera permission. Once
 * permission is confirmed, a background thread posts to scanHandler, which builds a QR-only
 * Firebase detector and starts the camera preview. Each detected code is split into identifier,
 * verification code and optional bank code, stored back on the activity and carried to phase 3.
 * The lifecycle callbacks share cameraSource and preview: onResume restarts the preview, while
 * onPause, onDestroyView, onDestroy and onDetach stop it.
 */
package pl.alnedex.mobile2.fragment.register;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;

import java.io.IOException;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.OverlayView;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.qrcode.common.FrameMetadata;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.theme.ThemeColors;

public class RegisterPhase2Fragment extends Fragment {

    private View rootView;
    RegisterDeviceActivity activity;
    private RegisterData registerData;

    private FrameLayout frame1;
    private FrameLayout frame2;
    private FrameLayout frame3;
    private FrameLayout frame4;
    private FrameLayout frame5;
    private FrameLayout frame6;
    private FrameLayout frame7;
    private FrameLayout frame8;
    private FrameLayout registerFrame;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    GraphicOverlay overlay;
    CameraSourcePreview preview;
    OverlayView overlayView;
    BarcodeFrameProcessor barcodeProcessor;
    /**
     * Stays null until startBarcodeScanning builds it. startPreview does nothing while it is null,
     * and both onDestroyView and a failed preview start reset it to null.
     */
    CameraSource cameraSource = null;

    private RelativeLayout step2Layout;
    private TextView step2Label;
    private TextView step2Text;
    private RelativeLayout step3Layout;
    private TextView step3Label;
    private TextView step3Text;
    private RelativeLayout step4Layout;
    private TextView step4Label;
    private TextView step4Text;

    private String textColor = "#414141";
    /**
     * Keeps LightTheme when the theme lookup in initViews throws.
     */
    int themeRes = R.style.LightTheme;

    /**
     * Fixed offsets split the scanned text. For a 36-character value, characters 0–23 become the
     * identifier, 24–31 the verification code and 32–35 the bank code. A value of 32 to 35
     * characters leaves the bank code unset. A shorter or null value throws inside the try and
     * sends the user back to phase 1.
     */
    private void processRegisterCode(String guid) {
        // Stopping the camera first keeps further frames from reaching the detector while
        // navigation runs.
        releaseCamera();
        NavController navController = Navigation.findNavController(activity, R.id.register_nav_host_fragment);
        // A detection arriving after navigation finds a different current destination and does
        // nothing, so repeated results cannot navigate twice.
        if (navController.getCurrentDestination().getId() == R.id.registerPhase2Fragment) {
            // Without registration data the scan is dropped silently, with the camera already
            // stopped.
            if (registerData != null) {
                try {
                    registerData.setIdentifier(guid.substring(0, 24));
                    registerData.setVerificationCode(guid.substring(24, 32));
                    if (guid.length() >= 36)
                        registerData.setBankCode(guid.substring(32, 36));
                    // The activity copy is updated before navigating, so a phase 3 fragment
                    // created without arguments can still read it through getRegistration().
                    activity.setRegistration(registerData);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("register", registerData);
                    navController.navigate(R.id.action_registerPhase2Fragment_to_registerPhase3Fragment, bundle);
                } catch (Exception e) {
                    navController.navigate(R.id.action_registerPhase2Fragment_to_registerPhase1Fragment);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_phase2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be RegisterDeviceActivity, or it throws
        // ClassCastException.
        activity = (RegisterDeviceActivity) getActivity();
        int googlePlayStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
        // 0 means Google Play Services is available
        if (googlePlayStatus != 0)
            GoogleApiAvailability.getInstance().getErrorDialog(activity, googlePlayStatus, 1001).show();

        try {
            // Fragment arguments take priority. The activity's getRegistration() result is used
            // only when there are none. Any exception finishes the activity.
            registerData = getArguments() != null ? getArguments().getParcelable("register") : activity.getRegistration();
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
        // finish() does not return from this method, so initViews below still runs after this
        // call.
        if (registerData == null)
            activity.finish();

        // initViews needs both rootView from onViewCreated and the activity set above.
        initViews(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseCamera is called from each of these four methods. It only null-checks, so repeat
        // calls stop the preview again.
        releaseCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume cameraSource is still null, so this only restarts a preview once
        // scanning has been set up.
        startPreview();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseCamera();
        // Dropping the source means a rebuilt view needs startBarcodeScanning to create a fresh
        // one before any preview can start.
        cameraSource = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Unlike the other three callers, this one also swallows a throw from preview.stop().
            releaseCamera();
        } catch (Exception ignored) { }
    }

    private final Runnable cameraRunnable = this::denyCameraPermission;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment. The message data is not read, and scanning starts only while preview is set.
     */
    private final Handler scanHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (preview != null) startBarcodeScanning();
        }
    };

    // Runs on a background thread and hands off to scanHandler, which starts scanning on the main thread
    private void denyCameraPermission() {
        Message message = scanHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("CAMERA_PERMISSION_GRANTED", false);
        message.setData(bundle);
        scanHandler.sendMessage(message);
    }

    private void initViews(View view) {
        // Resetting first lets the default survive when the clock component throws.
        themeRes = R.style.LightTheme;
        try {
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {}
        // textColor comes from the text2pom attribute of whichever theme was resolved.
        TypedArray themedAttrs = activity.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        textColor = themedAttrs.getString(0);
        themedAttrs.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        step2Layout = view.findViewById(R.id.krok2_rl);
        step2Label = view.findViewById(R.id.krok2_rl_text);
        step2Text = view.findViewById(R.id.krok2_text);
        step3Layout = view.findViewById(R.id.krok3_rl);
        step3Label = view.findViewById(R.id.krok3_rl_text);
        step3Text = view.findViewById(R.id.krok3_text);
        step4Layout = view.findViewById(R.id.krok4_rl);
        step4Label = view.findViewById(R.id.krok4_rl_text);
        step4Text = view.findViewById(R.id.krok4_text);
        styleSteps();

        // All eight frames get the same accent colour.
        frame1 = view.findViewById(R.id.frame1);
        frame1.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        frame2 = view.findViewById(R.id.frame2);
        frame2.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        frame3 = view.findViewById(R.id.frame3);
        frame3.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        frame4 = view.findViewById(R.id.frame4);
        frame4.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        frame5 = view.findViewById(R.id.frame5);
        frame5.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        frame6 = view.findViewById(R.id.frame6);
        frame6.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        frame7 = view.findViewById(R.id.frame7);
        frame7.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        frame8 = view.findViewById(R.id.frame8);
        frame8.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        registerFrame = view.findViewById(R.id.register_frame);
        overlay = view.findViewById(R.id.register_barcodeOverlay);
        preview = view.findViewById(R.id.register_preview);
        overlayView = view.findViewById(R.id.overlayView);
        registerFrame.setVisibility(View.VISIBLE);
        preview.setVisibility(View.VISIBLE);
        // Only when checkCameraPermission(...) returns true is cameraRunnable also run on a new thread. That
        // thread reaches startBarcodeScanning through scanHandler.
        if (preview != null && preview.checkCameraPermission(true, cameraRunnable)) {
            new Thread(cameraRunnable).start();
        }
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.aktywacja_konta));
        toolbarMenu.setVisibility(View.GONE);

        Drawable icon = toolbarImage.getDrawable();
        DrawableCompat.setTint(icon, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Marks step 2 as current with an accent background, a white label and bold text, while steps
     * 3 and 4 stay grey. Each layout background must be a GradientDrawable, or the cast throws.
     */
    private void styleSteps() {
        GradientDrawable bgShape2 = (GradientDrawable) step2Layout.getBackground();
        bgShape2.setColor(ThemeColors.getInstance().getAccentColor());
        int step2Theme = themeRes;
        step2Label.setTextColor(Color.parseColor("#ffffff"));
        step2Text.setTypeface(null, Typeface.BOLD);

        GradientDrawable bgShape3 = (GradientDrawable) step3Layout.getBackground();
        bgShape3.setColor(Color.parseColor("#dbdbdb"));

        GradientDrawable bgShape4 = (GradientDrawable) step4Layout.getBackground();
        bgShape4.setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * preview.stop() is outside the try, so its exceptions reach the caller; only
     * cameraSource.stop() failures are swallowed.
     */
    private void releaseCamera() {
        if (preview != null) preview.stop();
        try {
            if (cameraSource != null) {
                cameraSource.stop();
            }
        } catch (Exception ignored) { }
    }

    /**
     * Called from scanHandler. A failure anywhere here is only logged, and startPreview is then
     * not reached.
     */
    private void startBarcodeScanning() {
        try {
            FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
                    .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                    .build();
            FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);
            cameraSource = new CameraSource(activity, overlay);
            cameraSource.setFacing(0);
            barcodeProcessor = new BarcodeFrameProcessor(detector);
            barcodeProcessor.setResultListener(createBarcodeListener());
            cameraSource.setFrameProcessor(barcodeProcessor);
            // This first start happens here rather than in onResume, because cameraSource did not
            // exist when onResume ran.
            startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BarcodeFrameProcessor.BarcodeResultListener createBarcodeListener() {
        return new BarcodeFrameProcessor.BarcodeResultListener() {
            @Override
            public void onBarcodesDetected(Bitmap image, List<FirebaseVisionBarcode> results,
                                           FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
                // Each result runs the whole sequence. Once the first one navigates, the
                // destination check in processRegisterCode turns the rest into no-ops, and an
                // empty list does nothing.
                for (FirebaseVisionBarcode result : results) {
                    releaseCamera();
                    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                    // The vibration lasts 100 milliseconds.
                    vibrator.vibrate(100);
                    processRegisterCode(result.getRawValue());
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        };
    }

    /**
     * Starts only when the source, preview and overlay all exist. On IOException the source is
     * stopped and discarded, so later resumes do not retry it. Other exceptions are only logged.
     */
    private void startPreview() {
        try {
            if (cameraSource != null && preview != null && overlay != null) {
                try {
                    preview.start(cameraSource, overlay);
                } catch (IOException e) {
                    e.printStackTrace();
                    cameraSource.stop();
                    cameraSource = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
