/*
 * Shows a read-only summary of one payment before it is sent, inside the hosting activity.
 * onViewCreated reads the arguments "typ", "progi" and "payment", then binds the views, fills them
 * and wires the send button; these steps run only when a payment argument is present.
 * fillPaymentDetails switches whole sections on the payment type: "dw" shows the SWIFT, country
 * and exchange-rate threshold views, "own" swaps the recipient block for the own-account block,
 * and "sp" swaps the regular summary for the split-payment summary. The send button reports the
 * payment to the ToggleCallback captured in onAttach, while onResume and onDestroyView push a
 * type-specific title text to PaymentActivity.
 */
package pl.alnedex.mobile2.fragment.defined2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PaymentActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.model.ExchangeRate;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyButton;

public class PaymentDetailsFragment extends Fragment {

    private Payment payment;
    /**
     * Replaced in onViewCreated by the "progi" argument, which may be null, so fillPaymentDetails
     * checks for null before reading its size.
     */
    private ArrayList<ExchangeRate> exchangeRates = new ArrayList<ExchangeRate>();
    private View rootView;
    private ConstraintLayout summaryLayout;
    private ConstraintLayout spSummaryLayout;
    private ConstraintLayout recipientLayout;
    private ConstraintLayout ownAccountLayout;
    /**
     * Set in onAttach by casting the context, so a host activity that does not implement
     * ToggleCallback makes that cast throw ClassCastException.
     */
    private ToggleCallback listener;
    private MyButton sendButton;
    /**
     * Type code from the "typ" argument; fillPaymentDetails compares it trimmed and
     * case-insensitively, but the switches in onResume and onDestroyView match it exactly.
     */
    private String paymentType;

    private TextView paymentTitle;
    private TextView paymentAmount;
    private TextView taxPaymentDate;
    private TextView taxPaymentType;
    private TextView expectedCommission;

    private TextView swiftLabel;
    private TextView swiftCode;
    private TextView countryLabel;
    private TextView countryName;

    private TextView paymentAmountAbout;
    private TextView kursDescription;

    private LinearLayout kursContainer;

    private ConstraintLayout kursLayout;

    private String text = "";

    /**
     * Parses the value as a BigDecimal, rounds it to the given number of decimal places with the
     * given rounding mode, then converts it through double, so trailing zeros are dropped.
     * Example: "4.5" with precision 6 becomes 4.500000 and is returned as "4.5"; "4.3215678" with
     * HALF_UP becomes "4.321568". Non-numeric input throws NumberFormatException.
     */
    public static String formatDecimal( String value, int precision, int rounding){
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision, rounding);
        return String.valueOf(bd.doubleValue());
    }

    /**
     * A click passes the current payment and true to the listener, so it needs payment, sendButton
     * and listener to be set first, which onAttach and onViewCreated do before this is called.
     */
    private void bindSendButton(){
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.setChecked(payment,true);
            }
        });
    }

    /**
     * Looks the view up in rootView on every call; a null, empty or whitespace-only value hides
     * the view instead of setting text, and nothing in these helpers makes a hidden view visible
     * again.
     */
    private void setTextOrHideById(String value,int id){
        if(value != null && !value.trim().isEmpty()) ((TextView)rootView.findViewById(id)).setText(value);
        else rootView.findViewById(id).setVisibility(View.GONE);
    }

    /**
     * Same empty-means-hide rule as setTextOrHideById, for a view already held in a field.
     */
    private void setTextOrHide(String value, TextView textView){
        if(value != null && !value.trim().isEmpty()) textView.setText(value);
        else textView.setVisibility(View.GONE);
    }

    // One row per rate threshold: the amount it applies from and the EUR/PLN rate
    private void addExchangeRateRows(ArrayList<ExchangeRate> exchangeRates, boolean main) {
        // Rows are only appended to kursContainer and existing ones are kept, so each call adds
        // another full set of threshold rows.
        try{
            for(ExchangeRate exchangeRate: exchangeRates) {
                LinearLayout linearLayout=new LinearLayout(getActivity());
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setPadding(AppUtils.dpToPx(8),AppUtils.dpToPx(8),AppUtils.dpToPx(8),AppUtils.dpToPx(8));

                TextView title=new TextView(getActivity());
                // Left column: "od " followed by the formatted lower bound of the threshold and
                // "EUR".
                title.setText("od " + App.component.clock().formatAmount(exchangeRate.getFromAmount()) + " EUR");
                // Width 0 with weight 1 on both columns splits the row into two equal halves.
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                title.setLayoutParams(params);

                TextView option=new TextView(getActivity());
                // main selects the buy rate, otherwise the sell rate; a selected rate of "-1"
                // shows the negotiation text instead of a number.
                if((main && exchangeRate.getBuyRate().equalsIgnoreCase("-1")) || (!main && exchangeRate.getSellRate().equalsIgnoreCase("-1"))) {
                    option.setText(getString(R.string.mozliwosc_negocjacji));
                }else{
                    String oppt = main ? exchangeRate.getBuyRate() : exchangeRate.getSellRate();
                    // Example: a rate "4.3215678" gives "4.321568" from formatDecimal and the text
                    // "1 EUR = 4,321568 PLN"; the replace turns every dot in the whole string into
                    // a comma.
                    String krs = ("1 EUR = "+formatDecimal(oppt,6, BigDecimal.ROUND_HALF_UP )+" PLN").replace(".", ",");
                    option.setText(krs);
                }
                params=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                params.gravity = Gravity.RIGHT;
                option.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                option.setLayoutParams(params);

                // Highlighted thresholds are shown in bold in both columns.
                if(exchangeRate.isHighlighted()) {
                    title.setTypeface(null, Typeface.BOLD);
                    option.setTypeface(null, Typeface.BOLD);
                }
                linearLayout.addView(title);
                linearLayout.addView(option);
                kursContainer.addView(linearLayout);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills three independent blocks in order: the source account and "dw" section, then recipient
     * versus own account, then the regular versus split summary. The "own" block can re-show
     * kursLayout after the first block hid it, so the order matters. An exception anywhere ends
     * the method silently, leaving the fields filled so far as they are.
     */
    private void fillPaymentDetails(Payment payment){
        try{
            setTextOrHideById(payment.getSourceName(), R.id.frag_defined_name_title);
            // Passing an empty string always hides the balance view.
            setTextOrHideById("",R.id.frag_defined_name_balance);
            setTextOrHideById(payment.getAccountNumber(), R.id.frag_defined_name_account);
            // The exchange section starts hidden; only the "dw" and "own" branches can reveal it.
            kursLayout.setVisibility(View.GONE);

            // For "dw", the SWIFT and country pairs are first made visible, then
            // setTextOrHideWithLabel hides each label and value pair whose value is empty.
            if(paymentType.trim().equalsIgnoreCase("dw")){
                swiftLabel.setVisibility(View.VISIBLE);
                swiftCode.setVisibility(View.VISIBLE);
                countryLabel.setVisibility(View.VISIBLE);
                countryName.setVisibility(View.VISIBLE);
                paymentAmountAbout.setVisibility(View.VISIBLE);
                kursLayout.setVisibility(View.VISIBLE);

                setTextOrHideWithLabel(payment.getCountry(), R.id.frag_recipient_defined_payment_bank_country, R.id.frag_recipient_defined_payment_bank_country_label);

                setTextOrHideWithLabel(payment.getSwiftCode(), R.id.frag_recipient_defined_payment_bank_swift, R.id.frag_recipient_defined_payment_bank_swift_label);

                // For "dw", rates and the converted amount are shown only when the payment
                // currency is PLN, and then the buy rates are used (main is true).
                if(!payment.getCurrency().equalsIgnoreCase("PLN")){
                    paymentAmountAbout.setVisibility(View.GONE);
                    kursLayout.setVisibility(View.GONE);
                }else {
                    if(exchangeRates != null) {
                        if (exchangeRates.size() >= 1) {
                            addExchangeRateRows(exchangeRates, true);
                            kursDescription.setText(R.string.kurs_opis);
                        } else {
                            paymentAmountAbout.setVisibility(View.GONE);
                            kursLayout.setVisibility(View.GONE);
                            kursDescription.setVisibility(View.GONE);
                        }
                    }
                    // An empty converted amount or converted currency hides the approximate
                    // amount; "-1" shows the negotiation text; any other value shows "~ " with the
                    // formatted amount and the converted currency.
                    if(payment.getConvertedAmount().trim().equalsIgnoreCase("") || payment.getConvertedCurrency().trim().equalsIgnoreCase("")){
                        paymentAmountAbout.setVisibility(View.GONE);
                    }else {
                        if(!payment.getConvertedAmount().trim().equalsIgnoreCase("-1")) {
                            paymentAmountAbout.setVisibility(View.VISIBLE);
                            paymentAmountAbout.setText("~ " + App.component.clock().formatAmount(payment.getConvertedAmount()) + " " + payment.getConvertedCurrency());
                        }else{
                           paymentAmountAbout.setVisibility(View.VISIBLE);
                            paymentAmountAbout.setText(getString(R.string.mozliwosc_negocjacji));

                        }
                    }
                }
            }else{
                paymentAmountAbout.setVisibility(View.GONE);
                kursLayout.setVisibility(View.GONE);
                swiftLabel.setVisibility(View.GONE);
                swiftCode.setVisibility(View.GONE);
                countryLabel.setVisibility(View.GONE);
                countryName.setVisibility(View.GONE);
            }

            // Every type other than "own" shows the recipient block; the else-if below covers
            // exactly the remaining case.
            if(!paymentType.trim().equalsIgnoreCase("own")){
                recipientLayout.setVisibility(View.VISIBLE);
                ownAccountLayout.setVisibility(View.GONE);

                // The recipient account goes through formatAccountNumber before the empty check
                // decides whether to hide it.
                setTextOrHideById(UiHelpers.COMPANION.formatAccountNumber(payment.getRecipientAccount()), R.id.frag_recipient_defined_payment_account);

                setTextOrHideWithLabel(payment.getRecipientBank(), R.id.frag_recipient_defined_payment_bank, R.id.frag_recipient_defined_payment_bank_label);

                setTextOrHideById(payment.getRecipientName1(), R.id.frag_recipient_defined_payment_name1);
                setTextOrHideById(payment.getRecipientName2(), R.id.frag_recipient_defined_payment_name2);
                setTextOrHideById(payment.getRecipientAddress1(), R.id.frag_recipient_defined_payment_name3);
                setTextOrHideById(payment.getRecipientAddress2(), R.id.frag_recipient_defined_payment_name4);
            }else if(paymentType.trim().equalsIgnoreCase("own")){
                recipientLayout.setVisibility(View.GONE);
                ownAccountLayout.setVisibility(View.VISIBLE);

                // For an own transfer, the exchange section appears when either the country or the
                // SWIFT value is non-empty and not "PLN".
                if((!payment.getCountry().trim().equalsIgnoreCase("") && !payment.getCountry().trim().equalsIgnoreCase("PLN")) || (!payment.getSwiftCode().trim().equalsIgnoreCase("") && !payment.getSwiftCode().trim().equalsIgnoreCase("PLN"))){
                    kursLayout.setVisibility(View.VISIBLE);
                    kursDescription.setText(R.string.kurs_opis);

                    if(exchangeRates != null) {
                        if (exchangeRates.size() >= 1) {
                            // A country of "PLN" selects the buy rates (main true); any other
                            // value selects the sell rates.
                            if(payment.getCountry().trim().equalsIgnoreCase("PLN")){
                                addExchangeRateRows(exchangeRates, true);
                            }else{
                                addExchangeRateRows(exchangeRates, false);
                            }
                            kursDescription.setText(R.string.kurs_opis);
                        } else {
                            paymentAmountAbout.setVisibility(View.GONE);
                            kursLayout.setVisibility(View.GONE);
                            kursDescription.setVisibility(View.GONE);
                        }
                    }else{
                        paymentAmountAbout.setVisibility(View.GONE);
                        kursLayout.setVisibility(View.GONE);
                        kursDescription.setVisibility(View.GONE);
                    }
                    // Unlike the "dw" branch, there is no "-1" check here, so any non-empty
                    // converted amount is formatted and shown with "~ ".
                    if(payment.getConvertedAmount().trim().equalsIgnoreCase("") || payment.getConvertedCurrency().trim().equalsIgnoreCase("")){
                        paymentAmountAbout.setVisibility(View.GONE);
                    }else {
                        paymentAmountAbout.setVisibility(View.VISIBLE);
                        paymentAmountAbout.setText("~ " + App.component.clock().formatAmount(payment.getConvertedAmount()) + " " + payment.getConvertedCurrency());
                    }
                }

                setTextOrHideById(payment.getTitle(), R.id.frag_defined_name_title_own);
                setTextOrHideById("",R.id.frag_defined_name_balance_own);
                // The own-account block shows the recipient account as given, without
                // formatAccountNumber.
                setTextOrHideById(payment.getRecipientAccount(), R.id.frag_defined_name_account_own);
            }

            // Every type other than "sp" fills the regular summary; "sp" fills the split-payment
            // summary instead.
            if(!paymentType.trim().equalsIgnoreCase("sp")){
                summaryLayout.setVisibility(View.VISIBLE);
                spSummaryLayout.setVisibility(View.GONE);

                setTextOrHideWithLabel(payment.getTaxIdType(), R.id.summary_tax_id_type, R.id.summary_tax_id_type_label);

                setTextOrHideWithLabel(payment.getTaxId(), R.id.summary_tax_id, R.id.summary_tax_id_label);

                setTextOrHideWithLabel(payment.getPeriod(), R.id.summary_tax_period, R.id.summary_tax_perid_label);

                setTextOrHideWithLabel(payment.getFormSymbol(), R.id.summary_symbol_form_or_payment, R.id.summary_symbol_form_or_payment_label);

                setTextOrHideWithLabel(payment.getObligationId(), R.id.summary_tax_payment_id, R.id.summary_tax_payment_id_label);

                setTextOrHide(payment.getTitle(), paymentTitle);

                setTextOrHide(App.component.clock().formatAmount(payment.getAmount()) + " " + payment.getCurrency(), paymentAmount);

                setTextOrHide(payment.getDate(),taxPaymentDate);

                setTextOrHideWithLabel(payment.getExecutionTypeName(), R.id.summary_tax_payment_type, R.id.summary_tax_payment_type_label);

                setTextOrHide(payment.getFeeText(), expectedCommission);

            }else if(paymentType.trim().equalsIgnoreCase("sp")){
                summaryLayout.setVisibility(View.GONE);
                spSummaryLayout.setVisibility(View.VISIBLE);

                setTextOrHideWithLabel(payment.getGrossAmount() + " " + payment.getCurrency(), R.id.summary_sp_amount, R.id.summary_sp_amount_label);

                setTextOrHideWithLabel(payment.getVatAmount() + " " + payment.getCurrency(), R.id.summary_vat_amount, R.id.summary_vat_amount_label);

                setTextOrHideWithLabel(payment.getNip(), R.id.summary_sp_id_nip, R.id.summary_sp_id_nip_label);

                setTextOrHideWithLabel(payment.getInvoiceNumber(), R.id.summary_sp_invoice_id, R.id.summary_sp_invoice_id_label);

                setTextOrHideWithLabel(payment.getAdditionalInfo(), R.id.summary_sp_add_info, R.id.summary_sp_add_info_label);

                setTextOrHideWithLabel(payment.getTitle(), R.id.summary_sp_payment_title, R.id.summary_sp_payment_title_label);

                // From here on, taxPaymentDate and expectedCommission refer to the split-summary
                // views rather than the ones bound in bindViews.
                taxPaymentDate = ((TextView)rootView.findViewById(R.id.summary_sp_payment_date));

                expectedCommission = ((TextView)rootView.findViewById(R.id.summary_expected_commision_sp));

                setTextOrHide(payment.getDate(),taxPaymentDate);

                setTextOrHideWithLabel(payment.getExecutionTypeName(), R.id.summary_sp_payment_type, R.id.summary_sp_payment_type_label);

                setTextOrHide(payment.getFeeText(), expectedCommission);
            }
        }catch (Exception e){}
    }

    /**
     * Caches the views that fillPaymentDetails and bindSendButton use through fields, so it must
     * run before both; some views are looked up by id later through rootView instead.
     */
    private void bindViews(View view){
        summaryLayout = (ConstraintLayout)view.findViewById(R.id.payment_summary);
        spSummaryLayout = (ConstraintLayout)view.findViewById(R.id.payment_sp_summary);
        recipientLayout = (ConstraintLayout)view.findViewById(R.id.frag_recipient);
        ownAccountLayout = (ConstraintLayout)view.findViewById(R.id.frag_defined_name_own);

        paymentTitle = (TextView)view.findViewById(R.id.summary_payment_title);
        paymentAmount = (TextView)view.findViewById(R.id.summary_payment_amount);
        taxPaymentDate = (TextView)view.findViewById(R.id.summary_tax_payment_date);
        taxPaymentType = (TextView)view.findViewById(R.id.summary_tax_payment_type);
        expectedCommission = (TextView)view.findViewById(R.id.summary_expected_commision);

        swiftLabel = (TextView)view.findViewById(R.id.frag_recipient_defined_payment_bank_swift_label);
        swiftCode = (TextView)view.findViewById(R.id.frag_recipient_defined_payment_bank_swift);
        countryLabel = (TextView)view.findViewById(R.id.frag_recipient_defined_payment_bank_country_label);
        countryName = (TextView)view.findViewById(R.id.frag_recipient_defined_payment_bank_country);

        paymentAmountAbout = (TextView)view.findViewById(R.id.summary_payment_amount_about);
        kursLayout = (ConstraintLayout)view.findViewById(R.id.frag_details_kurs);
        kursDescription = (TextView)view.findViewById(R.id.kurs_prog_opis);
        kursContainer = (LinearLayout)view.findViewById(R.id.kurs_prog_linear);
        sendButton = (MyButton) view.findViewById(R.id.frag_sendButton);
    }
    /**
     * An empty value hides both the label and the data view, so no label is left without its
     * value.
     */
    private void setTextOrHideWithLabel(String value,int idData, int idLabel){
        if(value != null && !value.trim().equalsIgnoreCase("")) ((TextView)rootView.findViewById(idData)).setText(value);
        else {
            rootView.findViewById(idLabel).setVisibility(View.GONE);
            rootView.findViewById(idData).setVisibility(View.GONE);
        }
    }
    /**
     * Returns null when the fragment is hosted by another activity or is detached, in which case
     * no title text is dispatched.
     */
    private PaymentActivity getPaymentActivity(){
        if(getActivity() instanceof  PaymentActivity) return (PaymentActivity) getActivity();
        else return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a type-specific title text to the activity; a type not listed in the switch sends
        // nothing.
        if(getPaymentActivity() != null) {
            switch (paymentType) {
                case "sp":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_split));
                    break;
                case "zus":
                    getPaymentActivity().dispatchText(getString(R.string.transfer_type_zus));
                    break;
                case "tax":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_podatkowy));
                    break;
                case "own":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_wlasny));
                    break;
                case "dw":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_europejski));
                    break;
                case "qr":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_qr));
                    break;
                case "any":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_dowolny));
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; binding and filling happen
        // later in onViewCreated.
        return inflater.inflate(R.layout.fragment_payment_details, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (ToggleCallback) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        if (getArguments() != null) {
            // The "typ" argument must be present, since its toString value becomes paymentType.
            paymentType = getArguments().get("typ").toString();
            exchangeRates = getArguments().getParcelableArrayList("progi");
            // Without a payment argument, the views are never bound and the send button gets no
            // click listener.
            Payment p = (Payment) getArguments().getParcelable("payment");
            if(p != null){
                try {
                    payment = p;
                    bindViews(view);
                    fillPaymentDetails(payment);
                    bindSendButton();
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dispatches the same type-specific title texts as onResume while the view is being torn
        // down.
        if(getPaymentActivity() != null){
            if(getPaymentActivity() == null) return;
            switch (paymentType) {
                case "own":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_wlasny));
                    break;
                case "tax":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_podatkowy));
                    break;
                case "sp":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_split));
                    break;
                case "dw":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_europejski));
                    break;
                case "qr":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_qr));
                    break;
                case "any":
                    getPaymentActivity().dispatchText(getString(R.string.przelew_dowolny));
                    break;
                case "zus":
                    getPaymentActivity().dispatchText(getString(R.string.transfer_type_zus));
                    break;
            }
        }
    }
}
