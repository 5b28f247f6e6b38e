/*
 * Opens kredyt_graph at the screen named by the "akcja" extra, passing the "kredyt" record, and
 * for szczegolyRaty also "rataKredytu", as arguments to the start destination. initNavigation must
 * inflate the graph before onCreate picks the start destination, and setGraph runs after that
 * choice so it takes effect. Back is left to the fragment on the schedule and installment screens
 * and otherwise returns to MainActivity. Push updates from the service manager go to handlePush
 * with a callback bound to this activity, skipping the first through pushReady.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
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
import pl.alnedex.mobile2.model.Contact;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.theme.ThemeColors;

public class KredytActivity extends BaseActivity implements StringCallback {

    /**
     * Set from the "kredyt" extra in onCreate and readable through getKredyt.
     */
    private MedicalRecord kredyt;
    /**
     * Only put into the arguments for the szczegolyRaty action.
     */
    private Contact installment;
    /**
     * Starts true so the first observed update skips handlePush; set false after every update.
     */
    private boolean pushReady = true;

    NavGraph navGraph;
    NavController navController;

    /**
     * Replaced by the "akcja" extra; getString returns null when the key is absent, and a switch
     * on null throws NullPointerException, which the catch turns into finish.
     */
    private String action = "szczegoly";

    @Override
    public void onBackPressed() {
        navigateBack();
    }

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

        setContentView(R.layout.activity_kredyt);

        initNavigation();

        try {
            Bundle intentExtras = getIntent().getExtras();

            Bundle arguments = new Bundle();

            if (intentExtras != null) {
                action = intentExtras.getString("akcja");
                kredyt = intentExtras.getParcelable("kredyt");
                installment = intentExtras.getParcelable("rataKredytu");
                setKredyt(kredyt);

                // For a known action with a null kredyt, finish is called but does not return, so
                // setGraph below still runs with the inflated start destination and empty
                // arguments.
                switch (action) {
                    case "szczegoly":
                        if (kredyt == null) {
                            finish();
                        } else {
                            navGraph.setStartDestination(R.id.kredytSzczegolyFragment);
                            arguments.putParcelable("kredyt", kredyt);
                        }

                        break;
                    case "harmonogram":
                        if (kredyt == null) {
                            finish();
                        } else {
                            navGraph.setStartDestination(R.id.kredytHarmonogramFragment);
                            arguments.putParcelable("kredyt", kredyt);
                        }

                        break;
                    case "szczegolyRaty":
                        if (kredyt != null) {
                            navGraph.setStartDestination(R.id.kredytRataSzczegolyFragment);
                            arguments.putParcelable("kredyt", kredyt);
                            // installment goes in as read from the extras, so it can be null even
                            // when kredyt is set.
                            arguments.putParcelable("rataKredytu", installment);
                        } else {
                            finish();
                        }

                        break;
                    default:
                        // unknown action: the graph is not set and push events are not observed
                        return;
                }
            } else {
                finish();
            }


            // The arguments bundle is delivered to whichever start destination was chosen above.
            navController.setGraph(navGraph, arguments);


        } catch (Exception e) {
            // Any failure while reading extras or building the graph closes the activity.
            // observePushEvents still runs after this.
            e.printStackTrace();
            finish();
        }


        observePushEvents();
    }

    public void navigateBack() {

        // Back on the schedule or installment screens is handled by the fragment. Elsewhere
        // MainActivity is started without flags, and this activity is finished.
        if (navController.getCurrentDestination().getId() == R.id.kredytHarmonogramFragment || navController.getCurrentDestination().getId() == R.id.kredytRataSzczegolyFragment) {

            // The first child of the nav host's child fragment manager is taken as the current
            // screen and must implement SimpleCallback.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.kredyt_nav_host_fragment)
                    .getChildFragmentManager().getFragments().get(0);
            if (fragment != null) {
                ((SimpleCallback) fragment).onAction();
            }

        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    public MedicalRecord getKredyt() {
        return kredyt;
    }

    private void initNavigation() {
        navController = Navigation.findNavController(this, R.id.kredyt_nav_host_fragment);

        navGraph = navController.getNavInflater()
                .inflate(R.navigation.kredyt_graph);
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
                    // Handlers with empty bodies ignore those event kinds in this activity.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {

                        @Override
                        public BaseActivity pushGetActivity() {
                            return KredytActivity.this;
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
                            // Sends the service manager's current request id through the same path
                            // as onText.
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
     * onCreate calls this with the parcelable it has just read, so kredyt receives the same value
     * twice.
     */
    public void setKredyt(MedicalRecord kredyt) {
        this.kredyt = kredyt;
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }
}
