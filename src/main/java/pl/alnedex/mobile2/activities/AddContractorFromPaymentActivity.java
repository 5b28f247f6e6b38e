/*
 * Hosts a navigation graph for adding a contractor during a payment and hands the launching
 * intent's extras to the graph's start screen with a "torefresh" flag. It ends by returning the
 * same extras bundle as result code 1, either from the back button or with a chosen contractor
 * attached. Back presses go through handleNavigation, which moves from the group chooser to the
 * add screen or finishes from the add screen. After the first emission of the service manager's
 * update stream, each later emission registers a push callback that sends push events to the base
 * activity's handlers.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;

public class AddContractorFromPaymentActivity extends BaseActivity
        implements StringCallback,
        ChooseContractorGroupFragment.ContractorGroupSelectionListener {

    private AppUtils.DialogWrapper waitDialog;
    NavController navController;
    /**
     * Cleared by the first observer call, so the value delivered right after observing starts is
     * ignored.
     */
    private boolean firstEmission = true;
    /**
     * Holds the intent's extras, shared by the graph arguments and the returned result;
     * handleNavigation and returnContractor keep changing this same bundle.
     */
    Bundle extras;
    /**
     * Replaced only by non-null selections from the group chooser and read through getGroup.
     */
    private MenuSection group = null;
    private Contractor2 contractor = null;

    private void initWaitDialog() {
        waitDialog = AppUtils.createDialogWrapper(this,
                LayoutInflater.from(this).inflate(R.layout.wait_dialog, null), false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen()) {
            // block screenshots and screen recording
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        ThemeColors themeColors = ThemeColors.getInstance();
        getWindow().setStatusBarColor(themeColors.getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_add_contractor_from_payment);

        // If the nav host is missing or the intent has no extras (putBoolean then throws), the
        // activity finishes instead of showing an empty host.
        try {
            navController = Navigation.findNavController(this, R.id.my_nav_host_fragment_add_contractor_from_payment);
            extras = getIntent().getExtras();
            extras.putBoolean("torefresh", true);
            // Re-sets the current graph only so its start destination receives extras as
            // arguments.
            navController.setGraph(navController.getGraph(), extras);
        } catch (Exception e) {
            finish();
        }

        initWaitDialog();

        // the first emission is the current value; only later ones re-register the push callback
        App.component.app().getServiceManager().getUpdates().observe(this, value -> {
            // For example, the first emission only flips the flag, and the second and each later
            // one register a new callback.
            if (!firstEmission) {
                App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                    @Override
                    public BaseActivity pushGetActivity() {
                        return AddContractorFromPaymentActivity.this;
                    }
                    @Override
                    public void pushOnAuthOrder() {
                        AddContractorFromPaymentActivity.this.showNotificationsIfNeeded();
                    }
                    @Override
                    public void pushDisAuthOrder() {
                    }
                    @Override
                    public void pushOnAuthOrderMac() {
                    }
                    @Override
                    public void pushOnBlikRequest() {
                        AddContractorFromPaymentActivity.this.handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                    }
                    @Override
                    public void pushDisMessage() {
                    }
                    @Override
                    public void pushSwitchOperator() {
                        AddContractorFromPaymentActivity.this.refreshAccounts();
                    }
                    @Override
                    public void pushOnBlikAuthOrder() {
                    }
                    @Override
                    public void pushOnMessage() {
                        AddContractorFromPaymentActivity.this.showNotificationsIfNeeded();
                    }
                    @Override
                    public void refreshProd() {
                        App.component.app().findActiveItem().setLevel(1);
                    }
                    @Override
                    public void pushOnSwitchBank() {
                        // The session is reset only when refreshStatus reports true.
                        if(App.component.app().getServiceManager().refreshStatus()) {
                            AddContractorFromPaymentActivity.this.resetSession();
                        }
                    }
                });
            }
            firstEmission = false;
        });
    }

    @Override
    public void onModel(PushMessage model) {
        openBlikOperation(model);
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    public MenuSection getGroup() {
        return group;
    }

    /**
     * Both parameters are ignored, and the result depends only on the current destination. On any
     * destination other than these two nothing happens, so a back press there is swallowed.
     */
    public void handleNavigation(String host, String codeValue) {
        navController = Navigation.findNavController(this, R.id.my_nav_host_fragment_add_contractor_from_payment);
        if (navController.getCurrentDestination().getId() == R.id.chooseContractorGroupFragment3) {
            // Tells the add screen not to refresh when it is reached from the chooser.
            extras.putBoolean("torefresh", false);
            navController.navigate(R.id.action_chooseContractorGroupFragment3_to_addContractorFromPaymentFragment, extras);
        } else if (navController.getCurrentDestination().getId() == R.id.addContractorFromPaymentFragment) {
            Intent intent = new Intent();
            intent.putExtra("ret", extras);
            // The caller receives result code 1 with the extras under "ret". These carry no
            // "kontrahent" entry, because returnContractor finishes on its own path.
            setResult(1, intent);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    /**
     * Adds the contractor to the shared extras under "kontrahent" and ends the activity with
     * result code 1.
     */
    public void returnContractor(Contractor2 contractor) {
        this.contractor = contractor;
        extras.putParcelable("kontrahent", contractor);
        Intent in = new Intent();
        in.putExtra("ret", extras);
        setResult(1, in);
        finish();
    }

    @Override
    public void onContractorGroupSelected(MenuSection group, String header) {
        // A null selection keeps the earlier group, and the chooser is popped either way.
        if (group != null)
            this.group = group;
        navController.popBackStack();
    }

    /**
     * super is not called, so handleNavigation alone decides what back does.
     */
    @Override
    public void onBackPressed() {
        handleNavigation("", "");
    }
}
