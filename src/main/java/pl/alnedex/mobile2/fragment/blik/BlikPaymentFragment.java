package pl.alnedex.mobile2.fragment.blik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.ClientDetails;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ActivityHelper;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;

public class BlikPaymentFragment<phones> extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    NavController    navController;
    BlikPaymentActivity activity;
    private View               rootView;
    private ImageView          toolbarImage;
    private TextView           toolbarText;
    private FrameLayout        toolbarMenu;
    private Dialog             progressDialog;
    private InputMethodManager inputMethodManager;
    private String  accentColor       = "#414141";
    private int     selectedIndex    = 0;
    private int     retryCount             = 0;
    private MedicalRecord          selectedAccount         = null;
    private RelativeLayout step1Layout, step2Layout, step3Layout;
    private TextView step1Text, step2Text, step3Text;
    private TextView step1Label, step2Label, step3Label;
    private ConstraintLayout accountItem;
    private TextView           accountName;
    private TextView           accountNumber;
    private MyAmountTextView   accountAmount;
    private FrameLayout        accountFrame;
    private EditText           phonePrefixEdit;
    private TextInputLayout phoneLayout;
    private EditText        phoneEdit;
    private TextView        phoneResult;
    private MyNewEditText   recipientEdit;
    private MyNewEditText   titleEdit;
    private TextView titleCounter;
    private MyNewEditText   amountEdit;
    private MyNewButton submitButton;
    /**
     * onLoadFinished reads columns by index, 0 then 1, so the order of both projections matters.
     */
    public static  String[]             phoneProjection    = new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
    public static  String[]             contactProjection  = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};
    /**
     * Rebuilt on every phone load, it maps a contact id to all its numbers.
     */
    private        Map<Long, List<String>> phonesByContactId  = new HashMap<>();
    protected      ArrayList<Favorite>  contactList        = new ArrayList<>();
    private        Favorite             selectedContact    = null;
    private Dialog errorDialog = null;
    
    private ConfirmDialogParams alertDialogBuilder   = null;
    private ConfirmDialogParams confirmDialogBuilder = null;
    private ConfirmDialogParams dismissDialogBuilder = null;
    
    // Keeps only the characters from the allowed set
    public static String filterAllowedChars(String input) {
        // Characters not in the list are dropped, not replaced, and order is kept, e.g. "ab#c"
        // gives "abc". Each input character scans the whole list, so cost grows with input length
        // times list size. A null input throws.
        char[] allowedChars = "A\u0104BC\u0106DE\u0118FGHIJKL\u0141MN\u0143O\u00d3PRS\u015aQTUWVXYZ\u0179\u017ba\u0105bc\u0107de\u0119fghijkl\u0142mn\u0144o\u00f3pqrs\u015btuwvxyz\u017a\u017c0123456789()*:[]/\\\\.,+-%$_ @ ".toCharArray();
        char[] inputString = input.toString().toCharArray();
        StringBuilder result = new StringBuilder();
        for (char c : inputString) {
            for (char allowedChar : allowedChars) {
                if (c == allowedChar) {
                    result.append(allowedChar);
                    break;
                }
            }
        }
        return result.toString();
    }
    
    int themeResId = R.style.LightTheme;
    
    private String lastNumber = "";
    
    /**
     * The number is checked only when the phone field loses focus, not on each keystroke.
     */
    private void onPhoneFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            if (isValidPhoneNumber("+" + phonePrefixEdit.getText().toString() + phoneEdit.getText().toString())) {
              // The validity check joins "+", the prefix and the number directly, e.g.
              // "+48600100200". The lookup gets prefix and number with a space between them, e.g.
              // "48 600100200".
              checkNumberAvailability(phonePrefixEdit.getText().toString() + " " + phoneEdit.getText().toString(), "P2P", true);
            } else {
                phoneResult.setVisibility(View.VISIBLE);
                phoneResult.setText(getString(R.string.blik_numer_niedostepny));
                phoneResult.setTextColor(Color.RED);
            }
        }
    }
    
    /**
     * Sends the transfer preparation request. When the number is available, it stores the details
     * on the activity and moves to the details screen. selectedAccount must be set, and
     * validateForm must have run first, because the prefix and phone read back from
     * activity.getPayment() are the ones validateForm stored.
     */
    private void submitPayment(String recipientName, String recipientAddress1, String recipientAddress2, String recipientAddress3, String title, String executionDate) {
        App.component.repository().calculateCommission(recipientName, recipientAddress1, recipientAddress2, recipientAddress3, title, executionDate, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }
            
            @Override
            public void setData(String data) {
                // The dismiss is skipped once the activity is finishing.
                if (progressDialog != null && !activity.isFinishing())
                    progressDialog.dismiss();
                if (data != null) {
                    // Blank data or a non-OK status shows the server's status message. Null data
                    // only closes the wait dialog.
                    if (data.trim().equalsIgnoreCase("") || !App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        showError(App.component.session().getCurrentOrder().getLastResponse().getMessage());
                    } else {
                        try {
                            // '#'-separated response; field 7 tells whether the number accepts BLIK transfers
                            String[] result = data.split("#");
                            // Nine or more fields carry an FDS id in field 8. Field 0 is the
                            // commission amount and field 1 is its currency. String.split drops
                            // trailing empty strings, so a reply whose ninth field is empty has
                            // length eight. That reply goes to the eight-field branch below, and
                            // no idFds is stored.
                            if (result.length >= 9) {
                                // Only "yes" or "true", in any case, counts as available. Any
                                // other value shows the unavailable message.
                                if ((result[7].equalsIgnoreCase("yes") || result[7].equalsIgnoreCase("true"))) {
                                    ClientDetails clientPayment = new ClientDetails();
                                    clientPayment.setSenderAccountId(selectedAccount.getId());
                                    clientPayment.setSenderName(selectedAccount.getName());
                                    clientPayment.setSenderAccount(selectedAccount.getNumber());
                                    clientPayment.setSenderBalance(selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
                                    clientPayment.setPhoneNumber(activity.getPayment().getPhoneNumber());
                                    clientPayment.setPrefix(activity.getPayment().getPrefix());
                                    clientPayment.setRecipientName(recipientEdit.getText().toString());
                                    clientPayment.setTitle(titleEdit.getText().toString());
                                    clientPayment.setAmount(amountEdit.getText().toString());
                                    clientPayment.setCurrency(selectedAccount.getCurrency());
                                    clientPayment.setCommissions(App.component.clock().formatAmount(result[0]) + " " + result[1]);
                                    clientPayment.setIdFds(result[8]);
                                    activity.setPayment(clientPayment);
                                    
                                    Bundle bundle = new Bundle();
                                    bundle.putString("senderAccountId", selectedAccount.getId());
                                    bundle.putString("senderName", selectedAccount.getName());
                                    bundle.putString("senderAccount", selectedAccount.getNumber());
                                    bundle.putString("senderBalance", selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
                                    bundle.putString("phoneNumber", activity.getPayment().getPhoneNumber());
                                    bundle.putString("prefix", activity.getPayment().getPrefix());
                                    bundle.putString("recipientName1", recipientEdit.getText().toString());
                                    bundle.putString("blikTitle", titleEdit.getText().toString());
                                    bundle.putString("blikAmount", amountEdit.getText().toString());
                                    bundle.putString("blikCurrency", selectedAccount.getCurrency());
                                    bundle.putString("blikCommisions", App.component.clock().formatAmount(result[0]) + " " + result[1]);
                                    bundle.putString("idFds", result[8]);
                                    navController.navigate(R.id.action_blikPaymentFragment_to_blikPaymentDetailsFragment, bundle);
                                } else {
                                    showError(getString(R.string.blik_numer_niedostepny));
                                }
                            } else if (result.length >= 8) {
                                if ((result[7].equalsIgnoreCase("yes") || result[7].equalsIgnoreCase("true")))
                                {
                                    ClientDetails clientPayment = new ClientDetails();
                                    clientPayment.setSenderAccountId(selectedAccount.getId());
                                    clientPayment.setSenderName(selectedAccount.getName());
                                    clientPayment.setSenderAccount(selectedAccount.getNumber());
                                    clientPayment.setSenderBalance(selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
                                    clientPayment.setPhoneNumber(activity.getPayment().getPhoneNumber());
                                    clientPayment.setPrefix(activity.getPayment().getPrefix());
                                    clientPayment.setRecipientName(recipientEdit.getText().toString());
                                    clientPayment.setTitle(titleEdit.getText().toString());
                                    clientPayment.setAmount(amountEdit.getText().toString());
                                    clientPayment.setCurrency(selectedAccount.getCurrency());
                                    clientPayment.setCommissions(App.component.clock().formatAmount(result[0]) + " " + result[1]);
                                    activity.setPayment(clientPayment);
                                    
                                    Bundle bundle = new Bundle();
                                    bundle.putString("senderAccountId", selectedAccount.getId());
                                    bundle.putString("senderName", selectedAccount.getName());
                                    bundle.putString("senderAccount", selectedAccount.getNumber());
                                    bundle.putString("senderBalance", selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
                                    bundle.putString("phoneNumber", activity.getPayment().getPhoneNumber());
                                    bundle.putString("prefix", activity.getPayment().getPrefix());
                                    bundle.putString("recipientName1", recipientEdit.getText().toString());
                                    bundle.putString("blikTitle", titleEdit.getText().toString());
                                    bundle.putString("blikAmount", amountEdit.getText().toString());
                                    bundle.putString("blikCurrency", selectedAccount.getCurrency());
                                    bundle.putString("blikCommisions", App.component.clock().formatAmount(result[0]) + " " + result[1]);
                                    navController.navigate(R.id.action_blikPaymentFragment_to_blikPaymentDetailsFragment, bundle);
                                } else {
                                    showError(getString(R.string.blik_numer_niedostepny));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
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
            
            @Override
            public void refresh() {
                if (progressDialog != null)
                    progressDialog.show();
            }
            
            @Override
            public ViewGroup getContainer() {
                return null;
            }
            
            @Override
            public boolean isActive() {
                return true;
            }
            
            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        }, selectedAccount.getId(), "", phonePrefixEdit.getText().toString() + " " + phoneEdit.getText().toString(), amountEdit.getText().toString(), "PLN", "", "BLIK", "");
    }
    
    /**
     * Asks whether a phone number can receive transfers. With checkOnly true, the wait dialog is
     * neither shown nor dismissed, and the answer goes to the inline result text. With checkOnly
     * false, no inline text is set. Its callers pass the prefix and number ("48 600100200"), then
     * the check's type ("P2P").
     */
    private void checkNumberAvailability(String phonePrefix, String phoneNumber, boolean checkOnly) {
        App.component.repository().checkBlikPhones(phonePrefix, phoneNumber, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }
            
            @Override
            public void setData(String data) {
                            if (checkOnly == false && progressDialog != null&& !activity.isFinishing())
                                progressDialog.dismiss();
                            // The inline text changes only on an OK status and a reply other than
                            // NOK or error, compared trimmed and in any case. Otherwise it keeps
                            // its previous state. data must not be null here.
                            if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error")) {
                                try {
                                    if (checkOnly) {
                                        // "inactive" means the number cannot receive transfers.
                                        // Any other reply is shown as available.
                                        if (data.trim().equalsIgnoreCase("inactive")) {
                                            phoneResult.setVisibility(View.VISIBLE);
                                            phoneResult.setText(getString(R.string.blik_numer_niedostepny));
                                            phoneResult.setTextColor(Color.RED);
                                        } else {
                                            phoneResult.setVisibility(View.VISIBLE);
                                            phoneResult.setText(getString(R.string.blik_numer_dostepny));
                                            phoneResult.setTextColor(ThemeColors.getInstance().getAccentColor());
                                        }
                                    }
                                } catch (Exception ex) {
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
            
            @Override
            public void refresh() {
                if (checkOnly == false)
                    if (progressDialog != null)
                        progressDialog.show();
            }
            
            @Override
            public ViewGroup getContainer() {
                return null;
            }
            
            @Override
            public boolean isActive() {
                return true;
            }
            
            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }
    
    /**
     * Strips "+48", dashes and spaces from each stored phone. The result is kept only if it is
     * exactly nine characters, e.g. "+48 600-100-200" becomes "600100200". Other numbers keep
     * their original form. Duplicates are then removed and the list screen opened.
     */
    private void normalizePhoneNumbers(ArrayList<Favorite> contactsList) {
        ArrayList<String> usunDuplikaty = new ArrayList<>();
        ArrayList<Favorite> finalList = new ArrayList<>();
        String sh = "";
        for (Favorite niepelnyKontakt : contactList) {
            sh = niepelnyKontakt.getPhone();
            sh = sh.replace("+48", "").replace("-", "").replace(" ", "");
            try {
                // The int round trip drops leading zeros, so "0600100200" becomes "600100200".
                // Values beyond the int range, or with other characters, throw and keep the
                // stripped string.
                int szJak = Integer.parseInt(sh);
                sh = new Integer(szJak).toString();
            } catch (Exception ex) {
            }
            if (sh.length() == 9) {
                niepelnyKontakt.setPhone(sh);
            }
        }
        removeDuplicateContacts();
        openContactsList();
    }
    
    /**
     * Null is ignored. The balance is written by view id into the activity's window, not through
     * accountAmount.
     */
    private void showAccount(MedicalRecord dt) {
        if (dt != null) {
            accountName.setText(dt.getName());
            accountNumber.setText(App.component.clock().formatAccountNumber(dt.getNumber()));
            App.component.clock().setAmountText(dt.getBalance(), dt.getCurrency(), accentColor, false, activity.getWindow().getDecorView(), R.id.blik_payment_main_rachunek_change_saldo);
        }
    }
    
    /**
     * Restores the form from a saved payment. If no session account matches the selected id,
     * compared without case, nothing is restored.
     */
    private void restoreState(ClientDetails clientPayment) {
        for (MedicalRecord dt : App.component.app().findActiveItem().getAccounts()) {
            if (dt.getId().equalsIgnoreCase(App.component.app().findActiveItem().getSelectedAccountId())) {
                selectedAccount = dt;
                break;
            }
        }
        if (selectedAccount != null) {
            showAccount(selectedAccount);
            if (!clientPayment.getPhoneNumber().trim().equalsIgnoreCase("")) {
                phonePrefixEdit.setText(clientPayment.getPrefix());
                phoneEdit.setText(clientPayment.getPhoneNumber());
                phoneEdit.requestFocus();
            }
            // The recipient name is reduced to allowed characters, and it must not be null.
            recipientEdit.setText(filterAllowedChars(clientPayment.getRecipientName()));
            // Title and amount are made visible only when a saved value exists.
            if (!clientPayment.getTitle().trim().equalsIgnoreCase("")) {
                titleEdit.setVisibility(View.VISIBLE);
                titleEdit.setText(clientPayment.getTitle());
            }
            if (!clientPayment.getAmount().trim().equalsIgnoreCase("")) {
                amountEdit.setVisibility(View.VISIBLE);
                amountEdit.setText(clientPayment.getAmount());
            }
        }
    }
    
    private void loadContacts() {
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
    
    private void sortContacts() {
        if (contactList.size() > 0) {
            // Names compare with a Polish-locale Collator, so the order follows Polish collation
            // rules rather than raw char values. Collections.sort is stable, so equal names keep
            // their load order.
            Collections.sort(contactList,
                    new Comparator<Favorite>() {
                        public int compareByName(Favorite contact1, Favorite contact2) {
                            return Collator.getInstance(new Locale("pl", "PL")).compare(contact1.getName(), contact2.getName());
                        }
                        
                        @Override
                        public int compare(Favorite contact1, Favorite contact2) {
                            return compareByName(contact1, contact2);
                        }
                    });
        }
    }
    
    /**
     * Formats nine-digit phones as "+48 ddd ddd ddd" and rebuilds the session contacts from those
     * that parse. The session list is cleared first, so contacts that fail to parse are left out.
     * The list screen opens only when at least one contact remains.
     */
    private void openContactsList() {
        String newNumber = "";
        for (Favorite c : contactList) {
            newNumber = c.getPhone();
            if (newNumber.length() == 9)
                c.setPhone("+48 " + newNumber.substring(0, 3) + " " + newNumber.substring(3, 6) + " " + newNumber.substring(6, 9));
        }
        ArrayList<String> contactsString = new ArrayList<>();
        int phoneNumber;
        App.component.app().getPrimaryFavorites().clear();
        for (Favorite c : contactList) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                // The returned int becomes the prefix. As many digits as it has are cut from the
                // front of the digits-only phone. If it is 48, "+48 600 100 200" leaves
                // "600100200".
                phoneNumber = phoneUtil.parse(c.getPhone(), null).getCountryCode();
                c.setPrefix(String.valueOf(phoneNumber));
                c.setPhone(c.getPhone().replaceAll("[^0-9]", "").substring(String.valueOf(phoneNumber).length()));
                App.component.app().getPrimaryFavorites().add(c);
            } catch (NumberParseException e) {
            }
        }
        String contactsListString = "";
        for (Favorite c : App.component.app().getPrimaryFavorites()) {
            contactsListString += c.getPrefix() + " " + c.getPhone() + ",";
        }
        // Drops the single trailing comma, giving "48 600100200,48 500100200" for two contacts.
        if (!contactsListString.trim().equalsIgnoreCase("") && contactsListString.substring(contactsListString.length() - 1).equalsIgnoreCase(",")) {
            contactsListString = contactsListString.substring(0, contactsListString.length() - 1);
        }
        if (!contactsListString.trim().equalsIgnoreCase("")) {
            Bundle bundleList = new Bundle();
            // When contact checking is off, the list screen still opens but receives an empty
            // string.
            if (App.component.app().findActiveItem().isContactMarkingEnabled()) {
                bundleList.putString("contactsListString", contactsListString);
            } else {
                bundleList.putString("contactsListString", "");
            }
            bundleList.putString("contactsListTyp", "P2P");
            Navigation.findNavController(getActivity(), R.id.my_nav_host_blik_payment_fragment).navigate(R.id.action_blikPaymentFragment_to_blikPaymentContactsListFragment, bundleList);
        }
        // The wait dialog is closed in every case, including when nothing parsed and no navigation
        // happened.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        ActivityHelper.hideKeyboard(activity);
        if (progressDialog != null)
            progressDialog.dismiss();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_payment, container, false);
    }
    
    /**
     * Neither query filters or sorts; sorting happens in sortContacts.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads phone numbers, any other id reads contact names.
        if (id != 0) {
            return new CursorLoader(
                    getActivity(),
                    ContactsContract.Contacts.CONTENT_URI,
                    contactProjection,
                    null,
                    null,
                    null
            );
        } else {
            return new CursorLoader(
                    getActivity(),
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phoneProjection,
                    null,
                    null,
                    null
            );
        }
    }
    
    public void removeDuplicateContacts() {
        List<Favorite> listWithDuplicates = new ArrayList<>();
        for (Favorite c : contactList) {
            listWithDuplicates.add(c);
        }
        // LinkedHashSet keeps the first occurrence of each element, in list order. What counts as
        // a duplicate depends on Favorite's equals and hashCode.
        LinkedHashSet<Favorite> uniqueElements = new LinkedHashSet<>(listWithDuplicates);
        contactList.clear();
        contactList.addAll(uniqueElements);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 9004 with result code 1 is handled, and the chosen account arrives as the
        // "prod" parcelable. Any error while reading it is ignored and the previous account stays.
        if (requestCode == 9004 && resultCode == 1 && data != null) {
            try {
                Bundle bundle = Objects.requireNonNull(data.getExtras());
                selectedAccount = bundle.getParcelable("prod");
                if (selectedAccount != null) {
                    showAccount(selectedAccount);
                    activity.getPayment().setSenderAccountId(selectedAccount.getId());
                    activity.getPayment().setSenderName(selectedAccount.getName());
                    activity.getPayment().setSenderAccount(selectedAccount.getNumber());
                    activity.getPayment().setSenderBalance(selectedAccount.getBalance());
                }
            } catch (Exception ignored) {
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 3 matches the one passed to requestPermissions in onContactsIconClicked.
        if (requestCode == 3) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (progressDialog != null)
                    progressDialog.show();
                boolean isNumerSelected = false;
                // Form values are saved on the payment before leaving, so restoreState can refill
                // them on return.
                activity.getPayment().setRecipientName(recipientEdit.getText().toString());
                activity.getPayment().setTitle(titleEdit.getText().toString());
                activity.getPayment().setAmount(amountEdit.getText().toString());
                for (Favorite c : App.component.app().getPrimaryFavorites()) {
                    if (c.isSelected()) {
                        isNumerSelected = true;
                        break;
                    }
                }
                // If a contact is already marked selected, the list opens at once with an empty
                // contacts string instead of reloading.
                if (App.component.app().getPrimaryFavorites().size() > 0 && isNumerSelected) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    Bundle bundleList = new Bundle();
                        bundleList.putString("contactsListTyp", "P2P");
                        bundleList.putString("contactsListString", "");
                    Navigation.findNavController(getActivity(), R.id.my_nav_host_blik_payment_fragment).navigate(R.id.action_blikPaymentFragment_to_blikPaymentContactsListFragment, bundleList);
                } else {
                    loadContacts();
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.brak_dostepu_do_kontaktow), Toast.LENGTH_LONG).show();
            }
        }
    }
    
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        rootView = v;
        activity = (BlikPaymentActivity) getActivity();
        // Views must be bound before state is restored. Listeners are attached last, so the
        // requestFocus in restoreState does not start an availability check.
        initViews(v);
        if (activity.getPayment() != null) {
            restoreState(activity.getPayment());
        } else {
            restoreDefaults();
        }
        setupListeners();
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loader 0 must finish before loader 1 starts, because case 1 looks numbers up in the map
        // that case 0 builds.
        switch (loader.getId()) {
            case 0:
                // Group the phone numbers by contact id, then load the contacts
                phonesByContactId = new HashMap<>();
                if (data != null) {
                    while (!data.isClosed() && data.moveToNext()) {
                        // Column 0 is the contact id and column 1 the number, in phoneProjection
                        // order.
                        long contactId = data.getLong(0);
                        String contactNumber = data.getString(1);
                        List<String> phones;
                        if (phonesByContactId.containsKey(contactId)) {
                            phones = phonesByContactId.get(contactId);
                        } else {
                            phones = new ArrayList<>();
                            phonesByContactId.put(contactId, phones);
                        }
                        phones.add(contactNumber);
                    }
                    data.close();
                }
                
                LoaderManager.getInstance(this).initLoader(1, null, this);
                break;
            case 1:
                if (data != null) {
                    while (!data.isClosed() && data.moveToNext()) {
                        long contactId = data.getLong(0);
                        String contactName = data.getString(1);
                        List<String> phones = phonesByContactId.get(contactId);
                        // Contacts with no phone are skipped. A contact with several numbers gives
                        // one Favorite per number. contactList is appended to here, not reset.
                        if (phones != null) {
                            for (String phoneNumber : phones) {
                                contactList.add(new Favorite(contactId, contactName, phoneNumber));
                            }
                        }
                    }
                    data.close();
                    // Sorting runs before normalising. The later duplicate removal keeps first
                    // occurrences, so name order survives it.
                    sortContacts();
                    normalizePhoneNumbers(contactList);
                }
                break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the keyboard and resizes the window around it on this screen.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    /**
     * Any showing error dialog is closed first, so only one is on screen.
     */
    public void showError(String error) {
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        errorDialog = AppUtils.createAlertDialog(createInfoDialog(error));
        activity.styleDialog(errorDialog);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.hideSoftInput(false);
    }
    
    private void initViews(View view) {
        navController = Navigation.findNavController(activity, R.id.my_nav_host_blik_payment_fragment);
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);
        themeResId = R.style.LightTheme;
        // Falls back to LightTheme if the theme lookup throws.
        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {
        }
        // The accent colour is read as a string from the theme's text2pom attribute. The
        // TypedArray must be recycled after reading.
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        accentColor = a.getString(0);
        a.recycle();
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        step1Layout = view.findViewById(R.id.krok1_rl);
        step1Text = view.findViewById(R.id.krok1_rl_text);
        step1Label = view.findViewById(R.id.krok1_text);
        step2Layout = view.findViewById(R.id.krok2_rl);
        step2Text = view.findViewById(R.id.krok2_rl_text);
        step2Label = view.findViewById(R.id.krok2_text);
        step3Layout = view.findViewById(R.id.krok3_rl);
        step3Text = view.findViewById(R.id.krok3_rl_text);
        step3Label = view.findViewById(R.id.krok3_text);
        styleSteps();
        accountItem = view.findViewById(R.id.blik_payment_main_rachunek_change_item);
        // The background must be a GradientDrawable or this cast fails. The same holds for the
        // step backgrounds in styleSteps.
        GradientDrawable accountItemShape = (GradientDrawable) accountItem.getBackground();
        accountItemShape.setStroke(3, ThemeColors.getInstance().getAccentColor());
        accountName = view.findViewById(R.id.blik_payment_main_rachunek_change_nazwa);
        accountNumber = view.findViewById(R.id.blik_payment_main_rachunek_change_dekret);
        accountAmount = view.findViewById(R.id.blik_payment_main_rachunek_change_saldo);
        accountFrame = view.findViewById(R.id.blik_payment_main_rachunek_change_frame);
        accountFrame.setVisibility(View.GONE);
        phonePrefixEdit = view.findViewById(R.id.blik_payment_main_telefon1_prefix);
        phoneLayout = view.findViewById(R.id.blik_payment_main_telefon1_til);
        phoneLayout.setEndIconDrawable(R.drawable.ic_icon_user);
        phoneLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        Drawable endIcon = phoneLayout.getEndIconDrawable();
        DrawableCompat.setTint(endIcon, ThemeColors.getInstance().getAccentColor());
        phoneEdit = view.findViewById(R.id.blik_payment_main_telefon1_edit);
        phoneResult = view.findViewById(R.id.blik_payment_main_telefon1_result);
        recipientEdit = view.findViewById(R.id.blik_payment_main_odbiorca_edit);
        titleCounter = view.findViewById(R.id.blik_payment_main_tytul_size);
        titleEdit = view.findViewById(R.id.blik_payment_main_tytul_edit);
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                // Shows the current length over 70, e.g. "hello" gives "5/70". The 70 is display
                // text, and nothing here limits input.
                titleCounter.setText(editable.toString().length() + "/70");
            }
        });
        amountEdit = view.findViewById(R.id.blik_payment_main_kwota_edit);
        amountEdit.addTextChangedListener(new DecimalInputWatcher(amountEdit, activity));
        submitButton = view.findViewById(R.id.blik_payment_main_button);
    }
    
    private void onSubmitClicked(View view) {
        // validateForm also stores the parsed prefix and phone on the payment, and submitPayment
        // reads them back. It must run first.
        if (validateForm()) {
            activity.hideKeyboard();
            Date machineDate = new Date();
            // The execution date is today on the device clock, in its default time zone, as a
            // four-digit year, month and day.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            submitPayment(recipientEdit.getText().toString().trim(), "", "", "", titleEdit.getText().toString().trim(), dateFormat.format(machineDate));
        }
    }
    
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.przelew_na_telefon));
        toolbarMenu.setVisibility(View.GONE);
        Drawable drawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(this::onBackClicked);
    }
    
    /**
     * Same flow as the permission result. With permission granted, the form is saved and the
     * contact list reopened or contacts loaded. Without it, READ_CONTACTS is requested with code
     * 3.
     */
    private void onContactsIconClicked(View view) {
            if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                if (progressDialog != null)
                    progressDialog.show();
                activity.getPayment().setRecipientName(recipientEdit.getText().toString());
                activity.getPayment().setTitle(titleEdit.getText().toString());
                activity.getPayment().setAmount(amountEdit.getText().toString());
                boolean isNumerSelected = false;
                for (Favorite c : App.component.app().getPrimaryFavorites()) {
                    if (c.isSelected()) {
                        isNumerSelected = true;
                        break;
                    }
                }
                if (App.component.app().getPrimaryFavorites().size() > 0 && isNumerSelected) {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    String contactsListString = "";
                    Bundle bundleList = new Bundle();
                        bundleList.putString("contactsListString", contactsListString);
                    navController.navigate(R.id.action_blikPaymentFragment_to_blikPaymentContactsListFragment, bundleList);
                } else {
                    loadContacts();
                }
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_CONTACTS}, 3);
            }
    }
    
    private void onBackClicked(View view) {
        activity.finish();
    }
    
    /**
     * Returns true whenever the call does not throw NumberParseException.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
             phoneUtil.parse(phoneNumber, null).getCountryCode();
            return true;
        } catch (NumberParseException e) {
            return false;
        }
    }
    
    /**
     * Builds OK-only dialog parameters. Every callback is empty, so the dialog just closes. The
     * parameters are also kept in alertDialogBuilder.
     */
    private ConfirmDialogParams createInfoDialog(String message) {
        String positiveButtonText = getString(R.string.ok);
        alertDialogBuilder = new ConfirmDialogParams(
                activity,
                "", message,
                positiveButtonText, "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(), true,
                new DialogCallbacks() {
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
        return alertDialogBuilder;
    }
    
    /**
     * Marks step one of three as current, with an accent background, white number and bold label.
     * Steps two and three are grey.
     */
    private void styleSteps() {
        GradientDrawable step1Shape = (GradientDrawable) step1Layout.getBackground();
        step1Shape.setColor(ThemeColors.getInstance().getAccentColor());
        int r = themeResId;
        step1Text.setTextColor(Color.parseColor("#ffffff"));
        step1Label.setTypeface(null, Typeface.BOLD);
        GradientDrawable step2Shape = (GradientDrawable) step2Layout.getBackground();
        step2Shape.setColor(Color.parseColor("#dbdbdb"));
        GradientDrawable step3Shape = (GradientDrawable) step3Layout.getBackground();
        step3Shape.setColor(Color.parseColor("#dbdbdb"));
    }
    
    /**
     * With no saved payment, selects the session's current account. Phone and recipient are filled
     * from selectedContact, or cleared when it is null. Nothing changes if no account matches.
     */
    private void restoreDefaults() {
        for (MedicalRecord dt : App.component.app().findActiveItem().getAccounts()) {
            if (dt.getId().equalsIgnoreCase(App.component.app().findActiveItem().getSelectedAccountId())) {
                selectedAccount = dt;
                break;
            }
        }
        if (selectedAccount != null) {
            showAccount(selectedAccount);
            if (selectedContact != null) {
                phoneEdit.setText(selectedContact.getPhone());
                recipientEdit.setText(selectedContact.getName());
            } else {
                phoneEdit.getText().clear();
                recipientEdit.getText().clear();
            }
        }
    }
    
    private void setupListeners() {
        phonePrefixEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (isValidPhoneNumber("+" + phonePrefixEdit.getText().toString() + phoneEdit.getText().toString())) {
                        checkNumberAvailability(phonePrefixEdit.getText().toString() + " " + phoneEdit.getText().toString(), "P2P", true);
                    } else {
                        phoneResult.setVisibility(View.VISIBLE);
                        phoneResult.setText(getString(R.string.blik_numer_niedostepny));
                        phoneResult.setText(getString(R.string.blik));
                        phoneResult.setTextColor(Color.RED);
                    }
                }
            }
        });
        phoneEdit.setOnFocusChangeListener(this::onPhoneFocusChanged);
        phoneLayout.setEndIconOnClickListener(this::onContactsIconClicked);
        submitButton.setOnClickListener(this::onSubmitClicked);
    }
    
    /**
     * Checks phone, recipient, title and amount, in that order. The first failure shows one error
     * dialog, focuses its field and returns false. Dialogs are shown only while the activity is
     * alive, but focus moves either way.
     */
    private boolean validateForm() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String phoneNumber2;
        int phoneNumber = 0;
        try {
             phoneNumber = phoneUtil.parse("+" + phonePrefixEdit.getText().toString() + phoneEdit.getText().toString(), null).getCountryCode();
             // The prefix comes from the parsed number. The phone is the typed text with
             // non-digits removed, e.g. "600-100-200" gives "600100200".
             activity.getPayment().setPrefix(String.valueOf(phoneNumber));
             phoneNumber2 = phoneEdit.getText().toString().replaceAll("[^0-9]", "");
             activity.getPayment().setPhoneNumber(phoneNumber2);
        } catch (NumberParseException e) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.nieprawidlowy_numer)));
                activity.styleDialog(errorDialog);
            }
            phoneEdit.requestFocus();
            return false;
        }
        if (recipientEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.odbiorca_pusty)));
                activity.styleDialog(errorDialog);
            }
            recipientEdit.requestFocus();
            return false;
        }
        if (titleEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.tytul_pusty)));
                activity.styleDialog(errorDialog);
            }
            titleEdit.requestFocus();
            return false;
        }
        if (amountEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.kwota_pusta)));
                activity.styleDialog(errorDialog);
            }
            amountEdit.requestFocus();
            return false;
        }
        Float amount = 0.0f;
        try {
            // Commas become dots and all whitespace is removed, so "1 234,50" parses as 1234.5.
            amount = Float.valueOf(amountEdit.getText().toString().replace(",", ".").replaceAll("\\s",""));
        } catch (Exception e) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.nieprawidlowa_kwota)));
                activity.styleDialog(errorDialog);
            }
            amountEdit.requestFocus();
            return false;
        }
        // Zero and negative amounts are refused even when parsing succeeds.
        if (amount <= 0.0f) {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = AppUtils.createAlertDialog(createInfoDialog(getString(R.string.kwota_wieksza_od_0)));
                activity.styleDialog(errorDialog);
            }
            amountEdit.requestFocus();
            return false;
        }
        return true;
    }
    
}
