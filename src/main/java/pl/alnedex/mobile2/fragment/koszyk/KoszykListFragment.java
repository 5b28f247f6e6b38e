/*
 * Shows the cleared payments of one bill as a list for a chosen bulk action, with a grouped
 * summary and a button that moves on to a confirmation screen. onActivityCreated reads the bill
 * and the action from the fragment arguments and keeps only cleared payments. It then builds the
 * views, fills the header and summary, wires the RecyclerView and loads the action's subset into
 * BasketAdapter. The action-to-filter mapping appears both in loadItems (rows) and in
 * updateSummary (totals), so the two stay in step only while both switches match. Back navigation
 * and onAction both return to the main basket screen with the bill.
 */
package pl.alnedex.mobile2.fragment.koszyk;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.util.ArrayList;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.KoszykActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.OrderLine;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * All state is built once in onActivityCreated, in a fixed order. The click handlers wired there
 * then read the bill and action fields.
 */
public class KoszykListFragment extends Fragment implements SimpleCallback {

    /**
     * Set by casting getActivity() in onActivityCreated, so the host must be a KoszykActivity or
     * that cast throws.
     */
    KoszykActivity activity;
    NavController navController;
    /**
     * Captured here because onActivityCreated runs later and passes this view to initViews and
     * initRecycler.
     */
    private View rootView;
    private Dialog progressDialog;
    private BasketAdapter adapter;

    private RecyclerView recyclerView;
    private ConstraintLayout rootLayout;
    private ImageView toolbarImage;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private TextView toolbarText;
    private ConstraintLayout changeItemLayout;
    private TextView changeName;
    private TextView changeDekret;
    private MyAmountTextView changeBalance;

    private ConstraintLayout summaryLayout;
    private TextView summaryCount;
    private TextView summaryCountLabel;
    private TextView summaryAmount;
    private TextView summaryAmountLabel;
    private MyNewButton actionButton;

    /**
     * Read from the "product" argument. While it is null, onActivityCreated closes the host
     * activity before any view is set up.
     */
    private MedicalRecord bill;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_koszyk_list, container, false);
    }

    private String emptyText = "";
    /**
     * Fallback text colour until initViews reads the theme's text2pom attribute. fillData passes
     * it to setAmountText for the bill balance.
     */
    private String themeTextColor = "#414141";
    int themeResId = R.style.LightTheme;

    /**
     * Holds only payments whose getCleared() is true. It is the single source for both the list
     * rows and the summary totals.
     */
    private ArrayList<Payment2> basketItems = new ArrayList<>();

    /**
     * Selects the row filter and the button label. Handled values are accept, sign, wsign, waccept
     * and delete. Any other value shows every cleared item, and the button keeps the label from
     * its layout.
     */
    private String action = "";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
    }

    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (KoszykActivity) getActivity();
        try {
            if (getArguments() != null) {
                // If "product" is missing, bill stays null and getPayments throws. The catch below
                // absorbs this, and the null check then closes the activity.
                bill = (MedicalRecord) getArguments().get("product");

                for (Payment2 payment2 : bill.getPayments())
                    if (payment2.getCleared()) basketItems.add(payment2);

                action = getArguments().getString("action");
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // Without a bill there is nothing to show, so the host activity is finished and no view
        // lookups happen.
        if( basketItems == null || bill == null) {
            getActivity().finish();
            return;
        }

        // Order matters. initViews finds the views and sets themeTextColor, which fillData reads.
        // initRecycler creates the adapter that loadItems writes into.
        initViews(this.rootView);

        fillData();
        initRecycler(this.rootView);

        if (isAdded()) {
            loadItems(basketItems, action);
        }

        initListeners();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The wait dialog is created in initViews, so it may still be null if the fragment stopped
        // before that ran.
        if (progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Picks the rows for the current action, sorts them with SortHelper and hands them to the
     * adapter. accept keeps unconfirmed items, sign keeps unpending ones, wsign keeps pending
     * ones, waccept keeps confirmed ones, and anything else keeps all. Example: action "wsign"
     * with three cleared items, one of them pending, shows just that one row.
     */
    private void loadItems(ArrayList<Payment2> items, String action) {
        ArrayList<BaseModel> list;

        ArrayList<Payment2> selectedItems = new ArrayList<>();
        switch (action) {
            case "accept": // ZAAKCEPTUJ
                for (Payment2 item : items) {
                    if (!item.getConfirmed()) {
                        selectedItems.add(item);
                    }
                }
                list = SortHelper.INSTANCE.getSortedBasket(selectedItems);
                break;
            case "sign": // PODPISZ
                for (Payment2 item : items) {
                    if (!item.getPending()) {
                        selectedItems.add(item);
                    }
                }
                list = SortHelper.INSTANCE.getSortedBasket(selectedItems);
                break;
            case "wsign": // WYCOFAJ PODPIS
                for (Payment2 item : items) {
                    if (item.getPending()) {
                        selectedItems.add(item);
                    }
                }
                list = SortHelper.INSTANCE.getSortedBasket(selectedItems);
                break;
            case "waccept": // WYCOFAJ AKCEPTACJE
                for (Payment2 item : items) {
                    if (item.getConfirmed()) {
                        selectedItems.add(item);
                    }
                }
                list = SortHelper.INSTANCE.getSortedBasket(selectedItems);
                break;
            default:
                list = SortHelper.INSTANCE.getSortedBasket(items);
        }

        // An empty or null result becomes a single placeholder row instead of a blank list.
        if (list == null || (this.bill != null ? list.size() == 0 : list.size() == 0)) {
            showEmptyState();
            return;
        }

        adapter.setItems(list);
    }

    private void initViews(View layout) {
        // Uses the activity's nav host, so this needs the activity layout to contain
        // koszyk_nav_host_fragment.
        this.navController = Navigation.findNavController(this.activity, R.id.koszyk_nav_host_fragment);
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);

        themeResId = R.style.LightTheme;
        try{
            // Reads the theme the manifest declares for this activity. If that lookup throws,
            // LightTheme set just above stays in effect.
            themeResId = activity.getPackageManager().getActivityInfo(
                    activity.getComponentName(), 0).getThemeResource();
        } catch (Exception ignored){}

        // The text2pom attribute is read as a string, because setAmountText takes the colour in
        // string form.
        TypedArray arr = activity.getTheme().obtainStyledAttributes(themeResId, new int[] {R.attr.text2pom});
        themeTextColor = arr.getString(0);
        arr.recycle();

        this.rootLayout = layout.findViewById(R.id.koszyk_list_root);
        this.toolbarImage = layout.findViewById(R.id.new_toolbar_image);
        this.toolbarText = layout.findViewById(R.id.new_toolbar_text);
        this.toolbarMenu = layout.findViewById(R.id.new_toolbar_menu);
        this.toolbarMenuImage = layout.findViewById(R.id.new_toolbar_menu_image);

        initToolbar();

        this.changeItemLayout = layout.findViewById(R.id.koszyk_list_rachunek_change_item);
        // Casting requires the change-item background to be a shape drawable. A different drawable
        // type would throw here.
        GradientDrawable bckgrd = (GradientDrawable) changeItemLayout.getBackground();
        bckgrd.setStroke(3, ThemeColors.getInstance().getAccentColor());
        this.changeName = layout.findViewById(R.id.koszyk_list_rachunek_change_nazwa);
        this.changeDekret = layout.findViewById(R.id.koszyk_list_rachunek_change_dekret);
        this.changeBalance = layout.findViewById(R.id.koszyk_list_rachunek_change_saldo);

        this.recyclerView = layout.findViewById(R.id.koszyk_list_recycler);

        this.summaryLayout = layout.findViewById(R.id.koszyk_list_podsumowanie);
        this.summaryLayout.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        this.summaryCountLabel = layout.findViewById(R.id.koszyk_list_podsumowanie_liczba_label);
        this.summaryCountLabel.setTextColor(Color.WHITE);
        // The trailing space separates the label from the count text beside it.
        this.summaryCountLabel.setText(getString(R.string.wybrano) + " ");
        this.summaryCount = layout.findViewById(R.id.koszyk_list_podsumowanie_liczba);
        this.summaryCount.setTextColor(Color.WHITE);
        this.summaryAmountLabel = layout.findViewById(R.id.koszyk_list_podsumowanie_kwota_label);
        this.summaryAmountLabel.setTextColor(Color.WHITE);
        this.summaryAmount = layout.findViewById(R.id.koszyk_list_podsumowanie_kwota);
        this.summaryAmount.setTextColor(Color.WHITE);

        // Starting values. updateSummary, called from fillData, overwrites them with the real
        // totals or the same defaults when nothing matches.
        this.summaryCount.setText("0");
        this.summaryAmount.setText("0,00 PLN");

        this.actionButton = layout.findViewById(R.id.koszyk_list_button);
    }

    private void initRecycler(View layout) {
        // Every callback is empty, so tapping or binding rows triggers nothing beyond display.
        this.adapter = new BasketAdapter(new ItemClickListener() {
            @Override
            public void onItemBound(Object item) {

            }

            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemAction(MedicalRecord item, String actionType) {

            }
        });
        RecyclerView recyclerView = layout.findViewById(R.id.koszyk_list_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // Row changes never resize the RecyclerView itself, which lets it skip relayout of its
        // parent.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void initToolbar() {
        // The title depends on whether the active item uses a signature workflow.
        if (!App.component.app().findActiveItem().hasSignatureWorkflow()) {
            this.toolbarText.setText(getString(R.string.koszyk));
        } else {
            this.toolbarText.setText(getString(R.string.w_realizacji));
        }

        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(this.toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // Needs toolbarImage already found, which is why initViews calls initToolbar only after
        // its lookups.
        this.toolbarImage.setOnClickListener(view -> KoszykListFragment.this.onBackClick(view));
    }

    private void onActionButtonClick(View view) {
        Bundle arguments = new Bundle();
        // Passes the same action and bill on, so the confirmation screen acts on the set shown
        // here. The bill goes under "prod", not the "product" key this fragment reads.
        arguments.putString("action", this.action);
        arguments.putParcelable("prod", this.bill);
        Navigation.findNavController(this.getActivity(), R.id.koszyk_nav_host_fragment).navigate(R.id.action_koszykListFragment_to_koszykPotwierdzFragment, arguments);
    }

    private void onBackClick(View view) {
        Bundle arguments = new Bundle();
        // Returns the bill under "rachunek". onAction uses the same key and destination.
        arguments.putParcelable("rachunek", this.bill);
        this.navController.navigate(R.id.action_koszykListFragment_to_koszykMainFragment, arguments);
    }

    private void fillData() {
        if (this.bill != null) {
            this.changeName.setText(this.bill.getName());
            this.changeDekret.setText(App.component.clock().formatAccountNumber(this.bill.getNumber()));
            // setAmountText locates the balance view by id under the window's decor view rather
            // than through the changeBalance field.
            App.component.clock().setAmountText(this.bill.getBalance(), this.bill.getCurrency(), this.themeTextColor, false, activity.getWindow().getDecorView(), R.id.koszyk_list_rachunek_change_saldo);
        }

        // Totals use the same action filter as the rows, so the counts match the list shown.
        if (this.basketItems != null) updateSummary();

        // Case-insensitive match. "delete" has a label here, but it falls into the show-all branch
        // of both filters.
        if (this.action.equalsIgnoreCase("accept")) {
            this.actionButton.setText(R.string.akceptuj);
        } else if (this.action.equalsIgnoreCase("delete")) {
            this.actionButton.setText(getString(R.string.usun));
        } else if (this.action.equalsIgnoreCase("sign")) {
            // Under a signature workflow the sign action is labelled as signing. Otherwise it is
            // labelled as sending.
            if (!App.component.app().findActiveItem().hasSignatureWorkflow()) {
                this.actionButton.setText(getString(R.string.wyslij));
            } else {
                this.actionButton.setText(R.string.podpisz);
            }
        } else if (this.action.equalsIgnoreCase("wsign")) {
            this.actionButton.setText(R.string.wycofaj_podpisy);
        } else if (this.action.equalsIgnoreCase("waccept")) {
            this.actionButton.setText(R.string.wycofaj_akceptacje);
        }
    }

    private void initListeners() {
        this.actionButton.setOnClickListener(view -> KoszykListFragment.this.onActionButtonClick(view));
    }

    /**
     * Groups the filtered payments by memo. Each group counts its items and sums their note
     * values, parsed as decimals. Example: two items with memo "A" and notes "1 234,50" and
     * "10,00" give one line: quantity 2, price 1244.50.
     */
    private void updateSummary() {
        ArrayList<OrderLine> orderLines = new ArrayList<>();
        ArrayList<Payment2> itemsToBePicked = new ArrayList<>();

        switch (this.action) {
            case "accept": // ZAAKCEPTUJ
                for (Payment2 payment2 : this.basketItems)
                    if (!payment2.getConfirmed()) itemsToBePicked.add(payment2);
                break;
            case "sign": // PODPISZ
                for (Payment2 payment2 : this.basketItems)
                    if (!payment2.getPending()) itemsToBePicked.add(payment2);
                break;
            case "wsign": // WYCOFAJ PODPIS
                for (Payment2 payment2 : this.basketItems)
                    if (payment2.getPending()) itemsToBePicked.add(payment2);
                break;
            case "waccept": // WYCOFAJ AKCEPTACJE
                for (Payment2 payment2 : this.basketItems)
                    if (payment2.getConfirmed()) itemsToBePicked.add(payment2);
                break;
            default:
                for (Payment2 payment2 : this.basketItems)
                    itemsToBePicked.add(payment2);
        }

        try {
            for (Payment2 payment2 : itemsToBePicked) {
                // A new memo starts a group with quantity 1. A memo already present adds to the
                // first group whose name matches ignoring case.
                if (App.component.clock().containsItemNamed(orderLines, payment2.getMemo())) {
                    for (OrderLine orderLine : orderLines) {
                        if (orderLine.getName().equalsIgnoreCase(payment2.getMemo())) {
                            orderLine.setQuantity(orderLine.getQuantity() + 1);
                            // Commas become dots and all whitespace is removed before parsing, so
                            // "1 234,50" parses as 1234.50. Weight and price get the same parsed
                            // value.
                            orderLine.setWeight(orderLine.getWeight() + Float.valueOf(payment2.getNote().replace(",", ".").replaceAll("\\s", "")));
                            orderLine.setPrice(orderLine.getPrice().add(new BigDecimal(payment2.getNote().replace(",", ".").replaceAll("\\s", ""))));
                            break;
                        }
                    }
                } else orderLines.add(new OrderLine(payment2.getMemo(), 1, Float.valueOf(payment2.getNote().replace(",", ".").replaceAll("\\s", "")), new BigDecimal(payment2.getNote().replace(",", ".").replaceAll("\\s", ""))));
            }
        } catch (Exception exception) {}

        String count = "";
        String amount = "";
        // Builds two parallel newline-separated columns, one line per group, so the count and
        // amount lines align by position.
        for (OrderLine orderLine : orderLines) {
            count += (orderLine.getQuantity() + "\n");
            amount += App.component.clock().formatAmount(orderLine.getPrice().toString()) + " " + orderLine.getName() + "\n";
        }
        // With no groups, both views fall back to the same zero texts set in initViews.
        if (!count.trim().equalsIgnoreCase("")) this.summaryCount.setText(count.trim()); else this.summaryCount.setText("0");
        if (!amount.trim().equalsIgnoreCase("")) this.summaryAmount.setText(amount.trim()); else this.summaryAmount.setText("0,00 PLN");
    }

    /**
     * Loads one placeholder item whose count selects the empty-row layout in the adapter.
     */
    private void showEmptyState() {
        ArrayList<BaseModel> list = new ArrayList<>();
        Payment2 emptyItem = new Payment2();
        // any view type other than 1 renders the empty placeholder
        emptyItem.count = 2;
        list.add(emptyItem);
        this.adapter.setItems(list);
    }

    /**
     * Shows basket rows or a single empty-state row. The view type comes from each item's count
     * field, and binding goes through IntegerCallback with the adapter position.
     */
    private class BasketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The adapter owns this list. setItems replaces its contents instead of keeping the
         * caller's list.
         */
        private final ArrayList<BaseModel> items = new ArrayList<>();
        private final ItemClickListener listener;
        private Context context;

        BasketAdapter(ItemClickListener listener) {
            this.listener = listener;
            // Taken at construction, so it is null if the fragment is not attached then. Binding
            // then falls back to black amount text.
            this.context = KoszykListFragment.this.getContext();
        }

        /**
         * Returns "true" or "false" from the darkmode setting. It returns an empty string when the
         * key is absent, blank or holds any other value.
         */
        private String getDarkModeSetting() {
            String nightMode = "";
            if (App.component.app().hasSetting("darkmode")) { // KEY IS PRESENT
                if (App.component.app().hasSetting("darkmode") && !App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("")) {
                    if (App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("true")) nightMode = "true";
                    else if (App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("false")) nightMode = "false";
                }
            }

            return nightMode;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * The item's count doubles as the view type. A row renders as a basket item only when it
         * equals 1.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).count;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Any view type other than 1 inflates the empty layout.
            if (viewType != 1) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_basket_list_item, parent, false);
                return new EmptyViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_basket_list_item, parent, false);
                return new BasketViewHolder(view);
            }
        }

        /**
         * Both holder classes implement IntegerCallback, so the cast holds for every row this
         * adapter creates.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }

        /**
         * Clears and copies the new items, then redraws everything, because no finer change
         * notification is computed.
         */
        void setItems(ArrayList<BaseModel> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Binds one Payment2 row: text fields, amount colour by theme, and accept and sign status
         * icons.
         */
        private class BasketViewHolder extends RecyclerView.ViewHolder implements IntegerCallback{

            private final View itemView;
            private final Drawable crossDrawable;
            private final Drawable checkDrawable;

            BasketViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                // Loaded once per holder and reused on each bind for both status images.
                this.crossDrawable = ContextCompat.getDrawable(App.component.context(), R.drawable.my_cancel_finish);
                this.checkDrawable = ContextCompat.getDrawable(App.component.context(), R.drawable.check_mark_finish);
            }

            @Override
            public void onValue(Integer position) {
                // The cast requires that type-1 rows are Payment2 instances.
                Payment2 basketItem = (Payment2) items.get(position);

                ConstraintLayout basketLayout = itemView.findViewById(R.id.basket_list_item);

                TextView tytul = itemView.findViewById(R.id.basket_list_item_tytul);
                tytul.setText(String.valueOf(basketItem.getIban() + " " + basketItem.getPayer() + " " + basketItem.getPayee() + " " + basketItem.getPayeeAccount()));

                TextView odbiorca = itemView.findViewById(R.id.basket_list_item_odbiorca);
                odbiorca.setText(String.valueOf(basketItem.getRecipientAccount() + " " + basketItem.getBankName()));

                TextView dekret = itemView.findViewById(R.id.basket_list_item_dekret);
                dekret.setText(App.component.clock().formatAccountNumber(basketItem.getSwift()));

                TextView data = itemView.findViewById(R.id.basket_list_item_data);
                data.setText(basketItem.getCategory());

                FrameLayout menu2 = itemView.findViewById(R.id.bill_menu2);
                menu2.setVisibility(View.INVISIBLE);
                ImageView menu2image = itemView.findViewById(R.id.bill_menu2_image);
                DrawableCompat.setTint(menu2image.getDrawable(), ThemeColors.getInstance().getAccentColor());

                // A 5px stroke with colour 0 draws a transparent border.
                GradientDrawable bckgrd = (GradientDrawable) basketLayout.getBackground();
                bckgrd.setStroke(5, 0);

                // Resolves the amount text colour from light or dark theme. An explicit "true"
                // setting forces dark. An empty setting follows isNightMode. "false" keeps light.
                if (BasketAdapter.this.context != null) {
                    int resourceID = R.style.LightTheme;
                    String mode = getDarkModeSetting();

                    if (mode.equals("") && BasketAdapter.this.isNightMode(BasketAdapter.this.context)) resourceID = R.style.DarkTheme;
                    else if (mode.equals("true")) resourceID = R.style.DarkTheme;

                    TypedArray arr = BasketAdapter.this.context.getTheme().obtainStyledAttributes(resourceID, new int[]{R.attr.text2pom});
                    String textColor = arr.getString(0);
                    arr.recycle();

                    // The memo goes in the argument position where fillData passes the bill's
                    // currency.
                    App.component.clock().setAmountText(basketItem.getNote(), basketItem.getMemo(), textColor, false, itemView, R.id.basket_list_item_kwota);
                } else {
                    App.component.clock().setAmountText(basketItem.getNote(), basketItem.getMemo(), "#000000", false, itemView, R.id.basket_list_item_kwota);
                }

                ImageView accept = itemView.findViewById(R.id.basket_accepted_image);
                TextView acceptTV = itemView.findViewById(R.id.basket_accepted_tv);
                ImageView sign = itemView.findViewById(R.id.basket_signed_image);
                TextView signTV = itemView.findViewById(R.id.basket_signed_tv);

                // Status icons appear only under a signature workflow. Confirmed maps to the
                // accept icon and pending to the sign icon, with a check for true and a cross for
                // false.
                if (App.component.app().findActiveItem().hasSignatureWorkflow()) {
                    if (basketItem.getConfirmed()) {
                        accept.setImageDrawable(this.checkDrawable);
                        acceptTV.setText(KoszykListFragment.this.getString(R.string.zaakceptowany));
                    } else {
                        accept.setImageDrawable(this.crossDrawable);
                        acceptTV.setText(KoszykListFragment.this.getString(R.string.niezaakceptowany));
                    }
                    if (basketItem.getPending()) {
                        sign.setImageDrawable(this.checkDrawable);
                        signTV.setText(KoszykListFragment.this.getString(R.string.podpisany));
                    } else {
                        sign.setImageDrawable(this.crossDrawable);
                        signTV.setText(KoszykListFragment.this.getString(R.string.niepodpisany));
                    }
                } else {
                    accept.setVisibility(View.GONE);
                    acceptTV.setVisibility(View.GONE);
                    sign.setVisibility(View.GONE);
                    signTV.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Placeholder row with nothing to bind.
         */
        private class EmptyViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            EmptyViewHolder(View view) {
                super(view);
            }

            @Override
            public void onValue(Integer item) {

            }
        }

        /**
         * An explicit app-wide night mode decides directly. Follow-system and any other mode read
         * the night bits of the current configuration.
         */
        public boolean isNightMode(Context context) {
            int nightMode = AppCompatDelegate.getDefaultNightMode();
            switch (nightMode) {
                case AppCompatDelegate.MODE_NIGHT_YES:
                    return true;
                case AppCompatDelegate.MODE_NIGHT_NO:
                    return false;
                case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                default:
                    return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            }
        }
    }

    /**
     * The SimpleCallback hook does the same as the back button: it navigates to the main basket
     * screen, carrying the bill under "rachunek".
     */
    @Override
    public void onAction() {
        Bundle arguments = new Bundle();
        arguments.putParcelable("rachunek", this.bill);
        this.navController.navigate(R.id.action_koszykListFragment_to_koszykMainFragment, arguments);
    }
}
