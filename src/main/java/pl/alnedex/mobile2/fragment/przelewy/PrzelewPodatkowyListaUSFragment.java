/*
 * Shows a searchable list of tax offices for a tax transfer and hands the tapped office to the
 * host activity. onAttach takes the host context as the selection listener. onActivityCreated then
 * binds views, installs the adapter with a placeholder row and reads the form symbol from the
 * arguments. It either reuses the app-level tax contractor cache or asks the repository to load
 * offices, which shows a wait dialog until the result arrives. Typing in the search field
 * refilters the held office list. The toolbar image and onAction both navigate back to the tax
 * transfer form with the activity's current payment.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.Context;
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

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.model.TaxContractor;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyFastScrollingRecyclerView;

/**
 * Fragment that also serves as a SimpleCallback, whose onAction performs the same back navigation
 * as the toolbar image.
 */
public class PrzelewPodatkowyListaUSFragment extends Fragment implements SimpleCallback {

    NavController navController;
    PrzelewyActivity activity;

    /**
     * Set in onAttach by casting the host context, so a host that does not implement
     * OfficeSelectionListener fails with ClassCastException on attach.
     */
    private OfficeSelectionListener listener;

    public interface OfficeSelectionListener {
        void onTaxOfficeSelected(TaxContractor taxOffice);
    }

    /* UI */
    private View rootView;
    private FrameLayout wrapper;
    private MyFastScrollingRecyclerView recyclerView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private TextInputLayout searchLayout;
    private EditText searchEdit;

    private Dialog waitDialog;
    private OfficeAdapter adapter;
    private InputMethodManager inputMethodManager;

    /**
     * Unfiltered source list that filterOffices searches; it starts empty and is replaced by the
     * app cache whenever offices are shown from the cache or after a successful load.
     */
    private ArrayList<TaxContractor> offices = new ArrayList<>();
    private String searchText = "";
    /**
     * Overwritten in bindViews with the theme's text2pom attribute.
     */
    private String textColor = "#414141";
    /**
     * Falls back to LightTheme when resolving the clock's theme throws in bindViews.
     */
    int themeResId = R.style.LightTheme;
    /**
     * Form symbol from the "symbol_formularza" argument; a blank value sends the user back instead
     * of loading.
     */
    private String formSymbol = "";

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_przelew_podatkowy_lista_u_s, container, false);
    }

    @Override
    public void onAction() {
        Bundle b = new Bundle();
        // The payment is re-sent as a Parcelable so the tax transfer form can show it again after
        // returning.
        b.putParcelable("payment", activity.getPayment());
        navController.navigate(R.id.action_przelewPodatkowyListaUSFragment_to_przelewPodatkowyFragment, b);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement OfficeSelectionListener.
        listener = (OfficeSelectionListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only stored here; all binding waits for onActivityCreated, which reads this root.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The whole setup sits in one try, so any exception is printed and the remaining steps are
        // skipped.
        try {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides any keyboard left open from the previous screen.
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            activity = (PrzelewyActivity) getActivity();
            // bindViews must run first because setupSearchFocus and setupAdapter use searchEdit
            // and recyclerView, which it assigns.
            bindViews(rootView);
            setupSearchFocus();
            setupAdapter(rootView);
            // The placeholder row is shown before data arrives, so the list is never blank while
            // loading.
            showEmptyState();


            // Without arguments nothing is loaded and the placeholder remains.
            if (getArguments() == null) {
                return;
            }

            try {
                formSymbol = getArguments().getString("symbol_formularza");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Normalised so the trim below cannot throw on a missing argument.
            if (formSymbol == null) {
                formSymbol = "";
            }
            if (!formSymbol.trim().equalsIgnoreCase("")) {
                // The cache is read without the symbol: null or empty triggers a load, and a
                // non-empty list is shown directly whatever symbol was passed.
                if (App.component.app().getTaxContractors() == null) {
                    loadOffices(formSymbol);
                } else {
                    if (App.component.app().getTaxContractors().size() > 0) {
                        showOffices(App.component.app().getTaxContractors());
                        offices = App.component.app().getTaxContractors();
                    } else {
                        loadOffices(formSymbol);
                    }
                }
            } else {
                activity.onBackPressed();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests offices for the given symbol with an empty second argument. Only setData, refresh
     * and getHostActivity act on the callback; the rest return null or false.
     */
    private void loadOffices(String symbolUrzedu) {
        App.component.repository().loadTaxOffices(symbolUrzedu, "", new ScreenHost<String>() {
            @Override
            public void setData(String s) {
                // Dismissal is skipped when the activity is gone or finishing.
                if (waitDialog != null) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        waitDialog.dismiss();
                    }
                }
                // Offices are shown only for a non-blank response string whose session last result
                // equals "OK", ignoring case. They are read from the app cache rather than from s.
                if (s != null && !s.trim().equalsIgnoreCase("")) {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        showOffices(App.component.app().getTaxContractors());
                        offices = App.component.app().getTaxContractors();
                    }
                }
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
            public void refresh() {
                // Called to show the wait dialog while the request runs; setData dismisses it.
                if (waitDialog != null) {
                    if (!getActivity().isFinishing()) {
                        waitDialog.show();
                    }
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
                return (AppCompatActivity) getActivity();
            }
        });
    }

    /**
     * Joins code, name, account number and city into one string and lowercases it with the Polish
     * locale, then keeps offices whose string contains the trimmed, lowercased filter. For
     * example, the filter "Kra" becomes "kra", which matches city "Kraków" via "kraków". An empty
     * filter keeps every office because every string contains "". The fields are joined with no
     * separator, so a match can span two fields. When offices is null or empty the display is left
     * unchanged.
     */
    private void filterOffices(String filterText) {
        ArrayList<TaxContractor> filtered = new ArrayList<>();
        ArrayList<TaxContractor> funds = offices;
        if (funds != null) {
            if (funds.size() > 0) {
                for (TaxContractor u : funds) {
                    String badRecordName = String.valueOf(u.getCode() + u.getName() + u.getAccountNumber() + u.getCity())
                            .toLowerCase(new Locale("pl", "PL")).trim();
                    if (badRecordName.contains(filterText.toLowerCase(new Locale("pl", "PL")).trim())) {
                        filtered.add(u);
                    }
                }
                showOffices(filtered);
            }
        }
    }

    /**
     * The parameter shadows the field; sorting through SortHelper turns the offices into BaseModel
     * rows, and a null or empty result shows the placeholder instead.
     */
    private void showOffices(ArrayList<TaxContractor> offices) {
        ArrayList<BaseModel> list = null;
        if (offices != null) {
            list = SortHelper.INSTANCE.getSortedBasketLabels(offices);
        } else {
            list = null;
        }

        if (list == null || list.size() == 0) {
            showEmptyState();
        } else {
            adapter.setItems(list);
        }
    }

    private void selectOffice(TaxContractor item) {
        listener.onTaxOfficeSelected(item);
    }

    private void bindViews(View root) {

        // The nav controller is looked up on the activity's nav host, so the activity must already
        // be set.
        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);

        themeResId = R.style.LightTheme;
        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {
        }
        // The TypedArray is recycled right after reading, as the framework requires.
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        toolbarImage = root.findViewById(R.id.new_toolbar_image);
        toolbarText = root.findViewById(R.id.new_toolbar_text);
        toolbarMenu = root.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        searchLayout = root.findViewById(R.id.lista_urzedow_search_til);

        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);

        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());

        searchEdit = root.findViewById(R.id.lista_urzedow_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The end icon switches between search and clear. The clear icon empties the
                // field, which fires this watcher again and restores the search icon.
                if (s.length() > 0) {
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
                // Tint is reapplied because setting a new end icon drawable replaces the tinted
                // one.
                DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
                // Each change filters from the full offices list, so deleting characters widens
                // the results again.
                filterOffices(s.toString());
            }
        });

        // Created here so loadOffices can show and dismiss it.
        waitDialog = AppUtils.createWaitDialog(activity, false);
        wrapper = root.findViewById(R.id.lista_urzedow_wrapper);
        recyclerView = root.findViewById(R.id.lista_urzedow_recycler);
    }

    private void setupAdapter(View root) {
        // Only onItemBound does anything; the adapter calls it from a row click with the tapped
        // item, which is forwarded to the listener.
        adapter = new OfficeAdapter(new ItemClickListener() {
            @Override
            public void onItemAction(MedicalRecord item, String action) {

            }

            @Override
            public void onItemClick(View view, int index) {

            }

            @Override
            public void onItemBound(Object object) {
                TaxContractor item = (TaxContractor) object;
                selectOffice(item);
            }
        });


        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Fixed size is declared because item changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        toolbarText.setText(getString(R.string.wybierz_urzad_skarbowy));
        // The toolbar menu is hidden on this screen.
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                b.putParcelable("payment", activity.getPayment());
                navController.navigate(R.id.action_przelewPodatkowyListaUSFragment_to_przelewPodatkowyFragment, b);
            }
        });
    }

    /**
     * On focus, the search background gets a 2 px accent stroke. On blur, the keyboard hides and a
     * 3 px stroke in the theme's strColor is set. The cast requires the edit's background to be a
     * GradientDrawable.
     */
    private void setupSearchFocus() {
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                GradientDrawable shape = (GradientDrawable) searchEdit.getBackground();
                if (hasFocus) {
                    shape.setStroke(2, ThemeColors.getInstance().getAccentColor());
                } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    shape.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                }
            }
        });
        // Any scroll state change, including the start of a drag, hides the keyboard so results
        // are not covered.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    /**
     * A single Payment2 with count 2 becomes view type 2, which falls to the default branch and
     * inflates the no-items layout.
     */
    private void showEmptyState() {
        ArrayList<BaseModel> items = new ArrayList<>();
        Payment2 payment = new Payment2();
        payment.count = 2;
        items.add(payment);
        adapter.setItems(items);
    }

    /**
     * Renders BaseModel rows and picks each row's layout from the model's count field; every
     * holder binds itself through IntegerCallback.
     */
    private class OfficeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ItemClickListener listener;
        private final ArrayList<BaseModel> items = new ArrayList<>();

        OfficeAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            // The count field doubles as the view type: 1 is an office row, and any other value is
            // the empty row.
            return items.get(position).count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                // Type 1 rows bind through ItemViewHolder, which casts the model to TaxContractor.
                case 1: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.formularz_list_item, parent, false);
                    return new ItemViewHolder(view);
                }
                default: {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_formularz_list_item, parent, false);
                    return new EmptyViewHolder(view);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Both holder classes implement IntegerCallback, so binding is just passing the
            // position.
            IntegerCallback viewHolder = (IntegerCallback) holder;
            viewHolder.onValue(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the given rows into the adapter's own list and redraws everything.
         */
        void setItems(ArrayList<BaseModel> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            ItemViewHolder(View view) {
                super(view);
                itemView = view;
            }

            @Override
            public void onValue(Integer position) {
                TaxContractor item = (TaxContractor) items.get(position);

                TextView name1 = itemView.findViewById(R.id.formularzName1);
                TextView name2 = itemView.findViewById(R.id.formularzName2);

                // Name and city share one line; the account number is set on the second view but
                // hidden.
                name1.setText(item.getName() + " " + item.getCity());
                name2.setText(item.getAccountNumber());
                name2.setVisibility(View.GONE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is captured at bind time, and the click reports whatever
                        // item sits at that index when tapped.
                        listener.onItemBound(items.get(position));
                    }
                });

            }
        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {


            /**
             * The empty row is static, so there is nothing to bind.
             */
            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) {
            }
        }

    }

}
