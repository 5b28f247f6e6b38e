/*
 * Hosts the bio_graph navigation, always starting at bioSwitchFragment, and applies screenshot
 * blocking, the accent status bar colour and the theme before inflating the layout. After the
 * graph is set it subscribes to the service manager's update stream, and each update after the
 * first is passed to handlePush with a callback bound to this activity. Some push kinds show
 * notifications, reset the session, refresh accounts or open a pending request; the rest are
 * ignored. Back steps from the finger screen to the switch screen, and from anywhere else it
 * closes the activity.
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

/**
 * Hosts the bio_graph navigation. While open it reacts to push events and routes Back through
 * handleBackPress.
 */
public class BioActivity extends BaseActivity implements StringCallback {
    NavController navController;
    NavGraph navGraph;

    /**
     * Starts true and is set to false at the end of every onChanged call, so only the first value
     * this observer receives is ignored.
     */
    private boolean firstLoad = true;

    //----------------------------------------------------------------------------------------------
    //Odbiera komendy z powiadomień push
    //----------------------------------------------------------------------------------------------
    private void observePushes() {
        // Passing this activity as lifecycle owner means updates arrive only while it is at least
        // started, and the observer is removed on destroy. LiveData hands a new observer the
        // latest stored value, which is the value firstLoad skips.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long l) {
                // The value delivered right after subscribing is skipped
                if (!firstLoad) {
                    // Push kinds whose callback method is empty do nothing while this screen is
                    // open.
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
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public void refreshProd() {
                            // Sets the level of the currently active item to 1.
                            App.component.app().findActiveItem().setLevel(1);
                        }


                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus reports true.
                            if (App.component.app().getServiceManager().refreshStatus())
                                resetSession();
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // The request id is read from the service manager when the push
                            // arrives, not when the observer was registered.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            // Gives handlePush this activity as its host.
                            return BioActivity.this;
                        }

                    });
                }
                firstLoad = false;
            }
        });
    }

    private void handleBackPress() {
        // Only bioFingerFragment has a step back inside the graph (to bioSwitchFragment). Every
        // other destination, including the start screen, ends the activity.
        if (navController.getCurrentDestination().getId() == R.id.bioFingerFragment) {
            navController.navigate(R.id.action_bioFingerFragment_to_bioSwitchFragment);
        } else {
            finish();
        }
    }

    @Override
    public void onText(String asyncData) {
        // Async text results take the same path as a BLIK request push.
        handlePendingRequest(asyncData);
    }

    @Override
    public void onModel(PushMessage operacja) {
        openBlikOperation(operacja);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super so that resources and strings in this activity
        // resolve through the app's locale wrapper.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    //----------------------------------------------------------------------------------------------
    //Obsługa kliknięcia w przycisk Back w Androidzie
    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // super is never called, so the activity closes only through handleBackPress.
        handleBackPress();
    }

    //----------------------------------------------------------------------------------------------
    //Klasa startowa
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FLAG_SECURE is added before setContentView, so the first frame is already protected. The
        // layout must be set before findNavController, because the nav host fragment lives in it.
        super.onCreate(savedInstanceState);
        //---------------------------------------------------------------------------
        // Prevent screenshots when enabled
        //---------------------------------------------------------------------------
        if (App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        //---------------------------------------------------------------------------
        // Set status bar color
        //---------------------------------------------------------------------------
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        //---------------------------------------------------------------------------
        // Set theme
        //---------------------------------------------------------------------------
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_bio);
        navController = Navigation.findNavController(this, R.id.bio_nav_host_fragment);
        navGraph = navController.getNavInflater().inflate(R.navigation.bio_graph);
        // Setting the start destination on the inflated graph before setGraph fixes where
        // navigation begins, whatever the graph file declares.
        navGraph.setStartDestination(R.id.bioSwitchFragment);
        navController.setGraph(navGraph);
        // Subscribing last ensures navController is already set when a push callback runs.
        observePushes();
    }
}
