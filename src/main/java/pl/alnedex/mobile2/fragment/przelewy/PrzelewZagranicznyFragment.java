/*
 * Runs the foreign transfer form inside PrzelewyActivity. It fills the form from fragment
 * arguments or from the activity, lets the user pick a source account, recipient, title, amount,
 * date and execution type, then checks the input and talks to the server in two round trips.
 * onSubmitClick runs validateForm, and fetchIban asks the repository for bank data on the
 * recipient account; when that bank is reported as SEPA, submitPayment asks for the commission.
 * openPaymentDetails turns the '#'-separated reply into a Payment for the details screen,
 * sometimes only after AddContractorFromPaymentActivity saves the recipient and returns through
 * onActivityResult. Fields such as selectedAccount, selectedExecutionType, paymentCode, iban and
 * the shared alert dialog are written by one step and read by later ones.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import support.UnimplementedException;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.AddContractorFromPaymentActivity;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.menu.DataMenuFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ExchangeRate;
import pl.alnedex.mobile2.model.IBAN;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.SpinnerAdapter;

/**
 * Besides the spinner callback for the execution type, the fragment implements the date picker
 * listener, whose onDateSelected writes the chosen day into the date field. It also implements two
 * contractor selection listeners, whose callbacks are empty here.
 */
@SuppressWarnings("ConstantConditions")
public class PrzelewZagranicznyFragment extends Fragment implements AdapterView.OnItemSelectedListener,
        DataMenuFragment.DateSelectListener, ChooseContractorFragment.ContractorSelectionListener,
        ChooseContractorGroupFragment.ContractorGroupSelectionListener {

    /**
     * Matches a single markup tag: a '<', then any run of double-quoted text, single-quoted text
     * or characters other than quotes and '>', then the closing '>'. The quoted alternatives let a
     * '>' inside an attribute value, as in <a title="x>y">, stay part of the tag. The isEmpty
     * guard is applied to a non-empty literal, so the pattern is always compiled.
     */
    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Host activity, cast in onViewCreated before bindViews runs. Dialog styling, the back action,
     * the transfer kind, startPayment and the account picker intents all go through it, so it must
     * be set before any other setup step.
     */
    PrzelewyActivity activity;
    /**
     * Looked up in bindViews from the activity's nav host; openPaymentDetails uses it to move to
     * the transfer details destination.
     */
    NavController navController;

    /**
     * Root view of the fragment.
     */
    private View rootView;

    private MyNewEditText titleEdit;
    private MyNewEditText amountEdit;
    private TextView currencyLabel;

    private MySwitchCompat regulationSwitch1;
    private TextView regulationText1;

    private MySwitchCompat regulationSwitch2;
    private TextView regulationText2;

    private TextView moreDetailsLink;
    private ImageView moreDetailsImage;

    private TextView dateLabel;
    private TextInputLayout dateLayout;
    private EditText dateEdit;

    private TextView executionLabel;
    private Spinner executionSpinner;
    private TextView executionDetails;

    private MyNewButton submitButton;
    private InputMethodManager inputMethodManager;

    /**
     * Taken from the "typ" argument or from activity.getTransferKind(). It becomes "dw" when that
     * value is missing or reading it throws.
     */
    private String paymentType = "";
    /**
     * Starts as an empty IBAN. fetchIban replaces it with the parsed server reply, and
     * submitPayment's callback forwards that object to the details screen or, under key "d", to
     * AddContractorFromPaymentActivity.
     */
    private IBAN iban = new IBAN();
    /**
     * Read from the "product" argument when arguments are present.
     */
    private MedicalRecord productAccount;

    // views from toolbar
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;

    /**
     * The two execution types built in bindViews. setupExecutionSpinner makes the adapter from
     * this list in the same order, so a spinner position is also an index into this list, and
     * onItemSelected depends on that.
     */
    ArrayList<Bill> paymentTypes;

    // views for steps
    private RelativeLayout stepOneLayout;
    private TextView stepOneTitle;
    private TextView stepOneText;

    private RelativeLayout stepTwoLayout;
    private TextView stepTwoTitle;
    private TextView stepTwoText;

    private RelativeLayout stepThreeLayout;
    private TextView stepThreeTitle;
    private TextView stepThreeText;

    /**
     * colorHex is the text colour handed to setAmountText for the balance; bindViews overwrites it
     * with the theme's text2pom attribute.
     */
    private String defaultText = "";
    private String colorHex = "#414141";
    /**
     * Falls back to LightTheme when resolving the active theme in bindViews throws.
     */
    int themeRes = R.style.LightTheme;

    // views from chosen account
    private ConstraintLayout accountItem;
    private TextView accountName;
    private TextView accountDecree;
    private MyAmountTextView accountBalance;
    private FrameLayout accountFrame;
    private ImageView accountImage;
    /**
     * The one alert slot for every error path in this class. A new alert is built only when none
     * is held or the held one is no longer showing, so a burst of errors shows one dialog at a
     * time.
     */
    private Dialog dialog = null;
    private String accountId;
    /**
     * Source account for the transfer. It comes from the arguments or the activity, can be picked
     * by loadAccounts, or is replaced by the request-9004 result. validateForm, submitPayment,
     * openPaymentDetails and onRecipientIconClick dereference it, so loadAccounts backs out of the
     * screen when it stays null.
     */
    private MedicalRecord selectedAccount = null;
    private ImageView toolbarImage;
    /**
     * Set from the contractor returned by AddContractorFromPaymentActivity and cleared just before
     * that activity is launched. openPaymentDetails copies its group data into the Payment when it
     * is present.
     */
    private Contractor2 selectedContractor = null;

    /**
     * Prefilled transfer from the "payment" argument or activity.getPayment(). When present,
     * loadAccounts selects the matching source account and copies the recipient, amount, title and
     * execution type into the form.
     */
    private Payment paymentDraft = null;

    private int spareCount = 0;
    /**
     * pairedAccountCount, flaggedAccountCount and accountCount are counted once in loadAccounts
     * over the visible PLN and EUR accounts of type "RA". pairedAccountCount decides whether the
     * account picker frame is shown and clickable.
     */
    private int pairedAccountCount = 0;
    private int flaggedAccountCount = 0;
    private int accountCount = 0;
    private int extraCount = 0;
    private int reserveCount = 0;

    /**
     * The one pattern used both to write the date field and to parse it back before opening the
     * picker, so both directions always use the same yyyy-MM-dd text.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private ConstraintLayout rootLayout;

    /**
     * Display names shown by the execution spinner. setupExecutionSpinner clears and rebuilds it
     * from paymentTypes so the two lists stay index-aligned.
     */
    private ArrayList<String> executionTypeNames = new ArrayList<>();

    /**
     * Execution type in effect. setupExecutionSpinner sets it to the first entry and
     * onItemSelected updates it. fetchIban stops without submitting while it is null.
     */
    private Bill selectedExecutionType = null;

    /**
     * Transfer code sent with the commission request. onViewCreated starts it at "DW", fetchIban
     * resets it to "DW" on every attempt and switches it to "DWP" for the second execution type,
     * and openPaymentDetails copies it into the Payment.
     */
    private String paymentCode;

    private TextInputLayout recipientLayout;
    private EditText recipientEdit;
    private MyNewEditText accountEdit;
    private MyNewEditText addressEdit;
    private TextView addAddressLink;
    private ImageView addAddressImage;

    private TextView saveContractorText;
    private MySwitchCompat saveContractorSwitch;
    private TextView titleSizeLabel;

    /**
     * Wait dialog made in bindViews. Each repository callback shows it from refresh() and
     * dismisses it at the start of setData().
     */
    private Dialog progressDialog;
    /**
     * Holds the parameters of the last alert built by createConfirmDialog.
     */
    private ConfirmDialogParams confirmDialog = null;

    public PrzelewZagranicznyFragment(){}


    /**
     * Returns the position of the first entry in paymentTypes whose name equals bill, ignoring
     * case. With the BPS list, "pilna" gives 1. It returns 0 when nothing matches or when the
     * lookup throws, for example on a null name, so an unknown type falls back to the first
     * option.
     */
    private int findExecutionTypeIndex(Spinner spinner, String bill) {
        try {
            for (int i = 0; i < paymentTypes.size(); i++) {
                if (paymentTypes.get(i).getName().equalsIgnoreCase(bill)) {
                    return i;
                }
            }

            return 0;
        }
        catch (Exception ex){ex.printStackTrace();return 0;}

    }

    /**
     * Uses the accent colour for the back image and hides the toolbar menu. The back image closes
     * the whole host activity, not just this fragment.
     */
    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.przelew_europejski));
        toolbarMenu.setVisibility(View.GONE);

        Drawable drawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(this::onBackClick);
    }

    /**
     * Moves the spinner to the named execution type. A changed selection is reported back through
     * onItemSelected, which updates selectedExecutionType and the details text.
     */
    private void selectExecutionType(String bill) {
        try {
            int executionIndex = findExecutionTypeIndex(executionSpinner, bill);
            executionSpinner.setSelection(executionIndex);
        } catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Asks the repository for the commission on the transfer described by the form and the
     * arguments. The callback's setData reads the '#'-separated reply and either opens the details
     * screen straight away or first sends the user to save the recipient as a contractor. The
     * recipient account and amount are read from the views here, and paymentCode comes from the
     * field.
     */
    private void submitPayment(String executionTypeId, String transferCode, String bic, String recipientName,
                               String recipientName2, String recipientAddress, String recipientAddress2,
                               String title, String date) {
        String recipientAccount = String.valueOf(accountEdit.getText());
        // Spaces are stripped so a grouped entry such as "DE89 3704 0044" is sent as
        // "DE8937040044".
        recipientAccount = recipientAccount.replace(" ", "").trim();
        // Gives the anonymous ScreenHost below a name for this fragment, so it can call its
        // private methods and read its fields.
        PrzelewZagranicznyFragment fragment = this;
        App.component.repository().calculateCommission(recipientName, recipientName2, recipientAddress, recipientAddress2, title, date, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                // Skipping the dismiss while the activity is finishing avoids touching a window
                // that is being torn down.
                if (progressDialog != null) {
                    if (!activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                }

                // A blank reply ends the callback with no dialog and no navigation.
                if (data != null) {
                    if (data.trim().equalsIgnoreCase("")) {
                        return;
                    }

                    // Only a last response status of "OK", ignoring case, lets the reply be
                    // parsed; any other status leaves the screen as it is.
                    if (App.component.session().getSession().getLastResponse().getStatus().equalsIgnoreCase("OK")) {
                        try {
                            // Positions 0, 1, 4, 5, 6 and 8 are read: 0 and 1 become the server
                            // date and time, and both are joined as "formatted(0) 1" for the
                            // combined value. 4 is the threshold JSON, 5 the fee, 6 the exchange
                            // rate and 8 the id passed as fdsId. For
                            // "d#t#x#y#[...]#2.50#4.3#z#77", a non-EUR account gets fee "2.50",
                            // rate "4.3" and fdsId "77".
                            String[] fields = data.split("#");

                            // For EUR source accounts the exchange rate is always passed as "",
                            // and fields[6] is not read.
                            if (selectedAccount.getCurrency().equalsIgnoreCase("EUR")) {
                                // Nine or more fields carry fdsId at position 8. A null switch or
                                // an unchecked switch goes straight to the details screen; a
                                // checked switch goes through the add-contractor activity first.
                                if (fields.length >= 9) {
                                    if (saveContractorSwitch == null) {
                                        fragment.openPaymentDetails(fields[0], fields[1],
                                                App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1],
                                                iban, fields[4], fields[5], "", fields[8]);
                                    } else if (saveContractorSwitch.isChecked()) {
                                        // Cleared before launching the add-contractor activity
                                        // because onActivityResult sets it from the contractor
                                        // that activity returns.
                                        selectedContractor = null;
                                        // Extras "a" to "g" and "idFds" carry the same values
                                        // openPaymentDetails would receive. They come back under
                                        // the same keys in the "ret" bundle handled by
                                        // onActivityResult for request 9006.
                                        Intent addIntent = new Intent(activity, AddContractorFromPaymentActivity.class);
                                        addIntent.putExtra("a", fields[0]);
                                        addIntent.putExtra("b", fields[1]);
                                        addIntent.putExtra("c", App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1]);
                                        addIntent.putExtra("d", iban);
                                        addIntent.putExtra("e", fields[4]);
                                        addIntent.putExtra("f", fields[5]);
                                        addIntent.putExtra("g", "");
                                        addIntent.putExtra("dekret", String.valueOf(accountEdit.getText()));
                                        addIntent.putExtra("rec1", String.valueOf(recipientEdit.getText()));
                                        addIntent.putExtra("rec2", String.valueOf(addressEdit.getText()));
                                        addIntent.putExtra("isKrajowa", false);
                                        addIntent.putExtra("pomTyp", "dw");
                                        addIntent.putExtra("idFds", fields[8]);
                                        // Request code 9006 routes the result to the branch in
                                        // onActivityResult that fills the form and then calls
                                        // openPaymentDetails.
                                        fragment.startActivityForResult(addIntent, 9006);
                                    } else {
                                        fragment.openPaymentDetails(fields[0], fields[1],
                                                App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1],
                                                iban, fields[4], fields[5], "", fields[8]);
                                    }
                                } else if (fields.length >= 6) {
                                    // Six to eight fields carry no fdsId, so "" is sent for it.
                                    // With fewer than six fields a EUR account gets no navigation
                                    // at all.
                                    if (saveContractorSwitch != null) {
                                        if (saveContractorSwitch.isChecked()) {
                                            selectedContractor = null;
                                            Intent addIntent = new Intent(activity, AddContractorFromPaymentActivity.class);
                                            addIntent.putExtra("a", fields[0]);
                                            addIntent.putExtra("b", fields[1]);
                                            addIntent.putExtra("c", App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1]);
                                            addIntent.putExtra("d", iban);
                                            addIntent.putExtra("e", fields[4]);
                                            addIntent.putExtra("f", fields[5]);
                                            addIntent.putExtra("g", "");
                                            addIntent.putExtra("dekret", String.valueOf(accountEdit.getText()));
                                            addIntent.putExtra("rec1", String.valueOf(recipientEdit.getText()));
                                            addIntent.putExtra("rec2", String.valueOf(addressEdit.getText()));
                                            addIntent.putExtra("isKrajowa", false);
                                            addIntent.putExtra("pomTyp", "dw");
                                            addIntent.putExtra("idFds", "");
                                            fragment.startActivityForResult(addIntent, 9006);
                                        } else {
                                            fragment.openPaymentDetails(fields[0], fields[1],
                                                    App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1],
                                                    iban, fields[4], fields[5], "", "");
                                        }
                                    } else {
                                        fragment.openPaymentDetails(fields[0], fields[1],
                                                App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1],
                                                iban, fields[4], fields[5], "", "");
                                    }
                                }
                            } else {
                                // Non-EUR accounts also need the exchange rate at position 6. With
                                // nine or more fields, fdsId comes from position 8.
                                if (fields.length >= 9) {
                                    if (saveContractorSwitch == null) {
                                        fragment.openPaymentDetails(fields[0], fields[1],
                                                App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1],
                                                iban, fields[4], fields[5], fields[6], fields[8]);
                                    } else if (saveContractorSwitch.isChecked()) {
                                        selectedContractor = null;
                                        Intent addIntent = new Intent(activity, AddContractorFromPaymentActivity.class);
                                        addIntent.putExtra("a", fields[0]);
                                        addIntent.putExtra("b", fields[1]);
                                        addIntent.putExtra("c", App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1]);
                                        addIntent.putExtra("d", iban);
                                        addIntent.putExtra("e", fields[4]);
                                        addIntent.putExtra("f", fields[5]);
                                        addIntent.putExtra("g", fields[6]);
                                        addIntent.putExtra("dekret", String.valueOf(accountEdit.getText()));
                                        addIntent.putExtra("rec1", String.valueOf(recipientEdit.getText()));
                                        addIntent.putExtra("rec2", String.valueOf(addressEdit.getText()));
                                        addIntent.putExtra("isKrajowa", false);
                                        addIntent.putExtra("pomTyp", "dw");
                                        addIntent.putExtra("idFds", fields[8]);
                                        fragment.startActivityForResult(addIntent, 9006);
                                    } else {
                                        fragment.openPaymentDetails(fields[0], fields[1],
                                                App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1],
                                                iban, fields[4], fields[5], fields[6], fields[8]);
                                    }
                                } else if (fields.length >= 7) {
                                    // Seven or eight fields give the rate but no fdsId. Below
                                    // seven fields nothing happens for a non-EUR account.
                                    if (saveContractorSwitch != null) {
                                        if (saveContractorSwitch.isChecked()) {
                                            selectedContractor = null;
                                            Intent addIntent = new Intent(activity, AddContractorFromPaymentActivity.class);
                                            addIntent.putExtra("a", fields[0]);
                                            addIntent.putExtra("b", fields[1]);
                                            addIntent.putExtra("c", App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1]);
                                            addIntent.putExtra("d", iban);
                                            addIntent.putExtra("e", fields[4]);
                                            addIntent.putExtra("f", fields[5]);
                                            addIntent.putExtra("g", fields[6]);
                                            addIntent.putExtra("dekret", String.valueOf(accountEdit.getText()));
                                            addIntent.putExtra("rec1", String.valueOf(recipientEdit.getText()));
                                            addIntent.putExtra("rec2", String.valueOf(addressEdit.getText()));
                                            addIntent.putExtra("isKrajowa", false);
                                            addIntent.putExtra("pomTyp", "dw");
                                            addIntent.putExtra("idFds", "");
                                            fragment.startActivityForResult(addIntent, 9006);
                                        } else {
                                            fragment.openPaymentDetails(fields[0], fields[1],
                                                    App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1],
                                                    iban, fields[4], fields[5], fields[6], "");
                                        }
                                    } else {
                                        fragment.openPaymentDetails(fields[0], fields[1],
                                                App.component.clock().formatAccountNumber(fields[0]) + " " + fields[1],
                                                iban, fields[4], fields[5], fields[6], "");
                                    }
                                }
                            }
                        } catch (Exception ex) {ex.printStackTrace();}
                    }
                } else {
                    // A null reply shows the last response's message as an alert, unless that
                    // message is blank.
                    if (App.component.session().getSession().getLastResponse().getMessage().trim().equalsIgnoreCase("")) {
                        return;
                    }

                    // Shows at most one alert: a new one is built only when no alert is held or
                    // the held one has closed.
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = AppUtils.createAlertDialog(fragment.createConfirmDialog(App.component.session().getSession().getLastResponse().getMessage()));
                        activity.styleDialog(dialog);
                    }
                }
            }

            // The remaining ScreenHost members give this request no user, post or container.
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
                // The wait dialog is shown here and closed in setData above.
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Reports itself active and returns the host activity, unlike the host used by
                // fetchIban.
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return fragment.activity;
            }
        }, fragment.selectedAccount.getId(), "", recipientAccount, String.valueOf(amountEdit.getText()),
                String.valueOf(currencyLabel.getText()), executionTypeId, paymentCode, bic);
    }

    /**
     * Builds a Payment from the selected account, the form fields, the recipient's bank data in
     * iban and the server values, then navigates to the details screen. The arguments are
     * "payment", "typ" fixed to "dw", "rachunek" with the source account and "progi" with the
     * parsed thresholds. Any exception in these steps is caught and navigation does not happen.
     */
    private void openPaymentDetails(String serverDate, String serverTime, String serverDateTime, IBAN iban,
                                    String thresholdsJson, String fee, String exchangeRate, String fdsId) {
        try {
            // Needs inputMethodManager, which is set only in onActivityCreated, and a non-null
            // fragment view.
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            Payment payment = new Payment();
            Gson gson = new Gson();
            // thresholdsJson must be a JSON array of ExchangeRate objects, such as
            // "[{...},{...}]", which gives a two-element list for the "progi" argument.
            ArrayList<ExchangeRate> exchangeRateList = new ArrayList<>(Arrays.asList(gson.fromJson(thresholdsJson, ExchangeRate[].class)));
            payment.setAccountId(selectedAccount.getId());
            payment.setAccountNumber(selectedAccount.getNumber());
            payment.setAccountName(selectedAccount.getName());
            payment.setAccountBalance(selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
            // Stored upper-case without spaces, so "de89 3704" becomes "DE893704".
            payment.setRecipientAccount(String.valueOf(accountEdit.getText()).toUpperCase().replaceAll(" ", ""));
            payment.setBankName(iban.getNazwa());
            payment.setBankCountry(iban.getKraj());
            payment.setBic(iban.getBic());
            payment.setAccountCurrency(selectedAccount.getCurrency());
            payment.setFee(fee);
            payment.setExchangeRate(exchangeRate);
            payment.setRecipientName(String.valueOf(recipientEdit.getText()));
            payment.setRecipientAddress(String.valueOf(addressEdit.getText()));
            payment.setTitle(String.valueOf(titleEdit.getText()));
            payment.setAmount(String.valueOf(amountEdit.getText()));
            payment.setCurrency(String.valueOf(currencyLabel.getText()));
            payment.setDate(String.valueOf(dateEdit.getText()));

            // With no execution type chosen, the id is left empty and the name falls back to the
            // first type of the bank-specific list built in bindViews.
            String type = "";
            if(selectedExecutionType != null) {
                payment.setExecutionTypeId(selectedExecutionType.getId());
                type = selectedExecutionType.getName();
            } else {
                if(App.component.session().getSession().getBankInfo().getName().equalsIgnoreCase("BPS") ||
                        getResources().getString(R.string.bank_knr).equalsIgnoreCase("8003")) {
                    payment.setExecutionTypeId("");
                    type = "Standardowa";
                } else {
                    payment.setExecutionTypeId("");
                    type = "Normalna";
                }
            }

            payment.setExecutionTypeName(type);
            payment.setPaymentKind("zagraniczny");
            payment.setServerDate(serverDate);
            payment.setServerTime(serverTime);
            payment.setServerDateTime(serverDateTime);
            // When a contractor came back from the add-contractor flow, its group id, description
            // and group name are attached. Otherwise the contractor id, short name and group name
            // are set to empty strings.
            Contractor2 contractor = selectedContractor;
            if (contractor != null) {
                payment.setContractorGroupId(String.valueOf(contractor.getGroupId()));
                payment.setContractorDescription(selectedContractor.getDescription());
                payment.setContractorGroupName(selectedContractor.getGroupName());
            } else {
                payment.setContractorId("");
                payment.setContractorShortName("");
                payment.setContractorGroupName("");
            }

            payment.setPaymentCode(paymentCode);
            payment.setFdsId(fdsId);

            // The source currency is the account's own currency. The amount currency is whatever
            // the currency label shows, which loadAccounts sets to the euro string.
            payment.setSourceCurrency(selectedAccount.getCurrency());
            payment.setAmountCurrency(String.valueOf(currencyLabel.getText()));

            Bundle bundle = new Bundle();
            bundle.putParcelable("payment", payment);
            bundle.putString("typ", "dw");
            bundle.putParcelable("rachunek", selectedAccount);
            bundle.putParcelableArrayList("progi", exchangeRateList);
            navController.navigate(R.id.action_przelewZagranicznyFragment_to_przelewSzczegolyFragment, bundle);
        } catch (Exception ex) { }
    }

    /**
     * Shows name, formatted number and balance of the account. The balance is written by
     * setAmountText into the view with id rachunek_change_saldo, found through the activity's
     * decor view and coloured with colorHex. A null account leaves the card unchanged.
     */
    private void showSelectedAccount(MedicalRecord account) {
        if (account != null) {
            accountName.setText(account.getName());
            accountDecree.setText(App.component.clock().formatAccountNumber(account.getNumber()));
            App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), colorHex, false, activity.getWindow().getDecorView(), R.id.rachunek_change_saldo);

        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure. Each failure shows one
     * alert (only if none is showing), usually moves focus to the field concerned and returns
     * false. Order matters: the empty-account check comes before the IBAN check, so an empty field
     * reports "empty" rather than "invalid".
     */
    private boolean validateForm() {
        if (accountEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.rachunek_pusty)));
                activity.styleDialog(dialog);
            }
            return false;
        }

        // The IBAN check runs on the text with spaces removed, so grouped input is accepted.
        if (!App.component.clock().isValidIban(String.valueOf(accountEdit.getText()).replaceAll(" ", ""))) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.nieprawidlowy_rachunek)));
                activity.styleDialog(dialog);
            }
            accountEdit.requestFocus();
            return false;
        }

        // Compares the trimmed raw input with the source account number, ignoring case, to reject
        // a transfer to the same account.
        if (accountEdit.getText().toString().trim().equalsIgnoreCase(selectedAccount.getNumber().trim())) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
                activity.styleDialog(dialog);
            }
            return false;
        }

        // Name and address are concatenated and all spaces removed, so the check fails only when
        // both are blank; a name with no address passes.
        if (("" + recipientEdit.getText() + addressEdit.getText()).trim().replace(" ", "").equalsIgnoreCase("")) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.odbiorca_pusty)));
                activity.styleDialog(dialog);
            }
            accountEdit.requestFocus();
            return false;
        }

        if (titleEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.tytul_pusty)));
                activity.styleDialog(dialog);
            }
            titleEdit.requestFocus();
            return false;
        }


        if (amountEdit.getText().toString().trim().equalsIgnoreCase("")) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.kwota_pusta)));
                activity.styleDialog(dialog);
            }
            amountEdit.requestFocus();
            return false;
        }

        // Commas become dots and whitespace is dropped before parsing, so "1 234,50" becomes
        // 1234.5. Text such as "12a" throws and shows the invalid-amount alert.
        Float value;
        try {
            value = Float.valueOf(amountEdit.getText().toString().replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception ex) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.nieprawidlowa_kwota)));
                activity.styleDialog(dialog);
            }
            amountEdit.requestFocus();
            return false;
        }

        // Zero and negative values fail here; "0,00" parses to 0.0 and is rejected.
        if (value.floatValue() <= 0) {
            if (dialog == null || !dialog.isShowing()) {
                dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.kwota_wieksza_od_0)));
                activity.styleDialog(dialog);
            }
            amountEdit.requestFocus();
            return false;
        }

        // A terms switch is checked only while visible. loadAccounts shows each one when its terms
        // text is non-blank and resets it to unchecked.
        if(regulationSwitch1.getVisibility() == View.VISIBLE) {
            if(!regulationSwitch1.isChecked()) {

                if(dialog == null) {
                    dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    activity.styleDialog(dialog);
                } else if(!dialog.isShowing()) {
                    dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    activity.styleDialog(dialog);
                }

                regulationSwitch1.requestFocus();
                return false;
            }
        }

        if(regulationSwitch2.getVisibility() == View.VISIBLE) {
            if(!regulationSwitch2.isChecked()) {

                if(dialog == null) {
                    dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    activity.styleDialog(dialog);
                } else if(!dialog.isShowing()) {
                    dialog = AppUtils.createAlertDialog(createConfirmDialog(getString(R.string.nie_zaakceptowano_regulaminu)));
                    activity.styleDialog(dialog);
                }

                regulationSwitch2.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Opens the DataMenuFragment picker on the given millisecond time, with this fragment as
     * target and request code 300. The chosen day comes back through onDateSelected.
     */
    private void showDatePicker(long date) {

        Bundle bundle = new Bundle();
        bundle.putLong("data", date);
        DataMenuFragment frag = new DataMenuFragment();
        frag.setArguments(bundle);
        frag.setTargetFragment(this, 300);
        frag.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    @SuppressWarnings("ConstantConditions")
    private void bindViews(View view) {
        // Banks named "BPS", or builds whose bank_knr resource is "8003", get
        // "Standardowa"/"Pilna"; all others get "Normalna"/"Przyśpieszona ". fetchIban and
        // openPaymentDetails compare against these same names after trimming, so the trailing
        // space in the second name still matches.
        paymentTypes = new ArrayList<>();
        if (App.component.session().getSession().getBankInfo().getName().equalsIgnoreCase("BPS") ||
                getResources().getString(R.string.bank_knr).equalsIgnoreCase("8003")) {
            paymentTypes.add(new Bill("", "Standardowa", ""));
            paymentTypes.add(new Bill("", "Pilna", ""));
        } else {
            paymentTypes.add(new Bill("", "Normalna", ""));
            paymentTypes.add(new Bill("", "Przy\u015bpieszona ", ""));
        }

        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);
        // Not cancelable (false). Shown and dismissed by the repository callbacks.
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        themeRes = R.style.LightTheme;

        // If resolving the theme throws, themeRes stays LightTheme, and text2pom is still read
        // from that style.
        try {
            themeRes = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {}

        TypedArray ta = activity.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        colorHex = ta.getString(0);
        // The TypedArray is recycled right after its one value is read.
        ta.recycle();
        rootLayout = view.findViewById(R.id.przelew_zagraniczny_root);

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        // Runs only after the three toolbar views are bound, because setupToolbar uses them.
        setupToolbar();

        stepOneLayout = view.findViewById(R.id.krok1_rl);
        stepOneTitle = view.findViewById(R.id.krok1_rl_text);
        stepOneText = view.findViewById(R.id.krok1_text);

        stepTwoLayout = view.findViewById(R.id.krok2_rl);
        stepTwoTitle = view.findViewById(R.id.krok2_rl_text);
        stepTwoText = view.findViewById(R.id.krok2_text);

        stepThreeLayout = view.findViewById(R.id.krok3_rl);
        stepThreeTitle = view.findViewById(R.id.krok3_rl_text);
        stepThreeText = view.findViewById(R.id.krok3_text);
        // Marks step one as current with the accent colour; needs the step views bound first.
        applyStepStyles();

        accountItem = view.findViewById(R.id.rachunek_change_item);
        accountName = view.findViewById(R.id.rachunek_change_nazwa);
        accountDecree = view.findViewById(R.id.rachunek_change_dekret);
        accountBalance = view.findViewById(R.id.rachunek_change_saldo);
        accountFrame = view.findViewById(R.id.rachunek_change_frame);
        accountImage = view.findViewById(R.id.rachunek_change_image);
        styleAccountItem();

        recipientLayout = view.findViewById(R.id.przelew_zagraniczny_odbiorca_til);
        // A custom end icon on the recipient field; bindListeners wires its click to
        // onRecipientIconClick.
        recipientLayout.setEndIconDrawable(R.drawable.ic_icon_user);
        recipientLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);

        Drawable recipientDrawable = recipientLayout.getEndIconDrawable();
        DrawableCompat.setTint(recipientDrawable, ThemeColors.getInstance().getAccentColor());

        recipientEdit = view.findViewById(R.id.przelew_zagraniczny_odbiorca_edit);
        accountEdit = view.findViewById(R.id.przelew_zagraniczny_rachunek);

        addAddressLink = view.findViewById(R.id.przelew_zagraniczny_dodaj_adres);
        addAddressLink.setTextColor(ThemeColors.getInstance().getAccentColor());

        addAddressImage = view.findViewById(R.id.przelew_zagraniczny_dodaj_adres_image);
        Drawable addAddress = addAddressImage.getDrawable();
        DrawableCompat.setTint(addAddress, ThemeColors.getInstance().getAccentColor());

        addressEdit = view.findViewById(R.id.przelew_zagraniczny_adres);

        saveContractorText = view.findViewById(R.id.przelew_zagraniczny_switch_text);
        saveContractorSwitch = view.findViewById(R.id.przelew_zagraniczny_switch);
        // The save-contractor switch starts unchecked. It is shown only when the active item is
        // not restricted, and loadAccounts later also requires API version 10 or higher.
        saveContractorSwitch.setChecked(false);

        if (!App.component.app().findActiveItem().isRestricted()) {
            saveContractorText.setVisibility(View.VISIBLE);
            saveContractorSwitch.setVisibility(View.VISIBLE);
        } else {
            saveContractorText.setVisibility(View.GONE);
            saveContractorSwitch.setVisibility(View.GONE);
        }

        titleSizeLabel = view.findViewById(R.id.przelew_zagraniczny_tytul_size);

        titleEdit = view.findViewById(R.id.przelew_zagraniczny_tytul_edit);
        // Keeps the counter in step with the title: a 12-character title shows "12/140".
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                titleSizeLabel.setText("" + s.toString().length() + "/140");
            }
        });

        amountEdit = view.findViewById(R.id.przelew_zagraniczny_kwota_edit);
        currencyLabel = view.findViewById(R.id.przelew_zagraniczny_kwota_edit_waluta);
        // The amount currency label starts as the euro string and loadAccounts sets it again once
        // an account is chosen.
        currencyLabel.setText(getString(R.string.EURO));

        // Both terms switches and their texts start hidden; loadAccounts shows each one only when
        // its terms text is non-blank.
        regulationSwitch1 = view.findViewById(R.id.przelew_zagraniczny_switch1);
        regulationSwitch1.setVisibility(View.GONE);
        regulationText1 = view.findViewById(R.id.przelew_zagraniczny_switch_text1);
        regulationText1.setVisibility(View.GONE);

        regulationSwitch2 = view.findViewById(R.id.przelew_zagraniczny_switch2);
        regulationSwitch2.setVisibility(View.GONE);
        regulationText2 = view.findViewById(R.id.przelew_zagraniczny_switch_text2);
        regulationText2.setVisibility(View.GONE);

        moreDetailsLink = view.findViewById(R.id.przelew_zagraniczny_wiecej_szczegolow);
        moreDetailsLink.setTextColor(ThemeColors.getInstance().getAccentColor());
        moreDetailsImage = view.findViewById(R.id.przelew_zagraniczny_wiecej_szczegolow_image);
        Drawable moreDrawable = moreDetailsImage.getDrawable();
        DrawableCompat.setTint(moreDrawable, ThemeColors.getInstance().getAccentColor());

        dateLabel = view.findViewById(R.id.przelew_zagraniczny_data_label);

        dateLayout = view.findViewById(R.id.przelew_zagraniczny_data_til);
        dateLayout.setEndIconDrawable(R.drawable.ic_icon_kalendarz);
        dateLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);

        Drawable dateDrawable = dateLayout.getEndIconDrawable();
        DrawableCompat.setTint(dateDrawable, ThemeColors.getInstance().getAccentColor());

        dateEdit = view.findViewById(R.id.przelew_zagraniczny_data_edit);
        // TYPE_NULL keeps the soft keyboard from opening, so the date changes only through the
        // picker.
        dateEdit.setInputType(InputType.TYPE_NULL);

        executionLabel = view.findViewById(R.id.przelew_zagraniczny_typ_realizacji_label);
        executionSpinner = view.findViewById(R.id.przelew_zagraniczny_typ_realizacji_spinner);
        // The spinner background must be a LayerDrawable with at least two layers; layer 1, the
        // arrow icon, gets the accent tint.
        LayerDrawable drawable = (LayerDrawable) executionSpinner.getBackground();
        Drawable iconDrawable = drawable.getDrawable(1);
        DrawableCompat.setTint(iconDrawable, ThemeColors.getInstance().getAccentColor());

        executionDetails = view.findViewById(R.id.przelew_zagraniczny_typ_realizacji_details);

        submitButton = view.findViewById(R.id.przelew_zagraniczny_button);
    }

    /**
     * Asks the repository for bank data on the recipient account and continues the submit flow in
     * setData. The reply is Base64-decoded, parsed leniently into IBAN and stored in the iban
     * field. When its sepa flag is "True", the form is validated again and submitPayment runs with
     * a code picked from the execution type name; any other flag shows an error alert.
     */
    private void fetchIban(String account) {
        PrzelewZagranicznyFragment fragment = this;
        App.component.repository().getIbanInfo(account, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                // This host does not supply user, live data or post; those methods throw instead
                // of returning a value.
                throw new UnimplementedException();
            }

            @Override
            public void setData(String data) {
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The reply is Base64 text whose UTF-8 decoding is JSON for IBAN; lenient Gson
                    // also accepts loosely formed JSON.
                    byte[] bytearray = Base64.decode(data, Base64.DEFAULT);
                    Gson gson = new GsonBuilder()
                            .setLenient()
                            .create();
                    iban = gson.fromJson(new String(bytearray, "UTF-8"), IBAN.class);

                    if (iban != null) {
                        // The sepa flag is compared as text, ignoring case, so "true" and "TRUE"
                        // also pass.
                        if (iban.getSepa().equalsIgnoreCase("True")) {
                            // The form is checked again because it may have changed while the
                            // lookup ran.
                            boolean validationResult = fragment.validateForm();
                            if (!validationResult) {
                                return;
                            }

                            if (selectedExecutionType == null) {
                                return;
                            }

                            // Reset on every attempt, so a "DWP" left from an earlier submission
                            // does not carry over to a standard transfer.
                            paymentCode = "DW";

                            if (App.component.session().getSession().getBankInfo().getName().equalsIgnoreCase("BPS") ||
                                    getResources().getString(R.string.bank_knr).equalsIgnoreCase("8003")) {

                                // First name of the list ("Standardowa") sends "DW", second
                                // ("Pilna") sends "DWP". Any other name submits nothing.
                                if (!selectedExecutionType.getName().trim().equalsIgnoreCase("")) {
                                    if (selectedExecutionType.getName().trim().equalsIgnoreCase("Standardowa")) {
                                        fragment.submitPayment(selectedExecutionType.getId(), "DW", iban.getBic(),
                                                String.valueOf(recipientEdit.getText()), "",
                                                String.valueOf(addressEdit.getText()), "",
                                                String.valueOf(titleEdit.getText()),
                                                String.valueOf(dateEdit.getText()));
                                    } else if (selectedExecutionType.getName().trim().equalsIgnoreCase("Pilna")) {
                                        paymentCode = "DWP";

                                        fragment.submitPayment(selectedExecutionType.getId(), "DWP", iban.getBic(),
                                                String.valueOf(recipientEdit.getText()), "",
                                                String.valueOf(addressEdit.getText()), "",
                                                String.valueOf(titleEdit.getText()),
                                                String.valueOf(dateEdit.getText()));
                                    }
                                }
                            } else {
                                // Same choice for the other bank list: "Normalna" sends "DW" and
                                // "Przyśpieszona" sends "DWP". Trimming makes the name stored with
                                // a trailing space match.
                                if (!selectedExecutionType.getName().trim().equalsIgnoreCase("")) {
                                    if (selectedExecutionType.getName().trim().equalsIgnoreCase("Normalna")) {
                                        fragment.submitPayment(selectedExecutionType.getId(), "DW", iban.getBic(),
                                                String.valueOf(recipientEdit.getText()), "",
                                                String.valueOf(addressEdit.getText()), "",
                                                String.valueOf(titleEdit.getText()),
                                                String.valueOf(dateEdit.getText()));
                                    } else if (selectedExecutionType.getName().trim().equalsIgnoreCase("Przy\u015bpieszona")) {
                                        paymentCode = "DWP";

                                        fragment.submitPayment(selectedExecutionType.getId(), "DWP", iban.getBic(),
                                                String.valueOf(recipientEdit.getText()), "",
                                                String.valueOf(addressEdit.getText()), "",
                                                String.valueOf(titleEdit.getText()),
                                                String.valueOf(dateEdit.getText()));
                                    }
                                }
                            }
                        } else {
                            // For a non-SEPA bank, the error alert is built only when no alert is
                            // held or the held one has closed.
                            if (dialog == null) {
                                dialog = AppUtils.createAlertDialog(fragment.createConfirmDialog(getString(R.string.blad_przelew_rachunek)));
                                activity.styleDialog(dialog);
                            } else {
                                if (!dialog.isShowing()) {
                                    dialog = AppUtils.createAlertDialog(fragment.createConfirmDialog(getString(R.string.blad_przelew_rachunek)));
                                    activity.styleDialog(dialog);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {ex.printStackTrace();}
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                throw new UnimplementedException();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new UnimplementedException();
            }

            @Override
            public void refresh() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Unlike submitPayment's host, this one reports itself inactive and gives no host
                // activity.
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return null;
            }
        });
    }

    /**
     * Copies a saved contractor into the form. The account is stored without spaces, the two name
     * lines and the two address lines are joined with a space, and the four title lines are joined
     * skipping blank ones, so "A", "", "B", "" gives "A B". An exception partway leaves the fields
     * set so far.
     */
    private void fillFromContractor(Contractor2 contractor) {
        try {
            accountEdit.setText(contractor.getAccountNumber().replace(" ", "").trim());
            recipientEdit.setText(contractor.getNameLine1() + " " + contractor.getNameLine2());
            addressEdit.setText(contractor.getAddressLine1() + " " + contractor.getAddressLine2());
            String title = "";
            if (!contractor.getTitleLine1().trim().equalsIgnoreCase("")) {
                title = contractor.getTitleLine1();
            }

            if (!contractor.getTitleLine2().trim().equalsIgnoreCase("")) {
                title = title + " " + contractor.getTitleLine2();
            }

            if (!contractor.getTitleLine3().trim().equalsIgnoreCase("")) {
                title = title + " " + contractor.getTitleLine3();
            }

            if (!contractor.getTitleLine4().trim().equalsIgnoreCase("")) {
                title = title + " " + contractor.getTitleLine4();
            }

            // An all-blank title leaves the current title untouched instead of clearing it.
            if (!title.trim().equalsIgnoreCase("")) {
                titleEdit.setText(String.valueOf(title));
            }

            // A blank amount or exactly "0" keeps whatever amount is already in the field.
            if (!contractor.getAmount().trim().equalsIgnoreCase("")) {
                if (!contractor.getAmount().trim().equalsIgnoreCase("0")) {
                    amountEdit.setText(String.valueOf(contractor.getAmount()));
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Hides the keyboard, validates, and only then starts the IBAN lookup, so invalid input never
     * reaches the repository.
     */
    private void onSubmitClick(View view) {
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (validateForm()) {
            // The account is upper-cased but keeps its spaces for the lookup; only the commission
            // request strips them.
            fetchIban(accountEdit.getText().toString().toUpperCase());
        }
    }

    /**
     * Each step background must be a GradientDrawable, because each is cast to that type before
     * its colour is set. Step one takes the accent colour with a white title and bold text; steps
     * two and three get a fixed grey.
     */
    private void applyStepStyles() {
        Drawable background = stepOneLayout.getBackground();
        ((GradientDrawable) background).setColor(ThemeColors.getInstance().getAccentColor());
        int colorId = themeRes;
        stepOneTitle.setTextColor(Color.parseColor("#ffffff"));
        stepOneText.setTypeface(null, Typeface.BOLD);

        Drawable backgroundTwo = stepTwoLayout.getBackground();
        ((GradientDrawable) backgroundTwo).setColor(Color.parseColor("#dbdbdb"));

        Drawable backgroundThree = stepThreeLayout.getBackground();
        ((GradientDrawable) backgroundThree).setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * Parses the shown yyyy-MM-dd text back to milliseconds so the picker opens on the current
     * date. Unparseable text means the picker is not shown.
     */
    private void onDateClick(View view) {
        try {
            showDatePicker(dateFormat.parse(dateEdit.getText().toString()).getTime());
        } catch (ParseException ex){ex.printStackTrace();}
    }

    /**
     * Builds a one-button alert: the "uwaga" title in upper case under the Polish locale, the
     * given message, an OK button, empty negative text and callbacks that do nothing. The result
     * is also kept in confirmDialog.
     */
    private ConfirmDialogParams createConfirmDialog(String msg) {
        confirmDialog = new ConfirmDialogParams(activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                msg,
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {}

            @Override
            public void onNegativeClick() {}

            @Override
            public void onNeutralClick() {}

            @Override
            public void onDismiss() {}
        });

        return confirmDialog;
    }

    /**
     * Same as onDateClick, used for the calendar end icon of the date field.
     */
    private void onDateIconClick(View view) {
        try {
            showDatePicker(dateFormat.parse(dateEdit.getText().toString()).getTime());
        } catch (ParseException ex){ex.printStackTrace();}
    }

    /**
     * The account card background must be a GradientDrawable; it gets a 3-pixel stroke in the
     * accent colour.
     */
    private void styleAccountItem() {
        Drawable drawable = accountItem.getBackground();
        ((GradientDrawable) drawable).setStroke(3, ThemeColors.getInstance().getAccentColor());

        Drawable imageDrawable = accountImage.getDrawable();
        DrawableCompat.setTint(imageDrawable, ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Packs the current form into a Payment marked "zagraniczny" and hands it to
     * activity.startPayment. The execution type is included only when one is selected.
     */
    private void onRecipientIconClick(View view) {
        Payment payment = new Payment();
        payment.setAccountId(selectedAccount.getId());
        payment.setAccountNumber(selectedAccount.getNumber());
        payment.setAccountName(selectedAccount.getName());
        payment.setAccountBalance(selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
        payment.setRecipientAccount(String.valueOf(accountEdit.getText()));
        payment.setRecipientName(String.valueOf(recipientEdit.getText()));
        payment.setRecipientAddress(String.valueOf(addressEdit.getText()));
        payment.setTitle(String.valueOf(titleEdit.getText()));
        payment.setAmount(String.valueOf(amountEdit.getText()));
        payment.setCurrency(String.valueOf(currencyLabel.getText()));
        payment.setDate(String.valueOf(dateEdit.getText()));
        if (selectedExecutionType != null) {
            payment.setExecutionTypeId(selectedExecutionType.getId());
            payment.setExecutionTypeName(selectedExecutionType.getName());
        }

        payment.setPaymentKind("zagraniczny");

        activity.startPayment("0", "false", payment);
    }

    /**
     * Preselects the first type before the spinner reports any selection, so selectedExecutionType
     * is non-null from here on. The adapter is built from executionTypeNames, which mirrors
     * paymentTypes in order.
     */
    private void setupExecutionSpinner() {
        selectedExecutionType = paymentTypes.get(0);

        executionTypeNames.clear();
        for (Bill payment : paymentTypes) {
            executionTypeNames.add(payment.getName());
        }

        SpinnerAdapter<String> adapter = new SpinnerAdapter(activity.getApplicationContext(), executionTypeNames);
        executionSpinner.setAdapter(adapter);
    }

    /**
     * Opens ChooseBillActivity with extra "wyk" set to "fr". Request code 9004 routes the chosen
     * account to onActivityResult.
     */
    private void onAccountPickClick(View view) {
        Intent billsIntent = new Intent(activity, ChooseBillActivity.class);
        billsIntent.putExtra("wyk", "fr");
        startActivityForResult(billsIntent, 9004);
    }

    /**
     * Counts usable accounts, chooses the source account, prefills the form from paymentDraft,
     * sets up the terms switches and decides whether the save-contractor switch is shown. An
     * account counts only if it is of type "RA", not hidden, and in PLN or EUR. The same filter is
     * repeated in each search below.
     */
    private void loadAccounts() {
        for (MedicalRecord product : App.component.app().findActiveItem().getProducts()) {
            if (product.getType().equalsIgnoreCase("RA")) {
                if(!product.isHidden()) {
                    if(product.getCurrency().equalsIgnoreCase("PLN") ||
                            product.getCurrency().equalsIgnoreCase("EUR")) {
                        accountCount++;

                        if(product.isTransferAllowed()) {
                            pairedAccountCount++;
                        }

                        if(product.isFlagged()) {
                            flaggedAccountCount++;
                        }

                    }
                }
            }
        }

        accountEdit.setSelection(accountEdit.getText().length());

        // With at most one transfer-allowed account there is nothing to switch to, so the picker
        // frame is hidden while keeping its space.
        if (pairedAccountCount <= 1) {
            accountFrame.setVisibility(View.INVISIBLE);
        }

        // With a draft, the account whose number equals the draft's source number wins. If none
        // matches, the first transfer-allowed account of the filter is taken, even when the
        // arguments already gave one.
        if (paymentDraft != null) {
            for (MedicalRecord product : App.component.app().findActiveItem().getProducts()) {
                if (product.getType().equalsIgnoreCase("RA")) {
                    if(!product.isHidden()) {
                        if(product.getCurrency().equalsIgnoreCase("PLN") ||
                                product.getCurrency().equalsIgnoreCase("EUR")) {
                            if(product.getNumber().equalsIgnoreCase(paymentDraft.getSourceAccountNumber())) {
                                selectedAccount = product;
                                break;
                            }
                        }
                    }
                }
            }

            if (selectedAccount == null) {
                for (MedicalRecord product : App.component.app().findActiveItem().getProducts()) {
                    if(product.getType().equalsIgnoreCase("RA")) {
                        if(!product.isHidden()) {
                            if(product.getCurrency().equalsIgnoreCase("PLN") ||
                                    product.getCurrency().equalsIgnoreCase("EUR")) {
                                if(product.isTransferAllowed()) {
                                    selectedAccount = product;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without a draft, an account passed in the arguments or by the activity is kept; only
            // a missing one is replaced by the first transfer-allowed account.
            if (selectedAccount == null) {
                for (MedicalRecord product : App.component.app().findActiveItem().getProducts()) {
                    if(product.getType().equalsIgnoreCase("RA")) {
                        if(!product.isHidden()) {
                            if(product.getCurrency().equalsIgnoreCase("PLN") ||
                                    product.getCurrency().equalsIgnoreCase("EUR")) {
                                if(product.isTransferAllowed()) {
                                    selectedAccount = product;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // When no account could be chosen, the screen is left through handleBackPress, because
        // later steps need selectedAccount.
        if (selectedAccount != null) {
            showSelectedAccount(selectedAccount);
            accountId = selectedAccount.getId();
            currencyLabel.setText(getString(R.string.EURO));
        } else {
            activity.handleBackPress();
        }

        accountEdit.setSelection(accountEdit.getText().length());
        // The watcher is attached before the draft amount is written below, so it also sees that
        // text.
        amountEdit.addTextChangedListener(new DecimalInputWatcher(amountEdit, activity));
        // The date field always starts with the current day in yyyy-MM-dd.
        dateEdit.setText(dateFormat.format(new Date()));

        if (paymentDraft != null) {
            // An empty or "nowy" transfer kind keeps the account frame visible; any other kind
            // hides it.
            if (activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy")) {
                accountFrame.setVisibility(View.VISIBLE);
            } else {
                accountFrame.setVisibility(View.GONE);
            }

            accountEdit.setText(paymentDraft.getRecipientAccount());

            // The recipient field is set only when one of the four draft lines is non-blank. The
            // address is always set, so an empty draft address still gives a single space.
            if (!paymentDraft.getRecipientNameLine1().trim().equalsIgnoreCase("") ||
                    !paymentDraft.getRecipientNameLine2().trim().equalsIgnoreCase("") ||
                    !paymentDraft.getRecipientAddressLine1().trim().equalsIgnoreCase("") ||
                    !paymentDraft.getRecipientAddressLine2().trim().equalsIgnoreCase("")) {

                recipientEdit.setText(paymentDraft.getRecipientNameLine1() + " " + paymentDraft.getRecipientNameLine2());

            }

            addressEdit.setText(paymentDraft.getRecipientAddressLine1() + " " + paymentDraft.getRecipientAddressLine2());

            amountEdit.setText(paymentDraft.getAmount());
            titleEdit.setText(paymentDraft.getTitle());

            // Selects the draft's execution type by name; an unknown name falls back to the first
            // entry.
            selectExecutionType(paymentDraft.getExecutionType());

        }

        // Terms text is Base64. When the decoded text contains a tag, only the part between <body>
        // and </body> is kept if both are present, and it is shown as HTML with clickable links.
        // Text without tags leaves the view's text as it is. Any failure while decoding or
        // rendering is swallowed.
        if(!App.component.app().getRegulation1().trim().equalsIgnoreCase("")) {
            regulationSwitch1.setVisibility(View.VISIBLE);
            regulationSwitch1.setChecked(false);
            regulationText1.setVisibility(View.VISIBLE);
            try {
                byte[] bytearray = Base64.decode(App.component.app().getRegulation1().getBytes(), Base64.DEFAULT);
                boolean containsHtml = App.component.clock().containsHtmlTag(new String(bytearray));
                if (containsHtml) {
                    String htmlValue = new String(bytearray);
                    if (htmlValue.contains("<body>") && htmlValue.contains("</body>")) {
                        Pattern pattern = Pattern.compile("<body>(.+?)</body>",
                                Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(htmlValue);
                        matcher.find();
                        htmlValue = matcher.group(1);
                    }

                    regulationText1.setMovementMethod(LinkMovementMethod.getInstance());
                    // Android N and later take the explicit legacy mode flag; older versions use
                    // the one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        regulationText1.setText(Html.fromHtml(htmlValue, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                         regulationText1.setText(Html.fromHtml(htmlValue));
                     }
                }
            }
            catch (Exception ex) { }
        } else {
            regulationSwitch1.setVisibility(View.GONE);
            regulationText1.setVisibility(View.GONE);
        }

        if(!App.component.app().getRegulation2().trim().equalsIgnoreCase("")) {
            regulationSwitch2.setVisibility(View.VISIBLE);
            regulationSwitch2.setChecked(false);
            regulationText2.setVisibility(View.VISIBLE);
            try {
                byte[] bytearray = Base64.decode(App.component.app().getRegulation2().getBytes(), Base64.DEFAULT);
                boolean containsHtml = App.component.clock().containsHtmlTag(new String(bytearray));
                if (containsHtml) {
                    String htmlValue = new String(bytearray);
                    if (htmlValue.contains("<body>") && htmlValue.contains("</body>")) {
                        Pattern pattern = Pattern.compile("<body>(.+?)</body>",
                                Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(htmlValue);
                        matcher.find();
                        htmlValue = matcher.group(1);
                    }

                    regulationText2.setMovementMethod(LinkMovementMethod.getInstance());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        regulationText2.setText(Html.fromHtml(htmlValue, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        regulationText2.setText(Html.fromHtml(htmlValue));
                    }
                }
            }
            catch (Exception ex) { }
        } else {
            regulationSwitch2.setVisibility(View.GONE);
            regulationText2.setVisibility(View.GONE);
        }

        // Overrides the visibility set in bindViews: the save-contractor switch needs API version
        // 10 or higher and an unrestricted active item.
        if (App.component.app().getApiVersion() >= 10) {
            if(!App.component.app().findActiveItem().isRestricted()) {
                saveContractorSwitch.setVisibility(View.VISIBLE);
                saveContractorText.setVisibility(View.VISIBLE);
            } else {
                saveContractorSwitch.setVisibility(View.GONE);
                saveContractorText.setVisibility(View.GONE);
            }

        } else {
            saveContractorSwitch.setVisibility(View.GONE);
            saveContractorText.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the date and execution-type fields together, keyed on the date label's visibility.
     * The link text and arrow icon are swapped and tinted again, since a new image resource drops
     * the earlier tint.
     */
    private void toggleExecutionDetails(View view) {
        if (dateLabel.getVisibility() == View.GONE) {
            dateLabel.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            executionLabel.setVisibility(View.VISIBLE);
            executionSpinner.setVisibility(View.VISIBLE);
            executionDetails.setVisibility(View.VISIBLE);
            moreDetailsLink.setText(getString(R.string.mniej_szczegolow));
            moreDetailsImage.setImageResource(R.drawable.ic_arrow_up);
            Drawable regulationDrawable = moreDetailsImage.getDrawable();
            DrawableCompat.setTint(regulationDrawable, ThemeColors.getInstance().getAccentColor());
        } else if (dateLabel.getVisibility() == View.VISIBLE) {
            dateLabel.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            executionLabel.setVisibility(View.GONE);
            executionSpinner.setVisibility(View.GONE);
            executionDetails.setVisibility(View.GONE);
            moreDetailsLink.setText(getString(R.string.wiecej_szczegolow));
            moreDetailsImage.setImageResource(R.drawable.ic_arrow_down);
            Drawable regulationDrawable = moreDetailsImage.getDrawable();
            DrawableCompat.setTint(regulationDrawable, ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Runs after loadAccounts because the account picker is wired only when pairedAccountCount is
     * at least 2 and the transfer kind is empty or "nowy". The recipient icon is wired when there
     * is no draft or the kind is empty or "nowy".
     */
    private void bindListeners() {
        addAddressLink.setOnClickListener(this::toggleRecipientAddress);
        addAddressImage.setOnClickListener(this::toggleRecipientAddressImage);
        moreDetailsLink.setOnClickListener(this::onMoreDetailsClick);
        moreDetailsImage.setOnClickListener(this::toggleExecutionDetails);
        if (pairedAccountCount >= 2 && (activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy"))) {
            accountFrame.setOnClickListener(this::onAccountPickClick);
        }
        if (paymentDraft == null || activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy")) {
            recipientLayout.setEndIconOnClickListener(this::onRecipientIconClick);
        }
        dateLayout.setEndIconOnClickListener(this::onDateIconClick);
        dateEdit.setOnClickListener(this::onDateClick);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    /**
     * Same toggle as toggleExecutionDetails, bound to the text link instead of the arrow image.
     */
    private void onMoreDetailsClick(View view) {
        if (dateLabel.getVisibility() == View.GONE) {
            dateLabel.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            executionLabel.setVisibility(View.VISIBLE);
            executionSpinner.setVisibility(View.VISIBLE);
            executionDetails.setVisibility(View.VISIBLE);
            moreDetailsLink.setText(getString(R.string.mniej_szczegolow));
            moreDetailsImage.setImageResource(R.drawable.ic_arrow_up);
            Drawable regulationDrawable = moreDetailsImage.getDrawable();
            DrawableCompat.setTint(regulationDrawable, ThemeColors.getInstance().getAccentColor());
        } else if (dateLabel.getVisibility() == View.VISIBLE) {
            dateLabel.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            executionLabel.setVisibility(View.GONE);
            executionSpinner.setVisibility(View.GONE);
            executionDetails.setVisibility(View.GONE);
            moreDetailsLink.setText(getString(R.string.wiecej_szczegolow));
            moreDetailsImage.setImageResource(R.drawable.ic_arrow_down);
            Drawable regulationDrawable = moreDetailsImage.getDrawable();
            DrawableCompat.setTint(regulationDrawable, ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Hiding the address clears it, so a hidden address is never sent with the transfer. The arrow
     * and the link text are swapped with the visibility.
     */
    private void toggleRecipientAddressImage(View view) {
        if (addressEdit.getVisibility() == View.GONE) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressLink.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressImage.setImageResource(R.drawable.ic_arrow_up);
            Drawable regulationDrawable = addAddressImage.getDrawable();
            DrawableCompat.setTint(regulationDrawable, ThemeColors.getInstance().getAccentColor());
        } else if (addressEdit.getVisibility() == View.VISIBLE) {
            addAddressLink.setText(getString(R.string.dodaj_adres_odbiorcy));
            addressEdit.setText("");
            addressEdit.setVisibility(View.GONE);
            addAddressImage.setImageResource(R.drawable.ic_arrow_down);
            Drawable regulationDrawable = addAddressImage.getDrawable();
            DrawableCompat.setTint(regulationDrawable, ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Same toggle as toggleRecipientAddressImage, bound to the text link.
     */
    private void toggleRecipientAddress(View view) {
        if (addressEdit.getVisibility() == View.GONE) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressLink.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressImage.setImageResource(R.drawable.ic_arrow_up);
            Drawable regulationDrawable = addAddressImage.getDrawable();
            DrawableCompat.setTint(regulationDrawable, ThemeColors.getInstance().getAccentColor());
        } else if (addressEdit.getVisibility() == View.VISIBLE) {
            addAddressLink.setText(getString(R.string.dodaj_adres_odbiorcy));
            addressEdit.setText("");
            addressEdit.setVisibility(View.GONE);
            addAddressImage.setImageResource(R.drawable.ic_arrow_down);
            Drawable regulationDrawable = addAddressImage.getDrawable();
            DrawableCompat.setTint(regulationDrawable, ThemeColors.getInstance().getAccentColor());
        }
    }

    private void onBackClick(View view) {
        activity.finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_przelew_zagraniczny, container, false);
    }

    /**
     * Request 9004 carries the chosen account under "prod". Request 9006 carries a "ret" bundle
     * with the saved contractor and the values "a" to "g" and "idFds" sent out by submitPayment.
     * Both need result code 1, and any exception ends handling quietly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 9004) {
            if (resultCode != 1 || data == null) {
                return;
            }

            try {
                MedicalRecord product = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                if (product == null) {
                    return;
                }

                // The card is updated before the field is replaced, so a null product changes
                // neither.
                showSelectedAccount(product);
                selectedAccount = product;
            } catch (Exception ex) {}
        } else if (requestCode == 9006) {
            try {
                if (resultCode == 1) {
                    if (data != null) {
                        // The returned contractor fills the form and is remembered before
                        // openPaymentDetails runs, so the Payment carries its group data.
                        Bundle result = data.getBundleExtra("ret");
                        Contractor2 contractor = result.getParcelable("kontrahent");
                        if (contractor != null) {
                            fillFromContractor(contractor);
                            selectedContractor = contractor;
                        }

                        openPaymentDetails(result.getString("a"), result.getString("b"), result.getString("c"),
                                (IBAN) result.getParcelable("d"),
                                result.getString("e"), result.getString("f"), result.getString("g"), result.getString("idFds"));
                    }
                }
            } catch (Exception ex) {}
        }

    }

    /**
     * The picker returns milliseconds; they are written back in the same yyyy-MM-dd format that
     * onDateClick parses.
     */
    @Override
    public void onDateSelected(long date) {
        dateEdit.setText(dateFormat.format(new Date(date)));
    }

    /**
     * Fixed order: the activity is cast, views are bound, then inputs come from the arguments when
     * present, otherwise from the activity. Each read is guarded on its own, so one bad value does
     * not stop the others.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        activity = (PrzelewyActivity) getActivity();

        bindViews(view);

        try {
            if (getArguments() != null) {
                try {
                    selectedAccount = getArguments().getParcelable("rachunek");
                } catch (Exception ex) { ex.printStackTrace(); }

                try {
                    paymentDraft = getArguments().getParcelable("payment");
                } catch (Exception ex) { ex.printStackTrace(); }

                try {
                    productAccount = getArguments().getParcelable("product");
                } catch (Exception ex) { ex.printStackTrace(); }

                try {
                    // A missing or unreadable "typ" falls back to "dw".
                    paymentType = getArguments().getString("typ");
                } catch (Exception ex) { paymentType = "dw"; ex.printStackTrace(); }

                if (paymentType == null) {
                    paymentType = "dw";
                }
            } else {
                try {
                    selectedAccount = activity.getAccount();
                } catch (Exception ex) { ex.printStackTrace(); }

                try {
                    paymentDraft = activity.getPayment();
                } catch (Exception ex) { ex.printStackTrace(); }

                try {
                    paymentType = activity.getTransferKind();
                } catch (Exception ex) { paymentType = "dw"; ex.printStackTrace(); }

                if (paymentType == null) {
                    paymentType = "dw";
                }
            }
        } catch (Exception ex) {ex.printStackTrace();}

        // The listener is set before setupExecutionSpinner installs the adapter, so the first
        // selection the spinner reports reaches onItemSelected.
        executionSpinner.setOnItemSelectedListener(this);

        // Every screen opening starts with the standard code; fetchIban may switch it to "DWP".
        paymentCode = "DW";

        // setupExecutionSpinner must precede loadAccounts, whose draft handling moves the spinner,
        // and bindListeners must come last because it reads the counts loadAccounts fills.
        setupExecutionSpinner();
        loadAccounts();
        bindListeners();
    }

    @Override
    public void onContractorSelected2(Contractor2 contractor) {

    }

    @Override
    public void onContractorGroupSelected(MenuSection section, String selectedMenu) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window for the keyboard and asks for it to be visible when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The only place inputMethodManager is set, so onSubmitClick and openPaymentDetails need
        // this method to have run first.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Takes the type at the spinner position and shows its Base64 description below the spinner.
     * HTML is cut to the <body> contents when both body tags are present and rendered with the
     * legacy mode flag; plain text is shown as it is.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedExecutionType = paymentTypes.get(position);

        if (selectedExecutionType != null) {
            byte[] bytearray = Base64.decode(selectedExecutionType.getDescription().getBytes(), Base64.DEFAULT);
            boolean containsHtml = App.component.clock().containsHtmlTag(new String(bytearray));
            if (containsHtml) {
                String htmlValue = new String(bytearray);
                if (htmlValue.contains("<body>") && htmlValue.contains("</body>")) {
                    Pattern pattern = Pattern.compile("<body>(.+?)</body>",
                            Pattern.DOTALL);
                    Matcher matcher = pattern.matcher(htmlValue);
                    matcher.find();
                    htmlValue = matcher.group(1);
                }

                Spanned html = Html.fromHtml(htmlValue, Html.FROM_HTML_MODE_LEGACY);
                executionDetails.setText(html);
            } else {
                String subtext = new String(bytearray);
                executionDetails.setText(subtext);
            }
        } else {
            executionDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
