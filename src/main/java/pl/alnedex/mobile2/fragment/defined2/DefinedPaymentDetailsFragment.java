/*
 * Shows the details of one Payment read from the fragment arguments under "payment" and lets the
 * user confirm it. onViewCreated calls bindViews, then populateDetails, then setupSendButton, in
 * that order, because the later steps use the view fields that bindViews assigns. Transfer type
 * "SP" shows the SP summary section, and every other type shows the tax summary section. The Send
 * button reports the payment as checked to the host context. On resume and when the view is
 * destroyed, the host DefinedPaymentActivity is given a title chosen by the payment's mode.
 */
package pl.alnedex.mobile2.fragment.defined2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.DefinedPaymentActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.view.MyButton;

public class DefinedPaymentDetailsFragment extends Fragment {
    /**
     * Host context cast to ToggleCallback in onAttach; the Send button reports back through it.
     */
    private ToggleCallback listener;
    private Payment payment;
    private MyButton sendButton;


    /**
     * paymentTitleView and paymentAmountView are looked up only for non-"SP" payments, so they
     * stay null for "SP"; only the non-"SP" branch of populateDetails reads them.
     */
    private TextView paymentTitleView, paymentAmountView, taxPaymentDateView, taxPaymentTypeView, expectedCommissionView;

    private ConstraintLayout taxSummaryLayout, spSummaryLayout;
    private View rootView;


    /**
     * Needs bindViews first, because sendButton is assigned there.
     */
    private void setupSendButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.setChecked(payment, true);
            }
        });
    }

    private void bindViews(View rootView, Payment payment) {
        taxSummaryLayout = rootView.findViewById(R.id.defined_details_tax_summary);
        spSummaryLayout = rootView.findViewById(R.id.defined_details_sp_summary);

        // The comparison ignores case, so "sp" also selects the SP section; the transfer type must
        // be non-null.
        if (payment.getTransferType().equalsIgnoreCase("SP")) {
            taxSummaryLayout.setVisibility(View.GONE);
            spSummaryLayout.setVisibility(View.VISIBLE);
        } else {
            taxSummaryLayout.setVisibility(View.VISIBLE);
            spSummaryLayout.setVisibility(View.GONE);

            paymentTitleView = rootView.findViewById(R.id.summary_payment_title);
            paymentAmountView = rootView.findViewById(R.id.summary_payment_amount);
        }
        taxPaymentDateView = rootView.findViewById(R.id.summary_tax_payment_date);
        taxPaymentTypeView = rootView.findViewById(R.id.summary_tax_payment_type);
        expectedCommissionView = rootView.findViewById(R.id.summary_expected_commision);
        sendButton = rootView.findViewById(R.id.frag_sendButton);
    }

    /**
     * Hides only the value view, and leaves any label beside it visible; whitespace-only text such
     * as "  " trims to empty and is hidden too.
     */
    private void setTextOrHide(String text, int viewId) {
        if (text == null || text.trim().isEmpty())
            rootView.findViewById(viewId).setVisibility(View.GONE);
        else
            ((TextView) rootView.findViewById(viewId)).setText(text);
    }

    /**
     * Used for rows that have a label, so an empty value hides both the label and the value
     * instead of leaving a bare label.
     */
    private void setTextOrHideWithLabel(String text, int textViewId, int labelViewId) {
        if (text == null || text.trim().equalsIgnoreCase(""))
        {
            rootView.findViewById(labelViewId).setVisibility(View.GONE);
            rootView.findViewById(textViewId).setVisibility(View.GONE);
        }
        else
            ((TextView) rootView.findViewById(textViewId)).setText(text);
    }

    /**
     * Same rule as setTextOrHide, but works on a view reference already bound instead of looking
     * it up by id.
     */
    private void setTextViewOrHide(String text, TextView textView) {
        if (text == null || text.trim().isEmpty())
            textView.setVisibility(View.GONE);
        else
            textView.setText(text);
    }

    private void populateDetails(Payment payment) {
        // Needs a non-null name; a blank name hides both the title label and its details view.
        if (payment.getName().trim().equalsIgnoreCase("")) {
            rootView.findViewById(R.id.frag_defined_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.frag_defined_title_details).setVisibility(View.GONE);
        } else
            setTextOrHide(payment.getName(), R.id.frag_defined_title_details);

        setTextOrHide(payment.getSourceName(), R.id.frag_defined_name_title);
        // Passing "" always hides the balance view.
        setTextOrHide("",R.id.frag_defined_name_balance);
        setTextOrHide(payment.getAccountNumber(), R.id.frag_defined_name_account);
        setTextOrHide(payment.getRecipientAccount(), R.id.frag_recipient_defined_payment_account);
        setTextOrHide(payment.getRecipientBank(), R.id.frag_recipient_defined_payment_bank);
        setTextOrHide(payment.getRecipientName1(), R.id.frag_recipient_defined_payment_name1);
        setTextOrHide(payment.getRecipientName2(), R.id.frag_recipient_defined_payment_name2);
        setTextOrHide(payment.getRecipientAddress1(), R.id.frag_recipient_defined_payment_name3);
        setTextOrHide(payment.getRecipientAddress2(), R.id.frag_recipient_defined_payment_name4);

        // "SP" payments use their own summary section; the others use the tax summary
        if (payment.getTransferType().equalsIgnoreCase("SP")) {
            // The joined text always contains the separating space, so the row is hidden only when
            // both parts print as empty text.
            setTextOrHideWithLabel(payment.getGrossAmount() + " " + payment.getCurrency(), R.id.summary_sp_amount, R.id.summary_sp_amount_label);
            setTextOrHideWithLabel(payment.getVatAmount() + " " + payment.getCurrency(), R.id.summary_vat_amount, R.id.summary_vat_amount_label);
            setTextOrHideWithLabel(payment.getNip(), R.id.summary_sp_id_nip, R.id.summary_sp_id_nip_label);
            setTextOrHideWithLabel(payment.getInvoiceNumber(), R.id.summary_sp_invoice_id, R.id.summary_sp_invoice_id_label);
            setTextOrHideWithLabel(payment.getDescription(), R.id.summary_sp_add_info, R.id.summary_sp_add_info_label);
            // "" always hides the SP payment title and its label.
            setTextOrHideWithLabel("", R.id.summary_sp_payment_title, R.id.summary_sp_payment_title_label);
            setTextOrHide(payment.getDate(), R.id.summary_sp_payment_date);
            setTextOrHide(payment.getExecutionTypeName(), R.id.summary_sp_payment_type);
            setTextOrHide(payment.getFeeText(), R.id.summary_expected_commision_sp);
        } else {
            setTextOrHideWithLabel(payment.getTaxIdType(), R.id.summary_tax_id_type, R.id.summary_tax_id_type_label);
            setTextOrHideWithLabel(payment.getTaxId(), R.id.summary_tax_id, R.id.summary_tax_id_label);
            setTextOrHideWithLabel(payment.getPeriod(), R.id.summary_tax_period, R.id.summary_tax_perid_label);
            setTextOrHideWithLabel(payment.getFormSymbol(), R.id.summary_symbol_form_or_payment, R.id.summary_symbol_form_or_payment_label);
            setTextOrHideWithLabel(payment.getObligationId(), R.id.summary_tax_payment_id, R.id.summary_tax_payment_id_label);

            // Only the non-"SP" branch reaches this check; "US" transfers hide the title row and
            // its label, and other types show getTitle() in the bound title view.
            if(payment.getTransferType().equalsIgnoreCase("SP") || payment.getTransferType().equalsIgnoreCase("US"))
            {
                setTextOrHideWithLabel("",R.id.summary_payment_title, R.id.summary_payment_title_label);
            }
            else{
                setTextViewOrHide(payment.getTitle(), paymentTitleView);
            }

            // The amount is formatted through App.component.clock() and the currency is appended
            // after a space, as in the SP rows.
            setTextViewOrHide(App.component.clock().formatAmount(payment.getAmount()) + " " + payment.getCurrency(), paymentAmountView);
            setTextViewOrHide(payment.getDate(), taxPaymentDateView);
            setTextViewOrHide(payment.getExecutionTypeName(), taxPaymentTypeView);
            setTextViewOrHide(payment.getFeeText(), expectedCommissionView);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_defined_details, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement ToggleCallback, so every host
        // activity must implement it.
        listener = (ToggleCallback) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // With no arguments or no "payment" parcelable, no views are filled and payment stays
        // null, so onResume and onDestroyView skip the title update.
        if (getArguments() != null) {
            Payment toPopulate = getArguments().getParcelable("payment");
            if (toPopulate != null) {
                payment = toPopulate;
                bindViews(view, payment);
                populateDetails(payment);
                setupSendButton();
            }
        }
    }

    /**
     * Returns null when the host is another activity or the fragment is detached, since
     * getActivity() then fails the instanceof check.
     */
    private DefinedPaymentActivity getPaymentActivity() {
        if (getActivity() instanceof DefinedPaymentActivity) {
            return (DefinedPaymentActivity) getActivity();
        }
        return null;
    }

    // Lifecycle callback: shows the pending or defined transfer title in the activity
    @Override
    public void onResume() {
        super.onResume();
        if (getPaymentActivity() != null && payment != null) {
            // The mode is compared ignoring case; "pending" selects the pending-transfer title,
            // and any other mode selects the defined-transfer title, so the mode must be non-null.
            if (payment.getMode().equalsIgnoreCase("pending")) {
                getPaymentActivity().dispatchText(getString(R.string.przelew_oczekujacy));
            } else {
                getPaymentActivity().dispatchText(getString(R.string.przelew_zdefiniowany));
            }
        }
    }

    // Lifecycle callback: shows the pending or defined transfer title in the activity
    @Override
    public void onDestroyView() {
        // Repeats the onResume choice as the view is torn down, so the host keeps the matching
        // title.
        super.onDestroyView();
        if (getPaymentActivity() != null && payment != null) {
            if (payment.getMode().equalsIgnoreCase("pending")) {
                getPaymentActivity().dispatchText(getString(R.string.przelew_oczekujacy));
            } else {
                getPaymentActivity().dispatchText(getString(R.string.przelew_zdefiniowany));
            }
        }
    }
}
