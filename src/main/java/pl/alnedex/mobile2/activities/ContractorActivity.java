/*
 * Hosts the contractor navigation graph and carries state between its fragments. onCreate inflates
 * contractor_graph into the nav host, passing the "history" and "product" extras as start
 * arguments when both are present, and finishes if that setup throws. Fragments hand back a chosen
 * contractor and group through setContractor and onContractorGroupSelected, and read the group
 * with getGroup. notifyCurrentFragment tells them of back presses. The activity also observes
 * service updates for push handling, skipping the first, and finishes when a toggle reports enable
 * or disable.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment.ContractorGroupSelectionListener;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;

public class ContractorActivity extends BaseActivity implements StringCallback, FormCallback, ToggleCallback, ContractorGroupSelectionListener {
    /**
     * Wait dialog created in onCreate and dismissed in onDestroy.
     */
    private AppUtils.DialogWrapper loadingDialog;
    private History history = null;
    private MedicalRecord product = null;
    /**
     * Last non-null group picked in the group chooser; null until one is chosen, and read by
     * fragments through getGroup.
     */
    private MenuSection group = null;

    NavController navController;

    NavGraph navGraph;

    private Contractor2 contractor = null;

    private boolean firstLaunch = true;

    private void initWaitDialog() {
        loadingDialog = AppUtils.createDialogWrapper(this, LayoutInflater.from(this).inflate(R.layout.wait_dialog, null), false);
    }

    private void needsBroadcasts() {
    }

    @Override
    public void onRefresh2() {
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    @Override
    public void setChecked(Payment payment, boolean z) {
    }

    @Override
    public void onModel(PushMessage msg) {
        openBlikOperation(msg);
    }

    public void setContractor(final Contractor2 contractor2) {
        contractor = contractor2;
    }

    @Override
    public void onContractorGroupSelected(MenuSection menuSection, String type) {
        // A null section keeps the previous group, but the chooser is popped either way.
        if (menuSection != null) {
            group = menuSection;
        }

        // Needs navController, which onCreate sets only when the launching intent carries extras.
        navController.popBackStack();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    public void showMessage(String message) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(message);
        }
    }

    @Override
    public void onFilter(String text) {
    }

    @Override
    public void onBackPressed() {
        // super runs first so the back stack has already changed; then the fragment now on top is
        // notified.
        super.onBackPressed();
        notifyCurrentFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_contractor);

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Both keys are read as Parcelable; a missing key gives null.
                history = extras.getParcelable("history");
                product = extras.getParcelable("product");
                navController = Navigation.findNavController(this, R.id.my_nav_host_contractor_fragment);
                navGraph = navController.getNavInflater().inflate(R.navigation.contractor_graph);
                Bundle bundle = new Bundle();
                // The graph receives both values or neither, so its start fragment never gets only
                // one of them.
                if (history != null && product != null) {
                    bundle.putParcelable("history", history);
                    bundle.putParcelable("product", product);
                }
                navController.setGraph(navGraph, bundle);
            }
        } catch (Exception exception) {
            // Any failure while reading extras or building the graph prints the trace and closes
            // the screen.
            exception.printStackTrace();
            finish();
        }

        initWaitDialog();

        needsBroadcasts();

        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long time) {
                handleEvent(time);
            }

            public void handleEvent(Long time) {
                // LiveData delivers its current value to a newly active observer; firstLaunch
                // skips that first call and is cleared on every call.
                if (!firstLaunch) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return ContractorActivity.this;
                        }

                        @Override
                        public void pushOnAuthOrder() {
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
                        public void pushSwitchOperator() {
                            refreshAccounts();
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

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
        if (loadingDialog != null) {
            loadingDialog.dismissIfShown();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void notifyCurrentFragment() {
        // Takes the first fragment in the nav host's child fragment manager. It must exist and
        // implement SimpleCallback, or this call throws.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.my_nav_host_contractor_fragment).getChildFragmentManager().getFragments().get(0);
        if (currentFragment != null) {
            ((SimpleCallback) currentFragment).onAction();
        }
    }

    public MenuSection getGroup() {
        return group;
    }

    @Override
    public void onEnable() {
        // Enable and disable both close the activity.
        finish();
    }

    @Override
    public void onDisable() {
        finish();
    }
}
