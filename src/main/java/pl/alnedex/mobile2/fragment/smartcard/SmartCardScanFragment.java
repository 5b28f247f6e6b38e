/*
 * Scans a QR code with the camera, sends it with a server-adjusted timestamp through atmOperation,
 * then polls the backend until an operation can be opened on the details screen. onViewCreated
 * reads the arguments and either resumes a waiting state or asks for camera permission; the
 * permission callback reaches startHandler, which starts a QR-only detector on the preview. The
 * barcode listener passes a newly seen code to handleScan, and the atmOperation reply starts code
 * polling: fetchAtmStatus every 2 s until the reply's middle field is 3. That switches to card
 * polling of fetchOperation under a 360000 ms countdown, until the active customer's first entry
 * is an enabled Task. scannedCode, scanTimestamp and the two Timer/Handler pairs are shared by
 * these steps, and onStop, onDestroyView and onDestroy each cancel both polls and stop the camera.
 */
package pl.alnedex.mobile2.fragment.smartcard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetector;
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.common.CameraSource;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.qrcode.common.FrameMetadata;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;

/**
 * Must be hosted by SmartCardActivity, because onViewCreated, onActivityCreated and every
 * ScreenHost.getHostActivity cast the host to it.
 */
public class SmartCardScanFragment extends Fragment
{
    SmartCardActivity activity;

    private android.app.Dialog dialog = null;

    private CameraSource cameraSource = null;

    /**
     * Read from the "nextOperation" argument; when true, the fragment skips the camera and waits
     * for the next authorisation in resumeNextOperation.
     */
    private boolean nextOperation = false;
    /**
     * ownAccountTransfer and otherAccountTransfer come from arguments and decide the smartPayment
     * and counterpartyId sent with the scan. When both are set, ownAccountTransfer takes
     * precedence at the end of onViewCreated.
     */
    private boolean ownAccountTransfer = false;
    private boolean otherAccountTransfer = false;

    private Contractor2 counterparty;
    /**
     * Falls back to "ELIXIR" when the "typPrzelewu" argument is absent, and is sent unchanged as
     * typPrzelewu to atmOperation.
     */
    private String transferType = "ELIXIR";
    /**
     * Stays "" unless a transfer mode sets it to "-1" or to a positive counterparty id.
     */
    private String counterpartyId = "";

    private CardView cardView;
    private FrameLayout smartCardFrame;
    private FrameLayout frame1, frame2, frame3, frame4, frame5, frame6, frame7, frame8;

    private TextView smartCardRek1Text;
    GraphicOverlay graphicOverlay;
    CameraSourcePreview cameraPreview;
    BarcodeFrameProcessor barcodeAnalyzer;

    /* Card status */
    private CardView statusCard;
    private RelativeLayout atmStatusLayout;
    private ImageView atmStatusImage;
    private TextView atmStatusText;

    private View rootView;

    private Calendar calendar;
    /**
     * Cleared by the first accepted code in handleScan and never set back to true in this class,
     * so one fragment instance sends atmOperation at most once.
     */
    private boolean scanAllowed = true;

    /**
     * Default "-1". It is replaced by the "smartWyplata" argument, or by "-2" in either transfer
     * mode, and is sent as smartWyplata.
     */
    private String smartPayment = "-1";

    // Timer
    Timer timer;
    /**
     * timer, handler and runnable drive code polling (checkSmartCard); timer2, handler2 and
     * runnable2 drive card polling (checkSmartCardDetails). Each pair is cancelled before it is
     * replaced, so at most one schedule of each kind runs.
     */
    Handler handler;
    Runnable runnable;
    Timer timer2;
    Handler handler2;
    Runnable runnable2;
    private String scanTimestamp = "";
    /**
     * "empty" means no code has been seen yet. stopPolling and stopCardPolling set it to ""
     * instead, which the barcode listener treats as an already seen code.
     */
    private String scannedCode = "empty";
    /**
     * Bounds card polling: when it finishes, card polling stops.
     */
    private CardCountdownTimer authTimer = null;
    private ScanState timerState = ScanState.STOPPED;

    /**
     * Overwritten from R.string.bank_knr in onViewCreated; showStatus picks its status colours
     * from this value.
     */
    private String bankNumber = "0000";
    private String bankAccount = "";
    private ConfirmDialogParams helper = null;

    /**
     * Run on a new thread when checkCameraPermission returns true. It only posts a message to
     * startHandler, so the camera is started on the handler's thread.
     */
    private final Runnable cameraPermissionRunnable = () -> {
        notifyCameraPermissionDenied();
    };

    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the fragment.
     */
    private final Handler startHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
            // The message bundle is not read: any message starts the scanner, provided the preview
            // view has been bound.
            if (cameraPreview != null)
                startBarcodeScanner();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_smart_card_scan, container, false);
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Views are bound before any argument handling, because resumeNextOperation and
        // startWithdrawalScan below touch them.
        bindViews(view);
        activity = (SmartCardActivity) getActivity();
        bankAccount = activity.getAccountId();
        bankNumber = getResources().getString(R.string.bank_knr);
        try
        {
            // Without arguments there is no mode to run, so the host activity is finished.
            Bundle bundle = getArguments();
            if (bundle != null)
            {
                nextOperation = getArguments().getBoolean("nextOperation");
                // Exactly one start path runs here: waiting for the next operation, or requesting
                // the camera.
                if (nextOperation) resumeNextOperation();
                else requestCameraPermission();

                try
                {
                    // Bundle.getString returns null for a missing key, so trim throws and the
                    // catch restores "-1". Any non-blank value starts the withdrawal scan.
                    smartPayment = getArguments().getString("smartWyplata");
                    if (!smartPayment.trim().equalsIgnoreCase("")) startWithdrawalScan();
                } catch (Exception e)
                {
                    smartPayment = "-1";
                }

                try
                {
                    ownAccountTransfer = getArguments().getBoolean("wplataNaWlasny");
                } catch (Exception e)
                {
                    ownAccountTransfer = false;
                }

                try
                {
                    otherAccountTransfer = getArguments().getBoolean("wplataNaInny");
                } catch (Exception e)
                {
                    otherAccountTransfer = false;
                }

                try
                {
                    counterparty = getArguments().getParcelable("kontrahent");
                } catch (Exception e)
                {
                    counterparty = null;
                }

                try
                {
                    transferType = getArguments().getString("typPrzelewu");
                } catch (Exception e)
                {
                    transferType = "ELIXIR";
                }

                // A missing key makes getString return null without throwing, so the catch above
                // does not cover it.
                if (transferType == null)
                    transferType = "ELIXIR";
            } else
                activity.finish();
        } catch (Exception e)
        {
            e.printStackTrace();
            activity.finish();
        }

        // Both transfer modes send smartPayment "-2". The own-account mode also sends
        // counterpartyId "-1", and the other-account mode sends the counterparty id only when it
        // is positive.
        if (ownAccountTransfer)
        {
            smartPayment = "-2";
            counterpartyId = "-1";
        } else
            {
            if (otherAccountTransfer && (!ownAccountTransfer))
            {
                smartPayment = "-2";
                if (counterparty != null && counterparty.getId() > 0)
                    counterpartyId = String.valueOf(counterparty.getId());
            }
        }

        showTransferTitle();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Re-reads the host, so the field still points at the current activity after it is
        // recreated.
        activity = (SmartCardActivity) getActivity();
    }

    /**
     * handle scanned barcode
     *
     * @param barcodeValue scanned value
     */
    private void handleScan(final String barcodeValue)
    {
        try
        {
            // The camera is stopped first so that no further frames reach the listener while the
            // request is in flight.
            stopCamera();
            if (barcodeValue != null && scanAllowed)
            {
                // Cleared before the request is sent, so a second call, even a quick one, is
                // ignored.
                scanAllowed = false;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.GERMANY);
                Date date = new Date();
                this.calendar = Calendar.getInstance();
                this.calendar.setTimeZone(TimeZone.getDefault());

                // The session's time offset is subtracted from the device clock; for example, with
                // an offset of 1500 ms the stamp is 1.5 s earlier than local time. The pattern
                // keeps milliseconds.
                scanTimestamp = sdf.format(System.currentTimeMillis() - App.component.session().getTimeOffset());
                scannedCode = barcodeValue;

                // The account is re-read at send time rather than reusing the value from
                // onViewCreated.
                bankAccount = activity.getAccountId();
                sendTransaction(scannedCode, scanTimestamp, smartPayment, bankAccount, counterpartyId, transferType);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * check status of smart card
     *
     * @param barcodeValue scanned barcode
     * @param timeStamp    scan timestamp
     */
    private void checkSmartCard(final String barcodeValue, final String timeStamp)
    {
        // Called from code polling every 2 s with the scanned code and timestamp; its reply
        // decides whether polling continues, fails or moves to card polling.
        App.component.repository().fetchAtmStatus(barcodeValue, timeStamp,
            new ScreenHost<String>()
            {
                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity()
                {
                    return (SmartCardActivity) getActivity();
                }

                @Override
                public ViewGroup getContainer()
                {
                    return null;
                }

                @Override
                public boolean isActive()
                {
                    // Always reports active, so replies are delivered even after the view is gone.
                    return true;
                }

                @Override
                public void setData(String responseText)
                {
                    try
                    {
                        // A null reply leaves both polls running, and the next tick asks again.
                        if (responseText == null) return;
                        // This branch shows the server message and stops both polls, but it does
                        // not return, so the split below still runs on the same reply.
                        if (App.component.session().getSession().getLastResponse().getErrorCode().trim().equalsIgnoreCase("ERR_ATM_BRAK"))
                        {
                            atmStatusText.setText(App.component.session().getSession().getLastResponse().getMessage());
                            showStatus(true, false);
                            stopPolling();
                            stopCardPolling();
                        } else if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") && !responseText.trim().equalsIgnoreCase("NOK"))
                        {
                            if (responseText.trim().equalsIgnoreCase("error")) ;
                        }
                        // The reply is expected as three '#'-separated fields; for example "a#3#b"
                        // splits into ["a","3","b"], and the middle field is read as an int.
                        String[] ab = responseText.split("#");
                        if (ab.length == 3)
                        {
                            // Middle -1 means failure, with the third field as its message. 3
                            // moves to card polling. Any other number leaves code polling running
                            // for the next tick.
                            if (Integer.parseInt(ab[1]) != -1)
                            {
                                if (Integer.parseInt(ab[1]) == 3)
                                {
                                    // Transfer modes and plain withdrawals get different
                                    // instruction texts.
                                    if (otherAccountTransfer || ownAccountTransfer)
                                        atmStatusText.setText(getString(R.string.wprowadz_plik));
                                    else
                                        atmStatusText.setText(getString(R.string.transakcja_rozpoczeta));
                                    showStatus(true, true);

                                    // Code polling is replaced by card polling. The new
                                    // CardCountdownTimer also calls startCardPolling in its
                                    // constructor, which cancels this first schedule before making
                                    // its own.
                                    stopPolling();
                                    startCardPolling();

                                    // Because timerState is only ever STARTED or STOPPED, every
                                    // path here ends with a fresh 360000 ms (six minute)
                                    // countdown; a running timer is cancelled first.
                                    if (authTimer != null)
                                    {
                                        if (timerState == ScanState.STARTED)
                                        {
                                            authTimer.cancel();
                                            authTimer = new CardCountdownTimer(360000);
                                            authTimer.start();
                                        } else if (timerState == ScanState.STOPPED)
                                        {
                                            authTimer = new CardCountdownTimer(360000);
                                            authTimer.start();
                                        }
                                    } else
                                    {
                                        authTimer = new CardCountdownTimer(360000);
                                        authTimer.start();
                                    }
                                }
                            } else
                            {
                                // For example, "a#-1#msg" shows "msg" as a failure status and
                                // stops code polling.
                                showStatus(true, false);
                                atmStatusText.setText(ab[2]);
                                stopPolling();
                            }
                        } else
                        {
                            // A reply that does not split into exactly three fields is treated as
                            // a failure.
                            showStatus(true, false);
                            stopPolling();
                        }
                    } catch (Exception e)
                    {
                        // Any exception while parsing, such as a non-numeric middle field, closes
                        // the host activity.
                        activity.finish();
                    }
                }

                @Override
                public void refresh()
                {
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData()
                {
                    return null;
                }

                @Override
                public Customer getUser()
                {
                    return App.component.app().findActiveItem();
                }

                @Override
                public MedicalRecord getCurrentPost()
                {
                    return null;
                }
            });
    }

    /**
     * Request authentication
     *
     * @param barcodeValue Scanned value
     * @param timeStamp    Timestamp
     * @param smartWyplata Withdrawal value
     * @param ibanValue    Bank account
     */
    private void sendTransaction(final String barcodeValue, final String timeStamp, final String smartWyplata,
                                 final String ibanValue, final String nrKontrahenta, final String typPrzelewu)
    {
        // Sends the scanned code and the transfer parameters once, then hands over to code
        // polling.
        App.component.repository().atmOperation(barcodeValue, timeStamp, smartWyplata, ibanValue, nrKontrahenta, typPrzelewu,
            new ScreenHost<String>()
            {
                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity()
                {
                    return (SmartCardActivity) getActivity();
                }

                @Override
                public ViewGroup getContainer()
                {
                    return null;
                }

                @Override
                public boolean isActive()
                {
                    return true;
                }

                @Override
                public void setData(String responseText)
                {
                    // Any reply, null included, shows the success state and starts polling; the
                    // actual outcome is judged by checkSmartCard.
                    showStatus(true, true);
                    // Polling starts only if scannedCode and scanTimestamp are still non-blank at
                    // this point.
                    startCodePolling();
                }

                @Override
                public void refresh()
                {
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData()
                {
                    return null;
                }

                @Override
                public Customer getUser()
                {
                    return App.component.app().findActiveItem();
                }

                @Override
                public MedicalRecord getCurrentPost()
                {
                    return null;
                }
            });
    }

    /**
     * show selected status
     *
     * @param isCard whether the ATM status is shown
     * @param success request status
     */
    private void showStatus(boolean isCard, boolean success)
    {
        // Both cards become visible whatever the arguments are.
        cardView.setVisibility(View.VISIBLE);
        statusCard.setVisibility(View.VISIBLE);

        if (isCard)
        {
            atmStatusLayout.setVisibility(View.VISIBLE);
            // The accent value set here is always replaced in one of the two branches below.
            int errorColor = Color.parseColor("#E65151");
            int accentColor = -16777216;
            if (bankNumber.equalsIgnoreCase("8762") || bankNumber.equalsIgnoreCase("8769"))
                accentColor = Color.BLACK;
            else
            {
                errorColor = Color.parseColor("#E65151");
                accentColor = ThemeColors.getInstance().getAccentColor();
            }

            // These checks run after the general rule, and each one overrides the colours chosen
            // above for its bank number.
            if (bankNumber.equalsIgnoreCase("9511"))
            {
                errorColor = ThemeColors.getInstance().getAccentColor();
                accentColor = Color.BLACK;
            }

            if (bankNumber.equalsIgnoreCase("9206"))
            {
                errorColor = ThemeColors.getInstance().getAccentColor();
                accentColor = ThemeColors.getInstance().getTextColor();
            }

            if (bankNumber.equalsIgnoreCase("8149"))
            {
                errorColor = Color.parseColor("#f39200");
                accentColor = ThemeColors.getInstance().getAccentColor();
            }

            int lightGrey = Color.parseColor("#F3F5F8");
            int darkGrey = Color.parseColor("#3c3c3c");
            String themeSetting = App.component.clock().getDarkModeSetting();
            // An empty setting follows the system dark mode, "true" forces dark, and any other
            // value gives light.
            boolean isDark = (themeSetting.equals("") && (App.component.clock().isSystemDarkMode(activity))) || (themeSetting.equals("true"));
            int grey = isDark ? darkGrey : lightGrey;
            int mixColor;
            if (success)
            {
                // With ratio 0.95 the background is 95 % grey and 5 % accent colour, a faint tint
                // of the status colour.
                mixColor = ColorUtils.blendARGB(accentColor, grey, 0.95f);
                Drawable statusDrawable = atmStatusImage.getDrawable();
                DrawableCompat.setTint(statusDrawable, accentColor);
            } else
            {
                mixColor = ColorUtils.blendARGB(errorColor, grey, 0.95f);
                // Only the failure path replaces the icon; the success path tints whatever
                // drawable the image already holds.
                atmStatusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
                Drawable statusDrawable = atmStatusImage.getDrawable();
                DrawableCompat.setTint(statusDrawable, errorColor);
            }
            ((GradientDrawable) atmStatusLayout.getBackground()). setColor(mixColor);
        } else
            atmStatusLayout.setVisibility(View.GONE);
    }

    /**
     * start barcode scanner
     */
    private void startBarcodeScanner()
    {
        statusCard.setVisibility(View.GONE);
        cardView.setVisibility(View.VISIBLE);

        // Only QR codes are decoded, so other barcode formats never reach the listener.
        FirebaseVisionBarcodeDetectorOptions options = new FirebaseVisionBarcodeDetectorOptions.Builder()
            .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
            .build();
        FirebaseVisionBarcodeDetector detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options);

        cameraSource = new CameraSource(activity, graphicOverlay);
        cameraSource.setFacing(0);
        barcodeAnalyzer = new BarcodeFrameProcessor(detector);
        // Detected codes flow from the frame processor into createBarcodeListener.
        barcodeAnalyzer.setResultListener(createBarcodeListener());

        cameraSource.setFrameProcessor(barcodeAnalyzer);
        startCameraPreview();
    }

    private void startCameraPreview()
    {
        try
        {
            // check that the device has play services available.
            int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                activity.getApplicationContext());
            // An error dialog is shown with request code 1001, but the preview is still started
            // afterwards.
            if (code != ConnectionResult.SUCCESS)
            {
                Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 1001);
                dlg.show();
            }

            if (cameraSource != null && cameraPreview != null && graphicOverlay != null)
            {
                try
                {
                    cameraPreview.start(cameraSource, graphicOverlay);
                } catch (IOException e)
                {
                    // If the preview cannot start, the source is released and cleared, so a later
                    // stopCamera does not release it again.
                    cameraSource.release();
                    cameraSource = null;
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * tell handler that camera permission not granted
     */
    private void notifyCameraPermissionDenied()
    {
        // The bundle marks the permission as not granted, but startHandler ignores the data.
        final Message message = startHandler.obtainMessage();
        final Bundle b = new Bundle();
        b.putBoolean("CAMERA_PERMISSION_GRANTED", false);
        message.setData(b);
        startHandler.sendMessage(message);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleans up in the same way as onStop and onDestroyView, in case those did not run.
        stopCamera();
        stopPolling();
        stopCardPolling();
    }

    /**
     * Cancels code polling and clears scannedCode and scanTimestamp to "", so a later
     * startCodePolling finds them blank and does nothing.
     */
    public void stopPolling()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        if (handler != null)
        {
            handler.removeCallbacks(runnable);
        }
        // Setting "" rather than "empty" makes the listener treat any later code as different from
        // the one seen last.
        scannedCode = "";
        scanTimestamp = "";
    }

    public void stopCardPolling()
    {
        if (timer2 != null)
        {
            timer2.cancel();
        }
        if (handler2 != null)
        {
            handler2.removeCallbacks(runnable2);
        }
        scannedCode = "";
        scanTimestamp = "";
    }

    /**
     * Limits card polling to the given time. The 1000 ms tick interval is unused, because onTick
     * is empty.
     */
    private class CardCountdownTimer extends CountDownTimer
    {
        CardCountdownTimer(long millisInFuture)
        {
            // Called every 1 second to allow updating UI countdown information, if needed
            super(millisInFuture, 1000);
            // Card polling starts when the timer is constructed, before start() is called.
            if (timerState != null) timerState = ScanState.STARTED;
            startCardPolling();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish()
        {
            // When time runs out, card polling stops but the status card stays as it is.
            if (timerState != null) timerState = ScanState.STOPPED;
            stopCardPolling();
        }
    }

    /**
     * Polls checkSmartCard every 2 s on the handler's thread; the Timer thread only posts the
     * runnable.
     */
    private void startCodePolling()
    {
        if (timer != null) timer.cancel();
        if (handler != null) handler.removeCallbacks(runnable);

        // Polling needs a code and a timestamp; without them it is cancelled and both fields are
        // cleared.
        if (!scannedCode.trim().equalsIgnoreCase("") && !scanTimestamp.trim().equalsIgnoreCase(""))
        {
            handler = new Handler();
            runnable = new Runnable()
            {
                public void run()
                {
                    checkSmartCard(scannedCode, scanTimestamp);
                }
            };
            timer = new Timer();
            TimerTask t = new TimerTask()
            {
                @Override
                public void run()
                {
                    handler.post(runnable);
                }
            };
            // The first check runs after 100 ms, then every 2000 ms: at about 0.1 s, 2.1 s, 4.1 s
            // and so on.
            timer.schedule(t, 100, 2000);
        } else
            stopPolling();
    }

    /**
     * Works like startCodePolling but has no precondition, so it always restarts the 2 s cycle of
     * checkSmartCardDetails.
     */
    private void startCardPolling()
    {
        if (timer2 != null)
        {
            timer2.cancel();
        }
        if (handler2 != null)
        {
            handler2.removeCallbacks(runnable2);
        }

        handler2 = new Handler();
        runnable2 = new Runnable()
        {
            public void run()
            {
                checkSmartCardDetails();
            }
        };
        timer2 = new Timer();
        TimerTask t2 = new TimerTask()
        {
            @Override
            public void run()
            {
                handler2.post(runnable2);
            }
        };
        timer2.schedule(t2, 100, 2000);
    }

    public BarcodeFrameProcessor.BarcodeResultListener createBarcodeListener()
    {
        return new BarcodeFrameProcessor.BarcodeResultListener()
        {
            @Override
            public void onFailure(final Exception exception)
            {
                // error while processing
            }

            @Override
            public void onBarcodesDetected(final Bitmap bitmap, final List<FirebaseVisionBarcode> barcodeList,
                          final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay)
            {
                // The first code seen is only recorded. A later code that differs triggers the
                // scan: for example, frames reading A, A, B record A and then send B. An identical
                // code never triggers.
                for (FirebaseVisionBarcode barcode : barcodeList)
                {
                    if (scannedCode.equalsIgnoreCase("empty"))
                    {
                        scannedCode = barcode.getRawValue();
                    } else
                    {
                            if (!scannedCode.equalsIgnoreCase("empty") && !scannedCode.equalsIgnoreCase(barcode.getRawValue()))
                        {
                            // API 26 and above use a one-shot VibrationEffect of 100 ms; older
                            // versions use the plain duration overload.
                            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator.hasVibrator())
                            {
                                if (Build.VERSION.SDK_INT >= 26)
                                {
                                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                                } else
                                    vibrator.vibrate(100);
                            }

                            // The scan view is swapped for the status card before the request is
                            // sent.
                            resetScanView();
                            handleScan(barcode.getRawValue());
                        }
                    }
                }
            }
        };
    }

    private void resumeNextOperation()
    {
        try
        {
            // Shows the waiting state without the camera and restarts the countdown, which also
            // starts card polling.
            activity.updateToolbarText("Następna operacja");
            showStatus(true, true);
            stopCamera();
            cardView.setVisibility(View.GONE);
            statusCard.setVisibility(View.VISIBLE);
            atmStatusText.setText(getString(R.string.czekam_na_kolejna_autoryzacje));
            // As in checkSmartCard, every path leaves one fresh 360000 ms countdown running.
            if (authTimer != null)
            {
                if (timerState == ScanState.STARTED)
                {
                    authTimer.cancel();
                    authTimer = new CardCountdownTimer(360000);
                    authTimer.start();
                } else if (timerState == ScanState.STOPPED)
                {
                    authTimer = new CardCountdownTimer(360000);
                    authTimer.start();
                }
            } else
            {
                authTimer = new CardCountdownTimer(360000);
                authTimer.start();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startWithdrawalScan()
    {
        activity.updateToolbarText(getString(R.string.szybka_wyplata));
        smartCardRek1Text.setText(getString(R.string.zeskanuj_wyplata));
        // The preview is made visible before the permission check, the same as in
        // requestCameraPermission.
        cameraPreview.setVisibility(View.VISIBLE);
        if (cameraPreview != null)
        {
            // When checkCameraPermission returns true, the start message is posted from a new
            // thread; the other result is handled inside that call.
            if (cameraPreview.checkCameraPermission(true, cameraPermissionRunnable))
            {
                Thread thread = new Thread(cameraPermissionRunnable);
                thread.start();
            }
        }
    }

    private void checkSmartCardDetails()
    {
        // Called every 2 s during card polling; it succeeds only when the active customer's first
        // entry is an enabled Task.
        App.component.repository().fetchOperation("SmartKarta",
            new ScreenHost<String>()
            {
                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity()
                {
                    return (SmartCardActivity) getActivity();
                }

                @Override
                public ViewGroup getContainer()
                {
                    return null;
                }

                @Override
                public boolean isActive()
                {
                    return true;
                }

                @Override
                public void setData(String responseText)
                {
                    if (responseText != null)
                    {
                        // Nothing happens, and polling continues, unless the last result is "OK"
                        // and the reply is neither "NOK" nor "error".
                        if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") && (!responseText.trim().equalsIgnoreCase("NOK")))
                        {
                            if (!(responseText.trim().equalsIgnoreCase("error")))
                            {
                                // The first entry of getAddresses is cast to Task, so the list
                                // must hold Task objects.
                                if (App.component.app().findActiveItem().getAddresses().size() > 0)
                                {
                                    if (((Task) App.component.app().findActiveItem().getAddresses().get(0)).getEnabled())
                                    {
                                        // Card polling stops before navigating, so the details
                                        // screen is opened only once.
                                        stopCardPolling();

                                        Task task = (Task) App.component.app().findActiveItem().getAddresses().get(0);
                                        Gson gson = new Gson();
                                        gson.toJson(task);

                                        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                                        vibrator.vibrate(100);

                                        Bundle bundle = new Bundle();
                                        // The task travels as a Parcelable under
                                        // "smartNotification" to the details fragment.
                                        bundle.putParcelable("smartNotification", task);
                                        try
                                        {
                                            Navigation.findNavController(activity, R.id.my_nav_host_smartcard_fragment).navigate(R.id.action_smartCardScanFragment_to_smartCardDetailsFragment, bundle);
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void refresh()
                {
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData()
                {
                    return null;
                }

                @Override
                public Customer getUser()
                {
                    return App.component.app().findActiveItem();
                }

                @Override
                public MedicalRecord getCurrentPost()
                {
                    return null;
                }
            });
    }

    private void bindViews(View view)
    {
        // Every view id must exist in fragment_smart_card_scan, because the results are used
        // without null checks.
        cardView = view.findViewById(R.id.smartcard_card);
        smartCardRek1Text = view.findViewById(R.id.smart_card_rek1_text);
        frame1 = view.findViewById(R.id.frame1);
        // All eight frame views get the theme's accent colour.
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
        smartCardFrame = view.findViewById(R.id.smart_card_frame);
        smartCardFrame.setVisibility(View.VISIBLE);
        graphicOverlay = view.findViewById(R.id.barcodeOverlay);
        cameraPreview = view.findViewById(R.id.preview);
        cameraPreview.setVisibility(View.VISIBLE);

        statusCard = view.findViewById(R.id.smartcard_status_card);
        // The status card starts hidden and appears only through showStatus, resetScanView or
        // resumeNextOperation.
        statusCard.setVisibility(View.GONE);
        atmStatusLayout = view.findViewById(R.id.atm_status_cl);
        atmStatusImage = view.findViewById(R.id.atm_status_image);
        atmStatusText = view.findViewById(R.id.atm_status_text);
    }

    private void requestCameraPermission()
    {
        if (cameraPreview != null)
        {
            // Same permission path as startWithdrawalScan: a true result starts the scanner
            // through startHandler.
            if (cameraPreview.checkCameraPermission(true, cameraPermissionRunnable))
            {
                Thread thread = new Thread(cameraPermissionRunnable);
                thread.start();
            }
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        try
        {
            // Only the camera and the dialog are handled here, and exceptions are swallowed
            // because the view may already be gone.
            stopCamera();
            if (dialog != null)
            {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        } catch (Exception e)
        {
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Leaving the screen cancels both polls, so a scan in progress does not resume on return;
        // code polling needs the cleared fields to be set again.
        if (dialog != null)
        {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        stopCamera();
        stopPolling();
        stopCardPolling();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // The views are hidden before the remaining cleanup stops the camera and the polls.
        cardView.setVisibility(View.GONE);
        statusCard.setVisibility(View.GONE);
        if (dialog != null)
        {
            if (dialog.isShowing())
                dialog.dismiss();
        }
        stopCamera();
        stopPolling();
        stopCardPolling();
    }

    private void stopCamera()
    {
        // Stops the preview before releasing the source; release errors are ignored.
        if (cameraPreview != null)
            cameraPreview.stop();
        try
        {
            if (cameraSource != null)
                cameraSource.release();
        } catch (Exception e)
        {
        }
    }

    private void showTransferTitle()
    {
        if (ownAccountTransfer || otherAccountTransfer)
        {
            // Other-account mode takes precedence for the toolbar title when both flags are set.
            if (otherAccountTransfer)
                activity.updateToolbarText(getString(R.string.wplata_na_rachunek));
            else
            {
                if (ownAccountTransfer)
                    activity.updateToolbarText(getString(R.string.wplata_na_moj_rachunek));
            }
            if (smartCardRek1Text != null)
                smartCardRek1Text.setText(getString(R.string.zeskanuj_wplata));
        }
    }

    private void resetScanView()
    {
        // Hides the scan frame and the camera card, and shows the status card in their place.
        smartCardFrame.setVisibility(View.GONE);
        statusCard.setVisibility(View.VISIBLE);
        cardView.setVisibility(View.GONE);
    }

    /**
     * Tracks whether the authorisation countdown is running: STARTED is set when a
     * CardCountdownTimer is constructed, and STOPPED when it finishes.
     */
    private enum ScanState
    {
        STARTED,
        STOPPED
    }
}
