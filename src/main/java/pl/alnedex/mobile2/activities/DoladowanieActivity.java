/*
 * Hosts the doladowanie navigation graph and picks its start screen from the launching intent. An
 * extra "gdzie" equal to "lista" (trimmed, any case) starts at doladowanieZdefiniowaneFragment2.
 * Any other value, a missing value or no extras at all starts at doladowanieMainFragment. onCreate
 * applies the window flags, theme and layout before the nav host is looked up, then observes
 * service updates so that later pushes reach the BaseActivity helpers through a
 * PushDirectorCallback. Strings and push messages delivered through StringCallback go to
 * handlePendingRequest and openBlikOperation.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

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

public class DoladowanieActivity extends BaseActivity implements StringCallback {
    NavController navController;
    NavGraph navGraph;

    /**
     * Kept per activity instance, so a recreated activity skips its own first update again.
     */
    private boolean firstEmission = true;
    /**
     * Only used inside onCreate. It is replaced by the "gdzie" extra whenever extras exist, and
     * becomes null when that key is absent.
     */
    private String destination = "main";

    private void observePushes() {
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
                        // The session is reset only when refreshStatus returns true.
                        if(App.component.app().getServiceManager().refreshStatus())
                            resetSession();
                    }
                    @Override
                    public void pushOnAuthOrderMac() {
                    }
                    @Override
                    public void pushOnBlikRequest() {
                        // The id comes from getRequestId at the moment the push is handled; onText
                        // feeds handlePendingRequest the same way with a string it is given.
                        handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                    }
                    @Override
                    public void pushSwitchOperator() {
                        refreshAccounts();
                    }
                    @Override
                    public BaseActivity pushGetActivity() {
                        // Tells the push handler which activity to act on.
                        return DoladowanieActivity.this;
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
    protected void attachBaseContext(Context base) {
        // Every resource lookup of this activity goes through the context returned by
        // App.localeWrapper.wrap.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops screenshots and screen recording of this window, and it is added
        // before any content is set.
        if(App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        // The layout has to be in place before findNavController, which finds the nav host by its
        // view id.
        setContentView(R.layout.activity_doladowanie);

        observePushes();

        try {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                this.destination = bundle.getString("gdzie");
                this.navController = Navigation.findNavController(this, R.id.doladowanie_nav_host_fragment);
                navGraph = navController.getNavInflater().inflate(R.navigation.doladowanie_nav_graph);

                if (this.destination != null) {
                    // Example: " Lista " trims to "Lista" and matches "lista" ignoring case, so it
                    // starts on doladowanieZdefiniowaneFragment2; "main" starts on
                    // doladowanieMainFragment.
                    if (this.destination.trim().equalsIgnoreCase("lista"))
                        navGraph.setStartDestination(R.id.doladowanieZdefiniowaneFragment2);
                    else
                        navGraph.setStartDestination(R.id.doladowanieMainFragment);
                } else
                    navGraph.setStartDestination(R.id.doladowanieMainFragment);
            } else {
                this.navController = Navigation.findNavController(this, R.id.doladowanie_nav_host_fragment);
                navGraph = navController.getNavInflater().inflate(R.navigation.doladowanie_nav_graph);
                navGraph.setStartDestination(R.id.doladowanieMainFragment);
            }

            // The start destination must be chosen before setGraph, which opens it.
            navController.setGraph(navGraph);
        } catch (Exception e) {
            e.printStackTrace();
            navGraph.setStartDestination(R.id.doladowanieMainFragment);
            navController.setGraph(navGraph);
        }
    }

}
