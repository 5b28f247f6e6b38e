/*
 * Hosts the junior graph, which starts at juniorMainFragment. Its fragments share state through
 * getters and setters: the list of children, the document types loaded from the
 * junior_typ_dokumentu string array, the selected ChildProfile and the selected Child. onCreate
 * clears both selections, loads the document types and sets the graph; any failure there finishes
 * the activity. Back presses clear the selection tied to the screen being left and hand the press
 * to that screen through SimpleCallback. From the main screen, or any destination not listed, they
 * finish the activity. Push updates are observed the same way as in the other activities,
 * registered inline at the end of onCreate.
 */
package pl.alnedex.mobile2.activities;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.Collections;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.junior.Child;
import pl.alnedex.mobile2.model.junior.ChildProfile;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;

public class JuniorActivity extends BaseActivity implements StringCallback {
    NavController navController;
    NavGraph navGraph;

    private boolean firstEmission = true;
    /**
     * Replaced, not filled, by setChildren. onCreate starts it as a new empty list, and fragments
     * fill or swap it afterwards.
     */
    ArrayList<Child> children = new ArrayList<>();
    /**
     * Filled once in onCreate from resources; getDocumentTypes returns this same list.
     */
    ArrayList<String> documentTypes = new ArrayList<>();

    /**
     * Package-visible and also set through setSelectedSetup. Null means no setup is chosen;
     * onCreate, leaving the main screen and leaving the add or result screens all set it back to
     * null.
     */
    ChildProfile selectedSetup = null;
    /**
     * Null means no child is selected; onCreate and leaving juniorSzczegolyDzieckoFragment set it
     * back to null.
     */
    private Child selectedChild = null;

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    public void setChildren(ArrayList<Child> children) {
        this.children = children;
    }

    public void setSelectedChild(Child selectedChild) {
        this.selectedChild = selectedChild;
    }

    public void setSelectedSetup(ChildProfile selectedSetup) {
        this.selectedSetup = selectedSetup;
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is decided by navigateBack, based on the current destination.
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_junior);

        try {
            selectedSetup = null;
            selectedChild = null;
            // Collections.addAll appends, so the list ends up holding the array's entries in
            // resource order.
            Collections.addAll(this.documentTypes, getResources().getStringArray(R.array.junior_typ_dokumentu));
            setChildren(new ArrayList<>());

            // Needs setContentView above to have run, since the nav host is looked up by view id.
            this.navController = Navigation.findNavController(this, R.id.my_nav_host_junior_fragment);
            this.navGraph = navController.getNavInflater().inflate(R.navigation.junior_graph);
            navGraph.setStartDestination(R.id.juniorMainFragment);
            navController.setGraph(navGraph);
        } catch (Exception e) {
            e.printStackTrace();
            // finish() does not return from onCreate, so the push observer below is still
            // registered.
            finish();
        }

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
                    public void pushDisAuthOrder() {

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
                    public void pushOnSwitchBank() {
                        // The session is reset only when refreshStatus returns true.
                        if (App.component.app().getServiceManager().refreshStatus())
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
                        return JuniorActivity.this;
                    }
                });
            }
            firstEmission = false;
        });
    }

    /**
     * Returns the list itself, not a copy, so changes made by a caller are seen by every other
     * fragment.
     */
    public ArrayList<Child> getChildren() {
        return this.children;
    }

    public ArrayList<String> getDocumentTypes() {
        return this.documentTypes;
    }

    public ChildProfile getSelectedSetup() {
        return this.selectedSetup;
    }

    public Child getSelectedChild() {
        return this.selectedChild;
    }

    /**
     * Only handles destinations other than juniorMainFragment through the fragment; main clears
     * the setup and finishes. Each branch that forwards to the fragment returns early so finish()
     * below is skipped.
     */
    public void navigateBack() {
        if (navController.getCurrentDestination().getId() != R.id.juniorMainFragment) {
            Fragment f;
            // Leaving juniorDodajDzieckoFragment or juniorWynikFragment first drops the selected
            // setup, so a later flow starts without one.
            if (navController.getCurrentDestination().getId() == R.id.juniorDodajDzieckoFragment || navController.getCurrentDestination().getId() == R.id.juniorWynikFragment) {
                setSelectedSetup((ChildProfile)null);
                // The first child fragment of the nav host is taken as the current screen. It must
                // implement SimpleCallback, or the cast throws ClassCastException.
                f = getSupportFragmentManager().findFragmentById(R.id.my_nav_host_junior_fragment)
                        .getChildFragmentManager().getFragments().get(0);
                if (f != null)
                    ((SimpleCallback) f).onAction();
                return;
            } else if (navController.getCurrentDestination().getId() == R.id.juniorDodajDaneDzieckaZgodyFragment ||
                    navController.getCurrentDestination().getId() == R.id.juniorConfirmFragment ||
                    navController.getCurrentDestination().getId() == R.id.juniorDodajUrzadzenieFragment ||
                    navController.getCurrentDestination().getId() == R.id.juniorLimityFragment) {
                f = getSupportFragmentManager().findFragmentById(R.id.my_nav_host_junior_fragment)
                        .getChildFragmentManager().getFragments().get(0);
                if (f != null)
                    ((SimpleCallback) f).onAction();
                return;
            } else if (navController.getCurrentDestination().getId() == R.id.juniorSzczegolyDzieckoFragment) {
                // Leaving the child details screen drops the selected child before the fragment
                // reacts.
                setSelectedChild(null);
                f = getSupportFragmentManager().findFragmentById(R.id.my_nav_host_junior_fragment)
                        .getChildFragmentManager().getFragments().get(0);
                if (f != null)
                    ((SimpleCallback) f).onAction();
                return;
            }
        }
        else {
            setSelectedSetup(null);
        }
        // Reached from main, and from any other destination that matches none of the branches
        // above.
        finish();
    }
}
