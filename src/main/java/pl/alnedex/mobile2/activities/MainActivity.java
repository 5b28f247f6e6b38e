/*
 * Hosts the main signed-in screen: a navigation graph switched by a five-slot curved bottom bar, a
 * left drawer of shortcuts, and LiveData lists that other screens read through the getters further
 * down. onCreate binds the views, posts the active customer into customerLiveData and only then
 * registers observers, so the customer observer can regroup accounts into three lists and dim tabs
 * that have no data. Repository calls answer through anonymous ScreenHost objects whose setData
 * callbacks update currentCustomer, operatorId and the single dialog slot currentDialog. Push
 * updates, intent extras and operator switches clear the app-wide caches and reload products for
 * the chosen customer. Single sign-on flows split a '#'-separated response into fields, write a
 * self-submitting form page to the cache directory and open it in a custom tab.
 */
package pl.alnedex.mobile2.activities;

import kotlin.NotImplementedError;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.adapter.MarkerListener;
import pl.alnedex.mobile2.adapter.Refreshable;
import pl.alnedex.mobile2.adapter.SimpleCallback;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.DateRange;
import pl.alnedex.mobile2.model.HistoryItem;
import pl.alnedex.mobile2.model.Item;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.Notice;
import pl.alnedex.mobile2.model.Operation;
import pl.alnedex.mobile2.model.Order2;
import pl.alnedex.mobile2.model.Payment2;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.model.Transfer;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.i.MainActivityPresenter;
import pl.alnedex.mobile2.i.MainActivityView;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.service.PushNotificationHandler;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.CurvedBottomNavigationView;
import pl.alnedex.mobile2.utils.DateFormats;
import pl.alnedex.mobile2.utils.LocaleHelper;
import pl.alnedex.mobile2.utils.OperationUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.dialog.InputDialog;
import pl.alnedex.mobile2.utils.dialog.ThreeButtonDialogParams;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * Other screens and dialogs call back into this activity through the implemented interfaces; the
 * overriding methods near the end (onText, onFilter, onModel, the LiveData getters, onReload) are
 * those entry points, so their signatures must stay as the interfaces declare them.
 */
public class MainActivity extends BaseActivity implements
        StringCallback,
        FormCallback,
        MarkerListener,
        LiveDataSource,
        Refreshable {


    /**
     * Customer whose accounts feed the tab lists; onCreate sets it from the active item, the
     * customer observer and the operator-switch methods replace it, and applyDrawerTheme reads its
     * address lines, so it must be non-null before the drawer is themed.
     */
    private Customer currentCustomer;
    /**
     * Snapshot copy of the session's customers, rebuilt by loadOperatorState and selectOperatorAt;
     * restoreOperator searches this list, so one of those two must have filled it first.
     */
    private ArrayList<Customer> operators;

    /**
     * Inflated from the main graph in bindMainViews and installed on navController before any
     * navigate call.
     */
    androidx.navigation.NavGraph navGraph;

    private androidx.navigation.NavController navController;

    /**
     * Shown by the refresh() callbacks of repository hosts and dismissed in their setData, so it
     * covers the time a request is running.
     */
    WaitDialog waitDialog;

    /**
     * Handed to the presenter's view and to the SMS input dialog as their container.
     */
    private FrameLayout dimContainer;
    private Toolbar toolbar;

    /**
     * Small marker above the bottom bar; its x position is set from the bar's contentWidth each
     * time a tab is chosen.
     */
    RelativeLayout indicator;
    CurvedBottomNavigationView bottomBar;
    ImageView fab;

    // nav drawer
    private DrawerLayout drawerLayout;

    /**
     * Drawer sections whose backgrounds applyDrawerTheme paints; all drawer views are looked up in
     * bindDrawerViews.
     */
    private ConstraintLayout drawerMain, drawerHeader, drawerFooter;
    private ImageView drawerClose, drawerAvatar;
    private TextView drawerUserName, successLoginText, errorLoginText;

    private LinearLayout changeProfileItem, kantorItem,
            eodItem, eDokumentyItem, juniorItem, mobileAuthItem,
            messagesItem, settingsItem, aboutItem, blockItem,
            rateItem, logoutItem;

    private ImageView changeProfileIcon, kantorIcon,
            eodIcon, eDokumentyIcon, juniorIcon, mobileAuthIcon, messagesIcon,
            settingsIcon, aboutIcon, blockIcon, rateIcon, logoutIcon;

    private TextView kantorText, eodText, eDokumentyText, juniorText, logoutText;

    /**
     * Posted once in onCreate and handed to loadProducts through getUserLiveData, so the result of
     * a product load arrives in the customer observer in observeLiveData.
     */
    private final MutableLiveData<Customer> customerLiveData = new MutableLiveData<>();
    /**
     * First group from groupByCategory; onBottomItemSelected reads it to allow or refuse the
     * history and transfers tabs, and its size decides the tab alpha.
     */
    private final MutableLiveData<ArrayList<MedicalRecord>> inboxLiveData = new MutableLiveData<>();
    /**
     * Second group from groupByCategory, filled only when the customer observer runs.
     */
    private final MutableLiveData<ArrayList<MedicalRecord>> sentLiveData = new MutableLiveData<>();
    /**
     * Third group from groupByCategory, filled only when the customer observer runs.
     */
    private final MutableLiveData<ArrayList<MedicalRecord>> draftLiveData = new MutableLiveData<>();
    /**
     * Items of the session's bank info; set by the customer observer and again when request 9002
     * returns result code 1.
     */
    private final MutableLiveData<ArrayList<Item>> folderLiveData = new MutableLiveData<>();
    /**
     * Transfers list from the app component, refreshed by the customer observer, by onResume and
     * by result 9006.
     */
    private final MutableLiveData<ArrayList<Transfer>> tagLiveData = new MutableLiveData<>();
    /**
     * Record passed back under the "prod" extra when request 9006 returns result code 1.
     */
    private final MutableLiveData<MedicalRecord> selectedItemLiveData = new MutableLiveData<>();
    /**
     * Record passed back under the "prod" extra when request 9008 returns result code 1.
     */
    private final MutableLiveData<MedicalRecord> resultItemLiveData = new MutableLiveData<>();
    /**
     * Orders list from the app component, refreshed by the customer observer and by onResume.
     */
    private final MutableLiveData<ArrayList<Order2>> contactLiveData = new MutableLiveData<>();
    private final MutableLiveData<ArrayList<Payment2>> paymentsLiveData = new MutableLiveData<>();

    /**
     * The one dialog this activity keeps; most openers check isShowing first so a second dialog is
     * not stacked over a visible one, and the SMS input callbacks read their EditText from it.
     */
    private Dialog currentDialog = null;

    /**
     * Token of the operator that was active before a switch; "-99" only until onCreate reads the
     * active item, and restoreOperator returns to it when a product load answers ERR_AUT1.
     */
    private String operatorId = "-99";

    /**
     * Created in applyDrawerTheme with a view that exposes the application context and
     * dimContainer.
     */
    private MainActivityPresenter presenter;

    /**
     * LiveData hands its current value to a new observer, so the first update timestamp is skipped
     * and only later ones trigger push handling.
     */
    private boolean firstLoad = true;

    /**
     * Built on first use by logoutDialogParams() and reused for each later logout prompt.
     */
    private ThreeButtonDialogParams logoutDialogParams = null;

    private ConfirmDialogParams infoParams = null;

    /**
     * True for two seconds after the first back press on the start destination; a second press
     * inside that window resets the session.
     */
    private boolean exitPending = false;

    /**
     * Count of accounts with at least one smart card, incremented only while handling the
     * goToSmartCard extra in onCreate.
     */
    private int activeSmartCards = 0;

    /**
     * Set from the goToBlikRequest extra in onCreate and consumed in onNewIntent, which opens the
     * request screen once and clears both fields.
     */
    private boolean blikRequestPending = false;
    private String blikRequestId = "";

    com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo = null;

    private InputDialog inputDialog = null;

    private ConfirmDialogParams pushPermissionParams = null;
    private ConfirmDialogParams mobileAuthParams = null;
    private ConfirmDialogParams logoutConfirmParams = null;
    private ConfirmDialogParams disableBeParams = null;

    private String mobileAuthFlag = "false";

    /**
     * Theme resource resolved at creation; onResume compares a fresh resolution against it and
     * restarts the activity when they differ.
     */
    int themeRes = R.style.LightTheme;

    /**
     * The five fields below hold the parts of an SSO response; the redirect page builders read
     * them, and systemName starts as a string resource set in onCreate.
     */
    private String tokenSso = "";
    private String formAction = "";
    private String systemName = "";
    private String userId = "";
    private String pesel = "";

    /**
     * Display width in pixels, read once in onCreate.
     */
    int screenWidth = 0;

    /**
     * Must run after setContentView: it installs the graph before anything navigates, tints the
     * indicator, and binds the drawer last because bindDrawerViews loads the avatar from the
     * active item.
     */
    private void bindMainViews() {
        // The wait dialog takes the same resolved theme as the rest of the screen.
        waitDialog = new WaitDialog(this, App.component.clock().resolveThemeResId(this));

        // The nav controller is found through the host fragment in the layout, then the graph is
        // inflated and set explicitly.
        navController = androidx.navigation.Navigation.findNavController(this, R.id.main_nav_host_fragment);
        navGraph = navController.getNavInflater().inflate(R.navigation.main_graph);
        navController.setGraph(navGraph);

        dimContainer = findViewById(R.id.main_dim_container);
        toolbar = findViewById(R.id.main_activity_toolbar);

        indicator = findViewById(R.id.lin_id);
        // The background is cast to GradientDrawable, so the layout must give the indicator a
        // shape drawable; mutate gives this view its own drawable state so the accent color does
        // not spread to other views sharing the resource.
        GradientDrawable bgShape = (GradientDrawable) indicator.getBackground();
        bgShape.mutate();
        bgShape.setColor(ThemeColors.getInstance().getAccentColor());


        fab = findViewById(R.id.fab);
        bottomBar = findViewById(R.id.customBottomBar);
        drawerLayout = findViewById(R.id.main_activity_drawer_layout);

        // Drawer lookups run after the main views so drawerLayout already exists when listeners
        // are attached later.
        bindDrawerViews();
    }

    /**
     * Looks up every drawer view and sets the exchange-office label; any exception is swallowed,
     * leaving later fields null, and applyDrawerTheme then fails inside the try block of onCreate.
     */
    private void bindDrawerViews() {
        try {
            drawerMain = findViewById(R.id.left_drawer_layout_main);
            drawerHeader = findViewById(R.id.left_drawer_layout_header);
            drawerFooter = findViewById(R.id.left_drawer_layout_footer);
            drawerClose = findViewById(R.id.left_drawer_layout_header_close);

            drawerUserName = findViewById(R.id.left_drawer_layout_header_user_name);
            drawerAvatar = findViewById(R.id.left_drawer_layout_header_avatar);
            // The avatar image comes from the active item's first address line.
            UiHelpers.COMPANION.loadImage(drawerAvatar, App.component.app().findActiveItem().getAddressLine1());

            changeProfileItem = findViewById(R.id.left_drawer_layout_main_change_profile_item);
            changeProfileIcon = findViewById(R.id.left_drawer_layout_main_change_profile_item_image);

            kantorItem = findViewById(R.id.left_drawer_layout_main_kantor_item);
            kantorText = findViewById(R.id.left_drawer_layout_main_kantor_item_text);
            // The label depends on the trimmed systemName compared, ignoring case, with a fixed
            // code; at this point systemName still holds the string resource set in onCreate,
            // because SSO responses overwrite it only later.
            if (systemName.trim().equalsIgnoreCase("9291")) {
                kantorText.setText("Kantor Examplebank");
            } else kantorText.setText(getString(R.string.kantor));
            kantorIcon = findViewById(R.id.left_drawer_layout_main_kantor_item_image);

            eodItem = findViewById(R.id.left_drawer_layout_main_eod_item);
            eodText = findViewById(R.id.left_drawer_layout_main_eod_item_text);
            eodIcon = findViewById(R.id.left_drawer_layout_main_eod_item_image);

            eDokumentyItem = findViewById(R.id.left_drawer_layout_main_e_dokumenty_item);
            eDokumentyText = findViewById(R.id.left_drawer_layout_main_e_dokumenty_item_text);
            eDokumentyIcon = findViewById(R.id.left_drawer_layout_main_e_dokumenty_item_image);

            juniorItem = findViewById(R.id.left_drawer_layout_main_junior_item);
            juniorText = findViewById(R.id.left_drawer_layout_main_junior_item_text);
            juniorIcon = findViewById(R.id.left_drawer_layout_main_junior_item_image);

            mobileAuthItem = findViewById(R.id.left_drawer_layout_main_mobile_autorization_item);
            mobileAuthIcon = findViewById(R.id.left_drawer_layout_main_mobile_autorization_item_image);

            messagesItem = findViewById(R.id.left_drawer_layout_main_messages_item);
            messagesIcon = findViewById(R.id.left_drawer_layout_main_messages_item_image);

            settingsItem = findViewById(R.id.left_drawer_layout_main_settings_item);
            settingsIcon = findViewById(R.id.left_drawer_layout_main_settings_item_image);

            aboutItem = findViewById(R.id.left_drawer_layout_main_about_item);
            aboutIcon = findViewById(R.id.left_drawer_layout_main_about_item_image);

            blockItem = findViewById(R.id.left_drawer_layout_main_zablokuj_item);
            blockIcon = findViewById(R.id.left_drawer_layout_main_zablokuj_item_image);

            rateItem = findViewById(R.id.left_drawer_layout_main_ocen_item);
            rateIcon = findViewById(R.id.left_drawer_layout_main_ocen_item_image);

            logoutItem = findViewById(R.id.left_drawer_layout_main_logout_item);
            logoutIcon = findViewById(R.id.left_drawer_layout_main_logout_item_image);
            logoutText = findViewById(R.id.left_drawer_layout_main_logout_item_image_text);

            successLoginText = findViewById(R.id.left_drawer_layout_footer_suc_login);
            errorLoginText = findViewById(R.id.left_drawer_layout_footer_err_login);
        } catch (Exception ignored) {
        }
    }

    /**
     * Paints the drawer for the current theme, creates the presenter, opens the home tab and sets
     * which drawer items are visible; it reads currentCustomer's address lines and the drawer
     * views, so both must be set before onCreate calls it.
     */
    private void applyDrawerTheme() {
        themeRes = R.style.LightTheme;
        themeRes = App.component.clock().resolveThemeResId(this);

        // The light theme gets dark grey icons on light backgrounds; every other theme resolution
        // takes the branch with white icons on dark backgrounds.
        if (themeRes == R.style.LightTheme) {
            androidx.core.graphics.drawable.DrawableCompat.setTint(changeProfileIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(mobileAuthIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(messagesIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(settingsIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(aboutIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(kantorIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(eodIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(eDokumentyIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(juniorIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(blockIcon.getDrawable(), Color.parseColor("#414141"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(rateIcon.getDrawable(), Color.parseColor("#414141"));

            drawerHeader.setBackgroundColor(Color.parseColor("#F3F5F8"));
            drawerMain.setBackgroundColor(Color.parseColor("#FFFFFF"));
            drawerFooter.setBackgroundColor(Color.parseColor("#F3F5F8"));

            // blendARGB at 0.5 takes the per-channel midpoint of header and main colors: F3/FF
            // gives F9, F5/FF gives FA and F8/FF gives FB, so the logout row sits between the two
            // tones.
            int combined3 = androidx.core.graphics.ColorUtils.blendARGB(
                    Color.parseColor("#F3F5F8"),
                    Color.parseColor("#FFFFFF"), .5f);

            logoutItem.setBackgroundColor(combined3);

        } else {
            androidx.core.graphics.drawable.DrawableCompat.setTint(changeProfileIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(mobileAuthIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(messagesIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(settingsIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(aboutIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(kantorIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(eodIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(eDokumentyIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(juniorIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(blockIcon.getDrawable(), Color.parseColor("#ffffff"));
            androidx.core.graphics.drawable.DrawableCompat.setTint(rateIcon.getDrawable(), Color.parseColor("#ffffff"));

            drawerHeader.setBackgroundColor(Color.parseColor("#1d1d1d"));
            drawerMain.setBackgroundColor(Color.parseColor("#313131"));
            drawerFooter.setBackgroundColor(Color.parseColor("#1d1d1d"));

            // Same midpoint rule for the dark palette: 1D and 31 per channel give 27, a grey
            // halfway between header and body.
            int combined3 = androidx.core.graphics.ColorUtils.blendARGB(
                    Color.parseColor("#1d1d1d"),
                    Color.parseColor("#313131"), .5f);

            logoutItem.setBackgroundColor(combined3);
        }

        // The logout row uses the accent color in both themes, unlike the other icons.
        androidx.core.graphics.drawable.DrawableCompat.setTint(logoutIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        logoutText.setTextColor(ThemeColors.getInstance().getAccentColor());

        // The header shows the active item's number, not currentCustomer's.
        drawerUserName.setText(App.component.app().findActiveItem().getNumber());

        // The presenter's view gives out the application context and dimContainer, so it holds no
        // reference to this activity's own context through getContext.
        presenter = new MainActivityPresenter(new MainActivityView() {
            @Override
            public Context getContext() {
                return getApplicationContext();
            }

            @Override
            public FrameLayout getContainer() {
                return dimContainer;
            }
        });

        // Position 1 falls to the default case of navigateToTab, which opens home and puts the
        // indicator over the first slot.
        navigateToTab(1);

        // The profile switcher is only useful with two or more customers in the session; with zero
        // or one it is hidden.
        if (App.component.session().getSession().getCustomers().size() <= 1) {
            changeProfileItem.setVisibility(View.GONE);
        } else changeProfileItem.setVisibility(View.VISIBLE);

        // The block item needs API version 11 or newer from the app component.
        if (App.component.app().getApiVersion() >= 11) {
            blockItem.setVisibility(View.VISIBLE);
        } else blockItem.setVisibility(View.GONE);

        // Messages need API version 10 or newer and at least one of mail or complaints enabled.
        if (App.component.app().getApiVersion() >= 10 && (App.component.app().isMailEnabled() || App.component.app().isComplaintEnabled())) {
            messagesItem.setVisibility(View.VISIBLE);
        } else messagesItem.setVisibility(View.GONE);

        // These three items are bound and labelled above but kept hidden here.
        kantorItem.setVisibility(View.GONE);
        eodItem.setVisibility(View.GONE);
        eDokumentyItem.setVisibility(View.GONE);

        // A blank or whitespace-only addressLine2 hides the success line; otherwise the value is
        // appended after the success label.
        if (!currentCustomer.getAddressLine2().trim().equalsIgnoreCase("")) {
            successLoginText.setVisibility(View.VISIBLE);
            successLoginText.setText(getString(R.string.udane_logowanie) + " " + currentCustomer.getAddressLine2());
        } else {
            successLoginText.setVisibility(View.GONE);
        }
        // The failed-login line follows the same rule using the customer's city field.
        if (!currentCustomer.getCity().trim().equalsIgnoreCase("")) {
            errorLoginText.setVisibility(View.VISIBLE);
            errorLoginText.setText(getString(R.string.nieudane_logowanie) + " " + currentCustomer.getCity());
        } else {
            errorLoginText.setVisibility(View.GONE);
        }

        juniorItem.setVisibility(View.GONE);
    }

    //установка слушателей на кнопки/////////////////////////////////
    private void setupClickListeners() {
        drawerClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
        });

        // The profile destination counts as top level in onBackPressed, which sends the user home
        // from it.
        changeProfileItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                navController.navigate(R.id.profile);
            }
        });
        mobileAuthItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mobile authorization opens as a separate activity, leaving the drawer state to
                // onStop.
                Intent intent = new Intent(MainActivity.this, NotyfikacjeActivity.class);//Переход к окну "Autoryzacja"
                startActivity(intent);
            }
        });
        messagesItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MailActivity.class);//Переход к окну "Wiadomości"
                startActivity(intent);
            }
        });
        settingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UstawieniaActivity.class);//Переход к окну "Ustawienia"
                startActivity(intent);
            }
        });
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);//Переход к окну "O programie"
                startActivity(intent);
            }
        });
        // Opens the block-access confirmation in the shared dialog slot without checking whether a
        // dialog is already showing.
        blockItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                currentDialog = AppUtils.createAlertDialog(buildDisableBeParams(MainActivity.this, getString(R.string.dissable_be_dialog)));
                styleDialog(currentDialog);

                // The title view may not exist in the dialog layout, so centering it is guarded;
                // the message centering below is not guarded and expects android.R.id.message.
                try {
                    TextView title = currentDialog.findViewById(android.R.id.title);
                    title.setGravity(Gravity.CENTER);
                } catch (Exception ignored) {

                }

                TextView message = currentDialog.findViewById(android.R.id.message);
                message.setGravity(Gravity.CENTER);
            }
        });

        rateItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name defaults to a fixed string so the fallback intent in the catch
                // block has a value even if getPackageName throws.
                String pkg = "pl.alnedex.mobile2";
                try {
                    pkg = MainActivity.this.getPackageName();
                    // The store scheme is tried first; if no activity can handle it, the exception
                    // is printed and the web store page is opened instead.
                    MainActivity.this.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + pkg)));
                } catch (Exception e) {
                    e.printStackTrace();
                    MainActivity.this.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + pkg)));
                }
            }
        });

        // The dialog opens 333 ms after the tap, on a Handler bound to the main thread, and is
        // skipped while another dialog is visible.
        logoutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        // API version 11 and newer get the three-button prompt with a block
                        // option; older versions get a plain yes/no prompt.
                        if (App.component.app().getApiVersion() >= 11) {
                            if (currentDialog != null && currentDialog.isShowing()) {

                            } else {
                                currentDialog = AppUtils.createThreeButtonDialog(logoutDialogParams());
                                styleDialog(currentDialog);
                            }
                        } else {
                            if (currentDialog != null && currentDialog.isShowing()) {

                            } else {
                                currentDialog = AppUtils.createAlertDialog(buildLogoutConfirmParams());
                                styleDialog(currentDialog);
                            }
                        }
                    }
                }, 333L);
            }
        });

        // The listener's boolean result decides whether the bar accepts the selection, so
        // onBottomItemSelected returns false to refuse a tab.
        bottomBar.setOnNavigationItemSelectedListener(this::onBottomItemSelected);
    }

    /**
     * Registers three lifecycle-bound observers: the customer, the connectivity flag and the push
     * update timestamp; onCreate calls it once, after posting the customer, so the first customer
     * delivery happens when the activity starts.
     */
    private void observeLiveData() {
        customerLiveData.observe(this, new androidx.lifecycle.Observer<Customer>() {
            @Override
            public void onChanged(Customer customer) {
                onCustomerChanged(customer);
            }

            // Regroups the accounts of currentCustomer as held before this call, then stores the
            // new customer; on the first delivery the two are the same object, because onCreate
            // set both from the active item.
            public void onCustomerChanged(Customer customer) {
                if (currentCustomer != null) {
                    kotlin.Triple<ArrayList<MedicalRecord>, ArrayList<MedicalRecord>, ArrayList<MedicalRecord>> custom = OperationUtils.finder.groupByCategory(currentCustomer.getAccounts());
                    // The grouping returns a Triple whose three lists go to the inbox, sent and
                    // draft LiveData on the main thread with setValue.
                    inboxLiveData.setValue(custom.getFirst());
                    sentLiveData.setValue(custom.getSecond());
                    draftLiveData.setValue(custom.getThird());

                    // These three use postValue, so observers see them on a later main-thread pass
                    // than the three groups above.
                    folderLiveData.postValue(App.component.session().getSession().getBankInfo().getItems());
                    tagLiveData.postValue(App.component.app().getTransfers());
                    contactLiveData.postValue(App.component.app().getOrders());

                    // With an empty first group, history, transfers and finances are drawn at half
                    // alpha; onBottomItemSelected also refuses history and transfers in that case.
                    if (custom.getFirst().size() > 0) {
                        bottomBar.findViewById(R.id.historia_bottom_menu).setAlpha(1.0f);
                        bottomBar.findViewById(R.id.przelewy_bottom_menu).setAlpha(1.0f);
                        bottomBar.findViewById(R.id.finanse_bottom_menu).setAlpha(1.0f);
                    } else {
                        bottomBar.findViewById(R.id.historia_bottom_menu).setAlpha(0.5f);
                        bottomBar.findViewById(R.id.przelewy_bottom_menu).setAlpha(0.5f);
                        bottomBar.findViewById(R.id.finanse_bottom_menu).setAlpha(0.5f);
                    }

                    // The services tab alpha follows hasServices, the same test
                    // onBottomItemSelected and navigateToTab use.
                    if (hasServices()) {
                        bottomBar.findViewById(R.id.uslugi_bottom_menu).setAlpha(1.0f);
                    } else {
                        bottomBar.findViewById(R.id.uslugi_bottom_menu).setAlpha(0.5f);
                    }

                }

                currentCustomer = customer;

                // From API version 14 the customer's region field selects an account: blank means
                // nothing, "-1" means the first RA account, and any other value is an account
                // number to move to the front.
                if (App.component.app().getApiVersion() >= 14) {
                    if (!customer.getRegion().equalsIgnoreCase("")) {

                        if (!customer.getRegion().equalsIgnoreCase("-1")) {

                            // The outer loop only checks that some account matches; the inner loop
                            // swaps each match to index 0, so with [A, B, C] and region C it
                            // becomes [C, B, A], and with two matches the later one ends first.
                            for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                                if (account.getNumber().trim().equalsIgnoreCase(customer.getRegion())) {
                                    for (int i = 0; i < App.component.app().findActiveItem().getAccounts().size(); i++) {
                                        if (App.component.app().findActiveItem().getAccounts().get(i).getNumber().trim().equalsIgnoreCase(customer.getRegion())) {
                                            Collections.swap(App.component.app().findActiveItem().getAccounts(), i, 0);
                                        }
                                    }

                                    // Regrouping after the swap publishes only the first group,
                                    // and break stops the outer loop once one match was handled.
                                    kotlin.Triple<ArrayList<MedicalRecord>, ArrayList<MedicalRecord>, ArrayList<MedicalRecord>> custom = OperationUtils.finder.groupByCategory(currentCustomer.getAccounts());
                                    inboxLiveData.setValue(custom.getFirst());
                                    break;
                                }
                            }

                        } else {

                            selectRaAccount();
                        }
                    }
                }

            }
        });

        // A null value is ignored; only an explicit false shows the long red-colored no-network
        // toast.
        getConnectivityData().observe(this, new androidx.lifecycle.Observer<Boolean>() {
            @Override
            public void onChanged(Boolean connected) {
                onConnectivityChanged(connected);
            }

            public void onConnectivityChanged(Boolean connected) {
                if (connected != null && !connected) {
                    String string = getString(R.string.no_network_connection);
                    showToast(string, true, R.color.cancel_color);
                }
            }
        });

        // Each new timestamp from the service manager runs handlePush with these callbacks; the
        // first delivery only clears firstLoad.
        App.component.app().getServiceManager().getUpdates().observe(this, new androidx.lifecycle.Observer<Long>() {
            @Override
            public void onChanged(Long timestamp) {
                onTimestampChanged(timestamp);
            }

            public void onTimestampChanged(Long timestamp) {
                if (!firstLoad) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnBlikAuthOrder() {

                        }

                        @Override
                        public void pushDisAuthOrder() {

                        }

                        @Override
                        public void pushOnAuthOrder() {
                            // An authorization-order push and a message push both go through
                            // handlePendingNotification, which decides by the notification's type.
                            handlePendingNotification();
                        }

                        @Override
                        public void pushDisMessage() {

                        }

                        @Override
                        public void pushOnMessage() {
                            handlePendingNotification();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // A bank-switch push resets the session only when the service manager
                            // reports refreshStatus as true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushOnAuthOrderMac() {

                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // The request id comes from the service manager, not from the push
                            // payload itself.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }


                        @Override
                        public BaseActivity pushGetActivity() {
                            return MainActivity.this;
                        }

                        @Override
                        public void pushSwitchOperator() {
                            // An operator-switch push reloads everything for the operator id held
                            // by the service manager.
                            loadOperatorState();
                        }

                        @Override
                        public void refreshProd() {
                            clearSessionData();
                        }
                    });
                }

                firstLoad = false;
            }
        });
    }

    /**
     * Switches to the operator named by the service manager: clears the app-wide caches and every
     * account's payments, remembers the previous token, marks the chosen operator and reloads its
     * products; if the id is not in the snapshot, currentCustomer becomes null and nothing is
     * loaded.
     */
    private void loadOperatorState() {
        operators = new ArrayList<>();
        // A fresh copy of the session's customers, so restoreOperator later searches the same set
        // this switch used.
        operators.addAll(App.component.session().getSession().getCustomers());

        App.component.app().setHistoryItems(new ArrayList<HistoryItem>());
        App.component.app().setReloadNeeded(true);

        App.component.app().setDataLoaded(false);
        App.component.app().setOrders(new ArrayList<Order2>());
        App.component.app().setIncomingOperations(new ArrayList<Operation>());
        App.component.app().setOutgoingOperations(new ArrayList<Operation>());
        App.component.app().setPlannedOperations(new ArrayList<Operation>());
        App.component.app().setNotices(new ArrayList<Notice>());
        App.component.app().setTransfers(new ArrayList<Transfer>());

        for (Customer customer : App.component.session().getSession().getCustomers()) {
            for (MedicalRecord account : customer.getAccounts()) {
                account.setPayments(new ArrayList<Payment2>());
            }
        }

        // Captured before currentCustomer changes, so a failed load can return to the operator
        // that was active until now.
        operatorId = App.component.app().findActiveItem().getToken();

        // Lookup by the service manager's operator id in the new snapshot; a miss returns null and
        // skips the loop below.
        currentCustomer = OperationUtils.finder.findOperatorInList(App.component.app().getServiceManager().getOperatorId(), operators);
        if (currentCustomer != null) {
            // Every operator's blocked flag is set false, then true again for each whose trimmed
            // token matches, ignoring case, the chosen one's; duplicate tokens all end up true.
            for (Customer customer : operators) {
                customer.setBlocked(false);
                if (customer.getToken().trim().equalsIgnoreCase(currentCustomer.getToken().trim())) {
                    customer.setBlocked(true);
                }
            }
            currentCustomer.setBlocked(true);

            refreshOperatorData();
        }
    }

    /**
     * Built once and reused; its callbacks reach this activity, so the cached object lives as long
     * as the activity does.
     */
    private ThreeButtonDialogParams logoutDialogParams() {
        if (logoutDialogParams == null) {
            String positiveButtonText = getString(R.string.tak);

            logoutDialogParams = new ThreeButtonDialogParams(
                    this,
                    "",
                    getString(R.string.logout_message2),
                    positiveButtonText,
                    getString(R.string.nie),
                    getString(R.string.zablokuj_dostep2),
                    ThemeColors.getInstance().getAccentColor(),
                    ThemeColors.getInstance().getAccentColor(),
                    ThemeColors.getInstance().getAccentColor(),
                    true,
                    new DialogCallbacks() {
                        @Override
                        public void onPositiveClick() {
                            resetSession();
                        }

                        @Override
                        public void onNegativeClick() {

                        }

                        // The third button replaces the logout prompt with the block-access
                        // confirmation in currentDialog.
                        @Override
                        public void onNeutralClick() {
                            currentDialog = AppUtils.createAlertDialog(buildDisableBeParams(MainActivity.this, getString(R.string.dissable_be_dialog)));
                            styleDialog(currentDialog);

                            try {
                                TextView title = currentDialog.findViewById(android.R.id.title);
                                title.setGravity(Gravity.CENTER);
                            } catch (Exception ignored) {

                            }

                            TextView message = currentDialog.findViewById(android.R.id.message);
                            message.setGravity(Gravity.CENTER);
                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
        }

        return logoutDialogParams;
    }

    /**
     * Rebuilt on every call and stored in disableBeParams; the yes button opens the disable screen
     * and the other callbacks leave the dialog to close.
     */
    private ConfirmDialogParams buildDisableBeParams(Activity context, String message) {
        disableBeParams = new ConfirmDialogParams(
                context,
                getString(R.string.uwaga),
                message,
                getString(R.string.tak),
                getString(R.string.nie),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        Intent intent = new Intent(MainActivity.this, DisableBeActivity.class);
                        // The flag is passed as the string "true", so the receiving screen must
                        // read it with getString, not getBoolean.
                        intent.putExtra("disableBe", String.valueOf(true));
                        MainActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

        return disableBeParams;
    }

    // uruchomienie CustomTabs
    public static void launchCustomTab(final Activity activity, final androidx.browser.customtabs.CustomTabsIntent customTabsIntent, final Uri uri) {
        final String packageName = "com.android.chrome";
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(activity, uri);
    }

    private void animateFab(ImageView view) {
        ValueAnimator vA = ValueAnimator.ofFloat(0.0f, 1.0f);
        vA.setDuration(1000);
        vA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

            }
        });
        vA.start();
    }

    /**
     * Asks the in-app update library for update info and, when the task completes, hands it to
     * startUpdateFlow; onNewIntent schedules this two seconds after resume.
     */
    public void checkForUpdates() {

        final com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);

        com.google.android.gms.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> task) {
                MainActivity.this.startUpdateFlow(appUpdateManager, task);
            }
        });
    }

    private void startUpdateFlow(com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager, com.google.android.gms.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> task) {
        // Only a successful info task starts a flow; a failed task ends here without any message.
        if (task.isSuccessful()) {
            // The flow uses the FLEXIBLE update type with this activity as host.
            appUpdateManager.startUpdateFlow(task.getResult(), this, com.google.android.play.core.appupdate.AppUpdateOptions.defaultOptions(com.google.android.play.core.install.model.AppUpdateType.FLEXIBLE)).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Integer>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<Integer> task) {

                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });


        }
    }


    /**
     * Sends the chosen account number and flag string to the repository; when the response
     * arrives, every account of the active item whose trimmed number equals acc, ignoring case, is
     * swapped to the front, the last match ending first.
     */
    private void selectAccount(final String acc, final String flag) {
        App.component.repository().changeAccount(acc, flag, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public void setData(String data) {
                // Errors while reordering, such as an active item without accounts, are printed
                // and leave the list as it was.
                try {
                    for (int i = 0; i < App.component.app().findActiveItem().getAccounts().size(); i++) {
                        if (App.component.app().findActiveItem().getAccounts().get(i).getNumber().trim().equalsIgnoreCase(acc)) {
                            Collections.swap(App.component.app().findActiveItem().getAccounts(), i, 0);
                        }
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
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

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return MainActivity.this;
            }
        });
    }


    /**
     * Shows a toast whose text color comes from the color resource colorId; styling reaches into
     * the toast's default view, and any exception there, including a missing view, is printed and
     * no toast is shown.
     */
    private void showToast(String message, boolean isLong, Integer colorId) {
        try {
            // isLong picks LENGTH_LONG over LENGTH_SHORT.
            int duration = Toast.LENGTH_SHORT;
            if (isLong) {
                duration = Toast.LENGTH_LONG;
            }

            Toast toast = Toast.makeText(this, message, duration);
            TextView text = toast.getView().findViewById(android.R.id.message);
            text.setTextColor(androidx.core.content.ContextCompat.getColor(this, colorId));

            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether a bottom bar tap is accepted and navigates through navigateToTab with the
     * item's order as position, so menu orders must match the positions navigateToTab handles: 2
     * history, 3 payment, 4 finances, 5 services, anything else home.
     */
    private boolean onBottomItemSelected(MenuItem item) {
        // Tapping the already-selected tab is accepted without navigating, except from the profile
        // screen, where the same tap takes the user back to that tab.
        if (bottomBar.getSelectedItemId() == item.getItemId() && navController.getCurrentDestination().getId() != R.id.profile)
            return true;

        switch (item.getItemId()) {
            // Services is refused without services; otherwise this case has no break and falls
            // into the navigation cases below.
            case R.id.uslugi_bottom_menu: {
                if (!hasServices()) {
                    return false;
                }
            }

            case R.id.home_bottom_menu:
            case R.id.finanse_bottom_menu:
            case R.id.przelewy_bottom_menu:
            case R.id.historia_bottom_menu: {
                // History and transfers need at least one account in the first group whose first
                // number is not blank; otherwise the tap is refused.
                if (item.getItemId() == R.id.historia_bottom_menu || item.getItemId() == R.id.przelewy_bottom_menu) {
                    if (getInboxList().getValue().size() <= 0
                            || getInboxList().getValue().get(0).getNumber().trim().equalsIgnoreCase("")) {
                        return false;
                    }
                }

                navigateToTab(item.getOrder());
                break;
            }
        }
        return true;
    }


    /**
     * Cached after the first build, like logoutDialogParams, and used for API versions below 11.
     */
    private ConfirmDialogParams buildLogoutConfirmParams() {
        if (logoutConfirmParams == null) {
            String positiveButtonText = getString(R.string.tak);

            logoutConfirmParams = new ConfirmDialogParams(
                    this,
                    "",
                    getString(R.string.logout_message2),
                    positiveButtonText,
                    getString(R.string.nie),
                    ThemeColors.getInstance().getAccentColor(),
                    ThemeColors.getInstance().getAccentColor(),
                    true,
                    new DialogCallbacks() {
                        @Override
                        public void onPositiveClick() {
                            resetSession();
                        }

                        @Override
                        public void onNegativeClick() {

                        }

                        @Override
                        public void onNeutralClick() {

                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
        }

        return logoutConfirmParams;
    }

    /**
     * First half of the double-press exit: sets exitPending, shows the hint and clears the flag
     * after 2000 ms on the main thread.
     */
    private void showExitPrompt() {
        exitPending = true;

        // komunikat
        Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT).show();

        // reset
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                exitPending = false;
            }
        }, 2000);
    }

    /**
     * Opens the SSO redirect page built from tokenSso, formAction, systemName and userId in a
     * custom tab colored with the accent color; errors are printed and nothing opens.
     */
    private void openSsoTab() {
        try {
            Uri uri = createSsoRedirectUri(this);

            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();

            int colorInt = ThemeColors.getInstance().getAccentColor();
            androidx.browser.customtabs.CustomTabColorSchemeParams defaultColors = new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(colorInt)
                    .build();

            builder.setDefaultColorSchemeParams(defaultColors);
            builder.setShowTitle(true);
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
            // The read grant lets the browser open the content URI served by the FileProvider.
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            launchCustomTab(this, customTabsIntent, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as openSsoTab but the page also posts the pesel field.
     */
    private void openPeselTab() {
        try {
            Uri uri = createPeselRedirectUri(this);

            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();

            int colorInt = ThemeColors.getInstance().getAccentColor();
            androidx.browser.customtabs.CustomTabColorSchemeParams defaultColors = new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(colorInt)
                    .build();

            builder.setDefaultColorSchemeParams(defaultColors);
            builder.setShowTitle(true);
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            launchCustomTab(this, customTabsIntent, uri);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same custom tab setup, using the page that posts only userId and tokenSso under the names
     * op1 and tf1.
     */
    private void openOpTab() {
        try {
            Uri uri = createOpRedirectUri(this);

            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();

            int colorInt = ThemeColors.getInstance().getAccentColor();
            androidx.browser.customtabs.CustomTabColorSchemeParams defaultColors = new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(colorInt)
                    .build();

            builder.setDefaultColorSchemeParams(defaultColors);
            builder.setShowTitle(true);
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            launchCustomTab(this, customTabsIntent, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads products for currentCustomer; the host returns customerLiveData so the response
     * reaches the customer observer, shows the wait dialog on refresh and dismisses it in setData.
     */
    private void refreshOperatorData() {
        App.component.repository().loadProducts(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return currentCustomer;
            }

            @Override
            public void setData(String data) {
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }

                // The session's last response decides the outcome: OK handles any pending push
                // notification, while error code ERR_AUT1 switches back to the previous operator
                // through restoreOperator.
                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {

                    handlePendingNotification();

                } else {
                    if (!App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        if (App.component.session().getSession().getLastResponse().getErrorCode().equalsIgnoreCase("ERR_AUT1")) {
                            restoreOperator(operatorId);
                        }
                    }
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return customerLiveData;
            }

            // This host throws if asked for a current post, so the product load must never call
            // getCurrentPost for it.
            @Override
            public MedicalRecord getCurrentPost() {
                throw new NotImplementedError();
            }

            @Override
            public void refresh() {
                if (waitDialog != null) {
                    waitDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return MainActivity.this;
            }
        });
    }

    // aktualizacja ustawień przelewów
    private void updateTransferSettings() {
        String account = "";
        boolean showSaldo = false;
        boolean showLastTransfer = false;
        int scopeId = 0;
        float kwota = 0;

        ArrayList<TransferSettings> items = new ArrayList<>();
        // Used only as a fallback when the current setting has no account; an empty list throws
        // here, and the caller in onCreate catches and prints it.
        List<MedicalRecord> accounts = OperationUtils.finder.filterRaOperations(App.component.app().findActiveItem());
        // Settings are read as an ItemList stored under the key "0" in secure preferences.
        items = SecurePreferences.companion.getInstance().getObject(String.valueOf("0"), ItemList.class).getItems();
        TransferSettings currentItem = SortHelper.INSTANCE.findCurrentSetting(items);

        if (currentItem.getAccount() != null && !currentItem.getAccount().isEmpty()) {
            account = currentItem.getAccount();
        } else {
            account = accounts.get(0).getNumber();
        }

        if (currentItem.getShowLastOperation()) {
            showLastTransfer = true;
        }
        if (currentItem.getShowAvailableMoney()) {
            showSaldo = true;
        }
        if (currentItem.getAvailableMoneyType() == 1) {
            scopeId = 1;
        }

        // Example: showAvailableMoney true, type 1, money 1234.5 and showLastOperation false give
        // "1-1234,0", because DecimalFormat("#") rounds half to even.
        kwota = currentItem.getMoney();

        String show = "0";
        if (showSaldo)
            show = "1";
        if (scopeId == 1) {
            try {
                // The float goes through its string form into BigDecimal, which also parses forms
                // like "1.0E7", so ten million becomes "10000000" after formatting.
                BigDecimal bigDecimal = new BigDecimal(String.valueOf(kwota).replace(",", ".").replaceAll("\\s", ""));
                DecimalFormat df = new DecimalFormat("#");
                String kwotaS = df.format(bigDecimal);
                show = show + "-" + kwotaS;
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        if (showLastTransfer)
            show = show + "," + "1";
        else show = show + "," + "0";

        selectAccount(account, show);
    }

    /**
     * Selects the first account of the active item whose type is "RA", ignoring case, with an
     * empty flag; with no RA account nothing is sent.
     */
    private void selectRaAccount() {
        String masterAcc = "";
        for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
            if (account.getType().equalsIgnoreCase("RA")) {
                masterAcc = account.getNumber();
                break;
            }
        }

        if (!masterAcc.trim().equalsIgnoreCase("")) {
            selectAccount(masterAcc, "");
        }
    }


    /**
     * Runs only from API 33, where posting notifications needs a runtime permission: if the system
     * says a rationale is due, the app's own dialog explains first, otherwise the system prompt
     * opens directly with request code 123.
     */
    private void checkNotificationPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.POST_NOTIFICATIONS)) {
                showPermissionDialog();
            } else {
                requestNotificationsPermission(android.Manifest.permission.POST_NOTIFICATIONS, 123);
            }
        }
    }

    /**
     * Returns without change while another dialog is visible, so the prompt never covers one.
     */
    private void showPermissionDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            return;
        }

        currentDialog = AppUtils.createAlertDialog(buildPushPermissionParams());
        styleDialog(currentDialog);
    }

    /**
     * Rebuilt on each call; the title is upper-cased with the Polish locale and the allow button
     * opens the system permission prompt.
     */
    private ConfirmDialogParams buildPushPermissionParams() {
        pushPermissionParams = new ConfirmDialogParams(
                this,
                getString(R.string.uwaga).toUpperCase(new Locale("pl", "PL")),
                "Do poprawnego działania niektórych funkcjonalności wymagane jest zezwolenie na wysyłanie powiadomień PUSH",
                getString(R.string.zezwol),
                getString(R.string.zamknij),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        requestNotificationsPermission(android.Manifest.permission.POST_NOTIFICATIONS, 123);
                    }

                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

        return pushPermissionParams;
    }

    /**
     * Returns to the operator in operatorId after a failed load, with the same cache clearing as
     * loadOperatorState; the operators snapshot and operatorId stay as they were.
     */
    private void restoreOperator(String op) {
        App.component.app().setHistoryItems(new ArrayList<HistoryItem>());
        App.component.app().setReloadNeeded(true);

        App.component.app().setOrders(new ArrayList<Order2>());
        App.component.app().setIncomingOperations(new ArrayList<Operation>());
        App.component.app().setOutgoingOperations(new ArrayList<Operation>());
        App.component.app().setPlannedOperations(new ArrayList<Operation>());
        App.component.app().setNotices(new ArrayList<Notice>());

        App.component.app().setDataLoaded(false);
        App.component.app().setTransfers(new ArrayList<Transfer>());

        for (Customer customer : App.component.session().getSession().getCustomers()) {
            for (MedicalRecord account : customer.getAccounts()) {
                account.setPayments(new ArrayList<Payment2>());
            }
        }

        // The lookup uses the field operatorId; if it is not in the snapshot, currentCustomer
        // becomes null and nothing is reloaded.
        currentCustomer = OperationUtils.finder.findOperatorInList(operatorId, operators);
        if (currentCustomer != null) {
            for (Customer customer : operators) {
                customer.setBlocked(false);

                if (customer.getToken().trim().equalsIgnoreCase(currentCustomer.getToken().trim())) {
                    customer.setBlocked(true);
                }
            }

            currentCustomer.setBlocked(true);
            refreshOperatorData();
        }
    }

    /**
     * Asks the system for the notification permission with request code 123;
     * onRequestPermissionsResult returns silently for that code.
     */
    private void requestNotificationsPermission(String permission, int requestCode) {
        try {
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 123);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    // Escapes a value placed inside an attribute of the redirect page
    private static String escapeHtml(String value) {
        // '&' is replaced first so the entities added afterwards are not escaped a second time:
        // a'b&c becomes a&#39;b&amp;c. A null value becomes the text "null".
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Writes a page whose onload submits a hidden POST form to formAction with userId, tokenSSO
     * and systemName, then returns a FileProvider URI for it; the file is deleted 3000 ms later,
     * so the tab must load it within that time, and any error returns null.
     */
    private Uri createSsoRedirectUri(Context context) {
        try {
            final String html = "<!DOCTYPE html><html><body onload=\"document.getElementsByTagName('form')[0].submit();\"> <form method=\"post\" action='" + escapeHtml(formAction) + "' > <input type=\"hidden\" name=\"userId\" value='" + escapeHtml(userId) + "' /> <input type=\"hidden\" name=\"tokenSSO\" value='" + escapeHtml(tokenSso) + "' /><input type=\"hidden\" name=\"systemName\" value='" + escapeHtml(systemName) + "' /></form></body></html>";

            // A child named "." resolves to the cache directory itself.
            File directory = new File(context.getCacheDir(), ".");
            // All three page builders write the same redirect.html, so a later call overwrites an
            // earlier page.
            File file = new File(directory, "redirect.html");
            final FileOutputStream outputStream = new FileOutputStream(file);

            outputStream.write(html.getBytes(StandardCharsets.UTF_8));

            Uri contentUri = FileProvider.getUriForFile(context, "pl.alnedex.mobile2.fileprovider", file);

            Handler handler = new Handler();
            // The Handler runs on the main thread and deletes the file by reference after three
            // seconds.
            handler.postDelayed(file::delete, 3000L);

            return contentUri;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a one-button notice: the negative text is empty and every callback is empty, so the
     * dialog only informs and closes.
     */
    private ConfirmDialogParams createInfoParams(String message) {
        String positiveButtonText = getString(R.string.ok);
        infoParams = new ConfirmDialogParams(
                this,
                "",
                message,
                positiveButtonText,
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
                    }
                }
        );

        return infoParams;
    }

    /**
     * Enables mobile authorization with two strings: a non-empty value from onFilter is split on
     * '#' when allowed, and an empty value sends the SMS code as the second part.
     */
    private void enableMobileAuth(String value, String code) {
        String[] dataX = new String[2];

        if (!value.equalsIgnoreCase("")) {
            int value151 = 1;
            try {
                // The stored number under the user id followed by "15" decides whether splitting
                // is allowed; a missing or non-numeric value keeps the default 1.
                value151 = Integer.parseInt(SecurePreferences.companion.getInstance().getString(App.component.session().getSession().getUserId() + "15"));
            } catch (Exception ignore) { }

            try{
                // Splitting needs a '#' after the first character and a stored value of 2 or more:
                // "abc#123" then gives "abc" and "123", "a#b#c" sends "a" and "b", and "abc#"
                // keeps an empty second part because of the -1 limit.
                if ((value.indexOf("#") > 0) && (value151 >= 2)) {
                    dataX = value.split("#", -1);
                    try {
                        if (dataX[0] == null) dataX[0] = "";
                        if (dataX[1] == null) dataX[1] = "";
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    // Without splitting the whole value is the first part, so with a stored 1
                    // "abc#123" is sent unchanged.
                    dataX[0] = value;
                    dataX[1] = "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                dataX[0] = "";
                dataX[1] = "";
            }
        } else {
            dataX[0] = "";
            dataX[1] = code;
        }

        App.component.repository().enableAuth(dataX[0], dataX[1], new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                // Success needs both the callback data and the session's last response to be "OK";
                // only then is the active item marked enabled.
                if (data.equalsIgnoreCase("OK")) {
                    if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                        App.component.app().findActiveItem().setEnabled(true);
                        Toast.makeText(getApplicationContext(), getString(R.string.mobile_auth_turned_on), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.mobile_auth_turn_on_error), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.mobile_auth_turn_on_error), Toast.LENGTH_LONG).show();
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
                return getContentView();
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return MainActivity.this;
            }
        });
    }

    /**
     * Same self-submitting page as createSsoRedirectUri with an extra hidden pesel field;
     * loadTnbSso fills that field before calling it.
     */
    private Uri createPeselRedirectUri(Context context) {
        try {
            final String html = "<!DOCTYPE html><html><body onload=\"document.getElementsByTagName('form')[0].submit();\"> <form method=\"post\" action='" + escapeHtml(formAction) + "' > <input type=\"hidden\" name=\"userId\" value='" + escapeHtml(userId) + "' /> <input type=\"hidden\" name=\"tokenSSO\" value='" + escapeHtml(tokenSso) + "' /><input type=\"hidden\" name=\"systemName\" value='" + escapeHtml(systemName) + "' /><input type=\"hidden\" name=\"pesel\" value='" + escapeHtml(pesel) + "' /></form></body></html>";

            File directory = new File(context.getCacheDir(), ".");
            File file = new File(directory, "redirect.html");
            final FileOutputStream outputStream = new FileOutputStream(file);

            outputStream.write(html.getBytes(StandardCharsets.UTF_8));

            Uri contentUri = FileProvider.getUriForFile(context, "pl.alnedex.mobile2.fileprovider", file);

            Handler handler = new Handler();
            handler.postDelayed(file::delete, 3000L);

            return contentUri;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Opens the given string as a URL in a custom tab, with no redirect page; loadEDokumentySso
     * passes its form action here.
     */
    private void openInCustomTab(String sso) {
        try {
            Uri uri = Uri.parse(sso);

            androidx.browser.customtabs.CustomTabsIntent.Builder builder = new androidx.browser.customtabs.CustomTabsIntent.Builder();

            int colorInt = ThemeColors.getInstance().getAccentColor();
            androidx.browser.customtabs.CustomTabColorSchemeParams defaultColors = new androidx.browser.customtabs.CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(colorInt)
                    .build();

            builder.setDefaultColorSchemeParams(defaultColors);
            builder.setShowTitle(true);
            androidx.browser.customtabs.CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            customTabsIntent.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            launchCustomTab(this, customTabsIntent, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the repository to send an SMS code for the given token and flag; createMobileAuthParams
     * pairs it with the SMS input dialog, and this host reports itself inactive.
     */
    private void confirmRequest(String token, String flag) {
        App.component.repository().sendSmsCode(token, flag, new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (!data.trim().equalsIgnoreCase("error") && !data.trim().equalsIgnoreCase("NOK")) {
                        if (!data.trim().equalsIgnoreCase("")) {

                        }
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
                return MainActivity.this;
            }
        });
    }

    /**
     * Variant page that posts userId under op1 and tokenSso under tf1 and sends neither systemName
     * nor pesel.
     */
    private Uri createOpRedirectUri(Context context) {
        try {
            final String html = "<!DOCTYPE html><html><body onload=\"document.getElementsByTagName('form')[0].submit();\"> <form method=\"post\" action='" + escapeHtml(formAction) + "' > <input type=\"hidden\" name=\"op1\" value='" + escapeHtml(userId) + "' /> <input type=\"hidden\" name=\"tf1\" value='" + escapeHtml(tokenSso) + "' /></form></body></html>";

            File directory = new File(context.getCacheDir(), ".");
            File file = new File(directory, "redirect.html");
            final FileOutputStream outputStream = new FileOutputStream(file);

            outputStream.write(html.getBytes(StandardCharsets.UTF_8));

            Uri contentUri = FileProvider.getUriForFile(context, "pl.alnedex.mobile2.fileprovider", file);

            Handler handler = new Handler();
            handler.postDelayed(file::delete, 3000L);

            return contentUri;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Hides the bottom bar, titles the toolbar and opens the confirm destination; onBackPressed
     * and onFilter make the bar visible again.
     */
    private void startMobileAuth(String value) {
        bottomBar.setVisibility(View.INVISIBLE);

        UiHelpers.COMPANION.setupToolbar(this, R.id.main_toolbar_test, String.valueOf(getString(R.string.autoryzacja_mobilna)), true);
        navController.navigate(R.id.confirm);
    }

    /**
     * Navigates to a tab and moves the bar's curve and indicator to that slot; leaving the history
     * screen first resets the shared date range so history reopens with the default filter.
     */
    private void navigateToTab(int position) {
        if (navController.getCurrentDestination().getId() == R.id.historiaMainFragment2) {
            resetDateRange();
        }

        switch (position) {
            case 2: {
                navController.navigate(R.id.historiaMainFragment2);
                // Each slot is a fifth of contentWidth and its center is slot times a fifth minus
                // a tenth: with width 1000, position 2 gives 400 - 100 = 300.
                moveIndicator(((bottomBar.contentWidth / 5) * 2) - bottomBar.contentWidth / 10);
                // The indicator sits 5 dp left of the slot center, so with width 1000 and 5 dp at
                // 10 px its x is 290.
                indicator.setX((((bottomBar.contentWidth / 5) * 2) - bottomBar.contentWidth / 10) - dpToPx(5));
                break;
            }

            case 3: {
                navController.navigate(R.id.payment);
                moveIndicator(((bottomBar.contentWidth / 5) * 3) - bottomBar.contentWidth / 10);
                indicator.setX((((bottomBar.contentWidth / 5) * 3) - bottomBar.contentWidth / 10) - dpToPx(5));
                break;
            }

            case 4: {
                navController.navigate(R.id.finances);
                moveIndicator(((bottomBar.contentWidth / 5) * 4) - bottomBar.contentWidth / 10);
                indicator.setX((((bottomBar.contentWidth / 5) * 4) - bottomBar.contentWidth / 10) - dpToPx(5));
                animateFab(fab);
                break;
            }

            case 5: {
                // The services guard repeats here because callers other than the bottom bar can
                // ask for position 5.
                if (!hasServices()) {
                    return;
                }
                navController.navigate(R.id.uslugi);
                moveIndicator(((bottomBar.contentWidth / 5) * 5) - bottomBar.contentWidth / 10);
                indicator.setX((((bottomBar.contentWidth / 5) * 5) - bottomBar.contentWidth / 10) - dpToPx(5));
                animateFab(fab);
                break;
            }

            default: {
                navController.navigate(R.id.home);
                // Any position outside 2 to 5, including 1, opens home; integer division makes
                // width 1081 give 216 - 108 = 108.
                moveIndicator(bottomBar.contentWidth / 5 - bottomBar.contentWidth / 10);
                indicator.setX((bottomBar.contentWidth / 5 - bottomBar.contentWidth / 10) - dpToPx(5));
                break;
            }
        }
    }

    /**
     * Rebuilds the bar's notch around x = pos with depth cornerRadius r: start and end lie 2r to
     * each side at y 0, the peak at (pos, r), and the four control points r inward; pos 500 with r
     * 40 gives start 420, controls 460 and 540, end 580.
     */
    private void moveIndicator(int pos) {
        try {
            bottomBar.startPoint.set(pos - bottomBar.cornerRadius * 2, 0);
            bottomBar.peakPoint.set(pos, bottomBar.cornerRadius);
            // midPoint becomes the same object as peakPoint, so later changes to one are seen
            // through the other.
            bottomBar.midPoint = bottomBar.peakPoint;
            bottomBar.endPoint.set(pos + bottomBar.cornerRadius * 2, 0);

            bottomBar.leftControlStart.set(bottomBar.startPoint.x + bottomBar.cornerRadius, bottomBar.startPoint.y);
            bottomBar.leftControlEnd.set(bottomBar.peakPoint.x - bottomBar.cornerRadius * 2 + bottomBar.cornerRadius, bottomBar.peakPoint.y);

            bottomBar.rightControlStart.set(bottomBar.midPoint.x + bottomBar.cornerRadius *2 - bottomBar.cornerRadius, bottomBar.midPoint.y);
            bottomBar.rightControlEnd.set(bottomBar.endPoint.x - bottomBar.cornerRadius, bottomBar.endPoint.y);

            if (pos == 0){
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = (int) metrics.xdpi;
                indicator.setX((width / 5 - width / 10) - dpToPx(5));
                animateFab(fab);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Density here is the screen's horizontal physical dpi divided by 160: with 320 dpi, 5 dp
     * gives Math.round(5 × 2.0) = 10 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return Math.round((float) dp * density);
    }

    /**
     * Builds the SMS code dialog; its callbacks read from currentDialog, so it must be shown
     * through showSmsDialog, which stores it there.
     */
    private InputDialog buildInputDialogParams(String message) {
        inputDialog = new InputDialog(
                this,
                "",
                message,
                "OK",
                getString(R.string.anuluj),
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(),
                false,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        try {
                            // The keyboard is hidden before reading the input; a missing focus or
                            // window only prints an error and does not stop the code from being
                            // sent.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentDialog.getWindow().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The code is read from the view with id input and sent as the second part
                        // by enableMobileAuth with an empty value.
                        EditText input = currentDialog.findViewById(R.id.input);
                        enableMobileAuth("", input.getText().toString());
                    }

                    @Override
                    public void onNegativeClick() {
                        try {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentDialog.getWindow().getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

        return inputDialog;
    }

    /**
     * These getters return each MutableLiveData as read-only LiveData, so observers can watch but
     * only this activity sets values.
     */
    @Override
    public LiveData<Customer> getUserInfo() {
        return customerLiveData;
    }

    @Override
    public LiveData<ArrayList<MedicalRecord>> getInboxList() {
        return inboxLiveData;
    }

    @Override
    public LiveData<ArrayList<MedicalRecord>> getSentList() {
        return sentLiveData;
    }

    @Override
    public LiveData<ArrayList<MedicalRecord>> getDraftList() {
        return draftLiveData;
    }

    @Override
    public LiveData<ArrayList<Item>> getFolderList() {
        return folderLiveData;
    }

    @Override
    public LiveData<ArrayList<Transfer>> getTagList() {
        return tagLiveData;
    }

    @Override
    public LiveData<MedicalRecord> getSelectedItem() {
        return selectedItemLiveData;
    }

    @Override
    public LiveData<ArrayList<Order2>> getContactList() {
        return contactLiveData;
    }

    /**
     * Clears the cached histories, orders, operations, notices and transfers, marks data unloaded
     * and reload needed, then reloads products for currentCustomer.
     */
    @Override
    public void onReload() {
        App.component.app().setHistoryItems(new ArrayList<HistoryItem>());
        App.component.app().setOrders(new ArrayList<Order2>());
        App.component.app().setIncomingOperations(new ArrayList<Operation>());
        App.component.app().setOutgoingOperations(new ArrayList<Operation>());
        App.component.app().setPlannedOperations(new ArrayList<Operation>());
        App.component.app().setNotices(new ArrayList<Notice>());

        App.component.app().setDataLoaded(false);
        App.component.app().setReloadNeeded(true);

        App.component.app().setTransfers(new ArrayList<Transfer>());

        reloadSession();
    }

    @Override
    public void onRefresh2() {

    }

    /** The history tab's filter: the same object as getDateRange. */
    public DateRange getHistoryFilter() {
        return dateRange;
    }

    /**
     * Returns the single shared instance; resetDateRange changes it in place, so every holder of
     * the reference sees the reset.
     */
    public DateRange getDateRange() {
        return dateRange;
    }

    /**
     * Resets the history filter to the last 14 days ending now, with the ALL filter and an empty
     * query, by mutating the existing object.
     */
    public void resetDateRange() {
        Date endDate = Calendar.getInstance().getTime();
        // The start is fourteen days before the current moment, counted by DateFormats.addDays
        // with a negative offset.
        Date startDate = DateFormats.addDays(endDate, -14);

        this.dateRange.updateDates();
        this.dateRange.setPeriod(DateRange.Period.LAST_14_DAYS);
        this.dateRange.setCustomStart(startDate);
        this.dateRange.setCustomEnd(endDate);
        this.dateRange.setFilter(DateRange.Filter.ALL);

        this.dateRange.setScaleX(0.0f);
        this.dateRange.setScaleY(1000000000.0f);


        this.dateRange.setQuery("");
    }

    /**
     * Field initializers run when the instance is constructed, so the range exists before onCreate
     * calls resetDateRange, even though it is declared down here.
     */
    private DateRange dateRange = new DateRange();

    /**
     * Dims the services tab to half alpha when the active item has none of flags C, H and L and
     * the exchange login or token is blank, then asks for the options menu to be rebuilt; errors
     * are printed.
     */
    public void updateServicesMenuAlpha() {
        try {
            if (!App.component.app().findActiveItem().isFlagC()
                    && !App.component.app().findActiveItem().isFlagH()
                    && !App.component.app().findActiveItem().isFlagL()
                    && (App.component.app().getExchangeLogin().trim().equalsIgnoreCase("")
                    || App.component.app().getExchangeToken().trim().equalsIgnoreCase(""))) {
                bottomBar.findViewById(R.id.uslugi_bottom_menu).setAlpha(0.5f);
            } else {
                bottomBar.findViewById(R.id.uslugi_bottom_menu).setAlpha(1.0f);
            }

            invalidateOptionsMenu();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True when the active item has flag C, H, L or M, or when both the exchange login and token
     * are non-blank: with no flags, login "x" and a blank token it returns false.
     */
    public boolean hasServices() {
        return App.component.app().findActiveItem().isFlagC()
                || App.component.app().findActiveItem().isFlagH()
                || App.component.app().findActiveItem().isFlagL()
                || App.component.app().findActiveItem().isFlagM()
                || (!App.component.app().getExchangeLogin().trim().equalsIgnoreCase("")
                && !App.component.app().getExchangeToken().trim().equalsIgnoreCase(""));
    }

    /**
     * Builds the activation prompt, stored in mobileAuthParams: from API version 11 the confirm
     * button opens the SMS dialog and then requests a code for the session login with the flag
     * "mobAut"; older versions open the confirm screen instead.
     */
    public ConfirmDialogParams createMobileAuthParams(String message, String closeButtonText, String confirmButtonText) {
        int colorInt = ThemeColors.getInstance().getAccentColor();
        mobileAuthParams = new ConfirmDialogParams(
                this,
                getString(R.string.autoryzacja_mobilna),
                message,
                confirmButtonText,
                closeButtonText,
                colorInt,
                colorInt,
                true,
                new DialogCallbacks() {
                    @Override
                    public void onPositiveClick() {
                        if (App.component.app().getApiVersion() >= 11) {
                            showSmsDialog(getString(R.string.potwierdz_sms), 1);
                            confirmRequest(App.component.session().getSession().getCredentials().getLogin(), "mobAut");
                        } else startMobileAuth("");
                    }

                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onNeutralClick() {

                    }

                    @Override
                    public void onDismiss() {

                    }
                });

        return mobileAuthParams;
    }

    /** The mobile-authorization question, as the legacy transfer panel builds it. */
    public ConfirmDialogParams buildConfirmDialog(String message, String closeButtonText, String confirmButtonText) {
        // Delegates, so it also replaces the stored mobileAuthParams.
        return createMobileAuthParams(message, closeButtonText, confirmButtonText);
    }

    @Override
    public void onText(String text) {
        // Text from the string callback is treated as a request id and handled by
        // handlePendingRequest.
        handlePendingRequest(text);
    }

    /**
     * Closes any visible dialog, then shows the SMS input dialog inside dimContainer with the
     * given message and mode.
     */
    public void showSmsDialog(String txt, int mod) {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }

        currentDialog = AppUtils.createInputDialog(buildInputDialogParams(txt), dimContainer, getString(R.string.wprowadz_sms), mod);
        styleDialog(currentDialog);
    }

    @Override
    public void onModel(PushMessage message) {
        // A null message is ignored; any other opens the operation screen through
        // openBlikOperation.
        if (message != null) {
            openBlikOperation(message);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before the activity reads any resource, so strings resolve
        // in the language held by the app's locale wrapper.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

    /**
     * Same switch as loadOperatorState but picks the operator by index in the fresh snapshot; an
     * index outside the list throws IndexOutOfBoundsException to the caller before any operator is
     * marked.
     */
    public void selectOperatorAt(int position) {
        operators = new ArrayList<>();
        operators.addAll(App.component.session().getSession().getCustomers());

        App.component.app().setHistoryItems(new ArrayList<HistoryItem>());
        App.component.app().setReloadNeeded(true);

        App.component.app().setDataLoaded(false);
        App.component.app().setOrders(new ArrayList<Order2>());
        App.component.app().setIncomingOperations(new ArrayList<Operation>());
        App.component.app().setOutgoingOperations(new ArrayList<Operation>());
        App.component.app().setPlannedOperations(new ArrayList<Operation>());
        App.component.app().setNotices(new ArrayList<Notice>());
        App.component.app().setTransfers(new ArrayList<Transfer>());

        for (Customer customer : App.component.session().getSession().getCustomers()) {
            for (MedicalRecord account : customer.getAccounts()) {
                account.setPayments(new ArrayList<Payment2>());
            }
        }

        // The previous token is kept so a load answering ERR_AUT1 returns to it.
        operatorId = App.component.app().findActiveItem().getToken();

        currentCustomer = operators.get(position);
        if (currentCustomer != null) {
            for (Customer customer : operators) {
                customer.setBlocked(false);
                if (customer.getToken().trim().equalsIgnoreCase(currentCustomer.getToken().trim())) {
                    customer.setBlocked(true);
                }
            }
            currentCustomer.setBlocked(true);

            refreshOperatorData();
        }
    }

    /**
     * Moves the curve and indicator to a slot without navigating, using the same slot arithmetic
     * as navigateToTab; positions 1 and any unknown value both mean the first slot.
     */
    public void positionIndicator(int position) {
        switch (position) {
            case 1: {
                moveIndicator(bottomBar.contentWidth / 5 - bottomBar.contentWidth / 10);
                indicator.setX((bottomBar.contentWidth / 5 - bottomBar.contentWidth / 10) - dpToPx(5));
                break;
            }

            case 2: {
                moveIndicator(((bottomBar.contentWidth / 5) * 2) - bottomBar.contentWidth / 10);
                indicator.setX((((bottomBar.contentWidth / 5) * 2) - bottomBar.contentWidth / 10) - dpToPx(5));
                break;
            }

            case 3: {
                moveIndicator(((bottomBar.contentWidth / 5) * 3) - bottomBar.contentWidth / 10);
                indicator.setX((((bottomBar.contentWidth / 5) * 3) - bottomBar.contentWidth / 10) - dpToPx(5));
                break;
            }

            case 4: {
                moveIndicator(((bottomBar.contentWidth / 5) * 4) - bottomBar.contentWidth / 10);
                indicator.setX((((bottomBar.contentWidth / 5) * 4) - bottomBar.contentWidth / 10) - dpToPx(5));
                animateFab(fab);
                break;
            }

            case 5: {
                moveIndicator(((bottomBar.contentWidth / 5) * 5) - bottomBar.contentWidth / 10);
                indicator.setX((((bottomBar.contentWidth / 5) * 5) - bottomBar.contentWidth / 10) - dpToPx(5));
                animateFab(fab);
                break;
            }

            default: {
                moveIndicator(bottomBar.contentWidth / 5 - bottomBar.contentWidth / 10);
                indicator.setX((bottomBar.contentWidth / 5 - bottomBar.contentWidth / 10) - dpToPx(5));
                break;
            }
        }
    }

    /**
     * Handles the confirm screen's result: the bar is shown and the screen popped first, then
     * "delete" resets the session, "error" does nothing and any other value enables mobile
     * authorization; the checks ignore case but not surrounding spaces.
     */
    @Override
    public void onFilter(String data) {
        bottomBar.setVisibility(View.VISIBLE);
        onBackPressed();

        if (!data.equalsIgnoreCase("error") && !data.equalsIgnoreCase("delete")) {
            enableMobileAuth(data, "");
        } else {
            if (data.equalsIgnoreCase("delete")) {
                resetSession();
            }
        }
    }

    /**
     * Result code 1 is Activity.RESULT_FIRST_USER, not RESULT_OK, so the started screens must
     * return 1 for these branches to act.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // 9002 refreshes the folder list from the session's bank info, returning early when no
            // intent came back.
            case 9002: {
                if (resultCode == 1) {
                    if (intent == null) return;
                    try {
                        folderLiveData.setValue(App.component.session().getSession().getBankInfo().getItems());
                    } catch (Exception ignored) {
                    }
                }
                break;
            }

            // 9003 regroups currentCustomer's accounts and publishes only the first group; it
            // needs no intent.
            case 9003: {
                if (resultCode == 1) {
                    kotlin.Triple<ArrayList<MedicalRecord>, ArrayList<MedicalRecord>, ArrayList<MedicalRecord>> custom = OperationUtils.finder.groupByCategory(currentCustomer.getAccounts());
                    inboxLiveData.setValue(custom.getFirst());
                }
                break;
            }

            // 9006 publishes the "prod" record and the current transfers; a missing bundle throws
            // inside the try and both updates are skipped.
            case 9006: {
                if (resultCode == 1) {
                    if (intent == null) return;
                    try {
                        selectedItemLiveData.setValue((MedicalRecord) Objects.requireNonNull(intent.getExtras()).getParcelable("prod"));
                        tagLiveData.setValue(App.component.app().getTransfers());
                    } catch (Exception ignored) {
                    }
                }
                break;
            }

            // 9008 publishes the "prod" record to resultItemLiveData under the same rules.
            case 9008: {
                if (resultCode == 1) {
                    if (intent == null) return;
                    try {
                        resultItemLiveData.setValue((MedicalRecord) Objects.requireNonNull(intent.getExtras()).getParcelable("prod"));
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles back without calling super, so the navigation stack is never popped automatically;
     * each destination is routed explicitly below.
     */
    @Override
    public void onBackPressed() {
        if (bottomBar.getVisibility() == View.INVISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        androidx.fragment.app.FragmentManager manager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = manager.beginTransaction();
        // A sheet added under the tag "menu_dialog" is removed before routing.
        androidx.fragment.app.Fragment dialog = manager.findFragmentByTag("menu_dialog");
        if (dialog != null) {
            transaction.remove(dialog);
            transaction.commit();
        }


        // From any top-level tab, confirm or profile, back selects the home item in the bar.
        if (navController.getCurrentDestination().getId() == R.id.finances ||
                navController.getCurrentDestination().getId() == R.id.payment ||
                navController.getCurrentDestination().getId() == R.id.historiaMainFragment2 ||
                navController.getCurrentDestination().getId() == R.id.confirm ||
                navController.getCurrentDestination().getId() == R.id.profile ||
                navController.getCurrentDestination().getId() == R.id.uslugi) {
            bottomBar.setSelectedItemId(R.id.home_bottom_menu);

        } else if (navController.getCurrentDestination().getId() == R.id.historiaSzczegolyFragment2 ||
                navController.getCurrentDestination().getId() == R.id.historiaFiltrFragment2 ||
                navController.getCurrentDestination().getId() == R.id.historiaPotwierdzFragment2 ||
                navController.getCurrentDestination().getId() == R.id.historiaPotwierdzBioFragment2) {
            // The first child of the nav host is the shown fragment; it must implement
            // SimpleCallback or the cast throws, since these history sub-screens handle back
            // themselves.
            androidx.fragment.app.Fragment currentFragment = (androidx.fragment.app.Fragment) getSupportFragmentManager()
                    .findFragmentById(R.id.main_nav_host_fragment)
                    .getChildFragmentManager()
                    .getFragments()
                    .get(0);

            if (currentFragment != null) {
                ((SimpleCallback) currentFragment).onAction();
            }

        } else {
            // Back from basket details reopens the payment screen with goToBasket so the basket
            // shows again.
            if (navController.getCurrentDestination().getId() == R.id.basketDetailsFragment) {
                Bundle args = new Bundle();
                args.putBoolean("goToBasket", true);
                navController.navigate(R.id.payment, args);

            } else if (navController.getCurrentDestination().getId() == R.id.basketFragment) {
                navController.navigate(R.id.home_bottom_menu);

            } else if (navController.getCurrentDestination().getId() == navController.getGraph().getStartDestination()) {
                if (!exitPending) {
                    showExitPrompt();
                } else {
                    resetSession();
                }
            } else {
                resetSession();
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: window flags and theme, layout, locale, date range and
     * theme resolution, then views, customer and observers, then launch extras, history record and
     * notification permission.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_main2);

        LocaleHelper localeHelper = new LocaleHelper(this);
        localeHelper.wrapWithSavedLanguage(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // widthPixels is the width of the current display, in pixels.
        screenWidth = metrics.widthPixels;

        resetDateRange();

        // The default system name comes from a string resource; bindDrawerViews compares against
        // it and SSO responses later overwrite it.
        systemName = getString(R.string.bank_knr);

        // Stored here so onResume can tell whether the theme setting changed while the activity
        // was away.
        themeRes = App.component.clock().resolveThemeResId(this);

        // This runs before currentCustomer is assigned further down, so the active customer is
        // read directly. It also runs before any view is bound.
        if (App.component.app().getApiVersion() >= 14 && App.component.app().getWidgetAccount().trim().equalsIgnoreCase("")) {
            try {
                updateTransferSettings();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        bindMainViews();

        // The menu is inflated only after bindMainViews has assigned bottomBar.
        bottomBar.inflateMenu(R.menu.main_screen_bottom_menu);

        updateServicesMenuAlpha();

        // One failure in these steps skips the rest silently, so the drawer and listeners may be
        // left without setup while the activity still runs.
        try {
            currentCustomer = App.component.app().findActiveItem();
            operatorId = App.component.app().findActiveItem().getToken();

            // The value is set before observing; the observer receives it once the activity
            // reaches the started state.
            customerLiveData.setValue(currentCustomer);

            observeLiveData();

            applyDrawerTheme();

            setupClickListeners();
        } catch (Exception ex) {
        }

        // Set when extras handling throws; the session is then reset and the stored history record
        // is not updated.
        boolean extrasFailed = false;
        try {
            Intent intent = getIntent();

            if (intent != null) {
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();

                    // The refresh extra reloads products for currentCustomer and can combine with
                    // any one of the extras below.
                    if (extras.getBoolean("refresh")) {
                        refreshOperatorData();
                    }

                    // goToBlik excludes the later extras: without mobile authorization the
                    // activation prompt opens unless a dialog is visible, otherwise the screen for
                    // that feature starts.
                    if (extras.getBoolean("goToBlik")) {
                        if (!App.component.app().findActiveItem().isEnabled()) {
                            if (currentDialog == null) {
                                currentDialog = AppUtils.createAlertDialog(createMobileAuthParams(getString(R.string.mobile_auth_dialog_blik), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                styleDialog(currentDialog);
                            } else if (!currentDialog.isShowing()) {
                                currentDialog = AppUtils.createAlertDialog(createMobileAuthParams(getString(R.string.mobile_auth_dialog_blik), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                styleDialog(currentDialog);
                            }
                        } else {
                            Intent p = new Intent(this, BlikActivity.class);
                            startActivity(p);
                        }
                    } else {

                        // Counts accounts with a positive smart card count; with at least one, the
                        // bank whose id equals the customer's token supplies the card account, and
                        // a blank one opens the card settings instead of the card screen.
                        if (extras.getBoolean("goToSmartCard")) {
                            if (App.component.app().findActiveItem().isEnabled()) {
                                for (MedicalRecord account : App.component.app().findActiveItem().getAccounts()) {
                                    if (account.getSmartCardCount() > 0) {
                                        activeSmartCards++;
                                    }
                                }

                                if (activeSmartCards >= 1) {
                                    Intent p = null;

                                    String companyName = "";
                                    for (Bank bank : App.component.app().getSettings().getBanks()) {
                                        if (bank.getId().equalsIgnoreCase(currentCustomer.getToken())) {
                                            companyName = bank.getSmartKartaAccount();
                                            break;
                                        }
                                    }

                                    if (companyName.trim().equalsIgnoreCase("")) {
                                        p = new Intent(this, SmartKartaSettingsActivity.class);
                                    } else p = new Intent(this, SmartCardActivity.class);

                                    startActivity(p);
                                }
                            } else {
                                // Without mobile authorization the smart card flow only offers
                                // activation, following the same visible-dialog rule as goToBlik.
                                if (currentDialog == null) {
                                    currentDialog = AppUtils.createAlertDialog(createMobileAuthParams(getString(R.string.mobile_auth_dialog_smartcard), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                    styleDialog(currentDialog);
                                } else if (!currentDialog.isShowing()) {
                                    currentDialog = AppUtils.createAlertDialog(createMobileAuthParams(getString(R.string.mobile_auth_dialog_smartcard), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                    styleDialog(currentDialog);
                                }
                            }
                        } else {

                            // goToBasket opens the payment screen with the same argument
                            // onBackPressed uses for basket details.
                            if (extras.getBoolean("goToBasket")) {
                                Bundle args = new Bundle();
                                args.putBoolean("goToBasket", true);
                                navController.navigate(R.id.payment, args);
                            } else {

                                // A non-blank request id is stored and acted on later by
                                // onNewIntent, which onResume calls after this method.
                                if (extras.getBoolean("goToBlikRequest")) {
                                    if (extras.getString("requestId") != null) {
                                        if (!extras.getString("requestId").trim().equalsIgnoreCase("")) {
                                            blikRequestPending = true;
                                            blikRequestId = extras.getString("requestId");
                                        }
                                    }
                                } else if (extras.getBoolean("goToEnableMobAuth")) {
                                    // The activation prompt appears only when mobile authorization
                                    // is not yet enabled and no dialog is visible.
                                    if (!App.component.app().findActiveItem().isEnabled()) {
                                        if (currentDialog == null) {
                                            currentDialog = AppUtils.createAlertDialog(createMobileAuthParams(getString(R.string.aby_kontynuowac_aktywuj_autoryzacje), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                            styleDialog(currentDialog);
                                        } else if (!currentDialog.isShowing()) {
                                            currentDialog = AppUtils.createAlertDialog(createMobileAuthParams(getString(R.string.aby_kontynuowac_aktywuj_autoryzacje), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                            styleDialog(currentDialog);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            resetSession();
            extrasFailed = true;
        }

        if (!extrasFailed) {
            try {
                // Records the session's user id and credentials through the clock component;
                // failures are ignored.
                App.component.clock().updateStoredHistoryItem(App.component.session().getSession().getUserId(), App.component.session().getSession().getCredentials());
            } catch (Exception ignored) {
            }
        }

        // TIRAMISU is API 33, the first level where the notification permission has to be
        // requested at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkNotificationPermission();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs for new intents and from each onResume with the launch intent's extras cleared; it
     * schedules one update check, handles basket and activation extras, and opens a pending
     * request screen at most once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            // The visible flag acts as a one-time trigger: the check runs two seconds later on the
            // main thread and the flag is cleared so the next resume skips it.
            if (App.component.app().findActiveItem().isVisible()) {
                // A customer id whose derived digits equal the fixed code never gets the update
                // check; the flag is still cleared below.
                if (!App.component.clock().diffDigits(App.component.session().getSession().getCredentials().getCustomerId()).equalsIgnoreCase("9585"))  {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkForUpdates();
                        }
                    }, 2000L);

                    App.component.app().findActiveItem().setVisible(false);
                }
            }

            if (App.component.clock().diffDigits(App.component.session().getSession().getCredentials().getCustomerId()).equalsIgnoreCase("9585")) {
                App.component.app().findActiveItem().setVisible(false);
            }
        } catch (Exception ignored) {
        }

        // After onResume clears the launch intent's extras this is null, so only a real new intent
        // reaches the extras branches.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                if (extras.getBoolean("goToBasket")) {
                    Bundle args = new Bundle();
                    args.putBoolean("goToBasket", true);
                    navController.navigate(R.id.payment, args);
                } else if (extras.getBoolean("goToBlikRequest")) {
                    // do nothing

                } else if (extras.getBoolean("goToEnableMobAuth")) {

                    if (!App.component.app().findActiveItem().isEnabled()) {
                        if (currentDialog == null) {
                            currentDialog = AppUtils.createAlertDialog(createMobileAuthParams(getString(R.string.aby_kontynuowac_aktywuj_autoryzacje), getString(R.string.zamknij), getString(R.string.aktywuj)));
                            styleDialog(currentDialog);
                        } else if (!currentDialog.isShowing()) {
                            currentDialog = AppUtils.createAlertDialog(createMobileAuthParams(getString(R.string.aby_kontynuowac_aktywuj_autoryzacje), getString(R.string.zamknij), getString(R.string.aktywuj)));
                            styleDialog(currentDialog);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Both fields are cleared before starting the screen, so a second call cannot open the
        // same request again.
        if (blikRequestPending) {
            if (blikRequestId != null) {
                if (!blikRequestId.trim().equalsIgnoreCase("")) {
                    Intent i = new Intent(this, BlikPaymentRequestActivity.class);
                    i.putExtra("requestId", blikRequestId);
                    blikRequestPending = false;
                    blikRequestId = "";
                    startActivity(i);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Codes 3 and 4 open the phone-transfer and transfer-request screens once granted; a denial or
     * an empty result falls through to the contacts toast, and every other code returns silently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(this, BlikPaymentActivity.class);
                    i.putExtra("title", getString(R.string.przelew_na_telefon));
                    startActivity(i);
                    return;
                }
                break;
            }

            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(this, BlikPaymentRequestActivity.class);
                    i.putExtra("title", getString(R.string.pro_ba_o_przelew));
                    startActivity(i);
                    return;
                }
                break;
            }

            default:
                return;
        }

        Toast.makeText(this, getString(R.string.brak_dostepu_do_kontaktow), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A changed theme restarts the activity with 0 for the light theme and 1 for any other.
        int t = App.component.clock().resolveThemeResId(this);
        if (t != themeRes) {
            if (t == R.style.LightTheme) {
                ThemeManager.setThemeAndRestart(this, 0);
            } else ThemeManager.setThemeAndRestart(this, 1);
        }

        try {
            operatorId = App.component.app().findActiveItem().getToken();
            tagLiveData.setValue(App.component.app().getTransfers());
            contactLiveData.setValue(App.component.app().getOrders());

            // Level 1 reloads the session data once; setting it back to 0 stops later resumes from
            // doing it again.
            if (App.component.app().findActiveItem().getLevel() == 1) {
                clearSessionData();
                App.component.app().findActiveItem().setLevel(0);
            }

            // Replays the launch intent on every resume. onNewIntent here never replaces
            // getIntent(); its extras, such as goToBasket, have acted in onCreate, so they are
            // dropped first and act no second time, while a later intent's extras are seen once.
            getIntent().replaceExtras((Bundle) null);
            onNewIntent(getIntent());
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure in these steps resets the session instead of leaving stale data shown.
            resetSession();
        }
    }

    /**
     * The saved bundle is emptied after super has filled it, so a recreated activity starts with
     * no fragment or view state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.clear();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The drawer is closed on stop so it is shut when the user returns; failures, such as
            // an unbound drawer, are ignored.
            drawerLayout.closeDrawer(Gravity.LEFT);
        } catch (Exception ignored) {
        }
    }


    /**
     * Opens the left drawer when it is closed and closes it when it is open.
     */
    public void toggleDrawer() {
        if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.openDrawer(Gravity.LEFT);
        } else {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    /**
     * Acts only when the service manager marks a notification as handled, then clears both flags;
     * types other than 1 and 2 only clear the flags.
     */
    public void handlePendingNotification() {
        PushNotificationHandler notification = App.component.app().getServiceManager();
        if (notification.isHandled()) {
            switch (notification.getType()) {
                case 1: {
                    if (currentCustomer != null) {
                        // The token match ignores case but not spaces; on a mismatch the operator
                        // is switched first, and type 1 then opens notifications only when the new
                        // current customer is enabled.
                        if (currentCustomer.getToken().equalsIgnoreCase(notification.getOperatorId())) {
                            if (currentCustomer.isEnabled()) {
                                Intent i = new Intent(this, NotyfikacjeActivity.class);
                                startActivity(i);
                            }
                        } else {
                            loadOperatorState();
                            if (currentCustomer.isEnabled()) {
                                Intent i = new Intent(this, NotyfikacjeActivity.class);
                                startActivity(i);
                            }
                        }
                    }
                    break;
                }

                case 2: {
                    if (currentCustomer != null) {
                        if (currentCustomer.getToken().equalsIgnoreCase(notification.getOperatorId())) {
                            if (currentCustomer.isEnabled()) {
                                Intent i = new Intent(this, NotyfikacjeActivity.class);
                                startActivity(i);
                            }
                        } else {
                            // For type 2 the notifications screen opens after a switch without
                            // checking whether the operator is enabled.
                            loadOperatorState();
                            Intent i = new Intent(this, NotyfikacjeActivity.class);
                            startActivity(i);
                        }
                    }
                    break;
                }
            }

            notification.setActive(false);
            notification.setHandled(false);
        }
    }


    /**
     * Clears orders, operations, notices and transfers and marks data unloaded, then reloads;
     * unlike onReload it keeps the history items and does not set reload-needed.
     */
    public void clearSessionData() {
        App.component.app().setDataLoaded(false);
        App.component.app().setOrders(new ArrayList<Order2>());
        App.component.app().setIncomingOperations(new ArrayList<Operation>());
        App.component.app().setOutgoingOperations(new ArrayList<Operation>());
        App.component.app().setPlannedOperations(new ArrayList<Operation>());
        App.component.app().setNotices(new ArrayList<Notice>());

        App.component.app().setTransfers(new ArrayList<Transfer>());

        reloadSession();
    }

    /**
     * Loads products for currentCustomer and routes the result into customerLiveData; unlike
     * refreshOperatorData, setData only closes the wait dialog and does not react to ERR_AUT1.
     */
    public void reloadSession() {
        App.component.repository().loadProducts(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return currentCustomer;
            }

            @Override
            public void setData(String data) {
                if (waitDialog != null) {
                    waitDialog.dismiss();
                }
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return customerLiveData;
            }

            @Override
            public MedicalRecord getCurrentPost() {
                throw new NotImplementedError();
            }

            @Override
            public void refresh() {
                if (waitDialog != null) {
                    waitDialog.show();
                }
            }

            @Override
            public ViewGroup getContainer() {
                return getContentView();
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return MainActivity.this;
            }
        });
    }

    // SSO
    public void loadSsoTab() {
        App.component.repository().fetchExchangeRate(new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (waitDialog != null) {
                    // The wait dialog is left alone while the activity is finishing.
                    if (!isFinishing()) {
                        waitDialog.dismiss();
                    }
                }


                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (!data.trim().equalsIgnoreCase("error") && !data.trim().equalsIgnoreCase("NOK")) {
                        if (!data.trim().equalsIgnoreCase("")) {

                            try {
                                // split drops trailing empty strings, so "T#A#S#U" gives four
                                // fields, while "T#A#S#" gives three and fails the length check
                                // below.
                                String[] dataX = data.split("#");

                                // A response made only of '#' characters and spaces counts as
                                // empty and shows the notice.
                                if (!data.replaceAll("#", "").trim().equalsIgnoreCase("")) {
                                    if (dataX.length >= 4) {
                                        // The four fields fill the token, form action, system name
                                        // and user id that createSsoRedirectUri puts in the page.
                                        tokenSso = dataX[0];
                                        formAction = dataX[1];
                                        systemName = dataX[2];
                                        userId = dataX[3];

                                        openSsoTab();

                                    } else {

                                        // With fewer than four fields the notice is shown instead
                                        // of a tab.
                                        if (!isFinishing() && !isDestroyed()) {
                                            if (currentDialog == null) {
                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            } else if (!currentDialog.isShowing()) {
                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            } else {
                                                currentDialog.dismiss();

                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            }
                                        }
                                    }
                                } else {

                                    if (!isFinishing() && !isDestroyed()) {
                                        if (currentDialog == null) {
                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        } else if (!currentDialog.isShowing()) {
                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        } else {
                                            currentDialog.dismiss();

                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        }
                                    }
                                }

                            } catch (Exception ignored) {
                            }

                        } else {

                            if (!isFinishing() && !isDestroyed()) {
                                if (currentDialog == null) {
                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                } else if (!currentDialog.isShowing()) {
                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                } else {
                                    currentDialog.dismiss();

                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                }
                            }
                        }
                    } else {

                        if (!isFinishing() && !isDestroyed()) {
                            if (currentDialog == null) {
                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            } else if (!currentDialog.isShowing()) {
                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            } else {
                                currentDialog.dismiss();

                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            }
                        }
                    }
                } else {

                    // A result other than OK always dismisses any visible dialog before showing
                    // the notice, which is what the three-way branches above also achieve.
                    if (!isFinishing() && !isDestroyed()) {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }

                        currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                        styleDialog(currentDialog);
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
                if (waitDialog != null) {
                    waitDialog.show();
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
                return MainActivity.this;
            }
        });
    }

    /**
     * Signs in to the service named by the fixed string and opens the page that posts only the
     * user id and token; parsing and failure notices follow loadSsoTab.
     */
    public void loadEodSso() {
        App.component.repository().loginSso("LoginSSO_IB_EOD", new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (waitDialog != null) {
                    if (!isFinishing()) {
                        waitDialog.dismiss();
                    }
                }

                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (!data.trim().equalsIgnoreCase("error") && !data.trim().equalsIgnoreCase("NOK")) {
                        if (!data.trim().equalsIgnoreCase("")) {

                            try {
                                String[] dataX = data.split("#");

                                if (!data.replaceAll("#", "").trim().equalsIgnoreCase("")) {
                                    if (dataX.length >= 4) {
                                        tokenSso = dataX[0];
                                        formAction = dataX[1];
                                        systemName = dataX[2];
                                        userId = dataX[3];

                                        // openOpTab posts userId and tokenSso; systemName is
                                        // stored but not sent.
                                        openOpTab();

                                    } else {

                                        if (!isFinishing() && !isDestroyed()) {
                                            if (currentDialog == null) {
                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            } else if (!currentDialog.isShowing()) {
                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            } else {
                                                currentDialog.dismiss();

                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            }
                                        }
                                    }
                                } else {

                                    if (!isFinishing() && !isDestroyed()) {
                                        if (currentDialog == null) {
                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        } else if (!currentDialog.isShowing()) {
                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        } else {
                                            currentDialog.dismiss();

                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        }
                                    }
                                }

                            } catch (Exception ignored) {
                            }

                        } else {

                            if (!isFinishing() && !isDestroyed()) {
                                if (currentDialog == null) {
                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                } else if (!currentDialog.isShowing()) {
                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                } else {
                                    currentDialog.dismiss();

                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                }
                            }
                        }
                    } else {

                        if (!isFinishing() && !isDestroyed()) {
                            if (currentDialog == null) {
                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            } else if (!currentDialog.isShowing()) {
                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            } else {
                                currentDialog.dismiss();

                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            }
                        }
                    }
                } else {

                    if (!isFinishing() && !isDestroyed()) {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }

                        currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                        styleDialog(currentDialog);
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
                if (waitDialog != null) {
                    waitDialog.show();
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
                return MainActivity.this;
            }
        });
    }

    /**
     * Signs in to the documents service and opens the form action directly as a URL instead of
     * posting a form.
     */
    public void loadEDokumentySso() {
        App.component.repository().loginSso("LoginSSO_IB_EDOKUMENTY", new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (waitDialog != null) {
                    if (!isFinishing()) {
                        waitDialog.dismiss();
                    }
                }


                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (!data.trim().equalsIgnoreCase("error") && !data.trim().equalsIgnoreCase("NOK")) {
                        if (!data.trim().equalsIgnoreCase("")) {

                            try {
                                String[] dataX = data.split("#");

                                if (!data.replaceAll("#", "").trim().equalsIgnoreCase("")) {
                                    if (dataX.length >= 4) {
                                        tokenSso = dataX[0];
                                        formAction = dataX[1];
                                        systemName = dataX[2];
                                        userId = dataX[3];

                                        // A blank form action shows the failure notice, since
                                        // there is nothing to open.
                                        if (!formAction.trim().equalsIgnoreCase("")) {
                                            openInCustomTab(formAction);
                                        } else {

                                            if (!isFinishing() && !isDestroyed()) {
                                                if (currentDialog == null) {
                                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                    styleDialog(currentDialog);
                                                } else if (!currentDialog.isShowing()) {
                                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                    styleDialog(currentDialog);
                                                } else {
                                                    currentDialog.dismiss();

                                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                    styleDialog(currentDialog);
                                                }
                                            }
                                        }

                                    } else {

                                        if (!isFinishing() && !isDestroyed()) {
                                            if (currentDialog == null) {
                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            } else if (!currentDialog.isShowing()) {
                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            } else {
                                                currentDialog.dismiss();

                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            }
                                        }
                                    }
                                } else {

                                    if (!isFinishing() && !isDestroyed()) {
                                        if (currentDialog == null) {
                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        } else if (!currentDialog.isShowing()) {
                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        } else {
                                            currentDialog.dismiss();

                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        }
                                    }
                                }

                            } catch (Exception ignored) {
                            }

                        } else {

                            if (!isFinishing() && !isDestroyed()) {
                                if (currentDialog == null) {
                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                } else if (!currentDialog.isShowing()) {
                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                } else {
                                    currentDialog.dismiss();

                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                }
                            }
                        }
                    } else {

                        if (!isFinishing() && !isDestroyed()) {
                            if (currentDialog == null) {
                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            } else if (!currentDialog.isShowing()) {
                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            } else {
                                currentDialog.dismiss();

                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            }
                        }
                    }
                } else {

                    if (!isFinishing() && !isDestroyed()) {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }

                        currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                        styleDialog(currentDialog);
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
                if (waitDialog != null) {
                    waitDialog.show();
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
                return MainActivity.this;
            }
        });
    }

    /**
     * Needs five fields: the fifth is stored in pesel and sent by openPeselTab, so "T#A#S#U" with
     * four fields shows the failure notice.
     */
    public void loadTnbSso() {
        App.component.repository().loginSso("Dokumenty_TNB", new ScreenHost<String>() {
            @Override
            public Customer getUser() {
                return null;
            }

            @Override
            public void setData(String data) {
                if (waitDialog != null) {
                    if (!isFinishing()) {
                        waitDialog.dismiss();
                    }
                }

                if (App.component.session().getSession().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (!data.trim().equalsIgnoreCase("error") && !data.trim().equalsIgnoreCase("NOK")) {
                        if (!data.trim().equalsIgnoreCase("")) {

                            try {
                                String[] dataX = data.split("#");

                                if (!data.replaceAll("#", "").trim().equalsIgnoreCase("")) {
                                    // The length check sits before the assignments, so with fewer
                                    // than five fields the SSO fields keep their previous values.
                                    if (dataX.length >= 5) {
                                        tokenSso = dataX[0];
                                        formAction = dataX[1];
                                        systemName = dataX[2];
                                        userId = dataX[3];
                                        pesel = dataX[4];

                                        // A blank form action shows the notice instead of opening
                                        // the page.
                                        if (!formAction.trim().equalsIgnoreCase("")) {
                                            openPeselTab();
                                        } else {

                                            if (!isFinishing() && !isDestroyed()) {
                                                if (currentDialog == null) {
                                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                    styleDialog(currentDialog);
                                                } else if (!currentDialog.isShowing()) {
                                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                    styleDialog(currentDialog);
                                                } else {
                                                    currentDialog.dismiss();

                                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                    styleDialog(currentDialog);
                                                }
                                            }
                                        }

                                    } else {

                                        if (!isFinishing() && !isDestroyed()) {
                                            if (currentDialog == null) {
                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            } else if (!currentDialog.isShowing()) {
                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            } else {
                                                currentDialog.dismiss();

                                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                                styleDialog(currentDialog);
                                            }
                                        }
                                    }
                                } else {

                                    if (!isFinishing() && !isDestroyed()) {
                                        if (currentDialog == null) {
                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        } else if (!currentDialog.isShowing()) {
                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        } else {
                                            currentDialog.dismiss();

                                            currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                            styleDialog(currentDialog);
                                        }
                                    }
                                }

                            } catch (Exception ignored) {
                            }

                        } else {

                            if (!isFinishing() && !isDestroyed()) {
                                if (currentDialog == null) {
                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                } else if (!currentDialog.isShowing()) {
                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                } else {
                                    currentDialog.dismiss();

                                    currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                    styleDialog(currentDialog);
                                }
                            }
                        }
                    } else {

                        if (!isFinishing() && !isDestroyed()) {
                            if (currentDialog == null) {
                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            } else if (!currentDialog.isShowing()) {
                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            } else {
                                currentDialog.dismiss();

                                currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                                styleDialog(currentDialog);
                            }
                        }
                    }
                } else {

                    if (!isFinishing() && !isDestroyed()) {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            currentDialog.dismiss();
                        }

                        currentDialog = AppUtils.createAlertDialog(createInfoParams(getString(R.string.nieudane_pobieranie)));
                        styleDialog(currentDialog);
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
                if (waitDialog != null) {
                    waitDialog.show();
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
                return MainActivity.this;
            }
        });
    }
}
