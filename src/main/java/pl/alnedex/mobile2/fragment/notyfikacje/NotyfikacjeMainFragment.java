/*
 * Runs the notifications home screen. It has a fixed set of five message cards and three
 * authorization cards, filled from the active customer's lists in App.component.app(). On activity
 * creation it binds every view. For each list it then either fetches through the repository with a
 * ScreenHost callback or draws the cached entries, depending on the start arguments and whether
 * the list is empty. Each callback's setData removes that list's progress bars and redraws only
 * when the results report "OK". A pending first authorization starts a ProgressCountdown that
 * fills a progress bar each second; when it finishes it clears the pending flags and redraws, and
 * onStop cancels it.
 */
package pl.alnedex.mobile2.fragment.notyfikacje;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.TimelineEntry;
import pl.alnedex.mobile2.model.Task;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DateFormats;
import pl.alnedex.mobile2.view.MyNewButton;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Works only inside NotyfikacjeActivity. onActivityCreated casts the host to that type, and later
 * code calls its dialog, styling, back and finish methods.
 */
public class NotyfikacjeMainFragment extends Fragment {

    /**
     * Set in onViewCreated and read in onActivityCreated, which the fragment lifecycle calls
     * afterwards, so bindViews receives the inflated layout.
     */
    private View rootView;
    /**
     * Compared with R.style.LightTheme in applyCardTheme. bindViews overwrites this default with
     * the id resolved for the activity, and any id other than LightTheme gives the dark card
     * colour.
     */
    int themeId = R.style.LightTheme;

    NotyfikacjeActivity activity;

    /**
     * Both flags default to true, so a fragment started without arguments fetches both lists. Once
     * an arguments bundle exists, they take whatever it holds.
     */
    private boolean refreshMessagesOnStart = true;
    private boolean refreshAuthorizationsOnStart = true;

    /**
     * Container that the repository callbacks decorate with a centred progress bar while messages
     * load; setData clears it again.
     */
    private ConstraintLayout messagesList;
    private TextView messagesAllText;
    private ImageView messagesCircle;
    private TextView messagesCircleText;

    /**
     * The five message slots are filled by position in showMessages: slot n shows message n-1, and
     * messages past the fifth get no slot.
     */
    private ViewGroup messageItem1;
    private ImageView messageImportant1;
    private TextView messageTitle1;
    private TextView messageTime1;

    private ViewGroup messageItem2;
    private ImageView messageImportant2;
    private TextView messageTitle2;
    private TextView messageTime2;

    private ViewGroup messageItem3;
    private ImageView messageImportant3;
    private TextView messageTitle3;
    private TextView messageTime3;

    private ViewGroup messageItem4;
    private ImageView messageImportant4;
    private TextView messageTitle4;
    private TextView messageTime4;

    private ViewGroup messageItem5;
    private ImageView messageImportant5;
    private TextView messageTitle5;
    private TextView messageTime5;

    /**
     * Formats authorization timestamps only, in the device's default time zone; message times go
     * through DateFormats instead.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    NavController navController;

    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;

    /**
     * Link to the full authorization list; showAuthorizations shows it only when more than three
     * authorizations exist.
     */
    private TextView authorizationsAllText;

    private ConstraintLayout authorizationsList;

    /**
     * Only the first authorization slot has the progress layout, bar and countdown text. Slots two
     * and three mark a pending task by a stroke alone.
     */
    private ViewGroup authorizationItem1;
    private ConstraintLayout authorizationProgressLayout;
    private ProgressBar authorizationProgressBar;
    private TextView authorizationProgressText;
    private RelativeLayout authorizationImageLayout1;
    private ImageView authorizationImage1;
    private TextView authorizationNumber1;
    private TextView authorizationDescription1;
    private TextView authorizationTime1;

    private ViewGroup authorizationItem2;
    private RelativeLayout authorizationImageLayout2;
    private ImageView authorizationImage2;
    private TextView authorizationNumber2;
    private TextView authorizationDescription2;
    private TextView authorizationTime2;

    private ViewGroup authorizationItem3;
    private RelativeLayout authorizationImageLayout3;
    private ImageView authorizationImage3;
    private TextView authorizationNumber3;
    private TextView authorizationDescription3;
    private TextView authorizationTime3;

    private int remainingSeconds;
    private Calendar calendar;

    /**
     * Replaced in onActivityCreated with R.string.bank_knr before anything is drawn.
     * showAuthorizations compares it with fixed codes to choose the icon colours.
     */
    private String bankCode = "0000";

    /**
     * STARTED is set by the ProgressCountdown constructor and each tick; STOPPED by onFinish and
     * onStop. showAuthorizations reads it to decide whether a running timer must be cancelled
     * before a new one replaces it.
     */
    private enum TimerState {
        STARTED, STOPPED
    }
    private TimerState timerState = TimerState.STOPPED;

    /**
     * Holds at most one timer. showAuthorizations replaces it each time it draws a pending first
     * authorization of a timed type, and onStop cancels it.
     */
    private ProgressCountdown countdownTimer = null;

    WaitDialog loadingOverlay;
    AtomicBoolean loadingFlag;

    private MyNewButton activateButton;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Kept so showActivationDialog builds a new dialog only when none is showing, which stops
     * repeated taps from stacking dialogs.
     */
    private Dialog dialog;

    /**
     * Read from the "torefresh" argument. While true, every drawing of a pending first
     * authorization also navigates to its details screen.
     */
    private boolean openDetailsOnRefresh = false;

    /**
     * Inflates with attachToRoot false because the fragment manager adds the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notyfikacje_main, container, false);
        return view;
    }

    /**
     * Handles only request code 3; other codes fall through the switch and do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // On a grant this refetches the message list with a host whose setData matches
        // loadNotifications. Its refresh is empty, so no centred progress bar is added for this
        // fetch.
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    App.component.repository().fetchMessageList(new ScreenHost<String>() {
                        @Override
                        public Customer getUser() {
                            return null;
                        }
                        @Override
                        public void setData(String data) {
                            App.component.clock().removeProgressBars(messagesList);
                            // The redraw needs both the callback data and the session's last
                            // response to equal "OK", ignoring case. Any other result leaves the
                            // cards as they were, with only the progress bars removed.
                            if(data.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")){
                                showMessages();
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

                        }
                        @Override
                        public ViewGroup getContainer() {
                            return null;
                        }
                        // Returns false, while the host in loadNotifications returns its
                        // showAnimation flag.
                        @Override
                        public boolean isActive() {
                            return false;
                        }
                        @Override
                        public AppCompatActivity getHostActivity() {
                            return activity;
                        }
                    });
                }
                else{
                    // Reached when grantResults is empty or its first entry is not
                    // PERMISSION_GRANTED; nothing is fetched in that case.
                    Toast.makeText(getActivity(),"Brak dostępu",Toast.LENGTH_LONG).show();
                }
            }
        }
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

    /**
     * Does all setup in a fixed order: time zone, host activity, wait dialog, bank code, view
     * binding, button state, arguments, then the two list loads.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every step shares one try block. An exception, such as a host that is not
        // NotyfikacjeActivity, skips all later steps and is only printed, leaving the screen
        // partly set up.
        try {
            calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeZone(tz);

            // Must run before bindViews, which needs the activity to find the nav controller and
            // resolve the theme id.
            activity = (NotyfikacjeActivity) getActivity();

            loadingOverlay = new WaitDialog(activity, App.component.clock().resolveThemeResId(activity));
            loadingFlag = new AtomicBoolean(true);

            // Read before any drawing, because showAuthorizations uses it for colour choices
            // whether it runs from the cache or from a callback.
            bankCode = getResources().getString(R.string.bank_knr);

            // Runs before updateActivateButton and the loads, since both use the view fields it
            // assigns.
            bindViews(rootView);
            updateActivateButton();

            // Bundle.getBoolean returns false for a missing key. Passing an arguments bundle
            // without these keys therefore turns both refreshes off and relies on the cached lists
            // when they are not empty.
            if (getArguments() != null) {
                refreshMessagesOnStart = getArguments().getBoolean("odswiezWiadomosci");
                refreshAuthorizationsOnStart = getArguments().getBoolean("odswiezAutoryzacje");
                openDetailsOnRefresh = getArguments().getBoolean("torefresh");
            }

            // Authorizations are fetched when requested or when the cache is empty. A non-empty
            // cache is drawn only for a mobile-authorized customer. Example: flag false, two
            // cached tasks, customer not authorized: nothing is drawn, and the activate button set
            // up earlier stays visible.
            if (refreshAuthorizationsOnStart || App.component.app().findActiveItem().getAuthorizations().size() < 1) {
                loadAuthorizations();
            }
            else {
                if(App.component.app().findActiveItem().isMobileAuthorized()) {
                    showAuthorizations();
                }
            }

            // Messages follow the same rule without an authorization check: refresh when requested
            // or when empty, otherwise draw the cache at once.
            if (refreshMessagesOnStart || App.component.app().findActiveItem().getMessages().size() < 1) {
                loadNotifications(true);
            }
            else {
                showMessages();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the timer stopped and cancels it so no tick updates the bar while the screen is
     * stopped. The next showAuthorizations starts a new timer from the time then remaining.
     */
    @Override
    public void onStop() {
        super.onStop();
        timerState = TimerState.STOPPED;
        if(countdownTimer != null)
            countdownTimer.cancel();
    }

    /**
     * Looks up each view once and keeps it in a field. Every card starts INVISIBLE, which keeps
     * its space in the layout, and the show methods reveal only the slots they fill.
     */
    private void bindViews(View view) {

        // The controller comes from the activity's nav host id, not this fragment's view, so
        // R.id.my_nav_host_notyfikacje must exist in the activity layout.
        navController = Navigation.findNavController(activity, R.id.my_nav_host_notyfikacje);

        themeId = R.style.LightTheme;
        // Only this resolved value counts. It must equal R.style.LightTheme exactly for cards to
        // use light colours.
        themeId = App.component.clock().resolveThemeResId(activity);

        toolbarImage = (ImageView) view.findViewById(R.id.new_toolbar_image);
        toolbarText = (TextView) view.findViewById(R.id.new_toolbar_text);
        toolbarMenu = (FrameLayout) view.findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // The handler clears the swipe indicator right after starting both fetches, without
        // waiting for them. Loading is then shown by the centred bars that the hosts' refresh
        // callbacks add.
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadNotifications(true);
                loadAuthorizations();
                swipeRefresh.setRefreshing(false);
            }
        });

        authorizationsAllText = (TextView) view.findViewById(R.id.autoryzacja_mobilna_wszystkie);
        // Both "all" links take the accent colour from ThemeColors, so they follow the current
        // theme instead of the layout's colour.
        authorizationsAllText.setTextColor(ThemeColors.getInstance().getAccentColor());
        activateButton = (MyNewButton) view.findViewById(R.id.autoryzacja_mobilna_button);

        authorizationsList = (ConstraintLayout) view.findViewById(R.id.autoryzacje_lista);

        // All slots share the same child ids, so each lookup goes through the slot's ViewGroup
        // rather than the root view.
        authorizationItem1 = (ViewGroup) view.findViewById(R.id.autoryzacja_list_item_1);
        authorizationItem1.setVisibility(View.INVISIBLE);
        authorizationProgressLayout = authorizationItem1.findViewById(R.id.autoryzacja_progress_cl);
        authorizationProgressBar = authorizationItem1.findViewById(R.id.autoryzacja_progress);
        // Builds a two-stop gradient from the accent colour to a brightened accent for the bar.
        // The bar's drawable must be a LayerDrawable whose layer 1 is a RotateDrawable around a
        // GradientDrawable; any other structure throws ClassCastException, which onActivityCreated
        // only prints.
        int[] colors = {ThemeColors.getInstance().getAccentColor(), App.component.clock().brightenColorValue(ThemeColors.getInstance().getAccentColor())};
        LayerDrawable gradientProgressDrawable = (LayerDrawable) authorizationProgressBar.getProgressDrawable();
        gradientProgressDrawable.getDrawable(0);
        RotateDrawable progressDrawableFG = (RotateDrawable) gradientProgressDrawable.getDrawable(1);
        GradientDrawable gdfg = (GradientDrawable) progressDrawableFG.getDrawable();
        gdfg.setColors(colors);
        authorizationProgressText = authorizationItem1.findViewById(R.id.autoryzacja_progress_text);
        authorizationImageLayout1 = (RelativeLayout) authorizationItem1.findViewById(R.id.autoryzacja_image_cl);
        authorizationImage1 = (ImageView) authorizationItem1.findViewById(R.id.autoryzacja_image);
        authorizationNumber1 = (TextView) authorizationItem1.findViewById(R.id.autoryzacja_numer_operacji);
        authorizationDescription1 = (TextView) authorizationItem1.findViewById(R.id.autoryzacja_opis);
        authorizationTime1 = (TextView) authorizationItem1.findViewById(R.id.autoryzacja_czas);

        authorizationItem2 = (ViewGroup) view.findViewById(R.id.autoryzacja_list_item_2);
        authorizationItem2.setVisibility(View.INVISIBLE);
        authorizationImageLayout2 = (RelativeLayout) authorizationItem2.findViewById(R.id.autoryzacja_image_cl);
        authorizationImage2 = (ImageView) authorizationItem2.findViewById(R.id.autoryzacja_image);
        authorizationNumber2 = (TextView) authorizationItem2.findViewById(R.id.autoryzacja_numer_operacji);
        authorizationDescription2 = (TextView) authorizationItem2.findViewById(R.id.autoryzacja_opis);
        authorizationTime2 = (TextView) authorizationItem2.findViewById(R.id.autoryzacja_czas);

        authorizationItem3 = (ViewGroup) view.findViewById(R.id.autoryzacja_list_item_3);
        authorizationItem3.setVisibility(View.INVISIBLE);
        authorizationImageLayout3 = (RelativeLayout) authorizationItem3.findViewById(R.id.autoryzacja_image_cl);
        authorizationImage3 = (ImageView) authorizationItem3.findViewById(R.id.autoryzacja_image);
        authorizationNumber3 = (TextView) authorizationItem3.findViewById(R.id.autoryzacja_numer_operacji);
        authorizationDescription3 = (TextView) authorizationItem3.findViewById(R.id.autoryzacja_opis);
        authorizationTime3 = (TextView) authorizationItem3.findViewById(R.id.autoryzacja_czas);

        messagesAllText = (TextView) view.findViewById(R.id.wiadomosc_wszystkie);
        messagesAllText.setTextColor(ThemeColors.getInstance().getAccentColor());
        messagesCircle = (ImageView) view.findViewById(R.id.wiadomosc_wszystkie_circle);
        // The unread badge and its count start hidden; updateUnreadBadge shows them when at least
        // one message is unread.
        messagesCircle.setVisibility(View.INVISIBLE);
        messagesCircleText = (TextView) view.findViewById(R.id.wiadomosc_wszystkie_circle_text);
        messagesCircleText.setVisibility(View.INVISIBLE);

        messagesList = (ConstraintLayout) view.findViewById(R.id.wiadomosci_lista);

        // Each message slot starts INVISIBLE and is revealed by showMessages, either for a message
        // at its index or, for slot one, as the empty-list card.
        messageItem1 = (ViewGroup) view.findViewById(R.id.wiadomosc_list_item_1);
        messageItem1.setVisibility(View.INVISIBLE);
        messageImportant1 = (ImageView) messageItem1.findViewById(R.id.wiadomosc_wazna);
        messageTitle1 = (TextView) messageItem1.findViewById(R.id.wiadomosc_tytul);
        messageTime1 = (TextView) messageItem1.findViewById(R.id.wiadomosc_czas);
        messageItem2 = (ViewGroup) view.findViewById(R.id.wiadomosc_list_item_2);
        messageItem2.setVisibility(View.INVISIBLE);
        messageImportant2 = (ImageView) messageItem2.findViewById(R.id.wiadomosc_wazna);
        messageTitle2 = (TextView) messageItem2.findViewById(R.id.wiadomosc_tytul);
        messageTime2 = (TextView) messageItem2.findViewById(R.id.wiadomosc_czas);
        messageItem3 = (ViewGroup) view.findViewById(R.id.wiadomosc_list_item_3);
        messageItem3.setVisibility(View.INVISIBLE);
        messageImportant3 = (ImageView) messageItem3.findViewById(R.id.wiadomosc_wazna);
        messageTitle3 = (TextView) messageItem3.findViewById(R.id.wiadomosc_tytul);
        messageTime3 = (TextView) messageItem3.findViewById(R.id.wiadomosc_czas);
        messageItem4 = (ViewGroup) view.findViewById(R.id.wiadomosc_list_item_4);
        messageItem4.setVisibility(View.INVISIBLE);
        messageImportant4 = (ImageView) messageItem4.findViewById(R.id.wiadomosc_wazna);
        messageTitle4 = (TextView) messageItem4.findViewById(R.id.wiadomosc_tytul);
        messageTime4 = (TextView) messageItem4.findViewById(R.id.wiadomosc_czas);
        messageItem5 = (ViewGroup) view.findViewById(R.id.wiadomosc_list_item_5);
        messageItem5.setVisibility(View.INVISIBLE);
        messageImportant5 = (ImageView) messageItem5.findViewById(R.id.wiadomosc_wazna);
        messageTitle5 = (TextView) messageItem5.findViewById(R.id.wiadomosc_tytul);
        messageTime5 = (TextView) messageItem5.findViewById(R.id.wiadomosc_czas);

    }

    /**
     * Sets the title and hides the toolbar menu. The toolbar image then works as a back button
     * that calls the activity's onBackPressed.
     */
    private void setupToolbar() {
        toolbarText.setText(getString(R.string.powiadomienia));
        toolbarMenu.setVisibility(View.GONE);

        // Tints the back icon with the accent colour; the layout must give this image a drawable.
        Drawable img_prev = toolbarImage.getDrawable();
        DrawableCompat.setTint(img_prev, ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener((v) -> onToolbarBack(v));
    }

    /**
     * Paints a card's background white for the light theme and #313131 for any other theme id.
     * Only ShapeDrawable, GradientDrawable and ColorDrawable backgrounds are recoloured; other
     * types keep their colour without notice. Callers then cast the same background to
     * GradientDrawable to set the stroke, so cards need GradientDrawable backgrounds.
     */
    private void applyCardTheme(ViewGroup cardView) {

        int colorWhite = Color.parseColor("#ffffff");
        int colorDark = Color.parseColor("#313131");

        int backgroundColorCardView;


        // Both branches check the same three drawable types in the same order and differ only in
        // the colour applied.
        if (themeId == R.style.LightTheme) {

            backgroundColorCardView = colorWhite;

            Drawable backgroundCardviewDrawableLight = cardView.getBackground();

            if (backgroundCardviewDrawableLight instanceof ShapeDrawable) {

                ((ShapeDrawable) backgroundCardviewDrawableLight).getPaint().setColor(backgroundColorCardView);

            } else if (backgroundCardviewDrawableLight instanceof GradientDrawable) {

                ((GradientDrawable) backgroundCardviewDrawableLight).setColor(backgroundColorCardView);

            } else if (backgroundCardviewDrawableLight instanceof ColorDrawable) {

                ((ColorDrawable) backgroundCardviewDrawableLight).setColor(backgroundColorCardView);
            }
        } else {

            backgroundColorCardView = colorDark;

            Drawable backgroundCardviewDrawableDark = cardView.getBackground();

            if (backgroundCardviewDrawableDark instanceof ShapeDrawable) {

                ((ShapeDrawable) backgroundCardviewDrawableDark).getPaint().setColor(backgroundColorCardView);

            } else if (backgroundCardviewDrawableDark instanceof GradientDrawable) {

                ((GradientDrawable) backgroundCardviewDrawableDark).setColor(backgroundColorCardView);

            } else if (backgroundCardviewDrawableDark instanceof ColorDrawable) {

                ((ColorDrawable) backgroundCardviewDrawableDark).setColor(backgroundColorCardView);
            }
        }
    }

    /**
     * Passes the task as a Parcelable under "autoryzacja" with "from" set to "main". Slots two and
     * three and the openDetailsOnRefresh path build the same bundle inline.
     */
    private void openAuthorizationDetails(Task item, View view) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("autoryzacja", item);
        bundle.putString("from", "main");
        navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeAutoryzacjaSzczegolyFragment, bundle);
    }

    /**
     * Click handler for the activate button. It skips building when a dialog from an earlier tap
     * is still showing.
     */
    private void showActivationDialog(View v) {
        if(dialog == null || !dialog.isShowing()) {

            // The activity builds the dialog content from the message and the two button labels,
            // AppUtils turns it into a Dialog, and activity.styleDialog styles each new dialog.
            dialog = AppUtils.createAlertDialog(activity.createMobileAuthDialog(getString(R.string.aby_kontynuowac_aktywuj_autoryzacje),
                    getString(R.string.zamknij),
                    getString(R.string.aktywuj)));

            activity.styleDialog(dialog);
        }
    }

    /**
     * For a customer without mobile authorization, shows the activate button and sets all three
     * authorization slots to GONE, which also removes their space. For an authorized customer,
     * only the button is hidden, and the slots stay INVISIBLE until showAuthorizations fills them.
     */
    private void updateActivateButton()
    {
        if(!App.component.app().findActiveItem().isMobileAuthorized()) {
            activateButton.setVisibility(View.VISIBLE);
            activateButton.setOnClickListener((v) -> showActivationDialog(v));
            authorizationItem1.setVisibility(View.GONE);
            authorizationItem2.setVisibility(View.GONE);
            authorizationItem3.setVisibility(View.GONE);
        }
        else
            activateButton.setVisibility(View.GONE);
    }

    private void onToolbarBack(View v) {
        activity.onBackPressed();
    }

    /**
     * Counts unread entries in the active customer's messages and stores the result on the
     * customer as the string "true" or "false". Example: five messages with two unread show a
     * pulsing badge reading 2; with none unread, the badge and its text are hidden.
     */
    private void updateUnreadBadge()
    {
        int unreadTotal = 0;

        for (TimelineEntry entry : App.component.app().findActiveItem().getMessages()) {
            if (!entry.isRead()) {
                unreadTotal++;
            }
        }

        Customer mUser = App.component.app().findActiveItem();

        if (unreadTotal > 0) {

            mUser.setUnreadFlag("true");

            messagesCircle.setVisibility(View.VISIBLE);
            // The pulse animation restarts on every call that finds unread messages.
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.pulse2);
            messagesCircle.startAnimation(anim);
            messagesCircleText.setVisibility(View.VISIBLE);
            messagesCircleText.setText(String.valueOf(unreadTotal));
        } else {

            mUser.setUnreadFlag("false");

            messagesCircle.setVisibility(View.INVISIBLE);
            messagesCircleText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * First refreshes the badge and wires the "all" link. It then resets slots two to five to
     * INVISIBLE so that a shorter list than last time leaves no stale cards. Slot one is always
     * redrawn, either with the first message or as the empty-list card.
     */
    private void showMessages() {

        updateUnreadBadge();

        messagesAllText.setVisibility(View.VISIBLE);
        messagesAllText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeWiadomosciFragment);
            }
        });

        messageItem2.setVisibility(View.INVISIBLE);
        messageItem3.setVisibility(View.INVISIBLE);
        messageItem4.setVisibility(View.INVISIBLE);
        messageItem5.setVisibility(View.INVISIBLE);
        // Each pass fills the slot matching i, for i from 0 to 4. With seven messages, passes 5
        // and 6 match no branch and draw nothing. An exception in any slot stops the rest of the
        // loop and is only printed.
        if (App.component.app().findActiveItem().getMessages().size() >= 1) {
            try {
                for (int i = 0; i < App.component.app().findActiveItem().getMessages().size(); i++) {
                    // Slot one: an unread message gets a 3-pixel accent stroke and a bold accent
                    // title. A read one gets a zero-width stroke and normal weight.
                    if (i == 0) {

                        messageItem1.setVisibility(View.VISIBLE);
                        applyCardTheme(messageItem1);
                        if (!App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            ((GradientDrawable) messageItem1.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                            messageTitle1.setTypeface(Typeface.create(messageTitle1.getTypeface(), Typeface.BOLD));
                            messageTitle1.setTextColor(ThemeColors.getInstance().getAccentColor());
                        } else {
                            ((GradientDrawable) messageItem1.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());
                            messageTitle1.setTypeface(Typeface.create(messageTitle1.getTypeface(), Typeface.NORMAL));
                        }
                        // The important marker shows only when a message is both important and
                        // unread; otherwise it is GONE and takes no space.
                        if (App.component.app().findActiveItem().getMessages().get(i).isImportant() && !App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            messageImportant1.setVisibility(View.VISIBLE);
                        } else {
                            messageImportant1.setVisibility(View.GONE);
                        }
                        // With a null date the time text is not touched, so it keeps what the
                        // layout or an earlier drawing put there.
                        if (App.component.app().findActiveItem().getMessages().get(i).getDate() != null) {
                            messageTime1.setText(DateFormats.formatDate(App.component.app().findActiveItem().getMessages().get(i).getDate()));
                        }
                        messageTitle1.setText(App.component.app().findActiveItem().getMessages().get(i).getTitle());

                        // The listener looks up index 0 when clicked, so it opens whatever message
                        // is first in the list at that moment.
                        messageItem1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("wiadomosc", App.component.app().findActiveItem().getMessages().get(0));
                                bundle.putString("from", "main");
                                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeWiadomoscSzczegolyFragment, bundle);
                            }
                        });
                    }
                    else if (i == 1) {
                        // Slot two repeats slot one's styling for message 1; its listener reads
                        // index 1 at click time.
                        messageItem2.setVisibility(View.VISIBLE);
                        applyCardTheme(messageItem2);
                        if (!App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            ((GradientDrawable) messageItem2.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                            messageTitle2.setTypeface(Typeface.create(messageTitle2.getTypeface(), Typeface.BOLD));
                            messageTitle2.setTextColor(ThemeColors.getInstance().getAccentColor());
                        } else {
                            ((GradientDrawable) messageItem2.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());
                            messageTitle2.setTypeface(Typeface.create(messageTitle2.getTypeface(), Typeface.NORMAL));
                        }
                        if (App.component.app().findActiveItem().getMessages().get(i).isImportant() && !App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            messageImportant2.setVisibility(View.VISIBLE);
                        } else {
                            messageImportant2.setVisibility(View.GONE);
                        }
                        if (App.component.app().findActiveItem().getMessages().get(i).getDate() != null) {
                            messageTime2.setText(DateFormats.formatDate(App.component.app().findActiveItem().getMessages().get(i).getDate()));
                        }
                        messageTitle2.setText(App.component.app().findActiveItem().getMessages().get(i).getTitle());

                        messageItem2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("wiadomosc", App.component.app().findActiveItem().getMessages().get(1));
                                bundle.putString("from", "main");
                                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeWiadomoscSzczegolyFragment, bundle);
                            }
                        });
                    }
                    else if (i == 2) {
                        // Slot three repeats the same styling for message 2 and opens index 2 on
                        // click.
                        messageItem3.setVisibility(View.VISIBLE);
                        applyCardTheme(messageItem3);
                        if (!App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            ((GradientDrawable) messageItem3.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                            messageTitle3.setTypeface(Typeface.create(messageTitle3.getTypeface(), Typeface.BOLD));
                            messageTitle3.setTextColor(ThemeColors.getInstance().getAccentColor());
                        } else {
                            ((GradientDrawable) messageItem3.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());
                            messageTitle3.setTypeface(Typeface.create(messageTitle3.getTypeface(), Typeface.NORMAL));
                        }
                        if (App.component.app().findActiveItem().getMessages().get(i).isImportant() && !App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            messageImportant3.setVisibility(View.VISIBLE);
                        } else {
                            messageImportant3.setVisibility(View.GONE);
                        }
                        if (App.component.app().findActiveItem().getMessages().get(i).getDate() != null) {
                            messageTime3.setText(DateFormats.formatDate(App.component.app().findActiveItem().getMessages().get(i).getDate()));
                        }
                        messageTitle3.setText(App.component.app().findActiveItem().getMessages().get(i).getTitle());

                        messageItem3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("wiadomosc", App.component.app().findActiveItem().getMessages().get(2));
                                bundle.putString("from", "main");
                                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeWiadomoscSzczegolyFragment, bundle);
                            }
                        });
                    }
                    else if (i == 3) {
                        // Slot four draws message 3 with the same read, important and date rules
                        // and opens index 3 on click.
                        messageItem4.setVisibility(View.VISIBLE);
                        applyCardTheme(messageItem4);
                        if (!App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            ((GradientDrawable) messageItem4.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                            messageTitle4.setTypeface(Typeface.create(messageTitle4.getTypeface(), Typeface.BOLD));
                            messageTitle4.setTextColor(ThemeColors.getInstance().getAccentColor());
                        } else {
                            ((GradientDrawable) messageItem4.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());
                            messageTitle4.setTypeface(Typeface.create(messageTitle4.getTypeface(), Typeface.NORMAL));
                        }
                        if (App.component.app().findActiveItem().getMessages().get(i).isImportant() && !App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            messageImportant4.setVisibility(View.VISIBLE);
                        } else {
                            messageImportant4.setVisibility(View.GONE);
                        }
                        if (App.component.app().findActiveItem().getMessages().get(i).getDate() != null) {
                            messageTime4.setText(DateFormats.formatDate(App.component.app().findActiveItem().getMessages().get(i).getDate()));
                        }
                        messageTitle4.setText(App.component.app().findActiveItem().getMessages().get(i).getTitle());

                        messageItem4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("wiadomosc", App.component.app().findActiveItem().getMessages().get(3));
                                bundle.putString("from", "main");
                                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeWiadomoscSzczegolyFragment, bundle);
                            }
                        });
                    }
                    else if (i == 4) {
                        // Slot five draws message 4, the last one the screen has room for, and
                        // opens index 4 on click.
                        messageItem5.setVisibility(View.VISIBLE);
                        applyCardTheme(messageItem5);
                        if (!App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            ((GradientDrawable) messageItem5.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                            messageTitle5.setTypeface(Typeface.create(messageTitle5.getTypeface(), Typeface.BOLD));
                            messageTitle5.setTextColor(ThemeColors.getInstance().getAccentColor());
                        } else {
                            ((GradientDrawable) messageItem5.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());
                            messageTitle5.setTypeface(Typeface.create(messageTitle5.getTypeface(), Typeface.NORMAL));
                        }
                        if (App.component.app().findActiveItem().getMessages().get(i).isImportant() && !App.component.app().findActiveItem().getMessages().get(i).isRead()) {
                            messageImportant5.setVisibility(View.VISIBLE);
                        } else {
                            messageImportant5.setVisibility(View.GONE);
                        }
                        if (App.component.app().findActiveItem().getMessages().get(i).getDate() != null) {
                            messageTime5.setText(DateFormats.formatDate(App.component.app().findActiveItem().getMessages().get(i).getDate()));
                        }
                        messageTitle5.setText(App.component.app().findActiveItem().getMessages().get(i).getTitle());

                        messageItem5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("wiadomosc", App.component.app().findActiveItem().getMessages().get(4));
                                bundle.putString("from", "main");
                                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeWiadomoscSzczegolyFragment, bundle);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Empty list: slot one is shown with an accent stroke and a bold accent title, and its
            // time line is set to GONE. Its title text is not set here, so it keeps the layout's
            // or an earlier drawing's text.
            messageItem1.setVisibility(View.VISIBLE);
            applyCardTheme(messageItem1);
            ((GradientDrawable) messageItem1.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
            messageTitle1.setTypeface(Typeface.create(messageTitle1.getTypeface(), Typeface.BOLD));
            messageTitle1.setTextColor(ThemeColors.getInstance().getAccentColor());
            messageItem1.setVisibility(View.VISIBLE);
            messageTime1.setVisibility(View.GONE);
        }

    }

    /**
     * The showAnimation flag decides whether refresh adds a centred progress bar to the message
     * list, and isActive returns the same flag. setData removes the bars and redraws only when
     * both results are "OK". Every call in this class passes true.
     */
    private void loadNotifications(boolean showAnimation) {

        App.component.repository().fetchMessageList(new ScreenHost<String>() {

            @Override
            public Customer getUser() {
                return null;
            }
            @Override
            public void setData(String data) {
                // The bars are removed before the result check, so a failed fetch also clears the
                // loading indicator.
                App.component.clock().removeProgressBars(messagesList);
                if(data.equalsIgnoreCase("OK") && App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")){
                    showMessages();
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
                if (showAnimation) {
                    App.component.clock().addCenteredProgressBar(messagesList);
                }
            }
            @Override
            public ViewGroup getContainer() {
                return null;
            }
            @Override
            public boolean isActive() {
                return showAnimation;
            }
            @Override
            public AppCompatActivity getHostActivity() {
                return activity;
            }
        });

    }

    /**
     * Uses a raw ScreenHost, so setData receives an Object and ignores it. The redraw depends only
     * on the session's last response being "OK" and the customer being mobile-authorized. An
     * exception while starting the fetch finishes the whole activity.
     */
    private void loadAuthorizations() {
        try {
            App.component.repository().fetchAuthorizations(new ScreenHost() {
                @Override
                public Customer getUser() {
                    return null;
                }
                @Override
                public void setData(Object data) {
                    App.component.clock().removeProgressBars(authorizationsList);
                    if(App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK") && App.component.app().findActiveItem().isMobileAuthorized()) {
                        showAuthorizations();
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
                    // Unlike loadNotifications, this always adds the centred bar, since it has no
                    // flag controlling the animation.
                    App.component.clock().addCenteredProgressBar(authorizationsList);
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
                    return activity;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            activity.finish();
        }
    }

    /**
     * Draws up to three authorization slots from the active customer's list and picks icon colours
     * from bankCode and the dark-mode setting. For a pending first task it may also start the
     * countdown and open the details screen.
     */
    private void showAuthorizations() {

        // The "all" link appears only when there are more than three authorizations, matching the
        // three slots. With exactly three it is GONE.
        if(App.component.app().findActiveItem().getAuthorizations().size() > 3){
            authorizationsAllText.setVisibility(View.VISIBLE);
            authorizationsAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeAutoryzacjeFragment);
                }
            });
        }
        else{
            authorizationsAllText.setVisibility(View.GONE);
        }

        if (App.component.app().findActiveItem().getAuthorizations().size() >= 1) {

            try {

                // Starts with a red rejected-icon colour and a black accepted-icon colour. Any
                // code other than 8762 and 8769 switches the accepted colour to accent, and codes
                // 9511, 9206 and 8149 then override both. Example: 9206 gives accent for rejected
                // icons and the theme text colour for accepted ones; 8762 keeps red and black.
                int commissionLabelColor = Color.parseColor("#E65151");
                int feeLabelColor = Color.BLACK;

                if (!bankCode.equalsIgnoreCase("8762") && !bankCode.equalsIgnoreCase("8769")) {
                    commissionLabelColor = Color.parseColor("#E65151");
                    feeLabelColor = ThemeColors.getInstance().getAccentColor();
                }
                if (bankCode.equalsIgnoreCase("9511")) {
                    commissionLabelColor = ThemeColors.getInstance().getAccentColor();
                    feeLabelColor = Color.BLACK;
                }
                if (bankCode.equalsIgnoreCase("9206")) {
                    commissionLabelColor = ThemeColors.getInstance().getAccentColor();
                    feeLabelColor = ThemeColors.getInstance().getTextColor();
                }
                if (bankCode.equalsIgnoreCase("8149")) {
                    commissionLabelColor = Color.parseColor("#f39200");
                    feeLabelColor = ThemeColors.getInstance().getAccentColor();
                }

                int backgroundColorLight = Color.parseColor("#F3F5F8");
                int backgroundColorDark = Color.parseColor("#3c3c3c");
                int backgroundColor;

                // The background is dark when the stored setting is "true", or when it is empty
                // and the system is in dark mode; any other value gives light. It only feeds the
                // icon-circle blend below.
                String nightModeFlag = App.component.clock().getDarkModeSetting();

                if ((nightModeFlag.equals("") && App.component.clock().isSystemDarkMode(activity)) || nightModeFlag.equals("true")) {
                    backgroundColor = backgroundColorDark;
                } else {
                    backgroundColor = backgroundColorLight;
                }

                // The loop walks the whole list, but only indices 0 to 2 match a slot.
                for (int i = 0; i < App.component.app().findActiveItem().getAuthorizations().size(); i++) {

                    if (i == 0) {

                        Task task = App.component.app().findActiveItem().getAuthorizations().get(i);
                        // the fields of the authorization data are separated by character 25; index 8 holds the operation number
                        String[] splittedTemp2 = task.getContent().split(Character.toString((char)25));

                        applyCardTheme(authorizationItem1);

                        // Pending first task: accent stroke, the icon replaced by the progress
                        // layout, and a countdown for the timed types. Other types show the
                        // progress layout without a timer.
                        if (task.isPending()) {

                            ((GradientDrawable) authorizationItem1.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                            authorizationImageLayout1.setVisibility(View.INVISIBLE);
                            authorizationProgressLayout.setVisibility(View.VISIBLE);

                            try {
                                // The timed types include 70 and 71, which the label code below
                                // handles in their own branch.
                                if (task.getType() == 10 || task.getType() == 11 || task.getType() == 12 || task.getType() == 13 || task.getType() == 14 || task.getType() == 15 || task.getType() == 16 || task.getType() == 17 || task.getType() == 70 || task.getType() == 71 || task.getType() == 98 || task.getType() == 99) {

                                    // time left = validity minus the time elapsed since the authorizations were fetched
                                    long timerLeftMiliseconds = (task.getTimeoutMillis()) - (System.currentTimeMillis() - App.component.app().getLastSyncTime());
                                    // Example: a 120000 ms validity synced 30000 ms ago leaves
                                    // 90000 ms. The bar is set to max minus 90, and a 90-second
                                    // timer starts. If nothing is left, no timer starts and the
                                    // card stays pending until the next drawing.
                                    remainingSeconds = (int) timerLeftMiliseconds / 1000;

                                    if(timerLeftMiliseconds > 0) {
                                        // Both states restart from the newly computed time.
                                        // STARTED first cancels the running timer so that two
                                        // timers never update the same bar. A null field means no
                                        // timer has been created yet.
                                        if (countdownTimer != null) {
                                            if (timerState == TimerState.STARTED) {
                                                countdownTimer.cancel();
                                                int progressUpdate = (int) (timerLeftMiliseconds / 1000);
                                                authorizationProgressBar.setProgress(authorizationProgressBar.getMax() - progressUpdate);
                                                countdownTimer = new ProgressCountdown(timerLeftMiliseconds);
                                                countdownTimer.start();
                                            } else if (timerState == TimerState.STOPPED) {
                                                int progressUpdate = (int) (timerLeftMiliseconds / 1000);
                                                authorizationProgressBar.setProgress(authorizationProgressBar.getMax() - progressUpdate);
                                                countdownTimer = new ProgressCountdown(timerLeftMiliseconds);
                                                countdownTimer.start();
                                            }
                                        } else {
                                            try {
                                                countdownTimer = new ProgressCountdown(timerLeftMiliseconds);
                                                countdownTimer.start();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } catch(Exception e){

                            }

                            // Opens the details screen as soon as the pending card is drawn. This
                            // repeats on every drawing while the flag stays true.
                            if(openDetailsOnRefresh){
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("autoryzacja", task);
                                bundle.putString("from", "main");
                                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeAutoryzacjaSzczegolyFragment, bundle);
                            }
                        }
                        else {

                            // Non-pending first task: shows the icon, hides the progress layout
                            // and removes the stroke. Accepted tasks get the OK icon in the
                            // accepted colour; others get the NOK icon in the rejected colour.
                            authorizationImageLayout1.setVisibility(View.VISIBLE);
                            authorizationProgressLayout.setVisibility(View.GONE);
                            ((GradientDrawable) authorizationItem1.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());

                            if (task.isAccepted()) {

                                // A ratio of 0.95 takes 95% of backgroundColor and 5% of the icon
                                // colour, giving a faint tint. Example: black on light #F3F5F8
                                // gives about 231, 233, 236 per channel.
                                int iconBackgroundColor = ColorUtils.blendARGB(feeLabelColor, backgroundColor, 0.95f);
                                authorizationImage1.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_ok, activity.getApplicationContext().getTheme()));
                                DrawableCompat.setTint(authorizationImage1.getDrawable(), feeLabelColor);
                                ((GradientDrawable) authorizationImageLayout1.getBackground()).setColor(iconBackgroundColor);
                            }
                            else {

                                int iconBackgroundColor = ColorUtils.blendARGB(commissionLabelColor, backgroundColor, 0.95f);
                                authorizationImage1.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
                                DrawableCompat.setTint(authorizationImage1.getDrawable(), commissionLabelColor);
                                ((GradientDrawable) authorizationImageLayout1.getBackground()).setColor(iconBackgroundColor);
                            }
                        }

                        // The timestamp is passed to Date, which reads it as milliseconds since
                        // the epoch, and formatted with the shared yyyy-MM-dd HH:mm:ss pattern.
                        String temp = this.dateFormat.format(new Date(task.getTimestamp() * 1));
                        authorizationTime1.setText(temp);

                        try {

                            // For the listed types, the label is R.string.operacja_nr plus content
                            // field 8 when that field has at most 10 characters. Example: "123456"
                            // gives the number text followed by 123456. A longer field, or content
                            // with fewer than nine fields, gets the plain R.string.operacja label.
                            if (task.getType() == 10 || task.getType() == 11 || task.getType() == 12 || task.getType() == 13 || task.getType() == 14 || task.getType() == 15 || task.getType() == 16 || task.getType() == 17 || task.getType() == 98 || task.getType() == 99) {
                                try {
                                    if (splittedTemp2[8].length() <= 10) {
                                        authorizationNumber1.setText(getString(R.string.operacja_nr) + " " + splittedTemp2[8]);
                                    } else {
                                        authorizationNumber1.setText(getString(R.string.operacja));
                                    }
                                } catch (Exception ec) {
                                    authorizationNumber1.setText(getString(R.string.operacja));
                                }
                                authorizationDescription1.setText(task.getDescription());
                            } else if (task.getType() == 70 || task.getType() == 71) {
                                authorizationNumber1.setText(getString(R.string.operacja_w_bankomacie));
                                authorizationDescription1.setText(task.getDescription());
                            }
                            else{
                                try {
                                    if (splittedTemp2[8].length() <= 10) {
                                        authorizationNumber1.setText(getString(R.string.operacja_nr) + " " + splittedTemp2[8]);
                                    } else {
                                        authorizationNumber1.setText(getString(R.string.operacja));
                                    }
                                } catch (Exception ec) {
                                    authorizationNumber1.setText(getString(R.string.operacja));
                                }
                                authorizationDescription1.setText(R.string.no_service_orders_message);
                            }

                        } catch (Exception e) {
                            task.setStatus(-1);
                            authorizationNumber1.setVisibility(View.GONE);
                            authorizationDescription1.setText(R.string.no_service_orders_message);
                        }

                        // The lambda captures this slot's task object, so a click opens the task
                        // that was drawn. The message slots instead reread the list on click.
                        authorizationItem1.setOnClickListener((v) -> openAuthorizationDetails(task, v));
                        authorizationItem1.setVisibility(View.VISIBLE);
                    }
                    else if (i == 1) {

                        // Slot two uses the same labels, date and icon colours as slot one. A
                        // pending task gets only the accent stroke, with no progress layout or
                        // timer, and its icon is left unchanged.
                        Task task = App.component.app().findActiveItem().getAuthorizations().get(i);
                        String[] splittedTemp2 = task.getContent().split(Character.toString((char)25));

                        applyCardTheme(authorizationItem2);

                        if (task.isPending()) {

                            ((GradientDrawable) authorizationItem2.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                        }
                        else {

                            ((GradientDrawable) authorizationItem2.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());

                            if (task.isAccepted()) {

                                int iconBackgroundColor = ColorUtils.blendARGB(feeLabelColor, backgroundColor, 0.95f);
                                authorizationImage2.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_ok, activity.getApplicationContext().getTheme()));
                                DrawableCompat.setTint(authorizationImage2.getDrawable(), feeLabelColor);
                                ((GradientDrawable) authorizationImageLayout2.getBackground()).setColor(iconBackgroundColor);
                            }
                            else {

                                int iconBackgroundColor = ColorUtils.blendARGB(commissionLabelColor, backgroundColor, 0.95f);
                                authorizationImage2.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
                                DrawableCompat.setTint(authorizationImage2.getDrawable(), commissionLabelColor);
                                ((GradientDrawable) authorizationImageLayout2.getBackground()).setColor(iconBackgroundColor);
                            }
                        }

                        String temp = this.dateFormat.format(new Date(task.getTimestamp() * 1));
                        authorizationTime2.setText(temp);

                        try {

                            if (task.getType() == 10 || task.getType() == 11 || task.getType() == 12 || task.getType() == 13 || task.getType() == 14 || task.getType() == 15 || task.getType() == 16 || task.getType() == 17 || task.getType() == 98 || task.getType() == 99) {
                                try {
                                    if (splittedTemp2[8].length() <= 10) {
                                        authorizationNumber2.setText(getString(R.string.operacja_nr) + " " + splittedTemp2[8]);
                                    } else {
                                        authorizationNumber2.setText(getString(R.string.operacja));
                                    }
                                } catch (Exception ec) {
                                    authorizationNumber2.setText(getString(R.string.operacja));
                                }
                                authorizationDescription2.setText(task.getDescription());
                            } else if (task.getType() == 70 || task.getType() == 71) {
                                authorizationNumber2.setText(String.valueOf(getString(R.string.operacja_w_bankomacie)));
                                authorizationDescription2.setText(task.getDescription());
                            }
                            else{
                                try {
                                    if (splittedTemp2[8].length() <= 10) {
                                        authorizationNumber2.setText(getString(R.string.operacja_nr) + " " + splittedTemp2[8]);
                                    } else {
                                        authorizationNumber2.setText(getString(R.string.operacja));
                                    }
                                } catch (Exception ec) {
                                    authorizationNumber2.setText(getString(R.string.operacja));
                                }
                                authorizationDescription2.setText(R.string.no_service_orders_message);
                            }

                        } catch (Exception e) {
                            task.setStatus(-1);
                            authorizationNumber2.setVisibility(View.GONE);
                            authorizationDescription2.setText(R.string.no_service_orders_message);
                        }

                        // The anonymous listener captures slot two's task the same way as slot
                        // one's lambda.
                        authorizationItem2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("autoryzacja", task);
                                bundle.putString("from", "main");
                                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeAutoryzacjaSzczegolyFragment, bundle);
                            }
                        });
                        authorizationItem2.setVisibility(View.VISIBLE);
                    }
                    else if (i == 2) {

                        // Slot three repeats slot two's logic for the third authorization,
                        // including its click handler and pending stroke.
                        Task task = App.component.app().findActiveItem().getAuthorizations().get(i);
                        String[] splittedTemp2 = task.getContent().split(Character.toString((char)25));

                        applyCardTheme(authorizationItem3);

                        if (task.isPending()) {

                            ((GradientDrawable) authorizationItem3.getBackground()).setStroke(3, ThemeColors.getInstance().getAccentColor());
                        }
                        else {

                            ((GradientDrawable) authorizationItem3.getBackground()).setStroke(0, ThemeColors.getInstance().getAccentColor());

                            if (task.isAccepted()) {

                                int iconBackgroundColor = ColorUtils.blendARGB(feeLabelColor, backgroundColor, 0.95f);
                                authorizationImage3.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_ok, activity.getApplicationContext().getTheme()));
                                DrawableCompat.setTint(authorizationImage3.getDrawable(), feeLabelColor);
                                ((GradientDrawable) authorizationImageLayout3.getBackground()).setColor(iconBackgroundColor);
                            }
                            else {

                                int iconBackgroundColor = ColorUtils.blendARGB(commissionLabelColor, backgroundColor, 0.95f);
                                authorizationImage3.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_nok, activity.getApplicationContext().getTheme()));
                                DrawableCompat.setTint(authorizationImage3.getDrawable(), commissionLabelColor);
                                ((GradientDrawable) authorizationImageLayout3.getBackground()).setColor(iconBackgroundColor);
                            }
                        }

                        String temp = this.dateFormat.format(new Date(task.getTimestamp() * 1));
                        authorizationTime3.setText(temp);

                        try {

                            if (task.getType() == 10 || task.getType() == 11 || task.getType() == 12 || task.getType() == 13 || task.getType() == 14 || task.getType() == 15 || task.getType() == 16 || task.getType() == 17 || task.getType() == 98 || task.getType() == 99) {
                                try {
                                    if (splittedTemp2[8].length() <= 10) {
                                        authorizationNumber3.setText(getString(R.string.operacja_nr) + " " + splittedTemp2[8]);
                                    } else {
                                        authorizationNumber3.setText(getString(R.string.operacja));
                                    }
                                } catch (Exception ec) {
                                    authorizationNumber3.setText(getString(R.string.operacja));
                                }
                                authorizationDescription3.setText(task.getDescription());
                            } else if (task.getType() == 70 || task.getType() == 71) {
                                authorizationNumber3.setText(String.valueOf(getString(R.string.operacja_w_bankomacie)));
                                authorizationDescription3.setText(task.getDescription());
                            }
                            else{
                                try {
                                    if (splittedTemp2[8].length() <= 10) {
                                        authorizationNumber3.setText(getString(R.string.operacja_nr) + " " + splittedTemp2[8]);
                                    } else {
                                        authorizationNumber3.setText(getString(R.string.operacja));
                                    }
                                } catch (Exception ec) {
                                    authorizationNumber3.setText(getString(R.string.operacja));
                                }
                                authorizationDescription3.setText(R.string.no_service_orders_message);
                            }

                        } catch (Exception e) {
                            task.setStatus(-1);
                            authorizationNumber3.setVisibility(View.GONE);
                            authorizationDescription3.setText(R.string.no_service_orders_message);
                        }

                        authorizationItem3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("autoryzacja", task);
                                bundle.putString("from", "main");
                                navController.navigate(R.id.action_notyfikacjeMainFragment_to_notyfikacjeAutoryzacjaSzczegolyFragment, bundle);
                            }
                        });
                        authorizationItem3.setVisibility(View.VISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // Empty list: slot one is shown with its icon layout and time set to GONE. Its number
            // and description keep the layout's or an earlier drawing's text.
            authorizationItem1.setVisibility(View.VISIBLE);
            authorizationImageLayout1.setVisibility(View.GONE);
            authorizationTime1.setVisibility(View.GONE);
        }
    }

    /**
     * An inner class, so it updates the fragment's progress views and timerState directly. It
     * ticks every 1000 ms, and the constructor marks the state STARTED even before start is
     * called.
     */
    class ProgressCountdown extends CountDownTimer {

        ProgressCountdown(long millisInFuture) {
            super(millisInFuture, 1000);
            timerState = TimerState.STARTED;
        }

        @Override
        public void onFinish() {
            try {
                timerState = TimerState.STOPPED;
                for (Task task : App.component.app().findActiveItem().getAuthorizations()) {
                    task.setPending(false);
                }
                if(App.component.app().findActiveItem().isMobileAuthorized()) {
                    showAuthorizations();
                }
            }catch(Exception e){
                activity.finish();
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {

            try {
                int hours;
                int minutes;
                int seconds;
                timerState = TimerState.STARTED;
                hours = (int) (millisUntilFinished / 1000);
                minutes = hours % 3600 / 60;
                seconds = hours % 3600 % 60;
                int progress = (authorizationProgressBar.getMax() - (authorizationProgressBar.getMax() - hours));
                authorizationProgressBar.setProgress(progress);
                final String time;
                // Single-digit seconds get a leading zero, and minutes are never padded. Only the
                // part within the hour is shown: 3725 s gives 125 after % 3600, displayed as 2:05.
                if (seconds <= 9) {
                    time = String.valueOf(minutes + ":0" + seconds);
                } else {
                    time = String.valueOf(minutes + ":" + seconds);
                }
                authorizationProgressText.setText(time);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

}
