/*
 * Lets the user view and change which account is linked to the smart card in the current user's
 * bank settings, and shows that account's name, number, balance, currency and limit. onCreate
 * loads settings for the current order and finds the matching Bank. initViews then binds the views
 * and picks selectedProduct: the bank's stored account of type "RA", or else the first "RA"
 * account with a positive limit. showSelectedProduct renders that choice. Tapping the account row
 * opens ChooseBillActivity, whose result replaces selectedProduct and is rendered again. onPause
 * writes the chosen account id back into the settings, and push updates from the service manager
 * are passed to BaseActivity handlers.
 */
package pl.alnedex.mobile2.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;

import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.MedicalRecord;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.view.MyAmountTextView;
import pl.alnedex.mobile2.view.MyNewEditText;
import pl.alnedex.mobile2.view.WaitDialog;

/**
 * StringCallback lets push-related code hand this screen a request id (onText) or a message
 * (onModel), and both are forwarded to BaseActivity handlers.
 */
public class SmartKartaSettingsActivity extends BaseActivity implements StringCallback {
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    private ConfirmDialogParams pendingDialog = null;
    private Dialog dialog10 = null;
    private Bank selectedBank = null;
    private int positiveProductCount = 0;
    /**
     * Holds the account id of the product matched from the bank's stored smart card account, and
     * stays "" when the fallback product is used instead.
     */
    private String selectedAccountNumber = "";
    /**
     * Used by the push observer to skip the first onChanged call, which LiveData delivers as soon
     * as an observer is attached if a value already exists.
     */
    private boolean initialPushPending = true;
    int themeRes = R.style.LightTheme;
    private MedicalRecord selectedProduct;
    WaitDialog waitDialog;
    private MyAmountTextView balanceView;
    private FrameLayout balanceFrame;
    private ConstraintLayout changeItem;
    private TextView accountNameView;
    private TextView accountDecreeView;
    private ImageView changeImage;
    private TextView limitLabel;
    private CardView limitCard;
    private MyNewEditText limitAmountInput;
    private TextView currencyView;



    /**
     * Filled from the bank_knr string resource at the end of onCreate, and compared against "9511"
     * when a negative balance is coloured.
     */
    private String bankKnr = "";
    /**
     * Default colour for non-negative balances. initViews replaces it with the theme's
     * text2pom attribute.
     */
    private String amountColor = "#414141";

    /**
     * A limit of zero or below hides both the label and the card. A positive limit fills the
     * input and shows both again.
     */
    private void showLimit(MedicalRecord prod) {
        // The limit is shown only for strictly positive values. For example, a limit of 0 or -50
        // takes the else branch and removes both views from the layout with GONE.
        if(prod.getLimit()>0) {
            limitLabel.setVisibility(View.VISIBLE);
            limitCard.setVisibility(View.VISIBLE);
            // The limit is turned into a string, formatted by the shared clock component, and put
            // into the editable input.
            limitAmountInput.setText(String.valueOf(App.component.clock().formatAmount(String.valueOf(prod.getLimit()))));
        }
        else {
            limitLabel.setVisibility(View.GONE);
            limitCard.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the chosen account id into every Bank whose trimmed id matches the current order's
     * trimmed user id, ignoring case, then saves all settings once after the loop.
     */
    private void saveSmartCardAccount(String s) {
        for (Bank b : App.component.app().getSettings().getBanks()) {
            if (b.getId().trim().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId().trim())) {
                b.setSmartKartaAccount(s);
            }
        }
        // Saving runs even when no bank matched, in which case the stored settings are written
        // back unchanged.
        App.component.app().saveSettings();
    }

    /**
     * Resolves the theme colour, creates the wait dialog, binds every view this screen uses, and
     * chooses selectedProduct. It also counts the accounts that decide whether the change icon is
     * shown.
     */
    private void initViews() {
        themeRes = R.style.LightTheme;
        // The style returned here is the one the text2pom attribute is read from on the next line.
        themeRes = App.component.clock().resolveThemeResId(this);
        TypedArray styledAttributes2 = getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        amountColor = styledAttributes2.getString(0);
        // The TypedArray must be recycled once its value has been read.
        styledAttributes2.recycle();

        waitDialog = new WaitDialog(this, App.component.clock().resolveThemeResId(this));

        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);
        setupToolbar();

        changeItem = findViewById(R.id.smart_karta_rachunek_change_item);
        // The row background is cast to GradientDrawable so it can get a 3-pixel stroke in the
        // accent colour, which means the layout must give this view a shape drawable.
        GradientDrawable gradientDrawable = (GradientDrawable) changeItem.getBackground();
        gradientDrawable.setStroke(3, ThemeColors.getInstance().getAccentColor());

        accountNameView = findViewById(R.id.smart_karta_rachunek_change_nazwa);
        accountDecreeView = findViewById(R.id.smart_karta_rachunek_change_dekret);
        balanceView = findViewById(R.id.smart_karta_rachunek_change_saldo);
        balanceFrame = findViewById(R.id.smart_karta_rachunek_change_frame);
        changeImage = findViewById(R.id.smart_karta_rachunek_change_image);
        DrawableCompat.setTint(changeImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        limitLabel = findViewById(R.id.smart_karta_limity_label);
        limitCard = findViewById(R.id.smart_karta_limit_item);
        limitAmountInput = findViewById(R.id.smart_karta_limit_kwota);
        currencyView = findViewById(R.id.smart_karta_waluta);

        // Counts accounts with a positive limit, but only when the active item is not read-only,
        // so a read-only item always leaves the count at 0. This loop does not check the account
        // type.
        for (MedicalRecord prod : App.component.app().findActiveItem().getAccounts()) {
            if (!(App.component.app().findActiveItem().isReadOnly()) && prod.getLimit() > 0) {
                positiveProductCount++;
            }
        }

        // Uses selectedBank when onCreate found one. The product id is trimmed and
        // compared ignoring case, and only type "RA" qualifies. selectedAccountNumber is set only
        // on this path.
        for (MedicalRecord prod : App.component.app().findActiveItem().getAccounts()) {
            if (selectedBank != null && prod.getAccountId().trim().equalsIgnoreCase(selectedBank.getSmartKartaAccount())) {
                if (prod.getType().equalsIgnoreCase("RA")) {
                    selectedProduct = prod;
                    selectedAccountNumber = prod.getAccountId();
                    break;
                }
            }
        }

        // Fall back to the first account with a positive limit
        if (selectedProduct == null) {
            for (MedicalRecord prod : App.component.app().findActiveItem().getAccounts()) {
                if (prod.getType().equalsIgnoreCase("RA")) {
                    if (prod.getLimit() > 0) {
                        selectedProduct = prod;
                        break;
                    }
                }
            }
        }

        // With one or no eligible accounts the change icon is hidden with INVISIBLE, which keeps
        // its space in the layout. For example, limits of 500 and 0 give a count of 1 and hide the
        // icon, while limits of 500 and 200 give 2 and show it.
        if (positiveProductCount <= 1) {
            changeImage.setVisibility(View.INVISIBLE);
        } else {
            changeImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Observes the service manager's update stream for this activity's lifecycle and passes each
     * later emission to handlePush with callbacks that route to BaseActivity actions.
     */
    private void observePushes() {
        App.component.app().getServiceManager().getUpdates().observe(this, new Observer<Long>() {
            @Override
            public void onChanged(Long value) {
                // The first emission only clears the flag, so a value that was already there when
                // the screen opened is not treated as a new push.
                if (!initialPushPending) {
                    App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                        @Override
                        public void pushOnMessage() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnBlikRequest() {
                            // A request push takes the request id currently held by the service
                            // manager and passes it to handlePendingRequest.
                            handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                        }

                        @Override
                        public void pushOnAuthOrder() {
                            showNotificationsIfNeeded();
                        }

                        @Override
                        public void pushOnSwitchBank() {
                            // The session is reset only when refreshStatus reports true.
                            if (App.component.app().getServiceManager().refreshStatus()) {
                                resetSession();
                            }
                        }

                        @Override
                        public void pushOnAuthOrderMac() {
                        }

                        @Override
                        public void pushOnBlikAuthOrder() {
                        }

                        @Override
                        public void pushSwitchOperator() {
                            refreshAccounts();
                        }

                        @Override
                        public void pushDisMessage() {
                        }

                        @Override
                        public void pushDisAuthOrder() {
                        }

                        @Override
                        public void refreshProd() {
                            // Sets the active item's level to 1.
                            App.component.app().findActiveItem().setLevel(1);
                        }

                        @Override
                        public BaseActivity pushGetActivity() {
                            return SmartKartaSettingsActivity.this;
                        }
                    });
                }

                initialPushPending = false;
            }
        });
    }

    /**
     * Sets the title, hides the menu, tints the back image with the accent colour, and makes that
     * image close the screen.
     */
    private void setupToolbar() {
        toolbarText.setText(R.string.smart_karta);
        toolbarMenu.setVisibility(View.GONE);
        DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());
        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Renders selectedProduct into the account row. Any exception, including the one
     * requireNonNull throws when no product was chosen, is caught and only its stack trace is
     * printed.
     */
    private void showSelectedProduct() {
        try {

            accountNameView.setText(Objects.requireNonNull(selectedProduct).getName());
            accountDecreeView.setText(App.component.clock().formatAccountNumber(selectedProduct.getNumber()));

            // Balances are strings, so a negative one is detected by a leading "-" rather than by
            // parsing a number.
            if (selectedProduct.getBalance().startsWith("-")) {
                // The colour is passed as a hex string: String.format("#%06X", 0xFF0000) yields
                // "#FF0000".
                App.component.clock().setAmountText(selectedProduct.getBalance(), selectedProduct.getCurrency(), String.format("#%06X", 0xFF0000), false, getWindow().getDecorView(), R.id.smart_karta_rachunek_change_saldo);
                if (bankKnr.equalsIgnoreCase("9511")) {
                    // When bankKnr equals "9511" the red text is drawn again in the accent colour,
                    // with alpha masked off. For example, 0xFF1E88E5 & 0xFFFFFF formats as
                    // "#1E88E5".
                    App.component.clock().setAmountText(selectedProduct.getBalance(), selectedProduct.getCurrency(), String.format("#%06X", ThemeColors.getInstance().getAccentColor() & 0xFFFFFF), false, getWindow().getDecorView(), R.id.smart_karta_rachunek_change_saldo);
                }
            } else {
                App.component.clock().setAmountText(selectedProduct.getBalance(), selectedProduct.getCurrency(), amountColor, false, getWindow().getDecorView(), R.id.smart_karta_rachunek_change_saldo);
            }

            currencyView.setText(selectedProduct.getCurrency());
            showLimit(selectedProduct);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the account row opens the account chooser. The result comes back in onActivityResult
     * under request code 9004.
     */
    private void bindChangeItem() {
        changeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chooseBillIntent = new Intent(SmartKartaSettingsActivity.this, ChooseBillActivity.class);
                // The "wyk" extra with value "smartkarta" tells ChooseBillActivity which flow it
                // was opened from.
                chooseBillIntent.putExtra("wyk", "smartkarta");
                startActivityForResult(chooseBillIntent, 9004);
            }
        });
    }

    /**
     * Passes the received request id to handlePendingRequest.
     */
    @Override
    public void onText(String s) {
        handlePendingRequest(s);
    }

    /**
     * Opens the operation described by the push message through openBlikOperation.
     */
    @Override
    public void onModel(PushMessage pushMessage) {
        openBlikOperation(pushMessage);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result with code 1 from the chooser is used, not the framework's RESULT_OK, so
        // the chooser must set that exact code. Any other result leaves the current selection
        // unchanged.
        if (requestCode == 9004 && resultCode == 1 && data != null) {
            try {
                // The chosen account is read as the Parcelable extra "prod", and it replaces
                // selectedProduct, which onPause then saves.
                selectedProduct = Objects.requireNonNull(data.getExtras()).getParcelable("prod");

                // Same rendering as showSelectedProduct, so keep the two in step. Any exception
                // here is swallowed without logging.
                accountNameView.setText(Objects.requireNonNull(selectedProduct).getName());
                accountDecreeView.setText(App.component.clock().formatAccountNumber(selectedProduct.getNumber()));

                if (selectedProduct.getBalance().startsWith("-")) {
                    App.component.clock().setAmountText(selectedProduct.getBalance(), selectedProduct.getCurrency(), String.format("#%06X", 0xFF0000), false, getWindow().getDecorView(), R.id.smart_karta_rachunek_change_saldo);
                    if (bankKnr.equalsIgnoreCase("9511")) {
                        App.component.clock().setAmountText(selectedProduct.getBalance(), selectedProduct.getCurrency(), String.format("#%06X", ThemeColors.getInstance().getAccentColor() & 0xFFFFFF), false, getWindow().getDecorView(), R.id.smart_karta_rachunek_change_saldo);
                    }
                } else {
                    App.component.clock().setAmountText(selectedProduct.getBalance(), selectedProduct.getCurrency(), amountColor, false, getWindow().getDecorView(), R.id.smart_karta_rachunek_change_saldo);
                }

                currencyView.setText(selectedProduct.getCurrency());

                showLimit(selectedProduct);
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's locale wrapper before the activity uses it, so
        // resources resolve in the app's chosen language.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE stops the window content from showing in screenshots or on non-secure
        // displays.
        if (App.component.app().isSecureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);

        setContentView(R.layout.activity_smart_karta_settings);

        // Settings are loaded for the current order before the bank lookup below reads
        // getSettings().
        App.component.app().loadSettings(App.component.session().getCurrentOrder().getId());
        try {
            if (App.component.app().getSettings() != null) {
                for (Bank b : App.component.app().getSettings().getBanks()) {
                    // Ids are compared ignoring case but without trimming, unlike
                    // saveSmartCardAccount. On any failure selectedBank stays null.
                    if (b.getId().equalsIgnoreCase(App.component.session().getCurrentOrder().getUserId())) {
                        selectedBank = b;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Views and selectedProduct must be set up here before showSelectedProduct renders them
        // and bindChangeItem wires the click.
        initViews();

        showSelectedProduct();
        bindChangeItem();


        observePushes();
        // bankKnr is read from the string resource after the first render has already run.
        bankKnr = getString(R.string.bank_knr);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the selected product's account id as the bank's smart card account each time
        // the screen pauses, when a product is selected.
        if (selectedProduct != null) {
            saveSmartCardAccount(selectedProduct.getAccountId());
        }
    }
}
