/*
 * Fills up to four consent rows from the host activity's consent list and a spinner from its info
 * list, with a leading switch whose listener copies its own state to every consent switch.
 * onActivityCreated looks up views, binds listeners, stores the host activity and then calls
 * populateAgreements, which also sets every shown consent switch off. Null form data leaves both
 * the rows and the spinner unfilled, and any exception while filling finishes the activity.
 */
package pl.alnedex.mobile2.fragment.new_client;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.model.Consent;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MySwitchCompat;

/**
 * Switch1 acts as a master for switches 2–5, which show up to four consents. The spinner lists the
 * strings returned by getInfoList().
 */
public class NewClient8Fragment extends Fragment {

    //Views&DetailsLayout
    private View rootView;
    private AppUtils.DialogWrapper waitDialog;

    //Navigation
    private NavController navController;

    //Components
    private RelativeLayout switch1Item, switch2Item, switch3Item, switch4Item, switch5Item;
    private TextView switch1Text, switch2Text, switch3Text, switch4Text, switch5Text;
    private MySwitchCompat switch1Switch, switch2Switch, switch3Switch, switch4Switch, switch5Switch;
    private Spinner infoSpinner;
    private MyButton continueButton;
    /**
     * Set in onActivityCreated after initViews and bindListeners, and read only by
     * populateAgreements, which runs after it.
     */
    NewClientActivity activity;
    private static final Pattern TAG_PATTERN = TextUtils.isEmpty("<(\"[^\"]*\"|'[^']*'|[^'\">])*>") ? null
            : Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
    private Dialog dialog = null;

    public NewClient8Fragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_client8, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews(rootView);
        bindListeners();
        activity = (NewClientActivity) getActivity();
        populateAgreements();
    }

    private ConfirmDialogParams messageDialog = null;

    private void bindListeners() {
        // The first switch sets all the other consents at once
        switch1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning switch1 on sets all four consent switches on, including those in rows
                // left hidden because fewer consents exist; turning it off clears all four. The
                // consent switches have no listeners of their own, so changing one of them leaves
                // switch1 as it is.
                switch2Switch.setChecked(b ? true : false);
                switch3Switch.setChecked(b ? true : false);
                switch4Switch.setChecked(b ? true : false);
                switch5Switch.setChecked(b ? true : false);
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void initViews(View rootView) {
        waitDialog = AppUtils.createDialogWrapper(getActivity(),
                LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null),
                false);
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);
        switch1Item = rootView.findViewById(R.id.switch1_itemZ);
        switch1Text = rootView.findViewById(R.id.switch1_textZ);
        switch1Switch = rootView.findViewById(R.id.switch1Z);
        // Set off before bindListeners runs, so this change reaches no listener and changes
        // nothing else.
        switch1Switch.setChecked(false);
        switch2Item = rootView.findViewById(R.id.switch2_itemZ);
        switch2Text = rootView.findViewById(R.id.switch2_textZ);
        switch2Switch = rootView.findViewById(R.id.switch2Z);
        switch3Item = rootView.findViewById(R.id.switch3_itemZ);
        switch3Text = rootView.findViewById(R.id.switch3_textZ);
        switch3Switch = rootView.findViewById(R.id.switch3Z);
        switch4Item = rootView.findViewById(R.id.switch4_itemZ);
        switch4Text = rootView.findViewById(R.id.switch4_textZ);
        switch4Switch = rootView.findViewById(R.id.switch4Z);
        switch5Item = rootView.findViewById(R.id.switch5_itemZ);
        switch5Text = rootView.findViewById(R.id.switch5_textZ);
        switch5Switch = rootView.findViewById(R.id.switch5Z);
        infoSpinner = rootView.findViewById(R.id.zgody_info_spinner);
        continueButton = rootView.findViewById(R.id.zgody_dalej_button);
    }

    private void populateAgreements() {
        try {
            // When this is null, neither the consent rows nor the spinner get filled.
            if (activity.getFormData() != null) {
                if (activity.getConsents().size() > 0) {
                    // Consent index i goes to switch i+2: consent 0 fills row 2 and consent 3
                    // fills row 5. A fifth consent or any later one matches no case and is not
                    // shown.
                    for (int i = 0; i < activity.getConsents().size(); i++) {
                        // Each index is logged with a string resource as its prefix.
                        activity.logLongMessage("Fragment 8", getString(R.string.mam_segment) + i);
                        switch (i) {
                            case 0:
                                switch2Item.setVisibility(View.VISIBLE);
                                switch2Text.setText(activity.getConsents().get(i).getText());
                                // Every shown consent switch starts off, which matches the off
                                // state given to switch1 in initViews.
                                switch2Switch.setChecked(false);
                                break;
                            case 1:
                                switch3Item.setVisibility(View.VISIBLE);
                                switch3Text.setText(activity.getConsents().get(i).getText());
                                switch3Switch.setChecked(false);
                                break;
                            case 2:
                                switch4Item.setVisibility(View.VISIBLE);
                                switch4Text.setText(activity.getConsents().get(i).getText());
                                switch4Switch.setChecked(false);
                                break;
                            case 3:
                                switch5Item.setVisibility(View.VISIBLE);
                                switch5Text.setText(activity.getConsents().get(i).getText());
                                switch5Switch.setChecked(false);
                                break;
                        }
                    }
                }
                List<String> list = new ArrayList<>();
                list = activity.getInfoList();
                // The adapter shows the activity's strings, using the platform dropdown item
                // layout both for the closed spinner and for its open list.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, list);
                infoSpinner.setAdapter(adapter);
                // Selects the first string and leaves the spinner enabled for the user to change
                // it.
                infoSpinner.setSelection(0);
                infoSpinner.setEnabled(true);
            }
        } catch (Exception e) {
            // Any exception while filling, for example a null consent or info list, is printed and
            // ends the activity.
            e.printStackTrace();
            activity.finish();
        }
    }

}
