/*
 * Runs the tax transfer form inside PrzelewyActivity. It picks a source account, collects the
 * recipient, taxpayer identifier, settlement period, form symbol, obligation text, amount, date
 * and execution bill, and encodes the tax fields into a /TI/…/OKR/…/SFP/… title. onViewCreated
 * reads the source account and any earlier Payment from the arguments or the activity.
 * populateForm then lays out the screen for the activity's transfer kind, refilling fields by
 * parsing a stored title. On submit, validateForm runs first; the form is then either sent for
 * verification and shown on the details screen, or passed to the save-defined screen.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.DataMenuFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.TextWatchers;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.SpinnerAdapter;

/**
 * Serves as the item listener for three spinners (period type, identifier type and execution
 * bill). It also receives the picked date back from DataMenuFragment through DateSelectListener.
 */
public class PrzelewPodatkowyFragment extends Fragment implements
    AdapterView.OnItemSelectedListener, DataMenuFragment.DateSelectListener {

  /**
   * Resolved from the activity's nav host in initViews. Every forward step on this screen (form
   * list, tax office list, contractor list, details, save-defined) navigates through it with a
   * Bundle.
   */
  NavController navController;
  private View rootView;

  private ImageView toolbarImage;
  private TextView toolbarText;
  private TextView recipientDataLabel;
  private TextView recipientLabel;
  private TextInputLayout recipientLayout;
  /**
   * Holds the recipient text that later becomes the transfer's recipient name. Its input type
   * switches between 0 (no keyboard, filled by code) and 1 (free text), depending on the recipient
   * mode.
   */
  private EditText recipientEdit;
  private TextView recipientText;
  private TextView accountLabel;
  private MyNewEditText accountEdit;
  private TextView accountText;
  private TextView paymentDetailsLabel;
  private TextView identifierTypeLabel;
  private Spinner identifierTypeSpinner;
  private TextView identifierLabel;
  private MyNewEditText identifierEdit;
  private TextView periodLabel;
  /**
   * Year list. Its item text minus the first two characters gives the year part at the start of
   * the period code, so an item 2024 contributes 24.
   */
  private Spinner periodYearSpinner;
  /**
   * Period type. Its item text is matched against rok, dzień, miesiąc, kwartał, półrocze and
   * dekada to pick the letter R, J, M, K, P or D. Its position drives the value list in
   * onItemSelected.
   */
  private Spinner periodSpinner;
  /**
   * Value list, swapped per period type in onItemSelected between the month, quarter, half-year
   * and decade arrays. Its selected text follows the type letter in the period code.
   */
  private Spinner periodValueSpinner;
  /**
   * Free-text period value, made visible for period position 6. Its text follows J in the period
   * code, so 2024 and 15 give 24J15.
   */
  private MyNewEditText periodValueEdit;
  private TextView obligationIdLabel;
  private MyNewEditText obligationIdEdit;
  private TextView amountLabel;
  private MyNewEditText amountEdit;
  private TextView amountCurrencyText;
  private TextView moreDetailsText;
  private ImageView moreDetailsImage;
  private TextView dateLabel;

  private FrameLayout toolbarMenu;

  private RelativeLayout step1Layout;
  private TextView step1LayoutText;
  private TextView step1Text;

  private RelativeLayout step2Layout;
  private TextView step2LayoutText;
  private TextView step2Text;

  private RelativeLayout step3Layout;
  private TextView step3LayoutText;
  private TextView step3Text;

  private CardView definedDescriptionCard;
  private TextView definedDescriptionText;

  private ConstraintLayout accountChangeLayout;
  private TextView accountChangeNameText;
  private TextView accountChangeDecreeText;
  private MyAmountTextView accountChangeBalance;
  private FrameLayout accountChangeFrame;
  private ImageView accountChangeImage;

  private CardView recipientTypeCard;
  private TextView recipientTypeLabel;
  private RadioGroup recipientTypeGroup;
  private RadioButton recipientTypeUsButton;
  private RadioButton recipientTypeOtherButton;
  private TextView paymentTypeLabel;
  private TextView formTypeLabel;
  /**
   * Shows one form symbol at a time. Its adapter is replaced rather than extended, and its touch
   * and key listeners are swapped either to open the form list screen or to block the dropdown.
   */
  private Spinner formTypeSpinner;
  private ConstraintLayout rootLayout;
  private TextInputLayout dateLayout;
  private EditText dateEdit;
  private TextView realizationTypeLabel;
  /**
   * Lists bill names in the order of App.component.app().getBills(). onItemSelected uses a
   * position directly as an index into that list, so the adapter and the list must stay aligned.
   */
  private Spinner realizationTypeSpinner;
  private TextView realizationDetailsText;
  /**
   * Its click handler depends on the mode: setupRecipientTypeListener binds it for nowy,
   * bindButtons for defined, pending and history, and bindSubmitOnly for saving a defined
   * transfer.
   */
  private MyNewButton submitButton;
  private TextView savedTitleLabel;
  private MyNewEditText savedTitleEdit;

  /**
   * Set in onActivityCreated, which runs after onViewCreated. Only user-triggered paths (details,
   * save-defined) use it to hide the keyboard before navigating.
   */
  private InputMethodManager inputMethodManager;

  /**
   * Set to US in onViewCreated and passed as the form type argument of verifyTaxTransfer.
   */
  private String formType;
  /**
   * Wait dialog. Each repository callback shows it from refresh() and dismisses it in setData()
   * unless the activity is finishing.
   */
  private Dialog progressDialog;

  private String pendingText = "";
  /**
   * Default text colour. initViews overwrites it with the theme's text2pom attribute, and it is
   * then used for the radio buttons and the balance shown by showAccount.
   */
  private String textColorHex = "#414141";
  private static final Pattern htmlTagPattern = TextUtils.isEmpty(
      "<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null :
      Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
  /**
   * Style id used only to read text2pom. It stays LightTheme when resolveThemeResId throws.
   */
  int theme = R.style.LightTheme;
  /**
   * Last validation dialog. A new dialog is created only when none is showing, so repeated taps on
   * submit do not stack dialogs.
   */
  private Dialog alertDialog = null;
  PrzelewyActivity activity;
  /**
   * Source account. It comes from the arguments or the activity, is chosen in populateForm, or is
   * replaced by the ChooseBillActivity result. The payment builders, validateForm and the title
   * builders all dereference it.
   */
  private MedicalRecord selectedAccount = null;
  /**
   * Earlier Payment used to refill the form; null for a fresh form. Whether it is set switches
   * populateForm between picking a default account and matching the payment's source number.
   */
  private Payment payment = null;
  private int spareCounter = 0;
  /**
   * Visible RA accounts that allow debit or express transfer. Fewer than two hides the account
   * change frame; two or more make that frame clickable in nowy mode.
   */
  private int taxAccountCount = 0;
  private int activeAccountCount = 0;
  private int plnAccountCount = 0;
  private int foreignAccountCount = 0;
  private int specialAccountCount = 0;
  /**
   * Shared pattern for writing and parsing the execution date. Text written by onDateSelected,
   * such as 2024-03-15, therefore parses back in the date click handlers.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Names shown in realizationTypeSpinner. loadBills rebuilds it in the same order as the cached
   * bill list.
   */
  private ArrayList<String> billNames = new ArrayList();
  /**
   * Backing list for the form spinner in the first populateForm pass and in the recipient type
   * modes. It is cleared and refilled with a single entry, wybierz or inne.
   */
  private ArrayList<String> formOptions = new ArrayList<>();
  /**
   * Bill chosen in realizationTypeSpinner. Its id is sent with the verification request, and while
   * it is null the send handlers do nothing.
   */
  private Bill selectedBill = null;
  private ConfirmDialogParams messageDialog = null;
  private Contractor2 selectedItem = null;
  private String paymentType = "";
  /**
   * savedPeriodValue and savedPeriodIndex carry a parsed period value until the period type
   * spinner reports that position. onItemSelected then selects the value in the freshly built
   * value adapter and clears both. For example, title period 24M03 stores 03 and the position of
   * miesiąc.
   */
  private String savedPeriodValue = "";
  private int savedPeriodIndex = -1;
  /**
   * Non-zero means the title carries an encoded period; zero gives /OKR/0. Every assignment in
   * this class sets it to 1, so once on it stays on for the life of the fragment.
   */
  private int periodEnabled = 0;
  /**
   * Replaced in populateForm by getItemDetails() when that list is non-null.
   */
  private ArrayList<ItemDetails> formList = new ArrayList<>();

  /**
   * Matches text against each item with its first two characters cut, so a two-character year such
   * as 24 finds the item 2024. With no match it falls back to the item equal to the current year,
   * and then to position 0. An item shorter than two characters makes substring throw.
   */
  private int findSpinnerIndex(Spinner spinner, String text) {
    for (int i = 0; i < spinner.getCount(); i++) {
      if (spinner.getItemAtPosition(i).toString().substring(2).equalsIgnoreCase(text)) {
        return i;
      }
    }
    // Reached when no remainder matches. For example, the full year 2019 passed by populateForm
    // never equals a two-character remainder of a four-character year item.
    final String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    for (int i = 0; i < spinner.getCount(); i++) {
      if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(currentYear)) {
        return i;
      }
    }
    return 0;
  }


  /**
   * Takes the first cached bill as the default selection and rebuilds billNames from the cached
   * list, then gives the spinner a new adapter. Any exception on the way is only logged.
   */
  private void loadBills() {
    try {
      if (App.component.app().getBills().size() >= 0) {
        selectedBill = App.component.app().getBills().get(0);
        billNames.clear();
        for (final Bill bill : App.component.app().getBills()) {
          billNames.add(bill.getName());
        }
        // Built with the application context, so the adapter holds no reference to the activity.
        SpinnerAdapter adapter = new SpinnerAdapter<>(activity.getApplicationContext(), billNames);
        realizationTypeSpinner.setAdapter(adapter);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * findBillIndex compares the argument with bill ids, not names. With no match, or on any
   * exception, position 0 is selected, which is the first bill.
   */
  private void selectBillByName(final String billKey) {
    try {
      final int selectedIndex = findBillIndex(billKey);
      realizationTypeSpinner.setSelection(selectedIndex);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Builds the Payment shown on the details screen from the verification response. Recipient data
   * comes from the item of getDefinedTransfer(), the item of getPendingTransfer(), the history
   * payment, or the form fields, chosen by getTransferKind(). The bankName parameter is used only
   * for a new transfer.
   */
  private void openTaxTransferDetails(final String code, final String value,
                                      final String description, final String bankName, final String bankDetails,
                                      final String extra) {
    // Hides the keyboard before leaving the screen. getView() must still be non-null here, which
    // holds for the submit path that leads here.
    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    final Payment transfer = new Payment();
    // getTransferKind() decides where the recipient comes from. Any kind other than the four
    // checked leaves the recipient fields unset, but the source, tax fields and title below are
    // still filled.
    if (!activity.getTransferKind().equalsIgnoreCase("nowy")) {
      if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
        transfer.setDefinedId(activity.getDefinedTransfer().getId());
        transfer.setDefinedName(activity.getDefinedTransfer().getName());
        transfer.setRecipientAccount(activity.getDefinedTransfer().getAccountNumber());
        transfer.setRecipientBank(activity.getDefinedTransfer().getBankName());
        // Joins both name lines and both address lines with single spaces into one recipient name.
        // Empty parts keep their spaces, so A, empty, B, empty gives "A  B ".
        transfer.setRecipientName(activity.getDefinedTransfer().getRecipientName1() + " " + activity.getDefinedTransfer().getRecipientName2() + " " +
            activity.getDefinedTransfer().getRecipientAddress1() + " " + activity.getDefinedTransfer().getRecipientAddress2());
        transfer.setSourceMode("zdefiniowany");
        transfer.setPaymentCategory(activity.getDefinedTransfer().getTransferType());
      } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
        transfer.setDefinedId(activity.getPendingTransfer().getId());
        transfer.setRecipientAccount(activity.getPendingTransfer().getAccountNumber());
        transfer.setRecipientBank(activity.getPendingTransfer().getBankName());
        transfer.setRecipientName(activity.getPendingTransfer().getRecipientName1() + " " + activity.getPendingTransfer().getRecipientName2() + " "
            + activity.getPendingTransfer().getRecipientAddress1() + " " + activity.getPendingTransfer().getRecipientAddress2());
        transfer.setSourceMode("oczekujacy");
        transfer.setPaymentCategory(activity.getPendingTransfer().getTransferType());
      } else if (activity.getTransferKind().equalsIgnoreCase("historia")) {
        // History reuses the recipient of payment but is marked as a new transfer. Unlike the
        // other branches, the address goes into its own field rather than into the name.
        transfer.setRecipientAccount(payment.getRecipientAccount());
        transfer.setRecipientBank(payment.getRecipientBank());
        transfer.setRecipientName(payment.getRecipientName1() + " " + payment.getRecipientName2());
        transfer.setRecipientAddress(payment.getRecipientAddress1() + " " + payment.getRecipientAddress2());
        transfer.setSourceMode("nowy");
        transfer.setPaymentCategory("US");
      }
    } else {
      transfer.setRecipientAccount(String.valueOf(accountEdit.getText()));
      transfer.setRecipientBank(bankName);
      transfer.setRecipientName(String.valueOf(recipientEdit.getText()));
      transfer.setSourceMode("nowy");
      transfer.setPaymentCategory("US");
    }
    // Source data always comes from selectedAccount. The balance becomes text such as "1200.00
    // PLN".
    transfer.setSourceId(selectedAccount.getId());
    transfer.setSourceNumber(selectedAccount.getNumber());
    transfer.setSourceName(selectedAccount.getName());
    transfer.setSourceBalance(selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
    transfer.setAmount(String.valueOf(amountEdit.getText()));
    transfer.setCurrency(String.valueOf(amountCurrencyText.getText()));
    transfer.setExecutionDate(String.valueOf(dateEdit.getText()));
    if (selectedBill != null) {
      transfer.setBillId(selectedBill.getId());
      transfer.setBillName(selectedBill.getName());
    }
    transfer.setTransferKind("podatkowy");
    transfer.setIdentifierType(identifierTypeSpinner.getSelectedItem().toString());
    transfer.setIdentifier(String.valueOf(identifierEdit.getText()));
    String okresStr;
    String idCode;
    // periodEnabled chooses between an encoded period and the literal 0. The code is the year item
    // minus its first two characters plus a type letter and value: 2024, miesiąc and value 03 give
    // 24M03, while rok gives just 24R. The type text is compared trimmed and ignoring case.
    if (periodEnabled != 0) {
      String periodCode;
      final String selectedType = periodSpinner.getSelectedItem().toString();
      if (selectedType.trim().equalsIgnoreCase("rok")) {
        transfer.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " +
            periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")));
        periodCode = periodYearSpinner.getSelectedItem().toString().substring(2) + "R";
      } else if (selectedType.trim().equalsIgnoreCase("dzie\u0144")) {
        transfer.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " +
            periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueEdit.getText());
        periodCode = periodYearSpinner.getSelectedItem().toString().substring(2) + "J" +
            String.valueOf(periodValueEdit.getText());
      } else if (selectedType.trim().equalsIgnoreCase("miesi\u0105c")) {
        transfer.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " +
            periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueSpinner.getSelectedItem().toString());
        periodCode = periodYearSpinner.getSelectedItem().toString().substring(2) + "M" +
            periodValueSpinner.getSelectedItem().toString();
      } else if (selectedType.trim().equalsIgnoreCase("kwarta\u0142")) {
        transfer.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " +
            periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueSpinner.getSelectedItem().toString());
        periodCode = periodYearSpinner.getSelectedItem().toString().substring(2) + "K" +
            periodValueSpinner.getSelectedItem().toString();
      } else if (selectedType.trim().equalsIgnoreCase("p\u00f3\u0142rocze")) {
        transfer.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " +
            periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueSpinner.getSelectedItem().toString());
        periodCode = periodYearSpinner.getSelectedItem().toString().substring(2) + "P" +
            periodValueSpinner.getSelectedItem().toString();
      } else if (selectedType.trim().equalsIgnoreCase("dekada")) {
        transfer.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " +
            periodSpinner.getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueSpinner.getSelectedItem().toString());
        periodCode = periodYearSpinner.getSelectedItem().toString().substring(2) + "D" +
            periodValueSpinner.getSelectedItem().toString();
      } else {
        // Any other type text, including the ------- entry that validateForm looks for, yields an
        // empty period code and no period description.
        periodCode = "";
      }
      okresStr = periodCode;
    } else {
      transfer.setPeriodDescription("");
      okresStr = "0";
    }
    // Maps the identifier type to the one-character code placed before the identifier in the
    // title: N, P, R, 1 or 2. An unknown type adds nothing.
    final String identifierType = identifierTypeSpinner.getSelectedItem().toString().trim();
    switch (identifierType) {
      case "Dow\u00f3d Osobisty": {
        idCode = "1";
        break;
      }
      case "NIP": {
        idCode = "N";
        break;
      }
      case "PESEL": {
        idCode = "P";
        break;
      }
      case "REGON": {
        idCode = "R";
        break;
      }
      case "Paszport": {
        idCode = "2";
        break;
      }
      default: {
        idCode = "";
        break;
      }
    }
    transfer.setFormSymbol(String.valueOf(formTypeSpinner.getSelectedItem().toString()));
    transfer.setObligationId(String.valueOf(obligationIdEdit.getText()));
    // Tax transfer title: /TI/<id>/OKR/<period>/SFP/<form>[/TXT/<obligation>]
    String obligId;
    // Without obligation text, NIP 1234567890, period 24M03 and form ABC give
    // /TI/N1234567890/OKR/24M03/SFP/ABC; obligation text X1 adds /TXT/X1. Text made only of spaces
    // counts as empty.
    if (String.valueOf(obligationIdEdit.getText()).trim().equalsIgnoreCase("")) {
      obligId = "/TI/" + idCode + String.valueOf(identifierEdit.getText()) + "/OKR/" +
          okresStr + "/SFP/" + formTypeSpinner.getSelectedItem().toString();
    } else {
      obligId = "/TI/" + idCode + String.valueOf(identifierEdit.getText()) + "/OKR/" +
          okresStr + "/SFP/" + String.valueOf(formTypeSpinner.getSelectedItem().toString()) +
          "/TXT/" + obligationIdEdit.getText();
    }
    transfer.setTitle(obligId);
    transfer.setResponseCode(code);
    transfer.setResponseValue(value);
    transfer.setResponseDescription(description);
    // Replaces the category set in the kind branches above, so every payment built here carries
    // US.
    transfer.setPaymentCategory("US");
    transfer.setResponseExtra(extra);
    // The details screen receives the built payment, the type us and the source account.
    final Bundle bundle = new Bundle();
    bundle.putParcelable("payment", transfer);
    bundle.putString("typ", "us");
    bundle.putParcelable("rachunek", selectedAccount);
    navController.navigate(R.id.action_przelewPodatkowyFragment_to_przelewSzczegolyFragment, bundle);
  }

  /**
   * Sends the form for verification through the repository. The ScreenHost below shows the wait
   * dialog in refresh() and handles the #-separated reply in setData(). The account number is sent
   * with all spaces removed; source account id, amount, currency, bill id, formType and sourceData
   * are the trailing arguments.
   */
  private void sendTaxPayment(final String billId, final String transferType, final String sourceData,
                              final String recipientName, final String recipientName2, final String recipientAddress1,
                              final String recipientAddress2, final String title, final String paymentDate) {
    final String accountNumber = String.valueOf(accountEdit.getText()).replace(" ", "").trim();
    App.component.repository().verifyTaxTransfer(recipientName, recipientName2, recipientAddress1, recipientAddress2,
        title, paymentDate, new ScreenHost<String>() {
          @Override
          public Customer getUser() {
            return null;
          }

          @Override
          public void setData(final String response) {
            if (progressDialog != null && !activity.isFinishing()) {
              progressDialog.dismiss();
            }
            // Acts only on a non-blank reply whose session response result is OK. Otherwise the
            // wait dialog is dismissed and the user stays on the form.
            if (response != null && !response.trim().equalsIgnoreCase("")
                && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
              try {
                // The reply is split on #. Fields 0 and 1 become code and value, their formatted
                // join the description, fields 2 and 3 the bank name and details, and field 8 the
                // extra when nine or more fields arrive. A reply with fewer than four fields
                // throws inside the try and is only logged.
                final String[] respArr = response.split("#");
                if (respArr.length >= 9) {
                  openTaxTransferDetails(respArr[0], respArr[1], App.component.clock()
                      .formatAccountNumber(respArr[0]) + " " + respArr[1], respArr[2], respArr[3],
                      respArr[8]);
                } else {
                  openTaxTransferDetails(respArr[0], respArr[1], App.component.clock()
                      .formatAccountNumber(respArr[0]) + " " + respArr[1], respArr[2], respArr[3],
                      "");
                }
              } catch (Exception e) {
                e.printStackTrace();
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
        }, selectedAccount.getId(), "", accountNumber,
        String.valueOf(amountEdit.getText()),
        String.valueOf(amountCurrencyText.getText()),
        billId, formType, sourceData);
  }


  /**
   * Shows the account's name, formatted number and balance. The balance is drawn by setAmountText
   * into the view rachunek_change_saldo, found through the window's decor view and coloured with
   * textColorHex. A null account leaves the card unchanged.
   */
  private void showAccount(final MedicalRecord account) {
    if (account != null) {
      accountChangeNameText.setText(account.getName());
      accountChangeDecreeText.setText(App.component.clock().formatAccountNumber(account.getNumber()));
      App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), textColorHex, false,
          activity.getWindow().getDecorView(), R.id.rachunek_change_saldo);
    }
  }


  /**
   * Shows the given form as the only form option and shows or hides the period rows according to
   * its isActive flag; an active form switches periodEnabled on. Its description value 1, 2 or 3
   * then decides how recipient and account are filled. Any other value changes nothing more.
   */
  private void setupFormType(final ItemDetails bankForm) {
    final ArrayList<String> formOptions = new ArrayList<>();
    formOptions.add(bankForm.getTitle());
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item,
        formOptions);
    formTypeSpinner.setAdapter(adapter);
    formTypeSpinner.setSelection(0);
    // Inactive form: all period rows are set GONE (8), and periodEnabled keeps whatever value it
    // already had.
    if (!bankForm.isActive()) {
      periodLabel.setVisibility(8);
      periodYearSpinner.setVisibility(8);
      periodSpinner.setVisibility(8);
      periodValueSpinner.setVisibility(8);
      periodValueEdit.setVisibility(8);
    } else {
      periodEnabled = 1;
      periodLabel.setVisibility(0);
      periodYearSpinner.setVisibility(0);
      periodSpinner.setVisibility(0);
    }
    final String description = bankForm.getDescription();
    switch (description) {
      // Description 1 turns the recipient into a picker: it takes no typing, and both gaining
      // focus and tapping the end icon open the tax office list. A snapshot of the form and the
      // form title travel along, so the list can return to a refilled form.
      case "1": {
        accountLabel.setText(getString(R.string.numer_rachunku));
        recipientLayout.setEndIconDrawable(R.drawable.ic_arrow_down24);
        recipientEdit.setInputType(0);
        DrawableCompat.setTint(recipientLayout.getEndIconDrawable(), ThemeColors.getInstance()
            .getAccentColor());
        recipientEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(final View view, final boolean b) {
            // Navigation happens only when focus is gained; losing focus does nothing.
            if (b) {
              final Payment payment = buildPayment();
              activity.setPayment(payment);
              final Bundle bundle = new Bundle();
              bundle.putParcelable("payment", payment);
              bundle.putString("symbol_formularza", bankForm.getTitle());
              navController.navigate(R.id.action_przelewPodatkowyFragment_to_przelewPodatkowyListaUSFragment, bundle);
            }
          }
        });
        recipientLayout.setEndIconOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            final Payment payment = buildPayment();
            activity.setPayment(payment);
            final Bundle bundle = new Bundle();
            bundle.putParcelable("payment", payment);
            bundle.putString("symbol_formularza", bankForm.getTitle());
            navController.navigate(R.id.action_przelewPodatkowyFragment_to_przelewPodatkowyListaUSFragment,
                bundle);
          }
        });
        break;
      }
      // Description 2 builds the recipient text from the form's url, image url and label fields,
      // skipping blank ones and joining the rest with spaces. A non-blank code fills the account,
      // normalized and without spaces, and locks it.
      case "2": {
        accountLabel.setText(getString(R.string.numer_rachunku));
        recipientLayout.setEndIconVisible(false);
        String recipient = "";
        if (!bankForm.getUrl().trim().equalsIgnoreCase("")) {
          recipient = bankForm.getUrl() + " ";
        }
        if (!bankForm.getImageUrl().trim().equalsIgnoreCase("")) {
          recipient = recipient + bankForm.getImageUrl() + " ";
        }
        if (!bankForm.getLabel().trim().equalsIgnoreCase("")) {
          recipient += bankForm.getLabel();
        }
        recipientEdit.setText(recipient.trim());
        recipientEdit.setInputType(0);
        if (!bankForm.getCode().trim().equalsIgnoreCase("")) {
          accountEdit.setText(App.component.clock().normalizeAccountNumber(bankForm.getCode()).trim().replace(" ", ""));
          accountEdit.setInputType(0);
        }
        break;
      }
      // Description 3 lets the recipient take text and the account take numbers under the
      // mikrorachunek label. The end icon opens the contractor list only for a fresh form or a
      // blank or nowy kind.
      case "3": {
        recipientEdit.setInputType(1);
        accountLabel.setText(getString(R.string.mikrorachunek));
        accountEdit.setInputType(2);
        if (payment == null || activity.getTransferKind().equalsIgnoreCase("")
            || activity.getTransferKind().equalsIgnoreCase("nowy")) {
          recipientLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
              openBillChooserList();
            }
          });
        }
        break;
      }
      default:
        break;
    }
  }


  /**
   * Writes the contractor's name and address, joined by a space and trimmed, into the recipient
   * and locks the field. A non-blank account number is normalized, stripped of spaces and locked;
   * otherwise the account field is left as it was. For example, name X with a blank address gives
   * X.
   */
  private void fillRecipient(final TaxContractor contractor) {
    String recipient = "";
    if (!contractor.getName().trim().equalsIgnoreCase("")) {
      recipient = contractor.getName() + " ";
    }
    if (!contractor.getAddress().trim().equalsIgnoreCase("")) {
      recipient = recipient + contractor.getAddress() + " ";
    }
    recipientEdit.setText(recipient.trim());
    recipientEdit.setInputType(0);
    if (!contractor.getAccountNumber().trim().equalsIgnoreCase("")) {
      accountEdit.setText(App.component.clock().normalizeAccountNumber(contractor.getAccountNumber()).trim().replace(" ", ""));
      accountEdit.setInputType(0);
    }
  }

  /**
   * Key listener that consumes key code 23 (the D-pad centre key) and lets every other key
   * through. That key therefore cannot open a locked form spinner.
   */
  private static boolean isEnterKey(final View v, final int keyCode, final KeyEvent event) {
    return keyCode == 23;
  }


  /**
   * Touch listener for the form spinner: on ACTION_UP (1) it opens the form list screen. It
   * returns true for every event, so the spinner's own dropdown never opens.
   */
  private boolean onFormSpinnerTouch(final View v, final MotionEvent event) {
    if (event.getAction() == 1) {
      openFormList();
    }
    return true;
  }


  /**
   * Sets up the form spinner for a recipient that is not a tax office: a single inne entry, with
   * touch and the centre key blocked, and the account label reset. The user icon opens recipient
   * search only for a fresh form or a blank or nowy kind. Recipient and account input types are
   * left unchanged.
   */
  private void setupOtherRecipient() {
    formOptions.clear();
    formOptions.add(getString(R.string.inne));
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item,
        formOptions);
    formTypeSpinner.setAdapter(adapter);
    formTypeSpinner.setSelection(0);
    accountLabel.setText(getString(R.string.numer_rachunku));
    formTypeSpinner.setOnTouchListener(consumeTouchListener);
    formTypeSpinner.setOnKeyListener(enterKeyListener);
    recipientLayout.setEndIconVisible(true);
    recipientLayout.setEndIconDrawable(R.drawable.ic_icon_user);
    DrawableCompat.setTint(recipientLayout.getEndIconDrawable(),
        ThemeColors.getInstance().getAccentColor());
    if (payment == null || activity.getTransferKind().equalsIgnoreCase("") ||
        activity.getTransferKind().equalsIgnoreCase("nowy")) {
      recipientLayout.setEndIconOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          openRecipientSearch();
        }
      });
    }
  }

  /**
   * Runs the checks in a fixed order and stops at the first failure. A failure shows one dialog
   * (unless one is already showing), usually moves focus to the offending field, and returns
   * false. The method returns true only when every check passes, and callers send or save only
   * then.
   */
  private boolean validateForm() {
    String errorMessage = "";
    // The name is required only when saving a defined transfer.
    if (activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany") &&
        savedTitleEdit.getText().toString().trim().equalsIgnoreCase("")) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog =
            AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nazwa_pusta)));
        activity.styleDialog(alertDialog);
      }
      savedTitleEdit.requestFocus();
      return false;
    }
    if (accountEdit.getText().toString().trim().equalsIgnoreCase("")) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog =
            AppUtils.createAlertDialog(createMessageDialog(getString(R.string.rachunek_pusty)));
        activity.styleDialog(alertDialog);
      }
      return false;
    }
    // The account field holds the digits without a country code, so PL is prefixed to form an IBAN
    // for the checksum test.
    if (!App.component.clock().isValidIban(String.valueOf("PL" + accountEdit.getText()))) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog = AppUtils.createAlertDialog(
            createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
        activity.styleDialog(alertDialog);
      }
      accountEdit.requestFocus();
      return false;
    }
    // Rejects paying into the source account itself. Both numbers are trimmed before comparing,
    // but inner spaces are kept.
    if (accountEdit.getText().toString().trim()
        .equalsIgnoreCase(selectedAccount.getNumber().trim())) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog = AppUtils.createAlertDialog(
            createMessageDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
        activity.styleDialog(alertDialog);
      }
      return false;
    }
    // All spaces are removed before the test, so a recipient made only of spaces counts as empty.
    if (("" + recipientEdit.getText()).trim()
        .replace(" ", "").equalsIgnoreCase("")) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog =
            AppUtils.createAlertDialog(createMessageDialog(getString(R.string.odbiorca_pusty)));
        activity.styleDialog(alertDialog);
      }
      recipientEdit.requestFocus();
      return false;
    }
    if (identifierEdit.getText().toString().trim().equalsIgnoreCase("")) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog = AppUtils.createAlertDialog(
            createMessageDialog(getString(R.string.identyfikator_pusty)));
        activity.styleDialog(alertDialog);
      }
      identifierEdit.requestFocus();
      return false;
    }
    // The identifier type selects the checksum test; Paszport and any other type pass without a
    // check. The message is collected first, so that one dialog path serves all types.
    final String identifierType = identifierTypeSpinner.getSelectedItem().toString().trim();
    switch (identifierType) {
      case "NIP": {
        if (!App.component.clock().isValidNip(String.valueOf(identifierEdit.getText()))) {
          errorMessage = getString(R.string.nieprawidlowy_identyfikator_nip);
        }
        break;
      }
      case "PESEL": {
        if (!App.component.clock().isValidPesel(String.valueOf(identifierEdit.getText()))) {
          errorMessage = getString(R.string.nieprawidlowy_pesel);
        }
        break;
      }
      case "REGON": {
        if (!App.component.clock().isValidRegon(String.valueOf(identifierEdit.getText()))) {
          errorMessage = getString(R.string.nieprawidlowy_regon);
        }
        break;
      }
      case "Dow\u00f3d Osobisty": {
        if (!App.component.clock().isValidIdCard(String.valueOf(identifierEdit.getText()))) {
          errorMessage = getString(R.string.nieprawidlowy_numer_dowodu);
        }
        break;
      }
      default:
        break;
    }
    if (!errorMessage.trim().equalsIgnoreCase("")) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog = AppUtils.createAlertDialog(createMessageDialog(errorMessage));
        activity.styleDialog(alertDialog);
      }
      identifierEdit.requestFocus();
      return false;
    }
    // The period rule applies only when getSenderAccount() returns a form and the form spinner
    // is not on the "inne" entry. For an active form periodEnabled is switched on, so the title
    // will carry a period. "-------" in the period type spinner counts as no period chosen.
    if (activity.getSenderAccount() != null &&
        !formTypeSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.inne))) {
      if (activity.getSenderAccount().isActive()) {
        periodEnabled = 1;
        if (periodSpinner.getSelectedItem().toString().trim()
            .equalsIgnoreCase("-------")) {
          if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = AppUtils.createAlertDialog(
                createMessageDialog(getString(R.string.dla_formularza) +
                    formTypeSpinner.getSelectedItem().toString() +
                    getString(R.string.wymagane_podanie_okresu_rozliczenia)));
            activity.styleDialog(alertDialog);
          }
          return false;
        }
      }
      if (activity.getSenderAccount().getDescription().equalsIgnoreCase("3") &&
          accountEdit.getText().toString().replaceAll(" ", "").trim().length() != 26 &&
          accountEdit.getText().toString().replaceAll(" ", "").indexOf("10100071222") == 0) {
        if (alertDialog == null || !alertDialog.isShowing()) {
          alertDialog = AppUtils.createAlertDialog(
              createMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
          activity.styleDialog(alertDialog);
        }
      }
    }
    // Checks that an amount is present before trying to parse it.
    if (amountEdit.getText().toString().trim().equalsIgnoreCase("")) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog =
            AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_pusta)));
        activity.styleDialog(alertDialog);
      }
      amountEdit.requestFocus();
      return false;
    }
    Float amount;
    // Commas become dots and all whitespace is removed, so "1 234,50" parses as 1234.5. Text that
    // is still not a number, such as 12.3.4, shows the invalid amount dialog.
    try {
      amount = Float.valueOf(String.valueOf(amountEdit.getText())
          .replace(",", ".").replaceAll("\\s", ""));
    } catch (Exception e) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog = AppUtils.createAlertDialog(
            createMessageDialog(getString(R.string.nieprawidlowa_kwota)));
        activity.styleDialog(alertDialog);
      }
      amountEdit.requestFocus();
      return false;
    }
    // Rejects zero and negative amounts. The parsed Float serves only this check; the original
    // text is what gets sent.
    if (amount <= 0.0f) {
      if (alertDialog == null || !alertDialog.isShowing()) {
        alertDialog =
            AppUtils.createAlertDialog(createMessageDialog(getString(R.string.kwota_wieksza_od_0)));
        activity.styleDialog(alertDialog);
      }
      amountEdit.requestFocus();
      return false;
    }
    return true;
  }

  /**
   * Snapshots the form into a Payment for the list screens and recipient search. Those store it on
   * the activity so the fragment can refill from it on return. Recipient type 1 means other and 0
   * means US, and populateForm reads it back. The title starts as the obligation text and is
   * replaced by the full encoded title below.
   */
  private Payment buildPayment() {
    final Payment payment = new Payment();
    payment.setSourceId(selectedAccount.getId());
    payment.setSourceNumber(selectedAccount.getNumber());
    payment.setSourceName(selectedAccount.getName());
    payment.setSourceBalance(selectedAccount.getBalance() + " " + selectedAccount.getCurrency());
    payment.setRecipientAccount(String.valueOf(accountEdit.getText()));
    payment.setRecipientName(String.valueOf(recipientEdit.getText()));
    payment.setTitle(String.valueOf(obligationIdEdit.getText()));
    payment.setAmount(String.valueOf(amountEdit.getText()));
    payment.setCurrency(String.valueOf(amountCurrencyText.getText()));
    payment.setExecutionDate(String.valueOf(dateEdit.getText()));
    if (selectedBill != null) {
      payment.setBillId(selectedBill.getId());
      payment.setBillName(selectedBill.getName());
    }
    payment.setIdentifierType(identifierTypeSpinner.getSelectedItem().toString());
    payment.setIdentifier(String.valueOf(identifierEdit.getText()));
    String okresStr;
    if (periodEnabled != 0) {
      final String type = periodSpinner.getSelectedItem().toString();
      if (type.trim().equalsIgnoreCase("rok")) {
        payment.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " +
            periodSpinner.getSelectedItem().toString()
                .toUpperCase(new Locale("pl", "PL")));
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) +
            "R";
      } else if (type.trim().equalsIgnoreCase("dzie\u0144")) {
        payment.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " +
            periodSpinner.getSelectedItem().toString()
                .toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueEdit.getText());
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) +
            "J" + String.valueOf(periodValueEdit.getText());
      } else if (type.trim().equalsIgnoreCase("miesi\u0105c")) {
        payment.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " + periodSpinner
            .getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueSpinner.getSelectedItem().toString());
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) +
            "M" + periodValueSpinner.getSelectedItem().toString();
      } else if (type.trim().equalsIgnoreCase("kwarta\u0142")) {
        payment.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " + periodSpinner
            .getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueSpinner.getSelectedItem().toString());
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) +
            "K" + periodValueSpinner.getSelectedItem().toString();
      } else if (type.trim().equalsIgnoreCase("p\u00f3\u0142rocze")) {
        payment.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " + periodSpinner
            .getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueSpinner.getSelectedItem().toString());
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) +
            "P" + periodValueSpinner.getSelectedItem().toString();
      } else if (type.trim().equalsIgnoreCase("dekada")) {
        payment.setPeriodDescription(periodYearSpinner.getSelectedItem().toString() + " " + periodSpinner
            .getSelectedItem().toString().toUpperCase(new Locale("pl", "PL")) + " " +
            periodValueSpinner.getSelectedItem().toString());
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) +
            "D" + periodValueSpinner.getSelectedItem().toString();
      } else {
        okresStr = "";
      }
    } else {
      payment.setPeriodDescription("");
      okresStr = "0";
    }
    final String identifierType = identifierTypeSpinner.getSelectedItem().toString().trim();
    String idCode;
    switch (identifierType) {
      case "Dow\u00f3d Osobisty": {
        idCode = "1";
        break;
      }
      case "NIP": {
        idCode = "N";
        break;
      }
      case "PESEL": {
        idCode = "P";
        break;
      }
      case "REGON": {
        idCode = "R";
        break;
      }
      case "Paszport": {
        idCode = "2";
        break;
      }
      default: {
        idCode = "";
        break;
      }
    }
    payment.setTransferKind("podatkowy");
    // 0 when the US button is checked, 1 otherwise. populateForm treats anything but 0 as the
    // other recipient.
    payment.setRecipientType(!recipientTypeUsButton.isChecked() ? "1" : "0");
    payment.setFormSymbol(String.valueOf(formTypeSpinner.getSelectedItem().toString()));
    payment.setObligationId(String.valueOf(obligationIdEdit.getText()));
    String title;
    if (String.valueOf(obligationIdEdit.getText()).trim()
        .equalsIgnoreCase("")) {
      title = "/TI/" + idCode + String.valueOf(identifierEdit.getText()) + "/OKR/" +
          okresStr + "/SFP/" + formTypeSpinner.getSelectedItem().toString();
    } else {
      title = "/TI/" + idCode + String.valueOf(identifierEdit.getText()) + "/OKR/" +
          okresStr + "/SFP/" + String.valueOf(formTypeSpinner.getSelectedItem()
          .toString()) + "/TXT/" + obligationIdEdit.getText();
    }
    payment.setTitle(title);
    return payment;
  }

  /**
   * Builds the same encoded title as buildPayment without creating a Payment. The REGON case keeps
   * the initial R. Any exception, for example from a spinner with no selected item, makes the
   * method return the empty string.
   */
  private String buildPaymentTitle() {
    String title = "";
    try {
      String okresStr;
      if (periodEnabled != 0) {
        final String selectedType = periodSpinner.getSelectedItem().toString();
        if (selectedType.trim().equalsIgnoreCase("rok")) {
          okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "R";
        } else if (selectedType.trim().equalsIgnoreCase("dzie\u0144")) {
          okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "J" +
              String.valueOf(periodValueEdit.getText());
        } else if (selectedType.trim().equalsIgnoreCase("miesi\u0105c")) {
          okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "M" +
              periodValueSpinner.getSelectedItem().toString();
        } else if (selectedType.trim().equalsIgnoreCase("kwarta\u0142")) {
          okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "K" +
              periodValueSpinner.getSelectedItem().toString();
        } else if (selectedType.trim().equalsIgnoreCase("p\u00f3\u0142rocze")) {
          okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "P" +
              periodValueSpinner.getSelectedItem().toString();
        } else if (selectedType.trim().equalsIgnoreCase("dekada")) {
          okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "D" +
              periodValueSpinner.getSelectedItem().toString();
        } else {
          okresStr = "";
        }
      } else {
        okresStr = "0";
      }
      final String identifierType = identifierTypeSpinner.getSelectedItem().toString().trim();
      String idType = "R";
      switch (identifierType) {
        case "NIP": {
          idType = "N";
          break;
        }
        case "PESEL": {
          idType = "P";
          break;
        }
        case "REGON": {
          break;
        }
        case "Dow\u00f3d Osobisty": {
          idType = "1";
          break;
        }
        case "Paszport": {
          idType = "2";
          break;
        }
        default: {
          idType = "";
          break;
        }
      }
      String obligId;
      if (String.valueOf(obligationIdEdit.getText()).trim()
          .equalsIgnoreCase("")) {
        obligId = "/TI/" + idType + String.valueOf(identifierEdit.getText()) + "/OKR/" +
            okresStr + "/SFP/" + String.valueOf(formTypeSpinner.getSelectedItem().toString());
      } else {
        obligId =
            "/TI/" + idType + String.valueOf(identifierEdit.getText()) + "/OKR/" + okresStr + "/SFP/" +
                String.valueOf(formTypeSpinner.getSelectedItem()
                    .toString()) + "/TXT/" + String.valueOf(obligationIdEdit.getText());
      }
      title = obligId;
    } catch (Exception ex) {
    }
    return title;
  }

  /**
   * Builds an Item from payment's recipient data, the source account and a freshly encoded title,
   * then opens the save-defined details screen. It reads payment directly, so it depends on the
   * zapisz_zdefiniowany mode, where populateForm also requires payment.
   */
  private void navigateToSaveDefined() {
    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    final Item defined = new Item();
    defined.setName(savedTitleEdit.getText().toString().trim());
    defined.setAccountNumber(payment.getRecipientAccount());
    defined.setRecipientName1(payment.getRecipientName1());
    defined.setRecipientName2(payment.getRecipientName2());
    defined.setRecipientAddress1(payment.getRecipientAddress1());
    defined.setRecipientAddress2(payment.getRecipientAddress2());
    defined.setRecipientName2(payment.getRecipientName2());
    defined.setRecipientAddress1(payment.getRecipientAddress1());
    defined.setRecipientAddress2(payment.getRecipientAddress2());
    defined.setSourceId(selectedAccount.getId());
    defined.setCategory("US");
    defined.setSourceName(selectedAccount.getName());
    defined.setSourceNumber(selectedAccount.getNumber());
    String okresStr;
    if (periodEnabled != 0) {
      final String selectedType = periodSpinner.getSelectedItem().toString();
      if (selectedType.trim().equalsIgnoreCase("rok")) {
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "R";
      } else if (selectedType.trim().equalsIgnoreCase("dzie\u0144")) {
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "J" +
            String.valueOf(periodValueEdit.getText());
      } else if (selectedType.trim().equalsIgnoreCase("miesi\u0105c")) {
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "M" +
            periodValueSpinner.getSelectedItem().toString();
      } else if (selectedType.trim().equalsIgnoreCase("kwarta\u0142")) {
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "K" +
            periodValueSpinner.getSelectedItem().toString();
      } else if (selectedType.trim().equalsIgnoreCase("p\u00f3\u0142rocze")) {
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "P" +
            periodValueSpinner.getSelectedItem().toString();
      } else if (selectedType.trim().equalsIgnoreCase("dekada")) {
        okresStr = periodYearSpinner.getSelectedItem().toString().substring(2) + "D" +
            periodValueSpinner.getSelectedItem().toString();
      } else {
        okresStr = "";
      }
    } else {
      okresStr = "0";
    }
    final String identifierType = identifierTypeSpinner.getSelectedItem().toString().trim();
    String idType;
    switch (identifierType) {
      case "Dow\u00f3d Osobisty": {
        idType = "1";
        break;
      }
      case "NIP": {
        idType = "N";
        break;
      }
      case "PESEL": {
        idType = "P";
        break;
      }
      case "REGON": {
        idType = "R";
        break;
      }
      case "Paszport": {
        idType = "2";
        break;
      }
      default: {
        idType = "";
        break;
      }
    }
    String title;
    if (String.valueOf(obligationIdEdit.getText()).trim()
        .equalsIgnoreCase("")) {
      title = "/TI/" + idType + String.valueOf(identifierEdit.getText()) + "/OKR/" +
          okresStr + "/SFP/" + formTypeSpinner.getSelectedItem().toString();
    } else {
      title = "/TI/" + idType + String.valueOf(identifierEdit.getText()) + "/OKR/" +
          okresStr + "/SFP/" + String.valueOf(formTypeSpinner.getSelectedItem().toString()) +
          "/TXT/" + obligationIdEdit.getText();
    }
    defined.setTitle(title);
    final Bundle bundle = new Bundle();
    bundle.putParcelable("zdefiniowany", defined);
    bundle.putString("typ", "us");
    bundle.putParcelable("rachunek", selectedAccount);
    navController.navigate(R.id.action_przelewPodatkowyFragment_to_przelewZapiszZdefiniowanySzczegolyFragment, bundle);
  }

  /**
   * Picks the title by transfer kind: zdefiniowany and zapisz_zdefiniowany show the defined title,
   * oczekujacy shows the modification title, and every other kind keeps the tax transfer title.
   * The toolbar menu is hidden, and the icon finishes the whole activity.
   */
  private void setupToolbar() {
    toolbarText.setText(getString(R.string.przelew_podatkowy));
    if (!activity.getTransferKind()
        .equalsIgnoreCase("zdefiniowany") &&
        !activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
      if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
        toolbarText.setText(getString(R.string.modyfikacja_przelewu));
      }
    } else {
      toolbarText.setText(getString(R.string.przelew_zdefiniowany));
    }
    toolbarMenu.setVisibility(8);
    DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
    toolbarImage.setOnClickListener(view -> closeActivity(view));
  }

  /**
   * Marks step 1 as current with the accent background, white text and a bold (style 1) label, and
   * greys steps 2 and 3. Each background must be a GradientDrawable, or the casts throw.
   */
  private void styleSteps() {
    ((GradientDrawable) step1Layout.getBackground()).setColor(ThemeColors
        .getInstance().getAccentColor());
    step1LayoutText.setTextColor(Color.parseColor("#ffffff"));
    step1Text.setTypeface(null, 1);
    ((GradientDrawable) step2Layout.getBackground()).setColor(Color
        .parseColor("#dbdbdb"));
    ((GradientDrawable) step3Layout.getBackground()).setColor(Color
        .parseColor("#dbdbdb"));
  }

  /**
   * Outlines the account change card with a 3-pixel accent stroke and tints its arrow. The
   * background must be a GradientDrawable.
   */
  private void styleAccountChange() {
    ((GradientDrawable) accountChangeLayout.getBackground()).setStroke(3,
        ThemeColors.getInstance().getAccentColor());
    DrawableCompat.setTint(accountChangeImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
  }

  /**
   * Stores a snapshot on the activity, then opens the form list screen with it. The chosen form
   * comes back through the activity's payment.
   */
  private void openFormList() {
    final Payment payment = buildPayment();
    activity.setPayment(payment);
    final Bundle bundle = new Bundle();
    bundle.putParcelable("payment", payment);
    navController.navigate(R.id.action_przelewPodatkowyFragment_to_przelewPodatkowyListaFormularzyFragment, bundle);
  }

  /**
   * Same snapshot step, then opens the contractor list screen used by description 3 forms.
   */
  private void openBillChooserList() {
    final Payment payment = buildPayment();
    activity.setPayment(payment);
    final Bundle bundle = new Bundle();
    bundle.putParcelable("payment", payment);
    navController.navigate(R.id.action_przelewPodatkowyFragment_to_przelewPodatkowyListaKontrahentowUSFragment, bundle);
  }

  /**
   * Stores the snapshot, then lets the activity start its recipient search with it.
   */
  private void openRecipientSearch() {
    final Payment payment = buildPayment();
    activity.setPayment(payment);
    activity.startPayment("0", "true", payment);
  }

  /**
   * Exact, case-insensitive match on the item text. With no match, position 0 is returned, so a
   * value missing from the list selects the first item.
   */
  private int findSpinnerPosition(final Spinner spinner, final String text) {
    for (int i = 0; i < spinner.getCount(); ++i) {
      if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(text)) {
        return i;
      }
    }
    return 0;
  }


  /**
   * Returns the index of the bill whose id equals the argument, ignoring case. No match, or any
   * exception, gives 0.
   */
  private int findBillIndex(final String billName) {
    try {
      for (int i = 0; i < App.component.app().getBills().size(); ++i) {
        if (App.component.app().getBills().get(i).getId().equalsIgnoreCase(billName)) {
          return i;
        }
      }
      return 0;
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
  }


  /**
   * Callback from DataMenuFragment. The millisecond value is written with dateFormat in the
   * default time zone, so a time on 15 March 2024 gives 2024-03-15.
   */
  @Override
  public void onDateSelected(final long dateForBack) {
    final Date tempDate = new Date(dateForBack);
    dateEdit.setText(dateFormat.format(tempDate));
  }

  /**
   * Opens DataMenuFragment as a dialog, with the current date in millis under the key data. This
   * fragment is set as its target with request code 300, so the picker can call onDateSelected.
   */
  private void showDatePicker(final long time) {
    final Bundle bundle = new Bundle();
    bundle.putLong("data", time);
    final DataMenuFragment fragmentMenuData = new DataMenuFragment();
    fragmentMenuData.setArguments(bundle);
    fragmentMenuData.setTargetFragment(this, 300);
    fragmentMenuData.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
  }


  /**
   * Finds and styles every view. Order matters: textColorHex is read before the radio buttons use
   * it, and setupToolbar, styleSteps and styleAccountChange each run right after their views are
   * found. Recipient, account and date start with input type 0, so no keyboard appears until a
   * mode opens them.
   */
  private void initViews(final View v) {
    navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);
    progressDialog = AppUtils.createWaitDialog(getActivity(), false);
    theme = R.style.LightTheme;
    try {
      // On failure the catch leaves LightTheme in place, so the attribute read below still has a
      // style to read from.
      theme = App.component.clock().resolveThemeResId(activity);
    } catch (Exception e2) {
      // keeps the light theme
    }
    // Reads text2pom as a string; recycle releases the TypedArray right after.
    final TypedArray a = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
    textColorHex = a.getString(0);
    a.recycle();
    rootLayout = (ConstraintLayout) v.findViewById(R.id.przelew_podzielony_root);
    toolbarImage = (ImageView) v.findViewById(R.id.new_toolbar_image);
    toolbarText = (TextView) v.findViewById(R.id.new_toolbar_text);
    toolbarMenu = (FrameLayout) v.findViewById(R.id.new_toolbar_menu);
    setupToolbar();
    step1Layout = (RelativeLayout) v.findViewById(R.id.krok1_rl);
    step1LayoutText = (TextView) v.findViewById(R.id.krok1_rl_text);
    step1Text = (TextView) v.findViewById(R.id.krok1_text);
    step2Layout = (RelativeLayout) v.findViewById(R.id.krok2_rl);
    step2LayoutText = (TextView) v.findViewById(R.id.krok2_rl_text);
    step2Text = (TextView) v.findViewById(R.id.krok2_text);
    step3Layout = (RelativeLayout) v.findViewById(R.id.krok3_rl);
    step3LayoutText = (TextView) v.findViewById(R.id.krok3_rl_text);
    step3Text = (TextView) v.findViewById(R.id.krok3_text);
    styleSteps();
    definedDescriptionCard = (CardView) v.findViewById(R.id.przelew_podatkowy_zdefiniowany_opis_item);
    definedDescriptionText = (TextView) v.findViewById(R.id.przelew_podatkowy_zdefiniowany_opis);
    accountChangeLayout = (ConstraintLayout) v.findViewById(R.id.rachunek_change_item);
    accountChangeNameText = (TextView) v.findViewById(R.id.rachunek_change_nazwa);
    accountChangeDecreeText = (TextView) v.findViewById(R.id.rachunek_change_dekret);
    accountChangeBalance = (MyAmountTextView) v.findViewById(R.id.rachunek_change_saldo);
    accountChangeFrame = (FrameLayout) v.findViewById(R.id.rachunek_change_frame);
    accountChangeImage = (ImageView) v.findViewById(R.id.rachunek_change_image);
    styleAccountChange();
    recipientTypeCard = (CardView) v.findViewById(R.id.przelew_podatkowy_typ_odbiorcy);
    recipientTypeLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_typ_odbiorcy_label);
    recipientTypeGroup = (RadioGroup) v.findViewById(R.id.przelew_podatkowy_typ_odbiorcy_radio_group);
    // Checks the first radio child before any listener is attached, so no change callback runs for
    // this initial state.
    recipientTypeGroup.check(recipientTypeGroup.getChildAt(0)
        .getId());
    recipientTypeUsButton = (RadioButton) v.findViewById(R.id.przelew_podatkowy_typ_odbiorcy_us);
    recipientTypeUsButton.setTextColor(Color.parseColor(textColorHex));
    recipientTypeOtherButton = (RadioButton) v.findViewById(R.id.przelew_podatkowy_typ_odbiorcy_inny);
    recipientTypeOtherButton.setTextColor(Color.parseColor(textColorHex));
    paymentTypeLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_rodzaj_platnosci_label);
    formTypeLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_rodzaj_formularza_label);
    formTypeSpinner = (Spinner) v.findViewById(R.id.przelew_podatkowy_rodzaj_formularza_spinner);
    recipientDataLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_rodzaj_dane_odbiorcy_label);
    recipientLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_odbiorca_label);
    recipientLayout = (TextInputLayout) v.findViewById(R.id.przelew_podatkowy_odbiorca_til);
    recipientLayout.setEndIconDrawable(R.drawable.ic_icon_user);
    DrawableCompat.setTint(recipientLayout.getEndIconDrawable(), ThemeColors.getInstance()
        .getAccentColor());
    recipientEdit = (EditText) v.findViewById(R.id.przelew_podatkowy_odbiorca_edit);
    recipientEdit.setInputType(0);
    recipientText = (TextView) v.findViewById(R.id.przelew_podatkowy_odbiorca_text);
    accountLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_rachunek_label);
    accountEdit = (MyNewEditText) v.findViewById(R.id.przelew_podatkowy_rachunek);
    // The watcher formats account input as it is typed; setSelection places the cursor at the end.
    accountEdit.addTextChangedListener(TextWatchers.BankAccountNumber.create(accountEdit, ' ', "nrb"));
    accountEdit.setSelection(accountEdit.getText().length());
    accountEdit.setInputType(0);
    accountText = (TextView) v.findViewById(R.id.przelew_podatkowy_rachunek_text);
    paymentDetailsLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_rodzaj_szczegoly_platnosci_label);
    identifierTypeLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_typ_identyfikatora_label);
    identifierTypeSpinner = (Spinner) v.findViewById(R.id.przelew_podatkowy_typ_identyfikatora_spinner);
    identifierLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_identyfikator_label);
    identifierEdit = (MyNewEditText) v.findViewById(R.id.przelew_podatkowy_identyfikator);
    periodLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_okres_rozliczenia_label);
    periodYearSpinner = (Spinner) v.findViewById(R.id.przelew_podatkowy_okres_rozliczenia_rok_spinner);
    periodSpinner = (Spinner) v.findViewById(R.id.przelew_podatkowy_okres_rozliczenia_okres_spinner);
    periodValueSpinner = (Spinner) v.findViewById(R.id.przelew_podatkowy_okres_rozliczenia_wartosc_spinner);
    periodValueEdit = (MyNewEditText) v.findViewById(R.id.przelew_podatkowy_okres_rozliczenia_wartosc_edit);
    obligationIdLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_identyfikator_zobowiazania_label);
    obligationIdEdit = (MyNewEditText) v.findViewById(R.id.przelew_podatkowy_identyfikator_zobowiazania);
    amountLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_kwota_label);
    amountEdit = (MyNewEditText) v.findViewById(R.id.przelew_podatkowy_kwota_edit);
    amountEdit.addTextChangedListener(new DecimalInputWatcher(amountEdit,
        activity));
    amountCurrencyText = (TextView) v.findViewById(R.id.przelew_podatkowy_kwota_edit_waluta);
    moreDetailsText = (TextView) v.findViewById(R.id.przelew_podatkowy_wiecej_szczegolow);
    moreDetailsText.setTextColor(ThemeColors.getInstance().getAccentColor());
    moreDetailsImage = (ImageView) v.findViewById(R.id.przelew_podatkowy_wiecej_szczegolow_image);
    DrawableCompat.setTint(moreDetailsImage.getDrawable(), ThemeColors.getInstance()
        .getAccentColor());
    dateLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_data_label);
    dateLayout = (TextInputLayout) v.findViewById(R.id.przelew_podatkowy_data_til);
    dateLayout.setEndIconDrawable(R.drawable.ic_icon_kalendarz);
    DrawableCompat.setTint(dateLayout.getEndIconDrawable(), ThemeColors.getInstance()
        .getAccentColor());
    dateEdit = (EditText) v.findViewById(R.id.przelew_podatkowy_data_edit);
    dateEdit.setInputType(0);
    realizationTypeLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_typ_realizacji_label);
    realizationTypeSpinner = (Spinner) v.findViewById(R.id.przelew_podatkowy_typ_realizacji_spinner);
    // The spinner background must be a LayerDrawable with at least two layers; layer 1 gets the
    // accent tint.
    DrawableCompat.setTint(((LayerDrawable) realizationTypeSpinner.getBackground()).getDrawable(1),
        ThemeColors.getInstance().getAccentColor());
    realizationDetailsText = (TextView) v.findViewById(R.id.przelew_podatkowy_typ_realizacji_details);
    submitButton = (MyNewButton) v.findViewById(R.id.przelew_podatkowy_button);
    savedTitleLabel = (TextView) v.findViewById(R.id.przelew_podatkowy_tytul_zdefiniowanego_label);
    savedTitleEdit = (MyNewEditText) v.findViewById(R.id.przelew_podatkowy_tytul_zdefiniowanego);
  }

  /**
   * Used where the form can still be chosen: a tap opens the form list screen instead of the
   * dropdown.
   */
  private final View.OnTouchListener spinnerTouchListener = (v, event) -> onFormSpinnerTouch(v, event);

  private final View.OnKeyListener spinnerKeyListener = (v, keyCode, event) -> onFormSpinnerKey(v, keyCode, event);

  // Blocks opening the form spinner when the form type cannot be changed
  private final View.OnTouchListener consumeTouchListener = new View.OnTouchListener() {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      event.getAction();
      return true;
    }
  };

  private final View.OnKeyListener enterKeyListener = (v, keyCode, event) -> isEnterKey(v, keyCode, event);

  /**
   * Key code 23 opens the form list and is consumed; other keys fall through to the spinner.
   */
  private boolean onFormSpinnerKey(final View v, final int keyCode, final KeyEvent event) {
    if (keyCode == 23) {
      openFormList();
      return true;
    }
    return false;
  }

  /**
   * Finishes the whole PrzelewyActivity, not only this fragment.
   */
  private void closeActivity(final View view) {
    activity.finish();
  }

  /**
   * Counts visible "RA" accounts, picks the source account, and refills the form from payment when
   * there is one. It then lays out the screen for the getTransferKind() mode: "nowy",
   * "zdefiniowany", "oczekujacy", "historia" or "zapisz_zdefiniowany".
   */
  private void populateForm() {
    // Each visible RA account adds to either the PLN or the foreign count. It also adds to the
    // tax, active and special counts when its flags allow. For example, two visible PLN accounts
    // where only one allows debit or express transfer give taxAccountCount 1.
    taxAccountCount = 0;
    for (final MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
      if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
        if (account.getCurrency().equalsIgnoreCase("PLN")) {
          ++plnAccountCount;
        } else {
          ++foreignAccountCount;
        }
        if (account.isDebitAllowed() || account.isExpressTransferAllowed()) {
          ++taxAccountCount;
        }
        if (account.isActive()) {
          ++activeAccountCount;
        }
        if (account.isSpecial()) {
          ++specialAccountCount;
        }
      }
    }
    // With at most one usable account there is nothing to switch to, so the change frame is
    // hidden.
    if (taxAccountCount <= 1) {
      accountChangeFrame.setVisibility(8);
    }
    // Without payment, an account already set is kept. Otherwise the first visible PLN RA account
    // is taken, which must allow debit for a person and express transfer for a company.
    if (payment == null) {
      if (selectedAccount == null) {
        if (!App.component.app().findActiveItem().isCompany()) {
          for (final MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
            if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()
                && account.getCurrency().equalsIgnoreCase("PLN") && account.isDebitAllowed()) {
              selectedAccount = account;
              break;
            }
          }
        } else {
          for (final MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
            if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()
                && account.getCurrency().equalsIgnoreCase("PLN") && account.isExpressTransferAllowed()) {
              selectedAccount = account;
              break;
            }
          }
        }
      }
    } else {
      // With payment, its source number is matched first. If no account matches, the same default
      // rule as above applies.
      for (final MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
        if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()
            && account.getCurrency().equalsIgnoreCase("PLN")
            && account.getNumber().equalsIgnoreCase(payment.getSourceNumber())) {
          selectedAccount = account;
          break;
        }
      }
      if (selectedAccount == null) {
        if (!App.component.app().findActiveItem().isCompany()) {
          for (final MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
            if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()
                && account.getCurrency().equalsIgnoreCase("PLN") && account.isDebitAllowed()) {
              selectedAccount = account;
              break;
            }
          }
        } else {
          for (final MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
            if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()
                && account.getCurrency().equalsIgnoreCase("PLN") && account.isExpressTransferAllowed()) {
              selectedAccount = account;
              break;
            }
          }
        }
      }
    }
    if (selectedAccount != null) {
      showAccount(selectedAccount);
      amountCurrencyText.setText(selectedAccount.getCurrency());
    } else {
      // With no eligible account, control passes to activity.handleBackPress() and the currency
      // text is not set.
      activity.handleBackPress();
    }
    // The wybierz entry stands as the form option until a form is chosen on the list screen.
    formOptions.add(getString(R.string.wybierz));
    dateEdit.setText(dateFormat.format(new Date()));
    if (App.component.app().getItemDetails() != null) {
      formList = App.component.app().getItemDetails();
    }
    final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item,
        formOptions);
    formTypeSpinner.setAdapter(adapter);
    formTypeSpinner.setSelection(0);
    // Starts with identifier position 1, the first period type and the first value. The year goes
    // through findSpinnerIndex, which falls back to the current year when 2019 matches no
    // remainder.
    identifierTypeSpinner.setSelection(1);
    periodYearSpinner.setSelection(findSpinnerIndex(periodYearSpinner, "2019"));
    periodSpinner.setSelection(0);
    periodValueSpinner.setSelection(0);
    // Refill from payment: the account change frame is shown only for a blank or nowy kind.
    if (payment != null) {
      if (activity.getTransferKind().equalsIgnoreCase("") ||
          activity.getTransferKind().equalsIgnoreCase("nowy")) {
        accountChangeFrame.setVisibility(0);
      } else {
        accountChangeFrame.setVisibility(8);
      }
      accountEdit.setText(payment.getRecipientAccount());
      // Recipient text is filled only when at least one name or address line is non-blank; the
      // four lines are joined with spaces.
      if (!payment.getRecipientName1().trim().equalsIgnoreCase("") ||
          !payment.getRecipientName2().trim().equalsIgnoreCase("") ||
          !payment.getRecipientAddress1().trim().equalsIgnoreCase("") ||
          !payment.getRecipientAddress2().trim().equalsIgnoreCase("")) {
        recipientEdit.setText(payment.getRecipientName1() + " " + payment.getRecipientName2() +
            " " + payment.getRecipientAddress1() + " " + payment.getRecipientAddress2());
      }
      amountEdit.setText(payment.getAmount());
      selectBillByName(payment.getBillId());
      if (activity.getTransferKind().equalsIgnoreCase("") ||
          activity.getTransferKind().equalsIgnoreCase("nowy")) {
        // An other recipient goes to setupOtherRecipient. A US recipient looks up the form whose
        // title equals payment's form symbol, fills the contractor from getTaxData(), restores the
        // fields from the title and re-enables opening the form list.
        if (!payment.getRecipientType().equalsIgnoreCase("0")) {
          recipientTypeOtherButton.setChecked(true);
          setupOtherRecipient();
        } else {
          recipientTypeUsButton.setChecked(true);
          for (final ItemDetails bankForm : App.component.app().getItemDetails()) {
            if (bankForm.getTitle().equalsIgnoreCase(payment.getFormSymbol())) {
              setupFormType(bankForm);
              break;
            }
          }
          if (activity.getTaxData() != null) {
            fillRecipient(activity.getTaxData());
          }
          if (!payment.getTitle().trim().equalsIgnoreCase("")) {
            restoreDefinedFields(payment.getTitle());
          }
          formTypeSpinner.setOnTouchListener(spinnerTouchListener);
          formTypeSpinner.setOnKeyListener(spinnerKeyListener);
        }
      } else {
        // Kinds other than blank or nowy parse the title with restorePaymentFields, which also
        // sets the form spinner from the parsed symbol.
        restorePaymentFields(payment.getTitle());
      }
    } else {
      formTypeSpinner.setOnTouchListener(spinnerTouchListener);
      formTypeSpinner.setOnKeyListener(spinnerKeyListener);
    }
    // Only the nowy kind shows the recipient type card, and it wires the radio group, account
    // change and submit through setupRecipientTypeListener.
    if (activity.getTransferKind().equalsIgnoreCase("nowy")) {
      definedDescriptionCard.setVisibility(8);
      definedDescriptionText.setVisibility(8);
      recipientTypeCard.setVisibility(0);
      recipientText.setVisibility(8);
      accountText.setVisibility(8);
      setupRecipientTypeListener();
    } else if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
      // Without its defined transfer the screen backs out and skips all further setup.
      if (activity.getDefinedTransfer() == null) {
        activity.onBackPressed();
        return;
      }
      definedDescriptionCard.setVisibility(0);
      definedDescriptionText.setText(activity.getDefinedTransfer().getName());
      recipientDataLabel.setVisibility(8);
      recipientTypeCard.setVisibility(8);
      accountChangeFrame.setVisibility(8);
      recipientLabel.setText(getString(R.string.dane_odbiorcy));
      recipientLayout.setVisibility(8);
      recipientText.setVisibility(0);
      // Recipient lines are joined with the system line separator, skipping blank ones.
      // recipientText displays the result while the hidden recipientEdit keeps the same text for
      // submit.
      String recipient = "";
      if (!activity.getDefinedTransfer().getRecipientName1().trim().equalsIgnoreCase("")) {
        recipient = "" + activity.getDefinedTransfer().getRecipientName1().trim();
      }
      if (!activity.getDefinedTransfer().getRecipientName2().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + activity.getDefinedTransfer().getRecipientName2().trim();
      }
      if (!activity.getDefinedTransfer().getRecipientAddress1().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + activity.getDefinedTransfer().getRecipientAddress1().trim();
      }
      if (!activity.getDefinedTransfer().getRecipientAddress2().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + activity.getDefinedTransfer().getRecipientAddress2().trim();
      }
      recipientEdit.setText(recipient);
      recipientText.setText(recipient);
      accountEdit.setVisibility(8);
      accountText.setVisibility(0);
      accountEdit.setText(activity.getDefinedTransfer().getAccountNumber().trim());
      String account = "";
      if (!activity.getDefinedTransfer().getAccountNumber().trim().equalsIgnoreCase("")) {
        account = "" + App.component.clock().formatAccountNumber(activity.getDefinedTransfer().getAccountNumber().trim());
      }
      if (!activity.getDefinedTransfer().getBankName().trim().equalsIgnoreCase("")) {
        account = account + "\n" + activity.getDefinedTransfer().getBankName().trim();
      }
      accountLabel.setText(getString(R.string.rachunek_odbiorcy));
      accountText.setText(account);
      // The four title lines are joined without separators to rebuild the encoded title;
      // /TI/N1234567890/OKR/24M03 and /SFP/ABC give the full title. It is then parsed into the
      // fields.
      String data = "";
      if (!activity.getDefinedTransfer().getTitleLine1().equalsIgnoreCase("")) {
        data = "" + activity.getDefinedTransfer().getTitleLine1();
      }
      if (!activity.getDefinedTransfer().getTitleLine2().equalsIgnoreCase("")) {
        data += activity.getDefinedTransfer().getTitleLine2();
      }
      if (!activity.getDefinedTransfer().getTitleLine3().equalsIgnoreCase("")) {
        data += activity.getDefinedTransfer().getTitleLine3();
      }
      if (!activity.getDefinedTransfer().getTitleLine4().equalsIgnoreCase("")) {
        data += activity.getDefinedTransfer().getTitleLine4();
      }
      if (!data.trim().equalsIgnoreCase("")) {
        restorePaymentFields(data);
      }
      bindButtons();
    } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
      if (activity.getPendingTransfer() == null) {
        activity.onBackPressed();
        return;
      }
      definedDescriptionCard.setVisibility(8);
      recipientDataLabel.setVisibility(8);
      recipientTypeCard.setVisibility(8);
      accountChangeFrame.setVisibility(8);
      recipientLabel.setText(getString(R.string.dane_odbiorcy));
      recipientLayout.setVisibility(8);
      recipientText.setVisibility(0);
      String recipient = "";
      if (!activity.getPendingTransfer().getRecipientName1().trim().equalsIgnoreCase("")) {
        recipient = "" + activity.getPendingTransfer().getRecipientName1().trim();
      }
      if (!activity.getPendingTransfer().getRecipientName2().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + activity.getPendingTransfer().getRecipientName2().trim();
      }
      if (!activity.getPendingTransfer().getRecipientAddress1().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + activity.getPendingTransfer().getRecipientAddress1().trim();
      }
      if (!activity.getPendingTransfer().getRecipientAddress2().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + activity.getPendingTransfer().getRecipientAddress2().trim();
      }
      recipientEdit.setText(recipient);
      recipientText.setText(recipient);
      accountEdit.setVisibility(8);
      accountText.setVisibility(0);
      accountEdit.setText(activity.getPendingTransfer().getAccountNumber().trim());
      String account = "";
      if (!activity.getPendingTransfer().getAccountNumber().trim().equalsIgnoreCase("")) {
        account = "" + App.component.clock().formatAccountNumber(activity.getPendingTransfer().getAccountNumber().trim());
      }
      if (!activity.getPendingTransfer().getBankName().trim().equalsIgnoreCase("")) {
        account = account + "\n" + activity.getPendingTransfer().getBankName().trim();
      }
      accountLabel.setText(getString(R.string.rachunek_odbiorcy));
      accountText.setText(account);
      String data = "";
      if (!activity.getPendingTransfer().getTitleLine1().equalsIgnoreCase("")) {
        data = "" + activity.getPendingTransfer().getTitleLine1();
      }
      if (!activity.getPendingTransfer().getTitleLine2().equalsIgnoreCase("")) {
        data += activity.getPendingTransfer().getTitleLine2();
      }
      if (!activity.getPendingTransfer().getTitleLine3().equalsIgnoreCase("")) {
        data += activity.getPendingTransfer().getTitleLine3();
      }
      if (!activity.getPendingTransfer().getTitleLine4().equalsIgnoreCase("")) {
        data += activity.getPendingTransfer().getTitleLine4();
      }
      if (!data.trim().equalsIgnoreCase("")) {
        restorePaymentFields(data);
      }
      // Pending transfers also restore the amount and take the date from the stored timestamp.
      amountEdit.setText(activity.getPendingTransfer().getAmount());
      dateEdit.setText(OperationFilter.formatMillis(activity.getPendingTransfer().getTimestamp()));
      bindButtons();
    } else if (activity.getTransferKind().equalsIgnoreCase("historia")) {
      definedDescriptionCard.setVisibility(8);
      recipientDataLabel.setVisibility(8);
      recipientTypeCard.setVisibility(8);
      accountChangeFrame.setVisibility(8);
      recipientLabel.setText(getString(R.string.dane_odbiorcy));
      recipientLayout.setVisibility(8);
      recipientText.setVisibility(0);
      String recipient = "";
      // This branch reads payment directly, so history mode needs a payment passed in.
      if (!payment.getRecipientName1().trim().equalsIgnoreCase("")) {
        recipient = "" + payment.getRecipientName1().trim();
      }
      if (!payment.getRecipientName2().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + payment.getRecipientName2().trim();
      }
      if (!payment.getRecipientAddress1().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + payment.getRecipientAddress1().trim();
      }
      if (!payment.getRecipientAddress2().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + payment.getRecipientAddress2().trim();
      }
      recipientEdit.setText(recipient);
      recipientText.setText(recipient);
      accountEdit.setVisibility(8);
      accountText.setVisibility(0);
      accountEdit.setText(payment.getRecipientAccount().trim());
      String account = "";
      if (!payment.getRecipientAccount().trim().equalsIgnoreCase("")) {
        account = "" + App.component.clock().formatAccountNumber(payment.getRecipientAccount().trim());
      }
      if (!payment.getRecipientBank().trim().equalsIgnoreCase("")) {
        account = account + "\n" + payment.getRecipientBank().trim();
      }
      accountLabel.setText(getString(R.string.rachunek_odbiorcy));
      accountText.setText(account);
      if (!payment.getTitle().trim().equalsIgnoreCase("")) {
        restorePaymentFields(payment.getTitle());
      }
      amountEdit.setText(payment.getAmount());
      bindButtons();
    } else if (activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
      savedTitleLabel.setVisibility(0);
      savedTitleEdit.setVisibility(0);
      definedDescriptionCard.setVisibility(8);
      recipientDataLabel.setVisibility(8);
      recipientTypeCard.setVisibility(8);
      accountChangeFrame.setVisibility(8);
      recipientLabel.setText(getString(R.string.dane_odbiorcy));
      recipientLayout.setVisibility(8);
      recipientText.setVisibility(0);
      String recipient = "";
      if (!payment.getRecipientName1().trim().equalsIgnoreCase("")) {
        recipient = "" + payment.getRecipientName1().trim();
      }
      if (!payment.getRecipientName2().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + payment.getRecipientName2().trim();
      }
      if (!payment.getRecipientAddress1().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + payment.getRecipientAddress1().trim();
      }
      if (!payment.getRecipientAddress2().trim().equalsIgnoreCase("")) {
        recipient = recipient + System.getProperty("line.separator") + payment.getRecipientAddress2().trim();
      }
      recipientEdit.setText(recipient);
      recipientText.setText(recipient);
      accountEdit.setVisibility(8);
      accountText.setVisibility(0);
      accountEdit.setText(payment.getRecipientAccount().trim());
      String account = "";
      if (!payment.getRecipientAccount().trim().equalsIgnoreCase("")) {
        account = "" + App.component.clock().formatAccountNumber(payment.getRecipientAccount().trim());
      }
      if (!payment.getRecipientBank().trim().equalsIgnoreCase("")) {
        account = account + "\n" + payment.getRecipientBank().trim();
      }
      accountLabel.setText(getString(R.string.rachunek_odbiorcy));
      accountText.setText(account);
      amountLabel.setVisibility(8);
      amountEdit.setVisibility(8);
      amountCurrencyText.setVisibility(8);
      moreDetailsText.setVisibility(8);
      moreDetailsImage.setVisibility(8);
      if (!payment.getTitle().trim().equalsIgnoreCase("")) {
        restorePaymentFields(payment.getTitle());
      }
      bindSubmitOnly();
    }
  }

  /**
   * Save path: validation, then the save-defined screen, with no verification request.
   */
  private void onSendButtonClickAlt(View view) {
    if (validateForm()) {
      navigateToSaveDefined();
    }
  }

  /**
   * Send path for the defined, pending and history modes. Validated data, the encoded title and
   * the date go to sendTaxPayment. With no bill selected nothing happens.
   */
  private void onSendButtonClick(View view) {
    if (validateForm()) {
      if (selectedBill != null) {
        sendTaxPayment(selectedBill.getId(), "us", "", String.valueOf(recipientEdit.getText()), "", "", "",
            buildPaymentTitle(), String.valueOf(dateEdit.getText()));
      }
    }
  }

  /**
   * Parses an encoded title back into the form. After removing every //, it splits on /TXT/,
   * /SFP/, /OKR/ and /TI/, keeping only letters and digits of identifier, period and form. For
   * example, /TI/N1234567890/OKR/24M03/SFP/ABC/TXT/X1 selects NIP, fills 1234567890, picks miesiąc
   * with pending value 03 and year 24, shows ABC and restores X1.
   */
  private void restorePaymentFields(final String title) {
    try {
      final String cleanTitle = title.replace("//", "");
      String identifier;
      String period;
      String formSymbol;
      String obligationText;
      // indexOf > 0 requires /TXT/ to appear after the start; a title without it takes the
      // three-part path.
      if (cleanTitle.indexOf("/TXT/") > 0) {
        final String[] txtParts = cleanTitle.split("/TXT/");
        final String[] sfpParts = txtParts[0].split("/SFP/");
        final String[] okrParts = sfpParts[0].split("/OKR/");
        identifier = okrParts[0].split("/TI/")[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        period = okrParts[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        formSymbol = sfpParts[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        obligationText = txtParts[1].replace("//", "");
      } else {
        final String[] sfpParts = cleanTitle.split("/SFP/");
        final String[] okrParts = sfpParts[0].split("/OKR/");
        identifier = okrParts[0].split("/TI/")[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        period = okrParts[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        formSymbol = sfpParts[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        obligationText = "";
      }
      // The first identifier character is the type code written by the title builders; the rest
      // goes into identifierEdit.
      switch (identifier.substring(0, 1)) {
        case "N":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "NIP"));
          break;
        case "R":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "REGON"));
          break;
        case "P":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "PESEL"));
          break;
        case "1":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "Dow\u00f3d Osobisty"));
          break;
        case "2":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "Paszport"));
          break;
        default:
          break;
      }
      // A period other than 0 is read as two year characters, a type letter and the value. For
      // 24K2, K selects kwartał, 2 waits in savedPeriodValue and 24 picks the year.
      if (!period.trim().equalsIgnoreCase("0")) {
        switch (period.substring(2, 3)) {
          case "R":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "rok"));
            break;
          case "P":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "p\u00f3\u0142rocze"));
            break;
          case "K":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "kwarta\u0142"));
            break;
          case "M":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "miesi\u0105c"));
            break;
          case "D":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "dekada"));
            break;
          case "J":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "dzie\u0144"));
            break;
          default:
            break;
        }
        savedPeriodValue = period.substring(3);
        periodYearSpinner.setSelection(findSpinnerIndex(periodYearSpinner, period.substring(0, 2)));
        // Records which period position should receive the pending value when onItemSelected
        // reports it.
        savedPeriodIndex = periodSpinner.getSelectedItemPosition();
        periodEnabled = 1;
      } else if (period.trim().equalsIgnoreCase("0")) {
        periodYearSpinner.setVisibility(8);
        periodSpinner.setVisibility(8);
        periodValueSpinner.setVisibility(8);
      }
      identifierEdit.setText(identifier.substring(1));
      final ArrayList<String> list = new ArrayList<>();
      // In nowy mode the form spinner shows payment's form symbol. The exception is when the
      // parsed symbol is the wybierz entry and payment has no symbol; then the parsed symbol is
      // shown with spaces and slashes removed. The other modes always show the parsed symbol.
      if (activity.getTransferKind().equalsIgnoreCase("nowy")) {
        activity.getSenderAccount();
        if (formSymbol.trim().equalsIgnoreCase(getString(R.string.wybierz))) {
          if (!payment.getFormSymbol().equalsIgnoreCase("")) {
            list.add(payment.getFormSymbol());
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item,
                list);
            formTypeSpinner.setAdapter(adapter);
          } else {
            list.add(formSymbol.replace(" ", "").replace("/", ""));
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item,
                list);
            formTypeSpinner.setAdapter(adapter);
          }
        } else {
          list.add(payment.getFormSymbol());
          final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, list);
          formTypeSpinner.setAdapter(adapter);
        }
        formTypeSpinner.setSelection(0);
      } else if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")
          || activity.getTransferKind().equalsIgnoreCase("oczekujacy")
          || activity.getTransferKind().equalsIgnoreCase("historia")
          || activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
        list.add(formSymbol.replace(" ", "").replace("/", ""));
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, list);
        formTypeSpinner.setAdapter(adapter);
        formTypeSpinner.setSelection(0);
      }
      if (cleanTitle.indexOf("/TXT/") > 0) {
        obligationIdEdit.setText(obligationText);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same title parsing as restorePaymentFields, used when a new US transfer is refilled from
   * payment. It restores identifier, period and obligation text, but leaves the form spinner as
   * setupFormType set it. When the form from getSenderAccount() is active, the period rows are
   * shown even after a "0" period hid them.
   */
  private void restoreDefinedFields(final String title) {
    try {
      String obligationText = "";
      final String cleanTitle = title.replace("//", "");
      String identifier;
      String period;
      if (cleanTitle.indexOf("/TXT/") > 0) {
        final String[] txtParts = cleanTitle.split("/TXT/");
        final String[] sfpParts = txtParts[0].split("/SFP/");
        final String[] okrParts = sfpParts[0].split("/OKR/");
        identifier = okrParts[0].split("/TI/")[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        period = okrParts[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        sfpParts[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        obligationText = txtParts[1].replace("//", "");
      } else {
        final String[] sfpParts = cleanTitle.split("/SFP/");
        final String[] okrParts = sfpParts[0].split("/OKR/");
        identifier = okrParts[0].split("/TI/")[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        period = okrParts[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        sfpParts[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
      }
      switch (identifier.substring(0, 1)) {
        case "N":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "NIP"));
          break;
        case "R":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "REGON"));
          break;
        case "P":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "PESEL"));
          break;
        case "1":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "Dow\u00f3d Osobisty"));
          break;
        case "2":
          identifierTypeSpinner.setSelection(findSpinnerPosition(identifierTypeSpinner, "Paszport"));
          break;
        default:
          break;
      }
      if (!period.trim().equalsIgnoreCase("0")) {
        switch (period.substring(2, 3)) {
          case "R":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "rok"));
            break;
          case "P":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "p\u00f3\u0142rocze"));
            break;
          case "K":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "kwarta\u0142"));
            break;
          case "M":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "miesi\u0105c"));
            break;
          case "D":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "dekada"));
            break;
          case "J":
            periodSpinner.setSelection(findSpinnerPosition(periodSpinner, "dzie\u0144"));
            break;
          default:
            break;
        }
        savedPeriodValue = period.substring(3);
        periodYearSpinner.setSelection(findSpinnerIndex(periodYearSpinner, period.substring(0, 2)));
        savedPeriodIndex = periodSpinner.getSelectedItemPosition();
        periodEnabled = 1;
      } else if (period.trim().equalsIgnoreCase("0")) {
        periodLabel.setVisibility(8);
        periodYearSpinner.setVisibility(8);
        periodSpinner.setVisibility(8);
        periodValueSpinner.setVisibility(8);
      }
      // Runs after the 0 branch, so an active sender form shows the period rows again.
      // getSenderAccount() must be non-null here; otherwise the catch ends the restore before
      // identifier and obligation text are set.
      if (activity.getSenderAccount().isActive()) {
        periodLabel.setVisibility(0);
        periodYearSpinner.setVisibility(0);
        periodSpinner.setVisibility(0);
        periodValueSpinner.setVisibility(0);
      }
      identifierEdit.setText(identifier.substring(1));
      if (cleanTitle.indexOf("/TXT/") > 0) {
        obligationIdEdit.setText(obligationText);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the one-button warning used by every validation message: an uppercase uwaga title in
   * the Polish locale, an OK label, an empty second label, accent colours and callbacks that do
   * nothing. The result is also kept in messageDialog.
   */
  private ConfirmDialogParams createMessageDialog(final String message) {
    return messageDialog = new ConfirmDialogParams(activity, getString(R.string.uwaga).toUpperCase(
        new Locale("pl", "PL")), message, getString(android.R.string.ok), "",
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
  }

  /**
   * Wires the radio group for nowy mode; each switch clears recipient and account and picks which
   * form spinner listeners apply. It also binds the account chooser when there are two or more
   * usable accounts, and then the submit button.
   */
  private void setupRecipientTypeListener() {
    try {
      recipientTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
          final RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
          // The child index decides the branch; child 0 is the button checked at start in
          // initViews. A null button skips everything.
          final int idx = group.indexOfChild(checkedRadioButton);
          if (checkedRadioButton != null) {
            switch (idx) {
              // First choice: the form reverts to wybierz and can be picked from the list.
              // Recipient and account are cleared and locked, to be filled from the chosen form;
              // the end icon's click listener is empty.
              case 0: {
                formOptions.clear();
                formOptions.add(getString(R.string.wybierz));
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item,
                    formOptions);
                formTypeSpinner.setAdapter(adapter);
                formTypeSpinner.setSelection(0);
                formTypeSpinner.requestFocus();
                accountLabel.setText(getString(R.string.numer_rachunku));
                formTypeSpinner.setOnTouchListener(spinnerTouchListener);
                formTypeSpinner.setOnKeyListener(spinnerKeyListener);
                recipientEdit.setText("");
                accountEdit.setText("");
                recipientEdit.setInputType(0);
                accountEdit.setInputType(0);
                recipientLayout.setEndIconVisible(true);
                recipientLayout.setEndIconDrawable(R.drawable.ic_icon_user);
                DrawableCompat.setTint(recipientLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
                if (payment == null || activity.getTransferKind().equalsIgnoreCase("")
                    || activity.getTransferKind().equalsIgnoreCase("nowy")) {
                  recipientLayout.setEndIconOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                    }
                  });
                }
                break;
              }
              // Second choice: a single inne form with the spinner blocked, recipient typed as
              // text and account as numbers. The end icon opens recipient search unless an earlier
              // payment is being edited in a kind other than blank or nowy.
              case 1: {
                formOptions.clear();
                formOptions.add(getString(R.string.inne));
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item,
                    formOptions);
                formTypeSpinner.setAdapter(adapter);
                formTypeSpinner.setSelection(0);
                formTypeSpinner.requestFocus();
                accountLabel.setText(getString(R.string.numer_rachunku));
                formTypeSpinner.setOnTouchListener(consumeTouchListener);
                formTypeSpinner.setOnKeyListener(enterKeyListener);
                recipientEdit.setText("");
                accountEdit.setText("");
                recipientEdit.setInputType(1);
                accountEdit.setInputType(2);
                recipientLayout.setEndIconVisible(true);
                recipientLayout.setEndIconDrawable(R.drawable.ic_icon_user);
                DrawableCompat.setTint(recipientLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
                if (payment != null && !activity.getTransferKind().equalsIgnoreCase("")
                    && !activity.getTransferKind().equalsIgnoreCase("nowy")) {
                  break;
                }
                recipientLayout.setEndIconOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(final View view) {
                    openRecipientSearch();
                  }
                });
                break;
              }
              default:
                break;
            }
          }
        }
      });
      // The account chooser returns its result through onActivityResult with request code 9004.
      if (taxAccountCount >= 2 && activity.getTransferKind().equalsIgnoreCase("nowy")) {
        accountChangeFrame.setOnClickListener(view -> openBillChooser(view));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    submitButton.setOnClickListener(view -> onSendClick(view));
  }

  private void onSendClick(View view) {
    if (validateForm()) {
      if (selectedBill != null) {
        sendTaxPayment(selectedBill.getId(), "us", "", String.valueOf(recipientEdit.getText()), "", "", "",
            buildPaymentTitle(), String.valueOf(dateEdit.getText()));
      }
    }
  }

  /**
   * Locks the form spinner and binds the date pickers and the send path for the defined, pending
   * and history modes. bindListeners later sets the date listeners again with handlers that do the
   * same.
   */
  private void bindButtons() {
    try {
      formTypeSpinner.setOnTouchListener(consumeTouchListener);
      formTypeSpinner.setOnKeyListener(enterKeyListener);
      dateLayout.setEndIconOnClickListener(view -> onDateLayoutClick(view));
      dateEdit.setOnClickListener(view -> onDateEditClick(view));
      submitButton.setOnClickListener(view -> onSendButtonClick(view));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Save-defined mode: the form is locked and submit saves instead of sending. Date listeners come
   * from bindListeners.
   */
  private void bindSubmitOnly() {
    try {
      formTypeSpinner.setOnTouchListener(consumeTouchListener);
      formTypeSpinner.setOnKeyListener(enterKeyListener);
      submitButton.setOnClickListener(view -> onSendButtonClickAlt(view));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Fetches bills for the given type. When both results are OK and the cached list is non-empty,
   * the bill spinner is filled. The wait dialog follows the same refresh and setData pattern as
   * the verification call.
   */
  private void loadBillsFromServer(String paymentType) {
    App.component.repository().fetchDocuments(new ScreenHost<String>() {
      @Override
      public Customer getUser() {
        return null;
      }

      @Override
      public void setData(String result) {
        if (progressDialog != null && !activity.isFinishing()) {
          progressDialog.dismiss();
        }
        if (result.equalsIgnoreCase("OK")
            && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")
            && App.component.app().getBills().size() > 0) {
          loadBills();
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
    }, paymentType);
  }

  /**
   * Opens ChooseBillActivity with wyk set to foreign under request code 9004; the chosen account
   * returns in onActivityResult.
   */
  private void openBillChooser(View view) {
    final Intent intent = new Intent(activity, ChooseBillActivity.class);
    intent.putExtra("wyk", "foreign");
    startActivityForResult(intent, 9004);
  }

  /**
   * Only request 9004 with result code 1 and a non-null prod extra replaces selectedAccount and
   * redraws the card. Missing extras throw from requireNonNull and are only logged.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 9004) {
      if (resultCode == 1) {
        if (data != null) {
          try {
            final MedicalRecord dane = Objects.requireNonNull(data.getExtras())
                .getParcelable("prod");
            if (dane == null) {
              return;
            }
            selectedAccount = dane;
            showAccount(dane);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  }


  /**
   * Runs setup in order: views first, then source account, payment and type from the arguments if
   * any, otherwise from the activity. populateForm, bindListeners and the bills follow. Cached
   * bills are used directly; an empty or absent cache triggers a fetch for US.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    rootView = view;
    activity = (PrzelewyActivity) getActivity();
    initViews(view);
    try {
      if (getArguments() != null) {
        try {
          // Each argument is read in its own try, so one unreadable value does not prevent the
          // others from loading.
          selectedAccount = (MedicalRecord) getArguments().getParcelable("rachunek");
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          payment = (Payment) getArguments().getParcelable("payment");
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          paymentType = getArguments().getString("typ");
        } catch (Exception e) {
          paymentType = "us";
          e.printStackTrace();
        }
        // A missing type defaults to us.
        if (paymentType == null) {
          paymentType = "us";
        }
        if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
          toolbarText.setText(getString(R.string.przelew_zdefiniowany));
        }
      } else {
        try {
          selectedAccount = activity.getAccount();
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          payment = activity.getPayment();
        } catch (Exception e) {
          e.printStackTrace();
        }
        try {
          // Without arguments the type is the activity's transfer kind itself.
          paymentType = activity.getTransferKind();
        } catch (Exception e) {
          paymentType = "us";
          e.printStackTrace();
        }
        if (paymentType == null) {
          paymentType = "us";
        }
        if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
          toolbarText.setText(getString(R.string.przelew_zdefiniowany));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Bound before the bills are loaded, so bill selections on this spinner reach onItemSelected.
    realizationTypeSpinner.setOnItemSelectedListener(this);
    formType = "US";
    populateForm();
    bindListeners();
    // A null cache is replaced by an empty list before fetching, so later reads of getBills() get
    // a list.
    if (App.component.app().getBills() != null) {
      if (App.component.app().getBills().size() > 0) {
        loadBills();
        return;
      }
    } else {
      App.component.app().setBills(new ArrayList<>());
    }
    loadBillsFromServer("US");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
    // Inflates the layout without attaching it; all setup happens in onViewCreated.
    return inflater.inflate(R.layout.fragment_przelew_podatkowy, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Changes the soft input mode of the host activity's window, which affects the whole window,
    // not only this fragment.
    getActivity().getWindow().setSoftInputMode(20);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // onActivityCreated runs after onViewCreated, so the keyboard manager is set only after
    // populateForm; it is first needed when the user submits.
    inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
  }

  /**
   * Attaches the details toggles, the period type and identifier type listeners, and the date
   * picker openers. It runs after populateForm, replacing any date listeners set there.
   */
  private void bindListeners() {
    try {
      moreDetailsText.setOnClickListener(view -> toggleDetailsFromText(view));
      moreDetailsImage.setOnClickListener(view -> toggleDetailsFromIcon(view));
      periodSpinner.setOnItemSelectedListener(this);
      identifierTypeSpinner.setOnItemSelectedListener(this);
      dateLayout.setEndIconOnClickListener(view -> onDateTextClick(view));
      dateEdit.setOnClickListener(view -> onDateFieldClick(view));
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Shows or hides the date and execution rows together, based on dateLabel's visibility, and
   * flips the text and arrow. INVISIBLE matches neither branch, and nothing changes.
   */
  private void toggleDetailsFromIcon(View view) {
    if (dateLabel.getVisibility() == View.GONE) {
      dateLabel.setVisibility(View.VISIBLE);
      dateLayout.setVisibility(View.VISIBLE);
      realizationTypeLabel.setVisibility(View.VISIBLE);
      realizationTypeSpinner.setVisibility(View.VISIBLE);
      realizationDetailsText.setVisibility(View.VISIBLE);
      moreDetailsText.setText(getString(R.string.mniej_szczegolow));
      moreDetailsImage.setImageResource(R.drawable.ic_arrow_up);
      DrawableCompat.setTint(moreDetailsImage.getDrawable(),
          ThemeColors.getInstance().getAccentColor());
    } else if (dateLabel.getVisibility() == View.VISIBLE) {
      dateLabel.setVisibility(View.GONE);
      dateLayout.setVisibility(View.GONE);
      realizationTypeLabel.setVisibility(View.GONE);
      realizationTypeSpinner.setVisibility(View.GONE);
      realizationDetailsText.setVisibility(View.GONE);
      moreDetailsText.setText(getString(R.string.wiecej_szczegolow));
      moreDetailsImage.setImageResource(R.drawable.ic_arrow_down);
      DrawableCompat.setTint(moreDetailsImage.getDrawable(),
          ThemeColors.getInstance().getAccentColor());
    }
  }

  /**
   * Same toggle as toggleDetailsFromIcon, bound to the text instead of the icon.
   */
  private void toggleDetailsFromText(View view) {
    if (dateLabel.getVisibility() == View.GONE) {
      dateLabel.setVisibility(View.VISIBLE);
      dateLayout.setVisibility(View.VISIBLE);
      realizationTypeLabel.setVisibility(View.VISIBLE);
      realizationTypeSpinner.setVisibility(View.VISIBLE);
      realizationDetailsText.setVisibility(View.VISIBLE);
      moreDetailsText.setText(getString(R.string.mniej_szczegolow));
      moreDetailsImage.setImageResource(R.drawable.ic_arrow_up);
      DrawableCompat.setTint(moreDetailsImage.getDrawable(),
          ThemeColors.getInstance().getAccentColor());
    } else if (dateLabel.getVisibility() == View.VISIBLE) {
      dateLabel.setVisibility(View.GONE);
      dateLayout.setVisibility(View.GONE);
      realizationTypeLabel.setVisibility(View.GONE);
      realizationTypeSpinner.setVisibility(View.GONE);
      realizationDetailsText.setVisibility(View.GONE);
      moreDetailsText.setText(getString(R.string.wiecej_szczegolow));
      moreDetailsImage.setImageResource(R.drawable.ic_arrow_down);
      DrawableCompat.setTint(moreDetailsImage.getDrawable(),
          ThemeColors.getInstance().getAccentColor());
    }
  }

  /**
   * Parses the current date text so the picker starts on that day. Text not in yyyy-MM-dd form
   * throws ParseException, and no picker opens.
   */
  private void onDateTextClick(View view) {
    try {
      final Date date = dateFormat.parse(dateEdit.getText().toString());
      final long currentTime = date.getTime();
      showDatePicker(currentTime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same as onDateTextClick; bound to the date field by bindListeners.
   */
  private void onDateFieldClick(View view) {
    try {
      final Date date = dateFormat.parse(dateEdit.getText().toString());
      final long currentTime = date.getTime();
      showDatePicker(currentTime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same parse-then-pick step; bound to the end icon by bindButtons.
   */
  private void onDateLayoutClick(View view) {
    try {
      final Date date = dateFormat.parse(dateEdit.getText().toString());
      final long currentTime = date.getTime();
      showDatePicker(currentTime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same parse-then-pick step; bound to the date field by bindButtons.
   */
  private void onDateEditClick(View view) {
    try {
      final Date date = dateFormat.parse(dateEdit.getText().toString());
      final long currentTime = date.getTime();
      showDatePicker(currentTime);
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                             final long id) {
    // One listener serves three spinners, told apart by view id.
    if (parent.getId() ==
        R.id.przelew_podatkowy_okres_rozliczenia_okres_spinner) {
      // Positions 0 and 5 need no value, 1 to 4 load the month, quarter, half-year and decade
      // lists, and 6 uses the free-text field. A pending restored value is applied only when this
      // position equals savedPeriodIndex, and is then cleared so later manual changes are not
      // overridden.
      switch (position) {
        case 0:
        case 5: {
          periodValueSpinner.setVisibility(8);
          break;
        }
        case 1: {
          final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_custom_item, getResources().getStringArray(R.array.tax_month_value_array));
          adapter.setDropDownViewResource(R.layout.spinner_custom_item);
          periodValueSpinner.setAdapter(adapter);
          periodValueSpinner.setVisibility(0);
          if (savedPeriodIndex > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") &&
              position == savedPeriodIndex) {
            periodValueSpinner.setSelection(findSpinnerPosition(
                periodValueSpinner, savedPeriodValue));
            savedPeriodIndex = -1;
            savedPeriodValue = "";
          }
          break;
        }
        case 2: {
          final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.tax_quarter_value_array, R.layout.spinner_custom_item);
          adapter.setDropDownViewResource(R.layout.spinner_custom_item);
          periodValueSpinner.setAdapter(adapter);
          periodValueSpinner.setVisibility(0);
          if (savedPeriodIndex > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") &&
              position == savedPeriodIndex) {
            periodValueSpinner.setSelection(findSpinnerPosition(
                periodValueSpinner, savedPeriodValue));
            savedPeriodIndex = -1;
            savedPeriodValue = "";
          }
          break;
        }
        case 3: {
          final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.tax_half_value_array, R.layout.spinner_custom_item);
          adapter.setDropDownViewResource(R.layout.spinner_custom_item);
          periodValueSpinner.setAdapter(adapter);
          periodValueSpinner.setVisibility(0);
          if (savedPeriodIndex > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") &&
              position == savedPeriodIndex) {
            periodValueSpinner.setSelection(findSpinnerPosition(
                periodValueSpinner, savedPeriodValue));
            savedPeriodIndex = -1;
            savedPeriodValue = "";
          }
          break;
        }
        case 4: {
          final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity, R.array.tax_decade_value_array, R.layout.spinner_custom_item);
          adapter.setDropDownViewResource(R.layout.spinner_custom_item);
          periodValueSpinner.setAdapter(adapter);
          periodValueSpinner.setVisibility(0);
          if (savedPeriodIndex > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") &&
              position == savedPeriodIndex) {
            periodValueSpinner.setSelection(findSpinnerPosition(
                periodValueSpinner, savedPeriodValue));
            savedPeriodIndex = -1;
            savedPeriodValue = "";
          }
          break;
        }
        case 6: {
          periodValueSpinner.setVisibility(8);
          periodValueEdit.setVisibility(0);
          break;
        }
        default:
          break;
      }
    } else if (parent.getId() ==
        R.id.przelew_podatkowy_typ_identyfikatora_spinner) {
      // The identifier position sets the keyboard and maximum length, trimming longer text:
      // position 0 allows 10 digits, 1 allows 11, 2 allows 14, and 3 allows 9 characters of text.
      // Position 4 switches to text without a new length filter. For example, 12 digits at
      // position 1 become the first 11.
      switch (position) {
        case 0: {
          if (identifierEdit.getText().length() > 10) {
            identifierEdit.setText(String.valueOf(identifierEdit.getText())
                .substring(0, 10));
          }
          identifierEdit.setInputType(2);
          identifierEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
          break;
        }
        case 1: {
          if (identifierEdit.getText().length() > 11) {
            identifierEdit.setText(String.valueOf(identifierEdit.getText())
                .substring(0, 11));
          }
          identifierEdit.setInputType(2);
          identifierEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
          break;
        }
        case 2: {
          if (identifierEdit.getText().length() > 14) {
            identifierEdit.setText(String.valueOf(identifierEdit.getText())
                .substring(0, 14));
          }
          identifierEdit.setInputType(2);
          identifierEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
          break;
        }
        case 3: {
          if (identifierEdit.getText().length() > 9) {
            identifierEdit.setText(String.valueOf(identifierEdit.getText())
                .substring(0, 9));
          }
          identifierEdit.setInputType(1);
          identifierEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
          break;
        }
        case 4: {
          identifierEdit.setInputType(1);
          break;
        }
        default:
          return;
      }
      // Moves the cursor to the end after any trimming; unknown positions return before reaching
      // this.
      identifierEdit.setSelection(identifierEdit.getText().length());
    } else if (parent.getId() == R.id.przelew_podatkowy_typ_realizacji_spinner) {
      // The position indexes the bill list directly, in the same order as billNames.
      selectedBill = App.component.app().getBills().get(position);
      if (selectedBill != null) {
        // The description is Base64 text. Decoded HTML is cut to its body content when both body
        // tags exist, using DOTALL (flag 32) so the match spans lines, and is then rendered with
        // Html.fromHtml. Otherwise it is shown as plain text.
        final byte[] data = Base64.decode(selectedBill.getDescription().getBytes(), 0);
        if (App.component.clock().containsHtmlTag(new String(data))) {
          String result = new String(data);
          if (result.contains("<body>") && result.contains("</body>")) {
            final Pattern p = Pattern.compile("<body>(.+?)</body>", 32);
            final Matcher m = p.matcher(result);
            m.find();
            result = m.group(1);
          }
          final Spanned htmlDescription = Html.fromHtml(result, 0);
          realizationDetailsText.setText(htmlDescription);
        } else {
          final String stringDescription = new String(data);
          realizationDetailsText.setText(stringDescription);
        }
      } else {
        realizationDetailsText.setVisibility(8);
      }
    }
  }

  /**
   * Does nothing; the previous selection stays in effect.
   */
  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
