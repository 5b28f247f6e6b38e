/*
 * Shows the contractors of one group, read from the shared menu sections kept by
 * App.component.app(). onViewCreated reads the group id, starting query and smart-card flag from
 * the arguments. When the matching section has items, it binds the list, adapter, paging scroll
 * listener and search listeners; otherwise it shows only an empty-state card. A search empties the
 * section's items and asks the repository for offset "0", and scrolling to the last row shows a
 * placeholder, waits two seconds and asks for the next offset. Each successful fetch callback
 * re-reads the section into a new adapter, and a tapped row goes to the host activity through
 * ContractorSelectionListener.
 */
package pl.alnedex.mobile2.fragment.contractors;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapters.ContractorAdapter;
import pl.alnedex.mobile2.activities.PaymentActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;
import androidx.core.graphics.drawable.DrawableCompat;

public class ChooseContractorFragment extends Fragment {

    /**
     * Set to the host activity in onAttach; receives the contractor behind a tapped row.
     */
    private ContractorSelectionListener listener;

    private Customer group = null;
    /**
     * Set true by the scroll listener once a page request is queued, and cleared by the fetch
     * callback and by reloadContractors, so a second page is not requested while one is pending.
     */
    boolean loading = false;

    /**
     * Compared with MenuSection ids through Integer.parseInt. It stays empty when no arguments
     * were given, and then onViewCreated binds nothing.
     */
    private String groupId = "";

    /**
     * Copied from the section's visible flag on each load; while it is false, reaching the last
     * row triggers loadMore. A new search sets it back to true.
     */
    private boolean allLoaded = true;
    private boolean smartCard = false;

    private String query = "";
    private String placeholder = "";

    private String textColor = "#414141";

    private RecyclerView recyclerView;
    ContractorAdapter adapter;

    /**
     * Starts empty in onViewCreated and is replaced by the matching section's items whenever that
     * section is loaded.
     */
    private ArrayList<Contractor2> contractors;

    private CardView searchCard;
    private TextInputLayout searchLayout;
    private EditText searchEdit;
    private InputMethodManager inputMethodManager;
    private CardView noContractorCard;
    private FrameLayout recyclerWrapper;

    int theme = R.style.LightTheme;

    /**
     * Builds a new adapter over the current contractors reference each time, so a list replaced by
     * reloadContractors reaches the view. The three-argument constructor is used only when the
     * "czySmartKarta" argument was true.
     */
    private void setupAdapter() {
        adapter = (smartCard) ?
                new ContractorAdapter(new ClickListener(), contractors, true) : new ContractorAdapter(new ClickListener(), contractors);
        recyclerView.setAdapter(adapter);
    }

    private void bindViews(View rootView, boolean result){
        searchCard = rootView.findViewById(R.id.contractor_search_card);
        searchLayout = rootView.findViewById(R.id.contractor_search_til);
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        searchEdit = rootView.findViewById(R.id.contractor_search_edit);
        noContractorCard = rootView.findViewById(R.id.no_contractor);
        recyclerWrapper = rootView.findViewById(R.id.contractor_recycler_wrapper);
        recyclerView = rootView.findViewById(R.id.contractor_recycler_view);
        // With no items, only the no-contractor card is visible; with items, the search card and
        // list wrapper are shown and the card is hidden.
        if(!result) {
            noContractorCard.setVisibility(View.VISIBLE);
            searchCard.setVisibility(View.GONE);
            recyclerWrapper.setVisibility(View.GONE);
        }
        else{
            noContractorCard.setVisibility(View.GONE);
            searchCard.setVisibility(View.VISIBLE);
            recyclerWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets paging and empties the stored items of the matching section, so the reload after the
     * fetch shows only the new results, then requests the first page with offset "0". If groupId
     * is not numeric, parseInt throws, the catch skips the clearing, and the fetch still runs.
     */
    private void searchContractors(String query) {
        this.query = query;
        this.allLoaded = true;
        try {
            if (App.component.app().getMenuSections().size() > 0) {
                for (MenuSection section : App.component.app().getMenuSections()) {
                    if (section.getId() == Integer.parseInt(groupId)) {
                        section.setItems(new ArrayList<Contractor2>());
                    }
                }
            }
        }
        catch (Exception e) {
        }
        loadContractors(groupId, "0", query);
    }

    private void loadContractors(String groupId, String offset, String query) {
        final String querySpaceRemoved = query.replaceAll("\u00A0", "");
        // The anonymous ScreenHost matters here only through setData and getHostActivity; the
        // other members return null or do nothing.
        App.component.repository().fetchRecipients(groupId, offset, querySpaceRemoved, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String group) {
                loading = false;
                // Reloads only when the returned string is non-blank and the session's last
                // response result equals "OK" ignoring case; in any other case only loading is
                // cleared.
                if (group != null && !group.trim().equalsIgnoreCase("")) {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        reloadContractors();
                        loading = false;
                    }
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {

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
                return (AppCompatActivity)getActivity();
            }
        });

    }

    private void notifySelected(Contractor2 contractor) {
        listener.onContractorSelected2(contractor);
    }

    /**
     * Work is posted to the RecyclerView so the insertion happens outside the scroll callback that
     * called loadMore. A null row is appended for two seconds, then removed, and the next page is
     * requested. With 20 real rows the placeholder sits at index 20; after removal size is 20, so
     * the offset sent is "21".
     */
    private void loadMore() {
        recyclerView.post(new Runnable() {
            public void run() {
                // temporary null item while the next page is requested
                contractors.add(null);
                adapter.notifyItemInserted(contractors.size() - 1);

                // Created inside a Runnable posted to the view, so it binds to the main thread's
                // looper and the delayed removal also runs there.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        contractors.remove(contractors.size() - 1);
                        // After removal the size equals the index the placeholder held, which is
                        // the position reported as removed.
                        int scrollPosition = contractors.size();
                        adapter.notifyItemRemoved(scrollPosition);
                        loadContractors(groupId, String.valueOf(contractors.size() + 1), query);
                    }
                }, 2000);
            }
        });
    }

    /**
     * Takes the items and visible flag of the section whose id matches groupId, then builds a new
     * adapter around them. An exception, for example from parsing an empty groupId, ends the
     * method in the catch before the adapter is touched.
     */
    private void reloadContractors() {
        try {
            for (MenuSection section : App.component.app().getMenuSections()) {
                if (section.getId() == Integer.parseInt(groupId) && section.getItems().size() >= 0) {
                        contractors = section.getItems();
                        allLoaded = section.getVisible();
                }
            }
            loading = false;
            setupAdapter();
            adapter.notifyDataSetChanged();
        }
        catch (Exception exception) {
        }
    }

    private void setupListeners() {
        // Tapping the search icon starts a fresh search with the current text.
        searchLayout.setEndIconOnClickListener(v -> {
            searchContractors(searchEdit.getText().toString());
        });
        // The field's background must be a GradientDrawable for this cast. Focus gives a 2 px
        // accent stroke; losing focus hides the keyboard and gives a 3 px stroke in the theme's
        // strColor.
        searchEdit.setOnFocusChangeListener((v, hasFocus) -> {
            int strokeWidth;
            int strokeColor;
            GradientDrawable gd = (GradientDrawable) searchEdit.getBackground();
            if (hasFocus) {
                strokeWidth = 2;
                strokeColor = ThemeColors.getInstance().getAccentColor();
            }
            else {
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(),0);
                strokeWidth = 3;
                strokeColor = UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor);
            }
            gd.setStroke(strokeWidth, strokeColor);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_choose_contractor, container, false);
    }

    /**
     * Maps the tapped position straight into the contractors list; the other ItemClickListener
     * callbacks are ignored.
     */
    private class ClickListener implements ItemClickListener {
        @Override
        public void onItemClick(View v, int position) {
            notifySelected(contractors.get(position));
        }

        @Override
        public void onItemAction(MedicalRecord currentPost, String text) {
        }

        @Override
        public void onItemBound(Object o) {

        }
    }

    public interface ContractorSelectionListener {
        void onContractorSelected2(Contractor2 contractor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement ContractorSelectionListener, or this cast throws
        // ClassCastException when the fragment attaches.
        listener = (ContractorSelectionListener) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any keyboard still open from the previous screen.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        group = App.component.app().findActiveItem();
        contractors = new ArrayList<>();

        try {
            // getPaymentActivity returns null under any other host, so the title is dispatched
            // only under PaymentActivity and the resulting exception is absorbed by the catch.
            getPaymentActivity().dispatchText(getString(R.string.wybor_kontrahenta));
        }
        catch (Exception e) {
        }

        if (getArguments() != null) {
            // When arguments exist, both "grupa" and "query" are read through toString, so both
            // keys need values.
            groupId = getArguments().get("grupa").toString();
            query = getArguments().get("query").toString();
            try {
                smartCard = getArguments().getBoolean("czySmartKarta");
            }
            catch (Exception e) {
                e.printStackTrace();
                smartCard = false;
            }
        }
        try {

            // Binding happens only for a non-blank group id and a non-empty section list. A
            // matching section with no items shows the empty card, and when no section matches, no
            // views are bound at all.
            if (!groupId.trim().equalsIgnoreCase("") && App.component.app().getMenuSections().size() > 0) {
                for (MenuSection section : App.component.app().getMenuSections()) {
                    if (section.getId() == Integer.parseInt(groupId)) {
                        if (section.getItems().size()>0){
                            contractors = section.getItems();
                            allLoaded = section.getVisible();
                            bindViews(view, true);
                            setupAdapter();
                            setupScrollListener();
                            setupListeners();
                        } else {
                            bindViews(view, false);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private PaymentActivity getPaymentActivity()
    {
        return (getActivity() instanceof PaymentActivity) ? (PaymentActivity)getActivity() : null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * When the shown group is the cross-group search section with id -99, its stored items are
     * emptied on every resume; the contractors reference taken in onViewCreated is not changed
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (groupId.trim().equalsIgnoreCase("-99") && App.component.app().getMenuSections().size() > 0) {
                for (MenuSection section : App.component.app().getMenuSections()) {
                    if (section.getId() == Integer.parseInt(groupId)) {
                        section.setItems(new ArrayList<Contractor2>());
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * A page is requested only when more data exists, no request is pending, and the last visible
     * position is the last index. For example, with 20 rows, seeing position 19 triggers it.
     * loading is set right after loadMore queues its work.
     */
    private void setupScrollListener () {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (!allLoaded && !loading && linearLayoutManager != null && linearLayoutManager.findLastVisibleItemPosition() == contractors.size() - 1) {
                    loadMore();
                    loading = true;
                }
            }
        });
    }
}
