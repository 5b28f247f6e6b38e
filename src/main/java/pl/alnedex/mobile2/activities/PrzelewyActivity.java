/*
 * Hosts the transfer screens in one navigation graph and holds the state those screens share: the
 * account, payment, defined and pending transfer, transfer type and kind, chosen tax form and tax
 * office. onCreate reads that state from the intent extras, picks the graph's start destination
 * from the kind and type strings, and then sets the graph. Fragments read and write the state
 * through the public getters and setters, and the list fragments report choices through the
 * selection callbacks, which update the shared payment and move on. Repository calls go through
 * anonymous ScreenHost objects that show and hide one wait dialog. For whitelisted accounts it
 * also asks for the phone-state permission and runs a TelraNixCollector on a background thread to
 * fill deviceId.
 */
package pl.alnedex.mobile2.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;

import com.telranix.android.TelraNixCollector;
import com.telranix.android.TelraNixException;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorFragment;
import pl.alnedex.mobile2.fragment.contractors.ChooseContractorGroupFragment;
import pl.alnedex.mobile2.fragment.przelewy.PrzelewPodatkowyListaFormularzyFragment;
import pl.alnedex.mobile2.fragment.przelewy.PrzelewPodatkowyListaKontrahentowUSFragment;
import pl.alnedex.mobile2.fragment.przelewy.PrzelewPodatkowyListaUSFragment;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;

public class PrzelewyActivity extends BaseActivity implements StringCallback,
        ChooseContractorFragment.ContractorSelectionListener, ChooseContractorGroupFragment.ContractorGroupSelectionListener,
        PrzelewPodatkowyListaFormularzyFragment.FormularzSelectionListener,
        PrzelewPodatkowyListaKontrahentowUSFragment.ContractorSelectionListener,
        PrzelewPodatkowyListaUSFragment.OfficeSelectionListener
{

    /**
     * Set by initNavigation before onCreate reads the extras, and used by every navigation and
     * back-press decision afterwards.
     */
    NavController navController;
    /**
     * Inflated but not attached until navController.setGraph runs, so onCreate can still change
     * its start destination.
     */
    NavGraph graph;

    /**
     * Shared wait dialog. Each ScreenHost's refresh shows it and setData dismisses it, and both
     * steps are skipped while the activity is finishing.
     */
    private  Dialog progressDialog;
    /**
     * Cleared after the first onChanged call, so the first value delivered on observing is not
     * treated as a push event.
     */
    private boolean isFirstLoad = true;

    private final MutableLiveData<MenuSection> menuSections = new MutableLiveData<>();

    /**
     * Must run after setContentView, because findNavController looks up the nav host by id in that
     * layout. It only inflates the graph and leaves the start destination to onCreate.
     */
    private void initNavigation()
    {
        progressDialog = AppUtils.createWaitDialog(this, false);

        navController = Navigation.findNavController(this, R.id.przelewy_nav_host_fragment);
        graph = navController.getNavInflater().inflate(R.navigation.przelew_graph);

    }
    private void observePushEvents()
    {
        // The observer uses this activity as its lifecycle owner, so LiveData stops delivering
        // once the activity is destroyed without an explicit removal.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>()
        {

            @Override
            public void onChanged(Long value)
            {
                // The first emission only marks the screen as loaded
                if (!isFirstLoad)
                {
                    // Every later update hands a callback to handlePush. Only the authorization,
                    // message, BLIK request, bank switch, operator switch and refreshProd events
                    // do work here; the four others are empty.
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback()
                    {

                        @Override
                        public void pushDisAuthOrder()
                        {

                        }

                        @Override
                        public void pushDisMessage()
                        {

                        }

                        @Override
                        public BaseActivity pushGetActivity()
                        {
                            return PrzelewyActivity.this;
                        }

                        @Override
                        public void pushOnAuthOrder()
                        {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac()
                        {

                        }

                        @Override
                        public void pushOnBlikAuthOrder()
                        {
                        }

                        @Override
                        public void pushOnBlikRequest()
                        {
                            // Takes the request id from the service manager and passes it to
                            // handlePendingRequest, the same method onText calls with a pushed
                            // string.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnMessage()
                        {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank()
                        {
                            // The session is reset only when refreshStatus returns true.
                            if (App.component.app().getServiceManager().refreshStatus())
                                resetSession();
                        }

                        @Override
                        public void pushSwitchOperator()
                        {
                            refreshAccounts();
                        }

                        @Override
                        public void refreshProd()
                        {
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }
                isFirstLoad = false;
            }
        });
    }

    public void setTransferKind(String kind)
    {
        transferKind = kind;
    }

    public String getTransferKind()
    {
        return transferKind;
    }

    /**
     * Returns the form stored by onFormularzSelected; null until then.
     */
    public ItemDetails getSenderAccount()
    {
        return senderAccount;
    }

    /**
     * Returns the office set by onTaxOfficeSelected, or null after setTaxData(null).
     */
    public TaxContractor getTaxData()
    {
        return taxData;
    }

    public Item getDefinedTransfer()
    {
        return definedTransfer;
    }

    public Transfer getPendingTransfer()
    {
        return pendingTransfer;
    }

    public MedicalRecord getAccount()
    {
        return account;
    }

    /**
     * Back behaviour depends on the current destination. The six form screens that onCreate can
     * use as a start close the activity. Five detail, confirmation and tax-list screens hand the
     * action to the fragment being shown. Any other destination, including the pending-transfer
     * details screen, also closes the activity.
     */
    public void handleBackPress()
    {
        if (navController.getCurrentDestination().getId() == R.id.przelewQrFragment || navController.getCurrentDestination().getId() == R.id.przelewyDowolnyFragment
                || navController.getCurrentDestination().getId() == R.id.przelewyWlasnyFragment || navController.getCurrentDestination().getId() == R.id.przelewPodatkowyFragment
        || navController.getCurrentDestination().getId() == R.id.przelewZagranicznyFragment || navController.getCurrentDestination().getId() == R.id.przelewPodzielonyFragment)
            finish();
        else
        {
            if (navController.getCurrentDestination().getId() == R.id.przelewSzczegolyFragment || navController.getCurrentDestination().getId() == R.id.przelewPotwierdzFragment
                    || navController.getCurrentDestination().getId() == R.id.przelewPodatkowyListaFormularzyFragment || navController.getCurrentDestination().getId() == R.id.przelewPodatkowyListaUSFragment
            || navController.getCurrentDestination().getId() == R.id.przelewPodatkowyListaKontrahentowUSFragment)
            {
                // Let the currently shown fragment handle the back action
                Fragment navHostFragment = getSupportFragmentManager().findFragmentById(R.id.przelewy_nav_host_fragment).getChildFragmentManager().getFragments().get(0);
                // The first child of the nav host's fragment manager is cast to SimpleCallback, so
                // the fragment of each of these five destinations has to implement it, or the cast
                // throws.
                if (navHostFragment != null) ((SimpleCallback) navHostFragment).onAction();
            }
            else
                finish();
        }
    }

    /**
     * Source account from the "rachunek" extra; it stays null when that extra is absent or cannot
     * be read.
     */
    private MedicalRecord account;

    public Payment getPayment()
    {
        return payment;
    }

    /**
     * Payment being built. It comes from the "platnosc" extra or from startPayment, and the
     * selection callbacks change it in place and then pass it on as the "payment" argument. While
     * it is null, those callbacks throw, the catch prints the error and nothing navigates.
     */
    private Payment payment;
    private Item definedTransfer;
    private Transfer pendingTransfer;

    public void setPendingTransfer(Transfer newTransfer)
    {
        pendingTransfer = newTransfer;
    }

    public void setPayment(Payment payment)
    {
        this.payment = payment;
    }

    public void setDefinedTransfer(Item transfer)
    {
        this.definedTransfer = transfer;
    }

    public void setAccount(MedicalRecord account)
    {
        this.account = account;
    }

    /**
     * Defaults to "zwykly", but onCreate overwrites it with the "rodzajPrzelewu" extra whenever
     * there are extras, and Bundle.getString gives null when that key is missing.
     */
    private String transferType = "zwykly";

    /**
     * Defaults to "nowy". Values "oczekujacy" and "oczekujacy_szczegoly" make onCreate start at
     * the pending-transfer details screen.
     */
    private String transferKind = "nowy";

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wraps the base context with App.localeWrapper before the activity attaches it, so
        // resources the activity loads come through the wrapped context.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    public void setTransferType(String transferType)
    {
        this.transferType = transferType;
    }

    @Override
    public void onBackPressed()
    {
        handleBackPress();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the app reports secure-screen mode, FLAG_SECURE is added before any content is set,
        // which keeps the window out of screenshots and non-secure displays.
        if(App.component.app().isSecureScreen())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_przelewy);

        // Needs the layout from setContentView, and the graph it inflates must exist before the
        // extras below choose a start destination.
        initNavigation();

        try
        {
            if (getIntent().getExtras() != null)
            {
                try
                {
                    // Each parcelable read has its own empty catch, so one unreadable extra leaves
                    // only that field null and the remaining extras are still read.
                    account = getIntent().getExtras().getParcelable("rachunek");
                }catch(Exception ex){}
                if(account != null)
                {
                    setAccount(account);
                }

                try
                {
                    payment = getIntent().getExtras().getParcelable("platnosc");
                }catch(Exception ex){}
                if(payment != null)
                {
                    setPayment(payment);
                }

                try
                {
                    definedTransfer = getIntent().getExtras().getParcelable("defined");
                }catch(Exception ex){}
                setDefinedTransfer(definedTransfer);

                try
                {
                    pendingTransfer = getIntent().getExtras().getParcelable("pending");
                }catch(Exception ex){}
                setPendingTransfer(pendingTransfer);

                // If "rodzajPrzelewu" is missing this is null. The null branch below then starts
                // at przelewyDowolnyFragment.
                transferType = getIntent().getExtras().getString("rodzajPrzelewu");
                setTransferType(transferType);

                try
                {
                    // A missing "typPrzelewu" falls back to "nowy" through the default argument,
                    // and the catch gives the same fallback.
                    transferKind = getIntent().getExtras().getString("typPrzelewu", "nowy");
                }catch(Exception ex)
                {
                    transferKind = "nowy";
                }
                setTransferKind(transferKind);

                // Both kinds are compared trimmed and case-insensitively, and they override
                // transferType completely: the graph starts at przelewOczekujacySzczegolyFragment
                // whatever type was passed.
                if(transferKind.trim().equalsIgnoreCase("oczekujacy") || transferKind.trim().equalsIgnoreCase("oczekujacy_szczegoly"))
                {
                    graph.setStartDestination(R.id.przelewOczekujacySzczegolyFragment);
                }
                else
                {
                    // Seven type names map to six screens, compared trimmed and ignoring case. For
                    // example, " Junior " matches "junior" and starts przelewyWlasnyFragment, like
                    // "wlasny". A non-null type that matches none of them keeps the start
                    // destination the graph was inflated with.
                    if(transferType != null)
                    {
                        if (transferType.trim().equalsIgnoreCase("zwykly"))
                        {
                            graph.setStartDestination(R.id.przelewyDowolnyFragment);
                        }
                        else if (transferType.trim().equalsIgnoreCase("qr"))
                        {
                            graph.setStartDestination(R.id.przelewQrFragment);
                        }
                        else if (transferType.trim().equalsIgnoreCase("wlasny") || transferType.trim().equalsIgnoreCase("junior"))
                        {
                            graph.setStartDestination(R.id.przelewyWlasnyFragment);
                        }
                        else if (transferType.trim().equalsIgnoreCase("podatkowy"))
                        {
                            graph.setStartDestination(R.id.przelewPodatkowyFragment);
                        }
                        else if (transferType.trim().equalsIgnoreCase("zagraniczny"))
                        {
                            graph.setStartDestination(R.id.przelewZagranicznyFragment);
                        }
                        else if (transferType.trim().equalsIgnoreCase("podzielony"))
                        {
                            graph.setStartDestination(R.id.przelewPodzielonyFragment);
                        }
                    }
                    else
                    {
                        graph.setStartDestination(R.id.przelewyDowolnyFragment);
                    }
                }

            }
            else
                graph.setStartDestination(R.id.przelewyDowolnyFragment);

            // The graph is attached only after its start destination is chosen, so that
            // destination becomes the first screen.
            navController.setGraph(graph);
        }
        catch(Exception ex)
        {
            // Any exception in the block above, including one from setGraph itself, leads here.
            // The graph then starts at przelewyDowolnyFragment and is set again.
            ex.printStackTrace();
            graph.setStartDestination(R.id.przelewyDowolnyFragment);
            navController.setGraph(graph);
        }



        // The permission task starts only for whitelisted accounts with type "zwykly", "qr" or
        // "wlasny". The switch compares exactly, so "QR" opens the QR screen above but does not
        // start the task. A null transferType throws in trim, and the empty catch skips the task.
        if (App.component.clock().isWhitelistedAccount())
        {
            try
            {
                String type = transferType.trim();

                switch (type)
                {
                    case "zwykly":
                    case "qr":
                    case "wlasny":
                        new PhonePermissionTask(this).execute();
                        break;

                }
            }catch(Exception ex){}
        }
        observePushEvents();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the app-wide primary favorites when this activity is destroyed.
        App.component.app().setPrimaryFavorites(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onText(String pushMessage)
    {
        // The pushed string is treated as a request id and handled the same way as
        // pushOnBlikRequest.
        handlePendingRequest(pushMessage);
    }

    @Override
    public void onModel(PushMessage message)
    {
        openBlikOperation(message);
    }

    @Override
    public void onContractorGroupSelected(MenuSection selectedSection, String query)
    {
        // Sections with ids below -1 are ignored. A section without items starts a recipient
        // search and only navigates once it succeeds; for example, id 5 calls
        // searchContractors("5", "0", query). A section with items goes straight to the contractor
        // list with "grupa" and "query" arguments.
        if(selectedSection != null && selectedSection.getId() >= -1)
        {
            if(selectedSection.getItems().size() <= 0)
            {
                searchContractors(String.valueOf(selectedSection.getId()), "0", query);
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putString("grupa", String.valueOf(selectedSection.getId()));
                bundle.putString("query", query);
                navController.navigate(R.id.action_chooseContractorGroupFragment4_to_chooseContractorFragment2, bundle);
            }
        }
    }

    @Override
    public void onContractorSelected2(Contractor2 selectedContractor) {
        // Any exception here, such as a null payment or a null contractor field, is printed and no
        // navigation happens.
        try
        {
            // Spaces are removed from the account number, so "12 3456 7890" becomes "1234567890".
            payment.setRecipientAccount(selectedContractor.getAccountNumber().replace(" ", "").trim());

            payment.setRecipientName(selectedContractor.getFirstName() + " " + selectedContractor.getLastName());

            payment.setRecipientAddress(selectedContractor.getCity() + " " + selectedContractor.getPostalCode());
            // The contractor's phone is copied only when the payment has none and the contractor's
            // phone is neither blank nor "0".
            if(payment.getPhoneNumber().trim().equalsIgnoreCase("") && !selectedContractor.getPhone().trim().equalsIgnoreCase("") &&
                    !selectedContractor.getPhone().trim().equalsIgnoreCase("0"))
                payment.setPhoneNumber(String.valueOf(selectedContractor.getPhone()));

            if(payment.getRecipientDescription().trim().equalsIgnoreCase(""))
            {
                String info = "";
                if(!selectedContractor.getTitleLine1().trim().equalsIgnoreCase(""))
                    info = info + selectedContractor.getTitleLine1();

                if(!selectedContractor.getTitleLine2().trim().equalsIgnoreCase(""))
                    info = info + " " + selectedContractor.getTitleLine2();

                if(!selectedContractor.getTitleLine3().trim().equalsIgnoreCase(""))
                    info = info + " " + selectedContractor.getTitleLine3();

                if(!selectedContractor.getTitleLine4().trim().equalsIgnoreCase(""))
                    info = info + " " + selectedContractor.getTitleLine4();

                if(!info.trim().equalsIgnoreCase(""))
                    payment.setRecipientDescription(String.valueOf(info));
            }

            Bundle bundle2 = new Bundle();
            bundle2.putParcelable("payment", payment);
            // The payment's own transfer type picks which form to return to. Any type outside
            // these four closes the activity.
            if(payment.getTransferType().trim().equalsIgnoreCase("zwykly"))
            {
                navController.navigate(R.id.action_chooseContractorFragment2_to_przelewyDowolnyFragment, bundle2);
            }
            else if(payment.getTransferType().trim().equalsIgnoreCase("zagraniczny"))
            {
                navController.navigate(R.id.action_chooseContractorFragment2_to_przelewZagranicznyFragment, bundle2);
            }
            else if(payment.getTransferType().trim().equalsIgnoreCase("podzielony"))
            {
                navController.navigate(R.id.action_chooseContractorFragment2_to_przelewPodzielonyFragment, bundle2);
            }
            else if(payment.getTransferType().trim().equalsIgnoreCase("podatkowy"))
            {
                // Clears the office stored by onTaxOfficeSelected before the tax form opens.
                setTaxData(null);
                navController.navigate(R.id.action_chooseContractorFragment2_to_przelewPodatkowyFragment, bundle2);
            }
            else
                finish();
        }catch(Exception ex){ex.printStackTrace();}
    }

    @Override
    public void onContractorSelected(Contractor2 selectedContractor)
    {
        // Relies on senderAccount being set by onFormularzSelected, so a tax form has to be chosen
        // first. Until then the first check throws, the catch prints it and nothing navigates.
        try
        {
            // Recipient data is only taken over for form type "3" matching the payment's form
            if (senderAccount.getType().equalsIgnoreCase("3") && payment.getFormSymbol().equalsIgnoreCase(senderAccount.getSymbol()))
            {
                // Unlike onContractorSelected2, fields are copied one to one: first name to
                // recipient name, last name to recipient address, and city and postal code to
                // their own fields.
                payment.setRecipientAccount(selectedContractor.getAccountNumber());
                payment.setRecipientName(selectedContractor.getFirstName());
                payment.setRecipientAddress(selectedContractor.getLastName());
                payment.setRecipientCity(selectedContractor.getCity());
                payment.setRecipientPostalCode(selectedContractor.getPostalCode());
            }
            else
            {
                // Every other case blanks all five recipient fields, so data from a different form
                // is not carried over.
                payment.setRecipientAccount("");
                payment.setRecipientName("");
                payment.setRecipientAddress("");
                payment.setRecipientCity("");
                payment.setRecipientPostalCode("");
            }
            payment.setFormSymbol(senderAccount.getSymbol());

            Bundle bundle = new Bundle();
            bundle.putParcelable("payment", payment);
            if(payment.getTransferType().trim().equalsIgnoreCase("podatkowy"))
            {
                navController.navigate(R.id.action_przelewPodatkowyListaKontrahentowUSFragment_to_przelewPodatkowyFragment, bundle);
            }
            else
                finish();
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Last tax form chosen. onContractorSelected reads its type and symbol to decide whether to
     * keep recipient data.
     */
    private ItemDetails senderAccount;

    /**
     * Example: a payment with symbol "A" and a form of type "1" with symbol "A" keeps the
     * recipient, while a type "3" form or a different symbol clears it. In either case the new
     * symbol and the form are stored before the tax form opens again.
     */
    @Override
    public void onFormularzSelected(ItemDetails receivedKey){
        try
        {
            // Clear recipient data for form type "3" or when another form was chosen
            if (receivedKey.getType().equalsIgnoreCase("3") || !payment.getFormSymbol().equalsIgnoreCase(receivedKey.getSymbol()))
            {
                payment.setRecipientAccount("");
                payment.setRecipientName("");
                payment.setRecipientAddress("");
                payment.setRecipientCity("");
                payment.setRecipientPostalCode("");
            }
            payment.setFormSymbol(receivedKey.getSymbol());
            this.senderAccount = receivedKey;

            Bundle bundle = new Bundle();
            bundle.putParcelable("payment", payment);
            if(payment.getTransferType().trim().equalsIgnoreCase("podatkowy"))
            {
                navController.navigate(R.id.action_przelewPodatkowyListaFormularzyFragment_to_przelewPodatkowyFragment, bundle);
            }
            else
                finish();
        }catch(Exception ex){ex.printStackTrace();}
    }
    /**
     * Tax office from onTaxOfficeSelected; onContractorSelected2 clears it on the tax path.
     */
    private TaxContractor taxData;
    public void setTaxData(TaxContractor newTaxData){
        this.taxData = newTaxData;
    }

    @Override
    public void onTaxOfficeSelected(TaxContractor office)
    {
        try
        {
            // getTaxData() returns this value.
            taxData = office;
            // taxData is stored before payment is touched, so the office is kept even if payment
            // is null and the navigation below throws.
            Bundle bundle = new Bundle();
            bundle.putParcelable("payment", payment);
            if(payment.getTransferType().trim().equalsIgnoreCase("podatkowy"))
            {
                navController.navigate(R.id.action_przelewPodatkowyListaUSFragment_to_przelewPodatkowyFragment, bundle);
            }
            else
                finish();
        }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Fetches transfers for selectedAccount, which the host exposes through getCurrentPost.
     * setData and refresh are empty and isActive returns false, so this host shows no wait dialog
     * and does nothing with the returned data.
     */
    public void loadAccountDetails(MedicalRecord selectedAccount)
    {
        App.component.repository().fetchTransfers(new ScreenHost<String>()
        {

            @Override
            public Customer getUser()
            {
                return App.component.app().findActiveItem();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData()
            {
                return null;
            }

            @Override
            public void setData(String data)
            {
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return selectedAccount;
            }

            @Override
            public void refresh() {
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
            public AppCompatActivity getHostActivity() {
                return PrzelewyActivity.this;
            }
        });
    }

    /**
     * refresh shows the wait dialog and setData hides it. The contractor list opens with "grupa"
     * and "query" only for a non-blank response whose current order's last result is "OK",
     * compared ignoring case; any other response just closes the dialog.
     */
    private void searchContractors(String group, String contractor, String query)
    {
        App.component.repository().fetchRecipients(group, contractor, query, new ScreenHost<String>()
        {

            @Override
            public Customer getUser()
            {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData()
            {
                return null;
            }

            @Override
            public void setData(String data)
            {
                if (progressDialog != null)
                    if (!PrzelewyActivity.this.isFinishing())
                        progressDialog.dismiss();

                if (data != null && !data.trim().equalsIgnoreCase("")) {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {


                        Bundle bundle = new Bundle();
                        bundle.putString("grupa", group);
                        bundle.putString("query", query);
                        navController.navigate(R.id.action_chooseContractorGroupFragment4_to_chooseContractorFragment2, bundle);

                    }
                }
            }


            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {
                if (progressDialog != null)
                    if (!PrzelewyActivity.this.isFinishing())
                        progressDialog.show();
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
            public AppCompatActivity getHostActivity() {
                return PrzelewyActivity.this;
            }
        });
    }


    /**
     * Stores startPayment as the shared payment and empties the app's menu sections before the
     * contractor groups are loaded.
     */
    public void startPayment(String group, String type, Payment startPayment)
    {
        payment = startPayment;

        App.component.app().setMenuSections(new ArrayList<MenuSection>());

        App.component.repository().loadContractorGroups(group, type, new ScreenHost<String>()
        {

            @Override
            public Customer getUser()
            {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData()
            {
                return null;
            }

            @Override
            public void setData(String data)
            {
                if (progressDialog != null)
                    if (!PrzelewyActivity.this.isFinishing())
                        progressDialog.dismiss();

                if (data != null && !data.trim().equalsIgnoreCase(""))
                {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK"))
                    {

                        // On an "OK" result, navigation to the group chooser starts from whichever
                        // of the four forms is current. From any other destination nothing
                        // navigates, although the dialog is still dismissed.
                        if (navController.getCurrentDestination().getId() == R.id.przelewyDowolnyFragment)
                        {
                            navController.navigate(R.id.action_przelewyDowolnyFragment_to_chooseContractorGroupFragment4);
                        }
                        else if(navController.getCurrentDestination().getId() == R.id.przelewZagranicznyFragment)
                        {
                            navController.navigate(R.id.action_przelewZagranicznyFragment_to_chooseContractorGroupFragment4);
                        }
                        else if(navController.getCurrentDestination().getId() == R.id.przelewPodzielonyFragment)
                        {
                            navController.navigate(R.id.action_przelewPodzielonyFragment_to_chooseContractorGroupFragment4);
                        }
                        else if(navController.getCurrentDestination().getId() == R.id.przelewPodatkowyFragment)
                        {
                            navController.navigate(R.id.action_przelewPodatkowyFragment_to_chooseContractorGroupFragment4);
                        }

                    }
                }
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {
                if (progressDialog != null)
                    if (!PrzelewyActivity.this.isFinishing())
                        progressDialog.show();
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
            public AppCompatActivity getHostActivity() {
                return PrzelewyActivity.this;
            }
        });
    }

    /**
     * Request code for the READ_PHONE_STATE request. onRequestPermissionsResult handles only this
     * code, and only when there is exactly one result.
     */
    private final int defaultCode = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A denial shows the dialog whose OK closes the activity. A grant builds the collector on
        // this activity and starts collection. Any other code, or a result count other than one,
        // goes to the superclass.
        if (requestCode == defaultCode && grantResults.length == 1)
        {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
            {
                showPermissionDeniedDialog();
            }
            else
            {
                deviceCollector = new TelraNixCollector(this);
                collectDeviceId();
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDeniedDialog()
    {
        // A dialog that is already showing is not replaced, so repeated denials or rationale
        // prompts do not stack dialogs.
        if (dialog == null || !dialog.isShowing())
        {
            dialog = AppUtils.createAlertDialog(createPermissionDeniedParams());
            styleDialog(dialog);
        }
    }

    /**
     * Holds the most recently built dialog parameters; both builders below overwrite it.
     */
    private ConfirmDialogParams alertDialog = null;

    private ConfirmDialogParams createPermissionDeniedParams()
    {
        // The title is the uwaga string uppercased with Polish locale rules. There is only an OK
        // button, since the negative label is empty, and OK closes the activity.
        alertDialog = new ConfirmDialogParams(this, (getString(R.string.uwaga)).toUpperCase(new Locale("pl", "PL")), getString(R.string.zezwol_na_dostep_do_telefonu),
                getString(android.R.string.ok), "", ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks()
        {
            @Override
            public void onPositiveClick()
            {
                finish();
            }

            @Override
            public void onNegativeClick()
            {

            }

            @Override
            public void onNeutralClick()
            {

            }

            @Override
            public void onDismiss()
            {

            }
        });

        return alertDialog;
    }

    private void requestPhonePermission()
    {
        // If Android reports that a rationale should be shown, the rationale dialog comes first.
        // Otherwise the permission is requested at once with defaultCode.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
            showPermissionRationale();
        else
        {
            ActivityCompat.requestPermissions(this, new String[]
                    {
                            Manifest.permission.READ_PHONE_STATE
                    }, defaultCode);
        }
    }

    private void showPermissionRationale()
    {
        if (dialog == null || !dialog.isShowing())
        {
            dialog = AppUtils.createAlertDialog(createPermissionRationaleParams());
            styleDialog(dialog);
        }
    }

    private ConfirmDialogParams createPermissionRationaleParams()
    {
        // The positive button requests the permission without checking for a rationale again, so
        // it cannot lead back to this dialog. The negative button closes the activity.
        alertDialog = new ConfirmDialogParams(this, (getString(R.string.uwaga)).toUpperCase(new Locale("pl", "PL")), getString(R.string.wymagane_zezwolenie_na_telefon),
                getString(R.string.zezwol), getString(R.string.zamknij), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks()
        {
            @Override
            public void onPositiveClick()
            {
                requestPhonePermissionWithoutRationale();
            }

            @Override
            public void onNegativeClick()
            {
                finish();
            }

            @Override
            public void onNeutralClick()
            {

            }

            @Override
            public void onDismiss()
            {

            }
        });

        return alertDialog;
    }

    public void requestPhonePermissionWithoutRationale()
    {
        ActivityCompat.requestPermissions(this, new String[]
                {
                        Manifest.permission.READ_PHONE_STATE
                }, defaultCode);
    }


    private TelraNixCollector deviceCollector;

    /**
     * deviceCollector has to be set before this is called; each caller in this class creates it
     * right before the call.
     */
    public void collectDeviceId()
    {
        // collect() runs on a background thread named "Collector". On TelraNixException,
        // deviceId keeps its earlier value, which is "" before any success.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    deviceId = deviceCollector.collect();
                }
                catch (TelraNixException e)
                {
                    // Collection failure leaves the previous value in place
                }
                finally
                {
                    // The runnable posted to the UI thread is empty, so the end of collection does
                    // not change the screen.
                    runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {

                        }
                    });
                }
            }
        }, "Collector").start();
    }

    /**
     * Empty until a collection succeeds; getCollectedDeviceId() returns it.
     */
    private String deviceId = "";

    public String getCollectedDeviceId()
    {
        return deviceId;
    }

    /**
     * Always returns 0; the work is done by collectDeviceIdIfAllowed.
     */
    private class PhonePermissionTask extends AsyncTask<Boolean, Integer, Integer>
    {
        private Context context;

        public PhonePermissionTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Integer doInBackground(Boolean... params)
        {
            return 0;
        }

        protected void publishResult(Integer result)
        {

        }

        /**
         * onPostExecute runs on the main thread after the empty background step, so the permission
         * check and request below are made from the UI thread.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            collectDeviceIdIfAllowed();
            publishResult(result);
        }
    }

    /**
     * Checks whitelisting again and requests READ_PHONE_STATE when it is not granted; the answer
     * arrives in onRequestPermissionsResult. If the permission is already granted, the collector
     * is built on the application context rather than the activity, and collection starts.
     */
    private void collectDeviceIdIfAllowed()
    {
        if (App.component.clock().isWhitelistedAccount())
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPhonePermission();
            }
            else
            {
                deviceCollector = new TelraNixCollector(getApplicationContext());
                collectDeviceId();
            }
        }
    }

}
