/*
 * Shows identity details already stored in the activity's form data, read-only, and moves to step
 * five when the next button is tapped. onViewCreated only keeps the root view. onActivityCreated
 * binds the views, wires the button, takes the host activity and then fills the text views, so
 * fillData always runs after binding. A missing form object, or any exception while filling,
 * closes the activity. The second-name label and value are hidden together when the stored second
 * name is blank.
 */
package pl.alnedex.mobile2.fragment.new_client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyButton;

public class NewClient4Fragment extends Fragment {
    // --- MAIN --- //
    private View rootView; // MAIN VIEW
    private AppUtils.DialogWrapper waitDialog;
    private NavController navController;

    private TextView firstNameView, secondNameLabelView, secondNameView, lastNameView, birthDateView, peselView;
    private TextView maidenNameView, parentsNamesView, birthPlaceView, documentNumberView, issueDateView, expiryDateView;
    private TextView issuingAuthorityView;

    private MyButton nextButton;

    NewClientActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_client4, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for onActivityCreated, which binds views from it after this callback returns.
        rootView = view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binding and button wiring run outside any try, so a failure here throws instead of
        // closing the activity.
        bindViews(rootView);
        setupNextButton();

        // Must be set before fillData, which reads the form data through it.
        activity = (NewClientActivity)getActivity();

        // fill data
        fillData();

        try {
            getArguments();
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    // ************************* NEXT BUTTON ACTION ****************************** //
    /** SET next button listener - go next */
    private void setupNextButton() {
        // The method reference fits View.OnClickListener because openNextStep takes the clicked
        // View, which it ignores.
        nextButton.setOnClickListener(this::openNextStep);
    }
    // ********************************************************************************** //

    /** BIND VIEWS FROM LAYOUT WITH CLASS OBJECTS
     * @param view Main layout view to access elements
     **/
    private void bindViews(View view) {
        waitDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);
        // Resolved through the activity's nav host, the same host the other steps use.
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);

        // BIND VIEWS WITH ELEMENTS
        firstNameView = view.findViewById(R.id.dane_imie);
        secondNameLabelView = view.findViewById(R.id.dane_drugie_imie_label);
        secondNameView = view.findViewById(R.id.dane_drugie_imie);
        lastNameView = view.findViewById(R.id.dane_nazwisko);
        birthDateView = view.findViewById(R.id.dane_data_urodzenia);
        peselView = view.findViewById(R.id.dane_pesel);
        maidenNameView = view.findViewById(R.id.dane_nazwisko_rodowe);
        parentsNamesView = view.findViewById(R.id.dane_imiona_rodzicow);
        birthPlaceView = view.findViewById(R.id.dane_miejsce_urodzenia);
        documentNumberView = view.findViewById(R.id.dane_numer_dokumentu);
        issueDateView = view.findViewById(R.id.dane_data_wydania);
        expiryDateView = view.findViewById(R.id.dane_data_waznosci);
        issuingAuthorityView = view.findViewById(R.id.dane_organ_wydajacy);

        nextButton = view.findViewById(R.id.dane_next_button);
    }

    /** GO TO NEXT STEP */
    private void openNextStep(View view) {
        // Navigates unconditionally, since nothing on this screen is edited. The action id must be
        // defined from this destination in the nav graph, or navigate throws
        // IllegalArgumentException.
        navController.navigate(R.id.action_newClient4Fragment_to_newClient5Fragment);
    }

    /** FILL VIEWS WITH STORED FORM DATA */
    private void fillData() {
        try {
            if (activity.getFormData() != null) {
                firstNameView.setText(activity.getFormData().getDataFirstName());

                // Example: a stored second name of "   " trims to empty and hides both views. Any
                // non-blank value shows both views, and a null value throws and closes the
                // activity through the catch.
                if (activity.getFormData().getDataSecondName().trim().equalsIgnoreCase("")) {
                    secondNameLabelView.setVisibility(View.GONE);
                    secondNameView.setVisibility(View.GONE);
                } else {
                    secondNameLabelView.setVisibility(View.VISIBLE);
                    secondNameView.setVisibility(View.VISIBLE);
                    // The text keeps its original spacing; only the blank check trims it.
                    secondNameView.setText(activity.getFormData().getDataSecondName());
                }

                lastNameView.setText(activity.getFormData().getDataLastName());
                birthDateView.setText(activity.getFormData().getBirthDate());

                // These values are shown exactly as stored, with no formatting or checks.
                peselView.setText(activity.getFormData().getPesel());
                maidenNameView.setText(activity.getFormData().getMaidenName());
                parentsNamesView.setText(activity.getFormData().getParentsNames());
                birthPlaceView.setText(activity.getFormData().getBirthPlace());

                documentNumberView.setText(activity.getFormData().getDocumentNumber());
                issueDateView.setText(activity.getFormData().getIssueDate());
                expiryDateView.setText(activity.getFormData().getExpiryDate());
                issuingAuthorityView.setText(activity.getFormData().getIssuingAuthority());
            } else {
                activity.finish(); // missing data - close the form
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish(); // missing data - close the form
        }
    }


}
