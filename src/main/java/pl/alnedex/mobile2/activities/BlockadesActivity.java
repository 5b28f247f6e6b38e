/*
 * Shows the blockades of one product, passed as the "product" parcelable in the intent extras, in
 * a RecyclerView under a toolbar whose only action is going back. onCreate sets up the window and
 * views first, then either shows the product's own blockades or, when it carries none, fetches
 * them through the repository and reads them back from the active customer's accounts. An empty
 * result is replaced by one placeholder item, so the adapter always has a row to draw. The screen
 * also observes the service manager's update stream and passes each later emission to handlePush,
 * whose callbacks call back into BaseActivity helpers.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.adapters.BlockadeAdapter;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.ThemeManager;

public class BlockadesActivity extends BaseActivity implements StringCallback {

    private FrameLayout toolbarMenu;
    private RecyclerView recycler;
    private TextView toolbarText;
    private ImageView toolbarImage;
    private ImageView toolbarMenuImage;
    private Dialog progressDialog;
    /**
     * Skips the first onChanged call, which LiveData makes on observe when it already holds a
     * value, so push handling runs only on later emissions.
     */
    private boolean firstStart = true;

    private void onBackClick(View view) {
        finish();
    }

    /**
     * A null list leaves the recycler without an adapter, so nothing is shown. An empty list gets
     * one HistoryItem with priority 0, added to the caller's own list, so the adapter draws one
     * placeholder row. For example, a fetch that matches no account gives a list of size 1 rather
     * than 0.
     */
    private void showBlockades(ArrayList<HistoryItem> blockades) {
        if (blockades != null) {
            if (blockades.size() == 0) {
                HistoryItem blockade = new HistoryItem();
                blockade.setPriority(0);
                blockades.add(blockade);
            }
            populateList(blockades);
        }
    }

    /**
     * The product reaches the repository only through getCurrentPost in this ScreenHost, and the
     * result comes back through setData. refresh and setData show and dismiss the same wait
     * dialog.
     */
    private void loadBlockadesForProduct(MedicalRecord product) {
        App.component.repository().fetchBlockades(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ArrayList<HistoryItem> blockades = new ArrayList<>();
                // The result string is only a status. On "OK" the blockades are taken from every
                // account of the active customer whose number matches the product's number,
                // ignoring case, so two matching accounts would add both lists. Any other status
                // leaves the list empty, which showBlockades turns into the placeholder row.
                if (data.equalsIgnoreCase("OK")) {
                    for (MedicalRecord tmpCard : App.component.app().findActiveItem().getAccounts()) {
                        if (tmpCard.getNumber().equalsIgnoreCase(product.getNumber())) {
                            blockades.addAll(tmpCard.getBlockades());
                        }
                    }
                }
                showBlockades(blockades);
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return product;
            }

            @Override
            public void refresh() {
                if (progressDialog != null) {
                    progressDialog.show();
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
            public AppCompatActivity getHostActivity() {
                return BlockadesActivity.this;
            }
        });
    }

    /**
     * Each call builds a new adapter and a new layout manager, so any earlier list is replaced and
     * not merged.
     */
    private void populateList(ArrayList<HistoryItem> blockades) {

        BlockadeAdapter adapter = new BlockadeAdapter();

        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);
        adapter.setBlockades(blockades);
    }

    /**
     * This must run after setContentView. The toolbar views are looked up before
     * setupToolbar, because that method dereferences all three of them.
     */
    private void initViews() {
        progressDialog = AppUtils.createWaitDialog(this, false);
        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = findViewById(R.id.new_toolbar_menu_image);
        setupToolbar();
        recycler = findViewById(R.id.blockades_recycler);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.blokady));
        // Both toolbar icons are tinted with the theme accent, the same color the status bar gets
        // in onCreate.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The menu frame is hidden, which leaves the left image, wired to finish(), as the only
        // toolbar action.
        toolbarMenu.setVisibility(View.GONE);
        toolbarImage.setOnClickListener(this::onBackClick);
    }

    @Override
    public void onText(String result) {
        // The result is forwarded to the shared pending-request handling in BaseActivity.
        this.handlePendingRequest(result);
    }

    @Override
    public void onModel(PushMessage message) {
        this.openBlikOperation(message);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's locale, so resources resolve in the chosen
        // language before onCreate runs.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the secure-screen setting on, FLAG_SECURE stops screenshots and screen recording of
        // this window.
        if (App.component.app().isSecureScreen()) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        this.getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        // The theme is applied before setContentView, so the inflated views pick it up.
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_blockades);
        this.initViews();

        Bundle prodBundle = getIntent().getExtras();

        if (prodBundle != null) {
            MedicalRecord product = prodBundle.getParcelable("product");
            if (product != null) {
                // A product that already carries blockades is shown without a network call.
                // Without extras or a product, the screen stays empty.
                if (product.getBlockades().size() == 0) {
                    loadBlockadesForProduct(product);
                } else {
                    showBlockades(product.getBlockades());
                }
            }
        }

        // The observer is bound to this activity's lifecycle, so it gets updates only while the
        // activity is started and is removed on destroy.
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(@Nullable Long aLong) {
                if (!firstStart) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnMessage() {
                            BlockadesActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushSwitchOperator() {
                            BlockadesActivity.this.refreshAccounts();

                        }

                        @Override
                        public void pushOnAuthOrder() {
                            BlockadesActivity.this.showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void refreshProd() {
                            // Resets the active customer's level to 1. This screen itself does not
                            // reload.
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // Takes the same path as onText, with the request id read from the
                            // service manager.
                            BlockadesActivity.this.handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus reports true; otherwise
                            // the push is ignored here.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                BlockadesActivity.this.resetSession();
                            }
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return BlockadesActivity.this;
                        }
                    });
                }
                firstStart = false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item is routed to onSupportNavigateUp(). Every item is reported as handled, because the method
        // always returns true.
        if (item.getItemId() == android.R.id.home) {
            this.onSupportNavigateUp();
        }
        return true;
    }
}
