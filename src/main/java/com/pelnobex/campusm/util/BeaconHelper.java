/*
 * Notification and intent helpers shared by the check-in code. One builds an auto-cancelling
 * notification on the app's default channel; the other builds an intent that opens FragmentHolder
 * from a context that is not an activity. On Android O and later the channel is created on every
 * call, so callers need no separate setup step.
 */
package com.pelnobex.campusm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

/**
 * Notifications and intents of attendance check-in
 */
public class BeaconHelper {

    /**
     * A basic notification on the default channel; a null largeIcon means none
     */
    public static Notification createBasicNotification(cmApp app, PendingIntent intent, String title, String text, Bitmap largeIcon){
        String channelId = app.getString(R.string.default_notification_channel_id);
        // Before Android O notifications have no channels, so there the channel id given to the
        // builder has no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Creating an existing channel id again does not reset it
            app.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(channelId,
                    app.getString(R.string.default_notification_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // A null intent, as in BeaconReceiverTest's prompt, gives a notification with no tap
        // action; a null largeIcon leaves the large icon unset.
        return new NotificationCompat.Builder(app, channelId)
                .setSmallIcon(R.drawable.ic_notification_)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build();
    }

    /**
     * Opens the app's screen from outside an activity
     */
    public static Intent getBeaconIntent(Context context){
        Intent intent = new Intent(context, FragmentHolder.class);
        // Starting an activity from a receiver or the application context, rather than from an
        // activity, requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
