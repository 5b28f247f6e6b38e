/*
 * Runs the first step of a three-step transfer form inside PrzelewyActivity. onViewCreated reads
 * the sender account, a starting Payment and a type, either from the fragment arguments or, when
 * there are none, from the activity. It then fills the bill spinner from the cached list or loads
 * it, and calls setupAccountSelection to pick a sender account and shape the form for the current
 * mode. Each mode wires the submit button either to submitTransfer or to openSaveDefined.
 * submitTransfer asks the repository for a commission and parses the '#'-separated reply. A usable
 * reply reaches navigateToDetails, directly or through AddContractorFromPaymentActivity (request
 * 9006), which builds a Payment and navigates to the details step.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import pl.alnedex.mobile2.fragment.menu.DataMenuFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.SpinnerAdapter;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Transfer form shown as step 1 of 3. Its behaviour depends on the mode string from
 * activity.getTransferKind(): "nowy", "zdefiniowany", "oczekujacy", "zapisz_zdefiniowany" or
 * "historia". It also receives bill spinner selections and dates chosen in the picker.
 */
public class PrzelewyDowolnyFragment extends Fragment implements AdapterView.OnItemSelectedListener, DataMenuFragment.DateSelectListener {

    /**
     * Starts as LightTheme and is replaced in initViews by the theme resolved for the activity.
     * initViews then uses it to read the text2pom attribute into accentColor.
     */
    int themeResId = R.style.LightTheme;
    PrzelewyActivity activity;
    WaitDialog themeHelper;
    /**
     * Found in initViews from the activity's przelewy_nav_host_fragment host. navigateToDetails
     * and openSaveDefined both move to the next screen through it.
     */
    NavController navController;

    private View rootView;
    private RelativeLayout step1Layout, step2Layout, step3Layout;
    private TextView step1Title, step2Title, step3Title, step1Text, step2Text, step3Text;
    private CardView definedDescriptionCard;
    private TextView definedDescription;
    private MySwitchCompat contractorSwitch;
    private MyNewEditText accountEdit, addressEdit, amountEdit, titleEdit, savedTitleEdit;
    private MyNewButton submitButton;
    private TextView currencyText, amountLabel, titleSizeText, moreDetailsButton, dateLabel, executionTypeLabel, executionTypeDetails,
            contractorSwitchText, addAddressButton, accountLabel, accountText, recipientLabel, recipientText, savedTitleLabel;
    private ImageView addAddressIcon, accountChangeImage, moreDetailsIcon, toolbarIcon;
    private TextInputLayout recipientInputLayout, dateInputLayout;
    private EditText recipientEdit, dateEdit;
    private ConstraintLayout accountChangeLayout, rootLayout;
    private TextView accountChangeName, accountChangeBankName;
    private MyAmountTextView accountChangeBalance;
    private FrameLayout accountChangeFrame;
    private Spinner executionTypeSpinner;

    /**
     * Set to "D" in onViewCreated. onNewSubmitClicked passes it as the stage argument
     * (etapEgzekucji) of submitTransfer.
     */
    private String transferType;
    /**
     * The sender account. It comes from the "rachunek" argument or activity.getAccount(), may be
     * replaced by setupAccountSelection, and is replaced by a 9004 result. validateForm,
     * navigateToDetails, openSaveDefined and the submit handlers read it without a null check.
     * setupAccountSelection backs out of the screen when it cannot find one.
     */
    private MedicalRecord selectedAccount = null;
    /**
     * Prefill source taken from the "payment" argument or from activity.getPayment(). It is null
     * for a blank form. The "historia" and "zapisz_zdefiniowany" branches, and openSaveDefined,
     * read it without a null check.
     */
    private Payment initialPayment = null;

    /**
     * progressDialog is a non-cancelable wait dialog shown by each ScreenHost.refresh and
     * dismissed in setData. errorDialog keeps the last alert so that a new one is built only when
     * none is currently showing.
     */
    private Dialog progressDialog, errorDialog = null;
    /**
     * Holds the parameters most recently built by createMessageDialog.
     */
    private ConfirmDialogParams messageDialog = null;

    private int accountCount = 0;
    /**
     * Counts open "RA" accounts that allow PLN or express transfers; setupAccountSelection fills
     * it. With one or none, the account-change frame is hidden. With two or more in mode "nowy",
     * bindAddressAndSubmit lets the user pick another account through ChooseBillActivity.
     */
    private int cardAccountCount = 0;
    private int activeAccountCount = 0;
    private int plnAccountCount = 0;
    private int foreignAccountCount = 0;
    private int specialAccountCount = 0;

    /**
     * Obtained in onActivityCreated. navigateToDetails and openSaveDefined use it to close the
     * keyboard, so they must not run before that callback.
     */
    private InputMethodManager inputMethodManager;

    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;

    /**
     * The same "yyyy-MM-dd" pattern formats today's date into dateEdit, formats dates returned by
     * the picker, and parses the field back into milliseconds for showDatePicker. Text in any
     * other shape fails to parse there.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Holds the names from App.component.app().getBills() in the same order. A spinner position
     * can therefore index the bill list directly, as onItemSelected and indexOfBill rely on.
     */
    private ArrayList<String> billNames = new ArrayList<>();
    /**
     * populateBills sets it to the first bill, and onItemSelected sets it to the spinner's choice.
     * Its code is sent as the rachunek argument of submitTransfer, and every submit handler does
     * nothing while it is null.
     */
    private Bill selectedBill = null;
    /**
     * Set from a 9006 result. When it is present, navigateToDetails copies its group id, group
     * name and description into the Payment; otherwise the contractor id, name and address are set
     * to empty strings.
     */
    private Contractor2 selectedContractor = null;
    /**
     * Default text colour, overwritten in initViews from the theme's text2pom attribute.
     * showAccount passes it to setAmountText for the balance.
     */
    private String accentColor = "#414141";
    private String bankNote = "";
    /**
     * Normally "any" or "qr" after onViewCreated. It picks the toolbar title, and
     * navigateToDetails sends "qr" or "any" as the "typ" extra based on it.
     */
    private String fragmentType = "";

    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Does a linear, case-insensitive search of App.component.app().getBills() for a bill whose
     * code equals needle. The list index equals the spinner position because populateBills fills
     * the adapter in the same order. It returns 0 when nothing matches or when an exception
     * occurs, so the first bill is chosen. Example: codes [A, B, C] with needle "b" return 1.
     */
    private int indexOfBill(Spinner spinner, String needle) {
        try {
            for (int i = 0; i < App.component.app().getBills().size(); i++) {
                if (App.component.app().getBills().get(i).getCode().equalsIgnoreCase(needle)) {
                    return i;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Chooses the toolbar title from the mode. Modes "zdefiniowany" and "zapisz_zdefiniowany"
     * share one title, and "oczekujacy" has its own. Other modes fall through to fragmentType,
     * where only "qr" or "any" set a title. initViews calls this before onViewCreated reads
     * fragmentType, so at that point the switch matches nothing. onViewCreated sets the title
     * again afterwards.
     */
    private void updateTitle() {
        if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany") || activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
            toolbarTitle.setText(getString(R.string.przelew_zdefiniowany));
        } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
            toolbarTitle.setText(getString(R.string.modyfikacja_przelewu));
        } else {
            String ft = fragmentType;
            switch (ft) {
                case "qr":
                case "any":
                    toolbarTitle.setText(getString(R.string.przelew_dowolny));
                    break;
            }
        }

        // The toolbar menu is hidden. The left icon is tinted with the accent colour and becomes a
        // back button that finishes the whole activity.
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarIcon.setOnClickListener(this::onBackClicked);
    }

    /**
     * Requests the bill list for the given type through the repository. The anonymous ScreenHost
     * receives the outcome: refresh shows the wait dialog, and setData hides it. setData populates
     * the spinner only when data is "OK", the session's last response is "OK", and
     * App.component.app().getBills() is not empty. populateBills reads from that shared list, not
     * from data.
     */
    private void loadBills(String typ) {
        App.component.repository().fetchDocuments(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null) {
                    // Dismissal is skipped while the host activity is finishing, so the dialog is
                    // not touched while its window is being torn down.
                    if (!activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                }

                // Both the callback value and the session's last response must be "OK", compared
                // ignoring case. Otherwise the spinner keeps whatever adapter it had.
                if (data.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (App.component.app().getBills().size() > 0) {
                        populateBills();
                    }
                }
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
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
                return false;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }
        }, typ);
    }

    /**
     * Builds the Payment for the details step from the commission reply and the form.
     * submitTransfer passes delims[0], delims[1], formatAmount(delims[0]) plus " " plus delims[1],
     * delims[2], delims[3], and delims[8] or "". These become form code, period, obligation,
     * recipient bank (mode "nowy" only), a check value and the fds id. The check value p5 must be
     * "other" or "1", ignoring case. Any other value, blank included, shows the blad_ee_rachunek
     * alert and does not navigate.
     */
    private void navigateToDetails(String p1, String p2, String p3, String p4, String p5, String p6) {
        // getView() must be non-null here, so this method can run only while the fragment's view
        // exists.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (!p5.trim().equalsIgnoreCase("")) {

            if (p5.equalsIgnoreCase("other") || p5.equalsIgnoreCase("1")) {

                Payment payment = new Payment();

                // Where the recipient comes from depends on activity.getTransferKind(). "nowy"
                // reads the form fields. "zdefiniowany" copies from activity.getDefinedTransfer() and
                // "oczekujacy" from activity.getPendingTransfer(). "historia" copies from initialPayment.
                // Any other mode leaves the recipient fields unset.
                if (activity.getTransferKind().equalsIgnoreCase("nowy")) {

                    payment.setRecipientAccount(String.valueOf(accountEdit.getText()));
                    payment.setRecipientBank(p4);
                    payment.setRecipientName(String.valueOf(recipientEdit.getText()));
                    payment.setRecipientAddress(String.valueOf(addressEdit.getText()));
                    payment.setSourceType("nowy");
                    payment.setSourceSubtype("D");

                } else if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {

                    payment.setSourceId(activity.getDefinedTransfer().getId());
                    payment.setSubject(activity.getDefinedTransfer().getSubject());
                    payment.setRecipientAccount(activity.getDefinedTransfer().getCode());
                    payment.setRecipientBank(activity.getDefinedTransfer().getAccountNumber());
                    payment.setRecipientName(activity.getDefinedTransfer().getFirstName() + " " + activity.getDefinedTransfer().getLastName());
                    payment.setRecipientAddress(activity.getDefinedTransfer().getStreet() + " " + activity.getDefinedTransfer().getHouseNumber());
                    payment.setSourceType("zdefiniowany");
                    payment.setSourceSubtype(activity.getDefinedTransfer().getExecutionType());

                } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {

                    payment.setSourceId(activity.getPendingTransfer().getId());
                    payment.setRecipientAccount(activity.getPendingTransfer().getRecipientAccount());
                    payment.setRecipientBank(activity.getPendingTransfer().getAccountNumber());
                    payment.setRecipientName(activity.getPendingTransfer().getCity() + " " + activity.getPendingTransfer().getRegion());
                    payment.setRecipientAddress(activity.getPendingTransfer().getPostCode() + " " + activity.getPendingTransfer().getPostName());
                    payment.setSourceType("oczekujacy");
                    payment.setSourceSubtype(activity.getPendingTransfer().getExecutionType());

                } else if (activity.getTransferKind().equalsIgnoreCase("historia")) {

                    payment.setRecipientAccount(initialPayment.getRecipientAccount());
                    payment.setRecipientBank(initialPayment.getRecipientBank());
                    payment.setRecipientName(initialPayment.getRecipientName() + " " + initialPayment.getRecipientName2());
                    payment.setRecipientAddress(initialPayment.getRecipientAddress() + " " + initialPayment.getRecipientAddress2());
                    payment.setSourceType("nowy");
                    payment.setSourceSubtype("D");
                }

                // Sender data always comes from selectedAccount. The sender address field carries
                // the balance and currency joined by a space; for example, balance "100.00" and
                // currency "PLN" give "100.00 PLN".
                payment.setSenderName(selectedAccount.getOwnerName());
                payment.setSenderAccount(selectedAccount.getNumber());
                payment.setSenderBank(selectedAccount.getName());
                payment.setSenderAddress(selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
                // Title, amount, currency and date are copied as raw field text. The amount is not
                // normalised here, so "1 234,50" reaches the next step unchanged even though
                // validateForm parsed it as 1234.5.
                payment.setTitle(String.valueOf(titleEdit.getText()));
                payment.setAmount(String.valueOf(amountEdit.getText()));
                payment.setCurrency(String.valueOf(currencyText.getText()));
                payment.setDate(String.valueOf(dateEdit.getText()));
                // Bill code and name are added only when a bill is selected; otherwise those
                // fields keep the Payment defaults.
                if (selectedBill != null) {
                    payment.setBillCode(selectedBill.getCode());
                    payment.setBillName(selectedBill.getName());
                }
                payment.setPaymentType("zwykly");

                // The first three reply-derived values and the fds id are stored for the details
                // step, whatever the mode.
                payment.setFormCode(p1);
                payment.setPeriod(p2);
                payment.setObligation(p3);
                payment.setFdsId(p6);

                // Only a contractor chosen through the 9006 flow supplies group data. Otherwise
                // the contractor id, name and address are explicitly set to empty strings.
                if (selectedContractor != null) {
                    payment.setContractorGroupId(String.valueOf(selectedContractor.getGroupId()));
                    payment.setContractorGroup(selectedContractor.getGroupName());
                    payment.setContractorDescription(selectedContractor.getDescription());
                } else {
                    payment.setContractorId("");
                    payment.setContractorName("");
                    payment.setContractorAddress("");
                }

                Bundle bundle = new Bundle();
                bundle.putParcelable("payment", payment);

                // "typ" is "qr" only when fragmentType equals "qr" ignoring case, and "any" in
                // every other case. The catch also yields "any" if the comparison throws.
                try {
                    if (fragmentType.equalsIgnoreCase("qr")) {
                        bundle.putString("typ", "qr");
                    } else {
                        bundle.putString("typ", "any");
                    }
                } catch (Exception ex) {
                    bundle.putString("typ", "any");
                    ex.printStackTrace();
                }

                // The sender account travels with the Payment so the details fragment receives
                // both.
                bundle.putParcelable("rachunek", selectedAccount);
                navController.navigate(R.id.action_przelewyDowolnyFragment_to_przelewSzczegolyFragment, bundle);

            } else {
                // A new alert is built only when none is showing, so repeated taps do not stack
                // dialogs.
                if (errorDialog == null || !errorDialog.isShowing()) {
                    errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.blad_ee_rachunek)));
                    activity.styleDialog(errorDialog);
                }
            }

        } else {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.blad_ee_rachunek)));
                activity.styleDialog(errorDialog);
            }
        }
    }

    /**
     * Asks the repository to calculate a commission. The arguments are split around the callback:
     * six go before it and eight after it, all positional, so their order must match
     * calculateCommission. A usable reply is a '#'-separated string. With nine or more parts, part
     * 8 is the fds id. With exactly eight, the fds id is empty. With fewer, only the wait dialog
     * is dismissed. Example: "a#b#c#d#e#f#g#h#" splits into eight parts, because split drops
     * trailing empty strings.
     */
    private void submitTransfer(String rachunek, String nazwaKlientaBankowego, String peselNipKlientaBankowego, String numerRachunkuOdbiorcy, String kwota, String waluta, String etapEgzekucji, String idOkresu, String nazwaOdbiorcy, String nip, String adresOdbiorcy, String adresOdbiorcy2, String tytulPlatnosci, String dataPlatnosci) {
        App.component.repository().calculateCommission(nazwaOdbiorcy, nip, adresOdbiorcy, adresOdbiorcy2, tytulPlatnosci, dataPlatnosci, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null) {
                    if (!activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                }

                // A null or blank reply, or a last session result other than "OK", leaves the user
                // on this screen with only the wait dialog dismissed.
                if (!(data == null) && !data.trim().equalsIgnoreCase("") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                    try {
                        String result = data;

                        String[] delims = result.split("#");

                        if (delims.length >= 9) {

                            // With the contractor switch on, the flow first opens
                            // AddContractorFromPaymentActivity for request 9006. Extras a to e
                            // carry reply fields and the formatted amount, and dekret, rec1 and
                            // rec2 carry the current account, recipient and address text.
                            // onActivityResult later calls navigateToDetails with the values
                            // returned in its bundle. When the switch is off or absent, navigation
                            // happens immediately.
                            if (contractorSwitch != null) {
                                if (contractorSwitch.isChecked()) {
                                    Intent intent = new Intent(activity, AddContractorFromPaymentActivity.class);
                                    intent.putExtra("a", delims[0]);
                                    intent.putExtra("b", delims[1]);
                                    // "c" holds formatAmount(delims[0]) plus a space and
                                    // delims[1], which matches the third argument the direct path
                                    // passes to navigateToDetails.
                                    intent.putExtra("c", App.component.clock().formatAmount(delims[0]) + " " + delims[1]);
                                    intent.putExtra("d", delims[2]);
                                    intent.putExtra("e", delims[3]);
                                    intent.putExtra("dekret", String.valueOf(accountEdit.getText()));
                                    intent.putExtra("rec1", String.valueOf(recipientEdit.getText()));
                                    intent.putExtra("rec2", String.valueOf(addressEdit.getText()));
                                    intent.putExtra("isKrajowa", true);
                                    intent.putExtra("pomTyp", "any");
                                    intent.putExtra("idFds", delims[8]);
                                    startActivityForResult(intent, 9006);
                                } else {
                                    navigateToDetails(delims[0], delims[1], App.component.clock().formatAmount(delims[0]) + " " + delims[1], delims[2], delims[3], delims[8]);
                                }
                            } else {
                                navigateToDetails(delims[0], delims[1], App.component.clock().formatAmount(delims[0]) + " " + delims[1], delims[2], delims[3], delims[8]);
                            }

                        } else if (delims.length >= 8) {

                            if (contractorSwitch != null) {
                                if (contractorSwitch.isChecked()) {
                                    Intent intent = new Intent(activity, AddContractorFromPaymentActivity.class);
                                    intent.putExtra("a", delims[0]);
                                    intent.putExtra("b", delims[1]);
                                    intent.putExtra("c", App.component.clock().formatAmount(delims[0]) + " " + delims[1]);
                                    intent.putExtra("d", delims[2]);
                                    intent.putExtra("e", delims[3]);
                                    intent.putExtra("dekret", String.valueOf(accountEdit.getText()));
                                    intent.putExtra("rec1", String.valueOf(recipientEdit.getText()));
                                    intent.putExtra("rec2", String.valueOf(addressEdit.getText()));
                                    intent.putExtra("isKrajowa", true);
                                    intent.putExtra("pomTyp", "any");
                                    intent.putExtra("idFds", "");
                                    startActivityForResult(intent, 9006);
                                } else {
                                    navigateToDetails(delims[0], delims[1], App.component.clock().formatAmount(delims[0]) + " " + delims[1], delims[2], delims[3], "");
                                }
                            } else {
                                navigateToDetails(delims[0], delims[1], App.component.clock().formatAmount(delims[0]) + " " + delims[1], delims[2], delims[3], "");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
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
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }
        }, nazwaKlientaBankowego, peselNipKlientaBankowego, numerRachunkuOdbiorcy, kwota, waluta, rachunek, etapEgzekucji, idOkresu);
    }

    /**
     * Fills the account card with the account name, the masked account number, and the balance in
     * the accent colour. The balance is written by setAmountText into view rachunek_change_saldo,
     * found through the activity's decor view. A null account leaves the card unchanged.
     */
    private void showAccount(MedicalRecord account) {
        if (account != null) {

            accountChangeName.setText(account.getName());
            accountChangeBankName.setText(App.component.clock().maskAccountNumber(account.getNumber()));
            App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), accentColor, false, activity.getWindow().getDecorView(), R.id.rachunek_change_saldo);
        }
    }

    private void fillContractor(Contractor2 contractor) {
        try {
            accountEdit.setText(contractor.getAccountNumber().replace(" ", "").trim());
            recipientEdit.setText(contractor.getFirstName() + " " + contractor.getLastName());
            addressEdit.setText(contractor.getStreet() + " " + contractor.getHouseNumber());

            String addressString = "";

            if (!contractor.getTitleLine1().trim().equalsIgnoreCase("")) {
                addressString += contractor.getTitleLine1();
            }
            if (!contractor.getTitleLine2().trim().equalsIgnoreCase("")) {
                addressString += " " + contractor.getTitleLine2();
            }
            if (!contractor.getTitleLine3().trim().equalsIgnoreCase("")) {
                addressString += " " + contractor.getTitleLine3();
            }
            if (!contractor.getTitleLine4().trim().equalsIgnoreCase("")) {
                addressString += " " + contractor.getTitleLine4();
            }

            if (!addressString.trim().equalsIgnoreCase("")) {
                titleEdit.setText(String.valueOf(addressString));
            }

            // The amount is copied only when it is neither blank nor exactly "0". A value such as
            // "0.00" is still copied.
            if (!contractor.getAmount().trim().equalsIgnoreCase("") && !contractor.getAmount().trim().equalsIgnoreCase("0")) {
                amountEdit.setText(String.valueOf(contractor.getAmount()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mode "zdefiniowany": submit goes to onUpdateClicked. Any exception during binding is only
     * printed.
     */
    private void bindDefinedAction(){
        try {
            submitButton.setOnClickListener(this::onUpdateClicked);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Mode "oczekujacy": submit goes to onPendingSubmitClicked.
     */
    private void bindPendingAction(){
        try {
            submitButton.setOnClickListener(this::onPendingSubmitClicked);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Mode "zapisz_zdefiniowany": submit goes to onSaveDefinedClicked, which validates and then
     * opens the save-defined details screen instead of requesting a commission.
     */
    private void bindNewAction(){
        try{
            submitButton.setOnClickListener(this::onSaveDefinedClicked);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Picks the first bill as selectedBill, rebuilds billNames from the shared bill list, and
     * gives the spinner a new adapter. The spinner later reports its current position through
     * onItemSelected, which replaces selectedBill and fills the description. Exceptions are
     * printed and leave the previous adapter in place.
     */
    private void populateBills() {
        try{
            if (App.component.app().getBills().size() >= 0) {
                selectedBill = App.component.app().getBills().get(0);
                billNames.clear();
                for (Bill bill: App.component.app().getBills()) {
                    billNames.add(bill.getName());
                }
                SpinnerAdapter dataAdapter = new SpinnerAdapter<String>(activity.getApplicationContext(), billNames);
                executionTypeSpinner.setAdapter(dataAdapter);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, which shows one alert and
     * usually focuses the field. The order is: saved name (mode "zapisz_zdefiniowany" only), empty
     * account, IBAN validity, same account as the sender, recipient and address both blank, title,
     * currency, amount parse, and amount greater than zero. Example: "1 234,50" becomes "1234.50"
     * and passes. "abc" fails to parse. "0,00" parses to 0 and gets the greater-than-zero message.
     */
    private boolean validateForm(){

        if(activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")){
            if(savedTitleEdit.getText().toString().trim().equalsIgnoreCase("")){
                if (errorDialog == null || !errorDialog.isShowing()) {
                    errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nazwa_pusta)));
                    activity.styleDialog(errorDialog);
                }
                savedTitleEdit.requestFocus();
                return false;
            }
        }

        if(accountEdit.getText().toString().trim().equalsIgnoreCase("")){
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
                activity.styleDialog(errorDialog);
            }
            return false;
        }

        // The field holds only the national account digits, so "PL" is prefixed before the IBAN
        // check.
        String ibanDoWalidacji = "PL" + accountEdit.getText();

        if(!App.component.clock().isValidIban(String.valueOf(ibanDoWalidacji))){
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                activity.styleDialog(errorDialog);
            }
            accountEdit.requestFocus();
            return false;
        }

        if(accountEdit.getText().toString().trim().equalsIgnoreCase(selectedAccount.getNumber().trim())){
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
                activity.styleDialog(errorDialog);
            }
            return false;
        }

        // Passes when either the recipient or the address contains any non-space character. Only
        // both being empty blocks submission.
        if((recipientEdit.getText() + "" + addressEdit.getText()).trim().replace(" ","").equalsIgnoreCase("")){
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.odbiorca_pusty)));
                activity.styleDialog(errorDialog);
            }
            recipientEdit.requestFocus();
            return false;
        }

        if(titleEdit.getText().toString().trim().equalsIgnoreCase("")){
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.tytul_pusty)));
                activity.styleDialog(errorDialog);
            }

            titleEdit.requestFocus();
            return false;
        }

        // The currency is empty when setupAccountSelection found no sender account. This check
        // then stops submission and focuses the currency view.
        if(currencyText.getText().toString().trim().equalsIgnoreCase("")){
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
                activity.styleDialog(errorDialog);
            }
            currencyText.requestFocus();
            return false;
        }

        // The amount is parsed as a Float after commas become dots and all whitespace is removed.
        // Any parse exception shows the invalid-amount alert.
        Float kwota = null;

        try {
            kwota = Float.valueOf(amountEdit.getText().toString().replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception ex){
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nieprawidlowa_kwota)));
                activity.styleDialog(errorDialog);
            }
            amountEdit.requestFocus();
            return false;
        }

        if (kwota <= 0) {
            if (errorDialog == null || !errorDialog.isShowing()) {
                errorDialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)));
                activity.styleDialog(errorDialog);
            }
            amountEdit.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Builds an Item describing a defined transfer to save. The recipient comes from
     * initialPayment; the sender name, bank and account come from selectedAccount; the execution
     * type is fixed at "D"; the title comes from the field. The name is the trimmed save-name
     * field, which validateForm has already required to be non-empty. It then navigates to the
     * save-defined details screen with type "any" and the sender account.
     */
    private void openSaveDefined(){
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        Item item = new Item();
        item.setName(savedTitleEdit.getText().toString().trim());
        item.setRecipientAccount(initialPayment.getRecipientAccount());
        item.setRecipientName(initialPayment.getRecipientName());
        item.setRecipientName2(initialPayment.getRecipientName2());
        item.setRecipientAddress(initialPayment.getRecipientAddress());
        item.setRecipientAddress2(initialPayment.getRecipientAddress2());
        item.setSourceName(selectedAccount.getOwnerName());
        item.setExecutionType("D");
        item.setSourceBank(selectedAccount.getName());
        item.setSenderAccount(selectedAccount.getNumber());
        item.setTitle(String.valueOf(titleEdit.getText()));

        Bundle bundle = new Bundle();
        bundle.putParcelable("zdefiniowany", item);
        bundle.putString("typ", "any");
        bundle.putParcelable("rachunek", selectedAccount);
        navController.navigate(R.id.action_przelewyDowolnyFragment_to_przelewZapiszZdefiniowanySzczegolyFragment, bundle);
    }

    /**
     * Opens DataMenuFragment with the current date in milliseconds under "data", targeting this
     * fragment with request code 300. The chosen date comes back through onDateSelected, which
     * this fragment implements as its DateSelectListener.
     */
    private void showDatePicker(long date) {
        Bundle bundle = new Bundle();
        bundle.putLong("data", date);
        DataMenuFragment datamenu = new DataMenuFragment();
        datamenu.setArguments(bundle);
        datamenu.setTargetFragment(this, 300);
        datamenu.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Binds views and applies theme colours. The order matters: updateTitle, applyStepColors and
     * applyAccountCardStyle each run only after the views they touch are found. The wait dialog
     * made here is dismissed by a runnable posted to the root layout, which runs after the current
     * setup pass.
     */
    private void initViews(View view) {
        // Initialize components
        themeHelper = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));
        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);

        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        // Theme resolution is retried inside a try; on failure the LightTheme default stays, and
        // the attribute lookup below still has a theme to read.
        themeResId = R.style.LightTheme;
        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {
        }

        // Reads text2pom from the resolved theme as a colour string and recycles the TypedArray
        // right away, as TypedArray requires after use.
        TypedArray arr = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        accentColor = arr.getString(0);
        arr.recycle();

        rootLayout = view.findViewById(R.id.przelew_dowolny_root);

        toolbarIcon = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        updateTitle();

        // Initialize steps
        step1Layout = view.findViewById(R.id.krok1_rl);
        step1Title = view.findViewById(R.id.krok1_rl_text);
        step1Text = view.findViewById(R.id.krok1_text);

        step2Layout = view.findViewById(R.id.krok2_rl);
        step2Title = view.findViewById(R.id.krok2_rl_text);
        step2Text = view.findViewById(R.id.krok2_text);

        step3Layout = view.findViewById(R.id.krok3_rl);
        step3Title = view.findViewById(R.id.krok3_rl_text);
        step3Text = view.findViewById(R.id.krok3_text);

        applyStepColors();

        // Initialize defined description
        definedDescriptionCard = view.findViewById(R.id.przelew_dowolny_zdefiniowany_opis_item);
        definedDescription = view.findViewById(R.id.przelew_dowolny_zdefiniowany_opis);

        // Initialize account change
        accountChangeLayout = view.findViewById(R.id.rachunek_change_item);
        accountChangeName = view.findViewById(R.id.rachunek_change_nazwa);
        accountChangeBankName = view.findViewById(R.id.rachunek_change_dekret);
        accountChangeBalance = view.findViewById(R.id.rachunek_change_saldo);
        accountChangeFrame = view.findViewById(R.id.rachunek_change_frame);
        accountChangeImage = view.findViewById(R.id.rachunek_change_image);
        applyAccountCardStyle();

        // Initialize recipient
        recipientLabel = view.findViewById(R.id.przelew_dowolny_odbiorca_label);
        recipientInputLayout = view.findViewById(R.id.przelew_dowolny_odbiorca_til);
        recipientInputLayout.setEndIconDrawable(R.drawable.ic_icon_user);
        recipientInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(recipientInputLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        recipientEdit = view.findViewById(R.id.przelew_dowolny_odbiorca_edit);
        recipientText = view.findViewById(R.id.przelew_dowolny_odbiorca_text);

        // Initialize account
        accountLabel = view.findViewById(R.id.przelew_dowolny_rachunek_label);
        accountEdit = view.findViewById(R.id.przelew_dowolny_rachunek);
        accountText = view.findViewById(R.id.przelew_dowolny_rachunek_text);

        // Initialize address
        addAddressButton = view.findViewById(R.id.przelew_dowolny_dodaj_adres);
        addAddressButton.setTextColor(ThemeColors.getInstance().getAccentColor());
        addAddressIcon = view.findViewById(R.id.przelew_dowolny_dodaj_adres_image);
        DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        addressEdit = view.findViewById(R.id.przelew_dowolny_adres);

        contractorSwitchText = view.findViewById(R.id.przelew_dowolny_switch_text);
        contractorSwitch = view.findViewById(R.id.przelew_dowolny_switch);
        contractorSwitch.setChecked(false);

        // Company profiles hide the save-contractor switch. setupAccountSelection later overrides
        // this visibility using the API version and the mode.
        if (!App.component.app().findActiveItem().isCompany()) {
            contractorSwitchText.setVisibility(View.VISIBLE);
            contractorSwitch.setVisibility(View.VISIBLE);
        } else {
            contractorSwitchText.setVisibility(View.GONE);
            contractorSwitch.setVisibility(View.GONE);
        }

        titleSizeText = view.findViewById(R.id.przelew_dowolny_tytul_size);
        titleEdit = view.findViewById(R.id.przelew_dowolny_tytul_edit);
        // Only updates the counter, for example a 12-character title shows "12/140". The length
        // limit itself is not enforced here.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                titleSizeText.setText(s.toString().length() + "/140");
            }
        });

        // Initialize amount
        amountLabel = view.findViewById(R.id.przelew_dowolny_kwota_label);
        amountEdit = view.findViewById(R.id.przelew_dowolny_kwota_edit);
        currencyText = view.findViewById(R.id.przelew_dowolny_kwota_edit_waluta);

        moreDetailsButton = view.findViewById(R.id.przelew_dowolny_wiecej_szczegolow);
        moreDetailsButton.setTextColor(ThemeColors.getInstance().getAccentColor());

        moreDetailsIcon = view.findViewById(R.id.przelew_dowolny_wiecej_szczegolow_image);
        DrawableCompat.setTint(moreDetailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());

        // More details
        dateLabel = view.findViewById(R.id.przelew_dowolny_data_label);
        dateInputLayout = view.findViewById(R.id.przelew_dowolny_data_til);
        dateInputLayout.setEndIconDrawable(R.drawable.ic_icon_kalendarz);
        dateInputLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(dateInputLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        dateEdit = view.findViewById(R.id.przelew_dowolny_data_edit);
        // With TYPE_NULL the field opens no keyboard, so the date changes only through the picker
        // via onDateFieldClicked or the end icon.
        dateEdit.setInputType(InputType.TYPE_NULL);

        executionTypeLabel = view.findViewById(R.id.przelew_dowolny_typ_realizacji_label);
        executionTypeSpinner = view.findViewById(R.id.przelew_dowolny_typ_realizacji_spinner);

        // The spinner background must be a LayerDrawable with at least two layers; layer 1 is
        // tinted with the accent colour. Any other background makes this line throw.
        LayerDrawable layerDrawable = (LayerDrawable) executionTypeSpinner.getBackground();
        DrawableCompat.setTint(layerDrawable.getDrawable(1), ThemeColors.getInstance().getAccentColor());

        executionTypeDetails = view.findViewById(R.id.przelew_dowolny_typ_realizacji_details);

        // Submit button
        submitButton = view.findViewById(R.id.przelew_dowolny_button);

        // Save-name field, made visible only in mode "zapisz_zdefiniowany" and checked first by
        // validateForm.
        savedTitleLabel = view.findViewById(R.id.przelew_dowolny_tytul_zdefiniowanego_label);
        savedTitleEdit = view.findViewById(R.id.przelew_dowolny_tytul_zdefiniowanego);

        // Posting defers the dismissal until the view hierarchy has handled the current message,
        // rather than dismissing during setup.
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Moves the spinner to the bill whose code matches executionType. indexOfBill falls back to
     * position 0, so an unknown code selects the first bill.
     */
    private void selectExecutionType(String executionType) {
        try {
            int index = indexOfBill(executionTypeSpinner, executionType);
            executionTypeSpinner.setSelection(index);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Save-defined path: nothing happens unless validation passes.
     */
    private void onSaveDefinedClicked(View v) {
        if (validateForm()) {
            openSaveDefined();
        }
    }

    /**
     * Marks step 1 of 3 as current with an accent fill, white title and bold text, and greys steps
     * 2 and 3. All three backgrounds must be GradientDrawable instances.
     */
    private void applyStepColors(){
        ((GradientDrawable) step1Layout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
        step1Title.setTextColor(Color.parseColor("#ffffff"));
        step1Text.setTypeface(null, Typeface.BOLD);
        ((GradientDrawable) step2Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
        ((GradientDrawable) step3Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * Resubmits a pending transfer. The recipient account and the stage come from
     * activity.getPendingTransfer(), and the identifier is empty. The selected bill's code goes in as
     * rachunek. Nothing is sent when no bill is selected.
     */
    private void onPendingSubmitClicked(View v) {
        if (validateForm()) {
            if(selectedBill != null) {
                // In this mode recipientEdit holds the multi-line city, region, post code and post
                // name block built in setupAccountSelection, and that block is sent as the
                // recipient name. The tax id, second address line and period are sent empty.
                submitTransfer(selectedBill.getCode(), selectedAccount.getOwnerName(), "", activity.getPendingTransfer().getRecipientAccount(), String.valueOf(amountEdit.getText()), String.valueOf(currencyText.getText()), activity.getPendingTransfer().getExecutionType(), "", String.valueOf(recipientEdit.getText()), "", String.valueOf(addressEdit.getText()), "", String.valueOf(titleEdit.getText()), String.valueOf(dateEdit.getText()));
            }
        }
    }

    /**
     * Builds parameters for a single-button alert. The title is the uwaga string upper-cased with
     * the Polish locale so Polish letters convert correctly. There is an OK button, an empty
     * second label, accent colours for both buttons, and callbacks that do nothing. The result is
     * also stored in messageDialog, and callers pass it to AppUtils.createAlertDialog.
     */
    private ConfirmDialogParams createMessageDialog(String contentText) {
        messageDialog = new ConfirmDialogParams(activity, getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")), contentText, getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onDismiss() {

            }

            @Override
            public void onNeutralClick() {

            }
        });

        return messageDialog;
    }

    /**
     * Submits a defined transfer. Recipient account, stage and identifier (the id from
     * activity.getDefinedTransfer()) come from the defined transfer, and the selected bill's code goes in as
     * rachunek. Nothing is sent when no bill is selected.
     */
    private void onUpdateClicked(View v) {
        if (validateForm()) {
            if(selectedBill != null) {
                // The identifier is the defined transfer's id, and the recipient account is its
                // code. As in the pending case, recipientEdit holds the multi-line block assembled
                // in setupAccountSelection.
                submitTransfer(selectedBill.getCode(), selectedAccount.getOwnerName(), String.valueOf(activity.getDefinedTransfer().getId()), activity.getDefinedTransfer().getCode(), String.valueOf(amountEdit.getText()), String.valueOf(currencyText.getText()), activity.getDefinedTransfer().getExecutionType(), "", String.valueOf(recipientEdit.getText()), "", String.valueOf(addressEdit.getText()), "", String.valueOf(titleEdit.getText()), String.valueOf(dateEdit.getText()));
            }
        }
    }

    /**
     * Draws a 3-pixel accent border around the account card, which must have a GradientDrawable
     * background, and tints its arrow image.
     */
    private void applyAccountCardStyle(){
        ((GradientDrawable) accountChangeLayout.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(accountChangeImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Validation runs first; a missing bill then stops submission with no alert. The recipient
     * account has the spaces inserted by the card-number formatter removed, so "12 3456 7890" is
     * sent as "1234567890". The stage is transferType, which is "D".
     */
    private void onNewSubmitClicked(View v) {
        if (validateForm() && selectedBill != null) {
            String numerRachunkuOdbiorcy = String.valueOf(accountEdit.getText()).replace(" ", "").trim();
            submitTransfer(selectedBill.getCode(), selectedAccount.getOwnerName(), "", numerRachunkuOdbiorcy, String.valueOf(amountEdit.getText()), String.valueOf(currencyText.getText()), transferType, "", String.valueOf(recipientEdit.getText()), "", String.valueOf(addressEdit.getText()), "", String.valueOf(titleEdit.getText()), String.valueOf(dateEdit.getText()));
        }
    }

    /**
     * Counts eligible accounts, chooses the sender account, attaches input formatters, and then
     * shapes the form for the current mode and binds its submit action. Any exception aborts the
     * rest of the setup silently, so views and listeners later in the method may stay
     * unconfigured.
     */
    private void setupAccountSelection() {
        try {
            // Only open accounts of type "RA" are counted. Each one adds to the PLN or foreign
            // count, and to the card count when it allows PLN or express transfers.
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getAccountType().equalsIgnoreCase("RA") && !account.isClosed()) {
                    if (account.getCurrency().equalsIgnoreCase("PLN")) {
                        plnAccountCount++;
                    } else {
                        foreignAccountCount++;
                    }
                    if (account.isPlnTransferAllowed() || account.isExpressTransferAllowed()) {
                        cardAccountCount++;
                    }
                    if (account.isPrimary()) {
                        activeAccountCount++;
                    }
                    if (account.isSpecial()) {
                        specialAccountCount++;
                    }
                }
            }

            // Places the cursor after any existing text in the account field.
            accountEdit.setSelection(accountEdit.getText().length());

            if (cardAccountCount <= 1) {
                accountChangeFrame.setVisibility(View.INVISIBLE);
            }

            // Without a starting payment, an already set sender account is kept. Otherwise the
            // first open PLN "RA" account is used: it must allow PLN transfers for individuals and
            // express transfers for companies. With a starting payment, an open PLN "RA" account
            // matching its sender number is preferred, with the same fallback.
            if (initialPayment == null) {
                if(selectedAccount == null){
                    if (!App.component.app().findActiveItem().isCompany()) {
                        for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                            if (account.getAccountType().equalsIgnoreCase("RA") && !account.isClosed()) {
                                if (account.getCurrency().equalsIgnoreCase("PLN")) {
                                    if (account.isPlnTransferAllowed()) {
                                        selectedAccount = account;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                            if (account.getAccountType().equalsIgnoreCase("RA") && !account.isClosed() && account.getCurrency().equalsIgnoreCase("PLN")) {
                                if (account.isExpressTransferAllowed()) {
                                    selectedAccount = account;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    if (account.getAccountType().equalsIgnoreCase("RA") && !account.isClosed() && account.getCurrency().equalsIgnoreCase("PLN")) {
                        if (account.getNumber().equalsIgnoreCase(initialPayment.getSenderAccount())) {
                            selectedAccount = account;
                            break;
                        }
                    }
                }

                if (selectedAccount == null) {
                    if (!App.component.app().findActiveItem().isCompany()) {
                        for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                            if (account.getAccountType().equalsIgnoreCase("RA") && !account.isClosed()) {
                                if (account.getCurrency().equalsIgnoreCase("PLN")) {
                                    if (account.isPlnTransferAllowed()) {
                                        selectedAccount = account;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                            if (account.getAccountType().equalsIgnoreCase("RA") && !account.isClosed() && account.getCurrency().equalsIgnoreCase("PLN")) {
                                if (account.isExpressTransferAllowed()) {
                                    selectedAccount = account;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The currency view follows the chosen account, and validateForm depends on it being
            // non-empty. With no account, the screen backs out instead.
            if (selectedAccount != null) {
                showAccount(selectedAccount);
                currencyText.setText(selectedAccount.getCurrency());
            } else {
                // With no eligible account, the currency stays empty and
                // activity.handleBackPress() is called.
                activity.handleBackPress();
            }

            // Adds grouping spaces to the account digits in "nrb" style. The cursor is moved to
            // the end again because the formatter may have changed the text.
            UiHelpers.COMPANION.addCardNumberFormatter(accountEdit, ' ', "nrb");
            accountEdit.setSelection(accountEdit.getText().length());

            // DecimalInputWatcher controls what can be typed into the amount field.
            amountEdit.addTextChangedListener(new DecimalInputWatcher(amountEdit, activity));

            // The date defaults to today in "yyyy-MM-dd". Mode "oczekujacy" overwrites it with the
            // pending transfer's timestamp.
            dateEdit.setText(dateFormat.format(new Date()));

            // The starting payment prefills the editable fields. Only modes "" and "nowy" show the
            // account-change frame here; bindAddressAndSubmit may change that visibility again.
            if (initialPayment != null) {
                if (activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy")) {
                    accountChangeFrame.setVisibility(View.VISIBLE);
                } else {
                    accountChangeFrame.setVisibility(View.GONE);
                }

                accountEdit.setText(initialPayment.getRecipientAccount());

                // The recipient is filled only when at least one of the four name or address parts
                // is non-blank. This avoids writing a lone joining space into an empty form. The
                // address, by contrast, is always set, so two blank parts give " ".
                if(!initialPayment.getRecipientName().trim().equalsIgnoreCase("") || !initialPayment.getRecipientName2().trim().equalsIgnoreCase("") || !initialPayment.getRecipientAddress().trim().equalsIgnoreCase("") || !initialPayment.getRecipientAddress2().trim().equalsIgnoreCase("")){
                    recipientEdit.setText(initialPayment.getRecipientName() + " " + initialPayment.getRecipientName2());
                }

                addressEdit.setText(initialPayment.getRecipientAddress() + " " + initialPayment.getRecipientAddress2());
                // All whitespace is removed from the amount, so "1 234,50" becomes "1234,50".
                amountEdit.setText(initialPayment.getAmount().replaceAll("\\s+", ""));
                titleEdit.setText(initialPayment.getTitle());

                // The starting payment's execution type is looked up as a bill code to choose the
                // spinner position.
                selectExecutionType(initialPayment.getExecutionType());
            }

            if (!activity.getTransferKind().equalsIgnoreCase("nowy")) {
                if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
                    if(activity.getDefinedTransfer() != null) {
                        definedDescriptionCard.setVisibility(View.VISIBLE);
                        definedDescription.setText(activity.getDefinedTransfer().getSubject());
                        accountChangeFrame.setVisibility(View.GONE);
                        recipientLabel.setText(getString(R.string.dane_odbiorcy));
                        recipientInputLayout.setVisibility(View.GONE);
                        recipientText.setVisibility(View.VISIBLE);

                        // Builds a multi-line recipient block from the non-blank parts. Each part
                        // after the first is preceded by the system line separator. Example: first
                        // name "X", last name "" and street "Y" give "X", a line break, then "Y".
                        // The same text fills both the hidden edit field, which submission reads,
                        // and the visible label.
                        String recipientEditText = "";
                        if (!activity.getDefinedTransfer().getFirstName().trim().equalsIgnoreCase("")) {
                            recipientEditText += activity.getDefinedTransfer().getFirstName().trim();
                        }
                        if (!activity.getDefinedTransfer().getLastName().trim().equalsIgnoreCase("")) {
                            recipientEditText += System.getProperty("line.separator") + activity.getDefinedTransfer().getLastName().trim();
                        }
                        if (!activity.getDefinedTransfer().getStreet().trim().equalsIgnoreCase("")) {
                            recipientEditText += System.getProperty("line.separator") + activity.getDefinedTransfer().getStreet().trim();
                        }
                        if (!activity.getDefinedTransfer().getHouseNumber().trim().equalsIgnoreCase("")) {
                            recipientEditText += System.getProperty("line.separator") + activity.getDefinedTransfer().getHouseNumber().trim();
                        }

                        recipientEdit.setText(recipientEditText);
                        recipientText.setText(recipientEditText);

                        accountEdit.setVisibility(View.GONE);
                        accountText.setVisibility(View.VISIBLE);
                        // The editable account field is hidden but still holds the number, because
                        // validateForm and the submit handlers read it.
                        accountEdit.setText(activity.getDefinedTransfer().getCode().trim());

                        // The visible account text is the normalised account number, with the bank
                        // on a second line when present.
                        String accountTextViewText = "";
                        if (!activity.getDefinedTransfer().getCode().trim().equalsIgnoreCase("")) {
                            accountTextViewText += App.component.clock().normalizeAccountNumber(activity.getDefinedTransfer().getCode().trim());
                        }
                        if (!activity.getDefinedTransfer().getAccountNumber().trim().equalsIgnoreCase("")) {
                            accountTextViewText += "\n" + activity.getDefinedTransfer().getAccountNumber().trim();
                        }

                        accountLabel.setText(getString(R.string.rachunek_odbiorcy));
                        accountText.setText(accountTextViewText);

                        addAddressButton.setVisibility(View.GONE);
                        addAddressIcon.setVisibility(View.GONE);
                        contractorSwitchText.setVisibility(View.GONE);
                        contractorSwitch.setVisibility(View.GONE);

                        // The title joins title, source id, source type and source subtype with no
                        // separator, skipping empty ones. Example: "Rent", "7", "" and "" give
                        // "Rent7". The field is set only when the result is non-blank.
                        String titleText = "";
                        if (!activity.getDefinedTransfer().getTitle().equalsIgnoreCase("")) {
                            titleText += activity.getDefinedTransfer().getTitle();
                        }
                        if (!activity.getDefinedTransfer().getSourceId().equalsIgnoreCase("")) {
                            titleText += activity.getDefinedTransfer().getSourceId();
                        }
                        if (!activity.getDefinedTransfer().getSourceType().equalsIgnoreCase("")) {
                            titleText += activity.getDefinedTransfer().getSourceType();
                        }
                        if (!activity.getDefinedTransfer().getSourceSubtype().equalsIgnoreCase("")) {
                            titleText += activity.getDefinedTransfer().getSourceSubtype();
                        }

                        if (!titleText.trim().equalsIgnoreCase("")) {
                            titleEdit.setText(titleText);
                        }

                        bindDefinedAction();


                    } else {
                        // Without the object from activity.getDefinedTransfer() the form cannot be filled,
                        // so the screen backs out.
                        activity.onBackPressed();
                    }
                } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
                    if(activity.getPendingTransfer() != null) {
                        definedDescriptionCard.setVisibility(View.GONE);
                        accountChangeFrame.setVisibility(View.GONE);
                        recipientLabel.setText(getString(R.string.dane_odbiorcy));
                        recipientInputLayout.setVisibility(View.GONE);
                        recipientText.setVisibility(View.VISIBLE);

                        String recipientEditText = "";

                        if (!activity.getPendingTransfer().getCity().trim().equalsIgnoreCase("")) {
                            recipientEditText += activity.getPendingTransfer().getCity().trim();
                        }
                        if (!activity.getPendingTransfer().getRegion().trim().equalsIgnoreCase("")) {
                            recipientEditText += System.getProperty("line.separator") + activity.getPendingTransfer().getRegion().trim();
                        }
                        if (!activity.getPendingTransfer().getPostCode().trim().equalsIgnoreCase("")) {
                            recipientEditText += System.getProperty("line.separator") + activity.getPendingTransfer().getPostCode().trim();
                        }
                        if (!activity.getPendingTransfer().getPostName().trim().equalsIgnoreCase("")) {
                            recipientEditText += System.getProperty("line.separator") + activity.getPendingTransfer().getPostName().trim();
                        }

                        recipientEdit.setText(recipientEditText);
                        recipientText.setText(recipientEditText);

                        accountEdit.setVisibility(View.GONE);
                        accountText.setVisibility(View.VISIBLE);
                        accountEdit.setText(activity.getPendingTransfer().getRecipientAccount().trim());

                        String accountTextViewText = "";
                        if (!activity.getPendingTransfer().getRecipientAccount().trim().equalsIgnoreCase("")) {
                            accountTextViewText += App.component.clock().normalizeAccountNumber(activity.getPendingTransfer().getRecipientAccount().trim());
                        }
                        if (!activity.getPendingTransfer().getAccountNumber().trim().equalsIgnoreCase("")) {
                            accountTextViewText += "\n" + activity.getPendingTransfer().getAccountNumber().trim();
                        }

                        accountLabel.setText(getString(R.string.rachunek_odbiorcy));
                        accountText.setText(accountTextViewText);

                        addAddressButton.setVisibility(View.GONE);
                        addAddressIcon.setVisibility(View.GONE);
                        contractorSwitchText.setVisibility(View.GONE);
                        contractorSwitch.setVisibility(View.GONE);

                        String titleText = "";
                        if (!activity.getPendingTransfer().getTitle().equalsIgnoreCase("")) {
                            titleText += activity.getPendingTransfer().getTitle();
                        }
                        if (!activity.getPendingTransfer().getSourceId().equalsIgnoreCase("")) {
                            titleText += activity.getPendingTransfer().getSourceId();
                        }
                        if (!activity.getPendingTransfer().getSourceType().equalsIgnoreCase("")) {
                            titleText += activity.getPendingTransfer().getSourceType();
                        }
                        if (!activity.getPendingTransfer().getSourceSubtype().equalsIgnoreCase("")) {
                            titleText += activity.getPendingTransfer().getSourceSubtype();
                        }

                        if (!titleText.trim().equalsIgnoreCase("")) {
                            titleEdit.setText(titleText);
                        }

                        // The pending transfer supplies the amount and the date. The date picker
                        // later parses the date field with "yyyy-MM-dd".
                        amountEdit.setText(activity.getPendingTransfer().getAmount());
                        dateEdit.setText(OperationFilter.formatMillis(activity.getPendingTransfer().getTimestamp()));

                        bindPendingAction();


                    } else {
                        activity.onBackPressed();
                    }
                }  else if (activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
                    // The amount field and currency are hidden in this mode, but validateForm
                    // still requires a positive amount and a currency. Here both come from the
                    // starting payment's amount, prefilled above, and the chosen account's
                    // currency.
                    savedTitleLabel.setVisibility(View.VISIBLE);
                    savedTitleEdit.setVisibility(View.VISIBLE);
                    definedDescriptionCard.setVisibility(View.GONE);
                    accountChangeFrame.setVisibility(View.GONE);
                    recipientLabel.setText(getString(R.string.dane_odbiorcy));
                    recipientInputLayout.setVisibility(View.GONE);
                    recipientText.setVisibility(View.VISIBLE);

                    String recipientEditText = "";
                    if (!initialPayment.getRecipientName().trim().equalsIgnoreCase("")) {
                        recipientEditText += initialPayment.getRecipientName().trim();
                    }
                    if (!initialPayment.getRecipientName2().trim().equalsIgnoreCase("")) {
                        recipientEditText += System.getProperty("line.separator") + initialPayment.getRecipientName2().trim();
                    }
                    if (!initialPayment.getRecipientAddress().trim().equalsIgnoreCase("")) {
                        recipientEditText += System.getProperty("line.separator") + initialPayment.getRecipientAddress().trim();
                    }
                    if (!initialPayment.getRecipientAddress2().trim().equalsIgnoreCase("")) {
                        recipientEditText += System.getProperty("line.separator") + initialPayment.getRecipientAddress2().trim();
                    }

                    recipientEdit.setText(recipientEditText);
                    recipientText.setText(recipientEditText);

                    accountEdit.setVisibility(View.GONE);
                    accountText.setVisibility(View.VISIBLE);
                    accountEdit.setText(initialPayment.getRecipientAccount().trim());

                    String accountTextViewText = "";
                    if (!initialPayment.getRecipientAccount().trim().equalsIgnoreCase("")) {
                        accountTextViewText += App.component.clock().normalizeAccountNumber(initialPayment.getRecipientAccount().trim());
                    }
                    if (!initialPayment.getRecipientBank().trim().equalsIgnoreCase("")) {
                        accountTextViewText += "\n" + initialPayment.getRecipientBank().trim();
                    }

                    accountLabel.setText(getString(R.string.rachunek_odbiorcy));
                    accountText.setText(accountTextViewText);

                    addAddressButton.setVisibility(View.GONE);
                    addAddressIcon.setVisibility(View.GONE);
                    contractorSwitch.setVisibility(View.GONE);
                    contractorSwitchText.setVisibility(View.GONE);

                    moreDetailsButton.setVisibility(View.GONE);
                    moreDetailsIcon.setVisibility(View.GONE);
                    amountLabel.setVisibility(View.GONE);
                    amountEdit.setVisibility(View.GONE);

                    currencyText.setVisibility(View.GONE);
                    bindNewAction();
                } else if (activity.getTransferKind().equalsIgnoreCase("historia")) {

                    definedDescriptionCard.setVisibility(View.GONE);
                    accountChangeFrame.setVisibility(View.GONE);
                    recipientLabel.setText(getString(R.string.dane_odbiorcy));
                    recipientInputLayout.setVisibility(View.GONE);
                    recipientText.setVisibility(View.VISIBLE);

                    String recipientEditText = "";
                    if (!initialPayment.getRecipientName().trim().equalsIgnoreCase("")) {
                        recipientEditText += initialPayment.getRecipientName().trim();
                    }
                    if (!initialPayment.getRecipientName2().trim().equalsIgnoreCase("")) {
                        recipientEditText += System.getProperty("line.separator") + initialPayment.getRecipientName2().trim();
                    }
                    if (!initialPayment.getRecipientAddress().trim().equalsIgnoreCase("")) {
                        recipientEditText += System.getProperty("line.separator") + initialPayment.getRecipientAddress().trim();
                    }
                    if (!initialPayment.getRecipientAddress2().trim().equalsIgnoreCase("")) {
                        recipientEditText += System.getProperty("line.separator") + initialPayment.getRecipientAddress2().trim();
                    }

                    recipientEdit.setText(recipientEditText);
                    recipientText.setText(recipientEditText);

                    accountEdit.setVisibility(View.GONE);
                    accountText.setVisibility(View.VISIBLE);
                    accountEdit.setText(initialPayment.getRecipientAccount().trim());

                    String accountTextViewText = "";
                    if (!initialPayment.getRecipientAccount().trim().equalsIgnoreCase("")) {
                        accountTextViewText += App.component.clock().normalizeAccountNumber(initialPayment.getRecipientAccount().trim());
                    }
                    if (!initialPayment.getRecipientBank().trim().equalsIgnoreCase("")) {
                        accountTextViewText += "\n" + initialPayment.getRecipientBank().trim();
                    }

                    accountLabel.setText(getString(R.string.rachunek_odbiorcy));
                    accountText.setText(accountTextViewText);

                    addAddressButton.setVisibility(View.GONE);
                    addAddressIcon.setVisibility(View.GONE);
                    contractorSwitchText.setVisibility(View.GONE);
                    contractorSwitch.setVisibility(View.GONE);

                    titleEdit.setText(initialPayment.getTitle());

                    bindAddressAndSubmit();
                }

            } else {
                // Mode "nowy" keeps the fields editable and hides the read-only recipient and
                // account labels.
                definedDescriptionCard.setVisibility(View.GONE);
                definedDescription.setVisibility(View.GONE);
                recipientText.setVisibility(View.GONE);
                accountText.setVisibility(View.GONE);
                bindAddressAndSubmit();
            }

            // The contractor switch is shown only when the API version is 10 or higher, the mode
            // is "nowy" and the profile is not a company. This overrides the visibility set in
            // initViews and by the mode branches.
            if (App.component.app().getApiVersion() >= 10 && activity.getTransferKind().equalsIgnoreCase("nowy") && !App.component.app().findActiveItem().isCompany()) {
                contractorSwitch.setVisibility(View.VISIBLE);
                contractorSwitchText.setVisibility(View.VISIBLE);
            } else {
                contractorSwitch.setVisibility(View.GONE);
                contractorSwitchText.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Back finishes the whole activity instead of popping this step.
     */
    private void onBackClicked(View v) {
        activity.finish();
    }

    /**
     * Builds a Payment from the current field text without validating it and hands it to
     * activity.startPayment with "0" and "true". It is bound to the recipient field's end icon and
     * needs a non-null selectedAccount.
     */
    private void onCheckTransfer (View v) {
        Payment payment = new Payment();

        payment.setSenderName(selectedAccount.getOwnerName());
        payment.setSenderAccount(selectedAccount.getNumber());
        payment.setSenderBank(selectedAccount.getName());
        payment.setSenderAddress(selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
        payment.setRecipientAccount(String.valueOf(accountEdit.getText()));
        payment.setRecipientName(String.valueOf(recipientEdit.getText()));
        payment.setRecipientAddress(String.valueOf(addressEdit.getText()));
        payment.setTitle(String.valueOf(titleEdit.getText()));
        payment.setAmount(String.valueOf(amountEdit.getText()));
        payment.setCurrency(String.valueOf(currencyText.getText()));
        payment.setDate(String.valueOf(dateEdit.getText()));
        if(selectedBill != null) {
            payment.setBillCode(selectedBill.getCode());
            payment.setBillName(selectedBill.getName());
        }
        payment.setPaymentType("zwykly");

        activity.startPayment("0", "true", payment);
    }

    /**
     * Wires the details toggles and both ways of opening the date picker. A binding exception is
     * printed and leaves the remaining listeners unbound.
     */
    private void bindClickListeners() {
        try{
            moreDetailsButton.setOnClickListener(this::toggleDetails);
            moreDetailsIcon.setOnClickListener(this::toggleDetailsFromIcon);
            dateInputLayout.setEndIconOnClickListener(this::onDateIconClicked);
            dateEdit.setOnClickListener(this::onDateFieldClicked);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Opens ChooseBillActivity with "wyk" set to "foreign". The chosen account returns under
     * "prod" with request code 9004 and becomes the sender account in onActivityResult.
     */
    private void onChooseBillClicked(View v) {
        Intent intent = new Intent(activity, ChooseBillActivity.class);
        intent.putExtra("wyk", "foreign");
        startActivityForResult(intent, 9004);
    }

    /**
     * Used for modes "nowy" and "historia". It binds the address toggles, allows choosing a sender
     * account only with two or more transfer-capable accounts in mode "nowy", and sends submit to
     * onNewSubmitClicked.
     */
    private void bindAddressAndSubmit(){
        try{
            addAddressButton.setOnClickListener(this::toggleAddressSection);
            addAddressIcon.setOnClickListener(this::toggleAddressVisibility);

            if(cardAccountCount >= 2 && activity.getTransferKind().equalsIgnoreCase("nowy")){
                accountChangeFrame.setVisibility(View.VISIBLE);
                accountChangeFrame.setOnClickListener(this::onChooseBillClicked);
            } else {
                accountChangeFrame.setVisibility(View.GONE);
            }

            // The recipient end icon starts onCheckTransfer only for a blank form or modes "" and
            // "nowy".
            if(initialPayment == null || activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy")){
                recipientInputLayout.setEndIconOnClickListener(this::onCheckTransfer);
            }
            submitButton.setOnClickListener(this::onNewSubmitClicked);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Toggles the address field on each tap, and the button label and arrow follow. Hiding the
     * field also clears it, so a hidden address is not carried into validation or submission.
     */
    private void toggleAddressVisibility (View view) {
        if (addressEdit.getVisibility() == View.GONE) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressIcon.setImageResource(R.drawable.ic_arrow_up);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        } else if (addressEdit.getVisibility() == View.VISIBLE) {
            addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
            addressEdit.setText("");
            addressEdit.setVisibility(View.GONE);
            addAddressIcon.setImageResource(R.drawable.ic_arrow_down);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Same toggle as the icon handler, bound to the text button.
     */
    private void toggleAddressSection(View v) {
        if (addressEdit.getVisibility() == View.GONE) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressButton.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressIcon.setImageResource(R.drawable.ic_arrow_up);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        } else if (addressEdit.getVisibility() == View.VISIBLE) {
            addAddressButton.setText(getString(R.string.dodaj_adres_odbiorcy));
            addressEdit.setText("");
            addressEdit.setVisibility(View.GONE);
            addAddressIcon.setImageResource(R.drawable.ic_arrow_down);
            DrawableCompat.setTint(addAddressIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Opens the picker at the date currently in the field. A value that does not parse as
     * "yyyy-MM-dd" is only printed, and no picker opens.
     */
    private void onDateFieldClicked(View v) {
        try {
            showDatePicker(dateFormat.parse(dateEdit.getText().toString()).getTime());
        }catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as tapping the field, bound to the date field's end icon.
     */
    private void onDateIconClicked(View v) {
        try {
            showDatePicker(dateFormat.parse(dateEdit.getText().toString()).getTime());
        }catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The date label's visibility decides the direction, and all five detail views, the label text
     * and the arrow follow it.
     */
    private void toggleDetailsFromIcon(View v) {
        if (dateLabel.getVisibility() == View.GONE) {
            dateLabel.setVisibility(View.VISIBLE);
            dateInputLayout.setVisibility(View.VISIBLE);
            executionTypeLabel.setVisibility(View.VISIBLE);
            executionTypeSpinner.setVisibility(View.VISIBLE);
            executionTypeDetails.setVisibility(View.VISIBLE);
            moreDetailsButton.setText(getString(R.string.mniej_szczegolow));
            moreDetailsIcon.setImageResource(R.drawable.ic_arrow_up);
            DrawableCompat.setTint(moreDetailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        } else if (dateLabel.getVisibility() == View.VISIBLE) {
            dateLabel.setVisibility(View.GONE);
            dateInputLayout.setVisibility(View.GONE);
            executionTypeLabel.setVisibility(View.GONE);
            executionTypeSpinner.setVisibility(View.GONE);
            executionTypeDetails.setVisibility(View.GONE);
            moreDetailsButton.setText(getString(R.string.wiecej_szczegolow));
            moreDetailsIcon.setImageResource(R.drawable.ic_arrow_down);
            DrawableCompat.setTint(moreDetailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Same toggle as the icon handler, bound to the text button.
     */
    private void toggleDetails(View v) {
        if (dateLabel.getVisibility() == View.GONE) {
            dateLabel.setVisibility(View.VISIBLE);
            dateInputLayout.setVisibility(View.VISIBLE);
            executionTypeLabel.setVisibility(View.VISIBLE);
            executionTypeSpinner.setVisibility(View.VISIBLE);
            executionTypeDetails.setVisibility(View.VISIBLE);
            moreDetailsButton.setText(getString(R.string.mniej_szczegolow));
            moreDetailsIcon.setImageResource(R.drawable.ic_arrow_up);
            DrawableCompat.setTint(moreDetailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        } else if (dateLabel.getVisibility() == View.VISIBLE) {
            dateLabel.setVisibility(View.GONE);
            dateInputLayout.setVisibility(View.GONE);
            executionTypeLabel.setVisibility(View.GONE);
            executionTypeSpinner.setVisibility(View.GONE);
            executionTypeDetails.setVisibility(View.GONE);
            moreDetailsButton.setText(getString(R.string.wiecej_szczegolow));
            moreDetailsIcon.setImageResource(R.drawable.ic_arrow_down);
            DrawableCompat.setTint(moreDetailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates without attaching to the container, leaving placement to the fragment manager.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_przelewy_dowolny, container, false);
    }

    /**
     * Both requests expect result code 1. For 9004, a non-null "prod" account is shown and becomes
     * the sender. For 9006, the "ret" bundle supplies an optional "kontrahent", fields "a" to "e"
     * and "idFds". The contractor prefills the form and is stored before navigateToDetails runs,
     * so its group data reaches the Payment. A missing bundle throws, and the exception is only
     * printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 9004) {
            if(resultCode == 1) {
                if(data != null) {
                    try {
                        MedicalRecord selected = Objects.requireNonNull(data.getExtras()).getParcelable("prod");

                        if(selected != null) {
                            showAccount(selected);
                            this.selectedAccount = selected;
                        }
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        } else if(requestCode == 9006) {

            if(resultCode == 1) {

                if(data != null) {
                    try {

                        Bundle bundle = data.getBundleExtra("ret");

                        Contractor2 sel = bundle.getParcelable("kontrahent");

                        if(sel != null) {

                            fillContractor(sel);
                            this.selectedContractor = sel;
                        }

                        navigateToDetails(bundle.getString("a"), bundle.getString("b"), bundle.getString("c"), bundle.getString("d"), bundle.getString("e"), bundle.getString("idFds"));

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Setup order matters. Views are bound first, then the account, payment and type are read,
     * then bills are loaded. setupAccountSelection comes after these because it needs
     * initialPayment, the mode and the views. Click listeners are bound last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        activity = (PrzelewyActivity) getActivity();

        initViews(view);
        toolbarTitle.setText(getString(R.string.przelew_dowolny));

        // With arguments, the type comes from "type", and only null becomes "any". Without
        // arguments, the activity's transfer kind is used as the type, and null or empty becomes
        // "any". In that case a mode such as "nowy" matches neither switch case and leaves the
        // title as set earlier.
        if (getArguments() != null) {
            try {
                selectedAccount = getArguments().getParcelable("rachunek");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                try {
                    initialPayment = getArguments().getParcelable("payment");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    fragmentType = getArguments().getString("type");
                } catch (Exception ex) {
                    fragmentType = "any";
                    ex.printStackTrace();
                }
                if (fragmentType == null) {
                    fragmentType = "any";
                }
                switch (fragmentType) {
                    case "any":
                        toolbarTitle.setText(getString(R.string.przelew_dowolny));
                        break;
                    case "qr":
                        toolbarTitle.setText(getString(R.string.przelew_qr));
                        break;
                }

                if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
                    toolbarTitle.setText(getString(R.string.przelew_zdefiniowany));
                } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
                    toolbarTitle.setText(getString(R.string.modyfikacja_przelewu));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {

            try {
                selectedAccount = activity.getAccount();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            try {
                try {
                    initialPayment = activity.getPayment();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    fragmentType = activity.getTransferKind();
                } catch (Exception ex) {
                    fragmentType = "any";
                    ex.printStackTrace();
                }
                if (fragmentType == null || fragmentType.equalsIgnoreCase("")) {
                    fragmentType = "any";
                }
                switch (fragmentType) {
                    case "any":
                        toolbarTitle.setText(getString(R.string.przelew_dowolny));
                        break;
                    case "qr":
                        toolbarTitle.setText(getString(R.string.przelew_qr));
                        break;
                }

                if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
                    toolbarTitle.setText(getString(R.string.przelew_zdefiniowany));
                } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
                    toolbarTitle.setText(getString(R.string.modyfikacja_przelewu));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        try {
            executionTypeSpinner.setOnItemSelectedListener(this);
            // The stage is fixed at "D". A cached non-empty bill list is shown at once; otherwise
            // the list is fetched for type "D". A null cache is first replaced by an empty list so
            // later size checks do not fail.
            transferType = "D";
            if (App.component.app().getBills() != null){
                if (App.component.app().getBills().size() > 0) {
                    populateBills();
                } else {
                    loadBills("D");
                }
            } else {
                App.component.app().setBills(new ArrayList<Bill>());
                loadBills("D");
            }
        }catch (Exception ex){

        }

        setupAccountSelection();
        bindClickListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window resizes for the keyboard instead of being covered, and asks for the keyboard
        // to be shown when it gets focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs once the view exists. It keeps the input manager that later hides the keyboard and
        // closes the keyboard immediately.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDateSelected(long date) {
        // Writes the picked milliseconds back as "yyyy-MM-dd", the same pattern the picker is
        // opened with.
        dateEdit.setText(dateFormat.format(new Date(date)));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner position indexes the shared bill list directly, which works because
        // populateBills built the adapter in the same order.
        selectedBill = App.component.app().getBills().get(position);
        if (selectedBill != null) {
            // The description is Base64-decoded and turned into a String with the platform default
            // charset. Text that contains HTML tags is rendered with Html.fromHtml in legacy mode,
            // and anything else is shown as plain text.
            byte[] decodedString = Base64.decode(selectedBill.getDescription().getBytes(), Base64.DEFAULT);
            if(AppUtils.containsHtmlTag(new String(decodedString))) {
                String htmlTextString = new String(decodedString);
                // When both body tags are present, only the body's content is rendered. Example:
                // "<html><body><b>x</b></body></html>" leaves "<b>x</b>", shown in bold.
                if (htmlTextString.contains("<body>") && htmlTextString.contains("</body>")) {
                    Pattern p = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
                    Matcher m = p.matcher(htmlTextString);
                    // find() must succeed before group(1) can be read. DOTALL lets the body span
                    // several lines, and the non-greedy match stops at the first closing tag.
                    m.find();
                    htmlTextString = m.group(1);
                }
                Spanned spanned = Html.fromHtml(htmlTextString, Html.FROM_HTML_MODE_LEGACY);
                executionTypeDetails.setText(spanned);
            } else {
                String textString = new String(decodedString);
                executionTypeDetails.setText(textString);
            }
        } else {
            // Reached only when the bill list holds a null entry at the selected position; the
            // description view is hidden.
            executionTypeDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
