/*
 * Shows the payments queued on one account record of the active customer, lets the user tick them,
 * filter them by text and see per-memo totals, then hands the record to the koszykListFragment
 * destination with an action string such as "delete", "sign" or "accept". onViewCreated keeps the
 * root view, and onActivityCreated binds views, builds the adapter, wires the buttons and calls
 * selectRachunek, which either shows the record's payments at once or fetches them through the
 * repository and shows them in the setData callback. The field rachunek is the shared state: the
 * adapter, the menus and the buttons read the cleared flag of its payments, and updateSummary
 * re-wires and dims the buttons each time that selection changes. Company customers get sign and
 * accept flows plus per-row status icons, while other customers get a differently labelled accept
 * button and no status icons.
 */
package pl.alnedex.mobile2.fragment.koszyk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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

import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.KoszykActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.CartButtonMenu;
import pl.alnedex.mobile2.fragment.menu.CartItemMenu;
import pl.alnedex.mobile2.fragment.menu.CartMainMenu;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.OrderLine;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * Opens three menu dialogs with itself as target fragment and implements their listener
 * interfaces; each callback either changes the whole selection or reads the current record's
 * ticked payments and navigates.
 */
public class KoszykMainFragment extends Fragment implements CartButtonMenu.ButtonMenuListener, CartItemMenu.ItemMenuListener, CartMainMenu.MainMenuListener {

    /**
     * Set in onViewCreated and read by onActivityCreated, so views can only be bound after that
     * order; also handed to onItemClick as the clicked view.
     */
    private View rootView;

    /**
     * Assigned in onActivityCreated before bindViews, which needs it for the nav controller, the
     * theme lookup and the auth dialogs.
     */
    KoszykActivity activity;
    private RecyclerView recycler;
    private BasketAdapter adapter;
    private TextInputLayout searchLayout;
    private EditText searchEdit;
    private ConstraintLayout rootLayout;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private InputMethodManager inputMethodManager;
    private ConstraintLayout rachunekItem;
    private TextView rachunekName;
    private TextView rachunekDekret;
    private MyAmountTextView rachunekSaldo;
    private FrameLayout rachunekFrame;
    private ImageView rachunekImage;
    private ConstraintLayout summaryLayout;
    private TextView countLabel;
    private TextView countText;
    private TextView amountLabel;
    private TextView amountText;
    private MyNewButton deleteButton;
    private MyNewButton acceptButton;
    private MyNewButton otherButton;
    /**
     * The record whose payments are on screen; replaced by selectRachunek, by the chooser result
     * in onActivityResult and by the refreshed copy found in loadRachunek's callback.
     */
    private MedicalRecord rachunek;
    private String filterText = "";

    /**
     * Replaced in bindViews by the theme's text2pom attribute read as a string, and passed to
     * setAmountText for the header balance.
     */
    private String textColor = "#414141";

    /**
     * Resolved from the activity's koszyk_nav_host_fragment in bindViews; every action navigates
     * through it with the record under "product".
     */
    NavController navController;

    /**
     * Created in bindViews, shown by the repository's refresh callback, dismissed in setData and
     * again in onStop.
     */
    private Dialog progressDialog;
    /**
     * Kept so a repeated tap while a dialog is still showing does not stack a second one.
     */
    private Dialog authDialog;

    /**
     * Starts as LightTheme and is overwritten in bindViews by the activity's manifest theme when
     * that lookup succeeds.
     */
    int themeResId = pl.alnedex.mobile2.R.style.LightTheme;

    /**
     * Writes the payment list into the active customer's account with the same id, compared
     * case-insensitively; only the first match changes and an unknown id changes nothing. Callers
     * run it after toggling cleared flags so the customer's stored accounts carry the same
     * selection.
     */
    private void updateRachunekItems(String rachunkiIds, ArrayList<Payment2> newItems) {
        ArrayList<MedicalRecord> bills = App.component.app().findActiveItem().getAccounts();
        for (MedicalRecord bill : bills) {
            if (bill.getId().equalsIgnoreCase(rachunkiIds)) {
                bill.setPayments(newItems);
                break;
            }
        }
    }

    /**
     * Sorts the payments with SortHelper, fills the adapter and sets up search and buttons; an
     * empty result shows the placeholder row instead, and a null result from the sorter goes
     * straight to the placeholder without touching the summary.
     */
    private void showBasketItems(ArrayList<Payment2> items) {
        ArrayList<BaseModel> list = SortHelper.INSTANCE.getSortedBasket(items);
        if (list != null) {
            if (rachunek != null) {
                if (list.size() != 0) {
                    searchLayout.setVisibility(View.VISIBLE);
                    adapter.setItems(list);
                    // The accept button is offered when the record allows it or the customer is a
                    // company; otherwise it is hidden and its listener dropped so a hidden button
                    // cannot act.
                    if (rachunek.isAcceptAllowed() || App.component.app().findActiveItem().isCompany()) {
                        acceptButton.setVisibility(View.VISIBLE);
                        setupButtons();
                    } else {
                        acceptButton.setVisibility(View.GONE);
                        acceptButton.setOnClickListener(null);
                    }
                    // For companies the delete button is relabelled as a sign button, navigating
                    // with action "sign" only when at least one payment is ticked and the customer
                    // is mobile-authorized.
                    if (App.component.app().findActiveItem().isCompany()) {
                        deleteButton.setText(R.string.podpisz);
                        deleteButton.setOnClickListener(
                                v -> {
                                    if (App.component.app().findActiveItem().isMobileAuthorized()) {
                                        try {
                                            ArrayList<Payment2> list2 = new ArrayList<>();
                                            for (Payment2 koszyk_ : rachunek.getPayments()) {
                                                if (koszyk_.getCleared()) {
                                                    list2.add(koszyk_);
                                                }
                                            }
                                            if (list2.size() > 0) {
                                                Bundle bundle2 = new Bundle();
                                                bundle2.putParcelable("product", rachunek);
                                                bundle2.putString("action", "sign");
                                                navController.navigate(R.id.action_koszykMainFragment_to_koszykListFragment, bundle2);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Opens the authorization dialog only when none is
                                        // showing, so repeated taps do not stack dialogs.
                                        if (authDialog == null || !authDialog.isShowing()) {
                                            authDialog = AppUtils.createAlertDialog(activity.createAuthDialog(getString(R.string.mobile_auth_dialog_sign), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                            activity.styleDialog(authDialog);
                                        }
                                    }
                                }
                        );
                    } else {
                        otherButton.setVisibility(View.GONE);
                        otherButton.setOnClickListener(null);
                    }
                } else {
                    searchLayout.setVisibility(View.GONE);
                    showEmptyState();
                    // showEmptyState has just hidden the search field; it is shown again when the
                    // emptiness came from a typed filter, so the user can still edit or clear it.
                    // Example: filter "xyz" matches nothing, the placeholder row appears and the
                    // search box stays.
                    if (searchEdit.getText().length() > 0) {
                        searchLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (list.size() != 0) {
                    searchLayout.setVisibility(View.VISIBLE);
                    adapter.setItems(list);
                    if (!rachunek.isAcceptAllowed() && !App.component.app().findActiveItem().isCompany()) {
                        acceptButton.setVisibility(View.GONE);
                        acceptButton.setOnClickListener(null);
                    }
                    if (App.component.app().findActiveItem().isCompany()) {
                        deleteButton.setText(R.string.podpisz);
                        deleteButton.setOnClickListener(
                                v -> {
                                    if (App.component.app().findActiveItem().isMobileAuthorized()) {
                                        ArrayList<Payment2> list2 = new ArrayList<>();
                                        for (Payment2 koszyk_ : rachunek.getPayments()) {
                                            if (koszyk_.getCleared()) {
                                                list2.add(koszyk_);
                                            }
                                        }
                                        if (list2.size() > 0) {
                                            Bundle bundle2 = new Bundle();
                                            bundle2.putParcelable("product", rachunek);
                                            bundle2.putString("action", "sign");
                                            navController.navigate(R.id.action_koszykMainFragment_to_koszykListFragment, bundle2);
                                        }
                                    } else {
                                        if (authDialog == null || !authDialog.isShowing()) {
                                            authDialog = AppUtils.createAlertDialog(activity.createAuthDialog(getString(R.string.mobile_auth_dialog_sign), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                            activity.styleDialog(authDialog);
                                        }
                                    }
                                }
                        );
                    } else {
                        otherButton.setVisibility(View.GONE);
                        otherButton.setOnClickListener(null);
                    }
                } else {
                    searchLayout.setVisibility(View.GONE);
                    showEmptyState();
                }
            }
            // Runs after either branch so the count, amount labels and button listeners follow the
            // cleared flags of the record's payments, including ticked payments hidden by the
            // current filter.
            updateSummary();
        } else {
            showEmptyState();
        }
    }

    /**
     * Fills the header card with the name, the account number masked by the clock helper, and the
     * balance in the record's currency written into the saldo view found through the activity's
     * decor view. A null record leaves the header as it is.
     */
    private void showRachunek(MedicalRecord rachunek) {
        if(rachunek != null) {
            rachunekName.setText(rachunek.getName());
            rachunekDekret.setText(App.component.clock().maskAccountNumber(rachunek.getNumber()));
            App.component.clock().setAmountText(rachunek.getBalance(), rachunek.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.koszyk_main_rachunek_change_saldo);
        }
    }

    /**
     * The title depends on whether the active customer is a company; the back image finishes the
     * whole activity rather than popping this fragment, and the menu frame opens CartMainMenu.
     * Must run after the toolbar views are bound.
     */
    private void setupToolbar() {
        if (!App.component.app().findActiveItem().isCompany()) {
            toolbarText.setText(getString(R.string.koszyk));
        } else {
            toolbarText.setText(getString(R.string.w_realizacji));
        }
        toolbarMenu.setVisibility(View.VISIBLE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(this::onBackClick);
        toolbarMenu.setOnClickListener(this::onMenuClick);
    }

    private void showMenuDialog() {
        CartMainMenu menu = new CartMainMenu();
        // setTargetFragment lets the dialog reach this fragment through getTargetFragment; the
        // same request code 300 is used for all three menus.
        menu.setTargetFragment(this, 300);
        menu.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    private void bindViews(View rootView) {
        // Looks the controller up on the activity, so the activity's layout must hold the
        // koszyk_nav_host_fragment host by the time this runs.
        navController = Navigation.findNavController(activity, R.id.koszyk_nav_host_fragment);
        progressDialog = AppUtils.createWaitDialog(getActivity(), false);
        themeResId = R.style.LightTheme;
        // Reads the theme declared for the activity in the manifest; any failure keeps LightTheme.
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            themeResId = info.getThemeResource();
        } catch (Exception e) {
            // empty catch
        }
        // text2pom is read with getString because setAmountText takes the colour as a string; the
        // TypedArray is recycled straight after.
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();
        rootLayout = rootView.findViewById(R.id.koszyk_main_root);
        toolbarImage = rootView.findViewById(R.id.new_toolbar_image);
        toolbarText = rootView.findViewById(R.id.new_toolbar_text);
        toolbarMenu = rootView.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = rootView.findViewById(R.id.new_toolbar_menu_image);
        // Called here because it needs the toolbar views bound just above.
        setupToolbar();
        rachunekItem = rootView.findViewById(R.id.koszyk_main_rachunek_change_item);
        // The card's background must be a GradientDrawable for this cast; its border gets a 3 px
        // accent stroke.
        GradientDrawable drawable = (GradientDrawable) rachunekItem.getBackground();
        drawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
        rachunekName = rootView.findViewById(R.id.koszyk_main_rachunek_change_nazwa);
        rachunekDekret = rootView.findViewById(R.id.koszyk_main_rachunek_change_dekret);
        rachunekSaldo = (MyAmountTextView) rootView.findViewById(R.id.koszyk_main_rachunek_change_saldo);
        rachunekFrame = rootView.findViewById(R.id.koszyk_main_rachunek_change_frame);
        rachunekImage = rootView.findViewById(R.id.koszyk_main_rachunek_change_image);
        DrawableCompat.setTint(rachunekImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        searchLayout = rootView.findViewById(R.id.koszyk_main_search_til);
        // The end icon is custom so the watcher below can swap it between search and clear.
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        searchEdit = rootView.findViewById(R.id.koszyk_main_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i2, int i3) {
                // empty method
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                // empty method
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // With text present the end icon becomes a clear button; clearing the text fires
                // this watcher again, which puts back the search icon and refilters with an empty
                // string, showing every payment again.
                if (editable.length() > 0) {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_clear);
                    searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchEdit.getText().clear();
                        }
                    });
                } else {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
                }
                // Tint is reapplied each time because setEndIconDrawable installs a fresh
                // drawable.
                DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
                // Filtering runs on every edit and does not touch cleared flags, so a ticked
                // payment that stops matching leaves the list but still counts in the summary.
                filterItems(editable.toString());
            }
        });
        recycler = rootView.findViewById(R.id.koszyk_main_recycler);
        summaryLayout = rootView.findViewById(R.id.koszyk_podsumowanie);
        summaryLayout.setBackgroundColor(ThemeColors.getInstance().getAccentColor());
        countLabel = rootView.findViewById(R.id.koszyk_podsumowanie_liczba_label);
        countLabel.setTextColor(Color.WHITE);
        countLabel.setText(getString(R.string.wybrano) + " ");
        countText = rootView.findViewById(R.id.koszyk_podsumowanie_liczba);
        countText.setTextColor(Color.WHITE);
        amountLabel = rootView.findViewById(R.id.koszyk_podsumowanie_kwota_label);
        amountLabel.setTextColor(Color.WHITE);
        amountText = rootView.findViewById(R.id.koszyk_podsumowanie_kwota);
        amountText.setTextColor(Color.WHITE);
        // Starting values match what updateSummary writes when nothing is ticked.
        countText.setText("0");
        amountText.setText("0,00 PLN");
        deleteButton = rootView.findViewById(R.id.basket_delete_button);
        acceptButton = rootView.findViewById(R.id.basket_accept_button);
        // Only the label differs here; the action string sent on tap is chosen in setupButtons.
        if (!App.component.app().findActiveItem().isCompany()) {
            acceptButton.setText(getString(R.string.wyslij));
        } else {
            acceptButton.setText(getString(R.string.akceptuj));
        }
        otherButton = rootView.findViewById(R.id.basket_other_button);
    }

    private void filterItems(String s) {
        ArrayList<Payment2> arrayList = new ArrayList<>();
        ArrayList<Payment2> arrayList2 = rachunek.getPayments();
        if(arrayList2 != null && arrayList2.size() > 0) {
            for(Payment2 payment : arrayList2) {
                // Note, recipient account, swift, reference and iban are joined with no separator,
                // so a query can match across the boundary of two fields.
                String s2 =
                (
                payment.getNote() +
                payment.getRecipientAccount() +
                payment.getSwift() +
                payment.getReference() +
                payment.getIban()
                );
                // Both sides are lower-cased with the Polish locale and trimmed; contains("") is
                // true, so an empty or blank query keeps every payment. Example: query " Abc "
                // becomes "abc" and keeps a payment whose reference holds "ABC1".
                if (s2.toLowerCase(new Locale("pl", "PL")).trim().contains(s.toLowerCase(new Locale("pl", "PL")).trim())) {
                    arrayList.add(payment);
                }
            }
            // Runs only when the record has payments; otherwise the list stays as it was.
            showBasketItems(arrayList);
        }
    }

    /**
     * Asks the repository for the record's transfers through a ScreenHost; refresh shows the wait
     * dialog, and setData dismisses it and redraws. The parameter is only handed out through
     * getCurrentPost, while setData matches on the field's id, so callers set the field first, as
     * selectRachunek and onActivityResult do.
     */
    private void loadRachunek(MedicalRecord rachunek) {
        App.component.repository().fetchTransfers(new ScreenHost<String>() {
            @Override
            public androidx.lifecycle.MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return rachunek;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public void setData(String s) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The fragment may have been detached while the fetch ran; only an attached
                // fragment looks the record up again among the active customer's accounts and
                // shows its payments.
                if (KoszykMainFragment.this.isAdded()) {
                    ArrayList<MedicalRecord> bills = App.component.app().findActiveItem().getAccounts();
                    // There is no break, so if two ids differ only in case the last one in the
                    // list wins.
                    for (MedicalRecord rachunekAll : bills) {
                        if (rachunekAll.getId().equalsIgnoreCase(KoszykMainFragment.this.rachunek.getId())) {
                            KoszykMainFragment.this.rachunek = rachunekAll;
                        }
                    }
                    showBasketItems(KoszykMainFragment.this.rachunek.getPayments());
                }
            }

            @Override
            public void refresh() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Opens the per-payment menu with the payment under "koszyk" and the record under "rachunek".
     */
    private void showItemMenu(MedicalRecord rachunek, Payment2 koszyk) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("koszyk", koszyk);
        bundle.putParcelable("rachunek", rachunek);
        CartItemMenu menu = new CartItemMenu();
        menu.setArguments(bundle);
        menu.setTargetFragment(this, 300);
        menu.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Ticks or unticks every payment of the current record, mirrors the list into the customer's
     * account, then refreshes totals and rows. Any exception, for example with no record selected,
     * is printed and the flags stay as far as the loop got.
     */
    private void setAllChecked(boolean check) {
        try {
            ArrayList<Payment2> list = rachunek.getPayments();
            for (Payment2 koszyk : list) {
                koszyk.setCleared(check);
            }
            updateRachunekItems(rachunek.getId(), rachunek.getPayments());
            updateSummary();
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the adapter's listener: a row tap refreshes the summary, and a tap on a row's menu
     * frame opens the item menu for that payment.
     */
    private void setupRecycler(View rootView) {
        adapter = new BasketAdapter(
                new ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        updateSummary();
                    }

                    @Override
                    public void onItemBound(Object item) {
                        Payment2 koszyk = (Payment2) item;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("koszyk", koszyk);
                        bundle.putParcelable("rachunek", rachunek);
                        showItemMenu(rachunek, koszyk);
                    }

                    @Override
                    public void onItemAction(MedicalRecord record, String action) {
                    }
                },
                activity
        );
        // The same recycler view that bindViews stored in the field.
        RecyclerView recycler = rootView.findViewById(R.id.koszyk_main_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        recycler.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that changes to the items do not change the size of the list view
        // itself.
        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);
    }

    private void showRachunekMenu(MedicalRecord rachunek) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("rachunek", rachunek);
        CartButtonMenu menu = new CartButtonMenu();
        menu.setArguments(bundle);
        menu.setTargetFragment(this, 300);
        menu.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    private void onMenuClick(View view) {
        showMenuDialog();
    }

    private void onBackClick(View view) {
        activity.finish();
    }

    /**
     * Counts ticked payments and groups them by memo, which the rows pass to setAmountText as the
     * currency, summing amounts parsed from the note. Example: ticked notes "100,00" and "1
     * 250,50" with memo "PLN" and "20" with memo "EUR" give a PLN line of quantity 2 and price
     * 1350.50 and an EUR line of quantity 1 and price 20; the count shows "2\n1" and the amount
     * shows each formatted sum before its memo. Buttons are then dimmed or re-wired by whether
     * anything is ticked.
     */
    private void updateSummary() {
        ArrayList<OrderLine> list = new ArrayList<>();
        int counter = 0;
        for (Payment2 koszyk : rachunek.getPayments()) {
            if (koszyk.getCleared()) {
                counter++;
                if (!App.component.clock().containsItemNamed(list, koszyk.getMemo())) {
                    // The note is cleaned by turning commas into dots and removing whitespace, so
                    // "1 250,50" becomes "1250.50"; Float.valueOf and BigDecimal both need that
                    // cleaned text to be a plain number and throw NumberFormatException otherwise.
                    // The float feeds the weight, the BigDecimal the exact price.
                    list.add(new OrderLine(koszyk.getMemo(), 1, Float.valueOf(koszyk.getNote().replace(",", ".").replaceAll("\\s", "")), new BigDecimal(koszyk.getNote().replace(",", ".").replaceAll("\\s", ""))));
                } else {
                    // The matching line is found by case-insensitive name and updated in place;
                    // the loop stops at the first match.
                    for (OrderLine line : list) {
                        if (line.getName().equalsIgnoreCase(koszyk.getMemo())) {
                            line.setQuantity(line.getQuantity() + 1);
                            line.setWeight(line.getWeight() + Float.valueOf(koszyk.getNote().replace(",", ".").replaceAll("\\s", "")));
                            line.setPrice(line.getPrice().add(new BigDecimal(koszyk.getNote().replace(",", ".").replaceAll("\\s", ""))));
                            break;
                        }
                    }
                }
            }
        }
        // Nothing ticked: labels reset and listeners are removed so taps do nothing; the other
        // button stays visible but inert for companies and is hidden for everyone else.
        if (counter == 0) {
            countText.setText("0");
            amountText.setText("0,00 PLN");
            App.component.clock().setDimmed(false, acceptButton);
            acceptButton.setOnClickListener(null);
            App.component.clock().setDimmed(false, deleteButton);
            deleteButton.setOnClickListener(null);
            if (App.component.app().findActiveItem().isCompany()) {
                otherButton.setVisibility(View.VISIBLE);
                App.component.clock().setDimmed(false, otherButton);
                otherButton.setOnClickListener(null);
            } else {
                otherButton.setVisibility(View.GONE);
            }
        } else {
            // With ticked payments all listeners are attached again first; for companies the
            // delete button's listener is then replaced by the sign flow, or removed when the
            // record does not allow signing.
            setupButtons();
            App.component.clock().setDimmed(true, acceptButton);
            if (App.component.app().findActiveItem().isCompany()) {
                if(rachunek.isSignAllowed()) {
                    App.component.clock().setDimmed(true, deleteButton);
                    deleteButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Signing requires mobile authorization; without it the auth
                                    // dialog is shown instead.
                                    if (App.component.app().findActiveItem().isMobileAuthorized()) {
                                        try {
                                            ArrayList<Payment2> list = new ArrayList<>();
                                            for (Payment2 koszyk_ : rachunek.getPayments()) {
                                                if (koszyk_.getCleared()) {
                                                    list.add(koszyk_);
                                                }
                                            }
                                            if (list.size() > 0) {
                                                Bundle bundle = new Bundle();
                                                bundle.putParcelable("product", rachunek);
                                                bundle.putString("action", "sign");
                                                navController.navigate(R.id.action_koszykMainFragment_to_koszykListFragment, bundle);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        if (authDialog == null || !authDialog.isShowing()) {
                                            authDialog = AppUtils.createAlertDialog(activity.createAuthDialog(getString(R.string.mobile_auth_dialog_sign), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                            activity.styleDialog(authDialog);
                                        }
                                    }
                                }
                            }
                    );
                } else {
                    deleteButton.setOnClickListener(null);
                }
            } else {
                // Non-company customers keep the delete listener set by setupButtons.
                App.component.clock().setDimmed(true, deleteButton);
            }
            App.component.clock().setDimmed(true, otherButton);
        }
        Iterator<OrderLine> iterator = list.iterator();
        String str1 = "";
        String str2 = "";
        while (iterator.hasNext()) {
            OrderLine line = iterator.next();
            str1 = str1 + line.getQuantity() + "\n";
            str2 = str2 + App.component.clock().formatAmountOrInput(line.getPrice().toString()) + " " + line.getName() + "\n";
        }
        // Trimming drops the trailing newline; an empty string means no ticked payments, so the
        // defaults are shown.
        if (!str1.trim().equalsIgnoreCase("")) {
            countText.setText(str1.trim());
        } else {
            countText.setText("0");
        }
        if (!str2.trim().equalsIgnoreCase("")) {
            amountText.setText(str2.trim());
        } else {
            amountText.setText("0,00 PLN");
        }
    }

    /**
     * Attaches listeners to the header card and the three buttons; updateSummary calls it again
     * whenever something is ticked, which restores the listeners it had cleared.
     */
    private void setupButtons() {
        rachunekItem.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chooser is started with extra "wyk" set to "koszyk", or
                        // "koszyk_firma" for companies; its result returns to onActivityResult
                        // under request code 9004.
                        String WYKAZ = "koszyk";
                        if (App.component.app().findActiveItem().isCompany()) {
                            WYKAZ = "koszyk_firma";
                        }
                        Intent i = new Intent(activity, ChooseBillActivity.class);
                        i.putExtra("wyk", WYKAZ);
                        startActivityForResult(i, 9004);
                    }
                }
        );
        deleteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Navigation happens only with at least one ticked payment, and the
                            // destination receives the whole record, not just the ticked payments.
                            ArrayList<Payment2> list = new ArrayList<>();
                            for (Payment2 koszyk : rachunek.getPayments()) {
                                if (koszyk.getCleared()) {
                                    list.add(koszyk);
                                }
                            }
                            if (list.size() > 0) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("product", rachunek);
                                bundle.putString("action", "delete");
                                navController.navigate(R.id.action_koszykMainFragment_to_koszykListFragment, bundle);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        acceptButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (App.component.app().findActiveItem().isMobileAuthorized()) {
                            try {
                                ArrayList<Payment2> list = new ArrayList<>();
                                for (Payment2 koszyk : rachunek.getPayments()) {
                                    if (koszyk.getCleared()) {
                                        list.add(koszyk);
                                    }
                                }
                                if (list.size() > 0) {
                                    // Companies send "accept"; other customers send "sign", so for
                                    // them this button starts the signing flow.
                                    String param = "accept";
                                    if (!App.component.app().findActiveItem().isCompany()) {
                                        param = "sign";
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putParcelable("product", rachunek);
                                    bundle.putString("action", param);
                                    navController.navigate(R.id.action_koszykMainFragment_to_koszykListFragment, bundle);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (authDialog == null || !authDialog.isShowing()) {
                                authDialog = AppUtils.createAlertDialog(activity.createAuthDialog(getString(R.string.mobile_auth_dialog_accept), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                activity.styleDialog(authDialog);
                            }
                        }
                    }
                }
        );
        otherButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the button menu for the current record.
                        showRachunekMenu(rachunek);
                    }
                }
        );
    }

    // shows a single placeholder row for an empty basket
    private void showEmptyState() {
        // The adapter uses a model's count field as its view type, so a bare Payment2 with count
        // EmptyItem renders the no_basket_list_item layout.
        ArrayList<BaseModel> list = new ArrayList<>();
        Payment2 item = new Payment2();
        item.count = BasketAdapter.EmptyItem;
        list.add(item);
        adapter.setItems(list);
        searchLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the fragment pauses.
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_koszyk_main, parent, false);
    }

    /**
     * Same check as the delete button: navigates with action "delete" only when at least one
     * payment is ticked.
     */
    @Override
    public void onDelete() {
        ArrayList<Payment2> list = new ArrayList<>();
        for (Payment2 koszyk : rachunek.getPayments()) {
            if (koszyk.getCleared()) {
                list.add(koszyk);
            }
        }
        if (list.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("product", rachunek);
            bundle.putString("action", "delete");
            navController.navigate(R.id.action_koszykMainFragment_to_koszykListFragment, bundle);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only the chooser's request code with result code 1 is handled; any other result keeps
        // the current record.
        if(requestCode == 9004 && resultCode == 1){
            if(data != null) {
                try {
                    // requireNonNull throws on a result without extras, which the empty catch
                    // ignores; a missing "prod" parcelable sets the field to null and skips the
                    // reload.
                    rachunek = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                    if(rachunek != null) {
                        // Fetches the new record's payments and redraws the header; the field is
                        // already set because setData matches on it.
                        loadRachunek(rachunek);
                        showRachunek(rachunek);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for onActivityCreated, which binds every view from it.
        rootView = view;
    }

    /**
     * Holds BaseModel rows and picks the layout from each row's count: MainItem rows are payments,
     * EmptyItem or any other value gets the placeholder layout. Binding is delegated to the holder
     * through IntegerCallback with the adapter position.
     */
    private class BasketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static final int MainItem = 1;
        static final int EmptyItem = 2;

        private final ArrayList<BaseModel> items = new ArrayList<>();
        private Context context;
        private final ItemClickListener listener;

        BasketAdapter(ItemClickListener listener, Context context) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).count;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Copies the given rows into its own list and redraws every row.
         */
        void setItems(ArrayList<BaseModel> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

            switch (viewType) {
                case EmptyItem:
                    holder = new EmptyHolder(inflater.inflate(R.layout.no_basket_list_item, viewGroup, false));
                    break;
                case MainItem:
                    holder = new BasketItemHolder(inflater.inflate(R.layout.new_basket_list_item, viewGroup, false));
                    break;
                default:
                    holder = new EmptyHolder(inflater.inflate(R.layout.no_basket_list_item, viewGroup, false));
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Both holder classes built in onCreateViewHolder implement IntegerCallback, so this
            // cast holds.
            IntegerCallback callback = (IntegerCallback) viewHolder;
            callback.onValue(position);
        }

        private class EmptyHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            EmptyHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer data) {
            }
        }

        private class BasketItemHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            private final View itemView;
            private final Drawable cancelDrawable;
            private final Drawable checkDrawable;

            /**
             * Both status drawables are loaded once per holder from the application context and
             * reused on each bind.
             */
            BasketItemHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                cancelDrawable = ContextCompat.getDrawable(App.component.context(), R.drawable.my_cancel_finish);
                checkDrawable = ContextCompat.getDrawable(App.component.context(), R.drawable.check_mark_finish);
            }

            @Override
            public void onValue(Integer position) {
                // Only MainItem rows reach this holder, so the row is cast to Payment2.
                final Payment2 koszyk = (Payment2) items.get(position);
                ConstraintLayout layout = itemView.findViewById(R.id.basket_list_item);
                TextView nazwaText = itemView.findViewById(R.id.basket_list_item_tytul);
                TextView odbiorcaText = itemView.findViewById(R.id.basket_list_item_odbiorca);
                TextView dekretText = itemView.findViewById(R.id.basket_list_item_dekret);
                TextView dataText = itemView.findViewById(R.id.basket_list_item_data);
                FrameLayout menuFrame = itemView.findViewById(R.id.bill_menu2);
                ImageView menuImage = itemView.findViewById(R.id.bill_menu2_image);
                DrawableCompat.setTint(menuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
                nazwaText.setText(koszyk.getIban());
                dekretText.setText(App.component.clock().normalizeAccountNumber(koszyk.getSwift()));
                odbiorcaText.setText(koszyk.getRecipientAccount());
                dataText.setText(koszyk.getCategory());
                // Black is used when no context was given; otherwise the colour is text2pom from
                // the light or dark theme.
                String textColor = "#000000";
                if(context != null) {
                    int themeResId = R.style.LightTheme;
                    String darkModeProperty = darkModeSetting();
                    // An explicit "true" setting forces the dark theme, "false" forces light, and
                    // an empty setting follows isNightMode.
                    if((darkModeProperty.equals("") && isNightMode(context)) || darkModeProperty.equals("true")) {
                        themeResId = R.style.DarkTheme;
                    }
                    TypedArray a = context.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
                    textColor = a.getString(0);
                    a.recycle();
                    App.component.clock().setAmountText(koszyk.getNote(), koszyk.getMemo(), textColor, false, itemView, R.id.basket_list_item_kwota);
                } else {
                    App.component.clock().setAmountText(koszyk.getNote(), koszyk.getMemo(), textColor, false, itemView, R.id.basket_list_item_kwota);
                }
                boolean checked = koszyk.getCleared();
                // A ticked payment gets a 5 px accent border; an unticked one a 5 px border of
                // colour 0, which is fully transparent.
                GradientDrawable drawable = (GradientDrawable) layout.getBackground();
                if (checked) {
                    drawable.setStroke(5, ThemeColors.getInstance().getAccentColor());
                } else {
                    drawable.setStroke(5, 0);
                }
                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((Payment2) items.get(position)).setCleared(!koszyk.getCleared());
                                updateRachunekItems(rachunek.getId(), rachunek.getPayments());
                                notifyDataSetChanged();
                                listener.onItemClick(rootView, position);
                            }
                        }
                );
                menuFrame.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Hands the payment to onItemBound, which opens the per-item menu.
                                listener.onItemBound(koszyk);
                            }
                        }
                );
                ImageView acceptImage = itemView.findViewById(R.id.basket_accepted_image);
                TextView acceptText = itemView.findViewById(R.id.basket_accepted_tv);
                ImageView signImage = itemView.findViewById(R.id.basket_signed_image);
                TextView signText = itemView.findViewById(R.id.basket_signed_tv);
                // Company rows show accepted status from getConfirmed and signed status from
                // getPending, each with a check or cancel icon; other customers see none of these
                // views.
                if(App.component.app().findActiveItem().isCompany()) {
                    if(koszyk.getConfirmed()) {
                        acceptImage.setImageDrawable(checkDrawable);
                        acceptText.setText(KoszykMainFragment.this.getString(R.string.zaakceptowany));
                    } else {
                        acceptImage.setImageDrawable(cancelDrawable);
                        acceptText.setText(KoszykMainFragment.this.getString(R.string.niezaakceptowany));
                    }
                    if(koszyk.getPending()) {
                        signImage.setImageDrawable(checkDrawable);
                        signText.setText(KoszykMainFragment.this.getString(R.string.podpisany));
                    } else {
                        signImage.setImageDrawable(cancelDrawable);
                        signText.setText(KoszykMainFragment.this.getString(R.string.niepodpisany));
                    }
                } else {
                    acceptImage.setVisibility(View.GONE);
                    acceptText.setVisibility(View.GONE);
                    signImage.setVisibility(View.GONE);
                    signText.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Returns "true" or "false" when the darkmode setting exists and holds one of them,
         * ignoring case and surrounding spaces, and "" for a missing, blank or other value. The
         * condition reduces to present and not blank. Example: " TRUE " gives "true", "yes" gives
         * "".
         */
        private String darkModeSetting() {
            String setting = "";
            if (App.component.app().hasSetting("darkmode") &&
                    (!App.component.app().hasSetting("darkmode") || !App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase(""))) {
                if(App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("true")) {
                    setting = "true";
                } else if(App.component.app().getSettingValue("darkmode").trim().equalsIgnoreCase("false")) {
                    setting = "false";
                }
            }
            return setting;
        }

        /**
         * An explicit app-wide night mode wins; follow-system and any other mode read the night
         * bits of the current configuration's uiMode.
         */
        public boolean isNightMode(Context context) {
            int nightMode = AppCompatDelegate.getDefaultNightMode();
            switch (nightMode) {
                case AppCompatDelegate.MODE_NIGHT_NO:
                    return false;
                case AppCompatDelegate.MODE_NIGHT_YES:
                    return true;
                case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                default:
                    return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            }
        }
    }

    @Override
    public void onDetailsClick(MedicalRecord rachunek, Payment2 koszyk) {
        // Opens the details screen for one payment, with the record under "product" and the
        // payment under "koszyk".
        Bundle bundle = new Bundle();
        bundle.putParcelable("product", rachunek);
        bundle.putParcelable("koszyk", koszyk);
        navController.navigate(R.id.action_koszykMainFragment_to_koszykSzczegolyFragment, bundle);
    }

    @Override
    public void onSelectionChanged(boolean value) {
        // Ticks or unticks every payment of the record.
        setAllChecked(value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window rather than resizing it when the keyboard opens, and asks for the
        // keyboard to be shown on entry.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onSignWithdraw() {
        // Same pattern as onDelete, with action "wsign".
        ArrayList<Payment2> list = new ArrayList<>();
        for (Payment2 koszyk : rachunek.getPayments()) {
            if (koszyk.getCleared()) {
                list.add(koszyk);
            }
        }
        if (list.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("product", rachunek);
            bundle.putString("action", "wsign");
            navController.navigate(R.id.action_koszykMainFragment_to_koszykListFragment, bundle);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides any open keyboard when the views are first set up.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        // Order matters: activity before bindViews, which uses it; bindViews before setupRecycler
        // and setupButtons, which use the bound views; the adapter before selectRachunek, which
        // may fill it.
        activity = (KoszykActivity) getActivity();
        bindViews(rootView);
        setupRecycler(rootView);
        setupButtons();
        String rchId = "";
        if (getArguments() != null) {
            // An argument bundle without a record ends the activity; with a record its id is
            // looked up among eligible accounts. No arguments at all means an empty id, which
            // picks the first eligible account.
            rachunek = getArguments().getParcelable("rachunek");
            if (rachunek == null) {
                activity.finish();
            } else {
                rchId = rachunek.getId();
                selectRachunek(rchId);
            }
        } else {
            selectRachunek(rchId);
        }
    }

    @Override
    public void onAcceptWithdraw() {
        // Same pattern as onDelete, with action "waccept".
        ArrayList<Payment2> list = new ArrayList<>();
        for (Payment2 koszyk : rachunek.getPayments()) {
            if (koszyk.getCleared()) {
                list.add(koszyk);
            }
        }
        if (list.size() > 0) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("product", rachunek);
            bundle.putString("action", "waccept");
            navController.navigate(R.id.action_koszykMainFragment_to_koszykListFragment, bundle);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The wait dialog from bindViews is dismissed so it does not outlive the visible screen.
        progressDialog.dismiss();
    }

    /**
     * Picks an active bill of the allowed type: "RA" or "LO" for companies, "RA" only for others.
     * An empty id takes the first one; a non-empty id takes the bill with that id, unless it is
     * marked excluded.
     */
    public void selectRachunek(String id) {
        // Holds the match found by the branches below; the field is set alongside it.
        MedicalRecord selectedRachunek = null;
        if (App.component.app().findActiveItem().isCompany()) {
            // An empty id takes the first active "RA" or "LO" account in list order; the excluded
            // flag is checked only when an id is given.
            if (id.equalsIgnoreCase("")) {
                ArrayList<MedicalRecord> arrayList = App.component.app().findActiveItem().getAccounts();
                for (MedicalRecord rachunek : arrayList) {
                    if ((rachunek.getType().equalsIgnoreCase("RA") || rachunek.getType().equalsIgnoreCase("LO")) && !rachunek.isInactive()) {
                        this.rachunek = rachunek;
                        selectedRachunek = rachunek;
                        break;
                    }
                }
            } else {
                ArrayList<MedicalRecord> arrayList = App.component.app().findActiveItem().getAccounts();
                for (MedicalRecord rachunek : arrayList) {
                    if ((rachunek.getType().equalsIgnoreCase("RA") || rachunek.getType().equalsIgnoreCase("LO")) && !rachunek.isInactive() && !rachunek.isExcluded()) {
                        if (rachunek.getId().equalsIgnoreCase(id)) {
                            this.rachunek = rachunek;
                            selectedRachunek = rachunek;
                            break;
                        }
                    }
                }
            }
        } else {
            // Non-company customers consider only "RA" accounts, with the same empty-id rule.
            if (!id.equalsIgnoreCase("")) {
                ArrayList<MedicalRecord> arrayList = App.component.app().findActiveItem().getAccounts();
                for (MedicalRecord rachunek : arrayList) {
                    if (rachunek.getType().equalsIgnoreCase("RA") && !rachunek.isInactive() && !rachunek.isExcluded()) {
                        if (rachunek.getId().equalsIgnoreCase(id)) {
                            this.rachunek = rachunek;
                            selectedRachunek = rachunek;
                            break;
                        }
                    }
                }
            } else {
                ArrayList<MedicalRecord> arrayList = App.component.app().findActiveItem().getAccounts();
                for (MedicalRecord rachunek : arrayList) {
                    if (rachunek.getType().equalsIgnoreCase("RA") && !rachunek.isInactive()) {
                        this.rachunek = rachunek;
                        selectedRachunek = rachunek;
                        break;
                    }
                }
            }
        }
        // With no match nothing is shown and the header keeps its previous content. Payments
        // already present are shown at once and an empty list triggers a fetch; the header is
        // updated in both cases.
        if (selectedRachunek != null) {
            ArrayList<Payment2> list = selectedRachunek.getPayments();
            // getPayments must not return null here.
            if (list.size() > 0) {
                showBasketItems(selectedRachunek.getPayments());
            } else {
                loadRachunek(selectedRachunek);
            }
            showRachunek(selectedRachunek);
        }
    }
}
