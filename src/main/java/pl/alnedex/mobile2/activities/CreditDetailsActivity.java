/*
 * Shows the details of one credit record passed in the launching intent under the key "credit".
 * onCreate themes the window, binds the views, reads the bank code and hands the record to
 * showCredit, which fills the text fields and colours each amount by its sign. The toolbar offers
 * back navigation and a menu button that opens CreditDetailsMenuFragment over the content area
 * with the same record. For the activity's lifetime it also observes the service manager's update
 * stream and, from the second emission on, routes push events to the BaseActivity helpers.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.fragment.menu.CreditDetailsMenuFragment;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.view.MyAmountTextView;

/**
 * Implements StringCallback so that text results go to handlePendingRequest and push-message
 * models go to openBlikOperation, both inherited from BaseActivity.
 */
public class CreditDetailsActivity extends BaseActivity implements StringCallback {

    private ImageView toolbarImage;
    private TextView toolbarText;
    private ScrollView scrollView;
    private CardView firstCard;
    private TextView creditName;
    private TextView balanceLabel;
    private MyAmountTextView balance;
    private CardView secondCard;
    private TextView decreeLabel;
    private TextView decree;
    private TextView ownerLabel;
    private TextView owner1;
    private TextView owner2;
    private TextView owner3;
    private TextView owner4;
    private FrameLayout divider;
    private TextView interestRateLabel;
    private TextView interestRate;
    private TextView amountLabel;
    private MyAmountTextView amount;
    private TextView overdueInterestLabel;
    private MyAmountTextView overdueInterest;
    private TextView overdueInstallmentsLabel;
    private MyAmountTextView overdueInstallments;
    private TextView overdueFeesLabel;
    private MyAmountTextView overdueFees;
    private TextView penaltyInterestLabel;
    private MyAmountTextView penaltyInterest;
    private TextView dueDateLabel;
    private TextView dueDate;
    private TextView agreementLabel;
    /**
     * Set once in onCreate from the intent extras; showSchedule passes the same object on to the
     * menu fragment.
     */
    private MedicalRecord credit;
    private FrameLayout toolbarMenu;
    private ImageView toolbarMenuImage;
    private TextView agreement;
    /**
     * Starts true so the first value delivered by the update stream is ignored; observePushEvents
     * clears it after that first delivery.
     */
    private boolean firstUpdate = true;
    /**
     * Stays "" until onCreate replaces it with R.string.bank_knr; while it is "" no comparison in
     * showCredit matches, so negative amounts would stay red.
     */
    private String bankCode = "";

    /**
     * Binds every view field by id; it must run after setContentView, otherwise findViewById finds
     * nothing to bind.
     */
    private void initViews() {
        this.toolbarText = (TextView) findViewById(R.id.new_toolbar_text);
        this.toolbarImage = (ImageView) findViewById(R.id.new_toolbar_image);
        this.toolbarMenu = (FrameLayout) findViewById(R.id.new_toolbar_menu);
        this.toolbarMenuImage = (ImageView) findViewById(R.id.new_toolbar_menu_image);
        // Called here because initToolbar uses the four toolbar views bound just above; calling it
        // any earlier would act on null fields.
        initToolbar();
        this.scrollView = (ScrollView) findViewById(R.id.szczegoly_kredytu_scroll);
        this.firstCard = (CardView) findViewById(R.id.szczegoly_kredytu_1);
        this.creditName = (TextView) findViewById(R.id.szczegoly_kredytu_nazwa_kredytu);
        this.balanceLabel = (TextView) findViewById(R.id.szczegoly_kredytu_saldo_label);
        this.balance = (MyAmountTextView) findViewById(R.id.szczegoly_kredytu_saldo);
        this.secondCard = (CardView) findViewById(R.id.szczegoly_kredytu_2);
        this.decreeLabel = (TextView) findViewById(R.id.szczegoly_kredytu_dekret_label);
        this.decree = (TextView) findViewById(R.id.szczegoly_kredytu_dekret);
        this.ownerLabel = (TextView) findViewById(R.id.szczegoly_kredytu_wlasciciel_label);
        this.owner1 = (TextView) findViewById(R.id.szczegoly_kredytu_wlasciciel_1);
        this.owner2 = (TextView) findViewById(R.id.szczegoly_kredytu_wlasciciel_2);
        this.owner3 = (TextView) findViewById(R.id.szczegoly_kredytu_wlasciciel_3);
        this.owner4 = (TextView) findViewById(R.id.szczegoly_kredytu_wlasciciel_4);
        this.divider = (FrameLayout) findViewById(R.id.szczegoly_kredytu_divider);
        this.interestRateLabel = (TextView) findViewById(R.id.szczegoly_kredytu_oprocentowanie_label);
        this.interestRate = (TextView) findViewById(R.id.szczegoly_kredytu_oprocentowanie);
        this.amountLabel = (TextView) findViewById(R.id.szczegoly_kredytu_kwota_label);
        this.amount = (MyAmountTextView) findViewById(R.id.szczegoly_kredytu_kwota);
        this.overdueInterestLabel = (TextView) findViewById(R.id.szczegoly_kredytu_zalegle_odsetki_label);
        this.overdueInterest = (MyAmountTextView) findViewById(R.id.szczegoly_kredytu_zalegle_odsetki);
        this.overdueInstallmentsLabel = (TextView) findViewById(R.id.szczegoly_kredytu_zalegle_raty_label);
        this.overdueInstallments = (MyAmountTextView) findViewById(R.id.szczegoly_kredytu_zalegle_raty);
        this.overdueFeesLabel = (TextView) findViewById(R.id.szczegoly_kredytu_zalegle_prowizje_label);
        this.overdueFees = (MyAmountTextView) findViewById(R.id.szczegoly_kredytu_zalegle_prowizje);
        this.penaltyInterestLabel = (TextView) findViewById(R.id.szczegoly_kredytu_karne_odsetki_label);
        this.penaltyInterest = (MyAmountTextView) findViewById(R.id.szczegoly_kredytu_karne_odsetki);
        this.dueDateLabel = (TextView) findViewById(R.id.szczegoly_kredytu_termin_label);
        this.dueDate = (TextView) findViewById(R.id.szczegoly_kredytu_termin);
        this.agreementLabel = (TextView) findViewById(R.id.szczegoly_kredytu_umowa_label);
        this.agreement = (TextView) findViewById(R.id.szczegoly_kredytu_umowa);
    }

    /**
     * Makes the menu button visible, tints both toolbar icons with the theme accent colour and
     * wires the two clicks: the menu icon opens the schedule and the left image acts as back.
     */
    private void initToolbar() {
        this.toolbarMenu.setVisibility(View.VISIBLE);
        DrawableCompat.setTint(this.toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        DrawableCompat.setTint(this.toolbarMenuImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        this.toolbarText.setText(getString(R.string.szczegoly_kredytu));
        this.toolbarMenu.setOnClickListener(view -> this.onScheduleClick(view));
        this.toolbarImage.setOnClickListener(view -> this.onBackClick(view));
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void onScheduleClick(View view) {
        showSchedule();
    }

    /**
     * Builds the menu fragment's arguments from the current record, with the "szczegoly" flag
     * false and "harmonogram" true, and shows it on top of this screen.
     */
    private void showSchedule() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        CreditDetailsMenuFragment fragment = new CreditDetailsMenuFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("credit", this.credit);
        arguments.putBoolean("szczegoly", false);
        arguments.putBoolean("harmonogram", true);
        fragment.setArguments(arguments);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // add() rather than replace() keeps the details views underneath; addToBackStack(null)
        // records the transaction so back can pop it.
        transaction.add(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    /**
     * Subscribes to the service manager's update stream with this activity as lifecycle owner, so
     * callbacks stop when the activity is destroyed.
     */
    private void observePushEvents() {
        // The initial value is skipped; later changes register the push handling.
        App.component.app().getServiceManager().getUpdates().observe(this, value -> {
            if (!this.firstUpdate) {
                // Each later emission calls handlePush with a fresh callback; auth-order and
                // message pushes refresh notifications, BLIK requests use the service manager's
                // current request id, and the remaining dismiss and MAC handlers do nothing here.
                App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                    @Override
                    public void pushOnAuthOrder() {
                        CreditDetailsActivity.this.showNotificationsIfNeeded();
                    }

                    @Override
                    public void pushOnBlikRequest() {
                        CreditDetailsActivity.this.handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                    }

                    @Override
                    public void pushOnAuthOrderMac() {
                    }

                    @Override
                    public void pushOnBlikAuthOrder() {
                    }

                    @Override
                    public void pushOnMessage() {
                        CreditDetailsActivity.this.showNotificationsIfNeeded();
                    }

                    @Override
                    public void pushDisMessage() {
                    }

                    @Override
                    public void pushDisAuthOrder() {
                    }

                    @Override
                    public void pushOnSwitchBank() {
                        // The session is reset only when refreshStatus returns true; otherwise the
                        // bank-switch push has no effect on this screen.
                        if (App.component.app().getServiceManager().refreshStatus()) {
                            CreditDetailsActivity.this.resetSession();
                        }
                    }

                    @Override
                    public void pushSwitchOperator() {
                        CreditDetailsActivity.this.refreshAccounts();
                    }

                    @Override
                    public void refreshProd() {
                        // Sets the level of the app's active item to 1.
                        App.component.app().findActiveItem().setLevel(1);
                    }

                    @Override
                    public BaseActivity pushGetActivity() {
                        return CreditDetailsActivity.this;
                    }
                });
            }
            // Runs after the check on every emission, so the first emission only flips the flag
            // and never reaches handlePush.
            this.firstUpdate = false;
        });
    }

    /**
     * Each amount is passed with credit.getCurrency() and a colour string to the formatter, which writes it
     * into the view with the given id. Negative values, recognised by a leading "-", get a
     * different colour.
     */
    private void showCredit(MedicalRecord credit) {
        // Falls back to LightTheme when the activity info lookup throws.
        int themeResource = R.style.LightTheme;
        try {
            themeResource = getPackageManager().getActivityInfo(getComponentName(), 0).getThemeResource();
        } catch (Exception e) {
        }
        // Reads the theme attribute text2pom as a string; that string is the colour for every
        // non-negative amount, and the array is recycled at once because only that one value is
        // needed.
        TypedArray attributes = getTheme().obtainStyledAttributes(themeResource, new int[]{R.attr.text2pom});
        String textColor = attributes.getString(0);
        attributes.recycle();
        this.creditName.setText(credit.getName());
        // Negative amounts are shown in red, or in the accent colour for bank 9511.
        if (credit.getBalance().startsWith("-")) {
            // String.format("#%06X", 0xFF0000) yields "#FF0000", the red used for negative values.
            App.component.clock().setAmountText(credit.getBalance(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_saldo);
            // For the matching bank code a second call writes the same amount again and overwrites
            // the red; masking with 0xFFFFFF drops the alpha byte, so an accent of 0xFF1E88E5
            // becomes 0x1E88E5 and formats as "#1E88E5".
            if (this.bankCode.equalsIgnoreCase("9511")) {
                App.component.clock().setAmountText(credit.getBalance(), credit.getCurrency(), String.format("#%06X", ThemeColors.getInstance().getAccentColor() & 0xFFFFFF), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_saldo);
            }
        } else {
            App.component.clock().setAmountText(credit.getBalance(), credit.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.szczegoly_kredytu_saldo);
        }
        this.decree.setText(credit.getDecree());
        // Each owner line is trimmed first, so a value of only spaces counts as blank and hides
        // that line; hidden owner views are never shown again because showCredit runs once per
        // activity.
        if (!credit.getOwner1().trim().equalsIgnoreCase("")) {
            this.owner1.setText(credit.getOwner1().trim());
        } else {
            this.owner1.setVisibility(View.GONE);
        }
        if (!credit.getOwner2().trim().equalsIgnoreCase("")) {
            this.owner2.setText(credit.getOwner2().trim());
        } else {
            this.owner2.setVisibility(View.GONE);
        }
        if (!credit.getOwner3().trim().equalsIgnoreCase("")) {
            this.owner3.setText(credit.getOwner3().trim());
        } else {
            this.owner3.setVisibility(View.GONE);
        }
        if (!credit.getOwner4().trim().equalsIgnoreCase("")) {
            this.owner4.setText(credit.getOwner4().trim());
        } else {
            this.owner4.setVisibility(View.GONE);
        }
        // The rate is shown as delivered plus a percent sign, for example "7.5" becomes "7.5%",
        // with no number formatting.
        this.interestRate.setText(credit.getInterestRate() + "%");
        // The contract amount is always shown in the theme text colour, whatever its sign.
        App.component.clock().setAmountText(credit.getAmount(), credit.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.szczegoly_kredytu_kwota);
        // An arrears field and its label are hidden only when the string equals, ignoring case,
        // the formatter's output for "0"; a zero written any other way stays visible and is
        // coloured by the sign rule below.
        if (credit.getArrearsInterest().equalsIgnoreCase(App.component.clock().formatAmount("0"))) {
            this.overdueInterestLabel.setVisibility(View.GONE);
            this.overdueInterest.setVisibility(View.GONE);
        } else {
            if (credit.getArrearsInterest().startsWith("-")) {
                App.component.clock().setAmountText(credit.getArrearsInterest(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_odsetki);
                if (this.bankCode.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(credit.getArrearsInterest(), credit.getCurrency(), String.format("#%06X", ThemeColors.getInstance().getAccentColor() & 0xFFFFFF), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_odsetki);
                }
            } else {
                App.component.clock().setAmountText(credit.getArrearsInterest(), credit.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_odsetki);
            }
        }
        // Same zero-hiding and sign-colouring rule as overdue interest, applied to overdue
        // installments.
        if (credit.getArrearsInstallments().equalsIgnoreCase(App.component.clock().formatAmount("0"))) {
            this.overdueInstallmentsLabel.setVisibility(View.GONE);
            this.overdueInstallments.setVisibility(View.GONE);
        } else {
            if (credit.getArrearsInstallments().startsWith("-")) {
                App.component.clock().setAmountText(credit.getArrearsInstallments(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_raty);
                if (this.bankCode.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(credit.getArrearsInstallments(), credit.getCurrency(), String.format("#%06X", ThemeColors.getInstance().getAccentColor() & 0xFFFFFF), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_raty);
                }
            } else {
                App.component.clock().setAmountText(credit.getArrearsInstallments(), credit.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_raty);
            }
        }
        // Same rule again, applied to overdue commissions.
        if (credit.getArrearsCommission().equalsIgnoreCase(App.component.clock().formatAmount("0"))) {
            this.overdueFeesLabel.setVisibility(View.GONE);
            this.overdueFees.setVisibility(View.GONE);
        } else {
            if (credit.getArrearsCommission().startsWith("-")) {
                App.component.clock().setAmountText(credit.getArrearsCommission(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_prowizje);
                if (this.bankCode.equalsIgnoreCase("9511")) {
                    App.component.clock().setAmountText(credit.getArrearsCommission(), credit.getCurrency(), String.format("#%06X", ThemeColors.getInstance().getAccentColor() & 0xFFFFFF), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_prowizje);
                }
            } else {
                App.component.clock().setAmountText(credit.getArrearsCommission(), credit.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.szczegoly_kredytu_zalegle_prowizje);
            }
        }
        // Same rule for penalty interest; being the last block, it ends the method on every path.
        if (credit.getPenaltyInterest().equalsIgnoreCase(App.component.clock().formatAmount("0"))) {
            this.penaltyInterestLabel.setVisibility(View.GONE);
            this.penaltyInterest.setVisibility(View.GONE);
        } else {
            if (credit.getPenaltyInterest().startsWith("-")) {
                App.component.clock().setAmountText(credit.getPenaltyInterest(), credit.getCurrency(), String.format("#%06X", 0xFF0000), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_karne_odsetki);
                // For any other bank code the red value written just above is final and the method
                // returns; the early return skips only the accent overwrite.
                if (!this.bankCode.equalsIgnoreCase("9511")) {
                    return;
                }
                App.component.clock().setAmountText(credit.getPenaltyInterest(), credit.getCurrency(), String.format("#%06X", ThemeColors.getInstance().getAccentColor() & 0xFFFFFF), false, getWindow().getDecorView(), R.id.szczegoly_kredytu_karne_odsetki);
            } else {
                App.component.clock().setAmountText(credit.getPenaltyInterest(), credit.getCurrency(), textColor, false, getWindow().getDecorView(), R.id.szczegoly_kredytu_karne_odsetki);
            }
        }
    }

    @Override
    public void onText(String text) {
        handlePendingRequest(text);
    }

    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(App.localeWrapper.wrap(context));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and display on non-secure outputs; it is added only when
        // the app reports secure-screen mode.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The status bar takes the same accent colour used for the toolbar icons.
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_credit_details_1);
        initViews();
        // Must precede showCredit, whose colour choice for negative amounts compares against this
        // code.
        this.bankCode = getString(R.string.bank_knr);
        Bundle extras = getIntent().getExtras();
        // Missing extras or a missing credit close the screen, but onCreate carries on, so
        // observePushEvents still runs after finish().
        if (extras != null) {
            // The record must have been put in the extras as a Parcelable under "credit";
            // getParcelable returns null when the key is absent, and that null leads to the
            // finish() call below.
            this.credit = extras.getParcelable("credit");
            if (this.credit != null) {
                showCredit(this.credit);
            } else {
                finish();
            }
        } else {
            finish();
        }
        // Runs on every path, including after finish(), so the observer is registered even for a
        // screen that is closing.
        observePushEvents();
    }
}
