/*
 * Shows a searchable list of tax forms inside the payments activity and hands the tapped form to
 * the host. When the activity is created, the fragment wires its views, listeners and adapter, and
 * shows a placeholder row. It then fills the list from the item details cached in the app
 * component or, if that cache is empty, asks the repository for them and reads the same cache once
 * the last response result is "OK". Typing in the search field filters the cached allItems by a
 * lowercase substring match. The toolbar image and onAction both navigate to the tax transfer
 * screen, passing the activity's payment.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
import pl.alnedex.mobile2.model.ItemDetails;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyFastScrollingRecyclerView;

/**
 * Implements SimpleCallback only through onAction, which opens the same screen as the toolbar
 * image.
 */
public class PrzelewPodatkowyListaFormularzyFragment extends Fragment implements SimpleCallback {

    /**
     * Set in onViewCreated, which runs before onActivityCreated, so setupViews and setupAdapter
     * get the inflated layout.
     */
    private View rootView;

    PrzelewyActivity activity;

    private FrameLayout toolbarMenu;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private TextInputLayout searchLayout;
    private EditText searchEdit;
    private FrameLayout wrapper;
    private MyFastScrollingRecyclerView recyclerView;
    NavController navController;
    private FormularzAdapter adapter;
    /**
     * Unfiltered source for filterItems; it starts empty, so searching before any items load
     * changes nothing.
     */
    private ArrayList<ItemDetails> allItems = new ArrayList<>();
    private String searchQuery = "";

    /**
     * Replaced in setupViews by the theme's text2pom attribute, read as a string.
     */
    private String accentHex = "#414141";

    private Dialog waitDialog;

    private FormularzSelectionListener listener;

    /**
     * Stays LightTheme whenever the app component's theme lookup throws.
     */
    int themeResId = R.style.LightTheme;

    private InputMethodManager inputMethodManager;
    
    /**
     * Must be implemented by the context this fragment is attached to; it receives the form item
     * the user tapped.
     */
    public interface FormularzSelectionListener {
        void onFormularzSelected(ItemDetails formularz);
    }

    /**
     * The cast throws ClassCastException at attach time if the host context does not implement
     * FormularzSelectionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (FormularzSelectionListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_przelew_podatkowy_lista_formularzy, container, false);

        return view;
    }

    /**
     * The order matters: setupViews must run first because setupListeners and setupAdapter use
     * searchEdit and recyclerView, and showEmptyState needs the adapter. Any exception is only
     * printed, so a failure partway through leaves the screen partly wired.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        try {

            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            activity = (PrzelewyActivity) getActivity();

            setupViews(rootView);
            setupListeners();
            setupAdapter(rootView);

            // Shows the placeholder row right away so the list is not blank while forms load;
            // showItems replaces it once items exist.
            showEmptyState();

            // allItems then refers to the same cached list, so later searches filter what is shown
            // here.
            if (App.component.app().getItemDetails() != null && App.component.app().getItemDetails().size() > 0) {

                showItems(App.component.app().getItemDetails());
                allItems = App.component.app().getItemDetails();
            }
            else
            {
                loadFormularze();
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Joins seven fields of each item and keeps the item if the trimmed, lowercased query is a
     * substring of the result. For example, the query " Pit " becomes "pit" and matches an item
     * titled "PIT-37". An empty query matches every item, so clearing the field shows the full
     * list again.
     */
    private void filterItems(String string) {

        ArrayList<ItemDetails> filteredItems = new ArrayList<>();

        if (allItems != null && allItems.size() > 0) {
            for (ItemDetails item : allItems) {
                String combinedString = item.getTitle() +
                        item.getDescription() +
                        item.getCode() +
                        item.getUrl() +
                        item.getImageUrl() +
                        item.getLabel() +
                        item.getFooter();

                // Both sides are lowercased with the Polish locale and trimmed, so case and
                // surrounding spaces never affect a match.
                if (combinedString.toLowerCase(new Locale("pl", "PL")).trim().contains(string.toLowerCase(new Locale("pl", "PL")).trim())) {
                    filteredItems.add(item);
                }
            }
            // When nothing matches, showItems gets an empty list and falls back to the placeholder
            // row.
            showItems(filteredItems);
        }
    }

    /**
     * Sorts the items through SortHelper before display. A null list, or an empty sorted result,
     * shows the placeholder row instead of an empty list.
     */
    private void showItems(ArrayList<ItemDetails> items) {

        ArrayList<BaseModel> filteredItems = null;

        if (items != null) {
            filteredItems = SortHelper.INSTANCE.getSortedBasketBundles(items);
        }

        if (filteredItems == null || filteredItems.size() == 0) {
            showEmptyState();
        } else {
            adapter.setItems(filteredItems);
        }
    }

    private void onFormularzSelected(ItemDetails formularz) {
        listener.onFormularzSelected(formularz);
    }

    /**
     * Finds the views, resolves the theme, builds the wait dialog and attaches the search text
     * watcher; later setup steps depend on the fields it assigns.
     */
    private void setupViews(View view ) {

        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);

        themeResId = R.style.LightTheme;

        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {
        }

        // Reads the single text2pom attribute from the resolved theme style; the TypedArray must
        // be recycled after reading.
        TypedArray array2 = activity.getTheme().obtainStyledAttributes(themeResId, new int[] {R.attr.text2pom});
        accentHex = array2.getString(0);
        array2.recycle();


        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        searchLayout = view.findViewById(R.id.lista_formularzy_search_til);
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        // The end icon drawable is tinted after it is set, because the custom drawable arrives
        // untinted.
        Drawable icon = searchLayout.getEndIconDrawable();
        DrawableCompat.setTint(icon, ThemeColors.getInstance().getAccentColor());

        searchEdit = view.findViewById(R.id.lista_formularzy_search_edit);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            // Text present switches the end icon to a clear button that empties the field.
            // Emptying the field runs this method again with empty text, which restores the search
            // icon and refilters with "" to show every item.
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
                // Each setEndIconDrawable call installs a fresh drawable, so the tint has to be
                // applied again here.
                Drawable icon = searchLayout.getEndIconDrawable();
                DrawableCompat.setTint(icon, ThemeColors.getInstance().getAccentColor());

                filterItems(s.toString());
            }
        });


        // Shown by the repository callback's refresh and dismissed in its setData.
        waitDialog = AppUtils.createWaitDialog(activity, false);

        wrapper = view.findViewById(R.id.lista_formularzy_wrapper);

        recyclerView = view.findViewById(R.id.lista_formularzy_recycler);

    }

    /**
     * Only onItemBound acts: FormularzViewHolder calls it with the tapped item, which is then
     * forwarded to the host listener.
     */
    private void setupAdapter(View view) {
        adapter = new FormularzAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
            }

            @Override
            public void onItemBound(Object o) {

                ItemDetails object = (ItemDetails) o;

                onFormularzSelected(object);

            }

            @Override
            public void onItemAction(MedicalRecord record, String action) {
            }

        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Lets RecyclerView skip re-measuring its own size when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sets the title, hides the menu and tints the toolbar image, which acts as the control that
     * opens the tax transfer screen.
     */
    private void setupToolbar() {

        toolbarText.setText(getString(R.string.symbol_formularza));
        toolbarMenu.setVisibility(View.GONE);
        Drawable icon = toolbarImage.getDrawable();
        DrawableCompat.setTint(icon, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                // The destination reads the activity's payment from the "payment" key.
                args.putParcelable("payment", activity.getPayment());
                navController.navigate(R.id.action_przelewPodatkowyListaFormularzyFragment_to_przelewPodatkowyFragment, args);

            }
        });

    }

    private void setupListeners() {

        // The cast assumes the search field's background is a GradientDrawable. With focus, the
        // border is 2 px in the accent colour. Without focus, it is 3 px in the theme's strColor
        // and the keyboard is hidden.
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                GradientDrawable gradientDrawable = (GradientDrawable) searchEdit.getBackground();

                int stroke = 2;
                int strokeColor = ThemeColors.getInstance().getAccentColor();

                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    stroke = 3;
                    strokeColor = UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor);
                }

                gradientDrawable.setStroke(stroke, strokeColor);

            }

        });

        // Any change in scroll state hides the keyboard, so scrolling the list dismisses it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });

    }

    /**
     * Replaces every row with a single Payment2 whose count of 2 makes the adapter use the "no
     * forms" layout.
     */
    private void showEmptyState() {
        ArrayList<BaseModel> offlineModel = new ArrayList<>();
        Payment2 pay = new Payment2();
        // any view type other than 1 is shown as the "no forms" row
        pay.count = 2;
        offlineModel.add(pay);
        adapter.setItems(offlineModel);
    }

    /**
     * Results come back through the ScreenHost callback: refresh shows the wait dialog and setData
     * dismisses it. The form list is read from the app component's cache, not parsed from the
     * result string.
     */
    private void loadFormularze() {

        App.component.repository().loadTaxForms(new ScreenHost<String>() {

            @Override
            public void setData(String result) {

                // Skips dismissing when the activity is gone or finishing.
                if (waitDialog != null && activity != null && !activity.isFinishing()) {
                    waitDialog.dismiss();
                }

                if (result != null && !result.trim().equalsIgnoreCase("")) {

                    // Only a non-blank result whose last order response is "OK" updates the list;
                    // any other result leaves the placeholder row in place.
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        showItems(App.component.app().getItemDetails());
                        allItems = App.component.app().getItemDetails();
                    }
                }

            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public void refresh() {
                // Shows the wait dialog only while the activity is not finishing.
                if (waitDialog != null && !getActivity().isFinishing()) {
                    waitDialog.show();
                }
            }

            @Override
            public AppCompatActivity getHostActivity() {

                return (AppCompatActivity) getActivity();
            }

            @Override
            public boolean isActive() {
                return false;
            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Opens the tax transfer screen with the current payment, as the toolbar image does.
     */
    @Override
    public void onAction() {

        Bundle args = new Bundle();
        args.putParcelable("payment", activity.getPayment());
        navController.navigate(R.id.action_przelewPodatkowyListaFormularzyFragment_to_przelewPodatkowyFragment, args);

    }

    /**
     * Holds BaseModel rows and uses each row's count field as its view type: 1 gives a form row
     * and any other value gives the "no forms" row. Binding is delegated to the holder through
     * IntegerCallback.
     */
    private class FormularzAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<BaseModel> items = new ArrayList<>();
        private final ItemClickListener listener;

        FormularzAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            BaseModel item = items.get(position);
            // A row whose count is 1 must be an ItemDetails, because FormularzViewHolder casts it;
            // the placeholder's count of 2 selects EmptyViewHolder.
            return item.count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != 1) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.no_formularz_list_item, parent, false);
                return new EmptyViewHolder(view);
            }
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.formularz_list_item, parent, false);
            return new FormularzViewHolder(view);
        }

        /**
         * Every holder created above implements IntegerCallback, so this cast holds for both view
         * types.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        /**
         * Copies the new rows into the adapter's own list, so later changes to the caller's list
         * do not alter what is shown.
         */
        void setItems(ArrayList<BaseModel> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        private class FormularzViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            FormularzViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            /**
             * Shows the title, fills the second line with the URL but hides it, and on click
             * passes the row at the bound position to onItemBound.
             */
            @Override
            public void onValue(Integer position) {
                ItemDetails item = (ItemDetails) items.get(position);

                TextView name1 = itemView.findViewById(R.id.formularzName1);
                TextView name2 = itemView.findViewById(R.id.formularzName2);
                name1.setText(item.getTitle());
                name2.setText(item.getUrl());
                name2.setVisibility(View.GONE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemBound(items.get(position));
                    }
                });
            }
        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) {
                // Empty view holder doesn't need binding
            }
        }
    }

}
