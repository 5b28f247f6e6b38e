/*
 * Shows a searchable list of tax-office contractors for a tax transfer and reports the chosen one
 * to the host activity. onActivityCreated runs the setup in a fixed order: it takes the activity,
 * wires the views and listeners, and builds the adapter. It then either shows the contractor list
 * cached in the app component or asks the repository to load it, and the repository's ScreenHost
 * callback fills the list. The `contractors` field is the full list and the search field filters
 * it into the adapter's items. Both the toolbar image and onAction navigate back to the tax
 * transfer form with the activity's payment.
 */
package pl.alnedex.mobile2.fragment.przelewy;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapters.ContractorUsAdapter;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Contractor2;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.view.MyFastScrollingRecyclerView;

public class PrzelewPodatkowyListaKontrahentowUSFragment extends Fragment implements SimpleCallback {

    /**
     * Starts as the light theme and is replaced in setupViews when the app component can resolve a
     * theme.
     */
    int themeResId = R.style.LightTheme;
    private Dialog loadingDialog;
    private String textColor = "#414141";
    private FrameLayout toolbarMenu;
    private TextInputLayout searchLayout;
    private EditText searchField;
    private FrameLayout recyclerContainer;
    private MyFastScrollingRecyclerView recyclerView;
    private TextView toolbarTitle;
    private ImageView toolbarImage;
    private InputMethodManager inputMethodManager;
    private View rootView;
    /**
     * Holds the unfiltered list that filterContractors reads; after a cache hit or a successful
     * load it is pointed at the app component's contractor list.
     */
    private ArrayList<Contractor2> contractors = new ArrayList<>();
    private ContractorUsAdapter adapter;
    private ContractorSelectionListener contractorListener;
    NavController navController;
    PrzelewyActivity activity;
    private String searchQuery = "";


    // Matches the query against all text fields of each contractor
    private void filterContractors(String query) {
        // Lowercasing with the Polish locale folds Polish letters in the same way as the
        // contractor text below, and trimming means a query of "  abc " searches for "abc".
        String lowerCaseQuery = query.toLowerCase(new Locale("pl", "PL")).trim();
        ArrayList<Contractor2> filteredList = new ArrayList<>();
        // With no contractors yet, the adapter is left untouched instead of being cleared.
        if (contractors != null && contractors.size() > 0) {
            for (Contractor2 contractor : contractors) {
                // The fields are joined with no separator, so a query can match across two fields;
                // a null field is appended as the text "null".
                String searchString = String.valueOf(
                        contractor.getName() +
                                contractor.getShortName() +
                                contractor.getAccountNumber() +
                                contractor.getStreet() +
                                contractor.getPostalCode() +
                                contractor.getCity());
                searchString = searchString.toLowerCase(new Locale("pl", "PL")).trim();
                if (searchString.contains(lowerCaseQuery)) {
                    filteredList.add(contractor);
                }
            }
            // A query that matches nothing gives an empty list, which showContractors turns into a
            // cleared adapter.
            showContractors(filteredList);
        }
    }

    /**
     * Replaces the adapter's items in place and redraws them; a null or empty list clears the
     * adapter instead.
     */
    private void showContractors(ArrayList<Contractor2> contractors) {
        if (contractors == null || contractors.size() == 0) {
            clearList();
            return;
        }
        adapter.items.clear();
        adapter.items.addAll(contractors);
        adapter.notifyDataSetChanged();
    }

    private void notifyContractorSelected(Contractor2 contractor) {
        contractorListener.onContractorSelected(contractor);
    }

    private void setupViews(View view) {
        // Looks up the navigation host on the activity, so `activity` must be assigned before this
        // runs.
        navController = Navigation.findNavController(activity, R.id.przelewy_nav_host_fragment);


        themeResId = R.style.LightTheme;
        // If resolving the theme throws, the light theme stays selected.
        try {
            themeResId = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ignored) {
        }
        // Reads the text2pom attribute as a string from the chosen style; the typed array is
        // recycled right after.
        TypedArray array = activity.getTheme().obtainStyledAttributes(themeResId, new int[]{R.attr.text2pom});
        textColor = array.getString(0);
        array.recycle();


        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarTitle = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        searchLayout = view.findViewById(R.id.lista_kontrahentow_search_til);
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
        searchField = view.findViewById(R.id.lista_kontrahentow_search_edit);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // While there is text, the end icon becomes a clear button; clearing the text
                // fires this watcher again with an empty string, which restores the search icon
                // and filters with "", and that matches every contractor because every string
                // contains "".
                if (s.length() > 0) {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_clear);
                    searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            searchField.getText().clear();
                        }
                    });
                } else {
                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
                }
                // Each newly set end icon drawable is untinted, so it is tinted again after every
                // change.
                DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
                String query = s.toString();
                filterContractors(query);
            }
        });


        loadingDialog = AppUtils.createWaitDialog(activity, false);

        recyclerContainer = view.findViewById(R.id.lista_kontrahentow_wrapper);
        recyclerView = view.findViewById(R.id.lista_kontrahentow_recycler);
    }

    private void setupRecyclerView(View view) {

        // The adapter starts with the current `contractors` list, which is still empty when
        // onActivityCreated calls this.
        adapter = new ContractorUsAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {

            }

            @Override
            public void onItemBound(Object item) {
                // When the adapter reports a bound item, it is cast to Contractor2 and passed to
                // the host's selection listener.
                Contractor2 contractor = (Contractor2) item;
                notifyContractorSelected(contractor);
            }

            @Override
            public void onItemAction(MedicalRecord record, String action) {

            }
        }, contractors);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {


        toolbarTitle.setText(getString(R.string.wybierz_urzad_skarbowy));
        // The menu is hidden, so the tinted image is the only toolbar action.
        toolbarMenu.setVisibility(View.GONE);

        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment is taken from the activity so the form gets it back when this screen
                // is left.
                Bundle bundle = new Bundle();
                bundle.putParcelable("payment",activity.getPayment());
                navController.navigate(R.id.action_przelewPodatkowyListaKontrahentowUSFragment_to_przelewPodatkowyFragment,bundle);
            }
        });
    }

    private void setupListeners() {
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                int strokeColor;
                int strokeWidth;
                // The cast requires the search field's background to be a GradientDrawable; its
                // stroke is changed in place on each focus change.
                GradientDrawable gdDefault = (GradientDrawable) searchField.getBackground();
                if (hasFocus) {

                    // When focused, the field gets a 2-pixel accent stroke; when it loses focus,
                    // the keyboard is hidden and it gets a 3-pixel strColor stroke.
                    strokeColor = ThemeColors.getInstance().getAccentColor();
                    strokeWidth = 2;

                } else {
                    inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);


                    strokeColor = UiHelpers.COMPANION.resolveThemeColor(getActivity(), R.attr.strColor);
                    strokeWidth = 3;
                }
                gdDefault.setStroke(strokeWidth, strokeColor);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The keyboard is hidden on every scroll state change, so starting to scroll the
                // list dismisses it.
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }
        });
    }

    private void clearList() {
        adapter.items.clear();
        adapter.notifyDataSetChanged();
    }

    private void loadContractors() {
        // The loader reports progress through this ScreenHost: refresh shows the wait dialog and
        // setData delivers the response; the other members return fixed null or false values.
        App.component.repository().loadTaxContractors("0", "", new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                // The dialog is dismissed only while the activity is alive and not finishing.
                if (loadingDialog != null && getActivity() != null && !getActivity().isFinishing()) {
                    loadingDialog.dismiss();
                }
                // A blank response is ignored; otherwise the list is shown only if the current
                // order's last response result is "OK", ignoring case.
                if (data != null && !data.trim().equalsIgnoreCase("")) {
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        // The list is shown before `contractors` is reassigned, so a search in
                        // between still reads the previous list.
                        showContractors(App.component.app().getContractors());
                        contractors = App.component.app().getContractors();
                    }
                }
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
            public void refresh() {
                if (loadingDialog != null && !getActivity().isFinishing()) {
                    loadingDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                // Returns the fragment's activity cast to AppCompatActivity.
                return (AppCompatActivity) getActivity();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_przelew_podatkowy_lista_kontrahentow_u_s, container, false);
    }

    // Returns to the tax transfer form
    @Override
    public void onAction() {
        // Uses the same navigation and payment bundle as the toolbar image click.
        Bundle bundle = new Bundle();
        bundle.putParcelable("payment",activity.getPayment());
        navController.navigate(R.id.action_przelewPodatkowyListaKontrahentowUSFragment_to_przelewPodatkowyFragment,bundle);
    }

    public interface ContractorSelectionListener {
        void onContractorSelected(Contractor2 contractor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement ContractorSelectionListener, otherwise attaching throws
        // a ClassCastException.
        contractorListener = (ContractorSelectionListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view is kept because setup runs later, in onActivityCreated.
        rootView = view;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Gets the input method service and hides any open keyboard when the screen appears.
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            // The activity must be set before setupViews, which uses it for navigation, theme and
            // the wait dialog.
            activity = (PrzelewyActivity) getActivity();
            // setupViews finds searchField and recyclerView, which setupListeners needs, and
            // setupRecyclerView creates the adapter, which clearList and showContractors use.
            setupViews(rootView);
            setupListeners();
            setupRecyclerView(rootView);
            clearList();

            // A non-empty cached list is shown at once; a null or empty cache starts a load from
            // the repository.
            if (App.component.app().getContractors() != null && App.component.app().getContractors().size() > 0) {
                showContractors(App.component.app().getContractors());
                contractors = App.component.app().getContractors();
            } else {
                loadContractors();
            }

        } catch (Exception e) {
            // Any exception during setup is printed and swallowed, so the steps after the failing
            // one do not run.
            e.printStackTrace();
        }
    }

}
