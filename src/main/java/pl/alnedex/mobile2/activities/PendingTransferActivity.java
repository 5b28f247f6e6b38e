/*
 * Shows a pending transfer from the "pending" intent extra and lets the user delete it or open it
 * for editing. onCreate fills the detail views, hiding blank fields, and stores transferId,
 * currency and country, which initViews then reads to decide which buttons appear. Delete stacks a
 * ConfirmFragment. A string later passed to onFilter goes to sendTransfer, which asks the
 * repository to remove the transfer and stacks an AcceptedRejectedFragment with the outcome. Back
 * and the toolbar icon pop stacked fragments before leaving the screen. Service updates after the
 * first one are routed through handlePush back into this screen.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapter.ToggleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.AcceptedRejectedFragment;
import pl.alnedex.mobile2.fragment.ConfirmFragment;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyToolbar;

public class PendingTransferActivity extends BaseActivity implements StringCallback, FormCallback, ToggleCallback {

    /**
     * Lets the update observer skip handlePush on its first emission; it is set to false after
     * every emission.
     */
    private boolean firstLaunch = true;
    private MyToolbar toolbar;
    private View rootView;
    private ConstraintLayout rootLayout;
    /**
     * One instance is reused by every showResult call, and each call replaces its arguments before
     * adding it.
     */
    private final AcceptedRejectedFragment resultFragment = new AcceptedRejectedFragment();

    private Transfer pendingTransfer;

    /**
     * The active customer's account whose id matches the transfer's defined id. It stays null when
     * none matches, and sendTransfer then skips refreshAccount.
     */
    private MedicalRecord matchedAccount;
    private MyButton editButton;
    private MyButton deleteButton;
    /**
     * currency and country are copied from the transfer in onCreate and are read only by
     * initViews, to decide whether the edit button appears.
     */
    private String currency;
    private String country;

    /**
     * Starts empty so that initViews fails to parse it and hides both buttons until a
     * transfer supplies an id.
     */
    private String transferId = "";

    private final MutableLiveData<MedicalRecord> accountLiveData = new MutableLiveData<>();

    @Override
    public void onModel(PushMessage message) {
        openBlikOperation(message);
    }

    @Override
    public void onRefresh2() {
    }

    /**
     * Same target as pushOnBlikRequest, which passes the service manager's request id to
     * handlePendingRequest.
     */
    @Override
    public void onText(String stringValue) {
        handlePendingRequest(stringValue);
    }

    @Override
    public void setChecked(Payment payment, boolean isChecked) {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through App.localeWrapper before the activity uses it;
        // PersonalizationSettingsActivity does the same.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    /**
     * Comparisons ignore case. Example: "delete" or "DELETE" calls resetSession; "", "  " or
     * "error" do nothing; "123456#ABC" is sent with the stored transferId.
     */
    @Override
    public void onFilter(String filter) {
        if (this.transferId == null || filter.trim().equalsIgnoreCase("") || filter.equalsIgnoreCase("delete") || filter.equalsIgnoreCase("error")) {
            if (filter.equalsIgnoreCase("delete")) {
                resetSession();
            }
        }
        else {
            sendTransfer(filter, this.transferId);
        }
    }

    @Override
    public void onEnable() {
        Intent returnIntent = new Intent();
        // Hands result code 1 to the caller. onDisable finishes without setResult, so its caller
        // gets RESULT_CANCELED.
        setResult(1, returnIntent);
        finish();
    }

    @Override
    public void onDisable() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar navigation icon both go through handleBackPress, so they behave the
        // same way.
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.component.app().isSecureScreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        setContentView(R.layout.activity_pending_transfer);
        rootView = findViewById(R.id.activity_pending_root_view);
        // The listener removes itself on the first pre-draw, so startPostponedEnterTransition runs
        // once, just before the first frame is drawn.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
        UiHelpers.COMPANION.setupToolbar(this, R.id.activity_pending_transfer_toolbar, "Dane przelewu oczekującego", true);
        // Without extras the activity finishes. With extras but no "pending" transfer, nothing is
        // filled, transferId stays "" and both buttons stay hidden.
        Bundle extrasy=getIntent().getExtras();
        if (extrasy!=null) {
            pendingTransfer = (Transfer)extrasy.getParcelable("pending");
            if (pendingTransfer!=null) {
                try {

                    // Ids are matched ignoring case and the first match wins. If none matches, the
                    // defined-account views keep their layout content.
                    for (MedicalRecord item : App.component.app().findActiveItem().getAccounts()) {
                        if (item.getId().equalsIgnoreCase(pendingTransfer.getDefinedId())) {

                            setTextOrHide(item.getName(), R.id.pen_defined_name_title);
                            setTextOrHide(item.getNumber(), R.id.pen_defined_name_account);
                            this.matchedAccount = item;
                            break;
                        }
                    }

                    // Each of these values is hidden together with its label when blank; the
                    // recipient account is formatted first.
                    setLabelTextOrHide(UiHelpers.COMPANION.formatAccountNumber(pendingTransfer.getRecipientAccount()), R.id.pen_recipient_account, R.id.pen_recipient_account_label);
                    setLabelTextOrHide(pendingTransfer.getRecipientBank(), R.id.pen_recipient_bank, R.id.pen_recipient_bank_label);
                    setTextOrHide(pendingTransfer.getRecipientName1(), R.id.pen_recipient_name1);
                    setTextOrHide(pendingTransfer.getRecipientName2(), R.id.pen_recipient_name2);
                    setTextOrHide(pendingTransfer.getRecipientAddress1(), R.id.pen_recipient_name3);
                    setTextOrHide(pendingTransfer.getRecipientAddress2(), R.id.pen_recipient_name4);

                    // The four title lines are trimmed and joined by single spaces, so "Rent", "",
                    // "May", "" gives "Rent  May ". Four empty lines give "   ", which
                    // setTextOrHide treats as blank and hides.
                    String text = pendingTransfer.getTitleLine1().trim() + " " + pendingTransfer.getTitleLine2().trim();
                    text = text + " " + pendingTransfer.getTitleLine3().trim();
                    text = text + " " + pendingTransfer.getTitleLine4().trim();
                    setTextOrHide(text, R.id.pen_details_title);
                    setTextOrHide(pendingTransfer.getAmount() + " " + pendingTransfer.getCurrency(), R.id.pen_details_amount);
                    setTextOrHide(OperationFilter.formatMillis(pendingTransfer.getTimestamp()), R.id.pen_details_date);

                    // If reading the id throws, "0" is stored, and initViews shows neither
                    // button for ids that are not above 0.
                    try {
                        this.transferId = String.valueOf(pendingTransfer.getTransferId());
                    }
                    catch (Exception e) {
                        this.transferId = "0";
                    }

                    this.currency = pendingTransfer.getCurrency();
                    this.country = pendingTransfer.getTransferType();

                }
                catch (Exception e) {
                    finish();
                }
            }
        }
        else
        {
            finish();
        }
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long aLong) {
                // the first emission only marks the screen as started
                if (!firstLaunch) {
                    // handlePush calls back into this screen by push kind. Auth orders and
                    // messages show notifications, a request id goes to handlePendingRequest, an
                    // operator switch refreshes accounts, and a bank switch resets the session
                    // only when refreshStatus returns true.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void refreshProd() {
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return PendingTransferActivity.this;
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushDisMessage() {

                        }

                    });
                }
                firstLaunch = false;
            }
        });

        // This order is required: initViews looks up the toolbar and buttons, and
        // setupClickListeners attaches click listeners to them.
        initViews();
        setupClickListeners();
    }

    /**
     * Nothing in this activity makes these views visible again, so a field hidden once stays
     * hidden.
     */
    private void setTextOrHide(String text, int id){
        if(text.trim().isEmpty()){
            findViewById(id).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(id)).setText(text);
        }
    }

    private void setLabelTextOrHide(String text, int elementId, int labelId){
        if(text.trim().isEmpty()){
            findViewById(labelId).setVisibility(View.GONE);
            findViewById(elementId).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(elementId)).setText(text);
        }
    }


    /**
     * Splits the confirmation string into two parts for removePending. verMode is read from secure
     * preferences under the user id followed by "15" and stays 1 when that value is missing or
     * unparsable. From mode 2, a '#' after the first character splits the string: "123456#ABC"
     * gives "123456" and "ABC", and "#ABC" is sent whole. In mode 1 the whole string is the first
     * part. "error" sends nothing.
     */
    private void sendTransfer(String message, String transferId) {
        if (!message.equalsIgnoreCase("error")) {
            String[] result={"",""};
            int verMode = 1;
            try {
                verMode = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            }
            catch (Exception e) {
            }
            try {
                // from mode 2 on the message carries two parts separated by '#'
                if (message.indexOf("#")>0 && verMode>=2) {
                    // The -1 limit keeps trailing empty pieces, so "123#" gives "123" and "". With
                    // more than one '#', only the first two pieces reach removePending.
                    result = message.split("#", -1);
                    try {
                        if (result[0] == null) {
                            result[0] = "";
                        }
                        if (result[1] == null) {
                            result[1] = "";
                        }
                    } catch (Exception pw) {
                        pw.printStackTrace();
                    }
                }
                else
                {
                    result[0] = message;
                    result[1] = "";
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
                result[0] = "";
                result[1] = "";
            }
            // An "error" or empty reply shows a rejection. Any other reply shows acceptance only
            // when the session's last response result is "OK", ignoring case, and then refreshes
            // matchedAccount if one was found. The host reports itself active and supplies this
            // activity and its content view.
            App.component.repository().removePending(result[0], transferId, result[1], new ScreenHost<String>() {
                @Override
                public void setData(String s) {
                    if (s.equalsIgnoreCase("error") || s.equalsIgnoreCase("")) {
                        showResult(false, "");
                    }
                    else {
                        if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                            try {
                                showResult(true, "");
                                if (matchedAccount != null) {
                                    refreshAccount(matchedAccount, false);
                                }
                            }
                            catch (Exception e) {
                            }
                        } else {
                            showResult(false, "");
                        }
                    }
                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public void refresh() {

                }

                @Override
                public ViewGroup getContainer() {
                    return PendingTransferActivity.this.getContentView();
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public AppCompatActivity getHostActivity() {
                    return PendingTransferActivity.this;
                }
            });
        }
    }

    /**
     * Asks the repository to fetch pending transfers through a ScreenHost that returns the active
     * customer and the given account. The reply string is ignored, and isActive returns
     * shouldReport, which sendTransfer passes as false.
     */
    private void refreshAccount(MedicalRecord partialAccount, boolean shouldReport) {
        App.component.repository().fetchPendingTransfers(new ScreenHost<String>() {
            @Override
            public void setData(String data) {

            }

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return partialAccount;
            }

            @Override
            public void refresh() {

            }

            @Override
            public ViewGroup getContainer() {
                return getContentView();
            }

            @Override
            public boolean isActive() {
                return shouldReport;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return PendingTransferActivity.this;
            }
        });
    }

    /**
     * Passes the outcome as "accepted" and the text as "details", then adds the fragment over
     * rootLayout with a 300 ms fade. The fragment goes on the back stack so back removes it.
     * commitAllowingStateLoss lets the commit go through even when the reply arrives after the
     * activity state was saved.
     */
    private void showResult(boolean isAccepted, String message) {
        Bundle bundler = new Bundle();
        bundler.putString("details",message);
        bundler.putBoolean("accepted",isAccepted);
        resultFragment.setArguments(bundler);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fade fadeTransition = new Fade();
        fadeTransition.setDuration(300);
        resultFragment.setEnterTransition(fadeTransition);
        resultFragment.setExitTransition(fadeTransition);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.add(rootLayout.getId(), resultFragment).commitAllowingStateLoss();
    }

    /**
     * Both buttons start hidden. Delete appears when transferId parses to a number above 0. Edit
     * also needs currency "PLN" and a type other than "KU", both trimmed and compared ignoring
     * case. Example: id "57", "PLN", "KR" shows both; "57", "EUR" shows delete only; "" or "0"
     * shows neither. A parse failure, or a null currency or type, is caught and leaves the button
     * hidden.
     */
    private void initViews() {
        toolbar = findViewById(R.id.activity_pending_transfer_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackPress();
            }
        });
        rootLayout = findViewById(R.id.pending_root);
        deleteButton = findViewById(R.id.deletePendingButton);
        deleteButton.setVisibility(View.GONE);
        editButton = findViewById(R.id.editPendingButton);
        editButton.setVisibility(View.GONE);
        try {
            if (Integer.parseInt(transferId)>0) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
        }
        try {
            if (Integer.parseInt(transferId)>0 && currency.trim().equalsIgnoreCase("PLN") && !country.trim().equalsIgnoreCase("KU")) {
                editButton.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
        }
    }

    private void setupClickListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pendingTransfer!=null) {
                    // Opens DefinedPaymentActivity with the same transfer under the "pending" key,
                    // using request code 9006.
                    Intent intent = new Intent(PendingTransferActivity.this, DefinedPaymentActivity.class);
                    intent.putExtra("pending", pendingTransfer);
                    Objects.requireNonNull(PendingTransferActivity.this).startActivityForResult(intent, 9006);
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmFragment();
            }
        });
    }

    /**
     * Replaces the toolbar title with the deletion title before showing the confirmation.
     * handleBackPress restores it. Any failure is swallowed and leaves the screen as it was.
     */
    private void showConfirmFragment() {
        try {
            toolbar.setTitle("Usuwanie przelewu oczekującego");
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            ConfirmFragment m2fa = new ConfirmFragment();
            Fade fadeTransition = new Fade();
            fadeTransition.setDuration(300);
            m2fa.setEnterTransition(fadeTransition);
            m2fa.setExitTransition(fadeTransition);
            fragmentTransaction.addToBackStack(null);
            // The fragment is added rather than replaced, so the transfer details stay underneath
            // and reappear when handleBackPress pops the entry.
            fragmentTransaction.add(this.rootLayout.getId(), m2fa);
            fragmentTransaction.commit();
        }
        catch (Exception e) {
        }
    }

    /**
     * The first branch puts back the details title that showConfirmFragment replaced. The else branch
     * falls through to the default back handling.
     */
    private void handleBackPress() {
        if (getSupportFragmentManager().getBackStackEntryCount()>0) {
            toolbar.setTitle("Dane przelewu oczekującego");
            getSupportFragmentManager().popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }
}
