/*
 * Lets the user turn two amount-based settings, obciazenia and uznania, on or off with an amount
 * each, and submit them through the repository. onCreate may start the notification permission
 * flow, then finds the views, starts watching push updates, fetches the stored amounts and
 * attaches listeners. Amounts are passed as strings: fetchSettings returns "obciazenia#uznania",
 * showAmounts turns a negative value into an unchecked switch, and onSendClick sends "-1" for an
 * unchecked switch, so a negative value means off in both directions. Results of both requests are
 * shown in one reused dialog whose OK button closes the screen.
 */
package pl.alnedex.mobile2.activities;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.Locale;

import pl.alnedex.mobile2.R;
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
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

public class PowiadomieniaActivity extends BaseActivity implements StringCallback {
    /**
     * Set in onCreate and used only to check whether the app may post notifications.
     */
    NotificationManager notificationManager;
    private TextView uznaniaLabel, obciazeniaLabel, obciazeniaSwitchText, uznaniaSwitchText;
    private MySwitchCompat uznaniaSwitch, obciazeniaSwitch;
    private MyNewEditText uznaniaAmount, obciazeniaAmount;
    private MyNewButton sendButton;
    /**
     * True until the first onChanged from the update LiveData has been seen; observeSession uses
     * it to skip that first delivery.
     */
    private boolean firstLaunch = true;
    /**
     * Holds the params most recently built by createMessageDialog.
     */
    private ConfirmDialogParams messageDialog = null;
    private String pendingMessage = "";

    private String toolbarTextColor = "#414141";
    int theme = R.style.LightTheme;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * Both strings go through formatAmount, then commas become dots and all whitespace is removed
     * before parsing. For example, a formatted "1 234,50" becomes "1234.50", which is 1234.5 and
     * is shown as "1234.5".
     */
    private void showAmounts(String obciazenia, String uznania) {

        // Zero is the fallback, so both amounts are treated as enabled and shown as 0.0 when
        // parsing fails.
        Float obciazeniaFloat = 0f, uznaniaFloat = 0f;
        try {

            obciazenia = App.component.clock().formatAmount(obciazenia);
            uznania = App.component.clock().formatAmount(uznania);

            // The parsed obciazenia value goes into a temporary and is copied only after uznania
            // also parses, so any exception in this block leaves both values at 0.
            Float parsedObciazenia = Float.valueOf(String.valueOf(obciazenia).replace(",", ".").replaceAll("\\s", ""));
            uznaniaFloat = Float.valueOf(String.valueOf(uznania).replace(",", ".").replaceAll("\\s", ""));
            obciazeniaFloat = parsedObciazenia;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // A negative value means off: "-1" parses to -1.0, which unchecks the switch and hides its
        // label and field. Zero and above check the switch and show the value.
        if (obciazeniaFloat < 0) {
            obciazeniaSwitch.setChecked(false);
            obciazeniaLabel.setVisibility(View.GONE);
            obciazeniaAmount.setVisibility(View.GONE);
        }
        else {
            obciazeniaSwitch.setChecked(true);
            obciazeniaLabel.setVisibility(View.VISIBLE);
            obciazeniaAmount.setVisibility(View.VISIBLE);
            obciazeniaAmount.setText(String.valueOf(obciazeniaFloat));
        }

        if (uznaniaFloat < 0) {
            uznaniaSwitch.setChecked(false);
            uznaniaLabel.setVisibility(View.GONE);
            uznaniaAmount.setVisibility(View.GONE);
        }
        else {
            uznaniaSwitch.setChecked(true);
            uznaniaLabel.setVisibility(View.VISIBLE);
            uznaniaAmount.setVisibility(View.VISIBLE);
            uznaniaAmount.setText(String.valueOf(uznaniaFloat));
        }
    }

    /**
     * Title is the uwaga string in upper case under the Polish locale, and the second button label
     * is empty. The positive button finishes the activity, so confirmations and errors alike close
     * the screen.
     */
    private ConfirmDialogParams createMessageDialog(String message) {

        messageDialog = new ConfirmDialogParams(this, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), message, getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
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

        return messageDialog;
    }

    private void sendTransfer(String obciazenia, String uznania) {

        // The host supplies this activity and the active customer; container, live data and
        // current post are null, and isActive is always true. The repository calls refresh to show
        // the wait dialog and setData with the result.
        App.component.repository().submitAmounts(obciazenia, uznania, new ScreenHost<String>() {
            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return PowiadomieniaActivity.this;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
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
            public boolean isActive() {
                return true;
            }

            @Override
            public void setData(String data) {

                if (loadingView != null) {
                    loadingView.dismiss();
                }

                // Success needs the session's last response result to be "OK", ignoring case, and
                // data that is neither "NOK" nor "error" after trimming. Otherwise the server
                // message is shown if it is not blank, else a generic save-error string.
                if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error")) {

                    // A dialog is built only when none is showing, so a second result does not
                    // stack a new dialog on top.
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.confirm_blik)));
                        styleDialog(dialog);
                    }

                } else {
                    if (!App.component.session().getCurrentOrder().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = AppUtils.createAlertDialog(createMessageDialog(App.component.session().getCurrentOrder().getLastResponse().getMessage()));
                            styleDialog(dialog);
                        }
                    } else {
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.blad_podczas_zapisywania_danych)));
                            styleDialog(dialog);
                        }
                    }
                }
            }

            @Override
            public void refresh() {
                if (loadingView != null) {
                    loadingView.show();
                }
            }
        });
    }

    private void initViews() {

        // Created first so the repository callbacks' refresh and setData can show and dismiss it.
        loadingView = new WaitDialog(this, App.component.clock().resolveThemeResId(this));

        theme = R.style.LightTheme;

        theme = App.component.clock().resolveThemeResId(this);

        // Reads the text2pom attribute of the resolved theme as a string and recycles the
        // TypedArray straight after.
        TypedArray defaultColors = this.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        toolbarTextColor = defaultColors.getString(0);
        defaultColors.recycle();

        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        initToolbar();

        uznaniaSwitchText = findViewById(R.id.uznania_switch_text);
        uznaniaSwitch = findViewById(R.id.uznania_switch);
        uznaniaLabel = findViewById(R.id.uznania_label);
        uznaniaAmount = findViewById(R.id.uznania_kwota);
        obciazeniaSwitchText = findViewById(R.id.obciazenia_switch_text);
        obciazeniaSwitch = findViewById(R.id.obciazenia_switch);
        obciazeniaLabel = findViewById(R.id.obciazenia_label);
        obciazeniaAmount = findViewById(R.id.obciazenia_kwota);
        sendButton = findViewById(R.id.powiadomienia_button);

    }

    private void setListeners() {

        // Each switch shows or hides its own label and amount field; the entered text stays in the
        // field while it is hidden.
        uznaniaSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            uznaniaLabel.setVisibility(b ? View.VISIBLE : View.GONE);
            uznaniaAmount.setVisibility(b ? View.VISIBLE : View.GONE);
        });

        obciazeniaSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            obciazeniaLabel.setVisibility(b ? View.VISIBLE : View.GONE);
            obciazeniaAmount.setVisibility(b ? View.VISIBLE : View.GONE);
        });

        sendButton.setOnClickListener(view -> onSendClick());
    }

    /**
     * An unchecked switch sends "-1", which showAmounts later reads as off; a checked switch sends
     * the field text as typed, without parsing or validation here.
     */
    private void onSendClick()
    {
        String obciazenia = "-1";
        String uznania = "-1";

        if (obciazeniaSwitch.isChecked())
            obciazenia = obciazeniaAmount.getText().toString();

        if (uznaniaSwitch.isChecked())
            uznania = uznaniaAmount.getText().toString();

        sendTransfer(obciazenia, uznania);
    }

    private void initToolbar() {

        toolbarText.setText(R.string.powiadomienia_push);
        toolbarMenu.setVisibility(View.GONE);

        androidx.core.graphics.drawable.DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void observeSession() {

        // LiveData passes any value it already holds to a new observer, so the first onChanged is
        // not a new push; firstLaunch skips it and is cleared after every call.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long value) {

                if (!firstLaunch) {
                    // Each push kind maps to an action here: auth orders and messages show
                    // notifications, a blik request handles the pending request id, and a bank
                    // switch resets the session when refreshStatus returns true. An operator
                    // switch refreshes accounts, refreshProd sets the active customer's level to
                    // 1, and the other callbacks do nothing.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnAuthOrder() {

                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnSwitchBank() {

                            if (App.component.app().getServiceManager().refreshStatus())
                                resetSession();
                        }

                        @Override
                        public void pushSwitchOperator() {

                            refreshAccounts();
                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return PowiadomieniaActivity.this;
                        }

                        @Override
                        public void refreshProd() {
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }
                firstLaunch = false;
            }
        });
    }

    private void loadAmounts() {

        // Same host setup as sendTransfer; a successful response replaces the fields through
        // showAmounts.
        App.component.repository().fetchSettings(new ScreenHost<String>() {
            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return PowiadomieniaActivity.this;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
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
            public boolean isActive() {
                return true;
            }

            @Override
            public void setData(String data) {

                if (loadingView != null) {
                    loadingView.dismiss();
                }

                if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error")) {
                    try {
                        // The data is split on "#", with the first part for obciazenia and the
                        // second for uznania; for example, "100,00#-1" shows obciazenia as 100.0
                        // and turns uznania off. Data without "#" throws an index error, which is
                        // printed, and the fields stay as they were.
                        String[] values = data.split("#");
                        showAmounts(values[0], values[1]);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }

                } else {
                    // Error path as in sendTransfer, except that the fallback text is the
                    // problem_pob_dane string.
                    if (!App.component.session().getCurrentOrder().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = AppUtils.createAlertDialog(createMessageDialog(App.component.session().getCurrentOrder().getLastResponse().getMessage()));
                            styleDialog(dialog);
                        }
                    } else {
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.problem_pob_dane)));
                            styleDialog(dialog);
                        }
                    }
                }
            }

            @Override
            public void refresh() {
                if (loadingView != null) {
                    loadingView.show();
                }
            }
        });
    }

    private void checkNotificationPermission() {

        // The rationale check returns true after an earlier denial that still allows asking again;
        // in that case an explanation comes first, otherwise the permission is requested directly
        // with code 123.
        if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
            showPermissionRationale();
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);
        }
    }

    @Override
    public void onText(String text) {
        // Text delivered through StringCallback is handled as a pending request id, the same way a
        // blik request push is handled.
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_powiadomienia);

        try {
            // The permission flow starts only when notifications are currently disabled; any
            // exception is printed and onCreate continues.
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled()) {
                checkNotificationPermission();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Views must be found before showAmounts and setListeners use them.
        initViews();
        observeSession();
        loadAmounts();
        // Fills both fields with 0.0 and checks both switches; fetched values replace them when
        // loadAmounts' setData calls showAmounts.
        showAmounts("0","0");
        // Listeners are attached after the initial showAmounts, so its setChecked calls run
        // without them; showAmounts sets the visibility itself in either case.
        setListeners();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void showPermissionRationale() {

        // The dialog cannot be cancelled by tapping outside it; the positive button requests the
        // permission, and the negative button only closes the dialog.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setMessage("Do poprawnego działania funkcjonalności wymagane jest zezwolenie na wysyłanie powiadomień PUSH");
        builder.setPositiveButton("Zezwól", (dialog, which) -> requestNotificationPermission());
        builder.setNegativeButton("Zamknij", (dialog, which) -> {});
        builder.setCancelable(false);
        builder.create().show();
    }

    public void requestNotificationPermission() {
        // Uses request code 123, the same code as the direct request in
        // checkNotificationPermission.
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 123);
    }


}
