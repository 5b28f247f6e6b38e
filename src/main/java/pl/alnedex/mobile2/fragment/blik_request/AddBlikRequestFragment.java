/*
 * Shows a form for creating a BLIK payment request: a sender account chosen from the settings,
 * plus the recipient's phone prefix and number, name, title and amount. When a phone field loses
 * focus, or the user taps send, the number goes to the repository through lookupRecipient. The
 * background check only updates a label, while a send opens the details screen once the number
 * checks out. The contact button either reuses cached favorites or runs two chained cursor
 * loaders, phone numbers and then contacts, which are merged, sorted, cleaned and stored as
 * primary favorites before the contact list opens. Form values are kept in the host activity's
 * BlikRequest, so populateForm can restore them when the user comes back to this screen.
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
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
import java.util.Objects;
import java.util.Set;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;

/**
 * Acts as its own LoaderCallbacks so that loader 0 (phone numbers) can start loader 1 (contact
 * names) once it finishes.
 */
public class AddBlikRequestFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    @Nullable
    private ConstraintLayout rootLayout;

    @Nullable
    private MyTextView senderLabel;

    @Nullable
    private ConstraintLayout senderBillItem;

    @Nullable
    private ImageView senderBillItemImage;

    @Nullable
    private MyTextView senderBillItemTitle;

    @Nullable
    private TextView senderBillItemAccount;

    @Nullable
    private TextView senderBillItemBalance;

    @Nullable
    private ConstraintLayout recipientFullForm;

    @Nullable
    private EditText recipientPrefixField;

    @Nullable
    private EditText recipientPhoneField;

    @Nullable
    private ImageView recipientContractorImage;

    @Nullable
    private EditText recipientNameField;

    @Nullable
    private EditText titleField;

    @Nullable
    private EditText amountField;

    @Nullable
    private MyButton sendButton;

    private AppUtils.DialogWrapper waitDialog;

    private MedicalRecord selectedAccount;

    private int retryCount = 0;
    private int attemptCount = 0;
    private MedicalRecord fallbackAccount = null;

    /**
     * Set in onViewCreated by casting getActivity(), so the host must be a
     * BlikPaymentRequestActivity. Most handlers read and write the request through it.
     */
    BlikPaymentRequestActivity activity;

    private View rootView = null;

    /**
     * Maps a contact id to every number stored for it. Loader 0 rebuilds it on each load and
     * loader 1 reads it to pair names with numbers.
     */
    private Map<Long, List<String>> contactPhones = new HashMap<>();
    private TextView phoneResultLabel;
    /**
     * Holds the one info dialog in use. Each error path dismisses it if it is showing and then
     * replaces it, so only one error dialog is on screen at a time.
     */
    private Dialog errorDialog = null;
    /**
     * Stays empty until populateForm or populateSenderAccount finds an account. If it is still
     * empty after that search, the activity is finished.
     */
    private String selectedAccountNumber = "";
    /**
     * Overwritten by every createInfoDialog call and holds the most recently built dialog
     * parameters.
     */
    private ConfirmDialogParams messageDialog = null;
    private ConfirmDialogParams confirmDialog = null;
    private ConfirmDialogParams alertDialog = null;

    /**
     * Filled by loader 1 with one entry per contact number, then sorted, cleaned and deduplicated
     * before it is copied into the app's primary favorites.
     */
    protected ArrayList<Favorite> contacts = new ArrayList<Favorite>();
    /**
     * Contact passed in the fragment arguments.
     */
    private Favorite preselectedContact = null;
    /**
     * Bank matching the customer's bank id.
     */
    private Bank selectedCurrency = null;

    /**
     * onLoadFinished reads these columns by index (0 for the contact id, 1 for the number), so
     * their order must not change.
     */
    public static String[] phoneProjection =
            new String[]{
                    Phone.CONTACT_ID, // 0
                    Phone.NUMBER,     // 1
            };

    /**
     * Loader 1 reads index 0 as the contact id and index 1 as the display name. The photo column
     * at index 2 is requested but not read.
     */
    public static String[] contactProjection =
            new String[]{
                    Contacts._ID,          // 0
                    Contacts.DISPLAY_NAME, // 1
                    Contacts.PHOTO_URI,    // 2
            };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_blik_request, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        bindViews(view);
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        activity = (BlikPaymentRequestActivity) getActivity();

        // Settings are loaded for the current order id before the bank lookup below, which reads
        // getSettings().
        App.component.app().loadSettings(App.component.session().getCurrentOrder().getId());

        // selectedCurrency stays null when no bank id matches or the lookup throws. The "0"
        // default-account branch of populateForm and populateSenderAccount reads its account
        // number, and picks no account while it is null.
        try {
            if (App.component.app().getSettings() != null) {
                for (Bank bank : App.component.app().getSettings().getBanks()) {
                    // A bank is chosen when its id equals the current order id, ignoring case, and
                    // the first match wins.
                    if (bank.getId().equalsIgnoreCase(App.component.session().getCurrentOrder().getId())) {
                        selectedCurrency = bank;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The preselected contact is read before populateSenderAccount, because that method copies
        // it into the phone and name fields.
        if(getArguments() != null) {
            preselectedContact = getArguments().getParcelable("contact");
        }

        // An existing request means the user is returning, for example from the contact list, so
        // its values are restored. Otherwise only the sender account and any preselected contact
        // are filled in.
        if (activity.getBlikRequest() != null) {
            populateForm(activity.getBlikRequest());
        } else {
            populateSenderAccount();
        }

        // Listeners are attached after the fields are populated, so the requestFocus calls made
        // while populating do not reach the focus handlers.
        bindListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing every view reference keeps the fragment from holding the destroyed view
        // hierarchy while it stays alive, for example on the back stack.
        rootLayout = null;
        senderLabel = null;
        senderBillItem = null;
        senderBillItemImage = null;
        senderBillItemTitle = null;
        senderBillItemAccount = null;
        senderBillItemBalance = null;
        recipientFullForm = null;
        recipientPrefixField = null;
        recipientPhoneField = null;
        recipientContractorImage = null;
        recipientNameField = null;
        titleField = null;
        amountField = null;
        sendButton = null;

        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes any wait dialog opened by lookupRecipient or onPickContactClicked so that it is
        // not left on screen after the fragment pauses.
        if (waitDialog != null) waitDialog.dismissIfShown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Any exception while hiding the keyboard is printed and not rethrown, so it cannot
            // interrupt onDestroy.
            activity.hideSoftInput(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews(@NonNull View view) {
        // The wait dialog is created once per view and shared by the lookup and the contact
        // loading.
        waitDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);
        rootLayout = view.findViewById(R.id.blik_request_root);
        senderLabel = view.findViewById(R.id.blik_request_sender_label);
        senderBillItem = view.findViewById(R.id.blik_request_sender_bill_item);
        senderBillItemImage = view.findViewById(R.id.blik_request_sender_bill_item_image);
        senderBillItemTitle = view.findViewById(R.id.blik_request_sender_bill_item_title);
        senderBillItemAccount = view.findViewById(R.id.blik_request_sender_bill_item_account);
        senderBillItemBalance = view.findViewById(R.id.blik_request_sender_bill_item_balance);

        recipientFullForm = view.findViewById(R.id.blik_request_recipient_full_form);
        recipientPrefixField = view.findViewById(R.id.blik_request_recipient_phone_number_prefix);
        recipientPhoneField = view.findViewById(R.id.blik_request_recipient_phone_number);
        phoneResultLabel = view.findViewById(R.id.blik_request_recipient_phone_number_result);
        // Kept hidden until a focus-loss check or a background lookup has a result to show.
        phoneResultLabel.setVisibility(View.GONE);
        recipientContractorImage =
                view.findViewById(R.id.blik_request_recipient_full_form_contractor_image_view);
        recipientNameField = view.findViewById(R.id.blik_request_recipient_full_form_name_1);
        titleField = view.findViewById(R.id.blik_request_title);
        amountField = view.findViewById(R.id.blik_request_amount);
        // The amount field gets a DecimalInputWatcher that reacts as the user types. validateForm
        // still parses the text again on send.
        amountField.addTextChangedListener(new DecimalInputWatcher(amountField, activity));

        sendButton = view.findViewById(R.id.blik_request_send_button);
    }

    private void bindListeners() {
        recipientPrefixField.setOnFocusChangeListener((v, hasFocus) -> {
            onPrefixFocusChange(v, hasFocus);
        });

        recipientPhoneField.setOnFocusChangeListener((v, hasFocus) -> {
           onPhoneNumberFocusChange(v, hasFocus);
        });

        recipientContractorImage.setOnClickListener((view) -> {
            onPickContactClicked(view);
        });

        sendButton.setOnClickListener((view) -> {
            onSendClicked(view);
        });
    }

    /**
     * Runs only when the prefix field loses focus. Prefix "48" and number "600700800" are checked
     * as "+48600700800". If that parses, both parts are stored in the activity's request and sent
     * to the lookup as "48 600700800" in background mode. If it does not parse, the label turns
     * red with the unavailable message.
     */
    private void onPrefixFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
            if(isValidPhoneNumber("+" + recipientPrefixField.getText().toString() + recipientPhoneField.getText().toString())) {
                activity.getBlikRequest().setPhonePrefix(recipientPrefixField.getText().toString());
                activity.getBlikRequest().setPhoneNumber(recipientPhoneField.getText().toString());

                lookupRecipient(activity.getBlikRequest().getPhonePrefix() + " " + activity.getBlikRequest().getPhoneNumber() , "P2PR", true);
            } else {
                phoneResultLabel.setVisibility(View.VISIBLE);
                phoneResultLabel.setText(getString(R.string.blik_numer_niedostepny));
                phoneResultLabel.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Uses the same logic as onPrefixFocusChange, so leaving either phone field triggers the same
     * check on the combined number.
     */
    private void onPhoneNumberFocusChange(View v, boolean hasFocus) {
        if(!hasFocus) {
            if(isValidPhoneNumber("+" + recipientPrefixField.getText().toString() + recipientPhoneField.getText().toString())) {
                activity.getBlikRequest().setPhonePrefix(recipientPrefixField.getText().toString());
                activity.getBlikRequest().setPhoneNumber(recipientPhoneField.getText().toString());

                lookupRecipient(activity.getBlikRequest().getPhonePrefix() + " " + activity.getBlikRequest().getPhoneNumber() , "P2PR", true);
            } else {
                phoneResultLabel.setVisibility(View.VISIBLE);
                phoneResultLabel.setText(getString(R.string.blik_numer_niedostepny));
                phoneResultLabel.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Checks whether the recipient number is active. A background check only updates the
     * result label; otherwise the wait dialog is shown and the details screen opened on success.
     */
    private void lookupRecipient(String phoneNumber, String smsType, boolean isBackgroundReq) {
       // The anonymous ScreenHost passes this fragment's activity and the active customer to the
       // repository, and receives the result string in setData.
       App.component.repository().fetchContacts(phoneNumber, smsType, new ScreenHost<String>() {
           @Override
           public AppCompatActivity getHostActivity() {
               return activity;
           }

           @Override
           public Customer getUser() {
               return App.component.app().findActiveItem();
           }

           @Override
           public boolean isActive() {
               return true;
           }

           @Override
           public ViewGroup getContainer() {
               return null;
           }

           @Override
           public void refresh() {
                // Only a foreground request (a send) shows the wait dialog; background checks run
                // without blocking the screen.
                if(!isBackgroundReq)  {
                    if (waitDialog != null) waitDialog.show();
                }
           }

           @Override
           public void setData(String data) {
               // The wait dialog is dismissed only for foreground requests and only while the
               // activity is not finishing.
               if(!isBackgroundReq) {
                   if (waitDialog != null && !activity.isFinishing())
                       waitDialog.dismissIfShown();
               }

                // A success needs the session's last response result to equal "OK", and the
                // returned data must not be "NOK" or "error" once it is trimmed and case is
                // ignored. Anything else shows the last response message in an error dialog.
                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error")) {
                    try {
                       // In background mode, "inactive" shows the red unavailable label and any
                       // other successful value shows the available label in the accent color.
                       // Either way the method returns without navigating.
                       if(isBackgroundReq) {
                           if(data.trim().equalsIgnoreCase("inactive")) {
                               phoneResultLabel.setVisibility(View.VISIBLE);
                               phoneResultLabel.setText(getString(R.string.blik_numer_niedostepny));
                               phoneResultLabel.setTextColor(Color.RED);
                           } else {
                               phoneResultLabel.setVisibility(View.VISIBLE);
                               phoneResultLabel.setText(getString(R.string.blik_numer_dostepny));
                               phoneResultLabel.setTextColor(ThemeColors.getInstance().getAccentColor());
                           }
                           return;
                       }

                       // A foreground "inactive" result always ends with a newly built error
                       // dialog, dismissing any one already showing. Focus then goes back to the
                       // phone field so the user can correct the number.
                       if(data.trim().equalsIgnoreCase("inactive")) {
                           if (!activity.isFinishing() && !activity.isDestroyed()) {
                               if (errorDialog == null) {
                                   errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.blik_numer_niedostepny)));
                                   activity.styleDialog(errorDialog);
                               } else {
                                   if (!errorDialog.isShowing()) {
                                       errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.blik_numer_niedostepny)));
                                       activity.styleDialog(errorDialog);
                                   } else {
                                       errorDialog.dismiss();
                                       errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.blik_numer_niedostepny)));
                                       activity.styleDialog(errorDialog);
                                   }
                               }
                           }

                           recipientPhoneField.requestFocus();
                           return;
                       }

                       // Any other successful result counts as an active number, and the request
                       // details screen opens.
                       navigateToRequestDetails();

                    } catch (Exception e) {}
                } else {
                    // The error dialog is skipped while the activity is finishing or destroyed,
                    // because a dialog cannot be shown for it then.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                        errorDialog = AppUtils.createAlertDialog(createInfoDialog(App.component.session().getSession().getLastResponse().getMessage()));
                        activity.styleDialog(errorDialog);
                    }
                }
           }

           @Override
           public MutableLiveData<Customer> getUserLiveData() {
               return null;
           }

           @Override
           public MedicalRecord getCurrentPost() {
               return null;
           }
       });
    }

    /**
     * Runs validateForm first, which stops at the first invalid field. After that the name, number
     * and prefix are copied into the activity's request as typed, and a foreground lookup starts
     * only when the number is not blank.
     */
    private void onSendClicked(View view) {
        if(validateForm()) {
            if(activity.getBlikRequest() != null) {
                activity.getBlikRequest().setRecipientName(recipientNameField.getText().toString());
                activity.getBlikRequest().setPhoneNumber(recipientPhoneField.getText().toString());
                activity.getBlikRequest().setPhonePrefix(recipientPrefixField.getText().toString());
            }

            activity.hideKeyboard();

            if(!activity.getBlikRequest().getPhoneNumber().trim().equalsIgnoreCase("")) {
                // Foreground mode (false) means a successful lookup goes on to
                // navigateToRequestDetails.
                lookupRecipient(activity.getBlikRequest().getPhonePrefix() + " " + activity.getBlikRequest().getPhoneNumber() , "P2PR", false);
            }
        }
    }

    /**
     * Checks the fields in this order: phone number, name, title, empty amount, amount format,
     * amount above zero, and amount no more than 500. The first failure shows its message, focuses
     * the field and returns false. As a side effect, a number that parses is written to the
     * activity's request as the parsed country code plus digits only.
     */
    private boolean validateForm() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // With a null default region, libphonenumber only accepts numbers that start with "+",
            // which is why "+" is added before the prefix. Prefix "48" with "600-700-800" parses
            // with country code 48.
            int countryCode = phoneUtil.parse("+" + recipientPrefixField.getText().toString() + recipientPhoneField.getText().toString(), null).getCountryCode();
            activity.getBlikRequest().setPhonePrefix(String.valueOf(countryCode));
            String num = recipientPhoneField.getText().toString();

            // Removes every non-digit, so "600-700-800" is stored as "600700800".
            num = num.replaceAll("[^0-9]", "");

            activity.getBlikRequest().setPhoneNumber(num);
        } catch (NumberParseException e) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.nieprawidlowy_numer)));
                activity.styleDialog(errorDialog);
            }

            recipientPhoneField.requestFocus();

            return false;
        }

        if (recipientNameField.getText().toString().trim().equalsIgnoreCase("")) {

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.odbiorca_pusty)));
                activity.styleDialog(errorDialog);
            }

            recipientNameField.requestFocus();

            return false;
        }

        if (titleField.getText().toString().trim().equalsIgnoreCase("")) {

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.tytul_pusty)));
                activity.styleDialog(errorDialog);
            }

            titleField.requestFocus();

            return false;
        }

        if (amountField.getText().toString().trim().equalsIgnoreCase("")) {

            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.kwota_pusta)));
                activity.styleDialog(errorDialog);
            }

            amountField.requestFocus();

            return false;
        } else {
            Float amount = 0.0f;

            try {
                // Commas become dots and all whitespace is removed before parsing. For example
                // "12,50" gives 12.5, which passes, while "1 234,50" gives 1234.5 and is rejected
                // by the 500 limit below.
                amount = Float.valueOf(amountField.getText().toString().replace(",", ".").replaceAll("\\s",""));
            } catch (Exception e) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                    errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.nieprawidlowa_kwota)));
                    activity.styleDialog(errorDialog);
                }

                amountField.requestFocus();

                return false;
            }


            if (amount <= 0.0f) {

                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                    errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.kwota_wieksza_od_0)));
                    activity.styleDialog(errorDialog);
                }

                amountField.requestFocus();

                return false;
            }

            if (amount > 500f) {

                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                    errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.wprowadzona_kwota_za_wysoka_blik)));
                    activity.styleDialog(errorDialog);
                }

                amountField.requestFocus();

                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when libphonenumber can parse the string, which requires a leading "+" because
     * the region is null. It does not call isValidNumber, so a parseable but unassigned number
     * still passes.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            phoneUtil.parse(phoneNumber, null).getCountryCode();
        } catch (NumberParseException e) {
            return false;
        }

        return true;
    }

    /**
     * Chooses the sender account and then restores the saved request into the form. A
     * receiving-account setting of "0" picks the first account whose trimmed number matches
     * selectedCurrency's account (ignoring case) and that also has type "RA", is not blocked, uses
     * PLN and has BLIK or BLIK requests enabled. Any other setting picks the first account whose
     * trimmed number equals that setting.
     */
    private void populateForm(BlikRequest blikRequest){
        if(App.component.app().getSettings().getReceivingAccount().equalsIgnoreCase("0")) {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if(selectedCurrency != null && record.getNumber().trim().equalsIgnoreCase(selectedCurrency.getAccount())  && record.getType().equalsIgnoreCase("RA")) {

                    if(!record.isBlocked() && record.getCurrency().equalsIgnoreCase("PLN")) {
                        if(record.isBlikEnabled() || record.isBlikRequestEnabled()) {
                            selectedAccount = record;
                            selectedAccountNumber = selectedAccount.getNumber();
                            break;
                        }
                    }
                }
            }
        } else {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if(record.getNumber().trim().equalsIgnoreCase(App.component.app().getSettings().getReceivingAccount())) {
                    selectedAccount = record;
                    selectedAccountNumber = selectedAccount.getNumber();
                    break;
                }
            }
        }

        // If no account was found, the activity is finished instead of showing a form without a
        // sender.
        if(selectedAccount != null && !selectedAccountNumber.trim().equalsIgnoreCase("")) {
            try {
                senderBillItemTitle.setText(Objects.requireNonNull(selectedAccount).getName());
                senderBillItemAccount.setText(selectedAccount.getDisplayNumber());
                // Shows the available-funds text followed by the raw balance and the currency
                // code, for example "… 150.0 PLN".
                senderBillItemBalance.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount.getBalance() + " " + selectedAccount.getCurrency()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            activity.finish();
        }

        // The phone fields are restored only when a number was saved. Focus goes to the number so
        // that leaving it later runs the background check.
        if(!blikRequest.getPhoneNumber().trim().equalsIgnoreCase("")) {
            recipientPrefixField.setText(blikRequest.getPhonePrefix());
            recipientPhoneField.setText(blikRequest.getPhoneNumber());
            recipientPhoneField.requestFocus();
        }

        recipientNameField.setText(blikRequest.getRecipientName());

        // The title and amount are made visible and filled only when non-blank. Blank values leave
        // those fields unchanged. All three getters must return non-null, since trim() is called
        // on them.
        if(!blikRequest.getTitle().trim().equalsIgnoreCase("")) {
            titleField.setVisibility(View.VISIBLE);
            titleField.setText(blikRequest.getTitle());
        }

        if(!blikRequest.getAmount().trim().equalsIgnoreCase("")) {
            amountField.setVisibility(View.VISIBLE);
            amountField.setText(blikRequest.getAmount());
        }
    }

    /**
     * Opens the contact list, loading the phone contacts first when no visible favorites are cached.
     * @param view clicked view.
     */
    private void onPickContactClicked(View view) {
        // Without READ_CONTACTS permission, no loader starts here, so contacts load only on a
        // later tap after the permission has been granted.
        int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);

        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if (waitDialog != null) waitDialog.show();

            // The typed name, title and amount are saved first so that populateForm can refill
            // them when the user returns from the contact list.
            activity.getBlikRequest().setRecipientName(recipientNameField.getText().toString());
            activity.getBlikRequest().setTitle(titleField.getText().toString());
            activity.getBlikRequest().setAmount(amountField.getText().toString());

            boolean contactsAvailable = false;
            for (Favorite fav : App.component.app().getPrimaryFavorites()) {
                if (fav.isVisible()) {
                    contactsAvailable = true;

                    break;
                }
            }

            // Cached favorites are reused only when at least one is visible. The list then opens
            // with an empty contactsListString and no contacts are queried.
            if (App.component.app().getPrimaryFavorites().size() > 0 && contactsAvailable) {
                if (waitDialog != null) {
                    waitDialog.dismissIfShown();
                }

                Bundle bundle = new Bundle();
                bundle.putString("contactsListString", "");

                Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request).navigate(R.id.action_addBlikRequestFragment_to_blikRequestContactsListFragment, bundle);
                return;
            }

            startContactsLoader();
        } else {
            // Require permission
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS},
                    3);
        }
    }

    /**
     * Starts loading the phone contacts.
     */
    private void startContactsLoader() {
        // Starts the chain with loader 0. onLoadFinished destroys each loader when it finishes, so
        // every tap that reaches here queries the contacts again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
    /**
     * Sort contacts list.
     */
    private void sortContacts() {
        if (contacts.size() > 0) {
            Collections.sort(contacts, new Comparator<Favorite>() {
                @Override
                public int compare(Favorite lhs, Favorite rhs) {
                    // Sorts names with a Polish-locale Collator, so accented letters fall in their
                    // alphabetic place rather than after "z" as they would in plain String order.
                    return Collator.getInstance(new Locale("pl", "PL")).compare(lhs.getName(), rhs.getName());
                }
            });
        }
    }

    /**
     * Method to remove duplicates from contact list.
     */
    public void removeDuplicateContacts() {
        // A LinkedHashSet keeps the first occurrence of each element, as judged by Favorite's
        // equals and hashCode, and keeps their order, so the sorted order survives deduplication.
        List<Favorite> l = new ArrayList<>();

        for (Favorite f : contacts ){
            l.add(f);
        }

        Set<Favorite> set = new LinkedHashSet<>(l);
        contacts.clear();
        contacts.addAll(set);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 queries phone numbers and any other id queries contacts, matching the two cases in
        // onLoadFinished.
        if (id != 0) {
            return new CursorLoader(getActivity(), Contacts.CONTENT_URI, contactProjection, null, null, null);
        }
        return new CursorLoader(getActivity(), Phone.CONTENT_URI, phoneProjection, null, null, null);
    }

    /**
     * Loaders callback method.
     * @param cursorLoader cursorLoader
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        final int token = cursorLoader.getId();
        switch (token) {
            case 0:
                // A fresh map is used on each load so that numbers from an earlier load are not
                // mixed in.
                contactPhones = new HashMap<>();

                if (cursor != null) {
                    // The isClosed check stops reading if the cursor has been closed.
                    while (!cursor.isClosed() && cursor.moveToNext()) {
                        long contactId = cursor.getLong(0);
                        String phoneNumber = cursor.getString(1);

                        List<String> list;
                        // Groups the numbers by contact. A contact with a mobile and a home number
                        // ends up with a two-item list under its id.
                        if (contactPhones.containsKey(contactId)) {
                            list = contactPhones.get(contactId);
                        } else {
                            list = new ArrayList<>();
                            contactPhones.put(contactId, list);
                        }

                        list.add(phoneNumber);
                    }
                    cursor.close();
                }

                // Loader 1 starts only after every number is in contactPhones, because its rows
                // are joined against that map.
                LoaderManager.getInstance(this).destroyLoader(0);
                LoaderManager.getInstance(this).initLoader(1, null, this);
                break;

            case 1:
                if (cursor != null) {
                    while (!cursor.isClosed() && cursor.moveToNext()) {
                        long contactId = cursor.getLong(0);
                        String contactName = cursor.getString(1);

                        List<String> list = contactPhones.get(contactId);
                        // Contacts with no phone number are skipped.
                        if (list == null) {
                            continue;
                        }

                        // Each number becomes its own Favorite, so a contact with two numbers
                        // shows up twice in the list.
                        for (String phoneNumber : list) {
                            contacts.add(new Favorite(contactId, contactName, phoneNumber));
                        }
                    }

                    cursor.close();

                    // Sorting runs before normalizePhoneNumbers, which goes on to deduplicate and
                    // open the contact list.
                    sortContacts();
                    normalizePhoneNumbers(contacts);
                }

                // The loader is destroyed so that the next tap builds a new one instead of reusing
                // the finished one.
                LoaderManager.getInstance(this).destroyLoader(1);
                break;
        }
    }

    /**
     * Strips "+48", dashes and spaces from each number. A leading zero is also dropped through the
     * integer parse, so "0600 700 800" becomes "600700800". Only a 9-digit result replaces the
     * description; other numbers, and any too large for an int, are kept as they were. Then the
     * list is deduplicated and the contact list opens.
     */
    private void normalizePhoneNumbers(ArrayList<Favorite> contacts) {
        ArrayList<Favorite> contactsList = new ArrayList<>();

        for(Favorite fav : contacts) {
            String number = fav.getDescription().replace("+48", "");
            number = number.replace("-", "");
            number = number.replace(" ","");

            try {
                Integer number_int = new Integer(Integer.parseInt(number));
                number = number_int.toString();
            } catch (Exception e) {}

            if (number.length() == 9) {
                fav.setDescription(number);
            }
        }

        removeDuplicateContacts();
        navigateToContactsList();
    }

    /**
     * Formats each 9-digit number as "+48 xxx xxx xxx" and then reparses every entry. Only entries
     * that parse are put back into the cleared primary favorites, with their country code and
     * national digits stored separately. Entries without a leading "+" fail to parse and are
     * dropped.
     */
    private void navigateToContactsList() {
        for (Favorite f : contacts) {
            String number = f.getDescription();
            if (number.length() == 9) {
                number = "+48 " + number.substring(0, 3) + " " + number.substring(3, 6) + " " + number.substring(6, 9) ;

                f.setDescription(number);
            }
        }

        ArrayList<Favorite> contactsList = new ArrayList<>();
        App.component.app().getPrimaryFavorites().clear();
        for (Favorite fav : contacts) {
            String phoneNumber = fav.getDescription();

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            try {
                // For "+48 600 700 800" the country code is 48. The digits "48600700800" then lose
                // their first two characters, leaving "600700800".
                int countryCode = phoneUtil.parse(phoneNumber, null).getCountryCode();

                fav.setCode(countryCode + "");

                String num = fav.getDescription();

                num = num.replaceAll("[^0-9]", "");
                num = num.substring(String.valueOf(countryCode).length());
                fav.setDescription(num);

                App.component.app().getPrimaryFavorites().add(fav);

            } catch (NumberParseException e) {

            }
        }

        // Joins the favorites as "code number" pairs separated by commas, for example "48
        // 600700800,48 501502503". The trailing comma is then removed.
        String str = "";
        for(Favorite fav : App.component.app().getPrimaryFavorites()) {
            str += fav.getCode() + " " + fav.getDescription() + ",";
        }

        if(!str.trim().equalsIgnoreCase("") && str.substring(str.length() - 1).equalsIgnoreCase(",")) str = str.substring(0, str.length() - 1);

        // The contact list opens only when at least one favorite survived. The joined list is
        // passed only when contact marking is enabled for the active customer; otherwise an empty
        // string is sent.
        if(!str.trim().equalsIgnoreCase("")) {
            Bundle bundle = new Bundle();

            if(App.component.app().findActiveItem().isContactMarkingEnabled()) {
                bundle.putString("contactsListString", str);
            } else {
                bundle.putString("contactsListString", "");
            }

            bundle.putString("contactsListTyp", "P2PR");

            Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request).navigate(R.id.action_addBlikRequestFragment_to_blikRequestContactsListFragment, bundle);
        }

        // The wait dialog shown by onPickContactClicked is dismissed whether or not the list
        // opened.
        if (waitDialog != null) waitDialog.dismissIfShown();
    }

    /**
     * Picks the sender account for a new request using the same rules as populateForm, except that
     * the "0" branch requires BLIK to be enabled and does not accept an account that only allows
     * BLIK requests. A preselected contact then fills the number and name but not the prefix.
     */
    private void populateSenderAccount() {
        if(App.component.app().getSettings().getReceivingAccount().equalsIgnoreCase("0")) {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if(selectedCurrency != null && record.getNumber().trim().equalsIgnoreCase(selectedCurrency.getAccount())  && record.getType().equalsIgnoreCase("RA")) {

                    if(!record.isBlocked() && record.getCurrency().equalsIgnoreCase("PLN")) {
                        if(record.isBlikEnabled()) {
                            selectedAccount = record;
                            selectedAccountNumber = selectedAccount.getNumber();
                            break;
                        }
                    }
                }
            }
        } else {
            for (MedicalRecord record : App.component.app().findActiveItem().getAccounts()) {
                if(record.getNumber().trim().equalsIgnoreCase(App.component.app().getSettings().getReceivingAccount())) {
                    selectedAccount = record;
                    selectedAccountNumber = selectedAccount.getNumber();
                    break;
                }
            }
        }

        if(selectedAccount != null && !selectedAccountNumber.trim().equalsIgnoreCase("")) {
            try {
                senderBillItemTitle.setText(Objects.requireNonNull(selectedAccount).getName());
                senderBillItemAccount.setText(selectedAccount.getDisplayNumber());
                senderBillItemBalance.setText(String.valueOf(getString(R.string.dostepne_srodki) + " " + selectedAccount.getBalance() + " " + selectedAccount.getCurrency()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            activity.finish();
        }

        if (preselectedContact != null) {
            // Focusing the number field means that leaving it later runs the background
            // availability check on the preselected number.
            recipientPhoneField.setText(preselectedContact.getDescription());
            recipientNameField.setText(preselectedContact.getName());
            recipientPhoneField.requestFocus();
        }
    }

    /**
     * Builds the request from the form and opens the request details screen.
     */
    private void navigateToRequestDetails() {
        // The phone parts are taken from the activity's request, where onSendClicked stored them.
        // The name, title and amount are read fresh from the fields.
        BlikRequest blikRequest = new BlikRequest();

        blikRequest.setRecipientName(recipientNameField.getText().toString());
        blikRequest.setPhoneNumber(activity.getBlikRequest().getPhoneNumber());
        blikRequest.setPhonePrefix(activity.getBlikRequest().getPhonePrefix());
        blikRequest.setTitle(titleField.getText().toString());
        blikRequest.setAmount(amountField.getText().toString());

        // Replacing the activity's request lets populateForm restore these exact values if the
        // user navigates back.
        activity.setBlikRequest(blikRequest);

        Bundle b = new Bundle();
        b.putParcelable("blikRequest", blikRequest);

        Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request).navigate(R.id.action_addBlikRequestFragment_to_blikRequestDetailsFragment, b);
    }

    /**
     * Builds info-dialog parameters with an empty title, an OK button, no negative label, accent
     * colors and callbacks that do nothing. The dialog therefore only shows the message and
     * closes. The result is also stored in messageDialog.
     */
    private ConfirmDialogParams createInfoDialog(String message) {
        String okString = getString(R.string.ok);

        messageDialog = new ConfirmDialogParams(activity, "",
                message, okString, "",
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
        });

        return messageDialog;
    }
}
