/*
 * Hosts the BLIK payment navigation graph and keeps the state its fragments share: a ClientDetails
 * payment, created fresh in onCreate, and a device-info string. onCreate applies the secure-window
 * flag and the theme, inflates the graph, subscribes to service-manager updates and then starts
 * device-info collection. Collection runs only for accounts the clock component reports as
 * whitelisted, and it needs READ_PHONE_STATE. It either starts a background TelraNixCollector
 * thread at once or first goes through the rationale, request and result callbacks. Back presses
 * go through navigateBack, which returns to the main payment destination before it finishes the
 * activity.
 */
package pl.alnedex.mobile2.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import com.telranix.android.TelraNixCollector;
import com.telranix.android.TelraNixException;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.ClientDetails;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;

public class BlikPaymentActivity extends BaseActivity implements StringCallback {
   private Dialog dialog = null;
   /**
    * Payment being built by the graph's fragments; onCreate replaces it with a new ClientDetails,
    * setPayment replaces it too, and fragments read it through getPayment.
    */
   private ClientDetails payment = null;
   /**
    * LiveData hands a new observer its current value as soon as it subscribes; this flag stays
    * true until that first value arrives, so the replayed value never reaches handlePush.
    */
   private boolean firstEvent = true;
   NavController navController;
   NavGraph navGraph;
   /**
    * Set only once READ_PHONE_STATE is granted, either in startDeviceInfoCollection or in
    * onRequestPermissionsResult; collectDeviceInfo relies on it being set before the thread runs.
    */
   private TelraNixCollector telraNixCollector;
   /**
    * Stays empty for accounts that are not whitelisted, while the permission is pending or denied,
    * and until the collector thread writes its first result.
    */
   private String deviceInfo = "";

   /**
    * Request code passed to requestPermissions; onRequestPermissionsResult handles only results
    * carrying this code and hands every other result to super.
    */
   private final int permissionRequestCode = 0;

   /**
    * When the system says a rationale is due, the explanatory dialog is shown first; otherwise the
    * permission is requested straight away. A request made on either path ends in
    * onRequestPermissionsResult.
    */
   private void askForPhoneStatePermission() {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
         showPermissionRationale();
      else
         ActivityCompat.requestPermissions(this,
                 new String[]{Manifest.permission.READ_PHONE_STATE},
                 permissionRequestCode);
   }

   private void setupNavigation() {

      // Must run after setContentView, because the nav host is looked up in the inflated layout;
      // the start destination comes from blik_payment_graph, which is inflated and set here.
      navController = Navigation.findNavController(this, R.id.my_nav_host_blik_payment_fragment);
      navGraph = navController.getNavInflater()
              .inflate(R.navigation.blik_payment_graph);
      navController.setGraph(navGraph);
   }

   /**
    * Each update after the first asks the service manager to dispatch the pending push to the
    * callback below. Only the auth-order, message, BLIK-request, bank-switch, operator-switch and
    * refresh callbacks act; the others are empty. The observer is bound to this activity's
    * lifecycle.
    */
   private void observePushes() {
      App.component.app().getServiceManager().getUpdates().observe(
              this, new Observer<Long>() {
                 @Override
                 public void onChanged(Long value) {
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
                                     return BlikPaymentActivity.this;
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
                    // Cleared after the check, so only the first delivered value is skipped.
                    firstEvent = false;
                 }
              }
      );
   }

   /**
    * Accounts that are not whitelisted get an empty deviceInfo and no permission prompt. For a
    * whitelisted account, an already granted permission starts collection at once; otherwise the
    * permission flow starts and collection waits for onRequestPermissionsResult.
    */
   private void startDeviceInfoCollection() {
      if (App.component.clock().isWhitelistedAccount()) {
         if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                 != PackageManager.PERMISSION_GRANTED)
            askForPhoneStatePermission();
         else {
            telraNixCollector = new TelraNixCollector(getApplicationContext());
            collectDeviceInfo();

         }
      } else
         deviceInfo = "";

   }

   @Override
   public void styleDialog(Dialog dialogToShow) {
      if (dialogToShow != null) {
         dialogToShow.show();
      }

   }

   @Override
   public void onText(String requestId) {
      handlePendingRequest(requestId);
   }

   @Override
   public void onModel(PushMessage message) {
      openBlikOperation(message);
   }

   public void setPayment(ClientDetails pay) {
      payment = pay;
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
      // Wraps the base context with the app's locale wrapper before the activity uses it, so
      // resources resolve in the wrapped locale.
      super.attachBaseContext(App.localeWrapper.wrap(newBase));
   }

   /**
    * Back does not simply finish. navigateBack first steps back inside the graph.
    */
   @Override
   public void onBackPressed() {

      navigateBack();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // FLAG_SECURE is added only when the app's secure-screen setting is on; it keeps the window
      // content out of screenshots and non-secure displays.
      if (App.component.app().isSecureScreen()) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }

      // Status-bar colour and theme are set before the layout is inflated.
      getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
      ThemeManager.applyTheme(this);
      setContentView(R.layout.activity_blik_payment);
      setupNavigation();

      observePushes();
      payment = new ClientDetails();
      // Runs last in onCreate; it may show the rationale dialog or start the background collector
      // thread.
      startDeviceInfoCollection();
   }

   @Override
   protected void onDestroy() {
      // Only the dialog field is dismissed here; the rationale and denial dialogs are local to
      // their own methods.
      if (dialog != null) {
         dialog.dismiss();
      }
      super.onDestroy();

   }

   @Override
   public void onRequestPermissionsResult(
           int permsRequestCode,
           String[] permissions,
           int[] grantResults) {
      // Only one permission is requested, so a matching result has exactly one entry. An empty
      // array, as delivered for an interrupted request, falls through to super.
      if (permsRequestCode == permissionRequestCode && grantResults.length == 1) {
         if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // A denial shows a dialog that cannot be cancelled, and its only button finishes the
            // activity.
            showPermissionDeniedDialog();

         } else {
            telraNixCollector = new TelraNixCollector(getApplicationContext());
            collectDeviceInfo();

         }
      } else {
         super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   /**
    * May still be empty while the collector thread runs; callers get whatever value has been
    * written so far.
    */
   public String getDeviceInfo() {
      return deviceInfo;
   }

   public ClientDetails getPayment() {
      return payment;
   }

   /**
    * The contacts list, details and confirm destinations each go back to the main payment fragment
    * through their own action. Any other destination, the main fragment included, finishes the
    * activity. The controller must already be set by setupNavigation.
    */
   public void navigateBack() {
      if (navController.getCurrentDestination().getId() == R.id.blikPaymentContactsListFragment) {
         navController.navigate(R.id.action_blikPaymentContactsListFragment_to_blikPaymentFragment);
      } else if (navController.getCurrentDestination().getId() == R.id.blikPaymentDetailsFragment) {
         navController.navigate(R.id.action_blikPaymentDetailsFragment_to_blikPaymentFragment);
      } else if (navController.getCurrentDestination().getId() == R.id.blikPaymentConfirmFragment) {
         navController.navigate(R.id.action_blikPaymentConfirmFragment_to_blikPaymentFragment);
      } else {
         finish();
      }
   }

   /**
    * Unlike hideSoftInput, this checks for a focused view first and passes 0 as the flag.
    */
   public void hideKeyboard() {
      View view = getCurrentFocus();
      if (view != null) {
         InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
   }

   public void showPermissionDeniedDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Zezwól na dostęp do „Telefonu” w ustawieniach aplikacji");
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            // The dialog cannot be cancelled, so this button is its only exit and it always closes
            // the screen.
            finish();
         }
      });
      builder.setCancelable(false);
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Requests the permission without the rationale check; the rationale dialog's positive button
    * calls it.
    */
   public void requestPhoneStatePermission() {
      ActivityCompat.requestPermissions(this,
              new String[]{Manifest.permission.READ_PHONE_STATE},
              permissionRequestCode);
   }

   /**
    * The dialog cannot be cancelled. Its positive button requests the permission; its negative
    * button only closes it, which leaves deviceInfo empty and the collector unset.
    */
   public void showPermissionRationale() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Do poprawnego działania aplikacji wymagane jest zezwolenie na TELEFON");
      builder.setPositiveButton("Zezwól", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
            requestPhoneStatePermission();
         }
      });

      builder.setNegativeButton("Zamknij", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
         }
      });
      builder.setCancelable(false);
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Collection runs on a background thread named "Collector". deviceInfo is replaced only when
    * collect() returns, so a TelraNixException leaves the previous value.
    */
   public void collectDeviceInfo() {

      // Collects the device data off the main thread
      Thread t = new Thread(new Runnable() {
         @Override
         public void run() {
            try {
               String d = telraNixCollector.collect();
               telraNixCollector.getVersion();
               deviceInfo = d;
            } catch (TelraNixException e) {
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                  }
               });
            } finally {
               runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                  }
               });
            }

         }
      }, "Collector");
      // Returns at once; deviceInfo is filled in later by the Collector thread.
      t.start();
   }
}
