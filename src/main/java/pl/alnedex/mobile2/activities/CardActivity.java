/*
 * Hosts the card navigation graph for the one card named by the "kartaId" extra. onCreate looks
 * that code up among the session's orders; a match becomes the selected card and makes card
 * details the graph's start destination, while no extras, no match or any setup exception closes
 * the screen. Answers from dialogs (QuestionCallback) are either forwarded to the card details
 * fragment or turned into navigation to the blockades or limits screen, and only while details is
 * the current destination. Back goes through navigateBack, which returns any known sub-screen to
 * details and otherwise finishes. Like the other screens, it passes later update emissions to the
 * service manager's push handling.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.QuestionCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.cards.CardDetailsFragment;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;

public class CardActivity extends BaseActivity implements StringCallback, QuestionCallback {
    /**
     * Set in onCreate and looked up again in navigateBack. The QuestionCallback methods read its
     * current destination, so they need onCreate to have got past findNavController.
     */
    NavController navController;
    NavGraph navGraph;
    private Dialog loadingDialog;
    /**
     * Stays null until onCreate finds an order whose code matches cardId. Fragments can read it
     * through getSelectedCard.
     */
    private Order2 selectedCard = null;
    private boolean firstStart = true;
    private String cardId = "";

    private void initLoadingDialog() {
        loadingDialog = AppUtils.createWaitDialog(this, false);
    }

    @Override
    public void onText(String result) {
        this.handlePendingRequest(result);
    }

    @Override
    public void onModel(PushMessage message) {
        this.openBlikOperation(message);
    }

    public void setSelectedCard(Order2 selectedCard) {
        this.selectedCard = selectedCard;
    }

    /** The screen's title, as the card sub-screens name themselves. */
    public void setToolbarTitle(String title) {
        // Sets the activity title, while setActionBarTitle below changes the support action bar
        // only when one exists.
        setTitle(title);
    }

    @Override
    public void applyText(Order2 card, String comment) {
        // Acts only while card details is the current destination; otherwise the call is dropped.
        // The details fragment is taken as the first child of the nav host fragment's child
        // fragment manager and cast to CardDetailsFragment.
        if (navController.getCurrentDestination().getId() == R.id.cardDetailsFragment) {
            Fragment cardDetailsHostFragment = this.getSupportFragmentManager().findFragmentById(R.id.my_nav_host_card_fragment);
            final List<Fragment> fragments = cardDetailsHostFragment.getChildFragmentManager().getFragments();
            CardDetailsFragment f = (CardDetailsFragment) fragments.get(0);
            if (f != null)
                f.applyText(card, comment);
        }
    }

    @Override
    public void applyFlag(Order2 card, boolean isBlokada) {
        // Same routing as applyText: forwarded to the details fragment only while details is the
        // current destination.
        if (navController.getCurrentDestination().getId() == R.id.cardDetailsFragment) {
            Fragment cardDetailsHostFragment = this.getSupportFragmentManager().findFragmentById(R.id.my_nav_host_card_fragment);
            final List<Fragment> fragments = cardDetailsHostFragment.getChildFragmentManager().getFragments();
            CardDetailsFragment f = (CardDetailsFragment) fragments.get(0);
            if (f != null)
                f.applyFlag(card, isBlokada);
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    public void setActionBarTitle(String string) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(string);
        }
    }

    @Override
    public void confirm(Order2 card) {
        // Forwards the confirmation to the details fragment under the same current-destination
        // check.
        if (navController.getCurrentDestination().getId() == R.id.cardDetailsFragment) {
            Fragment cardDetailsHostFragment = this.getSupportFragmentManager().findFragmentById(R.id.my_nav_host_card_fragment);
            final List<Fragment> fragments = cardDetailsHostFragment.getChildFragmentManager().getFragments();
            CardDetailsFragment f = (CardDetailsFragment) fragments.get(0);
            if (f != null)
                f.confirm(card);
        }
    }

    @Override
    public void confirmFlag(Order2 card, boolean isBlokada) {
        // Same routing, passing the flag on to the details fragment's confirmFlag.
        if (navController.getCurrentDestination().getId() == R.id.cardDetailsFragment) {
            Fragment cardDetailsHostFragment = this.getSupportFragmentManager().findFragmentById(R.id.my_nav_host_card_fragment);
            final List<Fragment> fragments = cardDetailsHostFragment.getChildFragmentManager().getFragments();
            CardDetailsFragment f = (CardDetailsFragment) fragments.get(0);
            if (f != null)
                f.confirmFlag(card, isBlokada);
        }
    }

    @Override
    public void cancel(Order2 card) {
        // A cancel is passed to the fragment's remove method, not to a cancel method.
        if (navController.getCurrentDestination().getId() == R.id.cardDetailsFragment) {
            Fragment cardDetailsHostFragment = this.getSupportFragmentManager().findFragmentById(R.id.my_nav_host_card_fragment);
            final List<Fragment> fragments = cardDetailsHostFragment.getChildFragmentManager().getFragments();
            CardDetailsFragment f = (CardDetailsFragment) fragments.get(0);
            if (f != null)
                f.remove(card);
        }
    }

    @Override
    public void remove(Order2 card) {
        // The card argument is not used; this only opens the blockades screen from details.
        if (navController.getCurrentDestination().getId() == R.id.cardDetailsFragment) {
            navController.navigate(R.id.action_cardDetailsFragment_to_cardBlockadesFragment);
        }
    }

    @Override
    public void edit(Order2 card) {
        // The card argument is not used; this only opens the limits screen from details.
        if (navController.getCurrentDestination().getId() == R.id.cardDetailsFragment) {
            navController.navigate(R.id.action_cardDetailsFragment_to_cardLimitsFragment);
        }
    }


    /**
     * super is not called, so back never pops on its own. navigateBack decides between
     * returning to details and finishing.
     */
    @Override
    public void onBackPressed() {
        this.navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        this.getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_card);

        // Any exception from here to the end of setup is printed and closes the screen.
        try {
            this.initLoadingDialog();

            Bundle extras = getIntent().getExtras();

            navController = Navigation.findNavController(this, R.id.my_nav_host_card_fragment);
            navGraph = navController.getNavInflater().inflate(R.navigation.card_graph);

            if (extras != null) {
                // If the extra is missing, cardId becomes null, every equalsIgnoreCase(null) below
                // is false, no card matches and the screen finishes.
                cardId = extras.getString("kartaId");

                for (Order2 tmpCard : App.component.app().getOrders()) {
                    // Only the order code is trimmed. An order code " 1234 " matches a cardId of
                    // "1234", but a cardId of "1234 " matches nothing.
                    if (tmpCard.getCode().trim().equalsIgnoreCase(cardId)) {
                        setSelectedCard(tmpCard);
                        // The first matching order wins; later orders with the same code are
                        // ignored.
                        break;
                    }
                }
                // A null selected card means no session card matched cardId, and the screen closes.
                if (this.getSelectedCard() != null) {
                    // The graph was only inflated earlier. Setting the start destination before
                    // setGraph makes details the first screen, and when no card matched, no graph
                    // is attached at all.
                    navGraph.setStartDestination(R.id.cardDetailsFragment);
                    navController.setGraph(navGraph);
                } else {
                    this.finish();
                }
            } else {
                this.finish();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            this.finish();
        }

        // finish() above does not return from onCreate, so this observer is registered even on the
        // paths that close the screen.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(@Nullable Long aLong) {
                if (!firstStart) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnMessage() {
                            CardActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushSwitchOperator() {
                            CardActivity.this.refreshAccounts();

                        }

                        @Override
                        public void pushOnAuthOrder() {
                            CardActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void refreshProd() {
                            // Resets the active customer's level to 1 without reloading this
                            // screen.
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // Takes the same path as onText, with the request id read from the
                            // service manager.
                            CardActivity.this.handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus reports true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                CardActivity.this.resetSession();
                            }
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return CardActivity.this;
                        }
                    });
                }
                firstStart = false;
            }
        });

    }

    public Order2 getSelectedCard() {
        return selectedCard;
    }

    public void navigateBack() {
        // The controller is looked up again from the nav host on each back press instead of
        // relying on the field.
        navController = Navigation.findNavController(this, R.id.my_nav_host_card_fragment);
        // Each known sub-screen goes back to details through its own graph action. Any other
        // destination, card details included, finishes the activity.
        if (navController.getCurrentDestination().getId() == R.id.cardConfirmFragment) {
            navController.navigate(R.id.action_cardConfirmFragment_to_cardDetailsFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.cardResultFragment) {
            navController.navigate(R.id.action_cardResultFragment_to_cardDetailsFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.cardBlockadesFragment) {
            navController.navigate(R.id.action_cardBlockadesFragment_to_cardDetailsFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.cardLimitsFragment) {
            navController.navigate(R.id.action_cardLimitsFragment_to_cardDetailsFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.cardPodajFragment) {
            navController.navigate(R.id.action_cardPodajFragment_to_cardDetailsFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.cardPowtorzFragment) {
            navController.navigate(R.id.action_cardPowtorzFragment_to_cardDetailsFragment);
        } else if (navController.getCurrentDestination().getId() == R.id.cardConfirmFragment) {
            navController.navigate(R.id.action_cardConfirmFragment_to_cardDetailsFragment);
        } else {
            this.finish();
        }
    }

}
