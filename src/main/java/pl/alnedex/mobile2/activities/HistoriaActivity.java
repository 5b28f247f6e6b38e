/*
 * Shows the history for a MedicalRecord passed in the intent as the "rachunek" parcelable,
 * forwarding it as the start argument of historiaMainFragment; with no extras the activity
 * finishes. The DateRange it keeps is reset to a last-14-days window on creation and again on
 * every pause, so a filter chosen on one screen does not outlive the activity being left. Back
 * presses go through navigateBack. On four destinations, navigateBack lets the visible fragment
 * handle back through SimpleCallback; from any other destination it finishes. Push updates are
 * observed only after the graph is set.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import java.util.Calendar;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.DateRange;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.DateFormats;
import pl.alnedex.mobile2.utils.ThemeManager;

/**
 * Hosts the historia graph and owns the date filter that its fragments read through
 * getHistoryFilter().
 */
public class HistoriaActivity extends BaseActivity implements StringCallback {
    NavController navController;
    NavGraph navGraph;

    private boolean firstEmission = true;

    /**
     * Set from the intent in onCreate and copied into the graph's argument bundle.
     */
    private MedicalRecord receipt;
    private String startScreen = "szczegoly";
    /**
     * Created once and changed in place by resetDateRange, so a fragment holding the object from
     * getHistoryFilter sees each reset.
     */
    private DateRange filter = new DateRange();

    /**
     * Needs the layout already set, since the nav host is found by id. It only inflates the graph;
     * setGraph is called later with arguments.
     */
    private void initNavigation() {
        this.navController = Navigation.findNavController(this, R.id.historia_nav_host_fragment);
        navGraph = navController.getNavInflater().inflate(R.navigation.historia_graph);
    }

    private void observePushEvents() {
        // The first emission is skipped; later ones re-register the push callback
        App.component.app().getServiceManager().getUpdates().observe(this, aLong -> {
            if (!firstEmission) {
                App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                    @Override
                    public void refreshProd() {
                        App.component.app().findActiveItem().setLevel(1);
                    }

                    @Override
                    public void pushOnMessage() {
                        showNotificationsIfNeeded();
                    }

                    @Override
                    public void pushOnBlikAuthOrder() {
                    }

                    @Override
                    public void pushDisMessage() {

                    }

                    @Override
                    public void pushOnAuthOrder() {
                        showNotificationsIfNeeded();
                    }

                    @Override
                    public void pushDisAuthOrder() {

                    }

                    @Override
                    public void pushOnSwitchBank() {
                        if(App.component.app().getServiceManager().refreshStatus())
                            resetSession();
                    }

                    @Override
                    public void pushOnAuthOrderMac() {
                    }

                    @Override
                    public void pushOnBlikRequest() {
                        handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                    }

                    @Override
                    public void pushSwitchOperator() {
                        refreshAccounts();
                    }

                    @Override
                    public BaseActivity pushGetActivity() {
                        return HistoriaActivity.this;
                    }
                });
            }
            firstEmission = false;
        });
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    public void setReceipt(MedicalRecord receipt) {
        this.receipt = receipt;
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_historia);

        // Runs before the graph is set, so the first fragment reads a freshly reset filter.
        resetDateRange();
        initNavigation();
        try {
            Bundle bundle = getIntent().getExtras();
            // Stays empty when there are no extras.
            Bundle b = new Bundle();

            if (bundle != null) {
                setReceipt((MedicalRecord) bundle.getParcelable("rachunek"));
                // The record is handed on under the same "rachunek" key, even when getParcelable
                // returned null.
                navGraph.setStartDestination(R.id.historiaMainFragment);
                b.putParcelable("rachunek", this.receipt);
            } else finish();
            navController.setGraph(navGraph, b);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        observePushEvents();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resetting on every pause means that coming back to this activity always shows the
        // default 14-day filter.
        resetDateRange();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Clearing after super removes everything already saved, including fragment and navigation
        // state. On recreation onCreate therefore rebuilds the graph from the intent instead of
        // restoring the old screen.
        if (outState != null)
            outState.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void navigateBack() {
        this.navController = Navigation.findNavController(this, R.id.historia_nav_host_fragment);
        // Example: on historiaFiltrFragment, back is passed to the visible fragment; on
        // historiaMainFragment, or any destination not listed here, the activity finishes.
        if(navController.getCurrentDestination().getId() != R.id.historiaSzczegolyFragment &&
                navController.getCurrentDestination().getId() != R.id.historiaFiltrFragment &&
                navController.getCurrentDestination().getId() != R.id.historiaPotwierdzFragment &&
                navController.getCurrentDestination().getId() != R.id.historiaPotwierdzBioFragment)
            finish();
        else {
            // The first child fragment of the nav host is taken as the current screen. It must
            // implement SimpleCallback, or the cast throws ClassCastException.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.historia_nav_host_fragment)
                    .getChildFragmentManager().getFragments().get(0);
            if (f != null)
                ((SimpleCallback) f).onAction();
        }
    }

    public DateRange getHistoryFilter() {
        return filter;
    }

    /**
     * Every value the filter screens can change is set back here: period, custom start and end,
     * filter type, both scale values and the query. Example: with now as the end, startDate from
     * addDays(now, -14) becomes the custom start.
     */
    public void resetDateRange() {
        Date now = Calendar.getInstance().getTime();

        Date startDate = DateFormats.addDays(now, -14);
        this.filter.updateDates();
        this.filter.setPeriod(DateRange.Period.LAST_14_DAYS);
        this.filter.setCustomStart(startDate);
        this.filter.setCustomEnd(now);
        this.filter.setFilter(DateRange.Filter.ALL);
        this.filter.setScaleX(0f);
        this.filter.setScaleY(1e9f);
        this.filter.setQuery("");
    }
}
