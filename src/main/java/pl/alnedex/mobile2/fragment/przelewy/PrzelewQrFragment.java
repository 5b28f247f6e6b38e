/*
 * Scans a QR code with the back camera and turns it into a prefilled transfer. After the view is
 * created, the toolbar and a three-step header are styled. The preview's permission check then
 * leads, through a worker thread and cameraHandler, to startBarcodeScanning, which builds the
 * detector, CameraSource and frame processor and starts the preview. Each detected code with at
 * least six pipe-separated fields stops the camera, vibrates and navigates onward with a Payment
 * in the arguments. The camera is stopped in onStop, onDestroyView, onDetach and onDestroy, and
 * cameraStopped lets onStart restart the preview only after an onStop.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.qrcode.common.FrameMetadata;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;

public class PrzelewQrFragment extends Fragment {
    private View rootView;

    PrzelewyActivity activity;

    private ConstraintLayout rootLayout;
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;

    private RelativeLayout step1Layout;
    private RelativeLayout step2Layout;
    private RelativeLayout step3Layout;

    private TextView step1Label;
    private TextView step2Label;
    private TextView step3Label;

    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;

    private String defaultText = "";
    private String textColor = "#414141";

    private InputMethodManager inputMethodManager;
    private Dialog progressDialog;

    /**
     * Starts as LightTheme and stays so if resolving the user's theme in initViews throws.
     */
    int theme = R.style.LightTheme;

    NavController navController;

    private Dialog dialog = null;

    private CardView qrCard;

    private FrameLayout qrFrame;
    private FrameLayout frame1;
    private FrameLayout frame2;
    private FrameLayout frame3;
    private FrameLayout frame4;
    private FrameLayout frame5;
    private FrameLayout frame6;
    private FrameLayout frame7;
    private FrameLayout frame8;

    /**
     * Null until startBarcodeScanning creates it; startCamera sets it back to null when the
     * preview fails to start, while stopCamera releases it but keeps the reference until a new one
     * replaces it.
     */
    private CameraSource cameraSource = null;
    CameraSourcePreview cameraPreview;
    GraphicOverlay barcodeOverlay;
    BarcodeFrameProcessor barcodeProcessor;

    private ConfirmDialogParams dialogHelper = null;

    /**
     * Set by onStop and cleared by onStart and onDestroyView, so only a start that follows a stop
     * restarts the preview; the first onStart after onViewCreated does not, because
     * initCameraViews has already begun the preview there.
     */
    private boolean cameraStopped = false;

    /**
     * A non-zero Play Services status only shows the error dialog and does not stop the camera
     * start. The preview starts only when source, preview and overlay all exist. Any other
     * exception is printed and the camera stays off.
     */
    private void startCamera() {
        try {
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
            int googleStatus = googleApi.isGooglePlayServicesAvailable(activity.getApplicationContext());

            if (googleStatus != 0) {
                googleApi.getErrorDialog(activity, googleStatus, 1001).show();
            }

            if (cameraSource != null && cameraPreview != null && barcodeOverlay != null) {
                try {
                    cameraPreview.start(cameraSource, barcodeOverlay);
                } catch (IOException e) {
                    // On IOException the source is released and nulled, so a later stopCamera
                    // skips it and a fresh source has to come from startBarcodeScanning.
                    cameraSource.release();
                    cameraSource = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from onStop, onDestroyView, onDetach, onDestroy and the barcode listener, so it can run
     * several times in a row; errors from release are swallowed.
     */
    private void stopCamera() {
        if (cameraPreview != null) {
            cameraPreview.stop();
        }

        try {
            if (cameraSource != null) {
                cameraSource.release();
            }
        } catch (Exception e) {
        }
    }

    // Starts barcode scanning once the preview has signalled it is ready
    private final Handler cameraHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message data is not read; any message starts scanning as long as the preview
            // view exists.
            if (cameraPreview != null) {
                startBarcodeScanning();
            }
        }
    };

    private final Runnable permissionDeniedRunnable = () -> notifyCameraPermissionDenied();

    /**
     * The Bundle flag travels with the message but cameraHandler ignores it. Posting to
     * cameraHandler makes startBarcodeScanning run on the thread whose looper the handler was
     * built with, even when this runs on the worker thread started in startCameraPreview.
     */
    private void notifyCameraPermissionDenied() {
        Message message = cameraHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putBoolean("CAMERA_PERMISSION_GRANTED", false);
        message.setData(bundle);
        cameraHandler.sendMessage(message);
    }

    private void initViews(View view) {
        // Needs przelewy_nav_host_fragment in the activity's layout; the barcode listener later
        // navigates through this controller.
        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);

        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ie) {
        }

        // Reads text2pom from the resolved theme into textColor; the TypedArray is recycled
        // straight after the read.
        TypedArray themePack = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = themePack.getString(0);
        themePack.recycle();


        rootLayout = view.findViewById(R.id.przelew_qr_root);

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        // Called only after the three toolbar views are looked up, because it uses all of them.
        setupToolbar();

        step1Layout = view.findViewById(R.id.krok1_rl);
        step1Label = view.findViewById(R.id.krok1_rl_text);
        step1Text = view.findViewById(R.id.krok1_text);

        step2Layout = view.findViewById(R.id.krok2_rl);
        step2Label = view.findViewById(R.id.krok2_rl_text);
        step2Text = view.findViewById(R.id.krok2_text);

        step3Layout = view.findViewById(R.id.krok3_rl);
        step3Label = view.findViewById(R.id.krok3_rl_text);
        step3Text = view.findViewById(R.id.krok3_text);

        // Likewise runs after all step views are found, since it styles them.
        styleSteps();
    }

    /**
     * Back in the toolbar finishes the whole activity instead of popping the navigation stack.
     */
    private void onBackClicked(View v) {
        activity.finish();
    }

    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.przelew_qr));

        toolbarMenu.setVisibility(View.GONE);

        Drawable backDrawable1 = toolbarImage.getDrawable();
        androidx.core.graphics.drawable.DrawableCompat.setTint(backDrawable1, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(v -> onBackClicked(v));
    }

    /**
     * Marks step 1 as current with an accent background, white label and bold text, and paints
     * steps 2 and 3 grey. The casts need each step layout's background to be a GradientDrawable;
     * any other drawable throws ClassCastException.
     */
    private void styleSteps() {
        GradientDrawable shape1 = (GradientDrawable) step1Layout.getBackground();
        shape1.setColor(ThemeColors.getInstance().getAccentColor());
        step1Label.setTextColor(Color.parseColor("#ffffff"));
        step1Text.setTypeface(null, Typeface.BOLD);

        GradientDrawable shape2 = (GradientDrawable) step2Layout.getBackground();
        shape2.setColor(Color.parseColor("#dbdbdb"));

        GradientDrawable shape3 = (GradientDrawable) step3Layout.getBackground();
        shape3.setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * Uses rootView, so it must run after onViewCreated assigns it. It tints the eight frame views
     * with the accent colour, shows the frame and preview, and then begins the permission check.
     */
    private void initCameraViews() {
        qrCard = rootView.findViewById(R.id.przelew_qr_card);

        frame1 = rootView.findViewById(R.id.frame1);
        frame1.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        frame2 = rootView.findViewById(R.id.frame2);
        frame2.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        frame3 = rootView.findViewById(R.id.frame3);
        frame3.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        frame4 = rootView.findViewById(R.id.frame4);
        frame4.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        frame5 = rootView.findViewById(R.id.frame5);
        frame5.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        frame6 = rootView.findViewById(R.id.frame6);
        frame6.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        frame7 = rootView.findViewById(R.id.frame7);
        frame7.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        frame8 = rootView.findViewById(R.id.frame8);
        frame8.setBackgroundColor(ThemeColors.getInstance().getAccentColor());

        qrFrame = rootView.findViewById(R.id.przelew_qr_frame);
        qrFrame.setVisibility(View.VISIBLE);

        barcodeOverlay = rootView.findViewById(R.id.przelew_qr_barcode_overlay);

        cameraPreview = rootView.findViewById(R.id.przelew_qr_preview);
        cameraPreview.setVisibility(View.VISIBLE);

        startCameraPreview();
    }

    /**
     * When checkCameraPermission returns true, permissionDeniedRunnable runs on a new thread and
     * so, through cameraHandler, scanning begins; when it returns false this method does nothing
     * more.
     */
    private void startCameraPreview() {
        if (cameraPreview != null) {
            boolean autoFocus = true;

            if (cameraPreview.checkCameraPermission(autoFocus, permissionDeniedRunnable)) {
                new Thread(permissionDeniedRunnable).start();
            }
        }
    }

    /**
     * Each call builds a new detector, a back-camera CameraSource and a frame processor, replacing
     * any earlier cameraSource reference, then hands over to startCamera.
     */
    private void startBarcodeScanning() {
        com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions barcodeFormats = new com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions.Builder()
                .setBarcodeFormats(256)
                .build();

        com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector barcodeDetector = com.google.firebase.ml.vision.FirebaseVision.getInstance().getVisionBarcodeDetector(barcodeFormats);

        cameraSource = new CameraSource(activity, barcodeOverlay);
        cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);

        barcodeProcessor = new BarcodeFrameProcessor(barcodeDetector);
        barcodeProcessor.setResultListener(createBarcodeListener());

        cameraSource.setFrameProcessor(barcodeProcessor);

        startCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_przelew_qr, container, false);

        return view;
    }

    /**
     * Called with all barcodes found in one frame; each is handled on its own, and a failure on
     * one does not stop the rest.
     */
    public BarcodeFrameProcessor.BarcodeResultListener createBarcodeListener() {
        return new BarcodeFrameProcessor.BarcodeResultListener() {
            @Override
            public void onBarcodesDetected(Bitmap data, List<com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode> items,
                    FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
                for (com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode item : items) {
                    try {
                        String rawValue = item.getRawValue();

                        // '#' is replaced before splitting, so it never acts as a field separator.
                        String formattedValue = rawValue.replaceAll("#", ".");

                        // Field 2 is the account, 3 the amount, 4 the name and 5 the title.
                        // Example: a|b|12345678|1250|Ann|Rent gives account 12345678, amount 1250,
                        // recipient Ann and title Rent.
                        String[] data2 = formattedValue.split("\\|");

                        // Codes with fewer than six fields are skipped, and the camera keeps
                        // scanning.
                        if (data2.length >= 6) {
                            stopCamera();

                            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                            // A 100 ms pulse confirms that a code was accepted.
                            vibrator.vibrate(100);

                            Payment payment = new Payment();

                            payment.setRecipientAccount(data2[2]);
                            payment.setRecipientName(data2[4]);
                            payment.setTitle(data2[5]);

                            // "000000" leaves the amount unset. Example: 1250 becomes "12" + "." +
                            // "50" = 12.50 before formatAmount. A value shorter than two
                            // characters makes substring throw, and the catch below skips the
                            // item.
                            if (!data2[3].equalsIgnoreCase("000000")) {
                                // The amount has no decimal point; its last two digits are the fractional part
                                String amountString = App.component.clock().formatAmount(data2[3].substring(0, data2[3].length() - 2) + "." + data2[3].substring(data2[3].length() - 2));

                                payment.setAmount(amountString);
                            }

                            payment.setPaymentType("qr");

                            Bundle bundle = new Bundle();
                            bundle.putParcelable("payment", payment);
                            bundle.putString("typ", "qr");

                            navController.navigate(R.id.action_przelewQrFragment_to_przelewyDowolnyFragment, bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must be set before initCameraViews, which looks up its views through rootView.
        rootView = view;

        // The cast assumes PrzelewyActivity hosts this fragment; initViews and the camera code
        // depend on this reference.
        activity = (PrzelewyActivity) getActivity();

        initViews(view);

        initCameraViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides the soft keyboard for this fragment's window.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Any failure while stopping or dismissing during detach is swallowed.
        try {
            stopCamera();

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

        } catch (Exception ie) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (cameraStopped && rootView != null) {
            cameraStopped = false;
            startCameraPreview();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        stopCamera();
        cameraStopped = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        stopCamera();
        cameraStopped = false;
    }
}
