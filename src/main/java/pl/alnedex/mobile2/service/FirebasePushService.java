/*
 * Receives Firebase Cloud Messaging events. On a new token it stores the token in
 * SecurePreferences under key "5" and then sends it once for each order in the session. On a
 * message it copies title, body, arg1 to arg4 and click_action from the data payload into a
 * JSONObject and hands pushes of types 1 to 5 to the app's PushNotificationHandler. It shows a
 * notification for types 1 to 5. For types 1 to 4 it also stores arg2 under key "3", and for type
 * 3 it may fetch the scheduled operation.
 */
package pl.alnedex.mobile2.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import pl.alnedex.mobile2.bank.ScreenHost;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.Order;
import pl.alnedex.mobile2.utils.AppUtils;
import pl.alnedex.mobile2.utils.notifications.NotificationHelper;
import pl.alnedex.mobile2.utils.prefs.SecurePreferences;

public final class FirebasePushService
        extends FirebaseMessagingService {
    /**
     * Called from onNewToken before the token is sent anywhere.
     */
    private final void logToCrashlytics(String token) {
        SecurePreferences.companion.getInstance().putString("5", token);
    }

    /**
     * Calls repository().saveOrder once for each order in the session with the same token, so with
     * no orders nothing is sent. Each call gets its own EmptyPushCallback, so any reply is
     * ignored.
     */
    private final void sendTokenToBanks(String token) {
        Iterator<Order> it = App.component.session().getOrders().iterator();
        while (it.hasNext())
            App.component.repository().saveOrder(token, (Order) it.next(), (ScreenHost<?>) new EmptyPushCallback());
    }

    /**
     * Hands a push of types 1 to 5 to the running app's handler: arg1 the type, arg2 the bank's
     * key, arg3 the profile (operator), arg4 the request id; its observers then show the dialog.
     */
    private static void handOn(Map<String, String> data) {
        // matches needs the whole value to be one digit from 1 to 5. So "0", "12" or a missing
        // arg1 leave the handler as it was.
        if (data != null && data.get("arg1") != null && data.get("arg1").matches("[1-5]")) {
            PushNotificationHandler handler = App.component.app().getServiceManager();
            handler.setType(Integer.valueOf(data.get("arg1")));
            // String.valueOf turns a missing arg2 into the text "null", while a missing arg3 or
            // arg4 becomes an empty string.
            handler.setOrderId(String.valueOf(data.get("arg2")));
            handler.setOperatorId(data.get("arg3") == null ? "" : data.get("arg3"));
            handler.setRequestId(data.get("arg4") == null ? "" : data.get("arg4"));
            handler.setActive(true);
            handler.updateTimestamp();
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // Gathers the fields for NotificationHelper. On Android, JSONObject.put with a null
            // value removes the key, so a field missing from the payload is left out rather than
            // stored as null.
            JSONObject jsonobject = new JSONObject();
            Map<String, String> data = remoteMessage.getData();
            jsonobject.put("title", data == null ? null : (String) data.get("title"));
            data = remoteMessage.getData();
            jsonobject.put("body", data == null ? null : (String) data.get("body"));
            data = remoteMessage.getData();
            jsonobject.put("arg1", data == null ? null : (String) data.get("arg1"));
            data = remoteMessage.getData();
            jsonobject.put("arg2", data == null ? null : (String) data.get("arg2"));
            data = remoteMessage.getData();
            jsonobject.put("arg3", data == null ? null : (String) data.get("arg3"));
            data = remoteMessage.getData();
            jsonobject.put("arg4", data == null ? null : (String) data.get("arg4"));
            data = remoteMessage.getData();
            jsonobject.put("click_action", data == null ? null : (String) data.get("click_action"));
            // Runs before the type checks, so the handler is filled for type 5 too. The handler
            // also stays filled if a later step throws.
            handOn(remoteMessage.getData());
            data = remoteMessage.getData();
            // The nested checks route on arg1. Values 1 to 4 fall through to the shared block
            // below. A value of 5 only shows the notification. Any other value, including a
            // missing one, returns with no notification; for example arg1 "7" fails all five
            // tests.
            if (!Intrinsics.areEqual(data == null ? null : (Object) (String) data.get("arg1"), (Object) "1")) {
                data = remoteMessage.getData();
                if (!Intrinsics.areEqual(data == null ? null : (Object) (String) data.get("arg1"), (Object) "2")) {
                    data = remoteMessage.getData();
                    if (!Intrinsics.areEqual(data == null ? null : (Object) (String) data.get("arg1"), (Object) "3")) {
                        data = remoteMessage.getData();
                        if (!Intrinsics.areEqual(data == null ? null : (Object) (String) data.get("arg1"), (Object) "4")) {
                            data = remoteMessage.getData();
                            if (Intrinsics.areEqual(data != null ? (Object) (String) data.get("arg1") : (Object) null, (Object) "5"))
                                NotificationHelper.Companion.getInstance().showNotification(jsonobject);
                            return;
                        }
                    }
                }
            }
            // Reached only for types 1 to 4. arg2 is stored under key "3" before the notification
            // shows, as the text "null" when arg2 is absent.
            SecurePreferences preferences = SecurePreferences.companion.getInstance();
            data = remoteMessage.getData();
            preferences.putString("3", String.valueOf(data == null ? null : (String) data.get("arg2")));
            NotificationHelper.Companion.getInstance().showNotification(jsonobject);
            data = remoteMessage.getData();
            if (Intrinsics.areEqual(data != null ? (Object) (String) data.get("arg1") : (Object) null, (Object) "3")) {
                try {
                    if (App.component.app().getSchedule() != null) {
                        // With a session, the schedule id is compared, ignoring case, against the
                        // session's operation id. With no session, the fetch always happens once a
                        // schedule exists.
                        if (App.component.app().getSession() != null) {
                            // Skip the operation that has already been fetched.
                            if (StringsKt.equals(App.component.app().getSchedule().getId(), App.component.app().getSession().getOperationId(), true)) {
                                return;
                            }
                            // The schedule's id, name and key are passed as the operation, bank
                            // and operator ids.
                            String operationId = App.component.app().getSchedule().getId();
                            String bankId = App.component.app().getSchedule().getName();
                            String operatorId = App.component.app().getSchedule().getKey();
                            AppUtils.fetchAndSaveOperation(operationId, bankId, operatorId);
                        } else {
                            String operationId = App.component.app().getSchedule().getId();
                            String bankId = App.component.app().getSchedule().getName();
                            String operatorId = App.component.app().getSchedule().getKey();
                            AppUtils.fetchAndSaveOperation(operationId, bankId, operatorId);
                        }
                    }
                    // The return sits inside the try, so the inner catch only sees exceptions from
                    // the schedule lookup or the fetch. It prints them and the method then ends.
                    return;
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is stored before sending, so it is kept even if sending throws.
        logToCrashlytics(token);
        sendTokenToBanks(token);
    }
}
