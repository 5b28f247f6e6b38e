/*
 * Shows the contacts that a BLIK payment request can be sent to, with a search field that filters
 * them. onViewCreated finds the views, sets up the list and listeners, picks the label from the
 * active user's contact-marking flag and reads an optional query from the arguments. onResume then
 * either fetches contacts through the repository (non-empty query) or shows the app's primary
 * favorites. Tapping a contact row copies its phone, prefix and name into the host activity's
 * request and navigates to the add-request screen. Typing in the search field rebuilds the list
 * and shows or hides a no-results view inside recyclerWrapper.
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.activities.BlikSettingsOtherActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.DefinedHeader;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.view.MySearchView;
import pl.alnedex.mobile2.view.MyTextView;

public class BlikRequestContactsListFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Host activity, assigned in onViewCreated and read by the click callbacks, which only run
     * after that point.
     */
    BlikPaymentRequestActivity activity;

    private FrameLayout recyclerWrapper;
    private MyTextView labelView;
    private ContactsAdapter adapter;
    private View noResultsView;
    private MySearchView searchView;
    private MyTextView settingsView;
    /**
     * Read only by filterContacts; when it is null the filter searches the app's primary favorites
     * instead.
     */
    private ArrayList<Favorite> contacts;
    private View rootView;

    /**
     * Starts empty, so with no "contactsListString" argument onResume shows the cached favorites
     * instead of fetching.
     */
    String searchQuery = "";

    /**
     * Binds all click listeners
     */
    private void bindListeners() {
        // This row is made visible only when contact marking is disabled, letting the user open
        // the settings screen to turn it on.
        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, BlikSettingsOtherActivity.class);
                startActivity(intent);
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the iconified state so a tap anywhere on the search view expands it, or
                // collapses it when it is already open.
                searchView.setIconified(!searchView.isIconified());
            }
        });
    }

    /**
     * Loads P2P contacts list for current user
     */
    private void loadContacts(String mobile, String prefix) {
        // The fetched string passed to setData is ignored; once the fetch completes, the list is
        // read back from the app's primary favorites.
        App.component.repository().fetchContacts(mobile, prefix, new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data) {
                // Skips a response that arrives after the fragment has been detached, so it does
                // not call getString or the adapter without an attached activity.
                if (!isAdded()) {
                    return;
                }

                // An empty favorites list becomes a single empty-state row instead of an empty
                // list.
                if (App.component.app().getPrimaryFavorites().size() == 0) {
                    showEmptyState();
                } else {
                    showContacts(App.component.app().getPrimaryFavorites());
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
                // Gives the repository the list wrapper as the container view for this request.
                return recyclerWrapper;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
				// The cast throws ClassCastException if the fragment is hosted by any other
				// activity.
				return (BlikPaymentRequestActivity) getActivity();
            }
        });
    }

    /**
     * Shows or hides no results view
     */
    private void updateNoResultsView(boolean add) {
        // Removes any existing copy before adding, because addView throws IllegalStateException
        // for a view that already has a parent; this keeps at most one no-results view in the
        // wrapper.
        int index = recyclerWrapper.indexOfChild(noResultsView);
        if (index != -1) {
            recyclerWrapper.removeViewAt(index);
        }
        if (add) {
            recyclerWrapper.addView(noResultsView);
        }
    }

    /**
     * Finds specific views and subscribes search on query change listeners
     */
    private void bindViews(View v) {
        labelView = v.findViewById(R.id.blik_request_contacts_label);
        settingsView = v.findViewById(R.id.blik_request_contacts_settings);
        searchView = v.findViewById(R.id.blik_request_contacts_search_view);
        recyclerWrapper = v.findViewById(R.id.blik_request_contacts_recycler_wrapper);

        // Hidden until showContacts finds at least one item; INVISIBLE keeps its space in the
        // layout.
        searchView.setVisibility(View.INVISIBLE);
        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getString(R.string.szukaj));

        // Inflated once with no parent; updateNoResultsView attaches and detaches this same
        // instance.
        noResultsView = LayoutInflater.from(getActivity()).inflate(R.layout.no_search_results_view, null, false);
    }

    /**
     * Sets up a recycler view with items click listener
     */
    private void setupRecyclerView(View v) {
        // ContactViewHolder calls onItemClick and then onItemBound on each tap; the selection work
        // is done in onItemBound.
        adapter = new ContactsAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
            }

            @Override
            public void onItemBound(Object item) {
                try {
                    Favorite p2p = (Favorite) item;
                    // The request is filled before navigating so the add-request screen reads the
                    // chosen recipient; when the activity has no request it is finished, and any
                    // exception here is only printed.
                    if (activity.getBlikRequest() != null) {
                        activity.getBlikRequest().setPhoneNumber(p2p.getPhone());
                        activity.getBlikRequest().setPhonePrefix(p2p.getPrefix());
                        activity.getBlikRequest().setRecipientName(p2p.getName());
                    }
                    else activity.finish();

                    Navigation.findNavController(getActivity(), R.id.my_nav_host_fragment_blik_request)
                            .navigate(R.id.action_blikRequestContactsListFragment_to_addBlikRequestFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onItemAction(MedicalRecord item, String act) {
            }
        });

        RecyclerView recyclerView = v.findViewById(R.id.blik_request_contacts_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row content changes do not resize the RecyclerView, so its size is not remeasured on
        // each adapter update.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Creates an empty state item, adds it to list items and sets recycler view items
     */
    private void showEmptyState() {
        ArrayList<BaseModel> list = new ArrayList<>();

        Favorite emptyState = new Favorite();
        // View type 2 falls into the default branch of onCreateViewHolder, which inflates the
        // no-contact row.
        emptyState.count = 2;
        list.add(emptyState);

        adapter.setItems(list);
    }

    /**
     * Filters contacts based on entered query
     */
    private void filterContacts(String newText) {
        ArrayList<Favorite> items = new ArrayList<>();
        // Falls back to the app's primary favorites when no contacts list was set; a null or empty
        // source skips the loop.
        ArrayList<Favorite> toLook = contacts != null ? contacts : App.component.app().getPrimaryFavorites();
        if (toLook != null && toLook.size() > 0) {
            for (Favorite item : toLook) {
                // Spaces are removed from the phone only, and the query is trimmed but keeps inner
                // spaces: with phone "600 100 200", typing "600100" matches the phone but "600
                // 100" does not.
                String first = item.getPhone().toLowerCase(new Locale("pl", "PL")).replace(" ", "");
                String second = item.getName().toLowerCase(new Locale("pl", "PL"));
                String third = item.getFirstName().toLowerCase(new Locale("pl", "PL"));
                String forth = item.getLastName().toLowerCase(new Locale("pl", "PL"));
                String fifth = item.getNote().toLowerCase(new Locale("pl", "PL")).trim();
                // The fields are joined with no separator, so a query can match across a boundary:
                // phone "600100200" and name "Jan" give "600100200jan...", which "200jan" matches.
                String value = first + second + third + forth + fifth;
                // An empty or whitespace-only query becomes "", which every string contains, so
                // clearing the search lists all contacts again.
                if (value.contains(newText.toLowerCase(new Locale("pl", "PL")).trim())) {
                    items.add(item);
                }
            }

            // The adapter is updated only when the source list has items; with an empty source the
            // current rows stay.
            adapter.setItems(App.component.clock().toBaseList(items));
        }

        // The no-results view is shown whenever nothing matched, including when the source list
        // was empty.
        updateNoResultsView(items.size() == 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Repeats the label setup from onViewCreated so the text and settings link follow the
            // current flag each time the fragment resumes; any exception in this block is
            // swallowed.
            if (App.component.app().findActiveItem().isContactMarkingEnabled()) {
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(getString(R.string.kontakty_oznaczone_moga_odbierac));
                labelView.setTextColor(ThemeColors.getInstance().getAccentColor());
                settingsView.setVisibility(View.GONE);
                // A non-empty query starts a repository fetch with the "P2PR" prefix; its callback
                // later fills the list.
                if (!searchQuery.trim().equalsIgnoreCase("") && App.component.app().findActiveItem().isContactMarkingEnabled()) {
                    loadContacts(searchQuery, "P2PR");
                } else if (App.component.app().getPrimaryFavorites().size() >= 0) {
                    // With no query the already cached favorites are shown directly, with no
                    // fetch.
                    showContacts(App.component.app().getPrimaryFavorites());
                } else {
                    activity.finish();
                }
            } else {
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(getString(R.string.oznaczanie_kontaktow_wylaczone));
                labelView.setTextColor(Color.BLACK);

                settingsView.setVisibility(View.VISIBLE);
            }
        } catch (Exception s) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_request_contacts_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        bindViews(view); // finds views
        // Set before setupRecyclerView and bindListeners, whose callbacks read this field when the
        // user taps.
        activity = (BlikPaymentRequestActivity) getActivity(); // sets reference to activity
        setupRecyclerView(view); // configures recycler view
        bindListeners(); // binds all listeners
        // Same label logic as onResume: accent-coloured note and no settings link when marking is
        // on, black note with a settings link when it is off.
        if (App.component.app().findActiveItem().isContactMarkingEnabled()) { // displays message to edit settings or displays message saying that it is not active
            labelView.setVisibility(View.VISIBLE);
            labelView.setTextColor(ThemeColors.getInstance().getAccentColor());
            labelView.setText(getString(R.string.kontakty_oznaczone_moga_odbierac));
            settingsView.setVisibility(View.GONE);
        } else {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(getString(R.string.oznaczanie_kontaktow_wylaczone));
            labelView.setTextColor(Color.BLACK);

            settingsView.setVisibility(View.VISIBLE);
        }
        try {
            if (getArguments() != null) {
                // Read here so the value is ready when onResume runs after onViewCreated and
                // decides whether to fetch.
                searchQuery = getArguments().getString("contactsListString");
            }
        } catch (Exception ep) {
            ep.printStackTrace();
            if (activity != null)
                activity.finish();
        }
    }

    /**
     * Sets contacts list in the adapter
     */
    public void showContacts(ArrayList<Favorite> contacts) {
        // A null conversion result and an empty result both end in the empty-state row; only the
        // empty case also hides the search view.
        ArrayList<BaseModel> items = App.component.clock().toBaseList(contacts);
        if (items != null) {
            if (items.size() != 0) {
                searchView.setVisibility(View.VISIBLE);
                adapter.setItems(items);
                return;
            }
            // GONE also frees the search view's space, unlike the INVISIBLE set in bindViews.
            searchView.setVisibility(View.GONE);
        }
        showEmptyState();
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // Returning false leaves submit handling to SearchView, since filtering already runs on
        // each text change.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters on every keystroke, so the list follows the text as it is typed.
        filterContacts(newText);
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The fragment can outlive its view, so view references are dropped here and rebuilt in
        // onViewCreated.
        labelView = null;
        searchView = null;
        recyclerWrapper = null;
        noResultsView = null;
        adapter = null;
        rootView = null;
    }

    /**
     * Row layout is chosen from each item's count field: 0 a header, 1 a contact, anything else
     * the empty-state row.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Owned by the adapter; setItems copies into this list, so later changes to the caller's
         * list do not affect the rows.
         */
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
            // Every item must carry 0, 1 or another value in count, matching the switch in
            // onCreateViewHolder.
            return items.get(position).count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    return new HeaderViewHolder(LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.contact_header_item, parent, false));
                case 1:
                    return new ContactViewHolder(LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.contact_list_item, parent, false));
                default:
                    return new NoContactViewHolder(LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.no_contact_list_item, parent, false));
            }
        }

        /**
         * Every holder created above implements IntegerCallback, so binding just passes the
         * position on to the holder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        /**
         * Replaces the whole list and rebinds every row; no per-item change animations run.
         */
        void setItems(ArrayList<BaseModel> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        private class NoContactViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            NoContactViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * The empty-state row has fixed content, so there is nothing to bind.
             */
            @Override
            public void onValue(Integer item) {
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            HeaderViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer pos) {
                // Rows of type 0 must hold a DefinedHeader, otherwise this cast throws
                // ClassCastException.
                DefinedHeader header = (DefinedHeader) items.get(pos);
                TextView title = itemView.findViewById(R.id.titleTextView);
                TextView counter = itemView.findViewById(R.id.counterTextView);

                title.setText(header.getTitle());
                counter.setText(header.getCounter());
            }
        }

        private class ContactViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            private final View itemView;

            ContactViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            @Override
            public void onValue(final Integer pos) {
                // The position and contact are captured when the row is bound, and the click
                // listener is set again on each bind, so a recycled row reports its current
                // contact.
                final Favorite contact = (Favorite) items.get(pos);
                TextView name = itemView.findViewById(R.id.name_text);
                TextView number = itemView.findViewById(R.id.number_text);
                ImageView image = itemView.findViewById(R.id.contact_image);

                name.setText(contact.getName());
                // For prefix "48" and phone "600100200" the row shows "+48 600100200".
                number.setText("+" + contact.getPrefix() + " " + contact.getPhone());
                // INVISIBLE keeps the image's space, so names line up whether or not a contact has
                // an image.
                image.setVisibility(contact.hasContactImage() ? View.VISIBLE : View.INVISIBLE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, pos);
                        listener.onItemBound(contact);
                    }
                });
            }
        }
    }
}
