/*
 * Binds four option rows on an activity to the four lifecycle methods of a callback, and uses the
 * app settings to decide whether the first two rows show and how their icons look. The constructor
 * does all the work. It loads the stored ItemList and the current TransferSettings, and finds the
 * views. It scans the bank list for the entry with id "-1" to set visibility and icon state, then
 * attaches click listeners. The activity's content view must already hold all eight view ids, or
 * setting a listener on a missing view throws.
 */
package pl.alnedex.mobile2.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Iterator;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.adapter.LifecycleCallback;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Bank;
import pl.alnedex.mobile2.model.ItemList;
import pl.alnedex.mobile2.model.TransferSettings;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public class PaymentMethodsController {

    private String blikAlias = "";
    private ArrayList<TransferSettings> paymentItems = new ArrayList<TransferSettings>();
    private ItemList paymentConfig;
    private TransferSettings selectedItem;

    private ConstraintLayout blikLayout;
    private ConstraintLayout smartCardLayout;
    private ConstraintLayout locationLayout;
    private ConstraintLayout phoneLayout;
    private ImageView blikIcon;
    private ImageView smartCardIcon;
    private ImageView locationIcon;
    private ImageView phoneIcon;
    /**
     * The constructor replaces this with the theme the clock component resolves for the activity;
     * LightTheme is only the starting value.
     */
    int theme = R.style.LightTheme;

    public enum PaymentMethod {
        BLIK, SMART_CARD, LOCATION, PHONE
    }

    public PaymentMethodsController(final LifecycleCallback lifecycleCallback, Activity activity) {
        theme = App.component.clock().resolveThemeResId(activity);
        // An object must be stored under key "0"; a null ItemList makes getItems throw, and the
        // constructor fails.
        paymentConfig = SecurePreferences.companion.getInstance().getObject("0", ItemList.class);
        paymentItems = paymentConfig.getItems();
        selectedItem = SortHelper.INSTANCE.findCurrentSetting(paymentItems);

        blikLayout = activity.findViewById(R.id.blik);
        smartCardLayout = activity.findViewById(R.id.smart_card);
        locationLayout = activity.findViewById(R.id.location);
        phoneLayout = activity.findViewById(R.id.phone);
        blikIcon  = activity.findViewById(R.id.blik_icon);
        smartCardIcon  = activity.findViewById(R.id.smart_card_icon);
        locationIcon  = activity.findViewById(R.id.location_icon);
        phoneIcon  = activity.findViewById(R.id.phone_icon);

        // blik becomes 1 only when an enabled bank with id "-1" exists or, with an empty bank
        // list, the global flag is on. blik_dim starts true, so the icon stays dimmed unless that
        // bank also has its active flag set; flags accept "yes" or "true" in any case.
        int blik = 0;
        boolean blik_dim = true;
        try {
            // Any exception, such as a null flag value, is swallowed and leaves blik and blik_dim
            // as they were at that point.
            if (App.component.app().getSettings().getBanks().size() > 0) {
                for (Iterator<Bank> iterator = App.component.app().getSettings().getBanks().iterator(); iterator.hasNext(); ) {
                    Bank bank = iterator.next();
                    if (bank.getId().equalsIgnoreCase("-1")) {
                        if (bank.getEnabled().trim().equalsIgnoreCase("yes") || bank.getEnabled().trim().equalsIgnoreCase("true")) {
                            blik = 1;
                            if (bank.getBlikActive().trim().equalsIgnoreCase("yes") || bank.getBlikActive().trim().equalsIgnoreCase("true")) {
                                blik_dim = false;
                            } else {
                                blik_dim = true;
                            }
                        }
                    }
                    // The alias is taken from every bank with id "-1", enabled or not; with
                    // several such entries the last one wins.
                    if (bank.getId().equalsIgnoreCase("-1")) {
                        blikAlias = bank.getBlikAlias();
                    }
                }
            } else if (App.component.app().getSettings().getBlikEnabled().equalsIgnoreCase("yes") || App.component.app().getSettings().getBlikEnabled().equalsIgnoreCase("true")) {
                blik = 1;
            }
        } catch (Exception ex) {
        }
        // A value of 0 hides the row, but the icon below is still updated on the hidden row.
        if (blik == 0) {
            hideLayouts(PaymentMethod.BLIK);
        }
        updateBlikIcon(!blik_dim);
        // This check runs after the flag check and can only dim the icon: a blank alias or "0"
        // forces the dimmed image even when the bank marks the option active, so an enabled,
        // active bank with alias "0" shows the row with a dimmed icon.
        if (blikAlias.trim().equalsIgnoreCase("") || blikAlias.trim().equalsIgnoreCase("0")) {
            updateBlikIcon(false);
        }

        int smartCard = 0;
        boolean smartCard_dim = true;
        // The row shows for a bank with id "-1" only while the global smart-card flag is on, and
        // that bank's smart-card account decides the icon: empty dims it, non-empty enables it.
        // With no banks, the cards flag shows the row with a dimmed icon. An exception before
        // smartCard is set leaves it 0, so the row is hidden.
        try {
            if (App.component.app().getSettings().getBanks().size() > 0) {
                for (Iterator<Bank> iterator = App.component.app().getSettings().getBanks().iterator(); iterator.hasNext(); ) {
                    Bank bank = iterator.next();
                    if (bank.getId().equalsIgnoreCase("-1") && (App.component.app().getSettings().getSmartCardEnabled().trim().equalsIgnoreCase("yes") || App.component.app().getSettings().getSmartCardEnabled().trim().equalsIgnoreCase("true"))) {
                        // the option stays visible even if updating its icon fails
                        smartCard = 1;
                        if (bank.getSmartKartaAccount().trim().equalsIgnoreCase("")) {
                            App.component.clock().setEnabledWithAlpha(false, smartCardIcon);
                        } else {
                            App.component.clock().setEnabledWithAlpha(true, smartCardIcon);
                        }
                    }
                }
            } else if (App.component.app().getSettings().getCardsEnabled().equalsIgnoreCase("yes") || App.component.app().getSettings().getCardsEnabled().equalsIgnoreCase("true")) {
                smartCard = 1;
                App.component.clock().setEnabledWithAlpha(false, smartCardIcon);
            }
        } catch (Exception e) {
        }
        if (smartCard == 0) {
            hideLayouts(PaymentMethod.SMART_CARD);
        }

        // Each row forwards its click to one callback method: blikLayout to onResume,
        // smartCardLayout to onPause, locationLayout to onStop, phoneLayout to onDestroy; nothing
        // else here is consulted.
        blikLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lifecycleCallback.onResume();
            }
        });

        smartCardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lifecycleCallback.onPause();
            }
        });

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lifecycleCallback.onStop();
            }
        });

        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lifecycleCallback.onDestroy();
            }
        });

    }

    /**
     * Swaps between the full and the dimmed drawable; a missing icon view or a null argument
     * throws inside the try, which is caught and logged, so the constructor continues.
     */
    private void updateBlikIcon(Boolean on) {
        try {
            if (on) {
                blikIcon.setImageResource(R.drawable.blikmalutki);
            } else {
                blikIcon.setImageResource(R.drawable.blikmaly_alpha);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Sets each listed row to GONE, which frees its space in the layout, unlike INVISIBLE. The
     * default branch lets the compiler see layout as always assigned; a null element throws at the
     * switch.
     */
    private void hideLayouts(PaymentMethod... paymentMethods) {
        for (PaymentMethod paymentMethod : paymentMethods) {
            ConstraintLayout layout;
            switch (paymentMethod) {
                case BLIK: {
                    layout = blikLayout;
                    break;
                }
                case SMART_CARD: {
                    layout = smartCardLayout;
                    break;
                }
                case LOCATION: {
                    layout = locationLayout;
                    break;
                }
                case PHONE: {
                    layout = phoneLayout;
                    break;
                }
                default: {
                    continue;
                }
            }
            layout.setVisibility(View.GONE);
        }
    }

}
