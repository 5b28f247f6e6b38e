/*
 * First step of the new-client form. It lists the segments held by the host NewClientActivity, and
 * a tap on one records it and moves on to the account step. onViewCreated casts the host activity,
 * binds the recycler and nav controller, and attaches the adapter. Only then does it fill the
 * adapter from activity.getSegments(), so the adapter exists before any list is set. A null
 * segment list, or any exception while reading it, closes the activity. Choosing a segment writes
 * its title into the activity's form data as the segment id and passes the segment itself in the
 * navigation arguments.
 */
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
import pl.alnedex.mobile2.adapters.SegmentAdapter;
import pl.alnedex.mobile2.model.Account;
import pl.alnedex.mobile2.model.SearchPage;
import pl.alnedex.mobile2.utils.AppUtils;

public class NewClient1Fragment extends Fragment {

    private View rootView; // MAIN VIEW
    private AppUtils.DialogWrapper waitDialog;
    private NavController navController;

    private RecyclerView segmentRecyclerView;
    private SegmentAdapter segmentAdapter;

    /**
     * Starts as an empty list and is later replaced, not appended to, by the activity's list or by
     * the one-item placeholder list.
     */
    private ArrayList<SearchPage> segments = new ArrayList<>();

    NewClientActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_client_f1, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast runs outside the try below, so a host of another type throws here instead of
        // closing the form.
        activity = (NewClientActivity)getActivity();
        rootView = view;

        // init view
        bindViews(view);

        // init recyclerview
        setupRecycler();

        // show segments
        try {
            if (activity.getSegments() != null) {
                // An empty but non-null list falls through both branches: the adapter gets no
                // items and the activity stays open.
                if (activity.getSegments().size() > 0) {
                    segments = activity.getSegments();
                    showSegments();
                }
            } else {
                activity.finish(); // missing data - close the form
            }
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /** SHOW SEGMENTS */
    private void showSegments() {
        try {
            // Example: a list of three segments goes straight to the adapter, while an empty list,
            // or the adapter throwing, swaps in the one-item placeholder instead.
            if (segments.size() == 0) {
                addEmptySegment(); // placeholder item if list is empty
            } else {
                segmentAdapter.setSegments(segments);
                segmentAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            addEmptySegment(); // placeholder item if exception
        }
    }

    /** BIND VIEWS FROM LAYOUT WITH CLASS OBJECTS
     * @param view Main layout view to access elements
     **/
    private void bindViews(View view) {
        waitDialog = AppUtils.createDialogWrapper(getActivity(), LayoutInflater.from(getActivity()).inflate(R.layout.wait_dialog, null), false);
        // The controller is found through the activity's nav host, so that host id must already be
        // in the activity's view hierarchy; every step in this flow uses the same lookup.
        navController = Navigation.findNavController(getActivity(), R.id.new_client_nav_host_fragment);

        segmentRecyclerView = view.findViewById(R.id.new_client_segment_recycler_view); // set recyclerview
    }

    /**
     * Points the field at a new list holding one SearchPage with page index 0, so the recycler
     * shows one row instead of none; the list the field pointed to before is not changed.
     */
    private void addEmptySegment() {
        SearchPage segment = new SearchPage();
        segment.setPageIndex(0);

        segments = new ArrayList<>();
        segments.add(segment);

        segmentAdapter.setSegments(segments);
        segmentAdapter.notifyDataSetChanged();
    }

    // .................. RECYCLER .................. //
    /**
     * setup recycler adapter class for RecyclerView
     */
    private void setupRecycler() {
        segmentAdapter = new SegmentAdapter(
                new ItemCallback() {
                    /**
                     * When segment clicked
                     * @param segment kind of account
                     **/
                    @Override
                    public void onSelectItem(SearchPage segment) {

                        // The title doubles as the segment id; NewClient2Fragment matches that
                        // stored id against segment titles when its "segment" argument is missing.
                        if (activity.getFormData() != null)
                            activity.getFormData().setSegmentId(segment.getTitle());

                        // pass the result data (stored in argument) to
                        // your other fragment before navigating using NavController object.
                        Bundle bundle = new Bundle();
                        // NewClient2Fragment reads this same "segment" key as a Parcelable, so the
                        // key and type must stay in step with it.
                        bundle.putParcelable("segment", segment);

                        navController.navigate(
                                R.id.action_newClientF1Fragment_to_newClient2Fragment,
                                bundle
                        );
                    }

                    // No account is chosen at this step, so account taps are ignored.
                    @Override
                    public void onSelectAccount(Account account) { }

                    /**
                     * Passes text from the list to the activity
                     * @param query text from the list
                     **/
                    @Override
                    public void onQuery(String query) {
                        // Text from a list row goes straight to the activity; this fragment keeps
                        // none of it.
                        activity.onText(query);
                    }
                }
        );
        segmentRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        segmentRecyclerView.setAdapter(segmentAdapter);
    }

}
