/*
 * Shows the items fetched by fetchDefinedTransfers for one selected account and opens
 * PrzelewyActivity when a row is tapped. onActivityCreated wires everything in a fixed order: it
 * binds views from the view saved in onViewCreated, creates the adapter, picks the first default
 * open "RA" account, and asks the repository to fetch that account's items. The fetch callback
 * then renders them from the active customer's item store. Search text refilters that same store
 * on each edit. Choosing another account through ChooseBillActivity (request 9004) shows that
 * account and reloads the list. The list rows, the account box and selectedAccount are the state
 * these paths share.
 */
package pl.alnedex.mobile2.fragment.zdefiniowane;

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
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.activities.ZdefiniowaneActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.DefinedHeader;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class ZdefiniowaneListaFragment extends Fragment {

    NavController navController;
    ZdefiniowaneActivity activity;
    private View rootView;
    private RecyclerView recyclerView;
    private ZdefiniowaneListaAdapter adapter;
    private ConstraintLayout listRoot;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private ConstraintLayout changeAccountItem;
    private TextView changeAccountName;
    private TextView changeAccountDecree;
    private MyAmountTextView changeAccountBalance;
    private FrameLayout changeAccountFrame;
    private ImageView changeAccountImage;
    private Dialog loadingDialog;
    /**
     * The account whose items are shown, passed as the "rachunek" extra when a row is tapped. It
     * is set by selectDefaultAccount or by the ChooseBillActivity result, and stays null until one
     * of them finds an account.
     */
    private MedicalRecord selectedAccount;
    private TextInputLayout searchLayout;
    private EditText searchEdit;
    private String filterText = "";
    private InputMethodManager inputMethodManager;
    /**
     * Colour string passed to setAmountText for the balance; initViews replaces this default with
     * the theme's text2pom attribute.
     */
    private String textColor = "#414141";
    /**
     * Style that the text2pom colour is read from; it stays LightTheme when resolveThemeResId
     * throws.
     */
    int themeStyle = R.style.LightTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_zdefiniowane_lista, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field because the view lookups happen later, in onActivityCreated, which
        // receives no view.
        rootView = view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9004 is the request code that setupChangeAccountClick starts ChooseBillActivity with;
        // only result code 1 with non-null data counts as a chosen account.
        if (requestCode == 9004) {
            if (resultCode == 1 && data != null) {
                try {
                    // A missing extras bundle throws in requireNonNull and is swallowed below,
                    // leaving selectedAccount as it was. A bundle without "prod" sets it to null,
                    // so nothing is shown or loaded.
                    selectedAccount = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                    if (selectedAccount != null) {
                        // The account box is updated first, then the item list for the new account
                        // is fetched.
                        showAccount(selectedAccount);
                        loadAccountItems((selectedAccount));
                    }

                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // inputMethodManager is only set in onActivityCreated, so this relies on that callback
        // having run.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters below: initViews needs both activity and rootView, and setupRecycler
        // creates the adapter that the list methods write to. selectDefaultAccount must come after
        // both, because its fetch callback and showAccount use them.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Throws ClassCastException if the host activity is not a ZdefiniowaneActivity.
        activity = (ZdefiniowaneActivity) getActivity();
        initViews(rootView);
        setupRecycler(rootView);
        selectDefaultAccount();
        setupChangeAccountClick();
    }

    /**
     * Shows the given items. When the converted list is null or empty, the placeholder row is
     * shown instead. An empty list also hides the search field unless it holds search text, so an
     * empty result coming from filterItems keeps it visible.
     */
    public void private_showDefinedList(ArrayList<Item> definedItems) {
        // Only SortHelper's converted list reaches the adapter; definedItems itself is read below
        // just for its first item's type.
        ArrayList<BaseModel> definedList = SortHelper.INSTANCE.getSortedUnits(definedItems);
        if (definedList != null) {
            if (definedList.size() != 0) {
                searchLayout.setVisibility(View.VISIBLE);
                // Shows each account whose id equals the first item's type, ignoring case. With
                // several matches the last one stays in the box; with none, the box keeps its
                // current account.
                for (MedicalRecord rachunek : App.component.app().findActiveItem().getAccounts()) {
                    if (rachunek.getId().equalsIgnoreCase(definedItems.get(0).getType()))
                        showAccount(rachunek);
                }
                adapter.setItems(definedList);
                // Returning here skips the placeholder that the null and empty cases fall through
                // to.
                return;
            }
            if (searchEdit.getText().length() == 0)
                searchLayout.setVisibility(View.GONE);
        }
        showEmptyList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // loadingDialog is created in initViews, so this needs onActivityCreated to have run.
        loadingDialog.dismiss();
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.przelewy_zdefiniowane));
        toolbarMenu.setVisibility(View.GONE);
        androidx.core.graphics.drawable.DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The toolbar image acts as the close button and finishes the whole activity.
        toolbarImage.setOnClickListener(this::onCloseClicked);
    }

    private void showAccount(MedicalRecord a) {
        if (a != null) {
            changeAccountName.setText(a.getName());
            // The number is shown masked by maskAccountNumber. setAmountText writes the balance
            // into the view with the saldo id, found through the activity's decor view. A null
            // account leaves the previous texts in place.
            changeAccountDecree.setText(App.component.clock().maskAccountNumber(a.getNumber()));
            App.component.clock().setAmountText(a.getBalance(), a.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.zdefiniowane_rachunek_change_saldo);
        }
    }

    /**
     * Returns true when an account of type "RA" has a number that, with its spaces removed, equals
     * accountNumber ignoring case. Only the stored number is stripped: a stored "12 34" matches
     * "1234", but an argument of "12 34" never matches.
     */
    private boolean hasAccountWithNumber(String accountNumber) {
        boolean rv = false;
        for (MedicalRecord rachunekA : App.component.app().findActiveItem().getAccounts()) {
            if (rachunekA.getAccountType().equalsIgnoreCase("RA"))
                if (rachunekA.getNumber().replaceAll(" ", "").equalsIgnoreCase(accountNumber)) {
                    rv = true;
                    break;
                }
        }
        return rv;
    }

    private void initViews(View rootView) {
        // The NavHost with this id must be in the activity's layout, since the lookup goes through
        // the activity rather than this fragment's view.
        navController = Navigation.findNavController(activity, R.id.zdefiniowane_nav_host_fragment);
        loadingDialog = AppUtils.createWaitDialog(getActivity(), false);
        themeStyle = R.style.LightTheme;
        try {
            // Any exception from the theme lookup is swallowed, leaving the LightTheme set just
            // above.
            themeStyle = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }
        // Reads text2pom from the chosen style as a string and recycles the TypedArray right
        // after; showAccount passes the result to setAmountText as the balance colour.
        TypedArray ta = activity.getTheme().obtainStyledAttributes(themeStyle, new int[]{R.attr.text2pom});
        textColor = ta.getString(0);
        ta.recycle();
        listRoot = rootView.findViewById(R.id.zdefiniowane_list_root);

        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = rootView.findViewById(R.id.new_toolbar_menu_image);
        setupToolbar();

        changeAccountItem = rootView.findViewById(R.id.zdefiniowane_rachunek_change_item);
        // The item's background must be a GradientDrawable or this cast throws; it gets a 3 px
        // stroke in the accent colour.
        GradientDrawable gd = (GradientDrawable) changeAccountItem.getBackground();
        gd.setStroke(3, ThemeColors.getInstance().getAccentColor());

        changeAccountName = rootView.findViewById(R.id.zdefiniowane_rachunek_change_nazwa);
        changeAccountDecree = rootView.findViewById(R.id.zdefiniowane_rachunek_change_dekret);
        changeAccountBalance = rootView.findViewById(R.id.zdefiniowane_rachunek_change_saldo);
        changeAccountFrame = rootView.findViewById(R.id.zdefiniowane_rachunek_change_frame);

        changeAccountImage = rootView.findViewById(R.id.zdefiniowane_rachunek_change_image);
        androidx.core.graphics.drawable.DrawableCompat.setTint(changeAccountImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        searchLayout = rootView.findViewById(R.id.zdefiniowane_search_til);
        // The custom end-icon mode is what lets afterTextChanged switch the icon between search
        // and clear.
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        androidx.core.graphics.drawable.DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());

        searchEdit = rootView.findViewById(R.id.zdefiniowane_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Search icon turns into a clear button while there is text
                if (s.length() > 0) {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_clear);
                    // Clearing the text fires afterTextChanged again with empty text. That brings
                    // back the search icon and refilters with an empty string, so every stored
                    // item is shown again.
                    searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            searchEdit.getText().clear();
                        }
                    });
                } else
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);

                // setEndIconDrawable swaps in a new drawable, so the accent tint has to be applied
                // again after each change.
                androidx.core.graphics.drawable.DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());

                // Each edit filters the full item store anew rather than narrowing the rows
                // already shown.
                filterItems(s.toString());
            }
        });

        recyclerView = rootView.findViewById(R.id.zdefiniowane_recycler);
    }

    /**
     * Keeps each item whose label, url, imageUrl, category and trimmed title contain the trimmed
     * filter, all lowercased in the Polish locale and joined with no separator. Because the fields
     * are joined, a match can span two of them: label "ab" and url "cd" give "abcd", which
     * contains "bc". An empty filter keeps every item, and a null field throws.
     */
    private void filterItems(String filter) {
        ArrayList<Item> definedList = new ArrayList<>();
        ArrayList<Item> allItems = App.component.app().findActiveItem().getItems();
        // With a null or empty store nothing is rendered, and the rows already on screen stay.
        if (allItems != null) {
            if (allItems.size() > 0) {
                for (Item i : allItems) {
                    String filterString = i.getLabel().toLowerCase(new Locale("pl", "PL")) +
                            i.getUrl().toLowerCase(new Locale("pl", "PL")) +
                            i.getImageUrl().toLowerCase(new Locale("pl", "PL")) +
                            i.getCategory().toLowerCase(new Locale("pl", "PL")) +
                            i.getTitle().toLowerCase(new Locale("pl", "PL")).trim();
                    if (filterString.contains(filter.toLowerCase(new Locale("pl", "PL")).trim()))
                        definedList.add(i);
                }
                private_showDefinedList(definedList);
            }
        }
    }

    /**
     * Asks the repository to fetch items for account a, passing a ScreenHost that supplies the
     * active customer, the account and the activity. Its refresh shows the loading dialog, and its
     * setData dismisses the dialog and renders the result.
     */
    private void loadAccountItems(MedicalRecord a) {
        App.component.repository().fetchDefinedTransfers(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            // The String payload is ignored, and the list is read back from the defined store
            // instead. Nothing is touched unless isAdded() holds.
            @Override
            public void setData(String data) {
                if (loadingDialog != null && isAdded())
                    loadingDialog.dismiss();
                if (isAdded()) {
                    // An empty store goes straight to the placeholder; otherwise
                    // private_showDefinedList decides after SortHelper's conversion.
                    if (App.component.app().findActiveItem().getItems().size() == 0)
                        showEmptyList();
                    else
                        private_showDefinedList(App.component.app().findActiveItem().getItems());
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                // This is the account captured from loadAccountItems' argument, not the
                // selectedAccount field, so it stays the one this fetch was started for.
                return a;
            }

            @Override
            public void refresh() {
                if (loadingDialog != null)
                    loadingDialog.show();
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

    private void setupRecycler(View root) {
        // onItemBound, despite its name, runs from the row click listener in DefinedViewHolder
        // right after onItemClick, so it is where a tap is handled; the other two callbacks do
        // nothing.
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {

            }

            @Override
            public void onItemBound(Object data) {
                Item zdef = (Item) data;
                Intent in = new Intent(getActivity(), PrzelewyActivity.class);
                // The transfer kind comes from the trimmed extra code, ignoring case. D and ZUS
                // give "zwykly", US gives "podatkowy", SP gives "podzielony" and DW gives
                // "zagraniczny". ME gives "wlasny" only when the item's code matches an RA account
                // of the customer, and "zwykly" otherwise. Any other code adds no "rodzajPrzelewu"
                // extra. Example: " me " with code "1234" and an RA account numbered "12 34" gives
                // "wlasny".
                if (zdef.getExtra().trim().equalsIgnoreCase("D"))
                    in.putExtra("rodzajPrzelewu", "zwykly");
                else if (zdef.getExtra().trim().equalsIgnoreCase("ME")) {
                    if (!hasAccountWithNumber(zdef.getCode()))
                        in.putExtra("rodzajPrzelewu", "zwykly");
                    else
                        in.putExtra("rodzajPrzelewu", "wlasny");
                } else if (zdef.getExtra().trim().equalsIgnoreCase("US"))
                    in.putExtra("rodzajPrzelewu", "podatkowy");
                else if (zdef.getExtra().trim().equalsIgnoreCase("SP"))
                    in.putExtra("rodzajPrzelewu", "podzielony");
                else if (zdef.getExtra().trim().equalsIgnoreCase("DW"))
                    in.putExtra("rodzajPrzelewu", "zagraniczny");
                else if (zdef.getExtra().trim().equalsIgnoreCase("ZUS"))
                    in.putExtra("rodzajPrzelewu", "zwykly");
                // These three extras are set whatever the code is; "rachunek" is null if no
                // account was ever selected.
                in.putExtra("typPrzelewu", "zdefiniowany");
                in.putExtra("defined", zdef);
                in.putExtra("rachunek", selectedAccount);
                startActivity(in);
            }

            @Override
            public void onItemAction(MedicalRecord baseModel, String itemId) {

            }
        };
        adapter = new ZdefiniowaneListaAdapter(listener);
        RecyclerView recyclerView = root.findViewById(R.id.zdefiniowane_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Picks the first account that is of type "RA", marked default and not closed, stores it in
     * selectedAccount and fetches its items. Without such an account no fetch happens: the
     * customer's item store is replaced by an empty list, so the list keeps no rows and later
     * searches find nothing. showAccount(null) then changes nothing, leaving the box as laid out.
     */
    private void selectDefaultAccount() {
        MedicalRecord account = null;
        for (MedicalRecord a : App.component.app().findActiveItem().getAccounts()) {
            if (a.getAccountType().equalsIgnoreCase("RA"))
                if (a.isDefault()) {
                    if (!(a.isClosed())) {

                        account = a;
                        selectedAccount = account;
                        break;
                    }
                }
        }
        if (account != null)
            loadAccountItems(account);
        else
            App.component.app().findActiveItem().setItems(new ArrayList<>());
        showAccount(account);
    }

    private void onCloseClicked(View v) {
        activity.finish();
    }

    /**
     * The request code must stay 9004 to match the check in onActivityResult.
     */
    private void setupChangeAccountClick() {
        changeAccountItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(getActivity(), ChooseBillActivity.class);
                in.putExtra("wyk", "zdefiniowany");
                startActivityForResult(in, 9004);
            }
        });
    }

    /**
     * Replaces every row, header rows included, with one placeholder; any count other than 0 or 1
     * would pick the same layout.
     */
    private void showEmptyList() {
        ArrayList<BaseModel> models = new ArrayList<>();
        Item zero = new Item();
        // view type 2 shows the "no defined transfers" placeholder
        zero.count = 2;
        models.add(zero);
        adapter.setItems(models);
    }

    /**
     * Holds the rows shown in the list as BaseModel objects and picks each row's layout from its
     * count field.
     */
    private class ZdefiniowaneListaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ArrayList<BaseModel> items = new ArrayList<>();

        private final ItemClickListener listener;

        ZdefiniowaneListaAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A row's count must agree with its class: the holder for 0 casts its row to
            // DefinedHeader and the holder for 1 casts it to Item, so a mismatch throws at bind
            // time.
            return items.get(position).count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 0 = header, 1 = defined transfer, anything else = empty placeholder
            switch (viewType) {
                case 1: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.defined_list_item1, parent, false);
                    return new ZdefiniowaneListaAdapter.DefinedViewHolder(view);
                }

                case 0: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.defined_header_item, parent, false);
                    return new ZdefiniowaneListaAdapter.HeaderViewHolder(view);
                }

                default: {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_defined_list_item, parent, false);
                    return new EmptyViewHolder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        /**
         * Copies the given models into this adapter's own list and redraws everything. Adding to
         * or removing from the caller's list afterwards does not change the rows.
         */
        void setItems(ArrayList<BaseModel> models) {
            items.clear();
            items.addAll(models);
            notifyDataSetChanged();
        }

        private class DefinedViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View rowView;

            DefinedViewHolder(View itemView) {
                super(itemView);
                rowView = itemView;
            }

            @Override
            public void onValue(Integer position) {
                // Views are looked up on every bind and the click listener is replaced each time,
                // so a recycled row always opens the item it currently shows.
                Item item = (Item) items.get(position);
                TextView name = rowView.findViewById(R.id.doladowanie_zdefiniowane_tytul);
                TextView title = rowView.findViewById(R.id.doladowanie_zdefiniowane_opis);
                TextView number = rowView.findViewById(R.id.doladowanie_zdefiniowane_numer);
                name.setText(item.getTitle());
                // Label and url share one line, separated by a space; the code is shown through
                // normalizeAccountNumber.
                title.setText(item.getLabel() + " " + item.getUrl());
                number.setText(App.component.clock().normalizeAccountNumber(item.getCode()));
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);
                        listener.onItemBound(item);
                    }
                });
            }
        }


        private class HeaderViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            HeaderViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) {
                DefinedHeader header = (DefinedHeader) items.get(position);
                TextView title = itemView.findViewById(R.id.titleTextView);
                TextView counter = itemView.findViewById(R.id.counterTextView);
                title.setText(header.getTitle());
                counter.setText(header.getCounter());
            }
        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The placeholder layout has no data to fill in.
             */
            @Override
            public void onValue(Integer position) {

            }
        }
    }
}
