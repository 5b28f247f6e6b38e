/*
 * Hosts the ATM loan flow in a navigation host. onCreate reads a LoanOffer and a MedicalRecord
 * from the intent extras, inflates atm_pozyczka_graph and starts it with those two parcelables as
 * start arguments, then subscribes to the service manager's update stream. Each update after the
 * first goes to handlePush with a callback: message and auth-order pushes go to
 * showNotificationsIfNeeded, BLIK requests to handlePendingRequest, operator switches to
 * refreshAccounts, and bank switches to resetSession when refreshStatus reports true. Back presses
 * go through handleNavigation, which closes the activity only from the accepted/rejected screen.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.LoanOffer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;

public class ATMPozyczkaActivity extends BaseActivity implements StringCallback {

    /**
     * Read from the intent in onCreate and passed on to the graph; either may be null when the
     * extras lack it.
     */
    LoanOffer loanOffer;
    MedicalRecord product;
    NavController navController;
    NavGraph graph;
    /**
     * Becomes false after the first update, so only later updates reach handlePush.
     */
    private boolean firstEvent = true;

    /**
     * A text reply is treated as a request id and takes the same path as a BLIK request push.
     */
    @Override
    public void onText(String reply) {
        handlePendingRequest(reply);
    }

    @Override
    public void onModel(PushMessage model) {
        openBlikOperation(model);
    }

    /**
     * Both arguments are ignored, and the decision rests only on the current destination. The
     * activity finishes on the accepted/rejected destination, and on any other destination nothing
     * happens.
     */
    public void handleNavigation(String destinationResolver, String verb) {
        // Looked up again instead of read from the field, which onCreate leaves null when the
        // intent had no extras.
        navController = Navigation.findNavController(ATMPozyczkaActivity.this, R.id.my_nav_atm_pozyczka_fragment);
        if(navController.getCurrentDestination().getId() == R.id.atmPozyczkaAcceptedRejectedFragment){
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before the activity uses it, so resources resolve with the
        // locale that App.localeWrapper supplies.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling never runs and handleNavigation alone
        // decides.
        handleNavigation("", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app setting asks for it, FLAG_SECURE blocks screenshots and blanks the window
        // in recents. It is set before setContentView.
        if(App.component.app().isSecureScreen()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_a_t_m_pozyczka);
        Bundle extras = getIntent().getExtras();

        // Without extras there is nothing to start the flow with, so the activity finishes.
        // observePushes still runs, because finish only schedules destruction.
        if (extras != null) {
            loanOffer = extras.getParcelable("atmpozyczka");
            product = extras.getParcelable("product");
            navController = Navigation.findNavController(ATMPozyczkaActivity.this, R.id.my_nav_atm_pozyczka_fragment);
            // The graph is set here with a start-arguments bundle, so the start destination
            // receives the offer and the product.
            graph = navController.getNavInflater().inflate(R.navigation.atm_pozyczka_graph);
            Bundle bundle = new Bundle();
            // The bundle is filled only when both objects are present; otherwise the graph starts
            // with an empty bundle.
            if(loanOffer != null && product != null) {
                bundle.putParcelable("atmpozyczka", loanOffer);
                bundle.putParcelable("product", product);
            }
            navController.setGraph(graph, bundle);
        } else {
            finish();
        }

        observePushes();
    }

    private void observePushes(){
        // Registered with this activity as the lifecycle owner, and each value change is passed to
        // handleChange.
        App.component.app().getServiceManager().getUpdates().observe(ATMPozyczkaActivity.this, new Observer<Long>(){
            @Override
            public void onChanged(Long aLong) {
                handleChange(aLong);
            }
            public void handleChange(Long aLong) {
                // The first emission only delivers the current value and is skipped
                if(!firstEvent) {
                    // handlePush decides which callback method fires. An empty method means that
                    // kind of push is ignored on this screen.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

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
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return ATMPozyczkaActivity.this;
                        }
                    });
                }
                // Cleared after the check, so the first value is dropped and every later one is
                // handled.
                firstEvent = false;
            }
        });
    }
}
