/*
 * Shows a transfer's details before it goes on, filling a fixed layout from a Payment and a
 * MedicalRecord passed as fragment arguments and hiding the sections that do not apply to the
 * transfer type. The lifecycle sets the order of calls. onCreateView inflates the layout.
 * onViewCreated stores the hosting PrzelewyActivity, and bindViews then looks up every view,
 * resolves the theme and hides the optional rows. onStart reads the arguments and calls
 * bindPayment, which may call addRateRows to build one row per exchange-rate tier. The submit
 * button forwards payment, account and type, while the toolbar image and onAction navigate to the
 * form fragment matching the type, all sharing the payment, account and transferType fields.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.math.BigDecimal;
import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.ExchangeRate;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class PrzelewSzczegolyFragment extends Fragment implements SimpleCallback {

    /**
     * Looked up in bindViews from the activity's przelewy_nav_host_fragment host; every navigation
     * in this class goes through it, so it must be set before any click or onAction arrives.
     */
    NavController navController;
    /**
     * Set in onViewCreated by casting getActivity(); bindViews, setupToolbar, addRateRows and
     * bindPayment all read it, so hosting this fragment in another activity type fails with
     * ClassCastException.
     */
    PrzelewyActivity activity;
    /**
     * Shown before the navigate-back paths and dismissed in onDestroyView; the null checks guard
     * calls that come before bindViews creates it.
     */
    WaitDialog loadingDialog;
    /**
     * Starts as LightTheme and is replaced in bindViews by the resolved theme id; addRateRows
     * compares it with LightTheme to choose black or white row text.
     */
    int theme = R.style.LightTheme;
    private Dialog dialog = null;
    private ConfirmDialogParams listener = null;
    /**
     * Compared in addRateRows to choose the regular typeface used for rate rows.
     */
    private String bankCode = "";

    /**
     * Text color passed to every setAmountText call; bindViews overwrites this default with the
     * string value of the theme's text2pom attribute.
     */
    private String accentColor = "#414141";
    /**
     * The inflated root handed to onViewCreated, used for every findViewById in bindViews.
     */
    private View rootView;
    /**
     * Read from the "typ" argument in onStart; bindPayment and both navigation paths compare it,
     * trimmed and ignoring case, against values such as "any", "own", "dw", "sp" and "us".
     */
    private String transferType;
    /**
     * Exchange-rate tiers from the "progi" argument; Bundle.getParcelableArrayList returns null
     * when the key is absent, so this can become null, which is why bindPayment checks null before
     * size.
     */
    private ArrayList<ExchangeRate> rateTiers = new ArrayList<>();

    //toolbar
    private ImageView toolbarImage;
    /**
     * Title text: set provisionally in setupToolbar, then set again in bindPayment.
     */
    private TextView toolbarText;
    /**
     * Hidden in setupToolbar; nothing in this class shows it again.
     */
    private FrameLayout toolbarMenu;

    //kroki
    private RelativeLayout step2Layout;
    /**
     * Step views are styled once in styleSteps, which requires their backgrounds to be
     * GradientDrawable instances.
     */
    private TextView step2Text;
    private TextView step2Description;
    private RelativeLayout step3Layout;

    //krok1
    private TextView amountLabel;
    /**
     * Amount view; bindPayment fills it by its view id through setAmountText rather than through
     * this reference.
     */
    private MyAmountTextView amount;
    /**
     * Approximate converted amount, hidden in bindViews and shown by bindPayment only for "own"
     * and "dw" transfers that carry a converted amount or the negotiation text.
     */
    private TextView amountAbout;
    /**
     * Shown only when both commission and commission currency are non-blank.
     */
    private TextView commissionAmount;
    private TextView titleLabel;
    private TextView title;
    private TextView recipientLabel;
    private TextView recipient;
    private TextView recipientAccountLabel;
    private TextView recipientAccount;
    private TextView bankLabel;
    private TextView bank;
    private TextView countryLabel;
    private TextView country;

    //krok2
    private TextView dateLabel;
    private TextView date;
    private TextView deliveryMethodLabel;
    private TextView deliveryMethod;
    private TextView senderAccountLabel;
    private TextView senderAccount;
    private TextView senderLabel;
    private TextView sender;

    //kurs walutowy
    private FrameLayout divider;
    /**
     * Exchange-rate block; starts visible from the layout, and bindPayment hides it where no tiers
     * apply.
     */
    private ConstraintLayout rateLayout;
    /**
     * Container rebuilt by addRateRows with one row per tier.
     */
    private LinearLayout rateProgressLayout;
    /**
     * Description under the tiers, set to R.string.kurs_opis whenever tiers are shown.
     */
    private TextView rateProgressText;


    /**
     * Payment from the "payment" argument; the navigation listeners read this field at click time,
     * so they forward whatever object it holds then.
     */
    private Payment payment;
    /**
     * Assigned in onStart to the same Payment object as payment, before binding.
     */
    private Payment savedPayment;
    /**
     * Sender account from the "rachunek" argument; its account and owner lines fill the sender
     * section, and it is forwarded on every navigation.
     */
    private MedicalRecord account;

    /**
     * Listener attached in setupSubmitButton on each onStart.
     */
    private MyNewButton submitButton;

    // krok1 przelewu sp
    private TextView vatLabel;
    /**
     * VAT amount, filled by view id in the "sp" branch of bindPayment.
     */
    private MyAmountTextView vatAmount;
    private TextView nipLabel;
    private TextView nip;
    private TextView invoiceLabel;
    private TextView invoice;
    private TextView splitDescriptionLabel;
    private TextView splitDescription;

    // krok1 przelewu us
    private TextView identifierTypeLabel;
    private TextView identifierType;
    private TextView identifierLabel;
    private TextView identifier;
    private TextView settlementPeriodLabel;
    private TextView settlementPeriod;
    private TextView formSymbolLabel;
    private TextView formSymbol;
    private TextView obligationIdLabel;
    private TextView obligationId;

    /**
     * Rounds dec to minus decimal places with the given BigDecimal rounding mode, then converts
     * through double, so trailing zeros drop: "4.50" with 6 places becomes 4.500000 and then
     * "4.5", while "4.1234567" with ROUND_HALF_UP becomes "4.123457". A non-numeric dec throws
     * NumberFormatException from the BigDecimal constructor.
     */
    public static String formatDecimal(String dec, int minus, int roundingMode){
        BigDecimal bigDecimal = new BigDecimal(dec).setScale(minus, roundingMode);
        dec = String.valueOf(bigDecimal.doubleValue());
        return dec;
    }

    /**
     * Rebuilds rateProgressLayout with one horizontal row per tier: the left half shows
     * R.string.od, the formatted fromAmount and currencyCode, and the right half shows the rate,
     * taken from getBuyRate when buying is true and from getSellRate otherwise. Any exception,
     * such as an unparsable rate, is printed and ends the loop, leaving rows already added in
     * place.
     */
    private void addRateRows(ArrayList<ExchangeRate> tiers, boolean buying, String currencyCode)
    {
        try {
            // Clearing first makes each call from bindPayment, which runs on every onStart,
            // replace the rows rather than append to them.
            rateProgressLayout.removeAllViews();
            for (ExchangeRate exchangeRate : tiers) {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8), AppUtils.dpToPx(8));

                TextView rate_od_textview = new TextView(getActivity());

                rate_od_textview.setText(getString(R.string.od) + " " + App.component.clock().formatAmount(exchangeRate.getFromAmount()) + " " + currencyCode);

                // Width 0 with weight 1 on both text views splits each row into two equal halves.
                LinearLayout.LayoutParams top_dates_params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                top_dates_params1.weight = 1;
                rate_od_textview.setLayoutParams(top_dates_params1);

                TextView rate_textview = new TextView(getActivity());
                // A rate of "-1" on the chosen side shows the negotiation text instead of a
                // number.
                if((buying && exchangeRate.getBuyRate().equalsIgnoreCase("-1")) || (!buying && exchangeRate.getSellRate().equalsIgnoreCase("-1"))) {
                    rate_textview.setText(getString(R.string.mozliwosc_negocjacji));
                } else {
                    // Example: currency "EUR" and rate "4.1234567" give "1 EUR = 4.123457 PLN";
                    // the replace then turns every dot into a comma, giving "1 EUR = 4,123457
                    // PLN".
                    rate_textview.setText(String.valueOf("1 " + currencyCode + " = " + formatDecimal(buying ? exchangeRate.getBuyRate() : exchangeRate.getSellRate(), 6, BigDecimal.ROUND_HALF_UP) + " PLN").replace(".", ","));
                }

                LinearLayout.LayoutParams top_dates_params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                top_dates_params2.weight = 1;
                top_dates_params2.gravity = Gravity.RIGHT;
                // Layout gravity and text alignment together push the rate text to the right edge
                // of its half.
                rate_textview.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                rate_textview.setLayoutParams(top_dates_params2);

                // Fonts load through the activity field set in onViewCreated, while the views
                // themselves are built from getActivity().
                Typeface currentTypeface = ResourcesCompat.getFont(activity, R.font.opensans_regular);
                Typeface semiboldTypeface = ResourcesCompat.getFont(activity, R.font.opensans_semibold);
                if(bankCode.equalsIgnoreCase("9511"))
                    currentTypeface = ResourcesCompat.getFont(activity,R.font.poppinsregular);


                // Row text is black only when the resolved theme is LightTheme; any other theme
                // gets white text.
                if(theme == R.style.LightTheme)
                {
                    rate_od_textview.setTextColor(Color.parseColor("#000000"));
                    rate_od_textview.setTypeface(currentTypeface);
                    rate_textview.setTextColor(Color.parseColor("#000000"));
                }
                else
                {
                    rate_od_textview.setTextColor(Color.parseColor("#ffffff"));
                    rate_od_textview.setTypeface(currentTypeface);
                    rate_textview.setTextColor(Color.parseColor("#ffffff"));
                }

                rate_textview.setTypeface(currentTypeface);

                // Highlighted tiers switch both texts to semibold after the theme branch has set
                // the regular font, so highlighting always wins.
                if (exchangeRate.isHighlighted()) {
                    rate_od_textview.setTypeface(semiboldTypeface);
                    rate_textview.setTypeface(semiboldTypeface);
                }

                linearLayout.addView(rate_od_textview);
                linearLayout.addView(rate_textview);

                rateProgressLayout.addView(linearLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies payment and the account field into the views, then shows or hides the per-type
     * sections. The code up to the sender section runs outside the try, so an exception there
     * reaches the handler in onStart; from the toolbar title onward, an exception stops the rest
     * of the method and leaves earlier views as set. Empty checks trim first, so whitespace-only
     * values count as empty.
     */
    private void bindPayment(Payment payment)
    {
        // Sets the amount through the decor view by id, in accentColor. An "sp" transfer later
        // overwrites it with the gross amount.
        if(!payment.getAmount().trim().equalsIgnoreCase(""))
            App.component.clock().setAmountText(payment.getAmount(), payment.getCurrency(), accentColor, false, activity.getWindow().getDecorView(), R.id.przelew_szczegoly_card1_kwota);

        if(!payment.getCommission().trim().equalsIgnoreCase("") && !payment.getCommissionCurrency().trim().equalsIgnoreCase(""))
        {
            commissionAmount.setVisibility(View.VISIBLE);
            // Example: commission "5.00" in "PLN" gives "+ " and R.string.przewidywana_prowizja,
            // followed by the formatted 5.00 and "PLN".
            commissionAmount.setText("+ " + getString(R.string.przewidywana_prowizja) + " " + App.component.clock().formatAmount(payment.getCommission()) + " " + payment.getCommissionCurrency());
        }
        else
            commissionAmount.setVisibility(View.GONE);

        title.setText(payment.getTitle());

        // Recipient lines are joined with the platform line separator and blank lines are skipped;
        // for example, lines "A" and "B" give "A" and "B" on two rows.
        String receiver = "";

        if(!payment.getRecipientLine1().trim().equalsIgnoreCase(""))
            receiver = receiver + payment.getRecipientLine1().trim();

        if(!payment.getRecipientLine2().trim().equalsIgnoreCase(""))
            receiver = receiver + System.getProperty("line.separator") + payment.getRecipientLine2().trim();

        recipient.setText(receiver);

        // Built from the payment's recipient account lines, using the same joining rule as the
        // recipient.
        String senderAccount_i = "";

        if(!payment.getRecipientAccountLine1().trim().equalsIgnoreCase(""))
            senderAccount_i = senderAccount_i + payment.getRecipientAccountLine1().trim();

        if(!payment.getRecipientAccountLine2().trim().equalsIgnoreCase(""))
            senderAccount_i = senderAccount_i + System.getProperty("line.separator") + payment.getRecipientAccountLine2().trim();

        recipientAccount.setText(senderAccount_i);

        date.setText(payment.getDate());
        deliveryMethod.setText(payment.getExecutionMode());
        // Built from the account's own account lines, not from the payment.
        String fromAccount_i = "";

        if(!account.getAccountLine1().trim().equalsIgnoreCase(""))
            fromAccount_i = fromAccount_i + account.getAccountLine1().trim();

        if(!account.getAccountLine2().trim().equalsIgnoreCase(""))
            fromAccount_i = fromAccount_i + System.getProperty("line.separator") + account.getAccountLine2().trim();

        senderAccount.setText(fromAccount_i);

        // Up to four owner lines of the account, joined with the same rule.
        String fromPerson = "";

        if(!account.getOwnerLine1().trim().equalsIgnoreCase(""))
            fromPerson = fromPerson + account.getOwnerLine1().trim();

        if(!account.getOwnerLine2().trim().equalsIgnoreCase(""))
            fromPerson = fromPerson + System.getProperty("line.separator") + account.getOwnerLine2().trim();

        if(!account.getOwnerLine3().trim().equalsIgnoreCase(""))
            fromPerson = fromPerson + System.getProperty("line.separator") + account.getOwnerLine3().trim();

        if(!account.getOwnerLine4().trim().equalsIgnoreCase(""))
            fromPerson = fromPerson + System.getProperty("line.separator") + account.getOwnerLine4().trim();

        sender.setText(fromPerson);

        try {
            // Each matching type overwrites the title, so a value outside these six leaves the
            // title from setupToolbar.
            if(transferType.trim().equalsIgnoreCase("any"))
                toolbarText.setText(getString(R.string.przelew_dowolny));

            if(transferType.trim().equalsIgnoreCase("qr"))
                toolbarText.setText(getString(R.string.przelew_qr));

            if(transferType.trim().equalsIgnoreCase("dw"))
                toolbarText.setText(getString(R.string.przelew_europejski));

            if(transferType.trim().equalsIgnoreCase("own"))
                toolbarText.setText(getString(R.string.przelew_wlasny));

            if(transferType.trim().equalsIgnoreCase("sp"))
                toolbarText.setText(getString(R.string.przelew_split));

            if(transferType.trim().equalsIgnoreCase("us"))
                toolbarText.setText(getString(R.string.przelew_podatkowy));


            // These checks come after the type checks, so a "zdefiniowany" or "oczekujacy" value
            // from getTransferKind overrides the type-based toolbar title.
            if(activity.getTransferKind().equalsIgnoreCase("zdefiniowany"))
                toolbarText.setText(getString(R.string.przelew_zdefiniowany));

            if(activity.getTransferKind().equalsIgnoreCase("oczekujacy"))
                toolbarText.setText(getString(R.string.modyfikacja_przelewu));

            // For "own" transfers the rate block opens when the country or the bank is non-blank
            // and not "PLN"; for example, country "EUR" qualifies, while a blank country with bank
            // "PLN" does not.
            if(transferType.trim().equalsIgnoreCase("own") && ((!payment.getCountry().trim().equalsIgnoreCase("") && !payment.getCountry().trim().equalsIgnoreCase("PLN")) || (!payment.getBank().trim().equalsIgnoreCase("") && !payment.getBank().trim().equalsIgnoreCase("PLN"))))
            {
                divider.setVisibility(View.VISIBLE);
                rateLayout.setVisibility(View.VISIBLE);
                rateProgressText.setText(R.string.kurs_opis);

                if(this.rateTiers != null)
                {
                    if(this.rateTiers.size() >= 1)
                    {
                        // A non-PLN source currency shows sell rates labelled with the source
                        // currency; a PLN source shows buy rates labelled with the target
                        // currency.
                        if(!payment.getSourceCurrency().trim().equalsIgnoreCase("PLN"))
                            addRateRows(this.rateTiers, false, payment.getSourceCurrency());
                        else
                            addRateRows(this.rateTiers, true, payment.getTargetCurrency());

                        rateProgressText.setText(R.string.kurs_opis);
                    }
                    else
                    {
                        // An empty tier list hides the whole rate block, including its description
                        // text; the null branch below does the same.
                        divider.setVisibility(View.GONE);
                        amountAbout.setVisibility(View.GONE);
                        rateLayout.setVisibility(View.GONE);
                        rateProgressText.setVisibility(View.GONE);
                    }

                }
                else
                {
                    divider.setVisibility(View.GONE);
                    amountAbout.setVisibility(View.GONE);
                    rateLayout.setVisibility(View.GONE);
                    rateProgressText.setVisibility(View.GONE);
                }

                // Runs after the tier checks, so it alone decides the final visibility of
                // amountAbout for "own", even after an empty-tier branch has hidden it.
                if(!payment.getConvertedAmount().trim().equalsIgnoreCase("") && !payment.getConvertedCurrency().trim().equalsIgnoreCase(""))
                {
                    amountAbout.setVisibility(View.VISIBLE);
                    amountAbout.setText("~ " + App.component.clock().formatAmount(payment.getConvertedAmount()) + " " + payment.getConvertedCurrency());
                }
                else
                    amountAbout.setVisibility(View.GONE);
            }

            // A "dw" transfer shows bank and country and starts with amountAbout and rateLayout
            // visible; the branches below narrow that.
            if(transferType.trim().equalsIgnoreCase("dw"))
            {
                bankLabel.setVisibility(View.VISIBLE);
                bank.setVisibility(View.VISIBLE);
                countryLabel.setVisibility(View.VISIBLE);
                country.setVisibility(View.VISIBLE);
                amountAbout.setVisibility(View.VISIBLE);
                rateLayout.setVisibility(View.VISIBLE);
                bank.setText(payment.getBank());
                country.setText(payment.getCountry());


                // Any source currency other than PLN hides the rate block and the converted
                // amount.
                if(!payment.getSourceCurrency().equalsIgnoreCase("PLN"))
                {
                    divider.setVisibility(View.GONE);
                    amountAbout.setVisibility(View.GONE);
                    rateLayout.setVisibility(View.GONE);
                }
                else
                {
                    // When rateTiers is null, the visibility set above stays and no rows are
                    // added.
                    if(this.rateTiers != null)
                    {
                        if(this.rateTiers.size() >= 1)
                        {
                            divider.setVisibility(View.VISIBLE);
                            // Sell rates, labelled with the target currency.
                            addRateRows(this.rateTiers, false, payment.getTargetCurrency());

                            rateProgressText.setText(R.string.kurs_opis);
                        }
                        else
                        {
                            divider.setVisibility(View.GONE);
                            amountAbout.setVisibility(View.GONE);
                            rateLayout.setVisibility(View.GONE);
                            rateProgressText.setVisibility(View.GONE);
                        }

                    }

                    // A non-blank converted amount and currency are shown after "~ "; the value
                    // "-1" shows the negotiation text instead.
                    if(!payment.getConvertedAmount().trim().equalsIgnoreCase("") && !payment.getConvertedCurrency().trim().equalsIgnoreCase(""))
                    {
                        if(!payment.getConvertedAmount().trim().equalsIgnoreCase("-1"))
                        {
                            amountAbout.setVisibility(View.VISIBLE);
                            amountAbout.setText("~ " + App.component.clock().formatAmount(payment.getConvertedAmount()) + " " + payment.getConvertedCurrency());
                        }
                        else
                        {
                            amountAbout.setVisibility(View.VISIBLE);
                            amountAbout.setText(getString(R.string.mozliwosc_negocjacji));
                        }

                    }
                    else
                        amountAbout.setVisibility(View.GONE);
                }
            }
            else
            {
                // Every other type hides bank and country.
                bankLabel.setVisibility(View.GONE);
                bank.setVisibility(View.GONE);
                countryLabel.setVisibility(View.GONE);
                country.setVisibility(View.GONE);
            }


            // An "sp" transfer shows the VAT, NIP, invoice and description rows and relabels the
            // amount as gross.
            if(transferType.trim().equalsIgnoreCase("sp"))
            {
                vatLabel.setVisibility(View.VISIBLE);
                vatAmount.setVisibility(View.VISIBLE);
                nipLabel.setVisibility(View.VISIBLE);
                nip.setVisibility(View.VISIBLE);
                invoiceLabel.setVisibility(View.VISIBLE);
                invoice.setVisibility(View.VISIBLE);
                splitDescriptionLabel.setVisibility(View.VISIBLE);
                splitDescription.setVisibility(View.VISIBLE);

                amountLabel.setText(getText(R.string.kwota_brutto));

                // Overwrites the amount set at the top with the gross amount and fills the VAT
                // view, both in the payment's currency.
                App.component.clock().setAmountText(payment.getGrossAmount(), payment.getCurrency(), accentColor, false, activity.getWindow().getDecorView(), R.id.przelew_szczegoly_card1_kwota);
                App.component.clock().setAmountText(payment.getVatAmount(), payment.getCurrency(), accentColor, false, activity.getWindow().getDecorView(), R.id.przelew_szczegoly_card1_vat);

                nip.setText(payment.getNip());
                invoice.setText(payment.getInvoiceNumber());
                splitDescription.setText(payment.getDescription());

            }
            else
            {
                // Other types hide these rows again, matching the defaults set in bindViews.
                vatLabel.setVisibility(View.GONE);
                vatAmount.setVisibility(View.GONE);
                nipLabel.setVisibility(View.GONE);
                nip.setVisibility(View.GONE);
                invoiceLabel.setVisibility(View.GONE);
                invoice.setVisibility(View.GONE);
                splitDescriptionLabel.setVisibility(View.GONE);
                splitDescription.setVisibility(View.GONE);
            }

            // A "us" transfer shows the identifier and form rows and hides the title row; the
            // settlement period and obligation id rows stay visible only when their values are
            // non-blank.
            if(transferType.trim().equalsIgnoreCase("us"))
            {
                identifierTypeLabel.setVisibility(View.VISIBLE);
                identifierType.setVisibility(View.VISIBLE);
                identifierLabel.setVisibility(View.VISIBLE);
                identifier.setVisibility(View.VISIBLE);
                settlementPeriodLabel.setVisibility(View.VISIBLE);
                settlementPeriod.setVisibility(View.VISIBLE);
                formSymbolLabel.setVisibility(View.VISIBLE);
                formSymbol.setVisibility(View.VISIBLE);
                obligationIdLabel.setVisibility(View.VISIBLE);
                obligationId.setVisibility(View.VISIBLE);

                titleLabel.setVisibility(View.GONE);
                title.setVisibility(View.GONE);

                // Reads this.payment, which onStart sets to the same object it passes in as the
                // parameter.
                identifierType.setText(this.payment.getIdentifierType());
                identifier.setText(this.payment.getIdentifier());

                if(!this.payment.getSettlementPeriod().trim().equalsIgnoreCase(""))
                    settlementPeriod.setText(this.payment.getSettlementPeriod());
                else
                {
                    settlementPeriodLabel.setVisibility(View.GONE);
                    settlementPeriod.setVisibility(View.GONE);
                }

                formSymbol.setText(this.payment.getFormSymbol());

                if(!this.payment.getObligationId().trim().equalsIgnoreCase(""))
                    obligationId.setText(this.payment.getObligationId());
                else
                {
                    obligationIdLabel.setVisibility(View.GONE);
                    obligationId.setVisibility(View.GONE);
                }
            }
            else
            {
                identifierTypeLabel.setVisibility(View.GONE);
                identifierType.setVisibility(View.GONE);
                identifierLabel.setVisibility(View.GONE);
                identifier.setVisibility(View.GONE);
                settlementPeriodLabel.setVisibility(View.GONE);
                settlementPeriod.setVisibility(View.GONE);
                formSymbolLabel.setVisibility(View.GONE);
                formSymbol.setVisibility(View.GONE);
                obligationIdLabel.setVisibility(View.GONE);
                obligationId.setVisibility(View.GONE);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Looks up navigation, creates the wait dialog, resolves the theme and accent color, then
     * finds every view and sets its starting visibility. It needs the activity field, which
     * onViewCreated sets just before this call. Optional rows start hidden here, and bindPayment
     * reveals the ones that fit the type.
     */
    private void bindViews(View view) {
        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);
        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        // This default is kept if resolveThemeResId throws below.
        theme = R.style.LightTheme;

        try {
            theme = App.component.clock().resolveThemeResId(activity);

        } catch (Exception r) {
        }

        // accentColor comes from the text2pom attribute of the resolved theme as a string; a1 is
        // recycled right after, as TypedArray requires.
        TypedArray a1 = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});

        accentColor = a1.getString(0);
        a1.recycle();

        //toolbar
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        // Must run after the three toolbar views are found, since it uses all of them.
        setupToolbar();

        //kroki
        step2Layout = view.findViewById(R.id.krok2_rl);
        step2Text = view.findViewById(R.id.krok2_rl_text);
        step2Description = view.findViewById(R.id.krok2_text);
        step3Layout = view.findViewById(R.id.krok3_rl);
        // Likewise needs the step views found just above.
        styleSteps();

        //krok1
        amountLabel = view.findViewById(R.id.przelew_szczegoly_card1_kwota_label);
        amount = view.findViewById(R.id.przelew_szczegoly_card1_kwota);
        amountAbout = view.findViewById(R.id.przelew_szczegoly_card1_kwota_about);
        // Hidden until bindPayment decides whether a converted amount applies.
        amountAbout.setVisibility(View.GONE);
        commissionAmount = view.findViewById(R.id.przelew_szczegoly_card1_kwota_prowizji);
        titleLabel = view.findViewById(R.id.przelew_szczegoly_card1_tytul_label);
        title = view.findViewById(R.id.przelew_szczegoly_card1_tytul);
        recipientLabel = view.findViewById(R.id.przelew_szczegoly_card1_odbiorca_label);
        recipient = view.findViewById(R.id.przelew_szczegoly_card1_odbiorca);
        recipientAccountLabel = view.findViewById(R.id.przelew_szczegoly_card1_rachunek_odbiorcy_label);
        recipientAccount = view.findViewById(R.id.przelew_szczegoly_card1_rachunek_odbiorcy);
        bankLabel = view.findViewById(R.id.przelew_szczegoly_card1_bank_label);
        bank = view.findViewById(R.id.przelew_szczegoly_card1_bank);
        countryLabel = view.findViewById(R.id.przelew_szczegoly_card1_kraj_label);
        country = view.findViewById(R.id.przelew_szczegoly_card1_kraj);

        //krok2
        dateLabel = view.findViewById(R.id.przelew_szczegoly_card2_data_label);
        date = view.findViewById(R.id.przelew_szczegoly_card2_data);
        deliveryMethodLabel = view.findViewById(R.id.przelew_szczegoly_card2_sposob_realizacji_label);
        deliveryMethod = view.findViewById(R.id.przelew_szczegoly_card2_sposob_reaizacji);
        senderAccountLabel = view.findViewById(R.id.przelew_szczegoly_card2_rachunek_nadawcy_label);
        senderAccount = view.findViewById(R.id.przelew_szczegoly_card2_rachunek_nadawcy);
        senderLabel = view.findViewById(R.id.przelew_szczegoly_card2_nadawca_label);
        sender = view.findViewById(R.id.przelew_szczegoly_card2_nadawca);

        //kurs walutowy
        divider = view.findViewById(R.id.przelew_szczegoly_divider3);
        // Hidden until bindPayment finds tiers to show.
        divider.setVisibility(View.GONE);
        rateLayout = view.findViewById(R.id.przelew_szczegoly_kurs);
        rateProgressLayout = view.findViewById(R.id.przelew_szczegoly_kurs_prog_linear);
        rateProgressText = view.findViewById(R.id.przelew_szczegoly_kurs_prog_opis);

        submitButton = view.findViewById(R.id.przelew_szczegoly_button);

        // krok1 przelewu sp
        vatLabel = view.findViewById(R.id.przelew_szczegoly_card1_vat_label); vatLabel.setVisibility(View.GONE);
        vatAmount = view.findViewById(R.id.przelew_szczegoly_card1_vat); vatAmount.setVisibility(View.GONE);
        nipLabel = view.findViewById(R.id.przelew_szczegoly_card1_nip_label); nipLabel.setVisibility(View.GONE);
        nip = view.findViewById(R.id.przelew_szczegoly_card1_nip); nip.setVisibility(View.GONE);
        invoiceLabel = view.findViewById(R.id.przelew_szczegoly_card1_faktura_label); invoiceLabel.setVisibility(View.GONE);
        invoice = view.findViewById(R.id.przelew_szczegoly_card1_faktura); invoice.setVisibility(View.GONE);
        splitDescriptionLabel = view.findViewById(R.id.przelew_szczegoly_card1_opis_label); splitDescriptionLabel.setVisibility(View.GONE);
        splitDescription = view.findViewById(R.id.przelew_szczegoly_card1_opis); splitDescription.setVisibility(View.GONE);

        // krok1 przelewu us
        identifierTypeLabel = view.findViewById(R.id.przelew_szczegoly_card1_typ_identyfikatora_label); identifierTypeLabel.setVisibility(View.GONE);
        identifierType = view.findViewById(R.id.przelew_szczegoly_card1_typ_identyfikatora); identifierType.setVisibility(View.GONE);
        identifierLabel = view.findViewById(R.id.przelew_szczegoly_card1_identyfikator_label); identifierLabel.setVisibility(View.GONE);
        identifier = view.findViewById(R.id.przelew_szczegoly_card1_identyfikator);  identifier.setVisibility(View.GONE);
        settlementPeriodLabel = view.findViewById(R.id.przelew_szczegoly_card1_okres_rozliczenia_label); settlementPeriodLabel.setVisibility(View.GONE);
        settlementPeriod = view.findViewById(R.id.przelew_szczegoly_card1_okres_rozliczenia); settlementPeriod.setVisibility(View.GONE);
        formSymbolLabel = view.findViewById(R.id.przelew_szczegoly_card1_symbol_formularza_label); formSymbolLabel.setVisibility(View.GONE);
        formSymbol = view.findViewById(R.id.przelew_szczegoly_card1_symbol_formularza); formSymbol.setVisibility(View.GONE);
        obligationIdLabel = view.findViewById(R.id.przelew_szczegoly_card1_identyfikator_zobowiazania_label); obligationIdLabel.setVisibility(View.GONE);
        obligationId = view.findViewById(R.id.identyfikator_zobowiazania); obligationId.setVisibility(View.GONE);
    }

    /**
     * On click, passes payment, account and transferType under "payment", "rachunek" and
     * "typ_przelewu" to the next destination, reading the fields at click time. It is called from
     * every onStart, and setting the listener again replaces the previous one.
     */
    private void setupSubmitButton()
    {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putParcelable("payment", payment);
                bundle.putParcelable("rachunek", account);
                bundle.putString("typ_przelewu", transferType);
                navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewPotwierdzFragment, bundle);
            }
        });
    }

    /**
     * The title set here from getTransferKind is provisional; bindPayment sets it again from the
     * transfer type.
     */
    private void setupToolbar() {
        // The kinds "nowy", "zdefiniowany" and "oczekujacy" set the title; any other kind leaves
        // the layout's text.
        if(activity.getTransferKind().equalsIgnoreCase("nowy"))
            toolbarText.setText(getString(R.string.przelew_dowolny));

        if(activity.getTransferKind().equalsIgnoreCase("zdefiniowany"))
            toolbarText.setText(getString(R.string.przelew_zdefiniowany));


        if(activity.getTransferKind().equalsIgnoreCase("oczekujacy"))
            toolbarText.setText(getString(R.string.modyfikacja_przelewu));

        // Hides the menu and tints the toolbar image with the accent color from ThemeColors.
        toolbarMenu.setVisibility(View.GONE);
        Drawable lockDrawable = toolbarImage.getDrawable();
        DrawableCompat.setTint(lockDrawable, ThemeColors.getInstance().getAccentColor());
        // On click, shows the wait dialog and navigates with payment and account to the form
        // fragment matching the type; a type with no route here, such as "qr", dismisses the
        // dialog and stays on this screen.
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (loadingDialog != null)
                    loadingDialog.show();

                Bundle bundle = new Bundle();
                bundle.putParcelable("payment", payment);
                bundle.putParcelable("rachunek", account);

                if(transferType.trim().equalsIgnoreCase("any"))
                    navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewyDowolnyFragment, bundle);
                else if(transferType.trim().equalsIgnoreCase("own"))
                    navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewyWlasnyFragment, bundle);
                else if(transferType.trim().equalsIgnoreCase("dw"))
                    navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewZagranicznyFragment, bundle);
                else if(transferType.trim().equalsIgnoreCase("sp"))
                    navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewPodzielonyFragment, bundle);
                else if(transferType.trim().equalsIgnoreCase("us"))
                    navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewPodatkowyFragment, bundle);
                else if (loadingDialog != null)
                    loadingDialog.dismiss();
            }

        });
    }

    /**
     * Paints the step 2 background in the accent color, with white text and a bold description,
     * and paints step 3 a fixed grey. The backgrounds are cast to GradientDrawable, so a layout
     * background of another type throws ClassCastException.
     */
    private void styleSteps() {
        GradientDrawable bgShape1 = (GradientDrawable) step2Layout.getBackground();
        bgShape1.setColor(ThemeColors.getInstance().getAccentColor());
        step2Text.setTextColor(Color.parseColor("#ffffff"));
        step2Description.setTypeface(null, Typeface.BOLD);
        GradientDrawable bgShape3 = (GradientDrawable) step3Layout.getBackground();
        bgShape3.setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * Reads the arguments and binds on every start, so a fragment returning from the back stack
     * binds again. A missing "typ" throws inside the outer try and skips binding, and a missing
     * payment or account calls onBackPressed. setupSubmitButton runs whether or not there are
     * arguments.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(getArguments() != null)
        {
            try {
                transferType = getArguments().get("typ").toString();

                try {
                    // Has its own try, so a failure here still lets payment and account be read.
                    rateTiers = getArguments().getParcelableArrayList("progi");
                } catch (Exception e) { }

                this.payment = getArguments().getParcelable("payment");
                this.account = getArguments().getParcelable("rachunek");

                if(this.payment != null && this.account != null)
                {
                    try {
                        // Holds a reference to the same Payment object, not a copy.
                        savedPayment = this.payment;
                        bindPayment(this.payment);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                    activity.onBackPressed();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        setupSubmitButton();
    }

    /**
     * Inflates without attaching to container; the fragment framework adds the view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_przelew_szczegoly, container, false);
    }

    /**
     * Uses the same routing as the toolbar image click, entered through the SimpleCallback
     * interface.
     */
    @Override
    public void onAction() {
        if (loadingDialog != null)
            loadingDialog.show();
        Bundle bundle = new Bundle();
        bundle.putParcelable("payment", payment);
        bundle.putParcelable("rachunek", account);

        if(transferType.trim().equalsIgnoreCase("any"))
            navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewyDowolnyFragment, bundle);
        else if(transferType.trim().equalsIgnoreCase("own"))
            navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewyWlasnyFragment, bundle);
        else if(transferType.trim().equalsIgnoreCase("dw"))
            navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewZagranicznyFragment, bundle);
        else if(transferType.trim().equalsIgnoreCase("sp"))
            navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewPodzielonyFragment, bundle);
        else if(transferType.trim().equalsIgnoreCase("us"))
            navController.navigate(R.id.action_przelewSzczegolyFragment_to_przelewPodatkowyFragment, bundle);
        else if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Stores the root view and the activity before bindViews, which depends on both.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        this.rootView = v;
        activity = (PrzelewyActivity) getActivity();
        bindViews(this.rootView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Dismisses the wait dialog shown before navigating away, so it does not stay open once this
     * view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (loadingDialog != null)
            loadingDialog.dismiss();
    }
}
