/*
 * Lists the customer's credits from the host activity's draft-list LiveData in a RecyclerView.
 * onAttach takes the host as a LiveDataSource; onViewCreated subscribes to the stream, then binds
 * the recycler and builds the adapter. Tapping a row opens KredytActivity for that credit, and the
 * row action opens a credit menu dialog. An empty list is shown as one placeholder record with
 * view type 0.
 */
package pl.alnedex.mobile2.fragment.bills;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KredytActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.adapters.CreditAdapter;
import pl.alnedex.mobile2.fragment.menu.CreditDetailsMenuFragment;
import pl.alnedex.mobile2.model.MedicalRecord;

public class CreditsFragment extends Fragment implements LifecycleOwner {

    private RecyclerView creditsRecycler;
    private CreditAdapter creditsAdapter;
    private LiveDataSource dataProvider;

    /**
     * Replaced in onViewCreated with the host's stream; item clicks read its current value, so
     * positions line up with the list handed to the adapter.
     */
    private LiveData<ArrayList<MedicalRecord>> creditsLiveData = new MutableLiveData<>();
    MainActivity mainActivity;

    /**
     * Needs mainActivity and creditsRecycler set first, which onViewCreated does before calling
     * it.
     */
    private void setupAdapter() {
        creditsAdapter = new CreditAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Position i indexes the stream's current list, sent with "akcja" set to
                // "szczegoly". A null value means nothing has loaded yet, so the tap is ignored.
                Intent creditDetails = new Intent(requireContext(), KredytActivity.class);
                ArrayList<MedicalRecord> credits = creditsLiveData.getValue();
                if(credits != null) {
                    creditDetails.putExtra("akcja", "szczegoly");
                    creditDetails.putExtra("kredyt", credits.get(i));
                    startActivity(creditDetails);
                }
            }
            @Override
            public void onItemBound(Object item) {}
            @Override
            public void onItemAction(MedicalRecord item, String label) {
                openCreditMenu(item);
            }
        }, mainActivity);
        creditsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        creditsRecycler.setAdapter(creditsAdapter);
    }

    /**
     * Passes the credit under "kredyt" with the "szczegoly" and "harmonogram" flags on. It makes
     * this fragment the target with request code 300 and shows the menu tagged "menu_dialog" in
     * the parent fragment manager.
     */
    private void openCreditMenu(MedicalRecord credit) {
        CreditDetailsMenuFragment creditDetailsMenu = new CreditDetailsMenuFragment();
        Bundle args = new Bundle();
        args.putParcelable("kredyt", credit);
        args.putBoolean("szczegoly", true);
        args.putBoolean("harmonogram", true);
        creditDetailsMenu.setArguments(args);
        creditDetailsMenu.setTargetFragment(this, 300);
        creditDetailsMenu.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    private void bindViews(View view) {
        creditsRecycler = (RecyclerView) view.findViewById(R.id.credits_recycler_view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_credits, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement LiveDataSource, or this cast throws ClassCastException
        // on attach.
        this.dataProvider = (LiveDataSource) context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        creditsLiveData = dataProvider.getDraftList();
        // The observer is registered before the adapter exists; this works because LiveData
        // delivers only once the view lifecycle is STARTED, which happens after onViewCreated
        // returns.
        creditsLiveData.observe(getViewLifecycleOwner(), new Observer<ArrayList<MedicalRecord>>() {
            @Override
            public void onChanged(ArrayList<MedicalRecord> credits) {
                if(credits != null) {
                    // An empty list gets a placeholder record with view type 0 appended in place,
                    // so the stream's own list then holds one item.
                    if(credits.size() == 0) {
                        MedicalRecord emptyCredit = new MedicalRecord();
                        emptyCredit.setViewType(0);
                        credits.add(emptyCredit);
                    }
                    creditsAdapter.setCredits(credits);
                }
            }
        });

        mainActivity = (MainActivity) requireActivity();

        bindViews(view);
        setupAdapter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
