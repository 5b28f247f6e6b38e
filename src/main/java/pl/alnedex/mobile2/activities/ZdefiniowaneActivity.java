/*
 * Hosts the zdefiniowane navigation graph and picks its start screen from the "gdzie" extra:
 * "lista" opens the list fragment, and any other value keeps the graph's own start destination.
 * From the second emission on, updates from the service manager go to handlePush with callbacks
 * that show notifications, handle a pending request, reset the session or refresh accounts. Any
 * exception while navigation is set up closes the activity.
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
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;

public class ZdefiniowaneActivity extends BaseActivity implements StringCallback {

    NavController navController;
    NavGraph navGraph;

    private boolean firstResume = true;
    /**
     * Overwritten from the "gdzie" extra in onCreate, so it becomes null when extras exist without
     * that key.
     */
    private String destination = "main";

    private void observePushes() {
        // Observed with this activity as owner, so updates arrive only while it is started and
        // stop once it is destroyed.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long aLong) {
                // The first emission is the current value, not a new push
                if (!firstResume) {
                    // handlePush chooses which callback method runs; the empty ones leave those
                    // push kinds with no effect here.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return ZdefiniowaneActivity.this;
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
        setContentView(R.layout.activity_zdefiniowane);
        // Registered before the navigation setup below, which may finish the activity; finishing
        // ends the observation along with the lifecycle.
        observePushes();
        try {
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                destination = bundle.getString("gdzie");
                navController = Navigation.findNavController(this, R.id.zdefiniowane_nav_host_fragment);
                navGraph = navController.getNavInflater().inflate(R.navigation.zdefiniowane_graph);
                // Compared trimmed and ignoring case, so " Lista " also selects the list fragment;
                // null or any other value leaves the graph's default start.
                if ((destination != null) && (destination.trim().equalsIgnoreCase("lista"))) {
                    navGraph.setStartDestination(R.id.zdefiniowaneListaFragment);
                }
            }
            // Installs the graph with whichever start destination was chosen above.
            navController.setGraph(navGraph);
        } catch (final Exception e) {
            // Any failure while finding the nav host or inflating or installing the graph closes
            // the activity instead of leaving it without navigation.
            e.printStackTrace();
            finish();
        }
    }
}
