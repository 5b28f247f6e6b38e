package pl.alnedex.mobile2.fragment.new_client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NewClientActivity;
import pl.alnedex.mobile2.adapter.ItemCallback;
import pl.alnedex.mobile2.adapters.AccountAdapter;
import pl.alnedex.mobile2.model.Account;
import pl.alnedex.mobile2.model.SearchPage;
import pl.alnedex.mobile2.utils.AppUtils;

/**
 * Second step: shows the accounts of the chosen segment. The segment comes from the "segment"
 * argument. Failing that, the stored segment id is matched against the titles from
 * getSegments().
 */
public class NewClient2Fragment extends Fragment {

    private View rootView; // MAIN VIEW
    private AppUtils.DialogWrapper waitDialog;
    private NavController navController;

    private RecyclerView kontoRecyclerView;
    private AccountAdapter kontoAdapter;
    private ArrayList<Account> kontos = new ArrayList<>();
    private String selectedKey = "";
    private SearchPage selectedSegment;

    NewClientActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_client2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (NewClientActivity)getActivity();
        rootView = view;

        // init view
        bindViews(view);

        // init recyclerview
        setupRecycler();

        try {
            // Without arguments, the segment is recovered from the stored id. A blank id or
            // missing form data closes the activity. A null id throws and reaches the catch below,
            // which also closes it.
            if (getArguments() == null) {
                if (activity.getFormData() != null) {
                    if (!activity.getFormData().getSegmentId().trim().equalsIgnoreCase("")) {

                        // Titles are compared trimmed and case-insensitively, and the first match
                        // wins. With no match, kontos stays the initial empty list and a
                        // placeholder row is shown.
                        for (SearchPage s: activity.getSegments()) {
                            if (s.getTitle().trim().equalsIgnoreCase(activity.getFormData().getSegmentId().trim())) {
                                selectedSegment = s;
                                kontos = selectedSegment.getItems();
                                break;
                            }
                        }

                    } else {
                        activity.finish(); // missing data - close the form
                    }
                } else {
                    activity.finish(); // missing data - close the form
                }
            } else {
                // segment passed from the previous step
                selectedSegment = getArguments().getParcelable("segment");

                // A missing or null parcelable takes the same fallback as the no-argument path
                // above.
                if (selectedSegment != null) {
                    kontos = selectedSegment.getItems();
                } else {
                    if (activity.getFormData() != null) {
                        if (!activity.getFormData().getSegmentId().trim().equalsIgnoreCase("")) {

                            for (SearchPage s: activity.getSegments()) {
                                if (s.getTitle().trim().equalsIgnoreCase(activity.getFormData().getSegmentId().trim())) {
                                    selectedSegment = s;
                                    kontos = selectedSegment.getItems();
                                    break;
                                }
                            }

                        } else {
                            activity.finish(); // missing data - close the form
                        }
                    } else {
                        activity.finish(); // missing data - close the form
                    }
                }
            }

            // This also runs after finish() was requested above, since finish() does not leave
            // this method.
            showKontos(); // set kontos to adapter
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish(); // missing data - close the form
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /** SHOW KONTOS */
    private void showKontos() {
        try {
            // A null item list from getItems() makes size() throw. The catch turns that into the
            // placeholder row too.
            if (kontos.size() == 0) {
                addEmptyKonto(); // placeholder item if list is empty
            } else {
                kontoAdapter.setAccounts(kontos);
                kontoAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            addEmptyKonto(); // placeholder item if exception
        }
    }



    /** BIND VIEWS FROM LAYOUT WITH CLASS OBJECTS
     * @param view Main layout view to access elements
     **/
    private void bindViews(View view) {
        waitDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);

        kontoRecyclerView = view.findViewById(R.id.new_client_konto_recycler_view); // set recyclerview
    }

    private void addEmptyKonto() {
        // A single blank Account at index 0 keeps the list from rendering empty.
        Account konto = new Account();
        konto.setIndex(0);

        kontos = new ArrayList<>();
        kontos.add(konto);

        kontoAdapter.setAccounts(kontos);
        kontoAdapter.notifyDataSetChanged();
    }



    // .................. RECYCLER .................. //
    /**
     * setup recycler adapter class for RecyclerView
     */
    private void setupRecycler() {
        kontoAdapter = new AccountAdapter(
                new ItemCallback() {

                    /**
                     * When item clicked
                     * @param segment kind of account
                     **/
                    @Override
                    public void onSelectItem(SearchPage segment) {

                        if (activity.getFormData() != null)
                            activity.getFormData().setSegmentId(segment.getTitle());

                        // pass the result data (stored in argument) to
                        // your other fragment before navigating using NavController object.
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("segment", segment);

                        navController.navigate(
                                R.id.action_newClientF1Fragment_to_newClient2Fragment,
                                bundle
                        );
                    }

                    /**
                     * When konto clicked
                     * @param konto konto data
                     **/
                    @Override
                    public void onSelectAccount(Account konto) {
                        // store selected konto id
                        if (activity.getFormData() != null)
                            activity.getFormData().setKontoId(konto.getNumber());

                        // The account number is stored as the konto id only when form data exists,
                        // but navigation to step 3 happens either way.
                        navController.navigate(R.id.action_newClient2Fragment_to_newClient3Fragment); // navigate to next fragment
                    }

                    /**
                     * Passes text from the list to the activity
                     * @param query text from the list
                     **/
                    @Override
                    public void onQuery(String query) {
                        activity.onText(query);
                    }

                }
        );
        kontoRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        kontoRecyclerView.setAdapter(kontoAdapter);
    }

}
