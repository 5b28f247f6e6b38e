/*
 * Hosts the kontrahent graph, which starts at listaGrupKontrahentowFragment. It holds one
 * AccountGroupList that its fragments reach through getContractor, getGroups or getGroupsHolder,
 * and all three return the same instance. onCreate also builds a WaitDialog from the theme id
 * given by resolveThemeResId. A failure while building the dialog or the graph finishes the
 * activity. Back presses are handed to the current screen through SimpleCallback on four
 * destinations, and finish the activity elsewhere, including the starting group list. Push updates
 * are observed after setup, as in the other activities.
 */
package pl.alnedex.mobile2.activities;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.AccountGroupList;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.view.WaitDialog;
import pl.alnedex.mobile2.view.base.ViewMarker;

public class KontrahentActivity extends BaseActivity implements ViewMarker, StringCallback {
    NavController navController;
    NavGraph navGraph;
    /**
     * Built in onCreate from this activity and a theme resource id, before the navigation graph is
     * set.
     */
    WaitDialog adapter;

    private boolean firstEmission = true;
    /**
     * Created with the activity and never replaced. Every getter below hands out this same object,
     * so a change made by one fragment is seen by the others.
     */
    private AccountGroupList contractor = new AccountGroupList();

    private void observePushes() {
        // The first emission is skipped; later ones re-register the push callback
        App.component.app().getServiceManager().getUpdates().observe(this, aLong -> {
            // The first update is ignored, and each later one calls handlePush with a new callback
            // bound to this activity.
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
                    public void pushOnBlikAuthOrder() {}
                    @Override
                    public void pushDisMessage() {}
                    @Override
                    public void pushOnAuthOrder() {
                        showNotificationsIfNeeded();
                    }
                    @Override
                    public void pushDisAuthOrder() {

                    }
                    @Override
                    public void pushOnSwitchBank() {
                        // The session is reset only when refreshStatus returns true.
                        if(App.component.app().getServiceManager().refreshStatus())
                            KontrahentActivity.this.resetSession();
                    }
                    @Override
                    public void pushOnAuthOrderMac() {}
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
                        return KontrahentActivity.this;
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

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    @Override
    public void onBackPressed() {
        // Back navigation depends on the current destination, as decided in handleBackPress.
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_kontrahent);
        try {
            // An exception here skips the graph setup and finishes the activity through the catch
            // below.
            adapter = new WaitDialog(this, App.component.clock().resolveThemeResId(this));
            // Needs setContentView above to have run, since the nav host is looked up by view id.
            this.navController = Navigation.findNavController(this, R.id.my_nav_host_kontrahent_fragment);
            this.navGraph = navController.getNavInflater().inflate(R.navigation.kontrahent_graph);
            navGraph.setStartDestination(R.id.listaGrupKontrahentowFragment);
            navController.setGraph(navGraph);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

        // Runs even when the catch has already called finish().
        observePushes();
    }

    public AccountGroupList getContractor() {
        return this.contractor;
    }

    /** The fragments' names for the shared groups (getContractor). */
    public AccountGroupList getGroups() {
        return this.contractor;
    }

    public AccountGroupList getGroupsHolder() {
        return this.contractor;
    }

    /** A screen that can't show what it was given closes the payees. */
    public void closeOnError() {
        // Calling it only finishes the activity, dropping the shared groups with it.
        finish();
    }

    public void handleBackPress() {
        // Example: back on listaGrupKontrahentowFragment, the start destination, is not in the
        // list, so the activity finishes. Back on kontrahentSzczegolyFragment goes to that
        // fragment's onAction instead.
        if (navController.getCurrentDestination().getId() != R.id.listaKontrahentowFragment && navController.getCurrentDestination().getId() != R.id.kontrahenciDodajGrupeFragment &&
                navController.getCurrentDestination().getId() != R.id.kontrahenciPotwierdzFragment && navController.getCurrentDestination().getId() != R.id.kontrahentSzczegolyFragment)
            finish();
        else {
            // The first child fragment of the nav host is taken as the current screen. It must
            // implement SimpleCallback, or the cast throws ClassCastException.
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.my_nav_host_kontrahent_fragment)
                    .getChildFragmentManager().getFragments().get(0);
            if (f != null)
                ((SimpleCallback) f).onAction();
        }
    }
}
