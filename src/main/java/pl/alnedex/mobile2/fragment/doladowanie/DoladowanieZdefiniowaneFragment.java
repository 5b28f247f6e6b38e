/*
 * Lets the user pick one of the app's saved payments from a list with header, payment and
 * empty-state rows, and passes it on with a source account to the next navigation destination.
 * onActivityCreated binds the views and creates the adapter before selecting a default account,
 * because selecting one starts a repository fetch whose callback fills that adapter. The chosen
 * account is kept in selectedAccount and can be replaced through ChooseBillActivity's result, and
 * each replacement fetches the list again. Typing in the search box filters the same payment list
 * in place, and tapping a row navigates with the payment and the selected account in a bundle.
 */
package pl.alnedex.mobile2.fragment.doladowanie;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;
import androidx.navigation.NavController;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.DoladowanieActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.DefinedHeader;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class DoladowanieZdefiniowaneFragment extends Fragment {

    NavController navController;
    DoladowanieActivity activity;

    private View rootView;
    private ConstraintLayout rootLayout;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;

    private ConstraintLayout changeItem;
    private TextView accountName;
    private TextView accountDecree;
    private MyAmountTextView accountBalance;
    private FrameLayout accountFrame;
    private ImageView accountImage;

    /**
     * Created in bindViews. The repository host shows it on refresh and hides it when data
     * arrives, and onDestroyView dismisses it.
     */
    private Dialog loadingDialog;

    /**
     * Null until an eligible account is found or one is chosen, and it is put into the navigation
     * bundle as it stands.
     */
    private MedicalRecord selectedAccount;
    /**
     * Overwritten from the theme's text2pom attribute and passed to setAmountText as the balance
     * colour.
     */
    private String textColor = "#414141";
    int theme = R.style.LightTheme;

    private TextInputLayout searchLayout;
    private EditText searchEdit;
    private InputMethodManager imm;

    private String searchQuery = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_doladowanie_zdefiniowane2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept for onActivityCreated, which does all the binding from this view.
        rootView = view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on imm being set in onActivityCreated. The keyboard is hidden whenever the
        // fragment leaves the foreground.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // Must be set before bindViews, which uses it to find the NavController and the theme.
        activity = (DoladowanieActivity) getActivity();

        bindViews(rootView);
        // The adapter must exist before selectDefaultAccount, whose fetch callback calls showItems
        // or showEmptyState on it.
        setupRecycler(rootView);
        selectDefaultAccount();

        setupChangeItem();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed with the view so the dialog does not remain on screen after the view is gone.
        loadingDialog.dismiss();
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.doladowania_zdefiniowane));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(this::onBackClick);
    }

    private void setupChangeItem() {
        changeItem.setOnClickListener(this::openChooseBill);
    }


    private void bindViews(View view) {

        // Looked up on the activity's nav host, so row taps navigate within that host's graph.
        navController = Navigation.findNavController(activity, R.id.doladowanie_nav_host_fragment);
        // The dialog is not shown here; the repository host's refresh callback shows it.
        loadingDialog = AppUtils.createWaitDialog(getActivity(), false);

        theme = R.style.LightTheme;
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {
        }

        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        textColor = typedArray.getString(0);
        typedArray.recycle();

        rootLayout = (ConstraintLayout) view.findViewById(R.id.doladowanie_zdefiniowane_root);

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = (ImageView) view.findViewById(R.id.new_toolbar_menu_image);

        setupToolbar();

        changeItem = (ConstraintLayout) view.findViewById(R.id.doladowanie_zdefiniowane_rachunek_change_item);
        GradientDrawable itemBg = (GradientDrawable) changeItem.getBackground();
        // Draws a 3-pixel accent stroke on the change-account tile, whose background must be a
        // GradientDrawable for this cast.
        itemBg.setStroke(3, ThemeColors.getInstance().getAccentColor());

        accountName = (TextView) view.findViewById(R.id.doladowanie_zdefiniowane_rachunek_change_nazwa);
        accountDecree = (TextView) view.findViewById(R.id.doladowanie_zdefiniowane_rachunek_change_dekret);
        accountBalance = (MyAmountTextView) view.findViewById(R.id.doladowanie_zdefiniowane_rachunek_change_saldo);
        accountFrame = (FrameLayout) view.findViewById(R.id.doladowanie_zdefiniowane_rachunek_change_frame);
        accountImage = (ImageView) view.findViewById(R.id.doladowanie_zdefiniowane_rachunek_change_image);
        DrawableCompat.setTint(accountImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        searchLayout = (TextInputLayout) view.findViewById(R.id.doladowanie_zdefiniowane_search_til);
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        searchEdit = (EditText) view.findViewById(R.id.doladowanie_zdefiniowane_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A non-empty field shows a clear icon whose click empties the text. That fires
                // this watcher again with an empty value, which restores the search icon.
                if (editable.length() > 0) {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_clear);
                    searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchEdit.getText().clear();
                        }
                    });
                } else {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
                }
                // Each setEndIconDrawable call installs a fresh drawable, so the tint is applied
                // again after every switch.
                DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
                // Filtering runs on every change, including the one caused by the clear icon.
                filterProducts(editable.toString());

            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.doladowanie_zdefiniowane_recycler);

    }

    private void filterProducts(String queryString) {
        ArrayList<Payment> filteredSearchItemList = new ArrayList<Payment>();
        // Reads the same app-level payment list that the fetch callback shows. When it is null or
        // empty, the list on screen is left unchanged.
        ArrayList<Payment> source = App.component.app().getPayments();
        if (source != null && source.size() > 0) {
            for (Payment item : source) {
                // Name, description and phone number are joined without separators, lowercased
                // with the Polish locale and trimmed, so a match may span fields. For example,
                // name "Ala" plus description "Kot" gives "alakot", which the query "akot"
                // matches.
                String testNazwa = (item.getName() + item.getDescription() + item.getPhoneNumber()).toLowerCase(new Locale("pl", "PL")).trim();
                // The query gets the same lowercasing and trimming. An empty query is contained in
                // every string, so it restores the full list.
                if (testNazwa.contains(queryString.toLowerCase(new Locale("pl", "PL")).trim())) {
                    filteredSearchItemList.add(item);
                }
            }
            // No matches give an empty list, which showItems turns into the empty-state row.
            showItems(filteredSearchItemList);
        }

    }

    private void openChooseBill(View view) {
        Intent intent = new Intent(activity, ChooseBillActivity.class);
        // The result comes back to onActivityResult under request code 9004, with the chosen
        // account under "prod".
        intent.putExtra("wyk", "at");
        startActivityForResult(intent, 9004);
    }

    private void onBackClick(View view) {
        activity.finish();
    }

    private void selectDefaultAccount() {

        // Takes the first account in list order that has type "RA", is not blocked, is in PLN, is
        // own or joint, and is not closed.
        ArrayList<MedicalRecord> accounts = App.component.app().findActiveItem().getAccounts();
        MedicalRecord accToSelect = null;
        for (MedicalRecord acc : accounts) {
            if (acc.getType().equalsIgnoreCase("RA") && !acc.isBlocked() && acc.getCurrency().equalsIgnoreCase("PLN")
                    && (acc.isOwnAccount() || acc.isJointAccount()) && !acc.isClosed()) {
                accToSelect = acc;
                selectedAccount = acc;
                break;
            }
        }
        // Only an eligible account starts a fetch. Otherwise, the active item's defined transfers
        // are reset to an empty list and the adapter keeps the empty list it was created with.
        if(accToSelect != null){
            loadBalance(accToSelect);
        } else {
            App.component.app().findActiveItem().setDefinedTransfers(new ArrayList<Item>());
        }
        // With null, showAccount leaves the account tile as the layout defines it.
        showAccount(accToSelect);
    }

    /**
     * Starts fetchDefinedTopUps for the given account and hands it a ScreenHost that connects the
     * repository to this fragment's wait dialog, list and activity.
     */
    private void loadBalance(MedicalRecord med) {
        App.component.repository().fetchDefinedTopUps(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String visualStan) {
                // Hides the wait dialog, then fills the list only if the fragment is still
                // attached, because the callback can run after it has been removed.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (isAdded()) {
                    // The app's payment list is read again here; the callback's string argument is
                    // not used.
                    if (App.component.app().getPayments().size() == 0) {
                        showEmptyState();
                    } else {
                        showItems(App.component.app().getPayments());
                    }
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return med;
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
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    private void showAccount(MedicalRecord medRecord) {

        if (medRecord != null) {
            accountName.setText(medRecord.getName());
            // The account number goes through the clock component's formatter. setAmountText
            // writes the balance by finding the saldo view by id inside the window's decor view,
            // coloured with textColor.
            accountDecree.setText(App.component.clock().formatAccountNumber(medRecord.getNumber()));
            App.component.clock().setAmountText(medRecord.getBalance(), medRecord.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.doladowanie_zdefiniowane_rachunek_change_saldo);
        }

    }

    private void setupRecycler(View view) {
        // Only onItemBound does any work. ItemHolder calls it when a row is tapped, not when the
        // row is bound.
        adapter = new ItemAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View childView, int childPosition) {

            }

            @Override
            public void onItemAction(MedicalRecord care, String action) {

            }

            @Override
            public void onItemBound(Object object) {
                Payment topUp = (Payment) object;
                Bundle bundle = new Bundle();
                // The next destination receives the type "zdefiniowane", the tapped payment and
                // the current selectedAccount, which is null if none was found or chosen.
                bundle.putString("typ_doladowania", "zdefiniowane");
                bundle.putParcelable("doladowanie", topUp);
                bundle.putParcelable("rachunek", selectedAccount);
                navController.navigate(R.id.action_doladowanieZdefiniowaneFragment2_to_doladowanieMainFragment, bundle);
            }
        });

        // Looks up the same recycler view that bindViews stores in the field, through a local
        // variable.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.doladowanie_zdefiniowane_recycler);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    /**
     * A single placeholder Payment with count 2 maps to view type 2, which onCreateViewHolder
     * inflates as the no-items row.
     */
    private void showEmptyState() {
        ArrayList<BaseModel> items = new ArrayList<>();
        Payment payment = new Payment();
        payment.count = 2;
        items.add(payment);
        adapter.setItems(items);
    }

    private void showItems(ArrayList<Payment> itemsList) {
        // SortHelper turns the payments into display rows. A null or empty result falls back to
        // the empty state, so the list is never blank after this call.
        ArrayList<BaseModel> sortedList = SortHelper.INSTANCE.getSortedDefined(itemsList);

        if (sortedList != null) {
            if (sortedList.size() != 0) {
                adapter.setItems(sortedList);
            } else {
                showEmptyState();
            }

        } else {
            showEmptyState();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request 9004 with result code 1 and non-null data are handled; anything
        // else is ignored.
        if (requestCode == 9004 && resultCode == 1 && data != null) {
            try {
                // requireNonNull throws when there are no extras, and the empty catch then leaves
                // the previous account in place.
                MedicalRecord accChosen = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                // Assigned before the null check, so a result without "prod" clears the selection
                // without fetching again.
                selectedAccount = accChosen;
                if (selectedAccount != null) {
                    showAccount(selectedAccount);
                    loadBalance(selectedAccount);
                }

            } catch (Exception e) {
            }
        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Owned by the adapter; setItems copies into it, so later changes to the caller's list do
         * not reach the display.
         */
        private final ArrayList<BaseModel> items;
        private final ItemClickListener listener;

        ItemAdapter(ItemClickListener listener) {
            items = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A row's count field is its view type: 0 is a header, 1 is a payment and any other value
         * is the empty row. Type 0 rows must be DefinedHeader and type 1 rows Payment, because the
         * holders cast to those.
         */
        @Override
        public int getItemViewType(int position) {
            BaseModel baseModel = items.get(position);
            return baseModel.count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 0) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.defined_header_item, viewGroup, false);
                return new HeaderHolder(view);
            } else if (viewType == 1) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.defined_list_item1, viewGroup, false);
                return new ItemHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.no_doladowania_list_item, viewGroup, false);
                return new EmptyHolder(view);
            }
        }

        /**
         * Every holder implements IntegerCallback and binds itself from the position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        void setItems(ArrayList<BaseModel> baseModels) {
            items.clear();
            items.addAll(baseModels);
            // Triggers a full refresh; no per-item change events are sent.
            notifyDataSetChanged();
        }

        private class ItemHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            ItemHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            private void onItemClick(Payment item, View itemView) {
                listener.onItemBound(item);
            }

            @Override
            public void onValue(Integer integer) {
                Payment item = (Payment) items.get(integer);

                TextView nameTextView = (TextView) itemView.findViewById(R.id.doladowanie_zdefiniowane_tytul);
                TextView descTextView = (TextView) itemView.findViewById(R.id.doladowanie_zdefiniowane_opis);
                TextView numberTextView = (TextView) itemView.findViewById(R.id.doladowanie_zdefiniowane_numer);

                nameTextView.setText(item.getName());
                descTextView.setVisibility(View.GONE);
                // The number line is the string resource followed directly by the phone number,
                // while the description line is always hidden.
                numberTextView.setText(getString(R.string.numer_telefonu_dwukropek) + item.getPhoneNumber());

                // Set on every bind so that, when views are recycled, the listener holds the
                // payment for the current position.
                itemView.setOnClickListener((v) -> onItemClick(item, v));
            }
        }

        private class HeaderHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            HeaderHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer integer) {
                DefinedHeader header = (DefinedHeader) items.get(integer);

                TextView titleTextView = itemView.findViewById(R.id.titleTextView);
                TextView counterTextView = itemView.findViewById(R.id.counterTextView);

                titleTextView.setText(header.getTitle());
                counterTextView.setText(header.getCounter());

            }

        }

        private class EmptyHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            EmptyHolder(View itemView) {
                super(itemView);
            }

            /**
             * The empty row has nothing to fill, so its inflated layout is shown as is.
             */
            @Override
            public void onValue(Integer integer) {
            }
        }


    }

}
