/*
 * Shows a BLIK payment request passed in the "blikRequest" argument and lets the user reject it,
 * with an optional reason. onViewCreated reads a per-user config level, loads settings and picks
 * the matching Bank, fills the labels and wires the toolbar and buttons; any failure there
 * finishes the host activity. The reject button turns the spinner choice into a reason string and
 * calls submitRejection, which sends the request id, status "REJ" and the reason to the
 * repository. Its ScreenHost callback shows a wait dialog, then opens the result screen with a
 * "blikAccepted" flag and, on failure, an "errorDesc". Cancel and toolbar back return to the
 * details screen with the same request.
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.InputDialog;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyToolbar;

public class BlikRequestRejectFragment extends Fragment implements AdapterView.OnItemSelectedListener{

    private String reason = "";

    private BlikPaymentRequestActivity activity;
    /**
     * Starts at 1 and is overwritten in onViewCreated from secure preferences, falling back to 1
     * on any read or parse error; submitRejection compares it against 2.
     */
    private int configLevel=1;
    /**
     * Created in initViews, shown by the ScreenHost refresh callback and dismissed at the start of
     * setData.
     */
    private AppUtils.DialogWrapper loadingDialog;

    private TextView toLabel;
    private TextView toName;
    private TextView toNumber;
    private TextView titleView;
    private TextView amountView;
    private Spinner reasonSpinner;
    private EditText reasonEdit;
    private CheckBox confirmCheckBox;
    private MyButton cancelButton;
    private MyButton rejectButton;
    private MyToolbar toolbar;

    private View rootView;
    private Dialog progressDialog = null;
    private InputDialog requestHelper = null;
    private ConfirmDialogParams sessionHandler=null;
    /**
     * The Bank from loaded settings whose id equals the settings' bank code; stays null when
     * settings are null or no id matches.
     */
    private Bank selectedUser= null;

    /**
     * Read from the fragment arguments and put back into the bundle when returning to the details
     * screen, so that screen can show the request again.
     */
    private BlikRequest blikRequest;

    /**
     * Runs only after blikRequest was found non-null, so the handlers can read it; the toolbar is
     * the one owned by the host activity.
     */
    private void bindListeners() {
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
        cancelButton.setOnClickListener(view -> onCancelClicked(view));
        rejectButton.setOnClickListener(view -> onRejectClicked(view));
    }

    /**
     * Example: token "dev#inst" with configLevel 2 gives deviceId "dev" and instId "inst"; with
     * level 1, or a '#' at index 0, the whole token becomes deviceId. For "dev#" split returns one
     * element, so tokens[1] throws after deviceId is set, and the outer catch leaves deviceId
     * "dev" and instId "".
     */
    private void submitRejection(String token, String currentUid, String statusCode, String reason, String customAgreementId) {
        // the token may carry "deviceId#instId"; it is split only from config level 2 on

        String deviceId = "";
        String instId = "";
        try {

            if (token == "") {
                deviceId = "";
                instId = "";
            } else if (token.indexOf("#")>0 && configLevel>=2){
                String[] tokens = token.split("#");
                deviceId = tokens[0];
                instId = tokens[1];
                try {
                    if (deviceId == null) deviceId = "";
                    if (instId == null) instId = "";
                }catch (Exception e){}
            }  else {

                deviceId = token;
                instId = "";
            }

        }
        catch (Exception e){
        }

        // The repository takes instId before deviceId; of the host callbacks only the activity is
        // supplied, the container, user and post getters return null.
        App.component.repository().setBlikOption(instId, deviceId, currentUid, statusCode, reason, customAgreementId, new ScreenHost<String>() {
            @Override
            public AppCompatActivity getHostActivity() {

                return activity;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Nullable
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            // Shows the wait dialog when the repository calls refresh.
            @Override
            public void refresh() {
                if (loadingDialog!=null) loadingDialog.show();
            }

            @Override
            public void setData(String payload) {
                // Dismissed before any branch so the wait dialog does not stay over the result
                // screen.
                if (loadingDialog!=null) loadingDialog.dismissIfShown();
                try
                {

                    // Success needs the session's last response status "OK" and a trimmed payload
                    // that is neither "NOK" nor "error", both case-insensitive. A null payload or
                    // session throws and lands in the catch branch.
                    if (App.component.session().getSession().getLastResponse().getStatus().equalsIgnoreCase("OK") && !payload.trim().equalsIgnoreCase("NOK") && !payload.trim().equalsIgnoreCase("error")) {

                        // Only an exact "OK" payload counts as accepted; another passing payload
                        // such as "DONE" still navigates, with blikAccepted false.
                        boolean status = payload.trim().equalsIgnoreCase("OK");

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", status);


                        NavController controller = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request);

                        // Navigates only while this fragment is still the current destination,
                        // because NavController throws IllegalArgumentException for an action that
                        // is unavailable from another destination.
                        if (controller.getCurrentDestination().getId() == R.id.blikRequestRejectFragment) {
                            controller.navigate(R.id.action_blikRequestRejectFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                        }
                    }
                    else {


                        // Failure branch: carries the server message from the last response as
                        // errorDesc for the result screen.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", false);
                        bundle.putString("errorDesc", App.component.session().getSession().getLastResponse().getMessage());

                        NavController controller = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request);

                        controller.navigate(R.id.action_blikRequestRejectFragment_to_acceptedRejectedBlikRequestFragment, bundle);


                    }

                } catch (Exception e){
                    // Any exception, such as a null session, null payload or navigation error,
                    // ends on the result screen with the generic wystapil_problem_operacji
                    // message.
                    e.printStackTrace();


                    Bundle bundle = new Bundle();

                    bundle.putBoolean("blikAccepted", false);
                    bundle.putString("errorDesc", getString(pl.alnedex.mobile2.R.string.wystapil_problem_operacji));

                    NavController controller = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request);


                    controller.navigate(R.id.action_blikRequestRejectFragment_to_acceptedRejectedBlikRequestFragment, bundle);

                }
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }
        });
    }

    /**
     * Reads the direction from the blikRequest field and the other values from the parameter;
     * onViewCreated passes the same object. Direction "WE" (case-insensitive) picks the pro_ba_od
     * label and anything else picks pro_ba_do; an exception such as a null direction finishes the
     * activity.
     */
    private void showRequest(BlikRequest request) {
        try {
            if (blikRequest.getDirection().equalsIgnoreCase("WE")){
                toLabel.setText(getString(R.string.pro_ba_od));
            } else {
                toLabel.setText(getString(R.string.pro_ba_do));
            }

            toName.setText(request.getRecipientName());
            toNumber.setText(App.component.clock().formatPhoneNumber(request.getPhoneNumber()));
            titleView.setText(request.getTitle());
            // The amount is formatted by the clock component and " PLN" is appended.
            amountView.setText(App.component.clock().formatAmount(request.getAmount())+" PLN");
        }
        catch (Exception e){
            activity.finish();
        }
    }

    private void initViews(View view) {
        loadingDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);



        toLabel = view.findViewById(R.id.blik_request_reject_to_label);
        toName = view.findViewById(R.id.blik_request_reject_to_1);
        toNumber = view.findViewById(R.id.blik_request_reject_to_2);
        titleView = view.findViewById(R.id.blik_request_reject_title);
        amountView = view.findViewById(R.id.blik_request_reject_amount);
        reasonSpinner =  view.findViewById(R.id.blik_request_reject_fragment_reason_spinner);
        reasonEdit = view.findViewById(R.id.blik_request_reject_fragment_reason_edit);
        // Stays hidden until spinner position 4 is selected in onItemSelected.
        reasonEdit.setVisibility(View.GONE);
        reasonSpinner.setOnItemSelectedListener(this);
        reasonSpinner.setSelection(0);
        confirmCheckBox = view.findViewById(R.id.blik_request_reject_fragment_checkbox);

        cancelButton = view.findViewById(R.id.blik_request_cancel_button);
        rejectButton = view.findViewById(R.id.blik_request_reject_button);

    }

    /**
     * Maps the spinner text to a reason: brak_powodu sends an empty reason, chce_podac_inny_powod
     * sends the typed text while the edit box is visible and otherwise the label itself, and any
     * other item text is sent as shown.
     */
    private void onRejectClicked(View view) {
        String reason = reasonSpinner.getSelectedItem().toString();

        if (reason.equalsIgnoreCase(getString(R.string.brak_powodu))){
            reason="";
        }
        else if (reason.equalsIgnoreCase(getString(R.string.chce_podac_inny_powod))){
            if (reasonEdit.getVisibility() == View.VISIBLE) reason = reasonEdit.getText().toString();
        }

        String customAgreementId;
        String uid;

        // A checked box sends the request's phone number as customAgreementId; unchecked sends an
        // empty one. The uid is the request id either way.
        if (confirmCheckBox.isChecked()){
            uid = blikRequest.getId();
            customAgreementId = blikRequest.getPhoneNumber();
        }
        else {
            uid=blikRequest.getId();
            customAgreementId="";
        }

        // An empty token leaves deviceId and instId empty in submitRejection.
        submitRejection("", uid, "REJ", reason, customAgreementId);

    }

    /**
     * Cancel and toolbar back do the same thing: return to the details screen with the current
     * request.
     */
    private void onCancelClicked(View view) {


        Bundle bundle = new Bundle();
        bundle.putParcelable("blikRequest", blikRequest);

        NavController controller = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request);
        if (controller.getCurrentDestination().getId() == R.id.blikRequestRejectFragment){
            controller.navigate(R.id.action_blikRequestRejectFragment_to_blikRequestDetailsFragment, bundle);
        }

    }

    private void onBackClicked(View view) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("blikRequest", blikRequest);

        NavController controller = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request);
        if (controller.getCurrentDestination().getId() == R.id.blikRequestRejectFragment){
            controller.navigate(R.id.action_blikRequestRejectFragment_to_blikRequestDetailsFragment, bundle);
        }
    }


    /**
     * Installed in onStop, so the activity-owned toolbar no longer calls this fragment's
     * onBackClicked after it is stopped.
     */
    private void onToolbarBack(View view) {
        activity.navigateBack();
    }


    /**
     * The keyboard is hidden on destroy; an exception here, such as a null activity, is only
     * printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            activity.hideSoftInput(false);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_request_reject, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        initViews(view);
        // The host must be a BlikPaymentRequestActivity; the cast sits outside any try, so another
        // host throws here.
        activity =(BlikPaymentRequestActivity) getActivity();


        try{
            // The key is the session user id with "15" appended; a missing or non-numeric value
            // leaves level 1.
            configLevel=Integer.parseInt(SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getUserId()+"15"));
        } catch (Exception e){
            configLevel=1;
        }


        try {

            // Settings are loaded for the current user before getSettings is read below.
            App.component.app().loadSettings(App.component.session().getSession().getUserId());
            try{
                if (App.component.app().getSettings()!=null) {
                    for (Bank bank : App.component.app().getSettings().getBanks()) {
                        if (bank.getId().equalsIgnoreCase(App.component.app().getSettings().getBankCode())) {
                            selectedUser = bank;
                            break;
                        }
                    }
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }

            // Everything from here runs inside the outer try, so a failure in the toolbar,
            // arguments or display finishes the activity.
            activity.setToolbarTitle(getString(R.string.prosba_o_przelew));
            toolbar = activity.getToolbar();

            if (getArguments() != null) {
                blikRequest = getArguments().getParcelable("blikRequest");
                if (blikRequest != null){
                    showRequest(blikRequest);
                    bindListeners();
                }
                else {
                    activity.finish();
                }
            }
            else {
                activity.finish();
            }

        }
        catch (Exception exception){
            exception.printStackTrace();
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    @Override
    public void onStop() {
        super.onStop();
        if (toolbar != null) toolbar.setNavigationOnClickListener(view -> onToolbarBack(view));


    }
    /**
     * Releases view references so the destroyed view hierarchy is not held by the fragment.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        toLabel = null;
        toName = null;
        toNumber = null;
        titleView = null;
        amountView = null;
        reasonSpinner = null;
        reasonEdit = null;
        confirmCheckBox = null;
        cancelButton = null;
        rejectButton = null;
        progressDialog = null;


        rootView = null;
    }

    /**
     * Positions 0 to 3 hide the custom reason box and position 4 shows it; other positions leave
     * it unchanged. onRejectClicked reads the box only while it is visible.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (parent.getId() == R.id.blik_request_reject_fragment_reason_spinner) {

            switch (position) {
                case 0:
                case 1:
                case 2:
                case 3:
                    reasonEdit.setVisibility(View.GONE);
                    break;
                case 4:
                    reasonEdit.setVisibility(View.VISIBLE);
                    break;
            }


        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
