/*
 * Shows the payment requests kept in the shared list from App.component.app().getBlikRequests(),
 * filtered by which toggle is checked: the first child shows direction "WE", the second "WY".
 * Startup empties that shared list, so the first refresh shows the empty text and fetches from the
 * repository; the fetch callback runs the refresh again once the list has items. When the
 * favourites-only setting is on, an incoming request with status "0" whose phone digits match no
 * primary favourite gets a dialog and is sent status "REJ_UNKNOWN", and a successful reply removes
 * it from the shared list. An item reported through onItemBound opens its details, and an unread
 * item is first marked "READ".
 */
package pl.alnedex.mobile2.fragment.blik_request;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapters.BlikRequestAdapter;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BlikRequest;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Favorite;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyButton;
import pl.alnedex.mobile2.view.MyRadioButton;

public class BlikRequestMainFragment extends Fragment {

    private String requestTag = "";
    private BlikRequestAdapter adapter;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private MyButton addButton;
    private RadioGroup toggleGroup;
    private MyRadioButton odebraneButton;
    private MyRadioButton wyslaneButton;
    /**
     * Filtered subset built fresh on each non-empty refresh and then copied into the adapter's own
     * list.
     */
    private ArrayList<BlikRequest> blikRequests;
    /**
     * Created in bindViews, so callbacks check it for null. Repository callbacks show it from
     * refresh() and dismiss it in setData().
     */
    private AppUtils.DialogWrapper waitDialog;
    /**
     * Most recent auto-reject dialog. Each new one replaces it, and one still showing is dismissed
     * first.
     */
    private Dialog rejectDialog = null;
    BlikPaymentRequestActivity activity;
    /**
     * Set in bindViews. Every move to the add or details screen goes through it.
     */
    NavController navController;
    private View rootView;

    /**
     * Same params object that createConfirmDialogParams returns, kept from its latest call.
     */
    private ConfirmDialogParams pendingDialogParams = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_blik_request_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept because the real setup runs later in onActivityCreated, which receives no view.
        rootView = view;
    }


    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            ArrayList<BlikRequest> arrayList = new ArrayList<>();
            // Resetting the shared list to empty makes the refresh below take its empty branch and
            // start a remote fetch instead of showing earlier items.
            App.component.app().setBlikRequests(arrayList);
            activity = (BlikPaymentRequestActivity) getActivity();
            requestTag = activity.getRequestId();
            // bindViews must run after activity is assigned; the refresh after it needs the views
            // it binds.
            bindViews(rootView);
            // Runs before setupRecyclerView. That is workable because the empty branch touches
            // only the recycler's visibility and the empty text, not the adapter.
            refreshRequestList();
            setupRecyclerView();
            setupListeners();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every view reference and the adapter so the fragment holds none of them once its
        // view is gone.
        swipeRefresh = null;
        toggleGroup = null;
        odebraneButton = null;
        wyslaneButton = null;
        recyclerView = null;
        addButton = null;
        emptyText = null;
        adapter = null;
        rootView = null;
    }


    /**
     * Builds params with an empty title, the given message, an OK label, an empty cancel label,
     * the accent colour for both buttons and showCancelButton true. Every callback is a no-op, so
     * closing the dialog triggers nothing further.
     */
    private ConfirmDialogParams createConfirmDialogParams(String message) {
        String ok = getString(R.string.ok);
        String cancel = "";
        int okBtnStyleKey = ThemeColors.getInstance().getAccentColor();
        int cancelBtnStyle = ThemeColors.getInstance().getAccentColor();
        boolean showCancelButton = true;
        DialogCallbacks callbacks = new DialogCallbacks() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }

            @Override
            public void onNeutralClick() {

            }

            @Override
            public void onDismiss() {

            }
        };

        pendingDialogParams = new ConfirmDialogParams(
                activity,
                "",
                message,
                ok,
                cancel,
                okBtnStyleKey,
                cancelBtnStyle,
                showCancelButton,
                callbacks
        );
        return pendingDialogParams;
    }

    private void setupRecyclerView() {
        // The adapter reports items through onItemBound. Item clicks and item actions do nothing
        // here.
        adapter = new BlikRequestAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemBound(Object object) {
                BlikRequest blikRequest = (BlikRequest) object;

                // A read request goes straight to details under bundle key "blikRequest". An
                // unread one is first sent status "READ", and sendBlikStatus navigates only after
                // the repository calls setData.
                if (blikRequest.isRead()) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("blikRequest", blikRequest);
                    navController.navigate(R.id.action_blikRequestMainFragment_to_blikRequestDetailsFragment, bundle);
                } else {
                    sendBlikStatus(blikRequest, "READ", "");
                }
            }

            @Override
            public void onItemAction(MedicalRecord postViewModel, String tag) {
            }
        });
        // A vertical linear layout with the default item animations.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }


    /**
     * Sends the status and rejection code for requestId. On success, every request with that id,
     * compared case-insensitively, is removed from the shared list.
     */
    private void rejectRequests(String notificationId, String requestId, String status, String rejectionCode) {
        App.component.repository().setBlikOption("", "", requestId, status, rejectionCode, "", new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String response) {
                if (waitDialog != null) {
                    waitDialog.dismissIfShown();
                }

                // Matches are collected first and then removed with removeAll, because removing
                // from the list while iterating it would throw ConcurrentModificationException.
                List<BlikRequest> items = new ArrayList<>();
                for (BlikRequest blikRequest : App.component.app().getBlikRequests()) {
                    if (blikRequest.getId().equalsIgnoreCase(requestId)) {
                        items.add(blikRequest);
                    }
                }

                App.component.app().getBlikRequests().removeAll(items);
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {
                // The repository's refresh() call is what shows the wait dialog. setData dismisses
                // it.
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
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }
    /**
     * Same repository call as rejectRequests but for a single request. On success it opens that
     * request's details instead of changing the shared list.
     */
    private void sendBlikStatus(BlikRequest blikRequest, String status, String rejectionCode) {
        App.component.repository().setBlikOption("", "", blikRequest.getId(), status, rejectionCode, "", new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String response) {
                if (waitDialog != null) {
                    waitDialog.dismissIfShown();
                }
                Bundle bundle = new Bundle();
                bundle.putParcelable("blikRequest", blikRequest);
                navController.navigate(R.id.action_blikRequestMainFragment_to_blikRequestDetailsFragment, bundle);
            }

            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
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
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            activity.hideSoftInput(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects activity to be set already, since both the setToolbarTitle call and the
     * NavController lookup use it.
     */
    private void bindViews(View v) {
        // Built once per view. Every repository callback in this fragment shows or dismisses this
        // dialog.
        waitDialog = AppUtils.createDialogWrapper(getActivity(),
                LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null),
                false
        );
        String res = getString(R.string.prosby_o_przelew);
        activity.setToolbarTitle(res);

        swipeRefresh = v.findViewById(R.id.blik_request_swipe_refresh_layout);
        toggleGroup = v.findViewById(R.id.toggleButton);
        odebraneButton = v.findViewById(R.id.odebrane_button);
        wyslaneButton = v.findViewById(R.id.wyslane_button);
        toggleGroup.check(toggleGroup.getChildAt(0).getId());  // Set first toggle as selected

        recyclerView = v.findViewById(R.id.blik_request_main_fragment_recycler);
        addButton = v.findViewById(R.id.add_blik_request_button);
        addButton.setVisibility(View.VISIBLE);
        emptyText = v.findViewById(R.id.no_blik_request);
        // Looks up the NavController of the nav host with this id inside the activity, not inside
        // this fragment's view.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_fragment_blik_request);
    }

    /**
     * Runs at setup and again after every non-empty refresh; each setter replaces the earlier
     * listener. Each run also gives the activity a fresh empty BlikRequest.
     */
    private void setupListeners() {
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRemoteRequests();
            }
        });

        View.OnClickListener addButtonListener = null;
        // bindViews always makes the add button visible, so this branch is taken on every call.
        if (addButton.getVisibility() == View.VISIBLE) {
            BlikRequest req = new BlikRequest();
            activity.setBlikRequest(req);
            addButtonListener = v -> navController.navigate(R.id.action_blikRequestMainFragment_to_addBlikRequestFragment);
        }
        addButton.setOnClickListener(addButtonListener);

        // Switching tabs only filters the shared list again; it does not fetch.
        toggleGroup.setOnCheckedChangeListener((group, checkedId) -> {
            refreshRequestList();
        });
    }

    private void refreshRequestList() {
        try {
            if (App.component.app().getBlikRequests().size() > 0) {
                // The filter is chosen by the checked button's position in the group, not by its
                // id. Reordering the children in the layout would swap what each tab shows.
                int button = toggleGroup.getCheckedRadioButtonId();
                View radioButton = toggleGroup.findViewById(button);
                int radioButtonIndex = toggleGroup.indexOfChild(radioButton);

                recyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);

                blikRequests = new ArrayList<>();

                // An index other than 0 or 1 matches no case, so the adapter is cleared and
                // nothing is listed.
                switch (radioButtonIndex) {
                    case 0:
                        for (BlikRequest bf : App.component.app().getBlikRequests()) {
                            if (bf.getDirection().equalsIgnoreCase("WE")) {
                                if (App.component.app().getSettings().isBlikFavoritesOnly()) { // only if requests are limited to ulubione

                                    boolean b = false;
                                    // Both sides are reduced to digits. For example, prefix
                                    // "+48" and number "600 100 200" give "48600100200", which
                                    // matches a favourite whose code is "48" or "+48" and whose
                                    // description is "600100200" or "600 100 200".
                                    String number = bf.getPhonePrefix().replaceAll("\\D", "");
                                    // After stripping, both sides hold only digits, so trim and
                                    // ignoreCase do not change the result.
                                    String phone = bf.getPhoneNumber().replaceAll("\\D", "");
                                    String fullNumber = number + phone;
                                    for (Favorite f : App.component.app().getPrimaryFavorites()) {
                                        // The first matching favourite ends the search.
                                        if (fullNumber.trim().equalsIgnoreCase(f.getCode().replaceAll("\\D", "") + f.getDescription().replaceAll("\\D", ""))) {
                                            b = true;
                                            break;
                                        }
                                    }

                                    if (!b) {
                                        // requests from outside the favourites list are rejected automatically
                                        if (bf.getStatus().equalsIgnoreCase("0")) {


                                            // The dialog is skipped while the activity is
                                            // finishing or destroyed, but the rejection below is
                                            // still sent.
                                            if (!activity.isFinishing() && !activity.isDestroyed()) {
                                                // Each branch ends with a newly created, styled
                                                // dialog in rejectDialog, so several auto-rejects in
                                                // one pass keep a single dialog reference.
                                                if (rejectDialog != null) {
                                                    if (!rejectDialog.isShowing()) {
                                                        rejectDialog = AppUtils.createAlertDialog(
                                                                createConfirmDialogParams(getString(R.string.odbieranie_prosb_blik_spoza_listy_automatycznie_odrzucona))
                                                        );

                                                        activity.styleDialog(rejectDialog);
                                                    } else {
                                                        rejectDialog.dismiss();
                                                        rejectDialog = AppUtils.createAlertDialog(
                                                                createConfirmDialogParams(getString(R.string.odbieranie_prosb_blik_spoza_listy_automatycznie_odrzucona))
                                                        );
                                                        activity.styleDialog(rejectDialog);
                                                    }
                                                } else {
                                                    rejectDialog = AppUtils.createAlertDialog(
                                                            createConfirmDialogParams(getString(R.string.odbieranie_prosb_blik_spoza_listy_automatycznie_odrzucona))
                                                    );
                                                    activity.styleDialog(rejectDialog);
                                                }

                                            }

                                            // The request is never added to blikRequests, so it
                                            // leaves this list at once. The shared list loses it
                                            // when the repository reports success.
                                            rejectRequests("", bf.getId(), "REJ_UNKNOWN", "");
                                        } else {
                                            blikRequests.add(bf);
                                        }
                                    } else {
                                        blikRequests.add(bf);
                                        // A request whose id matches activity.getRequestId() opens
                                        // its details directly. The id is reset through
                                        // setRequestId("") before navigating.
                                        if (bf.getId().equalsIgnoreCase(activity.getRequestId())) {//todo:refactor with above
                                            activity.setRequestId("");
                                            Bundle bundle = new Bundle();
                                            bundle.putParcelable("blikRequest", bf);
                                            navController.navigate(R.id.action_blikRequestMainFragment_to_blikRequestDetailsFragment, bundle);
                                        }
                                    }


                                } else {//if not ulubione
                                    // With favourites-only off, every "WE" request is listed, and
                                    // a request matching the activity's pending id opens its
                                    // details.
                                    blikRequests.add(bf);
                                    if (bf.getId().equalsIgnoreCase(activity.getRequestId())) {//todo:refactor with above
                                        activity.setRequestId("");
                                        Bundle bundle = new Bundle();
                                        bundle.putParcelable("blikRequest", bf);
                                        navController.navigate(R.id.action_blikRequestMainFragment_to_blikRequestDetailsFragment, bundle);
                                    }
                                }

                            }
                        }
                        break;
                    case 1:
                        for (BlikRequest bf : App.component.app().getBlikRequests()) {
                            // Outgoing requests get no favourite check and no automatic opening of
                            // details.
                            if (bf.getDirection().equalsIgnoreCase("WY")) {
                                blikRequests.add(bf);
                            }
                        }
                        break;
                }

                // Copies into the adapter's own list, then notifyDataSetChanged redraws every row.
                adapter.requests.clear();
                adapter.requests.addAll(blikRequests);
                adapter.notifyDataSetChanged();
                recyclerView.setAdapter(adapter);
                // Re-registers the listeners after every non-empty refresh.
                setupListeners();
            } else {
                // Shows the empty text and fetches. The fetch callback refreshes only when the
                // shared list is no longer empty, so an empty reply ends the cycle.
                recyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                loadRemoteRequests();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Asks the repository for requests. setData then checks the shared list and runs
     * refreshRequestList only when it holds items.
     */
    private void loadRemoteRequests() {
        App.component.repository().fetchBlikRequests(new ScreenHost() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(Object data) {
                if (waitDialog != null) {
                    waitDialog.dismissIfShown();
                }
                if (App.component.app().getBlikRequests().size() > 0) {
                    refreshRequestList();
                }
            }

            @Override
            public androidx.lifecycle.MutableLiveData getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {
                // Stops the pull-to-refresh spinner and shows the wait dialog in its place until
                // setData dismisses it.
                swipeRefresh.setRefreshing(false);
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
                // Returns false, unlike the two status callbacks above, which return true.
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }
}
