/*
 * Lists contractor groups, taken from the shared menu sections kept by App.component.app(), and
 * passes a tapped group with an empty query to the host through ContractorGroupSelectionListener.
 * onViewCreated copies every section into the list and binds the list, adapter, paging and search
 * listeners when any exist, otherwise it shows an empty-group card. An optional "hideSearch"
 * argument hides the search card. A search does not filter groups: it makes sure a section with id
 * -99 exists with no items and hands a -99 section plus the query to the host. Scrolling to the
 * last row shows a placeholder, waits two seconds and loads the next page, after which the
 * adapter's items are refilled from the current sections.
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
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapters.ContractorGroupAdapter;
import pl.alnedex.mobile2.activities.ContractorActivity;
import pl.alnedex.mobile2.activities.PaymentActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.MenuSection;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.UiHelpers;
import androidx.core.graphics.drawable.DrawableCompat;

public class ChooseContractorGroupFragment extends Fragment implements SimpleCallback {

    /**
     * Set to the host activity in onAttach; receives the tapped group or the search request.
     */
    private ContractorGroupSelectionListener listener;

    private Customer account = null;
    /**
     * Set true once a page request is queued and cleared in reloadGroups, so a second page is not
     * requested while one is pending.
     */
    boolean loading = false;

    /**
     * Copied from App.component.app().isAllLoaded(); while it is false, reaching the last row
     * triggers loadMore.
     */
    private boolean allLoaded = true;
    private boolean hideSearch = false;

    private String query = "";

    private String textColor = "#414141";

    private RecyclerView recyclerView;
    ContractorGroupAdapter adapter;

    private ArrayList<MenuSection> groups;

    private View noResultsView;
    private CardView searchCard;
    private TextInputLayout searchLayout;
    private EditText searchEdit;
    private InputMethodManager inputMethodManager;
    private CardView noContractorGroupCard;
    private FrameLayout recyclerWrapper;

    int theme = R.style.LightTheme;

    /**
     * With no groups, only the empty-group card shows. With groups, the search card and list show,
     * but the search card stays hidden when hideSearch was passed.
     */
    private void bindViews(View rootView, boolean result){
        searchCard = rootView.findViewById(R.id.contractor_group_search_card);
        searchLayout = rootView.findViewById(R.id.contractor_group_search_til);
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        searchEdit = rootView.findViewById(R.id.contractor_group_search_edit);
        noContractorGroupCard = rootView.findViewById(R.id.no_contractor_group);
        noResultsView = LayoutInflater.from(getActivity()).inflate(R.layout.no_search_results_view, null, false);
        recyclerWrapper = rootView.findViewById(R.id.contractor_group_recycler_wrapper);
        recyclerView = rootView.findViewById(R.id.contractor_group_recycler_view);
        if(!result) {
            noContractorGroupCard.setVisibility(View.VISIBLE);
            searchCard.setVisibility(View.GONE);
            recyclerWrapper.setVisibility(View.GONE);
        }
        else{
            noContractorGroupCard.setVisibility(View.GONE);
            searchCard.setVisibility(View.VISIBLE);
            recyclerWrapper.setVisibility(View.VISIBLE);
        }
        if(hideSearch && result) {
            searchCard.setVisibility(View.GONE);
        }
    }

    /**
     * Any existing -99 section has its items emptied; if none exists, a new one is appended to the
     * shared sections. The section passed to the host is always the newly built object, even when
     * an existing -99 entry was found and cleared.
     */
    private void showAllContractors(String query) {
        // group -99 holds the results of a search across all groups
        MenuSection section = new MenuSection(-99, "", "");
        boolean isSectionPresent = false;
        for (MenuSection eachSection : App.component.app().getMenuSections()) {
            if (eachSection.getId() == -99) {
                eachSection.setItems(new ArrayList<Contractor2>());
                isSectionPresent = true;
            }
        }
        if (!isSectionPresent) {
            App.component.app().getMenuSections().add(section);
        }
        notifySelected(section, query);
    }

    private void loadGroups(String numer, String last) {
        // loadMore passes the next offset (size + 1) and "true" as the two strings.
        App.component.repository().loadContractorGroups(numer, last, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }
            @Override
            public void setData(String group) {
                // Reloads only when the returned string is non-blank and the session's last
                // response result equals "OK" ignoring case.
                if (group != null && !group.trim().equalsIgnoreCase("")) {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        reloadGroups();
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

    private void notifySelected(MenuSection group, String query) {
        listener.onContractorGroupSelected(group, query);
    }

    private PaymentActivity getPaymentActivity()
    {
        return (getActivity() instanceof PaymentActivity) ? (PaymentActivity)getActivity() : null;
    }

    private ContractorActivity getContractorActivity()
    {
        return (getActivity() instanceof ContractorActivity) ? (ContractorActivity)getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_choose_contractor_group, container, false);
    }

    @Override
    public void onAction() {
        // Acts only when the host is a ContractorActivity.
        if (getContractorActivity() != null) {
            Navigation.findNavController(getActivity(), R.id.my_nav_host_contractor_fragment);
        }
    }

    private class ClickListener implements ItemClickListener {
        @Override
        public void onItemClick(View v, int position) {
            // An empty query marks a plain group tap, as opposed to the search path, which sends
            // the typed text.
            notifySelected(groups.get(position), "");
        }

        @Override
        public void onItemAction(MedicalRecord currentPost, String text) {
        }

        @Override
        public void onItemBound(Object o) {

        }
    }

    public interface ContractorGroupSelectionListener{
        void onContractorGroupSelected(MenuSection group, String query);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ContractorGroupSelectionListener, or attaching throws
        // ClassCastException.
        listener = (ContractorGroupSelectionListener) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        account = App.component.app().findActiveItem();
        groups = new ArrayList<>();

        // The same title string is sent to whichever supported host is present: dispatchText under
        // PaymentActivity, setTitle under ContractorActivity.
        if (getPaymentActivity() != null)
            getPaymentActivity().dispatchText(getString(R.string.wybierz_grupe_kontrahentow));
        if (getContractorActivity() != null)
            getContractorActivity().setTitle(getString(R.string.wybierz_grupe_kontrahentow));

        if (getArguments() != null) {
            hideSearch = getArguments().getBoolean("hideSearch", false);
        }

        try {
            if (App.component.app().getMenuSections().size() > 0) {
                // The binding and setup calls run once per section inside this loop. With three
                // sections, the last adapter built sees all three groups, and three scroll
                // listeners are registered; the first to fire sets loading, which stops the
                // others.
                for (MenuSection section : App.component.app().getMenuSections()) {
                    groups.add(section);
                    allLoaded = App.component.app().isAllLoaded();
                    bindViews(view,true);
                    setupAdapter();
                    setupScrollListener();
                    setupListeners();
                }
            }
            else {
                bindViews(view,false);
            }
        }
        catch (Exception exception) {
        }
    }

    private void setupAdapter() {
        // Builds the adapter over the groups list filled in onViewCreated.
        adapter = new ContractorGroupAdapter(new ClickListener(), groups);
        recyclerView.setAdapter(adapter);
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // A page is requested only when more groups exist, no request is pending, and the
                // last visible position is the last index. For example, with 10 groups, seeing
                // position 9 triggers it.
                if (!allLoaded && !loading && linearLayoutManager != null && linearLayoutManager.findLastVisibleItemPosition() == groups.size() - 1) {
                    loadMore();
                    loading = true;
                }
            }
        });
    }

    /**
     * Clears the adapter's own items and refills them with every current section, then refreshes
     * the view and the allLoaded flag. The groups field is not changed here.
     */
    private void reloadGroups() {
        try {
            if (App.component.app().getMenuSections().size() >= 0) {
                ArrayList<MenuSection> loaded = new ArrayList<>();
                for (MenuSection section : App.component.app().getMenuSections()) {
                    loaded.add(section);
                    allLoaded = App.component.app().isAllLoaded();

                }
                adapter.items.clear();
                adapter.items.addAll(loaded);
                adapter.notifyDataSetChanged();
                loading = false;
            }
        }
        catch (Exception exception) {
        }
    }

    private void loadMore() {
        // Work is posted to the RecyclerView so the insertion happens outside the scroll callback.
        // A null row is appended for two seconds, then removed, and loadGroups is called. With 10
        // groups the placeholder sits at index 10; after removal size is 10, so the offset sent is
        // "11".
        recyclerView.post(new Runnable() {
            public void run() {
                // temporary null item while the next page is requested
                groups.add(null);
                adapter.notifyItemInserted(groups.size() - 1);

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        groups.remove(groups.size() - 1);
                        // After removal the size equals the index the placeholder held, which is
                        // the position reported as removed.
                        int scrollPosition = groups.size();
                        adapter.notifyItemRemoved(scrollPosition);
                        loadGroups(String.valueOf(groups.size() + 1), "true");
                    }
                }, 2000);
            }
        });
    }

    private void setupListeners() {
        searchLayout.setEndIconOnClickListener(v -> {
            // Tapping the search icon sends the typed text into the cross-group search instead of
            // filtering this list.
            showAllContractors(searchEdit.getText().toString());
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
}
