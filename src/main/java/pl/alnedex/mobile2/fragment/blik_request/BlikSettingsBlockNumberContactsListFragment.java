/*
 * Lists contacts from the "contactsList" argument so the user can choose a number to block, with a
 * search box that filters them. showContacts converts the list with clock().toBaseList; an empty
 * list hides the search and shows a single placeholder row. Each keystroke calls filterContacts,
 * which matches the query against a contact's lowercased fields, refreshes the adapter and adds or
 * removes the "no results" view in the wrapper. Tapping a contact opens the main block-number
 * screen with that contact under "contact". ContactsAdapter chooses row layouts from each item's
 * count field.
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikSettingsBlockPhoneActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.DefinedHeader;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.view.MySearchView;

public class BlikSettingsBlockNumberContactsListFragment extends Fragment implements SearchView.OnQueryTextListener {

    private MySearchView searchView;
    private FrameLayout recyclerWrapper;
    private View emptyView;
    private ContactsAdapter adapter;
    BlikSettingsBlockPhoneActivity activity;

    private View rootView;
    /**
     * Set from the arguments; when it is null, filterContacts searches App's primary favorites
     * instead.
     */
    private ArrayList<Favorite> contacts;

    String query="";

    /**
     * Tapping anywhere on the search view toggles it between iconified and expanded.
     */
    private void setupSearchClick() {
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                searchView.setIconified(!searchView.isIconified());
            }
        });
    }

    /**
     * Removes any existing copy first, so emptyView is never added twice; adding a view that
     * already has a parent would throw IllegalStateException.
     */
    private void toggleEmptyView(boolean show) {

        int index = recyclerWrapper.indexOfChild(emptyView);
        if (index != -1) {
            recyclerWrapper.removeViewAt(index);
        }
        if (show) {
            recyclerWrapper.addView(emptyView);
        }
    }
    private void initViews(View view) {
        searchView = view.findViewById(R.id.blik_settings_block_contacts_search_view);
        recyclerWrapper = view.findViewById(R.id.blik_settings_block_contacts_recycler_wrapper);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.szukaj));
        // Inflated without a parent and kept detached until toggleEmptyView adds it.
        emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.no_search_results_view, null, false);
    }



    private void setupRecycler(View view) {

        // onItemClick does nothing; navigation happens in onItemBound, which ContactViewHolder
        // calls on each click right after onItemClick.
        ItemClickListener itemListener = new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemBound(Object item) {
                try {


                    Favorite contact = (Favorite) item;
                    Bundle bundle = new Bundle();

                    bundle.putParcelable("contact", contact);

                    // A failed cast or navigation is only printed, and the list stays on screen.
                    NavController controller = Navigation.findNavController(getActivity(), R.id.my_nav_host_blik_settings_block_number_fragment);

                    controller.navigate(R.id.action_blikSettingsBlockNumberContactsListFragment_to_blikSettingsBlockNumberMainFragment, bundle);

                }
                catch (Exception e){
                    e.printStackTrace();
                }


            }

            @Override
            public void onItemAction(MedicalRecord data, String message) {

            }
        };
        adapter = new ContactsAdapter(itemListener);

        RecyclerView recyclerView = view.findViewById(R.id.blik_settings_block_contacts_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }


    /**
     * The single Favorite has count 2, which getItemViewType returns, so the adapter falls to its
     * default case and inflates no_contact_list_item.
     */
    private void showNoContactsHeader(){

        ArrayList<BaseModel> items = new ArrayList<>();

        Favorite header = new Favorite();
        header.count = 2;

        items.add(header);
        adapter.setItems(items);
    }

    /**
     * Concatenates phone (spaces removed), name, first name, last name and description, all
     * lowercased in the pl-PL locale, and keeps a contact whose text contains the trimmed,
     * lowercased query. Example: phone "600 100 200" and query " 600100" give "600100200…"
     * containing "600100", so it matches; an empty query matches every contact. No separators are
     * used, so a query can span two fields.
     */
    private void filterContacts(String query) {

        ArrayList<Favorite> filteredContacts = new ArrayList<>();

        ArrayList<Favorite> srcList;

        if (contacts == null) {
            srcList = App.component.app().getPrimaryFavorites();

        } else {
            srcList = contacts;
        }

        // A null or empty source leaves the adapter unchanged, and the empty view is shown.
        if (srcList!=null && srcList.size() > 0) {

            for (Favorite contact : srcList) {

                String info = (contact.getPhone().toLowerCase(new Locale("pl", "PL")).replace(" ", "") + contact.getName().toLowerCase(new Locale("pl", "PL")) + contact.getFirstName().toLowerCase(new Locale("pl", "PL")) + contact.getLastName().toLowerCase(new Locale("pl", "PL")) + contact.getDescription().toLowerCase(new Locale("pl", "PL")).trim());
                query = query.toLowerCase(new Locale("pl", "PL")).trim();
                if (info.contains(query)) {
                    filteredContacts.add(contact);
                }
            }

            // The adapter receives the filtered list even when it is empty; the empty view below
            // covers that case.
            adapter.setItems(App.component.clock().toBaseList(filteredContacts));
        }

        toggleEmptyView(filteredContacts.size() == 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_blik_settings_block_number_contacts_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView=view;

        initViews(view);

        activity = (BlikSettingsBlockPhoneActivity) getActivity();

        setupRecycler(view);

        setupSearchClick();

        try {
            if (getArguments() != null) {
                // Without arguments nothing is shown and the search view stays visible.
                contacts = getArguments().getParcelableArrayList("contactsList");
                showContacts(contacts);
            }

        }  catch (Exception e) {
            e.printStackTrace();
            if (activity != null) {
                activity.finish();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onQueryTextSubmit(String query_) {
        return false;
    }


    /**
     * Filters on every text change; returning false leaves the SearchView's default handling in
     * place.
     */
    @Override
    public boolean onQueryTextChange(String query_) {
        filterContacts(query_);
        return false;
    }
    /**
     * Rows are bound by position: each holder implements IntegerCallback and reads its item from
     * this adapter's list.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



        private final ArrayList<BaseModel> items = new ArrayList<>();
        private final ItemClickListener listener;



        ContactsAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the item's count field: 0 inflates a header, 1 a contact row, and
            // any other value the no-contact placeholder.
            return items.get(position).count;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 0:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_header_item, parent, false);
                    return new HeaderViewHolder(view);
                case 1:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_list_item, parent, false);
                    return new ContactViewHolder(view);
                default:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_contact_list_item, parent, false);
                    return new NoContactViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }


        /**
         * Copies the given elements into the adapter's own list, so later changes to the caller's
         * list are not seen until setItems is called again.
         */
        void setItems(ArrayList<BaseModel> newItems) {
            items.clear();
            items.addAll(newItems);

            // redraw the list
            notifyDataSetChanged();
        }

        private class ContactViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            private final View itemView;

            ContactViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            @Override
            public void onValue(final Integer position) {

                // The position is captured at bind time, and the click listener is replaced on
                // each bind, so a click reports the contact bound last.
                final Favorite contact = (Favorite) items.get(position);
                TextView nameText = itemView.findViewById(R.id.name_text);
                TextView numberText = itemView.findViewById(R.id.number_text);
                ImageView imageView = itemView.findViewById(R.id.contact_image);

                nameText.setText(contact.getName());
                // Shown as "+", the code, a space, then the description; code "48" and description
                // "600100200" give "+48 600100200".
                numberText.setText("+"+contact.getCode()+" "+contact.getDescription());
                // INVISIBLE hides the image but keeps its space in the row layout.
                imageView.setVisibility(View.INVISIBLE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, position);

                        listener.onItemBound(contact);
                    }
                });
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            HeaderViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer item) {

                // Items of view type 0 must be DefinedHeader instances, or this cast throws.
                DefinedHeader header = (DefinedHeader) items.get(item);


                TextView title = itemView.findViewById(R.id.titleTextView);
                TextView counter = itemView.findViewById(R.id.counterTextView);
                title.setText(header.getTitle());

                counter.setText(header.getCounter());


            }
        }


        private class NoContactViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            NoContactViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The placeholder layout has nothing to bind.
             */
            @Override
            public void onValue(Integer item) {

            }
        }
    }


    /**
     * Hides the keyboard and drops view references; onViewCreated builds a new adapter through
     * setupRecycler.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        activity.hideSoftInput(false);


        searchView = null;
        recyclerWrapper = null;
        emptyView = null;
        adapter = null;

        rootView=null;
    }

    /**
     * A non-empty list shows the search view and fills the adapter; an empty one hides the search
     * view and shows the placeholder row. A null result from toBaseList shows the placeholder and
     * leaves the search view as it was.
     */
    public void showContacts(ArrayList<Favorite> contacts) {

        ArrayList<BaseModel> items = App.component.clock().toBaseList(contacts);
        if (items!=null){
            if (items.size() == 0) {
                searchView.setVisibility(View.GONE);
            } else {
                searchView.setVisibility(View.VISIBLE);
                adapter.setItems(items);
                return;
            }
        }
        showNoContactsHeader();

    }

}
