/*
 * Runs the final PIN step of device registration: the user enters a PIN on a dialer, it is checked
 * and compared with the PIN held in registerData, and a match is sent to the repository's activate
 * call. onViewCreated sets up the views and the confirm button, then loads registerData, and for a
 * fixed list of bank codes makes sure READ_PHONE_STATE is granted before device info is collected.
 * For bank code 9511, a text watcher replaces the confirm button and checks the PIN as soon as six
 * characters are typed. The activate reply is parsed in setData and always leads to
 * RegisterPhase5Fragment, with a success or failure bundle. Validation alerts share the pinDialog
 * field, so a new alert first dismisses the one already showing.
 */
package pl.alnedex.mobile2.fragment.register;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.gson.GsonBuilder;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.OperationResult;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.model.Setting;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewDialer;
import pl.alnedex.mobile2.view.MyNewFingerprintDialerButton;

public class RegisterPhase4Fragment extends Fragment {

   /**
    * Style resource id; initViews replaces the LightTheme default with the id from
    * resolveThemeResId, and applyStyles compares against LightTheme.
    */
   int theme;
   RegisterDeviceActivity activity;
   NavController navController;
   private View rootView;
   private RegisterData registerData;
   private MyNewDialer pinDialer;
   private MyNewButton confirmButton;
   private Dialog loadingDialog;
   private RelativeLayout stepLayout;
   private TextView stepText;
   private TextView stepLabel;
   private FrameLayout toolbarMenu;
   private TextView toolbarText;
   private ImageView toolbarImage;
   /**
    * Replaced in initViews by the text2pom attribute of the resolved theme.
    */
   private String textColor = "#414141";

   private TextView pinLabel;
   private MyNewFingerprintDialerButton fingerprintButton;

   /**
    * The "0000" default holds only until onViewCreated reads the bank_knr resource. The value
    * picks the 9511 PIN mode and is passed to activate.
    */
   private String bankCode = "0000";

   /**
    * Overwritten on every getInfoDialog call, so it only ever holds the params of the latest
    * alert.
    */
   private ConfirmDialogParams infoDialog = null;
   /**
    * The alert currently on screen; each validation branch dismisses it before assigning a new
    * one, so alerts do not pile up.
    */
   private Dialog pinDialog = null;
   /**
    * onRequestPermissionsResult reacts only to results carrying this request code.
    */
   private final int phoneStateRequestCode = 0;

   public RegisterPhase4Fragment() {
      theme = R.style.LightTheme;
      bankCode = "0000";
   }

   @Nullable
   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      return inflater.inflate(R.layout.fragment_register_phase4, container, false);
   }

   /**
    * The dialog cannot be cancelled: allow requests the permission again, deny closes the
    * activity.
    */
   public void showPhonePermissionDialog() {
      // Uses the host activity as context, so this must not run before onViewCreated has assigned
      // activity.
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
      alertDialogBuilder.setMessage(getString(R.string.zezwol_na_dostep_do_telefonu));

      alertDialogBuilder.setPositiveButton(getString(R.string.tak), (dialog, which) -> onAllowClick(dialog, which));

      alertDialogBuilder.setNegativeButton(getString(R.string.nie), (dialog, which) -> onDenyClick(dialog, which));

      // Back presses and outside touches cannot close the dialog, so the user must answer with one
      // of the two buttons.
      alertDialogBuilder.setCancelable(false);

      AlertDialog alert = alertDialogBuilder.create();
      alert.show();
   }

   @SuppressLint("MissingPermission")
   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // Only a result with exactly one grant entry is acted on, so an empty array from an
      // interrupted request does nothing. A denial shows the permission dialog again, and a grant
      // starts the activity's device info collection.
      switch (requestCode) {
         case phoneStateRequestCode:
            if (grantResults.length == 1) {

               if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                  showPhonePermissionDialog();
               } else {
                  activity.collectDeviceInfo();
               }
            }
            break;
      }
   }

   @Override
   public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      rootView = view;
      // The host must be a RegisterDeviceActivity; any other host makes this cast throw
      // ClassCastException.
      activity = (RegisterDeviceActivity) getActivity();
      bankCode = getResources().getString(R.string.bank_knr);
      // initViews must run before setupConfirmButton, because it assigns confirmButton and
      // pinDialer, which the listener setup and the listener use.
      initViews(view);
      setupConfirmButton();

      try {
         // Navigation arguments under the key "register" take precedence, and the activity's
         // getRegistration() result is the fallback. Any exception here finishes the activity.
         registerData = getArguments() != null ? getArguments().getParcelable("register") : activity.getRegistration();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         activity.finish();
      }

      if (registerData == null) {
         activity.finish();
      }

      // these banks need the phone state permission before registration
      try {
         // The code is read from the activity's registration, not from the bankCode field. It is
         // trimmed and compared case-insensitively, so " 9043 " matches. A null registration or
         // bank code throws here, and the catch below then skips the whole permission step.
         if (activity.getRegistration().getBankCode().trim().equalsIgnoreCase("9043")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("8805")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("8136")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("8784")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("9639")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("9221")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("8092")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("9256")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("8112")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("9291")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("8233")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("9511")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("8944")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("9116")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("8769")
             || activity.getRegistration().getBankCode().trim().equalsIgnoreCase("9011")
         ) {
            // Without the permission, the activity is asked to request it. With it already
            // granted, device info is collected at once.
            if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
               activity.askPhoneStatePermission();
            } else {
               activity.collectDeviceInfo();
            }
         }
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }

      // initViews adds its length watcher only for other banks, so each bank gets exactly one of
      // the two text watchers.
      if (bankCode.equalsIgnoreCase("9511")) {
         setupPinWatcher();
      }
   }

   private void onAllowClick(DialogInterface dialog, int which) {
      // The allow button asks the activity to request the permission again, and the result comes
      // back through the permission flow.
      activity.requestPhoneStatePermission();
   }

   private void onDenyClick(DialogInterface dialog, int which) {
      activity.finish();
   }

   private void initViews(View view) {
      // Looked up once through the activity's nav host; submitPin's reply handler navigates with
      // it later.
      navController = Navigation.findNavController(activity, R.id.register_nav_host_fragment);

      theme = R.style.LightTheme;
      try {
         // If theme resolution throws, the catch leaves theme at LightTheme.
         theme = App.component.clock().resolveThemeResId(activity);
      }
    catch (Exception ex) {

    }

      // Reads text2pom from the resolved theme as a string; recycle() returns the TypedArray to
      // the system pool and must follow the read.
      TypedArray types = activity.getTheme().obtainStyledAttributes(theme, new int[] { R.attr.text2pom });
      textColor = types.getString(0);
      types.recycle();
      toolbarImage = view.findViewById(R.id.new_toolbar_image);
      toolbarText = view.findViewById(R.id.new_toolbar_text);
      toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
      setupToolbar();
      stepLayout = view.findViewById(R.id.krok4_rl);
      stepText = view.findViewById(R.id.krok4_rl_text);
      stepLabel = view.findViewById(R.id.krok4_text);
      applyStyles();
      // Created once here; the ScreenHost's refresh() shows it and setData dismisses it.
      loadingDialog = AppUtils.createWaitDialog(getActivity(), false);
      pinLabel = view.findViewById(R.id.register4_label);
      pinDialer = view.findViewById(R.id.register4_dialer);
      fingerprintButton = pinDialer.getNewFingerprintDialerButton();
      // INVISIBLE hides the fingerprint button while still keeping its space in the dialer layout.
      fingerprintButton.setVisibility(View.INVISIBLE);
      if (!bankCode.equalsIgnoreCase("9511")) {
         pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

               // The hint label is visible whenever the length is outside 5 to 20 inclusive: an
               // empty field or 4 characters show it, 5 hides it, and 21 shows it again.
               if (s.length() < 5 || s.length() > 20) {
                  pinLabel.setVisibility(View.VISIBLE);
               } else {
                  pinLabel.setVisibility(View.GONE);
               }
            }
         });
      }
      confirmButton = view.findViewById(R.id.register4_potwierdz_button);
   }

   private void setupToolbar() {
      toolbarText.setText(getString(R.string.aktywacja_konta));
      toolbarMenu.setVisibility(View.GONE);
      // The toolbar back image is tinted with the accent colour, and a tap on it goes back through
      // the activity.
      DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
      toolbarImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            activity.onBackPressed();
         }
      });
   }

   private void applyStyles() {
      ((GradientDrawable) stepLayout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());

      // The step text is white in either theme.
      if (theme == R.style.LightTheme) {
         stepText.setTextColor(Color.parseColor("#ffffff"));
      }
      else {
         stepText.setTextColor(Color.parseColor("#ffffff"));
      }

      stepLabel.setTypeface(null, Typeface.BOLD);
   }

   private void setupConfirmButton() {
      confirmButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Checks run in a fixed order: length, then isNotTooSequential, then the match with
            // the stored PIN. The first failure clears the input, shows its own message and stops.
            String pin = pinDialer.getPin();

            // The accepted range is 5 to 20 characters inclusive; for example "1234" fails here
            // with the zpin2 message before any other check.
            if (pin.length() < 5 || pin.length() > 20) {
               pinDialer.getInputEditText().setText("");
               // No alert is built once the activity is finishing or destroyed, since showing a
               // dialog on a window that is going away can throw.
               if (activity.isFinishing() || activity.isDestroyed()) {
                  return;
               }
               if (pinDialog != null && pinDialog.isShowing()) {
                  pinDialog.dismiss();
               }
               pinDialog = AppUtils.createAlertDialog(getInfoDialog(getString(R.string.zpin2)));
               activity.styleDialog(pinDialog);
               return;
            }

            // A PIN that isNotTooSequential rejects gets the prosty_pin message instead of being
            // compared.
            if (!App.component.clock().isNotTooSequential(pin)) {

               pinDialer.getInputEditText().setText("");
               if (activity.isFinishing() || activity.isDestroyed()) {
                  return;
               }
               if (pinDialog != null && pinDialog.isShowing()) {
                  pinDialog.dismiss();
               }
               pinDialog = AppUtils.createAlertDialog(getInfoDialog(getString(R.string.prosty_pin)));
               activity.styleDialog(pinDialog);
               return;
            }

            // The field is cleared before the comparison, so on a mismatch the user starts over;
            // the local pin still holds the typed value.
            pinDialer.getInputEditText().setText("");
            // Compares the trimmed PIN with registerData.getPin() ignoring case. A null stored PIN
            // never matches, because equalsIgnoreCase(null) returns false.
            if (pin.trim().equalsIgnoreCase(registerData.getPin())) {
               submitPin(pin);
            }
            else {
               if (activity.isFinishing() || activity.isDestroyed()) {
                  return;
               }
               if (pinDialog != null && pinDialog.isShowing()) {
                  pinDialog.dismiss();
               }
               pinDialog = AppUtils.createAlertDialog(getInfoDialog(getString(R.string.wprowadzone_kody_pin_niezgodne)));
               activity.styleDialog(pinDialog);
            }
         }
      });
   }

   // bank 9511: no confirm button, a 6-digit PIN is checked as soon as it is entered
   private void setupPinWatcher() {
      // Hides the hint label and the confirm button, and drops the click listener that
      // setupConfirmButton attached, so the only way to submit is this watcher.
      if (bankCode.equalsIgnoreCase("9511")) {
         pinLabel.setVisibility(View.GONE);
         confirmButton.setVisibility(View.GONE);
         confirmButton.setOnClickListener(null);
         pinDialer.getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

               // Acts only at exactly six characters. Clearing the field inside this callback
               // fires it again with length 0, which falls through without doing anything.
               if (s.length() == 6) {
                  String pin = s.toString();

                  // The 5 to 20 length check is not needed here, since six lies inside that range;
                  // the sequence and match checks mirror the confirm button path.
                  if (!App.component.clock().isNotTooSequential(pin)) {
                     pinDialer.getInputEditText().setText("");
                     if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                     }
                     if (pinDialog != null && pinDialog.isShowing()) {
                        pinDialog.dismiss();
                     }
                     pinDialog = AppUtils.createAlertDialog(getInfoDialog(getString(R.string.prosty_pin)));
                     activity.styleDialog(pinDialog);
                     return;
                  }

                  pinDialer.getInputEditText().setText("");
                  if (pin.trim().equalsIgnoreCase(registerData.getPin())) {
                     submitPin(pin);
                  }
                  else {
                     if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                     }
                     if (pinDialog != null && pinDialog.isShowing()) {
                        pinDialog.dismiss();
                     }
                     pinDialog = AppUtils.createAlertDialog(getInfoDialog(getString(R.string.wprowadzone_kody_pin_niezgodne)));
                     activity.styleDialog(pinDialog);
                  }
               }
            }
         });
      }
   }

   /**
    * Passes the PIN, the bank code and the activity's collected device data to the registration service.
    * The ScreenHost supplies only the host activity, the loading dialog and the result callback,
    * and every other member returns null.
    */
   private void submitPin(String pin) {
      try {
         // Any exception thrown straight out of activate is only printed. The reply arrives later
         // through setData on the anonymous ScreenHost.
         App.component.repository().activate(registerData, pin, bankCode, activity.getDeviceInfo(), new ScreenHost<String>() {
            @Override
            public Customer getUser() {
               return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
               return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
               return null;
            }

            @Override
            public void refresh() {
               loadingDialog.show();
            }

            @Override
            public ViewGroup getContainer() {
               return null;
            }

            @Override
            public boolean isActive() {
               // Always reports the screen as active, whatever state the fragment is in.
               return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
               return activity;
            }

            @Override
            public void setData(String args) {
               try {
                  // response: "<result>#<status json>"
                  String[] chunks = args.split("#");
                  OperationResult response = new GsonBuilder().create().fromJson(chunks[1], OperationResult.class);
                  // The wait dialog is dismissed only while the activity is not finishing.
                  if (loadingDialog != null && !activity.isFinishing()) {
                     loadingDialog.dismiss();
                  }
                  // Success needs the JSON result to be "OK" and a first chunk that is neither
                  // "NOK" nor "error" (trimmed, any case). "OK#{result OK}" succeeds and
                  // "NOK#{result OK}" fails. A null getResult() throws into the outer catch.
                  if (response.getResult().equalsIgnoreCase("OK") && !chunks[0].trim().equalsIgnoreCase("NOK") && !chunks[0].trim().equalsIgnoreCase("error")) {
                     try {
                        if (chunks[0].trim().equalsIgnoreCase("OK")) {
                           // Only an exact "OK" first chunk under bank 9511 adds and saves the
                           // Setting("pin", "6").
                           if (bankCode.equalsIgnoreCase("9511")) {
                              App.component.app().getSettingItems().add(new Setting("pin", "6"));
                              App.component.app().saveSettingItems();
                           }
                        }

                        // Navigates only while this fragment is still the current destination,
                        // because the action id is defined from here and navigating from elsewhere
                        // would throw IllegalArgumentException.
                        if (navController.getCurrentDestination().getId() == R.id.registerPhase4Fragment) {
                           Bundle bundle = new Bundle();
                           // RegisterPhase5Fragment reads these keys: wynik as the success flag,
                           // and text1 to text3 as its three lines, where an empty string hides a
                           // line.
                           bundle.putBoolean("wynik", true);
                           bundle.putString("text1", getString(R.string.dodanie_konta_ok));
                           bundle.putString("text2", getString(R.string.mozesz_zalogowac_sie));
                           bundle.putString("text3", "");
                           navController.navigate(R.id.action_registerPhase4Fragment_to_registerPhase5Fragment, bundle);
                        }
                     }
                     catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }
                  else {
                     try {
                        // A non-empty last response message from the session goes into text2, with
                        // the retry hint in text3. Otherwise the retry hint moves to text2 and
                        // text3 stays empty. A null message throws into the catch, and then no
                        // navigation happens.
                        if (!App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                           Bundle bundle = new Bundle();
                           bundle.putBoolean("wynik", false);
                           bundle.putString("text1", getString(R.string.dodanie_konta_err));
                           bundle.putString("text2", App.component.session().getSession().getLastResponse().getMessage());
                           bundle.putString("text3", getString(R.string.wykonaj_ponownie));
                           navController.navigate(R.id.action_registerPhase4Fragment_to_registerPhase5Fragment, bundle);
                        }
                        else {
                           Bundle bundle = new Bundle();
                           bundle.putBoolean("wynik", false);
                           bundle.putString("text1", getString(R.string.dodanie_konta_err));
                           bundle.putString("text2", getString(R.string.wykonaj_ponownie));
                           bundle.putString("text3", "");
                           navController.navigate(R.id.action_registerPhase4Fragment_to_registerPhase5Fragment, bundle);
                        }
                     }
                     catch (Exception ex) {
                        ex.printStackTrace();
                     }
                  }
               }
               catch (Exception ex) {
                  ex.printStackTrace();
                  // a reply without a readable status still closes the wait dialog
                  if (loadingDialog != null && !activity.isFinishing()) {
                     loadingDialog.dismiss();
                  }
               }
            }
         });
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Builds alert params with an empty title, the given message, an "ok" positive label and an
    * empty negative label. Both colours are the accent colour, and every callback does nothing.
    * The result is stored in infoDialog and also returned.
    */
   private ConfirmDialogParams getInfoDialog(String message) {
      String positiveTitle = getString(R.string.ok);
      infoDialog = new ConfirmDialogParams(
          activity, "", message, positiveTitle, "",
          ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(),
          true, new DialogCallbacks() {
         @Override
         public void onPositiveClick() {

         }

         @Override
         public void onNegativeClick() {

         }

         @Override
         public void onNeutralClick() {

         }

         @Override
         public void onDismiss() {

         }
      }
      );

      return infoDialog;
   }
}
