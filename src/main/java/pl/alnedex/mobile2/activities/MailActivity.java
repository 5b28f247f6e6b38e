/*
 * Shows mail_graph under a toolbar whose image acts as a back button and whose title starts as the
 * wiadomosci string. onCreate installs the graph with torefresh set to true, then initViews finds
 * the toolbar views, and only after that may setToolbarTitle be called. Back, from the hardware
 * button or the toolbar, goes through goBackInNav, which returns from addMailFragment or
 * mailDetailsFragment to mailMainFragment and finishes from mailMainFragment. Push updates go to
 * handlePush with a callback bound to this activity, skipping the first through pushReady.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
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
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;

public class MailActivity extends BaseActivity implements StringCallback {



    private FrameLayout toolbarMenu;

    NavController navController;
    NavGraph navGraph;
    private ImageView toolbarImage;


    private TextView toolbarText;

    /**
     * A wait dialog created in initViews; nothing in this class shows it.
     */
    private Dialog progressDialog;

    /**
     * Starts true so the first observed update skips handlePush; set false after every update.
     */
    private boolean pushReady = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {

        // Hardware back and the toolbar image both end here, with empty choice and action.
        goBackInNav("", "");

    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void initViews() {

        progressDialog = AppUtils.createWaitDialog(this, false);

        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        setupToolbar();
    }

    private void setupToolbar() {

        toolbarText.setText(getString(R.string.wiadomosci));
        toolbarMenu.setVisibility(View.GONE);
        // Tints the drawable with the accent color, the same color onCreate gives the status bar.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // A tap on the toolbar image takes the same path as the hardware back button.
        toolbarImage.setOnClickListener(this::onBackClick);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_mail);

        try {
            navController = Navigation.findNavController(this, R.id.my_nav_host_fragment_mail);
            navGraph = navController.getNavInflater().inflate(R.navigation.mail_graph);

            Bundle arguments = new Bundle();

            // The start destination receives torefresh set to true.
            arguments.putBoolean("torefresh", true);

            navController.setGraph(navGraph, arguments);

        } catch (Exception e) {
            e.printStackTrace();
            // finish does not stop onCreate, so initViews and the update observer still run after
            // a failure.
            finish();
        }


        // Must follow setContentView, because it finds the toolbar views. It calls
        // setupToolbar last, because that method needs those fields set.
        initViews();


        // Bound to this activity's lifecycle, so updates arrive only while it is started and the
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
                            return MailActivity.this;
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
                            // The service manager's current request id takes the same path as
                            // onText.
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
    public void onText(String s) {
        handlePendingRequest(s);
    }

    /**
     * Sets the toolbar title and is valid only after initViews has found toolbarText.
     */
    public void setToolbarTitle(String title) {
       toolbarText.setText(title);
    }

    /**
     * The controller is looked up again on each call; on any destination other than these three,
     * back does nothing.
     */
    public void goBackInNav(String choice, String action) {

        navController = Navigation.findNavController(this, R.id.my_nav_host_fragment_mail);
        if (navController.getCurrentDestination().getId() == R.id.addMailFragment) {
            // Both detail screens return to mailMainFragment through their graph actions rather
            // than popBackStack.
            navController.navigate(R.id.action_addMailFragment_to_mailMainFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.mailDetailsFragment) {
            navController.navigate(R.id.action_mailDetailsFragment_to_mailMainFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.mailMainFragment) {
            finish();
        }
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }
}
