/*
 * Hosts a navigation graph for a defined-transfer flow and submits the transfer once authorization
 * data arrives. onCreate reads the "history", "product" and "isNew" extras, picks the graph's
 * start destination and passes history and product on as graph arguments. Fragments hand over the
 * transfer through setTransfer and the authorization string through onFilter. submitTransfer
 * splits that string and calls the repository's saveItem. Its callback dismisses the loading
 * dialog, moves to the result screen through showResult and reloads the product with fetchProduct.
 * A push-update observer sends every update after the first to the service manager's handlePush.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyToolbar;

/**
 * Hosts the navigation graph for adding a defined transfer.
 */
public class DefinedActivity extends BaseActivity
        implements StringCallback, FormCallback, ToggleCallback {

    /**
     * Selects newDefinedFragment (true) or addDefinedFragment (false) as the start destination. An
     * intent without the "isNew" extra keeps true.
     */
    private boolean isNewDefined = true;

    private MyToolbar toolbar;

    /**
     * Created in initViews during onCreate. saveItem's refresh callback shows it, and setData and
     * onDestroy dismiss it.
     */
    private AppUtils.DialogWrapper loadingDialog;

    /**
     * History and product come from the intent extras. A non-null product is also reloaded after
     * every save result.
     */
    private History history = null;
    private MedicalRecord product = null;
    /**
     * Set through setTransfer. onFilter submits only while this is non-null.
     */
    private Item transfer = null;
    /**
     * Makes the observer skip the first update delivered after observe() is called.
     */
    private boolean firstLaunch = true;
    /**
     * Assigned only when the intent carries extras, inside onCreate's try block.
     */
    NavController navController;
    NavGraph navGraph;

    /**
     * Submit transfer.
     *
     * @param data     data to confirm, optionally two parts separated by '#'
     * @param transfer transfer to confirm
     */
    private void submitTransfer(String data, Item transfer) {

        // Starts as two empty strings, so both parts exist even when parsing below fails.
        String[] splitedOtp = {"", ""};

        int level;
        // Reads the level stored under the user id plus "15". Any exception, such as missing or
        // non-numeric text, falls back to 1.
        try {
            level = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getCurrentOrder().getUserId() + "15"));
        } catch (Exception e) {
            level = 1;
        }

        try {
            // The string is split only when '#' appears after the first character and the level is
            // 2 or more. For example, "1234#5678" at level 2 gives otp "1234" and code "5678". At
            // level 1 the whole "1234#5678" becomes the otp and code is empty. "#5678" is never
            // split.
            if (data.indexOf("#") > 0 && level >= 2) {
                // A limit of -1 keeps trailing empty parts, so "1234#" yields two elements with an
                // empty code. Parts after a second '#' are ignored.
                splitedOtp = data.split("#", -1);
                try {
                    if (splitedOtp[0] == null) {
                        splitedOtp[0] = "";
                    }
                    if (splitedOtp[1] == null) {
                        splitedOtp[1] = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                splitedOtp[0] = data;
                splitedOtp[1] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            splitedOtp[0] = "";
            splitedOtp[1] = "";
        }

        String otp = splitedOtp[0];
        String code = splitedOtp[1];

        // Sends the transfer with otp and code. The ScreenHost callbacks below show progress
        // through refresh and receive the outcome in setData.
        App.component.repository().saveItem(transfer, otp, code, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public void refresh() {
                // loadingDialog exists by now because initViews runs in onCreate before any
                // fragment can trigger a submission.
                loadingDialog.show();
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public void setData(String data) {
                // Dismissal is skipped while the activity is finishing, so the dialog is not
                // touched during teardown.
                if (loadingDialog != null && !DefinedActivity.this.isFinishing()) {
                    loadingDialog.dismissIfShown();
                }
                // Success needs data that is neither "error" nor empty (ignoring case) and a
                // session last-response result of "OK". Otherwise the last response's message
                // becomes the failure details.
                if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("")
                        && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    try {
                        showResult(true, "");
                    } catch (Exception e) {
                    }
                } else {
                    showResult(false, App.component.session().getCurrentOrder().getLastResponse().getMessage());
                }

                // The reload runs after both success and failure, but only when a product came in
                // with the extras.
                if (product != null) {
                    fetchProduct(product);
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return DefinedActivity.this;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });
    }

    /**
     * Reloads the given product.
     *
     * @param product product to reload
     */
    private void fetchProduct(MedicalRecord product) {
        // Only the product handed back by getCurrentPost feeds the request. refresh and setData
        // are empty, so the result is not handled here.
        App.component.repository().fetchDefinedTransfers(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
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
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return DefinedActivity.this;
            }

            @Override
            public void setData(String data) {
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return product;
            }
        });
    }

    /**
     * Show result.
     *
     * @param status  status
     * @param message message
     */
    private void showResult(boolean status, String message) {
        // "details" carries the message and "accepted" the status, both as navigation arguments.
        Bundle bundle = new Bundle();
        bundle.putString("details", message);
        bundle.putBoolean("accepted", status);

        // Navigation to the result screen happens only from confirmFragment2. On
        // addDefinedFragment, addDefinedDetailsFragment or any other destination, no navigation
        // takes place.
        if (navController.getCurrentDestination().getId() != R.id.addDefinedFragment && navController.getCurrentDestination().getId() != R.id.addDefinedDetailsFragment) {
            if (navController.getCurrentDestination().getId() == R.id.confirmFragment2) {
                navController.navigate(R.id.action_confirmFragment2_to_acceptedRejectedFragment2, bundle);
            } else {
                navController.getCurrentDestination().getId();
            }
        }

    }

    private void initViews() {
        loadingDialog = AppUtils.createDialogWrapper(
                this,
                LayoutInflater.from(this).inflate(R.layout.wait_dialog, null),
                false
        );
        toolbar = findViewById(R.id.activity_defined_toolbar);
        // The toolbar's navigation icon acts like the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void unregisterReceivers() {
    }

    @Override
    public void onRefresh2() {
    }

    @Override
    public void onText(String data) {
        // Passes the text straight to handlePendingRequest.
        handlePendingRequest(data);
    }

    @Override
    public void setChecked(Payment item, boolean isChecked) {
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    /**
     * Sets the transfer to submit after confirmation.
     *
     * @param transfer transfer to submit
     */
    public void setTransfer(Item transfer) {
        this.transfer = transfer;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    public void onFilter(String item) {
        // "1234" with a transfer set submits it. "delete" in any case resets the session even when
        // no transfer is set. Blank input, "error", or any input while transfer is null does
        // nothing.
        if (transfer != null && !item.trim().equalsIgnoreCase("") && !item.equalsIgnoreCase("delete") && !item.equalsIgnoreCase("error")) {
            submitTransfer(item, transfer);
        } else if (item.equalsIgnoreCase("delete")) {
            resetSession();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and hides it in the recent-apps preview
        // when the app's secure-screen setting is on.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        setContentView(R.layout.activity_defined);
        UiHelpers.COMPANION.setupToolbar(this, R.id.activity_defined_toolbar, "Dodawanie przelewu zdefiniowanego", true);

        Bundle bundle;
        try {
            bundle = getIntent().getExtras();
            if (bundle != null) {
                history = bundle.getParcelable("history");
                product = bundle.getParcelable("product");
                isNewDefined = bundle.getBoolean("isNew", true);

                navController = Navigation.findNavController(this, R.id.my_nav_host_defined_fragment);
                // The graph is inflated by hand so its start destination can be changed before
                // setGraph.
                navGraph = navController.getNavInflater().inflate(R.navigation.defined_graph);
                if (isNewDefined) {
                    navGraph.setStartDestination(R.id.newDefinedFragment);
                } else {
                    navGraph.setStartDestination(R.id.addDefinedFragment);
                }

                Bundle args = new Bundle();
                // Both values are forwarded only when both are present. Otherwise the graph starts
                // with an empty argument bundle.
                if (history != null && product != null) {
                    args.putParcelable("history", history);
                    args.putParcelable("product", product);
                }
                navController.setGraph(navGraph, args);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DefinedActivity.this.finish();
        }

        initViews();
        unregisterReceivers();

        (App.component.app().getServiceManager().getUpdates()).observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long id) {
                // LiveData hands the current value to a new observer, and the flag stops that
                // first value from being treated as a push.
                if (!firstLaunch) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public BaseActivity pushGetActivity() {
                            return DefinedActivity.this;
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus returns true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushOnBlikRequest() {
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void refreshProd() {
                            // Puts the active item back to level 1.
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }
                firstLaunch = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a still-visible dialog from leaking its window.
        if (loadingDialog != null) {
            loadingDialog.dismissIfShown();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onEnable() {
        // Both onEnable and onDisable close this screen.
        finish();
    }

    @Override
    public void onDisable() {
        finish();
    }
}
