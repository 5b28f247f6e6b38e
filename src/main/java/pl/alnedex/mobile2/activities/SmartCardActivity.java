/*
 * Runs the smart-card payment flow in its own navigation host. onCreate picks the account: first
 * the smart-card account configured for the current order's bank entry, otherwise the first "RA"
 * account with an active count above zero. It then starts the graph at the scan screen for EUR
 * accounts or at the choose screen for others. submitSmartCardQuery loads contractor groups and
 * opens the group list; picking a group opens its contractor list, fetching recipients first when
 * the group has no items, and picking a contractor opens the payment-type screen. Both repository
 * calls use ScreenHost callbacks in which refresh shows and setData dismisses the shared wait
 * dialog.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Acts as the string callback and as the listener for both contractor pickers, so their selections
 * arrive in the methods below.
 */
public class SmartCardActivity extends BaseActivity implements StringCallback, ChooseContractorFragment.ContractorSelectionListener, ChooseContractorGroupFragment.ContractorGroupSelectionListener {
    NavController navController;
    NavGraph navGraph;
    private TextView toolbarText;
    private ImageView toolbarImage;
    private FrameLayout toolbarMenu;
    private Dialog progressDialog;
    private Dialog activeDialog = null;
    private ConfirmDialogParams timeoutDialog = null;
    /**
     * The account whose id matches accountId; its currency decides the start screen and what back
     * does on the scan screen.
     */
    private MedicalRecord selectedAccount;
    private boolean busy = false;
    /**
     * Trimmed client name of the current order, set in onCreate.
     */
    public String ownerName = "";
    /**
     * Exposed through setSelectedPosition and getSelectedPosition; nothing in this class reads it.
     */
    public int selectedPosition = 0;
    private ConstraintLayout labelItem;
    private MyTextView label;
    private Bank selectedCompany = null;
    /**
     * Stays empty until onCreate resolves an account; if it stays empty, the graph is never set
     * and the views are never initialised.
     */
    private String accountId = "";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage event) {
        openBlikOperation(event);
    }

    @Override
    public void onContractorSelected2(Contractor2 contractor) {
        // Null contractors and ids of zero or below are ignored.
        if (contractor == null || contractor.getId() <= 0) return;
        navController = Navigation.findNavController(this, R.id.my_nav_host_smartcard_fragment);
        Bundle bundle = new Bundle();
        bundle.putParcelable("kontrahent", contractor);
        // The payment-type screen gets "wplataNaInny" as true and "smartKarta" and
        // "wplataNaWlasny" as false.
        bundle.putBoolean("wplataNaInny", true);
        bundle.putBoolean("smartKarta", false);
        bundle.putBoolean("wplataNaWlasny", false);
        Navigation.findNavController(this, R.id.my_nav_host_smartcard_fragment)
                .navigate(R.id.action_chooseContractorFragment_to_smartCardPaymentTypeFragment, bundle);
    }

    @Override
    public void onContractorGroupSelected(MenuSection group, String query) {
        if (group == null) return;
        // Ids below -1 are ignored, so -1 itself still passes.
        if (group.getId() < -1) return;
        // A group with no items first fetches its recipients with customer id "0" and navigates
        // only after a successful reply; a group with items navigates straight away.
        if (group.getItems().size() <= 0) {
            loadContractorGroup(String.valueOf(group.getId()), "0", query);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("grupa", String.valueOf(group.getId()));
        bundle.putString("query", query);
        bundle.putBoolean("czySmartKarta", true);
        Navigation.findNavController(this, R.id.my_nav_host_smartcard_fragment)
                .navigate(R.id.action_chooseContractorGroupFragment2_to_chooseContractorFragment, bundle);
    }

    private void loadContractorGroup(String grupa, String customerId, final String query) {
        // refresh shows the wait dialog; setData dismisses it and opens the contractor list only
        // for a non-blank reply whose session result is "OK"; the other members return null, true
        // or this activity.
        App.component.repository().fetchRecipients(grupa, customerId, query, new ScreenHost<String>() {

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void setData(String input) {
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }
                if (input != null && !input.trim().equalsIgnoreCase("")) {
                    // Success is read from the session's last response for the current order, not
                    // from input itself.
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("grupa", grupa);
                        bundle.putString("query", query);
                        bundle.putBoolean("czySmartKarta", true);
                        Navigation.findNavController(SmartCardActivity.this, R.id.my_nav_host_smartcard_fragment)
                                .navigate(R.id.action_chooseContractorGroupFragment2_to_chooseContractorFragment, bundle);
                    }
                }
            }

            @Override
            public void refresh() {
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.show();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return SmartCardActivity.this;
            }
        });
    }

    public void setToolbarText(String title) {
        // toolbarText is set only by initViews, which onCreate runs only when an account id was
        // found; before that, this call throws NullPointerException.
        toolbarText.setText(title);
    }

    public String getAccountId() {
        return accountId;
    }

    public void updateToolbarText(String text) {
        setToolbarText(text);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void showTimeoutDialog() {
        // If the activity is finishing or destroyed, no dialog is shown and finish is called;
        // otherwise any dialog already showing is replaced.
        if (!isFinishing() && !isDestroyed()) {
            if (activeDialog != null && activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
            // createTimeoutDialogParams reuses one params object, whose OK button finishes the
            // activity.
            activeDialog = AppUtils.createAlertDialog(createTimeoutDialogParams());
            styleDialog(activeDialog);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        // Keeps the screen on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_smart_card);
        ownerName = App.component.session().getCurrentOrder().getClient().getName().trim();

        navController = Navigation.findNavController(this, R.id.my_nav_host_smartcard_fragment);
        // The graph is inflated here, but it is installed below only once the start destination is
        // known.
        navGraph = navController.getNavInflater().inflate(R.navigation.smartcard_graph);
        // account bound to the current user's bank entry
        try {
            // Any exception while scanning the banks is logged, and the "RA" fallback below still
            // runs.
            if (App.component.app().getSettings() != null) {
                for (Bank item : App.component.app().getSettings().getBanks())
                    if (item.getId().equalsIgnoreCase(App.component.session().getCurrentOrder().getId())) {
                        accountId = item.getSmartKartaAccount();
                        break;
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // otherwise fall back to the first "RA" account
        if (accountId.trim().equalsIgnoreCase("")) {
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                // Example: with accounts [RA with active count 0, RA with active count 2], the
                // second one is chosen.
                if (account.getType().equalsIgnoreCase("RA") && account.getActiveCount() > 0) {
                    accountId = account.getAccountId();
                    break;
                }
            }
        }
        // If no account matches, selectedAccount stays null; the currency check below then throws,
        // and the catch finishes the activity.
        for (MedicalRecord account : App.component.app().findActiveItem().getAccounts())
            if (account.getAccountId().equalsIgnoreCase(accountId)) {
                selectedAccount = account;
                break;
            }
        if (!accountId.trim().equalsIgnoreCase("")) {
            try {
                if (selectedAccount.getCurrency().trim().equalsIgnoreCase("EUR")) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("smartKarta", true);
                    // EUR accounts start on the scan screen with "smartKarta"=true as graph
                    // arguments; other currencies start on the choose screen without arguments.
                    navGraph.setStartDestination(R.id.smartCardScanFragment);
                    navController.setGraph(navGraph, bundle);
                } else {
                    navGraph.setStartDestination(R.id.smartCardChooseFragment);
                    navController.setGraph(navGraph);
                }
            } catch (Exception e) {
                e.printStackTrace();
                finish();
            }
            // The views are wired even if setting the graph failed, because finish only closes the
            // activity later.
            initViews();
            afterViewsInitialized();
        }
    }

    @Override
    protected void onDestroy() {
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        super.onDestroy();
    }

    private void onToolbarBackClick(View view) {
        onBackPressed();
    }

    private void initViews() {
        // The shared wait dialog is created here, so it stays null when no account was found; both
        // callbacks check for null before using it.
        progressDialog = AppUtils.createWaitDialog(this, false);
        toolbarImage = (ImageView) findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        labelItem = (ConstraintLayout) findViewById(R.id.activity_smartcard_label_item);
        label = (MyTextView) findViewById(R.id.activity_smartcard_label);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.smart_karta));
        toolbarMenu.setVisibility(View.GONE);
        // Tints the back image with the accent colour and makes a tap on it act like the system
        // back button.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(view -> onToolbarBackClick(view));
    }

    private void afterViewsInitialized() {
    }

    private void navigateBack() {
        navController = Navigation.findNavController(this, R.id.my_nav_host_smartcard_fragment);
        // With no current destination, the activity simply closes.
        if (navController.getCurrentDestination() == null) {
            finish();
            return;
        }
        if (navController.getCurrentDestination().getId() == R.id.smartCardScanFragment) {
            // the scan screen is the start screen for EUR accounts
            if (selectedAccount != null && selectedAccount.getCurrency().trim().equalsIgnoreCase("EUR")) {
                finish();
            } else {
                // For other currencies the scan screen is not the start, so back goes to the
                // choose screen.
                navController.navigate(R.id.action_smartCardScanFragment_to_smartCardChooseFragment);
            }
        } else if (navController.getCurrentDestination().getId() == R.id.smartCardFastFragment) {
            // The fast screen steps back to the choose screen.
            navController.navigate(R.id.action_smartCardFastFragment_to_smartCardChooseFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.chooseContractorGroupFragment2) {
            navController.navigate(R.id.action_chooseContractorGroupFragment2_to_smartCardChooseFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.chooseContractorFragment) {
            // The contractor list and the payment-type screen both step back to the group list,
            // not to each other.
            navController.navigate(R.id.action_chooseContractorFragment_to_chooseContractorGroupFragment2);
        } else if (navController.getCurrentDestination().getId() == R.id.smartCardPaymentTypeFragment) {
            navController.navigate(R.id.action_smartCardPaymentTypeFragment_to_chooseContractorGroupFragment2);
        } else {
            finish();
        }
    }

    private ConfirmDialogParams createTimeoutDialogParams() {
        // Built once and reused by every later timeout dialog in this activity.
        if (timeoutDialog == null) {
            String ok = getString(R.string.ok);
            timeoutDialog = new ConfirmDialogParams(this, "", getString(R.string.uplynal_czas_na_autoryzacje), ok, "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {

                @Override
                public void onPositiveClick() {
                    // OK on the timeout message closes the activity.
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

    public void submitSmartCardQuery(String data, String configurationId) {
        // Resets the stored menu sections to an empty list before the new load.
        App.component.app().setMenuSections(new ArrayList<MenuSection>());
        // Same callback pattern as loadContractorGroup; a non-blank reply with result "OK" moves
        // from the choose screen to the group list.
        App.component.repository().loadContractorGroups(data, configurationId, new ScreenHost<String>() {

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void setData(String input) {
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.dismiss();
                }
                if (input != null && !input.trim().equalsIgnoreCase("")) {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        Navigation.findNavController(SmartCardActivity.this, R.id.my_nav_host_smartcard_fragment)
                                .navigate(R.id.action_smartCardChooseFragment_to_chooseContractorGroupFragment2);
                    }
                }
            }

            @Override
            public void refresh() {
                if (progressDialog != null && !isFinishing()) {
                    progressDialog.show();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return SmartCardActivity.this;
            }
        });
    }
}
