/*
 * Shows one child's details inside JuniorActivity: the name, the dekret text, the balance, a blik
 * switch and a list of devices loaded from the repository. onActivityCreated runs the setup in a
 * fixed order (views, recycler, then bindChild, loadDevices and the add-device button), using the
 * child from the activity's getSelectedChild. Toolbar and device-row menus open dialog fragments
 * that target this fragment, and the listener methods here start HistoriaActivity or
 * PrzelewyActivity or navigate with NavController bundles. Repository calls report back through
 * ScreenHost callbacks that hide the shared loadingDialog and then update the list or the switch.
 * Errors go to a single errorDialog, and dismissing it finishes the activity.
 */
package pl.alnedex.mobile2.fragment.junior;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.JuniorActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.DeviceMenuFragment;
import pl.alnedex.mobile2.fragment.menu.JuniorDetailsMenuFragment;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.junior.Child;
import pl.alnedex.mobile2.model.junior.Device;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.MySwitchCompat;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * The three interfaces supply onAction and the menu callbacks below. The menu dialogs opened here
 * are given this fragment as their target fragment.
 */
public class JuniorSzczegolyDzieckoFragment extends Fragment implements SimpleCallback, JuniorDetailsMenuFragment.JuniorDetailsListener, DeviceMenuFragment.DeviceMenuListener {

    /**
     * Host activity, cast in onActivityCreated. Most methods read the selected child, dialog
     * styling and navigateBack from it, so none of them may run before that cast.
     */
    JuniorActivity activity;

    private View rootView;

    private String bankCode = "";
    /**
     * Replaced in initViews by the theme's text2pom attribute; the literal is only the starting
     * value.
     */
    private String textColor = "#414141";
    int themeResId = R.style.LightTheme;

    /**
     * Last error dialog built. A new one is created only when none exists or the previous one is
     * no longer showing, which keeps two error dialogs from stacking.
     */
    private Dialog errorDialog = null;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    private TextView nameText;
    private TextView dekretText;

    private TextView saldoLabel;
    private MyAmountTextView saldoAmount;

    private CardView blikCard;
    private MySwitchCompat blikSwitch;

    private MyNewButton addDeviceButton;

    private RecyclerView recycler;

    DeviceAdapter adapter;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private ConfirmDialogParams messageDialog = null;

    /**
     * Result code and message read from the fragment arguments. Both fall back to the empty
     * string, so the checks in onActivityCreated never see null.
     */
    private String wynik = "";
    private String wynikText = "";

    /**
     * Account whose number matches the child's account number. bindChild finds it only when the
     * child's dekret is non-blank, and while it stays null the history and top-up requests do
     * nothing.
     */
    MedicalRecord selectedAccount = null;

    /**
     * Shared wait dialog: repository callbacks show it from refresh and hide it in setData, and
     * onDestroyView dismisses it.
     */
    WaitDialog loadingDialog;

    NavController navController;

    /**
     * The view type is each item's count field: 1 gives a device row and any other value gives the
     * empty-state row. Callers must therefore set count before handing items over; showDevices
     * sets 1 and showEmptyState uses 2.
     */
    class DeviceAdapter extends RecyclerView.Adapter {

        private ArrayList<BaseModel> devices = new ArrayList<>();

        private final ItemClickListener listener;

        public DeviceAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        @Override
        public int getItemViewType(int position) {
            return devices.get(position).count;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == 1) {

                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.junior_urzadzenie_list_item, parent, false);

                return new DeviceViewHolder(v);
            } else {

                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.no_junior_urzadzenie_list_item, parent, false);

                return new EmptyViewHolder(v);
            }
        }

        /**
         * Both holder classes implement IntegerCallback, so binding only forwards the position. A
         * holder of any other type would fail this cast.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback) holder).onValue(position);
        }


        /**
         * Copies the given items into the adapter's own list and redraws every row. Passing an
         * empty list shows no rows at all, not even the empty-state row.
         */
        public void setDevices(ArrayList<BaseModel> devices) {
            this.devices.clear();
            this.devices.addAll(devices);
            notifyDataSetChanged();
        }

        /**
         * Row for the placeholder item. Its layout is static, so binding does nothing.
         */
        class EmptyViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) {

            }
        }

        class DeviceViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {

            private final View itemView;

            DeviceViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            /**
             * Looks up the row views on every bind, tints the menu icon with the accent colour and
             * shows the device name. A tap on the menu passes this row's Device to the listener's
             * onItemBound, which setupRecycler turns into showDeviceMenu. The cast assumes every
             * count-1 item is a Device.
             */
            @Override
            public void onValue(Integer position) {

                TextView urzadzenieText = ((TextView) itemView.findViewById(R.id.urzadzenie_name));

                ImageView urzadzenieMenuImage = (ImageView) itemView.findViewById(R.id.urzadzenie_menu_image);

                androidx.core.graphics.drawable.DrawableCompat.setTint(urzadzenieMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

                Device device = (Device) devices.get(position);

                urzadzenieText.setText(device.getName());

                final FrameLayout urzadzenieMenu = (FrameLayout) itemView.findViewById(R.id.urzadzenie_menu);
                urzadzenieMenu.setVisibility(View.VISIBLE);

                urzadzenieMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemBound(device);
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_junior_szczegoly_dziecko, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept because the views are looked up later in onActivityCreated, and bindChild passes it
        // to setAmountText for the balance.
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a JuniorActivity; any other host makes this cast throw.
        activity = (JuniorActivity) getActivity();

        // initViews must run first because it fills the view fields and navController that
        // setupRecycler, bindChild and the button listeners use. setupRecycler must come before
        // loadDevices because the load callback fills the adapter.
        initViews(rootView);
        setupRecycler();

        // getSelectedChild supplies the child to show. Without one, nothing is bound and the host
        // activity's navigateBack is called instead.
        if (activity.getSelectedChild() != null) {

            bindChild(activity.getSelectedChild());
            loadDevices(activity.getSelectedChild().getId());

            setupAddDeviceButton();

            // Any exception while reading the arguments or building the message dialog sends the
            // user back through navigateBack.
            try {

                if (getArguments() != null) {

                    wynik = "";

                    try {

                        // Bundle.getString returns null for a missing key, hence the fallback to
                        // the empty string. The catch gives the same fallback.
                        wynik = getArguments().getString("wynik");

                        if (wynik == null) {
                            wynik = "";
                        }

                    } catch (Exception ee) {
                        ee.printStackTrace();
                        wynik = "";
                    }

                    wynikText = "";

                    try {

                        wynikText = getArguments().getString("wynikText");

                        if (wynikText == null) {
                            wynikText = "";
                        }

                    } catch (Exception ee) {
                        ee.printStackTrace();
                        wynikText = "";
                    }
                }

                // Show the message passed back by the previous screen unless it reports success
                if (wynik.trim().equalsIgnoreCase("")
                        || wynik.equalsIgnoreCase("ok")
                        || wynikText.trim().equalsIgnoreCase("")) {

                } else {

                    // Example: wynik "NOK" with wynikText "x" reaches here and builds a dialog
                    // showing "x". wynik "OK" in any letter case, or a blank wynik or wynikText,
                    // shows nothing.
                    if (errorDialog == null) {

                        errorDialog = AppUtils.createAlertDialog(createErrorDialog(wynikText));
                        activity.styleDialog(errorDialog);

                    } else {

                        if (!errorDialog.isShowing()) {

                            errorDialog = AppUtils.createAlertDialog(createErrorDialog(wynikText));
                            activity.styleDialog(errorDialog);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();

                activity.navigateBack();
            }


        } else {

            activity.navigateBack();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Hides the wait dialog together with the view so it does not stay on screen.
        // loadingDialog is created in initViews, so this relies on onActivityCreated having run.
        loadingDialog.dismiss();
    }

    /**
     * Ignores the child argument and uses selectedAccount. Nothing happens unless bindChild found
     * the account and its history is enabled, which is the same flag that decided whether the menu
     * offers history.
     */
    @Override
    public void onHistoryRequested(Child child) {

        if (selectedAccount != null) {

            if (selectedAccount.isHistoryEnabled()) {

                Intent intent = new Intent(activity, HistoriaActivity.class);
                intent.putExtra("rachunek", selectedAccount);

                startActivity(intent);
            }
        }
    }

    /**
     * Opens PrzelewyActivity with a Payment whose recipient is the child's account number
     * formatted for display and whose title is fixed, plus the rodzajPrzelewu and typPrzelewu
     * extras. It needs selectedAccount, and any exception while building the intent is only
     * printed.
     */
    @Override
    public void onSupplyRequested(Child child) {

        if (selectedAccount != null) {

            try {

                Payment payment = new Payment();

                payment.setRecipientDisplayNumber(UiHelpers.COMPANION.formatAccountNumber(selectedAccount.getNumber()));
                payment.setTitle("Zasilenie rachunku");

                Intent intent = new Intent(activity, PrzelewyActivity.class);

                intent.putExtra("rodzajPrzelewu", "wlasny");
                intent.putExtra("typPrzelewu", "junior");

                intent.putExtra("platnosc", payment);

                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Navigates to the limits screen with akcja "szczegoly". Unlike the two requests above, it
     * does not depend on selectedAccount.
     */
    @Override
    public void onLimitsRequested(Child child) {

        Bundle bundle = new Bundle();

        bundle.putString("akcja", "szczegoly");

        navController.navigate(R.id.action_juniorSzczegolyDzieckoFragment_to_juniorLimityFragment, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns to the junior main screen through the navigation graph action.
     */
    @Override
    public void onAction() {

        navController.navigate(R.id.action_juniorSzczegolyDzieckoFragment_to_juniorMainFragment);
    }

    /**
     * Deletes nothing itself: it passes akcja "usun_urzadzenie" and the device id to the confirm
     * screen.
     */
    @Override
    public void onDeleteRequested(Device device) {

        Bundle bundle = new Bundle();

        bundle.putString("akcja", "usun_urzadzenie");
        bundle.putString("id_urzadzenia", device.getId());

        navController.navigate(R.id.action_juniorSzczegolyDzieckoFragment_to_juniorConfirmFragment, bundle);
    }

    /**
     * Sends a switch change to the repository's toggleBlik together with childId and isOn. A phone
     * value of "error" skips the call entirely. Any other value is first split into two parts,
     * including the empty string passed when the switch is turned off.
     */
    private void updateBlik(String phone, final boolean isOn, final String childId) {

        if (!phone.equalsIgnoreCase("error")) {

            String[] bits = new String[2];

            // Read from SecurePreferences under a key built from the session user id. If the key
            // is missing or not a number, authType stays 1 and no splitting happens.
            int authType = 1;

            try {

                authType = Integer.parseInt(SecurePreferences.getInstance().getString(App.component.session().getSession().getUserId() + "15"));

            } catch (Exception ignored) {

            }

            // With authType 2 or higher the value may hold two parts separated by '#'
            try {

                // indexOf > 0 requires text before the first '#'. Examples: "a#b" with authType 2
                // gives bits {"a","b"}. The same value with authType 1 gives {"a#b",""}, "#b" with
                // any authType gives {"#b",""}, and "" gives {"",""}.
                if (phone.indexOf("#") > 0 && authType >= 2) {

                    bits = phone.split("#");

                    try {

                        if (bits[0] == null) {
                            bits[0] = "";
                        }

                        if (bits[1] == null) {
                            bits[1] = "";
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                } else {

                    bits[0] = phone;
                    bits[1] = "";
                }

            } catch (Exception e) {
                e.printStackTrace();
                bits[0] = "";
                bits[1] = "";
            }

            // toggleBlik receives bits[1] before bits[0].
            App.component.repository().toggleBlik(bits[1], bits[0], isOn, childId, new ScreenHost<String>() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public void setData(String pin) {

                    if (loadingDialog != null) {
                        if (!activity.isFinishing()) {

                            loadingDialog.dismiss();
                        }
                    }

                    // Each branch detaches the listener before setChecked, so the programmatic
                    // change cannot fire onCheckedChanged, which would navigate or call updateBlik
                    // again; setupBlikSwitch then reattaches it. A pin of "error" or "" leaves the
                    // switch as it is. Any other pin turns the switch off when the last session
                    // response is OK and otherwise leaves it as it is.
                    if (pin.equalsIgnoreCase("error")) {

                        blikSwitch.setOnCheckedChangeListener(null);
                        blikSwitch.setChecked(blikSwitch.isChecked());

                    } else {

                        if (pin.equalsIgnoreCase("")) {

                            blikSwitch.setOnCheckedChangeListener(null);
                            blikSwitch.setChecked(blikSwitch.isChecked());

                        } else {

                            if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                                blikSwitch.setOnCheckedChangeListener(null);
                                blikSwitch.setChecked(false);

                            } else {

                                blikSwitch.setOnCheckedChangeListener(null);
                                blikSwitch.setChecked(blikSwitch.isChecked());
                            }
                        }
                    }

                    setupBlikSwitch();
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                // Shows the wait dialog that setData later hides.
                @Override
                public void refresh() {
                    loadingDialog.show();
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public boolean isActive() {
                    return true;
                }
            });
        }
    }

    /**
     * Marks every device with count 1 so the adapter uses the device row. It then either fills the
     * adapter or, for an empty list, shows the single placeholder row.
     */
    private void showDevices(ArrayList<Device> devices) {

        try {

            ArrayList<BaseModel> otp = new ArrayList<>();

            for (Device it : devices) {

                it.count = 1;
                otp.add(it);
            }

            if (otp.size() == 0) {

                showEmptyState();

            } else {

                adapter.setDevices(otp);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDevices(String childId) {

        // Requests the child's device list; getUser supplies the active customer from the app
        // component.
        App.component.repository().listDevices(childId, new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String pin) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                // The list is parsed only when the session's last response is OK and the returned
                // text is not "NOK", "error" or blank. Otherwise the adapter is left as it was,
                // which on first load means no rows.
                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                    if (pin.trim().equalsIgnoreCase("NOK") || pin.trim().equalsIgnoreCase("error") || pin.trim().equalsIgnoreCase("")) {

                    } else {

                        try {

                            ArrayList<Device> devices = new ArrayList<>();

                            // Parses the text as a JSON array of Device with a lenient Gson. A
                            // parse failure falls to the catch and shows the problem_pob_dane
                            // error dialog, and dismissing that dialog finishes the activity.
                            devices = new ArrayList<>(Arrays.asList(new GsonBuilder().setLenient().create().fromJson(pin, Device[].class)));

                            showDevices(devices);

                        } catch (Exception ee) {

                            ee.printStackTrace();

                            if (errorDialog == null) {

                                errorDialog = AppUtils.createAlertDialog(createErrorDialog(getString(R.string.problem_pob_dane)));
                                activity.styleDialog(errorDialog);

                            } else {

                                if (!errorDialog.isShowing()) {

                                    errorDialog = AppUtils.createAlertDialog(createErrorDialog(getString(R.string.problem_pob_dane)));
                                    activity.styleDialog(errorDialog);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }

            @Override
            public void refresh() {
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return activity;
            }

            @Override
            public boolean isActive() {
                return true;
            }
        });
    }

    /**
     * Opens JuniorDetailsMenuFragment with the child and the three flags computed in bindChild,
     * under the keys czyHistoria, czyZasil and czyLimity. It targets this fragment with request
     * code 300.
     */
    private void showMenuDialog(Child child, boolean historia, boolean zasil, boolean limity) {

        Bundle args = new Bundle();

        args.putParcelable("dziecko", child);
        args.putBoolean("czyHistoria", historia);
        args.putBoolean("czyZasil", zasil);
        args.putBoolean("czyLimity", limity);

        JuniorDetailsMenuFragment detailsMenuFragment = new JuniorDetailsMenuFragment();
        detailsMenuFragment.setArguments(args);

        detailsMenuFragment.setTargetFragment(this, 300);
        detailsMenuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Builds the parameters for a one-button alert whose buttons use the accent colour and whose
     * title is the uwaga string uppercased with Polish locale rules. The click callbacks do
     * nothing, but onDismiss finishes the whole activity, so every error shown through it ends the
     * junior screens.
     */
    private ConfirmDialogParams createErrorDialog(String msg) {

        messageDialog = new ConfirmDialogParams(
                activity,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                msg,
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
                });

        return messageDialog;
    }

    private void initViews(View view) {

        // Finds the NavController of the activity's junior nav host; every navigate call in this
        // fragment uses it.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_junior_fragment);

        loadingDialog = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));

        // Default theme, replaced by the activity's own theme when getActivityInfo succeeds; a
        // failed lookup keeps LightTheme.
        themeResId = R.style.LightTheme;

        try {

            themeResId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();

        } catch (Exception ee) {

        }

        // Reads that theme's text2pom attribute as a string into textColor; recycle releases the
        // TypedArray.
        TypedArray ta = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        textColor = ta.getString(0);
        ta.recycle();

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = (ImageView) view.findViewById(R.id.new_toolbar_menu_image);

        // Called only after the toolbar views are found, since it sets text, tint and a click
        // listener on them.
        setupToolbar();

        nameText = (TextView) view.findViewById(R.id.junior_dziecko_szczegoly_name);
        dekretText = (TextView) view.findViewById(R.id.junior_dziecko_szczegoly_dekret);

        saldoLabel = (TextView) view.findViewById(R.id.junior_dziecko_szczegoly_saldo_label);
        saldoAmount = (MyAmountTextView) view.findViewById(R.id.junior_dziecko_szczegoly_saldo);

        blikCard = (CardView) view.findViewById(R.id.junior_dziecko_szczegoly_blik_card);
        // Hidden until bindChild decides whether the child can use blik.
        blikCard.setVisibility(View.GONE);

        blikSwitch = (MySwitchCompat) view.findViewById(R.id.junior_dziecko_szczegoly_blik_switch);

        addDeviceButton = (MyNewButton) view.findViewById(R.id.junior_dziecko_szczegoly_button);

        recycler = (RecyclerView) view.findViewById(R.id.junior_dziecko_szczegoly_recycler);
    }

    /**
     * The title is the session credentials' label when that label is not blank; otherwise one of
     * two fixed titles is chosen by bankCode. The menu starts hidden and bindChild shows it only
     * when at least one menu entry applies. Tapping the toolbar image goes back.
     */
    private void setupToolbar() {

        if (!App.component.session().getSession().getCredentials().getLabel().trim().equalsIgnoreCase("")) {

            toolbarText.setText(App.component.session().getSession().getCredentials().getLabel().trim());

        } else {

            if (bankCode.trim().equalsIgnoreCase("8784")) {

                toolbarText.setText("Lakeside Savings Kids");

            } else {

                toolbarText.setText("Hillview Savings Kids");
            }
        }

        toolbarMenu.setVisibility(View.GONE);

        androidx.core.graphics.drawable.DrawableCompat.setTint(toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        androidx.core.graphics.drawable.DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(this::onToolbarClick);
    }

    private void onToolbarClick(View view) {

        activity.navigateBack();
    }

    private void bindChild(final Child child) {

        new Gson().toJson(activity.getSelectedChild());

        // Builds the display name: first name "F", second name "S" and last name "L" give "F S L".
        // A blank second name is skipped, giving "F L".
        String name = child.getFirstName() + "";

        if (!child.getSecondName().trim().equalsIgnoreCase("")) {

            name += " " + child.getSecondName();
        }

        name += " " + child.getLastName();

        nameText.setText(name);

        // The account lookup and the toolbar menu run only for a non-blank dekret. With a blank
        // one, the menu and the dekret text are hidden and selectedAccount stays null.
        if (!child.getDekret().trim().equalsIgnoreCase("")) {

            // Takes the first active-customer account whose number equals the child's account
            // number, ignoring letter case.
            for (MedicalRecord ma : App.component.app().findActiveItem().getAccounts()) {

                if (ma.getNumber().equalsIgnoreCase(child.getAccountNumber())) {

                    selectedAccount = ma;
                    break;
                }
            }

            if (selectedAccount != null) {

                boolean historia = selectedAccount.isHistoryEnabled();

                // limity is true when the child has at least one limit.
                boolean limity = child.getLimits().size() > 0;

                boolean zasil = false;

                // Topping up needs another account of the customer that allows it
                for (MedicalRecord mr : App.component.app().findActiveItem().getAccounts()) {

                    if (!mr.getNumber().trim().equalsIgnoreCase(child.getAccountNumber())) {

                        if (mr.canSupply()) {

                            zasil = true;
                            break;
                        }
                    }
                }

                // The menu is shown only if at least one entry is available. The flags are copied
                // to final locals so the click listener can capture them.
                if (historia || zasil || limity) {

                    toolbarMenu.setVisibility(View.VISIBLE);

                    final boolean finalHistoria = historia;
                    final boolean finalZasil = zasil;
                    final boolean finalLimity = limity;

                    toolbarMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMenuDialog(child, finalHistoria, finalZasil, finalLimity);
                        }
                    });

                } else {

                    toolbarMenu.setVisibility(View.GONE);
                }

            } else {

                toolbarMenu.setVisibility(View.GONE);
            }

            dekretText.setVisibility(View.VISIBLE);
            dekretText.setText(child.getDekret());

        } else {

            toolbarMenu.setVisibility(View.GONE);

            dekretText.setVisibility(View.GONE);
        }

        // A non-blank balance is drawn as PLN through setAmountText. The local themeResId, which
        // shadows the field, picks "#313131" for LightTheme and "#ffffff" for any other theme.
        // With no current app activity, or if resolving the theme throws, the dark colour is used.
        if (!child.getBalance().trim().equalsIgnoreCase("")) {

            saldoLabel.setVisibility(View.VISIBLE);
            saldoAmount.setVisibility(View.VISIBLE);

            try {

                if (App.component.app().getActivity() != null) {

                    int themeResId = App.component.clock().resolveThemeResId(App.component.app().getActivity());

                    try {

                        if (themeResId == R.style.LightTheme) {

                            App.component.clock().setAmountText(child.getBalance(), "PLN", "#313131", false, rootView, R.id.junior_dziecko_szczegoly_saldo);

                        } else {

                            App.component.clock().setAmountText(child.getBalance(), "PLN", "#ffffff", false, rootView, R.id.junior_dziecko_szczegoly_saldo);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                } else {

                    App.component.clock().setAmountText(child.getBalance(), "PLN", "#313131", false, rootView, R.id.junior_dziecko_szczegoly_saldo);
                }

            } catch (Exception e) {

                App.component.clock().setAmountText(child.getBalance(), "PLN", "#313131", false, rootView, R.id.junior_dziecko_szczegoly_saldo);
            }

        } else {

            saldoLabel.setVisibility(View.GONE);
            saldoAmount.setVisibility(View.GONE);
        }

        // The switch is set before setupBlikSwitch attaches its listener, so this initial state
        // does not trigger navigation or updateBlik.
        if (child.isBlikAvailable()) {

            blikCard.setVisibility(View.VISIBLE);

            if (child.isBlikEnabled()) {

                blikSwitch.setChecked(true);

            } else {

                blikSwitch.setChecked(false);
            }

        } else {

            blikCard.setVisibility(View.GONE);
        }

        setupBlikSwitch();
    }

    /**
     * Navigates to the add-device screen with zrodlo "szczegoly" in the bundle.
     */
    private void setupAddDeviceButton() {

        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();

                bundle.putString("zrodlo", "szczegoly");

                navController.navigate(R.id.action_juniorSzczegolyDzieckoFragment_to_juniorDodajUrzadzenieFragment, bundle);
            }
        });
    }

    /**
     * Turning the switch on does not call the repository here; it navigates to the confirm screen
     * with akcja "share_blik_enable". Turning it off calls updateBlik directly with an empty phone
     * value, which yields two empty parts. Each call replaces any earlier listener, which is how
     * updateBlik's callback reattaches it.
     */
    private void setupBlikSwitch() {

        blikSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {

                    Bundle bundle = new Bundle();

                    bundle.putString("akcja", "share_blik_enable");

                    navController.navigate(R.id.action_juniorSzczegolyDzieckoFragment_to_juniorConfirmFragment, bundle);

                } else {

                    updateBlik("", false, activity.getSelectedChild().getId());
                }
            }
        });
    }

    /**
     * Only onItemBound is used: the device rows call it from their menu tap, and it opens the
     * device menu. setHasFixedSize tells RecyclerView that changes to the items do not change its
     * own size.
     */
    private void setupRecycler() {

        adapter = new DeviceAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }

            @Override
            public void onItemBound(Object item) {

                Device device = (Device) item;

                showDeviceMenu(device);
            }

            @Override
            public void onItemAction(MedicalRecord post, String action) {

            }
        });

        recycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recycler.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);
    }

    /**
     * Replaces the list with a single placeholder Device whose count is 2, which the adapter
     * renders with the no-device layout.
     */
    private void showEmptyState() {

        adapter.notifyDataSetChanged();

        ArrayList<BaseModel> otp = new ArrayList<>();
        Device device = new Device();
        device.count = 2;

        otp.add(device);
        adapter.setDevices(otp);
    }

    /**
     * Opens DeviceMenuFragment for one device under the key urzadzenie. It targets this fragment
     * with request code 300 and uses the same "menu_dialog" tag as the child menu.
     */
    private void showDeviceMenu(Device device) {

        Bundle args = new Bundle();

        args.putParcelable("urzadzenie", device);

        DeviceMenuFragment deviceMenuFragment = new DeviceMenuFragment();
        deviceMenuFragment.setArguments(args);

        deviceMenuFragment.setTargetFragment(this, 300);
        deviceMenuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }
}
