/*
 * Shows the active customer's cards (Order2 items from the app component) in a RecyclerView, with
 * an order-card button that appears only when one of the customer's accounts is active.
 * onViewCreated binds the button and recycler, builds the adapter and fills it once from the app's
 * orders. It then observes two LiveData streams from the host activity: the card list, whose later
 * emissions reload the list and may start a fetch through openCard, and the user, whose emissions
 * refresh the profile and the button. openCard asks the repository for cards and shows the shared
 * loading dialog while the request runs. It then reloads the list and, for a real card code, opens
 * CardActivity for the matching card; whenever nothing can be shown, a single placeholder Order2
 * at position 0 stands in for the list.
 */
package pl.alnedex.mobile2.fragment.bills;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.adapters.CardAdapter;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyNewButton;

public class CardsFragment extends Fragment implements LifecycleOwner {

    private RecyclerView cardsRecycler;
    private MyNewButton orderCardButton;
    private CardAdapter cardsAdapter;

    /**
     * Replaced in onViewCreated by the host's card stream; the initial empty MutableLiveData only
     * keeps the field non-null before that.
     */
    private LiveData<ArrayList<Order2>> cardsLiveData = new MutableLiveData<>();
    private ArrayList<Order2> cards = new ArrayList<>();
    private Customer userProfile;
    /**
     * True until the card observer's first emission, which is skipped because onViewCreated has
     * already filled the list from the app's orders.
     */
    private boolean firstLoad = true;
    private LiveDataSource dataProvider;
    MainActivity mainActivity;
    View rootView;
    /**
     * loadingDialog is shared by openCard's callbacks and dismissed in onDestroyView; authDialog
     * is kept so that a tap made while it is showing does not stack another one.
     */
    private Dialog loadingDialog, authDialog;

    /**
     * Pushes the app component's orders into the adapter, or the placeholder when the list is
     * empty; any exception from the lookup, such as a null list, also falls back to the
     * placeholder. Requires cardsAdapter to exist already.
     */
    private void loadCards() {
        try {
            if(App.component.app().getOrders().size() == 0) {
                showEmptyCardList();
            }
            else {
                cardsAdapter.setCards(App.component.app().getOrders());
                cardsAdapter.notifyDataSetChanged();
            }
        }
        catch (Exception ignore) {
            showEmptyCardList();
        }
    }


    /**
     * Also binds cardsRecycler, so it must run before setupCardsList. It runs again on each user
     * update, so it first resets the button to hidden with no listener, then enables it at the
     * first active account found.
     */
    private void setupOrderButton(View rootView) {
        // A fresh wait dialog is made only when none is showing, so a dialog currently on screen
        // is not replaced.
        if(loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = AppUtils.createWaitDialog(mainActivity, false);
        }
        cardsRecycler = rootView.findViewById(R.id.cards_recycler_view);
        orderCardButton = rootView.findViewById(R.id.zamow_karte_button);
        orderCardButton.setVisibility(View.GONE);
        orderCardButton.setOnClickListener(null);
        ArrayList<MedicalRecord> userBills = App.component.app().findActiveItem().getAccounts();
        for(MedicalRecord bill : userBills) {
            if(bill.isActive()) {
                orderCardButton.setVisibility(View.VISIBLE);
                orderCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent orderCard = new Intent(requireActivity(), ZamawianieKartyActivity.class);
                        startActivity(orderCard);
                    }
                });
                break;
            }
        }
    }

    /**
     * Replaces the shown list with a single new Order2 at position 0 as the empty-state entry; the
     * cards field now points to this one-item list.
     */
    private void showEmptyCardList() {
        Order2 c = new Order2();
        c.setPosition(0);
        cards = new ArrayList<>();
        cards.add(c);
        cardsAdapter.setCards(cards);
        cardsAdapter.notifyDataSetChanged();
    }

    private void setupCardsList() {
        cardsAdapter = new CardAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Only an enabled profile may open a card; otherwise an activation prompt is shown
                // instead.
                if(userProfile.isEnabled()) {
                    try {
                        // From API version 13 the card is fetched by its code through openCard,
                        // which opens CardActivity once the fetch ends; older versions pass the
                        // whole Order2 in the "card" extra. Tapping the placeholder indexes past
                        // an empty order list, and the exception is swallowed, so nothing opens.
                        if(App.component.app().getApiVersion() >= 13) {
                            openCard(App.component.app().getOrders().get(i).getCode());
                        }
                        else {
                            Intent cardInfo = new Intent(requireActivity(), CardActivity.class);
                            if(App.component.app().getOrders() != null) {
                                cardInfo.putExtra("card", App.component.app().getOrders().get(i));
                                startActivity(cardInfo);
                            }
                        }
                    }
                    catch (Exception ignore2) {
                    }
                }
                else {
                    if(authDialog == null || (!authDialog.isShowing())) {
                        authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.aby_kontynuowac_aktywuj_autoryzacje), getString(R.string.zamknij), getString(R.string.aktywuj)));
                        mainActivity.styleDialog(authDialog);
                    }
                }
            }
            @Override
            public void onItemBound(Object item) {}
            @Override
            public void onItemAction(MedicalRecord item, String label) {}
        });
        cardsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        cardsRecycler.setAdapter(cardsAdapter);
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_cards, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.dataProvider = (LiveDataSource) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        mainActivity = (MainActivity) requireActivity();
        // Order matters: setupOrderButton binds the cardsRecycler that setupCardsList configures,
        // and loadCards needs the adapter that setupCardsList creates.
        setupOrderButton(view);
        setupCardsList();

        cards = App.component.app().getOrders();

        loadCards();

        cardsLiveData = dataProvider.getContactList();
        // On later emissions a non-null list reloads the cards, and if the app has not yet marked
        // its data loaded, openCard is called with "-1" (API 13+) or "". Both values only refresh
        // without opening any card. A null list shows the placeholder.
        cardsLiveData.observe(getViewLifecycleOwner(), new Observer<ArrayList<Order2>>() {
            @Override
            public void onChanged(ArrayList<Order2> orders) {
                if (!firstLoad) {
                    if (orders != null) {
                        try {
                            loadCards();
                            if(App.component.app().isDataLoaded()==false)
                            {
                                if(App.component.app().getApiVersion() >= 13)
                                {
                                    openCard("-1");
                                }else
                                    openCard("");
                            }else
                                loadCards();
                        }
                        catch (Exception ignore2) {
                        }
                    }
                    else {
                        showEmptyCardList();
                    }
                }
                firstLoad = false;
            }
        });

        // Initial profile for the click check; each non-null user emission replaces it and
        // re-evaluates the order button.
        userProfile = App.component.app().findActiveItem();
        dataProvider.getUserInfo().observe(getViewLifecycleOwner(), new Observer<Customer>() {
            @Override
            public void onChanged(Customer customer) {
                if(customer != null) {
                    userProfile = customer;
                    setupOrderButton(view);
                }
            }
        });
    }
    /**
     * Fetches cards for cardId through the repository, with this anonymous ScreenHost as the
     * callback target. "" and "-1" request a refresh only; any other value also opens that card
     * once the result arrives.
     */
    public void openCard(final String cardId)
    {
        App.component.repository().fetchCardsByToken(cardId, new ScreenHost<String>() {
            @Override
            public AppCompatActivity getHostActivity() {
                return (MainActivity) requireActivity();
            }

            // Called while the request is under way; shows the loading dialog built in
            // setupOrderButton, if one exists.
            @Override
            public void refresh() {
                if(loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public void setData(String result) {
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                try {
                    // Data counts as loaded only when the session's last response result and the
                    // trimmed returned string both equal "OK", ignoring case. setOrders is given
                    // the app's own current orders.
                    if(App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && result.trim().equalsIgnoreCase("OK")) {
                        App.component.app().setOrders(App.component.app().getOrders());
                        App.component.app().setDataLoaded(true);
                    }
                    // isAdded guards against the fragment having been detached while the request
                    // ran.
                    if(isAdded() && App.component.app().getOrders() != null) {
                        loadCards();
                    }
                    else {
                        showEmptyCardList();
                    }
                }
                catch (Exception ignore2) {
                    showEmptyCardList();
                }

                cardsAdapter.notifyDataSetChanged();
                // Opening a card needs the fragment still attached, API 13+, and a real code
                // rather than a refresh value. The first order whose trimmed code matches cardId,
                // ignoring case, is passed by code in "kartaId"; if none matches, nothing opens.
                if(isAdded() && App.component.app().getApiVersion() >= 13 && (!cardId.trim().equalsIgnoreCase("")) && (!cardId.trim().equalsIgnoreCase("-1")))
                {
                    Intent cardInfo = new Intent(requireActivity(), CardActivity.class);
                    if(App.component.app().getOrders() != null) {
                        for(Order2 card : App.component.app().getOrders())
                        {
                            if(card.getCode().trim().equalsIgnoreCase(cardId.trim()))
                            {
                                cardInfo.putExtra("kartaId", card.getCode());
                                startActivity(cardInfo);
                                break;
                            }
                        }
                    }
                }
            }

            // Only getHostActivity, refresh, setData and getUser supply real values here; the
            // other four members return null or false.
            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public boolean isActive() {
                return false;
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
                return App.component.app().findActiveItem();
            }
        });

    }
}
