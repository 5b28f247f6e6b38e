/*
 * Hosts the pending-items navigation graph and passes push updates from the service manager to
 * BaseActivity helpers. onCreate subscribes to updates, then inflates the graph and always starts
 * it at the list screen. After the first emission, each update goes to handlePush with a callback
 * that shows notifications, handles a pending request, resets the session or refreshes accounts.
 * Text and PushMessage results from StringCallback go to handlePendingRequest and
 * openBlikOperation.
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

public class OczekujaceActivity extends BaseActivity implements StringCallback {
    NavController navController;
    NavGraph navGraph;
    /**
     * Starts true so the value LiveData may replay on subscription is not handled as a new push.
     */
    private boolean firstLoad = true;
    /**
     * Holds the "gdzie" extra from the launching intent; it stays "main" when reading the extras
     * fails.
     */
    private String startDestination = "main";

    private void observePushes() {
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long value) {
                // the first emission only marks the initial load
                if (!OczekujaceActivity.this.firstLoad) {
                    // pushOnAuthOrderMac, pushDisAuthOrder, pushDisMessage and pushOnBlikAuthOrder
                    // do nothing here.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushDisAuthOrder() {}

                        @Override
                        public void pushDisMessage() {}

                        @Override
                        public BaseActivity pushGetActivity() {
                            return OczekujaceActivity.this;
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            OczekujaceActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {}

                        @Override
                        public void pushOnBlikAuthOrder() {}

                        @Override
                        public void pushOnBlikRequest() {
                            OczekujaceActivity.this.handlePendingRequest(
                                    App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnMessage() {
                            OczekujaceActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                OczekujaceActivity.this.resetSession();
                            }
                        }

                        @Override
                        public void pushSwitchOperator() {
                            OczekujaceActivity.this.refreshAccounts();
                        }

                        @Override
                        public void refreshProd() {
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }
                // Cleared after every emission, so from the second value on each update reaches
                // handlePush.
                OczekujaceActivity.this.firstLoad = false;
            }
        });
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage result) {
        openBlikOperation(result);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getPrimaryColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_oczekujace);
        // The push observer is attached before the graph is set; none of its handlers use
        // navController.
        observePushes();
        // getExtras returns null when the intent carries no extras; the exception then lands in
        // the catch below, which still sets the graph.
        try {
            startDestination = getIntent().getExtras().getString("gdzie");
            navController = Navigation.findNavController(this, R.id.oczekujace_nav_host_fragment);
            navGraph = navController.getNavInflater().inflate(R.navigation.oczekujace_graph);
            navGraph.setStartDestination(R.id.oczekujaceListaFragment);
            navController.setGraph(navGraph);
        } catch (Exception e) {
            e.printStackTrace();
            // navGraph is null only if the failure came before inflation, for example missing
            // extras; otherwise the graph already inflated is reused.
            if (navGraph == null) {
                navController = Navigation.findNavController(this, R.id.oczekujace_nav_host_fragment);
                navGraph = navController.getNavInflater().inflate(R.navigation.oczekujace_graph);
            }
            navGraph.setStartDestination(R.id.oczekujaceListaFragment);
            navController.setGraph(navGraph);
        }
    }
}
