/*
 * Runs the BLIK flow on blik_graph. onCreate picks the first screen: the notification screen when
 * an unexpired session with status 0 or an intent operation exists, otherwise the generate screen.
 * Back and the toolbar icon both go through navigateBack, which steps from the confirm screen to
 * the notification screen, asks for exit confirmation on the notification screen, and otherwise
 * closes. sendBlik posts a decision through the repository; its reply clears timer, session and
 * schedule and moves to the accepted/rejected screen. Pushes are observed as in other activities,
 * but only a BLIK auth order acts, by jumping from generate to notification while the session is
 * valid. All dialogs share the dialog2 slot.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;

public class BlikActivity extends BaseActivity implements StringCallback, FormCallback {
    NavController navController;
    NavGraph navGraph;
    private Calendar kalendarz;
    private String message = "";
    /**
     * The operation being decided. It starts as an empty PushMessage and is replaced in onCreate
     * by the session or by the "blikOper" extra, which may be null. The exit dialog, navigateBack
     * and sendBlik's result screen all read it.
     */
    private PushMessage blikOperation = new PushMessage();
    /**
     * The exit, logout and timeout dialog params are built on first use and then reused, so later
     * arguments do not change their text. The info dialog params are rebuilt on every call.
     */
    private ConfirmDialogParams exitDialog = null;
    private ConfirmDialogParams logoutDialog = null;
    private ConfirmDialogParams timeoutDialog = null;
    private ConfirmDialogParams infoDialog = null;
    /**
     * The one dialog currently shown. Each show method dismisses it before replacing it, and
     * onDestroy dismisses it.
     */
    private Dialog dialog2 = null;
    /**
     * When true, showTimeoutDialog closes the activity instead of showing a dialog.
     */
    private boolean exit = false;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean firstLoad = true;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    /**
     * Taken from the "loginDziecka" extra. A null value is stored as an empty string so the getter
     * never returns null.
     */
    private String loginDziecka = "";

    /**
     * Neither parameter is used; the text always comes from R.string.exit_blik. On Yes, an
     * operation whose operation id and request id are both non-blank after trimming gets a
     * decision sent; otherwise the activity just closes. The operation id goes in sendBlik's
     * appHash slot and the request id in its transaction slot.
     */
    private ConfirmDialogParams createExitDialog(String title, String message2) {
        if (exitDialog == null) {
            String yesButton = getString(R.string.tak);
            String noButton = getString(R.string.nie);
            exitDialog = new ConfirmDialogParams(this, "", getString(R.string.exit_blik), yesButton, noButton,
                    ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
                @Override
                public void onPositiveClick() {
                    if (blikOperation != null && !blikOperation.getOperationId().trim().equals("") && !blikOperation.getRequestId().trim().equals("")) {
                        try {
                            // If sending with the operation's own acceptance throws, the same
                            // operation is sent again with acceptance "false".
                            sendBlik("", blikOperation.getOperationId(), blikOperation.getRequestId(), blikOperation.getAcceptance(), "");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            sendBlik("", blikOperation.getOperationId(), blikOperation.getRequestId(), "false", "");
                        }
                    } else {
                        finish();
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

        }
        return exitDialog;
    }

    /**
     * The callbacks are all empty, so this dialog only displays the message until closed.
     */
    private ConfirmDialogParams createInfoDialog(String message) {
        String yesButton = getString(R.string.ok);
        infoDialog = new ConfirmDialogParams(this, "", message, yesButton, "", ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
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
        return infoDialog;
    }

    /**
     * Yes stops the timer, clears session and schedule, then finishes. Because the params are
     * cached, only the message from the first call is ever shown.
     */
    private ConfirmDialogParams createLogoutDialog(String message) {
        if (logoutDialog == null) {
            String yesButton = getString(R.string.ok);
            logoutDialog = new ConfirmDialogParams(this, "", message, yesButton, "", ThemeColors.getInstance().getAccentColor(),
                    ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
                @Override
                public void onPositiveClick() {
                    App.component.app().stopTimer();
                    App.component.app().setSession(null);
                    App.component.app().setSchedule(null);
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

        }
        return logoutDialog;
    }

    /**
     * FormCallback hook with no action in this activity.
     */
    @Override
    public void onRefresh2() {
    }

    /**
     * Must run after setContentView, since the toolbar views come from activity_blik. setupToolbar
     * dereferences the fields assigned here.
     */
    private void bindToolbar() {
        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);
        setupToolbar();
    }

    /**
     * Needs the toolbar fields set by bindToolbar.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.blik));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar image acts as the Back button and follows the same route as the
                // system Back key.
                navigateBack("", "");
            }
        });
    }

    /**
     * Only usable after bindToolbar has run in onCreate; before that toolbarText is null.
     */
    public void setToolbarTitle(String title) {
        toolbarText.setText(title);
    }

    @Override
    public void onText(String asyncData) {
        handlePendingRequest(asyncData);
    }

    /**
     * Same Yes behaviour as the logout dialog, with the fixed authorization-timeout text, and
     * built once.
     */
    private ConfirmDialogParams createTimeoutDialog() {
        if (timeoutDialog == null) {
            String yesButton = getString(R.string.ok);
            timeoutDialog = new ConfirmDialogParams(this, "", getString(R.string.uplynal_czas_na_autoryzacje), yesButton, "", ThemeColors.getInstance().getAccentColor(),
                    ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
                @Override
                public void onPositiveClick() {
                    App.component.app().stopTimer();
                    App.component.app().setSession(null);
                    App.component.app().setSchedule(null);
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
        }

        return timeoutDialog;
    }

    /**
     * The controller is fetched again on each call and replaces the field. From
     * confirmGenerateBlikFragment it returns to the notification screen, handing back the current
     * operation as "blikNotification".
     */
    public void navigateBack(String title, String message2) {
        navController = Navigation.findNavController(this, R.id.my_nav_host_fragment);
        if (navController.getCurrentDestination().getId() == R.id.confirmGenerateBlikFragment) {
            Bundle bundle = new Bundle();
            if (blikOperation != null) {
                bundle.putParcelable("blikNotification", blikOperation);
            } else {
                finish();
            }
            navController.navigate(R.id.action_confirmGenerateBlikFragment_to_notificationBlikFragment, bundle);
        } else if (navController.getCurrentDestination().getId() == R.id.notificationBlikFragment) {
            // A new exit dialog is built only when none is showing, so repeated Back presses do
            // not stack dialogs.
            if (dialog2 == null || !dialog2.isShowing()) {
                dialog2 = AppUtils.createAlertDialog(createExitDialog(title, message2));
                styleDialog(dialog2);
            }
        } else {
            finish();
        }
    }

    //-------------------------------------------------------------------------------------------------------
    //Wysyłanie zatwierdzenia lub odrzucenia blik
    //-------------------------------------------------------------------------------------------------------
    public void sendBlik(String accountNr, String appHash, String transaction, String akceptacja, String token) {
        // The ScreenHost supplies only the content container and this activity as host. The user
        // and post getters return null, and isActive is always true. setData runs with the server
        // reply.
        App.component.repository().sendBlikDecision(accountNr, appHash, transaction, akceptacja, token, new ScreenHost<String>() {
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
            public void refresh() {

            }

            @Override
            public ViewGroup getContainer() {
                return BlikActivity.this.getContentView();
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return BlikActivity.this;
            }

            @Override
            public void setData(String data) {
                // Any open dialog is closed first. Clearing timer, session and schedule is wrapped
                // so that a failure there does not stop the navigation below.
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
                try {
                    App.component.app().stopTimer();
                    App.component.app().setSession(null);
                    App.component.app().setSchedule(null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // On the generate screen there is no result to show. From the notification or
                // confirm screens the result screen is opened with blikAccepted always false and
                // the current operation.
                if (navController.getCurrentDestination().getId() != R.id.generateBlikFragment) {
                    if (navController.getCurrentDestination().getId() == R.id.notificationBlikFragment) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", false);
                        bundle.putParcelable("blikOperacja", blikOperation);
                        Navigation.findNavController(BlikActivity.this, R.id.my_nav_host_fragment).navigate(R.id.action_notificationBlikFragment_to_acceptedRejectedBlikFragment, bundle);
                    } else if (navController.getCurrentDestination().getId() == R.id.confirmGenerateBlikFragment) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", false);
                        bundle.putParcelable("blikOperacja", blikOperation);
                        Navigation.findNavController(BlikActivity.this, R.id.my_nav_host_fragment).navigate(R.id.action_confirmGenerateBlikFragment_to_acceptedRejectedBlikFragment, bundle);
                    }
                }
            }
        });
    }

    @Override
    public void onFilter(String asyncData) {

    }

    /**
     * Unlike BioActivity, this activity closes after handing the operation to openBlikOperation.
     */
    @Override
    public void onModel(PushMessage operacja) {
        openBlikOperation(operacja);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's locale wrapper before the activity's resources are
        // created.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    //----------------------------------------------------------------------------------------------
    //Obsługa kliknięcia w przycisk Back w Androidzie
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // super is never called, so leaving always goes through navigateBack.
        navigateBack("", "");
    }

    //----------------------------------------------------------------------------------------------
    //Klasa startowa
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is added before the layout is set, so protected content is never drawn
        // without it.
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        //---------------------------------------------------------------------------
        // Set status bar color
        //---------------------------------------------------------------------------
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        //---------------------------------------------------------------------------
        // Set theme
        //---------------------------------------------------------------------------
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_blik);
        // Keeps the display on while the user is deciding within the operation's time limit.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Toolbar binding needs the views created by setContentView on the line above.
        bindToolbar();
        this.kalendarz = Calendar.getInstance();
        kalendarz.setTimeZone(TimeZone.getDefault());
        navController = Navigation.findNavController(this, R.id.my_nav_host_fragment);
        navGraph = navController.getNavInflater().inflate(R.navigation.blik_graph);
        try {
            Bundle parameters = getIntent().getExtras();
            Bundle bundle = new Bundle();
            // No extras: the start screen depends on whether a stored session is still pending.
            if (parameters == null) {
                if (App.component.app().getSession() != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
                    // Seconds left until the pending operation expires
                    int delta = (int) (sdf.parse(App.component.app().getSession().getCreatedAt()).getTime() + (Integer.parseInt(App.component.app().getSession().getTimeoutSeconds()) * 1000) - (System.currentTimeMillis() - App.component.session().getTimeOffset())) / 1000;
                    // Needs both time left and a session status equal to 0. Otherwise the flow
                    // starts at the generate screen.
                    if (delta > 0 && App.component.app().getSession().getStatus() == 0) {
                        blikOperation = App.component.app().getSession();
                        navGraph.setStartDestination(R.id.notificationBlikFragment);
                        bundle.putParcelable("blikNotification", blikOperation);
                    } else {
                        navGraph.setStartDestination(R.id.generateBlikFragment);
                    }
                } else {
                    navGraph.setStartDestination(R.id.generateBlikFragment);
                }
            } else {
                // Failures while reading the login extra are ignored, leaving loginDziecka empty.
                try {
                    loginDziecka = "";
                    loginDziecka = parameters.getString("loginDziecka");
                    if (loginDziecka == null)
                        loginDziecka = "";
                    setLoginDziecka(loginDziecka);
                } catch (Exception ex) {
                }
                blikOperation = parameters.getParcelable("blikOper");
                // The graph is inflated again here, replacing the one inflated above before any
                // start destination was set.
                navController = Navigation.findNavController(this, R.id.my_nav_host_fragment);
                navGraph = navController.getNavInflater().inflate(R.navigation.blik_graph);
                if (blikOperation != null) {
                    navGraph.setStartDestination(R.id.notificationBlikFragment);
                    bundle.putParcelable("blikNotification", blikOperation);
                } else if (App.component.app().getSession() == null) {
                    navGraph.setStartDestination(R.id.generateBlikFragment);
                }
            }
            // The bundle becomes the start destination's arguments. It stays empty when starting
            // at the generate screen.
            navController.setGraph(navGraph, bundle);
            App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
                @Override
                public void onChanged(Long l) {
                    // The value delivered right after subscribing is skipped
                    if (!firstLoad) {
                        App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                            @Override
                            public void pushOnMessage() {

                            }

                            @Override
                            public void pushOnAuthOrder() {

                            }

                            @Override
                            public void pushOnAuthOrderMac() {

                            }

                            @Override
                            public void pushOnBlikAuthOrder() {
                                navController = Navigation.findNavController(BlikActivity.this, R.id.my_nav_host_fragment);

                                // Only a user still on the generate screen is moved; on any other
                                // screen the push is ignored.
                                if (navController.getCurrentDestination().getId() == R.id.generateBlikFragment) {
                                    if (App.component.app().getSession() != null) {
                                        // If date parsing below throws, delta keeps this
                                        // millisecond timeout, so the check passes for any
                                        // positive timeout.
                                        int delta = Integer.parseInt(App.component.app().getSession().getTimeoutSeconds()) * 1000;
                                        try {
                                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            sdf.setTimeZone(TimeZone.getTimeZone("Europe/Warsaw"));
                                            // Same seconds-left formula as in onCreate, using the
                                            // current session.
                                            delta = (int) (sdf.parse(App.component.app().getSession().getCreatedAt()).getTime() + (Integer.parseInt(App.component.app().getSession().getTimeoutSeconds()) * 1000) - (System.currentTimeMillis() - App.component.session().getTimeOffset())) / 1000;
                                        } catch (Exception ex) {
                                        }

                                        if (delta > 0 && App.component.app().getSession().getStatus() == 0) {
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("blikNotification", App.component.app().getSession());
                                            navController.navigate(R.id.action_generateBlikFragment_to_notificationBlikFragment, bundle);
                                        }
                                    }
                                }

                            }

                            @Override
                            public void refreshProd() {
                                // Sets the level of the currently active item to 1.
                                App.component.app().findActiveItem().setLevel(1);
                            }


                            @Override
                            public void pushOnSwitchBank() {

                            }

                            @Override
                            public void pushSwitchOperator() {

                            }

                            @Override
                            public void pushOnBlikRequest() {

                            }

                            @Override
                            public void pushDisAuthOrder() {

                            }

                            @Override
                            public void pushDisMessage() {

                            }

                            @Override
                            public BaseActivity pushGetActivity() {
                                return BlikActivity.this;
                            }
                        });
                    }
                    firstLoad = false;
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            finish();
        }
    }

    public void setLoginDziecka(String login) {
        loginDziecka = login;
    }

    public String getLoginDziecka() {
        return loginDziecka;
    }

    /**
     * The isFinishing and isDestroyed checks keep a dialog from being shown for an activity that
     * is going away. An open dialog is replaced, not stacked.
     */
    public void showTimeoutDialog() {
        if (exit) {
            finish();
        } else {
            if (!isFinishing() && !isDestroyed()) {
                if (dialog2 != null && dialog2.isShowing()) {
                    dialog2.dismiss();
                }
                dialog2 = AppUtils.createAlertDialog(createTimeoutDialog());
                styleDialog(dialog2);
            }
        }
    }

    public void showLogoutDialog(String message) {
        if (!isFinishing() && !isDestroyed()) {
            if (dialog2 != null && dialog2.isShowing()) {
                dialog2.dismiss();
            }
            dialog2 = AppUtils.createAlertDialog(createLogoutDialog(message));
            styleDialog(dialog2);
        }
    }

    public void showInfoDialog(String message) {
        if (!isFinishing() && !isDestroyed()) {
            if (dialog2 != null && dialog2.isShowing()) {
                dialog2.dismiss();
            }
            dialog2 = AppUtils.createAlertDialog(createInfoDialog(message));
            styleDialog(dialog2);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super keeps the dialog window from outliving the activity.
        if (dialog2 != null) {
            dialog2.dismiss();
        }
        super.onDestroy();

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 3 opens the phone-transfer screen and 4 the transfer-request screen, each
        // only when the first result is granted. A denial or empty result falls through to the
        // contacts toast. Any other code returns silently.
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(BlikActivity.this, BlikPaymentActivity.class);
                    intent.putExtra("title", getString(R.string.przelew_na_telefon));
                    startActivity(intent);
                    return;
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(BlikActivity.this, BlikPaymentRequestActivity.class);
                    intent.putExtra("title", getString(R.string.pro_ba_o_przelew));
                    startActivity(intent);
                    return;
                }
                break;
            }
            default:
                return;
        }
        Toast.makeText(this, getString(R.string.brak_dostepu_do_kontaktow), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
