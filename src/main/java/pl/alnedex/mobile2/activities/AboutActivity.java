/*
 * Shows a contact screen with the bank's address lines, phone, e-mail, NIP and REGON from the
 * current order's bank info, the app version and device model, and an optional guardian card built
 * from the active item. onCreate applies the window flag and theme and reads the "push" extra. It
 * then runs bindViews, fillContactInfo, setupClickListeners and observeSession in that order,
 * because the later steps use views that bindViews finds. Phone and mail views open the dialer or
 * a mail app, and the two links open the privacy policy page and the open-source licence list. The
 * "push" extra selects the push handler: with it, pushes are routed to notifications, BLIK
 * requests, account refresh and session reset; without it, only a bank switch reacts, by sending
 * the user to LogActivity.
 */
package pl.alnedex.mobile2.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.StringCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.service.PushDirectorCallback;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public class AboutActivity extends BaseActivity implements StringCallback {

    /**
     * Cleared once the first update reaches the observer, so that first value never triggers
     * handlePush.
     */
    private boolean firstEvent = true;
    /**
     * Taken from the "push" intent extra, and false when the extra or the whole extras bundle is
     * missing. observeSession uses it to pick the observer variant.
     */
    private boolean pushMode = false;
    private FrameLayout toolbarMenu;
    private ImageView toolbarImage;
    private TextView toolbarTitle;
    private Bundle intentExtras;
    private TextView bankLine1, bankLine2, bankLine3, bankLine4, bankLine5, bankLine6, bankLine7, bankLine8, bankLine9, versionText, phoneText;
    private ImageView phoneIcon, mailIcon;
    private TextView phoneLabel, mailLabel;
    private CardView guardianCard;
    private TextView guardianNameLabel;
    private ImageView guardianPhoneIcon;
    private TextView guardianPhoneLabel;
    private ImageView guardianMailIcon;
    private TextView guardianMailLabel;
    private TextView privacyLink;
    private TextView licensesLink;
    private String subtitle = "";
    /**
     * Style used to read the text colour attribute. It falls back to LightTheme if resolving the
     * theme fails.
     */
    int themeRes = R.style.LightTheme;
    /**
     * Replaced in bindViews by the style's text2pom attribute, so this default holds only until
     * then.
     */
    private String textColorHex = "#414141";

    /**
     * Stores the device id in SecurePreferences under key "3", clears the session, and then opens
     * LogActivity with device_verified set to true. This activity is not finished here.
     */
    private void openLogActivity(String deviceId) {
        SecurePreferences preferences = SecurePreferences.getInstance();
        preferences.putString("3", deviceId);
        App.component.session().clearSession();
        Intent intent = new Intent(AboutActivity.this, LogActivity.class);
        intent.putExtra("device_verified", true);
        startActivity(intent);
    }

    /**
     * Text replies are ignored on this screen.
     */
    @Override
    public void onText(String reply) {

    }

    /**
     * A pushed model opens a BLIK operation through the base activity.
     */
    @Override
    public void onModel(PushMessage model) {
        openBlikOperation(model);
    }

    /**
     * Must run before fillContactInfo and setupClickListeners, which use these views without null
     * checks. The theme id comes from App.component.clock(), and any exception there falls back to
     * LightTheme.
     */
    private void bindViews() {
        try {
            themeRes = App.component.clock().resolveThemeResId(this);
        } catch (Exception exc) {
            themeRes = R.style.LightTheme;
        }

        // Reads the text2pom attribute of the chosen style. The TypedArray is recycled right after
        // the read so it goes back to the system pool.
        TypedArray typedArray = getTheme().obtainStyledAttributes(themeRes, new int[]{R.attr.text2pom});
        textColorHex = typedArray.getString(0);
        typedArray.recycle();
        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarTitle = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        // Called only after the three toolbar views are found, because setupToolbar uses them.
        setupToolbar();
        guardianCard = findViewById(R.id.about_opiekun_card);
        guardianNameLabel = findViewById(R.id.about_opiekun_name_contact_label);
        guardianPhoneIcon = findViewById(R.id.about_opiekun_phone_contact_image);
        // Each contact icon's drawable is tinted with the accent colour, matching the status bar
        // set in onCreate.
        DrawableCompat.setTint(guardianPhoneIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        guardianPhoneLabel = findViewById(R.id.about_opiekun_phone_contact_label);
        guardianMailIcon = findViewById(R.id.about_opiekun_mail_contact_image);
        DrawableCompat.setTint(guardianMailIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        guardianMailLabel = findViewById(R.id.about_opiekun_mail_contact_label);
        phoneIcon = findViewById(R.id.about_phone_contact_image);
        DrawableCompat.setTint(phoneIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        phoneLabel = findViewById(R.id.about_phone_contact_label);
        mailIcon = findViewById(R.id.about_mail_contact_image);
        DrawableCompat.setTint(mailIcon.getDrawable(), ThemeColors.getInstance().getAccentColor());
        mailLabel = findViewById(R.id.about_mail_contact_label);
        bankLine1 = findViewById(R.id.about_bank_1);
        bankLine2 = findViewById(R.id.about_bank_2);
        bankLine3 = findViewById(R.id.about_bank_3);
        bankLine4 = findViewById(R.id.about_bank_4);
        bankLine5 = findViewById(R.id.about_bank_5);
        bankLine6 = findViewById(R.id.about_bank_6);
        bankLine7 = findViewById(R.id.about_bank_7);
        bankLine8 = findViewById(R.id.about_bank_8);
        bankLine9 = findViewById(R.id.about_bank_9);
        versionText = findViewById(R.id.about_bank_wersja);
        phoneText = findViewById(R.id.about_bank_telefon);
        privacyLink = findViewById(R.id.about_bank_polityka_prywatnosci);
        // Both links use the accent colour so they stand out from the plain text lines.
        privacyLink.setTextColor(ThemeColors.getInstance().getAccentColor());
        licensesLink = findViewById(R.id.about_bank_licencje);
        licensesLink.setTextColor(ThemeColors.getInstance().getAccentColor());
    }

    /**
     * Sets the title, hides the toolbar menu and turns the toolbar image into a back button that
     * finishes the activity.
     */
    private void setupToolbar() {
        toolbarTitle.setText(getString(R.string.kontakt));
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
     * Each bank line shows its trimmed value, or is hidden when the trimmed value is empty. Phone,
     * e-mail, NIP and REGON get a label prefix: for example, a phone of " 22 123 " becomes "tel.
     * 22 123", while "   " hides bankLine6.
     */
    private void fillContactInfo() {
        if (!App.component.session().getCurrentOrder().getBankInfo().getLine1().trim().equalsIgnoreCase(""))
            bankLine1.setText(String.valueOf(App.component.session().getCurrentOrder().getBankInfo().getLine1().trim()));
        else
            bankLine1.setVisibility(View.GONE);

        if (!App.component.session().getCurrentOrder().getBankInfo().getLine2().trim().equalsIgnoreCase(""))
            bankLine2.setText(String.valueOf(App.component.session().getCurrentOrder().getBankInfo().getLine2().trim()));
        else
            bankLine2.setVisibility(View.GONE);

        if (!App.component.session().getCurrentOrder().getBankInfo().getLine3().trim().equalsIgnoreCase(""))
            bankLine3.setText(String.valueOf(App.component.session().getCurrentOrder().getBankInfo().getLine3().trim()));
        else
            bankLine3.setVisibility(View.GONE);

        if (!App.component.session().getCurrentOrder().getBankInfo().getLine4().trim().equalsIgnoreCase(""))
            bankLine4.setText(String.valueOf(App.component.session().getCurrentOrder().getBankInfo().getLine4().trim()));
        else
            bankLine4.setVisibility(View.GONE);

        if (!App.component.session().getCurrentOrder().getBankInfo().getLine5().trim().equalsIgnoreCase(""))
            bankLine5.setText(String.valueOf(App.component.session().getCurrentOrder().getBankInfo().getLine5().trim()));
        else
            bankLine5.setVisibility(View.GONE);

        if (!App.component.session().getCurrentOrder().getBankInfo().getPhone().trim().equalsIgnoreCase(""))
            bankLine6.setText(String.valueOf("tel. " + App.component.session().getCurrentOrder().getBankInfo().getPhone().trim()));
        else
            bankLine6.setVisibility(View.GONE);

        if (!App.component.session().getCurrentOrder().getBankInfo().getEmail().trim().equalsIgnoreCase(""))
            bankLine7.setText(String.valueOf("e-mail : " + App.component.session().getCurrentOrder().getBankInfo().getEmail().trim()));
        else
            bankLine7.setVisibility(View.GONE);

        if (!App.component.session().getCurrentOrder().getBankInfo().getNip().trim().equalsIgnoreCase(""))
            bankLine8.setText(String.valueOf("NIP : " + App.component.session().getCurrentOrder().getBankInfo().getNip().trim()));
        else
            bankLine8.setVisibility(View.GONE);

        if (!App.component.session().getCurrentOrder().getBankInfo().getRegon().trim().equalsIgnoreCase(""))
            bankLine9.setText(String.valueOf("REGON : " + App.component.session().getCurrentOrder().getBankInfo().getRegon().trim()));
        else
            bankLine9.setVisibility(View.GONE);

        // Stays empty when the package lookup fails, so the version line then shows its layout
        // text followed by a single space.
        String versionProp = "";
        try {
            PackageInfo pinfo = App.component.context().getPackageManager().getPackageInfo(App.component.context().getPackageName(), 0);
            versionProp = String.valueOf(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Appends to the text from the layout instead of replacing it, so the layout label stays
        // in front of the value.
        versionText.setText(String.valueOf(versionText.getText() + " " + versionProp));
        // Build.MANUFACTURER and Build.MODEL are platform values naming the device the app runs
        // on.
        phoneText.setText(String.valueOf(phoneText.getText() + " " + Build.MANUFACTURER + " " + Build.MODEL));

        // The guardian card is hidden only when name, phone and e-mail are all blank after
        // trimming. Otherwise the card is shown and each of the three rows is shown or hidden on
        // its own.
        if (App.component.app().findActiveItem().getGuardianName().trim().equalsIgnoreCase("") && App.component.app().findActiveItem().getGuardianPhone().trim().equalsIgnoreCase("") && App.component.app().findActiveItem().getGuardianEmail().trim().equalsIgnoreCase("")) {
            guardianCard.setVisibility(View.GONE);
        } else {
            guardianCard.setVisibility(View.VISIBLE);
            if (!App.component.app().findActiveItem().getGuardianName().trim().equalsIgnoreCase("")) {
                guardianNameLabel.setVisibility(View.VISIBLE);
                guardianNameLabel.setText(App.component.app().findActiveItem().getGuardianName());
            } else {
                guardianNameLabel.setVisibility(View.GONE);
            }

            if (!App.component.app().findActiveItem().getGuardianPhone().trim().equalsIgnoreCase("")) {
                guardianPhoneIcon.setVisibility(View.VISIBLE);
                guardianPhoneLabel.setVisibility(View.VISIBLE);
                // The label shows the number passed through formatPhoneNumber, and the dial
                // handlers apply the same formatting.
                guardianPhoneLabel.setText(App.component.clock().formatPhoneNumber(App.component.app().findActiveItem().getGuardianPhone()));
            } else {
                guardianPhoneIcon.setVisibility(View.GONE);
                guardianPhoneLabel.setVisibility(View.GONE);
            }

            if (!App.component.app().findActiveItem().getGuardianEmail().trim().equalsIgnoreCase("")) {
                guardianMailIcon.setVisibility(View.VISIBLE);
                guardianMailLabel.setVisibility(View.VISIBLE);
                guardianMailLabel.setText(App.component.app().findActiveItem().getGuardianEmail());
            } else {
                guardianMailIcon.setVisibility(View.GONE);
                guardianMailLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The icon and the label of each contact open the same action, so the handlers come in
     * identical pairs. A change to one should be made to its partner.
     */
    private void setupClickListeners() {

        phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                // The dialled bank number comes from getFormattedPhone, not from the bank info
                // phone shown in bankLine6.
                phoneIntent.setData(Uri.parse("tel:" + App.component.clock().getFormattedPhone()));
                // Started from App.component.context() rather than this activity. Starting an
                // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.component.context().startActivity(phoneIntent);
            }
        });

        phoneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + App.component.clock().getFormattedPhone()));
                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.component.context().startActivity(phoneIntent);
            }
        });

        mailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address is read at click time, so it reflects whatever order is current when
                // the view is tapped.
                final String emailAddress = App.component.session().getCurrentOrder().getBankInfo().getEmail();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + emailAddress));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // When an app can handle the mailto intent, it is started from the application
                // context; otherwise a chooser is started from this activity.
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    App.component.context().startActivity(emailIntent);
                } else {
                    startActivity(Intent.createChooser(emailIntent, null));
                }
            }
        });

        mailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String emailAddress = App.component.session().getCurrentOrder().getBankInfo().getEmail();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + emailAddress));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    App.component.context().startActivity(emailIntent);
                } else {
                    startActivity(Intent.createChooser(emailIntent, null));
                }
            }
        });

        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The policy address comes from the polityka string resource and opens in
                // whichever app handles ACTION_VIEW for it.
                intent.setData(Uri.parse(getResources().getString(R.string.polityka)));
                startActivity(intent);
            }
        });

        licensesLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Google Play services licence list, passing the licencje string under
                // the "title" extra.
                Intent intent = new Intent(AboutActivity.this, OssLicensesMenuActivity.class);
                intent.putExtra("title", getString(R.string.licencje));
                startActivity(intent);
            }
        });

        guardianPhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                // Dials the guardian number through the same formatPhoneNumber call that the
                // guardian phone label uses.
                phoneIntent.setData(Uri.parse("tel:" + App.component.clock().formatPhoneNumber(App.component.app().findActiveItem().getGuardianPhone())));
                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.component.context().startActivity(phoneIntent);
            }
        });

        guardianPhoneLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + App.component.clock().formatPhoneNumber(App.component.app().findActiveItem().getGuardianPhone())));
                phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.component.context().startActivity(phoneIntent);
            }
        });

        guardianMailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the active item's guardian address rather than the bank address.
                final String emailAddress = App.component.app().findActiveItem().getGuardianEmail();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + emailAddress));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    App.component.context().startActivity(emailIntent);
                } else {
                    startActivity(Intent.createChooser(emailIntent, null));
                }
            }
        });

        guardianMailLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String emailAddress = App.component.app().findActiveItem().getGuardianEmail();
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + emailAddress));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                    App.component.context().startActivity(emailIntent);
                } else {
                    startActivity(Intent.createChooser(emailIntent, null));
                }
            }
        });
    }

    /**
     * Installs one of two observers on the service manager's updates, chosen by pushMode. onCreate
     * sets pushMode from the intent before calling this method, and exactly one observer is
     * registered.
     */
    private void observeSession() {
        if (pushMode) {
            App.component.app().getServiceManager().getUpdates().observe(AboutActivity.this, new Observer<Long>() {
                @Override
                public void onChanged(Long aLong) {
                    handleChange(aLong);
                }

                public void handleChange(Long aLong) {
                    // The first emission only delivers the current value and is skipped
                    if (!firstEvent) {
                        // In push mode, message and auth-order pushes show notifications and BLIK
                        // requests go to handlePendingRequest. Operator switches refresh accounts,
                        // and a bank switch resets the session when refreshStatus reports true.
                        App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                            @Override
                            public void pushOnMessage() {
                                showNotificationsIfNeeded();
                            }

                            @Override
                            public void pushOnAuthOrder() {
                                showNotificationsIfNeeded();
                            }

                            @Override
                            public void pushOnAuthOrderMac() {

                            }

                            @Override
                            public void pushOnBlikRequest() {
                                handlePendingRequest(App.component.app().getServiceManager().getRequestId());
                            }

                            @Override
                            public void pushOnBlikAuthOrder() {

                            }

                            @Override
                            public void pushDisAuthOrder() {

                            }

                            @Override
                            public void pushDisMessage() {

                            }

                            @Override
                            public void pushSwitchOperator() {
                                refreshAccounts();
                            }

                            @Override
                            public void refreshProd() {

                            }

                            @Override
                            public void pushOnSwitchBank() {
                                if (App.component.app().getServiceManager().refreshStatus()) {
                                    resetSession();
                                }
                            }

                            @Override
                            public BaseActivity pushGetActivity() {
                                return AboutActivity.this;
                            }
                        });
                    }
                    firstEvent = false;
                }
            });
        } else {
            App.component.app().getServiceManager().getUpdates().observe(AboutActivity.this, new Observer<Long>() {
                @Override
                public void onChanged(Long aLong) {
                    handleChange(aLong);
                }

                public void handleChange(Long aLong) {
                    // The first emission only delivers the current value and is skipped
                    if (!firstEvent) {
                        // Outside push mode, every kind of push except a bank switch is ignored.
                        App.component.app().getServiceManager().handlePush(new PushDirectorCallback() {
                            @Override
                            public void pushOnMessage() {

                            }

                            @Override
                            public void pushOnAuthOrder() {

                            }

                            @Override
                            public void pushOnAuthOrderMac() {

                            }

                            @Override
                            public void pushOnBlikRequest() {

                            }

                            @Override
                            public void pushOnBlikAuthOrder() {

                            }

                            @Override
                            public void pushDisAuthOrder() {

                            }

                            @Override
                            public void pushDisMessage() {

                            }

                            @Override
                            public void pushSwitchOperator() {

                            }

                            @Override
                            public void refreshProd() {

                            }

                            @Override
                            public void pushOnSwitchBank() {
                                // The order id is converted with String.valueOf and saved as the
                                // device id before LogActivity opens.
                                String deviceId = String.valueOf(App.component.app().getServiceManager().getOrderId());
                                openLogActivity(deviceId);
                            }

                            @Override
                            public BaseActivity pushGetActivity() {
                                // Gives handlePush this activity to act on in either mode.
                                return AboutActivity.this;
                            }
                        });
                    }
                    firstEvent = false;
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with App.localeWrapper so resources resolve in the app's chosen
        // locale.
        super.attachBaseContext(App.localeWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE is added before setContentView when the app setting requests a secure
        // screen.
        if (App.component.app().isSecureScreen()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
        ThemeManager.applyTheme(this);
        setContentView(R.layout.activity_about);

        // Extras may be null, and pushMode then keeps its false default.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            pushMode = intentExtras.getBoolean("push");
        }

        // Order matters: views are bound first, then filled, then wired to clicks, and only then
        // is the push observer installed.
        bindViews();
        fillContactInfo();
        setupClickListeners();
        observeSession();
    }
}
