/*
 * Drives the split-payment form hosted by PrzelewyActivity: a new transfer, reuse of a defined,
 * pending or history transfer, or saving a defined one, as chosen by activity.getTransferKind().
 * onViewCreated binds and themes the views and reads account and payment from the arguments or the
 * activity. It loads the bill list from the App cache or the repository, then runs loadAccounts to
 * pick the source account and prefill the form, then setClickListeners. On submit, validateForm
 * gates sendTransfer, whose commission response reaches openPaymentDetails directly or after
 * AddContractorFromPaymentActivity returns. The fields account, payment, selectedBill and
 * contractor carry state between these steps.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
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
import pl.alnedex.mobile2.utils.TextWatchers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.SpinnerAdapter;

/**
 * Serves as its own listener twice: as the OnItemSelectedListener of typeSpinner, which lists
 * bills, and as the DataMenuFragment.DateSelectListener for the picker opened with request code
 * 300.
 */
public class PrzelewPodzielonyFragment extends Fragment implements AdapterView.OnItemSelectedListener, DataMenuFragment.DateSelectListener {

    /**
     * Assigned only in onViewCreated, before bindViews runs; almost every method dereferences it,
     * so none of them may run earlier.
     */
    PrzelewyActivity activity;
    NavController navController;
    private View rootView;
    private String emptyText = "";
    /**
     * The default is replaced in bindViews by the theme's text2pom attribute, and showAccount
     * passes it to setAmountText as the balance colour.
     */
    private String textColorHex = "#414141";
    int themeStyle = R.style.LightTheme;
    /**
     * Holds the most recent validation dialog. validateForm builds a new one only when this is
     * null or no longer showing, so repeated taps never stack messages.
     */
    private Dialog alertDialog = null;
    /**
     * Source account of the transfer. It comes from the "rachunek" argument or
     * activity.getAccount(), may be replaced in loadAccounts, and is replaced again by a 9004
     * result. openPaymentDetails, sendTransfer, validateForm, onSaveDraftClicked and
     * goToSaveDefined read it without a null check.
     */
    private MedicalRecord account = null;
    /**
     * Transfer used to prefill the form, or null for an empty form. The "historia" and
     * "zapisz_zdefiniowany" branches of loadAccounts and goToSaveDefined read it unconditionally,
     * so those modes need it set.
     */
    private Payment payment = null;
    /**
     * Wait dialog shared by both repository callbacks: refresh() shows it and setData() dismisses
     * it.
     */
    private Dialog progressDialog;
    /**
     * Number of eligible PLN accounts from the last loadAccounts run; setClickListeners uses it to
     * decide whether the account frame opens a chooser.
     */
    private int accountCount = 0;
    private int counterG = 0, counterH = 0, counterI = 0, counterJ = 0, counterK = 0;
    /**
     * One pattern serves both directions, formatting today and picked dates into dateEdit and
     * parsing dateEdit back into millis for the picker. Every date text in this class therefore
     * has to keep the yyyy-MM-dd shape.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Kept parallel to App.component.app().getBills(): spinner position i shows billNames[i] and
     * onItemSelected maps it back to getBills().get(i).
     */
    private ArrayList<String> billNames = new ArrayList<>();
    /**
     * Set to the first bill by loadBills and then by each spinner selection. onSubmitClicked sends
     * nothing while it is null, and the payment builders copy its id and name only when it is set.
     */
    private Bill selectedBill = null;
    private ConfirmDialogParams messageDialog = null;
    /**
     * The TextUtils.isEmpty test is on a non-empty literal, so it is false and the field always
     * holds the compiled pattern. The pattern matches a '<', then any run of double-quoted text,
     * single-quoted text or characters other than quotes and '>', then a closing '>'.
     */
    private static final Pattern HTML_TAG_PATTERN = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null
            : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
    /**
     * Contractor returned through request 9006. openPaymentDetails copies its group id, group name
     * and description into the payment.
     */
    private Contractor2 contractor = null;
    /**
     * Read from the "typ" argument or from activity.getTransferKind(), and set to "sp" when that
     * lookup fails or yields null.
     */
    private String operationType = "";
    private MedicalRecord product;
    /**
     * Set in onActivityCreated; goToSaveDefined uses it to hide the keyboard.
     */
    private InputMethodManager inputMethodManager;
    /**
     * Fixed to "SP" in onViewCreated and forwarded to calculateCommission by sendTransfer.
     */
    private String paymentType;

    /**
     * Returns the position of the cached bill whose id equals entry, ignoring case, by a linear
     * scan. For ids "A1" and "b2" with entry "B2" it returns 1. An id that is not found, a null
     * entry, or an exception such as a null id all give 0, so the spinner falls back to the first
     * bill.
     */
    private int findBillIndex(Spinner adapter, String entry) {
        try {
            for (int i = 0; i < App.component.app().getBills().size(); i++) {
                if (App.component.app().getBills().get(i).getId().equalsIgnoreCase(entry)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Chooses the source account and fills the form for the mode returned by
     * activity.getTransferKind(). It must run after onViewCreated has read payment and account,
     * and before setClickListeners, which reads accountCount.
     */
    private void loadAccounts() {
        // Count the PLN accounts that can be used as the source of a split payment
        accountCount = 0;
        // A record counts when either the retail or the corporate flag is on. The selection loops
        // below instead demand the one flag that matches the active item's corporate status, so a
        // counted account is not always one that can be picked.
        for (MedicalRecord record : App.component.app().findActiveItem().getProducts()) {
            if (!record.isRetailEnabled() && !record.isCorporateEnabled()) {
                continue;
            }
            if (!record.getType().equalsIgnoreCase("RA")) {
                continue;
            }
            if (record.getCode().trim().equalsIgnoreCase("")) {
                continue;
            }
            if (!record.getCurrency().equalsIgnoreCase("PLN")) {
                continue;
            }
            accountCount++;
        }
        // With one account or none the chooser frame is hidden. The payment prefill below can show
        // it again for kind "" or "nowy".
        if (accountCount <= 1) accountFrame.setVisibility(View.GONE);
        // With no payment, an account passed in is kept as it is. Otherwise the first RA, PLN,
        // non-blank-code record enabled for the active item's side (retail or corporate) is
        // chosen.
        if (payment == null) {
            if (account == null) {
                if (!App.component.app().findActiveItem().isCorporate()) {
                    for (MedicalRecord record : App.component.app().findActiveItem().getProducts()) {
                        if (!record.getType().equalsIgnoreCase("RA")) {
                            continue;
                        }
                        if (record.getCode().trim().equalsIgnoreCase("")) {
                            continue;
                        }
                        if (!record.getCurrency().equalsIgnoreCase("PLN")) {
                            continue;
                        }
                        if (!record.isRetailEnabled()) continue;
                        account = record;
                        break;
                    }
                } else {
                    for (MedicalRecord record : App.component.app().findActiveItem().getProducts()) {
                        if (!record.getType().equalsIgnoreCase("RA")) {
                            continue;
                        }
                        if (record.getCode().trim().equalsIgnoreCase("")) {
                            continue;
                        }
                        if (!record.getCurrency().equalsIgnoreCase("PLN")) {
                            continue;
                        }
                        if (!record.isCorporateEnabled()) continue;
                        account = record;
                        break;
                    }
                }
            }
        } else {
            // With a payment, the account whose number equals payment.getSourceNumber() wins and
            // replaces any account read in onViewCreated. Without a match the earlier account
            // stays, and only a still-null account falls back to the first enabled one.
            for (MedicalRecord record : App.component.app().findActiveItem().getProducts()) {
                if (!record.getType().equalsIgnoreCase("RA")) {
                    continue;
                }
                if (record.getCode().trim().equalsIgnoreCase("")) {
                    continue;
                }
                if (!record.getCurrency().equalsIgnoreCase("PLN")) {
                    continue;
                }
                if (!record.getNumber().equalsIgnoreCase(payment.getSourceNumber())) continue;
                account = record;
                break;
            }
            if (account == null) {
                if (!App.component.app().findActiveItem().isCorporate()) {
                    for (MedicalRecord record : App.component.app().findActiveItem().getProducts()) {
                        if (!record.getType().equalsIgnoreCase("RA")) {
                            continue;
                        }
                        if (record.getCode().trim().equalsIgnoreCase("")) {
                            continue;
                        }
                        if (!record.getCurrency().equalsIgnoreCase("PLN")) {
                            continue;
                        }
                        if (!record.isRetailEnabled()) continue;
                        account = record;
                        break;
                    }
                } else {
                    for (MedicalRecord record : App.component.app().findActiveItem().getProducts()) {
                        if (!record.getType().equalsIgnoreCase("RA")) {
                            continue;
                        }
                        if (record.getCode().trim().equalsIgnoreCase("")) {
                            continue;
                        }
                        if (!record.getCurrency().equalsIgnoreCase("PLN")) {
                            continue;
                        }
                        if (!record.isCorporateEnabled()) continue;
                        account = record;
                        break;
                    }
                }
            }
        }
        // When no account qualifies, handleBackPress is called, but the method carries on, so the
        // steps below still run with account null.
        if (account != null) {
            showAccount(account);
        } else {
            activity.handleBackPress();
        }
        // Defaults the date to today. The "oczekujacy" branch later overwrites it with the pending
        // transfer's time.
        dateEdit.setText(dateFormat.format(new Date()));
        if (payment != null) {
            // Kind "" or "nowy" shows the chooser frame even when accountCount hid it above; every
            // other kind hides it.
            if (activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy")) {
                accountFrame.setVisibility(View.VISIBLE);
            } else {
                accountFrame.setVisibility(View.GONE);
            }
            accountEdit.setText(payment.getRecipientAccount());
            if (!payment.getRecipientLine1().trim().equalsIgnoreCase("") || !payment.getRecipientLine2().trim().equalsIgnoreCase("") ||
                    !payment.getRecipientLine3().trim().equalsIgnoreCase("") || !payment.getRecipientLine4().trim().equalsIgnoreCase("")) {
                recipientEdit.setText(payment.getRecipientLine1() + " " + payment.getRecipientLine2());
            }
            addressEdit.setText(payment.getRecipientLine3() + " " + payment.getRecipientLine4());
            grossAmountEdit.setText(payment.getAmount());
            vatAmountEdit.setText(payment.getVatAmount());
            nipEdit.setText(payment.getNip());
            invoiceEdit.setText(payment.getInvoiceNumber());
            descriptionEdit.setText(payment.getDescription());
            // If the bill cache is still empty, findBillIndex returns 0 here; loadBills selects
            // the payment's bill again once the server fetch succeeds.
            selectBill(payment.getBillId());
        }
        // Each kind shows its own set of views and binds the submit button. Only
        // "zapisz_zdefiniowany" binds the save-defined action. For kind "" none of the setters
        // runs, and the same holds when the defined or pending transfer is missing.
        if (activity.getTransferKind().equalsIgnoreCase("nowy")) {
            definedCard.setVisibility(View.GONE);
            definedDescText.setVisibility(View.GONE);
            recipientText.setVisibility(View.GONE);
            accountText.setVisibility(View.GONE);
            setSubmitListener();
        } else if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
            // Needs getDefinedTransfer(); without it the screen is closed through onBackPressed
            // and no submit listener is set.
            if (activity.getDefinedTransfer() != null) {
                definedCard.setVisibility(View.VISIBLE);
                definedDescText.setText(activity.getDefinedTransfer().getName());
                accountFrame.setVisibility(View.GONE);
                recipientLabel.setText(getString(R.string.dane_odbiorcy));
                recipientLayout.setVisibility(View.GONE);
                recipientText.setVisibility(View.VISIBLE);
                String text = "";
                // Non-blank lines are trimmed and joined with the platform line separator. Lines
                // "A", "", "C", "" become "A", a separator, then "C", with no empty row.
                if (!activity.getDefinedTransfer().getRecipientLine1().trim().equalsIgnoreCase("")) {
                    text += activity.getDefinedTransfer().getRecipientLine1().trim();
                }
                if (!activity.getDefinedTransfer().getRecipientLine2().trim().equalsIgnoreCase("")) {
                    text += System.getProperty("line.separator") + activity.getDefinedTransfer().getRecipientLine2().trim();
                }
                if (!activity.getDefinedTransfer().getRecipientLine3().trim().equalsIgnoreCase("")) {
                    text += System.getProperty("line.separator") + activity.getDefinedTransfer().getRecipientLine3().trim();
                }
                if (!activity.getDefinedTransfer().getRecipientLine4().trim().equalsIgnoreCase("")) {
                    text += System.getProperty("line.separator") + activity.getDefinedTransfer().getRecipientLine4().trim();
                }
                recipientEdit.setText(text);
                recipientText.setText(text);
                accountEdit.setVisibility(View.GONE);
                accountText.setVisibility(View.VISIBLE);
                // accountEdit is hidden, but it still gets the raw number, because validateForm,
                // sendTransfer and openPaymentDetails read the recipient account from it.
                accountEdit.setText(activity.getDefinedTransfer().getAccountNumber().trim());
                if (!activity.getDefinedTransfer().getAccountNumber().trim().equalsIgnoreCase("")) {
                    // The read-only account text is the formatted number followed, on a new line,
                    // by the account info when that is non-blank.
                    text = "" + App.component.clock().formatAccountNumber(activity.getDefinedTransfer().getAccountNumber().trim());
                } else text = "";
                if (!activity.getDefinedTransfer().getAccountInfo().trim().equalsIgnoreCase("")) {
                    text += "\n" + activity.getDefinedTransfer().getAccountInfo().trim();
                }
                accountLabel.setText(getString(R.string.rachunek_odbiorcy));
                accountText.setText(text);
                addAddressText.setVisibility(View.GONE);
                addAddressImage.setVisibility(View.GONE);
                switchText.setVisibility(View.GONE);
                switchCompat.setVisibility(View.GONE);
                // The title parts are joined with no separator. fillInvoiceFields then needs the
                // /INV/, /IDC/ and /VAT/ markers with values after them; otherwise its split
                // throws, and nothing in this method catches that.
                String title = "";
                if (!activity.getDefinedTransfer().getTitlePart1().equalsIgnoreCase("")) {
                    title += activity.getDefinedTransfer().getTitlePart1();
                }
                if (!activity.getDefinedTransfer().getTitlePart2().equalsIgnoreCase("")) {
                    title += activity.getDefinedTransfer().getTitlePart2();
                }
                if (!activity.getDefinedTransfer().getTitlePart3().equalsIgnoreCase("")) {
                    title += activity.getDefinedTransfer().getTitlePart3();
                }
                if (!activity.getDefinedTransfer().getTitlePart4().equalsIgnoreCase("")) {
                    title += activity.getDefinedTransfer().getTitlePart4();
                }
                if (!title.trim().equalsIgnoreCase("")) {
                    fillInvoiceFields(title);
                }
                setSubmitListener();
            } else {
                activity.onBackPressed();
            }
        } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
            // Same layout as the defined branch, driven by getPendingTransfer(), and it also fills
            // the gross amount and the transfer's date.
            if (activity.getPendingTransfer() != null) {
                definedCard.setVisibility(View.GONE);
                accountFrame.setVisibility(View.GONE);
                recipientLabel.setText(getString(R.string.dane_odbiorcy));
                recipientLayout.setVisibility(View.GONE);
                recipientText.setVisibility(View.VISIBLE);
                String text = "";
                if (!activity.getPendingTransfer().getRecipientLine1().trim().equalsIgnoreCase("")) {
                    text += activity.getPendingTransfer().getRecipientLine1().trim();
                }
                if (!activity.getPendingTransfer().getRecipientLine2().trim().equalsIgnoreCase("")) {
                    text += System.getProperty("line.separator") + activity.getPendingTransfer().getRecipientLine2().trim();
                }
                if (!activity.getPendingTransfer().getRecipientLine3().trim().equalsIgnoreCase("")) {
                    text += System.getProperty("line.separator") + activity.getPendingTransfer().getRecipientLine3().trim();
                }
                if (!activity.getPendingTransfer().getRecipientLine4().trim().equalsIgnoreCase("")) {
                    text += System.getProperty("line.separator") + activity.getPendingTransfer().getRecipientLine4().trim();
                }
                recipientEdit.setText(text);
                recipientText.setText(text);
                accountEdit.setVisibility(View.GONE);
                accountText.setVisibility(View.VISIBLE);
                accountEdit.setText(activity.getPendingTransfer().getAccountNumber().trim());
                if (!activity.getPendingTransfer().getAccountNumber().trim().equalsIgnoreCase("")) {
                    text = "" + App.component.clock().formatAccountNumber(activity.getPendingTransfer().getAccountNumber().trim());
                } else text = "";
                if (!activity.getPendingTransfer().getAccountInfo().trim().equalsIgnoreCase("")) {
                    text += "\n" + activity.getPendingTransfer().getAccountInfo().trim();
                }
                accountLabel.setText(getString(R.string.rachunek_odbiorcy));
                accountText.setText(text);
                addAddressText.setVisibility(View.GONE);
                addAddressImage.setVisibility(View.GONE);
                switchText.setVisibility(View.GONE);
                switchCompat.setVisibility(View.GONE);
                String title = "";
                if (!activity.getPendingTransfer().getTitlePart1().equalsIgnoreCase("")) {
                    title += activity.getPendingTransfer().getTitlePart1();
                }
                if (!activity.getPendingTransfer().getTitlePart2().equalsIgnoreCase("")) {
                    title += activity.getPendingTransfer().getTitlePart2();
                }
                if (!activity.getPendingTransfer().getTitlePart3().equalsIgnoreCase("")) {
                    title += activity.getPendingTransfer().getTitlePart3();
                }
                if (!activity.getPendingTransfer().getTitlePart4().equalsIgnoreCase("")) {
                    title += activity.getPendingTransfer().getTitlePart4();
                }
                if (!title.trim().equalsIgnoreCase("")) {
                    fillInvoiceFields(title);
                }
                grossAmountEdit.setText(activity.getPendingTransfer().getAmount());
                // The formatted timestamp replaces today's date. onDateClicked can open the picker
                // only if this text parses with dateFormat; otherwise the ParseException is logged
                // and no picker opens.
                dateEdit.setText(OperationFilter.formatMillis(activity.getPendingTransfer().getTimestamp()));
                setSubmitListener();
            } else {
                activity.onBackPressed();
            }
        } else if (activity.getTransferKind().equalsIgnoreCase("historia")) {
            definedCard.setVisibility(View.GONE);
            accountFrame.setVisibility(View.GONE);
            recipientLabel.setText(getString(R.string.dane_odbiorcy));
            recipientLayout.setVisibility(View.GONE);
            recipientText.setVisibility(View.VISIBLE);
            String text = "";
            if (!payment.getRecipientLine1().trim().equalsIgnoreCase("")) {
                text += payment.getRecipientLine1().trim();
            }
            if (!payment.getRecipientLine2().trim().equalsIgnoreCase("")) {
                text += System.getProperty("line.separator") + payment.getRecipientLine2().trim();
            }
            if (!payment.getRecipientLine3().trim().equalsIgnoreCase("")) {
                text += System.getProperty("line.separator") + payment.getRecipientLine3().trim();
            }
            if (!payment.getRecipientLine4().trim().equalsIgnoreCase("")) {
                text += System.getProperty("line.separator") + payment.getRecipientLine4().trim();
            }
            recipientEdit.setText(text);
            recipientText.setText(text);
            accountEdit.setVisibility(View.GONE);
            accountText.setVisibility(View.VISIBLE);
            accountEdit.setText(payment.getRecipientAccount().trim());
            if (!payment.getRecipientAccount().trim().equalsIgnoreCase("")) {
                text = "" + App.component.clock().formatAccountNumber(payment.getRecipientAccount().trim());
            } else text = "";
            if (!payment.getRecipientAccountInfo().trim().equalsIgnoreCase("")) {
                text += "\n" + payment.getRecipientAccountInfo().trim();
            }
            accountLabel.setText(getString(R.string.rachunek_odbiorcy));
            accountText.setText(text);
            addAddressText.setVisibility(View.GONE);
            addAddressImage.setVisibility(View.GONE);
            switchText.setVisibility(View.GONE);
            switchCompat.setVisibility(View.GONE);
            grossAmountEdit.setText(payment.getAmount());
            // Unlike the defined and pending branches, the title is taken whole from
            // payment.getTitle() rather than built from four parts.
            if (!payment.getTitle().trim().equalsIgnoreCase("")) {
                text = payment.getTitle();
                fillInvoiceFields(text);
            }
            setSubmitListener();
        } else if (activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
            titleLabel.setVisibility(View.VISIBLE);
            titleEdit.setVisibility(View.VISIBLE);
            definedCard.setVisibility(View.GONE);
            accountFrame.setVisibility(View.GONE);
            recipientLabel.setText(getString(R.string.dane_odbiorcy));
            recipientLayout.setVisibility(View.GONE);
            recipientText.setVisibility(View.VISIBLE);
            String text = "";
            if (!payment.getRecipientLine1().trim().equalsIgnoreCase("")) {
                text += payment.getRecipientLine1().trim();
            }
            if (!payment.getRecipientLine2().trim().equalsIgnoreCase("")) {
                text += System.getProperty("line.separator") + payment.getRecipientLine2().trim();
            }
            if (!payment.getRecipientLine3().trim().equalsIgnoreCase("")) {
                text += System.getProperty("line.separator") + payment.getRecipientLine3().trim();
            }
            if (!payment.getRecipientLine4().trim().equalsIgnoreCase("")) {
                text += System.getProperty("line.separator") + payment.getRecipientLine4().trim();
            }
            recipientEdit.setText(text);
            recipientText.setText(text);
            accountEdit.setVisibility(View.GONE);
            accountText.setVisibility(View.VISIBLE);
            accountEdit.setText(payment.getRecipientAccount().trim());
            if (!payment.getRecipientAccount().trim().equalsIgnoreCase("")) {
                text = "" + App.component.clock().formatAccountNumber(payment.getRecipientAccount().trim());
            } else text = "";
            if (!payment.getRecipientAccountInfo().trim().equalsIgnoreCase("")) {
                text += "\n" + payment.getRecipientAccountInfo().trim();
            }
            accountLabel.setText(getString(R.string.rachunek_odbiorcy));
            accountText.setText(text);
            grossLabel.setVisibility(View.GONE);
            grossAmountEdit.setVisibility(View.GONE);
            grossCurrencyText.setVisibility(View.GONE);
            vatLabel.setVisibility(View.GONE);
            vatAmountEdit.setVisibility(View.GONE);
            vatCurrencyText.setVisibility(View.GONE);
            addAddressText.setVisibility(View.GONE);
            addAddressImage.setVisibility(View.GONE);
            switchText.setVisibility(View.GONE);
            switchCompat.setVisibility(View.GONE);
            moreDetailsText.setVisibility(View.GONE);
            moreDetailsImage.setVisibility(View.GONE);
            if (!payment.getTitle().trim().equalsIgnoreCase("")) {
                fillInvoiceFields(payment.getTitle());
            }
            setSaveDefinedListener();
        }
        // Applied last, so it overrides every earlier visibility choice for the contractor switch.
        // The switch shows only with API version 10 or higher, kind "nowy" and a non-corporate
        // active item.
        if (App.component.app().getApiVersion() >= 10) {
            if (activity.getTransferKind().equalsIgnoreCase("nowy") && !App.component.app().findActiveItem().isCorporate()) {
                switchCompat.setVisibility(View.VISIBLE);
                switchText.setVisibility(View.VISIBLE);
            } else {
                switchCompat.setVisibility(View.GONE);
                switchText.setVisibility(View.GONE);
            }
        } else {
            switchCompat.setVisibility(View.GONE);
            switchText.setVisibility(View.GONE);
        }
    }

    // Splits a title of the form /VAT/<amount>/IDC/<nip>/INV/<invoice>[/TXT/<description>]
    private void fillInvoiceFields(String invoiceData) {
        String description = "", date = "", nip = "", amount = "";
        // Removing "//" first also erases an empty value between markers. "/IDC//INV/" collapses
        // to "/IDCINV/", the /INV/ marker disappears and parts[1] below throws
        // ArrayIndexOutOfBoundsException.
        invoiceData = invoiceData.replace("//", "");
        if (invoiceData.indexOf("/TXT/") >= 0) {
            // The -1 limit keeps an empty description. "/VAT/23.00/IDC/1234567890/INV/FV1/TXT/"
            // gives description "", invoice "FV1", NIP "1234567890" and VAT "23.00", matching the
            // title that openPaymentDetails builds.
            String[] parts = invoiceData.split("/TXT/", -1);
            description = parts[1];
            parts = parts[0].split("/INV/");
            date = parts[1];
            parts = parts[0].split("/IDC/");
            nip = parts[1];
            parts = parts[0].split("/VAT/");
            amount = parts[1];
        } else {
            // Without /TXT/ the description stays "" and clears descriptionEdit. These splits use
            // no limit, so a marker at the very end, such as a trailing "/INV/", leaves a single
            // part and parts[1] throws.
            String[] parts = invoiceData.split("/INV/");
            date = parts[1];
            parts = parts[0].split("/IDC/");
            nip = parts[1];
            parts = parts[0].split("/VAT/");
            amount = parts[1];
        }
        vatAmountEdit.setText(amount);
        invoiceEdit.setText(date);
        nipEdit.setText(nip);
        descriptionEdit.setText(description);
    }

    /**
     * Builds the Payment handed to the details screen. Recipient data comes from the form in
     * "nowy" mode, from getDefinedTransfer() or getPendingTransfer() in the defined and pending
     * modes, and from this.payment in "historia". Source account, amounts, date, bill and title always come from
     * the current form and account, so account must be set. Any exception is swallowed and no
     * navigation happens.
     */
    private void openPaymentDetails(String idTrans, String idType, String idType2, String idPodm, String transNazwa, String idFds) {
        try {
            Payment payment = new Payment();
            // Only "nowy" uses idPodm, as the recipient account info. The defined and pending
            // branches take it from the activity's stored transfer instead.
            if (activity.getTransferKind().equalsIgnoreCase("nowy")) {
                payment.setRecipientAccount(String.valueOf(accountEdit.getText()));
                payment.setRecipientAccountInfo(idPodm);
                payment.setRecipientName(String.valueOf(recipientEdit.getText()));
                payment.setRecipientAddress(String.valueOf(addressEdit.getText()));
                payment.setMode("nowy");
                payment.setTransferType("SP");
            } else if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany")) {
                payment.setId(activity.getDefinedTransfer().getId());
                payment.setName(activity.getDefinedTransfer().getName());
                payment.setRecipientAccount(activity.getDefinedTransfer().getAccountNumber());
                payment.setRecipientAccountInfo(activity.getDefinedTransfer().getAccountInfo());
                payment.setRecipientName(activity.getDefinedTransfer().getRecipientLine1() + " " + activity.getDefinedTransfer().getRecipientLine2());
                payment.setRecipientAddress(activity.getDefinedTransfer().getRecipientLine3() + " " + activity.getDefinedTransfer().getRecipientLine4());
                payment.setMode("zdefiniowany");
                payment.setTransferType(activity.getDefinedTransfer().getTransferType());
            } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
                payment.setId(activity.getPendingTransfer().getId());
                payment.setRecipientAccount(activity.getPendingTransfer().getAccountNumber());
                payment.setRecipientAccountInfo(activity.getPendingTransfer().getAccountInfo());
                // For a pending transfer all four lines go into the recipient name and no
                // recipient address is set.
                payment.setRecipientName(activity.getPendingTransfer().getRecipientLine1() + " " + activity.getPendingTransfer().getRecipientLine2() + " " + activity.getPendingTransfer().getRecipientLine3() + " " + activity.getPendingTransfer().getRecipientLine4());
                payment.setMode("oczekujacy");
                payment.setTransferType(activity.getPendingTransfer().getTransferType());
            } else if (activity.getTransferKind().equalsIgnoreCase("historia")) {
                payment.setRecipientAccount(this.payment.getRecipientAccount());
                payment.setRecipientAccountInfo(this.payment.getRecipientAccountInfo());
                payment.setRecipientName(this.payment.getRecipientLine1() + " " + this.payment.getRecipientLine2());
                payment.setRecipientAddress(this.payment.getRecipientLine3() + " " + this.payment.getRecipientLine4());
                // A history transfer goes out as a fresh "nowy" transfer, without the id of the
                // original.
                payment.setMode("nowy");
                payment.setTransferType("SP");
            }
            payment.setSourceId(account.getId());
            payment.setSourceNumber(account.getNumber());
            payment.setSourceName(account.getName());
            // The balance is stored as display text, for example "1200.50 PLN".
            payment.setSourceBalance(account.getBalance() + " " + account.getCurrency());
            payment.setAmount(String.valueOf(grossAmountEdit.getText()));
            payment.setCurrency(String.valueOf(account.getCurrency()));
            payment.setDate(String.valueOf(dateEdit.getText()));
            payment.setFdsId(idFds);
            if(selectedBill != null){
                payment.setBillId(selectedBill.getId());
                payment.setBillName(selectedBill.getName());
            }
            payment.setKind("podzielony");
            payment.setGrossAmount(String.valueOf(grossAmountEdit.getText()));
            payment.setVatAmount(String.valueOf(vatAmountEdit.getText()));
            payment.setInvoiceNumber(String.valueOf(invoiceEdit.getText()));
            payment.setNip(String.valueOf(nipEdit.getText()));
            payment.setDescription(String.valueOf(descriptionEdit.getText()));
            // The title always includes "/TXT/", even for an empty description, so
            // fillInvoiceFields can split it again.
            payment.setTitle("/VAT/" + String.valueOf(vatAmountEdit.getText()) + "/IDC/" + String.valueOf(nipEdit.getText()) + "/INV/" +
                    String.valueOf(invoiceEdit.getText()) + "/TXT/" + String.valueOf(descriptionEdit.getText()));
            payment.setTransferId(idTrans);
            payment.setTransferNumber(idType);
            payment.setTransferLabel(idType2);
            if (contractor != null) {
                payment.setContractorGroupId(String.valueOf(contractor.getGroupId()));
                payment.setContractorGroup(contractor.getGroupName());
                payment.setContractorDescription(contractor.getDescription());
            } else {
                payment.setContractorId("");
                payment.setContractorName("");
                payment.setContractorCode("");
            }
            // Overwrites the transfer type set in the defined and pending branches, so every
            // payment leaving this form carries "SP".
            payment.setTransferType("SP");
            Bundle bundle = new Bundle();
            bundle.putParcelable("payment", payment);
            bundle.putString("typ", "sp");
            bundle.putParcelable("rachunek", account);
            // The details screen receives the payment under "payment", "sp" under "typ" and the
            // source account under "rachunek".
            navController.navigate(R.id.action_przelewPodzielonyFragment_to_przelewSzczegolyFragment, bundle);
        } catch (Exception e) {
        }
    }

    private void sendTransfer(String billId, String transferType, String description, String recipient, String recipientExtra, String address, String addressExtra, String title, String date) {
        // Strips the spaces that the BankAccountNumber watcher puts into accountEdit, so
        // calculateCommission gets digits only, without the "PL" prefix that validateForm adds.
        String accountNumber = String.valueOf(accountEdit.getText()).replace(" ", "").trim();
        // The callback object only bridges the asynchronous call. refresh() shows the wait dialog,
        // setData() receives the '#'-separated response, and the trailing arguments pass the
        // source id, the recipient number, the currency, the bill, paymentType and the
        // description.
        App.component.repository().calculateCommission(recipient, recipientExtra, address, addressExtra, title, date, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String value) {
                // Dismissing is skipped while the activity is finishing.
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                // An empty response, or a session result other than "OK", ends the flow with no
                // message to the user.
                if (value != null && !value.trim().equalsIgnoreCase("")) {
                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        try {
                            // The response fields are separated by '#'; the ninth one, when present, is the FDS id
                            String[] parts = value.split("#");
                            final Intent intent;
                            // With nine or more parts, parts[8] becomes the last argument of
                            // openPaymentDetails; with fewer it is "". With fewer than four parts,
                            // parts[3] throws and the catch below only logs it.
                            if (parts.length >= 9) {
                                if (switchCompat == null) {
                                    openPaymentDetails(parts[0], parts[1], App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1], parts[2], parts[3], parts[8]);
                                } else {
                                    // A checked switch routes through
                                    // AddContractorFromPaymentActivity with request 9006.
                                    // onActivityResult then fills the contractor and calls
                                    // openPaymentDetails with the values that screen returns. An
                                    // unchecked switch opens the details at once.
                                    if (switchCompat.isChecked()) {
                                        intent = new Intent(activity, AddContractorFromPaymentActivity.class);
                                        intent.putExtra("a", parts[0]);
                                        intent.putExtra("b", parts[1]);
                                        intent.putExtra("c", App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1]);
                                        intent.putExtra("d", parts[2]);
                                        intent.putExtra("e", parts[3]);
                                        // "dekret" carries the recipient account text with its
                                        // formatting spaces, and "rec1" and "rec2" carry the
                                        // recipient and address fields.
                                        intent.putExtra("dekret", String.valueOf(accountEdit.getText()));
                                        intent.putExtra("rec1", String.valueOf(recipientEdit.getText()));
                                        intent.putExtra("rec2", String.valueOf(addressEdit.getText()));
                                        intent.putExtra("isKrajowa", true);
                                        intent.putExtra("pomTyp", "any");
                                        intent.putExtra("idFds", parts[8]);
                                        startActivityForResult(intent, 9006);
                                    } else {
                                        openPaymentDetails(parts[0], parts[1], App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1], parts[2], parts[3], parts[8]);
                                    }
                                }
                            } else {
                                if (switchCompat == null) {
                                    openPaymentDetails(parts[0], parts[1], App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1], parts[2], parts[3], "");
                                } else {
                                    if (switchCompat.isChecked()) {
                                        intent = new Intent(activity, AddContractorFromPaymentActivity.class);
                                        intent.putExtra("a", parts[0]);
                                        intent.putExtra("b", parts[1]);
                                        intent.putExtra("c", App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1]);
                                        intent.putExtra("d", parts[2]);
                                        intent.putExtra("e", parts[3]);
                                        intent.putExtra("dekret", String.valueOf(accountEdit.getText()));
                                        intent.putExtra("rec1", String.valueOf(recipientEdit.getText()));
                                        intent.putExtra("rec2", String.valueOf(addressEdit.getText()));
                                        intent.putExtra("isKrajowa", true);
                                        intent.putExtra("pomTyp", "any");
                                        intent.putExtra("idFds", "");
                                        startActivityForResult(intent, 9006);
                                    } else {
                                        openPaymentDetails(parts[0], parts[1], App.component.clock().formatAccountNumber(parts[0]) + " " + parts[1], parts[2], parts[3], "");
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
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
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        },
                account.getId(),
                "",
                accountNumber,
                "",
                account.getCurrency(),
                billId,
                paymentType,
                description
        );
    }

    /**
     * A null record is ignored. The balance goes through setAmountText using the window's decor
     * view and the id rachunek_change_saldo, rather than the accountBalanceView field.
     */
    private void showAccount(MedicalRecord record) {
        if (record != null) {
            accountNameText.setText(record.getName());
            accountDekretText.setText(App.component.clock().formatAccountNumber(record.getNumber()));
            App.component.clock().setAmountText(record.getBalance(), record.getCurrency(), textColorHex, false, activity.getWindow().getDecorView(),
                    R.id.rachunek_change_saldo);
        }
    }

    /**
     * Title parts are concatenated with no separator before being split into the invoice fields. Any
     * exception, including one from fillInvoiceFields, is logged and skips the remaining steps.
     */
    private void fillContractor(Contractor2 contractor) {
        try {
            // Spaces are removed from the contractor's number before it goes into accountEdit,
            // whose BankAccountNumber watcher is attached to the field.
            accountEdit.setText(contractor.getAccountNumber().replace(" ", "").trim());
            recipientEdit.setText(contractor.getNameLine1() + " " + contractor.getNameLine2());
            addressEdit.setText(contractor.getAddressLine1() + " " + contractor.getAddressLine2());
            String address = "";
            if (!contractor.getTitlePart1().trim().equalsIgnoreCase("")) {
                address += contractor.getTitlePart1();
            }
            if (!contractor.getTitlePart2().trim().equalsIgnoreCase("")) {
                address += contractor.getTitlePart2();
            }
            if (!contractor.getTitlePart3().trim().equalsIgnoreCase("")) {
                address += contractor.getTitlePart3();
            }
            if (!contractor.getTitlePart4().trim().equalsIgnoreCase("")) {
                address += contractor.getTitlePart4();
            }
            if (!address.trim().equalsIgnoreCase("")) {
                fillInvoiceFields(address);
            }
            // A blank amount or "0" leaves grossAmountEdit untouched, so a value the user has
            // typed survives. Because this runs before openPaymentDetails in the 9006 result, the
            // details use the contractor's amount and invoice fields.
            if (!contractor.getAmount().trim().equalsIgnoreCase("") && !contractor.getAmount().trim().equalsIgnoreCase("0")) {
                grossAmountEdit.setText(String.valueOf(contractor.getAmount()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TextView toolbarText;
    private ImageView toolbarImage;
    private FrameLayout menuFrame;
    private ConstraintLayout rootLayout;
    private RelativeLayout step1Layout;
    private TextView step1Text, step1Label;
    private RelativeLayout step2Layout;
    private TextView step2Text, step2Label;
    private RelativeLayout step3Layout;
    private TextView step3Text, step3Label;
    private TextView recipientLabel;
    private TextInputLayout recipientLayout;
    private EditText recipientEdit;
    private TextView recipientText;
    private TextView accountLabel;
    /**
     * Recipient account number, not the source account; it carries the separator spaces added by
     * the watcher set in bindViews.
     */
    private MyNewEditText accountEdit;
    private TextView accountText;
    private TextView addAddressText;
    private ImageView addAddressImage;
    private MyNewEditText addressEdit;
    private TextView titleLabel;
    /**
     * Name for a saved defined transfer; validateForm requires it only in "zapisz_zdefiniowany".
     */
    private MyNewEditText titleEdit;
    private CardView definedCard;
    private TextView definedDescText;
    private ConstraintLayout accountChangeLayout;
    private TextView accountNameText, accountDekretText;
    private MyAmountTextView accountBalanceView;
    /**
     * Frame showing the source account; in "nowy" mode with several accounts it opens
     * ChooseBillActivity.
     */
    private FrameLayout accountFrame;
    private ImageView accountImage;
    private TextView grossLabel;
    private MyNewEditText grossAmountEdit;
    private TextView grossCurrencyText;
    private TextView vatLabel;
    private MyNewEditText vatAmountEdit;
    private TextView vatCurrencyText;
    private MyNewEditText nipEdit;
    private MyNewEditText invoiceEdit;
    private MyNewEditText descriptionEdit;
    private TextView moreDetailsText;
    private ImageView moreDetailsImage;
    private TextView dateLabel;
    private TextInputLayout dateLayout;
    private EditText dateEdit;
    private TextView typeLabel;
    /**
     * Although its labels refer to the realisation type, this spinner lists bills, and selecting
     * one sets selectedBill.
     */
    private Spinner typeSpinner;
    private TextView typeDetailsText;
    private MyNewButton submitButton;
    /**
     * When checked at submit time, the commission response detours through
     * AddContractorFromPaymentActivity before the details screen opens.
     */
    private MySwitchCompat switchCompat;
    private TextView switchText;

    /**
     * The order matters: navController and themeStyle are set before the views, and setupToolbar,
     * setupStepColors and setupAccountStyle each run right after the views they style are found.
     * Moving them earlier would hit null fields.
     */
    private void bindViews(View rootView) {
        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);
        themeStyle = R.style.LightTheme;
        // If the theme cannot be resolved, LightTheme stays in use.
        try {
            themeStyle = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {
        }
        // Reads the text2pom attribute of the chosen theme as a colour string; the TypedArray must
        // be recycled after use.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(themeStyle, new int[]{R.attr.text2pom});
        textColorHex = typedArray.getString(0);
        typedArray.recycle();
        rootLayout = rootView.findViewById(R.id.przelew_podzielony_root);
        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        menuFrame = rootView.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        step1Layout = rootView.findViewById(R.id.krok1_rl);
        step1Text = rootView.findViewById(R.id.krok1_rl_text);
        step1Label = rootView.findViewById(R.id.krok1_text);
        step2Layout = rootView.findViewById(R.id.krok2_rl);
        step2Text = rootView.findViewById(R.id.krok2_rl_text);
        step2Label = rootView.findViewById(R.id.krok2_text);
        step3Layout = rootView.findViewById(R.id.krok3_rl);
        step3Text = rootView.findViewById(R.id.krok3_rl_text);
        step3Label = rootView.findViewById(R.id.krok3_text);
        setupStepColors();
        definedCard = rootView.findViewById(R.id.przelew_podzielony_zdefiniowany_opis_item);
        definedDescText = rootView.findViewById(R.id.przelew_podzielony_zdefiniowany_opis);
        accountChangeLayout = rootView.findViewById(R.id.rachunek_change_item);
        accountNameText = rootView.findViewById(R.id.rachunek_change_nazwa);
        accountDekretText = rootView.findViewById(R.id.rachunek_change_dekret);
        accountBalanceView = rootView.findViewById(R.id.rachunek_change_saldo);
        accountFrame = rootView.findViewById(R.id.rachunek_change_frame);
        accountImage = rootView.findViewById(R.id.rachunek_change_image);
        setupAccountStyle();
        recipientLabel = rootView.findViewById(R.id.przelew_podzielony_odbiorca_label);
        recipientLayout = rootView.findViewById(R.id.przelew_podzielony_odbiorca_til);
        recipientLayout.setEndIconDrawable(R.drawable.ic_icon_user);
        recipientLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        androidx.core.graphics.drawable.DrawableCompat.setTint(recipientLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        recipientEdit = rootView.findViewById(R.id.przelew_podzielony_odbiorca_edit);
        recipientText = rootView.findViewById(R.id.przelew_podzielony_odbiorca_text);
        accountLabel = rootView.findViewById(R.id.przelew_podzielony_rachunek_label);
        accountEdit = rootView.findViewById(R.id.przelew_podzielony_rachunek);
        // The watcher inserts ' ' separators into the number as it is typed. sendTransfer and
        // fillContractor remove spaces, while validateForm compares the text as it stands.
        accountEdit.addTextChangedListener(TextWatchers.BankAccountNumber.create(accountEdit, ' ', "nrb"));
        accountEdit.setSelection(accountEdit.getText().length());
        accountText = rootView.findViewById(R.id.przelew_podzielony_rachunek_text);
        addAddressText = rootView.findViewById(R.id.przelew_podzielony_dodaj_adres);
        addAddressText.setTextColor(ThemeColors.getInstance().getAccentColor());
        addAddressImage = rootView.findViewById(R.id.przelew_podzielony_dodaj_adres_image);
        Drawable drawable = addAddressImage.getDrawable();
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        addressEdit = rootView.findViewById(R.id.przelew_podzielony_adres);
        switchText = rootView.findViewById(R.id.przelew_podzielony_switch_text);
        switchCompat = rootView.findViewById(R.id.przelew_podzielony_switch);
        // Starts unchecked and visible only for non-corporate items; loadAccounts later decides
        // its final visibility.
        switchCompat.setChecked(false);
        if (!App.component.app().findActiveItem().isCorporate()) {
            switchText.setVisibility(View.VISIBLE);
            switchCompat.setVisibility(View.VISIBLE);
        } else {
            switchText.setVisibility(View.GONE);
            switchCompat.setVisibility(View.GONE);
        }
        grossAmountEdit = rootView.findViewById(R.id.przelew_podzielony_kwota_brutto_edit);
        // Amounts may be typed with ',' or '.'; validateForm converts ',' to '.' before parsing.
        grossAmountEdit.addTextChangedListener(new DecimalInputWatcher(grossAmountEdit, activity));
        vatAmountEdit = rootView.findViewById(R.id.przelew_podzielony_kwota_vat_edit);
        vatAmountEdit.addTextChangedListener(new DecimalInputWatcher(vatAmountEdit, activity));
        nipEdit = rootView.findViewById(R.id.przelew_podzielony_nip_edit);
        invoiceEdit = rootView.findViewById(R.id.przelew_podzielony_faktura_edit);
        descriptionEdit = rootView.findViewById(R.id.przelew_podzielony_opis_edit);
        moreDetailsText = rootView.findViewById(R.id.przelew_podzielony_wiecej_szczegolow);
        moreDetailsText.setTextColor(ThemeColors.getInstance().getAccentColor());
        moreDetailsImage = rootView.findViewById(R.id.przelew_podzielony_wiecej_szczegolow_image);
        Drawable drawable2 = moreDetailsImage.getDrawable();
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable2, ThemeColors.getInstance().getAccentColor());
        dateLabel = rootView.findViewById(R.id.przelew_podzielony_data_label);
        dateLayout = rootView.findViewById(R.id.przelew_podzielony_data_til);
        dateLayout.setEndIconDrawable(R.drawable.ic_icon_kalendarz);
        dateLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        androidx.core.graphics.drawable.DrawableCompat.setTint(dateLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        dateEdit = rootView.findViewById(R.id.przelew_podzielony_data_edit);
        // TYPE_NULL keeps the keyboard from opening, so the date changes only through the picker.
        dateEdit.setInputType(InputType.TYPE_NULL);
        typeLabel = rootView.findViewById(R.id.przelew_podzielony_typ_realizacji_label);
        typeSpinner = rootView.findViewById(R.id.przelew_podzielony_typ_realizacji_spinner);
        // The spinner background must be a LayerDrawable with at least two layers; layer 1 is
        // tinted with the accent colour, and any other background makes the cast or index fail.
        LayerDrawable background = (LayerDrawable) typeSpinner.getBackground();
        Drawable drawable3 = background.getDrawable(1);
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable3, ThemeColors.getInstance().getAccentColor());
        typeDetailsText = rootView.findViewById(R.id.przelew_podzielony_typ_realizacji_details);
        submitButton = rootView.findViewById(R.id.przelew_podzielony_button);
        titleLabel = rootView.findViewById(R.id.przelew_podzielony_tytul_zdefiniowanego_label);
        titleEdit = rootView.findViewById(R.id.przelew_podzielony_tytul_zdefiniowanego);
        grossLabel = rootView.findViewById(R.id.przelew_podzielony_kwota_brutto_label);
        grossCurrencyText = rootView.findViewById(R.id.przelew_podzielony_kwota_brutto_edit_waluta);
        vatLabel = rootView.findViewById(R.id.przelew_podzielony_kwota_vat_label);
        vatCurrencyText = rootView.findViewById(R.id.przelew_podzielony_kwota_vat_edit_waluta);
    }

    /**
     * Marks step 1 as current with the accent colour, white text and a bold label, and greys steps
     * 2 and 3. Each step background must be a GradientDrawable or the cast throws.
     */
    private void setupStepColors() {
        ((GradientDrawable) step1Layout.getBackground()).setColor(ThemeColors.getInstance().getAccentColor());
        int theme = themeStyle;
        step1Text.setTextColor(Color.parseColor("#ffffff"));
        step1Label.setTypeface(null, Typeface.BOLD);
        ((GradientDrawable) step2Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
        ((GradientDrawable) step3Layout.getBackground()).setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * Draws a 3-pixel accent border around the account card and tints its arrow image.
     */
    private void setupAccountStyle() {
        ((GradientDrawable) accountChangeLayout.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
        androidx.core.graphics.drawable.DrawableCompat.setTint(accountImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Uses addressEdit's visibility as the toggle state. Collapsing clears the address so hidden
     * text is not sent, and the image is re-tinted after each swap because setImageResource loads
     * a fresh drawable.
     */
    private void onAddAddressClicked(View view) {
        if (addressEdit.getVisibility() == View.GONE) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressText.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressImage.setImageResource(R.drawable.ic_arrow_up);
            Drawable drawable = addAddressImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        } else if (addressEdit.getVisibility() == View.VISIBLE) {
            addAddressText.setText(getString(R.string.dodaj_adres_odbiorcy));
            addressEdit.setText("");
            addressEdit.setVisibility(View.GONE);
            addAddressImage.setImageResource(R.drawable.ic_arrow_down);
            Drawable drawable = addAddressImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Same toggle as onAddAddressClicked, bound to the arrow image instead of the text.
     */
    private void onAddAddressIconClicked(View view) {
        if (addressEdit.getVisibility() == View.GONE) {
            addressEdit.setVisibility(View.VISIBLE);
            addAddressText.setText(getString(R.string.usun_adres_odbiorcy));
            addAddressImage.setImageResource(R.drawable.ic_arrow_up);
            Drawable drawable = addAddressImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        } else if (addressEdit.getVisibility() == View.VISIBLE) {
            addAddressText.setText(getString(R.string.dodaj_adres_odbiorcy));
            addressEdit.setText("");
            addressEdit.setVisibility(View.GONE);
            addAddressImage.setImageResource(R.drawable.ic_arrow_down);
            Drawable drawable = addAddressImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Bound to the recipient field's end icon. It builds a Payment from the current form without
     * running validateForm and passes it to activity.startPayment with "0" and "true". account
     * must already be set.
     */
    private void onSaveDraftClicked(View view) {
        Payment payment = new Payment();
        payment.setSourceId(account.getId());
        payment.setSourceNumber(account.getNumber());
        payment.setSourceName(account.getName());
        payment.setSourceBalance(account.getBalance() + " " + account.getCurrency());
        payment.setRecipientAccount(String.valueOf(accountEdit.getText()));
        payment.setRecipientName(String.valueOf(recipientEdit.getText()));
        payment.setRecipientAddress(String.valueOf(addressEdit.getText()));
        payment.setAmount(String.valueOf(grossAmountEdit.getText()));
        payment.setGrossAmount(String.valueOf(grossAmountEdit.getText()));
        payment.setVatAmount(String.valueOf(vatAmountEdit.getText()));
        payment.setInvoiceNumber(String.valueOf(invoiceEdit.getText()));
        payment.setNip(String.valueOf(nipEdit.getText()));
        payment.setDescription(String.valueOf(descriptionEdit.getText()));
        payment.setTitle("/VAT/" + String.valueOf(vatAmountEdit.getText()) + "/IDC/" + String.valueOf(nipEdit.getText()) + "/INV/" + String.valueOf(invoiceEdit.getText()) + "/TXT/" + String.valueOf(descriptionEdit.getText()));
        payment.setDate(String.valueOf(dateEdit.getText()));
        if(selectedBill != null) {
            payment.setBillId(selectedBill.getId());
            payment.setBillName(selectedBill.getName());
        }
        payment.setKind("podzielony");
        activity.startPayment ("0", "true", payment);
    }

    /**
     * Opens the picker at the date now in the field. Text that does not parse with dateFormat
     * throws ParseException, which is logged, and no picker opens.
     */
    private void onDateIconClicked(View view) {
        try {
            showDatePicker(dateFormat.parse(String.valueOf(dateEdit.getText())).getTime());
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    private void onDateClicked(View view) {
        try {
            showDatePicker(dateFormat.parse(String.valueOf(dateEdit.getText())).getTime());
        } catch (ParseException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * dateLabel's visibility is the toggle state: the date and bill rows are shown or hidden
     * together, starting from whatever the layout sets.
     */
    private void onMoreDetailsClicked(View view) {
        if (dateLabel.getVisibility() == View.GONE) {
            dateLabel.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            typeLabel.setVisibility(View.VISIBLE);
            typeSpinner.setVisibility(View.VISIBLE);
            typeDetailsText.setVisibility(View.VISIBLE);
            moreDetailsText.setText(getString(R.string.mniej_szczegolow));
            moreDetailsImage.setImageResource(R.drawable.ic_arrow_up);
            Drawable drawable = moreDetailsImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        } else if (dateLabel.getVisibility() == View.VISIBLE) {
            dateLabel.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            typeLabel.setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            typeDetailsText.setVisibility(View.GONE);
            moreDetailsText.setText(getString(R.string.wiecej_szczegolow));
            moreDetailsImage.setImageResource(R.drawable.ic_arrow_down);
            Drawable drawable = moreDetailsImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Same toggle as onMoreDetailsClicked, bound to the arrow image.
     */
    private void onMoreDetailsIconClicked(View view) {
        if (dateLabel.getVisibility() == View.GONE) {
            dateLabel.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            typeLabel.setVisibility(View.VISIBLE);
            typeSpinner.setVisibility(View.VISIBLE);
            typeDetailsText.setVisibility(View.VISIBLE);
            moreDetailsText.setText(getString(R.string.mniej_szczegolow));
            moreDetailsImage.setImageResource(R.drawable.ic_arrow_up);
            Drawable drawable = moreDetailsImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        } else if (dateLabel.getVisibility() == View.VISIBLE) {
            dateLabel.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            typeLabel.setVisibility(View.GONE);
            typeSpinner.setVisibility(View.GONE);
            typeDetailsText.setVisibility(View.GONE);
            moreDetailsText.setText(getString(R.string.wiecej_szczegolow));
            moreDetailsImage.setImageResource(R.drawable.ic_arrow_down);
            Drawable drawable = moreDetailsImage.getDrawable();
            androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        }
    }

    /**
     * Passes the start time in millis under "data" and registers this fragment as target with
     * request 300. onDateSelected, this class's DateSelectListener method, writes a chosen time
     * back into dateEdit.
     */
    private void showDatePicker(long currentDate) {
        Bundle params = new Bundle();
        params.putLong("data", currentDate);
        DataMenuFragment newFragment = new DataMenuFragment();
        newFragment.setArguments(params);
        newFragment.setTargetFragment(PrzelewPodzielonyFragment.this, 300);
        newFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Despite its name, it starts ChooseBillActivity with "wyk" = "sp" under request 9004, and
     * onActivityResult treats its "prod" extra as the new source account.
     */
    private void onChooseBillClicked(View view) {
        Intent intent = new Intent(activity, ChooseBillActivity.class);
        intent.putExtra("wyk", "sp");
        startActivityForResult(intent, 9004);
    }

    /**
     * Finishes the whole activity rather than popping the navigation stack.
     */
    private void onBackClicked(View view) {
        activity.finish();
    }

    private void onSaveDefinedClicked(View view) {
        if (validateForm()) {
            goToSaveDefined();
        }
    }

    /**
     * Nothing happens without a selected bill. The transfer type is "sp", the description argument
     * is "", and the title follows the /VAT/…/TXT/ layout that fillInvoiceFields parses.
     */
    private void onSubmitClicked(View view) {
        if (validateForm()) {
            if(selectedBill != null) {
                sendTransfer(selectedBill.getId(), "sp", "",
                        String.valueOf(recipientEdit.getText()),
                        "",
                        String.valueOf(addressEdit.getText()),
                        "",
                        "/VAT/" + String.valueOf(vatAmountEdit.getText()) + "/IDC/" + String.valueOf(nipEdit.getText()) + "/INV/" + String.valueOf(invoiceEdit.getText()) + "/TXT/" +
                                String.valueOf(descriptionEdit.getText()),
                        String.valueOf(dateEdit.getText())
                );
            }
        }
    }

    /**
     * Called from bindViews, so activity must already be assigned. The default title is replaced
     * for the defined kinds and for "oczekujacy", and the back icon finishes the activity.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.przelew_split));
        if (activity.getTransferKind().equalsIgnoreCase("zdefiniowany") || activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany")) {
            toolbarText.setText(getString(R.string.przelew_zdefiniowany));
        } else if (activity.getTransferKind().equalsIgnoreCase("oczekujacy")) {
            toolbarText.setText(getString(R.string.modyfikacja_przelewu));
        }
        menuFrame.setVisibility(View.GONE);
        androidx.core.graphics.drawable.DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(this::onBackClicked);
    }

    private void setClickListeners() {
        try {
            addAddressText.setOnClickListener(this::onAddAddressClicked);
            addAddressImage.setOnClickListener(this::onAddAddressIconClicked);
            moreDetailsText.setOnClickListener(this::onMoreDetailsClicked);
            moreDetailsImage.setOnClickListener(this::onMoreDetailsIconClicked);
            // The account chooser is wired only in "nowy" mode with more than one eligible
            // account, so it relies on loadAccounts having run first.
            if (accountCount > 1) {
                if (activity.getTransferKind().equalsIgnoreCase("nowy")) {
                    accountFrame.setOnClickListener(this::onChooseBillClicked);
                }
            }
            // The recipient end icon saves a draft only for a fresh form or kind "" or "nowy"; in
            // other modes the icon does nothing.
            if (payment == null || activity.getTransferKind().equalsIgnoreCase("") || activity.getTransferKind().equalsIgnoreCase("nowy")) {
                recipientLayout.setEndIconOnClickListener(this::onSaveDraftClicked);
            }
            dateLayout.setEndIconOnClickListener(this::onDateIconClicked);
            dateEdit.setOnClickListener(this::onDateClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setOnClickListener replaces the previous listener, so whichever setter loadAccounts called
     * last decides what the button does.
     */
    private void setSubmitListener() {
        try {
            submitButton.setOnClickListener(this::onSubmitClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSaveDefinedListener() {
        try {
            submitButton.setOnClickListener(this::onSaveDefinedClicked);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs its checks in a fixed order and stops at the first failure, showing one dialog and
     * usually focusing the field at fault. account must be non-null because of the same-account
     * check.
     */
    private boolean validateForm() {
        if (activity.getTransferKind().equalsIgnoreCase("zapisz_zdefiniowany") && String.valueOf(titleEdit.getText()).trim().equalsIgnoreCase("")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.nazwa_pusta)));
                activity.styleDialog(alertDialog);
            }
            titleEdit.requestFocus();
            return false;
        }
        if ((String.valueOf(accountEdit.getText())).trim().equalsIgnoreCase("")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.rachunek_pusty)));
                activity.styleDialog(alertDialog);
            }
            return false;
        }
        // "PL" is prefixed to the text exactly as typed, including the watcher's separator spaces.
        if (!App.component.clock().isValidIban(String.valueOf("PL" + accountEdit.getText()))) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.nieprawidlowy_rachunek)));
                activity.styleDialog(alertDialog);
            }
            accountEdit.requestFocus();
            return false;
        }
        // trim() removes only leading and trailing whitespace, so separator spaces inside the
        // typed number stay in the comparison with account.getNumber().
        if ((String.valueOf(accountEdit.getText())).trim().equalsIgnoreCase(account.getNumber().trim())) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.operacja_na_ten_sam_rachunek)));
                activity.styleDialog(alertDialog);
            }
            return false;
        }
        // Recipient and address are joined and all spaces removed, so either field alone is
        // enough. An empty recipient with address "ul" passes.
        if (("" + String.valueOf(recipientEdit.getText()) + String.valueOf(addressEdit.getText())).trim().replace(" ", "").equalsIgnoreCase("")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.odbiorca_pusty)));
                activity.styleDialog(alertDialog);
            }
            recipientEdit.requestFocus();
            return false;
        }

        if ((String.valueOf(grossAmountEdit.getText())).trim().equalsIgnoreCase("")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.kwota_brutto_nie_pusta)));
                activity.styleDialog(alertDialog);
            }
            grossAmountEdit.requestFocus();
            return false;
        }

        float amountGross = 0, amountVat = 0;

        try {
            // "1 234,50" becomes "1234.50" and parses to 1234.5. Any text Float.valueOf rejects
            // shows the invalid-gross message.
            amountGross = Float.valueOf(String.valueOf(grossAmountEdit.getText()).replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.nieprawidlowa_kwota_faktury_brutto)));
                activity.styleDialog(alertDialog);
            }
            grossAmountEdit.requestFocus();
            return false;
        }

        // Gross must be strictly positive; a VAT amount of zero passes the later check.
        if (amountGross <= 0.0f) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.wprowadz_kwote_brutto_faktury_od_zera)));
                activity.styleDialog(alertDialog);
            }
            grossAmountEdit.requestFocus();
            return false;
        }

        if ((String.valueOf(vatAmountEdit.getText())).trim().equalsIgnoreCase("")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.kwota_vat_nie_pusta)));
                activity.styleDialog(alertDialog);
            }
            vatAmountEdit.requestFocus();
            return false;
        }

        try {
            amountVat = Float.valueOf(String.valueOf(vatAmountEdit.getText()).replace(",", ".").replaceAll("\\s", ""));
        } catch (Exception e) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.nieprawidlowa_kwota_vat)));
                activity.styleDialog(alertDialog);
            }
            vatAmountEdit.requestFocus();
            return false;
        }

        if (amountVat < 0.0f) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.kwota_wieksza_od_0)));
                activity.styleDialog(alertDialog);
            }
            vatAmountEdit.requestFocus();
            return false;
        }


        if ((String.valueOf(nipEdit.getText())).trim().equalsIgnoreCase("")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.identyfikator_pusty)));
                activity.styleDialog(alertDialog);
            }
            nipEdit.requestFocus();
            return false;
        }
        // temp stays empty when isValidNip accepts the text, and a non-empty temp is what triggers
        // the NIP error.
        String temp = "";
        if (!App.component.clock().isValidNip(String.valueOf(nipEdit.getText()))) {
            temp = getString(R.string.nieprawidlowy_identyfikator_nip);
        }
        if (!temp.trim().equalsIgnoreCase("")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(temp));
                activity.styleDialog(alertDialog);
            }
            nipEdit.requestFocus();
            return false;
        }
        if ((String.valueOf(invoiceEdit.getText())).trim().equalsIgnoreCase("")) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = AppUtils.createDialog(buildMessageDialog(getString(R.string.numer_faktury_vat_nie_pusty)));
                activity.styleDialog(alertDialog);
            }
            invoiceEdit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Needs inputMethodManager from onActivityCreated, a non-null view, payment and account. The
     * recipient lines come from payment, not from the form, while the title is rebuilt from the
     * invoice fields.
     */
    private void goToSaveDefined() {
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        Item item = new Item();
        item.setName(String.valueOf(titleEdit.getText()).trim());
        item.setRecipientAccount(payment.getRecipientAccount());
        item.setRecipientLine1(payment.getRecipientLine1());
        item.setRecipientLine2(payment.getRecipientLine2());
        item.setRecipientLine3(payment.getRecipientLine3());
        item.setRecipientLine4(payment.getRecipientLine4());
        item.setSourceId(account.getId());
        item.setTransferType("SP");
        item.setSourceName(account.getName());
        item.setSourceNumber(account.getNumber());
        item.setTitle("/VAT/" + String.valueOf(vatAmountEdit.getText()) + "/IDC/" + String.valueOf(nipEdit.getText()) + "/INV/" + String.valueOf(invoiceEdit.getText()) + "/TXT/" + String.valueOf(descriptionEdit.getText()));
        Bundle bundle = new Bundle();
        // The save-details screen receives the Item under "zdefiniowany", "sp" under "typ" and the
        // source account under "rachunek".
        bundle.putParcelable("zdefiniowany", item);
        bundle.putString("typ", "sp");
        bundle.putParcelable("rachunek", account);
        navController.navigate(R.id.action_przelewPodzielonyFragment_to_przelewZapiszZdefiniowanySzczegolyFragment, bundle);
    }

    /**
     * Builds a one-button message titled with the uppercased R.string.uwaga text in the pl-PL
     * locale. Every callback is empty, so tapping OK only closes the dialog. The result is also
     * kept in messageDialog.
     */
    private ConfirmDialogParams buildMessageDialog(String text) {
        messageDialog = new ConfirmDialogParams(
                activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                text,
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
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
                });
        return messageDialog;
    }

    private void loadBillsFromServer(String op) {
        App.component.repository().fetchDocuments(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String value) {
                if (progressDialog != null && !activity.isFinishing()) {
                    progressDialog.dismiss();
                }
                // The list is rebuilt only when the call reports "OK", the session's last result
                // is "OK" and the refreshed cache is non-empty; otherwise the spinner stays as it
                // was.
                if (value.equalsIgnoreCase("OK")) {
                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        if (App.component.app().getBills().size() > 0) {
                            loadBills();
                        }
                    }
                }
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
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
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        }, op);
    }

    private void loadBills() {
        try {
            // Both callers reach this only with a non-empty cache. On an empty list get(0) would
            // throw, and the catch would leave the spinner unchanged.
            if (App.component.app().getBills().size() >= 0) {
                selectedBill = App.component.app().getBills().get(0);
                billNames.clear();
                for (Bill bill : App.component.app().getBills()) {
                    billNames.add(bill.getName());
                }
                SpinnerAdapter billsAdapter = new SpinnerAdapter<>(activity.getApplicationContext(), billNames);
                // Setting the adapter triggers the spinner's own selection, which onItemSelected
                // handles because onViewCreated registers the listener first.
                typeSpinner.setAdapter(billsAdapter);
                // Re-selects the prefill payment's bill; this matters when the bills arrived from
                // the server after loadAccounts had already selected index 0.
                if (payment != null) {
                    selectBill(payment.getBillId());
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown id selects position 0; onItemSelected then updates selectedBill and the
     * description text.
     */
    private void selectBill(String id) {
        try {
            int billIndex = findBillIndex(typeSpinner, id);
            typeSpinner.setSelection(billIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the split-payment layout; all view lookup and setup happens in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_przelew_podzielony, container, false);
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9004) {
            // The result code expected from both screens is 1, not Activity.RESULT_OK (-1).
            if (resultCode == 1) {
                if (data != null) {
                    try {
                        MedicalRecord product = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                        if (product != null) {
                            // The chosen product is displayed and then becomes the source account
                            // for validation and for the payment built later.
                            showAccount(product);
                            account = product;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 9006) {
            if (resultCode == 1) {
                if (data != null) {
                    try {
                        // The contractor is applied to the form and stored before
                        // openPaymentDetails runs, because that method reads both the form and
                        // this.contractor. A missing "ret" bundle throws inside the try and the
                        // failure is only logged.
                        Bundle bundle = data.getBundleExtra("ret");
                        Contractor2 contractor = bundle.getParcelable("kontrahent");
                        if (contractor != null) {
                            fillContractor(contractor);
                            this.contractor = contractor;
                        }
                        openPaymentDetails(bundle.getString("a"), bundle.getString("b"), bundle.getString("c"), bundle.getString("d"), bundle.getString("e"), bundle.getString("idFds"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDateSelected(long date) {
        // The picked millis are formatted in the default time zone with dateFormat.
        dateEdit.setText(dateFormat.format(new Date(date)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Must be assigned before bindViews, because setupToolbar, called from there, reads
        // activity.getTransferKind(). The cast throws ClassCastException under any other host.
        activity = (PrzelewyActivity) getActivity();
        bindViews (rootView);
        try {
            // Each argument is read in its own try so one failure does not skip the rest. A null
            // "typ" falls back to "sp". Without arguments, account, payment and type come from the
            // activity.
            if (getArguments() != null) {
                try {
                    account = getArguments().getParcelable("rachunek");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    payment = getArguments().getParcelable("payment");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    product = getArguments().getParcelable("product");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    operationType = getArguments().getString("typ");
                } catch (Exception e) {
                    operationType = "sp";
                    e.printStackTrace();
                }
                if (operationType == null) {
                    operationType = "sp";
                }
            } else {
                try {
                    account = activity.getAccount();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    payment = activity.getPayment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    operationType = activity.getTransferKind();
                } catch (Exception e) {
                    operationType = "sp";
                    e.printStackTrace();
                }
                if (operationType == null) {
                    operationType = "sp";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registered before any loadBills call so the adapter's first selection reaches
        // onItemSelected.
        typeSpinner.setOnItemSelectedListener(this);
        paymentType = "SP";

        // A null cache is replaced by an empty list and then fetched; an empty cache is fetched; a
        // filled one is used at once. The fetch is asynchronous, so loadAccounts below can run
        // before the bills arrive.
        if (App.component.app().getBills() != null) {
            if (App.component.app().getBills().size() > 0) {
                loadBills();
            } else {
                loadBillsFromServer("SP");
            }
        } else {
            App.component.app().setBills(new ArrayList<>());
            loadBillsFromServer("SP");
        }

        loadAccounts();
        setClickListeners();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Asks the host window to resize for the keyboard and to show it; onActivityCreated then
        // hides it again for this view.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before goToSaveDefined, which uses this manager.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the cached bills directly, relying on billNames having been built
        // from that same list.
        selectedBill = App.component.app().getBills().get(i);
        if(selectedBill != null){
            // The bill description is Base64-encoded text that may contain HTML
            byte[] data = Base64.decode(selectedBill.getDescription().getBytes(), Base64.DEFAULT);
            if (App.component.clock().containsHtmlTag(new String(data))) {
                String html = new String(data);
                // Only the content between <body> and </body> is rendered, matched across lines
                // and non-greedily. "<html><body><b>x</b></body></html>" renders as bold "x".
                if (html.contains("<body>") && html.contains("</body>")) {
                    Matcher matcher = Pattern.compile("<body>(.+?)</body>",
                            Pattern.DOTALL).matcher(html);
                    matcher.find();
                    html = matcher.group(1);
                }
                Spanned text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
                typeDetailsText.setText(text);
            } else {
                String text = new String(data);
                typeDetailsText.setText(text);
            }
        }else{
            // A null bill hides the details text, and nothing in this method shows it again; only
            // the more-details toggle changes its visibility.
            typeDetailsText.setVisibility(View.GONE);
        }
    }

    /**
     * No action: selectedBill keeps its previous value when the spinner reports no selection.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
