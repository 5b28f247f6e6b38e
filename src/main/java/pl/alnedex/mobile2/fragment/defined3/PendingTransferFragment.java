/*
 * Shows the pending transfers of one account chosen from the active customer's pending-enabled
 * accounts, with a header for that account above a list. The host activity supplies four LiveData
 * streams through LiveDataSource. An account list triggers a fresh choice, a transfer list is
 * rendered, user info rebinds the views, and a selected account forces a new choice. selectAccount
 * picks the account and loadAccount requests its pending transfers through a ScreenHost; rows are
 * drawn when the transfer stream emits. PendingAdapter picks the row or empty-state layout from
 * each item's count field.
 */
package pl.alnedex.mobile2.fragment.defined3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PendingTransferActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public class PendingTransferFragment extends Fragment implements LifecycleOwner {

    private ConstraintLayout rootLayout;
    /**
     * Account whose transfers are shown. Set by selectAccount and by the selected-account stream;
     * null until one of them runs.
     */
    private MedicalRecord selectedBill;
    private Customer customer;
    private LiveDataSource host;

    private SwipeRefreshLayout refreshLayout;
    private FrameLayout recyclerWrapper;
    private PendingAdapter adapter;

    private View noAccessView;
    private ConstraintLayout billItem;
    private TextView titleText;
    private TextView balanceText;
    private TextView accountText;

    /**
     * Number of the customer's pending-enabled accounts, recomputed on each bindViews. The header
     * opens the account chooser only when it is above 1.
     */
    private int pendingBillCount = 0;

    /**
     * Pull-to-refresh reloads the current account with forceReload true, and skips the load when
     * no account is selected yet.
     */
    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (selectedBill != null) {
                    loadAccount(selectedBill, true);
                }
            }
        });
        billItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pendingBillCount > 1) {
                    // The chooser is started from the activity, so its result with request code
                    // 9006 is delivered to the activity's onActivityResult, not to this fragment.
                    Intent intent = new Intent(getActivity(), ChooseBillActivity.class);
                    intent.putExtra("wyk", "oczekujace");
                    Objects.requireNonNull(getActivity()).startActivityForResult(intent, 9006);
                }
            }
        });
    }


    /**
     * Converts the transfers to list items with SortHelper and fills the header. With a selected
     * account, the header shows it; a non-empty list is displayed and an empty one falls through
     * to the empty-state row. Without a selected account, a non-empty list takes its header from
     * the account whose id equals the first transfer's getStatus(); if none matches, the header
     * keeps its old text. A null list ends in the empty-state row.
     */
    private void showPendingTransfers(ArrayList<Transfer> statement) {
        ArrayList<BaseModel> list;
        SortHelper.Helper helper = SortHelper.INSTANCE;
        list = helper.toPendingItems(statement);
        if (list != null) {
            if (selectedBill != null) {
                billItem.setVisibility(View.VISIBLE);
                titleText.setText(selectedBill.getName());
                accountText.setText(selectedBill.getNumber());
                // For example, balance 250.00 and currency EUR give the dostepne_srodki text
                // followed by " 250.00 EUR".
                balanceText.setText(getString(R.string.dostepne_srodki) + " " + selectedBill.getBalance() + " " + selectedBill.getCurrency());
                if (list.size() != 0) {
                    adapter.setItems(list);
                    return;
                }
            } else if (list.size() != 0) {
                billItem.setVisibility(View.VISIBLE);
                for (MedicalRecord order : App.component.app().findActiveItem().getAccounts()) {
                    if (order.getId().equalsIgnoreCase(statement.get(0).getStatus())) {
                        titleText.setText(order.getName());
                        accountText.setText(order.getNumber());
                        balanceText.setText(getString(R.string.dostepne_srodki) + " " + order.getBalance() + " " + order.getCurrency());
                    }
                }
                adapter.setItems(list);
                return;
            } else {
                // With an empty list and no selected account, the header is hidden before the
                // empty-state row is shown.
                billItem.setVisibility(View.GONE);
            }
        }

        showEmptyPending();
    }

    /**
     * The ScreenHost passes the repository the recycler wrapper as container, the active customer,
     * and forceReload as isActive. It also passes the host cast to MainActivity, so this fragment
     * must sit in a MainActivity. refresh stops the pull-to-refresh spinner.
     */
    private void loadAccount(final MedicalRecord selectedPost, final boolean forceReload) {
        App.component.repository().getPendingTransfers(new ScreenHost<String>() {

            @Override
            public ViewGroup getContainer() {
                return recyclerWrapper;
            }

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public boolean isActive() {
                return forceReload;
            }

            @Override
            public void refresh() {
                refreshLayout.setRefreshing(false);
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return selectedPost;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return (MainActivity) getActivity();
            }

            @Override
            public void setData(String response) {
                if (!isAdded()) return;

                // The response string is not read here. After a non-forced load the account choice
                // is rerun with the stored selected account id.
                if (!forceReload) {
                    selectAccount(App.component.app().findActiveItem().getSelectedAccountId());
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }
        });
    }

    /**
     * Runs on view creation and again on each transfer, user and selected-account emission, so it
     * must stay repeatable. It re-finds the views, resets visibility and recounts pending-enabled
     * accounts. A customer with hasNoAccess sees only the no-access view.
     */
    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.pending_root);
        noAccessView = view.findViewById(R.id.pending_no_access);

        refreshLayout = view.findViewById(R.id.pending_refresh_layout);
        billItem = view.findViewById(R.id.pending_billItem);
        titleText = view.findViewById(R.id.pending_bill_item_titleTextView);
        balanceText = view.findViewById(R.id.pending_bill_item_balanceLabel);
        accountText = view.findViewById(R.id.pending_bill_item_accountTextView);
        ImageView imageView = view.findViewById(R.id.pending_bill_item_imageView);

        recyclerWrapper = view.findViewById(R.id.pending_recycler_wrapper);

        if (!App.component.app().findActiveItem().hasNoAccess()) {
            rootLayout.setVisibility(View.VISIBLE);
            noAccessView.setVisibility(View.GONE);
            
            billItem.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);

            // Reset before counting because bindViews runs many times; without it the count would
            // keep growing.
            pendingBillCount = 0;
            for (MedicalRecord bill : App.component.app().findActiveItem().getAccounts()) {
                if (bill.isPendingEnabled()) {
                    pendingBillCount++;
                }
            }
            // No enabled account hides the header. Exactly one hides its image, matching the click
            // handler, which opens the chooser only above 1. Two or more leave both visible.
            if (pendingBillCount == 0) {
                billItem.setVisibility(View.GONE);
            } else if (pendingBillCount == 1) {
                imageView.setVisibility(View.INVISIBLE);
            }

        } else {
            rootLayout.setVisibility(View.GONE);
            noAccessView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * onItemBound opens PendingTransferActivity with the transfer under the "pending" extra; the
     * other two callbacks do nothing.
     */
    private void setupRecycler(View view) {
        adapter = new PendingAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {}

            @Override
            public void onItemBound(Object item) {
                Transfer statementRow = (Transfer) item;
                Intent intent = new Intent(getActivity(), PendingTransferActivity.class);
                intent.putExtra("pending", statementRow);
                startActivity(intent);
            }

            @Override
            public void onItemAction(MedicalRecord order, String actionType) {}
        });

        final RecyclerView recyclerView = view.findViewById(R.id.pending_recycler_view);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that item changes never change its own size, so it skips re-measuring
        // itself on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The placeholder is a Transfer with count 2. Any count other than 1 makes the adapter inflate
     * no_pending_list_item, so this single item shows the empty state.
     */
    private void showEmptyPending() {
        ArrayList<BaseModel> items = new ArrayList<BaseModel>();
        Transfer unsigned = new Transfer();
        unsigned.count = 2;
        items.add(unsigned);
        adapter.setItems(items);
    }



    /**
     * Picks the account to load among the pending-enabled ones. With an empty number, it stops at
     * the account matching the key from stored entry "0" (chosen by SortHelper.findSelected) or
     * the customer's default account. Otherwise it stops at the account with that id. Each enabled
     * account passed overwrites selectedBill and bill, so with no match the last enabled one wins:
     * for enabled A and B and number "X", B is loaded. With no enabled account, the app's transfer
     * list is set empty and selectedBill keeps its value.
     */
    public void selectAccount(String number) {

        ItemList itemList = SecurePreferences.Companion.getPref().getObject("0", ItemList.class);
        ArrayList<TransferSettings> keys = itemList.getItems();

        SortHelper.Helper helper = SortHelper.INSTANCE;
        String key = helper.findSelected(keys).getValue();

        MedicalRecord bill = null;
        if (number.equalsIgnoreCase("")) {
            for (MedicalRecord order : App.component.app().findActiveItem().getAccounts()) {
                if (order.isPendingEnabled()) {
                    selectedBill = order;
                    bill = order;
                    if (order.getId().equalsIgnoreCase(key)
                            || order.getId().equalsIgnoreCase(App.component.app().findActiveItem().getDefaultAccount())) {
                        bill = order;
                        break;
                    }
                }
            }
        } else {
            for (MedicalRecord order : App.component.app().findActiveItem().getAccounts()) {
                if (order.isPendingEnabled()) {
                    selectedBill = order;
                    bill = order;
                    if (order.getId().equalsIgnoreCase(number)) {
                        bill = order;
                        break;
                    }
                }
            }
        }
        if (bill != null) {
            loadAccount(bill, true);
        } else {
            App.component.app().setTransfers(new ArrayList<Transfer>());
        }
    }


    /* Lifecycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_transfer, parent, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LiveDataSource, or this cast throws on attach.
        this.host = (LiveDataSource) context;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // Observers tied to getViewLifecycleOwner receive values only once the view is started and
        // are removed when it is destroyed. So setupRecycler and setListeners at the end still run
        // before any handler uses the adapter.
        host.getInboxList().observe(getViewLifecycleOwner(), new Observer<ArrayList<MedicalRecord>>() {
            @Override
            public void onChanged(ArrayList<MedicalRecord> accounts) {
                if (accounts != null) {
                    // Any non-null account list reselects with an empty number, so the stored or
                    // default account is chosen.
                    selectAccount("");
                }
            }
        });
        host.getTagList().observe(getViewLifecycleOwner(), new Observer<ArrayList<Transfer>>() {
            @Override
            public void onChanged(ArrayList<Transfer> statement) {
                // Rebinding first resets header visibility, and showPendingTransfers then sets the
                // final state, so this order matters.
                bindViews(view);
                if (statement != null) {
                    showPendingTransfers(statement);
                }
            }
        });
        customer = App.component.app().findActiveItem();
        host.getUserInfo().observe(getViewLifecycleOwner(), new Observer<Customer>() {
            @Override
            public void onChanged(Customer meUser) {
                if (meUser != null) {
                    customer = meUser;
                    bindViews(view);
                }
            }
        });
        // Clears the app's transfer list, then reselects by this account's id. If that id is not
        // among the enabled accounts, selectAccount replaces selectedBill with the last enabled
        // one.
        host.getSelectedItem().observe(getViewLifecycleOwner(), new Observer<MedicalRecord>() {
            @Override
            public void onChanged(MedicalRecord tagOrder) {
                if (tagOrder != null) {
                    selectedBill = tagOrder;
                    App.component.app().setTransfers(new ArrayList<Transfer>());
                    selectAccount(selectedBill.getId());
                    bindViews(view);
                }
            }
        });

        setupRecycler(view);
        setListeners();
    }


    /**
     * Holds BaseModel items and uses each item's count field as its view type: 1 gives a transfer
     * row, any other value the empty-state row.
     */
    private class PendingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class PendingViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            private final View itemView;

            PendingViewHolder(View view) {
                super(view);
                this.itemView = view;
            }

            @Override
            public void onValue(Integer integer) {
                Transfer transfer = (Transfer) PendingAdapter.this.items.get(integer);
            }
        }

        private class NoPendingViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            NoPendingViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer number) {
            }
        }

        private final ArrayList<BaseModel> items = new ArrayList<>();
        private final ItemClickListener listener;

        PendingAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).count;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType != 1) {

                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_pending_list_item, parent, false);
                return new NoPendingViewHolder(v1);

            } else {

                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pending_list_item, parent, false);
                return new PendingViewHolder(view);

            }
        }

        /**
         * Both holder types implement IntegerCallback, so this cast holds for every holder this
         * adapter creates.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Trigger onValue(Integer) on each view holder, when it gets bound to the recycler view.
            ((IntegerCallback) holder).onValue(position);
        }

        /**
         * Copies the given items into the adapter's own list, so later changes to the caller's
         * list do not affect it, then redraws the whole list.
         */
        void setItems(ArrayList<BaseModel> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }
}
