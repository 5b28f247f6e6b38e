/*
 * Lists the customer's accounts from the hosting activity's LiveData, adds a per-currency summary
 * card, and starts the screens behind each account action. onAttach takes the host as a
 * LiveDataSource, and onViewCreated subscribes to its inbox list. initViews then resolves the text
 * colour, creates the wait dialog and builds the summary, and setupRecycler creates the adapter
 * that each list update feeds. Row taps open bill details. The loan action first checks that the
 * active customer is enabled, then asks the repository for an offer through an inline ScreenHost
 * whose callbacks drive the wait dialog and navigation. Other row actions open
 * AccountMenuFragment, and the menu action methods here start the matching activities.
 */
package pl.alnedex.mobile2.fragment.bills;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ATMPozyczkaActivity;
import pl.alnedex.mobile2.activities.BillDetailsActivity;
import pl.alnedex.mobile2.activities.BlockadesActivity;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.PrzelewQRActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.activities.RachunekLimityActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.adapters.BillListAdapter;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.AccountMenuFragment;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.LoanOffer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.OrderLine;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.view.MyAmountTextView;

public class BillsFragment extends Fragment implements LifecycleOwner, AccountMenuFragment.MenuActionListener {


    MainActivity mainActivity;
    private RecyclerView recyclerView;
    View rootView;

    private Dialog loadingDialog;
    /**
     * Shared by makeTransfer and the loan row action, so only one mobile-authorisation prompt is
     * shown at a time.
     */
    private Dialog authDialog;
    private BillListAdapter adapter;
    /**
     * Starts as an empty placeholder and is replaced in onViewCreated by the host's list.
     */
    private LiveData<ArrayList<MedicalRecord>> accounts = new MutableLiveData<>();
    private String emptyText = "";
    private String textColor = "#414141";
    int themeRes = R.style.LightTheme;

    private CardView summaryCard;
    private LinearLayout summaryContainer;
    /**
     * Set in onAttach; the cast throws unless the hosting activity implements LiveDataSource.
     */
    private LiveDataSource host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bills, container, false);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.host = (LiveDataSource) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        this.accounts = host.getInboxList();
        // The observer is registered before setupRecycler creates the adapter. This works because
        // LiveData only delivers to a view lifecycle owner once it is started, which happens after
        // onViewCreated returns.
        accounts.observe(getViewLifecycleOwner(), new Observer<Object>() {
            @Override
            public void onChanged(Object accounts) {
                updateBills((ArrayList<MedicalRecord>) accounts);
            }

            // An empty list gets one new record of view type 0 added, so the adapter receives a
            // single placeholder row instead of nothing. This change is made to the very list the
            // LiveData holds. A null value is ignored.
            public void updateBills(ArrayList<MedicalRecord> bills) {
                if (bills != null) {
                    if (bills.size() == 0) {
                        bills.add(new MedicalRecord());
                        MedicalRecord p = bills.get(0);
                        p.setViewType(0);
                    }
                    adapter.clearBills();
                    adapter.setBills(bills);
                }
            }

        });
        // Must be set before initViews and setupRecycler, which both use mainActivity.
        this.mainActivity = (MainActivity) getActivity();

        initViews(view);
        setupRecycler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows whenever the fragment resumes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The wait dialog may still be showing from a loan lookup, so it is dismissed when the
        // fragment is destroyed.
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Inflates the custom toast layout with the activity's custom_toast_container as parent. It
     * shows the toast full width at the bottom for the long duration, with the given text colour.
     */
    private void showToast(String text, int color) {

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast_layout,
                getActivity().findViewById(R.id.custom_toast_container));

        TextView toast_text = layout.findViewById(R.id.text);
        toast_text.setText(text);
        toast_text.setTextColor(color);

        // The toast is created on the application context rather than the activity.
        Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }


    /**
     * Passes the account under the extra key "p", the same key the row tap uses.
     */
    @Override
    public void showDetails(MedicalRecord product) {
        Intent intent = new Intent(getActivity(), BillDetailsActivity.class);
        intent.putExtra("p", product);
        startActivity(intent);
    }

    @Override
    public void makeTransfer(MedicalRecord record) {
        // Transfers need an enabled active customer. Otherwise the mobile-authorisation dialog is
        // offered, unless one is already on screen.
        if (App.component.app().findActiveItem().isEnabled()) {
            // Only PLN accounts that are neither blocked nor barred from transfers open a new
            // ordinary transfer; for any other account the call does nothing.
            if (record.getCurrency().equalsIgnoreCase("PLN") && !record.isBlocked() && record.isTransferAllowed()) {
                Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                if (record != null) {
                    intent.putExtra("rodzajPrzelewu", "zwykly");
                    intent.putExtra("typPrzelewu", "nowy");
                    intent.putExtra("rachunek", record);
                    startActivity(intent);
                }
            }
        } else {
            if (this.authDialog == null || !this.authDialog.isShowing()) {
                this.authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_przelew), getString(R.string.zamknij), getString(R.string.aktywuj)));
                mainActivity.styleDialog(this.authDialog);
            }
        }
    }

    @Override
    public void showHistory(MedicalRecord product) {
        // Does nothing when history is disabled for the account.
        if (product.isHistoryEnabled()) {
            Intent intent = new Intent(getActivity(), HistoriaActivity.class);
            intent.putExtra("rachunek", product);
            startActivity(intent);
        }
    }

    /**
     * This method and the two after it each pass the account under the extra key "product" to
     * their activity.
     */
    @Override
    public void showLimits(MedicalRecord product) {
        Intent intent = new Intent(getActivity(), RachunekLimityActivity.class);
        intent.putExtra("product", product);
        startActivity(intent);
    }

    @Override
    public void showBlockades(MedicalRecord product) {
        Intent intent = new Intent(getActivity(), BlockadesActivity.class);
        intent.putExtra("product", product);
        startActivity(intent);
    }

    @Override
    public void makeQrTransfer(MedicalRecord product) {
        Intent intent = new Intent(getActivity(), PrzelewQRActivity.class);
        intent.putExtra("product", product);
        startActivity(intent);
    }

    /**
     * Groups the active customer's accounts of type "RA" by currency, matched case-insensitively.
     * For each currency, quantity counts the accounts, weight keeps a float sum of the balances,
     * and price keeps an exact BigDecimal sum, which is the value displayed.
     */
    private void buildSummary() {
        ArrayList<OrderLine> specification = new ArrayList<>();
        for (MedicalRecord product : App.component.app().findActiveItem().getAccounts()) {
            if (product.getType().equalsIgnoreCase("RA")) {
                if (!App.component.clock().containsItemNamed(specification, product.getCurrency())) {
                    // Balances are normalised before parsing by turning the comma into a dot and
                    // removing whitespace; for example "1 234,56" becomes "1234.56". A balance
                    // that still does not parse throws NumberFormatException, which nothing here
                    // catches.
                    OrderLine orderLine = new OrderLine(product.getCurrency(), 1, Float.valueOf(product.getBalance().replace(",", ".").replaceAll("\\s", "")), new BigDecimal(product.getBalance().replace(",", ".").replaceAll("\\s", "")));
                    specification.add(orderLine);
                } else {
                    // The existing line for that currency is updated in place, and the loop stops
                    // at the first match.
                    for (OrderLine orderLine : specification) {
                        if (orderLine.getName().equalsIgnoreCase(product.getCurrency())) {
                            orderLine.setQuantity(orderLine.getQuantity() + 1);
                            orderLine.setWeight(orderLine.getWeight() + Float.valueOf(product.getBalance().replace(",", ".").replaceAll("\\s", "")));
                            orderLine.setPrice(orderLine.getPrice().add(new BigDecimal(product.getBalance().replace(",", ".").replaceAll("\\s", ""))));
                            break;
                        }
                    }
                }
            }


        }
        String saldo = "";
        boolean hasValue = false;
        // The card appears only when at least one currency has two or more accounts. In that case
        // every currency gets a row, including those with a single account; for example two PLN
        // accounts and one EUR account give "2 rachunki" and "1 rachunek".
        for (OrderLine orderLine : specification) {
            if (orderLine.getQuantity() > 1)
                hasValue = true;
        }
        if (hasValue) {
            summaryCard.setVisibility(View.VISIBLE);

            for (OrderLine orderLine : specification) {
                // Each row is inflated without a parent and then appended to summaryContainer.
                View row = LayoutInflater.from(mainActivity).inflate(R.layout.podumowanie_rachunkow_item, null);
                TextView name = row.findViewById(R.id.bills_podumowanie_rachunek);
                MyAmountTextView value = row.findViewById(R.id.bills_podumowanie_kwota);
                try {
                    // The displayed total comes from the BigDecimal sum in price. It gets two
                    // decimals, locale grouping and a forced comma separator, for example 1234.5
                    // becomes "1 234,50". Splitting on the comma then yields the złote and grosze
                    // parts.
                    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.FRANCE);
                    symbols.setDecimalSeparator(',');
                    saldo = new DecimalFormat("###,##0.00", symbols).format(orderLine.getPrice());
                } catch (Exception e) {
                    e.printStackTrace();
                    saldo = "";
                }
                try {
                    if (!saldo.trim().equalsIgnoreCase("")) {
                        // The forced comma decimal separator and the two fraction digits mean the
                        // split gives two parts; for example "1 234,50" gives "1 234" and "50".
                        // The currency code goes into its own slot after a space.
                        String[] splitStr = saldo.split(",");
                        value.setZloteText(splitStr[0] + ",");
                        value.setGroszeText(splitStr[1]);
                        value.setWalutaText(" " + orderLine.getName());
                        value.setTextColor(textColor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Polish plural of the account count: 1 gives "1 rachunek", 2 to 4 give
                // "rachunki", and any other count, such as 5 or 12, gives "rachunków".
                name.setText(orderLine.getQuantity() == 1 ? orderLine.getQuantity() + " rachunek"
                        : orderLine.getQuantity() == 2 || orderLine.getQuantity() == 3 || orderLine.getQuantity() == 4 ? orderLine.getQuantity() + " rachunki" : orderLine.getQuantity() + " rachunków");
                summaryContainer.addView(row);
            }
        } else
            summaryCard.setVisibility(View.GONE);
    }

    /**
     * Runs after mainActivity is set. It resolves the theme for that activity, falling back to the
     * light theme if that throws, and reads its text2pom colour for the summary amounts. It then
     * prepares the wait dialog used by loan lookups, finds the summary and list views, and builds
     * the summary once.
     */
    private void initViews(View view) {
        themeRes = R.style.LightTheme;
        try {
            themeRes = App.component.clock().resolveThemeResId(mainActivity);
        } catch (Exception e) {
            // Keeps the light theme on failure
        }
        TypedArray a = mainActivity.getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();
        this.loadingDialog = AppUtils.createWaitDialog(getActivity(), false);
        this.summaryCard = view.findViewById(R.id.bills_podumowanie);
        this.summaryContainer = view.findViewById(R.id.bills_podumowanie_spec);
        this.recyclerView = view.findViewById(R.id.bills_recycler_view);
        buildSummary();
    }

    private void setupRecycler() {
        // The adapter gets this listener and mainActivity; the bind callback is left empty.
        adapter = new BillListAdapter(new ItemClickListener() {
            @Override
            public void onItemBound(Object item) {

            }

            @Override
            public void onItemClick(View item, int position) {
                Intent intent = new Intent(getActivity(), BillDetailsActivity.class);
                // The tapped position indexes the list the LiveData currently holds, which is the
                // same list last passed to the adapter.
                ArrayList<MedicalRecord> bills = accounts.getValue();
                if (bills != null) {
                    MedicalRecord record = new MedicalRecord();
                    record = bills.get(position);
                    // The record's products are replaced with an empty list before it goes into
                    // the intent, which also changes the object inside the LiveData list.
                    record.setProducts(new ArrayList<ProductDetails>());
                    intent.putExtra("p", record);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemAction(MedicalRecord product, String type) {
                if (product != null) {
                    // The "pozyczka" action type loads a loan offer; any other type opens the
                    // account menu. A null product is ignored.
                    if (type.equalsIgnoreCase("pozyczka")) {
                        if (App.component.app().findActiveItem().isEnabled())
                            loadLoanOffer(product);
                        else {
                            if (authDialog == null || !authDialog.isShowing()) {
                                authDialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_szybka), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                mainActivity.styleDialog(authDialog);
                            }
                        }

                    } else {
                        showAccountMenu(product);
                    }
                }
            }
        }, mainActivity);


        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }


    /**
     * Hands the account id and an inline ScreenHost to the repository's fetchLoans. In that host,
     * refresh shows the wait dialog and setData dismisses it and handles the result.
     */
    private void loadLoanOffer(final MedicalRecord product) {
        ScreenHost host = new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String jsonData) {
                // Nothing is done once the fragment is detached. Dismissal is skipped once the
                // activity is finishing.
                if (getActivity() == null)
                    return;
                if (loadingDialog != null && !getActivity().isFinishing())
                    loadingDialog.dismiss();
                // A null payload only closes the dialog. A payload leads to an offer only when it
                // is not blank, the session's last response result is "OK" and the parsed offer id
                // is not blank. Then ATMPozyczkaActivity starts with the offer and the account;
                // every other non-null case shows the red no-offers toast.
                if (jsonData != null) {
                    if (!jsonData.trim().equalsIgnoreCase("") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        LoanOffer loanOffer = new GsonBuilder().create().fromJson(jsonData, LoanOffer.class);
                        if (!loanOffer.getOfferId().trim().equalsIgnoreCase("")) {
                            Intent intent = new Intent(getActivity(), ATMPozyczkaActivity.class);
                            if (loanOffer != null) {
                                intent.putExtra("atmpozyczka", loanOffer);
                                intent.putExtra("product", product);
                                startActivity(intent);
                            }
                            return;
                        }
                    }
                    showToast(getString(R.string.brak_aktualnych_ofert), Color.RED);
                }

            }

            // This member, getCurrentPost and getContainer return null. Only getUser, setData,
            // refresh, isActive and getHostActivity carry behaviour.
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
                if (loadingDialog != null)
                    loadingDialog.show();
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                // Always reports active, whatever the fragment's state.
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                // The cast requires the fragment to be hosted by MainActivity.
                return (MainActivity) getActivity();
            }


        };

        App.component.repository().fetchLoans(product.getId(), host);

    }

    /**
     * Opens the account menu as a dialog with the account and the szczegoly flag set to true. It
     * registers this fragment, which implements the menu's MenuActionListener, as the target with
     * request code 300.
     */
    private void showAccountMenu(MedicalRecord product) {
        Bundle args = new Bundle();
        args.putParcelable("product", product);
        args.putBoolean("szczegoly", true);
        AccountMenuFragment dialogFragment = new AccountMenuFragment();
        dialogFragment.setArguments(args);
        dialogFragment.setTargetFragment(BillsFragment.this, 300);
        dialogFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");

    }

}
