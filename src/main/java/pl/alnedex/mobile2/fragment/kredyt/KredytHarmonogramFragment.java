/*
 * Displays a credit's installments in a RecyclerView, or a no-data message when there are none.
 * All setup happens in onActivityCreated: views are bound from the root saved in onViewCreated,
 * the host KredytActivity is taken, the adapter is built, and then the credit is resolved. Its
 * installments are shown from the cached credit list, or requested from the repository through a
 * ScreenHost callback whose setData fills the list. Tapping a row opens the installment detail
 * screen, the adapter's other callback opens a menu dialog, and onAction navigates to the credit
 * detail screen.
 */
package pl.alnedex.mobile2.fragment.kredyt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KredytActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.adapter.ObjectCallback;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapters.RataAdapter;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.CreditDetailsMenuFragment;
import pl.alnedex.mobile2.model.Contact;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;

/**
 * Shows the installment schedule of one credit. The credit comes from the "kredyt" argument, or
 * from activity.getKredyt() when getArguments() is null.
 */
public class KredytHarmonogramFragment extends Fragment implements SimpleCallback {

    KredytActivity activity;
    private RataAdapter adapter;
    /**
     * Credit whose schedule is shown. It is set in onActivityCreated and read later by the load
     * callback, the row handlers and onAction, so it must be assigned before any of them run.
     */
    private MedicalRecord rata;
    private RecyclerView recyclerView;
    private String lastQuery = "";
    /**
     * Saved here because bindViews runs later, in onActivityCreated, and needs this view.
     */
    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private TextView noData;

    public KredytHarmonogramFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_kredyt_harmonogram, container, false);
    }

    /**
     * An empty list only switches visibility and leaves the adapter's earlier items in place,
     * hidden; a non-empty list replaces them.
     */
    private void showRaty(ArrayList<Contact> rataList) {
        if (rataList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noData.setVisibility(View.GONE);
            adapter.setItems(rataList);
        } else {
            recyclerView.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The repository reports back through the callback's setData as a status string, so this
     * method returns before any installments are shown.
     */
    private void loadRaty(MedicalRecord leasing) {
        ScreenHost callback = new ScreenHost<String>() {

            @Override
            public MedicalRecord getCurrentPost() {
                return leasing;
            }

            @Override
            public void refresh() {

            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public void setData(String data) {
                // For any status other than "OK" (compared ignoring case) this list stays empty,
                // and showRaty switches to the no-data message.
                ArrayList rataList = new ArrayList();

                if (data.equalsIgnoreCase("OK")) {
                    // Installments are read back from the active item's credit list, not from the
                    // callback, and credits are matched by number ignoring case. Matching uses the
                    // field rata, not the leasing parameter, and every matching credit adds its
                    // installments.
                    List<MedicalRecord> leasings = App.component.app().findActiveItem().getCredits();
                    for (MedicalRecord l : leasings) {
                        if (l.getNumber().equalsIgnoreCase(rata.getNumber())) {
                            for (Contact contact : l.getContacts()) {
                                // Each installment's phone is overwritten with the credit's
                                // currency; the detail screen passes getPhone() alongside every
                                // amount it formats.
                                contact.setPhone(rata.getCurrency());
                                rataList.add(contact);
                            }
                        }
                    }
                }

                showRaty(rataList);
            }

            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        };

        // The callback's getHostActivity returns the activity field, so loadRaty must only be
        // called after that field is assigned.
        App.component.repository().loadInstallments(callback);
    }

    /**
     * Reached from the adapter's onRemoveItem callback; the menu receives both the credit and the
     * chosen installment, and this fragment is registered as its target with request code 300.
     */
    private void showInstallmentMenu(Contact rataKredytu) {
        // show menu
        CreditDetailsMenuFragment fragment = new CreditDetailsMenuFragment();

        Bundle args = new Bundle();
        args.putParcelable("kredyt", rata);
        args.putBoolean("szczegoly", false);
        args.putBoolean("harmonogram", false);
        args.putParcelable("rataKredytu", rataKredytu);
        args.putBoolean("szczegolyRaty", true);
        fragment.setArguments(args);

        fragment.setTargetFragment(this, 300);
        fragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * setupToolbar reads the three toolbar fields, so it must stay after their lookups.
     * recyclerView and noData are bound next and must exist before setupList and showRaty use
     * them.
     */
    private void bindViews(View view) {
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();
        recyclerView = (RecyclerView) view.findViewById(R.id.repayments_recycler);
        noData = (TextView) view.findViewById(R.id.no_repayments_text);
    }

    private void goBack(View view) {
        activity.onBackPressed();
    }

    /**
     * The back listener reads the activity field when clicked, not when it is attached.
     */
    private void setupToolbar() {
        toolbarImage.setVisibility(View.VISIBLE);
        toolbarImage.setOnClickListener(v -> goBack(v));
        toolbarText.setText(getString(R.string.harmonogram_splaty));
        toolbarMenu.setVisibility(View.GONE);
    }
    private void setupList() {

        // Row taps (onAdd) open the installment detail screen with the credit and the tapped
        // installment, while onRemoveItem opens the menu dialog; objects that are not Contact are
        // ignored. The adapter is given the activity field, so this must run after that field is
        // assigned.
        adapter = new RataAdapter(new ObjectCallback() {
            @Override
            public void onAdd(Object o) {
                if (o instanceof Contact) {
                    try {
                        Contact rataKredytu = (Contact) o;
                        Bundle args = new Bundle();
                        args.putParcelable("kredyt", KredytHarmonogramFragment.this.rata);
                        args.putParcelable("rataKredytu", rataKredytu);
                        Navigation.findNavController(activity, R.id.kredyt_nav_host_fragment)
                                .navigate(R.id.action_kredytHarmonogramFragment_to_kredytRataSzczegolyFragment, args);
                    } catch (Exception ex) {
                        // Any navigation failure is logged and the tap otherwise does nothing.
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onRemoveItem(Object o) {
                if (o instanceof Contact) {
                    Contact rataKredytu = (Contact) o;
                    showInstallmentMenu(rataKredytu);
                }
            }
        }, activity);


        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onAction() {
        Bundle args = new Bundle();
        args.putParcelable("kredyt", rata);
        Navigation.findNavController(activity, R.id.kredyt_nav_host_fragment)
                .navigate(R.id.action_kredytHarmonogramFragment_to_kredytSzczegolyFragment, args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Order matters: bindViews needs rootView, setupList needs both the bound RecyclerView and the
     * activity field, and the credit lookup comes last because showRaty and loadRaty use the
     * adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            bindViews(rootView);

            activity = (KredytActivity) getActivity();

            setupList();

            try {
                if (getArguments() != null) {
                    rata = getArguments().getParcelable("kredyt");
                    if (rata != null) {
                        // With arguments, installments come from the credit in the active item's
                        // list whose number matches. If none matches, neither the list nor the
                        // no-data message changes visibility.
                        List<MedicalRecord> leasings = App.component.app().findActiveItem().getCredits();
                        for (MedicalRecord l : leasings) {
                            if (l.getNumber().equalsIgnoreCase(rata.getNumber())) {
                                // No installments cached yet: fetch them from the service
                                if (l.getContacts().size() == 0) {
                                    loadRaty(rata);
                                } else
                                    showRaty(l.getContacts());
                            }
                        }
                    } else {
                        activity.finish();
                    }
                } else {
                    // Without arguments, the host activity supplies the credit directly, and that
                    // credit's own installment list is used.
                    rata = activity.getKredyt();
                    if (rata != null) {
                        if (rata.getContacts().size() == 0) {
                            loadRaty(rata);
                        } else
                            showRaty(rata.getContacts());
                    } else {
                        activity.finish();
                    }
                }

            } catch (Exception e) {
                // Any failure while resolving or loading the credit closes the host activity.
                e.printStackTrace();
                activity.finish();
            }

        } catch (Exception ex) {
            // This outer catch covers view binding, the KredytActivity cast and adapter setup; a
            // failure there starts MainActivity instead of finishing.
            ex.printStackTrace();

            // MainActivity is started only when getActivity() is non-null.
            if (getActivity() != null)
                startActivity(new Intent(getActivity(), MainActivity.class));
        }
    }
}
