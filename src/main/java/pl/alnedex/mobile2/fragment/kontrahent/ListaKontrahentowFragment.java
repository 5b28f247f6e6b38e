/*
 * Shows the contractors of one account group as a scrolling list, with search, paging and links to
 * the details, edit, add and delete screens. The group is chosen by the "idGrupy" argument and
 * looked up in the activity's shared groups holder. Pages fetched from the repository are appended
 * to that shared group and then redrawn through the adapter. Setup runs in onActivityCreated in a
 * fixed order: views, group, recycler, first load, listeners, paging. A search filters locally
 * once the whole group is loaded; otherwise it restarts the remote load with the query. Responses
 * for an older query are dropped.
 */
package pl.alnedex.mobile2.fragment.kontrahent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.ContractorMenuFragment;
import pl.alnedex.mobile2.model.AccountGroup;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Contractor;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Besides the list, the fragment implements ContractorMenuListener; its onAction and
 * on...Requested methods navigate, or open the delete dialog, for a given contractor.
 */
public class ListaKontrahentowFragment extends Fragment implements SimpleCallback, ContractorMenuFragment.ContractorMenuListener {
    KontrahentActivity activity;
    /**
     * Created in setupRecycler and null before it, so showEmpty, showKontrahenci and the paging
     * listener must not run earlier.
     */
    ListaKontrahentowAdapter adapter;
    WaitDialog waitDialog;
    int themeResId = R.style.LightTheme;
    NavController navController;
    MedicalRecord currentRecord = null;
    /**
     * Set by loadNextPage and cleared in setData when any response arrives; while it is true,
     * onScrolled starts no further page.
     */
    boolean isLoading = false;
    private String label = "";
    private String textColor = "#414141";
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private RecyclerView recyclerView;
    private MyNewButton addButton;
    private Dialog deleteDialog = null;
    private ConfirmDialogParams confirmParams = null;
    private ConfirmDialogParams deleteParams = null;
    /**
     * Read from the "idGrupy" argument and left at -1 when the arguments are absent or the read
     * throws.
     */
    private int groupId = -1;
    /**
     * The very instance held by the activity's groups holder, not a copy. Both selectGroup and
     * mergeGroup take the first group with the id, so contractors appended by mergeGroup or
     * cleared by clearGroup are the ones read through this field.
     */
    private AccountGroup group = null;
    private TextInputLayout searchLayout;
    private EditText searchEdit;
    private InputMethodManager inputMethodManager;
    /**
     * The query of the latest applySearch call; each response in loadKontrahenci is compared
     * against it.
     */
    private String searchText = "";
    /**
     * Captured in onViewCreated because all view lookups happen later, in initViews called from
     * onActivityCreated.
     */
    private View rootView;

    class ListaKontrahentowAdapter extends RecyclerView.Adapter {
        private final ItemClickListener listener;
        /**
         * The adapter's own list: setItems copies references into it, so later changes to a
         * caller's list stay hidden until setItems runs again.
         */
        private ArrayList<BaseModel> items = new ArrayList<>();

        public ListaKontrahentowAdapter(ItemClickListener itemClickListener) {
            this.listener = itemClickListener;
        }

        @Override
        public int getItemViewType(int i) {
            // The view type is a field on the item itself, set to 1 by showKontrahenci, 2 by
            // showEmpty and 3 by showLoading.
            return this.items.get(i).viewType;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        // View types: 1 = contractor row, 3 = loading row, anything else = empty-list row
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            if (i == 1) {
                return new KontrahentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.kontrahent_list_item, viewGroup, false));
            } else if (i == 3) {
                return new LoadingViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_loading, viewGroup, false));
            } else {
                return new NoGroupViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.no_grupa_kontrahentow_list_item, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            ((IntegerCallback) holder).onValue(Integer.valueOf(i));
        }

        public void setItems(ArrayList<BaseModel> arrayList) {
            this.items.clear();
            this.items.addAll(arrayList);
            notifyDataSetChanged();
        }

        /**
         * Appends a placeholder Contractor as the last row. Because it is posted, the insert runs
         * on a later pass of the current thread's message loop, after the caller has returned.
         */
        public void showLoading() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Contractor contractor = new Contractor();
                    contractor.viewType = 3;
                    ListaKontrahentowAdapter.this.items.add(contractor);
                    ListaKontrahentowAdapter listaKontrahentowAdapter = ListaKontrahentowAdapter.this;
                    listaKontrahentowAdapter.notifyItemInserted(listaKontrahentowAdapter.items.size() - 1);
                }
            });
        }

        public void hideLoading() {
            // Removes whatever row is last, so it relies on the loading row being last. Example:
            // 20 contractors plus the loading row give size 21; index 20 is removed, size becomes
            // 20, and notifyItemRemoved(20) names the removed row's old position. An empty list is
            // left alone.
            if (this.items.size() == 0) {
                return;
            }
            ArrayList<BaseModel> arrayList = this.items;
            arrayList.remove(arrayList.size() - 1);
            notifyItemRemoved(this.items.size());
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            ProgressBar progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }

            @Override
            public void onValue(Integer num) {
            }
        }

        class KontrahentViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View rootView;

            KontrahentViewHolder(View view) {
                super(view);
                this.rootView = view;
            }

            /**
             * The views are looked up again on each bind rather than cached in the holder. The
             * position used by the menu click is the one captured at this bind.
             */
            @Override
            public void onValue(final Integer num) {
                TextView textView = (TextView) this.rootView.findViewById(R.id.nazwa_kontrahenta);
                TextView textView2 = (TextView) this.rootView.findViewById(R.id.rachunek_kontrahenta);
                TextView textView3 = (TextView) this.rootView.findViewById(R.id.opis_kontrahenta);
                ImageView imageView = (ImageView) this.rootView.findViewById(R.id.kontrahent_menu_image);
                androidx.core.graphics.drawable.DrawableCompat.setTint(imageView.getDrawable(), ThemeColors.getInstance().getAccentColor());
                // Rows of view type 1 are only produced by showKontrahenci, which marks Contractor
                // objects, so the cast matches.
                final Contractor kontrahent = (Contractor) ListaKontrahentowAdapter.this.items.get(num.intValue());
                textView.setText(kontrahent.getName());
                textView2.setText(UiHelpers.COMPANION.formatAccountNumber(kontrahent.getAccountNumber()));
                // The four address lines are joined with single spaces into one description line.
                textView3.setText(String.valueOf(kontrahent.getAddressLine1() + " " + kontrahent.getAddressLine2() + " " + kontrahent.getAddressLine3() + " " + kontrahent.getAddressLine4()));
                // Tapping the row itself opens the details screen through onItemBound in
                // setupRecycler; the separate menu area below opens the contractor menu.
                this.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ListaKontrahentowAdapter.this.listener.onItemBound(kontrahent);
                    }
                });
                FrameLayout frameLayout = (FrameLayout) this.rootView.findViewById(R.id.kontrahent_menu);
                frameLayout.setVisibility(0);
                frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // onItemClick resolves this position against the adapter's items.
                        ListaKontrahentowAdapter.this.listener.onItemClick(view, num.intValue());
                    }
                });
            }
        }

        /**
         * Holder for the view type 2 placeholder row that showEmpty puts in; it has nothing to
         * bind.
         */
        class NoGroupViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            NoGroupViewHolder(View view) {
                super(view);
            }

            @Override
            public void onValue(Integer num) {
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Hides the soft keyboard from this fragment's window as the screen appears.
        this.inputMethodManager = (InputMethodManager) getActivity().getSystemService("input_method");
        this.inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        this.activity = (KontrahentActivity) getActivity();
        try {
            // Without arguments groupId stays -1, so group stays null and the fragment is closed
            // further down.
            if (getArguments() != null) {
                this.groupId = -1;
                try {
                    this.groupId = getArguments().getInt("idGrupy");
                } catch (Exception e) {
                    e.printStackTrace();
                    this.groupId = -1;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            this.activity.closeOnError();
        }
        // Must run before selectGroup, which writes the group name into the toolbar text view
        // looked up here; that name replaces the generic title set by setupToolbar.
        initViews(this.rootView);
        // Any id at or below -1 counts as missing, as does an id with no matching group.
        if (this.groupId > -1) {
            selectGroup(this.groupId);
        }
        if (this.group == null) {
            this.activity.closeOnError();
            return;
        }
        // The adapter must exist before showEmpty and showKontrahenci. Contractors already cached
        // in the shared group are shown at once, and an empty group shows the placeholder row.
        setupRecycler();
        showEmpty();
        showKontrahenci(this.group.getContractors());
        // The first page (offset "0", empty query) is requested only when the group has load state
        // 0 and no cached contractors. For example, returning to a group with 20 cached
        // contractors sends no request.
        if (this.group.getLoadState() == 0 && this.group.getContractors().size() <= 0) {
            loadKontrahenci(String.valueOf(this.groupId), "0", "");
        }
        // Both run last: the listeners call applySearch, and the scroll listener reads group,
        // which is known to be non-null by this point.
        setupListeners();
        setupPaging();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the keyboard when the fragment leaves the foreground, using the window token of
        // this fragment's view.
        this.inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The wait dialog is created in initViews, which runs from onActivityCreated.
        this.waitDialog.dismiss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    private void setupToolbar() {
        // Generic title only; selectGroup overwrites it with the chosen group's name.
        this.toolbarText.setText(getString(R.string.kontrahenci));
        this.toolbarMenu.setVisibility(8);
        androidx.core.graphics.drawable.DrawableCompat.setTint(this.toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        this.toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListaKontrahentowFragment.this.onBackClick(view);
            }
        });
    }

    /**
     * Runs on every edit of the search field and on the search end-icon click, so it fires once
     * per keystroke.
     */
    private void applySearch(String query) {
        this.searchText = query;
        if (this.group.getLoadState() == 1) {
            // The whole group is loaded, so filter locally
            ArrayList<Contractor> arrayList = new ArrayList<>();
            ArrayList<Contractor> contractors = this.group.getContractors();
            // With no cached contractors, the rows on screen are left unchanged.
            if (contractors == null || contractors.size() <= 0) {
                return;
            }
            // A contractor is kept when the lowercase join of its address, account, names, ids,
            // contact, bank and other fields contains the trimmed lowercase query, using the
            // Polish locale. For example, " Kow " becomes "kow" and keeps a contractor named
            // "Kowalski". An empty query is contained in any string, so it keeps every contractor.
            for (Contractor kontrahent : contractors) {
                if ((kontrahent.getAddressLine1().toLowerCase(new Locale("pl", "PL")) + kontrahent.getAddressLine2().toLowerCase(new Locale("pl", "PL")) + kontrahent.getAddressLine3().toLowerCase(new Locale("pl", "PL")) + kontrahent.getAddressLine4().toLowerCase(new Locale("pl", "PL")) + kontrahent.getAccountNumber().toLowerCase(new Locale("pl", "PL")) + kontrahent.getShortName().toLowerCase(new Locale("pl", "PL")) + kontrahent.getTransferTitle().toLowerCase(new Locale("pl", "PL")) + kontrahent.getTaxId().toLowerCase(new Locale("pl", "PL")) + kontrahent.getPhone().toLowerCase(new Locale("pl", "PL")) + kontrahent.getEmail().toLowerCase(new Locale("pl", "PL")) + kontrahent.getBankName().toLowerCase(new Locale("pl", "PL")) + kontrahent.getSwiftCode().toLowerCase(new Locale("pl", "PL")) + kontrahent.getCountry().toLowerCase(new Locale("pl", "PL")) + kontrahent.getCurrency().toLowerCase(new Locale("pl", "PL")) + kontrahent.getNote().toLowerCase(new Locale("pl", "PL")) + kontrahent.getPersonalId().toLowerCase(new Locale("pl", "PL")) + kontrahent.getCompanyId().toLowerCase(new Locale("pl", "PL")) + kontrahent.getName().toLowerCase(new Locale("pl", "PL")).trim()).contains(query.toLowerCase(new Locale("pl", "PL")).trim())) {
                    arrayList.add(kontrahent);
                }
            }
            showKontrahenci(arrayList);
            return;
        }
        // When the group is not fully loaded, its cached contractors and load state are reset and
        // the placeholder is shown. The first page is then requested with the query, and the
        // response refills the group through mergeGroup.
        clearGroup(this.groupId);
        showEmpty();
        loadKontrahenci(String.valueOf(this.groupId), "0", query);
    }

    /**
     * The offset is sent as text: "0" for a first page, or the cached contractor count plus one
     * from loadNextPage.
     */
    private void loadKontrahenci(String groupIdText, String offset, String query) {
        App.component.repository().loadContractors(groupIdText, offset, query, new ScreenHost<String>() {
            @Override
            public void setData(String response) {
                // Cleared before any check, so a dropped, empty or failed response still lets
                // paging start again.
                ListaKontrahentowFragment.this.isLoading = false;
                // A response for a query other than the current search text is ignored.
                if (!query.equals(ListaKontrahentowFragment.this.searchText)) {
                    return;
                }
                // Besides a non-blank body, the session's last response status must equal "OK",
                // ignoring case.
                if (response == null || response.trim().equalsIgnoreCase("") || !App.component.session().getSession().getResponse().getStatus().equalsIgnoreCase("OK")) {
                    return;
                }
                AccountGroup loadedGroup = App.component.navigator().parseGroup(response);
                // An empty parsed page changes nothing, including the group's load state.
                if (loadedGroup.getContractors().size() > 0) {
                    ListaKontrahentowFragment.this.mergeGroup(ListaKontrahentowFragment.this.groupId, loadedGroup);
                }
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return ListaKontrahentowFragment.this.activity;
            }

            // Of the host members, only getHostActivity and isActive return real values; the rest
            // do nothing or return null.
            @Override
            public void refresh() {
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }
        });
    }

    /**
     * Appends the loaded page to the matching shared group's existing list and adopts the page's
     * load state, so -1 keeps paging on. It then stamps every contractor, old and new, with the
     * group id and name before redrawing. Example: 20 cached plus a page of 20 shows 40 rows. If
     * no group has the id, nothing happens.
     */
    private void mergeGroup(int i, AccountGroup accountGroup) {
        ArrayList<AccountGroup> groups = this.activity.getGroupsHolder().getGroups();
        for (int i2 = 0; i2 < groups.size(); i2++) {
            AccountGroup accountGroup2 = groups.get(i2);
            if (accountGroup2.getId() == i) {
                ArrayList<Contractor> contractors = accountGroup2.getContractors();
                contractors.addAll(accountGroup.getContractors());
                accountGroup2.setContractors(contractors);
                accountGroup2.setLoadState(accountGroup.getLoadState());
                for (Contractor kontrahent : accountGroup2.getContractors()) {
                    kontrahent.setGroupId(i);
                    kontrahent.setGroupName(accountGroup2.getName());
                }
                showKontrahenci(accountGroup2.getContractors());
                return;
            }
        }
    }

    /**
     * Empties the list in place and sets load state 0, so the field group, being the same object,
     * also starts over.
     */
    private void clearGroup(int i) {
        ArrayList<AccountGroup> groups = this.activity.getGroupsHolder().getGroups();
        for (int i2 = 0; i2 < groups.size(); i2++) {
            AccountGroup accountGroup = groups.get(i2);
            if (accountGroup.getId() == i) {
                accountGroup.getContractors().clear();
                accountGroup.setLoadState(0);
                return;
            }
        }
    }

    /**
     * Takes the first group whose id matches. With no match, group stays null and
     * onActivityCreated closes the fragment.
     */
    private void selectGroup(int i) {
        ArrayList<AccountGroup> groups = this.activity.getGroupsHolder().getGroups();
        for (int i2 = 0; i2 < groups.size(); i2++) {
            AccountGroup accountGroup = groups.get(i2);
            if (accountGroup.getId() == i) {
                this.group = accountGroup;
                this.toolbarText.setText(this.group.getName());
                return;
            }
        }
    }

    private void setupListeners() {
        // Until the first text change, this end icon runs the search. afterTextChanged then
        // replaces this listener with one that clears the text.
        this.searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListaKontrahentowFragment listaKontrahentowFragment = ListaKontrahentowFragment.this;
                listaKontrahentowFragment.applySearch(listaKontrahentowFragment.searchEdit.getText().toString());
            }
        });
        this.searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean z) {
                int color;
                int strokeWidth = 2;
                // The cast assumes the search field's background is a GradientDrawable. Gaining
                // focus gives a 2-pixel accent stroke; losing it gives a 3-pixel strColor stroke
                // and hides the keyboard.
                GradientDrawable gradientDrawable = (GradientDrawable) ListaKontrahentowFragment.this.searchEdit.getBackground();
                if (z) {
                    color = ThemeColors.getInstance().getAccentColor();
                } else {
                    ListaKontrahentowFragment.this.inputMethodManager.hideSoftInputFromWindow(ListaKontrahentowFragment.this.getView().getWindowToken(), 0);
                    strokeWidth = 3;
                    color = UiHelpers.COMPANION.resolveThemeColor(ListaKontrahentowFragment.this.getActivity(), R.attr.strColor);
                }
                gradientDrawable.setStroke(strokeWidth, color);
            }
        });
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the edit screen with the current group and a fresh empty Contractor;
                    // nothing happens while group is null.
                    if (ListaKontrahentowFragment.this.group != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("grupa", ListaKontrahentowFragment.this.group);
                        bundle.putParcelable("kontrahent", new Contractor());
                        ListaKontrahentowFragment.this.navController.navigate(R.id.action_listaKontrahentowFragment_to_kontrahentEdycjaFragment, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_lista_kontrahentow, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.rootView = view;
    }

    private void initViews(View view) {
        // The nav controller comes from the activity's contractor nav host, not from this
        // fragment's own view.
        this.navController = Navigation.findNavController(this.activity, R.id.my_nav_host_kontrahent_fragment);
        this.waitDialog = new WaitDialog(this.activity, App.component.clock().resolveThemeResId(this.activity));
        this.themeResId = R.style.LightTheme;
        try {
            // If the activity's theme cannot be read, the LightTheme preset just above stays in
            // use.
            this.themeResId = this.activity.getPackageManager().getActivityInfo(this.activity.getComponentName(), 0).getThemeResource();
        } catch (Exception unused) {
        }
        // Reads the text2pom attribute of that theme as a string into textColor; the TypedArray is
        // recycled right after the single read.
        TypedArray obtainStyledAttributes = this.activity.getTheme().obtainStyledAttributes(this.themeResId, new int[]{R.attr.text2pom});
        this.textColor = obtainStyledAttributes.getString(0);
        obtainStyledAttributes.recycle();
        this.toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        this.toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        this.toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        this.searchLayout = (TextInputLayout) view.findViewById(R.id.lista_kontrahentow_search_til);
        this.searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        this.searchLayout.setEndIconMode(-1);
        androidx.core.graphics.drawable.DrawableCompat.setTint(this.searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        this.searchEdit = (EditText) view.findViewById(R.id.lista_kontrahentow_search_edit);
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Non-empty text switches the end icon to clear. Tapping it empties the field,
                // which runs this method again with empty text and so calls applySearch with "".
                if (editable.length() > 0) {
                    ListaKontrahentowFragment.this.searchLayout.setEndIconDrawable(R.drawable.ic_icon_clear);
                    ListaKontrahentowFragment.this.searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ListaKontrahentowFragment.this.searchEdit.getText().clear();
                        }
                    });
                } else {
                    ListaKontrahentowFragment.this.searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
                }
                androidx.core.graphics.drawable.DrawableCompat.setTint(ListaKontrahentowFragment.this.searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
                // Each edit runs a search, so while the group is not fully loaded, every keystroke
                // clears the group and sends a new request.
                ListaKontrahentowFragment.this.applySearch(editable.toString());
            }
        });
        this.recyclerView = (RecyclerView) view.findViewById(R.id.lista_kontrahentow_recycler);
        this.addButton = (MyNewButton) view.findViewById(R.id.lista_kontrahentow_button);
    }

    @Override
    public void onAction() {
        // Leaves the list for the screen of contractor groups.
        this.navController.navigate(R.id.action_listaKontrahentowFragment_to_listaGrupKontrahentowFragment);
    }

    @Override
    public void onDetailsRequested(Contractor kontrahent) {
        try {
            if (kontrahent != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("kontrahent", kontrahent);
                bundle.putString("akcja", "szczegoly");
                this.navController.navigate(R.id.action_listaKontrahentowFragment_to_kontrahentSzczegolyFragment, bundle);
            } else {
                this.activity.closeOnError();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEditRequested(Contractor kontrahent) {
        AccountGroup accountGroup = null;
        try {
            // Finds the group by the contractor's group id, which mergeGroup stamped. When no
            // group matches, no navigation happens and the exception is only logged.
            Iterator<AccountGroup> it = this.activity.getGroupsHolder().getGroups().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                AccountGroup next = it.next();
                if (next.getId() == kontrahent.getGroupId()) {
                    accountGroup = next;
                    break;
                }
            }
            if (accountGroup != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("grupa", accountGroup);
                bundle.putParcelable("kontrahent", kontrahent);
                this.navController.navigate(R.id.action_listaKontrahentowFragment_to_kontrahentEdycjaFragment, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeleteRequested(final Contractor kontrahent) {
        if (kontrahent != null) {
            try {
                String question = getString(R.string.usun_kontrahenta_pyt);
                // A new dialog is built only when none exists yet or the previous one is no longer
                // showing, so a request arriving while a dialog is open is ignored. Each dialog
                // captures the contractor it was built for.
                if (this.deleteDialog == null) {
                    this.deleteDialog = AppUtils.createAlertDialog(buildDeleteDialog(this.activity, question, kontrahent));
                    this.activity.displayDialog(this.deleteDialog);
                    TextView textView = (TextView) this.deleteDialog.findViewById(16908299);
                    textView.setGravity(17);
                } else if (!this.deleteDialog.isShowing()) {
                    this.deleteDialog = AppUtils.createAlertDialog(buildDeleteDialog(this.activity, question, kontrahent));
                    this.activity.displayDialog(this.deleteDialog);
                    TextView textView2 = (TextView) this.deleteDialog.findViewById(16908299);
                    textView2.setGravity(17);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showContractorMenu(Contractor kontrahent) {
        // Opens the contractor menu as a dialog, passing the contractor, its group id and
        // "czySzczegoly" true. This fragment is set as the menu's target with request code 300.
        Bundle bundle = new Bundle();
        bundle.putParcelable("kontrahent", kontrahent);
        bundle.putInt("idGrupy", kontrahent.getGroupId());
        bundle.putBoolean("czySzczegoly", true);
        ContractorMenuFragment menuFragment = new ContractorMenuFragment();
        menuFragment.setArguments(bundle);
        menuFragment.setTargetFragment(this, 300);
        menuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * The request starts 2000 ms after the loading row appears. The row is hidden as soon as the
     * request is started; isLoading is cleared when its response arrives.
     */
    private void loadNextPage() {
        this.adapter.showLoading();
        this.isLoading = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The offset is the cached count plus one: with 20 contractors the request sends
                // "21". The loading row is removed right after the request starts, not when its
                // response arrives.
                ListaKontrahentowFragment.this.loadKontrahenci(String.valueOf(ListaKontrahentowFragment.this.groupId), String.valueOf(ListaKontrahentowFragment.this.group.getContractors().size() + 1), "");
                ListaKontrahentowFragment.this.adapter.hideLoading();
            }
        }, 2000L);
    }

    private void setupPaging() {
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int i) {
                super.onScrollStateChanged(recyclerView, i);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int i, int i2) {
                super.onScrolled(recyclerView, i, i2);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // A page is requested only when all of these hold: load state -1, no load in
                // flight, a layout manager present, and the last visible position equal to the
                // last contractor's index. Example: with 20 contractors, reaching position 19
                // starts the next page.
                if (ListaKontrahentowFragment.this.group.getLoadState() != -1 || ListaKontrahentowFragment.this.isLoading || linearLayoutManager == null || linearLayoutManager.findLastVisibleItemPosition() != ListaKontrahentowFragment.this.group.getContractors().size() - 1) {
                    return;
                }
                if (ListaKontrahentowFragment.this.group.getLoadState() == -1) {
                    ListaKontrahentowFragment.this.loadNextPage();
                    // isLoading is already true from loadNextPage; setting it here again keeps the
                    // same guard.
                    ListaKontrahentowFragment.this.isLoading = true;
                    return;
                }
                ListaKontrahentowFragment.this.adapter.hideLoading();
                ListaKontrahentowFragment.this.isLoading = false;
            }
        });
    }

    private void setupRecycler() {
        // The listener links the rows to navigation. onItemClick comes from a row's menu area and
        // opens the contractor menu; onItemBound comes from a row tap and opens details.
        this.adapter = new ListaKontrahentowAdapter(new ItemClickListener() {
            @Override
            public void onItemAction(MedicalRecord postListData, String str) {
            }

            @Override
            public void onItemClick(View view, int i) {
                // The position indexes the adapter's shown items.
                Contractor kontrahent = (Contractor) ListaKontrahentowFragment.this.adapter.items.get(i);
                if (kontrahent != null) {
                    ListaKontrahentowFragment.this.showContractorMenu(kontrahent);
                } else {
                    ListaKontrahentowFragment.this.activity.closeOnError();
                }
            }

            @Override
            public void onItemBound(Object obj) {
                try {
                    Contractor kontrahent = (Contractor) obj;
                    if (kontrahent != null) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("kontrahent", kontrahent);
                        bundle.putString("akcja", "szczegoly");
                        ListaKontrahentowFragment.this.navController.navigate(R.id.action_listaKontrahentowFragment_to_kontrahentSzczegolyFragment, bundle);
                    } else {
                        ListaKontrahentowFragment.this.activity.closeOnError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity, 1, false));
        androidx.recyclerview.widget.DefaultItemAnimator itemAnimator = new androidx.recyclerview.widget.DefaultItemAnimator();
        this.recyclerView.setItemAnimator(itemAnimator);
        // Row size is declared fixed, so changes to the rows do not trigger a re-measure of the
        // RecyclerView itself.
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void showEmpty() {
        // Clears the shown rows and shows a single placeholder item of view type 2, which
        // onCreateViewHolder turns into the empty-list row.
        this.adapter.notifyDataSetChanged();
        ArrayList<BaseModel> arrayList = new ArrayList<>();
        ProductDetails productDetails = new ProductDetails();
        productDetails.viewType = 2;
        arrayList.add(productDetails);
        this.adapter.setItems(arrayList);
    }

    /**
     * Marks each Contractor object itself with view type 1. These objects are shared with the
     * group in the holder, so the mark stays on them. An empty list falls back to the placeholder
     * row, and any exception is only logged.
     */
    private void showKontrahenci(ArrayList<Contractor> arrayList) {
        try {
            ArrayList<BaseModel> arrayList2 = new ArrayList<>();
            Iterator<Contractor> it = arrayList.iterator();
            while (it.hasNext()) {
                Contractor next = it.next();
                next.viewType = 1;
                arrayList2.add(next);
            }
            if (arrayList2.size() == 0) {
                showEmpty();
            } else {
                this.adapter.setItems(arrayList2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ConfirmDialogParams buildDeleteDialog(Activity activity, String str, final Contractor kontrahent) {
        // A yes/no dialog with accent-colored buttons and an empty title; only the positive button
        // acts. It opens the confirmation screen with action "usun_kontrahenta", the contractor id
        // and its group id. The params are also kept in deleteParams.
        ConfirmDialogParams confirmDialogParams = new ConfirmDialogParams(activity, "", str, getString(R.string.tak), getString(R.string.nie), ThemeColors.getInstance().getAccentColor(), ThemeColors.getInstance().getAccentColor(), false, new DialogCallbacks() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onNegativeClick() {
            }

            @Override
            public void onNeutralClick() {
            }

            @Override
            public void onPositiveClick() {
                try {
                    if (kontrahent != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("akcja", "usun_kontrahenta");
                        bundle.putInt("idKontrahenta", kontrahent.getId());
                        bundle.putInt("idGrupy", kontrahent.getGroupId());
                        ListaKontrahentowFragment.this.navController.navigate(R.id.action_listaKontrahentowFragment_to_kontrahenciPotwierdzFragment, bundle);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        this.deleteParams = confirmDialogParams;
        return confirmDialogParams;
    }

    private void onBackClick(View view) {
        // The toolbar image acts as a back button by passing the tap to the activity's back
        // handling.
        this.activity.onBackPressed();
    }

}
