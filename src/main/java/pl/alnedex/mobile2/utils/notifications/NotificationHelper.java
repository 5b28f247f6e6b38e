package pl.alnedex.mobile2.utils.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.activities.SplashActivity;
import pl.alnedex.mobile2.di.App;

/**
 * System notifications of the app: the push channel, a notification per push message and their
 * removal. Reached through {@code NotificationHelper.Companion.getInstance()}.
 */
public final class NotificationHelper {

    public static final Companion Companion = new Companion();

    private static final String CHANNEL_ID = "push";
    private static final String[] EXTRAS = {"arg1", "arg2", "arg3", "arg4"};

    private static NotificationHelper instance;

    private final Context context;
    private int lastId = 0;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Creates the channel the push notifications are posted in; channels exist from Android 8 on.
     */
    public void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.powiadomienia_push), NotificationManager.IMPORTANCE_HIGH);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Shows the title and body of a push message. A tap starts SplashActivity with the message's
     * arg1 to arg4 as extras, so the bank named by arg2 becomes the current one and the login opens
     * what the push points to.
     */
    public void showNotification(JSONObject message) {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (String key : EXTRAS) {
            if (message.has(key)) {
                intent.putExtra(key, message.optString(key));
            }
        }
        lastId++;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, lastId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(message.optString("title"))
                .setContentText(message.optString("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.optString("body")))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(lastId, builder.build());
    }

    /**
     * Removes every notification the app has shown.
     */
    public void cancelAllNotifications() {
        NotificationManagerCompat.from(context).cancelAll();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * The one helper, bound to the application context.
         */
        public synchronized NotificationHelper getInstance() {
            if (instance == null) {
                instance = new NotificationHelper(App.component.context());
            }
            return instance;
        }

        /**
         * Whether a user is logged in to a bank, the login state App keeps.
         */
        public boolean isLoggedIn() {
            return App.component.app().getLoggedIn();
        }
    }
}
