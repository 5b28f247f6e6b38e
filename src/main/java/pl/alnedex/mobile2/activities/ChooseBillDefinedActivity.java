/*
 * Lets the user choose an account for a defined or pending transfer and returns it to the caller.
 * onCreate keeps the active customer's accounts whose defined flag is set, binds the toolbar,
 * frame and list, and gives the list to BillAdapter. A tap starts a repository fetch through a
 * ScreenHost built around the tapped record. The fetch is for pending transfers when the "rodzaj"
 * extra is "ocz", and for defined transfers otherwise. When the fetch calls setData, the activity
 * ends with result code 1 and the record under "prod". Push updates after the first one are routed
 * to BaseActivity helpers, as in ChooseBillActivity.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapters.BillAdapter;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;

public class ChooseBillDefinedActivity extends BaseActivity implements StringCallback {
    private RecyclerView recyclerView;
    /**
     * Frame handed to the repository through ScreenHost.getContainer.
     */
    private FrameLayout container;

    private BillAdapter adapter;
    /**
     * Filled once in onCreate; click positions index into it.
     */
    private final ArrayList<MedicalRecord> bills = new ArrayList<>();
    private ActionBar actionBar;
    private boolean firstLaunch = true;
    /**
     * Value of the "rodzaj" extra. "ocz", in any letter case, switches taps to the
     * pending-transfer fetch.
     */
    private String listType = "";

    /**
     * The result is set only inside setData, after the fetch answers, and the fetched string
     * itself is ignored. If setData is never called the activity stays open. The host reports the
     * active customer, the tapped record as current post, null live data, and always active.
     */
    private void selectBill(final MedicalRecord r) {
        App.component.repository().fetchDefinedTransfers(new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String str) {
                Intent intent = new Intent();
                intent.putExtra("prod", r);
                setResult(1, intent);
                finish();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return r;
            }

            @Override
            public void refresh() {
            }

            @Override
            public ViewGroup getContainer() {
                return container;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return ChooseBillDefinedActivity.this;
            }
        });
    }

    /**
     * Same as selectBill but fetches pending transfers and reports active as given; the only
     * caller shown passes true.
     */
    private void selectBillWithFlag(final MedicalRecord r, final boolean active) {
        App.component.repository().fetchPendingTransfers(new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String str) {
                Intent intent = new Intent();
                intent.putExtra("prod", r);
                setResult(1, intent);
                finish();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return r;
            }

            @Override
            public void refresh() {
            }

            @Override
            public ViewGroup getContainer() {
                return container;
            }

            @Override
            public boolean isActive() {
                return active;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return ChooseBillDefinedActivity.this;
            }
        });
    }

    /**
     * Does nothing when the activity has no support action bar.
     */
    private void setBackButtonVisible(final boolean visible) {
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    /**
     * Binds the toolbar, container and list; must run before setupRecycler, which uses
     * recyclerView.
     */
    private void initViews() {
        UiHelpers.COMPANION.setupToolbar(this,
                R.id.activate_device_toolbar,
                getString(R.string.wybierz_rachunek),
                true
        );

        container = findViewById(R.id.choose_bill_frame);

        recyclerView = findViewById(R.id.choose_bill_recycler_view);
    }

    private void setupRecycler() {

        adapter = new BillAdapter(new ItemClickListener() {
            @Override
            public void onItemBound(Object obj) {

            }

            @Override
            public void onItemClick(View view, final int index) {
                // Example: with rodzaj "OCZ" and three accounts, tapping row 2 fetches pending
                // transfers for bills.get(2). The size check ignores positions past the end of the
                // list.
                if (listType.equalsIgnoreCase("ocz")) {
                    if (index < bills.size()) {
                        selectBillWithFlag(bills.get(index), true);
                    }
                } else {
                    if (index < bills.size()) {
                        selectBill(bills.get(index));
                    }
                }
            }

            @Override
            public void onItemAction(MedicalRecord p, String type) {

            }
        }, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage msg) {
        openBlikOperation(msg);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with App.localeWrapper before super stores it, so later resource
        // lookups use the wrapped context.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());

        setContentView(R.layout.activity_choose_bill);
        // Read before initViews configures the toolbar; setBackButtonVisible handles a null
        // result.
        actionBar = getSupportActionBar();
        setBackButtonVisible(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key or missing extras both leave listType empty, which selects the
            // defined-transfer fetch.
            listType = extras.getString("rodzaj", "");
        }

        // Type and blocked state are not checked; the defined flag alone decides.
        for (MedicalRecord m : App.component.app().findActiveItem().getAccounts()) {
            if (m.isDefinedAvailable()) {
                bills.add(m);
            }
        }

        // initViews must come before setupRecycler, and the adapter must exist before setBills.
        initViews();

        setupRecycler();

        adapter.setBills(bills);

        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long time) {
                handleEvent(time);
            }

            public void handleEvent(Long time) {
                // LiveData delivers its current value to a newly active observer; firstLaunch
                // skips that call and is cleared on every call.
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
                            return ChooseBillDefinedActivity.this;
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
                            App.component.app().findActiveItem().setLevel(1);
                        }
                    });
                }

                firstLaunch = false;

            }
        });
    }
}
