/*
 * Runs the first step of device registration, a searchable list of banks; tapping a bank opens
 * that bank's device registration page in a browser. onActivityCreated wires everything in a fixed
 * order: it binds the views, adds the search and scroll listeners, builds the adapter, shows a
 * placeholder row, requests the bank list and then picks the registration session. The fetched
 * banks stay in one full list. Each search filters a fresh copy of that list, so the full list is
 * never narrowed. A tap reads the shared session to add its state to the bank URL and records the
 * chosen bank id on the hosting activity.
 */
package pl.alnedex.mobile2.fragment.register;

import kotlin.NotImplementedError;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.RegisterDeviceActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BankInfo;
import pl.alnedex.mobile2.model.BaseModel;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.model.RegisterData;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyFastScrollingRecyclerView;

public class RegisterBankListFragment extends Fragment {

    private BankListAdapter adapter;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private RelativeLayout step1Container;
    private TextView step1Badge;
    private TextView step1Label;
    private RelativeLayout step2Container;
    private TextView step2Badge;
    private TextView step2Label;
    private RelativeLayout step3Container;
    private TextView step3Badge;
    private TextView step3Label;
    private RelativeLayout step4Container;
    private TextView step4Badge;
    private TextView step4Label;
    private TextInputLayout searchLayout;
    private EditText searchEdit;


    private Dialog progressDialog;
    private InputMethodManager inputMethodManager;
    RegisterDeviceActivity activity;

    private View rootView;
    private FrameLayout wrapperLayout;
    private MyFastScrollingRecyclerView bankRecyclerView;
    /**
     * Full, unfiltered bank list, filled by loadBankList; filterBanks always reads from it and
     * never changes it.
     */
    private ArrayList<BankInfo> banks = new ArrayList<>();
    /**
     * Registration data shared with the hosting activity; its state value is sent to the bank in
     * the registration URL.
     */
    private RegisterData session = null;
    private String state = "";
    /**
     * Default color, replaced in bindViews by the theme's text2pom attribute.
     */
    private String toolbarTextColor = "#414141";

    /**
     * Falls back to the light theme when the themed id can't be resolved.
     */
    int themeId = R.style.LightTheme;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_bank_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Needs toolbarImage, toolbarText and toolbarMenu bound first, so it is called from bindViews
     * only after those lookups.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.aktywacja_konta));

        toolbarMenu.setVisibility(View.GONE);


        // The tint goes on the image's own drawable, so the arrow takes the accent color of the
        // current theme.
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    /**
     * Matches the query against the banks' text fields joined end to end with no separator,
     * ignoring case under Polish rules and trimming both sides. For example, query " Kra " becomes
     * "kra" and keeps a bank whose city is "Kraków". An empty query is contained in every string,
     * so clearing the search shows all banks again. When no banks are loaded yet, nothing is
     * redrawn.
     */
    private void filterBanks(String query) {
        ArrayList<BankInfo> filteredList = new ArrayList<BankInfo>();
        ArrayList<BankInfo> bankList = banks;
        if (bankList != null && bankList.size() > 0) {
            for (BankInfo bank : banks) {
                // Because the fields are joined without a separator, a query can also match text
                // that runs across the end of one field and the start of the next.
                String allText = String.valueOf(bank.getId()) +
                        bank.getCode() +
                        bank.getSecondaryName() +
                        bank.getName() +
                        bank.getUrl() +
                        bank.getCity() +
                        bank.getStreet() +
                        bank.getPostalCode() +
                        bank.getDescription()
                        ;
                String filteredText = allText.toLowerCase(new Locale("pl", "PL")).trim();

                if (filteredText.contains(query.toLowerCase(new Locale("pl", "PL")).trim())
                ) {
                    filteredList.add(bank);
                }
            }
            showBanks(filteredList);
        }
    }

    /**
     * Sorts the banks into adapter items. A null list, or one that sorts to nothing, shows the
     * single "no banks" row instead of an empty list.
     */
    private void showBanks(ArrayList<BankInfo> list) {
        ArrayList<BaseModel> items = null;
        if (list != null) items = SortHelper.INSTANCE.getSortedBasketItems(list);
        if (items != null && items.size() != 0) {
            adapter.setItems(items);
        } else {
            showEmptyState();
        }
    }

    /**
     * Must run before setupSearchListeners and setupRecycler, which use the views looked up here.
     */
    private void bindViews(View view) {
        themeId = R.style.LightTheme;
        try {
            // If theme resolution throws, themeId stays the light theme set just above.
            themeId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) { }

        TypedArray a = activity.getTheme().obtainStyledAttributes(themeId, new int[]{R.attr.text2pom});

        // The TypedArray is recycled right after the read, as the obtainStyledAttributes contract
        // requires.
        toolbarTextColor = a.getString(0);
        a.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        step1Container = view.findViewById(R.id.krok1_rl);
        step1Badge = view.findViewById(R.id.krok1_rl_text);
        step1Label = view.findViewById(R.id.krok1_text);
        step2Container = view.findViewById(R.id.krok2_rl);
        step2Badge = view.findViewById(R.id.krok2_rl_text);
        step2Label = view.findViewById(R.id.krok2_text);
        step3Container = view.findViewById(R.id.krok3_rl);
        step3Badge = view.findViewById(R.id.krok3_rl_text);
        step3Label = view.findViewById(R.id.krok3_text);
        step4Container = view.findViewById(R.id.krok4_rl);
        step4Badge = view.findViewById(R.id.krok4_rl_text);
        step4Label = view.findViewById(R.id.krok4_text);
        applyStepColors();

        searchLayout = view.findViewById(R.id.search_til);
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        searchEdit = view.findViewById(R.id.search_edit);
        // The end icon acts as a search icon while the field is empty and as a clear button while
        // it has text.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_clear);
                    searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the text fires afterTextChanged again with an empty value,
                            // which restores the search icon and refilters with an empty query,
                            // listing every bank.
                            searchEdit.getText().clear();
                        }
                    });
                } else {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
                }
                // Each setEndIconDrawable installs a new drawable, so the tint is applied again
                // after either branch.
                DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());

                filterBanks(editable.toString());
            }
        });

        progressDialog = AppUtils.createWaitDialog(activity, false);

        wrapperLayout = view.findViewById(R.id.register_bank_list_wrapper);
        bankRecyclerView = view.findViewById(R.id.register_bank_list_recycler);
    }

    /**
     * The click callback does all the work; onItemClick and onItemAction are left empty, and rows
     * invoke onItemBound from their click listener.
     */
    private void setupRecycler(View v) {
        adapter = new BankListAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) { }

            @Override
            public void onItemBound(Object obj) {
                final BankInfo bank = (BankInfo) obj;

                // The bank id is stored only when the activity already holds a registration; the
                // same session object is then written back to the activity.
                if (activity.getRegistration() != null) {
                    session.setBankId(String.valueOf(bank.getId()));
                    activity.setRegistration(session);
                }

                String scheme = "";

                try {
                    // If the scheme resource can't be read, the scheme stays empty and the
                    // redirect becomes "://open.app".
                    scheme = "" + getResources().getString(R.string.scheme);
                } catch (Exception ex) {  }

                final String redirectUri = scheme + "://open.app";
                byte[] data = new byte[0];

                try {
                    data = redirectUri.getBytes("UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The redirect URI goes to the bank Base64-encoded, as the code parameter.
                String base64 = Base64.encodeToString(data, Base64.DEFAULT);

                // Bank's device registration page, given the encoded app callback and the session state
                String bankRegistrationUrl = "";
                try {
                    // Keeps exactly one slash before "devices/", whether or not the bank URL ends
                    // in one. A null or empty URL throws inside the try, and no page is
                    // opened.
                    boolean slashIsFound = bank.getUrl().substring(bank.getUrl().length() - 1).equalsIgnoreCase("/");
                    bankRegistrationUrl = slashIsFound ?
                            bank.getUrl() + "devices/?code=" + base64 + "&state=" + session.getState()
                            :
                            bank.getUrl() + "/devices/?code=" + base64 + "&state=" + session.getState();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(bankRegistrationUrl));


                // NEW_TASK lets the browser open as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tries Chrome first by naming its package.
                intent.setPackage("com.android.chrome");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // When Chrome isn't installed, clearing the package lets the system pick any
                    // app that handles the URL.
                    intent.setPackage(null);
                    startActivity(intent);
                }

            }

            @Override
            public void onItemAction(MedicalRecord record, String action) { }
        });
        bankRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        bankRecyclerView.setItemAnimator(new DefaultItemAnimator());
        bankRecyclerView.setHasFixedSize(true);
        bankRecyclerView.setAdapter(adapter);
    }

    /**
     * Marks step 1 of 4 as current: accent background, white badge text and a bold label, while
     * steps 2 to 4 get a grey background. Each step container's background must be a
     * GradientDrawable, or the cast fails.
     */
    private void applyStepColors() {
        GradientDrawable drawable1 = (GradientDrawable) step1Container.getBackground();
        drawable1.setColor(ThemeColors.getInstance().getAccentColor());
        step1Badge.setTextColor(Color.parseColor("#ffffff"));
        step1Label.setTypeface(null, Typeface.BOLD);
        GradientDrawable drawable2 = (GradientDrawable) step2Container.getBackground();
        drawable2.setColor(Color.parseColor("#dbdbdb"));
        GradientDrawable drawable3 = (GradientDrawable) step3Container.getBackground();
        drawable3.setColor(Color.parseColor("#dbdbdb"));
        GradientDrawable drawable4 = (GradientDrawable) step4Container.getBackground();
        drawable4.setColor(Color.parseColor("#dbdbdb"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Every setup step sits in one try block, so a failure part way through is only logged and
        // leaves the later steps undone.
        try {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            // The fragment must be hosted by RegisterDeviceActivity, or this cast throws and setup
            // stops.
            activity = (RegisterDeviceActivity) getActivity();

            bindViews(rootView);
            setupSearchListeners();
            setupRecycler(rootView);
            // Shows the "no banks" row until the fetched list arrives.
            showEmptyState();

            loadBankList();

            // Reuses the activity's registration when one exists, so going back and forth keeps
            // the same state value. Otherwise it creates one with a random UUID state and stores
            // it on the activity, where the bank click handler reads it.
            if (activity.getRegistration() != null) {
                session = activity.getRegistration();
            } else {
                session = new RegisterData();
                session.setState(UUID.randomUUID().toString());
                activity.setRegistration(session);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs after bindViews, because it uses searchEdit and bankRecyclerView.
     */
    private void setupSearchListeners() {
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                GradientDrawable innerDrawable = (GradientDrawable) searchEdit.getBackground();
                if (hasFocus) {
                    // A focused field gets a 2-pixel accent stroke; losing focus hides the
                    // keyboard and sets a 3-pixel stroke in the theme's strColor.
                    innerDrawable.setStroke(2, ThemeColors.getInstance().getAccentColor());
                } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    innerDrawable.setStroke(3, UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor));
                }
            }
        });

        bankRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state hides the keyboard, so scrolling the list dismisses
                // it.
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    /**
     * Replaces all adapter items with one placeholder Payment2 row whose count is used as the view
     * type.
     */
    private void showEmptyState() {
        ArrayList<BaseModel> preItem = new ArrayList<>();
        Payment2 item = new Payment2();
        // view type 2 shows the "no banks" row
        item.count = 2;
        preItem.add(item);
        adapter.setItems(preItem);
    }

    /**
     * Requests the "bankList" resource through a ScreenHost callback. refresh shows the wait
     * dialog, and setData receives the answer as Base64 text.
     */
    private void loadBankList() {
        App.component.repository().fetch("bankList",
                new ScreenHost<String>() {
            @Override
            public Customer getUser() { throw new NotImplementedError(); }

            @Override
            public MutableLiveData<Customer> getUserLiveData() { throw new NotImplementedError(); }

            @Override
            public MedicalRecord getCurrentPost() { throw new NotImplementedError(); }

            // Shows the wait dialog; setData dismisses it when the answer arrives.
            @Override
            public void refresh() { if (progressDialog != null) { progressDialog.show(); } }

            @Override
            public boolean isActive() { return false; }

            @Override
            public ViewGroup getContainer() { return null; }

            @Override
            public AppCompatActivity getHostActivity() { return activity; }

            @Override
            public void setData(String encoded) {
                try {
                    if (progressDialog != null) progressDialog.dismiss();

                    // The payload is Base64 of UTF-8 JSON, an object whose "bRegList" array holds
                    // one bank object per element.
                    byte[] base64Bytes = Base64.decode(encoded, Base64.DEFAULT);
                    String decoded = new String(base64Bytes, "UTF-8");
                    JSONArray listJson = new JSONObject(decoded).getJSONArray("bRegList");
                    Gson gson = new GsonBuilder().create();
                    for (int i = 0; i < listJson.length(); ++i) {
                        JSONObject bJson = listJson.getJSONObject(i);
                        // Each element is mapped to a BankInfo by Gson and appended to banks; the
                        // list isn't cleared first.
                        banks.add((BankInfo)gson.fromJson(String.valueOf(bJson), BankInfo.class));
                    }
                    // Redraws only while the fragment is attached, since showBanks touches the
                    // adapter and the views.
                    if (isAdded()) {
                        showBanks(banks);
                    }
                } catch (Exception ex) {
                    // Any decode or parse failure falls through showBanks to the "no banks" row.
                    showBanks(new ArrayList<>());
                    ex.printStackTrace();
                }
            }
        });
    }


    /**
     * Holds its own copy of the items and treats each item's count as its view type. Only type 1
     * builds a bank row, and any other value builds the "no banks" row.
     */
    private class BankListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<BaseModel> items = new ArrayList<>();
        private final ItemClickListener listener;

        BankListAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() { return items.size(); }

        /**
         * The placeholder from showEmptyState has count 2, so it maps to the empty row.
         */
        @Override
        public int getItemViewType(int position) { return items.get(position).count; }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != 1) {
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_bank_list_item, parent, false);
                return new EmptyViewHolder(emptyView);
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bank_list_item, parent, false);
            return new BankViewHolder(view);
        }

        /**
         * Both holder classes implement IntegerCallback, so this cast holds for every row the
         * adapter creates.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((IntegerCallback)holder).onValue(position);
        }

        /**
         * Copies the given items into the adapter's own list and redraws every row.
         */
        void setItems(ArrayList<BaseModel> items) {
            this.items.clear();
            this.items.addAll(items);

            notifyDataSetChanged();
        }


        private class BankViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            BankViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            /**
             * Fills the two name fields on every bind. The click listener captures the position
             * from this bind and passes the item at that position to onItemBound.
             */
            @Override
            public void onValue(final Integer position) {
                final BankInfo item = (BankInfo)items.get(position);

                final TextView bankName1 = itemView.findViewById(R.id.bankName1);
                final TextView bankName2 = itemView.findViewById(R.id.bankName2);

                bankName1.setText(item.getName());
                bankName2.setText(item.getSecondaryName());

                itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onItemBound(items.get(position));
                        }
                    });
            }
        }

        /**
         * The "no banks" row has no data to bind, so onValue does nothing.
         */
        private class EmptyViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            EmptyViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            public void onValue(Integer position) { }
        }
    }
}
