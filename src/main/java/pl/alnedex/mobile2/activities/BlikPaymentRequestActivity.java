/*
 * Hosts the BLIK request navigation graph and holds the state its fragments share: the BlikRequest
 * being built, the request id from the launching intent, the toolbar and a progress dialog.
 * onCreate sets up the window, toolbar and graph, observes service-manager updates, and starts the
 * contact import only when the primary-favorites list is empty. The import chains loader 0 into
 * loader 1, joins their rows by contact id, sorts the result by name, normalises the numbers and
 * stores them. It then splits each stored number into a country code and the national digits. Back
 * presses and the toolbar's navigation button both go through navigateBack.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.service.PushNotificationHandler;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyToolbar;

/**
 * Screen hosting the BLIK request graph. When the data manager has no cached contacts, it loads
 * phone contacts through two loaders, normalises their numbers and stores them as primary favorites.
 */
public class BlikPaymentRequestActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, StringCallback {
   /**
    * Column order matters: onLoadFinished reads index 0 as the contact id and index 1 as the
    * number.
    */
   public static String[] phoneProjection = new String[]{
           ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
           ContactsContract.CommonDataKinds.Phone.NUMBER};
   /**
    * onLoadFinished reads index 0 as the contact id and index 1 as the display name.
    */
   public static String[] contactProjection = new String[]{
           ContactsContract.Contacts._ID,
           ContactsContract.Contacts.DISPLAY_NAME,
           ContactsContract.Contacts.PHOTO_URI};
   NavController navController;
   NavGraph navGraph;
   private MyToolbar toolbar;
   /**
    * LiveData replays its current value to a new observer; this flag makes that first value skip
    * handlePush.
    */
   private boolean firstEvent = true;
   private BlikRequest blikRequest = null;
   private Dialog dialog = null;
   /**
    * Filled by loader 0 and read by loader 1 to attach numbers to names; a contact with several
    * numbers maps to a list holding all of them.
    */
   private Map<Long, List<String>> phoneNumbersByContactId = new HashMap<>();
   /**
    * Gets one Favorite per contact-and-number pair from loader 1; it is sorted and normalised in
    * place before being stored.
    */
   protected ArrayList<Favorite> contacts = new ArrayList<>();
   private Favorite selectedContact = null;
   private AppUtils.DialogWrapper progressDialog;
   /**
    * Empty unless the launching intent carries a requestId extra or setRequestId is called.
    */
   private String requestId = "";
   Bundle bundle = new Bundle();

   /**
    * Copies the list into a LinkedHashSet, which drops duplicates by Favorite's equals and
    * hashCode and keeps the first occurrence of each in place; for example [A, B, A] becomes [A,
    * B]. The result is a new list and the argument is left unchanged.
    */
   public static ArrayList<Favorite> removeDuplicates(ArrayList<Favorite> list) {

      List<Favorite> favorites = new ArrayList<>();
      for (Favorite obj : list) {
         favorites.add(obj);
      }
      LinkedHashSet<Favorite> favoritesSet = new LinkedHashSet<>(favorites);
      favorites.clear();
      favorites.addAll(favoritesSet);
      list = (ArrayList) favorites;
      return list;
   }

   /**
    * Trims each description in the contacts field in place, then stores the deduplicated list as
    * primary favorites and reformats it through splitCountryCodes.
    */
   private void normalizeContacts(ArrayList<Favorite> temp) {
      ArrayList<Favorite> aefav = new ArrayList<>();

      // Strip the +48 prefix and separators; only nine-digit numbers are replaced
      for (Favorite favorite : contacts) {
         String normalizedNumber = favorite.getDescription()
                 .replace("+48", "").replace("-", "").replace(" ", "");

         // Parsing confirms the string is numeric and drops leading zeros. "+48 601-234-567"
         // strips to "601234567", parses, stays nine digits and replaces the description;
         // "0601234567" becomes 601234567 as well. A string that fails to parse, such as one above
         // Integer.MAX_VALUE, keeps its stripped form.
         int myInt = 0;
         try {
            myInt = Integer.parseInt(normalizedNumber);
            Integer obj = new Integer(myInt);
            normalizedNumber = obj.toString();
         } catch (Exception npe) {

         }
         // Any other length keeps the original description. For example "+44 20 7946 0958" strips
         // to "+442079460958", overflows int and is 13 characters long, so splitCountryCodes later
         // parses it as written.
         if (normalizedNumber.length() == 9)
            favorite.setDescription(normalizedNumber);
      }
      // Deduplication runs after normalising; whether two entries count as equal is decided by
      // Favorite's equals.
      ArrayList<Favorite> result = removeDuplicates(contacts);

      App.component.app().setPrimaryFavorites(result);

      // splitCountryCodes reads back the list setPrimaryFavorites just stored, so it must come after
      // that call.
      splitCountryCodes();
   }

   /**
    * Must follow setContentView, because the toolbar and nav host are looked up in the inflated
    * layout. The toolbar's navigation button goes through onBackPressed and so to navigateBack.
    */
   private void setupViews() {

      int layout = R.layout.wait_dialog;
      progressDialog = AppUtils.createDialogWrapper(this,
              LayoutInflater.from(this).inflate(layout, null), false);
      toolbar = findViewById(R.id.activity_blik_payment_request_toolbar);
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            onBackPressed();
         }
      });
      navController = Navigation.findNavController(this, R.id.my_nav_host_fragment_blik_request);
      navGraph = navController.getNavInflater()
              .inflate(R.navigation.blik_request_graph);
      navController.setGraph(navGraph);
   }

   private void loadContacts() {
      // Starts loader 0 for phone rows. Loader 1 is started only from onLoadFinished once loader 0
      // delivers, so numbers are mapped before names are joined to them.
      LoaderManager.getInstance(this).initLoader(0, null, this);
   }

   /**
    * Orders contacts by name with a Polish-locale Collator, so accented letters sort by Polish
    * rules rather than by char code; each comparison fetches a new Collator.
    */
   private void sortContacts() {

      if (contacts.size() > 0) {
         Collections.sort(contacts, new Comparator<Favorite>() {
            public int compare(Favorite f1, Favorite f2) {
               return Collator.getInstance(new Locale("pl", "PL")).compare(f1.getName(), f2.getName());
            }

         });
      }
   }

   /**
    * Makes two passes over the stored primary favorites. The first rewrites each nine-digit
    * description, such as "601234567", as "+48 601 234 567". The second parses each description
    * with no default region, so only numbers written with a leading + can succeed. The country
    * code goes to setCode, and entries that fail to parse are removed after the loop rather than
    * during it.
    */
   private void splitCountryCodes() {

      for (Favorite fav : App.component.app().getPrimaryFavorites()) {
         String desc = fav.getDescription();
         if (desc.length() == 9) {

            String phone = desc.substring(0, 3) + " " + desc.substring(3, 6) + " " + desc.substring(6, 9);
            fav.setDescription("+48 " + phone);
         }
      }

      // Split each number into its country code and the remaining digits; unparsable entries are dropped
      ArrayList<Favorite> temp = new ArrayList<Favorite>();
      for (Favorite fav : App.component.app().getPrimaryFavorites()) {
         PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
         try {
            int code = phoneUtil.parse(fav.getDescription(), null).getCountryCode();
            fav.setCode(String.valueOf(code));
            // Strips every non-digit, then drops as many leading digits as the code has: "+48 601
            // 234 567" becomes "48601234567", then "601234567".
            fav.setDescription(fav.getDescription().replaceAll("[^0-9]", "").substring(String.valueOf(code).length()));

         } catch (NumberParseException e) {
            temp.add(fav);
         }

      }
      App.component.app().getPrimaryFavorites().removeAll(temp);
   }

   @Override
   public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      // Id 0 queries phone rows; any other id, in practice 1, queries contacts.
      switch (id) {
         case 0:
            return new CursorLoader(this,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phoneProjection, null,
                    null, null);
         default:
            return new CursorLoader(this,
                    ContactsContract.Contacts.CONTENT_URI,
                    contactProjection,
                    null, null, null);
      }
   }

   @Override
   public void styleDialog(Dialog dialogToShow) {
      if (dialogToShow != null) {
         dialogToShow.show();
      }

   }

   @Override
   public void onLoaderReset(Loader<Cursor> loader) {
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      int id = loader.getId();
      switch (id) {
         case 0:
            // Rebuilt on each delivery of loader 0, so a reload does not mix in old numbers.
            phoneNumbersByContactId = new HashMap<>();
            if (data != null) {
               // The isClosed check guards the loop, since the cursor is closed here once it has
               // been read.
               while (!data.isClosed() && data.moveToNext()) {
                  Long contactId = data.getLong(0);
                  String phone = data.getString(1);
                  List<String> phonesPerId = null;
                  if (phoneNumbersByContactId.containsKey(contactId)) {
                     phonesPerId = phoneNumbersByContactId.get(contactId);
                  } else {
                     phonesPerId = new ArrayList<>();
                     phoneNumbersByContactId.put(contactId, phonesPerId);
                  }
                  phonesPerId.add(phone);
               }
               data.close();
            }
            // Loader 1 is started only after the phone map is complete, because its join reads
            // that map.
            LoaderManager.getInstance(this)
                    .initLoader(1, null, this);
            break;
         case 1:
            if (data != null) {
               while (!data.isClosed() && data.moveToNext()) {
                  Long contactId = data.getLong(0);
                  String name = data.getString(1);
                  List<String> phones = phoneNumbersByContactId.get(contactId);
                  // Contacts without a phone number are skipped; a contact with two numbers yields
                  // two Favorites sharing the same id and name.
                  if (phones != null) {
                     for (String phone : phones) {

                        contacts.add(new Favorite(contactId, name, phone));

                     }

                  }

               }

               data.close();
               sortContacts();
               // Sorting and normalising happen only for a non-null contacts cursor. With null
               // data, setPrimaryFavorites is never called.
               normalizeContacts(contacts);
            }
            break;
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

   public void setBlikRequest(BlikRequest req) {
      blikRequest = req;
   }

   /**
    * Skips the call when nothing has focus and prints any other exception's stack trace.
    */
   public void hideSoftInput(boolean forceShow) {
      try {
         if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   @Override
   protected void attachBaseContext(Context newBase) {
      super.attachBaseContext(App.localeWrapper.wrap(newBase));
   }

   public void setToolbarTitle(String title) {
      // Does nothing when no support action bar is set.
      if (getSupportActionBar() != null) getSupportActionBar().setTitle(title);
   }

   public void setRequestId(String request) {
      requestId = request;
   }

   /**
    * Back and the toolbar's navigation button both go to navigateBack. It steps back inside
    * the graph and finishes only from other destinations.
    */
   @Override
   public void onBackPressed() {

      navigateBack();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (App.component.app().isSecureScreen()) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
      }
      getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
      setContentView(R.layout.activity_blik_payment_request);
      UiHelpers.COMPANION.setupToolbar(
              this, R.id.activity_blik_payment_request_toolbar,
              this.getString(R.string.pro_ba_o_przelew), true);
      // A non-null requestId extra replaces the empty default; it is read before the views and
      // graph are set up.
      Intent intent = getIntent();
      if (intent != null && intent.getExtras() != null) {
         Bundle bundle = intent.getExtras();
         if (bundle.getString("requestId") != null) {
            requestId = bundle.getString("requestId");
         }
      }
      setupViews();
      blikRequest = new BlikRequest();
      App.component.app().getServiceManager().getUpdates().observe(
              this, new Observer<Long>() {

                 @Override
                 public void onChanged(Long value) {

                    // Only updates after the first replayed value are dispatched; the callback
                    // acts on auth orders, messages, BLIK requests, bank and operator switches and
                    // refreshes.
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
                                     return BlikPaymentRequestActivity.this;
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
      // The contact import runs only while no primary favorites are stored; otherwise the stored
      // list is used as it is and no loader starts.
      if (App.component.app().getPrimaryFavorites().size() <= 0)
         loadContacts();
   }

   @Override
   protected void onDestroy() {
      if (dialog != null) {
         dialog.dismiss();
      }
      // Also dismisses and clears the service manager's push dialog, so it does not outlive this
      // activity's window.
      PushNotificationHandler tmp = App.component.app().getServiceManager();
      if (tmp.dialog != null) {
         tmp.dialog.dismiss();
         tmp.dialog = null;
      }
      super.onDestroy();

   }

   @Override
   protected void onResume() {

      super.onResume();
   }

   /**
    * Hides the keyboard, looks up the controller again, then maps each sub-destination to its
    * parent. Add, details, confirm and reject return to the main request fragment, while the
    * contacts list returns to the add fragment. Any other destination, the main fragment included,
    * finishes the activity.
    */
   public void navigateBack() {
      hideSoftInput(false);
      navController = Navigation.findNavController(this, R.id.my_nav_host_fragment_blik_request);
      if (navController.getCurrentDestination().getId() == R.id.addBlikRequestFragment) {
         navController.navigate(R.id.action_addBlikRequestFragment_to_blikRequestMainFragment);
      } else if (navController.getCurrentDestination().getId() == R.id.blikRequestDetailsFragment) {
         navController.navigate(R.id.action_blikRequestDetailsFragment_to_blikRequestMainFragment);
      } else if (navController.getCurrentDestination().getId() == R.id.blikRequestContactsListFragment) {
         navController.navigate(R.id.action_blikRequestContactsListFragment_to_addBlikRequestFragment);
      } else if (navController.getCurrentDestination().getId() == R.id.blikRequestConfirmFragment) {
         navController.navigate(R.id.action_blikRequestConfirmFragment_to_blikRequestMainFragment);
      } else if (navController.getCurrentDestination().getId() == R.id.blikRequestRejectFragment) {
         navController.navigate(R.id.action_blikRequestRejectFragment_to_blikRequestMainFragment);
      } else {
         navController.getCurrentDestination().getId();

         finish();
      }
   }

   public MyToolbar getToolbar() {
      return toolbar;
   }

   public BlikRequest getBlikRequest() {
      return blikRequest;
   }

   public void hideKeyboard() {
      View view = getCurrentFocus();
      if (view != null) {
         InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
         imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
   }

   public String getRequestId() {
      return requestId;
   }
}
