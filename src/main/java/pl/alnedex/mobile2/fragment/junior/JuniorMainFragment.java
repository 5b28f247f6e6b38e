/*
 * Shows the list of children in the junior section of JuniorActivity and routes each row's
 * actions. loadChildren asks the repository for the list as a JSON string, stores the parsed Child
 * objects on the activity, and hands them to the inner JuniorMainAdapter. Tapping a row opens the
 * child's details. Tapping a row's menu works out which actions apply to that child's account and
 * opens a JuniorMenuFragment, which reports the choice back through the JuniorMenuListener methods
 * here. The activity's children list and selected child, and this fragment's selectedAccount, are
 * shared between these steps.
 */
package pl.alnedex.mobile2.fragment.junior;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.JuniorMenuFragment;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.model.junior.Child;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.WaitDialog;

public class JuniorMainFragment extends Fragment implements JuniorMenuFragment.JuniorMenuListener {

    /**
     * Assigned in onActivityCreated, so it is null before then; every callback below reads it and
     * expects it to be set.
     */
    JuniorActivity activity;
    int themeResId = R.style.LightTheme;
    NavController navController;

    /**
     * Created in initViews; the repository's refresh shows it and setData dismisses it, so it
     * stays up only while a request is in flight.
     */
    WaitDialog loadingDialog;
    private View rootView;
    private String bankCode = "";
    private String titleColor = "#414141";

    //UI
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private FrameLayout toolbarMenu;
    private RecyclerView recyclerView;
    private MyNewButton addButton;

    /**
     * Created in setupRecycler before loadChildren runs, so setData can always pass results to it.
     */
    JuniorMainAdapter adapter;
    private Dialog errorDialog = null;
    private ConfirmDialogParams alertDialog = null;

    /**
     * Set only by the row menu handler when the child's account number matches one of the active
     * customer's accounts. The history and top-up callbacks read it and do nothing while it is
     * null.
     */
    MedicalRecord selectedAccount = null;
    ArrayList<Child> childList = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_junior_main, container, false);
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

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires this fragment to be hosted by JuniorActivity; any other host throws
        // ClassCastException here.
        activity = (JuniorActivity) getActivity();

        // The order matters: initViews finds the views the other steps use, and setupRecycler must
        // create the adapter before loadChildren can deliver data to it.
        initViews(rootView);
        setupRecycler();
        loadChildren();
        setupAddButton();
    }

    private void initViews(View v) {

        // Both lookups need the activity, so initViews can only run after the activity field is
        // assigned.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_junior_fragment);
        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        // Falls back to the light theme when the theme declared for the activity cannot be read;
        // the try block keeps that lookup from ending view setup.
        themeResId = R.style.LightTheme;
        try {
            themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(),
                    0).getThemeResource();
        } catch (Exception e) {
        }

        // Reads the text2pom attribute from the resolved theme into titleColor. The TypedArray is
        // recycled straight after, as Android requires for styled attribute arrays.
        TypedArray themeRes = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        titleColor = themeRes.getString(0);
        themeRes.recycle();

        toolbarImage = v.findViewById(R.id.new_toolbar_image);
        toolbarTitle = v.findViewById(R.id.new_toolbar_text);
        toolbarMenu = v.findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        recyclerView = v.findViewById(R.id.junior_main_recycler);
        addButton = v.findViewById(R.id.junior_main_button);
    }

    private void setupAddButton() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navController.navigate(R.id.action_juniorMainFragment_to_juniorDodajDzieckoFragment);
            }
        });
    }

    private void setupToolbar() {

        // A non-blank junior title from the app settings wins. Only when it is blank after
        // trimming does the title fall back to one of two fixed strings chosen by bankCode.
        if (!(App.component.app().getJuniorTitle().trim().equalsIgnoreCase(""))) {
            toolbarTitle.setText((App.component.app().getJuniorTitle().trim()));
        } else {
            if (bankCode.trim().equalsIgnoreCase("8784")) {
                toolbarTitle.setText(("Alfa Kasa Junior"));
            } else {
                toolbarTitle.setText(("Beta Kasa Junior"));
            }
        }

        // The toolbar menu stays hidden on this screen; the toolbar image acts only as a back
        // button.
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(view -> onBackClicked(view));
    }

    private void setupRecycler() {

        // Row taps reach onItemBound and menu taps reach onItemClick; both are wired up in
        // JuniorViewHolder.onValue.
        adapter = new JuniorMainAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The adapter was filled from activity.getChildren() in setData. A row
                // position indexes this same list only as long as it has not changed since then.
                Child child = activity.getChildren().get(position);

                // A null entry at the tapped position closes the whole activity rather than
                // opening a menu.
                if (child == null) {
                    activity.finish();
                } else {
                    boolean czyHistoria = false;
                    boolean czyZasil = false;
                    boolean czyLimity = false;

                    // Account-based actions are looked for only when the child has a non-blank
                    // dekret. Otherwise the menu opens with history, top-up and limits all false.
                    if (!(child.getDekret().trim().equalsIgnoreCase(""))) {

                        MedicalRecord rachunek = null;

                        // Matches by account number, ignoring case but not trimming, and the first
                        // match wins.
                        for (MedicalRecord r : App.component.app().findActiveItem().getAccounts())
                            if (r.getNumber().equalsIgnoreCase(child.getAccountNumber())) {
                                rachunek = r;
                                break;
                            }

                        if (rachunek != null) {
                            selectedAccount = rachunek;
                            czyHistoria = rachunek.isHistoryEnabled();

                            // The limits action is offered when the child has at least one limit,
                            // whatever the account's history setting.
                            if (child.getLimits().size() > 0)
                                czyLimity = true;

                            // another account must be able to fund the child's account
                            for (MedicalRecord sourceRecord : App.component.app().findActiveItem().getAccounts())
                                if (!sourceRecord.getNumber().trim().equalsIgnoreCase(child.getAccountNumber()))
                                    if (sourceRecord.canFund()) {
                                        czyZasil = true;
                                        break;
                                    }

                            // With no applicable action the method returns without opening a menu.
                            // For example, an account with history disabled, no limits, and no
                            // other account that can fund it leaves nothing to show.
                            if (!czyHistoria) {
                                if (!czyZasil) {
                                    if (!czyLimity) {
                                        toolbarMenu.setVisibility(View.GONE);
                                        return;
                                    }
                                }
                            }
                            showMenuDialog(child, czyHistoria, czyZasil, czyLimity);
                        } else {
                            // The child has a dekret but no matching account was found, so the
                            // menu opens with every account action disabled and selectedAccount
                            // keeps its earlier value.
                            showMenuDialog(child, false, false, false);
                        }
                    } else {
                        showMenuDialog(child, czyHistoria, czyZasil, czyLimity);
                    }
                }
            }

            @Override
            public void onItemAction(MedicalRecord medicalRecord, String action) {
            }

            // Despite its name, this is called from a click on the row body: it records the child
            // on the activity and moves to the details screen. A null item closes the activity.
            @Override
            public void onItemBound(Object item) {
                try {
                    Child child = (Child) item;

                    if (child != null) {
                        activity.setSelectedChild(child);
                        navController.navigate(R.id.action_juniorMainFragment_to_juniorSzczegolyDzieckoFragment);
                    } else {
                        activity.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void loadChildren() {

        // The ScreenHost exposes only the active customer and the host activity. The other getters
        // return null, and isActive always reports true, so the result is delivered whenever it
        // arrives.
        App.component.repository().listChildren(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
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
            public void setData(String result) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                // Nothing is shown unless the session's last response result is OK. A failed call
                // leaves the list as it was and shows no message.
                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                    // The markers NOK and error and a blank body are compared after trimming and
                    // ignoring case. All three are treated as no data, and the list is not
                    // updated.
                    if (!result.trim().equalsIgnoreCase("NOK") && !result.trim().equalsIgnoreCase("error") && !result.trim().equalsIgnoreCase("")) {
                        try {

                            ArrayList<Child> childrenObjs = new ArrayList<>();

                            // Expects a JSON array of Child objects; lenient parsing accepts
                            // loosely formatted JSON. Malformed input throws and lands in the
                            // catch below.
                            Child[] arrayObject = (Child[]) new GsonBuilder().setLenient().create().fromJson(result, Child[].class);
                            List<Child> arrayList = Arrays.asList(arrayObject);
                            childrenObjs = new ArrayList<>(arrayList);

                            // The parsed list is stored on the activity first and then read back
                            // for display, because the row menu handler indexes
                            // activity.getChildren() by position.
                            activity.setChildren(childrenObjs);
                            showChildren(activity.getChildren());

                        } catch (Exception e) {
                            e.printStackTrace();

                            // Opens a new error dialog only when none is currently showing, so
                            // repeated failures do not stack dialogs. Dismissing it closes the
                            // activity (see createAlertDialog).
                            if (errorDialog == null || (errorDialog != null && !errorDialog.isShowing())) {
                                errorDialog = AppUtils.createAlertDialog(createAlertDialog(getString(R.string.problem_pob_dane)));
                                activity.styleDialog(errorDialog);
                            }
                        }
                    }
                }
            }

            // Called by the repository when a request starts, so the wait dialog covers the time
            // until setData.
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
                return true;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });
    }

    private void showChildren(ArrayList<Child> children) {
        try {
            ArrayList<BaseModel> items = new ArrayList<>();
            for (Child item : children) {
                // The count field doubles as the adapter's view type: 1 selects the child row
                // layout.
                item.count = 1;
                items.add(item);
            }
            // An empty response array shows a single placeholder row instead of an empty list.
            if (items.size() == 0) {
                showEmptyState();
            } else {
                adapter.setItems(items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showEmptyState() {

        adapter.notifyDataSetChanged();

        ArrayList<BaseModel> items = new ArrayList<>();
        ProductDetails empty = new ProductDetails();
        // Any count other than 1 makes onCreateViewHolder inflate the empty-state layout, so this
        // single ProductDetails item renders as the no-children row.
        empty.count = 2;
        items.add(empty);
        adapter.setItems(items);
    }

    private void showMenuDialog(Child child, boolean czyHistoria, boolean czyZasil, boolean czyLimit) {
        // The selected child is stored on the activity before the menu opens, so screens reached
        // from the menu can read it.
        activity.setSelectedChild(child);

        Bundle bundle = new Bundle();
        // The menu fragment receives the child and the three flags under these keys; it decides
        // which actions to display from them.
        bundle.putParcelable("dziecko", child);
        bundle.putBoolean("czyHistoria", czyHistoria);
        bundle.putBoolean("czyZasil", czyZasil);
        bundle.putBoolean("czyLimity", czyLimit);

        JuniorMenuFragment fragment = new JuniorMenuFragment();
        fragment.setArguments(bundle);
        // Setting this fragment as the target, with request code 300, lets the menu call the
        // JuniorMenuListener methods below on this instance.
        fragment.setTargetFragment(JuniorMainFragment.this, 300);
        fragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    /**
     * The child argument is not used; the add-device screen is opened with source main, and the
     * child it works on comes from the activity's selected child.
     */
    @Override
    public void onAddDeviceSelected(Child child) {

        Bundle bundle = new Bundle();
        bundle.putString("zrodlo", "main");
        navController.navigate(R.id.action_juniorMainFragment_to_juniorDodajUrzadzenieFragment, bundle);
    }

    /**
     * Opens account history only for the account found during the last menu tap, and only if
     * history is enabled on that account.
     */
    @Override
    public void onHistorySelected(Child child) {
        if (selectedAccount != null)
            if (selectedAccount.isHistoryEnabled()) {
                Intent intent = new Intent(activity, HistoriaActivity.class);
                intent.putExtra("rachunek", selectedAccount);
                startActivity(intent);
            }
    }

    /**
     * Starts an own-account transfer to the selected account, prefilled with its formatted number
     * and a fixed title. The transfer type junior and the Payment object are passed as intent
     * extras.
     */
    @Override
    public void onTopUpSelected(Child child) {
        if (selectedAccount != null) {
            try {
                Payment p = new Payment();
                p.setRecipientDisplayNumber(UiHelpers.COMPANION.formatAccountNumber(selectedAccount.getNumber()));
                p.setTitle("Zasilenie rachunku");

                Intent intent = new Intent(activity, PrzelewyActivity.class);
                intent.putExtra("rodzajPrzelewu", "wlasny");
                intent.putExtra("typPrzelewu", "junior");
                intent.putExtra("platnosc", p);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Like add device, this passes only the source main; the limits screen takes the child from
     * the activity.
     */
    @Override
    public void onLimitsSelected(Child child) {

        Bundle bundle = new Bundle();
        bundle.putString("zrodlo", "main");
        navController.navigate(R.id.action_juniorMainFragment_to_juniorLimityFragment, bundle);
    }

    /**
     * Goes to the same details screen as a tap on the row body, relying on the selected child that
     * showMenuDialog already stored.
     */
    @Override
    public void onDetailsSelected(Child child) {
        navController.navigate(R.id.action_juniorMainFragment_to_juniorSzczegolyDzieckoFragment);
    }

    /**
     * Dismisses the wait dialog so it does not stay on screen after the fragment stops; this
     * assumes initViews has already created it.
     */
    @Override
    public void onStop() {
        super.onStop();
        loadingDialog.dismiss();
    }

    //junior dialog
    private ConfirmDialogParams createAlertDialog(String text) {
        // Stores the parameters in alertDialog and returns them. The title is uppercased with a
        // Polish locale, only the OK label is given, and dismissing the dialog closes the
        // activity.
        return alertDialog = new ConfirmDialogParams(
                activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                text,
                getString(android.R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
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
                        activity.finish();
                    }
                }
        );
    }

    /**
     * Holds a mixed list of BaseModel items and picks a row layout from each item's count field.
     */
    class JuniorMainAdapter extends RecyclerView.Adapter {

        private final ItemClickListener listener;
        private ArrayList<BaseModel> items = new ArrayList<>();

        public JuniorMainAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns the item's count as the view type: 1 for a child row, 2 for the empty
         * placeholder.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any view type other than 1 falls through to the empty layout.
            if (viewType == 1)
                return new JuniorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.junior_main_list_item, parent, false));
            else
                return new EmptyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.no_junior_main_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Both holder classes implement IntegerCallback, so the cast succeeds for every row.
            // Binding is delegated to the holder together with the row position.
            IntegerCallback callback = (IntegerCallback) holder;
            callback.onValue(position);
        }

        /**
         * Copies the given items into this adapter's own list and redraws every row, so the
         * caller's list can change afterwards without affecting the display.
         */
        public void setItems(ArrayList<BaseModel> items) {

            this.items.clear();
            this.items.addAll(items);

            notifyDataSetChanged();
        }

        class JuniorViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            private final View itemView;

            JuniorViewHolder(@NonNull View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            @Override
            public void onValue(Integer position) {

                TextView name = itemView.findViewById(R.id.junior_name);
                TextView dekret = itemView.findViewById(R.id.junior_dekret);
                ImageView menuImage = itemView.findViewById(R.id.junior_menu_image);

                DrawableCompat.setTint(menuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

                TextView saldoTv = itemView.findViewById(R.id.junior_saldo_label);
                MyAmountTextView tv = itemView.findViewById(R.id.junior_saldo);

                Child child = (Child) items.get(position);
                // Builds the display name from first, optional second and last name. For example,
                // Anna with a blank second name and Nowak gives "Anna Nowak", and with second name
                // Maria gives "Anna Maria Nowak".
                String text = "" + child.getFirstName();

                if (!(child.getSecondName().trim().equalsIgnoreCase(""))) {
                    text += " " + child.getSecondName();
                }

                text += " " + child.getLastName();
                name.setText(text);

                // The dekret line is shown only when it is non-blank after trimming; otherwise it
                // takes no space.
                if (!(child.getDekret().trim().equalsIgnoreCase(""))) {
                    dekret.setVisibility(View.VISIBLE);
                    dekret.setText(child.getDekret());
                } else {
                    dekret.setVisibility(View.GONE);
                }

                // A blank balance hides both the label and the amount; otherwise the amount is
                // formatted in PLN.
                if (!(child.getBalance().trim().equalsIgnoreCase(""))) {

                    saldoTv.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);

                    try {
                        // The amount colour follows the current theme: dark text under the light
                        // theme, white text under any other. Dark text is also used when there is
                        // no context or the theme lookup throws.
                        if (App.component.context() != null) {
                            int checker = App.component.clock().resolveThemeResId(App.component.context());

                            try {
                                if (checker == R.style.LightTheme) {
                                    App.component.clock().setAmountText(child.getBalance(), "PLN", "#313131", false, itemView, R.id.junior_saldo);
                                } else {
                                    App.component.clock().setAmountText(child.getBalance(), "PLN", "#ffffff", false, itemView, R.id.junior_saldo);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            App.component.clock().setAmountText(child.getBalance(), "PLN", "#313131", false, itemView, R.id.junior_saldo);
                        }

                    } catch (Exception e) {
                        App.component.clock().setAmountText(child.getBalance(), "PLN", "#313131", false, itemView, R.id.junior_saldo);
                    }

                } else {
                    saldoTv.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                }

                // Clicks on the row body go to onItemBound with the child object itself, not its
                // position.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemBound(child);
                    }
                });

                FrameLayout menu = itemView.findViewById(R.id.junior_menu);
                menu.setVisibility(View.VISIBLE);
                // Clicks on the menu area pass the position captured at bind time, which the
                // handler then uses as an index into the activity's children list.
                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(v, position);
                    }
                });
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            EmptyViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            /**
             * The placeholder row has nothing to fill in, so binding does nothing.
             */
            @Override
            public void onValue(Integer position) {

            }
        }
    }
}
