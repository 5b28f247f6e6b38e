/*
 * Holds a form for a new entry: a group name and type, a new-group name with its checkbox, a
 * description, an account and four sender lines. onViewCreated reads a History under "history" and
 * a MedicalRecord under "product" from the arguments. When both are present, it runs bindViews,
 * then bindHistory with both objects, then setupListeners, in that order. The host DefinedActivity
 * is kept from onActivityCreated.
 */
package pl.alnedex.mobile2.fragment.defined;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.DefinedActivity;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;

public class NewDefinedFragment extends Fragment {
    /**
     * Host activity, assigned in onActivityCreated and null before it.
     */
    DefinedActivity activity;
    private Dialog dialog = null;
    private ConfirmDialogParams helper = null;
    private MenuSection contractor = null;
    private View rootView;
    private MyTextView groupLabel;
    private TextView groupName, groupType, senderLine1, senderLine2, senderLine3, senderLine4;
    private TextView account;
    private EditText newGroupNameInput, descriptionInput;
    private MyButton button;
    private AppCompatCheckBox newGroupCheckBox;
    /**
     * addNameLayout holds the new-group name input, and groupLayout holds the group fields.
     */
    private ConstraintLayout addNameLayout, groupLayout;

    @Override
    public View onCreateView(LayoutInflater inflater,
                    ViewGroup container,
                    Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view to the container.
        return inflater.inflate(R.layout.fragment_new_defined, container, false);
    }

    /**
     * rootView is always stored. Views are bound only when getArguments() is non-null and both parcelables
     * are present, so the view fields stay null otherwise.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(
                view,
                savedInstanceState
        );
        rootView = view;
        if(getArguments() != null){
            History history = getArguments().getParcelable("history");
            MedicalRecord product = getArguments().getParcelable("product");
            // Both parcelables are required, so a single missing one skips lookup, binding and
            // listener setup together.
            if(history != null && product != null){
                bindViews(view);
                bindHistory(history, product);
                setupListeners();
            }
        }
    }

    private void setupListeners() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void bindHistory(History history, MedicalRecord product) {

    }

    /**
     * Field types are inferred by the generic findViewById. An id absent from the layout leaves
     * its field null.
     */
    private void bindViews(View view) {
        groupLabel = view.findViewById(R.id.operation_add_contractor_group_label);
        groupName = view.findViewById(R.id.operation_add_contractor_group_name);
        groupType = view.findViewById(R.id.operation_add_contractor_group_type);
        addNameLayout = view.findViewById(R.id.operation_add_contractor_group_name_add);
        newGroupNameInput = view.findViewById(R.id.operation_add_contractor_group_name_add_name);
        groupLayout = view.findViewById(R.id.operation_add_contractor_group);
        newGroupCheckBox = view.findViewById(R.id.operation_add_new_group_check_box);
        descriptionInput = view.findViewById(R.id.operation_add_contractor_decription);
        account = view.findViewById(R.id.operation_add_contractor_account);
        senderLine1 = view.findViewById(R.id.operation_add_contractor_sender1);
        senderLine2 = view.findViewById(R.id.operation_add_contractor_sender2);
        senderLine3 = view.findViewById(R.id.operation_add_contractor_sender3);
        senderLine4 = view.findViewById(R.id.operation_add_contractor_sender4);
        button = view.findViewById(R.id.operation_add_contractor_button);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The cast throws ClassCastException unless getActivity() returns a DefinedActivity.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // The cast throws ClassCastException when the host is any other activity type.
        activity = (DefinedActivity) getActivity();
    }
}
