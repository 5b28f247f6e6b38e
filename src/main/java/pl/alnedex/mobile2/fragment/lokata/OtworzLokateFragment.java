/*
 * Runs the first step of opening a deposit: it picks an active account of type "RA", shows its
 * name, masked number and available balance, and then lists the deposit products fetched for that
 * account. onActivityCreated must run initViews, setupRecycler and setupAccount in that order,
 * because setupAccount starts loadProducts, whose callback fills the adapter that setupRecycler
 * creates. Choosing a product with a non-blank note shows an alert, and any other product
 * navigates onward with the account and product in a bundle. The account can be swapped through
 * ChooseBillActivity (request 9004), whose result goes through showAccount and reloads the product
 * list.
 */
package pl.alnedex.mobile2.fragment.lokata;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapters.DepositTypeAdapter;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.ProductDetails;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.WaitDialog;

public class OtworzLokateFragment extends Fragment {

    /**
     * Host activity, cast in onActivityCreated; every view helper below dereferences it, so none
     * may run before that cast.
     */
    LokataActivity activity;
    /**
     * Created in initViews; the fetch callback's refresh shows it, setData hides it and onStop
     * dismisses it.
     */
    WaitDialog loadingDialog;
    private View rootView;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    private RelativeLayout step1Layout;
    private TextView step1LayoutText;
    private TextView step1Text;
    private RelativeLayout step2Layout;
    private TextView step2LayoutText;
    private TextView step2Text;
    private RelativeLayout step3Layout;
    private TextView step3LayoutText;
    private TextView step3Text;
    private RelativeLayout step4Layout;
    private TextView step4LayoutText;
    private TextView step4Text;

    private ConstraintLayout changeItemLayout;
    private TextView changeNameText;
    private TextView changeDecreeText;
    private MyAmountTextView changeAmountView;
    private FrameLayout changeFrame;
    private ImageView changeImage;

    private RecyclerView recyclerView;

    protected DepositTypeAdapter adapter;

    /**
     * The account whose products are listed; set by setupAccount, replaced by a ChooseBillActivity
     * result, and placed in the navigation bundle as "rachunek".
     */
    private MedicalRecord account;
    /**
     * Starts empty; the balance renderers compare it with "9511" to pick the accent colour for
     * negative balances.
     */
    private String productCode = "";

    /**
     * Colour string for non-negative balances; initViews overwrites it with the theme's text2pom
     * attribute.
     */
    private String defaultColor = "#414141";

    /**
     * Resolved in initViews from the activity's manifest theme, keeping LightTheme when that
     * lookup throws.
     */
    int themeResId = R.style.LightTheme;

    /**
     * Kept so showDialog can tell whether an alert is already on screen.
     */
    private Dialog errorDialog = null;
    private ConfirmDialogParams confirmDialog = null;

    private void resetState() {

    }

    /**
     * Asks the repository for this account's products, passing an anonymous ScreenHost that
     * reports the active customer, the current account and the host activity.
     */
    private void loadProducts(String accountNumber) {
        App.component.repository().fetchProducts(new ScreenHost<String>() {
            @Override
            public Customer getUser() { return App.component.app().findActiveItem(); }

            @Override
            public void setData(String data) {
                // The data string is ignored; the products are read back from the active
                // customer's accounts instead.
                if (loadingDialog != null) loadingDialog.dismiss();

                for (MedicalRecord acc : App.component.app().findActiveItem().getAccounts()) {
                    // Matches on trimmed, case-insensitive ids, so " 123" and "123" count as the
                    // same account; the loop stops at the first match.
                    if (acc.getId().trim().equalsIgnoreCase(account.getId().trim())) {
                        if (acc.getProducts().size() == 0) showEmptyState();
                        else showProducts(acc.getProducts());
                        break;
                    }
                }

            }

            // This host supplies no LiveData and no container.
            @Override
            public MutableLiveData<Customer> getUserLiveData() { return null; }

            @Override
            public MedicalRecord getCurrentPost() { return account; }

            @Override
            public void refresh() {
                if (loadingDialog != null) loadingDialog.show();
            }

            @Override
            public ViewGroup getContainer() { return null; }

            @Override
            public boolean isActive() { return true; }

            @Override
            public AppCompatActivity getHostActivity() { return activity; }
        }, accountNumber);
    }

    /**
     * Adds each product to a BaseModel list with count 1, unlike the count 2 placeholder from
     * showEmptyState, then shows the account header and hands the list to the adapter.
     */
    private void showProducts(ArrayList<ProductDetails> products) {
        try {
            ArrayList<BaseModel> list = new ArrayList<>();

            for (ProductDetails productDetails : products) {
                productDetails.count = 1;
                list.add(productDetails);
            }

            // An empty input list hides the account header and shows the placeholder row instead.
            if (list.size() == 0) {
                changeItemLayout.setVisibility(View.GONE);
                showEmptyState();
            }
            else {
                changeItemLayout.setVisibility(View.VISIBLE);

                for (MedicalRecord acc : App.component.app().findActiveItem().getAccounts()) {
                    // Matching here is case-insensitive but not trimmed, and the header is drawn
                    // from the account field rather than from the matched entry.
                    if (acc.getId().equalsIgnoreCase(account.getId())) {

                        changeNameText.setText(account.getName());
                        changeDecreeText.setText(App.component.clock().maskAccountNumber(account.getAccountNumber()));
                        if (account.getBalance().startsWith("-")) {
                            // String.format("#%06X", 0x00FF0000) gives "#FF0000", so a negative
                            // balance is drawn in red.
                            App.component.clock().setAmountText(account.getAvailableBalance(), account.getCurrency(), String.format("#%06X", 0x00FF0000), false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);
                            // For "9511" a second call redraws the same view in the accent colour
                            // with its alpha dropped, e.g. 0xFF3366CC becomes "#3366CC".
                            if (productCode.equalsIgnoreCase("9511"))
                                App.component.clock().setAmountText(account.getAvailableBalance(), account.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);
                        }
                        else
                            App.component.clock().setAmountText(account.getAvailableBalance(), account.getCurrency(), defaultColor, false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);
                    }
                }

                adapter.setItems(list);
            }

        } catch (Exception e) {
            // Any failure while rendering, such as a null account, is only logged, leaving the
            // list as it was.
            e.printStackTrace();
        }
    }

    /**
     * Renders the header for a newly chosen account with the same colour rules as setupAccount,
     * then reloads its products; a null account closes the screen through onBackPressed.
     */
    private void showAccount(MedicalRecord acc) {
        if (acc != null) {
            changeNameText.setText(acc.getName());
            changeDecreeText.setText(App.component.clock().maskAccountNumber(acc.getAccountNumber()));

            if (acc.getBalance().startsWith("-")) {
                App.component.clock().setAmountText(acc.getAvailableBalance(), acc.getCurrency(), String.format("#%06X", 0x00FF0000), false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);
                if (productCode.equalsIgnoreCase("9511"))
                    App.component.clock().setAmountText(acc.getAvailableBalance(), acc.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);
            }
            else
                App.component.clock().setAmountText(acc.getAvailableBalance(), acc.getCurrency(), defaultColor, false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);

            loadProducts(acc.getId());
        }
        else
            activity.onBackPressed();
    }

    /**
     * Binds every view and applies theme colours; the step and toolbar fields must be assigned
     * before applyStepStyles and initToolbar use them.
     */
    private void initViews(View view) {
        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        themeResId = R.style.LightTheme;
        try {
            // Reads the theme declared for the host activity; if the lookup throws, the empty
            // catch keeps LightTheme.
            themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        }
        catch (Exception e) {}

        // Reads text2pom from that theme as a string, so the attribute must resolve to a colour
        // string that setAmountText can use; the TypedArray is recycled right after.
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResId, new int[] {R.attr.text2pom});
        defaultColor = a.getString(0);
        a.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        initToolbar();

        step1Layout = view.findViewById(R.id.krok1_rl);
        step1LayoutText = view.findViewById(R.id.krok1_rl_text);
        step1Text = view.findViewById(R.id.krok1_text);

        step2Layout = view.findViewById(R.id.krok2_rl);
        step2LayoutText = view.findViewById(R.id.krok2_rl_text);
        step2Text = view.findViewById(R.id.krok2_text);

        step3Layout = view.findViewById(R.id.krok3_rl);
        step3LayoutText = view.findViewById(R.id.krok3_rl_text);
        step3Text = view.findViewById(R.id.krok3_text);

        step4Layout = view.findViewById(R.id.krok4_rl);
        step4LayoutText = view.findViewById(R.id.krok4_rl_text);
        step4Text = view.findViewById(R.id.krok4_text);

        applyStepStyles();

        changeItemLayout = view.findViewById(R.id.otworz_lokate_rachunek_change_item);
        // The cast requires the layout background to be a GradientDrawable; a 3 px accent stroke
        // outlines the account box.
        GradientDrawable retrunBgShape = (GradientDrawable) changeItemLayout.getBackground();
        retrunBgShape.setStroke(3, ThemeColors.getInstance().getAccentColor());

        changeNameText = view.findViewById(R.id.otworz_lokate_rachunek_change_nazwa);
        changeDecreeText = view.findViewById(R.id.otworz_lokate_rachunek_change_dekret);
        changeAmountView = view.findViewById(R.id.otworz_lokate_rachunek_change_saldo);

        changeFrame = view.findViewById(R.id.otworz_lokate_rachunek_change_frame);
        changeImage = view.findViewById(R.id.otworz_lokate_rachunek_change_image);
        DrawableCompat.setTint(changeImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        recyclerView = view.findViewById(R.id.otworz_lokate_recycler);
    }

    /**
     * Opens a new alert only when none exists or the last one is no longer showing, so repeated
     * taps on noted products do not stack dialogs.
     */
    private void showDialog(String msg) {
        if (errorDialog == null || !errorDialog.isShowing()) {
            errorDialog = AppUtils.createAlertDialog(createConfirmDialog(msg));
            activity.displayDialog(errorDialog);
        }
    }

    /**
     * Request code 9004 must match the check in onActivityResult; the "wyk" extra is passed to
     * ChooseBillActivity.
     */
    private void openChooseBill(View view) {
        Intent intent = new Intent(activity, ChooseBillActivity.class);
        intent.putExtra("wyk", "prawoLokata");
        startActivityForResult(intent, 9004);
    }

    private void initToolbar() {
        toolbarText.setText(getString(R.string.otwieranie_lokaty));

        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        // The toolbar image acts as the close button and finishes the whole host activity rather
        // than popping this fragment.
        toolbarImage.setOnClickListener((v) -> closeScreen(v));
    }

    private void closeScreen(View view) {
        activity.finish();
    }

    /**
     * Builds alert parameters with an empty title and negative label, an OK button and accent
     * colours; all four callbacks do nothing.
     */
    private ConfirmDialogParams createConfirmDialog(String msg) {
        confirmDialog = new ConfirmDialogParams(
                getActivity(),
                "",
                msg,
                getString(R.string.ok),
                "",
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {}

                    @Override
                    public void onNegativeClick() { }

                    @Override
                    public void onNeutralClick() {}

                    @Override
                    public void onDismiss() {}
                });

        return confirmDialog;
    }

    /**
     * Marks step 1 of 4 as current with an accent fill, white label and bold title; steps 2 to 4
     * get a flat grey fill. Each step background must be a GradientDrawable.
     */
    private void applyStepStyles() {
        GradientDrawable shape = (GradientDrawable) step1Layout.getBackground();
        shape.setColor(ThemeColors.getInstance().getAccentColor());
        step1LayoutText.setTextColor(Color.parseColor("#ffffff"));
        step1Text.setTypeface(null, Typeface.BOLD);

        shape = (GradientDrawable) step2Layout.getBackground();
        shape.setColor(Color.parseColor("#dbdbdb"));

        shape = (GradientDrawable) step3Layout.getBackground();
        shape.setColor(Color.parseColor("#dbdbdb"));

        shape = (GradientDrawable) step4Layout.getBackground();
        shape.setColor(Color.parseColor("#dbdbdb"));
    }

    /**
     * Counts active "RA" accounts to decide how much of the chooser to show, then picks the first
     * active, unblocked one and loads its products.
     */
    private void setupAccount() {
        int numAccount = 0;

        for (MedicalRecord acc : App.component.app().findActiveItem().getAccounts()) {
            // The type is trimmed here but not in the selection loop below, and blocked accounts
            // are counted, so the count can exceed the selectable accounts.
            if (acc.getType().trim().equalsIgnoreCase("RA") && acc.isActive()) numAccount++;
        }

        // With no account the whole box is hidden; with exactly one, only the chevron image is.
        if (numAccount == 0) changeItemLayout.setVisibility(View.GONE);
        else if (numAccount == 1) changeImage.setVisibility(View.GONE);

        for (MedicalRecord acc : App.component.app().findActiveItem().getAccounts()) {
            // Example: for [active blocked RA, active RA] the count is 2, so the frame stays
            // clickable, and the second account is chosen.
            if (acc.getType().equalsIgnoreCase("RA") && acc.isActive() && !acc.isBlocked()) {
                account = acc;
                break;
            }
        }

        try {
            // The chooser opens only when two or more counted accounts exist.
            if (numAccount <= 1)
                changeFrame.setVisibility(View.GONE);
            else changeFrame.setOnClickListener((v) -> openChooseBill(v));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When no unblocked account matches, the header keeps its layout defaults and no products
        // are fetched.
        if (account != null) {
            changeNameText.setText(account.getName());
            changeDecreeText.setText(App.component.clock().maskAccountNumber(account.getAccountNumber()));

            if (account.getBalance().startsWith("-")) {
                App.component.clock().setAmountText(account.getAvailableBalance(), account.getCurrency(), String.format("#%06X", 0x00FF0000), false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);
                if (productCode.equalsIgnoreCase("9511"))
                    App.component.clock().setAmountText(account.getAvailableBalance(), account.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);
            }
            else
                App.component.clock().setAmountText(account.getAvailableBalance(), account.getCurrency(), defaultColor, false, activity.getWindow().getDecorView(), R.id.otworz_lokate_rachunek_change_saldo);

            loadProducts(account.getId());
        }
    }

    /**
     * Item taps come through onItemBound; the other two listener methods are left empty.
     */
    private void setupRecycler() {
        adapter = new DepositTypeAdapter(new ItemClickListener() {
            @Override
            public void onItemBound(Object bound) {
                ProductDetails thisProduct = (ProductDetails) bound;
                // A product whose note is not blank only shows that note and blocks navigation.
                if (!thisProduct.getNote().trim().equalsIgnoreCase("")) showDialog(thisProduct.getNote());
                else {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("rachunek", account);
                        bundle.putParcelable("typ_lokaty", thisProduct);
                        // Passes the account and product to the next destination; navigation
                        // failures are only logged.
                        Navigation.findNavController(activity, R.id.lokata_nav_host_fragment).navigate(R.id.action_otworzLokateFragment_to_otworzLokateDaneFragment, bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onItemAction(MedicalRecord acc, String actionName) { }

            @Override
            public void onItemClick(View view, int pos) { }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Replaces the list with a single placeholder ProductDetails marked count 2.
     */
    private void showEmptyState() {
        adapter.clearItems();
        ArrayList<BaseModel> list = new ArrayList<>();
        ProductDetails productDetails = new ProductDetails();
        productDetails.count = 2;
        list.add(productDetails);
        adapter.setItems(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_otworz_lokate, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 from the request code 9004 chooser is handled; other codes leave the
        // current account as it was.
        if (requestCode == 9004) {
            switch (resultCode) {
                case 1:
                    try {
                        if (data != null) {
                            // account is assigned before the null check, so a result without
                            // "prod" clears it; missing extras make requireNonNull throw, and the
                            // empty catch ignores that.
                            account = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                            if (account != null) showAccount(account);
                        }
                    } catch (Exception e) { }
                    break;
            }
        }
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored so onActivityCreated can bind views once the host activity is available.
        rootView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a LokataActivity, or this cast throws.
        activity = (LokataActivity)getActivity();

        initViews(rootView);
        setupRecycler();
        setupAccount();
        resetState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Relies on initViews having created the dialog in onActivityCreated.
        loadingDialog.dismiss();
    }
}
