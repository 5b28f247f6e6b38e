/*
 * Shows one BLIK payment request passed in as a parcel, picks the receiving account from the
 * user's settings, and fills in the request's sender or recipient, title, amount, dates, status,
 * commission and a warning when the number is not among the primary favourites. The request's
 * direction ("WE" or "WY"), state and dates decide which actions are offered: add, reject or
 * cancel, send, or blocking the number. onViewCreated runs bindViews, loads settings and the bank
 * profile, then bindRequest and only then setupButtons, because setupButtons attaches listeners
 * only to views that bindRequest left visible. Server calls go through the repository with
 * ScreenHost callbacks that toggle the shared wait dialog and then navigate inside the activity's
 * nav host or show an alert.
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.dialog.InputDialog;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyTextView;

public class BlikRequestDetailsFragment extends Fragment {
    /**
     * View references are set in bindViews and cleared in onDestroyView, so they are only valid
     * between onViewCreated and onDestroyView.
     */
    private MyTextView label;
    private TextView detailsToLabel;
    private MyTextView title, detailsTo5;
    private TextView account, balance;
    private TextView detailsTo1, detailsTo2, detailsTo3, detailsTo4;
    private TextView detailsTitle, detailsAmount;
    private TextView createDateLabel, createDate;
    private TextView validDateLabel, validDate;
    private TextView statusLabel, status;
    private TextView rejectReasonLabel, rejectReason;
    private TextView commissionLabel, commission;
    private EditText titleEdit;
    private MyButton addButton, rejectButton, sendButton;
    /**
     * Bank entry from settings whose id equals the settings' bank id; bindRequest reads its
     * account number when the receiving-account setting is "0", and an exception there, null
     * profile included, ends in the outer catch that finishes the activity.
     */
    private Bank currentProfile = null;
    /**
     * Number of the account chosen in bindRequest; stays empty when no account matches, and
     * bindRequest then finishes the activity.
     */
    private String accountNumber = "";
    /**
     * Read in onViewCreated from secure preferences under the user id followed by "15" (user "abc"
     * gives key "abc15"); any read or parse failure leaves 1. sendBlikRequest splits a "#"-joined
     * name into two parts only when this is at least 2.
     */
    private int splitLimit = 1;
    private MedicalRecord selectedAccount;

    /**
     * Alert shown after a block attempt; blockPhone's callback replaces it each time, dismissing
     * it first if it is still on screen.
     */
    private Dialog progressDialog = null;
    private InputDialog alertState = null;
    private ConfirmDialogParams messageDialog = null;

    private View rootView;

    private AppUtils.DialogWrapper loadingDialog;

    /**
     * Builds parameters for a one-button alert: empty title, the given text as message, OK as the
     * only button, the theme accent for both colours and callbacks that do nothing. The result is
     * also kept in messageDialog, so each call overwrites the previous one.
     */
    private ConfirmDialogParams createAlert(String text) {
        String okText = getString(R.string.ok);

        this.messageDialog = new ConfirmDialogParams(
                activity,
                "",
                text,
                okText,
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {

                    }

                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                }
        );
        return this.messageDialog;
    }

    /**
     * Hides the keyboard through the host activity when the fragment is destroyed; a failure there
     * is only printed so it cannot break teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            activity.hideSoftInput(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request taken from the "blikRequest" argument in onViewCreated; the send button writes the
     * edited title back into it before passing it on.
     */
    private BlikRequest blikRequest;
    /**
     * Host activity cast from getActivity() in onViewCreated; the class cast fails if the fragment
     * is hosted anywhere else.
     */
    private BlikPaymentRequestActivity activity;

    /**
     * Attaches click handlers only to the buttons bindRequest made visible, so it must run after
     * bindRequest; a button that becomes visible later gets no handler.
     */
    private void setupButtons() {
        // Add mode, shown when the request has no status and no dates, submits the request's
        // fields straight to the repository, passing recipient name, phone prefix, phone number,
        // title and amount in that order.
        if (addButton.getVisibility() == View.VISIBLE) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmBlikRequest(blikRequest.getRecipientName(), blikRequest.getPhonePrefix(), blikRequest.getPhoneNumber(),
                            blikRequest.getTitle(), blikRequest.getAmount());
                }
            });
        }
        if (rejectButton.getVisibility() == View.VISIBLE) {
            rejectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Incoming requests ("WE") open the reject screen with the request as a
                    // parcel, where a reason can be given; outgoing ones ("WY") are cancelled at
                    // once with status "CAN", passing the request id as the second argument and no
                    // reason.
                    if (blikRequest.getDirection().equalsIgnoreCase("WE")) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("blikRequest", blikRequest);
                        Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                                .navigate(R.id.action_blikRequestDetailsFragment_to_blikRequestRejectFragment, bundle);
                    } else if (blikRequest.getDirection().equalsIgnoreCase("WY")) {
                        try {
                            activity.hideSoftInput(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        sendBlikRequest("", blikRequest.getId(), "CAN", "");
                    }
                }
            });
        }
        if (sendButton.getVisibility() == View.VISIBLE) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.hideSoftInput(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The editable title is only visible for an incoming request in state "0";
                    // otherwise the request keeps the title it came with.
                    if (titleEdit.getVisibility() == View.VISIBLE) {
                        blikRequest.setTitle(titleEdit.getText().toString());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("blikRequest", blikRequest);
                    Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                            .navigate(R.id.action_blikRequestDetailsFragment_to_blikRequestConfirmFragment, bundle);
                }
            });
        }
        // detailsTo5 is only visible for incoming requests and acts as the block-this-number
        // action, passing the request's phone number and the literal "true".
        if (detailsTo5.getVisibility() == View.VISIBLE) {
            detailsTo5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        activity.hideSoftInput(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    blockPhone(blikRequest.getPhoneNumber(), "true");
                }
            });
        }
    }

    /**
     * Splits the number into country code and national digits for the confirmation text, asks the
     * repository to block it and reports success or failure in an alert. With a null default
     * region libphonenumber only accepts numbers in international form with a leading "+"; others
     * throw NumberParseException, and then the whole string is used as the description. Example:
     * "+48 600 100 200" gives code 48, digits "48600100200", the first two digits are cut off and
     * the description becomes "600100200".
     */
    private void blockPhone(String fullNumber, String phoneNumber) {
        Favorite favorite = new Favorite();
        if (!fullNumber.trim().equalsIgnoreCase("")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                int countryCode = phoneUtil.parse(fullNumber, null).getCountryCode();
                favorite.setCode(String.valueOf(countryCode));
                // national part: digits only, without the country code prefix
                favorite.setDescription(fullNumber.replaceAll("[^0-9]", "")
                        .substring(String.valueOf(countryCode).length()));
            } catch (NumberParseException e) {
                e.printStackTrace();
                favorite.setDescription(fullNumber);
            }
        }
        // Builds the number shown in the alert; with the example above it reads "+ 48 600100200",
        // and without a code it is just the description.
        final String sender;
        if (!favorite.getCode().trim().equalsIgnoreCase("")) {
            sender = "+ " + favorite.getCode() + " " + favorite.getDescription();
        } else {
            sender = favorite.getDescription();
        }
        App.component.repository().blockBlikNumber(fullNumber, phoneNumber, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            // Hides the wait dialog, then treats the call as successful only when the session's
            // last response is "OK" and the returned data is not empty, "error" or "NOK" (compared
            // after trimming, case ignored).
            @Override
            public void setData(String data) {
                if (loadingDialog != null) {
                    loadingDialog.dismissIfShown();
                }

                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") &&
                        !data.trim().equalsIgnoreCase("error")
                        && !data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("")
                ) {
                    // All three branches show a fresh "requests from this number were blocked"
                    // alert; the only difference is whether an old alert has to be dismissed first
                    // so two are never on screen at once.
                    if (progressDialog == null) {
                        progressDialog = AppUtils.createAlertDialog(createAlert(getString(R.string.prosby_o_przelew_od_numeru)
                                + sender +  getString(R.string.zostaly_zablokowane)));
                        activity.styleDialog(progressDialog);
                    } else if (!progressDialog.isShowing()) {
                        progressDialog = null;
                        progressDialog = AppUtils.createAlertDialog(createAlert(getString(R.string.prosby_o_przelew_od_numeru)
                                + sender +  getString(R.string.zostaly_zablokowane)));
                        activity.styleDialog(progressDialog);
                    } else {
                        progressDialog.dismiss();
                        progressDialog = null;
                        progressDialog = AppUtils.createAlertDialog(createAlert(getString(R.string.prosby_o_przelew_od_numeru)
                                + sender +  getString(R.string.zostaly_zablokowane)));
                        activity.styleDialog(progressDialog);
                    }
                } else {
                    // Any failure, including an empty reply, replaces a showing alert with the
                    // blocking-error message.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog = AppUtils.createAlertDialog(createAlert(getString(R.string.blad_blokowania_telefonu)));
                    activity.styleDialog(progressDialog);
                }
            }

            // Shows the wait dialog while the repository works; setData hides it again before
            // acting on the result.
            @Override
            public void refresh() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }


    /**
     * Sends a state change for a request through setBlikOption and then moves to the accepted or
     * rejected result screen. The name is split only when it contains "#" after the first
     * character and splitLimit is at least 2: "Jan#Nowak" gives names[0] "Jan" and names[1]
     * "Nowak", which are passed second part first. An empty name, as used by the cancel path,
     * sends two empty strings, and any other name goes whole as names[0].
     */
    private void sendBlikRequest(String name, String phoneNumber, String status, String reason) {
        String[] names = new String[2];
        try {
            if (name == "") {
                names[0] = "";
                names[1] = "";
            } else if (name.indexOf("#") > 0 && splitLimit >= 2) {
                names = name.split("#");
                try {
                    if (names[0] == null) {
                        names[0] = "";
                    }
                    if (names[1] == null) {
                        names[1] = "";
                    }
                } catch (Exception e) {
                }
            } else {
                names[0] = name;
                names[1] = "";
            }
        } catch (Exception e) {
            names[0] = "";
            names[1] = "";
        }
        App.component.repository().setBlikOption(names[1], names[0], phoneNumber, status, reason, "", new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (loadingDialog != null) {
                    loadingDialog.dismissIfShown();
                }

                try {

                    // Success needs a session result of "OK" and data other than "NOK" or "error";
                    // blikAccepted is then true only for data exactly "OK" (trimmed, case
                    // ignored), so any other text lands on the result screen as not accepted with
                    // no error text.
                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK")
                            && !data.trim().equalsIgnoreCase("error")) {
                        boolean isOk = data.trim().equalsIgnoreCase("OK");

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", isOk);
                        NavController nav = Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request);
                        // Navigates only while this fragment is still the current destination; the
                        // action id belongs to this fragment and would throw if a late reply
                        // arrived after the user had moved on.
                        if (nav.getCurrentDestination().getId() == R.id.blikRequestDetailsFragment) {
                            nav.navigate(R.id.action_blikRequestDetailsFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                        }
                    } else {
                        // On a failed call the server's last message is passed as the error
                        // description for the result screen.
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", false);
                        bundle.putString("errorDesc", App.component.session().getSession().getLastResponse().getMessage());
                        Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                                .navigate(R.id.action_blikRequestDetailsFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("blikAccepted", false);
                    bundle.putString("errorDesc", getString(R.string.wystapil_problem_operacji));
                    Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                            .navigate(R.id.action_blikRequestDetailsFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                }
            }

            @Override
            public void refresh() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    /**
     * Submits a request through sendPaymentRequest with the five values in the order given and
     * reports the outcome on the same result screen as sendBlikRequest. The success test matches
     * sendBlikRequest, but navigation here runs without checking the current destination.
     */
    private void confirmBlikRequest(String number, String phoneNumber, String amount, String title, String reason) {
        App.component.repository().sendPaymentRequest(number, phoneNumber, amount, title, reason, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (loadingDialog != null) {
                    loadingDialog.dismissIfShown();
                }
                try {


                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK") && !data.trim().equalsIgnoreCase("NOK")
                            && !data.trim().equalsIgnoreCase("error")) {
                        boolean isOk = data.trim().equalsIgnoreCase("OK");

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", isOk);
                        Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                                .navigate(R.id.action_blikRequestDetailsFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("blikAccepted", false);
                        bundle.putString("errorDesc", App.component.session().getSession().getLastResponse().getMessage());
                        Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                                .navigate(R.id.action_blikRequestDetailsFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                    }
                } catch (Exception e) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("blikAccepted", false);
                    bundle.putString("errorDesc", getString(R.string.wystapil_problem_operacji));
                    Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                            .navigate(R.id.action_blikRequestDetailsFragment_to_acceptedRejectedBlikRequestFragment, bundle);
                }
            }

            @Override
            public void refresh() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }
        });

    }

    /**
     * Fills every view from the request and decides which actions are available. First the
     * receiving account is chosen: with the setting "0" it is the first account whose trimmed
     * number equals the profile's account and which is an active, unblocked "RA" account in PLN;
     * otherwise the account whose number equals the setting. No match finishes the activity, as
     * does any exception in the main binding block.
     */
    private void bindRequest(BlikRequest bIns) {
        try {
            new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            if (App.component.app().getSettings().getReceivingAccount().equalsIgnoreCase("0")) {
                for (MedicalRecord ma : App.component.app().getSettings().getAccounts()) {
                    if (ma.getNumber().trim().equalsIgnoreCase(currentProfile.getAccount())) {
                        if (ma.getType().equalsIgnoreCase("RA")
                                && !ma.isBlocked()
                                && ma.getCurrency().equalsIgnoreCase("PLN")
                                && ma.isActive()) {
                            this.selectedAccount = ma;
                            this.accountNumber = ma.getNumber();
                            break;
                        }
                    }
                }
            } else {
                for (MedicalRecord ma : App.component.app().getSettings().getAccounts()) {
                    if (ma.getNumber().trim().equalsIgnoreCase(App.component.app().getSettings().getReceivingAccount())) {
                        this.selectedAccount = ma;
                        this.accountNumber = ma.getNumber();
                        break;
                    }
                }
            }
            // Both the record and a non-empty number are needed; a failure while filling the
            // account views is only printed so the rest of the screen still binds.
            if (this.selectedAccount != null && !this.accountNumber.trim().equalsIgnoreCase("")) {
                try {
                    title.setText(Objects.requireNonNull(this.selectedAccount).getName());
                    account.setText(this.selectedAccount.getDisplayNumber());
                    balance.setText(
                            String.valueOf(getString(R.string.dostepne_srodki) + " " + this.selectedAccount.getBalance() + " "
                                    + this.selectedAccount.getCurrency())
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                activity.finish();
            }
            // For incoming requests the header reads "request from" and the source-account label
            // and the extra sender rows, including the block action, are shown; for all other
            // directions they are hidden.
            if (blikRequest.getDirection().equalsIgnoreCase("WE")) {
                detailsToLabel.setText(getString(R.string.pro_ba_od));
                label.setText(getString(R.string.z_rachunku));
                detailsTo4.setVisibility(View.VISIBLE);
                detailsTo5.setVisibility(View.VISIBLE);
            } else {
                detailsToLabel.setText(getString(R.string.pro_ba_do));
                detailsTo4.setVisibility(View.GONE);
                detailsTo5.setVisibility(View.GONE);
            }
            detailsTo1.setText(bIns.getRecipientName());
            detailsTo2.setText(App.component.clock().formatPhoneNumber(blikRequest.getPhoneNumber()));
            detailsTitle.setText(bIns.getTitle());
            titleEdit.setText(bIns.getTitle());

            // The reject reason is hidden by default and shown only for state "-1" with a
            // non-blank reason.
            rejectReasonLabel.setVisibility(View.GONE);
            rejectReason.setVisibility(View.GONE);
            if (blikRequest.getState().equalsIgnoreCase("-1")) {
                if (!bIns.getRejectReason().trim().equalsIgnoreCase("")) {
                    rejectReasonLabel.setVisibility(View.VISIBLE);
                    rejectReason.setVisibility(View.VISIBLE);
                    rejectReason.setText(bIns.getRejectReason());
                } else {
                    rejectReasonLabel.setVisibility(View.GONE);
                    rejectReason.setVisibility(View.GONE);
                }
            }


            detailsAmount.setText(App.component.clock().formatAmount(blikRequest.getAmount()) + " PLN");


            // Dates arrive as "yyyy-MM-dd HH:mm:ss.SSS" and are shown to the minute, so a time of
            // 14:30:15.123 appears as 14:30; text that does not parse is shown as it came, and an
            // empty value hides both label and value.
            if (!blikRequest.getCreateDate().trim().equalsIgnoreCase("")) {
                createDateLabel.setVisibility(View.VISIBLE);
                createDate.setVisibility(View.VISIBLE);
                try {
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    date = dt.parse(blikRequest.getCreateDate());
                    SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String output = dt1.format(date);

                    createDate.setText(output);
                } catch (Exception e) {
                    createDate.setText(blikRequest.getCreateDate());
                }

            } else {
                createDateLabel.setVisibility(View.GONE);
                createDate.setVisibility(View.GONE);
            }
            if (!blikRequest.getValidDate().trim().equalsIgnoreCase("")) {
                validDateLabel.setVisibility(View.VISIBLE);
                validDate.setVisibility(View.VISIBLE);
                try {
                    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                    date = dt.parse(blikRequest.getValidDate());
                    SimpleDateFormat dt1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    String output = dt1.format(date);

                    validDate.setText(output);
                } catch (Exception e) {
                    validDate.setText(blikRequest.getValidDate());
                }
            } else {
                validDateLabel.setVisibility(View.GONE);
                validDate.setVisibility(View.GONE);
            }
            if (!blikRequest.getStatus().trim().equalsIgnoreCase("")) {
                statusLabel.setVisibility(View.VISIBLE);
                status.setVisibility(View.VISIBLE);
                status.setText(blikRequest.getStatus());
            } else {
                statusLabel.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
            }
            // warn when the requesting number is not on the favourites list
            boolean found = false;
            // Both sides are compared as plain digit strings: prefix "+48" and number "600 100
            // 200" give "48600100200", which matches a favourite with code "48" and description
            // "600100200". Favourites are only trimmed, so any non-digit inside them prevents a
            // match.
            String fullTo = blikRequest.getPhonePrefix().replaceAll("\\D","") + blikRequest.getPhoneNumber().replaceAll("\\D","");
            for (Favorite fRun : App.component.app().getPrimaryFavorites()) {
                String favoriteFull = fRun.getCode().trim() + fRun.getDescription().trim();
                if (fullTo.trim().equalsIgnoreCase(favoriteFull)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                detailsTo3.setText(R.string.numeru_nie_ma_na_liscie);
                detailsTo3.setTextColor(Color.RED);
            }
            if (!blikRequest.getCommission().trim().equalsIgnoreCase("")) {
                commissionLabel.setVisibility(View.VISIBLE);
                commission.setVisibility(View.VISIBLE);
                commission.setText(blikRequest.getCommission() + " PLN");
            } else {
                commissionLabel.setVisibility(View.GONE);
                commission.setVisibility(View.GONE);
            }


            // A request with no status and no dates is a new one to be submitted: only the add
            // button remains and the method returns before the expiry check below.
            if (blikRequest.getStatus().trim().equalsIgnoreCase("") &&
                    blikRequest.getCreateDate().trim().equalsIgnoreCase("") &&
                    blikRequest.getValidDate().trim().equalsIgnoreCase("")
            ) {
                titleEdit.setVisibility(View.GONE);
                detailsTitle.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
                rejectButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                detailsTo3.setVisibility(View.GONE);
                return;
            } else if (blikRequest.getState().equalsIgnoreCase("0")) {
                if (blikRequest.getDirection().equalsIgnoreCase("WE")) { // incoming request
                    titleEdit.setVisibility(View.VISIBLE);
                    detailsTitle.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.VISIBLE);
                } else if (blikRequest.getDirection().equalsIgnoreCase("WY")) { // outgoing request
                    titleEdit.setVisibility(View.GONE);
                    detailsTitle.setVisibility(View.VISIBLE);
                    addButton.setVisibility(View.GONE);
                    rejectButton.setVisibility(View.VISIBLE);
                    rejectButton.setText(getString(R.string.anuluj));
                    sendButton.setVisibility(View.GONE);
                    detailsTo3.setVisibility(View.GONE);
                }
            } else {
                titleEdit.setVisibility(View.GONE);
                detailsTitle.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
                try {
                    if (blikRequest.getDirection().equalsIgnoreCase("WE")) {
                        detailsTo3.setVisibility(View.VISIBLE);
                    } else if (blikRequest.getDirection().equalsIgnoreCase("WY")) {
                        detailsTo3.setVisibility(View.GONE);
                    }
                } catch (Exception e) {

                }
            }

        } catch (Exception e) {
            activity.finish();
            return;
        }
        // an expired request can no longer be acted upon
        try {
            // Runs after the action buttons are chosen and hides them all once the validity date
            // has passed. DateFormat.parse(String) stops before the millisecond part, so it is
            // ignored here; an empty or unreadable date throws and leaves the buttons as they
            // were.
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date valid = sdf.parse(blikRequest.getValidDate());
            if (valid.getTime() < date.getTime()) {
                titleEdit.setVisibility(View.GONE);
                detailsTitle.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                rejectButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Order matters: views are bound first, then the activity is cast, settings are loaded for the
     * session user and the bank profile is looked up, because bindRequest reads all of these. A
     * missing argument bundle, a missing parcel or any exception finishes the activity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        bindViews(view);
        activity = (BlikPaymentRequestActivity) getActivity();
        try {
            splitLimit = Integer.parseInt(SecurePreferences.Companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
        } catch (Exception e) {
            splitLimit = 1;
        }
        try {

            App.component.app().loadSettings(App.component.session().getSession().getUserId());
            try {
                if (App.component.app().getSettings() != null) {
                    // Takes the first bank whose id equals the settings' bank id, ignoring case;
                    // if none matches, currentProfile stays null.
                    for (Bank bankRun : App.component.app().getSettings().getBanks()) {
                        if (bankRun.getId().equalsIgnoreCase(App.component.app().getSettings().getBankId())) {
                            this.currentProfile = bankRun;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            activity.setToolbarTitle(getString(R.string.prosba_o_przelew));
            if (getArguments() != null) {
                blikRequest = (BlikRequest) getArguments().getParcelable("blikRequest");
                if (blikRequest != null) {
                    bindRequest(blikRequest);
                    setupButtons();
                } else {
                    activity.finish();
                }
            } else {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }

    }

    /**
     * The layout is inflated without attaching it; the fragment framework adds it to the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_request_details, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }

    /**
     * Also creates the non-cancelable wait dialog from the wait_dialog layout, which the
     * repository callbacks show and hide; it is built once per view creation.
     */
    private void bindViews(View view) {
        this.loadingDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);
        this.label = view.findViewById(R.id.blik_request_details_fragment_label);
        this.detailsToLabel = view.findViewById(R.id.blik_request_details_fragment_details_to_label);
        this.title = view.findViewById(R.id.blik_request_details_fragment_title);
        this.account = view.findViewById(R.id.blik_request_details_fragment_account);
        this.balance = view.findViewById(R.id.blik_request_details_fragment_balance);
        this.detailsTo1 = view.findViewById(R.id.blik_request_details_fragment_details_to_1);
        this.detailsTo2 = view.findViewById(R.id.blik_request_details_fragment_details_to_2);
        this.detailsTo3 = view.findViewById(R.id.blik_request_details_fragment_details_to_3);
        this.detailsTo4 = view.findViewById(R.id.blik_request_details_fragment_details_to_4);
        this.detailsTo5 = view.findViewById(R.id.blik_request_details_fragment_details_to_5);
        this.detailsTitle = view.findViewById(R.id.blik_request_details_fragment_details_title);
        this.titleEdit = view.findViewById(R.id.blik_request_details_fragment_details_title_edit);
        this.detailsAmount = view.findViewById(R.id.blik_request_details_fragment_details_amount);
        this.createDateLabel = view.findViewById(R.id.blik_request_details_fragment_details_create_date_label);
        this.createDate = view.findViewById(R.id.blik_request_details_fragment_details_create_date);
        this.validDateLabel = view.findViewById(R.id.blik_request_details_fragment_details_valid_date_label);
        this.validDate = view.findViewById(R.id.blik_request_details_fragment_details_valid_date);
        this.statusLabel = view.findViewById(R.id.blik_request_details_fragment_details_status_label);
        this.status = view.findViewById(R.id.blik_request_details_fragment_details_status);
        this.rejectReasonLabel = view.findViewById(R.id.blik_request_details_fragment_reject_reason_label);
        this.rejectReason = view.findViewById(R.id.blik_request_details_fragment_reject_reason);
        this.commissionLabel = view.findViewById(R.id.blik_request_commision_label);
        this.commission = view.findViewById(R.id.blik_request_commision);

        this.addButton = view.findViewById(R.id.blik_request_add_button);
        this.rejectButton = view.findViewById(R.id.blik_request_reject_button);
        this.sendButton = view.findViewById(R.id.blik_request_send_button);
    }


    /**
     * Closes the wait dialog when the fragment stops so it does not stay over the next screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (loadingDialog != null) {
            loadingDialog.dismissIfShown();
        }
    }

    /**
     * Drops every view reference and the alert reference once the view hierarchy is gone, so the
     * fragment does not keep destroyed views alive; the request, account and wait dialog are kept.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.label = null;
        this.detailsToLabel = null;
        this.title = null;
        this.account = null;
        this.balance = null;
        this.detailsTo1 = null;
        this.detailsTo2 = null;
        this.detailsTo3 = null;
        this.detailsTo4 = null;
        this.detailsTo5 = null;
        this.detailsTitle = null;
        this.titleEdit = null;
        this.detailsAmount = null;
        this.createDateLabel = null;
        this.createDate = null;
        this.validDateLabel = null;
        this.validDate = null;
        this.statusLabel = null;
        this.status = null;
        this.rejectReasonLabel = null;
        this.rejectReason = null;
        this.commissionLabel = null;
        this.commission = null;

        this.addButton = null;
        this.rejectButton = null;
        this.sendButton = null;


        this.progressDialog = null;
        this.rootView = null;
    }


}
