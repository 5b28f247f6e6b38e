/*
 * Shows the active customer's accounts so the user can pick one, and returns that pick to the
 * caller. onCreate reads the "wyk", "nrRach" and "wykRachWaluta" extras and keeps the accounts
 * that pass the filter chosen by "wyk". It then binds the toolbar and list and hands the filtered
 * list to BillAdapter. A tap ends the activity with result code 1 and the chosen MedicalRecord
 * under "prod". While the activity is open it also observes the service manager's update stream
 * and routes push events to BaseActivity helpers, skipping the first update.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapters.BillAdapter;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;

public class ChooseBillActivity extends BaseActivity implements StringCallback {

    private RecyclerView recyclerView;
    private BillAdapter adapter;
    /**
     * Replaced with a fresh list in onCreate and filled there. The click handler reads from it by
     * position, so its order must match the list given to adapter.setBills.
     */
    private ArrayList<MedicalRecord> bills = new ArrayList<>();

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * Lets the update observer in onCreate ignore its first call.
     */
    private boolean firstLaunch = true;
    /**
     * Selects the filter in onCreate. It stays empty when no extras arrive, and an empty or blank
     * value leaves the list empty.
     */
    private String wykValue = "";

    /**
     * Default toolbar colour string, overwritten in initViews by the theme's text2pom attribute.
     */
    private String toolbarColor = "#414141";
    /**
     * Style used to look up text2pom. Each initViews call first resets it to the light theme and
     * then tries the resolver.
     */
    int themeResId = R.style.LightTheme;

    /**
     * Click target of the toolbar image; the view argument is there only to fit the listener
     * signature.
     */
    private void closeActivity(View view) {
        finish();
    }

    /**
     * Reads the toolbar colour from the theme, binds the toolbar views, configures them and binds
     * the list. The toolbar fields must be found before setupToolbar runs, because that
     * method dereferences them.
     */
    private void initViews() {
        // Resetting first means a failed resolve below leaves the light theme rather than a value
        // from an earlier call.
        themeResId = R.style.LightTheme;
        try {
            themeResId = App.component.clock().resolveThemeResId(this);
        } catch (Exception exception) {
            // the light theme stays in use
        }

        // Reads text2pom from the resolved style resource, not from the activity's current theme.
        // Index 0 below refers to this one-entry attribute array.
        TypedArray typedArray = getTheme().obtainStyledAttributes(themeResId, new int[]{
                R.attr.text2pom,
        });

        toolbarColor = typedArray.getString(0);
        // Returns the TypedArray to the system; it must not be read after this call.
        typedArray.recycle();

        toolbarImage = findViewById(R.id.new_toolbar_image);

        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        // Must be bound before setupRecycler attaches the adapter.
        recyclerView = findViewById(R.id.payment_choose_bill_recycler_view);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.wybierz_rachunek));
        // With the menu area gone, the image is the only active toolbar control.
        toolbarMenu.setVisibility(View.GONE);

        // Tints the image drawable with the theme accent colour, the same colour onCreate gives
        // the status bar.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        // Tapping the image finishes without calling setResult, so the caller receives the default
        // cancelled result and no "prod" extra.
        toolbarImage.setOnClickListener(view -> closeActivity(view));

    }

    private void setupRecycler() {
        // The click handler closes over the bills field, so the adapter's position indexes the
        // same list that onCreate passed to setBills.
        adapter = new BillAdapter(new ItemClickListener() {
            @Override
            public void onItemBound(Object obj) {
            }

            @Override
            public void onItemClick(View view, final int index) {
                // Example: tapping the third row puts bills.get(2) under "prod", sets result code
                // 1 and closes the screen.
                Intent intent = new Intent();
                intent.putExtra("prod", bills.get(index));
                setResult(1, intent);
                finish();
            }

            @Override
            public void onItemAction(MedicalRecord m, String type) {

            }
        }, this);
        // A default LinearLayoutManager is vertical, so the list shows one account per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onText(String text) {
        // StringCallback entry; this activity is also passed to BillAdapter as its second
        // argument. Text goes to BaseActivity's handlePendingRequest.
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage msg) {
        // A push message from the same callback is passed to openBlikOperation in BaseActivity.
        openBlikOperation(msg);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with App.localeWrapper before super stores it, so resources
        // loaded later go through the wrapped context.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and display on non-secure screens when the app's
        // secure-screen setting is on.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        // Runs before setContentView, so whatever it changes is in place when the layout inflates.
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_choose_bill2);
        Bundle extras = getIntent().getExtras();

        // Both default to empty strings when there are no extras; the filters below trim and
        // compare them.
        String nrRach = "";
        String wykRachWaluta = "";
        if (extras != null) {
            wykValue = extras.getString("wyk");
            nrRach = extras.getString("nrRach");
            wykRachWaluta = extras.getString("wykRachWaluta");
        }

        bills = new ArrayList<>();
        // filters the customer's products by the requested list type
        if (!wykValue.trim().equalsIgnoreCase("")) {
            // Every case needs type RA, and koszyk_firma also accepts LO. Most cases also drop
            // blocked accounts. All type and currency checks ignore case.
            for (MedicalRecord m : App.component.app().findActiveItem().getAccounts()) {
                switch (wykValue.trim()) {
                    // prawoLokata and likwidacjaLokata apply the same test: an unblocked RA
                    // account that allows deposits.
                    case "prawoLokata":
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked()
                                && m.isDepositAllowed()) {
                            bills.add(m);
                        }
                        break;
                    case "likwidacjaLokata":
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked()
                                && m.isDepositAllowed()) {
                            bills.add(m);
                        }
                        break;
                    // Needs currency PLN or EUR plus the account's own fr flag.
                    case "fr":
                        if (m.getType().equalsIgnoreCase("RA") &&
                                !m.isBlocked() &&
                                (m.getCurrency().equalsIgnoreCase("PLN") ||
                                        m.getCurrency().equalsIgnoreCase("EUR")) &&
                                m.isFrAllowed()) {
                            bills.add(m);
                        }
                        break;
                    case "sp":
                        // An sp identifier that is blank after trimming excludes the account.
                        if (m.getType().equalsIgnoreCase("RA")
                                && !m.isBlocked()
                                && m.getCurrency().equalsIgnoreCase("PLN")
                                && (m.isPersonalAccount() || m.isBusinessAccount())
                                && !m.getSpIdentifier().trim().equalsIgnoreCase("")) {
                            bills.add(m);
                        }
                        break;
                    // Unlike sp, business accounts do not qualify here; only personal PLN accounts
                    // with BLIK enabled pass.
                    case "blik":
                        if (m.getType().equalsIgnoreCase("RA")
                                && !m.isBlocked()
                                && m.getCurrency().equalsIgnoreCase("PLN")
                                && (m.isPersonalAccount())
                                && m.isBlikEnabled()) {
                            bills.add(m);
                        }
                        break;
                    case "wyk_own":
                        // An RA account passes if it matches the customer kind (personal for a
                        // non-company customer, business for a company). It also passes if own
                        // transfers are allowed and it is in PLN or the API version is at least
                        // 10. Example: a company customer's personal EUR account with own
                        // transfers allowed passes only when the API version is 10 or more.
                        if (m.getType().equalsIgnoreCase("RA") &&
                                ((!App.component.app().findActiveItem().isCompany() && m.isPersonalAccount()) ||
                                        (App.component.app().findActiveItem().isCompany() && m.isBusinessAccount()) ||
                                        (m.isOwnTransferAllowed() && (m.getCurrency().equalsIgnoreCase("PLN") || App.component.app().getApiVersion() >= 10)))) {
                            bills.add(m);
                        }
                        break;
                    case "wyk_own_rach":
                        // Same test as wyk_own; afterwards, the account whose trimmed number
                        // equals trimmed nrRach is left out.
                        if (m.getType().equalsIgnoreCase("RA") &&
                                ((!App.component.app().findActiveItem().isCompany() && m.isPersonalAccount()) ||
                                        (App.component.app().findActiveItem().isCompany() && m.isBusinessAccount()) ||
                                        (m.isOwnTransferAllowed() && (m.getCurrency().equalsIgnoreCase("PLN") || App.component.app().getApiVersion() >= 10)))) {
                            if (!m.getNumber().trim().equalsIgnoreCase(nrRach.trim())) {
                                bills.add(m);
                            }
                        }
                        break;
                    case "wyk_dewizy3":
                        // Here the account number is compared without trimming, while nrRach is
                        // trimmed.
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked() && !m.getNumber().equalsIgnoreCase(nrRach.trim())) {

                            if (App.component.app().getApiVersion() >= 10) {
                                // With API 10 or more, an account passes if wykRachWaluta is PLN,
                                // or the account is PLN, or it shares wykRachWaluta's currency.
                                // Example: wykRachWaluta EUR keeps PLN and EUR accounts and drops
                                // USD, while wykRachWaluta PLN keeps every currency. Below version
                                // 10 only PLN accounts pass.
                                if (wykRachWaluta.equalsIgnoreCase("PLN") || m.getCurrency().equalsIgnoreCase("PLN") || m.getCurrency().equalsIgnoreCase(wykRachWaluta)) {
                                    bills.add(m);
                                }
                            } else {
                                if (m.getCurrency().equalsIgnoreCase("PLN")) {
                                    bills.add(m);
                                }
                            }
                        }
                        break;
                    case "wyk_dewizy2":
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked() && !m.getNumber().trim().equalsIgnoreCase(nrRach.trim())) {
                            // With API 10 or more any currency passes; below it only PLN does. The
                            // nrRach account is excluded in both cases.
                            if (App.component.app().getApiVersion() >= 10) {
                                bills.add(m);
                            } else {
                                if (m.getCurrency().equalsIgnoreCase("PLN")) {
                                    bills.add(m);
                                }
                            }
                        }
                        break;
                    case "wyk_dewizy":
                        // PLN only, whatever the API version, excluding the nrRach account.
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked() && !m.getNumber().trim().equalsIgnoreCase(nrRach.trim()) && m.getCurrency().equalsIgnoreCase("PLN")) {
                            bills.add(m);
                        }
                        break;
                    case "oczekujace":
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked() && m.isPendingEnabled()) {
                            bills.add(m);
                        }
                        break;
                    case "zdefiniowany":
                        if (m.getType().equalsIgnoreCase("RA") && m.isDefinedAvailable() && !m.isBlocked()) {
                            bills.add(m);
                        }
                        break;
                    case "koszyk_firma":
                        if ((m.getType().equalsIgnoreCase("RA") || m.getType().equalsIgnoreCase("LO")) && !m.isBlocked()) {
                            bills.add(m);
                        }
                        break;
                    case "koszyk":
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked()) {
                            bills.add(m);
                        }
                        break;
                    case "smartkarta":
                        // Needs at least one smart card; the blocked flag is not checked.
                        if (m.getType().equalsIgnoreCase("RA") && m.getSmartCardCount() > 0) {
                            bills.add(m);
                        }
                        break;
                    case "zwyklyR":
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked() && m.isRegularTransferAllowed()) {
                            bills.add(m);
                        }
                        break;
                    case "zwykly":
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked()) {
                            bills.add(m);
                        }
                        break;
                    case "zamawianie_karty":
                        if (m.getType().equalsIgnoreCase("RA") && m.canOrderCard()) {
                            bills.add(m);
                        }
                        break;
                    case "at":
                        // Keeps PLN personal or business accounts that are neither blocked nor
                        // restricted.
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked() && m.getCurrency().equalsIgnoreCase("PLN") && (m.isPersonalAccount() || m.isBusinessAccount()) && !m.isRestricted()) {
                            bills.add(m);
                        }
                        break;
                    case "foreign":
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked() && (m.isPersonalAccount() || m.isBusinessAccount())) {
                            bills.add(m);
                        }
                        break;
                    case "none":
                        // Keeps every RA account, blocked or not.
                        if (m.getType().equalsIgnoreCase("RA")) {
                            bills.add(m);
                        }
                        break;
                    default:
                        // Any other value is treated as an account number to leave out. Example:
                        // wyk " 123 " trims to 123, so an account numbered 123 is skipped while
                        // other unblocked PLN RA accounts stay.
                        if (m.getType().equalsIgnoreCase("RA") && !m.isBlocked() && !m.getNumber().trim().equalsIgnoreCase(wykValue.trim()) && m.getCurrency().equalsIgnoreCase("PLN")) {
                            bills.add(m);
                        }
                        break;
                }
            }
        }

        // Views are bound after filtering. setupRecycler needs recyclerView from initViews, and
        // setBills needs the adapter that setupRecycler creates.
        initViews();

        setupRecycler();

        adapter.setBills(bills);

        // Observed with this activity as lifecycle owner, so updates arrive only while it is
        // started and the observer is removed at destroy.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long time) {
                handleEvent(time);
            }

            public void handleEvent(Long time) {
                // LiveData hands a newly active observer its current value, so firstLaunch drops
                // that first call and only later updates trigger push handling.
                if (!firstLaunch) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            // Gives the service manager this activity as the screen to act on.
                            return ChooseBillActivity.this;
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnAuthOrderMac() {
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // Takes the pending request id from the service manager and handles it
                            // the same way as onText.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus returns true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void refreshProd() {
                            // Sets the active customer's level to 1; nothing else on this screen
                            // changes.
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }

                // Cleared after every call, so only the very first one is skipped.
                firstLaunch = false;

            }
        });
    }
}
