/*
 * Lists the customer's deposits from the host's sent-list LiveData and offers an open-deposit
 * button. Each emission runs onDepositsLoaded, which adds a view-type-0 placeholder to an empty
 * list and hands the list to the adapter. It also calls bindViews again, so the recycler reference
 * and the button's visibility follow the active user's current accounts. Tapping a row opens
 * LokataActivity with that deposit; the row action opens LokataMenuFragment, whose close option
 * depends on whether the deposit is closable.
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
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.adapters.DepositAdapter;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.LokataMenuFragment;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.view.MyNewButton;

public class DepositsFragment extends Fragment implements LifecycleOwner {

    private RecyclerView depositsRecycler;
    private DepositAdapter depositsAdapter;
    private LiveDataSource dataProvider;
    private MyNewButton openDepositButton;

    /**
     * Replaced in onViewCreated with the host's stream; row clicks read its current value by
     * adapter position.
     */
    private LiveData<ArrayList<MedicalRecord>> depositsLiveData = new MutableLiveData<>();
    MainActivity mainActivity;
    private boolean firstLoad = true;

    /**
     * Relies on mainActivity and depositsRecycler, which onViewCreated sets before calling it.
     */
    private void setupAdapter() {
        depositsAdapter = new DepositAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // A null stream value means no data yet, so the tap is ignored; otherwise the
                // deposit at position i goes in the "lokata" extra, with "akcja" set to
                // "szczegoly".
                ArrayList<MedicalRecord> deposits = depositsLiveData.getValue();
                if(deposits != null) {
                    Intent depositDetails = new Intent(requireActivity(), LokataActivity.class);
                    depositDetails.putExtra("akcja", "szczegoly");
                    depositDetails.putExtra("lokata", deposits.get(i));
                    startActivity(depositDetails);
                }
            }
            @Override
            public void onItemBound(Object item) {}
            @Override
            public void onItemAction(MedicalRecord item, String label) {
                openDepositMenu(item);
            }
        }, mainActivity);
        depositsRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));
        depositsRecycler.setAdapter(depositsAdapter);
    }

    /**
     * Runs for every emission, null ones included; those skip the adapter update but still rerun
     * bindViews. The adapter exists by the first delivery because LiveData waits for the STARTED
     * state, after onViewCreated.
     */
    private void onDepositsLoaded(View view, ArrayList<MedicalRecord> deposits) {
        if(deposits != null) {
            if(deposits.size() == 0) {
                // Dodanie pustego rekordu lokaty, aby wyswietlic informacje
                MedicalRecord emptyDeposit = new MedicalRecord();
                emptyDeposit.setViewType(0);
                deposits.add(emptyDeposit);
            }
            depositsAdapter.setDeposits(deposits);
        }
        bindViews(view);
    }

    /**
     * "zamknij" mirrors isClosable, while "szczegoly" and "historia" are always on. This fragment
     * is set as the target with request code 300.
     */
    private void openDepositMenu(MedicalRecord deposit) {
        Bundle args = new Bundle();
        args.putParcelable("lokata", deposit);
        args.putBoolean("szczegoly", true);
        args.putBoolean("historia", true);
        if(deposit.isClosable()) {
            args.putBoolean("zamknij", true);
        }
        else {
            args.putBoolean("zamknij", false);
        }
        LokataMenuFragment lokataMenuFragment = new LokataMenuFragment();
        lokataMenuFragment.setArguments(args);
        lokataMenuFragment.setTargetFragment(this, 300);
        lokataMenuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Called again on each emission. The button is hidden first and shown only when at least one
     * of the active user's accounts is closable and has type "RA" after trimming, ignoring case.
     */
    private void bindViews(View view) {
        depositsRecycler = (RecyclerView) view.findViewById(R.id.deposits_recycler);

        openDepositButton = view.findViewById(R.id.openDepositButton);
        openDepositButton.setVisibility(View.GONE);
        ArrayList<MedicalRecord> userBills = App.component.app().findActiveItem().getAccounts();
        for(MedicalRecord bill : userBills) {
            if(bill.isClosable()) {
                if (bill.getType().trim().equalsIgnoreCase("RA")) {
                    openDepositButton.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        // The listener is attached even while the button is hidden; it opens LokataActivity with
        // "akcja" set to "otworz".
        openDepositButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openDepositActivity = new Intent(requireActivity(), LokataActivity.class);
                openDepositActivity.putExtra("akcja", "otworz");
                startActivity(openDepositActivity);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_deposits, container, false);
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

        // Binds views before subscribing, so depositsRecycler exists for setupAdapter below;
        // mainActivity must also be set first because the adapter receives it.
        bindViews(view);

        depositsLiveData = dataProvider.getSentList();
        depositsLiveData.observe(getViewLifecycleOwner(), (deposits) -> {
                onDepositsLoaded(view, deposits);
        });

        mainActivity = (MainActivity) requireActivity();

        setupAdapter();
    }
}
