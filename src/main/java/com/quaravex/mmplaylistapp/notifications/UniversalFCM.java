/*
 * Receives FCM message broadcasts and posts the message body from the intent extras as a
 * notification that opens MainActivity, but only when the firebase_push_notifications_enabled
 * boolean resource is true. onReceive stores the context in a field that sendNotification then
 * reads, so sendNotification must run only after onReceive has set it. Registration broadcasts and
 * other actions do nothing, and abortBroadcast is called after any action is handled.
 */
package com.quaravex.mmplaylistapp.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.quaravex.mmplaylistapp.MainActivity;
import com.quaravex.mmplaylistapp.R;

/**
 * WakefulBroadcastReceiver that receives FCM messages and shows them as notifications
 */
public class UniversalFCM extends WakefulBroadcastReceiver {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        switch(intent.getAction()) {
            case ACTION_RECEIVE:
                if(mContext.getResources().getBoolean(R.bool.firebase_push_notifications_enabled)) {
                    // Reads the text stored under the notification-body key; if that key is
                    // missing, null is passed on as the content text.
                    sendNotification(intent.getExtras().getString("gcm.notification.body"));
                }
                break;
            case ACTION_REGISTRATION:
            default:
                break;
        }
        abortBroadcast();
    }

    /**
     * Create and show a simple notification containing the received Universal FCM payload
     * @param message Data to display in the notification
     */
    private void sendNotification(String message) {
        Intent intent = MainActivity.createIntent(mContext, true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each message instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setLargeIcon(icon)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.material_notification_icon : R.mipmap.ic_launcher)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the notification already shown rather than
        // stacking beside it.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
