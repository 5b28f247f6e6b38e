/*
 * Hosts the block-number settings graph and routes both back presses and the toolbar's navigation
 * button through navigateBack. onCreate applies the secure-window flag and the status-bar colour,
 * installs the toolbar, inflates the graph and subscribes to service-manager updates. The first
 * delivered update is skipped; each later one is dispatched through handlePush to a callback that
 * returns this activity and acts on auth orders, messages, BLIK requests, bank and operator
 * switches and refreshes.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyToolbar;

/**
 * Screen hosting the block-number settings graph. Its fragments share blockedContacts through
 * setBlockedContacts and getBlockedContacts.
 */
public class BlikSettingsBlockPhoneActivity extends BaseActivity implements StringCallback {
   private Dialog dialog = null;
   /**
    * LiveData replays its current value to a new observer; this flag makes that first value skip
    * handlePush.
    */
   private boolean firstEvent = true;
   /**
    * Starts as an empty list, so getBlockedContacts returns a list before setBlockedContacts is
    * first called.
    */
   private ArrayList<Favorite> blockedContacts = new ArrayList<>();
   private MyToolbar toolbar;
   NavController navController;
   NavGraph navGraph;

   /**
    * Must follow setContentView, because the toolbar and nav host are looked up in the inflated
    * layout; here the navigation button calls navigateBack directly.
    */
   private void setupViews() {
      toolbar = findViewById(R.id.activity_blik_settings_block_phone_toolbar);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            navigateBack();
         }
      });

      navController = Navigation.findNavController(this, R.id.my_nav_host_blik_settings_block_number_fragment);
      navGraph = navController.getNavInflater()
              .inflate(R.navigation.blik_settings_block_number_graph);
      navController.setGraph(navGraph);
   }

   @Override
   public void onText(String requestId) {
      handlePendingRequest(requestId);
   }

   /**
    * Stores the given list itself, not a copy. Later changes by the caller show through
    * getBlockedContacts.
    */
   public void setBlockedContacts(ArrayList<Favorite> contacts) {
      blockedContacts = contacts;
   }

   @Override
   public void onModel(PushMessage message) {
      openBlikOperation(message);
   }

   /**
    * Any exception is swallowed, including the one raised when no view has focus, so with nothing
    * focused the call has no effect.
    */
   public void hideSoftInput(boolean forceShow) {
      try {
         InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                 InputMethodManager.HIDE_NOT_ALWAYS);
      } catch (Exception ex) {
      }

   }

   @Override
   protected void attachBaseContext(Context newBase) {
      // Wraps the base context with the app's locale wrapper, so resources resolve in the wrapped
      // locale.
      super.attachBaseContext(App.localeWrapper.wrap(newBase));
   }

   @Override
   public void onBackPressed() {

      navigateBack();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // FLAG_SECURE is added only when the app's secure-screen setting is on.
      if (App.component.app().isSecureScreen()) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
      getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
      setContentView(R.layout.activity_blik_settings_block_phone);
      UiHelpers.COMPANION.setupToolbar(this, R.id.activity_blik_settings_block_phone_toolbar,
              this.getString(R.string.ustawienia), true);
      setupViews();
      App.component.app().getServiceManager().getUpdates().observe(
              this, new Observer<Long>() {
                 @Override
                 public void onChanged(Long value) {
                    // Set to false after the check, so only the first value is skipped.
                    if (!firstEvent) {
                       App.component.app().getServiceManager().handlePush(
                               new PushDirectorCallback() {
                                  @Override
                                  public void pushDisAuthOrder() {
                                  }

                                  @Override
                                  public void pushDisMessage() {
                                  }

                                  @Override
                                  public BaseActivity pushGetActivity() {
                                     return BlikSettingsBlockPhoneActivity.this;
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
                                  public void pushOnBlikRequest() {
                                     // Reads the request id from the service manager when the
                                     // callback fires and passes it to the base class's
                                     // pending-request handling.
                                     handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                                  }

                                  @Override
                                  public void pushOnMessage() {
                                     showNotificationsIfNeeded();
                                  }

                                  @Override
                                  public void pushOnSwitchBank() {
                                     // The session is reset only when refreshStatus returns true.
                                     if (App.component.app().getServiceManager().refreshStatus()) {
                                        resetSession();
                                     }
                                  }

                                  @Override
                                  public void pushSwitchOperator() {
                                     refreshAccounts();
                                  }

                                  @Override
                                  public void refreshProd() {
                                     App.component.app().findActiveItem().setLevel(1);
                                  }
                               });
                    }
                    firstEvent = false;
                 }
              }
      );
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
   }

   @Override
   protected void onResume() {

      super.onResume();

   }

   /**
    * Only the contacts-list destination steps back, to the main settings fragment; from any other
    * destination the activity finishes.
    */
   public void navigateBack() {
      if (navController.getCurrentDestination().getId() == R.id.blikSettingsBlockNumberContactsListFragment) {
         navController.navigate(R.id.action_blikSettingsBlockNumberContactsListFragment_to_blikSettingsBlockNumberMainFragment);
      } else {
         finish();
      }
   }

   /**
    * Returns the stored list itself, so a fragment that changes it changes the state every other
    * fragment sees.
    */
   public ArrayList<Favorite> getBlockedContacts() {
      return blockedContacts;
   }
}
