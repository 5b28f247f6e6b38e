/*
 * Address step of the client form. It collects a main address and, behind a checkbox, a separate
 * correspondence address, then moves to step six. As in the other steps, onViewCreated only keeps
 * the root view, and onActivityCreated binds views, sets listeners and takes the host activity.
 * The checkbox toggles whether the correspondence block is shown. The next button navigates
 * without reading any field.
 */
package pl.alnedex.mobile2.fragment.new_client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyButton;

/**
 * CLIENT FORM STEP 5
 */
public class NewClient5Fragment extends Fragment {
    // --- MAIN --- //
    private View rootView; // MAIN VIEW
    private AppUtils.DialogWrapper waitDialog;
    private NavController navController;

    // form elements
    private EditText streetField, houseNumberField, apartmentNumberField, cityField, postalCodeField, postOfficeField;
    private CheckBox correspondenceCheckBox;
    private ConstraintLayout correspondenceLayout;
    private EditText correspondenceStreetField, correspondenceHouseNumberField, correspondenceApartmentField, correspondenceCityField, correspondencePostalCodeField, correspondencePostOfficeField;


    private MyButton nextButton;

    NewClientActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_client5, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for onActivityCreated, which binds views from it.
        rootView = view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // bindViews must run before setupListeners, which attaches listeners to the checkbox and
        // button that bindViews finds.
        bindViews(rootView);
        setupListeners();

        // Taken after the listeners are set; neither listener reads it.
        activity = (NewClientActivity)getActivity();
    }

    /** SET CHECKBOX LISTENER AND NEXT BUTTON */
    private void setupListeners() {
        // set listeners
        correspondenceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the correspondence fields. Unchecked sets them GONE so they take
                // no space, and any text already typed in them is kept either way.
                correspondenceLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            }
        });
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The action id must be defined from this destination in the nav graph, or
                        // navigate throws IllegalArgumentException.
                        navController.navigate(R.id.action_newClient5Fragment_to_newClient6Fragment); // navigate to next fragment

                    }
                }
        );
    }

    /** BIND VIEWS FROM LAYOUT WITH CLASS OBJECTS
     * @param view Main layout view to access elements
     **/
    private void bindViews(View view) {
        waitDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);
        // Looks up the controller through the activity's nav host, so the activity layout must
        // already contain that host.
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);

        // BIND VIEWS WITH ELEMENTS
        streetField = view.findViewById(R.id.ulica);
        houseNumberField = view.findViewById(R.id.numer_domu);
        apartmentNumberField = view.findViewById(R.id.numer_lokalu);
        cityField = view.findViewById(R.id.miejscowosc);
        postalCodeField = view.findViewById(R.id.kod_pocztowy);
        postOfficeField = view.findViewById(R.id.poczta);

        correspondenceCheckBox = view.findViewById(R.id.adres_korespondencyjny_checkbox_checkbox);
        correspondenceLayout = view.findViewById(R.id.adres_kor_dane_item);
        // The block starts hidden, and the change listener fires only on later changes, so it
        // stays hidden until the box is toggled, whatever the box's initial state.
        correspondenceLayout.setVisibility(View.GONE);

        correspondenceStreetField = view.findViewById(R.id.kor_ulica);
        correspondenceHouseNumberField = view.findViewById(R.id.kor_numer_domu);
        correspondenceApartmentField = view.findViewById(R.id.kor_numer_lokalu);
        correspondenceCityField = view.findViewById(R.id.kor_miejscowosc);
        correspondencePostalCodeField = view.findViewById(R.id.kor_kod_pocztowy);
        correspondencePostOfficeField = view.findViewById(R.id.kor_poczta);

        nextButton = view.findViewById(R.id.dane_adresowe_dalej_button);
    }

}
