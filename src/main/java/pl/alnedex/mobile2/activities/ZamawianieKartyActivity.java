/*
 * Hosts the card-ordering navigation graph, started at its main fragment, and holds the Cart that
 * its fragments share through setOrder and getOrder. Back presses go to navigateBack, which sends
 * each inner screen to a fixed earlier one and otherwise closes the activity. From the second
 * emission on, updates from the service manager go to handlePush with callbacks that show
 * notifications, handle a pending request, reset the session or refresh accounts.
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
import pl.alnedex.mobile2.model.Cart;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;

public class ZamawianieKartyActivity extends BaseActivity implements StringCallback {

    NavController navController;
    NavGraph navGraph;

    private boolean firstResume = true;
    private String cardNumber = "";
    /**
     * Shared cart; it stays null until a fragment calls setOrder, so readers must handle null.
     */
    private Cart order = null;

    /**
     * Only inflates the graph; onCreate sets the start destination and installs it.
     */
    private void initNavigation() {
        navController = Navigation.findNavController(this, R.id.zamawianie_karty_nav_host_fragment);
        navGraph = navController.getNavInflater().inflate(R.navigation.zamawianie_karty_graph);
    }

    private void observePushEvents() {
        // Observed with this activity as owner, so updates arrive only while it is started and
        // stop once it is destroyed.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long aLong) {
                // The first emission is the current value, not a new push
                if (!firstResume) {
                    // Each push kind reaches one callback method; the empty ones ignore that kind
                    // here.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return ZamawianieKartyActivity.this;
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
                            // Uses the request id that the service manager reports for this push.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // Resets the session only when refreshStatus returns true.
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
                // Cleared on the first emission, so every later one reaches handlePush.
                firstResume = false;
            }
        });
    }

    @Override
    public void onText(String s) {
        // Text from StringCallback is treated as a request id, the same path a request push takes.
        handlePendingRequest(s);
    }

    /**
     * Fragments store the cart here and read it back through getOrder.
     */
    public void setOrder(Cart order) {
        this.order = order;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens before the activity uses its context, so resources resolve through
        // App.localeWrapper.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    /**
     * super is not called, so the system back behaviour never runs. navigateBack decides
     * whether to step back or close.
     */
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
        setContentView(R.layout.activity_zamawianie_karty);
        initNavigation();
        // Must come after initNavigation, which creates navGraph, and before setGraph.
        navGraph.setStartDestination(R.id.zamawianieKartyMainFragment);
        navController.setGraph(navGraph);
        observePushEvents();
    }

    public Cart getOrder() {
        // Returns whatever setOrder stored last, or null if it was never called.
        return order;
    }

    public void navigateBack() {
        // Address and details both go back to main, confirm goes back to details, and any other
        // destination, main included, closes the activity; e.g. back on confirm lands on details
        // and a second back lands on main. Steps use navigate rather than popping the back stack.
        if ((navController.getCurrentDestination().getId() == R.id.zamawianieKartyAdresFragment) || (navController.getCurrentDestination().getId() == R.id.zamawianieKartySzczegolyFragment)) {
            navController.navigate(R.id.zamawianieKartyMainFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.zamawianieKartyPotwierdzFragment) {
            navController.navigate(R.id.zamawianieKartySzczegolyFragment);
        } else {
            finish();
        }
    }
}
