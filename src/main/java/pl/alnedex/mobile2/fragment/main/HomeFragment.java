/*
 * Builds a home screen that shows the active customer's accounts as swipeable cards, recent
 * operations in a bottom sheet, and payment, smart card and BLIK shortcut panels. onViewCreated
 * binds the views, creates the pager and history adapters, and then observes the host's customer
 * and account-list LiveData. Each account-list update rebuilds billItems, which BillsAdapter
 * shares by reference. Selecting a page runs showBill, which asks the repository for the card's
 * ring statistics (loadBillStats) and its last two weeks of operations (loadHistory). The results
 * are written back into billItems or onto the account. One dialog field is shared by every click
 * handler so that only one dialog shows at a time.
 */
package pl.alnedex.mobile2.fragment.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.BillDetailsActivity;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.BlikSettingsActivity;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.activities.SmartKartaSettingsActivity;
import pl.alnedex.mobile2.adapter.FormCallback;
import pl.alnedex.mobile2.adapter.ItemClickListener;
import pl.alnedex.mobile2.adapter.IntegerCallback;
import pl.alnedex.mobile2.adapter.LiveDataSource;
import pl.alnedex.mobile2.adapter.MarkerListener;
import pl.alnedex.mobile2.adapters.OperationAdapter2;
import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.ConfirmFragment;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.BillItem;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.History;
import pl.alnedex.mobile2.model.ListItemBase;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.DateFormats;
import pl.alnedex.mobile2.utils.OperationFilter;
import pl.alnedex.mobile2.utils.UiHelpers;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.view.Circle;
import pl.alnedex.mobile2.view.CircleAnimation;
import pl.alnedex.mobile2.view.MyNewButton;

/**
 * The host context must implement LiveDataSource, FormCallback and MarkerListener, because
 * onAttach casts it to all three. The host activity must also be a MainActivity, because
 * onViewCreated casts getActivity() to that class; either cast fails with a ClassCastException
 * otherwise.
 */
public class HomeFragment extends Fragment implements LifecycleOwner, FormCallback {

    /**
     * Behaviour attached to bottomSheetLayout in setupBottomSheet. Its peek height starts at 100
     * dp and is replaced once by adjustBottomSheetPeek after the first layout pass.
     */
    BottomSheetBehavior bottomSheet;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private SwipeRefreshLayout swipeRefresh2;
    private CoordinatorLayout coordinatorRoot;
    private ConstraintLayout topLayout;
    private ImageView notificationImage;
    private ImageView notificationCircle;
    private ImageView bankLogo;
    private CardView avatarCard;
    private ImageView avatarImage;
    private ImageView userImage;
    private ConstraintLayout noAccessPanel;
    private ViewPager2 billsPager;
    /**
     * After setBills this adapter holds the same list object as billItems, so in-place edits to
     * billItems show up once a notify call rebinds the card.
     */
    private HomeFragment.BillsAdapter billsAdapter;
    /**
     * Number of cards and page dots built by populateBills. onPageSelected loops from 0 to this
     * count over pageDots, so it must equal pageDots.length.
     */
    private int billCount;
    private LinearLayout buttonsPanel;
    private ConstraintLayout bottomSheetLayout;
    private ConstraintLayout paymentPanel;
    private ConstraintLayout smartCardPanel;
    private ConstraintLayout blikPanel;

    private ImageView paymentImage;
    private ImageView smartCardImage;
    private ImageView blikImage;
    private TextView paymentText;
    private TextView smartCardText;
    private TextView blikText;

    private MyNewButton historyButton;
    private CardView historyCard;
    private RecyclerView historyRecycler;
    private OperationAdapter2 historyAdapter;
    private CardView noBillsCard;

    private MarkerListener navigationHost;
    private LiveDataSource mainDataProvider;
    /**
     * Set from findActiveItem in onViewCreated and replaced by every non-null customer from
     * getUserInfo. Click handlers read it when the click happens, not when the listener is
     * created.
     */
    private Customer currentUser;

    MainActivity mainActivity;

    private ConfirmFragment confirmFragment = new ConfirmFragment();

    private AppUtils viewUtils = new AppUtils();
    private FormCallback callbacks;
    private ConfirmDialogParams infoDialog = null;
    /**
     * Cache filled by buildMessageDialog on its first call; every later call returns the same
     * object.
     */
    private ConfirmDialogParams blikDialog = null;
    private ConfirmDialogParams authDialog = null;
    /**
     * The single dialog slot shared by the payment, smart card and BLIK handlers and by
     * showMessage. The auth handlers create a new dialog only when this is null or not showing,
     * and onPause dismisses it.
     */
    private Dialog dialog;
    /**
     * Recomputed from scratch by updateHomeState. A value above zero selects the dimmed state
     * passed to setDimmed(true) and the click listener on smartCardPanel.
     */
    private int smartCardCount = 0;
    /**
     * Count of pending accounts, recomputed by updateHomeState. The disabled BLIK click handler
     * shows its message only when this is above zero.
     */
    private int pendingCount = 0;

    /**
     * Filled on a smart card click from the first bank whose id equals the user's token. It keeps
     * its last value when no bank matches; an empty value routes the click to the settings screen.
     */
    private String smartCardId = "";

    LinearLayout sliderDots;
    /**
     * Replaced in populateBills by an array of exactly billCount dots, one per card. Index 0
     * starts with the selected drawable.
     */
    private ImageView[] pageDots = new ImageView[5];
    /**
     * One BillItem per shown account, in the order of the host's inbox list, so an index here
     * equals a pager position. loadBillStats fills in each item's angles, amounts and start date
     * later.
     */
    ArrayList<BillItem> billItems = new ArrayList<>();
    /**
     * Set to the first account on each account-list update. The history button and the history
     * list's onItemBound callback both pass it as the "rachunek" extra.
     */
    private MedicalRecord selectedAccount = null;

    /**
     * Defaults that bindViews overwrites with the theme's text2pom and text5pom attributes.
     * textColorSecondary falls back to the same grey if its lookup throws.
     */
    private String textColorPrimary = "#414141";
    private String textColorSecondary = "#929090";
    private int spacing;

    int theme = R.style.LightTheme;
    /**
     * Replaced in onViewCreated from R.string.bank_knr. If that lookup fails this default matches
     * none of the branches in bindViews, so both accent colours keep their initial values.
     */
    private String bankKnr = "0000";
    String accentColorPrimary = "#1565c0";
    /**
     * The mask drops the alpha byte before formatting, so an accent colour of 0xFF1565C0 becomes
     * "#1565C0". The result is then usable with Color.parseColor in onValue.
     */
    String accentColorSecondary = String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor()));


    /**
     * Shown when the account list is null or its first account has a blank number. The shortcut
     * panels stay laid out but are disabled, unfocusable and drawn at 70% opacity, while the
     * buttons panel is hidden but keeps its space.
     */
    private void showNoAccessState() {
        noAccessPanel.setVisibility(View.VISIBLE);
        buttonsPanel.setVisibility(View.INVISIBLE);
        bottomSheetLayout.setVisibility(View.GONE);
        paymentPanel.setEnabled(false);
        paymentPanel.setFocusable(false);
        paymentPanel.setAlpha(0.7f);
        smartCardPanel.setEnabled(false);
        smartCardPanel.setFocusable(false);
        smartCardPanel.setAlpha(0.7f);
        blikPanel.setEnabled(false);
        blikPanel.setFocusable(false);
        blikPanel.setAlpha(0.7f);
    }

    /**
     * Requests the statistics behind one card's two rings from the repository, for account number
     * acc and card index pos. The anonymous ScreenHost returns the active customer and
     * mainActivity as host and reports itself as always active. Its setData callback parses the
     * reply and updates billItems at pos in place.
     */
    private void loadBillStats(String acc, final int pos) {
        App.component.repository().fetchDetails(acc, new ScreenHost<String>() {
            @Override
            public ViewGroup getContainer() {
                return null;
            }

            @Override
            public Customer getUser() {
                return App.component.app().findActiveItem();
            }

            @Override
            public MutableLiveData<Customer> getUserLiveData() {
                return null;
            }

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                return mainActivity;
            }

            @Override
            public void setData(String data) {
                // The reply is used only if the session's last response result is "OK" and the
                // data is not "NOK", "error" or blank, ignoring case and surrounding spaces.
                if (App.component.session().getCurrentOrder().getLastResponse().getResult().equalsIgnoreCase("OK")) {
                    if (!data.trim().equalsIgnoreCase("NOK") && !data.trim().equalsIgnoreCase("error") && !data.trim().equalsIgnoreCase("") ) {
                        try {
                            // The response holds six '#'-separated values
                            String[] dbin = data.split("#");
                            String data1 = dbin[0];
                            String data2 = dbin[1];
                            String zul = dbin[2];
                            String zare = dbin[3];
                            String ulga = dbin[4];
                            String zas = dbin[5];
                            // All six parts must be non-blank or nothing changes. A reply with
                            // fewer than six parts throws an index exception at the split above,
                            // which the outer catch prints and ignores.
                            if(data1.trim().equalsIgnoreCase("") || data2.trim().equalsIgnoreCase("") || zul.trim().equalsIgnoreCase("") || zare.trim().equalsIgnoreCase("") || ulga.trim().equalsIgnoreCase("")) {
                                return;
                            }
                            if(zas.trim().equalsIgnoreCase("")) {
                                return;
                            }
                            // Each number is parsed after turning commas into dots and removing
                            // all whitespace, so "1 200,50" becomes 1200.5. A value that cannot be
                            // parsed stays 0 and is only printed.
                            double val = 0;
                            try {
                                val = Double.valueOf(zare.replace(",", ".").replaceAll("\\s",""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            double max = 0;
                            double out = 0;
                            double in = 0;
                            double limit = 0;
                            try {
                                in = Double.valueOf(zul.replace(",", ".").replaceAll("\\s",""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                out = Double.valueOf(zas.replace(",", ".").replaceAll("\\s",""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                limit = Double.valueOf(ulga.replace(",", ".").replaceAll("\\s",""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The rings are scaled against the larger of zas and ulga, and each
                            // ratio is capped at 1. For example, zare=300, zul=150, zas=600 and
                            // ulga=400 give max=600, inv=300/600=0.5 and outv=150/600=0.25. A
                            // ratio stays 1 when its guard value is not positive.
                            max = Math.max(out, limit);
                            double inv = 1;
                            double outv = 1;
                            if (out > 0) {
                                inv = val / max;
                                if (inv >= 1) inv = 1;
                            }
                            if (limit > 0) {
                                outv = in / max;
                                if (outv >= 1) outv = 1;
                            }
                            // Ratios become whole degrees by truncation, so 0.5 gives 180 and 0.25
                            // gives 90; the upper cap means an angle never exceeds 360.
                            billItems.get(pos).setIncomeAngle((int) (inv * 360));
                            billItems.get(pos).setExpenseAngle((int) (outv * 360));

                            // The income label shows the parsed zare value and the expense label
                            // shows zul, both as Java double strings, so 300 becomes "300.0".
                            billItems.get(pos).setIncome(String.valueOf(val));
                            billItems.get(pos).setExpense(String.valueOf(in));
                            // The period start is day "1" of the current month in two-digit form,
                            // for example "03". onValue turns this into the "od" date line.
                            billItems.get(pos).setFromDay("1");
                            billItems.get(pos).setFromMonth((String) DateFormat.format("MM", new Date()));
                            // Rebinds only this card; because the adapter shares billItems, it
                            // reads the values just set.
                            billsAdapter.notifyItemChanged(pos);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void refresh() {

            }

            @Override
            public MedicalRecord getCurrentPost() {
                return null;
            }
        });
    }

    /**
     * Enables the payment shortcut only for a visible PLN account that allows at least one of the
     * two transfer kinds. Otherwise it calls setEnabledWithAlpha(false) without replacing any
     * earlier listener. Exceptions, for example from a null currency, are printed and ignored.
     */
    private void setupPaymentButton(MedicalRecord account) {
        try {
            if (account.getCurrency().equalsIgnoreCase("PLN") && !account.isHidden() && (account.canTransfer() || account.canTransferOther())) {
                App.component.clock().setEnabledWithAlpha(true, paymentPanel);
                paymentPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The active customer is checked again at click time. An enabled customer
                        // opens PrzelewyActivity for this account; otherwise the mobile auth
                        // dialog is offered.
                        if (App.component.app().findActiveItem().isEnabled()) {
                            Intent intent = new Intent(getActivity(), PrzelewyActivity.class);
                            if (account != null) {
                                intent.putExtra("rodzajPrzelewu", "zwykly");
                                intent.putExtra("typPrzelewu", "nowy");
                                intent.putExtra("rachunek", account);
                                startActivity(intent);
                            }
                        } else {
                            // A new auth dialog is created only when none is showing, so repeated
                            // taps do not stack dialogs.
                            if (dialog == null || !dialog.isShowing()) {
                                dialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_przelew), getString(R.string.zamknij), getString(R.string.aktywuj)));
                                mainActivity.styleDialog(dialog);
                            }
                        }
                    }
                });
            } else {
                App.component.clock().setEnabledWithAlpha(false, paymentPanel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the buttons panel height to 132 dp, converted through dpToPxScaled with the current
     * context, and reapplies the layout params so the change takes effect.
     */
    private void setButtonsPanelHeight(boolean full) {
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) buttonsPanel.getLayoutParams();
        lp.height = App.component.clock().dpToPxScaled(132, getContext());
        buttonsPanel.setLayoutParams(lp);
    }

    /**
     * Rebuilds billItems and the page dots from the host's current inbox list value. That value
     * must be an ArrayList of MedicalRecord, because it is cast without a check.
     */
    private void populateBills() {
        Integer availableBills = ((ArrayList<MedicalRecord>) mainActivity.getInboxList().getValue()).size();
        int billsOnScreenLimit = getResources().getInteger(R.integer.bills_on_screen);
        // Shows at most the bills_on_screen resource count. With a limit of 5 and 3 accounts, 3
        // cards and 3 dots are built; with 8 accounts, only the first 5.
        int billsToShow = billsOnScreenLimit < availableBills ? billsOnScreenLimit : availableBills;
        billItems.clear();
        for (int i = 0; i < billsToShow; i++) {
            BillItem bill = new BillItem();
            bill.setAccount(((ArrayList<MedicalRecord>) mainActivity.getInboxList().getValue()).get(i));
            billItems.add(bill);
        }
        billCount = 0;

        // The dot row is emptied and the array resized to billCount, so each rebuild starts from
        // no dots. Each dot gets its own wrapped drawable tinted with the transparent accent
        // colour.
        pageDots = new ImageView[5];
        sliderDots.removeAllViews();
        billCount = billsToShow;
        pageDots = new ImageView[billCount];
        for (int i = 0; i < billCount; i++) {
            pageDots[i] = new ImageView(getContext());
            Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.view_pager_dot_default_page_indicator);
            Drawable wrapped = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrapped, ThemeColors.getInstance().getAccentColorTransparent());
            pageDots[i].setImageDrawable(wrapped);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(8, 0, 8, 0);
            sliderDots.addView(pageDots[i], params);
        }

        // After a rebuild the first dot is marked as selected, matching the pager's first page.
        // The length check skips this when there are no bills.
        Drawable dr = AppCompatResources.getDrawable(getContext(), R.drawable.view_pager_dot_selected_page_indicator);
        Drawable d = DrawableCompat.wrap(dr);
        DrawableCompat.setTint(d, ThemeColors.getInstance().getAccentColor());
        if (pageDots.length > 0) {
            pageDots[0].setImageDrawable(d);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(8, 0, 8, 0);
    }

    /**
     * The pulsing dot shows when the active customer's statusE is "true" or "yes" (ignoring case)
     * or the customer is locked, and is hidden otherwise. A null active customer or status throws,
     * and the exception is printed and ignored.
     */
    private void refreshNotificationIndicator() {
        try {
            notificationCircle.setVisibility(View.GONE);
            if (App.component.app().findActiveItem().getStatusE().equalsIgnoreCase("true")
                    || App.component.app().findActiveItem().getStatusE().equalsIgnoreCase("yes")
                    || App.component.app().findActiveItem().isLocked()) {
                showNotificationPulse();
                return;
            }
            hideNotificationPulse();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dot is made visible before the pulse2 animation starts so the animation is drawn.
     */
    private void showNotificationPulse() {
        notificationCircle.setVisibility(View.VISIBLE);
        Animation startAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.pulse2);
        notificationCircle.startAnimation(startAnimation);
    }

    /**
     * Cancels any running pulse as well as hiding the dot, so a hidden dot is not left animating.
     */
    private void hideNotificationPulse() {
        notificationCircle.setVisibility(View.GONE);
        if (notificationCircle.getAnimation() != null) {
            notificationCircle.getAnimation().cancel();
        }
    }

    /**
     * Calls setButtonsPanelHeight(true) when exactly one of the BLIK and smart card panels is
     * VISIBLE and the other GONE, and false when both are GONE. Any other mix, such as both
     * visible, leaves the height unchanged.
     */
    private void updateButtonsLayout() {
        if ((blikPanel.getVisibility() == View.VISIBLE && smartCardPanel.getVisibility() == View.GONE)
                || (blikPanel.getVisibility() == View.GONE && smartCardPanel.getVisibility() == View.VISIBLE)) {
            setButtonsPanelHeight(true);
        } else if ((blikPanel.getVisibility() == View.GONE && smartCardPanel.getVisibility() == View.GONE)) {
            setButtonsPanelHeight(false);
        }
    }

    /**
     * Only the onItemBound callback acts: it opens HistoriaActivity for selectedAccount, and does
     * nothing while that is null.
     */
    private void setupHistoryList() {
        historyAdapter = new OperationAdapter2(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int itemPosition) {

            }

            @Override
            public void onItemBound(Object item) {
                Intent intent = new Intent(getActivity(), HistoriaActivity.class);
                if (selectedAccount != null) {
                    intent.putExtra("rachunek", selectedAccount);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemAction(MedicalRecord account, String categoryName) {

            }
        }, getActivity());
        historyRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        historyRecycler.setAdapter(historyAdapter);
    }

    /**
     * The page callback is registered before the adapter is set. A card tap opens
     * BillDetailsActivity with that card's account under the "p" extra, looked up in billItems by
     * position.
     */
    private void setupBillsPager() {
        billsAdapter = new BillsAdapter(new ItemClickListener() {
            @Override
            public void onItemClick(View v, int itemPosition) {
                Intent intent = new Intent(getActivity(), BillDetailsActivity.class);
                intent.putExtra("p", billItems.get(itemPosition).getAccount());
                startActivity(intent);
            }

            @Override
            public void onItemBound(Object item) {
            }

            @Override
            public void onItemAction(MedicalRecord account, String categoryName) {

            }
        }, mainActivity);

        // Marks the selected dot and resets every other dot, building new tinted drawables for
        // each dot on every selection, then loads that card's data through showBill.
        billsPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                for (int i = 0; i < billCount; i++) {
                    Drawable drawable = AppCompatResources.getDrawable(getContext(), R.drawable.view_pager_dot_default_page_indicator);
                    Drawable wrapped = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(wrapped, ThemeColors.getInstance().getAccentColorTransparent());
                    Drawable dr = AppCompatResources.getDrawable(getContext(), R.drawable.view_pager_dot_selected_page_indicator);
                    Drawable d = DrawableCompat.wrap(dr);
                    DrawableCompat.setTint(d, ThemeColors.getInstance().getAccentColor());
                    if (i == position) {
                        pageDots[i].setImageDrawable(d);
                    } else {
                        pageDots[i].setImageDrawable(wrapped);
                    }
                }
                showBill(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        billsPager.setAdapter(billsAdapter);
    }

    /**
     * Builds the params for a message dialog whose positive button opens BlikSettingsActivity and
     * whose negative button dismisses the shared dialog field. The params are created once and
     * cached in blikDialog.
     */
    private ConfirmDialogParams buildMessageDialog(String msg) {
        if (blikDialog == null) {
            getString(R.string.ok);
            blikDialog = new ConfirmDialogParams(
                    getActivity(),
                    "",
                    msg,
                    getString(R.string.ustawienia),
                    getString(R.string.zamknij),
                    ThemeColors.getInstance().getAccentColor(),
                    ThemeColors.getInstance().getAccentColor(),
                    true,
                    new DialogCallbacks() {
                        @Override
                        public void onPositiveClick() {
                            Intent intent = new Intent(getContext(), BlikSettingsActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onNegativeClick() {
                            // Relies on showMessage having stored the created dialog in the shared
                            // dialog field before the button can be pressed.
                            dialog.dismiss();
                        }

                        @Override
                        public void onNeutralClick() {
                        }

                        @Override
                        public void onDismiss() {
                        }
                    }
            );
        }
        return blikDialog;
    }

    /**
     * Resolves theme colours, finds and tints every view, picks the ring colours for bankKnr, and
     * attaches the bottom sheet. bankKnr must already be set, and the views found here must exist
     * before the adapters and observers that onViewCreated sets up afterwards.
     */
    private void bindViews(View v) {

        theme = R.style.LightTheme;
        theme = App.component.clock().resolveThemeResId(mainActivity);
        int[] attrs = {R.attr.text2pom};
        // The typed arrays are recycled right after reading, as TypedArray requires. Only the
        // text5pom lookup has a fallback if it throws.
        TypedArray themeColorData = mainActivity.getTheme().obtainStyledAttributes(theme, attrs);
        textColorPrimary = themeColorData.getString(0);
        themeColorData.recycle();

        try {
            int[] attrs2 = {R.attr.text5pom};
            TypedArray themeColorData2 = mainActivity.getTheme().obtainStyledAttributes(theme, attrs2);
            textColorSecondary = themeColorData2.getString(0);
            themeColorData2.recycle();
        } catch (Exception e) {
            textColorSecondary = "#929090";
        }

        coordinatorRoot = v.findViewById(R.id.home_fragment_root);
        swipeRefresh = v.findViewById(R.id.main_swipe_refresh_layout);
        swipeRefresh2 = v.findViewById(R.id.main_swipe_refresh_layout2);

        notificationImage = v.findViewById(R.id.main_fragment_top_toolbar_notification);
        DrawableCompat.setTint(notificationImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        notificationCircle = v.findViewById(R.id.main_fragment_top_toolbar_notification_circle);
        notificationCircle.setVisibility(View.GONE);

        bankLogo = v.findViewById(R.id.main_fragment_top_toolbar_bank_logo);
        avatarCard = v.findViewById(R.id.roundCardViewAvatar);
        avatarImage = v.findViewById(R.id.main_fragment_top_toolbar_avatar);
        DrawableCompat.setTint(avatarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        userImage = v.findViewById(R.id.main_fragment_top_toolbar_user);
        DrawableCompat.setTint(userImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        topLayout = v.findViewById(R.id.home_fragment_top);
        noAccessPanel = v.findViewById(R.id.main_fragment_account_panel_item_no_access);
        noAccessPanel.setVisibility(View.GONE);
        billsPager = v.findViewById(R.id.main_fragment_bills_recycler_view);
        // Turning off clipping lets neighbouring cards draw into the pager's padding. The
        // offscreen limit keeps up to three pages created on each side of the current one.
        billsPager.setClipChildren(false);
        billsPager.setClipToPadding(false);
        billsPager.setOffscreenPageLimit(3);

        sliderDots = v.findViewById(R.id.SliderDots);


        // Chooses the outer and inner ring colours by bank code. Each listed code sets its own
        // outer colour; four of them use the theme's secondary text colour for the inner ring. Any
        // other code keeps the field defaults.
        if (bankKnr.equalsIgnoreCase("8762")) {
            accentColorPrimary = String.format("#%06X", (0xFFFFFF & ThemeColors.getInstance().getAccentColor()));
            accentColorSecondary = textColorSecondary;
        } else if (bankKnr.equalsIgnoreCase("9511")) {
            accentColorPrimary = "#780500";
            accentColorSecondary = textColorSecondary;
        } else if (bankKnr.equalsIgnoreCase("9206")) {
            accentColorPrimary = "#E31F25";
            accentColorSecondary = textColorSecondary;
        } else if (bankKnr.equalsIgnoreCase("8149")) {
            accentColorPrimary = "#F39200";
            accentColorSecondary = textColorSecondary;
        } else if (bankKnr.equalsIgnoreCase("8973")) {
            // For this code the outer ring depends on whether the resolved theme is the light one.
            accentColorPrimary = theme == R.style.LightTheme ? "#1a2c56" : "#ffffff";
            accentColorSecondary = "#75c043";
        }

        buttonsPanel = v.findViewById(R.id.main_fragment_buttons_panel);
        paymentPanel = v.findViewById(R.id.main_fragment_payment);
        paymentImage = v.findViewById(R.id.main_fragment_payment_image);
        paymentImage.setColorFilter(ThemeColors.getInstance().getAccentColor());
        paymentText = v.findViewById(R.id.main_fragment_payment_text);
        paymentText.setTextColor(ThemeColors.getInstance().getAccentColor());

        smartCardPanel = v.findViewById(R.id.main_fragment_smartcard);
        smartCardImage = v.findViewById(R.id.main_fragment_smartcard_image);
        smartCardImage.setColorFilter(ThemeColors.getInstance().getAccentColor());
        smartCardText = v.findViewById(R.id.main_fragment_smartcard_text);
        smartCardText.setTextColor(ThemeColors.getInstance().getAccentColor());

        blikPanel = v.findViewById(R.id.main_fragment_blik);
        blikText = v.findViewById(R.id.main_fragment_blik_text);
        blikText.setTextColor(ThemeColors.getInstance().getAccentColor());
        blikImage = v.findViewById(R.id.main_fragment_blik_image);

        historyCard = v.findViewById(R.id.main_fragment_history);
        historyRecycler = v.findViewById(R.id.main_fragment_history_recycler_view);
        bottomSheetLayout = v.findViewById(R.id.activity_main_bottom_sheet);
        bottomSheetLayout.setVisibility(View.GONE);
        historyButton = bottomSheetLayout.findViewById(R.id.main_fragment_history_button);
        noBillsCard = bottomSheetLayout.findViewById(R.id.no_main_fragment_card);
        noBillsCard.setVisibility(View.GONE);

        // Must run after bottomSheetLayout is found above, because BottomSheetBehavior.from reads
        // that view's layout params.
        setupBottomSheet();

        // Screen positions are only known after layout. The listener removes itself first, so the
        // peek height is recalculated once per bind.
        topLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        topLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        adjustBottomSheetPeek();
                    }
                });
    }

    /**
     * Loads up to 50 operations from the last 14 days for the record, any type and amounts 0 to
     * 1,000,000,000, on page 0. It does nothing if the record is null or has history disabled. The
     * reply is stored on the matching accounts and shown only if that record's card is still
     * selected.
     */
    private void loadHistory(MedicalRecord record) {
        if (record != null && record.isHistoryEnabled()) {
            Date dateTo = Calendar.getInstance().getTime();
            // The window ends now and starts 14 days earlier, so a call at noon today covers from
            // noon 14 days ago.
            Date dateFrom = DateFormats.addDays(dateTo, -14);
            int page = 0;
            int amountFrom = 0;
            int amountTo = 1000000000;
            OperationFilter.OperationType type = OperationFilter.OperationType.ALL;
            ScreenHost<ArrayList<History>> host = new ScreenHost<ArrayList<History>>() {
                @Override
                public ViewGroup getContainer() {
                    return null;
                }

                @Override
                public Customer getUser() {
                    return null;
                }

                @Override
                public MutableLiveData<Customer> getUserLiveData() {
                    return null;
                }

                @Override
                public boolean isActive() {
                    return false;
                }

                @Override
                public androidx.appcompat.app.AppCompatActivity getHostActivity() {
                    return (MainActivity) getActivity();
                }

                @Override
                public void setData(ArrayList<History> data) {
                    if (data != null) {
                        if (data.size() != 0) {
                            // The reply may arrive after the user has swiped away. The current
                            // pager item is compared with the record by account number, ignoring
                            // case, before the list or placeholder is touched.
                            int current = billsPager.getCurrentItem();
                            boolean shown = current < billItems.size() && billItems.get(current).getAccount().getNumber().equalsIgnoreCase(record.getNumber());
                            if (shown) noBillsCard.setVisibility(View.GONE);
                            // The history is cached on every account of the active customer with
                            // the same number, so a later showBill for that card uses it without a
                            // new request.
                            for (MedicalRecord acc : App.component.app().findActiveItem().getAccounts()) {
                                if (acc.getNumber().equalsIgnoreCase(record.getNumber())) {
                                    acc.setHistory(data);
                                }
                            }
                            if (!shown) {
                                return;
                            }
                            if (data.size() > 0) {
                                historyAdapter.clearItems();
                                noBillsCard.setVisibility(View.GONE);
                                historyAdapter.setOperations(data, ListItemBase.ListItemType.SMALL_LIST, record.getCurrency());
                            } else {
                                historyAdapter.clearItems();
                            }
                        }
                    }
                }

                @Override
                public void refresh() {

                }

                @Override
                public MedicalRecord getCurrentPost() {
                    return record;
                }
            };
            // The two empty string arguments and page 0 are passed as they stand, with the host
            // above receiving the result.
            App.component.repository().loadOperations(dateFrom, dateTo, amountFrom, amountTo, type, 50, page, "", "", host);
        }
    }

    /**
     * Recounts smart card and pending accounts, then sets the BLIK and smart card panels from the
     * customer's status flags and the bank settings. It finishes by resizing the buttons panel.
     * currentUser and the active customer must be non-null, since their fields are read without
     * checks.
     */
    private void updateHomeState() {
        smartCardCount = 0;
        pendingCount = 0;
        for (MedicalRecord acc : App.component.app().findActiveItem().getAccounts()) {
            if (acc.getSmartCardCount() > 0) {
                smartCardCount = smartCardCount + 1;
            }
            if (acc.isPending()) {
                pendingCount = pendingCount + 1;
            }
        }
        // statusC "false" or "no" hides the BLIK panel and "true" or "yes" shows it, ignoring
        // case. Any other value leaves its visibility unchanged.
        if (currentUser.getStatusC().equalsIgnoreCase("false") || currentUser.getStatusC().equalsIgnoreCase("no") ) {
            App.component.clock().setVisibleOrGone(false, blikPanel);
        } else if (currentUser.getStatusC().equalsIgnoreCase("true") || currentUser.getStatusC().equalsIgnoreCase("yes")) {
            App.component.clock().setVisibleOrGone(true, blikPanel);
        }
        // The first bank matching the user's token with the smart card flag set decides
        boolean hide = true;
        for (Bank bank : App.component.app().getSettings().getBanks()) {
            if (bank.getId().equalsIgnoreCase(currentUser.getToken()) && (bank.getSmartCardFlag().trim().equalsIgnoreCase("yes") || bank.getSmartCardFlag().trim().equalsIgnoreCase("true"))) {
                if ((bank.getBlikActive().trim().equalsIgnoreCase("yes") || bank.getBlikActive().trim().equalsIgnoreCase("true"))) {
                    hide = false;
                }
                break;
            }
        }
        // The bank result is applied first. A blank or "0" note then forces the disabled BLIK
        // state, whatever the bank flags say.
        setBlikEnabled(!hide);
        if (currentUser.getNote().trim().equalsIgnoreCase("") || currentUser.getNote().trim().equalsIgnoreCase("0")) {
            setBlikEnabled(false);
        }

        // The smart card panel's visibility follows the active customer's statusA, where "true" or
        // "yes" (ignoring case) shows it.
        if(App.component.app().findActiveItem().getStatusA().equalsIgnoreCase("true") || App.component.app().findActiveItem().getStatusA().equalsIgnoreCase("yes")) {
            App.component.clock().setVisibleOrGone(true, smartCardPanel);
        } else {
            App.component.clock().setVisibleOrGone(false, smartCardPanel);
        }
        // With no smart card accounts only setDimmed(false) runs and no listener is set, so any
        // listener from an earlier update stays.
        if (smartCardCount <= 0)
            App.component.clock().setDimmed(false, smartCardPanel);
        else {
            App.component.clock().setDimmed(true, smartCardPanel);
        smartCardPanel.setOnClickListener(new View.OnClickListener()

            {
                @Override
                public void onClick (View view){
                    if (currentUser.isEnabled()) {
                        for (Bank bank : App.component.app().getSettings().getBanks()) {
                            if (bank.getId().equalsIgnoreCase(currentUser.getToken())) {
                                smartCardId = bank.getSmartKartaAccount();
                                break;
                            }
                        }
                        Intent intent = null;
                        // A blank smart card account from the bank settings opens the settings
                        // screen; otherwise the card screen opens.
                        if (smartCardId.trim().equalsIgnoreCase(""))
                            intent = new Intent(getActivity(), SmartKartaSettingsActivity.class);
                        else
                            intent = new Intent(getActivity(), SmartCardActivity.class);
                        startActivity(intent);
                    } else {
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_smartcard), getString(R.string.zamknij), getString(R.string.aktywuj)));
                            mainActivity.styleDialog(dialog);
                        }
                    }
                }
            });
        }
        // Runs last, because it reads the visibilities just set for the BLIK and smart card
        // panels.
        updateButtonsLayout();
    }

    /**
     * The bank logo source depends on whether the light theme is active. If loadImage cannot load
     * the avatar from the customer's first address line, the placeholder user icon is shown
     * instead of the avatar card.
     */
    private void updateHeader() {
        if (theme == R.style.LightTheme) {
            UiHelpers.COMPANION.loadSavedImage(bankLogo);
        } else {
            UiHelpers.COMPANION.loadCustomImage(bankLogo);
        }
        if (!UiHelpers.COMPANION.loadImage(avatarImage, App.component.app().findActiveItem().getAddressLine1())) {
            avatarCard.setVisibility(View.INVISIBLE);
            userImage.setVisibility(View.VISIBLE);
        } else {
            avatarCard.setVisibility(View.VISIBLE);
            userImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads one card's statistics and payment state, then shows its cached history or requests it.
     * The placeholder card appears whenever the cached history is empty, and loadHistory hides it
     * again if operations arrive for the card still shown. pos must be a valid index into
     * billItems.
     */
    private void showBill(int pos) {
        loadBillStats(billItems.get(pos).getAccount().getNumber(), pos);
        setupPaymentButton(billItems.get(pos).getAccount());
        if (billItems.get(pos).getAccount().getHistory().size() <= 0) {
            historyAdapter.clearItems();
            loadHistory(billItems.get(pos).getAccount());
        } else {
            noBillsCard.setVisibility(View.GONE);
            historyAdapter.setOperations(billItems.get(pos).getAccount().getHistory(), ListItemBase.ListItemType.SMALL_LIST, billItems.get(pos).getAccount().getCurrency());
        }

        if (billItems.get(pos).getAccount().getHistory().size() <= 0) {
            noBillsCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on each customer update, so each call replaces the earlier listeners instead of
     * adding more. Both avatar views toggle the drawer.
     */
    private void setupClickListeners() {
        avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleDrawer();
            }
        });
        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.toggleDrawer();
            }
        });
        notificationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotyfikacjeActivity.class);
                startActivity(intent);
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped right after onReload is called, without waiting for the
                // reload to finish.
                mainActivity.onReload();
                swipeRefresh.setRefreshing(false);
            }
        });
        swipeRefresh2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mainActivity.onReload();
                swipeRefresh2.setRefreshing(false);
            }
        });
    }

    /**
     * Sets the peek so the sheet's top sits 40 dp below the buttons panel's bottom. For example,
     * with the root ending at 2000 px, the panel at 1200 px and 40 dp equal to 110 px, the peek is
     * 800 + 110 = 910 px. Exceptions are printed and the earlier peek stays.
     */
    private void adjustBottomSheetPeek() {
        if (bottomSheetLayout != null)
            try {
                RectF r = AppUtils.getViewRectOnScreen(buttonsPanel);
                RectF r2 = AppUtils.getViewRectOnScreen(coordinatorRoot);
                int height = (int) Math.abs(r2.bottom - r.bottom);
                int eight = (int) UiHelpers.COMPANION.dpToPx(40.0f);
                bottomSheet.setPeekHeight(height + eight, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    private void setupBottomSheet() {
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
            }
            @Override
            public void onSlide(View bottomSheet, float slideOffset) { }
        });
        // The initial 100 dp peek uses the system display density, not the fragment's own
        // resources.
        float dpHeight = 100 * Resources.getSystem().getDisplayMetrics().density;
        bottomSheet.setPeekHeight((int)dpHeight, true);
    }


    @Override
    public void onRefresh2() {

    }

    /**
     * Updates the notification dot and, for an enabled customer, lets the activity handle a
     * pending notification. Any exception is swallowed so resume continues.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            refreshNotificationIndicator();
            if (currentUser.isEnabled()) {
                mainActivity.handlePendingNotification();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * An open dialog is dismissed before pausing, so it does not remain attached to a window the
     * user has left.
     */
    @Override
    public void onPause() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_1, container, false);
    }

    /**
     * The same host context is cast to three roles; a host missing any of these interfaces fails
     * here with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainDataProvider = (LiveDataSource)context;
        callbacks = (FormCallback)context;
        navigationHost = (MarkerListener)context;
    }

    /**
     * Order matters: bankKnr is read before bindViews uses it, and the views are bound before the
     * adapters that need the pager and recycler. The adapters exist before the observers, whose
     * callbacks use them. Both observers are tied to the view lifecycle, so they stop when the
     * view is destroyed.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        try {
            bankKnr = getResources().getString(R.string.bank_knr);
        } catch (Exception ex) { }
        mainActivity = (MainActivity) getActivity();
        mainActivity.positionIndicator(1);

        spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, App.component.app().getLevel() / 14, getResources().getDisplayMetrics());

        bindViews(view);
        setupBillsPager();
        setupHistoryList();
        currentUser = App.component.app().findActiveItem();
        // Each non-null customer replaces currentUser and refreshes the listeners, the header and
        // the shortcut state; a null value is ignored.
        mainDataProvider.getUserInfo().observe(getViewLifecycleOwner(), new Observer<Customer>() {
            @Override
            public void onChanged(Customer customer) {
                if (customer != null) {
                    currentUser = customer;
                    setupClickListeners();
                    updateHeader();
                    // the accounts' list came before the new profile (a profile switch): its BLIK state again
                    updateHomeState();
                }
            }
        });
        // A list whose first account has a non-blank number rebuilds the cards and shows the
        // panels and the sheet. The first account becomes the selected one, and its history is
        // shown or loaded. A null list, an empty list or a blank first number leads to the
        // no-access state.
        mainDataProvider.getInboxList().observe(getViewLifecycleOwner(), new Observer<ArrayList<MedicalRecord>>() {
            @Override
            public void onChanged(ArrayList<MedicalRecord> accounts) {
                if (accounts != null) {
                    updateHomeState();
                    if (Integer.valueOf(accounts.size()) > 0 && !accounts.get(0).getNumber().trim().equalsIgnoreCase("")) {
                        populateBills();
                        billsAdapter.setBills(billItems);
                        noAccessPanel.setVisibility(View.GONE);
                        buttonsPanel.setVisibility(View.VISIBLE);
                        bottomSheetLayout.setVisibility(View.VISIBLE);
                        selectedAccount = accounts.get(0);
                        setupPaymentButton(accounts.get(0));
                        try {
                            // With no cached history, showBill(0) also reloads the first card's
                            // statistics and payment state; with cached history only the list is
                            // filled.
                            if (accounts.get(0).getHistory().size() <= 0) {
                                historyAdapter.clearItems();
                                showBill(0);
                            } else {
                                historyAdapter.setOperations(accounts.get(0).getHistory(), ListItemBase.ListItemType.SMALL_LIST, accounts.get(0).getCurrency());
                            }
                            if (accounts.get(0).getHistory().size() <= 0) {
                                noBillsCard.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The listener reads selectedAccount at click time, so it always uses the
                        // latest first account.
                        historyButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), HistoriaActivity.class);
                                if (selectedAccount != null) {
                                    intent.putExtra("rachunek", selectedAccount);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        showNoAccessState();
                    }
                } else {
                    showNoAccessState();
                }
            }
        });
    }

    @Override
    public void onFilter(String text) {
    }

    /**
     * Switches the BLIK panel between full and 70% opacity and replaces its click listener. The
     * enabled state opens BlikActivity, and the disabled one shows a message only when
     * pendingCount is above zero. In both states a customer who is not enabled gets the auth
     * dialog instead.
     */
    public void setBlikEnabled(Boolean value) {
        if (value) {
            blikPanel.setAlpha(1);
            blikPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentUser.isEnabled()) {
                    Intent intent = new Intent(getActivity(), BlikActivity.class);
                    startActivity(intent);
                    } else {
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_blik), getString(R.string.zamknij), getString(R.string.aktywuj)));
                            mainActivity.styleDialog(dialog);
                        }
                    }
                }
            });
        } else {
            blikPanel.setAlpha(0.7f);
            blikPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentUser.isEnabled()) {
                        if(pendingCount > 0)
                            showMessage(getString(R.string.blik_generuj_wlacz));
                    } else {
                        if (dialog == null || !dialog.isShowing()) {
                            dialog = AppUtils.createAlertDialog(mainActivity.createMobileAuthParams(getString(R.string.mobile_auth_dialog_blik), getString(R.string.zamknij), getString(R.string.aktywuj)));
                            mainActivity.styleDialog(dialog);
                        }
                    }
                }
            });
        }
    }

    /**
     * Any showing dialog is dismissed first, so this message replaces it rather than stacking. The
     * new dialog is stored in the shared field that the negative button dismisses.
     */
    public void showMessage(String message) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = AppUtils.createAlertDialog(buildMessageDialog(message));
        mainActivity.styleDialog(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Pager adapter for the account cards. Binding is delegated to the holder through the
     * IntegerCallback cast, and the rings use the enclosing fragment's accent colours and
     * mainActivity.
     */
    class BillsAdapter extends RecyclerView.Adapter {
        private ArrayList<BillItem> bills = new ArrayList<>();
        private final ItemClickListener listener;
        private Context context;
            public BillsAdapter(ItemClickListener listener, Context context) {
                this.listener = listener;
                this.context = context;
            }
        @Override
        public int getItemCount() {
            return bills.size();
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BillViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_bill_card_view, parent, false));
        }

        /**
         * Every holder comes from onCreateViewHolder as a BillViewHolder, which implements
         * IntegerCallback, so the cast holds.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
            ((IntegerCallback) itemHolder).onValue(position);
        }
        /**
         * Keeps the list reference rather than a copy, so later changes to the fragment's
         * billItems are visible after a notify call.
         */
        public void setBills(ArrayList<BillItem> data) {
            bills = data;
            notifyDataSetChanged();
        }

        class BillViewHolder extends RecyclerView.ViewHolder implements IntegerCallback {
            private final View root;
            BillViewHolder(View root) {
                super(root);
                this.root = root;
            }
            /**
             * Fills one card from bills at position: name, start date, balance and income/expense
             * amounts, ring colours and ring animations. Views are looked up on each bind.
             * Failures in the colour and animation blocks are ignored so the rest of the card
             * still binds.
             */
            @Override
            public void onValue(Integer position) {
                CardView panel = root.findViewById(R.id.adapter_main_fragment_account_panel);
                BillItem data = bills.get(position);
                TextView accountName = root.findViewById(R.id.adapter_main_fragment_account_name);
                TextView dateText = root.findViewById(R.id.adapter_main_fragment_from_date);
                LinearLayout in = root.findViewById(R.id.adapter_main_fragment_in);
                LinearLayout out = root.findViewById(R.id.adapter_main_fragment_out);
                TextView przychodyText = root.findViewById(R.id.adapter_przychody_text);
                przychodyText.setText(HomeFragment.this.getString(R.string.przychody) + "  ");
                TextView wydatkiText = root.findViewById(R.id.adapter_wydatki_text);
                wydatkiText.setText(HomeFragment.this.getString(R.string.wydatki) + "  ");
                ImageView inCicle = root.findViewById(R.id.adapter_main_fragment_in_circle);
                ImageView outCircle = root.findViewById(R.id.adapter_main_fragment_out_circle);
                accountName.setText(data.getAccount().getName());
                // The date line shows only when both parts are set. Day "1" and month "03" give
                // "od 1" followed by element 2 of miesiace_type_array, because the month is
                // one-based.
                if (!data.getFromDay().trim().equals("") && !data.getFromMonth().trim().equals("")) {
                    dateText.setText(" ");
                    dateText.setText(HomeFragment.this.getString(R.string.od)+ " " + Integer.valueOf(data.getFromDay()) +  " " + mainActivity.getResources().getStringArray(R.array.miesiace_type_array)[Integer.valueOf(data.getFromMonth()) - 1]);
                }
                int vis = View.VISIBLE;
                // Both amount rows are hidden, but keep their space, until loadBillStats has set
                // both the income and the expense strings.
                if (data.getIncome().trim().equals("") || data.getExpense().trim().equals("")) {
                    vis = View.INVISIBLE;
                }
                in.setVisibility(vis);
                out.setVisibility(vis);

                try {
                    // Amount text is dark on the light theme and white otherwise. It falls back to
                    // dark when no app activity is known or the theme lookup throws.
                    if (App.component.app().getActivity() != null) {
                        int curTheme = App.component.clock().resolveThemeResId(App.component.app().getActivity());
                        try {
                            if (curTheme == R.style.LightTheme) {
                                App.component.clock().setAmountText(data.getAccount().getBalance(), data.getAccount().getCurrency(), "#313131", false, root, R.id.adapter_main_fragment_amount);
                                App.component.clock().setAmountText(data.getIncome(), data.getAccount().getCurrency(),"#313131", false, root, R.id.adapter_main_fragment_amount_in);
                                App.component.clock().setAmountText(data.getExpense(), data.getAccount().getCurrency(),"#313131", false, root, R.id.adapter_main_fragment_amount_out);
                            } else {
                                App.component.clock().setAmountText(data.getAccount().getBalance(), data.getAccount().getCurrency(), "#ffffff", false, root, R.id.adapter_main_fragment_amount);
                                App.component.clock().setAmountText(data.getIncome(), data.getAccount().getCurrency(),"#ffffff", false, root, R.id.adapter_main_fragment_amount_in);
                                App.component.clock().setAmountText(data.getExpense(), data.getAccount().getCurrency(),"#ffffff", false, root, R.id.adapter_main_fragment_amount_out);
                            }
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                    } else {
                        App.component.clock().setAmountText(data.getAccount().getBalance(), data.getAccount().getCurrency(), "#313131", false, root, R.id.adapter_main_fragment_amount);
                        App.component.clock().setAmountText(data.getIncome(), data.getAccount().getCurrency(),"#313131", false, root, R.id.adapter_main_fragment_amount_in);
                        App.component.clock().setAmountText(data.getExpense(), data.getAccount().getCurrency(),"#313131", false, root, R.id.adapter_main_fragment_amount_out);
                    }
                } catch (Exception e) {
                    App.component.clock().setAmountText(data.getAccount().getBalance(), data.getAccount().getCurrency(), "#313131", false, root, R.id.adapter_main_fragment_amount);
                    App.component.clock().setAmountText(data.getIncome(), data.getAccount().getCurrency(),"#313131", false, root, R.id.adapter_main_fragment_amount_in);
                    App.component.clock().setAmountText(data.getExpense(), data.getAccount().getCurrency(),"#313131", false, root, R.id.adapter_main_fragment_amount_out);
                }

                // The inner dot takes the secondary accent colour and the outer dot the primary
                // one, whichever of the three drawable kinds the background is. A colour string
                // that Color.parseColor rejects throws, which is ignored.
                try {
                    Drawable tmp = inCicle.getBackground();
                    if (tmp instanceof ShapeDrawable) {
                        ((ShapeDrawable) tmp).getPaint().setColor(Color.parseColor(accentColorSecondary));
                    } else if (tmp instanceof GradientDrawable) {
                        ((GradientDrawable) tmp).setColor(Color.parseColor(accentColorSecondary));
                    } else if (tmp instanceof ColorDrawable) {
                        ((ColorDrawable) tmp).setColor(Color.parseColor(accentColorSecondary));
                    }
                    tmp = outCircle.getBackground();
                    if (tmp instanceof ShapeDrawable) {
                        ((ShapeDrawable) tmp).getPaint().setColor(Color.parseColor(accentColorPrimary));
                    } else if (tmp instanceof GradientDrawable) {
                        ((GradientDrawable) tmp).setColor(Color.parseColor(accentColorPrimary));
                    } else if (tmp instanceof ColorDrawable) {
                        ((ColorDrawable) tmp).setColor(Color.parseColor(accentColorPrimary));
                    }
                } catch (Exception ex) {

                }

                try {
                    Circle circle = root.findViewById(R.id.adapter_circle);
                    Circle circle2 = root.findViewById(R.id.adapter_circle2);
                    // The circle view gets the income angle at 100 dp and circle2 gets the expense
                    // angle at 70 dp, both scaled by dpToPxScaled. Both animations run for 1000 ms
                    // on every bind.
                    CircleAnimation anim = new CircleAnimation(circle, data.getIncomeAngle(), App.component.clock().dpToPxScaled(100, HomeFragment.this.getContext()), accentColorSecondary, accentColorSecondary, App.component.clock().dpToPxScaled(15, HomeFragment.this.getContext()), App.component.clock().dpToPxScaled(15, HomeFragment.this.getContext()));
                    anim.setDuration(1000);
                    circle.startAnimation(anim);
                    CircleAnimation anim2 = new CircleAnimation(circle2, data.getExpenseAngle(), App.component.clock().dpToPxScaled(70, HomeFragment.this.getContext()), accentColorPrimary, accentColorPrimary, App.component.clock().dpToPxScaled(15, HomeFragment.this.getContext()) * 2, App.component.clock().dpToPxScaled(15, HomeFragment.this.getContext()));
                    anim2.setDuration(1000);
                    circle2.startAnimation(anim2);
                } catch (Exception ex) {

                }


                try {
                    panel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position captured at bind time is passed to the listener, which
                            // looks up billItems with it.
                            listener.onItemClick(v, position);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
