/*
 * Shows the details of one pending transfer and lets the user modify or delete it. onViewCreated
 * binds the views through initViews, which also applies theme colours and hides the rows that only
 * some transfer types use. The Fragment lifecycle runs this before onResume, so the views are
 * assigned when onResume runs. onResume takes the transfer from the hosting PrzelewyActivity and
 * the sender account from the "rachunek" argument or from the activity, and fillPaymentDetails
 * writes both into two cards. The transfer's comment code picks the layout: "SP" and "US" parse
 * extra fields out of the concatenated address text, and the same code later picks where the
 * modify button navigates. Both buttons pass the sender account to the next screen under
 * "rachunek".
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.ExchangeRate;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Its fields are refilled on every onResume from the activity and the arguments; the Bundle given
 * to onCreate is not read.
 */
public class PrzelewOczekujacySzczegolyFragment extends Fragment {

    /**
     * Cast in onViewCreated; the transfer, the fallback account and finish/back handling all go
     * through it, so hosting this fragment in another activity makes the cast throw
     * ClassCastException.
     */
    PrzelewyActivity activity;
    /**
     * Controller of the przelewy_nav_host_fragment host, resolved in initViews and used by both
     * button listeners.
     */
    NavController navController;
    /**
     * Created in initViews with the resolved theme and dismissed in onDestroyView when it exists.
     */
    WaitDialog progressDialog;

    /**
     * Transfer being shown, taken again from activity.getPendingTransfer() on each onResume.
     */
    private Transfer payment;
    /**
     * Assigned the same object reference as payment before filling, not a copy, so it reflects any
     * later change made to that Transfer.
     */
    private Transfer paymentSnapshot;

    private CardView card1;
    private TextView amountLabel;
    private MyAmountTextView amountText;
    private TextView amountAboutText;
    private TextView feeText;
    private MyAmountTextView vatText;
    private TextView titleLabel;
    private TextView titleText;
    private TextView nipLabel;
    private TextView nipText;
    private TextView invoiceLabel;
    private TextView invoiceText;
    private TextView descriptionLabel;
    private TextView descriptionText;
    private TextView recipientLabel;
    private TextView recipientText;
    private TextView recipientAccountLabel;
    private TextView recipientAccountText;
    private TextView bankLabel;
    private TextView bankText;
    private TextView countryLabel;
    private TextView countryText;

    private TextView identifierTypeLabel;
    private TextView identifierTypeText;
    private TextView identifierLabel;
    private TextView identifierText;
    private TextView periodLabel;
    private TextView periodText;
    private TextView formSymbolLabel;
    private TextView formSymbolText;
    private TextView obligationIdLabel;
    private TextView obligationIdText;

    private CardView card2;
    private TextView dateLabel;
    private TextView dateText;
    private TextView methodLabel;
    private TextView methodText;
    private TextView senderAccountLabel;
    private TextView senderAccountText;
    private TextView senderLabel;
    private TextView senderText;

    private FrameLayout toolbarMenu;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout divider;
    private ConstraintLayout rateLayout;
    private LinearLayout rateStepsLayout;
    private TextView rateStepsDescription;
    private ConstraintLayout modifyButton;
    private TextView modifyButtonText;
    private ConstraintLayout deleteButton;
    private TextView deleteButtonText;

    /**
     * Sender account whose name, number, owner and address lines fill the second card; both
     * buttons also pass it on under "rachunek".
     */
    private MedicalRecord account;

    /**
     * Theme resource resolved in initViews; LightTheme stays when resolution throws, and the
     * delete button styling compares against it.
     */
    int theme = R.style.LightTheme;
    private Dialog dialog = null;
    private ConfirmDialogParams colorHolder = null;
    private String placeholder = "";
    /**
     * Text colour handed to setAmountText; initViews replaces this default with the theme's
     * text2pom attribute.
     */
    private String textColor = "#414141";

    private TextView vatLabel;

    /**
     * Filled from the "progi" argument in onResume; keeps its previous value, initially an empty
     * list, when that read throws.
     */
    private ArrayList<ExchangeRate> rateThresholds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_przelew_oczekujacy_szczegoly, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast comes before initViews, which needs activity for the nav controller, the dialog
        // and the theme.
        activity = (PrzelewyActivity) getActivity();

        // Views are bound here, before onResume, so fillPaymentDetails and setupClickListeners
        // find them assigned.
        initViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // With a non-null getArguments() the account is read from the "rachunek" parcelable. Otherwise it
        // comes from activity.getAccount().
        if(getArguments() != null) {

            try {
                // A missing "progi" key makes the Bundle return null rather than throw, so
                // rateThresholds can become null here.
                rateThresholds = getArguments().getParcelableArrayList("progi");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                payment = activity.getPendingTransfer();
                // finish() does not end this method; execution continues, and with a null payment
                // the check below also calls onBackPressed.
                if(payment == null) {
                    activity.finish();
                }

                account = getArguments().getParcelable("rachunek");

                // If either value is missing the cards are not filled; otherwise
                // fillPaymentDetails runs, and an exception from it is printed while the rows
                // already written keep their new state.
                if (payment == null || account == null) {
                    activity.onBackPressed();
                }
                else {
                    try {
                        paymentSnapshot = payment;
                        fillPaymentDetails(payment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        else {

            try {
                // getArguments() is null in this branch, so this call throws NullPointerException
                // and the empty catch leaves rateThresholds as it was.
                rateThresholds = getArguments().getParcelableArrayList("progi");
            } catch (Exception e) {

            }

            try {
                payment = activity.getPendingTransfer();
                if(payment == null) {
                    activity.finish();
                }

                try {
                    // Fallback source of the sender account when no arguments were passed; if this
                    // throws, account keeps its value from an earlier onResume, which may be
                    // non-null.
                    account = activity.getAccount();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (payment == null || account == null) {
                    activity.onBackPressed();
                }
                else {
                    try {
                        paymentSnapshot = payment;
                        fillPaymentDetails(payment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Runs on every resume, even when the cards were not filled; setOnClickListener replaces
        // the earlier listener, so listeners do not pile up.
        setupClickListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the wait dialog together with the view, so it is not left attached to a window
        // that no longer shows this screen.
        if (progressDialog != null)
            progressDialog.dismiss();
    }






    /**
     * Writes the transfer and the sender account into both cards. The trim() calls up to the
     * sender block have no try here, so a null getter value throws out to onResume and ends the
     * fill at that point. The SP/US parsing and each button check have their own try, so a
     * malformed title stops only its own section.
     */
    private void fillPaymentDetails(Transfer payment) {

        // The cards are set visible here, once a transfer and an account were both found.
        card1.setVisibility(View.VISIBLE);
        card2.setVisibility(View.VISIBLE);

        // The amount view is filled from getBeneficiary and getPhone only when the beneficiary
        // text is non-blank; a blank one leaves the view as inflated.
        if(!payment.getBeneficiary().trim().equalsIgnoreCase(""))
            App.component.clock().setAmountText(payment.getBeneficiary(), payment.getPhone(), textColor, false, activity.getWindow().getDecorView(), R.id.przelew_oczekujacy_szczegoly_card1_kwota);

        feeText.setVisibility(View.GONE);

        // Parts are joined with the platform line separator, which goes before every part except
        // the bank name. Example: bank "", address "Main 1", city "X" gives separator + "Main 1" +
        // separator + "X", so a blank first part leaves an empty first line.
        String address = "";

        if(!payment.getBankName().trim().equalsIgnoreCase(""))
            address = address + payment.getBankName().trim();

        if(!payment.getAddress().trim().equalsIgnoreCase(""))
            address = address + System.getProperty("line.separator") + payment.getAddress().trim();

        if(!payment.getPostalCode().trim().equalsIgnoreCase(""))
            address = address + System.getProperty("line.separator") + payment.getPostalCode().trim();

        if(!payment.getCity().trim().equalsIgnoreCase(""))
            address = address + System.getProperty("line.separator") + payment.getCity().trim();

        titleText.setText(address);

        // Amount, currency, account number and reference are stacked in that order, with the same
        // leading-separator rule as the block above.
        String recipient = "";

        if(!payment.getAmount().trim().equalsIgnoreCase(""))
            recipient = recipient + payment.getAmount().trim();
        if(!payment.getCurrency().trim().equalsIgnoreCase(""))
            recipient = recipient + System.getProperty("line.separator") + payment.getCurrency().trim();
        if(!payment.getAccountNumber().trim().equalsIgnoreCase(""))
            recipient = recipient + System.getProperty("line.separator") + payment.getAccountNumber().trim();
        if(!payment.getReference().trim().equalsIgnoreCase(""))
            recipient = recipient + System.getProperty("line.separator") + payment.getReference().trim();

        recipientText.setText(recipient);

        // Recipient account and channel form a two-line block; a blank recipient account puts the
        // channel on the second line under an empty first one.
        String recipientAccount = "";

        if(!payment.getRecipientAccount().trim().equalsIgnoreCase(""))
            recipientAccount = recipientAccount + payment.getRecipientAccount().trim();
        if(!payment.getChannel().trim().equalsIgnoreCase(""))
            recipientAccount = recipientAccount + System.getProperty("line.separator") + payment.getChannel().trim();

        recipientAccountText.setText(recipientAccount);

        // Turning the timestamp into display text is left to OperationFilter.formatMillis.
        dateText.setText(OperationFilter.formatMillis(payment.getTimestamp()));

        String senderAccount = "";

        // The account getters are trimmed without null checks; a null name or number throws out to
        // onResume after the first card is already filled.
        if(!account.getName().trim().equalsIgnoreCase(""))
            senderAccount = senderAccount + account.getName().trim();

        if(!account.getNumber().trim().equalsIgnoreCase(""))
            senderAccount = senderAccount + System.getProperty("line.separator") + account.getNumber().trim();

        senderAccountText.setText(senderAccount);

        // Owner name and up to three address lines, each added only when non-blank, using the same
        // separator rule.
        String sender = "";

        if(!account.getOwnerName().trim().equalsIgnoreCase(""))
            sender = sender + account.getOwnerName().trim();
        if(!account.getOwnerAddress1().trim().equalsIgnoreCase(""))
            sender = sender + System.getProperty("line.separator") + account.getOwnerAddress1().trim();
        if(!account.getOwnerAddress2().trim().equalsIgnoreCase(""))
            sender = sender + System.getProperty("line.separator") + account.getOwnerAddress2().trim();
        if(!account.getOwnerAddress3().trim().equalsIgnoreCase(""))
            sender = sender + System.getProperty("line.separator") + account.getOwnerAddress3().trim();

        senderText.setText(sender);

        // An exception in the SP parsing jumps straight to the catch below, so the US check is
        // skipped and the tax rows keep their earlier visibility, GONE on a first fill.
        try {

            if(payment.getComment().trim().equalsIgnoreCase("SP")) {

                // Split-payment transfers show the VAT, tax id, invoice and description rows; the
                // description pair is hidden again below when the title has no description text.
                vatLabelVisible(View.VISIBLE);

                nipLabel.setVisibility(View.VISIBLE);
                nipText.setVisibility(View.VISIBLE);

                invoiceLabel.setVisibility(View.VISIBLE);
                invoiceText.setVisibility(View.VISIBLE);

                descriptionLabel.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.VISIBLE);

                String NIP = "";

                String invoiceNr = "";
                String description = "";
                String vat = "";

                // For split payments the amount label becomes the gross-amount text, and the
                // amount view is filled again with the same values as above.
                amountLabel.setText(getText(R.string.kwota_brutto));

                App.component.clock().setAmountText(payment.getBeneficiary(), payment.getPhone(), textColor, false, activity.getWindow().getDecorView(), R.id.przelew_oczekujacy_szczegoly_card1_kwota);

                // Unlike the title block, the four parts are joined without separators into one
                // string, and "//" pairs are removed before it is split on the markers.
                String subtitle = "";

                if(!payment.getBankName().trim().equalsIgnoreCase(""))
                    subtitle = subtitle + payment.getBankName().trim();

                if(!payment.getAddress().trim().equalsIgnoreCase(""))
                    subtitle = subtitle + payment.getAddress().trim();

                if(!payment.getPostalCode().trim().equalsIgnoreCase(""))
                    subtitle = subtitle + payment.getPostalCode().trim();

                if(!payment.getCity().trim().equalsIgnoreCase(""))
                    subtitle = subtitle + payment.getCity().trim();

                subtitle = subtitle.replace("//", "");

                // split payment title: /VAT/<vat>/IDC/<nip>/INV/<invoice>[/TXT/<description>]
                if(subtitle.indexOf("/TXT/") >= 0) {
                    // The -1 limit keeps a trailing empty piece, so a title ending in "/TXT/"
                    // gives an empty description, which hides the description rows. Example:
                    // "/VAT/23,00/IDC/1234567890/INV/FV1/TXT/abc" yields description "abc",
                    // invoice "FV1", NIP "1234567890" and VAT "23,00".
                    String split0[] = subtitle.split("/TXT/", -1);
                    description = split0[1];
                    // These splits have no limit, so a missing marker, or an empty invoice right
                    // before "/TXT/", leaves a single element and index 1 throws
                    // ArrayIndexOutOfBoundsException into the catch.
                    String split1[] = split0[0].split("/INV/");
                    invoiceNr = split1[1];
                    String split2[] = split1[0].split("/IDC/");
                    NIP = split2[1];
                    String split3[] = split2[0].split("/VAT/");
                    vat = split3[1];
                }
                else {
                    //no description
                    String split0[] = subtitle.split("/INV/");
                    // Without a description the invoice is the last piece; an empty invoice number
                    // is dropped by split, so index 1 throws just as it does for a missing marker.
                    invoiceNr = split0[1];
                    String split1[] = split0[0].split("/IDC/");
                    NIP = split1[1];
                    String split2[] = split1[0].split("/VAT/");
                    vat = split2[1];
                }

                nipText.setText(NIP);
                invoiceText.setText(invoiceNr);

                // A blank description, including the empty one left by the no-TXT branch, hides
                // the description label and text.
                if(!description.trim().equalsIgnoreCase("")) {
                    descriptionText.setText(description);
                }
                else {
                    descriptionLabel.setVisibility(View.GONE);
                    descriptionText.setVisibility(View.GONE);
                }

                // The parsed VAT text goes through the same setAmountText call, with getPhone
                // again as the second argument, aimed at the VAT view id.
                App.component.clock().setAmountText(vat, payment.getPhone(), textColor, false, activity.getWindow().getDecorView(), R.id.przelew_oczekujacy_szczegoly_card1_vat);

            }
            else {

                // Any other type hides every split-payment row, undoing what an earlier SP fill
                // may have shown.
                vatLabelVisible(View.GONE);

                nipLabel.setVisibility(View.GONE);
                nipText.setVisibility(View.GONE);

                invoiceLabel.setVisibility(View.GONE);
                invoiceText.setVisibility(View.GONE);

                descriptionLabel.setVisibility(View.GONE);
                descriptionText.setVisibility(View.GONE);

            }

            // Tested separately from the SP check, but one trimmed code cannot equal both "SP" and
            // "US", so at most one of the two sections is shown.
            if(payment.getComment().trim().equalsIgnoreCase("US")) {

                identifierTypeLabel.setVisibility(View.VISIBLE);
                identifierTypeText.setVisibility(View.VISIBLE);

                identifierLabel.setVisibility(View.VISIBLE);
                identifierText.setVisibility(View.VISIBLE);

                periodLabel.setVisibility(View.VISIBLE);
                periodText.setVisibility(View.VISIBLE);

                formSymbolLabel.setVisibility(View.VISIBLE);
                formSymbolText.setVisibility(View.VISIBLE);

                obligationIdLabel.setVisibility(View.VISIBLE);
                obligationIdText.setVisibility(View.VISIBLE);

                // Built like the split-payment string: the four parts are joined without
                // separators and "//" pairs are removed.
                String tax = "";

                if(!payment.getBankName().trim().equalsIgnoreCase(""))
                    tax = tax + payment.getBankName().trim();

                if(!payment.getAddress().trim().equalsIgnoreCase(""))
                    tax = tax + payment.getAddress().trim();

                if(!payment.getPostalCode().trim().equalsIgnoreCase(""))
                    tax = tax + payment.getPostalCode().trim();

                if(!payment.getCity().trim().equalsIgnoreCase(""))
                    tax = tax + payment.getCity().trim();

                tax = tax.replace("//", "");

                String symbolUS = "";
                String period = "";
                String formSymbol = "";
                String obligationId = "";
                String identifier = "";

                // tax title: /TI/<id type><id>/OKR/<period>/SFP/<form symbol>[/TXT/<obligation id>]
                if(tax.indexOf("/TXT/") > 0) {

                    // The test above is > 0, not >= 0, so a "/TXT/" at index 0 takes the branch
                    // without an obligation id. Example:
                    // "/TI/N1234567890/OKR/24M01/SFP/VAT7/TXT/ABC" gives symbolUS "N1234567890",
                    // period "24M01", formSymbol "VAT7" and obligationId "ABC".
                    String split0[] = tax.split("/TXT/");

                    String split1[] = split0[0].split("/SFP/");

                    String split2[] = split1[0].split("/OKR/");

                    String split3[] = split2[0].split("/TI/");

                    symbolUS = split3[1];
                    // Keeps only ASCII letters and digits, so "N 123-456" becomes "N123456";
                    // period and form symbol get the same filter, while the obligation id keeps
                    // its punctuation.
                    symbolUS = symbolUS.replaceAll("[^a-zA-Z0-9]", "");
                    symbolUS = symbolUS.replace("//", "");

                    period = split2[1];
                    period = period.replaceAll("[^a-zA-Z0-9]", "");
                    period = period.replace("//", "");

                    formSymbol = split1[1];
                    formSymbol = formSymbol.replaceAll("[^a-zA-Z0-9]", "");
                    formSymbol = formSymbol.replace("//", "");

                    // Only "//" pairs are removed from the obligation id; spaces and other
                    // characters are shown as they are.
                    obligationId = split0[1];
                    obligationId = obligationId.replace("//", "");
                }
                else {
                    // Here the form symbol is the last piece, so an empty form symbol or a missing
                    // marker leaves too few elements and the index access throws into the catch.
                    String split0[] = tax.split("/SFP/");

                    String split1[] = split0[0].split("/OKR/");

                    String split2[] = split1[0].split("/TI/");

                    symbolUS = split2[1];
                    symbolUS = symbolUS.replaceAll("[^a-zA-Z0-9]", "");
                    symbolUS = symbolUS.replace("//", "");

                    period = split1[1];
                    period = period.replaceAll("[^a-zA-Z0-9]", "");
                    period = period.replace("//", "");

                    formSymbol = split0[1];
                    formSymbol = formSymbol.replaceAll("[^a-zA-Z0-9]", "");
                    formSymbol = formSymbol.replace("//", "");
                }



                // The first character of the identifier field sets its type; an empty field makes
                // substring throw, and a character outside the five cases leaves the type text as
                // it was.
                String idPart = symbolUS.substring(0, 1);

                switch (idPart) {
                    case "N":
                        identifierTypeText.setText("NIP");
                        break;

                    case "R":
                        identifierTypeText.setText("REGON");
                        break;

                    case "P":
                        identifierTypeText.setText("PESEL");
                        break;

                    case "1":
                        identifierTypeText.setText("Dow\u00f3d Osobisty");
                        break;

                    case "2":
                        identifierTypeText.setText("Paszport");
                        break;
                }

                // A period of "0" hides the period rows. Anything else is read as two year digits,
                // one type letter and a number: "24M01" gives year "24", letter "M" and number
                // "01". Because periodType starts with a space, two spaces separate the year from
                // the type text.
                if(!period.trim().equalsIgnoreCase("0")) {

                    String periodType = "";

                    // A period shorter than three characters makes substring throw into the catch;
                    // an unknown letter leaves periodType empty.
                    String periodPart = period.substring(2, 3);

                    switch (periodPart) {
                        case "R":
                            // Letters map to fixed entries of tax_period_array: R to 5, P to 1, K
                            // to 2, M to 3, D to 4 and J to 6.
                            periodType = " " + getResources().getStringArray(R.array.tax_period_array)[5];
                            break;

                        case "P":
                            periodType = " " + getResources().getStringArray(R.array.tax_period_array)[1];
                            break;

                        case "K":
                            periodType = " " + getResources().getStringArray(R.array.tax_period_array)[2];
                            break;

                        case "M":
                            periodType = " " + getResources().getStringArray(R.array.tax_period_array)[3];
                            break;

                        case "D":
                            periodType = " " + getResources().getStringArray(R.array.tax_period_array)[4];
                            break;

                        case "J":
                            periodType = " " + getResources().getStringArray(R.array.tax_period_array)[6];
                            break;

                    }

                    String year = period.substring(0, 2);
                    String periodNr = period.substring(3);

                    // The century is fixed: "20" is prefixed to the two year digits, so "99" shows
                    // as 2099.
                    period = "20" + year + " " + periodType + " " + periodNr;

                    periodText.setText(period);
                }
                else if (period.trim().equalsIgnoreCase("0")) {

                    periodLabel.setVisibility(View.GONE);
                    periodText.setVisibility(View.GONE);

                }

                // Everything after the type character is the identifier, so "N1234567890" shows
                // "1234567890".
                identifierText.setText(symbolUS.substring(1));
                formSymbolText.setText(formSymbol.replace(" ", "").replace("/", ""));

                // Same > 0 test as the parsing branch, so the obligation row is shown exactly when
                // obligationId was parsed.
                if(tax.indexOf("/TXT/") > 0) {
                    obligationIdText.setText(obligationId);
                }
                else {

                    obligationIdLabel.setVisibility(View.GONE);
                    obligationIdText.setVisibility(View.GONE);

                }

            }
            else {

                // Non-tax transfers hide every tax row, undoing an earlier US fill.
                identifierTypeLabel.setVisibility(View.GONE);
                identifierTypeText.setVisibility(View.GONE);

                identifierLabel.setVisibility(View.GONE);
                identifierText.setVisibility(View.GONE);

                periodLabel.setVisibility(View.GONE);
                periodText.setVisibility(View.GONE);

                formSymbolLabel.setVisibility(View.GONE);
                formSymbolText.setVisibility(View.GONE);

                obligationIdLabel.setVisibility(View.GONE);
                obligationIdText.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        // Delete is offered for any positive code; nothing in this method hides the button again,
        // so a later fill with a non-positive code leaves it as it was.
        try {

            if(payment.getCode() > 0)
                deleteButton.setVisibility(View.VISIBLE);

        } catch (Exception e) {

        }

        try {

            // Modify needs a positive code, getPhone equal to "PLN" and a type other than "KU". A
            // null value throws into the empty catch and leaves the button unchanged. This try is
            // separate from the delete check, so one failing does not stop the other.
            if(payment.getCode() > 0 && payment.getPhone().trim().equalsIgnoreCase("PLN") && !payment.getComment().trim().equalsIgnoreCase("KU")) {

                modifyButton.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {

        }

    }

    /**
     * Tells whether the given number matches an "RA"-type account of the active item. Spaces are
     * removed only from the stored number and the comparison ignores case, so stored "12 3456
     * 7890" matches "1234567890", but a beneficiary written with spaces does not. An empty list
     * returns false.
     */
    private boolean isOwnAccount(String beneficiary) {

        boolean own = false;

        // The accounts are read from findActiveItem() at call time, so the result follows
        // whichever item is active when the modify button is clicked.
        ArrayList<MedicalRecord> accounts = App.component.app().findActiveItem().getAccounts();

        for(MedicalRecord mr : accounts) {

            if (mr.getType().equalsIgnoreCase("RA")) {

                String account = mr.getNumber().replaceAll(" ", "");

                // The loop stops at the first match, so duplicate account entries do not change
                // the result.
                if(account.equalsIgnoreCase(beneficiary)) {
                    own = true;
                    break;
                }

            }

        }

        return own;
    }





    /**
     * Binds the views, reads theme values and applies colours. fillPaymentDetails and
     * setupClickListeners use these fields without null checks, so this must run before them.
     */
    private void initViews(View view) {

        // Found from the activity by the nav host id, so the navigation actions resolve against
        // that host's graph.
        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);
        progressDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        theme = R.style.LightTheme;
        // If resolving the theme throws, theme stays LightTheme, which selects the white fill for
        // the delete button below.
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {

        }

        // Reads the text2pom attribute of the resolved theme as a string; the TypedArray is
        // recycled right after and must not be used after that.
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(theme,
                new int[] {R.attr.text2pom});

        textColor = typedArray.getString(0);

        typedArray.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);

        // setupToolbar uses the three toolbar views, so it must run after they are bound.
        setupToolbar();

        card1 = (CardView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1);
        card2 = (CardView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2);

        amountLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_kwota_label);
        amountText = (MyAmountTextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_kwota);
        amountAboutText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_kwota_about);
        // Nothing in this class shows the "about" amount line again, so it stays hidden on this
        // screen.
        amountAboutText.setVisibility(View.GONE);
        feeText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_kwota_prowizji);

        titleLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_tytul_label);
        titleText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_tytul);

        recipientLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_odbiorca_label);
        recipientText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_odbiorca);
        recipientAccountLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_rachunek_odbiorcy_label);
        recipientAccountText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_rachunek_odbiorcy);
        bankLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_bank_label);
        bankText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_bank);
        countryLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_kraj_label);
        countryText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_kraj);

        dateLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2_data_label);
        dateText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2_data);
        methodLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2_sposob_realizacji_label);
        methodText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2_sposob_reaizacji);
        senderAccountLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2_rachunek_nadawcy_label);
        senderAccountText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2_rachunek_nadawcy);
        senderLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2_nadawca_label);
        senderText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card2_nadawca);

        divider = (FrameLayout) view.findViewById(R.id.przelew_oczekujacy_szczegoly_divider3);
        // The divider is hidden here, and no other code in this class changes it.
        divider.setVisibility(View.GONE);
        rateLayout = (ConstraintLayout) view.findViewById(R.id.przelew_oczekujacy_szczegoly_kurs);
        rateStepsLayout = (LinearLayout) view.findViewById(R.id.przelew_oczekujacy_szczegoly_kurs_prog_linear);
        rateStepsDescription = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_kurs_prog_opis);
        modifyButton = (ConstraintLayout) view.findViewById(R.id.przelew_oczekujacy_modyfikuj_button);
        // The cast needs a GradientDrawable background, otherwise ClassCastException ends
        // onViewCreated; the stroke and the fill both take the accent colour.
        GradientDrawable drawableModifyButton = (GradientDrawable) modifyButton.getBackground();
        drawableModifyButton.setStroke(3, ThemeColors.getInstance().getAccentColor());
        drawableModifyButton.setColor(ThemeColors.getInstance().getAccentColor());
        modifyButtonText = (TextView) view.findViewById(R.id.przelew_oczekujacy_modyfikuj_button_text);

        deleteButton = (ConstraintLayout) view.findViewById(R.id.przelew_oczekujacy_usun_button);
        deleteButtonText = (TextView) view.findViewById(R.id.przelew_oczekujacy_usun_button_text);

        // Both branches use the accent colour for the text and a 3-pixel stroke and differ only in
        // fill: white for LightTheme, dark grey otherwise. A failing cast is caught and the
        // background keeps its layout style.
        try {

            if(theme == R.style.LightTheme) {

                deleteButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
                GradientDrawable drawableDeleteButton = (GradientDrawable) deleteButton.getBackground();
                drawableDeleteButton.setStroke(3, ThemeColors.getInstance().getAccentColor());
                drawableDeleteButton.setColor(Color.parseColor("#ffffff"));

            }
            else {

                deleteButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
                GradientDrawable drawableDeleteButton = (GradientDrawable) deleteButton.getBackground();
                drawableDeleteButton.setStroke(3, ThemeColors.getInstance().getAccentColor());
                drawableDeleteButton.setColor(Color.parseColor("#313131"));

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Each optional row starts hidden; fillPaymentDetails shows only the rows that belong to
        // the transfer's type.
        vatLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_vat_label);
        vatLabel.setVisibility(View.GONE);
        vatText = (MyAmountTextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_vat);
        vatText.setVisibility(View.GONE);
        nipLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_nip_label);
        nipLabel.setVisibility(View.GONE);
        nipText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_nip);
        nipText.setVisibility(View.GONE);
        invoiceLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_faktura_label);
        invoiceLabel.setVisibility(View.GONE);
        invoiceText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_faktura);
        invoiceText.setVisibility(View.GONE);
        descriptionLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_opis_label);
        descriptionLabel.setVisibility(View.GONE);
        descriptionText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_opis);
        descriptionText.setVisibility(View.GONE);

        identifierTypeLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_typ_identyfikatora_label);
        identifierTypeLabel.setVisibility(View.GONE);
        identifierTypeText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_typ_identyfikatora);
        identifierTypeText.setVisibility(View.GONE);
        identifierLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_identyfikator_label);
        identifierLabel.setVisibility(View.GONE);
        identifierText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_identyfikator);
        identifierText.setVisibility(View.GONE);
        periodLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_okres_rozliczenia_label);
        periodLabel.setVisibility(View.GONE);
        periodText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_okres_rozliczenia);
        periodText.setVisibility(View.GONE);
        formSymbolLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_symbol_formularza_label);
        formSymbolLabel.setVisibility(View.GONE);
        formSymbolText = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_symbol_formularza);
        formSymbolText.setVisibility(View.GONE);
        obligationIdLabel = (TextView) view.findViewById(R.id.przelew_oczekujacy_szczegoly_card1_identyfikator_zobowiazania_label);
        obligationIdLabel.setVisibility(View.GONE);
        obligationIdText = (TextView) view.findViewById(R.id.przelew_oczekujacy_identyfikator_zobowiazania);
        obligationIdText.setVisibility(View.GONE);
    }

    /**
     * The title comes from a string resource and the menu is hidden. Tapping the accent-tinted
     * image finishes the whole activity rather than going back one screen in the navigation graph.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.przelew_oczekujacy));
        toolbarMenu.setVisibility(View.GONE);
        Drawable drawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * Called from onResume after the fill. The listeners read the transfer from the activity and
     * account from the field at click time, not when they are attached.
     */
    private void setupClickListeners() {

        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The account stored by the last onResume goes into the bundle; it can be null
                // when the cards were not filled.
                Bundle bundle = new Bundle();
                bundle.putParcelable("rachunek", account);
                // The transfer type is read from activity.getPendingTransfer() at click time, not from the
                // payment field. Types other than the six listed do not navigate. "D", "ZUS" and
                // "ME" to a foreign account all open the same generic transfer screen.
                if(activity.getPendingTransfer().getComment().trim().equalsIgnoreCase("D"))
                    navController.navigate(R.id.action_przelewOczekujacySzczegolyFragment_to_przelewyDowolnyFragment, bundle);
                else if(activity.getPendingTransfer().getComment().trim().equalsIgnoreCase("ME")) {
                    // A recipient account found among the active item's "RA" accounts opens the
                    // own-account transfer screen.
                    if(isOwnAccount(activity.getPendingTransfer().getRecipientAccount()))
                        navController.navigate(R.id.action_przelewOczekujacySzczegolyFragment_to_przelewyWlasnyFragment, bundle);
                    else
                        navController.navigate(R.id.action_przelewOczekujacySzczegolyFragment_to_przelewyDowolnyFragment, bundle);
                }
                else if(activity.getPendingTransfer().getComment().trim().equalsIgnoreCase("US"))
                    navController.navigate(R.id.action_przelewOczekujacySzczegolyFragment_to_przelewPodatkowyFragment, bundle);
                else if(activity.getPendingTransfer().getComment().trim().equalsIgnoreCase("SP"))
                    navController.navigate(R.id.action_przelewOczekujacySzczegolyFragment_to_przelewPodzielonyFragment, bundle);
                else if(activity.getPendingTransfer().getComment().trim().equalsIgnoreCase("DW"))
                    navController.navigate(R.id.action_przelewOczekujacySzczegolyFragment_to_przelewZagranicznyFragment, bundle);
                else if(activity.getPendingTransfer().getComment().trim().equalsIgnoreCase("ZUS"))
                    navController.navigate(R.id.action_przelewOczekujacySzczegolyFragment_to_przelewyDowolnyFragment, bundle);
            }
        });

        // Opens the confirm screen with the account, the transfer's type code under "typ_przelewu"
        // and the action "usun_oczekujacy"; nothing is removed here.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("rachunek", account);
                // The type code is passed untrimmed, while the other comparisons in this class
                // trim it.
                bundle.putString("typ_przelewu", activity.getPendingTransfer().getComment());
                bundle.putString("akcja", "usun_oczekujacy");
                navController.navigate(R.id.action_przelewOczekujacySzczegolyFragment_to_przelewPotwierdzFragment, bundle);
            }
        });

    }





    /**
     * Sets the VAT label and value to the same visibility so the pair stays in step.
     */
    private void vatLabelVisible(int visibility) {

        vatLabel.setVisibility(visibility);

        vatText.setVisibility(visibility);

    }

}
