/*
 * Opens lokata_graph at the screen chosen by the "akcja" extra: szczegoly and zamknij need a
 * "lokata" parcelable, which is passed to the start destination, while otworz starts with no
 * arguments. initNavigation must inflate the graph before onCreate sets the start destination, and
 * setGraph runs after that choice. navigateBack steps from otworzLokateDaneFragment to
 * otworzLokateFragment, lets the fragment handle back on three other screens and otherwise
 * finishes. Push updates go to handlePush with a callback bound to this activity, skipping the
 * first through pushReady.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.theme.ThemeColors;

public class LokataActivity extends BaseActivity implements StringCallback {

    /**
     * Read from the "lokata" extra in onCreate and exposed through getLokata.
     */
    private MedicalRecord lokata;

    /**
     * Starts true so the first observed update skips handlePush; set false after every update.
     */
    private boolean pushReady = true;

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    NavGraph navGraph;
    NavController navController;

    /**
     * Replaced by the "akcja" extra; a missing key yields null, and switching on null throws
     * NullPointerException, which the catch turns into finish.
     */
    private String action = "szczegoly";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());

        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_lokata);

        initNavigation();

        try {
            Bundle intentExtras = getIntent().getExtras();

            Bundle arguments = new Bundle();
            if (intentExtras != null) {
                action = intentExtras.getString("akcja");
                lokata = intentExtras.getParcelable("lokata");

                setLokata(lokata);

                // A null lokata for szczegoly or zamknij calls finish, which does not return, so
                // setGraph below still runs with the inflated start destination.
                switch (action) {
                    case "szczegoly":
                        if (lokata == null) {
                            finish();
                        } else {
                            navGraph.setStartDestination(R.id.lokataSzczegolyFragment);

                            arguments.putParcelable("lokata", lokata);

                        }
                        break;
                    case "zamknij":
                        if (lokata == null) {
                            finish();
                        } else {
                            navGraph.setStartDestination(R.id.zamknijLokateFragment);

                            arguments.putParcelable("lokata", lokata);

                        }
                        break;
                    case "otworz":
                        // Opening a new lokata needs no existing record, so no arguments are
                        // added.
                        navGraph.setStartDestination(R.id.otworzLokateFragment);
                        break;
                    default:
                        // unknown action: the graph is not set and push events are not observed
                        return;
                }
            } else {
                finish();
            }

            navController.setGraph(navGraph, arguments);


        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while reading extras or installing the graph closes the activity;
            // observePushEvents still runs afterwards.
            finish();
        }


        observePushEvents();
    }

    public void navigateBack() {

        if (navController.getCurrentDestination().getId() == R.id.otworzLokateDaneFragment) {
            // Uses the graph action from otworzLokateDaneFragment to otworzLokateFragment rather
            // than popBackStack.
            navController.navigate(R.id.action_otworzLokateDaneFragment_to_otworzLokateFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.otworzLokatePodsumowanieFragment ||
                navController.getCurrentDestination().getId() == R.id.lokataProgiFragment ||
                navController.getCurrentDestination().getId() == R.id.lokataPotwierdzFragment) {
            // The first child of the nav host's child fragment manager is taken as the current
            // screen and must implement SimpleCallback.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lokata_nav_host_fragment)
                    .getChildFragmentManager().getFragments().get(0);
            if (fragment != null) {
                ((SimpleCallback) fragment).onAction();
            }
        } else {
            // Any other destination, including the start screens, closes the activity.
            finish();
        }

    }

    public MedicalRecord getLokata() {
        return lokata;
    }

    private void initNavigation() {

        navController = Navigation.findNavController(this, R.id.lokata_nav_host_fragment);

        navGraph = navController.getNavInflater()
                .inflate(R.navigation.lokata_graph);
    }

    private void observePushEvents() {


        // Tied to this activity's lifecycle, so updates arrive only while it is started and the
        // observer is removed on destroy.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {

            @Override
            public void onChanged(Long position) {

                onValue(position);

            }

            // the value delivered on subscription is skipped
            public void onValue(Long position) {
                if (!pushReady) {
                    // Handlers with empty bodies ignore those event kinds here.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {

                        @Override
                        public BaseActivity pushGetActivity() {
                            return LokataActivity.this;
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // Uses the service manager's current request id, the same handler that
                            // onText calls.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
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
                        public void pushOnSwitchBank() {

                            // resetSession runs only when refreshStatus returns true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void refreshProd() {
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }

                pushReady = false;

            }
        });


    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    /**
     * onCreate calls this with the value it has just assigned.
     */
    public void setLokata(MedicalRecord lokata) {
        this.lokata = lokata;
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }
}
