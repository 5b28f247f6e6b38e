/*
 * Fills in a transfer between the customer's own "RA" accounts: it picks sender and recipient
 * accounts, and collects the title, amount, date and a bill from a spinner before handing off to a
 * details screen. onViewCreated sets activity, builds the views in initViews, reads the "rachunek"
 * and "payment" arguments and then runs countAccounts. countAccounts tallies the accounts,
 * resolves sender and recipient according to activity.getTransferKind() and binds the submit
 * button. Bills come from the App.component.app() cache or, when it is empty, from
 * repository.fetchDocuments, and the spinner selection sets selectedBill. On submit, validateForm
 * runs and then either calculateCommission is called, whose '#'-separated reply becomes a Payment
 * for the details screen, or, for "zapisz_zdefiniowany", an Item goes to the save screen. Accounts
 * can be swapped through ChooseBillActivity, whose results return under request codes 9004 and
 * 9005.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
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
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ExchangeRate;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DecimalInputWatcher;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.SpinnerAdapter;

/**
 * Acts as the bill spinner's selection listener and as the DateSelectListener that
 * DataMenuFragment calls back with a chosen day; most state lives in fields filled by initViews
 * and countAccounts.
 */
public class PrzelewyWlasnyFragment extends Fragment implements AdapterView.OnItemSelectedListener, DataMenuFragment.DateSelectListener {
	private View view;
    /**
     * Resolved in initViews from the activity's przelewy_nav_host_fragment; submitTransfer and
     * saveDefinedTransfer use it to move to the next screen with a Bundle.
     */
    NavController navController;
	/**
	 * Cast from getActivity() in onViewCreated before anything else runs; it supplies the transfer
	 * kind and the defined, pending or prepared transfer that each branch of countAccounts reads.
	 */
	PrzelewyActivity activity;

    /**
     * Receives epoch milliseconds from the date dialog opened by showDateMenu and writes them back
     * through dateFormat, so the field always holds the yyyy-MM-dd text that onDateFieldClick and
     * onDateIconClick later parse again.
     */
    @Override
    public void onDateSelected(long data) {
		dateEdit.setText(dateFormat.format(new Date(data)));
    }

	private ImageView toolbarIcon;
	private TextView toolbarTitle;
	private FrameLayout toolbarMenu;

    /**
     * Chooses the toolbar title from the transfer kind, compared case-insensitively:
     * "zdefiniowany" and "zapisz_zdefiniowany" share one title, "oczekujacy" gets its own, and
     * every other kind, such as "nowy", "junior" or "historia", falls to the default. The menu is
     * hidden and the icon is tinted with the accent colour, and tapping it finishes the whole
     * activity instead of popping a single screen.
     */
    private void setupToolbar() {

		if(activity.getTransferKind().equalsIgnoreCase("zdefiniowany") || activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany"))
		{
			toolbarTitle.setText(getString(R.string.przelew_zdefiniowany));
		} else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
			toolbarTitle.setText(getString(R.string.modyfikacja_przelewu));
		} else
		{
			toolbarTitle.setText(getString(R.string.przelew_wlasny));
		}
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarIcon.setOnClickListener(this::onBackClick);
    }

	/**
	 * Wait dialog built once in initViews; both repository callbacks show it in refresh and
	 * dismiss it in setData.
	 */
	private Dialog progressDialog;

    /**
     * Requests the document list for the given channel and, once the callback reports success,
     * refills the spinner from the cached bill list. This runs only from onViewCreated when that
     * cache is null or empty.
     */
    private void loadBillsFromServer(String channelCode) {
		    App.component.repository().fetchDocuments(new ScreenHost<String>() {
			@Override
			public AppCompatActivity getHostActivity() {
				return activity;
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
			public void refresh() {
				// Guarded because the callback may run without a dialog having been built.
				if(progressDialog != null){
					progressDialog.show();
				}
			}

			@Override
			public Customer getUser() {
				return null;
			}

			@Override
			public MedicalRecord getCurrentPost() {
				return null;
			}

			@Override
			public MutableLiveData<Customer> getUserLiveData() {
				return null;
			}

			@Override
			public void setData(String result) {
				// Skips dismissal when the activity is finishing, so the dialog is not touched on
				// a window that is being torn down.
				if(progressDialog != null && !activity.isFinishing()){
					progressDialog.dismiss();
				}
				// Both the callback's own result and the session's last response must read "OK"
				// (any letter case) before the cache is trusted.
				if(result.equalsIgnoreCase("OK") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")){
					// An empty list after a successful fetch leaves the spinner without an adapter
					// and selectedBill stays null, which later makes onSubmitBillClick do nothing.
					if(App.component.app().getBills().size() > 0) {
						populateBillSpinner();
					}
				}
			}
		}, channelCode);
    }

    /**
     * Asks the server to calculate the commission for the current form and, on a usable reply,
     * continues to submitTransfer. typePayment is the selected bill's code passed from
     * onSubmitBillClick; the amount and currency are read straight from the amount field and the
     * currency label as text.
     */
    private void sendTransferRequest(String typePayment, String scope, String streetaddress, String recipientName, String recipientNameExtra, String recipientAddress, String recipientAddressExtra, String title, String bookingDate) {
        // The display number is sent without spaces, so "12 3456 7890" becomes "1234567890".
        String recipientAccountNO = recipientAccount.getDisplayNumber().replace(" ","");
        // Recipient name and address lines, title and booking date go in front of the callback,
        // and the sender number, an empty string, the stripped recipient number, amount, currency,
        // bill code, channel and streetaddress go after it, in that order.
        App.component.repository().calculateCommission(recipientName, recipientNameExtra, recipientAddress, recipientAddressExtra, title, bookingDate, new ScreenHost<String>() {
			@Override
			public AppCompatActivity getHostActivity() {
				return activity;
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
			public void refresh() {
				if(progressDialog != null){
					progressDialog.show();
				}
			}

			@Override
			public Customer getUser() {
				return null;
			}

			@Override
			public MedicalRecord getCurrentPost() {
				return null;
			}

			@Override
			public MutableLiveData<Customer> getUserLiveData() {
				return null;
			}

			@Override
			public void setData(String wynik) {
				if(progressDialog != null && !activity.isFinishing()){
					progressDialog.dismiss();
				}

				// A null or blank reply, or a session response other than "OK", ends the flow with
				// only the wait dialog dismissed.
				if(wynik != null && !wynik.trim().equalsIgnoreCase("") && App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    try {
                        // the response fields are separated by '#'
                        String[] parts =  wynik.split("#");
                        // With nine or more fields, parts 0, 1, 2, 4, 5, 6 and 8 are used and
                        // parts 3 and 7 are skipped. For "A#B#C#D#E#F#G#H#I", submitTransfer gets
                        // czyKraj A, recipientCode B, a third value made of the formatted A plus "
                        // B", escrow C, exchangeRange E, exchangeRangesMap F, currency G and
                        // waluta I.
                        if (parts.length >= 9) {
							submitTransfer(parts[0], parts[1], App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1], parts[2], parts[4], parts[5], parts[6], parts[8]);
						} else if (parts.length >= 7) {
							submitTransfer(parts[0], parts[1], App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1], parts[2], parts[4], parts[5], parts[6], "");
						} else {
							// Fewer than seven fields keeps only the first three; a reply with a
							// single field makes parts[1] throw, which the catch below absorbs, so
							// no navigation happens.
							submitTransfer(parts[0], parts[1], App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1], parts[2], "", "", "", "");
						}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
			}
		}, senderAccount.getNumber(), "", recipientAccountNO, amountEdit.getText() + "", currencyLabel.getText()+"", typePayment, channelCode, streetaddress);
    }

    /**
     * Turns the form and the parsed server fields into a Payment and navigates to the details
     * screen. The bundle carries "typ" = "own", "payment", "rachunek" and, only for a
     * cross-currency transfer, "progi".
     */
    private void submitTransfer(String czyKraj, String recipientCode, String streetaddress, String escrow, String exchangeRange, String exchangeRangesMap, String currency, String waluta) {
        try {
            // Needs inputMethodManager, which is set in onActivityCreated, and a live view; if
            // either is missing the exception ends up in the catch below and nothing is navigated.
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            Payment przelew = new Payment();

            ArrayList<ExchangeRate> progi_arraylist = new ArrayList<ExchangeRate>();

            // The thresholds arrive as a JSON array of ExchangeRate; a blank value leaves the list
            // empty. The Arrays.asList view is copied into an ArrayList because
            // putParcelableArrayList accepts only an ArrayList.
            if(!exchangeRange.trim().equalsIgnoreCase(""))
            {
                Gson gson = new Gson();
                ExchangeRate progi[] = gson.fromJson(exchangeRange, ExchangeRate[].class);
                List<ExchangeRate> progi_list = Arrays.asList(progi);
                progi_arraylist = new ArrayList<ExchangeRate>(progi_list);
            }


            // Mode is set only for "nowy", "junior" and "zdefiniowany"; the "zdefiniowany" branch
            // also copies the code and description of the defined transfer held by the activity.
            if(activity.getTransferKind().equalsIgnoreCase("nowy"))
            {
                przelew.setMode("nowy");
                przelew.setChannel("ME");
            } else if(activity.getTransferKind().equalsIgnoreCase("junior"))
            {
                przelew.setMode("junior");
                przelew.setChannel("ME");
            } else if(activity.getTransferKind().equalsIgnoreCase("zdefiniowany"))
            {
                przelew.setSenderCurrency(activity.getDefinedTransfer().getCode());
                przelew.setDescription(activity.getDefinedTransfer().getDescription());
                przelew.setMode("zdefiniowany");
                przelew.setChannel(activity.getDefinedTransfer().getChannel());
            }

            przelew.setSenderNumber(senderAccount.getNumber());
            przelew.setSenderDisplayNumber(senderAccount.getDisplayNumber());
            przelew.setSenderName(senderAccount.getName());
            // Stored as one display string, the balance followed by a space and the currency code.
            przelew.setSenderBalance(senderAccount.getBalance()+" "+senderAccount.getCurrency());
            przelew.setRecipientDisplayNumber(recipientAccount.getDisplayNumber());
            przelew.setRecipientName(recipientAccount.getName());
            przelew.setRecipientHolderName1(recipientAccount.getOwnerLine1());
            przelew.setRecipientHolderName2(recipientAccount.getOwnerLine2());
            przelew.setRecipientHolderAddress1(recipientAccount.getOwnerLine3());
            przelew.setRecipientHolderAddress2(recipientAccount.getOwnerLine4());
            przelew.setSenderCurrency(senderAccount.getCurrency());
            przelew.setRecipientCurrency(recipientAccount.getCurrency());
            przelew.setRateInfo(exchangeRangesMap);
            przelew.setRateDetails(currency);
            przelew.setTitle(titleEdit.getText()+"");
            przelew.setAmount(amountEdit.getText()+"");
            przelew.setCurrency(currencyLabel.getText()+"");
            przelew.setDate(dateEdit.getText()+"");
			// Bill fields are left unset when no bill was selected.
			if(selectedBill != null) {
                przelew.setBillCode(selectedBill.getCode());
                przelew.setBillName(selectedBill.getName());
            }
            przelew.setTransferType("wlasny");
            // The first two server fields and the combined third value from sendTransferRequest
            // are kept on the payment as result code, number and description.
            przelew.setResultCode(czyKraj);
            przelew.setResultNumber(recipientCode);
            przelew.setResultDescription(streetaddress);
            przelew.setChannel("ME");
            przelew.setAdditionalInfo(waluta);
            przelew.setDebitCurrency(senderAccount.getCurrency());
            przelew.setCreditCurrency(recipientAccount.getCurrency());
            Bundle bundle = new Bundle();
            bundle.putString("typ","own");

            // The comparison ignores case, so a PLN sender and a "pln" recipient count as the same
            // currency and no thresholds are passed.
            if(!senderAccount.getCurrency().equalsIgnoreCase(recipientAccount.getCurrency())) {
                bundle.putParcelableArrayList("progi", progi_arraylist);
            }

            bundle.putParcelable("payment",przelew);
			bundle.putParcelable("rachunek", senderAccount);

			navController.navigate(R.id.action_przelewyWlasnyFragment_to_przelewSzczegolyFragment, bundle);

        }catch(Exception e)
        {
            // Any failure while building the payment or navigating is only printed, leaving the
            // user on this form.
            e.printStackTrace();
        }
    }

	/**
	 * Writes one account into either the sender block or the recipient block; a null account
	 * changes nothing. The balance is rendered by setAmountText into the view found by id under
	 * the activity's decor view, using textColor, which initViews reads from the theme.
	 */
	private void showAccount(MedicalRecord account, boolean isSenderAccount) {
		if (account != null) {
			if (isSenderAccount) {
				senderNameText.setText(account.getName());
                senderDecreeText.setText(App.component.clock().formatAccountNumber(account.getDisplayNumber()));
				App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.przelew_wlasny_rachunek_nadawcy_change_saldo);
			} else {
                recipientNameText.setText(account.getName());
                recipientDecreeText.setText(App.component.clock().formatAccountNumber(account.getDisplayNumber()));
				App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.przelew_wlasny_rachunek_odbiorcy_change_saldo);
			}
		}
	}

	private String defaultText = "";
	/**
	 * Fallback text colour; initViews replaces it with the theme's text2pom attribute before any
	 * account is shown.
	 */
	private String textColor = "#414141";
	int themeStyle = R.style.LightTheme;
	/**
	 * The order matters: activity must be set before initViews because setupToolbar reads the
	 * transfer kind, and initViews must create the views before countAccounts fills them.
	 * bindClickListeners comes after countAccounts because it reads the account tallies.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.view = view;
		activity = (PrzelewyActivity) getActivity();
        initViews(view);

        // Each argument is read in its own try, so a failure to read "rachunek" still lets
        // "payment" be read.
        if(getArguments() != null) {
            try {
                senderAccount = getArguments().getParcelable("rachunek");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                paymentData = getArguments().getParcelable("payment");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        countAccounts();

        bindClickListeners();
        realizationTypeSpinner.setOnItemSelectedListener(this);
        // Set before any server call, because both the bill fetch and the commission request send
        // this channel.
        channelCode = "ME";
        // Three cases: a non-empty cached list fills the spinner at once and returns; a null cache
        // is replaced by an empty list and then fetched; an empty but non-null cache is fetched as
        // it is.
        if(App.component.app().getBills() != null) {
            if(App.component.app().getBills().size() > 0) {
                populateBillSpinner();
                return;
            }
        } else {
			App.component.app().setBills(new ArrayList<Bill>());
        }
        loadBillsFromServer(channelCode);
	}

	private MedicalRecord senderAccount;
	private MedicalRecord recipientAccount;
    private Payment paymentData = null;
	private String senderNumber;
	/**
	 * Holds the last alert built by validateForm; the lifecycle methods dismiss it so it does not
	 * outlive the screen.
	 */
	private Dialog currentDialog = null;
	/**
	 * Filled in the same order as the cached bills, so a spinner position in onItemSelected is
	 * also an index into App.component.app().getBills().
	 */
	private ArrayList<String> billNames = new ArrayList<>();
    /**
     * Defaults to the first cached bill in populateBillSpinner and is replaced on each spinner
     * selection; onSubmitBillClick needs it to be non-null.
     */
    private Bill selectedBill = null;
    private ConfirmDialogParams messageDialog = null;

	/**
	 * Picks a recipient among visible "RA" accounts other than the sender, so senderAccount must
	 * already be set. With paymentData, the first account whose space-stripped display number
	 * equals the payment's recipient is taken. Without it, the qualifying accounts are counted to
	 * decide whether the recipient picker stays visible, and then the first qualifying one is
	 * taken.
	 */
	private void selectDefaultRecipient() {
		MedicalRecord found = null;
        if (paymentData != null) {
            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (
						account.getType().equalsIgnoreCase("RA")
								&& !account.isHidden()
								&& !account.getNumber().equalsIgnoreCase(senderAccount.getNumber())
								&& account.getDisplayNumber().replaceAll(" ", "").equalsIgnoreCase(paymentData.getRecipientDisplayNumber())
				)
                {
                    found = account;
                    break;
                }
            }
        }
        else {
			// With API version 10 or higher, a non-PLN sender qualifies PLN accounts and accounts
			// in its own currency, while a PLN sender qualifies all of them; below 10 only PLN
			// accounts count. Example: an EUR sender with other accounts in PLN, USD and EUR at
			// version 10 gives a count of 2, so the picker stays visible.
			int mozliwychRachunkow = 0;
			for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
				if (account.getType().equalsIgnoreCase("RA") && !account.isHidden() && !account.getNumber().equalsIgnoreCase(senderAccount.getNumber())) {
					if (App.component.app().getApiVersion() >= 10) {
						if (
								!senderAccount.getCurrency().equalsIgnoreCase("PLN")
										&& (
										account.getCurrency().equalsIgnoreCase("PLN")
												|| account.getCurrency().equalsIgnoreCase(senderAccount.getCurrency())
								)
						) {
							mozliwychRachunkow++;
						}
						else if (senderAccount.getCurrency().equalsIgnoreCase("PLN")) {
							mozliwychRachunkow++;
						}
					} else {
						if (account.getCurrency().equalsIgnoreCase("PLN")) {
							mozliwychRachunkow++;
						}
					}
				}
			}
			// With at most one possible recipient there is nothing to choose, so the frame is
			// hidden and its click listener removed.
			if (mozliwychRachunkow <= 1) {
				recipientFrame.setVisibility(View.INVISIBLE);
				recipientFrame.setOnClickListener(null);
			}

			// At version 10 or higher the rule matches the count above. Below 10, any account
			// qualifies when the sender is in PLN; otherwise only PLN accounts qualify.
			for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
				if (account.getType().equalsIgnoreCase("RA") && !account.isHidden() && !account.getNumber().equalsIgnoreCase(senderAccount.getNumber())) {
					if (App.component.app().getApiVersion() >= 10) {
						if (
								senderAccount.getCurrency().equalsIgnoreCase("PLN")
										|| account.getCurrency().equalsIgnoreCase("PLN")
										|| account.getCurrency().equalsIgnoreCase(senderAccount.getCurrency())
						) {
							found = account;
							break;
						}
					} else {
						if (senderAccount.getCurrency().equalsIgnoreCase("PLN") || account.getCurrency().equalsIgnoreCase("PLN")) {
							found = account;
							break;
						}
						// a candidate that does not match is skipped and the next one is tried
						continue;
					}
				}
			}
		}
		// When nothing qualifies, recipientAccount keeps its earlier value and the recipient block
		// is not redrawn.
		if (found == null) {
			return;
		}
		showAccount(found, false);
		recipientAccount = found;
	}

    /**
     * Rebuilds the spinner from the cached bills, makes the first bill the default selection and
     * clears billNames first, so a repeated call does not duplicate entries.
     */
    private void populateBillSpinner() {
        if (App.component.app().getBills().size() > 0) {
            selectedBill = App.component.app().getBills().get(0);
            billNames.clear();
            for (Bill item : App.component.app().getBills()) {
                billNames.add(item.getName());
            }
            SpinnerAdapter<String> spinnerAdapter = new SpinnerAdapter<>(activity.getApplicationContext(), billNames);
            realizationTypeSpinner.setAdapter(spinnerAdapter);
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first failure: the defined-transfer name
     * (only for "zapisz_zdefiniowany"), then the title, then sender and recipient being the same
     * account, then an empty amount, then the parsed amount. On failure an alert with the matching
     * message is prepared and the offending field gets focus; true is returned only when every
     * check passes.
     */
    private boolean validateForm() {
		MyNewEditText errorField;
        String errorMessage = "";
		if (activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany") && definedTitleEdit.getText().toString().trim().equalsIgnoreCase("")) {
            errorField = definedTitleEdit;
            errorMessage = getString(R.string.nazwa_pusta);
            // A new dialog is built only when none is showing, so repeated taps do not stack
            // alerts.
            if (currentDialog == null || !currentDialog.isShowing()) {
                currentDialog = AppUtils.createAlertDialog(buildMessageDialog(errorMessage));
                activity.styleDialog(currentDialog);
            }
		}

		else if (titleEdit.getText().toString().trim().equalsIgnoreCase("")) {
            errorField = titleEdit;
            errorMessage = getString(R.string.tytul_pusty);
            if (currentDialog == null || !currentDialog.isShowing()) {
                currentDialog = AppUtils.createAlertDialog(buildMessageDialog(errorMessage));
                activity.styleDialog(currentDialog);
            }
        }

		else if (recipientAccount != null && senderAccount.getNumber().equalsIgnoreCase(recipientAccount.getNumber())) {
            errorField = titleEdit;
            errorMessage = getString(R.string.operacja_na_ten_sam_rachunek);
            if (currentDialog == null || !currentDialog.isShowing()) {
                currentDialog = AppUtils.createAlertDialog(buildMessageDialog(errorMessage));
                activity.styleDialog(currentDialog);
            }
        }

        else if (amountEdit.getText().toString().trim().equalsIgnoreCase("")) {
            errorField = amountEdit;
            errorMessage = getString(R.string.kwota_pusta);
            if (currentDialog == null || !currentDialog.isShowing()) {
                currentDialog = AppUtils.createAlertDialog(buildMessageDialog(errorMessage));
                activity.styleDialog(currentDialog);
            }
        }
		else {
			try {
				// Commas become dots and all whitespace is removed before parsing: "1 234,50"
				// becomes "1234.50" and parses to 1234.5. "0,00" fails the positive check below,
				// and text such as "12,3,4" throws and is reported as an invalid amount.
				Float amount = Float.valueOf(String.valueOf(amountEdit.getText()).replace(",", ".").replaceAll("\\s",""));
				if (amount <= 0.0f) {
					errorField = amountEdit;
					errorMessage = getString(R.string.kwota_wieksza_od_0);
					if (currentDialog == null || !currentDialog.isShowing()) {
						currentDialog = AppUtils.createAlertDialog(buildMessageDialog(errorMessage));
						activity.styleDialog(currentDialog);
					}
				} else {
					return true;
				}
			} catch (Exception ex) {
				errorField = amountEdit;
				errorMessage = getString(R.string.wprowadzono_bledna_kwote);
				if (currentDialog == null || !currentDialog.isShowing()) {
					currentDialog = AppUtils.createAlertDialog(buildMessageDialog(errorMessage));
					activity.styleDialog(currentDialog);
				}
			}
        }
		// Every branch that reaches this point has assigned errorField; only the valid amount
		// returns early with true.
		errorField.requestFocus();
		return false;
	}

	/**
	 * Bound only for the "zapisz_zdefiniowany" kind through bindDefinedSubmit; after validation it
	 * saves a defined transfer instead of requesting a commission.
	 */
	private void onSubmitClick(View view) {
		if (validateForm()) {
			saveDefinedTransfer();
		}
	}
	private MyAmountTextView senderAmount, recipientAmount;

	private TextView senderNameText, senderDecreeText, recipientNameText, recipientDecreeText;
	private ConstraintLayout senderChangeItem, recipientChangeItem;
	private ImageView senderIcon, recipientIcon;
	private TextView amountLabel;
	private MyNewEditText amountEdit;
	private TextView currencyLabel;
	private TextView moreDetailsButton;
	private ImageView moreDetailsIcon;

	private TextInputLayout dateLayout;
	private EditText dateEdit;
	private TextView dateLabel;
	private Spinner realizationTypeSpinner;
	private TextView realizationTypeLabel, realizationTypeDetails;
	private MyNewEditText titleEdit;
	private TextView titleSizeText;
	private TextView definedTitleLabel;
	private MyNewEditText definedTitleEdit;
    private FrameLayout senderFrame, recipientFrame;
	private MyNewButton submitButton;

    private CardView taxDescriptionItem;
    private TextView taxDescription;

    private RelativeLayout step1Layout;
    private RelativeLayout step2Layout;
    private RelativeLayout step3Layout;

    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;

    private TextView step1Label;
    private TextView step2Label;
    private TextView step3Label;

    private static final Pattern htmlTagPattern = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ?
            null : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");

    /**
     * Obtained in onActivityCreated; submitTransfer, saveDefinedTransfer, onStop and onDestroyView
     * use it to hide the keyboard.
     */
    private InputMethodManager inputMethodManager;
    private ConstraintLayout qrRoot;
    /**
     * Resolves the navigation controller, the wait dialog, the theme-based text colour and every
     * view, and applies the accent tints. It needs activity to be set, and must run before
     * countAccounts and bindClickListeners, which use these views.
     */
    private void initViews(View rootView) {
        this.navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);
		themeStyle = R.style.LightTheme;
		// If resolving the theme throws, LightTheme is kept.
		try {
			themeStyle = App.component.clock().resolveThemeResId(activity);
		} catch (Exception ex) { };
		// The text2pom attribute is read from the resolved style as a colour string for
		// setAmountText; the TypedArray is recycled right after, as the framework requires.
		TypedArray attributes =activity.getTheme().obtainStyledAttributes(themeStyle,new int[]{R.attr.text2pom});
		textColor = attributes.getString(0);
		attributes.recycle();

        qrRoot = rootView.findViewById(R.id.przelew_qr_root);
        toolbarIcon = rootView.findViewById(R.id.new_toolbar_image);
        toolbarTitle = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
		// setupToolbar reads activity.getTransferKind(), so activity must already be set.
		setupToolbar();

        step1Layout = rootView.findViewById(R.id.krok1_rl);
        step2Layout = rootView.findViewById(R.id.krok2_rl);
        step3Layout = rootView.findViewById(R.id.krok3_rl);

        step1Text = rootView.findViewById(R.id.krok1_rl_text);
        step2Text = rootView.findViewById(R.id.krok2_rl_text);
        step3Text = rootView.findViewById(R.id.krok3_rl_text);
        step1Label = rootView.findViewById(R.id.krok1_text);
        step2Label = rootView.findViewById(R.id.krok2_text);
        step3Label = rootView.findViewById(R.id.krok3_text);
        // Colours the step indicators so that step 1 shows as the current one.
        applyStepColors();

        taxDescriptionItem = rootView.findViewById(R.id.przelew_podatkowy_zdefiniowany_opis_item);
        taxDescription = rootView.findViewById(R.id.przelew_podatkowy_zdefiniowany_opis);

        senderChangeItem = rootView.findViewById(R.id.przelew_wlasny_rachunek_nadawcy_change_item);
        // The backgrounds of both change items are cast to GradientDrawable and given a 3-pixel
        // accent-coloured stroke, so the layout must supply a shape drawable here.
        GradientDrawable drawable = ((GradientDrawable) senderChangeItem.getBackground());
        drawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
        senderDecreeText = rootView.findViewById(R.id.przelew_wlasny_rachunek_nadawcy_change_dekret);
        senderAmount = rootView.findViewById(R.id.przelew_wlasny_rachunek_nadawcy_change_saldo);

        senderFrame = rootView.findViewById(R.id.przelew_wlasny_rachunek_nadawcy_change_frame);
        senderIcon = rootView.findViewById(R.id.przelew_wlasny_rachunek_nadawcy_change_image);
        DrawableCompat.setTint(senderIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());

        senderNameText = rootView.findViewById(R.id.przelew_wlasny_rachunek_nadawcy_change_nazwa);

        recipientChangeItem = rootView.findViewById(R.id.przelew_wlasny_rachunek_odbiorcy_change_item);
        drawable = ((GradientDrawable) recipientChangeItem.getBackground());
        drawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
        recipientNameText = rootView.findViewById(R.id.przelew_wlasny_rachunek_odbiorcy_change_nazwa);
        recipientDecreeText = rootView.findViewById(R.id.przelew_wlasny_rachunek_odbiorcy_change_dekret);
        recipientAmount = rootView.findViewById(R.id.przelew_wlasny_rachunek_odbiorcy_change_saldo);
        recipientFrame = rootView.findViewById(R.id.przelew_wlasny_rachunek_odbiorcy_change_frame);
        recipientIcon = rootView.findViewById(R.id.przelew_wlasny_rachunek_odbiorcy_change_image);
        DrawableCompat.setTint(recipientIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());

        titleSizeText = rootView.findViewById(R.id.przelew_wlasny_tytul_size);

        titleEdit = rootView.findViewById(R.id.przelew_wlasny_tytul_edit);
		// Updates the length counter after every edit, for example "Rent" shows "4/140"; it only
		// displays the count and does not stop longer input.
		titleEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				titleSizeText.setText(s.toString().length() + "/140");
			}
		});

        amountLabel = rootView.findViewById(R.id.przelew_wlasny_kwota_label);
        amountEdit = rootView.findViewById(R.id.przelew_wlasny_kwota_edit);
        currencyLabel = rootView.findViewById(R.id.przelew_wlasny_kwota_edit_waluta);

        moreDetailsButton = rootView.findViewById(R.id.przelew_wlasny_wiecej_szczegolow);
        moreDetailsButton.setTextColor(ThemeColors.getInstance().getAccentColor());
        moreDetailsIcon = rootView.findViewById(R.id.przelew_wlasny_wiecej_szczegolow_image);
        DrawableCompat.setTint(moreDetailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());

        dateLabel = rootView.findViewById(R.id.przelew_wlasny_data_label);
        dateLayout = rootView.findViewById(R.id.przelew_wlasny_data_til);
        dateLayout.setEndIconDrawable(R.drawable.ic_icon_kalendarz);
        dateLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(dateLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        dateEdit = rootView.findViewById(R.id.przelew_wlasny_data_edit);
        // TYPE_NULL keeps the soft keyboard away, so the date is only changed through the dialog
        // opened by the click handlers.
        dateEdit.setInputType(InputType.TYPE_NULL);

        realizationTypeLabel = rootView.findViewById(R.id.przelew_wlasny_typ_realizacji_label);
        realizationTypeSpinner = rootView.findViewById(R.id.przelew_wlasny_typ_realizacji_spinner);
        // The spinner background is a LayerDrawable, and only its layer at index 1 takes the
        // accent tint.
        LayerDrawable layerDrawable1 = (LayerDrawable) realizationTypeSpinner.getBackground();
        DrawableCompat.setTint(layerDrawable1.getDrawable(1), ThemeColors.getInstance().getAccentColor());
        realizationTypeDetails = rootView.findViewById(R.id.przelew_wlasny_typ_realizacji_details);

        submitButton = rootView.findViewById(R.id.przelew_wlasny_button);

        definedTitleLabel = rootView.findViewById(R.id.przelew_wlasny_tytul_zdefiniowanego_label);
        definedTitleEdit = rootView.findViewById(R.id.przelew_wlasny_tytul_zdefiniowanego);
    }

    private String channelCode;

    /**
     * Beyond counting, this performs the whole initial account setup. It tallies visible "RA"
     * accounts by currency and flags, attaches the amount watcher, sets today's date, then
     * resolves and shows sender and recipient for the current transfer kind. It finally binds the
     * matching submit handler, except that "zapisz_zdefiniowany" returns after binding its own and
     * an unknown kind returns with none.
     */
    private void countAccounts() {
        for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
            if (account.getType().equalsIgnoreCase("RA") && !account.isHidden())
            {
                if(account.getCurrency().equalsIgnoreCase("PLN")) {
                    // plnAccountCount decides below and in bindClickListeners whether the
                    // recipient picker is shown and clickable.
                    plnAccountCount++;
                } else { // walutowy
                    foreignAccountCount++;
                }

                // An account with any of the three source flags counts once; this tally controls
                // the sender picker in the same way.
                if (account.isPrimarySource() || account.isSecondarySource() || account.isAdditionalSource()) {
                    savingsAccountCount++;
                }

                if (account.isActive()){
                    activeAccountCount++;
                }

                if(account.isCard())
                    creditAccountCount++;
            }
        }

        for(MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
            if(account.getType().equalsIgnoreCase("RA")) {
                if((App.component.app().findActiveItem().isSecondaryProfile() || !account.isPrimarySource()) && (!App.component.app().findActiveItem().isSecondaryProfile() || !account.isSecondarySource())) {
                    if (account.isCard()) {
                        if (!account.getCurrency().equalsIgnoreCase("PLN")) {
                            App.component.app().getApiVersion();
                        }
                    }
                }
            }
        }

        // Attached here, before the branches below may pre-fill the amount from paymentData, so
        // the watcher also sees that text.
        amountEdit.addTextChangedListener(new DecimalInputWatcher(amountEdit, activity));

		// Today's date, in the same pattern that the date handlers parse.
		dateEdit.setText(dateFormat.format(new Date()));

        // Only for a fresh form: one or fewer candidate accounts make the picker pointless, so its
        // frame is made invisible.
        if(paymentData == null) {
            if (savingsAccountCount <= 1) {
                senderFrame.setVisibility(View.INVISIBLE);
            }
            if (plnAccountCount <= 1) {
                recipientFrame.setVisibility(View.INVISIBLE);
            }
        }

        // For "nowy" with paymentData, the sender is the first visible "RA" account whose display
        // number equals the payment's sender account exactly and that has a source or card flag;
        // the recipient is matched by display number. Without paymentData, the sender is the first
        // visible primary source (secondary for a secondary profile) or, from API version 10, the
        // first card account met first in list order.
        if(activity.getTransferKind().equalsIgnoreCase("nowy"))
        {
            taxDescriptionItem.setVisibility(View.GONE);

            if (paymentData != null) {
                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    // RACHUNKI NADAWCY
                    if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
                        if (account.getDisplayNumber().equalsIgnoreCase(paymentData.getSenderAccount())) {
                            if (account.isPrimarySource() || account.isSecondarySource() || account.isCard()) {
                                senderAccount = account;
                                break;
                            }
                        }
                    }
                }
                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
                        if (account.getDisplayNumber().equalsIgnoreCase(paymentData.getRecipientDisplayNumber())) {
                            recipientAccount = account;
                            break;
                        }
                    }
                }
                amountEdit.setText(paymentData.getAmount());
                titleEdit.setText(paymentData.getTitle());
            } else {
                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    // RACHUNKI NADAWCY
                    if (account.getType().equalsIgnoreCase("RA") && !account.isHidden()) {
                        if ((!App.component.app().findActiveItem().isSecondaryProfile() && account.isPrimarySource()) || (App.component.app().findActiveItem().isSecondaryProfile() && account.isSecondarySource())) {
                            senderAccount = account;
                            break;
                        } else if (account.isCard()) {
                            if (App.component.app().getApiVersion() >= 10) {
                                senderAccount = account;
                                break;
                            }
                        }
                    }
                }
            }

            // selectDefaultRecipient runs only once the sender is known, because it excludes the
            // sender's own number.
            if(senderAccount != null) {
                showAccount(senderAccount, true);
                senderNumber = senderAccount.getNumber();
                currencyLabel.setText(senderAccount.getCurrency());
                selectDefaultRecipient();
            }
            else
                activity.finish();

            if(recipientAccount != null)
                showAccount(recipientAccount, false);
        }
        else if(activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {

            // For "zdefiniowany", the defined transfer from the activity fixes both accounts: the
            // sender by space-stripped number and the recipient by space-stripped display number.
            // If either is missing, the activity goes back. The pickers are hidden because these
            // accounts cannot be changed.
            if(activity.getDefinedTransfer() != null)
            {
                taxDescriptionItem.setVisibility(View.VISIBLE);
                taxDescription.setText(activity.getDefinedTransfer().getDescription());

                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    if (account.getType().equalsIgnoreCase("RA")) {
                        if (account.getNumber().replaceAll(" ","").equalsIgnoreCase(activity.getDefinedTransfer().getSenderNumber())) {
                            senderAccount = account;
                            break;
                        }
                    }
                }

                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    if (account.getType().equalsIgnoreCase("RA")) {
                        if (account.getDisplayNumber().replaceAll(" ","").equalsIgnoreCase(activity.getDefinedTransfer().getRecipientNumber())) {
                            recipientAccount = account;
                            break;
                        }
                    }
                }

                if(senderAccount == null || recipientAccount == null)
                {
                    activity.onBackPressed();
                } else {
                    if(senderAccount != null)
                    {
                        showAccount(senderAccount, true);
                        senderNumber = senderAccount.getNumber();
                        currencyLabel.setText(senderAccount.getCurrency());
                    }
                    else
                        activity.finish();

                    if(recipientAccount != null)
                        showAccount(recipientAccount, false);
                }

                senderFrame.setVisibility(View.GONE);
                recipientFrame.setVisibility(View.GONE);

                // The four title parts are joined with no separator, so "ABC", "DEF", "" and ""
                // give "ABCDEF"; an all-blank result leaves the title field as it was.
                String value = "";
                if(!activity.getDefinedTransfer().getTitlePart1().equalsIgnoreCase(""))
                    value += activity.getDefinedTransfer().getTitlePart1();
                if(!activity.getDefinedTransfer().getTitlePart2().equalsIgnoreCase(""))
                    value += activity.getDefinedTransfer().getTitlePart2();

                if(!activity.getDefinedTransfer().getTitlePart3().equalsIgnoreCase(""))
                    value += activity.getDefinedTransfer().getTitlePart3();

                if(!activity.getDefinedTransfer().getTitlePart4().equalsIgnoreCase(""))
                    value += activity.getDefinedTransfer().getTitlePart4();

                if(!value.trim().equalsIgnoreCase(""))
                    titleEdit.setText(value);
            } else {
				activity.onBackPressed();
			}

        } else if(activity.getTransferKind().equalsIgnoreCase("oczekujacy"))
        {
            // For "oczekujacy", the same matching and title assembly as the defined branch, using
            // the activity's pending transfer instead.
            if(activity.getPendingTransfer() != null) {

                taxDescriptionItem.setVisibility(View.GONE);

                    for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                        if (account.getType().equalsIgnoreCase("RA")) {
                            if (account.getNumber().replaceAll(" ","").equalsIgnoreCase(activity.getPendingTransfer().getSenderNumber())) {
                                senderAccount = account;
                                break;
                            }
                        }
                    }

                    for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                        if (account.getType().equalsIgnoreCase("RA")) {
                            if (account.getDisplayNumber().replaceAll(" ","").equalsIgnoreCase(activity.getPendingTransfer().getRecipientNumber())) {
                                recipientAccount = account;
                                break;
                            }
                        }
                    }

                if(senderAccount == null || recipientAccount == null)
                {
                    activity.onBackPressed();
                } else {
                    if(senderAccount != null)
                    {
                        showAccount(senderAccount, true);
                        senderNumber = senderAccount.getNumber();
                        currencyLabel.setText(senderAccount.getCurrency());
                    }
                    else
                        activity.finish();

                    if(recipientAccount != null)
                        showAccount(recipientAccount, false);
                }

                senderFrame.setVisibility(View.GONE);
                recipientFrame.setVisibility(View.GONE);

                String value = "";
                if(!activity.getPendingTransfer().getTitlePart1().equalsIgnoreCase(""))
                    value += activity.getPendingTransfer().getTitlePart1();
                if(!activity.getPendingTransfer().getTitlePart2().equalsIgnoreCase(""))
                    value += activity.getPendingTransfer().getTitlePart2();

                if(!activity.getPendingTransfer().getTitlePart3().equalsIgnoreCase(""))
                    value += activity.getPendingTransfer().getTitlePart3();

                if(!activity.getPendingTransfer().getTitlePart4().equalsIgnoreCase(""))
                    value += activity.getPendingTransfer().getTitlePart4();

                if(!value.trim().equalsIgnoreCase(""))
                    titleEdit.setText(value);

            } else {
				activity.onBackPressed();
			}

        } else if(activity.getTransferKind().equalsIgnoreCase("historia"))
        {
            // For "historia", the presence check is on the activity's defined transfer, while both
            // accounts and the title come from paymentData; paymentData must therefore be non-null
            // whenever this branch runs.
            if (activity.getDefinedTransfer() != null) {
                taxDescriptionItem.setVisibility(View.GONE);
                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    if (account.getType().equalsIgnoreCase("RA")) {
                        if (account.getNumber().replaceAll(" ","").equalsIgnoreCase(paymentData.getSenderAccount())) {
                            senderAccount = account;
                            break;
                        }
                    }
                }
                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    if (account.getType().equalsIgnoreCase("RA")) {
                        if (account.getDisplayNumber().replaceAll(" ","").equalsIgnoreCase(paymentData.getRecipientDisplayNumber())) {
                            recipientAccount = account;
                            break;
                        }
                    }
                }

                if (senderAccount == null || recipientAccount == null) {
                    activity.onBackPressed();
                } else {
                    if (senderAccount != null) {
                        showAccount(senderAccount, true);
                        senderNumber = senderAccount.getNumber();
                        currencyLabel.setText(senderAccount.getCurrency());
                    } else
                        activity.finish();

                    if (recipientAccount != null)
                        showAccount(recipientAccount, false);
                }

                senderFrame.setVisibility(View.GONE);
                recipientFrame.setVisibility(View.GONE);

                if (!paymentData.getTitle().trim().equalsIgnoreCase(""))
                    titleEdit.setText(paymentData.getTitle());
            } else {
					activity.onBackPressed();
				}
        }
        else if(activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany"))
        {
            definedTitleLabel.setVisibility(View.VISIBLE);
            definedTitleEdit.setVisibility(View.VISIBLE);
            taxDescriptionItem.setVisibility(View.GONE);

            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA")) {
                    if (account.getDisplayNumber().replaceAll(" ","").equalsIgnoreCase(paymentData.getSenderAccount())) {
                        senderAccount = account;
                        break;
                    }
                }
            }

            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                if (account.getType().equalsIgnoreCase("RA")) {
                    if (account.getDisplayNumber().replaceAll(" ","").equalsIgnoreCase(paymentData.getRecipientDisplayNumber())) {
                        recipientAccount = account;
                        break;
                    }
                }
            }

            if(senderAccount == null || recipientAccount == null)
            {
                activity.onBackPressed();
            } else {
                if(senderAccount != null)
                {
                    showAccount(senderAccount, true);
                    senderNumber = senderAccount.getNumber();
                }
                else
                    activity.finish();

                if(recipientAccount != null)
                    showAccount(recipientAccount, false);
            }

            senderFrame.setVisibility(View.GONE);
            recipientFrame.setVisibility(View.GONE);
            moreDetailsButton.setVisibility(View.GONE);
            moreDetailsIcon.setVisibility(View.GONE);
            currencyLabel.setVisibility(View.GONE);
            amountEdit.setVisibility(View.GONE);
            amountLabel.setVisibility(View.GONE);

            // Binds the save handler and returns, so bindSubmitListener at the end of this method
            // is not reached for this kind.
            bindDefinedSubmit();
            return;

        } else if(activity.getTransferKind().equalsIgnoreCase("junior"))
        {
            taxDescriptionItem.setVisibility(View.GONE);

            if(activity.getPayment() != null) {

                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    // RACHUNKI NADAWCY
                    if (account.getType().equalsIgnoreCase("RA")) {
                        if (!account.isHidden()) {
                            // The sender must differ from the payment's recipient; the recipient
                            // number is stripped of spaces before the comparison.
                            if (!account.getDisplayNumber().equalsIgnoreCase(activity.getPayment().getRecipientDisplayNumber().replaceAll(" ",""))) {
                                if (account.isPrimarySource() || account.isSecondarySource() || account.isCard()) {
                                    senderAccount = account;
                                    break;
                                }
                            }
                        }
                    }
                }

                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    if (account.getType().equalsIgnoreCase("RA")) {
                        if (account.getDisplayNumber().replaceAll(" ","").equalsIgnoreCase(activity.getPayment().getRecipientDisplayNumber().replaceAll(" ",""))) {
                            recipientAccount = account;
                            break;
                        }
                    }
                }

                if(senderAccount == null || recipientAccount == null)
                {
                    activity.onBackPressed();
                } else {
                    if(senderAccount != null)
                    {
                        showAccount(senderAccount, true);
                        senderNumber = senderAccount.getNumber();
                        currencyLabel.setText(senderAccount.getCurrency());
                    }
                    else
                        activity.finish();

                    if(recipientAccount != null)
                        showAccount(recipientAccount, false);
                }

                recipientFrame.setVisibility(View.GONE);
                if (!activity.getPayment().getTitle().trim().equalsIgnoreCase(""))
                    titleEdit.setText(activity.getPayment().getTitle());
            }

            if(paymentData != null)
            {
                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    // RACHUNKI NADAWCY
                    if (account.getType().equalsIgnoreCase("RA")) {
                        if (!account.isHidden()) {
                            if (account.getDisplayNumber().replaceAll(" ","").equalsIgnoreCase(paymentData.getSenderAccount().replaceAll(" ",""))){
                                if (account.isPrimarySource() || account.isSecondarySource() || account.isCard()) {
                                    senderAccount = account;
                                    break;
                                }
                            }
                        }
                    }
                }

                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                    if (account.getType().equalsIgnoreCase("RA")) {
                        if (account.getDisplayNumber().replaceAll(" ","").equalsIgnoreCase(paymentData.getRecipientDisplayNumber().replaceAll(" ",""))) {
                            recipientAccount = account;
                            break;
                        }
                    }
                }

                if(senderAccount == null || recipientAccount == null)
                {
                    activity.onBackPressed();
                } else {
                    if(senderAccount != null)
                    {
                        showAccount(senderAccount, true);
                        senderNumber = senderAccount.getNumber();
                        currencyLabel.setText(senderAccount.getCurrency());
                    }
                    else
                        activity.finish();

                    if(recipientAccount != null)
                        showAccount(recipientAccount, false);
                }

                recipientFrame.setVisibility(View.GONE);

                amountEdit.setText(paymentData.getAmount());
				titleEdit.setText(paymentData.getTitle());
            }
        } else
        {
            return;
        }

        // Reached for "nowy", "zdefiniowany", "oczekujacy", "historia" and "junior"; their submit
        // goes through the commission request.
        bindSubmitListener();
    }

    /**
     * Shared by display and parsing, with the default locale; the text in dateEdit must keep this
     * yyyy-MM-dd pattern for the date handlers to parse it.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Opens the date dialog on the day currently in the field; text that does not parse is printed
     * and no dialog appears.
     */
    private void onDateIconClick(View view) {
        try {
            showDateMenu(dateFormat.parse(dateEdit.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the defined-transfer Item from the recipient details in paymentData, the current
     * sender account, the trimmed name and the title, with direction "D". It then navigates to the
     * save screen with keys "zdefiniowany", "typ" and "rachunek". It relies on paymentData, which
     * the "zapisz_zdefiniowany" branch already required.
     */
    private void saveDefinedTransfer() {
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        String title = definedTitleEdit.getText().toString().trim();
        Item item = new Item();
        item.setName(title);
        item.setRecipientDisplayNumber(paymentData.getRecipientDisplayNumber());
        item.setRecipientHolderName1(paymentData.getRecipientHolderName1());
        item.setRecipientHolderName2(paymentData.getRecipientHolderName2());
        item.setRecipientHolderAddress1(paymentData.getRecipientHolderAddress1());
        item.setRecipientHolderAddress2(paymentData.getRecipientHolderAddress2());
        item.setSenderAccount(senderAccount.getNumber());
        item.setDirection("D");
        item.setSourceName(senderAccount.getName());
        item.setSourceNumber(senderAccount.getDisplayNumber());
        item.setTitle(titleEdit.getText() + "");
        Bundle bundle = new Bundle();
        bundle.putParcelable("zdefiniowany", item);
        bundle.putString("typ", "own");
        bundle.putParcelable("rachunek", senderAccount);
        navController.navigate(R.id.action_przelewyWlasnyFragment_to_przelewZapiszZdefiniowanySzczegolyFragment, bundle);
    }

	/**
	 * Describes a one-button alert whose title is the warning string upper-cased with Polish
	 * locale rules, with an OK button, an empty second label and accent colours. Every callback is
	 * empty, so closing it only dismisses it. The result is also kept in messageDialog.
	 */
	private ConfirmDialogParams buildMessageDialog(String message) {
		messageDialog = new ConfirmDialogParams(
				activity,
				getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
				message,
				getString(android.R.string.ok),
				"",
				ThemeColors.getInstance().getAccentColor(),
				ThemeColors.getInstance().getAccentColor(),
				true,
				new DialogCallbacks() {
					@Override
					public void onNeutralClick() {
					}

					@Override
					public void onDismiss() {
					}

					@Override
					public void onNegativeClick() {
					}

					@Override
					public void onPositiveClick() {
					}
				}
		);
		return messageDialog;
	}

    private int unusedCount = 0;
    /**
     * Filled by countAccounts; savingsAccountCount and plnAccountCount are also read by
     * bindClickListeners to decide which pickers respond to taps.
     */
    private int savingsAccountCount = 0;
    private int activeAccountCount = 0;
    private int plnAccountCount = 0;
    private int foreignAccountCount = 0;
    private int creditAccountCount = 0;

	/**
	 * Passes the preselected day as milliseconds under "data" and registers this fragment as
	 * target with request code 300. The fragment implements DateSelectListener, through which the
	 * chosen day comes back.
	 */
	private void showDateMenu(long data) {
		Bundle message = new Bundle();
		message.putLong("data", data);
		DataMenuFragment dataMenu = new DataMenuFragment();
        dataMenu.setArguments(message);
        dataMenu.setTargetFragment(PrzelewyWlasnyFragment.this, 300);
		dataMenu.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_przelewy_wlasny, container, false);
    }

    /**
     * Request 9004 comes from onSelectAnyBillClick and onSelectRecipientClick and replaces
     * senderAccount with the "prod" extra. It also updates the currency label and, except for
     * "junior", picks a new default recipient. Request 9005 comes from onSelectSenderClick and
     * replaces recipientAccount. Only result code 1 with data is used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 9004) {
			if (resultCode == 1) {
				if (data != null)
					try {
						senderAccount = data.getExtras().getParcelable("prod");
                        showAccount(senderAccount, true);
                        currencyLabel.setText(senderAccount.getCurrency());
                        // A new sender can make the current recipient invalid, so the recipient is
                        // chosen again; "junior" keeps its fixed recipient.
                        if (!activity.getTransferKind().equalsIgnoreCase("junior"))
                            selectDefaultRecipient();
					} catch (Exception ex) {
						// an incomplete selection result is ignored
					}
			}
		} else {
			try {
				if (requestCode == 9005) {
					if (resultCode == 1) {
						if (data != null) {
							recipientAccount = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                            if (recipientAccount != null)
                                showAccount(recipientAccount, false);
						}
					}
				}
			} catch (Exception ex) {
				// an incomplete selection result is ignored
			}
		}
    }

    /**
     * Flips the date and realization-type section using dateLabel's visibility as the state: GONE
     * opens it, VISIBLE closes it, and any other state, such as INVISIBLE, returns without
     * changes. The icon is re-tinted because setImageResource loads a fresh drawable without the
     * accent tint.
     */
    private void toggleDetails(View view) {
        if (dateLabel.getVisibility() == View.GONE) {
            dateLabel.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            realizationTypeLabel.setVisibility(View.VISIBLE);
            realizationTypeSpinner.setVisibility(View.VISIBLE);
            realizationTypeDetails.setVisibility(View.VISIBLE);
            moreDetailsButton.setText(getString(R.string.mniej_szczegolow));
            moreDetailsIcon.setImageResource(R.drawable.ic_arrow_up);
        } else if (dateLabel.getVisibility() == View.VISIBLE) {
            dateLabel.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            realizationTypeLabel.setVisibility(View.GONE);
            realizationTypeSpinner.setVisibility(View.GONE);
            realizationTypeDetails.setVisibility(View.GONE);
            moreDetailsButton.setText(getString(R.string.wiecej_szczegolow));
            moreDetailsIcon.setImageResource(R.drawable.ic_arrow_down);
        } else {
			return;
		}
        DrawableCompat.setTint(moreDetailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Fills step 1 with the accent colour, white text and a bold label, and paints steps 2 and 3 a
     * neutral grey; the backgrounds must be GradientDrawable shapes.
     */
    private void applyStepColors() {
        GradientDrawable drawable = ((GradientDrawable) step1Layout.getBackground());
        drawable.setColor(ThemeColors.getInstance().getAccentColor());
        int currentTheme = themeStyle;
        step1Text.setTextColor(Color.parseColor("#ffffff"));
        step1Label.setTypeface(null, Typeface.BOLD);
        drawable = ((GradientDrawable) step2Layout.getBackground());
        drawable.setColor(Color.parseColor("#dbdbdb"));
        drawable = ((GradientDrawable) step3Layout.getBackground());
        drawable.setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * Finishes the whole host activity, not just this fragment.
     */
    private void onBackClick(View view) {
        activity.finish();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies a fixed soft input mode to the host window before the view is created.
		getActivity().getWindow().setSoftInputMode(20);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// inputMethodManager is created here, so any method that hides the keyboard must run after
		// this callback.
		super.onActivityCreated(savedInstanceState);
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onDetach() {
		// Dismissal is wrapped in try because the dialog may no longer be attached to its window
		// by now.
		super.onDetach();
		try {
			if (currentDialog != null && currentDialog.isShowing()) {
				currentDialog.dismiss();
			}
		} catch (Exception ex) {
			// the dialog may already be detached from its window
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides the keyboard and closes any alert from validateForm when the screen stops.
		inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
		}
	}

	/**
	 * Both the details text and its arrow toggle the same section. The sender frame opens the
	 * chooser when at least two source accounts exist and the kind is empty, "nowy" or "junior";
	 * for "junior" the second assignment replaces the first with onSelectRecipientClick. The
	 * recipient frame opens onSelectSenderClick only with at least two PLN accounts and kind empty
	 * or "nowy".
	 */
	private void bindClickListeners() {
		moreDetailsButton.setOnClickListener(v -> toggleDetailsView(v));
        moreDetailsIcon.setOnClickListener(v -> toggleDetails(v));
        if ((savingsAccountCount >= 2) && (activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy") || activity.getTransferKind().equalsIgnoreCase("junior")))
            senderFrame.setOnClickListener(v -> onSelectAnyBillClick(v));
        if ((savingsAccountCount >= 2) && activity.getTransferKind().equalsIgnoreCase("junior"))
            senderFrame.setOnClickListener(v -> onSelectRecipientClick(v));
        if ((plnAccountCount >= 2) && (activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy")))
            recipientFrame.setOnClickListener(v -> onSelectSenderClick(v));
        dateLayout.setEndIconOnClickListener(v -> onDateIconClick(v));
        dateEdit.setOnClickListener(v -> onDateFieldClick(v));
	}

    private void bindSubmitListener() {
        // Routes the button to validation and the commission request.
        submitButton.setOnClickListener(v -> onSubmitBillClick(v));
    }

    private void bindDefinedSubmit() {
        // Routes the button to validation and saving the defined transfer.
        submitButton.setOnClickListener(v -> onSubmitClick(v));
    }

	/**
	 * Launches the account chooser with request 9005, whose result replaces the recipient. When
	 * the sender number is non-blank, the chooser gets mode "wyk_dewizy3" along with the sender's
	 * number and currency; otherwise it gets no extras.
	 */
	private void onSelectSenderClick(View v) {
		Intent intent = new Intent(activity, ChooseBillActivity.class);
		if (senderAccount.getNumber() != null && !senderAccount.getNumber().trim().equalsIgnoreCase("")) {
			intent.putExtra("wyk", "wyk_dewizy3");
			intent.putExtra("nrRach", senderAccount.getNumber());
			intent.putExtra("wykRachWaluta", senderAccount.getCurrency());
		}
		startActivityForResult(intent, 9005);
    }

    /**
     * Launches the chooser in mode "wyk_own_rach" with the recipient's number; the 9004 result
     * replaces the sender. recipientAccount must be set before this handler runs.
     */
    private void onSelectRecipientClick(View v) {
        Intent intent = new Intent(activity, ChooseBillActivity.class);
        intent.putExtra("wyk","wyk_own_rach");
        intent.putExtra("nrRach", recipientAccount.getNumber());
        startActivityForResult(intent, 9004);
    }

    /**
     * Launches the chooser in mode "wyk_own" with no account filter; the 9004 result replaces the
     * sender.
     */
    private void onSelectAnyBillClick(View v) {
        Intent intent = new Intent(activity, ChooseBillActivity.class);
        intent.putExtra("wyk","wyk_own");
        startActivityForResult(intent, 9004);
    }

	/**
	 * Same toggle as toggleDetails, bound to the text button so that it and the arrow stay in
	 * step.
	 */
	private void toggleDetailsView(View view) {
        if (dateLabel.getVisibility() == View.GONE) {
            dateLabel.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            realizationTypeLabel.setVisibility(View.VISIBLE);
            realizationTypeSpinner.setVisibility(View.VISIBLE);
            realizationTypeDetails.setVisibility(View.VISIBLE);
            moreDetailsButton.setText(getString(R.string.mniej_szczegolow));
            moreDetailsIcon.setImageResource(R.drawable.ic_arrow_up);
        } else if (dateLabel.getVisibility() == View.VISIBLE) {
            dateLabel.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            realizationTypeLabel.setVisibility(View.GONE);
            realizationTypeSpinner.setVisibility(View.GONE);
            realizationTypeDetails.setVisibility(View.GONE);
            moreDetailsButton.setText(getString(R.string.wiecej_szczegolow));
            moreDetailsIcon.setImageResource(R.drawable.ic_arrow_down);
        } else {
			return;
		}
        DrawableCompat.setTint(moreDetailsIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
	}

    /**
     * Tapping the read-only date field opens the same dialog as the end icon, on the day already
     * entered.
     */
    private void onDateFieldClick(View view) {
        try {
            showDateMenu(dateFormat.parse(dateEdit.getText().toString()).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * After validation, the request is sent only when a bill and a recipient are both set;
     * otherwise the tap does nothing. The owner lines are joined in pairs with a space, so lines
     * "A" and "B" give "A B" for the name, and lines three and four are joined the same way for
     * the address.
     */
    private void onSubmitBillClick(View view) {
		if (validateForm()) {
            if(selectedBill != null && recipientAccount != null)
                sendTransferRequest(selectedBill.getCode(), "any", "", recipientAccount.getOwnerLine1() + " " + recipientAccount.getOwnerLine2(), "", recipientAccount.getOwnerLine3() + " " + recipientAccount.getOwnerLine4(), "", String.valueOf(titleEdit.getText()), String.valueOf(dateEdit.getText()));
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        // The position indexes the cached bill list, which is valid because the spinner's names
        // were built from that list in the same order.
        Bill bill = App.component.app().getBills().get(position);
        selectedBill = bill;
        if (bill != null) {
            // The description is stored Base64-encoded and decoded with the platform charset. If
            // it holds HTML tags, only the content between body tags is kept when both tags are
            // present, and it is then rendered with Html.fromHtml; otherwise the plain text is
            // shown. Example: a decoded "<html><body><b>x</b></body></html>" is cut to "<b>x</b>"
            // and shown as bold x.
            byte[] dataDec = Base64.decode(bill.getDescription().getBytes(), Base64.DEFAULT);
            if (App.component.clock().containsHtmlTag(new String(dataDec))) {
                String decodedString = new String(dataDec);
                if (decodedString.contains("<body>") && decodedString.contains("</body>")) {
                    // DOTALL lets the body span several lines, and the non-greedy group stops at
                    // the first closing tag; find() must run before group(1) can be read.
                    Matcher matcher = Pattern.compile("<body>(.+?)</body>", Pattern.DOTALL).matcher(decodedString);
                    matcher.find();
                    decodedString = matcher.group(1);
                }
                Spanned spanned = Html.fromHtml(decodedString, Html.FROM_HTML_MODE_LEGACY);
                realizationTypeDetails.setText(spanned);
            } else {
                String decodedString = new String(dataDec);
                realizationTypeDetails.setText(decodedString);
            }
        } else {
            // A null entry hides the details text rather than clearing it.
            realizationTypeDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves selectedBill at its previous value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
