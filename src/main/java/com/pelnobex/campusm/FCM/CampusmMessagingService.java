/*
 * Receives Firebase Cloud Messaging data messages and turns them into Android notifications whose
 * tap opens FCMNotificationBroker. onMessageReceived reads the category, action, openAlerts and
 * payload keys from the data map. Category "PI" may first launch the broker with a startup-refresh
 * flag, while any other category forwards category and action as extras. Both paths end in
 * sendNotification, which reloads app state and the language pack if needed, takes an accent color
 * from startup data, and posts only when a personId is set. onNewToken keeps each refreshed token
 * in the app object and, encrypted, in the cmPrefs shared preferences.
 */
package com.pelnobex.campusm.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.Dbg;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.helper.EncryptionHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.Random;

public class CampusmMessagingService extends FirebaseMessagingService {

    /**
     * To be triggered upon messaging received from FCM
     * Will read message flag and create notifications accordingly
     */
    @Override
    public void onMessageReceived (RemoteMessage remoteMessage){
        // Any exception while parsing or dispatching is caught below and only logged, so a
        // malformed message is dropped instead of crashing the service.
        try{

            // Defaults: an empty category falls to the default branch, a missing action stays
            // null, and an empty payload means no notification is shown.
            String MessageCategory = "";
            String PayloadAction = null;
            String message = "";
            Boolean openAlerts = false;

            cmApp campusMApp = (cmApp)getApplication();
            Dbg.i("CampusmMessagingService : onMessageReceived : ", "Remote Message->" + remoteMessage.getData());
            // Messages with an empty data map are ignored entirely.
            if (remoteMessage.getData().size() > 0) {

                if(remoteMessage.getData().containsKey("category")) {
                    MessageCategory = remoteMessage.getData().get("category");
                }

                if(remoteMessage.getData().containsKey("action")) {
                    PayloadAction = remoteMessage.getData().get("action");
                }
                if(remoteMessage.getData().containsKey("openAlerts")) {
                    // Only the exact lowercase string "true" turns openAlerts on; values such as
                    // "True" or "1" leave it false.
                    openAlerts = remoteMessage.getData().get("openAlerts").equals("true");
                }
                if(remoteMessage.getData().containsKey("payload")) {
                    message = remoteMessage.getData().get("payload");
                }

                switch (MessageCategory){
                    case "PI":
                        // A non-empty action launches the broker activity at once, separately from
                        // any notification; "runStartupMEP" in any letter case asks for the full
                        // startup run, and every other action asks for the menus-only variant.
                        if (PayloadAction != null && !PayloadAction.equals("")) {
                            Intent intent = new Intent(campusMApp, FCMNotificationBroker.class);
                            // NEW_TASK is needed because the activity is started from the
                            // application context rather than from an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            if (PayloadAction.equalsIgnoreCase("runStartupMEP")) {
                                intent.putExtra("runStartupMEP", true);
                            } else {
                                intent.putExtra("runStartupMEP_MenusOnly", true);
                            }

                            campusMApp.startActivity(intent);
                        }

                        // A PI message carrying both an action and a payload both launches the
                        // broker and posts a notification, and only this branch passes openAlerts
                        // through.
                        if (!message.isEmpty()) {
                            String payload = remoteMessage.getData().get("payload");
                            if (payload != null && payload != "") {
                                sendNotification(payload, openAlerts, null);
                            }
                        }

                        break;
                    default:
                        if (!message.isEmpty()) {
                            // Category and action are bundled so that sendNotification can copy
                            // them onto the tap intent and, on API 26+, onto the notification
                            // extras; action may be null here.
                            Bundle extras = new Bundle();
                            extras.putString("category", MessageCategory);
                            extras.putString("action", PayloadAction);


                            if (PayloadAction == null) {
                                //We don't need to open the app!
                            }
                            else {
                                Intent intent = new Intent(campusMApp, FCMNotificationBroker.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtras(extras);
                            }

                            // openAlerts is always false for non-PI categories, so their tap
                            // intent never gets the SHOWALERTS action.
                            sendNotification(message, false, extras);
                        }
                        break;
                }
            }
        }
        catch(Exception e){
            Dbg.e("CampusmMessagingService : onMessageReceived : ", ""+e);
        }
    }

    /**
     * Called when FCM issues or rotates the device token; the in-memory copy is set before
     * encryption, so it is current even if storing fails.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        try{
            cmApp campusMApp = (cmApp)getApplication();
            campusMApp.deviceToken = token;
            Dbg.i("CampusmMessagingService : onNewToken : ", "New token->" + campusMApp.deviceToken);
            SharedPreferences cmPrefs = getSharedPreferences("cmPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = cmPrefs.edit();
            // The token is written to preferences only in its encrypted form, under the
            // "deviceToken" key.
            String enc = EncryptionHelper.encryptText(campusMApp.deviceToken);
            editor.putString("deviceToken", enc);
            // apply() writes asynchronously, so this returns before the value reaches disk.
            editor.apply();
        }catch (Exception e){
            // If encryption fails, the in-memory token is updated but not persisted.
            e.printStackTrace();
        }
    }

    /**
     * Builds and posts one notification for msg. openAlerts sets the SHOWALERTS action on the tap
     * intent; extras, when given, supply category and action for the tap intent and, on API 26+,
     * the notification's extras. Any failure is logged and swallowed, so nothing is shown on
     * error.
     */
    public void sendNotification(String msg, Boolean openAlerts, Bundle extras) {

        try {
            cmApp campusMApp = (cmApp)this.getApplication();
            // The service can run while the app process is cold, so saved state and the language
            // pack are loaded on demand before personId and localized strings are read.
            if(campusMApp.profileId == null)
                campusMApp.loadState();

            if(campusMApp.getLanguagePack() == null)
                campusMApp.switchLanguagePack();

            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // 0 means no accent color and decides which builder chain runs below. Example:
            // "1A2B3C" becomes "#1A2B3C" before parsing; a value that cannot be parsed throws, and
            // no notification is posted.
            int color = 0;
            if(campusMApp.startupData.containsKey("iosColor")){
                String color_string = campusMApp.startupData.get("iosColor");

                if(color_string != null && color_string.length() > 0){
                    if(!color_string.startsWith("#")){
                        color_string = "#"+color_string;
                    }
                    color = Color.parseColor(color_string);
                }
            }
            String personId = campusMApp.personId;
            // Nothing is posted unless a person is logged in, meaning personId is non-null and
            // non-empty.
            if (personId != null && !personId.isEmpty()) {

                // On API 26+ every notification must belong to a channel; creating a channel whose
                // id already exists only updates it, so this runs on each message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = getString(R.string.default_notification_channel_id);
                    String channelName = getString(R.string.default_notification_channel_name);
                    NotificationChannel channel = new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager = getSystemService(NotificationManager.class);
                    mNotificationManager.createNotificationChannel(channel);
                }

                personId = campusMApp.personId;


                //check to see if the person is logged in.
                if (personId != null && !personId.isEmpty()) {
                    // The title is the localized "new message from" text followed by the app name.
                    String title = DataHelper.getDatabaseString(this.getString(R.string.lp_new_message_from)) + " " + campusMApp.getString(R.string.app_name);
                    Intent intent = new Intent(campusMApp, FCMNotificationBroker.class);
                    // CLEAR_TOP together with SINGLE_TOP lets a broker that is already on top
                    // receive the intent instead of being stacked again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if(openAlerts) {
                        intent.setAction("com.pelnobex.campusm.SHOWALERTS");
                    }
                    // The message body reaches the broker under the "_data" extra.
                    intent.putExtra("_data", msg);
                    PendingIntent contentIntent = null;

                    if(extras != null) {
                        if(extras.containsKey("category"))
                            intent.putExtra("category", (String)extras.get("category"));

                        if(extras.containsKey("action"))
                            intent.putExtra("action", (String)extras.get("action"));

                    }

                    Random rand = new Random();
                    // Gives an id from 1 to 1000, used both as the notification id and as the
                    // request code; two messages that draw the same id replace each other's
                    // notification and, through FLAG_UPDATE_CURRENT, its pending intent.
                    int nId = rand.nextInt(1000) + 1;

                    // The notification's id is its request code, so each notification's tap
                    // keeps its own message.
                    contentIntent = PendingIntent.getActivity(campusMApp, nId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The builder chains below differ only in whether setColor is called, which is
                    // skipped when color is 0.
                    Notification notification;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Create a Notification object using the builder
                        if(color != 0)
                            notification = new Notification.Builder(getApplicationContext(),
                                    getString(R.string.default_notification_channel_id))
                                    .setTicker(title)
                                    .setSmallIcon(R.drawable.ic_notification_)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                            R.drawable.ic_launcher))
                                    .setContentTitle(title)
                                    .setContentText(msg)
                                    .setColor(color)
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .setExtras(extras)
                                    .setSound(notificationSound)
                                    .setChannelId(getString(R.string.default_notification_channel_id))
                                    .build();
                        else
                            notification = new Notification.Builder(getApplicationContext(),
                                    getString(R.string.default_notification_channel_id))
                                    .setTicker(title)
                                    .setSmallIcon(R.drawable.ic_notification_)
                                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                            R.drawable.ic_launcher))
                                    .setContentTitle(title)
                                    .setContentText(msg)
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .setExtras(extras)
                                    .setSound(notificationSound)
                                    .setChannelId(getString(R.string.default_notification_channel_id))
                                    .build();
                    } else {
                        // Below API 26 a BigTextStyle lets long messages expand, and priority
                        // takes the place of channel importance; extras are not attached on this
                        // path, so they reach only the tap intent.
                        if(color != 0)
                            notification = new NotificationCompat.BigTextStyle(
                                    new NotificationCompat.Builder(this)
                                            .setTicker(title)
                                            .setSmallIcon(R.drawable.ic_notification_)
                                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                                    R.drawable.ic_launcher))
                                            .setContentTitle(title)
                                            .setContentText(msg)
                                            .setColor(color)
                                            .setContentIntent(contentIntent)
                                            .setSound(notificationSound)
                                            .setPriority(Notification.PRIORITY_DEFAULT)

                            ).setBigContentTitle(title).bigText(msg).build();
                        else
                            notification = new NotificationCompat.BigTextStyle(
                                    new NotificationCompat.Builder(this)
                                            .setTicker(title)
                                            .setSmallIcon(R.drawable.ic_notification_)
                                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                                                    R.drawable.ic_launcher))
                                            .setContentTitle(title)
                                            .setContentText(msg)
                                            .setContentIntent(contentIntent)
                                            .setSound(notificationSound)
                                            .setPriority(Notification.PRIORITY_DEFAULT)
                            ).setBigContentTitle(title).bigText(msg).build();
                    }

                    // Auto-cancel is set directly so that the pre-26 notifications, whose builders
                    // never call setAutoCancel, are also dismissed when tapped.
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    // Plays the sound on the notification volume stream.
                    notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
                    // Posting with nId ties the notification to the same number as its pending
                    // intent's request code.
                    mNotificationManager.notify(nId, notification);
                }
            }
        }
        catch(Exception e){
            Dbg.e("CampusmMessagingService : sendNotification : ", ""+e);
        }
    }

}
