/*
 * Shows the operation history of one selected MedicalRecord as a paged list, with a period,
 * operation type, amount range and text filter, inside either a HistoriaActivity or a
 * MainActivity; isMainScreen picks which host's history filter and which navigation actions are
 * used. onActivityCreated resolves the host, takes the record from the arguments or picks a
 * default one, builds the views and starts the first load. Loads go loadHistory → requestHistory →
 * fetchHistory: requestHistory rebuilds the shared App.filter and may divert to a confirmation
 * screen, and fetchHistory calls the repository, whose callback pushes results into
 * historyLiveData. The observer on historyLiveData fills the adapter, and reloadData decides
 * whether a page replaces the list or is appended to it. The ScreenCallback period methods store a
 * period in the host filter and request again.
 */
package pl.alnedex.mobile2.fragment.historia;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.ScreenCallback;
import pl.alnedex.mobile2.adapters.OperationAdapter2;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.confirm.BioConfirmFragment;
import pl.alnedex.mobile2.fragment.confirm.PinConfirmFragment;
import pl.alnedex.mobile2.fragment.menu.HistoryDateRangeDialog;
import pl.alnedex.mobile2.fragment.menu.HistoryTypeMenuFragment;
import pl.alnedex.mobile2.model.DateRange;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.ListItemBase;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.DateFormats;
import pl.alnedex.mobile2.utils.FingerprintHelper;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Hosted by one of two activities: every host-specific call branches on isMainScreen, and only the
 * matching one of mainActivity or historiaActivity is set.
 */
public class HistoriaMainFragment extends Fragment implements ScreenCallback {

    /**
     * Compared with "9511" in showAccount, where it swaps the red used for negative balances for
     * the theme accent colour.
     */
    private String bankId = "";
    Activity activity;
    private View rootView;
    /**
     * Colour for non-negative balances. initViews replaces it with the theme attribute text2pom.
     */
    private String textColor = "#414141";
    int themeResId = R.style.LightTheme;

    MainActivity mainActivity;
    HistoriaActivity historiaActivity;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;

    private FrameLayout toolbarMenuBadge;
    private ImageView toolbarMenuBadgeImage;
    private TextView toolbarMenuBadgeText;

    private ConstraintLayout accountItemLayout;
    private TextView accountNameView;
    private TextView accountStatusView;
    private MyAmountTextView balanceView;
    private FrameLayout accountFrame;
    private ImageView accountImage;
    private EditText dateEdit;
    private CardView emptyCard;

    private RecyclerView recyclerView;
    /**
     * Replaced in setupRecycler by an adapter wired to the item click listener. Before that,
     * observer calls would go to this plain instance.
     */
    private OperationAdapter2 historyAdapter = new OperationAdapter2();
    /**
     * Set by the repository callback in fetchHistory and observed in onActivityCreated, which is
     * the only path from fetched data to the list.
     */
    private final MutableLiveData<ArrayList<History>> historyLiveData = new MutableLiveData<>();
    /**
     * True means the next delivered page replaces the list. False means it is appended, which is
     * what paging through loadHistory(false) needs.
     */
    private boolean reloadData = true;
    WaitDialog loadingDialog;
    NavController navController;

    /**
     * Accumulated rows across pages. getLastPosition reads its last element to compute the next
     * page's start.
     */
    private ArrayList<History> histories = new ArrayList<>();
    private boolean filterSet = false;

    private final PinConfirmFragment dateFilterState = new PinConfirmFragment();
    private final BioConfirmFragment amountFilterState = new BioConfirmFragment();

    /**
     * Range of the last request. onActivityCreated also restores these from "fromPom"/"toPom" when
     * returning from a confirmation screen.
     */
    private Date fromDate, toDate;
    /**
     * Position value sent with each request: 0 for a fresh load, or the last row's getPozycja()
     * when paging.
     */
    private int filterCount;

    /**
     * The MedicalRecord whose history is listed. When it is null, onActivityCreated skips all view
     * setup.
     */
    private MedicalRecord account;
    /**
     * Result handed back via the "data" argument. A non-empty value bypasses the 90-day check in
     * requestHistory, and setData clears it after each fetch.
     */
    private String resultAction = "";
    private boolean bioRequired = false;
    private boolean fromConfirm = false;

    private View showMoreView;

    /**
     * True when hosted by MainActivity, false for HistoriaActivity. Set in onActivityCreated
     * before anything reads it.
     */
    private boolean isMainScreen = false;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_historia_main, container, false);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Answers the chooser started in bindClickListeners with request code 9004. It acts
            // only on result code 1 with a "prod" extra. The host's date range is reset first so
            // the new record starts with a full reload of the default range. Any exception, for
            // example missing extras, is dropped and the screen stays unchanged.
            if (requestCode == 9004 && resultCode == 1 && data != null) {
                account = Objects.requireNonNull(data.getExtras()).getParcelable("prod");
                if (account != null) {
                    if (isMainScreen)
                        mainActivity.resetDateRange();
                    else
                        historiaActivity.resetDateRange();

                    showAccount(account);
                    loadHistory(true);
                }
            }
        } catch (Exception e){
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for initViews, which runs later in onActivityCreated. onViewCreated comes first in
        // the fragment lifecycle, so rootView is already set then.
        rootView = view;
    }

    /**
     * Needs accountFrame and dateEdit from initViews, so it must run after it. Tapping the record
     * opens the chooser for a result, and tapping the date field opens the period menu.
     */
    private void bindClickListeners(){
        accountFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ChooseBillActivity.class);
                intent.putExtra("wyk", "zwykly");
                startActivityForResult(intent, 9004);
            }
        });

        dateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu();
            }
        });
    }

    @Override
    public void showMessage(String message) {
    }

    /**
     * Receives a custom range. Storing OTHER_RANGE plus the custom dates in the host filter is
     * what lets requestHistory's OTHER_RANGE case read them back, and reloadData makes the result
     * replace the list.
     */
    @Override
    public void setDateRange(Date fromDate, Date toDate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.format(App.filter.getDateFrom());
        df.format(App.filter.getDateTo());
        df.format(fromDate);
        df.format(toDate);

        reloadData = true;
        if (isMainScreen) {
            mainActivity.getHistoryFilter().setPeriod(DateRange.Period.OTHER_RANGE);
            mainActivity.getHistoryFilter().setCustomDateFrom(fromDate);
            mainActivity.getHistoryFilter().setCustomDateTo(toDate);
        } else {
            historiaActivity.getHistoryFilter().setPeriod(DateRange.Period.OTHER_RANGE);
            historiaActivity.getHistoryFilter().setCustomDateFrom(fromDate);
            historiaActivity.getHistoryFilter().setCustomDateTo(toDate);
        }
        updateDateText();
        requestHistory(fromDate, toDate, 0);
    }

    @Override
    public void selectOtherRange() {
        showActionMenu();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An unknown host type leaves both activity references null and isMainScreen false.
        if (getActivity() instanceof HistoriaActivity) {
            activity = (HistoriaActivity) getActivity();
            historiaActivity = (HistoriaActivity) getActivity();
            isMainScreen = false;
        } else if (getActivity() instanceof MainActivity) {
            activity = (MainActivity) getActivity();
            mainActivity = (MainActivity) getActivity();
            isMainScreen = true;
        }

        // Argument path, used when opened for a chosen record or recreated after a confirmation
        // screen.
        if (getArguments() != null) {
            account = getArguments().getParcelable("rachunek");
            filterSet = getArguments().getBoolean("ustawFiltr");
            resultAction = getArguments().getString("data");
            if (resultAction == null)
                resultAction = "";
            bioRequired = getArguments().getBoolean("bio");
            fromConfirm = getArguments().getBoolean("fromPotwierdz");

            // Bundle.getLong returns 0 for a missing key, so 0 is treated as "not passed" and the
            // field keeps its value.
            if (getArguments().getLong("fromPom") != 0)
                fromDate = new Date(getArguments().getLong("fromPom"));
            if (getArguments().getLong("toPom") != 0)
                toDate = new Date(getArguments().getLong("toPom"));
            if (getArguments().getInt("licznikPom") != 0)
                filterCount = getArguments().getInt("licznikPom");

            // View setup happens only with a record. Order matters: initViews assigns the views
            // and navController that the next three calls use.
            if (account != null) {
                initViews(rootView);
                bindClickListeners();
                setupRecycler();
                showAccount(account);

                // Returning from confirmation re-requests the saved range with its saved position.
                // This needs a non-empty result other than "delete" or "error" plus both dates.
                // Otherwise the host activity is closed. For example, "delete" always closes the
                // activity.
                if (fromConfirm) {
                    if (!resultAction.trim().equalsIgnoreCase("") && !resultAction.equalsIgnoreCase("delete") && !resultAction.equalsIgnoreCase("error") && fromDate != null && toDate != null) {
                        requestHistory(fromDate, toDate, filterCount);
                    } else {
                        activity.finish();
                    }
                } else {
                    loadHistory(true);
                }
            }
        } else {
            // Without arguments, falls back to findDefaultAccount. fromConfirm is only set from
            // arguments, so here it normally stays false and a fresh load runs.
            if (account == null)
                findDefaultAccount();

            if (account != null) {
                initViews(rootView);
                bindClickListeners();
                setupRecycler();
                showAccount(account);

                if (fromConfirm) {
                    if (!resultAction.trim().equalsIgnoreCase("") && !resultAction.equalsIgnoreCase("delete") && !resultAction.equalsIgnoreCase("error") && fromDate != null && toDate != null) {
                        requestHistory(fromDate, toDate, filterCount);
                    } else {
                        activity.finish();
                    }
                } else {
                    loadHistory(true);
                }
            }
        }

        // Bound to the view lifecycle, so updates stop with the view. LiveData hands the latest
        // value to a newly active observer, so a result set before this call still arrives.
        historyLiveData.observe(getViewLifecycleOwner(), new Observer<ArrayList<History>>() {
            public void showHistory(ArrayList<History> history) {
                if (history != null) {
                    // Clear-then-add on a reload, plain add when paging. For example, 20 rows plus
                    // a page of 20 gives 40 when reloadData is false, but only the new 20 when
                    // true.
                    if (reloadData) {
                        historyAdapter.clearItems();
                        histories.clear();
                    }
                    histories.addAll(history);
                    if (account != null) {
                        historyAdapter.setOperations(histories, ListItemBase.ListItemType.EXTENDED_LIST, account.getCurrency(), account.getStatus().equals("no"));
                    } else {
                        historyAdapter.setOperations(histories, ListItemBase.ListItemType.EXTENDED_LIST, account.getCurrency());
                    }

                    // Dropping pooled views forces every row to be bound again for the new data
                    // set.
                    recyclerView.getRecycledViewPool().clear();
                    historyAdapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(historyAdapter.getItemCount());

                    // Shows the empty-state card instead of the list when no rows are left after
                    // merging.
                    if (histories != null) {
                        if (histories.size() > 0) {
                            emptyCard.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } else {
                            emptyCard.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onChanged(ArrayList<History> history) {
                showHistory(history);
            }
        });
    }

    /**
     * Reads the range from the host filter. A fresh load happens when reloadAll is true or the
     * record status is anything but "no". Only a "no" status with reloadAll false pages on from
     * getLastPosition() without clearing the list.
     */
    private void loadHistory(Boolean reloadAll) {
        Date dateTo;
        Date dateFrom;

        if (isMainScreen) {
            dateTo = mainActivity.getHistoryFilter().getDateTo();
            dateFrom = mainActivity.getHistoryFilter().getDateFrom();
        } else {
            dateTo = historiaActivity.getHistoryFilter().getDateTo();
            dateFrom = historiaActivity.getHistoryFilter().getDateFrom();
        }

        if (reloadAll || !account.getStatus().equals("no")) {
            reloadData = true;
            requestHistory(dateFrom, dateTo, 0);
        } else {
            reloadData = false;
            requestHistory(dateFrom, dateTo, getLastPosition());
        }
    }

    /**
     * Builds the shared filter and either fetches or sends the user to confirmation. The period
     * and type names are mapped by their toString() text.
     */
    private void requestHistory(Date dateFrom, Date dateTo, int filterCount) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        df.format(App.filter.getDateFrom());
        df.format(App.filter.getDateTo());
        df.format(dateFrom);
        df.format(dateTo);

        // Updated before the filter is rebuilt. It reads the host filter directly, not App.filter.
        updateFilterBadge();

        // Defaults: the bounds stay "now" for every preset period. Only OTHER_RANGE replaces them
        // with the host's custom dates.
        OperationFilter.DateRange dateRange = OperationFilter.DateRange.LAST_14_DAYS;
        Date dateFilterFrom = new Date();
        Date dateFilterTo = new Date();

        String selection = (isMainScreen) ? mainActivity.getHistoryFilter().getPeriod().toString() : historiaActivity.getHistoryFilter().getPeriod().toString();

        // A period name outside these six returns before App.filter, the date text or any fetch is
        // touched.
        switch (selection) {
            case "LAST_14_DAYS":
                dateRange = OperationFilter.DateRange.LAST_14_DAYS;
                break;
            case "CURRENT_MONTH":
                dateRange = OperationFilter.DateRange.CURRENT_MONTH;
                break;
            case "PREVIOUS_MONTH":
                dateRange = OperationFilter.DateRange.PREVIOUS_MONTH;
                break;
            case "CURRENT_YEAR":
                dateRange = OperationFilter.DateRange.CURRENT_YEAR;
                break;
            case "PREVIOUS_YEAR":
                dateRange = OperationFilter.DateRange.PREVIOUS_YEAR;
                break;
            case "OTHER_RANGE":
                dateRange = OperationFilter.DateRange.OTHER_RANGE;
                if (isMainScreen) {
                    dateFilterFrom = mainActivity.getHistoryFilter().getCustomDateFrom();
                    dateFilterTo = mainActivity.getHistoryFilter().getCustomDateTo();
                } else {
                    dateFilterFrom = historiaActivity.getHistoryFilter().getCustomDateFrom();
                    dateFilterTo = historiaActivity.getHistoryFilter().getCustomDateTo();
                }
                break;
            default:
                return;
        }

        OperationFilter.OperationType operation = OperationFilter.OperationType.ALL;
        // The same for the operation type: an unknown name ends the request without fetching.
        String operationType = (isMainScreen) ? mainActivity.getHistoryFilter().getFilter().toString() : historiaActivity.getHistoryFilter().getFilter().toString();
        switch (operationType) {
            case "ALL":
                operation = OperationFilter.OperationType.ALL;
                break;
            case "CHARGES":
                operation = OperationFilter.OperationType.CHARGES;
                break;
            case "RECOGNITIONS":
                operation = OperationFilter.OperationType.RECOGNITIONS;
                break;
            default:
                return;
        }

        // App.filter is global and replaced wholesale on every request. Amounts and text are
        // copied from the host filter as they are.
        if (isMainScreen) {
            App.filter = (new OperationFilter.FilterBuilder())
                    .setDateRange(dateRange)
                    .setDateFrom(dateFilterFrom)
                    .setDateTo(dateFilterTo)
                    .setOperationType(operation)
                    .setAmountFrom(mainActivity.getHistoryFilter().getAmountFrom())
                    .setAmountTo(mainActivity.getHistoryFilter().getAmountTo())
                    .setText(mainActivity.getHistoryFilter().getText())
                    .build();
        } else {
            App.filter = (new OperationFilter.FilterBuilder())
                    .setDateRange(dateRange)
                    .setDateFrom(dateFilterFrom)
                    .setDateTo(dateFilterTo)
                    .setOperationType(operation)
                    .setAmountFrom(historiaActivity.getHistoryFilter().getAmountFrom())
                    .setAmountTo(historiaActivity.getHistoryFilter().getAmountTo())
                    .setText(historiaActivity.getHistoryFilter().getText())
                    .build();
        }

        updateDateText();

        // Formatting to yyyy-MM-dd and parsing back truncates a date to local midnight. For
        // example, 15:30 on some day becomes 00:00 of that day.
        SimpleDateFormat api_df = new SimpleDateFormat("yyyy-MM-dd");
        api_df.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat api_df_time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        api_df_time.setTimeZone(TimeZone.getDefault());

        Date toFilterApi = new Date();
        // If either parse below fails, these keep the current instant as their value.
        Date threeMonth = new Date();

        try {
            //format date to api format date
            String api_show = api_df.format(DateFormats.addDays(Calendar.getInstance().getTime(), -90));
            threeMonth = api_df.parse(api_show); //date - 90 days
        } catch (ParseException e) {
        }

        try {
            String api_show = api_df.format(dateFrom);
            toFilterApi = api_df.parse(api_show);
        } catch (ParseException e) {
        }

        // Stored before the possible navigation so the confirm bundle and later restores use this
        // request's values.
        this.fromDate = dateFrom;
        this.toDate = dateTo;
        this.filterCount = filterCount;

        try {
            String tmpResult = "";
            // A pending result means the user is coming back from confirmation. It is forwarded,
            // and the 90-day check is skipped for this request.
            if (!resultAction.trim().equalsIgnoreCase("")) {
                tmpResult = resultAction;
            } else {
                // Only a start strictly before the 90-day line triggers the check. The session
                // id's text from index 39 (the login time) is parsed as yyyy-MM-dd'T'HH:mm:ss.SSS. If that
                // instant is more than 300000 ms (five minutes) old, confirmation is required. A
                // ParseException ends this method without fetching.
                if (toFilterApi.before(threeMonth)) {
                    Date date = Calendar.getInstance().getTime();
                    long now = date.getTime();
                    long dateCheck = api_df_time.parse(App.component.session().getCurrentOrder().getSessionId().substring(39)).getTime();
                    if ((now - dateCheck) > 300000L) {
                        //five minutes
                        this.fromDate = dateFrom;
                        this.toDate = dateTo;
                        this.filterCount = filterCount;
                        // Leaves without fetching. The list is loaded when the fragment returns
                        // with fromPotwierdz set and restores the saved range.
                        navigateToConfirm(dateFrom, dateTo, filterCount);
                        return;
                    }
                }
            }

            // tmpResult is empty on the normal path, so the repository receives two empty parts.
            fetchHistory(dateFrom, dateTo, filterCount, tmpResult);
        } catch (ParseException e) {
        }
    }

    /**
     * Splits resultAction into at most two parts and passes them to the repository together with
     * the range and position. The ScreenHost callback carries the result back into
     * historyLiveData.
     */
    private void fetchHistory(Date dateFrom, Date dateTo, int filterCount, String resultAction) {
        // the value may carry two parts separated by "#"
        String[] typeAbFetch = new String[2];
        try {
            // indexOf > 0 requires "#" after the first character, and limit -1 keeps trailing
            // empty parts. For example, "A#B" gives ["A","B"] and "A#" gives ["A",""]. "#B" has
            // its "#" at index 0, so it goes whole into the first part: ["#B",""]. For "A#B#C",
            // only "A" and "B" are used.
            if (resultAction.indexOf("#") > 0) {
                typeAbFetch = resultAction.split("#", -1);
                try {
                    if (typeAbFetch[0] == null)
                        typeAbFetch[0] = "";
                    if (typeAbFetch[1] == null)
                        typeAbFetch[1] = "";

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                typeAbFetch[0] = resultAction;
                typeAbFetch[1] = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            typeAbFetch[0] = "";
            typeAbFetch[1] = "";
        }

        // refresh shows the wait dialog. setData hides it, clears resultAction so the next request
        // goes through the 90-day check again, and publishes the rows with setValue, which must
        // run on the main thread.
        App.component.repository().getHistory(dateFrom, dateTo, filterCount, typeAbFetch[0], typeAbFetch[1], new ScreenHost<ArrayList<History>>() {

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(ArrayList<History> value) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                HistoriaMainFragment.this.resultAction = "";
                if (historyLiveData != null)
                    historyLiveData.setValue(value);
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                return account;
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
                return false;
            }

            @Override
            public AppCompatActivity getHostActivity() {
                if (isMainScreen)
                    return mainActivity;
                else
                    return historiaActivity;
            }
        });
    }

    /**
     * Each preset selector follows the same steps: force a replacing reload, store the period in
     * the host filter, take that period's bounds from the host filter, request from position 0,
     * then refresh the date text.
     */
    @Override
    public void selectLast14Days() {
        reloadData = true;
        Date dateFrom;
        Date dateTo;

        if (isMainScreen) {
            mainActivity.getHistoryFilter().setPeriod(DateRange.Period.LAST_14_DAYS);
            dateFrom = mainActivity.getHistoryFilter().getLast14DaysFrom();
            dateTo = mainActivity.getHistoryFilter().getLast14DaysTo();
        } else {
            historiaActivity.getHistoryFilter().setPeriod(DateRange.Period.LAST_14_DAYS);
            dateFrom = historiaActivity.getHistoryFilter().getLast14DaysFrom();
            dateTo = historiaActivity.getHistoryFilter().getLast14DaysTo();
        }
        requestHistory(dateFrom, dateTo, 0);
        updateDateText();
    }

    /**
     * Current month preset, stored and requested as in selectLast14Days.
     */
    @Override
    public void selectCurrentMonth() {
        reloadData = true;
        Date dateFrom ;
        Date dateTo;

        if (isMainScreen) {
            mainActivity.getHistoryFilter().setPeriod(DateRange.Period.CURRENT_MONTH);
            dateFrom = mainActivity.getHistoryFilter().getCurrentMonthFrom();
            dateTo = mainActivity.getHistoryFilter().getCurrentMonthTo();
        } else {
            historiaActivity.getHistoryFilter().setPeriod(DateRange.Period.CURRENT_MONTH);
            dateFrom = historiaActivity.getHistoryFilter().getCurrentMonthFrom();
            dateTo = historiaActivity.getHistoryFilter().getCurrentMonthTo();
        }
        requestHistory(dateFrom, dateTo, 0);
        updateDateText();
    }

    /**
     * Previous month preset, stored and requested as in selectLast14Days.
     */
    @Override
    public void selectPreviousMonth() {
        reloadData = true;
        Date dateFrom;

        Date dateTo;

        if (isMainScreen) {
            mainActivity.getHistoryFilter().setPeriod(DateRange.Period.PREVIOUS_MONTH);
            dateFrom = mainActivity.getHistoryFilter().getPreviousMonthFrom();
            dateTo = mainActivity.getHistoryFilter().getPreviousMonthTo();
        } else {
            historiaActivity.getHistoryFilter().setPeriod(DateRange.Period.PREVIOUS_MONTH);
            dateFrom = historiaActivity.getHistoryFilter().getPreviousMonthFrom();
            dateTo = historiaActivity.getHistoryFilter().getPreviousMonthTo();
        }
        requestHistory(dateFrom, dateTo, 0);
        updateDateText();
    }

    /**
     * Current year preset, stored and requested as in selectLast14Days.
     */
    @Override
    public void selectCurrentYear() {
        reloadData = true;
        Date dateFrom;
        Date dateTo;

        if (isMainScreen) {
            mainActivity.getHistoryFilter().setPeriod(DateRange.Period.CURRENT_YEAR);
            dateFrom = mainActivity.getHistoryFilter().getCurrentYearFrom();
            dateTo = mainActivity.getHistoryFilter().getCurrentYearTo();
        } else {
            historiaActivity.getHistoryFilter().setPeriod(DateRange.Period.CURRENT_YEAR);
            dateFrom = historiaActivity.getHistoryFilter().getCurrentYearFrom();
            dateTo = historiaActivity.getHistoryFilter().getCurrentYearTo();
        }
        requestHistory(dateFrom, dateTo, 0);
        updateDateText();
    }

    /**
     * Previous year preset, stored and requested as in selectLast14Days.
     */
    @Override
    public void selectPreviousYear() {
        reloadData = true;
        Date dateFrom ;
        Date dateTo ;

        if (isMainScreen) {
            mainActivity.getHistoryFilter().setPeriod(DateRange.Period.PREVIOUS_YEAR);
            dateFrom = mainActivity.getHistoryFilter().getPreviousYearFrom();
            dateTo = mainActivity.getHistoryFilter().getPreviousYearTo();
        } else {
            historiaActivity.getHistoryFilter().setPeriod(DateRange.Period.PREVIOUS_YEAR);
            dateFrom = historiaActivity.getHistoryFilter().getPreviousYearFrom();
            dateTo = historiaActivity.getHistoryFilter().getPreviousYearTo();
        }
        requestHistory(dateFrom, dateTo, 0);
        updateDateText();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the wait dialog when the fragment stops so it does not stay on screen over another
        // one.
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Fills the header from the record. A null record makes the host go back instead.
     */
    private void showAccount(MedicalRecord account) {
        if (account != null) {
            accountNameView.setText(account.getName());
            accountStatusView.setText(App.component.clock().formatAccountNumber(account.getNumber()));

            // A balance counts as negative only when its text starts with "-". The colour is the
            // RGB part of the int as hex: Color.RED is 0xFFFF0000, masked to 0xFF0000, giving
            // "#FF0000".
            if (account.getBalance().startsWith("-")) {
                App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), String.format("#%06X", (0xFFFFFF & Color.RED)), false, activity.getWindow().getDecorView(), R.id.historia_main_rachunek_change_saldo);

                if (bankId.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor())), false, activity.getWindow().getDecorView(), R.id.historia_main_rachunek_change_saldo);
                }
            } else {
                App.component.clock().setAmountText(account.getBalance(), account.getCurrency(), textColor, false, activity.getWindow().getDecorView(), R.id.historia_main_rachunek_change_saldo);
            }
        } else {
            activity.onBackPressed();
        }
    }

    /**
     * Counts active filters for the toolbar badge. Any period other than LAST_14_DAYS counts as 1.
     * Then 1 is added each for a type other than ALL, amountFrom not 0, amountTo not 1E9f, and
     * non-empty text. For example, CURRENT_MONTH with CHARGES and text gives 3. The defaults give
     * 0, which hides the badge.
     */
    private void updateFilterBadge() {
        int counter = 1;

        if (isMainScreen) {
            if (mainActivity.getHistoryFilter().getPeriod().toString().equalsIgnoreCase(DateRange.Period.LAST_14_DAYS.toString()))
                counter = 0;
            if (!mainActivity.getHistoryFilter().getFilter().toString().equalsIgnoreCase(DateRange.Filter.ALL.toString()))
                counter++;
            if (mainActivity.getHistoryFilter().getAmountFrom() != 0)
                counter++;
            if (mainActivity.getHistoryFilter().getAmountTo() != 1E9f)
                counter++;

            if (!mainActivity.getHistoryFilter().getText().equalsIgnoreCase(""))
                counter++;
        } else {
            if (historiaActivity.getHistoryFilter().getPeriod().toString().equalsIgnoreCase(DateRange.Period.LAST_14_DAYS.toString()))
                counter = 0;
            if (!historiaActivity.getHistoryFilter().getFilter().toString().equalsIgnoreCase(DateRange.Filter.ALL.toString()))
                counter++;
            if (historiaActivity.getHistoryFilter().getAmountFrom() != 0)
                counter++;
            if (historiaActivity.getHistoryFilter().getAmountTo() != 1E9f)
                counter++;

            if (!historiaActivity.getHistoryFilter().getText().equalsIgnoreCase(""))
                counter++;
        }

        if (counter > 0) {
            toolbarMenuBadge.setVisibility(View.VISIBLE);
            toolbarMenuBadgeText.setText(String.valueOf(counter));
        } else {
            toolbarMenuBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the current period name under "typ" and registers this fragment as the dialog's
     * target with request code 300.
     */
    private void showFilterMenu() {
        Bundle bundle = new Bundle();
        HistoryTypeMenuFragment menuDialog = new HistoryTypeMenuFragment();

        String selection = (isMainScreen) ? mainActivity.getHistoryFilter().getPeriod().toString() : historiaActivity.getHistoryFilter().getPeriod().toString();
        bundle.putString("typ", selection);
        menuDialog.setArguments(bundle);
        menuDialog.setTargetFragment(this, 300);
        menuDialog.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Same target registration as showFilterMenu, with the custom date range dialog.
     */
    private void showActionMenu() {
        HistoryDateRangeDialog menuDialog = new HistoryDateRangeDialog();
        menuDialog.setTargetFragment(this, 300);
        menuDialog.show(getParentFragmentManager().beginTransaction(), "menu_dialog");
    }

    /**
     * Maps the host's period to its label. An unknown period leaves the current text in place.
     */
    private void updateDateText() {
        switch ((isMainScreen) ? mainActivity.getHistoryFilter().getPeriod().toString() : historiaActivity.getHistoryFilter().getPeriod().toString()) {
            case "LAST_14_DAYS":
                dateEdit.setText(getString(R.string.ostatnie_14_dni));
                break;
            case "CURRENT_MONTH":
                dateEdit.setText(getString(R.string.biezacy_miesiac));
                break;
            case "PREVIOUS_MONTH":
                dateEdit.setText(getString(R.string.poprzedni_miesiac));
                break;
            case "CURRENT_YEAR":
                dateEdit.setText(getString(R.string.biezacy_rok));
                break;
            case "PREVIOUS_YEAR":
                dateEdit.setText(getString(R.string.poprzedni_rok));
                break;
            case "OTHER_RANGE":
                dateEdit.setText(getString(R.string.wybierz_z_kalendarza));
                break;
        }
    }

    /**
     * Replaces the adapter with one whose listener pages and opens details. It needs navController
     * and recyclerView, so it must follow initViews.
     */
    private void setupRecycler() {
        historyAdapter = new OperationAdapter2(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                int btn = v.getId();
                switch (btn) {
                    // The "show more" row triggers paging. loadHistory(false) appends only for a
                    // "no" status record and reloads otherwise.
                    case R.id.show_more_button:
                        showMoreView = v;
                        loadHistory(false);
                        break;
                }
            }

            @Override
            public void onItemBound(Object item) {
                // Opens the detail screen with the row under "historia" and the record under
                // "product". The action is picked to match the host's navigation graph.
                Bundle bundle = new Bundle();
                bundle.putParcelable("historia", (History) item);
                bundle.putParcelable("product", account);

                if (isMainScreen)
                    navController.navigate(R.id.action_historiaMainFragment2_to_historiaSzczegolyFragment2, bundle);
                else
                    navController.navigate(R.id.action_historiaMainFragment_to_historiaSzczegolyFragment, bundle);
            }

            @Override
            public void onItemAction(MedicalRecord medicalRecord, String action) {

            }
        }, activity);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(historyAdapter);

        // canScrollVertically(1) is false once the list is at its bottom. The child found at the
        // scroll deltas is then kept as showMoreView.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (!recyclerView.canScrollVertically(1)) {
                    showMoreView = recyclerView.findChildViewUnder((float) dx, (float) dy);
                }
            }
        });
    }

    /**
     * Tints both toolbar icons with the accent colour. The menu icon opens the filter screen and
     * the logo acts as back.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.historia));
        toolbarMenu.setVisibility(View.VISIBLE);

        Drawable logoBackground = toolbarImage.getDrawable();
        DrawableCompat.setTint(logoBackground, ThemeColors.getInstance().getAccentColor());

        Drawable logoBackgroundLicznik = toolbarMenuImage.getDrawable();
        DrawableCompat.setTint(logoBackgroundLicznik, ThemeColors.getInstance().getAccentColor());

        toolbarMenu.setOnClickListener(
                v -> {
                    openFilter(v);
                }
        );

        toolbarImage.setOnClickListener(
                v -> {
                    onToolbarBack(v);
                }
        );
    }

    /**
     * Takes the first active record of type "RA", otherwise the first active one of any type. If
     * none are active, account stays null and onActivityCreated builds no views.
     */
    private void findDefaultAccount() {
        for (MedicalRecord p : App.component.app().findActiveItem().getAccounts()) {
            if (p.isActive() && p.getType().equalsIgnoreCase("RA")) {
                account = p;
                break;
            }
        }

        if (account == null) {
            for (MedicalRecord p : App.component.app().findActiveItem().getAccounts()) {
                if (p.isActive()) {
                    account = p;
                    break;
                }
            }
        }
    }

    /**
     * Start for the next page: the getPozycja() of the last row. lastPosition > 0 needs at least
     * two rows, so with 0 or 1 rows, or a null last row, it returns 0. For example, 3 rows read
     * index 2.
     */
    private int getLastPosition() {
        int lastPosition = histories.size() - 1;
        if (lastPosition > 0) {
            History lastItem = histories.get(lastPosition);
            if (lastItem != null) {
                lastPosition = lastItem.getPozycja();
            } else {
                lastPosition = 0;
            }
        } else {
            lastPosition = 0;
        }
        return lastPosition;
    }

    /**
     * Assigns every view field, navController, the wait dialog and the balance colour, so it must
     * run before the other setup steps and before any request.
     */
    private void initViews(final View view) {

        if (isMainScreen) {
            navController = Navigation.findNavController(getActivity(), R.id.main_nav_host_fragment);
        } else {
            navController = Navigation.findNavController(getActivity(), R.id.historia_nav_host_fragment);
        }

        loadingDialog = new WaitDialog(getActivity(), App.component.clock().resolveThemeResId(getActivity()));

        // LightTheme stays the theme if resolving the theme throws.
        themeResId = R.style.LightTheme;
        try {
            themeResId = App.component.clock().resolveThemeResId(getActivity());
        } catch (Exception e) {
        }

        // Reads text2pom from the resolved theme as the balance text colour. The TypedArray must
        // be recycled after reading.
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(this.themeResId, new int[]{
                R.attr.text2pom
        });
        this.textColor = a.getString(0);
        a.recycle();

        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);
        toolbarMenuImage = view.findViewById(R.id.new_toolbar_menu_image);

        toolbarMenuBadge = view.findViewById(R.id.new_toolbar_menu_licznik);
        toolbarMenuBadge.setVisibility(View.GONE);
        toolbarMenuBadgeImage = view.findViewById(R.id.new_toolbar_menu_licznik_image);
        toolbarMenuBadgeText = view.findViewById(R.id.new_toolbar_menu_licznik_text);

        setupToolbar();

        accountItemLayout = view.findViewById(R.id.historia_main_rachunek_change_item);
        // Assumes the header background is a GradientDrawable, then draws a 3-pixel accent border
        // on it.
        GradientDrawable gDrawable = (GradientDrawable) accountItemLayout.getBackground();
        gDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());

        accountNameView = view.findViewById(R.id.historia_main_rachunek_change_nazwa);
        accountStatusView = view.findViewById(R.id.historia_main_rachunek_change_dekret);
        balanceView = view.findViewById(R.id.historia_main_rachunek_change_saldo);
        accountFrame = view.findViewById(R.id.historia_main_rachunek_change_frame);

        accountImage = view.findViewById(R.id.historia_main_rachunek_change_image);
        Drawable logoBackground = accountImage.getDrawable();
        DrawableCompat.setTint(logoBackground, ThemeColors.getInstance().getAccentColor());

        accountFrame.setVisibility(View.VISIBLE);

        dateEdit = view.findViewById(R.id.historia_main_data_edit);

        Drawable rightArrow = ContextCompat.getDrawable(App.component.context(), R.drawable.ic_icon_arrow_bottom);
        DrawableCompat.setTint(rightArrow, ThemeColors.getInstance().getAccentColor());
        dateEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, rightArrow, null);

        // TYPE_NULL stops the soft keyboard from opening, so the field acts as a button that opens
        // the period menu.
        dateEdit.requestFocus();
        dateEdit.setFocusable(true);
        dateEdit.setFocusableInTouchMode(true);
        dateEdit.setInputType(InputType.TYPE_NULL);

        emptyCard = view.findViewById(R.id.no_historia_main_card);
        recyclerView = view.findViewById(R.id.historia_main_recycler_view);

        updateDateText();
    }

    /**
     * Chooses between the biometric and PIN confirmation screens. It passes the record plus the
     * range and position under "fromPom", "toPom" and "licznikPom", the keys onActivityCreated
     * reads back.
     */
    private void navigateToConfirm(Date dateFrom, Date dateTo, int filterCount) {
        Bundle bundle;

        // The biometric path needs API level M or higher, usable fingerprint login and non-empty
        // stored fingerprint data in the current session's credentials.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && new FingerprintHelper().canUseFingerprintLogin() && !App.component.session().getCurrentOrder().getCredentials().getFingerprintData().equalsIgnoreCase("")) {
            bundle = new Bundle();
            bundle.putParcelable("produkt", account);
            bundle.putBoolean("button", false);
            bundle.putLong("fromPom", dateFrom.getTime());
            bundle.putLong("toPom", dateTo.getTime());
            bundle.putInt("licznikPom", filterCount);

            if (isMainScreen)
                navController.navigate(R.id.action_historiaMainFragment2_to_historiaPotwierdzBioFragment2, bundle);
            else
                navController.navigate(R.id.action_historiaMainFragment_to_historiaPotwierdzBioFragment, bundle);
        } else {
            bundle = new Bundle();
            bundle.putParcelable("produkt", account);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && new FingerprintHelper().canUseFingerprintLogin() && !App.component.session().getCurrentOrder().getCredentials().getFingerprintData().equalsIgnoreCase("")) {
                bundle.putBoolean("button", true);
            } else {
                bundle.putBoolean("button", false);
            }

            bundle.putLong("fromPom", dateFrom.getTime());
            bundle.putLong("toPom", dateTo.getTime());
            bundle.putInt("licznikPom", filterCount);

            if (isMainScreen)
                navController.navigate(R.id.action_historiaMainFragment2_to_historiaPotwierdzFragment2, bundle);
            else
                navController.navigate(R.id.action_historiaMainFragment_to_historiaPotwierdzFragment, bundle);
        }
    }

    /**
     * The main screen goes back through the activity's back handling, and the other host goes back
     * through its own navigateBack().
     */
    private void onToolbarBack(View view) {
        if (isMainScreen)
            mainActivity.onBackPressed();
        else
            historiaActivity.navigateBack();
    }

    /**
     * Opens the filter screen with the record under "rachunek", the same key onActivityCreated
     * reads.
     */
    private void openFilter(View view) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("rachunek", account);
        if (isMainScreen)
            navController.navigate(R.id.action_historiaMainFragment2_to_historiaFiltrFragment2, bundle);
        else
            navController.navigate(R.id.action_historiaMainFragment_to_historiaFiltrFragment, bundle);
    }
}
