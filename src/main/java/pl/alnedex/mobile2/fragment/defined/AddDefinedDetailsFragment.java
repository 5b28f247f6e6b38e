/*
 * Shows the details of an Item passed in the fragment arguments under "def" and lets the user go
 * on to the confirm screen. onViewCreated reads the item, bindViews looks up every view into
 * fields, and bindDocument fills the shared sender and recipient fields. bindDocument then shows
 * exactly one of three operation panels by item type: "SP" titles are parsed by bindSpDetails,
 * "US" titles by bindTaxDetails, and any other type shows the title as plain text. Both parsers
 * delete every "//" and split the title on markers such as /IDC/, /INV/, /TXT/, /TI/, /OKR/ and
 * /SFP/. bindViews must run before bindDocument, because binding writes through the view fields.
 */
package pl.alnedex.mobile2.fragment.defined;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.DefinedActivity;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;

public class AddDefinedDetailsFragment extends Fragment {
    /**
     * Host activity, assigned in onActivityCreated; it is null before that callback.
     */
    DefinedActivity activity;
    private Dialog dialog = null;
    private ConfirmDialogParams helper = null;
    /**
     * Item read from the "def" argument; it stays null when the arguments are missing or hold no
     * such item.
     */
    private Item document = null;
    /**
     * View returned by onCreateView, which setTextOrHide and setTextOrHideLabel use for their
     * lookups.
     */
    private View rootView;
    private ConstraintLayout operationLayout, spOperationLayout, taxOperationLayout;
    private MyTextView title, senderName;
    private TextView senderAccount, recipientAccount, recipientName1, recipientName2,
            recipientName3, recipientName4, operationTitle, spNip, spFvat, spDescription;
    private TextView taxIdType, taxId, taxIdPeriod, taxForm, taxZob;
    private MyButton button;

    @Override
    public View onCreateView(LayoutInflater inflater,
                                      ViewGroup container,
                                      Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_add_defined_details, container, false);
    }

    /**
     * rootView is stored before binding because the setTextOrHide helpers look views up through
     * it. When getArguments() is null or holds no "def" item, nothing is bound and the button gets no
     * listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(
                view,
                savedInstanceState
        );
        rootView = view;
        if(getArguments() != null){
            document = getArguments().getParcelable("def");
            if(document != null){
                bindViews(view);
                bindDocument(document);
                setButtonListener();
            }
        }
    }

    /**
     * Each tap navigates the host's my_nav_host_defined_fragment controller along the confirm
     * action, passing no arguments, so the confirm screen gets nothing from this fragment.
     */
    private void setButtonListener() {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigation.findNavController(
                        getActivity(),
                        R.id.my_nav_host_defined_fragment)
                        .navigate(
                                R.id.action_addDefinedDetailsFragment_to_confirmFragment2
                        );
            }
        });
    }

    /**
     * Example: "/IDC/1234567890/INV/FV1/TXT/note" splits on /TXT/ into a description "note" and
     * "/IDC/1234567890/INV/FV1". That head splits on /INV/ to give "FV1", and "/IDC/1234567890"
     * splits on /IDC/ to give "1234567890". A missing /INV/ or /IDC/ marker makes the [1] index
     * throw ArrayIndexOutOfBoundsException, which nothing here catches.
     */
    private void bindSpDetails(String details){
        String operation = "";
        String description = "";
        String nip = "";
        // Every "//" is deleted before the markers are searched, so markers are matched in the
        // shortened text.
        details = details.replace("//","");
        if(details.indexOf("/TXT/") >= 0){
            // The -1 limit keeps trailing empty strings, so a title ending in "/TXT/" still gives
            // a two-element array with an empty description instead of one element.
            String spSplit[] = details.split("/TXT/", -1);
            description = spSplit[1];
            String first[] = spSplit[0].split("/INV/");
            operation = first[1];
            nip = first[0].split("/IDC/")[1];
        }else{
            String spSplit[] = details.split("/INV/");
            operation = spSplit[1];
            nip = spSplit[0].split("/IDC/")[1];
        }
        spFvat.setText(operation);
        spNip.setText(nip);
        // Without a /TXT/ section the description stays "", so both the description and its label
        // are hidden.
        setTextOrHideLabel(description, R.id.add_defined_details_sp_opis ,
                R.id.add_defined_details_sp_opis_label) ;
    }

    /**
     * text must be non-null. Whitespace-only text counts as empty and hides the view, but hiding
     * leaves its old text in place. The cast requires elementID to name a TextView.
     */
    private void setTextOrHide(String text, int elementID){
        if(text.trim().isEmpty()){
            rootView.findViewById(elementID).setVisibility(View.GONE);
        }else{
            ((TextView)rootView.findViewById(elementID)).setText(text);
        }
    }

    /**
     * Same as setTextOrHide, but an empty text also hides the label. A non-empty text leaves the
     * label's visibility unchanged.
     */
    private void setTextOrHideLabel(String text, int elementID, int labelID){
        if(text.trim().isEmpty()){
            rootView.findViewById(labelID).setVisibility(View.GONE);
            rootView.findViewById(elementID).setVisibility(View.GONE);
        }else{
            ((TextView)rootView.findViewById(elementID)).setText(text);
        }
    }

    /**
     * Needs bindViews to have run, because every field used here is filled there.
     */
    private void bindDocument(Item item) {
        title.setText(item.getTitle());
        senderName.setText(item.getSenderName());
        senderAccount.setText(item.getSenderAccount());
        recipientAccount.setText(
                UiHelpers.ThemeAttrs.formatAccountNumber(item.getRecipientAccount())
        );
        // Blank recipient name lines are hidden, so only the filled lines take space.
        setTextOrHide(item.getRecipientName1(),R.id.add_defined_details_recipient_name1);
        setTextOrHide(item.getRecipientName2(),R.id.add_defined_details_recipient_name2);
        setTextOrHide(item.getRecipientName3(),R.id.add_defined_details_recipient_name3);
        setTextOrHide(item.getRecipientName4(),R.id.add_defined_details_recipient_name4);

        // Switching on a String throws NullPointerException when getType() returns null. Each
        // branch makes exactly one of the three panels visible.
        switch (item.getType()){
            case "SP" : {
                operationLayout.setVisibility(View.GONE);
                spOperationLayout.setVisibility(View.VISIBLE);
                taxOperationLayout.setVisibility(View.GONE);
                bindSpDetails(item.getTransferTitle());
                break;
            }
            case "US": {
                operationLayout.setVisibility(View.GONE);
                spOperationLayout.setVisibility(View.GONE);
                taxOperationLayout.setVisibility(View.VISIBLE);
                bindTaxDetails(item.getTransferTitle());
                break;
            }
            default: {
                operationLayout.setVisibility(View.VISIBLE);
                spOperationLayout.setVisibility(View.GONE);
                taxOperationLayout.setVisibility(View.GONE);
                setTextOrHideLabel(item.getTransferTitle(),R.id.add_defined_details_operation_title,
                        R.id.add_defined_details_operation_title_label);
                // onViewCreated sets the listener again after this call, with the same navigation
                // action.
                setButtonListener();
                break;
            }
        }
    }

    /**
     * The generic findViewById infers each view type from the target field. An id missing from the
     * layout leaves that field null.
     */
    private void bindViews(View view) {
        title = view.findViewById(R.id.add_defined_details_title);
        senderName = view.findViewById(R.id.add_defined_details_sender_name);
        senderAccount = view.findViewById(R.id.add_defined_details_sender_account);
        recipientAccount = view.findViewById(R.id.add_defined_details_recipient_account);
        recipientName1 = view.findViewById(R.id.add_defined_details_recipient_name1);
        recipientName2 = view.findViewById(R.id.add_defined_details_recipient_name2);
        recipientName3 = view.findViewById(R.id.add_defined_details_recipient_name3);
        recipientName4 = view.findViewById(R.id.add_defined_details_recipient_name4);
        operationLayout = view.findViewById(R.id.add_defined_details_operation);
        operationTitle = view.findViewById(R.id.add_defined_details_operation_title);

        spOperationLayout = view.findViewById(R.id.add_defined_details_sp_operation);
        spNip = view.findViewById(R.id.add_defined_details_sp_nip);
        spFvat = view.findViewById(R.id.add_defined_details_sp_fvat);
        spDescription = view.findViewById(R.id.add_defined_details_sp_opis);

        taxOperationLayout = view.findViewById(R.id.add_defined_details_tax_operation);
        taxIdType = view.findViewById(R.id.add_defined_details_tax_id_type);
        taxId = view.findViewById(R.id.add_defined_details_tax_id);
        taxIdPeriod = view.findViewById(R.id.add_defined_details_tax_id_period);
        taxForm = view.findViewById(R.id.add_defined_details_tax_formularz);
        taxZob = view.findViewById(R.id.add_defined_details_tax_zob);

        button = view.findViewById(R.id.add_defined_details_button);
    }

    /**
     * Example: "/TI/N1234567890/OKR/24M01/SFP/PIT37/TXT/abc" splits into "abc" after /TXT/,
     * "PIT37" after /SFP/, "24M01" after /OKR/ and "N1234567890" after /TI/. The leading "N"
     * selects the nip label, and the id shown is "1234567890".
     */
    private void bindTaxDetails(String details) {
        // Any exception, such as a missing marker breaking an index or an empty id breaking
        // substring, is caught and ignored. The fields set before the failure keep their values.
        try {

            String tempID = "";
            String period = "";
            String formularz = "";
            String zobowiazanie = "";
            details = details.replace("//", "");
            // This check uses > 0, so a title that starts with "/TXT/" takes the else branch and
            // is parsed as having no /TXT/ section.
            if (details.indexOf("/TXT/") > 0) {
                // Without a negative limit, trailing empty strings are dropped, so a title ending
                // in "/TXT/" yields one element and spSplit[1] throws into the catch below.
                String spSplit[] = details.split("/TXT/");
                String sfpSplit[] = spSplit[0].split("/SFP/");
                String okrSplit[] = sfpSplit[0].split("/OKR/");

                String typIDSplit[] = okrSplit[0].split("/TI/");
                // Only ASCII letters and digits survive the regex, so separators and spaces inside
                // the id are removed.
                tempID = typIDSplit[1].replaceAll("[^a-zA-Z0-9]", "");
                tempID = tempID.replace("//", "");
                period = okrSplit[1].replaceAll("[^a-zA-Z0-9]", "");
                period = period.replace("//", "");
                formularz = sfpSplit[1].replaceAll("[^a-zA-Z0-9]", "");
                formularz = formularz.replace("//", "");

                // The obligation text after /TXT/ is kept as is, without the alphanumeric filter
                // used for the other parts.
                zobowiazanie = spSplit[1];
                zobowiazanie = zobowiazanie.replace("//", "");
            } else {
                String sfpSplit[] = details.split("/SFP/");
                String okrSplit[] = sfpSplit[0].split("/OKR/");

                String typIDSplit[] = okrSplit[0].split("/TI/");
                tempID = typIDSplit[1].replaceAll("[^a-zA-Z0-9]", "");
                tempID = tempID.replace("//", "");
                period = okrSplit[1].replaceAll("[^a-zA-Z0-9]", "");
                period = period.replace("//", "");
                formularz = sfpSplit[1].replaceAll("[^a-zA-Z0-9]", "");
                formularz = formularz.replace("//", "");
            }
            // The first character of the filtered id picks the id-type label. Any character other
            // than N, R, P, 1 or 2 leaves taxIdType unchanged.
            String firstChar = tempID.substring(0, 1);
            switch (firstChar) {
                case "N": {
                    taxIdType.setText(getString(R.string.nip));
                    break;
                }
                case "R": {
                    taxIdType.setText(getString(R.string.regon));
                    break;
                }
                case "P": {
                    taxIdType.setText(getString(R.string.pesel));
                    break;
                }
                case "1": {
                    taxIdType.setText(getString(R.string.dowod_osobisty));
                    break;
                }
                case "2": {
                    taxIdType.setText(getString(R.string.paszport));
                    break;
                }
            }
            // A period equal to "0", ignoring case and surrounding spaces, hides the period and
            // its label. Any other value, including "00", is shown.
            if (!period.trim().equalsIgnoreCase("0")) {
                taxIdPeriod.setText(period);
            } else {
                if (period.trim().equalsIgnoreCase("0")) {
                    setTextOrHideLabel("",
                            R.id.add_defined_details_tax_id_period,
                            R.id.add_defined_details_tax_id_period_label);
                }
            }
            // The id shown is everything after the type character.
            taxId.setText(tempID.substring(1));
            taxForm.setText(formularz);
            // The obligation row is shown only when the title had a /TXT/ section; otherwise it is
            // hidden together with its label.
            if (details.indexOf("/TXT/") > 0) {
                taxZob.setText(zobowiazanie);
            } else {
                setTextOrHideLabel("",
                        R.id.add_defined_details_tax_zob,
                        R.id.add_defined_details_tax_zob_label);
            }
        } catch (Exception e){
        }
    }

    /**
     * The cast throws ClassCastException unless getActivity() returns a DefinedActivity.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The cast fails with ClassCastException for any other host activity.
        activity = (DefinedActivity) getActivity();
    }

}
