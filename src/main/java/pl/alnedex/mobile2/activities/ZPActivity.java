/*
 * Hosts the zp_graph navigation, started at zatwierdzFragment, and follows the service manager's
 * update stream. From the second emission on, each update goes to handlePush with a callback that
 * maps push kinds to BaseActivity actions: showing notifications, handling a pending request,
 * resetting the session or refreshing accounts. Text from StringCallback goes to
 * handlePendingRequest, and push models go to openBlikOperation.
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
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.theme.ThemeColors;

public class ZPActivity extends BaseActivity implements StringCallback {

    NavController navController;
    NavGraph navGraph;

    private boolean firstResume = true;

    /**
     * The start destination must be set on the inflated graph before setGraph installs it.
     */
    private void initNavigation() {
        navController = Navigation.findNavController(this, R.id.zp_nav_host_fragment);
        navGraph = navController.getNavInflater().inflate(R.navigation.zp_graph);
        navGraph.setStartDestination(R.id.zatwierdzFragment);
        navController.setGraph(navGraph);
    }

    private void observePushes() {
        // Observed with this activity as owner, so updates arrive only while it is started and
        // stop once it is destroyed.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long aLong) {
                // The first emission is the current value, not a new push
                if (!firstResume) {
                    // handlePush chooses which callback method runs; the empty methods leave those
                    // push kinds with no effect on this screen.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return ZPActivity.this;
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
                            // Reads the request id from the service manager for the push being
                            // handled.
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
                // Cleared after the first emission whatever it held, so every later emission is
                // handled.
                firstResume = false;
            }
        });
    }

    @Override
    public void onText(String s) {
        // Text from StringCallback is treated as a request id, the same path a request push takes.
        handlePendingRequest(s);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_zpactivity);
        // initNavigation needs the nav host from the layout set just above; push observing starts
        // only once the graph is installed.
        initNavigation();
        observePushes();
    }
}
