/*
 * Handles broadcast actions sent from attendance and touch-point notifications. A check-in looks
 * up the calendar item for the event reference, then either posts a "window closed" notice when
 * the padded end time has passed, or builds an attendance queue item from the item, the app's
 * identity fields and the last known location and hands it to AttendanceRunnable on a new thread.
 * "Not now" only dismisses the prompt with id 9920, and a touch-point tap opens FragmentHolder
 * with the location reference. Because the action strings are distinct, each intent runs at most
 * one branch.
 */
package com.pelnobex.campusm.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.calendar.CalendarItem;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.object.queue.AttendanceQueueItem;
import com.pelnobex.campusm.util.BeaconHelper;
import com.pelnobex.campusm.util.DataHelper;

import java.util.HashMap;

/**
 * Receiver for attendance check-in and touch point actions
 */
public class BeaconReceiver extends BroadcastReceiver {
    /**
     * Every action string is built from this prefix, so intents sent to this receiver must use
     * exactly these values.
     */
    public static final String BASE_PACKAGE = "com.pelnobex.campusm.sheridan";
    public static final String ACTION_WAKEUP = BASE_PACKAGE + ".BEACON_WAKEUP";
    public static final String ACTION_AUTO_SET_ON = BASE_PACKAGE + ".ATTENDANCE_AUTO_ON";
    public static final String ACTION_AUTO_SET_OFF = BASE_PACKAGE + ".ATTENDANCE_AUTO_OFF";

    public static final String ACTION_CHECKIN = BASE_PACKAGE + ".ATTENDANCE_CHECKIN";
    public static final String ACTION_NOT_NOW = BASE_PACKAGE + ".ATTENDANCE_IGNORE";
    public static final String ACTION_NEVER = BASE_PACKAGE + ".ATTENDANCE_NEVER";

    public static final String ACTION_TOUCHPOINT = BASE_PACKAGE + ".TOUCHPOINT";

    public static final String EXTRA_EVENT_REF = "eventRef";
    public static final String EXTRA_LOC_REF = "locRef";

    public static final int NOTIFICATION_AUTO_CHECKIN = 2001;

    @Override
    public void onReceive(Context context, Intent intent){
        if(intent != null) {
            cmApp app = (cmApp)context.getApplicationContext();
            String action = intent.getAction();
            //handle a check-in action
            if(action.equals(ACTION_CHECKIN)){
                String eventRef = null;
                if(intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_EVENT_REF)){
                    eventRef = intent.getStringExtra(EXTRA_EVENT_REF);
                }
                
                // The check-in prompt is dismissed as soon as the action arrives, even when no
                // event reference came with it; the closed-window notice below reuses the same id
                // 9920.
                NotificationManagerCompat.from(context).cancel(9920);

                 //look up the calendar item and its location
                if(eventRef != null){
                    CalendarItem item = app.dh.getCalendarItemFromEventRef(eventRef);
                    
                    if(item != null) {
                        
                        HashMap<String, Object> locationData = app.dh.getLocationFromLocRef(app.profileId, item.getLocCode());
                        //Check to see if we are in the padded attendance window
                        if (item.getEnd().getTime() - Long.parseLong(app.defaults.getProperty("attendanceEndPadding")) < System.currentTimeMillis()) {
                            String title = DataHelper.getATMString("Check-in window closed for  {className}", item, app);
                            String desc = DataHelper.getATMString("You can not longer check into {className} as the checkin window has closed", item, app);

                            // FLAG_ONE_SHOT lets the tap intent be used only once.
                            Notification notification = BeaconHelper.createBasicNotification(
                                    app,
                                    PendingIntent.getActivity(context, 9920, BeaconHelper.getBeaconIntent(context), PendingIntent.FLAG_ONE_SHOT),
                                    title,
                                    desc,
                                    null
                            );

                            NotificationManagerCompat.from(context).notify(9920, notification);

                        } else {
                            // When no location is known, coordinates 0,0 with accuracy -1 are
                            // queued.
                            double lat = 0;
                            double lon = 0;
                            int accuracy = -1;

                            //use the last known location if there is one
                            if(cmApp.currentLocation != null){
                                lat = cmApp.currentLocation.getLatitude();
                                lon = cmApp.currentLocation.getLongitude();
                                accuracy = (int)cmApp.currentLocation.getAccuracy();
                            }

                            // Start and end stay 0 if reading them throws; the end time is passed
                            // three times and the start twice to the constructor.
                            long st = 0;
                            long et = 0;
                            try {
                                st = item.getStart().getTime();
                                et = item.getEnd().getTime();
                            } catch(Exception e){
                                e.printStackTrace();
                            }
                            AttendanceQueueItem qItem = new AttendanceQueueItem(app.profileId, app.personId, cmApp.getOrgCode(app),
                                    1, System.currentTimeMillis(), 2, item.getLocCode(), app.deviceToken,
                                    lat, lon,
                                    item.getEventRef(), st, et, item.getDesc1(),
                                    false, true, et, accuracy,
                                    (String) locationData.get("desc"), item.getDesc1(),
                                    st, et, false, 0, "");

                            // The queue item is processed on a new thread, so onReceive returns
                            // without waiting for it.
                            new Thread(new AttendanceRunnable(this, context, qItem)).start();
                        }
                    }

                }
            }


            // This only dismisses the prompt; nothing is recorded.
            if(action.equals(ACTION_NOT_NOW)){
                NotificationManagerCompat.from(context).cancel(9920);
            }

            //handle a touch point tap
            if(action.equals(ACTION_TOUCHPOINT)){
                //fire the locRef one
                Intent i = new Intent(context, FragmentHolder.class);
                // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP
                // brings an existing FragmentHolder forward instead of stacking another.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("_launchLocref", intent.getStringExtra(EXTRA_LOC_REF)); //fire the loc ref

                context.startActivity(i);
            }
        }
    }
}
