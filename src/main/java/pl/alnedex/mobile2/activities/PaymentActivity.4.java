package pl.alnedex.mobile2.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.transition.Fade;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.u;
import androidx.lifecycle.o;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.AcceptedRejectedFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.contractors.TaxFormFragment;
import pl.alnedex.mobile2.fragment.defined2.PaymentDetailsFragment;
import pl.alnedex.mobile2.model.Bill;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ExchangeRate;
import pl.alnedex.mobile2.model.IBAN;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.qrcode.BarcodeFrameProcessor;
import pl.alnedex.mobile2.qrcode.OverlayView;
import pl.alnedex.mobile2.qrcode.common.CameraSourcePreview;
import pl.alnedex.mobile2.qrcode.common.GraphicOverlay;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyButton;

	public class PaymentActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, AdapterView.OnItemSelectedListener, StringCallback, FormCallback, ToggleCallback, ChooseContractorFragment.ContractorSelectionListener, ChooseContractorGroupFragment.ContractorGroupListener, TaxFormFragment.TaxFormListener {
		private TextView titleView;
		private TextView currencyLabel;
		private EditText amountField;
		private MyButton submitButton;
		private ImageView calendarIcon;

		private EditText recipientAccountField;
		private EditText recipientNameField1;
		private EditText recipientNameField2;
		private RadioGroup paymentGroup;

		private ConstraintLayout cardLayout;
		private ConstraintLayout accountSearchLayout;
		private ConstraintLayout extraLayout;
		private RadioGroup accountTypeGroup;
		private TextView descriptionView;
		private ConstraintLayout agreementLayout;
		private Date creationDate;
		private FrameLayout flQrFrame;
		GraphicOverlay graphicOverlay;
		CameraSourcePreview cameraPreview;
		OverlayView overlayView;

		BarcodeFrameProcessor barcodeScanner;


		AnimationDrawable loadingAnimation;
		CheckBox checkBox;

		private EditText descriptionField;
		private Payment payment;
		private String paymentType;
		private String lastTitle;


		/**
		 * Holds the last error dialog so a repeated error replaces it rather than stacking.
		 */
		private Dialog dialog7 = null;
		private ConfirmDialogParams alertDialog = null;

		private final AcceptedRejectedFragment acceptedFragment = new AcceptedRejectedFragment();


		private ConstraintLayout clMainLayout;
		private ConstraintLayout clFragmentHost;

		/**
		 * Starts as an empty IBAN, never null, and is passed as extra "d" and to the foreign
		 * details.
		 */
		private IBAN iban = new IBAN();
		String accountNumber = "";
		private Contractor2 selectedContractor = null;
		private MedicalRecord selectedAccount4;
		private MedicalRecord otherAccount;

		private View.OnKeyListener keyListener2;
		private final Runnable cameraStarter;


		/**
		 * Places the group chooser in clFragmentHost with a 300 ms fade, then hides the main form.
		 */
		private void showContractorGroupFragment() {


			hideKeyboard();
			final String fragmentName = "CONTRACTOR_GROUP";
			final u manager = n().a();
			final ChooseContractorGroupFragment contractorGroupFragment = new ChooseContractorGroupFragment();
			Fade transition = new android.transition.Fade();

			transition.setDuration(300);

			contractorGroupFragment.a(transition);
			contractorGroupFragment.b(transition);


			manager.a(fragmentName);
			manager.a(clFragmentHost.getId(), contractorGroupFragment).b();

			clMainLayout.setVisibility(View.GONE);

		}


		/**
		 * Any exception while opening the tax form is swallowed, leaving the main form in place.
		 */
		private void showTaxFragment() {
			try {

				hideKeyboard();
				final String fragmentName = "TAX";
				final u manager = n().a();
				final TaxFormFragment taxFormFragment = new TaxFormFragment();
				Fade transition = new android.transition.Fade();

				transition.setDuration(300);

				taxFormFragment.a(transition);
				taxFormFragment.b(transition);


				manager.a(fragmentName);
				manager.a(clFragmentHost.getId(), taxFormFragment).b();

				clMainLayout.setVisibility(View.GONE);

			} catch (Exception e) {
			}

		}

		/**
		 * The fragment host is hidden first so the camera preview can show.
		 */
		private void startQrScanner() {
			clFragmentHost.setVisibility(View.GONE);
			if (cameraPreview != null) {
				// When start returns true, cameraStarter is also run on a new thread.
				if (cameraPreview.start(true, cameraStarter)) {
					Thread t2 = new Thread(cameraStarter);
					t2.start();
				}
			}


			// The resource must be an animation list, or the cast below throws. Unlike
			// cameraPreview, flQrFrame is not null-checked.
			flQrFrame.setBackgroundResource(R.drawable.qr_corners_an4);


			loadingAnimation = (AnimationDrawable) flQrFrame.getBackground();
			loadingAnimation.start();


		}


		/**
		 * Returns the position of the first item whose text, minus its first two characters,
		 * matches yearValue ignoring case. For example, an item "xx2024" matches "2024". If none
		 * matches, it tries an item equal to the current calendar year, then falls back to 0. An
		 * empty spinner also gives 0. Every item must be at least two characters long, because
		 * substring(2) throws otherwise.
		 */
		private int findSpinnerPosition(Spinner spinner, String yearValue) {

			for (int i = 0; i < spinner.getCount(); i++)
				if (spinner.getItemAtPosition(i).toString().substring(2).equalsIgnoreCase(yearValue))
					return i;


			String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

			for (int i = 0; i < spinner.getCount(); i++)
				if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(currentYear))
					return i;
			return 0;
		}

		// Dialog button listener that does nothing.
		private static void ignoreDialogClick(DialogInterface dialogInterface, int which) {
		}


		private void submitIfValid(View view) {


			// An invalid form returns before any IBAN lookup.
			if (!validateForm())
				return;


			// The account text is uppercased before the lookup.
			loadIbanInfo(recipientAccountField.getText().toString().toUpperCase());


		}


		/**
		 * Assumes a radio button in the group is checked. Its tag, when present, must be a Bill.
		 */
		private void showSelectedPaymentInfo(RadioGroup pg) {
			RadioButton button = findViewById(pg.getCheckedRadioButtonId());
			Bill bill = (Bill) button.getTag();

			if (bill != null) {
				// Bill content is Base64, and the decoded bytes are turned into a String with the
				// platform default charset.
				byte[] data = Base64.decode(bill.getContent().getBytes(), Base64.DEFAULT);
				if (containsHtmlTag(new String(data))) {
					String str = new String(data);
					// Only when both tags are present is the text cut to what lies between the
					// first <body> and the next </body>. DOTALL lets that span cross line breaks.
					if (str.contains("<body>") && str.contains("</body>")) {
						Pattern p = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL);
						Matcher m = p.matcher(str);
						m.find();
						str = m.group(1);
					}

					// The flags overload of fromHtml exists from API 24. Older devices use the
					// single-argument form.
					Spanned spanned = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(str);
					descriptionView.setText(spanned);
					// Without LinkMovementMethod, links in the rendered HTML would not respond to
					// taps.
					descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
					descriptionView.setLinksClickable(true);


				} else {
					String str = new String(data);
					descriptionView.setText(str);


				}

			} else descriptionView.setVisibility(View.GONE);

		}


		/**
		 * Whitespace-only text hides the view. Any other text makes it visible and sets it. A null
		 * text throws.
		 */
		private void setTextOrHide(String text, int viewId) {
			if (text.trim().isEmpty())
				findViewById(viewId).setVisibility(View.GONE);
			else {


				if (findViewById(viewId).getVisibility() == View.GONE || findViewById(viewId).getVisibility() == View.INVISIBLE) {
					findViewById(viewId).setVisibility(View.VISIBLE);
				}

				((TextView) findViewById(viewId)).setText(text);
			}
		}

		private void openContractorChooser(String type, String query) {

			try {
				hideKeyboard();
				// The chooser receives the group under "grupa" and the search text under "query".
				Bundle contractorArguments = new Bundle();
				contractorArguments.putString("grupa", type);
				contractorArguments.putString("query", query);
				final String fragmentName = "CONTRACTOR";
				final u manager = n().a();
				final ChooseContractorFragment contractorFragment = new ChooseContractorFragment();
				Fade transition = new android.transition.Fade();

				transition.setDuration(300);

				contractorFragment.a(transition);
				contractorFragment.b(transition);
				contractorFragment.g(contractorArguments);


				manager.a(fragmentName);
				manager.a(clFragmentHost.getId(), contractorFragment).b();

				clMainLayout.setVisibility(View.GONE);

			} catch (Exception e) {

			}

		}

		private void searchContractor(String paymentType, String search, String nazwa_kontrahenta) {

			final String pomTyp = paymentType;
			// accountNumber also selects the branch in the response callback: "DW"/"DWP", "own" or
			// anything else. The callback reads the field when the reply arrives, so a second
			// search started before then changes which branch handles the first reply.
			accountNumber = search;
			if (pomTyp.equalsIgnoreCase("own"))
				accountNumber = pomTyp;

			String number;
			// The "own" search uses the other account's IBAN, while any other search uses the
			// typed number. Spaces are removed in both cases.
			if (search.equalsIgnoreCase("own"))
				number = otherAccount.getIban().replace(" ", "");
			else number = String.valueOf(this.recipientAccountField.getText()).replace(" ", "").trim();

			App.component.transferService().verifyRecipient("", "",
					"", "", "",
					"", new ScreenHost<String>() {
						@Override
						public Customer getUser() {
							return null;
						}

						@Override
						public void setData(String o) {

							String data = o;

							// Blank or null data, or a last response whose status code is not
							// "OK", ends here with nothing shown to the user.
							if (data != null && !data.trim().equalsIgnoreCase(""))
								if (App.component.dataStore().getLastResponse().getStatus().getCode().equalsIgnoreCase("OK"))
									try {

										Intent myIntent111;
										// The response fields are separated by '#'.
										if (accountNumber.equalsIgnoreCase("DW") || accountNumber.equalsIgnoreCase("DWP")) {

											// The response is '#'-separated. String.split drops
											// trailing empty fields, so "a#b#c#d#e#f#" gives 6
											// parts, not 7. The non-EUR path would treat that as
											// too short and return silently.
											String[] parts = data.split("#");
											if (selectedAccount4.getCurrency().equalsIgnoreCase("EUR")) {


												// A EUR debit account needs fields 0, 1, 4 and 5,
												// and the last info line is sent empty. Other
												// currencies also need field 6. Fields 2 and 3 are
												// not read on this path.
												if (parts.length < 6) {
													return;
												}


												if (checkBox == null) {

													showDwPaymentDetails(parts[0], parts[1], App.component.accountFormatter().format(parts[0]) + " " + parts[1], iban, parts[4], parts[5], "");

												} else {

													if (checkBox.isChecked()) {
														// The selected contractor is cleared before adding a
														// new one from the payment. The domestic branch
														// below does not clear it.
														selectedContractor = null;
														myIntent111 = new Intent(PaymentActivity.this, AddContractorFromPaymentActivity.class);
														// AddContractorFromPaymentActivity reads these
														// extras by their keys "a" to "g". The result comes
														// back under request code 9006.
														myIntent111.putExtra("a", parts[0]);
														myIntent111.putExtra("b", parts[1]);
														myIntent111.putExtra("c", App.component.accountFormatter().format(parts[0]) + " " + parts[1]);
														myIntent111.putExtra("d", iban);
														myIntent111.putExtra("e", parts[4]);
														myIntent111.putExtra("f", parts[5]);
														myIntent111.putExtra("g", "");

														myIntent111.putExtra("dekret", String.valueOf(recipientAccountField.getText()));
														myIntent111.putExtra("rec1", String.valueOf(recipientNameField1.getText()));
														myIntent111.putExtra("rec2", String.valueOf(recipientNameField2.getText()));
														myIntent111.putExtra("isKrajowa", false);
														myIntent111.putExtra("pomTyp", "dw");

														startActivityForResult(myIntent111, 9006);

													} else {
														showDwPaymentDetails(parts[0], parts[1], App.component.accountFormatter().format(parts[0]) + " " + parts[1], iban, parts[4], parts[5], "");

													}

												}


											} else {
												if (parts.length < 7) {
													return;
												}
												if (checkBox == null) {

													showDwPaymentDetails(parts[0], parts[1], App.component.accountFormatter().format(parts[0]) + " " + parts[1], iban, parts[4], parts[5], parts[6]);

												} else {

													if (checkBox.isChecked()) {
														selectedContractor = null;
														myIntent111 = new Intent(PaymentActivity.this, AddContractorFromPaymentActivity.class);
														myIntent111.putExtra("a", parts[0]);
														myIntent111.putExtra("b", parts[1]);
														myIntent111.putExtra("c", App.component.accountFormatter().format(parts[0]) + " " + parts[1]);
														myIntent111.putExtra("d", iban);
														myIntent111.putExtra("e", parts[4]);
														myIntent111.putExtra("f", parts[5]);
														myIntent111.putExtra("g", parts[6]);
														myIntent111.putExtra("dekret", String.valueOf(recipientAccountField.getText()));
														myIntent111.putExtra("rec1", String.valueOf(recipientNameField1.getText()));
														myIntent111.putExtra("rec2", String.valueOf(recipientNameField2.getText()));
														myIntent111.putExtra("isKrajowa", false);
														myIntent111.putExtra("pomTyp", "dw");
														startActivityForResult(myIntent111, 9006);

													} else {
														showDwPaymentDetails(parts[0], parts[1], App.component.accountFormatter().format(parts[0]) + " " + parts[1], iban, parts[4], parts[5], parts[6]);

													}

												}
											}

										} else if (accountNumber.equalsIgnoreCase("own")) {
											// With fewer than 7 fields, the exchange JSON and both
											// info lines are sent empty. Field 2 is still read, so
											// at least 3 fields are required.
											String[] parts = data.split("#");
											if (parts.length < 7)
												showOwnPaymentDetails(parts[0], parts[1], App.component.accountFormatter().format(parts[0]) + " " + parts[1], parts[2], "", "", "");
											else
												showOwnPaymentDetails(parts[0], parts[1], App.component.accountFormatter().format(parts[0]) + " " + parts[1], parts[2], parts[4], parts[5], parts[6]);
										} else {
											// The domestic path reads fields 0 to 3. A shorter
											// response throws inside the try and is only printed.
											String[] parts = data.split("#");
											if (checkBox == null)
												routePaymentDetails(parts[0], parts[1], App.component.accountFormatter().format(parts[0]) + " " + parts[1], parts[2], parts[3]);
											else {
												if (checkBox.isChecked()) {
													myIntent111 = new Intent(PaymentActivity.this, AddContractorFromPaymentActivity.class);
													myIntent111.putExtra("a", parts[0]);
													myIntent111.putExtra("b", parts[1]);
													myIntent111.putExtra("c", App.component.accountFormatter().format(parts[0]) + " " + parts[1]);
													myIntent111.putExtra("d", parts[2]);
													myIntent111.putExtra("e", parts[3]);

													myIntent111.putExtra("dekret", String.valueOf(recipientAccountField.getText()));
													myIntent111.putExtra("rec1", String.valueOf(recipientNameField1.getText()));
													myIntent111.putExtra("rec2", String.valueOf(recipientNameField2.getText()));
													myIntent111.putExtra("isKrajowa", true);
													myIntent111.putExtra("pomTyp", "any");
													startActivityForResult(myIntent111, 9006);

												} else routePaymentDetails(parts[0], parts[1], App.component.accountFormatter().format(parts[0]) + " " + parts[1], parts[2], parts[3]);
											}
										}

									} catch (Exception e) {
										e.printStackTrace();
									}


						}

						@Override
						public o<Customer> getUserLiveData() {
							return null;
						}

						@Override
						public MedicalRecord getCurrentPost() {
							return null;
						}

						@Override
						public void refresh() {

						}

						@Override
						public ViewGroup getContainer() {
							return PaymentActivity.this.getContentView();
						}

						@Override
						public boolean isActive() {
							return true;
						}

						@Override
						public androidx.appcompat.app.c getHostActivity() {
							return PaymentActivity.this;
						}
					}, selectedAccount4.getAccountNumber(), "", number, String.valueOf(amountField.getText()), String.valueOf(currencyLabel.getText()), pomTyp, lastTitle, nazwa_kontrahenta);


		}



		/**
		 * Called with response fields 0 and 1, a formatted "field0 field1", and field 2, in that
		 * order.
		 */
		private void showAnyPaymentDetails(String nrRachunkuAdresata, String dekret, String odbiorca, String nazwaKontrahenta) {

			payment = new Payment();
			payment.setDebitAccountNumber(selectedAccount4.getAccountNumber());
			payment.setDebitIban(selectedAccount4.getIban());
			payment.setDebitBankCode(selectedAccount4.getBankCode());
			// Stored as first name, then a space, then the account currency, for example "Name
			// EUR".
			payment.setDebitOwner(selectedAccount4.getFirstName() + " " + selectedAccount4.getCurrency());
			payment.setCreditAccountNumber(String.valueOf(recipientAccountField.getText()));
			payment.setCreditName(nazwaKontrahenta);
			payment.setCreditAddress1(String.valueOf(recipientNameField1.getText()));
			payment.setCreditAddress2(String.valueOf(recipientNameField2.getText()));
			payment.setDescription(String.valueOf(descriptionField.getText()));
			payment.setAmount(String.valueOf(amountField.getText()));
			payment.setCurrency(String.valueOf(currencyLabel.getText()));
			payment.setTitle(String.valueOf(titleView.getText()));
			int selectedRadioId = paymentGroup.getCheckedRadioButtonId();
			if (selectedRadioId != -1) {
				RadioButton button = findViewById(selectedRadioId);
				Bill bill = (Bill) button.getTag();
				if (bill != null) {
					// The bill number and name are copied only when the number is non-blank.
					if (!bill.getNumber().trim().equalsIgnoreCase("")) {
						payment.setBillNumber(bill.getNumber());
						payment.setBillName(bill.getName());
					}
				}
			}
			payment.setPayerAccount(nrRachunkuAdresata);
			payment.setPayerName(dekret);
			payment.setPayerAddress(odbiorca);


			// With no contractor, the contractor fields are set to empty strings, never null.
			if (this.selectedContractor != null) {
				payment.setContractorId(String.valueOf(this.selectedContractor.getId()));
				payment.setContractorName(this.selectedContractor.getName());
				payment.setContractorAddress(this.selectedContractor.getAddress());
			} else {
				payment.setContractorId("");
				payment.setContractorName("");
				payment.setContractorAddress("");
			}

			Bundle paymentInfo = new Bundle();
			paymentInfo.putParcelable("payment", payment);
			// PaymentDetailsFragment receives the Payment under "payment" and the flow type under
			// "typ".
			paymentInfo.putString("typ", "any");
			final String fragmentName = "DETAILS";
			final u manager = n().a();
			final PaymentDetailsFragment paymentDetailsFragment = new PaymentDetailsFragment();
			Fade transition = new android.transition.Fade();

			transition.setDuration(300);

			paymentDetailsFragment.a(transition);
			paymentDetailsFragment.b(transition);
			paymentDetailsFragment.g(paymentInfo);


			manager.a(fragmentName);
			// Unlike the chooser screens, this one leaves the main layout visible.
			manager.a(clFragmentHost.getId(), paymentDetailsFragment).b();


		}


		private void routePaymentDetails(String accountNumber, String accountName, String address, String title, String forceOwn) {

			hideKeyboard();


			// Continues only when forceOwn equals "other" or "1", ignoring case but not
			// surrounding spaces, so " 1" is rejected. Any other value, including blank, shows the
			// account error dialog instead.
			if (forceOwn.trim().equalsIgnoreCase("") || (!forceOwn.equalsIgnoreCase("other") && !forceOwn.equalsIgnoreCase("1"))) {


				// If the previous error dialog still reports showing after dismiss, no second
				// dialog is stacked on top of it.
				if (dialog7 != null) {
					if (dialog7.isShowing())
						dialog7.dismiss();
					if (dialog7.isShowing())
						return;
				}

				dialog7 = AppUtils.createAlertDialog(createMessageDialog(getString(R.string.blad_ee_rachunek)));

				styleDialog(dialog7);


				return;
			}
			// Switching on a null paymentType throws. Values other than these four, such as "own"
			// or "dw", do nothing here.
			switch (paymentType) {


				case "sp":
					sendSpPayment(accountNumber, accountName, address, title);
					break;

				case "tax":
					sendTaxPayment(accountNumber, accountName, address, title);
					break;

				case "any":
				case "qr":
					showAnyPaymentDetails(accountNumber, accountName, address, title);
					break;
			}

		}

		private void showOwnPaymentDetails(String nrRachunkuAdresata, String dekret, String odbiorca, String nazwaKontrahenta, String exchangeJson, String line1, String line2) {

			try {
				hideKeyboard();
				ArrayList<ExchangeRate> exchangeRates = new ArrayList<>();
				// Gson is only called for non-blank JSON. Otherwise the rate list stays empty.
				if (!exchangeJson.trim().equalsIgnoreCase("")) {
					ExchangeRate[] rates = new Gson().fromJson(exchangeJson, ExchangeRate[].class);
					List<ExchangeRate> rateList = Arrays.asList(rates);
					exchangeRates = new ArrayList<>(rateList);
				}


				payment = new Payment();

				payment.setDebitAccountNumber(selectedAccount4.getAccountNumber());
				payment.setDebitIban(selectedAccount4.getIban());
				payment.setDebitBankCode(selectedAccount4.getBankCode());
				payment.setDebitOwner(selectedAccount4.getFirstName() + " " + selectedAccount4.getCurrency());

				payment.setCreditAccountNumber(otherAccount.getIban());
				payment.setCreditBankCode(otherAccount.getBankCode());
				payment.setCreditAddress1(otherAccount.getAddressLine1());
				payment.setCreditAddress2(otherAccount.getAddressLine2());
				payment.setCreditCity(otherAccount.getCity());
				payment.setCreditPostalCode(otherAccount.getPostalCode());
				payment.setCountry(selectedAccount4.getCurrency());
				payment.setBankIdentifier(otherAccount.getCurrency());

				payment.setInfo1(line1);
				payment.setInfo2(line2);


				payment.setDescription(String.valueOf(descriptionField.getText()));
				payment.setAmount(String.valueOf(amountField.getText()));
				payment.setCurrency(String.valueOf(currencyLabel.getText()));
				payment.setTitle(String.valueOf(titleView.getText()));
				int selectedRadioId = paymentGroup.getCheckedRadioButtonId();
				if (selectedRadioId != -1) {
					RadioButton button = findViewById(selectedRadioId);
					Bill bill = (Bill) button.getTag();
					if (bill != null) {

						if (!bill.getNumber().trim().equalsIgnoreCase("")) {
							payment.setBillNumber(bill.getNumber());
							payment.setBillName(bill.getName());
						}
					}
				}
				payment.setPayerAccount(nrRachunkuAdresata);
				payment.setPayerName(dekret);
				payment.setPayerAddress(odbiorca);

				Bundle paymentInfo = new Bundle();
				paymentInfo.putParcelable("payment", payment);
				paymentInfo.putString("typ", "own");
				// Exchange thresholds are passed only when the two accounts use different
				// currencies.
				if (!selectedAccount4.getCurrency().equalsIgnoreCase(otherAccount.getCurrency()))
					paymentInfo.putParcelableArrayList("progi", exchangeRates);
				final String fragmentName = "DETAILS";
				final u manager = n().a();
				final PaymentDetailsFragment paymentDetailsFragment = new PaymentDetailsFragment();
				Fade transition = new android.transition.Fade();

				transition.setDuration(300);

				paymentDetailsFragment.a(transition);
				paymentDetailsFragment.b(transition);
				paymentDetailsFragment.g(paymentInfo);


				manager.a(fragmentName);
				manager.a(clFragmentHost.getId(), paymentDetailsFragment).b();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}



		private void showDwPaymentDetails(String accnumberDw, String korespondent, String odbiorcaDw, IBAN iban, String exchangeJson, String line1, String line2) {
			try {
				hideKeyboard();

				// Unlike the own path, the JSON is always parsed and must be an array. Anything
				// that throws ends in the empty catch below, and the details screen is not opened.
				ExchangeRate[] rates = new Gson().fromJson(exchangeJson, ExchangeRate[].class);
				List<ExchangeRate> rateList = Arrays.asList(rates);
				ArrayList<ExchangeRate> exchangeRates = new ArrayList<>(rateList);
				payment = new Payment();

				payment.setDebitAccountNumber(selectedAccount4.getAccountNumber());
				payment.setDebitIban(selectedAccount4.getIban());
				payment.setDebitBankCode(selectedAccount4.getBankCode());
				payment.setDebitOwner(selectedAccount4.getFirstName() + " " + selectedAccount4.getCurrency());

				// Normalized before storing. For example, "ab12 34" becomes "AB1234".
				payment.setCreditAccountNumber(String.valueOf(recipientAccountField.getText()).toUpperCase().replaceAll(" ", ""));
				payment.setCreditName(iban.getNazwa());
				payment.setCountry(iban.getKraj());
				payment.setBankIdentifier(iban.getBic());
				payment.setDebitCurrency(selectedAccount4.getCurrency());
				payment.setInfo1(line1);
				payment.setInfo2(line2);
				payment.setCreditAddress1(String.valueOf(recipientNameField1.getText()));
				payment.setCreditAddress2(String.valueOf(recipientNameField2.getText()));
				payment.setDescription(String.valueOf(descriptionField.getText()));
				payment.setAmount(String.valueOf(amountField.getText()));
				payment.setCurrency(String.valueOf(currencyLabel.getText()));
				payment.setTitle(String.valueOf(titleView.getText()));
				int selectedRadioId = paymentGroup.getCheckedRadioButtonId();
				if (selectedRadioId != -1) {
					RadioButton button = findViewById(selectedRadioId);
					Bill bill = (Bill) button.getTag();
					if (bill != null) {
						if (!bill.getNumber().trim().equalsIgnoreCase("")) {

							payment.setBillNumber(bill.getNumber());
							payment.setBillName(bill.getName());
						}
					}
				}
				payment.setPayerAccount(accnumberDw);
				payment.setPayerName(korespondent);
				payment.setPayerAddress(odbiorcaDw);

				if (this.selectedContractor != null) {
					payment.setContractorId(String.valueOf(this.selectedContractor.getId()));
					payment.setContractorName(this.selectedContractor.getName());
					payment.setContractorAddress(this.selectedContractor.getAddress());
				} else {
					payment.setContractorId("");
					payment.setContractorName("");
					payment.setContractorAddress("");
				}

				Bundle paymentInfo = new Bundle();


				paymentInfo.putParcelable("payment", payment);
				paymentInfo.putString("typ", "dw");
				// Thresholds are always passed for "dw", whatever the currencies.
				paymentInfo.putParcelableArrayList("progi", exchangeRates);
				final String fragmentName = "DETAILS";
				final u manager = n().a();
				final PaymentDetailsFragment paymentDetailsFragment = new PaymentDetailsFragment();
				Fade transition = new android.transition.Fade();

				transition.setDuration(300);

				paymentDetailsFragment.a(transition);
				paymentDetailsFragment.b(transition);
				paymentDetailsFragment.g(paymentInfo);


				manager.a(fragmentName);
				manager.a(clFragmentHost.getId(), paymentDetailsFragment).b();

			} catch (Exception e) {
			}
		}


	}
