/*
 * Lets the user edit a transaction-history filter (search text, date period, transaction type and
 * amount range) that is held by the hosting activity, which may be either HistoriaActivity or
 * MainActivity. onActivityCreated detects the host, reads the "rachunek" parcelable, then calls
 * initViews, setupListeners and populateFields in that order. Date and type choices are made in
 * dialog fragments shown with this fragment as their target, and they arrive back through the
 * SimpleCallback and ScreenCallback overrides, which only change the pending dateFilter and
 * typeFilter and their labels. applyFilter copies the pending values into the host's filter and
 * then navigates to the main history fragment, passing the same account.
 */
package pl.alnedex.mobile2.fragment.historia;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.adapter.ScreenCallback;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.HistoryDateRangeDialog;
import pl.alnedex.mobile2.fragment.menu.HistoryFilterDialog;
import pl.alnedex.mobile2.fragment.menu.HistoryTypeMenuFragment;
import pl.alnedex.mobile2.model.DateRange;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * The select*, setDateRange, showMessage and onAction overrides are the entry points for the two
 * implemented interfaces; every dialog opened here is given this fragment as its target with
 * request code 300.
 */
public class HistoriaFiltrFragment extends Fragment implements SimpleCallback, ScreenCallback {

    /**
     * activity points at the same host as whichever typed field below gets set; only one of
     * mainActivity or historiaActivity is assigned, as chosen by the host type.
     */
    Activity activity;
    MainActivity mainActivity;
    HistoriaActivity historiaActivity;
    /**
     * Assigned in initViews from the nav host that belongs to the detected activity, before any
     * listener that navigates is registered.
     */
    NavController navController;
    private View rootView;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private TextInputLayout searchLayout;
    private EditText searchEdit, dateEdit, typeEdit, amountStartEdit, amountEndEdit;
    private ConstraintLayout filterButton;
    private TextView filterButtonText;
    private ConstraintLayout clearButton;
    private TextView clearButtonText;
    private String titleText = "";
    private String textColor = "#414141";
    /**
     * Starts as LightTheme and is replaced in initViews by the resolved theme; the styling branch
     * in initViews compares against LightTheme.
     */
    int theme = R.style.LightTheme;
    private String searchText = "";
    /**
     * dateFrom and dateTo are epoch milliseconds of a custom range; they are written to the host
     * filter only when dateFilter is OTHER_RANGE, and stay 0 until updateDateLabel or setDateRange
     * fills them.
     */
    private long dateFrom = 0;
    private long dateTo = 0;
    /**
     * The parcelable received under "rachunek"; it is forwarded under the same key on every
     * navigation back to the history list.
     */
    private MedicalRecord account;
    /**
     * typeFilter and dateFilter hold the pending selection; populateFields seeds them from the
     * host filter, the callbacks change them, and only applyFilter copies them back.
     */
    private DateRange.Filter typeFilter;
    private DateRange.Period dateFilter;

    private InputMethodManager inputMethodManager;

    /**
     * True when hosted by MainActivity; it selects the typed activity field, the nav host id and
     * the navigation action used everywhere below.
     */
    private boolean fromMainNav = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container itself.
        return inflater.inflate(R.layout.fragment_historia_filtr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept because the views are bound later, in onActivityCreated, once the host activity is
        // known.
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides the keyboard on entry, overriding the visible state that onCreate requests for the
        // window.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (getActivity() instanceof HistoriaActivity) {
            activity = (HistoriaActivity) getActivity();
            historiaActivity = (HistoriaActivity) getActivity();
            fromMainNav = false;
        }
        else if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
            mainActivity = (MainActivity) getActivity();
            fromMainNav = true;
        }

        // account is assigned inside the condition. The three calls must run in this order:
        // initViews binds the views and navController, setupListeners attaches to those views, and
        // populateFields writes into them. With no arguments or no account, the screen is left
        // through a back press instead.
        if (getArguments() != null && (account =  getArguments().getParcelable("rachunek")) != null) {
            initViews(rootView);
            setupListeners();
            populateFields();
        }
        else
            activity.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This mode applies to the host activity's whole window, so the layout resizes when the
        // keyboard opens instead of being covered.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void setupListeners() {
        // Each focus listener hides the keyboard once its field loses focus.
        searchEdit.setOnFocusChangeListener((view, b) -> onSearchFocusChange(view, b));

        amountStartEdit.setOnFocusChangeListener((view, b) -> onStartAmountFocusChange(view, b));

        amountEndEdit.setOnFocusChangeListener((view, b) -> onEndAmountFocusChange(view, b));

        dateEdit.setOnClickListener(view -> onDatePeriodClick(view));

        typeEdit.setOnClickListener(view -> onTypeFieldClick(view));

        filterButton.setOnClickListener(view -> applyFilter(view));

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clear button resets the host's date range and returns to the history list
                // without writing any of the fields edited on this screen.
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

                if (fromMainNav)
                    mainActivity.resetDateRange();
                else
                    historiaActivity.resetDateRange();

                Bundle args = new Bundle();
                args.putParcelable("rachunek", account);

                if (fromMainNav)
                    navController.navigate(R.id.action_historiaFiltrFragment2_to_historiaMainFragment2, args);
                else
                    navController.navigate(R.id.action_historiaFiltrFragment_to_historiaMainFragment, args);
            }
        });
    }

    private void initViews(View view) {

        // The nav host id has to match the layout of the detected host activity; the wrong id
        // makes findNavController fail.
        if (fromMainNav)
            navController = Navigation.findNavController(getActivity(), R.id.main_nav_host_fragment);
        else
            navController = Navigation.findNavController(getActivity(), R.id.historia_nav_host_fragment);


        theme = R.style.LightTheme;
        // The default is set first so that a failure in resolveThemeResId, whose exception is
        // swallowed, leaves LightTheme in effect.
        try {
            theme = App.component.clock().resolveThemeResId(activity);
        } catch (Exception e) {}

        // Reads the text2pom attribute from the resolved style rather than from the current theme;
        // recycle returns the TypedArray to the framework.
        TypedArray a = activity.getTheme().obtainStyledAttributes(theme,
                new int[] { R.attr.text2pom });
        textColor = a.getString(0);
        a.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);

        setupToolbar();

        // One tinted arrow drawable instance is shared as the end icon of both the date and the
        // type field.
        Drawable drawable = ContextCompat.getDrawable(App.component.context(), R.drawable.ic_icon_arrow_bottom);
        DrawableCompat.setTint(drawable, ThemeColors.getInstance().getAccentColor());
        dateEdit = view.findViewById(R.id.fragment_history_filtr_data_edit);
        dateEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        // Non-focusable with TYPE_NULL, so a tap reaches the click listener that opens a menu
        // instead of raising the keyboard; the type field below is set up the same way.
        dateEdit.setFocusable(false);
        dateEdit.setFocusableInTouchMode(false);
        dateEdit.setInputType(InputType.TYPE_NULL);

        typeEdit = view.findViewById(R.id.fragment_history_filtr_typ_edit);
        typeEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        typeEdit.setFocusable(false);
        typeEdit.setFocusableInTouchMode(false);
        typeEdit.setInputType(InputType.TYPE_NULL);

        amountStartEdit = view.findViewById(R.id.fragment_history_kwota_start_edit);
        amountEndEdit = view.findViewById(R.id.fragment_history_kwota_end_edit);

        searchLayout = view.findViewById(R.id.fragment_history_filtr_search_til);
        // A custom end icon is needed before a custom drawable can be tinted; the tint is
        // reapplied after every drawable change because setEndIconDrawable replaces it.
        searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());

        searchEdit = view.findViewById(R.id.fragment_history_filtr_search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // With text present the icon becomes a clear button; clearing the text fires
                // afterTextChanged again with length 0, which restores the search icon.
                if (editable.length() > 0) {

                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_clear);
                    searchLayout.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchEdit.getText().clear();
                        }
                    });
                }
                else {

                    searchLayout.setEndIconDrawable(R.drawable.ic_icon_search);
                }

                DrawableCompat.setTint(searchLayout.getEndIconDrawable(), ThemeColors.getInstance().getAccentColor());
            }
        });

        filterButton = view.findViewById(R.id.fragment_history_filtr_filtruj_button);
        filterButtonText = view.findViewById(R.id.fragment_history_filtr_filtruj_button_text);
        clearButton = view.findViewById(R.id.fragment_history_filtr_wyczysc_button);
        clearButtonText = view.findViewById(R.id.fragment_history_filtr_wyczysc_button_text);

        // Both branches style the filter button identically; they differ only in the search hint
        // colour and the clear button fill. The backgrounds are cast to GradientDrawable, and a
        // failed cast is caught and printed, leaving the remaining styling undone.
        try {
            if (theme == R.style.LightTheme) {
                searchEdit.setHintTextColor(Color.parseColor("#000000"));
                filterButtonText.setTextColor(Color.parseColor("#ffffff"));
                GradientDrawable gradientDrawable = (GradientDrawable) filterButton.getBackground();
                // A stroke of 3 pixels in the accent colour, with the same colour as fill, so the
                // border blends into the button.
                gradientDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
                gradientDrawable.setColor(ThemeColors.getInstance().getAccentColor());
                clearButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
                gradientDrawable = (GradientDrawable) clearButton.getBackground();
                gradientDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
                gradientDrawable.setColor(Color.parseColor("#ffffff"));
            } else {
                searchEdit.setHintTextColor(Color.parseColor("#ffffff"));
                filterButtonText.setTextColor(Color.parseColor("#ffffff"));
                GradientDrawable gradientDrawable = (GradientDrawable) filterButton.getBackground();
                gradientDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
                gradientDrawable.setColor(ThemeColors.getInstance().getAccentColor());
                clearButtonText.setTextColor(ThemeColors.getInstance().getAccentColor());
                gradientDrawable = (GradientDrawable) clearButton.getBackground();
                gradientDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());
                gradientDrawable.setColor(Color.parseColor("#313131"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the host filter into the form; the two branches differ only in which host is read.
     */
    private void populateFields() {
        if (fromMainNav) {
            // Search text is copied only when it is not blank after trimming, so whitespace-only
            // text leaves the field as inflated.
            if (!mainActivity.getHistoryFilter().getSearchText().trim().equalsIgnoreCase(""))
                searchEdit.setText(mainActivity.getHistoryFilter().getSearchText().trim());

            updateDateLabel();

            updateTypeLabel();

            amountStartEdit.setText(formatAmount(mainActivity.getHistoryFilter().getAmountFrom()));
            amountEndEdit.setText(formatAmount(mainActivity.getHistoryFilter().getAmountTo()));

            updateDateLabel();

            updateTypeLabel();
        } else {
            if (!historiaActivity.getHistoryFilter().getSearchText().trim().equalsIgnoreCase(""))
                searchEdit.setText(historiaActivity.getHistoryFilter().getSearchText().trim());

            updateDateLabel();

            updateTypeLabel();

            amountStartEdit.setText(formatAmount(historiaActivity.getHistoryFilter().getAmountFrom()));
            amountEndEdit.setText(formatAmount(historiaActivity.getHistoryFilter().getAmountTo()));

            updateDateLabel();

            updateTypeLabel();
        }
    }

    /**
     * Whole values print without decimals, e.g. 150.0 gives "150"; others use %f with six decimals
     * in the default locale, e.g. 12.5 gives "12.500000", or "12,500000" under a comma locale,
     * which applyFilter turns back into a dot before parsing.
     */
    private static String formatAmount(double amount) {

        long amountAsLong = (long) amount;
        if (amount == amountAsLong)
            return String.format("%d", amountAsLong);

        else
            return String.format("%f", amount);
    }

    private void updateDateLabel() {

        // Matches on the string form of the stored period; a value with no case leaves both the
        // label and dateFilter unchanged.
        switch ((fromMainNav ? mainActivity.getHistoryFilter() : historiaActivity.getHistoryFilter()).getPeriod().toString())
        {
            case "PREVIOUS_YEAR":
                dateEdit.setText(getString(R.string.poprzedni_rok));
                dateFilter = DateRange.Period.PREVIOUS_YEAR;
                break;
            case "CURRENT_MONTH":
                dateEdit.setText(getString(R.string.biezacy_miesiac));
                dateFilter = DateRange.Period.CURRENT_MONTH;
                break;
            case "LAST_14_DAYS":
                dateEdit.setText(getString(R.string.ostatnie_14_dni));
                dateFilter = DateRange.Period.LAST_14_DAYS;
                break;
            case "PREVIOUS_MONTH":
                dateEdit.setText(getString(R.string.poprzedni_miesiac));
                dateFilter = DateRange.Period.PREVIOUS_MONTH;
                break;
            case "CURRENT_YEAR":
                dateEdit.setText(getString(R.string.biezacy_rok));
                dateFilter = DateRange.Period.CURRENT_YEAR;
                break;
            case "OTHER_RANGE":

                dateEdit.setText(getString(R.string.wybierz_z_kalendarza));
                dateFilter = DateRange.Period.OTHER_RANGE;

                // Range dates are copied only for OTHER_RANGE, so that applyFilter can write the
                // same range back; the host's dates must be non-null in this case.
                dateFrom = fromMainNav ? mainActivity.getHistoryFilter().getDateFrom().getTime() : historiaActivity.getHistoryFilter().getDateFrom().getTime();
                dateTo = fromMainNav ? mainActivity.getHistoryFilter().getDateTo().getTime() : historiaActivity.getHistoryFilter().getDateTo().getTime();
                break;
        }
    }

    private void updateTypeLabel() {

        // As with the period, a filter value with no matching case leaves typeFilter and the label
        // untouched.
        switch ((fromMainNav ? mainActivity.getHistoryFilter() : historiaActivity.getHistoryFilter()).getFilter().toString())
        {
            case "RECOGNITIONS":
                typeEdit.setText(getString(R.string.uznania));
                typeFilter = DateRange.Filter.RECOGNITIONS;
                break;
            case "ALL":
                typeEdit.setText(getString(R.string.wszystkie));
                typeFilter = DateRange.Filter.ALL;
                break;
            case "CHARGES":
                typeEdit.setText(getString(R.string.obciazenia));
                typeFilter = DateRange.Filter.CHARGES;
                break;
        }
    }

    private void setupToolbar() {
        // The toolbar menu is hidden and the back image navigates with the forward action to the
        // history list rather than popping the back stack.
        toolbarText.setText(getString(R.string.filtry));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(view -> navigateBack(view));
    }

    private void onSearchFocusChange(View view, boolean b) {

        // b is false when focus is lost.
        if (!b) {
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void onStartAmountFocusChange(View view, boolean b) {

        if (!b) {
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void onEndAmountFocusChange(View view, boolean b) {

        if (!b) {
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void showDateRangeDialog() {

        // The three dialogs share request code 300 and the tag "menu_dialog".
        HistoryDateRangeDialog menuFragment = new HistoryDateRangeDialog();
        menuFragment.setTargetFragment(HistoriaFiltrFragment.this, 300);
        menuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Notifies the host that a menu opened, then passes the pending typeFilter under "strona" so
     * the dialog can show the current choice.
     */
    private void showTypeMenu() {
        HistoryFilterDialog menuFragment = new HistoryFilterDialog();

        if (fromMainNav)
            mainActivity.onMenuOpened();
        else
            historiaActivity.onMenuOpened();

        Bundle args = new Bundle();
        args.putString("strona", typeFilter.toString());

        menuFragment.setArguments(args);
        menuFragment.setTargetFragment(HistoriaFiltrFragment.this, 300);
        menuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    private void showDatePeriodMenu() {
        Bundle args = new Bundle();
        HistoryTypeMenuFragment menuFragment = new HistoryTypeMenuFragment();


        // This passes the period stored in the host filter, not the pending dateFilter, so a
        // period picked but not yet applied is not what the menu receives.
        args.putString("typ", (fromMainNav ? mainActivity.getHistoryFilter() : historiaActivity.getHistoryFilter()).getPeriod().toString());

        menuFragment.setArguments(args);
        menuFragment.setTargetFragment(HistoriaFiltrFragment.this, 300);
        menuFragment.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Writes the pending values into the host filter, then navigates back to the list.
     */
    private void applyFilter(View view) {

        try {
            inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

            if (fromMainNav) {
                mainActivity.getHistoryFilter().setSearchText(searchEdit.getText().toString());

                // Range dates are written only for OTHER_RANGE; for the other periods the host
                // keeps whatever dates it already held.
                if (dateFilter == DateRange.Period.OTHER_RANGE) {
                    mainActivity.getHistoryFilter().setDateFrom(new Date(dateFrom));
                    mainActivity.getHistoryFilter().setDateTo(new Date(dateTo));
                }

                mainActivity.getHistoryFilter().setPeriod(dateFilter);
                mainActivity.getHistoryFilter().setFilter(typeFilter);

                // Defaults used when a field cannot be parsed: 0 for the lower bound and
                // 1,000,000,000 for the upper bound.
                float start = 0.00f;
                float end = 1000000000.00f;

                // Commas become dots and all whitespace is removed, so "1 234,50" parses as
                // 1234.5. Empty text throws NumberFormatException, which is caught here and keeps
                // the default. The value is a float, so amounts with more than about seven
                // significant digits are rounded.
                try {
                    if (amountStartEdit.getText() != null)
                        start = Float.valueOf(amountStartEdit.getText().toString().replace(",", ".").replaceAll("\\s", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (amountEndEdit.getText() != null)
                        end = Float.valueOf(amountEndEdit.getText().toString().replace(",", ".").replaceAll("\\s", ""));
                    else
                        end = 0.00f;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mainActivity.getHistoryFilter().setAmountFrom(start);
                mainActivity.getHistoryFilter().setAmountTo(end);
            } else {
                historiaActivity.getHistoryFilter().setSearchText(searchEdit.getText().toString());

                if (dateFilter == DateRange.Period.OTHER_RANGE) {
                    historiaActivity.getHistoryFilter().setDateFrom(new Date(dateFrom));
                    historiaActivity.getHistoryFilter().setDateTo(new Date(dateTo));
                }

                historiaActivity.getHistoryFilter().setPeriod(dateFilter);
                historiaActivity.getHistoryFilter().setFilter(typeFilter);

                float start = 0.00f;
                float end = 1000000000.00f;

                try {
                    if (amountStartEdit.getText() != null)
                        start = Float.valueOf(amountStartEdit.getText().toString().replace(",", ".").replaceAll("\\s", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if (amountEndEdit.getText() != null)
                        end = Float.valueOf(amountEndEdit.getText().toString().replace(",", ".").replaceAll("\\s", ""));
                    else
                        end = 0.00f;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                historiaActivity.getHistoryFilter().setAmountFrom(start);
                historiaActivity.getHistoryFilter().setAmountTo(end);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle args = new Bundle();
        args.putParcelable("rachunek", account);

        if (fromMainNav)
            navController.navigate(R.id.action_historiaFiltrFragment2_to_historiaMainFragment2, args);
        else
            navController.navigate(R.id.action_historiaFiltrFragment_to_historiaMainFragment, args);
    }

    /**
     * Same navigation as applyFilter, but nothing is written, so edits made on this screen are
     * dropped.
     */
    private void navigateBack(View view) {
        Bundle args = new Bundle();
        args.putParcelable("rachunek", account);

        if (fromMainNav)
            navController.navigate(R.id.action_historiaFiltrFragment2_to_historiaMainFragment2, args);
        else
            navController.navigate(R.id.action_historiaFiltrFragment_to_historiaMainFragment, args);
    }

    private void onDatePeriodClick(View view) {
        showDatePeriodMenu();
    }

    private void onTypeFieldClick(View view) {
        showTypeMenu();
    }

    /**
     * Each select* callback changes only the pending period and its label; the host filter changes
     * only when applyFilter runs.
     */
    @Override
    public void selectPreviousMonth() {
        dateFilter = DateRange.Period.PREVIOUS_MONTH;
        dateEdit.setText(getString(R.string.poprzedni_miesiac));
    }

    /**
     * Returns to the history list with the account without saving the form.
     */
    @Override
    public void onAction() {
        Bundle args = new Bundle();
        args.putParcelable("rachunek", account);

        if (fromMainNav)
            navController.navigate(R.id.action_historiaFiltrFragment2_to_historiaMainFragment2, args);
        else
            navController.navigate(R.id.action_historiaFiltrFragment_to_historiaMainFragment, args);
    }

    /**
     * Accepts a type name and mirrors updateTypeLabel; any other string is ignored.
     */
    @Override
    public void showMessage(String type) {
        switch (type) {
            case "RECOGNITIONS":
                typeFilter = DateRange.Filter.RECOGNITIONS;
                typeEdit.setText(getString(R.string.uznania));
                break;
            case "ALL":
                typeFilter = DateRange.Filter.ALL;
                typeEdit.setText(getString(R.string.wszystkie));
                break;
            case "CHARGES":
                typeFilter = DateRange.Filter.CHARGES;
                typeEdit.setText(getString(R.string.obciazenia));
                break;
        }
    }

    @Override
    public void selectPreviousYear() {
        dateFilter = DateRange.Period.PREVIOUS_YEAR;
        dateEdit.setText(getString(R.string.poprzedni_rok));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void selectCurrentYear() {
        dateFilter = DateRange.Period.CURRENT_YEAR;
        dateEdit.setText(getString(R.string.biezacy_rok));
    }

    @Override
    public void selectCurrentMonth() {
        dateFilter = DateRange.Period.CURRENT_MONTH;
        dateEdit.setText(getString(R.string.biezacy_miesiac));
    }

    /**
     * Stores both ends as epoch milliseconds and marks the period as OTHER_RANGE; both dates must
     * be non-null.
     */
    @Override
    public void setDateRange(Date dateStart, Date dateEnd) {

        dateFilter = DateRange.Period.OTHER_RANGE;

        dateFrom = dateStart.getTime();
        dateTo = dateEnd.getTime();

        dateEdit.setText(getString(R.string.wybierz_z_kalendarza));
    }

    /**
     * Only opens the range dialog; dateFilter stays unchanged until setDateRange is called.
     */
    @Override
    public void selectOtherRange() {
        showDateRangeDialog();
    }

    @Override
    public void selectLast14Days() {
        dateFilter = DateRange.Period.LAST_14_DAYS;
        dateEdit.setText(getString(R.string.ostatnie_14_dni));
    }
}
