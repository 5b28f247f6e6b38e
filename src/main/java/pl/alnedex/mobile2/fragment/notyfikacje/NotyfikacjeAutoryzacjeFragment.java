/*
 * Displays the active item's authorizations. On view creation it reads a bank code from resources,
 * sets up the list adapter, binds the card views and loads the authorizations from the app
 * component's active item. The last pending authorization in that list goes to a highlighted card,
 * whose progress bar and countdown text are driven by an inner CountDownTimer. The non-pending
 * ones go to a RecyclerView. When the countdown ends, every authorization is marked not pending
 * and the card switches to its empty state. Swipe-to-refresh asks the repository to fetch again
 * and reloads when the session's last response is OK, while onStop and onStart use a shared
 * timer-state field to cancel and later rebuild the countdown.
 */
package pl.alnedex.mobile2.fragment.notyfikacje;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.theme.ThemeColors;

/**
 * Acts as its own swipe refresh listener; bindViews registers it on the SwipeRefreshLayout.
 */
public class NotyfikacjeAutoryzacjeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    //views
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup authorizationContainer;
    private ConstraintLayout progressContainer;
    private TextView progressText;
    private ProgressBar progressBar;


    private RelativeLayout imageContainer;
    private ImageView resultImage;
    private TextView operationNumber;
    private TextView operationDescription;
    private TextView operationTime;

    /**
     * Countdown for the card, or null until the first one is created. showAuthorization replaces
     * it whenever it sees a pending item of one of the timed types that still has time left.
     */
    private AuthorizationCountdown countdown = null;
    /**
     * Whole seconds left for the pending card, set in showAuthorization from the same time-left
     * value that starts the timer.
     */
    private int remainingSeconds;
    private enum TimerState {STARTED, STOPPED}
    /**
     * Set to STARTED by the timer's constructor and by each tick, and to STOPPED by onFinish and
     * onStop. onStart reloads only when a countdown exists and this is STOPPED.
     */
    private TimerState timerState = TimerState.STOPPED;
    /**
     * Replaced in onViewCreated by the bank_knr string resource. It picks the icon and background
     * colors in both the card and the list rows.
     */
    private String bankCode = "";
    NavController navController;
    NotyfikacjeActivity activity;

    private View rootView;
    private String textColor = "#414141";
    /**
     * Shared by the card and every list row; task timestamps are passed to it as epoch
     * milliseconds through Date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Starts as LightTheme and is overwritten in bindViews by the resolved theme.
     * tintCardBackground compares it with LightTheme to choose a white or a dark card background.
     */
    int themeStyle = R.style.LightTheme;
    private AuthorizationAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_notyfikacje_autoryzacje, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept before setupRecyclerView runs, because that method finds the RecyclerView through
        // rootView rather than through the parameter.
        rootView = view;

        // The order matters: setupRecyclerView creates the adapter, bindViews finds the nav
        // controller and card views, and loadAuthorizations needs both. Any exception in these
        // steps sends the screen back through the activity's back handling.
        try {
            activity = (NotyfikacjeActivity) getActivity();
            bankCode = getResources().getString(R.string.bank_knr);
            //lista wiadomości
            setupRecyclerView();
            //najnowsze wiadomości w postaci karty/moodułu
            bindViews(view);
            //wczytaj dane
            loadAuthorizations();
        } catch (Exception ex) {
            ex.printStackTrace();
            activity.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after the three toolbar views are found. It hides the menu, tints the toolbar image
     * with the accent color and makes that image navigate back to the main notifications screen.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.autoryzacja_mobilna));
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(v -> {
            navigateToMain(v);
        });
    }

    /**
     * Resolves navigation from the activity's nav host, then the theme, then every view the card
     * needs. Nearly everything else in the fragment depends on the fields set here.
     */
    private void bindViews(View view) {
        //nawigacja
        navController = Navigation.findNavController(activity, R.id.my_nav_host_notyfikacje);
        //kolor tekstu
        themeStyle = R.style.LightTheme;
        // If the clock component cannot resolve a theme, themeStyle stays LightTheme, so cards get
        // the white background.
        try {
            themeStyle = App.component.clock().resolveThemeResId(activity);
        } catch (Exception ex) {
        }
        // Reads the text2pom attribute of the resolved style as a string. The TypedArray is
        // recycled right after, so it must not be used past this point.
        TypedArray a = activity.getTheme().obtainStyledAttributes(themeStyle, new int[]{R.attr.text2pom});
        textColor = a.getString(0);
        a.recycle();

        //rejestracja widoków
        toolbarImage = view.findViewById(R.id.new_toolbar_image);
        toolbarText = view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = view.findViewById(R.id.new_toolbar_menu);

        // Placed after the toolbar lookups because setupToolbar dereferences all three views.
        setupToolbar();

        swipeRefresh = view.findViewById(R.id.odswiez_autoryzacje);
        swipeRefresh.setOnRefreshListener(this);

        authorizationContainer = view.findViewById(R.id.do_autoryzacji);
        // The card's inner views are looked up inside the card container. The list row layout uses
        // the same ids, so a lookup over the whole view could match a row instead.
        progressContainer = authorizationContainer.findViewById(R.id.autoryzacja_progress_cl);
        progressBar = authorizationContainer.findViewById(R.id.autoryzacja_progress);
        // Two-stop gradient for the progress bar: the accent color, then a brightened version of
        // it from the clock component.
        int[] colors = {
                ThemeColors.getInstance().getAccentColor(),
                App.component.clock().brightenColorValue(ThemeColors.getInstance().getAccentColor())
        };
        // Assumes a LayerDrawable whose layer 1 is a RotateDrawable wrapping a GradientDrawable.
        // Any other drawable structure throws ClassCastException, which onViewCreated catches and
        // then backs out of the screen.
        LayerDrawable progressBarDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        Drawable background = progressBarDrawable.getDrawable(0);
        Drawable progressDrawable = progressBarDrawable.getDrawable(1);
        GradientDrawable gDraw = (GradientDrawable) ((RotateDrawable) progressDrawable).getDrawable();
        gDraw.setColors(colors);

        progressText = authorizationContainer.findViewById(R.id.autoryzacja_progress_text);
        imageContainer = authorizationContainer.findViewById(R.id.autoryzacja_image_cl);
        resultImage = authorizationContainer.findViewById(R.id.autoryzacja_image);
        operationNumber = authorizationContainer.findViewById(R.id.autoryzacja_numer_operacji);
        operationDescription = authorizationContainer.findViewById(R.id.autoryzacja_opis);
        operationTime = authorizationContainer.findViewById(R.id.autoryzacja_czas);



    }

    /**
     * Navigates back to the main notifications screen, passing odswiezWiadomosci as false in the
     * arguments.
     */
    private void navigateToMain(View v) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("odswiezWiadomosci", false);
        navController.navigate(R.id.action_notyfikacjeAutoryzacjeFragment_to_notyfikacjeMainFragment, bundle);
    }

    /**
     * The row click reaches this fragment through onItemBound, which the view holder calls after
     * onItemClick, so onItemBound does the navigation while onItemClick stays empty.
     */
    private void setupRecyclerView() {
        // przygotuj adapter używany dla czynności
        adapter = new AuthorizationAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // brak obsługi kliknięcia
            }
            @Override
            public void onItemBound(Object data) {
                // obsługa kliknięcia jako onItemBound
                Task selected = (Task) data;
                // Uses the same argument keys as openDetails, so the details screen gets the same
                // bundle whether it is opened from a row or from the card.
                Bundle bundle = new Bundle();
                bundle.putParcelable("autoryzacja", selected);
                bundle.putString("from", "lista");

                navController.navigate(R.id.action_notyfikacjeAutoryzacjeFragment_to_notyfikacjeAutoryzacjaSzczegolyFragment, bundle);


            }
            @Override
            public void onItemAction(MedicalRecord item, String action) {
            }
        });
        RecyclerView recyclerView = rootView.findViewById(R.id.autoryzacje_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells RecyclerView that changes to its content do not change its own size, so it can
        // skip relayout of itself on data changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
    }




    /**
     * Splits the active item's authorizations between the card and the list. For example, with A
     * pending, B done and C pending, the card shows C, because the last pending item overwrites
     * newest, and the list shows only B. With no pending item, newest stays null and the card
     * shows its empty state. With no authorizations at all, only the list placeholder is set and
     * the card is left untouched.
     */
    private void loadAuthorizations() {
        if (App.component.app().findActiveItem().getAuthorizations().size() == 0) { //empty
            showEmptyList();
        } else {
            ArrayList<Task> messages = new ArrayList<>();
            Task newest = null;
            for (Task item : App.component.app().findActiveItem().getAuthorizations()) {
                if (item.isPending()) {
                    newest = item;
                } else {
                    messages.add(item);
                }
            }
            showAuthorization(newest);
            adapter.setItems(messages);
        }
    }

    /**
     * Fills the list with one default-constructed Task so the list shows a single row instead of
     * being blank. Binding that row relies on the row's own try/catch if its fields are missing.
     */
    private void showEmptyList() {
        ArrayList<Task> messages = new ArrayList<>();
        messages.add(new Task()); //zerowy
        adapter.setItems(messages);
    }

    /**
     * Draws the card for one task, or the empty state for null. The whole body is wrapped so that
     * a failure leaves the card as it was instead of crashing.
     */
    private void showAuthorization(Task newest) {
        try {
            if (newest != null) {
                // Color rules by bank code. By default, color is the accent and unselected is
                // #E65151. For 8762 and 8769, color is -16777216 (0xFF000000, opaque black). For
                // 9511, unselected becomes the accent and color keeps black, because its else
                // branch is skipped. For 9206, unselected is the accent and color is the theme
                // text color. For 8149, unselected is #f39200 and color is the accent.
                int unselected = Color.parseColor("#E65151");
                int color = -16777216;
                int statusColor;
                if (bankCode.equalsIgnoreCase("8762") || bankCode.equalsIgnoreCase("8769")) {
                    statusColor = -16777216;
                }
                else {
                    unselected = Color.parseColor("#E65151");
                    statusColor = ThemeColors.getInstance().getAccentColor();
                }
                if (bankCode.equalsIgnoreCase("9511")) {
                    unselected = ThemeColors.getInstance().getAccentColor();
                } else {
                    color = statusColor;
                }
                if (bankCode.equalsIgnoreCase("9206")) {
                    unselected = ThemeColors.getInstance().getAccentColor();
                    color = ThemeColors.getInstance().getTextColor(); //ikona
                }
                if (bankCode.equalsIgnoreCase("8149")) {
                    unselected = Color.parseColor("#f39200");
                    color = ThemeColors.getInstance().getAccentColor(); //ikona
                }

                // The background the status colors are blended toward. It is light by default and
                // #3c3c3c in night mode, which applies when the stored setting is "true", or when
                // the setting is empty and the system is in dark mode.
                int scrim = Color.parseColor("#F3F5F8");
                String theme = App.component.clock().getDarkModeSetting();
                boolean nightMode = false;
                if ((theme.equals("") && App.component.clock().isSystemDarkMode(activity)) || theme.equals("true"))
                    nightMode = true;

                if (nightMode) {
                    scrim = Color.parseColor("#3c3c3c");
                }

                // Splits the task content on the character with code 25. Field index 8 supplies
                // the operation number further down.
                String delims = Character.toString((char) 25);
                String[] split = newest.getContent().split(delims);

                // Tints the card first, because the stroke set next changes the same background
                // drawable.
                tintCardBackground(authorizationContainer);

                if (newest.isPending()) {
                    // A pending card gets a 3px accent border, and the progress area replaces the
                    // result icon.
                    GradientDrawable shape = (GradientDrawable) authorizationContainer.getBackground();
                    shape.setStroke(3, ThemeColors.getInstance().getAccentColor());

                    imageContainer.setVisibility(View.INVISIBLE);
                    progressContainer.setVisibility(View.VISIBLE);

                    try {
                        // Only these type codes get a countdown; other pending types show the
                        // progress area without a timer.
                        if (newest.getType() == 10 || newest.getType() == 11 || newest.getType() == 12 || newest.getType() == 13 || newest.getType() == 14 || newest.getType() == 15 || newest.getType() == 16 || newest.getType() == 17 || newest.getType() == 70 || newest.getType() == 71 || newest.getType() == 98 || newest.getType() == 99) {
                            // Time left against the clock adjusted by the session's time offset.
                            // For example, with a timeout of 1,000,000, a current time of 945,000
                            // and an offset of 5,000, the result is 1,000,000 − 940,000 = 60,000
                            // ms, so remainingSeconds is 60.
                            long timeLeft = newest.getTimeoutMillis() - (System.currentTimeMillis() - App.component.session().getTimeOffset());
                            remainingSeconds = (int) timeLeft / 1000;

                            // A non-positive time left starts no timer and leaves the card in its
                            // progress state.
                            if (timeLeft > 0) {
                                if (countdown != null) {
                                    if (timerState == TimerState.STARTED) {
                                        // Cancels the running timer before replacing it, so two
                                        // timers never update the same progress bar. The bar is
                                        // then preset to max minus the seconds left.
                                        countdown.cancel();
                                        progressBar.setProgress(progressBar.getMax() - ((int) (timeLeft / 1000)));

                                        countdown = new AuthorizationCountdown(timeLeft);
                                        countdown.start();
                                    } else if (timerState == TimerState.STOPPED) {
                                        progressBar.setProgress(progressBar.getMax() - ((int) (timeLeft / 1000)));
                                        countdown = new AuthorizationCountdown(timeLeft);
                                        countdown.start();
                                    }
                                } else {
                                    // First countdown for this fragment. The progress is not
                                    // preset here; the first onTick sets it.
                                    try {
                                        countdown = new AuthorizationCountdown(timeLeft);
                                        countdown.start();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                        }
                    } catch (Exception ex) {
                    }

                } else {

                    // A finished authorization shows a result icon instead of progress, and a
                    // zero-width stroke removes the pending border.
                    imageContainer.setVisibility(View.VISIBLE);
                    progressContainer.setVisibility(View.GONE);

                    GradientDrawable shape = (GradientDrawable) authorizationContainer.getBackground();
                    shape.setStroke(0, ThemeColors.getInstance().getAccentColor());

                    int c;
                    GradientDrawable shape2;
                    if (newest.isAccepted()) {
                        // Blends 95% toward the scrim to get a pale tile behind the icon, while
                        // the icon itself is tinted with the full status color.
                        c = ColorUtils.blendARGB(color, scrim, 0.95f);
                        resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_ok, activity.getApplicationContext().getTheme()));
                        DrawableCompat.setTint(resultImage.getDrawable(), color);
                        shape2 = (GradientDrawable) imageContainer.getBackground();
                        shape2.setColor(c);
                    } else {
                        c = ColorUtils.blendARGB(unselected, scrim, 0.95f);
                        resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
                        DrawableCompat.setTint(resultImage.getDrawable(), unselected);
                        shape2 = (GradientDrawable) imageContainer.getBackground();
                        shape2.setColor(c);
                    }

                }



                // Formats the timestamp as yyyy-MM-dd HH:mm:ss and makes the three text lines
                // visible again, since the empty state hides two of them.
                String time = dateFormat.format(new Date(newest.getTimestamp()));
                operationTime.setText(time);
                operationTime.setVisibility(View.VISIBLE);
                operationDescription.setVisibility(View.VISIBLE);
                operationNumber.setVisibility(View.VISIBLE);

                // Labels the card by type. If the content has fewer than nine fields, split[8]
                // throws. The catch then sets the task's type to -1, hides the number line and
                // shows the generic message.
                try {
                    if (newest.getType() == 10 || newest.getType() == 11 || newest.getType() == 12 || newest.getType() == 13 || newest.getType() == 14 || newest.getType() == 15 || newest.getType() == 16 || newest.getType() == 17 || newest.getType() == 98 || newest.getType() == 99) {
                        operationNumber.setText(getString(R.string.operacja_nr) + split[8]);
                        operationDescription.setText(newest.getDescription());
                    } else if (newest.getType() == 70 || newest.getType() == 71) {
                        operationNumber.setText(getString(R.string.operacja_w_bankomacie));
                        operationDescription.setText(newest.getDescription());
                    } else {
                        operationNumber.setText(getString(R.string.operacja_nr) + split[8]);
                        operationDescription.setText(getString(R.string.no_service_orders_message));
                    }
                } catch (Exception ex) {
                    newest.setType(-1);
                    operationNumber.setVisibility(View.GONE);
                    operationDescription.setText(getString(R.string.no_service_orders_message));
                }

                // The card click opens the details screen with the task captured here. Each call
                // to showAuthorization replaces this listener.
                authorizationContainer.setOnClickListener(v -> openDetails(newest, v));

                authorizationContainer.setVisibility(View.VISIBLE);

            } else {
                // Empty state: only the "no active orders" text stays visible, and the border is
                // cleared.
                authorizationContainer.setVisibility(View.VISIBLE);

                tintCardBackground(authorizationContainer);

                operationNumber.setText(getString(R.string.brak_aktywnych_zlecen));
                operationDescription.setVisibility(View.GONE);
                imageContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.GONE);
                operationTime.setVisibility(View.GONE);

                GradientDrawable shape = (GradientDrawable) authorizationContainer.getBackground();
                shape.setStroke(0, ThemeColors.getInstance().getAccentColor());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Paints the card background white under LightTheme and #313131 under any other theme. It
     * handles shape, gradient and plain color drawables; any other background type is left as it
     * is.
     */
    private void tintCardBackground(ViewGroup v) {
        Drawable background = v.getBackground();
        if (themeStyle == R.style.LightTheme) {
            if (background instanceof ShapeDrawable) {
                // cast to 'ShapeDrawable'
                ShapeDrawable shapeDrawable = (ShapeDrawable) background;
                shapeDrawable.getPaint().setColor(Color.parseColor("#ffffff"));
            } else if (background instanceof GradientDrawable) {
                // cast to 'GradientDrawable'
                GradientDrawable gradientDrawable = (GradientDrawable) background;
                gradientDrawable.setColor(Color.parseColor("#ffffff"));
            } else if (background instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) background;
                colorDrawable.setColor(Color.parseColor("#ffffff"));
            }
        } else {
            if (background instanceof ShapeDrawable) {
                // cast to 'ShapeDrawable'
                ShapeDrawable shapeDrawable = (ShapeDrawable) background;
                shapeDrawable.getPaint().setColor(Color.parseColor("#313131"));
            } else if (background instanceof GradientDrawable) {
                // cast to 'GradientDrawable'
                GradientDrawable gradientDrawable = (GradientDrawable) background;
                gradientDrawable.setColor(Color.parseColor("#313131"));
            } else if (background instanceof ColorDrawable) {
                ColorDrawable colorDrawable = (ColorDrawable) background;
                colorDrawable.setColor(Color.parseColor("#313131"));
            }
        }
    }

    /**
     * Opens the details destination with the task under "autoryzacja" and "lista" as the source,
     * matching what list rows send.
     */
    private void openDetails(Task auth, View view) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("autoryzacja", auth);
        bundle.putString("from", "lista");

        navController.navigate(R.id.action_notyfikacjeAutoryzacjeFragment_to_notyfikacjeAutoryzacjaSzczegolyFragment, bundle);
    }

    /**
     * Counts down in 1-second steps. The constructor marks the state STARTED even before start()
     * is called, which onStart relies on to skip a reload while a timer exists.
     */
    class AuthorizationCountdown extends CountDownTimer {

        AuthorizationCountdown(long timeLeft) {
            super(timeLeft, 1000);
            timerState = TimerState.STARTED;
        }

        @Override
        public void onFinish() {
            try {
                timerState = TimerState.STOPPED;
                for (Task all : App.component.app().findActiveItem().getAuthorizations()) {
                    all.setPending(false);
                }
                showAuthorization(null);
            } catch (Exception ex) {
                activity.finish();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                timerState = TimerState.STARTED;
                // For example, millisUntilFinished of 125,400 gives 125 seconds, which is 2
                // minutes and 5 seconds, shown as "2:05". The progress is set to max − (max −
                // 125), which is 125. The modulo by 3600 drops any whole hours from the display.
                int totalSeconds = (int) (millisUntilFinished / 1000);
                int minutes = totalSeconds % 3600 / 60;
                int seconds = totalSeconds % 3600 % 60;

                progressBar.setProgress(progressBar.getMax() - (progressBar.getMax() - totalSeconds));
                if (seconds <= 9)
                    progressText.setText(minutes + ":0" + seconds);
                else
                    progressText.setText(minutes + ":" + seconds);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (countdown != null && timerState == TimerState.STOPPED)
                loadAuthorizations();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStop() {
        // Cancels the timer so ticks stop while the view is hidden. The next onStart rebuilds it
        // from the task's timeout instead of resuming it.
        super.onStop();
        try {
            timerState = TimerState.STOPPED;
            if (countdown != null)
                countdown.cancel();
        } catch (Exception ex) {
        }
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {
        // Runs each time the user triggers the swipe refresh gesture.
        refreshAuthorizations();
    }

    /**
     * Passes a minimal ScreenHost to the repository. Only setData and getHostActivity do anything;
     * the others return null or false. setData stops the spinner and reloads only when the
     * session's last response result equals OK, ignoring case. A failure to start the fetch
     * finishes the activity.
     */
    private void refreshAuthorizations() {
        try {
            App.component.repository().fetchAuthorizations(new ScreenHost() {
                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return null;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public void setData(Object data) {
                    //wyniki
                    swipeRefresh.setRefreshing(false);
                    if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        loadAuthorizations();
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
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return activity;
                }

                @Override
                public void refresh() {

                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            activity.finish();
        }
    }

    /**
     * Holds its own copy of the list and uses a single view type, so every row is inflated from
     * autoryzacja_list_item.
     */
    private class AuthorizationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final ItemClickListener listener;
        private final ArrayList<Task> items = new ArrayList<>();

        AuthorizationAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Clears the list and copies in the new items, so later changes to the caller's list do
         * not reach the adapter. The whole list is then redrawn.
         */
        void setItems(ArrayList<Task> newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.autoryzacja_list_item, parent, false);
            return new AuthorizationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Passes binding to the holder through IntegerCallback, so all the per-row drawing
            // lives in onValue.
            final IntegerCallback binder = (IntegerCallback) holder;
            binder.onValue(position);
        }

        private class AuthorizationViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View itemView;

            AuthorizationViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            /**
             * Calls onItemClick first and then onItemBound; the fragment navigates in onItemBound.
             */
            private void onItemClick(Integer position, Task item, View view) {
                listener.onItemClick(view, position);
                listener.onItemBound(item);
            }

            @Override
            public void onValue(Integer position) {
                // Binds one row using the same color and dark-mode rules as the card. Views are
                // looked up on each bind rather than cached in the holder.
                final Task item = items.get(position);

                ViewGroup authorizationContainer = itemView.findViewById(R.id.wiadomosc_main);
                RelativeLayout imageContainer = itemView.findViewById(R.id.autoryzacja_image_cl);

                ConstraintLayout progressContainer = itemView.findViewById(R.id.autoryzacja_progress_cl);
                ImageView resultImage = itemView.findViewById(R.id.autoryzacja_image);
                TextView operationNumber = itemView.findViewById(R.id.autoryzacja_numer_operacji);
                TextView operationDescription = itemView.findViewById(R.id.autoryzacja_opis);
                TextView operationTime = itemView.findViewById(R.id.autoryzacja_czas);

                try {

                    int unselected = Color.parseColor("#E65151");
                    int color = -16777216;
                    int statusColor;
                    if (bankCode.equalsIgnoreCase("8762") || bankCode.equalsIgnoreCase("8769")) {
                        statusColor = -16777216;
                    }
                    else {
                        unselected = Color.parseColor("#E65151");
                        statusColor = ThemeColors.getInstance().getAccentColor();
                    }
                    if (bankCode.equalsIgnoreCase("9511")) {
                        unselected = ThemeColors.getInstance().getAccentColor();
                    } else {
                        color = statusColor;
                    }
                    if (bankCode.equalsIgnoreCase("9206")) {
                        unselected = ThemeColors.getInstance().getAccentColor();
                        color = ThemeColors.getInstance().getTextColor(); //ikona
                    }
                    if (bankCode.equalsIgnoreCase("8149")) {
                        unselected = Color.parseColor("#f39200");
                        color = ThemeColors.getInstance().getAccentColor(); //ikona
                    }

                    int scrim = Color.parseColor("#F3F5F8");
                    String theme = App.component.clock().getDarkModeSetting();
                    boolean nightMode = false;
                    if ((theme.equals("") && App.component.clock().isSystemDarkMode(activity)) || theme.equals("true"))
                        nightMode = true;

                    if (nightMode) {
                        scrim = Color.parseColor("#3c3c3c");
                    }

                    String delims = Character.toString((char) 25);
                    String[] split = item.getContent().split(delims);

                    tintCardBackground(authorizationContainer);

                    // Only non-pending rows get a result icon and tile color; loadAuthorizations
                    // sends pending items to the card rather than to the list.
                    if (!item.isPending()) {
                        imageContainer.setVisibility(View.VISIBLE);
                        progressContainer.setVisibility(View.GONE);

                        GradientDrawable shape = (GradientDrawable) authorizationContainer.getBackground();
                        shape.setStroke(0, ThemeColors.getInstance().getAccentColor());

                        int c;
                        GradientDrawable shape2;
                        if (item.isAccepted()) {
                            c = ColorUtils.blendARGB(color, scrim, 0.95f);
                            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_ok, activity.getApplicationContext().getTheme()));
                            DrawableCompat.setTint(resultImage.getDrawable(), color);
                            shape2 = (GradientDrawable) imageContainer.getBackground();
                            shape2.setColor(c);
                        } else {
                            c = ColorUtils.blendARGB(unselected, scrim, 0.95f);
                            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
                            DrawableCompat.setTint(resultImage.getDrawable(), unselected);
                            shape2 = (GradientDrawable) imageContainer.getBackground();
                            shape2.setColor(c);
                        }
                    }

                    String time = dateFormat.format(new Date(item.getTimestamp()));
                    operationTime.setText(time);

                    try {
                        if (item.getType() == 10 || item.getType() == 11 || item.getType() == 12 || item.getType() == 13 || item.getType() == 14 || item.getType() == 15 || item.getType() == 16 || item.getType() == 17 || item.getType() == 98 || item.getType() == 99) {
                            try {
                                // The operation number is shown only if field 8 has at most 10
                                // characters. For example, "12345" becomes the label plus "
                                // 12345", while a longer or missing field falls back to the plain
                                // operation label.
                                if (split[8].length() <= 10)
                                    operationNumber.setText(getString(R.string.operacja_nr) + " " + split[8]);
                                else
                                    operationNumber.setText(getString(R.string.operacja));
                            } catch (Exception ex) {
                                operationNumber.setText(getString(R.string.operacja));
                            }
                            operationDescription.setText(item.getDescription());
                        } else if (item.getType() == 70 || item.getType() == 71) {
                            operationNumber.setText(getString(R.string.operacja_w_bankomacie));
                            operationDescription.setText(item.getDescription());
                        } else {
                            try {
                                if (split[8].length() <= 10)
                                    operationNumber.setText(getString(R.string.operacja_nr) + " " + split[8]);
                                else
                                    operationNumber.setText(getString(R.string.operacja));
                            } catch (Exception ex) {
                                operationNumber.setText(getString(R.string.operacja));
                            }
                            operationDescription.setText(getString(R.string.no_service_orders_message));
                        }

                        // Set inside the try, so the row only gets this click listener when the
                        // labeling above completes without an exception.
                        itemView.setOnClickListener(v -> onItemClick(position, item, v));
                    } catch (Exception ex) {
                        // The fallback mirrors the card's: the row's task type becomes -1, the
                        // number line is hidden and the generic message is shown.
                        item.setType(-1);
                        operationNumber.setVisibility(View.GONE);
                        operationDescription.setText(getString(R.string.no_service_orders_message));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
