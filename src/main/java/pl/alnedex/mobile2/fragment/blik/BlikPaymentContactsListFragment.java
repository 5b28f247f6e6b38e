/*
 * Lets the user pick a BLIK phone-transfer recipient from the primary favorites held by the app
 * component. onViewCreated builds the views and adapter, sets the label and settings button from
 * the active customer's isFlagY, and stores the "contactsListString" argument. onResume then
 * fetches contacts with account type "P2P" through the repository, or shows the favorites already
 * held, or finishes the activity. Typing in the search field filters those favorites into the
 * adapter. Tapping a contact row copies its number, name and prefix into the host activity's
 * payment and navigates to the payment fragment, while the adapter picks each row's layout from
 * the item's count field.
 */
package pl.alnedex.mobile2.fragment.blik;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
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
import pl.alnedex.mobile2.utils.AppUtils;

public class BlikPaymentContactsListFragment extends Fragment {

    private TextView labelView;
    private TextView settingsButton;
    private EditText searchEdit;
    private TextInputLayout searchLayout;
    private ContactsAdapter adapter;
    private FrameLayout recyclerWrapper;
    private View noResultsView;
    /**
     * Source list for filtering; while it is null, filterContacts reads the primary favorites from
     * the app component instead.
     */
    private ArrayList<Favorite> contacts;
    /**
     * Wait dialog created in initViews; shown when the fetch calls refresh and dismissed when
     * setData delivers.
     */
    private Dialog progressDialog;
    private View rootView;
    long startTime;
    /**
     * Host activity, assigned in onViewCreated after initViews has run; holds the payment object
     * that a tapped contact updates.
     */
    BlikPaymentActivity activity;
    /**
     * Numbers to fetch, read from the "contactsListString" argument; a blank value makes onResume
     * skip the fetch.
     */
    String contactsListString = "";

    // klikniecie w ustawienia blika
    private void setupSettingsButton() {
        // Opens the BLIK settings screen; the button is visible only when the active customer's
        // isFlagY is false.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, BlikSettingsOtherActivity.class);
                startActivity(intent);
            }
        });
    }

    // wyszukiwanie listy kontaktow
    private void filterContacts(String query) {

        // Builds a new match list on every text change. The adapter is refreshed only when the
        // source list is non-empty, but the no-results view is updated in every case.
        final ArrayList<Favorite> filteredContacts = new ArrayList<>();

        ArrayList<Favorite> contactList = contacts;
        if (contactList == null) {
            contactList = App.component.app().getPrimaryFavorites();
        }

        if (contactList != null && contactList.size() > 0) {
            for (Favorite contact : contactList) {
                // A contact matches when the query, lower-cased with the Polish locale and
                // trimmed, occurs in the joined description (spaces removed), name, note, tag and
                // extra. For description "600 100 200" the joined text starts "600100200", so
                // query "600100" matches. An empty query matches every contact. The "1"/"" string
                // only carries that yes/no result to the check below.
                String contactQuery = (
                        contact.getDescription().toLowerCase(new Locale("pl", "PL"))
                                .replace(" ", "")
                        + contact.getName().toLowerCase(new Locale("pl", "PL"))
                        + contact.getNote().toLowerCase(new Locale("pl", "PL"))
                        + contact.getTag().toLowerCase(new Locale("pl", "PL"))
                        + contact.getExtra().toLowerCase(new Locale("pl", "PL")).trim())
                        .contains(query.toLowerCase(new Locale("pl", "PL")).trim()) ? "1" : "";

                if (!contactQuery.isEmpty()) {
                    filteredContacts.add(contact);
                }
            }
            // Rows pass through the clock component's toBaseList before reaching the adapter, the
            // same conversion showContacts uses.
            adapter.setItems(App.component.clock().toBaseList(filteredContacts));
        }

        // With a null or empty source list nothing is filtered, so the no-results view is shown
        // while the adapter keeps its previous rows.
        setNoResultsVisible(filteredContacts.size() == 0);
    }

    // pobieranie listy kontaktow
    private void searchContacts(String numberListString, String accountType) {
        // Asks the repository to fetch contacts for the given numbers and account type. The
        // ScreenHost passed in drives the wait dialog through refresh and setData. The fetched
        // String is not read; once data arrives the list is taken from the primary favorites.
        App.component.repository().fetchContacts(numberListString, accountType, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return (BlikPaymentActivity) getActivity();
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public void setData(String data) {
                // ukrywamy progresbar
                if (progressDialog != null && !activity.isFinishing()) {
                    // Dismissal is skipped once the activity is finishing.
                    progressDialog.dismiss();
                }
                // The callback can arrive after the fragment is detached; isAdded guards the
                // adapter and view updates below.
                if (isAdded()) {
                    if (App.component.app().getPrimaryFavorites().size() == 0) {
                        showEmptyState();
                    } else {
                        showContacts(App.component.app().getPrimaryFavorites());
                    }
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            // Called when the request starts; shows the wait dialog if initViews has created it.
            @Override
            public void refresh() {
                // pokazujemy progresbar
                if (progressDialog != null) progressDialog.show();
            }
        });
    }

    /**
     * Keeps noResultsView in recyclerWrapper at most once: it is removed first if present, then
     * re-added only when visible is true. Adding a view that already has a parent throws
     * IllegalStateException, so the removal has to come first.
     */
    private void setNoResultsVisible(boolean visible) {
        int index = recyclerWrapper.indexOfChild(noResultsView);

        if (index != -1) {
            recyclerWrapper.removeViewAt(index);
        }

        if (visible) {
            recyclerWrapper.addView(noResultsView);
        }
    }

    // inicjalizacja widokow
    private void initViews(View view) {
        // Creates the wait dialog and wires the search field. This must run before the text
        // watcher or the fetch callbacks fire, since they use these fields.
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);
        labelView = view.findViewById(R.id.blik_payment_contacts_label);
        settingsButton = view.findViewById(R.id.blik_payment_contacts_settings);

        recyclerWrapper = view.findViewById(R.id.contacts_recycler_wrapper);

        searchLayout = view.findViewById(R.id.contacts_search_til);
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        // -1 is TextInputLayout's custom end-icon mode, which keeps the drawable set just above as
        // the end icon.
        searchLayout.setEndIconMode(-1);
        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        searchEdit = view.findViewById(R.id.contacts_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text swaps in the clear icon, and its click clears the text. Clearing
                // fires this watcher again with an empty string, which restores the search icon
                // and refilters with an empty query that lists every contact.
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
                // Each setEndIconDrawable supplies a new drawable, so the accent tint is applied
                // again after every swap.
                DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
                filterContacts(s.toString());
            }
        });
        // Inflated without a parent so setNoResultsVisible can add it to recyclerWrapper and
        // remove it again.
        noResultsView = LayoutInflater.from(getActivity()).inflate(R.layout.no_search_results_view, null, false);
    }

    // inicjalizacja recycler
    private void initRecyclerView(View view) {
        // onItemBound receives the tapped Favorite from ContactViewHolder's click handler;
        // onItemClick and onItemAction do nothing here.
        adapter = new ContactsAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemBound(Object last) {
                try {
                    // Copies the contact into the activity's payment: description as phone number,
                    // name as recipient name, code as prefix. With no payment the activity is
                    // finished and navigation is still attempted. Any exception from the cast or
                    // the navigation is printed and swallowed.
                    Favorite blikContact = (Favorite) last;
                    if (activity.getPayment() != null) {

                        activity.getPayment().setPhoneNumber(blikContact.getDescription());
                        activity.getPayment().setRecipientName(blikContact.getName());
                        activity.getPayment().setPrefix(blikContact.getCode());

                    } else {
                        activity.finish();
                    }
                    Navigation.findNavController(getActivity(), R.id.my_nav_host_blik_payment_fragment).navigate(R.id.action_blikPaymentContactsListFragment_to_blikPaymentFragment);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onItemAction(MedicalRecord medicalRecord, String action) {
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.contacts_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    // pojedynczy element typu 2 oznacza brak kontaktow
    private void showEmptyState() {
        // Replaces all rows with one placeholder Favorite whose count is 2. getItemViewType
        // returns that count, which falls into the default case of onCreateViewHolder and inflates
        // the no-contacts row.
        final ArrayList<BaseModel> items = new ArrayList<>();
        Favorite contact = new Favorite();
        contact.count = 2;
        items.add(contact);
        adapter.setItems(items);
    }

    /**
     * Runs on every resume, so the fetch is repeated each time while contactsListString is not
     * blank. Both branches pick data in the same order: fetch with "P2P", else show the stored
     * primary favorites, else finish the activity. Any exception is swallowed and leaves the
     * screen as it is.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // jesli true oznaczenie P2P wiec mozna pobrac liste z api kontaktow
            if (App.component.app().findActiveItem().isFlagY()) {
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(getString(R.string.kontakty_oznaczone_moga_odbierac));
                labelView.setTextColor(ThemeColors.getInstance().getAccentColor());
                settingsButton.setVisibility(View.GONE); //wazne tak by nie bylo mozliwosci klikniecia

                // pobieramy dane z api gdy sa kontakty do pobrania i flaga Y to mozna doladowac
                if (!contactsListString.trim().equalsIgnoreCase("") && App.component.app().findActiveItem().isFlagY()) {
                    // Results arrive in setData, which shows either the favorites or the empty
                    // state.
                    searchContacts(contactsListString, "P2P");
                }
                // pokazujemy juz dostepne kontakty
                else if (App.component.app().getPrimaryFavorites().size() > 0) {
                    showContacts(App.component.app().getPrimaryFavorites());
                } else {
                    // There is nothing to fetch and no stored favorites, so the screen is closed.
                    activity.finish();
                }
            }
            // jesli false to oznaczanie kontaktow jest wylaczone
            else {
                // This branch runs only when isFlagY is false, so the fetch condition below fails.
                // The choice is then between the stored favorites and finishing the activity.
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(getString(R.string.oznaczanie_kontaktow_wylaczone));
                labelView.setTextColor(Color.BLACK);
                settingsButton.setVisibility(View.VISIBLE);

                // pobieramy dane z api gdy sa kontakty do pobrania i jest Y w flaga to mozna doladowac
                if (!contactsListString.trim().equalsIgnoreCase("") && App.component.app().findActiveItem().isFlagY()) {
                    searchContacts(contactsListString, "P2P");
                }
                // pokazujemy juz dostepne kontakty
                else if (App.component.app().getPrimaryFavorites().size() > 0) {
                    showContacts(App.component.app().getPrimaryFavorites());
                } else {
                    activity.finish();
                }
            }
        } catch (Exception e) { // wyjatki sa ignorowane

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_blik_payment_contacts_list, container, false);
    }

    /**
     * The order matters. initViews creates the views and dialog, activity is assigned next, and
     * initRecyclerView creates the adapter that onResume fills later. When isFlagY is true,
     * onResume replaces the label text set here.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        startTime = System.currentTimeMillis();
        initViews(view);
        activity = (BlikPaymentActivity) getActivity();
        initRecyclerView(view);
        setupSettingsButton();
        if (App.component.app().findActiveItem().isFlagY()) {
            labelView.setVisibility(View.VISIBLE);
            labelView.setTextColor(ThemeColors.getInstance().getAccentColor());
            labelView.setText(getString(R.string.kontakt));
            settingsButton.setVisibility(View.GONE);
        } else {
            labelView.setVisibility(View.VISIBLE);
            labelView.setText(getString(R.string.oznaczanie_kontaktow_wylaczone));
            labelView.setTextColor(Color.BLACK);
            settingsButton.setVisibility(View.VISIBLE);
        }
        // czytanie argumentow zmiennych i ich obsluga
        try {
            if (getArguments() != null) {
                // lista numerow jako string
                contactsListString = getArguments().getString("contactsListString");
            }
        } catch (Exception e) {
            // If reading the arguments fails, the activity is closed when one is attached.
            e.printStackTrace();
            // blad odczytu argumentow
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Converts the favorites with toBaseList. A non-empty result fills the adapter and shows the
     * search field. An empty result hides the search field and shows the placeholder row. A null
     * result shows the placeholder without changing the search field's visibility.
     */
    public void showContacts(ArrayList<Favorite> temp_contacts) {
        ArrayList<BaseModel> items = App.component.clock().toBaseList(temp_contacts);

        if (items != null) {
            if (items.size() == 0) {
                searchLayout.setVisibility(View.GONE);
            } else {
                searchLayout.setVisibility(View.VISIBLE);
                adapter.setItems(items);
                return;
            }
        }
        showEmptyState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    /**
     * setItems clears the adapter's own list and copies the passed elements into it, so later
     * changes to the caller's list reach the adapter only through another setItems call.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<BaseModel> items = new ArrayList<>();
        private final ItemClickListener listener;

        ContactsAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        void setItems(ArrayList<BaseModel> temp) {
            items.clear();
            items.addAll(temp);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The model's count field is the view type: 0 gives a header, 1 a contact, and any
            // other value the no-contacts row.
            return items.get(position).count;
        }

        /**
         * Every holder created below implements IntegerCallback, so this cast holds; binding is
         * delegated to the holder's onValue with the adapter position.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            View itemView;
            switch (viewType) {
                case 0:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.contact_header_item, parent, false);
                    viewHolder = new HeaderViewHolder(itemView);
                    break;
                case 1:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.contact_list_item, parent, false);
                    viewHolder = new ContactViewHolder(itemView);
                    break;
                default:
                    itemView = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.no_contact_list_item, parent, false);
                    viewHolder = new NoContactViewHolder(itemView);
                    break;
            }
            return viewHolder;
        }

        private class NoContactViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            NoContactViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) {

            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            HeaderViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) {
                // View type 0 binds here, so header rows must be DefinedHeader items or the cast
                // throws.
                DefinedHeader header = (DefinedHeader) items.get(position);

                TextView titleView = itemView.findViewById(R.id.titleTextView);
                TextView counterView = itemView.findViewById(R.id.counterTextView);

                titleView.setText(header.getTitle());
                counterView.setText(header.getCounter());
            }
        }

        private class ContactViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            ContactViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            @Override
            public void onValue(final Integer position) {
                // View type 1 binds here, so contact rows must be Favorite items.
                final Favorite contact = (Favorite) items.get(position);

                TextView nameText = itemView.findViewById(R.id.name_text);
                TextView numberText = itemView.findViewById(R.id.number_text);
                ImageView contactImage = itemView.findViewById(R.id.contact_image);

                nameText.setText(contact.getName());
                // For example, code "48" with description "600100200" shows as "+48 600100200".
                numberText.setText("+" + contact.getCode() + " " + contact.getDescription());
                // INVISIBLE rather than GONE keeps the image's space, so every row has the same
                // layout.
                contactImage.setVisibility(contact.isActive() ? View.VISIBLE : View.INVISIBLE);
                // The listener captures this bind's position and contact and passes the contact to
                // onItemBound, which performs the selection and navigation.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, position);
                        listener.onItemBound(contact);
                    }
                });
            }
        }
    }

    // zwalnianie referencji do widokow
    @Override
    public void onDestroyView() {
        // Drops the view references so the destroyed view hierarchy is not held while the fragment
        // instance lives on; onViewCreated finds them again.
        super.onDestroyView();

        labelView = null;
        settingsButton = null;
        recyclerWrapper = null;
        noResultsView = null;
        rootView = null;

    }
}
