/*
 * Lets the user save a past transfer from a history entry as a defined recipient, picking one of
 * three forms by the entry's type. onViewCreated reads the "history" and "product" arguments,
 * binds the views and fills them. For type "SP" the title is parsed into NIP, invoice and
 * description fields. For "US" it is parsed into tax id, period and form fields, and any other
 * type gets a plain title field. The active form's button validates the input, builds an Item,
 * passes it to the activity's setTransfer and navigates to the details screen with the Item under
 * "def". The tax form's period spinners rely on the shared savedPeriod fields and periodMode.
 */
package pl.alnedex.mobile2.fragment.defined;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.DefinedActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;

public class AddDefinedFragment extends Fragment implements AdapterView.OnItemSelectedListener {

  /**
   * Kept from onViewCreated so that setTextOrHide and setTextOrHideWithLabel can look up views by
   * id.
   */
  private View rootView;

  private MyTextView senderName;
  private TextView senderAccount;
  private TextView senderBalance;

  private TextView recipientAccount;
  private TextView recipientName1;
  private TextView recipientName2;
  private TextView recipientName3;
  private TextView recipientName4;

  private EditText operationTitle;
  private EditText contractorName;

  private TextView taxPeriodLabel;
  private TextView taxFormularz;

  private EditText taxIdField;
  private EditText taxPeriodDay;
  private EditText taxZob;

  private EditText spNip;
  private EditText spFvat;
  private EditText spDescription;

  private Spinner taxIdTypeSpinner;
  private Spinner taxYearSpinner;
  private Spinner taxPeriodSpinner;
  private Spinner taxPeriodValueSpinner;

  private ConstraintLayout operationLayout;
  private ConstraintLayout spOperationLayout;
  private ConstraintLayout taxOperationLayout;

  private MyButton addContractorButton;

  /**
   * Shared by every validator: a new alert is only built when this is null or no longer showing,
   * so repeated taps never stack dialogs.
   */
  private Dialog dialog = null;
  private ConfirmDialogParams messageDialog = null;

  /**
   * Period spinner position parsed from a "US" title, or -1 when no restore is pending;
   * onItemSelected applies savedPeriodValue only at this position and then resets both fields.
   */
  private int savedPeriodPosition = -1;
  /**
   * Value part of the parsed period after the letter, for example "05" from "12M05"; empty when
   * nothing waits to be restored.
   */
  private String savedPeriodValue = "";

  /**
   * Stays 0 unless parseTaxDescription finds a period other than "0"; buildTaxDescription then
   * writes "0" instead of reading the period spinners.
   */
  private int periodMode = 0;

  /**
   * Set in onActivityCreated; used for setTransfer, for the dialog params and as the context for
   * the period value adapters.
   */
  DefinedActivity activity;

  private History history = null;
  private MedicalRecord product = null;

  public AddDefinedFragment() {
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_add_defined, container, false);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Direct cast, so this fragment only works when hosted by DefinedActivity.
    activity = (DefinedActivity) getActivity();
  }

  @Override
  public void onViewCreated(View rootView, Bundle savedInstanceState) {
    super.onViewCreated(rootView, savedInstanceState);
    this.rootView = rootView;

    // Views are bound and filled only when both parcelables are present; otherwise every view
    // field stays null and the screen shows the raw layout.
    if(getArguments() != null){
      history = getArguments().getParcelable("history");
      product = getArguments().getParcelable("product");

      if(history !=null && product != null) {
        bindViews(rootView);
        bindData(history, product);
      }
    }

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Must run before bindData and the setup methods, which all use these fields without null
   * checks.
   */
  private void bindViews(View view) {
    operationLayout = view.findViewById(R.id.add_defined_operation);
    spOperationLayout = view.findViewById(R.id.add_defined_sp_operation);
    taxOperationLayout = view.findViewById(R.id.add_defined_tax_operation);

    senderName = view.findViewById(R.id.add_defined_sender_name);
    senderAccount = view.findViewById(R.id.add_defined_sender_account);
    senderBalance = view.findViewById(R.id.add_defined_sender_balance);

    recipientAccount = view.findViewById(R.id.add_defined_recipient_account);
    recipientName1 = view.findViewById(R.id.add_defined_recipient_name1);
    recipientName2 = view.findViewById(R.id.add_defined_recipient_name2);
    recipientName3 = view.findViewById(R.id.add_defined_recipient_name3);
    recipientName4 = view.findViewById(R.id.add_defined_recipient_name4);

    operationTitle = view.findViewById(R.id.add_defined_operation_title);
    spNip = view.findViewById(R.id.add_defined_sp_nip);
    spFvat = view.findViewById(R.id.add_defined_sp_fvat);
    spDescription = view.findViewById(R.id.add_defined_sp_opis);

    taxPeriodLabel = view.findViewById(R.id.add_defined_tax_id_period_label);
    taxIdTypeSpinner = view.findViewById(R.id.add_defined_tax_id_type_spinner);
    taxIdField = view.findViewById(R.id.add_defined_tax_id);
    taxYearSpinner = view.findViewById(R.id.add_defined_tax_year_spinner);
    taxPeriodSpinner = view.findViewById(R.id.add_defined_tax_period_spinner);
    taxPeriodValueSpinner = view.findViewById(R.id.add_defined_tax_period_value_spinner);
    taxPeriodDay = view.findViewById(R.id.add_defined_tax_period_value_day);
    taxFormularz = view.findViewById(R.id.add_defined_tax_formularz);
    taxZob = view.findViewById(R.id.add_defined_tax_zob);

    contractorName = view.findViewById(R.id.add_defined_name1);
    addContractorButton = view.findViewById(R.id.operation_add_contractor_button);
  }

  private void bindData(History history, MedicalRecord product) {
    senderName.setText(product.getName());
    senderAccount.setText(product.getAccountNumber());
    // Balance line is the localized label, the balance and the currency joined by single spaces.
    senderBalance.setText(getString(R.string.dostepne_srodki) + " " + product.getBalance() + " " + product.getCurrency());

    // isWn decides which side of the history entry becomes the recipient: when false the sender
    // account and sender names are shown, when true the recipient ones. Blank values hide their
    // view.
    if (!history.isWn()) {
      setTextOrHide(UiHelpers.BankAccountNumber.format(history.getRachunekNadawcy()), R.id.add_defined_recipient_account);
      setTextOrHide(history.getNadawca1(), R.id.add_defined_recipient_name1);
      setTextOrHide(history.getNadawca2(), R.id.add_defined_recipient_name2);
      setTextOrHide(history.getNadawca3(), R.id.add_defined_recipient_name3);
      setTextOrHide(history.getNadawca4(), R.id.add_defined_recipient_name4);
    } else if (history.isWn()) {
      setTextOrHide(UiHelpers.BankAccountNumber.format(history.getRachunekOdbiorcy()), R.id.add_defined_recipient_account);
      setTextOrHide(history.getOdbiorca1(), R.id.add_defined_recipient_name1);
      setTextOrHide(history.getOdbiorca2(), R.id.add_defined_recipient_name2);
      setTextOrHide(history.getOdbiorca3(), R.id.add_defined_recipient_name3);
      setTextOrHide(history.getOdbiorca4(), R.id.add_defined_recipient_name4);
    }

    // Exactly one of the three form layouts is made visible. The type also decides which button
    // handler is installed, because each branch ends in a different setup method.
    switch (history.getTyp()) {
      case "SP":
        operationLayout.setVisibility(View.GONE);
        spOperationLayout.setVisibility(View.VISIBLE);
        taxOperationLayout.setVisibility(View.GONE);

        // The four title parts are joined with no separator and every "//" is removed before
        // parsing, so a title split across parts is read as one string.
        fillSpFields(String.valueOf(history.getTytul1()+history.getTytul2()+history.getTytul3()+history.getTytul4()).replaceAll("//", ""));
        break;
      case "US":
        operationLayout.setVisibility(View.GONE);
        spOperationLayout.setVisibility(View.GONE);
        taxOperationLayout.setVisibility(View.VISIBLE);

        fillTaxForm(String.valueOf(history.getTytul1()+history.getTytul2()+history.getTytul3()+history.getTytul4()).replaceAll("//", ""));
        break;
      default:
        operationLayout.setVisibility(View.VISIBLE);
        spOperationLayout.setVisibility(View.GONE);
        taxOperationLayout.setVisibility(View.GONE);

        setupSubmitButton();
        break;
    }

    // Type is compared trimmed and case-insensitively here. Plain types get their four title parts
    // joined with spaces and trimmed as an editable title; for SP and US the empty value hides the
    // title field and its label.
    if (!history.getTyp().trim().equalsIgnoreCase("US") && !history.getTyp().trim().equalsIgnoreCase("SP")) {
      operationTitle.setText(String.valueOf(history.getTytul1() + " " + history.getTytul2() + " " + history.getTytul3() + " " + history.getTytul4()).trim());
    } else {
      setTextOrHideWithLabel("", R.id.add_defined_operation_title, R.id.add_defined_operation_title_label);
    }
  }

  /**
   * Handler for plain transfers: the title comes straight from the editable field, and the type is
   * copied from the history entry.
   */
  private void setupSubmitButton() {
    addContractorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(validateTitle()){
          Item definedItem = new Item();
          definedItem.setName(contractorName.getText().toString().trim());
          definedItem.setRecipientName1(recipientName1.getText().toString().trim());
          definedItem.setRecipientName2(recipientName2.getText().toString().trim());
          definedItem.setRecipientName3(recipientName3.getText().toString().trim());
          definedItem.setRecipientName4(recipientName4.getText().toString().trim());
          // All spaces are stripped, so the saved account number has none even if the displayed
          // one was grouped.
          definedItem.setRecipientAccount(recipientAccount.getText().toString().trim().replaceAll(" ", ""));

          definedItem.setTitle(operationTitle.getText().toString().trim());
          definedItem.setProductId(product.getId());
          definedItem.setType(history.getTyp());
          definedItem.setSenderName(product.getName());
          definedItem.setSenderAccount(product.getAccountNumber());

          // The Item goes both to the activity and into the navigation bundle, so the details
          // screen can read it either way.
          activity.setTransfer(definedItem);

          Bundle bundle = new Bundle();
          bundle.putParcelable("def", definedItem);

          Navigation.findNavController(getActivity(), R.id.my_nav_host_defined_fragment)
                  .navigate(R.id.action_addDefinedFragment_to_addDefinedDetailsFragment, bundle);
        }
      }
    });
  }

  /**
   * Title is checked before contractor name; only the first empty field is reported and focused.
   * Returns true only when both are non-blank after trimming.
   */
  private boolean validateTitle(){
    if (operationTitle.getText().toString().trim().equalsIgnoreCase("")) {
      if (dialog == null || !dialog.isShowing()) {
        dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.tytul_pusty)));
        getDefinedActivity().showDialog(dialog);
      }

      operationTitle.requestFocus();
      return false;
    } else if(!contractorName.getText().toString().trim().equalsIgnoreCase("")) {
      return true;
    } else {
      if (dialog == null || !dialog.isShowing()) {
        dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nazwa_pusta)));
        getDefinedActivity().showDialog(dialog);
      }
      contractorName.requestFocus();
    }

    return false;
  }

  /**
   * The title must contain /IDC/ and /INV/. Without them the split index access throws, and the
   * fields keep whatever was filled in so far. For example, "/VAT/0,00/IDC/123/INV/FV1/TXT/note" fills NIP "123",
   * invoice "FV1" and description "note".
   */
  private void fillSpFields(String desc){
    String description = "";
    // Removes any "//" left over, so separators like "//TXT/" do not break the splits below.
    String copy = desc.replace("//", "");

    try {
    // With "/TXT/", everything after it becomes the description and the part before is split on
    // "/INV/" and then "/IDC/". Without it the description stays empty, so an earlier description
    // field text is cleared.
    if(copy.indexOf("/TXT/") >= 0){
      String[] split = copy.split("/TXT/");
      description = split[1];

      String[] split2 = split[0].split("/INV/");
      String fvat = split2[1];
      String nip = split2[0].split("/IDC/")[1];

      spFvat.setText(fvat);
      spNip.setText(nip);
      spDescription.setText(description);
    } else {
      String[] split = copy.split("/INV/");

      String fvat = split[1];
      String nip = split[0].split("/IDC/")[1];

      spFvat.setText(fvat);
      spNip.setText(nip);
      spDescription.setText(description);
    }
    } catch (ArrayIndexOutOfBoundsException e) {
      // Malformed title: the fields keep whatever was filled in so far
    }

    // Runs even when parsing failed, so the SP button always gets its handler.
    setupSpButton();
  }

  private void fillTaxForm(String desc){

    // Default selections are set before the listeners are installed in setupTaxButton;
    // parseTaxDescription then overrides them from the title.
    taxIdTypeSpinner.setSelection(1);
    taxPeriodSpinner.setSelection(0);
    taxPeriodValueSpinner.setSelection(0);

    setupTaxButton();

    parseTaxDescription(desc);
  }

  // Builds the SP title: /VAT/0,00/IDC/<nip>/INV/<invoice>[/TXT/<text>]
  private String buildSpDescription(){
    String description = "";

    // The "/TXT/<text>" part is added only when the description is non-blank, so an empty
    // description yields a title that fillSpFields reads through its no-TXT branch.
    if(String.valueOf(spDescription.getText()).trim().equalsIgnoreCase("")){
      description = "/VAT/0,00/IDC/" + String.valueOf(spNip.getText().toString().trim()) +
              "/INV/" + String.valueOf(spFvat.getText().toString().trim());
    } else {
      description = "/VAT/0,00/IDC/" + String.valueOf(spNip.getText().toString().trim()) +
              "/INV/" + String.valueOf(spFvat.getText().toString().trim()) + "/TXT/" +
              String.valueOf(spDescription.getText().toString().trim());
    }

    return description;
  }

  // Builds the tax title: /TI/<id type><id>/OKR/<period>/SFP/<form>[/TXT/<text>]
  private String buildTaxDescription(){
    String okres = "";
    String typ = "";


    // Period is read from the spinners only when a period was parsed earlier; otherwise it is "0".
    // The year part is the year item's text from index 2. For example, label "miesiąc", a year
    // item ending "12" and value "05" give "12M05".
    if(periodMode != 0){
      String s = taxPeriodSpinner.getSelectedItem().toString();

      if(s.trim().equalsIgnoreCase("rok")){
        okres = taxYearSpinner.getSelectedItem().toString().substring(2) + "R";
      }
      else if(s.trim().equalsIgnoreCase("dzień")){
        // For the day label the number comes from the free-text day field, not from the value
        // spinner, and is used as typed.
        okres = taxYearSpinner.getSelectedItem().toString().substring(2) + "J" + String.valueOf(taxPeriodDay.getText());
      }
      else if(s.trim().equalsIgnoreCase("miesiąc")){
        okres = taxYearSpinner.getSelectedItem().toString().substring(2) + "M" + taxPeriodValueSpinner.getSelectedItem().toString();
      }
      else if(s.trim().equalsIgnoreCase("kwartał")){
        okres = taxYearSpinner.getSelectedItem().toString().substring(2) + "K" + taxPeriodValueSpinner.getSelectedItem().toString();
      }
      else if(s.trim().equalsIgnoreCase("półrocze")){
        okres = taxYearSpinner.getSelectedItem().toString().substring(2) + "P" + taxPeriodValueSpinner.getSelectedItem().toString();
      }
      else if(s.trim().equalsIgnoreCase("dekada")){
        okres = taxYearSpinner.getSelectedItem().toString().substring(2) + "D" + taxPeriodValueSpinner.getSelectedItem().toString();
      }

    } else {
      okres = "0";
    }

    // Maps the id type label to the one-character prefix that parseTaxDescription reads back. An
    // unknown label leaves the prefix empty.
    switch (taxIdTypeSpinner.getSelectedItem().toString().trim()){
      case "NIP":
        typ = "N";
        break;
      case "PESEL":
        typ = "P";
        break;
      case "REGON":
        typ = "R";
        break;
      case "Paszport":
        typ = "2";
        break;
      case "Dowód Osobisty":
        typ = "1";
        break;
      default: break;
    }

    String description = "";

    // The id is used as typed, without trimming. Example: NIP "1234567890", period "12M05", form
    // "ABC" and no text gives "/TI/N1234567890/OKR/12M05/SFP/ABC".
    if(String.valueOf(taxZob.getText()).trim().equalsIgnoreCase("")){
      description = "/TI/" + typ + String.valueOf(taxIdField.getText()) +
              "/OKR/" + okres + "/SFP/" +
              taxFormularz.getText().toString().trim();
    } else {
      description = "/TI/" + typ + String.valueOf(taxIdField.getText()) +
              "/OKR/" + okres + "/SFP/" +
              taxFormularz.getText().toString().trim() + "/TXT/" +
              taxZob.getText().toString().trim();
    }

    return description;
  }

  /**
   * Returns null when the host is not a DefinedActivity; the validators call showDialog on the
   * result directly.
   */
  private DefinedActivity getDefinedActivity(){
    if(getActivity() instanceof DefinedActivity) {
      return (DefinedActivity) getActivity();
    }

    return null;
  }

  /**
   * Builds single-button message params: empty title and empty second label, OK text, the theme
   * accent color twice, and callbacks that do nothing, so tapping OK only closes the dialog. The
   * result is also kept in messageDialog.
   */
  private ConfirmDialogParams createMessageDialog(String message) {
    String ok = getString(R.string.ok);
    String empty = "";
    messageDialog = new ConfirmDialogParams(activity, empty, message, ok, empty, ThemeColors.getInstance().getAccentColor(),
            ThemeColors.getInstance().getAccentColor(), true, new DialogCallbacks() {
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

  /**
   * Checks run in order: NIP present, NIP valid, invoice number present, contractor name present.
   * Only the first failure is shown and its field focused; true is returned only when all pass.
   */
  private boolean validateSpForm(){
    if (spNip.getText().toString().trim().equalsIgnoreCase("")) {
      if (dialog == null || !dialog.isShowing()) {
        dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.identyfikator_pusty)));
        getDefinedActivity().showDialog(dialog);
      }
      spNip.requestFocus();
      return false;
    } else {
      String result = "";
      // Validity comes from the injected component's isValidNip, and an invalid result becomes a
      // non-empty error message, so an empty result below means the NIP passed.
      boolean valid = App.component.clock().isValidNip(String.valueOf(spNip.getText()));
      result = (valid)? "" : getString(R.string.nieprawidlowy_identyfikator_nip);

      if (result.trim().equalsIgnoreCase("")) {
        if (spFvat.getText().toString().trim().equalsIgnoreCase("")) {
          if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.numer_faktury_vat_nie_pusty)));
            getDefinedActivity().showDialog(dialog);
          }
          spFvat.requestFocus();
          return false;
        }
        else if(!contractorName.getText().toString().trim().equalsIgnoreCase("")) {
          return true;
        } else {
          if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nazwa_pusta)));
            getDefinedActivity().showDialog(dialog);
          }
          contractorName.requestFocus();
        }
      }
      else {
        if (dialog == null || !dialog.isShowing()) {
          dialog = AppUtils.createAlertDialog(createMessageDialog(result));
          getDefinedActivity().showDialog(dialog);
        }
        spNip.requestFocus();
        return false;
      }
    }

    return false;
  }

  /**
   * Checks in order: id present, id valid for the selected type, contractor name present. Reports
   * and focuses only the first failure.
   */
  private boolean validateTaxForm(){
    if (taxIdField.getText().toString().trim().equalsIgnoreCase("")) {
      if (dialog == null || !dialog.isShowing()) {
        dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.identyfikator_pusty)));
        getDefinedActivity().showDialog(dialog);
      }
      taxIdField.requestFocus();
      return false;
    } else {
      String result = "";
      boolean valid = true;

      // The rule depends on the id type label. "Paszport" and any unknown label leave result
      // empty, so they always pass this step.
      switch (taxIdTypeSpinner.getSelectedItem().toString().trim()){
        case "NIP":
          valid = App.component.clock().isValidNip(String.valueOf(taxIdField.getText()));
          result = (valid)? "" : getString(R.string.nieprawidlowy_identyfikator);
          break;
        case "PESEL":
          valid = App.component.clock().isValidPesel(String.valueOf(taxIdField.getText()));
          result = (valid)? "" : getString(R.string.nieprawidlowy_identyfikator);
          break;
        case "REGON":
          valid = App.component.clock().isValidRegon(String.valueOf(taxIdField.getText()));
          result = (valid)? "" : getString(R.string.nieprawidlowy_identyfikator);
          break;
        case "Paszport":
          valid = true;
          break;
        case "Dowód Osobisty":
          valid = App.component.clock().isValidIdCard(String.valueOf(taxIdField.getText()));
          result = (valid)? "" : getString(R.string.nieprawidlowy_identyfikator);
          break;
        default: break;
      }

      if (result.trim().equalsIgnoreCase("")) {
        if (contractorName.getText().toString().trim().equalsIgnoreCase("")) {
          if (dialog == null || !dialog.isShowing()) {
            dialog = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.nazwa_pusta)));
            getDefinedActivity().showDialog(dialog);
          }
          contractorName.requestFocus();
          return false;
        }
        else {
          return true;
        }
      }
      else {
        if (dialog == null || !dialog.isShowing()) {
          dialog = AppUtils.createAlertDialog(createMessageDialog(result));
          getDefinedActivity().showDialog(dialog);
        }
        taxIdField.requestFocus();
        return false;
      }
    }
  }

  private void setupSpButton(){
    addContractorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(validateSpForm()){
          Item definedItem = new Item();
          definedItem.setName(contractorName.getText().toString().trim());
          definedItem.setRecipientName1(recipientName1.getText().toString().trim());
          definedItem.setRecipientName2(recipientName2.getText().toString().trim());
          definedItem.setRecipientName3(recipientName3.getText().toString().trim());
          definedItem.setRecipientName4(recipientName4.getText().toString().trim());
          definedItem.setRecipientAccount(recipientAccount.getText().toString().trim().replaceAll(" ", ""));

          definedItem.setTitle(buildSpDescription());
          definedItem.setProductId(product.getId());
          definedItem.setType(history.getTyp());
          definedItem.setSenderName(product.getName());
          definedItem.setSenderAccount(product.getAccountNumber());

          activity.setTransfer(definedItem);

          Bundle bundle = new Bundle();
          bundle.putParcelable("def", definedItem);

          Navigation.findNavController(getActivity(), R.id.my_nav_host_defined_fragment)
                  .navigate(R.id.action_addDefinedFragment_to_addDefinedDetailsFragment, bundle);
        }
      }
    });
  }

  /**
   * Both spinners report to this fragment's onItemSelected, which swaps period value lists and
   * adjusts the id field's input type and length limit.
   */
  private void setupTaxButton(){
    taxPeriodSpinner.setOnItemSelectedListener(this);
    taxIdTypeSpinner.setOnItemSelectedListener(this);

    addContractorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if(validateTaxForm()){
          Item definedItem = new Item();
          definedItem.setName(contractorName.getText().toString().trim());
          definedItem.setRecipientName1(recipientName1.getText().toString().trim());
          definedItem.setRecipientName2(recipientName2.getText().toString().trim());
          definedItem.setRecipientName3(recipientName3.getText().toString().trim());
          definedItem.setRecipientName4(recipientName4.getText().toString().trim());
          definedItem.setRecipientAccount(recipientAccount.getText().toString().trim().replaceAll(" ", ""));

          definedItem.setTitle(buildTaxDescription());
          definedItem.setProductId(product.getId());
          // Type is fixed to "US" here instead of copying it from the history entry.
          definedItem.setType("US");
          definedItem.setSenderName(product.getName());
          definedItem.setSenderAccount(product.getAccountNumber());

          activity.setTransfer(definedItem);

          Bundle bundle = new Bundle();
          bundle.putParcelable("def", definedItem);

          Navigation.findNavController(getActivity(), R.id.my_nav_host_defined_fragment)
                  .navigate(R.id.action_addDefinedFragment_to_addDefinedDetailsFragment, bundle);
        }
      }
    });
  }

  // Fills the tax form from a /TI/.../OKR/.../SFP/...[/TXT/...] title
  private void parseTaxDescription(String desc){
    try {
      String okres = "";
      String Idnip = "";
      String fDesc = "";
      String description = "";

      // Each field below is cut out by splitting on its marker and then keeping only letters and
      // digits; for example, "/TI/N123/OKR/12M05/SFP/ABC/TXT/note" gives id "N123", period
      // "12M05", form "ABC" and text "note".
      String copy = desc.replace("//", "");

      // A "/TXT/" at index 0 is treated the same as no text part at all.
      if(copy.indexOf("/TXT/") > 0){
        String[] split = copy.split("/TXT/");
        String[] split2 = split[0].split("/SFP/");
        String[] split3 = split2[0].split("/OKR/");

        Idnip = split3[0].split("/TI/")[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        okres = split3[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        fDesc = split2[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        description = split[1].replace("//", "");
      } else {
        String[] split2 = copy.split("/SFP/");
        String[] split3 = split2[0].split("/OKR/");

        Idnip = split3[0].split("/TI/")[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        okres = split3[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
        fDesc = split2[1].replaceAll("[^a-zA-Z0-9]", "").replace("//", "");
      }

      // The first character of the id selects the id type spinner entry by label; an unknown
      // character leaves the default selection.
      switch (Idnip.substring(0,1)){
        case "N":
          taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner,"NIP"));
          break;
        case "R":
          taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner,"REGON"));
          break;
        case "P":
          taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner,"PESEL"));
          break;
        case "1":
          taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner,"Dowód Osobisty"));
          break;
        case "2":
          taxIdTypeSpinner.setSelection(findSpinnerPosition(taxIdTypeSpinner,"Paszport"));
          break;
      }

      if (!okres.trim().equalsIgnoreCase("0")){
        // The third character of the period is its kind letter, for example "M" in "12M05", which
        // selects the matching period label.
        switch (okres.substring(2,3)){
          case "R":
            taxPeriodSpinner.setSelection(findSpinnerPosition(taxPeriodSpinner, "rok"));
            break;
          case "P":
            taxPeriodSpinner.setSelection(findSpinnerPosition(taxPeriodSpinner, "półrocze"));
            break;
          case "K":
            taxPeriodSpinner.setSelection(findSpinnerPosition(taxPeriodSpinner, "kwartał"));
            break;
          case "M":
            taxPeriodSpinner.setSelection(findSpinnerPosition(taxPeriodSpinner, "miesiąc"));
            break;
          case "D":
            taxPeriodSpinner.setSelection(findSpinnerPosition(taxPeriodSpinner, "dekada"));
            break;
          case "J":
            taxPeriodSpinner.setSelection(findSpinnerPosition(taxPeriodSpinner, "dzień"));
            break;
        }

        // The value after the letter cannot be applied yet, because onItemSelected replaces the
        // value spinner's adapter when the period changes. It is saved together with the chosen
        // position so the listener restores it after that swap.
        savedPeriodValue = okres.substring(3);
        // The first two characters are matched against the year items' text from index 2 through
        // findSpinnerPositionByPrefix.
        taxYearSpinner.setSelection(findSpinnerPositionByPrefix(taxYearSpinner, okres.substring(0,2)));
        savedPeriodPosition = taxPeriodSpinner.getSelectedItemPosition();

        // Switches buildTaxDescription to read the period spinners instead of writing "0".
        periodMode = 1;
      } else {
        // A "0" period hides the year, period and value spinners and the period label, and
        // periodMode stays 0 so the saved title keeps "0".
        if (okres.trim().equalsIgnoreCase("0")){
          taxYearSpinner.setVisibility(View.GONE);
          taxPeriodSpinner.setVisibility(View.GONE);
          taxPeriodValueSpinner.setVisibility(View.GONE);
          taxPeriodLabel.setVisibility(View.GONE);
        }
      }

      // The id field gets everything after the type character, for example "123" from "N123".
      taxIdField.setText(Idnip.substring(1));
      taxFormularz.setText(fDesc);

      if(copy.indexOf("/TXT/") > 0){
        taxZob.setText(description);
      }

    } catch (Exception e){
      // Malformed title: the form keeps whatever was filled in so far
    }
  }

  /**
   * Case-insensitive match on the item text; returns 0 both for a match at the first item and when
   * nothing matches.
   */
  private int findSpinnerPosition(Spinner spinner, String value) {
    int index = 0;

    for (int i = 0; i < spinner.getCount(); i++) {
      if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(value)) {
        index = i;
        break;
      }
    }

    return index;
  }

  /**
   * Compares each item's text from index 2 with the prefix, for example an item ending in "12"
   * matches prefix "12". Returns 0 when nothing matches.
   */
  private int findSpinnerPositionByPrefix(Spinner spinner, String prefix) {
    int index = 0;

    for (int i = 0; i < spinner.getCount(); i++) {
      if (spinner.getItemAtPosition(i).toString().substring(2).equalsIgnoreCase(prefix)) {
        index = i;
        break;
      }
    }

    return index;
  }

  /**
   * Blank or whitespace-only values hide the view instead of setting text, so the view keeps its
   * layout text while hidden.
   */
  private void setTextOrHide(String value, int id) {
    if (value.trim().isEmpty()) {
      rootView.findViewById(id).setVisibility(View.GONE);
    } else {
      TextView textView = (TextView) rootView.findViewById(id);
      textView.setText(value);
    }
  }

  /**
   * Like setTextOrHide, but a blank value also hides the paired label view given by the second id.
   */
  private void setTextOrHideWithLabel(String value, int id, int id2) {
    if (value.trim().isEmpty()) {
      rootView.findViewById(id2).setVisibility(View.GONE);
      rootView.findViewById(id).setVisibility(View.GONE);
    } else {
      TextView textView = (TextView) rootView.findViewById(id);
      textView.setText(value);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Period changes install the value list that matches the chosen position. A pending parsed
    // value is restored only when the new position equals savedPeriodPosition, and is then cleared
    // so later user changes are left alone.
    if(parent.getId() == R.id.add_defined_tax_period_spinner){
      switch (position){
        case 1: //miesiac
          boolean canClear = true;
          // The adapter is rebuilt on every selection, so any earlier choice in the value spinner
          // is lost when the period changes.
          ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(activity,
                  R.array.tax_month_value_array, android.R.layout.simple_spinner_item);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          taxPeriodValueSpinner.setAdapter(adapter);
          taxPeriodValueSpinner.setVisibility(View.VISIBLE);

          // Restore needs a saved position, a non-blank saved value and the same position;
          // otherwise the new list keeps its first item.
          if(savedPeriodPosition > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") && position == savedPeriodPosition){
            canClear = true;
          } else {
            canClear = false;
          }

          if(canClear){
            taxPeriodValueSpinner.setSelection(findSpinnerPosition(taxPeriodValueSpinner, savedPeriodValue));
            savedPeriodPosition = -1;
            savedPeriodValue = "";
          }

          break;
        case 2: //kwartał
          adapter = ArrayAdapter.createFromResource(activity,
                  R.array.tax_quarter_value_array, android.R.layout.simple_spinner_item);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          taxPeriodValueSpinner.setAdapter(adapter);
          taxPeriodValueSpinner.setVisibility(View.VISIBLE);

          if(savedPeriodPosition > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") && position == savedPeriodPosition){
            canClear = true;
          } else {
            canClear = false;
          }

          if(canClear){
            taxPeriodValueSpinner.setSelection(findSpinnerPosition(taxPeriodValueSpinner, savedPeriodValue));
            savedPeriodPosition = -1;
            savedPeriodValue = "";
          }

          break;
        case 3: //polrocze
          adapter = ArrayAdapter.createFromResource(activity,
                  R.array.tax_half_value_array, android.R.layout.simple_spinner_item);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          taxPeriodValueSpinner.setAdapter(adapter);
          taxPeriodValueSpinner.setVisibility(View.VISIBLE);

          if(savedPeriodPosition > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") && position == savedPeriodPosition){
            canClear = true;
          } else {
            canClear = false;
          }

          if(canClear){
            taxPeriodValueSpinner.setSelection(findSpinnerPosition(taxPeriodValueSpinner, savedPeriodValue));
            savedPeriodPosition = -1;
            savedPeriodValue = "";
          }

          break;
        case 4: //dekada
          adapter = ArrayAdapter.createFromResource(activity,
                  R.array.tax_decade_value_array, android.R.layout.simple_spinner_item);
          adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          taxPeriodValueSpinner.setAdapter(adapter);
          taxPeriodValueSpinner.setVisibility(View.VISIBLE);

          if(savedPeriodPosition > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") && position == savedPeriodPosition){
            canClear = true;
          } else {
            canClear = false;
          }

          if(canClear){
            taxPeriodValueSpinner.setSelection(findSpinnerPosition(taxPeriodValueSpinner, savedPeriodValue));
            savedPeriodPosition = -1;
            savedPeriodValue = "";
          }

          break;
        // The day kind uses the free-text day field instead of a value list; the saved value is
        // written into that field.
        case 6: //dzien
          taxPeriodValueSpinner.setVisibility(View.GONE);
          taxPeriodDay.setVisibility(View.VISIBLE);

          if(savedPeriodPosition > -1 && !savedPeriodValue.trim().equalsIgnoreCase("") && position == savedPeriodPosition){
            taxPeriodDay.setText(savedPeriodValue);
            savedPeriodPosition = -1;
            savedPeriodValue = "";
          }
          break;
        // These positions need no value, so the value spinner is hidden.
        case 0:
        case 5:
          taxPeriodValueSpinner.setVisibility(View.GONE);
          break;
      }
    }
    else if(parent.getId() == R.id.add_defined_tax_id_type_spinner){
      // Each id type position sets a maximum length and an input class, 2 for numbers and 1 for
      // text. Existing text is cut first, because a LengthFilter only limits new input and would
      // leave a longer value in place.
      switch (position){
        case 0:
          if(taxIdField.getText().length() > 10){
            taxIdField.setText(String.valueOf(taxIdField.getText()).substring(0,10));
          }
          taxIdField.setInputType(2); //num
          taxIdField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
          break;
        case 1:
          if(taxIdField.getText().length() > 11){
            taxIdField.setText(String.valueOf(taxIdField.getText()).substring(0,11));
          }
          taxIdField.setInputType(2); //num
          taxIdField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
          break;
        case 2:
          if(taxIdField.getText().length() > 14){
            taxIdField.setText(String.valueOf(taxIdField.getText()).substring(0,14));
          }
          taxIdField.setInputType(2); //num
          taxIdField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(14)});
          break;
        case 3:
          if(taxIdField.getText().length() > 9){
            taxIdField.setText(String.valueOf(taxIdField.getText()).substring(0,9));
          }
          taxIdField.setInputType(1); //text
          taxIdField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(9)});
          break;
        case 4:
          // This position changes only the input class and keeps whatever length filter the
          // previous type set.
          taxIdField.setInputType(1); //text
          break;
        default:
          // Unknown positions return early, skipping the cursor move below.
          return;
      }

      // Puts the cursor at the end of the possibly shortened text.
      taxIdField.setSelection(taxIdField.getText().length());
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }
}
