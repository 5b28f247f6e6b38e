/*
 * Shows the active customer's defined transfers in a searchable RecyclerView, under a card for the
 * account they belong to. Data arrives from LiveData supplied by the host activity (accounts,
 * transfer lists, user info) and from a repository fetch that selectAccount starts through
 * loadBills, whose callback reads the transfers back from the active customer. Each path ends in
 * showBills or showEmptyState, which hand a flat list of BaseModel rows to the inner adapter,
 * where each row's count field picks its layout. Typing in the search view filters the transfers
 * and toggles an overlay when nothing matches. initViews runs again on several updates, rebinding
 * views and reapplying the restricted-access and account-count visibility rules.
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

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillDefinedActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.DefinedHeader;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MySearchView;

public class DefinedTransferFragment extends Fragment implements SearchView.OnQueryTextListener, LifecycleOwner {

    private ConstraintLayout billItem;
    private TextView titleTextView;
    private ConstraintLayout definedRoot;
    private TextView balanceTextView;
    private TextView accountTextView;
    private MySearchView searchView;
    private DefinedListAdapter adapter;
    private FrameLayout recyclerWrapper;
    /**
     * Latest list delivered by the folder LiveData; updateNoResultsView only shows its overlay
     * while this is non-null and non-empty.
     */
    private ArrayList<Item> definedBills;
    private View noAccessView;
    /**
     * Number of the active customer's accounts with defined transfers available, recomputed by
     * initViews; it decides the card's visibility, its arrow and whether tapping the card opens
     * the account chooser.
     */
    private int definedCount = 0;
    private LiveDataSource dataProvider;
    private Customer account;
    /**
     * Overlay inflated without a parent and attached to or detached from recyclerWrapper by
     * updateNoResultsView, so at most one copy is ever a child there.
     */
    private View noResultsView;

    /**
     * Owns its own copy of the rows; each row's count field doubles as its view type, so row
     * models must carry 0, 1 or another value to get the header, transfer or empty layout.
     */
    private class DefinedListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArrayList<BaseModel> items = new ArrayList<>();
        private final ItemClickListener listener;

        DefinedListAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // For example, the placeholder from showEmptyState has count 2 and so falls to the
            // default branch in onCreateViewHolder.
            return items.get(position).count;
        }

        // view types: 0 header, 1 defined transfer, anything else the empty-list row
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            switch (viewType) {
                case 0:
                    View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.defined_header_item, parent, false);
                    viewHolder = new HeaderViewHolder(headerView);
                    break;
                case 1:
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.defined_list_item1, parent, false);
                    viewHolder = new ItemViewHolder(itemView);
                    break;
                default:
                    View noResultsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_defined_list_item, parent, false);
                    viewHolder = new NoResultsViewHolder(noResultsView);
            }
            return viewHolder;
        }

        /**
         * Every holder created above implements IntegerCallback, so the cast holds and binding is
         * delegated to the holder with the adapter position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        /**
         * Copies the given rows rather than keeping the caller's list, then redraws everything,
         * since no per-row change information is available.
         */
        void setItems(ArrayList<BaseModel> newData) {
            items.clear();
            items.addAll(newData);
            notifyDataSetChanged();
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            HeaderViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) {
                // Relies on every row with view type 0 being a DefinedHeader; another model type
                // at that position would fail this cast.
                DefinedHeader header = (DefinedHeader) items.get(position);
                TextView title = (TextView) itemView.findViewById(R.id.titleTextView);
                TextView counter = (TextView) itemView.findViewById(R.id.counterTextView);
                title.setText(header.getTitle());
                counter.setText(header.getCounter());
            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;
            ItemViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            @Override
            public void onValue(Integer position) {
            }
        }

        private class NoResultsViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            NoResultsViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) {
            }
        }
    }

    private void loadBills(MedicalRecord customer, boolean isVisible) {
        // The ScreenHost answers the repository's questions about the current screen; the fetched
        // string passed to setData is ignored and the result is read from the active customer
        // instead.
        App.component.repository().fetchDefinedTransfers(new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data) {
                // Skips all view work when the reply arrives after the fragment has been detached,
                // because showBills and showEmptyState touch views and the adapter.
                if (isAdded()){
                    if (App.component.app().findActiveItem().getDefinedTransfers().size() == 0) {
                        showEmptyState();
                    } else {
                        showBills(App.component.app().findActiveItem().getDefinedTransfers());
                    }

                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return customer;
            }

            @Override
            public void refresh() {
            }

            @Override
            public ViewGroup getContainer() {
                // The repository is given the wrapper around the list as its container.
                return recyclerWrapper;
            }

            @Override
            public boolean isActive() {
                // Reports the flag selectAccount passed in; selectAccount always passes true.
                return isVisible;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return (MainActivity) getActivity();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_defined_transfer_1, container, false);
    }

    private void updateNoResultsView(boolean isVisible) {
        // Removes any existing copy first, so repeated calls never add the overlay twice;
        // indexOfChild returns -1 when it is not attached.
        int viewPosition = recyclerWrapper.indexOfChild(noResultsView);
        if (!(viewPosition == -1)) recyclerWrapper.removeViewAt(viewPosition);
        if (isVisible && (definedBills != null && definedBills.size() != 0)) {
            recyclerWrapper.addView(noResultsView);
        }
    }

    // Prefers the saved or currently selected account, otherwise the last account allowing defined transfers.
    public void selectAccount() {

        // Transfer settings are read from secure preferences, and SortHelper picks out the one
        // whose account id is preferred.
        ItemList itemList = SecurePreferences.Companion.getInstance().getObject("0", ItemList.class);
        ArrayList<TransferSettings> settings = itemList.getItems();
        String definedAccount = SortHelper.INSTANCE.findDefinedSetting(settings).getAccountId();
        MedicalRecord account = null;
        for (MedicalRecord customer :
                App.component.app().findActiveItem().getAccounts()) {

            // Accounts without defined transfers available can never be chosen, even if their id
            // matches.
            if (!customer.isDefinedAvailable()) continue;

            // The first eligible account whose id matches the saved setting or the customer's
            // selected account wins and stops the loop; ids are compared ignoring case.
            if (customer.getId().equalsIgnoreCase(definedAccount) ||
                    customer.getId().equalsIgnoreCase(App.component.app().findActiveItem().getSelectedAccountId())) {
                account = customer;
                break;
            } else {
                // Without a match the choice keeps moving forward, so it ends on the last eligible
                // account: with eligible A and C and ineligible B, and no match, C is loaded.
                account = customer;
            }
        }

        // With no eligible account nothing is fetched and the customer's transfer list is reset to
        // empty.
        if (account != null) loadBills(account, true);
        else App.component.app().findActiveItem().setDefinedTransfers(new ArrayList<Item>());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement LiveDataSource; any other host makes this cast throw.
        dataProvider = (LiveDataSource) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        // A non-null account list triggers account selection and a fresh fetch; a null value is
        // ignored.
        dataProvider.getInboxList().observe(getViewLifecycleOwner(), new Observer<ArrayList<MedicalRecord>>() {
            @Override
            public void onChanged(ArrayList<MedicalRecord> accounts) {
                if (accounts != null) {
                    selectAccount();
                }
            }
        });

        dataProvider.getFolderList().observe(getViewLifecycleOwner(), new Observer<ArrayList<Item>>() {
            @Override
            public void onChanged(ArrayList<Item> items) {
                // Views are rebound before the list is shown, so visibility rules reflect the
                // current customer first.
                initViews(view);
                definedBills = items;
                if (items != null) showBills(items);
            }
        });

        // Starts from the active customer so the field is set before any user-info update arrives.
        account = App.component.app().findActiveItem();
        dataProvider.getUserInfo().observe(getViewLifecycleOwner(), new Observer<Customer>() {
            @Override
            public void onChanged(Customer customer) {
                if (customer != null) {
                    account = customer;
                    initViews(view);
                }
            }
        });

        // These run after the observe calls but still before any observer fires, because LiveData
        // only delivers once the view lifecycle is started, so the adapter and the listeners exist
        // when the first data arrives.
        setupRecycler(view);
        setListeners();
    }

    private void setupRecycler(View view) {
        adapter = new DefinedListAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view1, int position) {

            }

            @Override
            public void onItemBound(Object item) {
                // The bound model is passed through as an Item and sent whole as the "defined"
                // extra, next to the two fixed string extras PrzelewyActivity is started with.
                Item bill = (Item) item;
                Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                intent.putExtra("rodzajPrzelewu", "podzielony");
                intent.putExtra("typPrzelewu", "zdefiniowany");
                intent.putExtra("defined", bill);
                startActivity(intent);
            }

            @Override
            public void onItemAction(MedicalRecord account, String eventName) {

            }
        });
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.defined_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        // Declares that content changes do not change the RecyclerView's own size, so it is not
        // relaid out on every update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void initViews(View view) {

        definedRoot = (ConstraintLayout) view.findViewById(R.id.defined_root);
        noAccessView = view.findViewById(R.id.defined_no_access);
        billItem = (ConstraintLayout) view.findViewById(R.id.billItem);
        titleTextView = (TextView) view.findViewById(R.id.bill_item_titleTextView);
        balanceTextView = (TextView) view.findViewById(R.id.bill_item_balanceLabel);
        accountTextView = (TextView) view.findViewById(R.id.bill_item_accountTextView);
        ImageView forwardImageView = (ImageView) view.findViewById(R.id.bill_item_imageView);
        searchView = (MySearchView) view.findViewById(R.id.defined_search_view);
        recyclerWrapper = (FrameLayout) view.findViewById(R.id.recycler_wrapper);

        // Restricted customers see only the no-access view; the setup below, including the search
        // listener and the overlay, is skipped for them.
        if (!App.component.app().findActiveItem().isRestricted()) {
            definedRoot.setVisibility(View.VISIBLE);
            noAccessView.setVisibility(View.GONE);

            billItem.setVisibility(View.VISIBLE);
            forwardImageView.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.VISIBLE);


            // Reset before counting because initViews runs again on later updates.
            definedCount = 0;

            for (MedicalRecord customer :
                    App.component.app().findActiveItem().getAccounts()) {
                if (customer.isDefinedAvailable()) {
                    definedCount++;
                }
            }

            // With no eligible account the card and search are hidden; with exactly one the arrow
            // is made invisible but keeps its space, since there is nothing else to choose.
            if (definedCount == 0) {
                billItem.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
            } else if (definedCount == 1) {
                forwardImageView.setVisibility(View.INVISIBLE);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.szukaj));
            // Inflates the overlay on first use, or again when the current one has been attached
            // to some parent other than recyclerWrapper.
            if (noResultsView == null || (noResultsView.getParent() != null && noResultsView.getParent() != recyclerWrapper)) {
                noResultsView = LayoutInflater.from(getActivity()).inflate(R.layout.no_search_results_view, null, false);
            }

        } else {
            definedRoot.setVisibility(View.GONE);
            noAccessView.setVisibility(View.VISIBLE);
        }
    }

    private void setListeners() {
        billItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // choosing another account only makes sense with more than one
                if (definedCount > 1) {
                    Intent intent = new Intent(getActivity(), ChooseBillDefinedActivity.class);
                    // Started from the activity rather than the fragment, so the result with
                    // request code 9002 is delivered to the activity's onActivityResult.
                    requireActivity().startActivityForResult(intent, 9002);
                }
            }
        });

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the search view flips it between its collapsed icon and the expanded
                // input.
                searchView.setIconified(!searchView.isIconified());
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to SearchView's default behaviour; filtering
        // happens on each text change instead.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterBills(newText);
        return false;
    }

    private void filterBills(String query) {

        ArrayList<Item> filteredBills = new ArrayList<>();
        // Filters the active customer's full list, not the rows currently shown, so deleting
        // characters widens the results again.
        ArrayList<Item> bills = App.component.app().findActiveItem().getDefinedTransfers();

        // With a null or empty list the adapter keeps whatever it showed before; only the overlay
        // is updated below.
        if ((bills != null) && (bills.size() > 0)) {
            for (Item bill : bills) {
                String name = bill.getName();
                String authorization = bill.getAuthorization();
                String vendorVatNumber = bill.getVendorVatNumber();
                String vendorName = bill.getVendorName();
                String maximumAmount = bill.getMaximumAmount();

                // Matches a bill when the query, lower-cased in Polish locale and trimmed, is a
                // substring of its five fields joined together; only the amount is trimmed there.
                // For " Abc " the needle is "abc"; an empty query matches every bill.
                if ((name.toLowerCase(new Locale("pl", "PL")) + authorization.toLowerCase(new Locale("pl", "PL")) + vendorVatNumber.toLowerCase(new Locale("pl", "PL")) + vendorName.toLowerCase(new Locale("pl", "PL")) + maximumAmount.toLowerCase(new Locale("pl", "PL")).trim()).contains(query.toLowerCase(new Locale("pl", "PL")).trim())) {
                    filteredBills.add(bill);
                }
            }

            // Matching bills are regrouped with headers, so the filtered list keeps the same
            // sectioned layout.
            adapter.setItems(SortHelper.INSTANCE.sortWithHeaders(filteredBills));
        }

        // The overlay appears only when nothing matched and the folder list is non-empty.
        updateNoResultsView(filteredBills.size() == 0);
    }

    public void showBills(ArrayList<Item> bills) {
        // Converts the bills into display rows with header rows inserted; a null or empty result
        // falls back to the empty-state row.
        ArrayList<BaseModel> models = SortHelper.INSTANCE.sortWithHeaders(bills);
        if (models != null) {
            if (models.size() == 0) {
                billItem.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
                showEmptyState();
            } else {
                billItem.setVisibility(View.VISIBLE);
                searchView.setVisibility(View.VISIBLE);
                // odczyt stanu rachunku
                for (MedicalRecord customer :
                        App.component.app().findActiveItem().getAccounts()) {
                    // The account card is filled from the account whose id equals the first bill's
                    // type, ignoring case; the loop does not stop, so with duplicate ids the last
                    // match's details remain.
                    if (customer.getId().equalsIgnoreCase(bills.get(0).getType())) {
                        titleTextView.setText(customer.getName());
                        accountTextView.setText(customer.getAccountNumber());
                        balanceTextView.setText(getString(R.string.dostepne_srodki) + " " + customer.getBalance() + " " + customer.getCurrency());
                    }
                }
                // Rows are only set after the card has been filled.
                adapter.setItems(models);
            }
        } else {
            showEmptyState();
        }
    }

    private void showEmptyState() {
        ArrayList<BaseModel> items = new ArrayList<>();

        Item emptyItem = new Item();
        // A count of 2 makes the adapter choose its default view type, the empty-list row, for
        // this single placeholder.
        emptyItem.count = 2;

        items.add(emptyItem);
        adapter.setItems(items);
    }
}
