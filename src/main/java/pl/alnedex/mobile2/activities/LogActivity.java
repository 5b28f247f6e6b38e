/*
 * Runs the login screen: it picks where the login navigation graph starts, can gather device data
 * first, and hands off to MainActivity, NotyfikacjeActivity, PlacowkiActivity or SplashActivity.
 * onCreate wires the views, app bar, dim overlay, push LiveData observer and a Firebase token
 * request, then either calls navigateLogin directly or, when isWhitelistedAccount() is true, asks
 * for READ_PHONE_STATE and runs collectDeviceInfo, which calls navigateLogin once collection ends.
 * Confirmation dialogs from showAuthDialog and showMessage set the goToBlik, goToSmartCard,
 * goToBlikRequest and requestId fields, which openMain later forwards as intent extras. onResume
 * and the push observer react to pending push state by showing a BLIK request dialog, clearing
 * handler flags, marking the activity blocked or restarting it for another bank id.
 */
package pl.alnedex.mobile2.activities;

import support.UnimplementedException;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import com.telranix.android.TelraNixCollector;
import com.telranix.android.TelraNixException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.LifecycleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.service.PushNotificationHandler;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.utils.PaymentMethodsController;
import pl.alnedex.mobile2.utils.PermissionUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.TopSheetPanel;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.dialog.SpannedDialogParams;
import pl.alnedex.mobile2.utils.dim.CoordinatorDimHost;
import pl.alnedex.mobile2.utils.dim.CoordinatorDimOverlay;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.CustomAppBarBehavior;

/**
 * Most fields are set from lifecycle callbacks, view listeners and dialog callbacks on the main
 * thread. deviceInfo is the exception: the "Collector" thread started by collectDeviceInfo writes
 * it.
 */
public class LogActivity extends BaseActivity {
    private CoordinatorLayout rootLayout;
    CardView topSheetContainer;
    private AppBarLayout appBar;
    private CoordinatorLayout dimContainer;
    private CoordinatorLayout.LayoutParams dimLayoutParams;
    CardView bottomNav;

    private Dialog waitDialog;
    /**
     * Makes observePushState skip the first value the observer receives. The flag is cleared after
     * every emission, so only later updates reach handlePush.
     */
    private boolean initialLoad = true;

    private TelraNixCollector telraNixCollector;

    private PaymentMethodsController paymentMethods;
    private TopSheetPanel topSheetPanel;
    private CustomAppBarBehavior appBarBehavior;
    private CoordinatorDimOverlay dimOverlay;
    NavController navController;
    NavGraph navGraph;

    /**
     * Set to the session user id in onCreate and to the new id in restartWithBank.
     */
    private String bankId = "";
    /**
     * Filled by the Firebase success callback in fetchPushToken just before registerDevice sends
     * it with the session.
     */
    private String pushToken;

    /**
     * Params from the most recent buildAuthDialogParams call; alertParams below holds those from
     * buildSingleButtonAuthParams.
     */
    private ConfirmDialogParams confirmParams = null;
    private ConfirmDialogParams alertParams = null;

    /**
     * These three flags and requestId are set by positive clicks in the auth dialogs and sent to
     * MainActivity as extras by openMain. onResume resets goToBlik to false, so only a click made
     * after the latest resume carries it.
     */
    private boolean goToBlik = false;
    private boolean goToSmartCard = false;
    private boolean goToBlikRequest = false;
    private String pendingRequest = "";

    /**
     * Holds the inverse of the app bar's reported visibility, so toggleAppBar always moves the bar
     * to the opposite state.
     */
    private boolean appBarExpanded = true;
    /**
     * Arms the two-press exit in handleBackPress for 2000 ms.
     */
    private boolean exitPending = false;
    private int retryCount = 0;
    private String deviceInfo = "";
    private final int baseValue = 0;

    /**
     * Parsed from secure preferences in onCreate, with 1 as the fallback. navigateLogin compares
     * it with 2 to choose the start fragment.
     */
    private int loginMode;
    private String statusText = "";
    private float appBarHeight;
    /**
     * getLevel()/14 in dp, converted to pixels. For example, a level of 700 gives 50 dp, which is
     * 100 px at density 2.0. updateBottomMargin uses it as the bottom margin of the dim container.
     */
    private float bottomNavHeight;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String requestId = "";
    /**
     * Params from the most recent phone-permission dialog builder, either the rationale dialog or
     * the denied dialog.
     */
    private ConfirmDialogParams lastParams = null;

    /**
     * Replaced in initViews by the resolved theme. Compared with LightTheme there to pick the icon
     * tint.
     */
    int themeRes = R.style.LightTheme;
    private String pendingAction = "";
    /**
     * Replaced in initViews by the string value of the theme attribute text2pom.
     */
    private String accentHex = "#414141";
    /**
     * Set by the push dismissal callbacks and by onResume, cleared by openPendingTarget, and read
     * through hasPendingTarget.
     */
    private boolean blocked = false;

    private Bundle extras;
    /**
     * Shared by the permission dialogs, showAuthDialog and showMessage. Each of these either
     * replaces the tracked dialog or leaves it alone while it is showing, so only one of them is
     * referenced at a time. onPause and onDialerStopped dismiss it.
     */
    private Dialog dialog;
    LogActivityListener listener;
    /**
     * Kept apart from dialog, so an HTML message never replaces or dismisses an auth or permission
     * dialog.
     */
    private Dialog spannedDialog = null;

    /**
     * Notified by restartWithBank just before this activity restarts for another bank id.
     */
    public interface LogActivityListener {
        void onSwitch();
    }

    /**
     * The activity is the lifecycle owner, so the observer gets updates only while the activity is
     * at least started, and LiveData removes it on destroy. Every update after the first calls
     * handlePush. Of the callbacks, only pushOnSwitchBank, pushDisMessage, pushDisAuthOrder and
     * pushGetActivity do anything here.
     */
    private void observePushState() {
        App.component.app().getServiceManager()
                .getUpdates()
                .observe(this, new Observer<Long>() {
                    @Override
                    public void onChanged(Long version) {
                        if (!initialLoad) {
                            App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                                @Override
                                public void refreshProd() {

                                }

                                @Override
                                public void pushOnAuthOrder() {
                                }

                                @Override
                                public void pushOnMessage() {

                                }

                                @Override
                                public void pushSwitchOperator() {

                                }

                                @Override
                                public void pushOnBlikAuthOrder() {

                                }

                                @Override
                                public void pushOnBlikRequest() {

                                }

                                @Override
                                public void pushOnAuthOrderMac() {

                                }

                                @Override
                                public void pushOnSwitchBank() {
                                    // The handler's order id is turned into a string and used as
                                    // the new bank id for the restart.
                                    String orderId = String.valueOf(App.component.app().getServiceManager().getOrderId());
                                    restartWithBank(orderId);
                                }

                                @Override
                                public void pushDisMessage() {
                                    // Acts only when the handler marks the push as handled. It
                                    // then clears the active and handled flags and sets blocked,
                                    // so hasPendingTarget returns true afterwards.
                                    if (App.component.app().getServiceManager().isHandled()) {
                                        App.component.app().getServiceManager().setActive(false);
                                        App.component.app().getServiceManager().setHandled(false);
                                        setBlocked(true);
                                    }
                                }

                                @Override
                                public void pushDisAuthOrder() {
                                    if (App.component.app().getServiceManager().isHandled()) {
                                        App.component.app().getServiceManager().setActive(false);
                                        App.component.app().getServiceManager().setHandled(false);
                                        setBlocked(true);
                                    }
                                }

                                @Override
                                public BaseActivity pushGetActivity() {
                                    return LogActivity.this;
                                }
                            });
                        }
                        // Runs on the first emission too, which is what makes the skip above a
                        // one-time event.
                        initialLoad = false;
                    }
                });
    }

    /**
     * Returns the blocked flag set by the push paths and onResume.
     */
    public boolean hasPendingTarget() {
        return blocked;
    }

    @Override
    public void onModel(final PushMessage message) {

    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * When enabled and the session's top sheet text is not blank after trimming, a new panel is
     * built and collapsed. Otherwise any existing panel is hidden. Exceptions from the session
     * lookup or the panel are caught and ignored.
     */
    public void setDialerMode(boolean isEnabled) {
        try {
            if (isEnabled) {
                if (!App.component.session().getSession().getTopSheetText().trim().equalsIgnoreCase("")) {
                    topSheetPanel = new TopSheetPanel(LogActivity.this);
                    if (topSheetPanel != null) {
                        topSheetPanel.collapse();
                    }
                } else {
                    if (topSheetPanel != null) {
                        topSheetPanel.hide();
                    }
                }
            } else {
                if (topSheetPanel != null) {
                    topSheetPanel.hide();
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Shows the bottom navigation card when enabled and removes it from layout (GONE) when
     * disabled.
     */
    public void setDialerTheme(boolean isEnabled) {
        if (isEnabled) {
            try {
                bottomNav.setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }
        } else {
            bottomNav.setVisibility(View.GONE);
        }
    }

    /**
     * Needs initViews to have run first, because it reads rootLayout, appBar, dimContainer and
     * dimLayoutParams.
     */
    private void setupLayout() {
        View.OnClickListener toggleListener = v -> toggleAppBar();

        // The listener removes itself before doing anything, so updateBottomMargin runs once,
        // after the first layout pass.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        updateBottomMargin();
                    }
                });

        appBarBehavior = CustomAppBarBehavior.getBehavior(appBar);
        // Scrolling stays disabled so the app bar moves only when toggleAppBar briefly enables it.
        appBarBehavior.disableScroll();
        appBarBehavior.addVisibilityCallback(appBar,
                new CustomAppBarBehavior.VisibilityCallback() {
                    @Override
                    public void onVisibilityChanged(boolean isVisible) {
                        // For example, a visible bar stores false. The next toggle then hides the
                        // overlay and collapses the bar.
                        appBarExpanded = !isVisible;
                    }
                });

        // The host supplies the context and container on request, so the overlay uses whatever
        // dimContainer holds at that moment.
        dimOverlay = new CoordinatorDimOverlay(new CoordinatorDimHost() {
            @Override
            public Context getContext() {
                return LogActivity.this;
            }

            @Override
            public CoordinatorLayout getContainer() {
                return dimContainer;
            }
        });

        // A failure while expanding the panel, setting up payment methods or updating the margin
        // is only printed. refreshTopSheet runs afterwards anyway, and either hides the panel or
        // replaces it with a new one.
        topSheetPanel = new TopSheetPanel(LogActivity.this);
        try {
            topSheetPanel.expand();
            setupPaymentMethods();
            updateBottomMargin();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        refreshTopSheet();
    }

    /**
     * Only ACTION_DOWN toggles the bar and is consumed. Returning true there means the rest of
     * that gesture is also sent to this listener, which returns false for those events.
     */
    private void setupAppBarTouch() {
        appBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleAppBar();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The token request is asynchronous. The success listener is tied to this activity, so Play
     * Services drops it when the activity stops. On success the token is stored and registerDevice
     * runs. No failure listener is attached, so a failed request changes nothing.
     */
    private void fetchPushToken() {
        try {
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnSuccessListener(LogActivity.this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult result) {
                            String token = result.getToken();
                            pushToken = token;
                            registerDevice();
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * The overlay is shown when the bar is about to expand and hidden when it is about to
     * collapse. Scrolling is enabled just for the animated setExpanded call and disabled again
     * right after.
     */
    private void toggleAppBar() {
        if (appBarExpanded) {
            dimOverlay.show();
        } else {
            dimOverlay.hide();
        }

        appBarBehavior.enableScroll();
        appBar.setExpanded(appBarExpanded, true);
        appBarBehavior.disableScroll();
    }

    /**
     * Called from setupLayout, the verifyDevice result and onResume, and each call replaces
     * paymentMethods. The callback maps onResume to the BLIK dialog, onPause to the smart card
     * dialog, onStop to the branch lookup and onDestroy to dialPhone.
     */
    private void setupPaymentMethods() {
        paymentMethods = new PaymentMethodsController(new LifecycleCallback() {
            @Override
            public void onResume() {
                // 0: BLIK is already switched on, 1: BLIK still has to be switched on
                int blikStatus = 1;

                // Only banks with id "-1" count. The first such bank whose enabled value is "yes"
                // or "true" (trimmed, any case) decides, and the loop stops there. Disabled "-1"
                // entries are skipped. For example, entries {-1, "no"} and {-1, " TRUE",
                // blikActive "yes"} give blikStatus 0.
                if (App.component.app().getSettings().getBanks().size() > 0) {
                    for (Bank bank : App.component.app().getSettings().getBanks()) {
                        if (bank.getId().equalsIgnoreCase("-1")) {
                            if (bank.getEnabled().trim().equalsIgnoreCase("yes") || bank.getEnabled().trim().equalsIgnoreCase("true")) {
                                if (bank.getBlikActive().trim().equalsIgnoreCase("yes") || bank.getBlikActive().trim().equalsIgnoreCase("true")) {
                                    blikStatus = 0;
                                }
                                break;
                            }
                        }
                    }
                } else if (!App.component.app().getSettings().getBlikEnabled().equalsIgnoreCase("yes")) {
                    App.component.app().getSettings().getBlikEnabled().equalsIgnoreCase("true");
                }

                // With an empty bank list, or no enabled "-1" bank, blikStatus stays 1. In both
                // calls navigateToLogin is true, so a positive click only sets goToBlik: true for
                // status 0, false for status 1.
                if (blikStatus == 0) {
                    showAuthDialog(getString(R.string.blik_zaloguj), true, false, true, false, "");
                } else if (blikStatus == 1) {
                    showAuthDialog(getString(R.string.blik_zaloguj_wlacz), false, false, true, false, "");
                }
            }

            @Override
            public void onPause() {
                // With goSmartCard true, a positive click sets goToSmartCard and restarts the
                // login graph at dialerFragment.
                showAuthDialog(getString(R.string.smart_karta_zaloguj), false, true, true, false, "");
            }

            @Override
            public void onStop() {
                // From Lollipop on, the coarse location permission is checked before branches are
                // fetched. Older versions fetch branches straight away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    checkLocationPermission();
                } else {
                    checkBranches();
                }
            }

            @Override
            public void onDestroy() {
                dialPhone();
            }
        }, this);
    }

    /**
     * A blank top sheet text hides the current panel. Otherwise a new panel is built and expanded,
     * then collapsed. Exceptions such as a missing session are ignored.
     */
    private void refreshTopSheet() {
        try {
            if (App.component.session().getSession().getTopSheetText().trim().equalsIgnoreCase("")) {
                if (topSheetPanel != null) {
                    topSheetPanel.hide();
                }
            } else {
                topSheetPanel = new TopSheetPanel(LogActivity.this);
                if (topSheetPanel != null) {
                    topSheetPanel.expand();
                    topSheetPanel.collapse();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * The float height is cut to int, so 100.8 px becomes a 100 px margin and the dim container
     * ends above the bottom navigation. Exceptions, for example when called before initViews, are
     * printed.
     */
    private void updateBottomMargin() {
        try {
            int bottomMargin = (int) bottomNavHeight;
            dimLayoutParams.setMargins(0, 0, 0, bottomMargin);
            dimContainer.setLayoutParams(dimLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single close button, with both colours taken from the theme accent. Every callback is empty,
     * so closing the dialog has no side effect.
     */
    public void showHtmlMessage(Spanned spanned) {
        SpannedDialogParams params = new SpannedDialogParams(
                LogActivity.this,
                "UWAGA",
                spanned,
                getString(R.string.zamknij),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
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

        spannedDialog = AppUtils.createTextDialog(params);
        styleDialog(spannedDialog);
    }

    private View alertView;

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call. The
     * intent is started from the application context, and Android requires FLAG_ACTIVITY_NEW_TASK
     * when starting an activity from a non-activity context.
     */
    private void dialPhone() {
        alertView = LayoutInflater.from(this).inflate(R.layout.new_alert_dialog, null, false);
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + App.component.clock().getFormattedPhone()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.component.context().startActivity(intent);
    }

    /**
     * Sends the push token with the current session through saveOrder. The host reports itself
     * inactive with no container, and setData ignores the result. Calling getUser, getUserLiveData
     * or getCurrentPost on this host throws UnimplementedException.
     */
    private void registerDevice() {
        App.component.repository().saveOrder(pushToken, App.component.session().getSession(), new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public void refresh() {

            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return LogActivity.this;
            }

            @Override
            public Customer getUser() {
                throw new UnimplementedException();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                throw new UnimplementedException();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new UnimplementedException();
            }

            @Override
            public void setData(String payload) {}
        });
    }

    /**
     * Runs only when onCreate finds the device_verified extra set to true. This host returns null
     * from getHostActivity and getContainer, and throws UnimplementedException from the three user
     * and record getters.
     */
    private void verifyDevice() {
        App.component.repository().verifyDevice(new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public void refresh() {

            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return null;
            }

            @Override
            public Customer getUser() {
                throw new UnimplementedException();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                throw new UnimplementedException();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new UnimplementedException();
            }

            @Override
            public void setData(String resultCode) {
                // The error branch is skipped only when both resultCode and the session's last
                // response result equal "OK", ignoring case. For example, "ok" and "OK" skip it,
                // while "OK" and "FAIL" enter it.
                if (resultCode.equalsIgnoreCase("error") || !resultCode.equalsIgnoreCase("OK")
                        || !App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    try {
                        String errorCode = App.component.session().getSession().getLastResponse().getErrorCode();
                        // An ERR_PK message is Base64-decoded with DEFAULT flags and then rendered
                        // as HTML. An ERR_PK2 message is rendered as HTML as it is. Other error
                        // codes show nothing. Decoding or lookup exceptions are caught and
                        // ignored.
                        if (errorCode.equalsIgnoreCase("ERR_PK")) {
                            byte[] msg = android.util.Base64.decode(App.component.session()
                                    .getSession().getLastResponse().getMessage().getBytes(), android.util.Base64.DEFAULT);

                            Spanned spanned = Html.fromHtml(new String(msg));
                            showHtmlMessage(spanned);
                        } else if (errorCode.equalsIgnoreCase("ERR_PK2")) {
                            Spanned spanned = Html.fromHtml(App.component.session().getSession().getLastResponse().getMessage());
                            showHtmlMessage(spanned);
                        }
                    } catch (Exception e) {
                    }
                }

                // Runs on every result, success or error.
                refreshTopSheet();
                setupPaymentMethods();
            }
        });
    }

    /**
     * isActive is true here, and refresh shows the wait dialog. setData always dismisses it first.
     */
    private void checkBranches() {
        App.component.repository().fetchBranches(new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public void refresh() {
                if (waitDialog != null) {
                    waitDialog.show();
                }
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return LogActivity.this;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void setData(String resultCode) {
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }

                // PlacowkiActivity opens only when the result code and the last response are both
                // "OK" and the session has at least one branch. No branches shows the
                // plac_brak_info dialog, whose navigateToLogin of true means OK just sets goToBlik
                // to false. Any other result only dismisses the wait dialog.
                if (resultCode.equalsIgnoreCase("OK")) {
                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        if (App.component.session().getSession().getBranches().size() > 0) {
                            Intent intent = new Intent(LogActivity.this, PlacowkiActivity.class);
                            intent.putExtra("device_verified", true);
                            startActivity(intent);
                        } else {
                            try {
                                showAuthDialog(getString(R.string.plac_brak_info), false, false, true, false, "");
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The title is upper-cased with Polish locale rules. Positive asks for READ_PHONE_STATE again,
     * and negative finishes the activity.
     */
    private ConfirmDialogParams buildPhonePermissionParams() {
        lastParams = new ConfirmDialogParams(LogActivity.this,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                getString(R.string.wymagane_zezwolenie_na_telefon),
                getString(R.string.zezwol),
                getString(R.string.zamknij),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        requestPhoneState();
                    }

                    @Override
                    public void onNegativeClick() {
                        finish();
                    }

                    @Override
                    public void onNeutralClick() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                });

        return lastParams;
    }

    /**
     * A new dialog is built only when none is showing, so repeated calls do not stack dialogs.
     */
    private void showPhonePermissionDialog() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(buildPhonePermissionParams());
            styleDialog(dialog);
        }
    }

    private void showPhonePermissionDeniedDialog() {
        if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(buildPhonePermissionDeniedParams());
            styleDialog(dialog);
        }
    }

    /**
     * Single OK button that finishes the activity, since the screen cannot continue without the
     * permission.
     */
    private ConfirmDialogParams buildPhonePermissionDeniedParams() {
        lastParams = new ConfirmDialogParams(LogActivity.this,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                getString(R.string.zezwol_na_dostep_do_telefonu),
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        finish();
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

        return lastParams;
    }

    /**
     * Only ACCESS_COARSE_LOCATION is checked. When it is granted, checkBranches runs at once.
     * Otherwise the request is handed to PermissionUtils.
     */
    private void checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(LogActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtils.requestLocationPermission(LogActivity.this);
        } else {
            checkBranches();
        }
    }

    /**
     * Two-button version (ok and anuluj). The negative button does nothing. The callback captures
     * the arguments, so each dialog keeps its own flags and request id.
     */
    private ConfirmDialogParams buildAuthDialogParams(String message, boolean enableBlik,
                                                      boolean goSmartCard, boolean navigateToLogin,
                                                      boolean enableBlikRequest,
                                                      String blikRequestId) {

        String positiveText = getString(R.string.ok);
        String negativeText = getString(R.string.anuluj);

        confirmParams = new ConfirmDialogParams(LogActivity.this,
                "",
                message,
                positiveText,
                negativeText,
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    // goToBlik is overwritten on every positive click. goSmartCard wins over the
                    // other flags and restarts the login graph at the dialer. With navigateToLogin
                    // true nothing else happens. A BLIK request only stores its flag and id for
                    // openMain. In every other case the app goes back to SplashActivity and this
                    // activity finishes.
                    @Override
                    public void onPositiveClick() {
                        goToBlik = enableBlik;

                        if (goSmartCard) {
                            goToSmartCard = true;

                            Bundle bundle = new Bundle();
                            // setGraph replaces the current graph and back stack and opens the new
                            // start destination, dialerFragment, with an empty argument bundle.
                            navGraph = navController.getNavInflater().inflate(R.navigation.login_graph);
                            navGraph.setStartDestination(R.id.dialerFragment);
                            navController.setGraph(navGraph, bundle);
                        } else if (!navigateToLogin) {
                            if (enableBlikRequest) {
                                goToBlikRequest = true;
                                requestId = blikRequestId;
                            } else {
                                Intent intent = new Intent(LogActivity.this, SplashActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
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

        return confirmParams;
    }

    /**
     * Same positive-click rules as buildAuthDialogParams, but with an empty negative label so only
     * OK is offered. The params are stored in alertParams.
     */
    private ConfirmDialogParams buildSingleButtonAuthParams(String message, boolean enableBlik,
                                                            boolean goSmartCard, boolean navigateToLogin,
                                                            boolean enableBlikRequest,
                                                            String blikRequestId) {

        String positiveText = getString(R.string.ok);
        String negativeText = "";

        alertParams = new ConfirmDialogParams(LogActivity.this,
                "",
                message,
                positiveText,
                negativeText,
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        goToBlik = enableBlik;

                        if (goSmartCard) {
                            goToSmartCard = true;

                            Bundle bundle = new Bundle();
                            navGraph = navController.getNavInflater().inflate(R.navigation.login_graph);
                            navGraph.setStartDestination(R.id.dialerFragment);
                            navController.setGraph(navGraph, bundle);
                        } else if (!navigateToLogin) {
                            if (enableBlikRequest) {
                                goToBlikRequest = true;
                                requestId = blikRequestId;
                            } else {
                                Intent intent = new Intent(LogActivity.this, SplashActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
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

        return alertParams;
    }

    /**
     * The listener is told first, and its exceptions are only printed. The new id is written to
     * secure preferences and the session is synced before the activity finishes and restarts with
     * its own getIntent(), so extras such as device_verified carry over.
     * overridePendingTransition(0, 0) removes the animation.
     */
    private void restartWithBank(String newBankId) {
        PushNotificationHandler pushHandler = App.component.app().getServiceManager();
        try {
            if (listener != null) {
                listener.onSwitch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            SecurePreferences.companion.getInstance().putString("3", newBankId);
            App.component.app().syncSession();
            bankId = newBankId;
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early on a finishing or destroyed activity, where showing a dialog would fail with a
     * window error. Otherwise any showing tracked dialog is dismissed and replaced by the new
     * two-button dialog.
     */
    public void showAuthDialog(final String message, final boolean enableBlik,
                               final boolean goSmartCard, final boolean navigateToLogin,
                               final boolean enableBlikRequest, final String blikRequestId) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = AppUtils.createAlertDialog(buildAuthDialogParams(message, enableBlik,
                goSmartCard, navigateToLogin, enableBlikRequest, blikRequestId));
        styleDialog(dialog);
    }

    /**
     * All three branches build a new single-button dialog. They differ only in that a dialog that
     * is still showing is dismissed first. Any exception is printed and no dialog is styled.
     */
    public void showMessage(final String message, final boolean enableBlik,
                                      final boolean goSmartCard, final boolean navigateToLogin,
                                      final boolean enableBlikRequest, final String blikRequestId) {
        try {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            if (dialog == null) {
                dialog = AppUtils.createAlertDialog(buildSingleButtonAuthParams(message, enableBlik,
                        goSmartCard, navigateToLogin, enableBlikRequest, blikRequestId));
            } else if (!dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(buildSingleButtonAuthParams(message, enableBlik,
                        goSmartCard, navigateToLogin, enableBlikRequest, blikRequestId));
            } else {
                dialog.dismiss();
                dialog = AppUtils.createAlertDialog(buildSingleButtonAuthParams(message, enableBlik,
                        goSmartCard, navigateToLogin, enableBlikRequest, blikRequestId));
            }

            styleDialog(dialog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The system returns true for the rationale only after an earlier denial, so the first request
     * goes straight to the system prompt. Request code 0 matches the check in
     * onRequestPermissionsResult.
     */
    private void requestPhonePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(LogActivity.this, Manifest.permission.READ_PHONE_STATE)) {
            showPhonePermissionDialog();
        } else {
            ActivityCompat.requestPermissions(LogActivity.this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    0);
        }
    }

    /**
     * Dialer login enabled with loginMode 2 starts at dialerFragment. Otherwise, on API 23 or
     * later, fingerprint data that is not an empty string together with a usable fingerprint
     * helper and loginMode not 2 starts at fingerFragment. Every other case starts at
     * dialerFragment. Any exception finishes the activity.
     */
    private void navigateLogin() {
        try {
            if (App.component.app().isDialerLoginEnabled() && loginMode == 2) {
                navGraph = navController.getNavInflater().inflate(R.navigation.login_graph);
                navGraph.setStartDestination(R.id.dialerFragment);
                navController.setGraph(navGraph);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && new FingerprintHelper().canUseFingerprintLogin()
                    && !App.component.session().getSession().getCredentials().getFingerprintData().equalsIgnoreCase("")
                    && loginMode != 2) {
                navGraph = navController.getNavInflater().inflate(R.navigation.login_graph);
                navGraph.setStartDestination(R.id.fingerFragment);
                navController.setGraph(navGraph);
            } else {
                navGraph = navController.getNavInflater().inflate(R.navigation.login_graph);
                navGraph.setStartDestination(R.id.dialerFragment);
                navController.setGraph(navGraph);
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Back from bankListFragment or fingerFragment returns to the dialer through their actions.
     * From any other destination, the first press shows exit_message and arms exitPending, and a
     * second press within 2000 ms finishes. The no-argument Handler uses the current (main)
     * thread's looper.
     */
    private void handleBackPress() {
        if (navController.getCurrentDestination().getId() == R.id.bankListFragment) {
            navController.navigate(R.id.action_bankListFragment_to_dialerFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.fingerFragment) {
            navController.navigate(R.id.action_fingerFragment_to_dialerFragment);
        } else {
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(LogActivity.this, R.string.exit_message, Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            } else {
                finish();
            }
        }
    }

    private ArrayList<Customer> customers;

    /**
     * Every customer in the copied session list loses its selection. Those whose token equals
     * customerId after trimming, ignoring case, get it back. Duplicate tokens select more than one
     * customer, and no match leaves none selected.
     */
    public void markSelectedCustomer(String customerId) {
        customers = new ArrayList<>();
        customers.addAll(App.component.session().getSession().getCustomers());

        for (Customer customer : customers) {
            customer.setSelected(false);
            if (customer.getToken().trim().equalsIgnoreCase(customerId.trim())) {
                customer.setSelected(true);
            }
        }
    }

    /**
     * The first account record whose trimmed user id matches the session user id is moved to index
     * 0. The stored ItemList is then loaded, its current setting gets id as its account, and the
     * list is saved back. Any failure, such as nothing stored, is printed and stops the remaining
     * steps.
     */
    public void onText(String id) {
        try {
            List<MedicalRecord> list = App.component.app().getSettings().getAccounts();
            for (int i = 0; i < list.size(); i++) {
                MedicalRecord post = list.get(i);
                if (post.getUserId().trim().equalsIgnoreCase(App.component.session().getSession().getUserId())) {
                    // The match is moved from its old index to index 0; the other records keep
                    // their order.
                    list.remove(i);
                    list.add(0, post);
                    break;
                }
            }

            ArrayList<TransferSettings> items1 = new ArrayList<>();

            ItemList itemList = SecurePreferences.companion.getInstance().getObject("0", ItemList.class);
            items1 = itemList.getItems();

            TransferSettings item = SortHelper.INSTANCE.findCurrentSetting(items1);
            item.setAccount(id);
            SortHelper.INSTANCE.updateBeforeLoginSettings(item, itemList);
            SecurePreferences.companion.getInstance().putObject("0", itemList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The base context is wrapped before super, so resources and getString in this activity use
     * the wrapped locale.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    /**
     * Must run after setContentView, because it looks up views in the inflated layout. Any
     * exception from theme resolution falls back to LightTheme.
     */
    private void initViews() {
        themeRes = R.style.LightTheme;

        try {
            themeRes = App.component.clock().resolveThemeResId(this);
        } catch (Exception e) {
            themeRes = R.style.LightTheme;
        }

        TypedArray args = getTheme().obtainStyledAttributes(themeRes, new int[]{
                R.attr.text2pom
        });

        // The attribute value is read before recycle(). The TypedArray must not be used after
        // being returned to its pool.
        accentHex = args.getString(0);
        args.recycle();

        waitDialog = AppUtils.createWaitDialog(LogActivity.this, false);

        rootLayout = (CoordinatorLayout) findViewById(R.id.login_screen_root_view);
        topSheetContainer = (CardView) findViewById(R.id.topSheetContainer);
        appBar = (AppBarLayout) findViewById(R.id.login_screen_app_bar);
        dimContainer = (CoordinatorLayout) findViewById(R.id.dim_container);
        bottomNav = (CardView) findViewById(R.id.login_screen_bottom_nav);
        dimLayoutParams = (CoordinatorLayout.LayoutParams) dimContainer.getLayoutParams();

        ImageView locationIcon = (ImageView) findViewById(R.id.location_icon);
        ImageView phoneIcon = (ImageView) findViewById(R.id.phone_icon);
        ImageView smartCardIcon = (ImageView) findViewById(R.id.smart_card_icon);

        // Dark grey icons on LightTheme, white icons on any other theme.
        int colorRef = themeRes == R.style.LightTheme ? Color.parseColor("#414141") : Color.parseColor("#ffffff");

        locationIcon.setColorFilter(colorRef);
        phoneIcon.setColorFilter(colorRef);
        smartCardIcon.setColorFilter(colorRef);
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    /**
     * Each setup step is wrapped so that most failures are printed or ignored rather than crashing
     * the screen.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and display on non-secure screens while this window is
        // shown.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());

        // The theme is applied before setContentView so the inflated views pick it up.
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_log);

        setBackPressArmed(false);

        appBarHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                App.component.app().getLevel(),
                getResources().getDisplayMetrics()
        );

        bottomNavHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                App.component.app().getLevel() / 14,
                getResources().getDisplayMetrics()
        );

        // A missing or non-numeric preference makes parseInt throw NumberFormatException, and
        // loginMode falls back to 1.
        try {
            loginMode = Integer.parseInt(SecurePreferences.companion.getInstance()
                    .getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception e) {
            loginMode = 1;
        }

        // The NavController must exist before navigateLogin or any dialog callback uses it.
        navController = Navigation.findNavController(this, R.id.login_nav_host_fragment);

        try {
            bankId = App.component.session().getSession().getUserId();

            try {
                // These steps share one try, so a failure stops every step after it. The push
                // token callback runs later, asynchronously.
                fetchPushToken();
                initViews();
                observePushState();
                setupLayout();
                setupAppBarTouch();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                // The device_verified extra triggers verifyDevice. The catch block repeats the
                // same check once.
                extras = getIntent().getExtras();
                if (extras != null) {
                    if (extras.getBoolean("device_verified")) {
                        verifyDevice();
                    }
                }
            } catch (Exception ex) {
                extras = getIntent().getExtras();
                if (extras != null) {
                    if (extras.getBoolean("device_verified")) {
                        verifyDevice();
                    }
                }
            }
        } catch (Exception e) {

        }

        try {
            // When isWhitelistedAccount() is true and READ_PHONE_STATE is missing, the permission
            // is requested and navigation waits for the result. When it is granted, the wait
            // dialog stays up while collectDeviceInfo runs, and collectDeviceInfo navigates
            // afterwards. Otherwise navigateLogin runs at once.
            if (App.component.clock().isWhitelistedAccount()) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    requestPhonePermission();
                } else {
                    waitDialog.show();
                    telraNixCollector = new TelraNixCollector(this);
                    collectDeviceInfo();
                }
            } else {
                navigateLogin();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        App.component.app().setStatus("brak");
    }

    /**
     * Only request code 0 with exactly one result is handled here. Denied shows the dialog that
     * finishes the activity. Granted starts device collection, which then navigates. Any other
     * request goes to super.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode == 0 && grantResults.length == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPhonePermissionDeniedDialog();
            } else {
                telraNixCollector = new TelraNixCollector(this);
                collectDeviceInfo();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Both the push handler's dialog and this activity's dialog are dismissed unless the activity
     * is finishing. The root layout stays hidden until onResume shows it again.
     */
    @Override
    protected void onPause() {
        try {
            if (App.component.app().getServiceManager().dialog != null) {
                if (!isFinishing()) {
                    if (App.component.app().getServiceManager().dialog.isShowing()) {
                        App.component.app().getServiceManager().dialog.dismiss();
                    }
                }
            }

            if (dialog != null) {
                if (!isFinishing()) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {

        }
        super.onPause();

        rootLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        rootLayout.setVisibility(View.VISIBLE);
        bottomNav.setVisibility(View.VISIBLE);

        // Only a BLIK dialog confirmed after this resume can carry goToBlik to openMain.
        goToBlik = false;

        // Same getLevel()/14 dp as in onCreate, recomputed here and applied as the bottom
        // navigation height.
        float bottomNavHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                App.component.app().getLevel() / 14,
                getResources().getDisplayMetrics()
        );

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomNav.getLayoutParams();
        layoutParams.height = (int) bottomNavHeight;
        bottomNav.setLayoutParams(layoutParams);

        refreshTopSheet();
        updateBottomMargin();
        setupPaymentMethods();
        rootLayout.invalidate();

        PushNotificationHandler handler = App.component.app().getServiceManager();

        if (handler != null) {
            // Nothing below runs when the handler's request id is null, including the type 1 and 2
            // handling.
            if (handler.getRequestId() != null) {
                if (handler.getType() == 4) {
                    if (!handler.getRequestId().trim().equalsIgnoreCase("")) {
                        // Only the part before the first "#" is the BLIK request id, so "abc#123"
                        // yields "abc". Clearing active and the request id makes the dialog appear
                        // once per push.
                        String[] split = handler.getRequestId().split("#");
                        String msg = getString(R.string.aby_zobaczyc_prosbe_zaloguj);
                        showAuthDialog(msg, false, false, false, true, split[0]);
                        handler.setActive(false);
                        handler.setRequestId("");
                    }
                } else if (handler.getType() == 1 || handler.getType() == 2) {
                    // If the handled push belongs to the session's user id, only its flags are
                    // cleared. Otherwise the activity restarts with the order id as bank id.
                    // Either way blocked is set.
                    if (handler.isHandled()) {
                        if (App.component.session().getSession().getUserId().equalsIgnoreCase(handler.getOrderId())) {
                            handler.setActive(false);
                            handler.setHandled(false);
                        } else {
                            restartWithBank(handler.getOrderId());
                        }
                        setBlocked(true);
                    }
                }
            }
        }
    }

    /**
     * The collected data is kept in deviceInfo and served by getLoginToken.
     */
    public void collectDeviceInfo() {
        // Uses the collector built just before this call, in onCreate or
        // onRequestPermissionsResult.
        new Thread("Collector") {
            public void run() {
                try {
                    String info = telraNixCollector.collect();
                    telraNixCollector.getVersion();
                    deviceInfo = info;

                    // collect() runs on the "Collector" thread. Navigation and touch setup are
                    // posted back to the main looper because they touch views and the
                    // NavController. On TelraNixException navigation is still posted, with
                    // deviceInfo left as it was.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            navigateLogin();
                            setupAppBarTouch();
                        }
                    });
                } catch (TelraNixException ex) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            navigateLogin();
                            setupAppBarTouch();
                        }
                    });
                } finally {
                    // Runs after either outcome. Dialog.dismiss posts itself to the dialog's own
                    // thread when called from another thread. An exception other than
                    // TelraNixException still reaches this dismiss, but posts no navigation.
                    if (waitDialog != null && !isFinishing()) {
                        waitDialog.dismiss();
                    }
                }
            }
        }.start();
    }

    /**
     * Uses request code 0, the same as requestPhonePermission, so onRequestPermissionsResult
     * handles the result the same way.
     */
    public void requestPhoneState() {
        ActivityCompat.requestPermissions(LogActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }

    /**
     * Account reordering and saving of the current setting run only when the API version is 14 or
     * higher. The root is made invisible before the hand-off, and the four extras forward the
     * dialog flags.
     */
    public void openMain() {
        App.component.app().setLoggedIn(true);

        if (App.component.app().getApiVersion() >= 14) {
            onText(App.component.session().getSession().getUserId());
        }

        rootLayout.setVisibility(View.INVISIBLE);
        ThemeColors.getInstance().refreshViews((ViewGroup) findViewById(R.id.login_screen_root_view));

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("goToBlik", goToBlik);
        intent.putExtra("goToSmartCard", goToSmartCard);
        intent.putExtra("goToBlikRequest", goToBlikRequest);
        intent.putExtra("requestId", requestId);

        startActivity(intent);
        finish();
    }

    /**
     * Clears blocked before leaving. An operator id of "-1" leaves customer selection unchanged.
     */
    public void openPendingTarget() {
        App.component.app().setLoggedIn(true);

        if (App.component.app().getApiVersion() >= 14) {
            onText(App.component.session().getSession().getUserId());
        }

        setBlocked(false);

        PushNotificationHandler handler = App.component.app().getServiceManager();
        if (handler != null && !handler.getOperatorId().equalsIgnoreCase("-1")) {
            markSelectedCustomer(handler.getOperatorId());
        }

        startActivity(new Intent(LogActivity.this, NotyfikacjeActivity.class));
        finish();
    }

    /**
     * Calling dismiss on a dialog that is not showing does nothing, so no isShowing check is
     * needed.
     */
    public void onDialerStopped() {
        if (dialog != null) {
            dialog.dismiss();
        }

        if (waitDialog != null) {
            waitDialog.dismiss();
        }
    }

    /**
     * Returns "" until the collector thread has stored a result.
     */
    public String getLoginToken() {
        return deviceInfo;
    }

    /**
     * The listener set here is the one restartWithBank notifies.
     */
    public void setListener(LogActivityListener listener) {
        this.listener = listener;
    }
}
