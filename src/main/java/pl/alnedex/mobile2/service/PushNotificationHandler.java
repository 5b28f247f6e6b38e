/*
 * Turns one incoming push event (type, order key, operator token, request id) into a reaction on
 * the screen that is currently open: a short vibration, sometimes a confirm dialog, and a callback
 * on the screen's PushDirectorCallback that is looked up by name through reflection. handlePush
 * picks the title, message, button text and callback from the event type and the screen's class,
 * then hands off to showNotification, whose button handlers invoke the stored Method. The handler
 * keeps mutable state that these calls share: pendingMethod, handled, active and the dialog texts.
 * A handlePush run that reaches its end clears active, so setActive(true) is needed before the
 * next push is acted on. refreshStatus and selectOperator use isNotifiable to decide whether
 * session state may be touched, and instances come only from Builder, which copies localized
 * strings out of a Context.
 */
package pl.alnedex.mobile2.service;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.ATMPozyczkaActivity;
import pl.alnedex.mobile2.activities.AddContractorFromPaymentActivity;
import pl.alnedex.mobile2.activities.BaseActivity;
import pl.alnedex.mobile2.activities.BillDetailsActivity;
import pl.alnedex.mobile2.activities.BioActivity;
import pl.alnedex.mobile2.activities.BlikActivity;
import pl.alnedex.mobile2.activities.BlikPaymentActivity;
import pl.alnedex.mobile2.activities.BlikPaymentRequestActivity;
import pl.alnedex.mobile2.activities.BlikSettingsActivity;
import pl.alnedex.mobile2.activities.BlikSettingsBlockPhoneActivity;
import pl.alnedex.mobile2.activities.BlikSettingsOtherActivity;
import pl.alnedex.mobile2.activities.BlockadesActivity;
import pl.alnedex.mobile2.activities.CardActivity;
import pl.alnedex.mobile2.activities.ChangePinActivity;
import pl.alnedex.mobile2.activities.ChannelSettingsActivity;
import pl.alnedex.mobile2.activities.ChooseBillActivity;
import pl.alnedex.mobile2.activities.ChooseBillDefinedActivity;
import pl.alnedex.mobile2.activities.ContractorActivity;
import pl.alnedex.mobile2.activities.CreditDetailsActivity;
import pl.alnedex.mobile2.activities.DaneStartoweActivity;
import pl.alnedex.mobile2.activities.DefinedActivity;
import pl.alnedex.mobile2.activities.DefinedPaymentActivity;
import pl.alnedex.mobile2.activities.DisableBeActivity;
import pl.alnedex.mobile2.activities.DoladowanieActivity;
import pl.alnedex.mobile2.activities.HistoriaActivity;
import pl.alnedex.mobile2.activities.KontrahentActivity;
import pl.alnedex.mobile2.activities.KoszykActivity;
import pl.alnedex.mobile2.activities.KredytActivity;
import pl.alnedex.mobile2.activities.LogActivity;
import pl.alnedex.mobile2.activities.LokataActivity;
import pl.alnedex.mobile2.activities.MailActivity;
import pl.alnedex.mobile2.activities.MainActivity;
import pl.alnedex.mobile2.activities.NotyfikacjeActivity;
import pl.alnedex.mobile2.activities.OczekujaceActivity;
import pl.alnedex.mobile2.activities.PaymentActivity;
import pl.alnedex.mobile2.activities.PendingTransferActivity;
import pl.alnedex.mobile2.activities.PersonalizationSettingsActivity;
import pl.alnedex.mobile2.activities.PowiadomieniaActivity;
import pl.alnedex.mobile2.activities.PrzelewyActivity;
import pl.alnedex.mobile2.activities.RachunekGlownyActivity;
import pl.alnedex.mobile2.activities.RachunekLimityActivity;
import pl.alnedex.mobile2.activities.SmartCardActivity;
import pl.alnedex.mobile2.activities.SmartKartaSettingsActivity;
import pl.alnedex.mobile2.activities.SmartWyplataActivity;
import pl.alnedex.mobile2.activities.UstawieniaActivity;
import pl.alnedex.mobile2.activities.ZPActivity;
import pl.alnedex.mobile2.activities.ZamawianieKartyActivity;
import pl.alnedex.mobile2.activities.ZdefiniowaneActivity;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.BlikSession;
import pl.alnedex.mobile2.model.Customer;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.OperationUtils;
import pl.alnedex.mobile2.utils.SortHelper;
import pl.alnedex.mobile2.utils.dialog.ConfirmDialogParams;
import pl.alnedex.mobile2.utils.dialog.DialogCallbacks;
import pl.alnedex.mobile2.utils.notifications.NotificationHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

/**
 * Holds one push at a time: the setters below overwrite the previous event's fields, and
 * handlePush reads them in place rather than taking them as arguments.
 */
public class PushNotificationHandler {

    /**
     * Set to true by the dialog button handlers before they invoke a callback; while true,
     * isNotifiable returns true whatever the other fields hold.
     */
    private boolean handled = false;
    /**
     * Starts as the builder's "-2", which isNotifiable treats as no order; handlePush replaces it
     * with the digits-only key of the matching order, or "0" when nothing matches.
     */
    private String orderId;
    /**
     * Compared with the active item's token and with each customer's token; isNotifiable calls
     * isEmpty on it, so it must be non-null.
     */
    private String operatorId;
    /**
     * Chooses the dialog texts in handlePush: 1, 2 and 3 each have their own title and message
     * pair, while 4 and 5 share one. isNotifiable treats -1 as no event.
     */
    private Integer type;
    /**
     * Gates the type 1 to 4 branches of handlePush and is reset to false at the end of each
     * completed run.
     */
    private boolean active;
    /**
     * Passed to the screen's handlePendingRequest for type 4 pushes.
     */
    private String requestId;
    /**
     * Carries a millisecond timestamp to observers; the constructor seeds it with setValue, and
     * updateTimestamp replaces it with postValue.
     */
    private final MutableLiveData<Long> updateTrigger = new MutableLiveData<>();
    private String newMessageTitle;
    private String blikTitle;
    private String transferTitle;
    /**
     * Reassigned from the per-type strings at the start of each handlePush, so a " (label)" suffix
     * added for one push does not carry into the next.
     */
    private String title = "";
    private String authMessage;
    private String messageBody;
    private String blikAuthMessage;
    private String blikTransferMessage;
    private String message = "";
    /**
     * Set to showLabel, switchBankLabel or an empty string depending on the branch; branches that
     * do not assign it leave the previous push's value in place.
     */
    private String buttonText = "";
    private String okLabel;
    private final String showLabel;
    private final String switchBankLabel;
    private final String authTitle;
    /**
     * The no-arg callback that the dialog's buttons will run; handlePush sets it, and the click
     * handlers invoke and then clear it.
     */
    private Method pendingMethod;
    /**
     * Kept between calls so showNotification can tell whether a dialog is already on screen.
     */
    public Dialog dialog = null;

    /**
     * getDeclaredMethod finds only methods that the callback's own runtime class declares, not
     * inherited ones, so each name passed here must be declared on that class with no parameters.
     */
    private void resolveCallbackMethod(PushDirectorCallback payment, String func) {
        try {
            pendingMethod =
                    payment.getClass().getDeclaredMethod(func);
            // the callbacks are anonymous classes of the screens' packages
            pendingMethod.setAccessible(true);
        } catch (Exception e) {
            // A failed lookup is only printed; pendingMethod keeps whatever it held before, so
            // callers that invoke it afterward run that earlier value or fail inside their own
            // catch.
            e.printStackTrace();
        }
    }

    /**
     * Reads title, message and buttonText as they stand when called, so handlePush must finish
     * setting them first; the button handlers run later and read type and pendingMethod at click
     * time.
     */
    private void showNotification(PushDirectorCallback payment) {

        // The current screen serves as the dialog's context.
        BaseActivity currentActivity = payment.pushGetActivity();

        ConfirmDialogParams dialogParams = new ConfirmDialogParams(
                currentActivity,
                title,
                message,
                buttonText, okLabel,
                ThemeColors.getInstance().getAccentColor(),
                ThemeColors.getInstance().getAccentColor(), false,
                new DialogCallbacks() {
            // Runs up to three steps in order, each in its own try block, so a failure in one does
            // not skip the next: the pending callback, then the BLIK authorization callback on
            // BlikActivity for type 3, then the request callback for type 4.
            @Override
            public void onPositiveClick() {

                // handled is set before invoke, so it is already true while the callback runs and
                // stays true if invoke throws.
                if(pendingMethod!=null){
                    try {
                        handled = true;
                        pendingMethod.invoke(payment);
                        // Cleared only after invoke returns normally; if it throws, both this line
                        // and the notification cancel are skipped and the method stays pending.
                        pendingMethod = null;
                        NotificationHelper.Companion.getInstance().cancelAllNotifications();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try{
                    // type is read when the button is clicked, not when the dialog was built, so a
                    // later push's setType changes which of these extra steps runs.
                    if(payment.pushGetActivity() instanceof BlikActivity&&type==3) {
                        resolveCallbackMethod(payment, "pushOnBlikAuthOrder");
                        pendingMethod.invoke(payment);
                        pendingMethod = null;
                    }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                try{
                    // Applies on any screen. For example, a type 4 push on MainActivity for
                    // another order first runs pushOnSwitchBank through the pending method above,
                    // and then pushOnBlikRequest here.
                    if(type==4) {
                        resolveCallbackMethod(payment, "pushOnBlikRequest");
                        pendingMethod.invoke(payment);
                        pendingMethod = null;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Calls back only when the screen is LogActivity and a callback from handlePush is
            // still pending: type 1 swaps it for pushDisAuthOrder and type 2 for pushDisMessage,
            // and that replacement is invoked. All notifications are cancelled afterward on every
            // screen.
            @Override
            public void onNegativeClick() {
                try{
                    if(payment.pushGetActivity() instanceof LogActivity) {
                        if (type == 1) {
                            // The null check looks at the callback handlePush resolved; if a
                            // positive click already ran and cleared it, nothing is invoked here.
                            if (pendingMethod != null) {
                                try {
                                    handled = true;
                                    resolveCallbackMethod(payment, "pushDisAuthOrder");
                                    pendingMethod.invoke(payment);
                                    pendingMethod = null;
                                    NotificationHelper.Companion.getInstance().cancelAllNotifications();


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                            else if(type == 2) {

                                if(pendingMethod!=null){
                                    try {
                                        handled = true;
                                        resolveCallbackMethod(payment, "pushDisMessage");
                                        pendingMethod.invoke(payment);
                                        pendingMethod = null;
                                        NotificationHelper.Companion.getInstance().cancelAllNotifications();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                        }

                        // Reached for every screen and type, because exceptions from the inner
                        // invoke are caught before this line.
                        NotificationHelper.Companion.getInstance().cancelAllNotifications();

                }catch (Exception e){
                        e.printStackTrace();
                }
                }

            @Override
            public void onNeutralClick() {
            }

            // Dismissal does not clear pendingMethod, so the callback stays pending for the next
            // dialog's buttons.
            @Override
            public void onDismiss() {
            }

        });

        // Builds a new dialog only when none exists or the last one is closed. While one is
        // showing, this push's params are dropped, but pendingMethod was already replaced, so the
        // visible dialog's positive button runs the newer callback.
        if(dialog==null||!dialog.isShowing()){
            dialog = AppUtils.createAlertDialog(dialogParams);
            dialog.show();
        }
    }

    /**
     * With the builder defaults (orderId "-2", operatorId "", active false, handled false) the
     * inner test is true and the result is false. Once handled is true, the result is true
     * whatever the other fields hold; otherwise all four checks must pass.
     */
    private boolean isNotifiable() {
        return !((Objects.equals(orderId, "-2") || operatorId.isEmpty() || type == -1 || !active) && !handled);
    }

    /**
     * Writes the matching order key to secure preferences only when isNotifiable passes; otherwise
     * it returns false and leaves preferences untouched.
     */
    public boolean refreshStatus() {
        if (isNotifiable()) {
            List<Order> orders = App.component.session().getOrders();
            String newOrderId = "";

            // Like handlePush's newOrderId, the bank-code-prefixed digits key is compared against
            // orderId. The last match wins, and if nothing matches, an empty string is stored.
            for (Order curOrder : orders) {
                // If getCustomerId gives "12" and the label is "AM34", the key is "1234", because
                // every non-digit of the label is removed.
                String thisOrderId = curOrder.getCredentials().getCustomerId() + curOrder.getCredentials().getLabel().replaceAll("[^\\d]", "");
                // String.valueOf turns a null orderId into the text "null" instead of throwing.
                if (thisOrderId.equalsIgnoreCase(String.valueOf(orderId))) {
                    newOrderId = thisOrderId;
                }
            }

            SecurePreferences.companion.getInstance().putString("3", newOrderId);
            // The result is the app's logged-in flag, not whether a matching order was found.
            return App.component.app().getLoggedIn();
        }
        return false;
    }

    public void updateTimestamp() {
        // postValue may be called from any thread; several posts made before the main thread runs
        // deliver only the last value.
        updateTrigger.postValue(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Observers get the LiveData type without access to setValue or postValue.
     */
    public LiveData<Long> getUpdates() {
        return updateTrigger;
    }

    /**
     * Sets the flag on each customer of the current order: only those whose token equals
     * operatorId end up blocked. With tokens A and B and operatorId B, A becomes false and B true.
     * It returns true even when no token matches.
     */
    public boolean selectOperator() {
        if (isNotifiable()) {
            for (Customer customer: App.component.session().getCurrentOrder().getCustomers()) {
                customer.setBlocked(customer.getToken().equals(operatorId));
            }
            return true;
        }
        return false;
    }

    /**
     * Flow: match the incoming key to an order, choose texts by type, store the normalized key,
     * vibrate, then choose the button and callback by type and screen class, show the dialog if
     * one was flagged, and clear active. An unknown type or a missing target order returns early
     * and leaves active as it was.
     */
    public void handlePush(PushDirectorCallback payment) {
        // The current order's id; later steps compare it with newOrderId to tell a push for
        // another order apart from one for the current order.
        String syncOperationKey = App.component.session().getCurrentOrder().getId();
        // Stays "0" when no order matches, and setOrderId then stores "0"; the comparisons below
        // run against that value.
        String newOrderId = "0";

        List<Order> orders = App.component.session().getOrders();

        for (Order curOrder : orders) {

            // The match key strips only "AM" from the label, but the stored key strips every
            // non-digit. With customerId "12": label "AM34" gives match "1234" and stored "1234",
            // while "XY34" gives match "12XY34" and stored "1234".
            String key = (curOrder.getCredentials().getCustomerId() + curOrder.getCredentials().getLabel().replace("AM", ""));

            if (key.equalsIgnoreCase(String.valueOf(orderId))) {
                newOrderId = curOrder.getCredentials().getCustomerId() + curOrder.getCredentials().getLabel().replaceAll("[^\\d]", "");
            }
        }

        // The switch unboxes type; any value outside 1 to 5 returns here, before the key is
        // stored, the device vibrates or active is reset.
        switch (type) {
            case 1:
                title = authTitle;
                message = authMessage;
                break;
            case 2:
                title = newMessageTitle;
                message = messageBody;
                break;
            case 3:
                title = blikTitle;
                message = blikAuthMessage;
                break;
            case 4:
            case 5:
                title = transferTitle;
                message = blikTransferMessage;
                break;
            default:
                return;
        }

        // From here on, orderId holds the digits-only form, which refreshStatus later compares
        // against its own keys.
        setOrderId(newOrderId);

        boolean showNotification = false;

        // Vibration happens for every type from 1 to 5, before the active and screen checks below.
        Vibrator v = (Vibrator) payment.pushGetActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (v.hasVibrator()) {
            // VibrationEffect exists from API 26; older releases use the duration-only overload.
            // Both vibrate for 100 ms.
            if (Build.VERSION.SDK_INT >= 26) {

                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {

                v.vibrate(100);
            }
        }

        // Types 1 and 2 split by screen: the notifications screen, the long list of regular
        // screens, LogActivity, and any other screen, which gets the vibration and no dialog.
        if ((type == 1 || type == 2) && isActive()) {
            showNotification = true;

            // Checks run in a fixed order: another order first, then another operator, then the
            // plain case. Only the first one that applies sets the callback.
            if (payment.pushGetActivity() instanceof NotyfikacjeActivity) {
                if (!syncOperationKey.trim().equalsIgnoreCase(newOrderId.trim())) { //switch bank
                    buttonText = showLabel;

                    // If no order has this key, the method returns with no dialog, and active
                    // stays set.
                    Order toSwitch = SortHelper.INSTANCE.findByKey(newOrderId);
                    if (toSwitch == null) {
                        return;
                    }
                    // The target order's label is appended, so the dialog reads, for example, the
                    // authorization title followed by " (" + label + ")".
                    title += " (" + toSwitch.getCredentials().getLabel() + ")";
                    resolveCallbackMethod(payment, "pushOnSwitchBank");
                } else if (!App.component.app().findActiveItem().getToken().equals(operatorId)) { //switch operator
                    buttonText = showLabel;

                    Customer toSwitch = OperationUtils.finder.findOperatorById(operatorId);
                    if (toSwitch == null) {
                        return;
                    }
                    title += " (" + toSwitch.getNumber() + ")";
                    resolveCallbackMethod(payment, "pushSwitchOperator");
                } else {
                    buttonText = showLabel;
                    switch (type) {
                        case 1:
                            // On this screen type 1 uses pushOnAuthOrderMac, while the regular
                            // screens and LogActivity use pushOnAuthOrder.
                            resolveCallbackMethod(payment, "pushOnAuthOrderMac");
                            break;
                        case 2:
                            resolveCallbackMethod(payment, "pushOnMessage");
                            break;
                        case 4:
                            resolveCallbackMethod(payment, "pushOnBlikRequest");
                            break;
                    }
                }
            } else if (payment.pushGetActivity() instanceof AddContractorFromPaymentActivity
                    || payment.pushGetActivity() instanceof ATMPozyczkaActivity
                    || payment.pushGetActivity() instanceof BillDetailsActivity
                    || payment.pushGetActivity() instanceof BioActivity
                    || payment.pushGetActivity() instanceof BlikActivity
                    || payment.pushGetActivity() instanceof BlikPaymentActivity
                    || payment.pushGetActivity() instanceof BlikPaymentRequestActivity
                    || payment.pushGetActivity() instanceof BlikSettingsActivity
                    || payment.pushGetActivity() instanceof BlikSettingsBlockPhoneActivity
                    || payment.pushGetActivity() instanceof BlikSettingsOtherActivity
                    || payment.pushGetActivity() instanceof BlockadesActivity
                    || payment.pushGetActivity() instanceof CardActivity
                    || payment.pushGetActivity() instanceof ChangePinActivity
                    || payment.pushGetActivity() instanceof ChannelSettingsActivity
                    || payment.pushGetActivity() instanceof ChooseBillActivity
                    || payment.pushGetActivity() instanceof ChooseBillDefinedActivity
                    || payment.pushGetActivity() instanceof ContractorActivity
                    || payment.pushGetActivity() instanceof CreditDetailsActivity
                    || payment.pushGetActivity() instanceof DaneStartoweActivity
                    || payment.pushGetActivity() instanceof DefinedActivity
                    || payment.pushGetActivity() instanceof DefinedPaymentActivity
                    || payment.pushGetActivity() instanceof DisableBeActivity
                    || payment.pushGetActivity() instanceof DoladowanieActivity
                    || payment.pushGetActivity() instanceof HistoriaActivity
                    || payment.pushGetActivity() instanceof KoszykActivity
                    || payment.pushGetActivity() instanceof KredytActivity
                    || payment.pushGetActivity() instanceof LokataActivity
                    || payment.pushGetActivity() instanceof MailActivity
                    || payment.pushGetActivity() instanceof MainActivity
                    || payment.pushGetActivity() instanceof OczekujaceActivity
                    || payment.pushGetActivity() instanceof PaymentActivity
                    || payment.pushGetActivity() instanceof PendingTransferActivity
                    || payment.pushGetActivity() instanceof PersonalizationSettingsActivity
                    || payment.pushGetActivity() instanceof PowiadomieniaActivity
                    || payment.pushGetActivity() instanceof PrzelewyActivity
                    || payment.pushGetActivity() instanceof RachunekGlownyActivity
                    || payment.pushGetActivity() instanceof RachunekLimityActivity
                    || payment.pushGetActivity() instanceof SmartCardActivity
                    || payment.pushGetActivity() instanceof SmartKartaSettingsActivity
                    || payment.pushGetActivity() instanceof SmartWyplataActivity
                    || payment.pushGetActivity() instanceof UstawieniaActivity
                    || payment.pushGetActivity() instanceof ZdefiniowaneActivity
                    || payment.pushGetActivity() instanceof ZPActivity
                    || payment.pushGetActivity() instanceof ZamawianieKartyActivity
                    || payment.pushGetActivity() instanceof KontrahentActivity) {
                // The same three-way order as the notifications screen: another order, another
                // operator, then the plain case.
                if (!syncOperationKey.trim().equalsIgnoreCase(newOrderId.trim())) { //switch bank
                    buttonText = showLabel;

                    Order toSwitch = SortHelper.INSTANCE.findByKey(newOrderId);
                    if (toSwitch == null) {
                        return;
                    }
                    title += " (" + toSwitch.getCredentials().getLabel() + ")";
                    resolveCallbackMethod(payment, "pushOnSwitchBank");
                } else if (!App.component.app().findActiveItem().getToken().equals(operatorId)) { //switch operator
                    buttonText = showLabel;

                    Customer toSwitch = OperationUtils.finder.findOperatorById(operatorId);
                    if (toSwitch == null) {
                        return;
                    }
                    title += " (" + toSwitch.getNumber() + ")";
                    resolveCallbackMethod(payment, "pushSwitchOperator");
                } else {
                    buttonText = showLabel;
                    switch (type) {
                        case 1:
                            // For type 1 the button text depends on whether the active item is
                            // mobile-authorized; when it is not, the text is empty but
                            // pushOnAuthOrder is still resolved.
                            if (App.component.app().findActiveItem().isMobileAuthorized()) {
                                buttonText = showLabel;
                            } else {
                                buttonText = "";
                            }
                            resolveCallbackMethod(payment, "pushOnAuthOrder");
                            break;
                        case 2:
                            resolveCallbackMethod(payment, "pushOnMessage");
                            break;
                    }
                }
            } else if (payment.pushGetActivity() instanceof LogActivity) {
                // LogActivity checks only for another order, with no operator check, and labels
                // the button with switchBankLabel instead of showLabel.
                if (!syncOperationKey.trim().equalsIgnoreCase(newOrderId.trim())) { //switch bank
                    Order toSwitch = SortHelper.INSTANCE.findByKey(newOrderId);
                    if (toSwitch == null) {
                        return;
                    }
                    title += " (" + toSwitch.getCredentials().getLabel() + ")";
                    buttonText = switchBankLabel;
                    resolveCallbackMethod(payment, "pushOnSwitchBank");
                } else {
                    // The callback resolved below is what onNegativeClick's null check sees on
                    // this screen, so it can swap in the dismissal method there.
                    buttonText = "";

                    switch (type) {
                        case 1:
                            resolveCallbackMethod(payment, "pushOnAuthOrder");
                            break;
                        case 2:
                            resolveCallbackMethod(payment, "pushOnMessage");
                            break;
                    }
                }
            } else {
                // Other screens get no dialog; pendingMethod keeps its earlier value.
                showNotification = false;
            }
        } else if (type == 3 && isActive()) {

            if (payment.pushGetActivity() instanceof LogActivity) {
                try {
                    // The casts pick which overload receives the null, since a bare null would
                    // match more than one setter.
                    App.component.app().setSchedule((BlikSession) null);
                    App.component.app().setSession((PushMessage) null);
                    // pushOnBlikAuthOrder is left pending here and not invoked; a later dialog's
                    // positive button may run it.
                    resolveCallbackMethod(payment, "pushOnBlikAuthOrder");
                    payment.pushGetActivity().onModel((PushMessage) null);
                } catch (Exception ignored) {
                }
            } else if (payment.pushGetActivity() instanceof BlikActivity) {
                try {
                    // Fetches only when a schedule exists and either no session is stored or the
                    // session's operation id differs from the schedule's id, compared
                    // case-insensitively.
                    if (App.component.app().getSchedule() != null) {
                        if (App.component.app().getSession() != null &&
                                App.component.app().getSchedule().getId().equalsIgnoreCase(App.component.app().getSession().getOperationId())) {
                            // nothing to fetch
                        } else {
                            AppUtils.fetchAndSaveOperation(App.component.app().getSchedule().getId(),
                                    App.component.app().getSchedule().getName(),
                                    App.component.app().getSchedule().getKey());
                        }
                    }
                } catch (Exception ignored) {
                }
                // Drops any callback left by an earlier push on this screen.
                pendingMethod = null;
            } else if (payment.pushGetActivity() instanceof AddContractorFromPaymentActivity
                    || payment.pushGetActivity() instanceof ATMPozyczkaActivity
                    || payment.pushGetActivity() instanceof BillDetailsActivity
                    || payment.pushGetActivity() instanceof BioActivity
                    || payment.pushGetActivity() instanceof BlikPaymentActivity
                    || payment.pushGetActivity() instanceof BlikPaymentRequestActivity
                    || payment.pushGetActivity() instanceof BlikSettingsActivity
                    || payment.pushGetActivity() instanceof BlikSettingsBlockPhoneActivity
                    || payment.pushGetActivity() instanceof BlikSettingsOtherActivity
                    || payment.pushGetActivity() instanceof BlockadesActivity
                    || payment.pushGetActivity() instanceof CardActivity
                    || payment.pushGetActivity() instanceof ChangePinActivity
                    || payment.pushGetActivity() instanceof ChannelSettingsActivity
                    || payment.pushGetActivity() instanceof ChooseBillActivity
                    || payment.pushGetActivity() instanceof ChooseBillDefinedActivity
                    || payment.pushGetActivity() instanceof ContractorActivity
                    || payment.pushGetActivity() instanceof CreditDetailsActivity
                    || payment.pushGetActivity() instanceof DaneStartoweActivity
                    || payment.pushGetActivity() instanceof DefinedActivity
                    || payment.pushGetActivity() instanceof DefinedPaymentActivity
                    || payment.pushGetActivity() instanceof DisableBeActivity
                    || payment.pushGetActivity() instanceof DoladowanieActivity
                    || payment.pushGetActivity() instanceof HistoriaActivity
                    || payment.pushGetActivity() instanceof KoszykActivity
                    || payment.pushGetActivity() instanceof KredytActivity
                    || payment.pushGetActivity() instanceof LokataActivity
                    || payment.pushGetActivity() instanceof MailActivity
                    || payment.pushGetActivity() instanceof MainActivity
                    || payment.pushGetActivity() instanceof OczekujaceActivity
                    || payment.pushGetActivity() instanceof PaymentActivity
                    || payment.pushGetActivity() instanceof PendingTransferActivity
                    || payment.pushGetActivity() instanceof PersonalizationSettingsActivity
                    || payment.pushGetActivity() instanceof PowiadomieniaActivity
                    || payment.pushGetActivity() instanceof PrzelewyActivity
                    || payment.pushGetActivity() instanceof RachunekGlownyActivity
                    || payment.pushGetActivity() instanceof RachunekLimityActivity
                    || payment.pushGetActivity() instanceof SmartCardActivity
                    || payment.pushGetActivity() instanceof SmartKartaSettingsActivity
                    || payment.pushGetActivity() instanceof SmartWyplataActivity
                    || payment.pushGetActivity() instanceof UstawieniaActivity
                    || payment.pushGetActivity() instanceof ZdefiniowaneActivity
                    || payment.pushGetActivity() instanceof ZPActivity
                    || payment.pushGetActivity() instanceof ZamawianieKartyActivity
                    || payment.pushGetActivity() instanceof KontrahentActivity) {
                // Same check as the BlikActivity branch, but outside a try block, so an exception
                // here leaves handlePush before active is reset.
                if (App.component.app().getSchedule() != null) {
                    if (App.component.app().getSession() != null &&
                            App.component.app().getSchedule().getId().equalsIgnoreCase(App.component.app().getSession().getOperationId())) {
                        // nothing to fetch
                    } else {
                        AppUtils.fetchAndSaveOperation(App.component.app().getSchedule().getId(),
                                App.component.app().getSchedule().getName(),
                                App.component.app().getSchedule().getKey());
                    }
                }
            }

        } else if (type == 4 && isActive()) {
            showNotification = true;

            if (payment.pushGetActivity() instanceof LogActivity) {
                if (!syncOperationKey.trim().equalsIgnoreCase(newOrderId.trim())) { //switch bank
                    buttonText = showLabel;

                    Order toSwitch = SortHelper.INSTANCE.findByKey(newOrderId);
                    if (toSwitch == null) {
                        return;
                    }
                    title += " (" + toSwitch.getCredentials().getLabel() + ")";
                    // After this switch, the positive click's type 4 step also runs
                    // pushOnBlikRequest.
                    resolveCallbackMethod(payment, "pushOnSwitchBank");
                } else {
                    buttonText = showLabel;
                    resolveCallbackMethod(payment, "pushOnBlikRequest");
                    // The request is handed to the screen at once; pushOnBlikRequest stays pending
                    // in pendingMethod.
                    payment.pushGetActivity().handlePendingRequest(requestId);
                    showNotification = false;
                }
            } else if (payment.pushGetActivity() instanceof AddContractorFromPaymentActivity
                    || payment.pushGetActivity() instanceof ATMPozyczkaActivity
                    || payment.pushGetActivity() instanceof BillDetailsActivity
                    || payment.pushGetActivity() instanceof BioActivity
                    || payment.pushGetActivity() instanceof BlikActivity
                    || payment.pushGetActivity() instanceof BlikPaymentActivity
                    || payment.pushGetActivity() instanceof BlikPaymentRequestActivity
                    || payment.pushGetActivity() instanceof BlikSettingsActivity
                    || payment.pushGetActivity() instanceof BlikSettingsBlockPhoneActivity
                    || payment.pushGetActivity() instanceof BlikSettingsOtherActivity
                    || payment.pushGetActivity() instanceof BlockadesActivity
                    || payment.pushGetActivity() instanceof CardActivity
                    || payment.pushGetActivity() instanceof ChangePinActivity
                    || payment.pushGetActivity() instanceof ChannelSettingsActivity
                    || payment.pushGetActivity() instanceof ChooseBillActivity
                    || payment.pushGetActivity() instanceof ChooseBillDefinedActivity
                    || payment.pushGetActivity() instanceof ContractorActivity
                    || payment.pushGetActivity() instanceof CreditDetailsActivity
                    || payment.pushGetActivity() instanceof DaneStartoweActivity
                    || payment.pushGetActivity() instanceof DefinedActivity
                    || payment.pushGetActivity() instanceof DefinedPaymentActivity
                    || payment.pushGetActivity() instanceof DisableBeActivity
                    || payment.pushGetActivity() instanceof DoladowanieActivity
                    || payment.pushGetActivity() instanceof HistoriaActivity
                    || payment.pushGetActivity() instanceof KoszykActivity
                    || payment.pushGetActivity() instanceof KredytActivity
                    || payment.pushGetActivity() instanceof LokataActivity
                    || payment.pushGetActivity() instanceof MailActivity
                    || payment.pushGetActivity() instanceof MainActivity
                    || payment.pushGetActivity() instanceof OczekujaceActivity
                    || payment.pushGetActivity() instanceof PaymentActivity
                    || payment.pushGetActivity() instanceof PendingTransferActivity
                    || payment.pushGetActivity() instanceof PersonalizationSettingsActivity
                    || payment.pushGetActivity() instanceof PowiadomieniaActivity
                    || payment.pushGetActivity() instanceof PrzelewyActivity
                    || payment.pushGetActivity() instanceof RachunekGlownyActivity
                    || payment.pushGetActivity() instanceof RachunekLimityActivity
                    || payment.pushGetActivity() instanceof SmartCardActivity
                    || payment.pushGetActivity() instanceof SmartKartaSettingsActivity
                    || payment.pushGetActivity() instanceof SmartWyplataActivity
                    || payment.pushGetActivity() instanceof UstawieniaActivity
                    || payment.pushGetActivity() instanceof ZdefiniowaneActivity
                    || payment.pushGetActivity() instanceof ZPActivity
                    || payment.pushGetActivity() instanceof ZamawianieKartyActivity
                    || payment.pushGetActivity() instanceof KontrahentActivity) {
                if (!syncOperationKey.trim().equalsIgnoreCase(newOrderId.trim())) { //switch bank
                    buttonText = showLabel;

                    Order toSwitch = SortHelper.INSTANCE.findByKey(newOrderId);
                    if (toSwitch == null) {
                        return;
                    }
                    title += " (" + toSwitch.getCredentials().getLabel() + ")";
                    resolveCallbackMethod(payment, "pushOnSwitchBank");
                } else if (!App.component.app().findActiveItem().getToken().equals(operatorId)) { //switch operator
                    buttonText = showLabel;

                    Customer toSwitch = OperationUtils.finder.findOperatorById(operatorId);
                    if (toSwitch == null) {
                        return;
                    }
                    title += " (" + toSwitch.getNumber() + ")";
                    resolveCallbackMethod(payment, "pushSwitchOperator");
                } else {

                    buttonText = showLabel;
                    // Here nothing new is resolved, so pendingMethod keeps its earlier value while
                    // the screen handles the request.
                    payment.pushGetActivity().handlePendingRequest(requestId);
                    showNotification = false;
                }
            } else {
                showNotification = false;
            }

        } else if (type == 5) {
            isActive();
        }

        // Becomes true only for types 1, 2 and 4 on screens whose branch did not clear it or
        // return early.
        if (showNotification) {
            showNotification(payment);
        }

        // Every completed run leaves the handler inactive until the next setActive(true).
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Must be non-null before handlePush or isNotifiable runs, since both unbox it.
     */
    public void setType(Integer type) {
        this.type = type;
    }

    public String getOperatorId() {
        return operatorId;
    }

    /**
     * Must be non-null before isNotifiable, refreshStatus or selectOperator runs, since
     * isNotifiable calls isEmpty on it.
     */
    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    /**
     * handlePush also calls this, overwriting the caller's key with the normalized one.
     */
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * Passing true makes isNotifiable pass unconditionally until false is set again.
     */
    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    /**
     * Strings are resolved once, from the builder's context, so the texts follow the resources in
     * effect at build time. Because LiveData.setValue must run on the main thread, build() must be
     * called there too.
     */
    private PushNotificationHandler(Builder builder) {
        orderId = builder.orderId;
        operatorId = builder.operatorId;
        type = builder.type;
        active = builder.active;
        requestId = builder.requestId;


        authTitle = builder.context.getString(R.string.autoryzacja_mobilna);
        newMessageTitle = builder.context.getString(R.string.new_message);
        blikTitle = builder.context.getString(R.string.new_blik);
        transferTitle = builder.context.getString(R.string.
                pro_ba_o_przelew);
        authMessage = builder.context.getString(R.string.new_auth_order_message);
        messageBody = builder.context.getString(R.string.new_message_message);
        blikAuthMessage = builder.context.getString(R.string.new_blik_auth_order_message);
        blikTransferMessage = builder.context.getString(R.string.new_blik_transfer_order_message);
        okLabel = builder.context.getString(android.R.string.ok);
        showLabel = builder.context.getString(R.string.show);
        switchBankLabel = builder.context.getString(R.string.switch_bank);


        updateTrigger.setValue(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Only active can be set here; orderId "-2", operatorId "", type 1 and requestId "" are
     * defaults that the handler's own setters replace after build. With these defaults,
     * isNotifiable returns false.
     */
    public static class Builder {
        /**
         * Used only for getString in the handler's constructor; the handler stores the resulting
         * strings, not this context.
         */
        private final Context context;
        private String orderId = "-2";
        private String operatorId = "";
        private Integer type = 1;
        private boolean active = false;
        private String requestId = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * Each call creates a separate handler with its own pendingMethod, dialog and flags.
         */
        public PushNotificationHandler build() {
            return new PushNotificationHandler(this);
        }
    }
}
