/*
 * Shows the pending transfers of one chosen account, with a search box that filters them and a
 * header item that opens an account picker. On start the fragment binds its views, builds the list
 * adapter and picks a default account. It then asks the repository to fetch that account's pending
 * transfers. The fetch result is read back from the session's pending-transfer list, which
 * onResume, the fetch callback and the search filter all read. Rows come from
 * SortHelper.getSortedPending, and each item's count field selects either a transfer row or a
 * single placeholder row. Picking another account through ChooseBillActivity repeats the fetch for
 * that account.
 */
package pl.alnedex.mobile2.fragment.oczekujace;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.OczekujaceActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.view.MyAmountTextView;

/**
 * Expects to be hosted by OczekujaceActivity, because onActivityCreated casts the host to that
 * type and bindViews looks up that activity's nav host.
 */
public class OczekujaceListaFragment extends Fragment {
    private View rootView;
    private ConstraintLayout listRoot;
    private RecyclerView recyclerView;
    private PendingAdapter adapter;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private ConstraintLayout changeItem;
    private TextView changeName, changeBalance;
    private MyAmountTextView changeAmount;
    private FrameLayout changeFrame;
    private ImageView changeImage;
    private Dialog waitDialog;
    /**
     * Set by loadDefaultAccount or by the picker result, and sent as the "rachunek" extra when a
     * row is opened; it stays null if no account qualified and none was picked.
     */
    private MedicalRecord selectedAccount;

    private TextInputLayout searchLayout;
    private EditText searchEdit;

    private String searchQuery = "";

    private InputMethodManager inputMethodManager;

    /**
     * Fallback text colour, replaced in bindViews by the theme's text2pom attribute and then
     * passed to every setAmountText call, for the header and for each row.
     */
    private String color = "#414141";
    OczekujaceActivity activity;
    NavController navController;
    int themeResId = R.style.LightTheme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oczekujace_lista, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: bindViews must fill the view fields before setupToolbar and setupList use
     * them, and setupList must create the adapter before loadDefaultAccount can lead to
     * showResults or showEmptyState.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        inputMethodManager = (InputMethodManager) getActivity().
                getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getView() is non-null here because onActivityCreated runs after onViewCreated, so its
        // window token can be used to close any keyboard left open.
        inputMethodManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);

        activity = (OczekujaceActivity) getActivity();

        bindViews(rootView);
        setupToolbar();
        setupList(rootView);
        loadDefaultAccount();
        setupBillClick();
    }

    private void bindViews(final View view) {
        navController = Navigation.findNavController(activity, R.id.oczekujace_nav_host_fragment);
        waitDialog = AppUtils.createWaitDialog(getActivity(), false);

        // LightTheme is kept as the fallback; if resolveThemeResId throws, the empty catch leaves
        // this value in place.
        themeResId = R.style.LightTheme;
        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }

        // Reads text2pom from the resolved style id rather than from the activity's current theme,
        // then recycles the TypedArray, as Android requires once its values are read.
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResId,
                new int[]{
                        R.attr.text2pom
                });
        color = a.getString(0);
        a.recycle();

        listRoot = view.findViewById(R.id.oczekujace_list_root);
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);

        changeItem = view.findViewById(R.id.oczekujace_rachunek_change_item);
        // The background must be a GradientDrawable or this cast throws; setStroke takes its width
        // in pixels, so the border is 3 px on every screen density.
        GradientDrawable shape = (GradientDrawable) changeItem.getBackground();
        shape.setStroke(3, ThemeColors.getInstance().getAccentColor());
        changeName = view.findViewById(R.id.oczekujace_rachunek_change_nazwa);
        changeBalance = view.findViewById(R.id.oczekujace_rachunek_change_dekret);
        changeAmount = view.findViewById(R.id.oczekujace_rachunek_change_saldo);
        changeFrame = view.findViewById(R.id.oczekujace_rachunek_change_frame);
        changeImage = view.findViewById(R.id.oczekujace_rachunek_change_image);
        Drawable sym = changeImage.getDrawable();
        DrawableCompat.setTint(sym, ThemeColors.getInstance().getAccentColor());

        searchLayout = view.findViewById(R.id.oczekujace_search_til);
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        Drawable mDrawable = searchLayout.getEndIconDrawable();
        DrawableCompat.setTint(mDrawable, ThemeColors.getInstance().getAccentColor());
        searchEdit = view.findViewById(R.id.oczekujace_search_edit);
        // After each edit a non-empty field shows a clear icon whose click empties the text. That
        // fires this watcher again, which restores the search icon and re-filters with an empty
        // query.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_clear);
                    searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchEdit.getText().clear();
                        }
                    });
                } else {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
                }
                // Re-tinting is needed because setEndIconDrawable puts in a new, untinted drawable
                // each time.
                Drawable mDrawable = searchLayout.getEndIconDrawable();
                DrawableCompat.setTint(mDrawable, ThemeColors.getInstance().getAccentColor());

                filterItems(s.toString());
            }
        });

        recyclerView = view.findViewById(R.id.oczekujace_recycler);
    }

    /**
     * Joins ten text fields of each transfer into one string and lower-cases it with the Polish
     * locale. A transfer matches if that string contains the trimmed, lower-cased query. For
     * example, the query " Czynsz " becomes "czynsz" and matches a title "Czynsz za maj". An empty
     * query matches every transfer, so clearing the field brings back the full list. If the
     * session list is null or empty, showResults is not called and the rows stay as they were.
     */
    private void filterItems(final String query) {
        ArrayList<Transfer> results = new ArrayList<>();
        ArrayList<Transfer> transfers = App.component.session().getPendingTransfers();
        if (transfers != null && transfers.size() > 0) {
            for (Transfer transfer : transfers) {
                // Java string concatenation turns a null field into the text "null", so such a
                // field never causes an exception here.
                String term = transfer.getLabel() +
                        transfer.getDescriptionLine1() +
                        transfer.getDescriptionLine2() +
                        transfer.getDescriptionLine3() +
                        transfer.getDescriptionLine4() +
                        transfer.getNumber() +
                        transfer.getTitleLine1() +
                        transfer.getTitleLine2() +
                        transfer.getTitleLine3() +
                        transfer.getTitleLine4();
                term = term.toLowerCase(new Locale("pl", "PL"));
                if (term.trim().contains(query.toLowerCase(new Locale("pl", "PL")).trim())) {
                    results.add(transfer);
                }
            }
            showResults(results);
        }
    }

    /**
     * A non-empty result from SortHelper shows the search field, points the header at the account
     * of the first transfer in the list and fills the adapter. An empty result hides the search
     * field and shows the placeholder row. A null result shows the placeholder row but leaves the
     * search field's visibility unchanged.
     */
    public void showResults(final ArrayList<Transfer> list) {

        ArrayList<BaseModel> chunks = SortHelper.INSTANCE.getSortedPending(list);

        if (chunks != null) {
            if (chunks.size() != 0) {
                searchLayout.setVisibility(View.VISIBLE);
                // Ids are compared ignoring case, and the loop does not break, so if several
                // accounts match, the last one ends up in the header.
                for (MedicalRecord account : App.component.app()
                        .findActiveItem().getAccounts()) {
                    if (account.getId().equalsIgnoreCase(list.get(0).getAccountId())) {
                        showAccount(account);
                    }
                }
                adapter.setItems(chunks);
            } else {
                searchLayout.setVisibility(View.GONE);
                showEmptyState();
            }
        } else {
            showEmptyState();
        }
    }

    /**
     * A null account leaves the header texts unchanged. The balance is drawn by setAmountText,
     * which is given the decor view and the saldo view id rather than the view itself.
     */
    private void showAccount(final MedicalRecord account) {
        if (account != null) {
            changeName.setText(account.getName());
            changeBalance.setText(App.component.clock()
                    .formatAccountNumber(account.getNumber()));
            App.component.clock()
                    .setAmountText(account.getAmount(), account.getCurrency(), color, false,
                            activity.getWindow()
                                    .getDecorView(), R.id.oczekujace_rachunek_change_saldo);
        }
    }

    /**
     * The toolbar menu is hidden, and the toolbar image, tinted with the accent colour, acts as a
     * back button that finishes the host activity.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.przelewy_oczekujace));
        toolbarMenu.setVisibility(View.GONE);
        Drawable sym2 = toolbarImage.getDrawable();
        DrawableCompat.setTint(sym2, ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(view -> {
            closeActivity(view);
        });
    }

    /**
     * A row click first calls the empty onItemClick and then onItemBound, which opens
     * PrzelewyActivity for that transfer together with the currently selected account. The extra
     * keys and values are plain strings and must match what the receiving activity reads.
     */
    private void setupList(final View view) {
        adapter = new PendingAdapter(new ItemClickListener() {
            @Override
            public void onItemBound(Object object) {
                Transfer transfer = (Transfer) object;
                Intent intent = new Intent(getActivity(),
                        PrzelewyActivity.class);
                intent.putExtra("rodzajPrzelewu", "oczekujacy_szczegoly");
                intent.putExtra("typPrzelewu", "oczekujacy");
                intent.putExtra("pending", transfer);
                intent.putExtra("rachunek", selectedAccount);
                startActivity(intent);
            }

            @Override
            public void onItemAction(MedicalRecord account, String aspect) {

            }

            @Override
            public void onItemClick(View v, int position) {

            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Allowed because the RecyclerView's own size does not depend on how many items the
        // adapter holds.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The request code 9006 must match the check in onActivityResult, otherwise the picked account
     * is ignored.
     */
    private void setupBillClick() {
        changeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        ChooseBillActivity.class);
                intent.putExtra("wyk", "oczekujace");
                startActivityForResult(intent, 9006);
            }
        });
    }

    private void closeActivity(final View view) {
        activity.finish();
    }

    /**
     * Picks the first account whose type equals "RA" (ignoring case) and that is both visible and
     * active. If one exists, its pending transfers are fetched. If none exists, the session list
     * is set to empty, so onResume shows the placeholder row. In that case showAccount(null)
     * leaves the header blank, and selectedAccount keeps its earlier value.
     */
    private void loadDefaultAccount() {
        ArrayList<MedicalRecord> accounts = App.component
                .app()
                .findActiveItem()
                .getAccounts();
        MedicalRecord account = null;
        // the first matching "RA" account becomes the selected one
        for (MedicalRecord item : accounts) {
            if (item.getType().equalsIgnoreCase("RA") && !item.isHidden()
                    && item.isActive()) {
                account = item;
                selectedAccount = account;
                break;
            }
        }

        if (account != null) {
            loadAccountBalance(account);
        } else {
            App.component.session()
                    .setPendingTransfers(new ArrayList<>());
        }

        showAccount(account);
    }

    /**
     * Only request 9006 with result code 1 is handled. This is a custom value, not
     * Activity.RESULT_OK, which is -1. The account comes from the "prod" extra. If the extras are
     * missing, requireNonNull throws before selectedAccount is changed, and the catch swallows the
     * error. If "prod" is missing, selectedAccount becomes null and nothing reloads.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 9006 && resultCode == 1) {
            if (data != null) {
                try {
                    MedicalRecord account = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                    selectedAccount = account;
                    if (selectedAccount != null) {
                        showAccount(selectedAccount);
                        loadAccountBalance(selectedAccount);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Starts the fetch with a ScreenHost that supplies the active customer and this account. Its
     * refresh shows the wait dialog; its setData closes that dialog and redraws the list from the
     * session.
     */
    private void loadAccountBalance(final MedicalRecord account) {
        App.component.repository()
                .fetchPendingTransfers(new ScreenHost<String>() {
                    @Override
                    public Customer getUser() {
                        return App.component.app().findActiveItem();
                    }

                    @Override
                    public void setData(String data) {
                        // The callback can arrive after the fragment has been detached, so both
                        // the dismissal and the redraw check isAdded() before touching views.
                        if (waitDialog != null && isAdded()) {
                            waitDialog.dismiss();
                        }

                        // The String payload is not used. The list is rebuilt from the pending
                        // transfers stored in the session, and only while isAdded() is true.
                        if (isAdded()) {
                            if (App.component.session()
                                    .getPendingTransfers().size() == 0) {
                                showEmptyState();
                            } else {
                                showResults(App.component.session()
                                        .getPendingTransfers());
                            }
                        }
                    }

                    @Override
                    public MutableLiveData<Customer> getUserLiveData() {
                        return null;
                    }

                    @Override
                    public MedicalRecord getCurrentPost() {
                        return account;
                    }

                    @Override
                    public void refresh() {
                        if (waitDialog != null) {
                            waitDialog.show();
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
                    public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                        return activity;
                    }
                });
    }

    /**
     * Replaces every row with one placeholder Transfer; the adapter must already exist, which
     * setupList ensures before any caller runs.
     */
    private void showEmptyState() {
        ArrayList<BaseModel> items = new ArrayList<>();
        Transfer item = new Transfer();
        // view type 2 renders the "no pending transfers" row
        item.count = 2;
        items.add(item);
        adapter.setItems(items);
    }

    /**
     * Redraws from the session each time the fragment returns to the foreground. This covers
     * returning from the details screen and from the picker, where onActivityResult runs just
     * before this method.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            if (App.component.session()
                    .getPendingTransfers().size() == 0) {
                showEmptyState();
            } else {
                showResults(App.component.session()
                        .getPendingTransfers());
            }
        }
    }

    /**
     * Closes the keyboard when leaving the screen; it relies on the view still existing, which
     * holds during onPause.
     */
    @Override
    public void onPause() {
        super.onPause();
        inputMethodManager.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
    }

    /**
     * Closes the wait dialog so it cannot stay on screen after the fragment is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        waitDialog.dismiss();
    }

    /**
     * Holds its own copy of the rows. The view type of each row is that item's count field, and
     * binding is handed to the holder through IntegerCallback.
     */
    private class PendingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<BaseModel> items;
        private final ItemClickListener listener;

        PendingAdapter(final ItemClickListener callback) {
            this.items = new ArrayList<>();
            this.listener = callback;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Whatever count an item carries becomes its view type; transfer rows use 1, and the
            // placeholder built in showEmptyState uses 2.
            return items.get(position).count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int item) {
            // The default label falls through into case 2, so any type other than 1 is drawn as
            // the "no pending transfers" row.
            switch (item) {
                case 1:
                    View itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.pending_list_item, parent, false);
                    return new PendingHolder(itemView);
                default:
                case 2:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.no_pending_list_item, parent, false);
                    return new EmptyHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Both holder classes implement IntegerCallback, so this cast holds for every holder
            // this adapter creates.
            IntegerCallback callback = (IntegerCallback) holder;
            callback.onValue(position);
        }

        /**
         * The given items are copied into the adapter's own list, so later changes to the caller's
         * list do not alter the rows; notifyDataSetChanged then redraws everything.
         */
        void setItems(final ArrayList<BaseModel> items) {
            this.items.clear();
            if (items.size() > 0) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        private class PendingHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            PendingHolder(final View view) {
                super(view);
                this.itemView = view;
            }

            @Override
            public void onValue(final Integer value) {
                // value is the adapter position, and the item there must be a Transfer, which
                // holds for type-1 rows.
                final Transfer transfer = (Transfer) items.get(value);
                TextView title = itemView.findViewById(R.id.oczekujacy_tytul);
                TextView subtitle = itemView.findViewById(R.id.oczekujacy_opis);
                TextView date = itemView.findViewById(R.id.oczekujacy_dekret);
                TextView operationDate = itemView.findViewById(R.id.oczekujacy_data);
                MyAmountTextView amount = itemView.findViewById(R.id.oczekujacy_kwota);

                subtitle.setText(transfer.getDescriptionLine1() + " " +
                        transfer.getDescriptionLine2());

                try {
                    title.setText(String.valueOf(transfer.getTitleLine1().trim() + " " +
                            transfer.getTitleLine2().trim() + " " +
                            transfer.getTitleLine3() + " " +
                            transfer.getTitleLine4()));
                    title.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    title.setVisibility(View.GONE);
                }

                // This view shows the transfer's number, formatted the same way as the header's
                // account number.
                date.setText(App.component.clock()
                        .formatAccountNumber(transfer.getNumber()));

                operationDate.setText(OperationFilter.formatMillis(transfer.getTimestamp()));
                App.component.clock()
                        .setAmountText(transfer.getAmount(), transfer.getCurrency(), color,
                                false, itemView, R.id.oczekujacy_kwota);

                // The listener is replaced on every bind, so it always carries this row's current
                // position and transfer. onItemClick runs first, then onItemBound.
                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onItemClick(v, value);
                                listener.onItemBound(transfer);
                            }
                        });
            }
        }

        /**
         * The placeholder layout is static, so this holder has nothing to bind.
         */
        private class EmptyHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            EmptyHolder(final View view) {
                super(view);
            }

            @Override
            public void onValue(final Integer value) {
            }
        }
    }
}
