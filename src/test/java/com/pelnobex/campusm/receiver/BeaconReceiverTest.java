/*
 * Robolectric tests that drive BeaconReceiver through real broadcasts and check the side effects:
 * the check-in prompt cancelled, a row queued in attendanceQueue, a window-closed notice, or
 * FragmentHolder opened on a location. Every test starts signed in as P1 with a fixed device
 * token, one class in its window, one past it, and their room. broadcast waits with RunApp.settle,
 * so rows written on a background thread are present when the test reads the table.
 */
package com.pelnobex.campusm.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.pelnobex.campusm.RunApp;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.cmApp;
import com.pelnobex.campusm.util.BeaconHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverTest {
    private cmApp app;
    private ShadowNotificationManager notifications;
    private long now;

    @Before
    public void setUp() {
        app = (cmApp) RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).edit().putString("profileId", "P1").putString("personId", "1001").commit();
        app.loadState();
        // Set directly rather than through cmPrefs, so no decryption is involved and the queued
        // row shows TOKEN as is.
        app.deviceToken = "TOKEN";
        // Reference time for the rows below: EV1 began 10 minutes ago and ends in 1 hour, while
        // EV0 ran from 2 hours ago to 1 hour ago, so its window has closed.
        now = System.currentTimeMillis();
        // An open class, one whose window has closed, and their room
        app.dh.getWritableDatabase().execSQL("INSERT INTO calendarItems VALUES ('EV1', 'LOC1', ?, ?, 'Maths'), ('EV0', 'LOC1', ?, ?, 'History')",
                new Object[]{now - 600000, now + 3600000, now - 7200000, now - 3600000});
        app.dh.getWritableDatabase().execSQL("INSERT INTO locations VALUES ('P1', 'LOC1', 'Library')");
    }

    private void broadcast(String action, String extra, String value) throws InterruptedException {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // setPackage makes the broadcast explicit to this app, so its receiver gets it.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(extra, value));
        RunApp.settle(before);
    }

    private void showPrompt() {
        // The receiver is expected to cancel 9920 on check-in and on not-now, and to post its
        // notice under 9920. The null intent gives a prompt with no tap action.
        app.getSystemService(NotificationManager.class).notify(9920, BeaconHelper.createBasicNotification(app, null, "Check in?", "Maths", null));
    }

    private String queued() {
        try (Cursor c = app.dh.getReadableDatabase().rawQuery("SELECT * FROM attendanceQueue", null)) {
            StringBuilder rows = new StringBuilder();
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // createdTime depends on when the item was made, so it is left out to keep the
                    // expected text fixed.
                    if (!c.getColumnName(i).equals("createdTime")) {
                        rows.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                    }
                }
            }
            return rows.toString();
        }
    }

    @Test
    public void checkInCancelsPromptAndQueuesAttendance() throws Exception {
        showPrompt();
        broadcast(BeaconReceiver.ACTION_CHECKIN, BeaconReceiver.EXTRA_EVENT_REF, "EV1");
        // The prompt posted under 9920 is gone after the check-in.
        assertNull(notifications.getNotification(9920));
        long start = now - 600000;
        long end = now + 3600000;
        // Both times come from EV1's row: eventStart and windowStart are its start, and eventEnd,
        // windowEnd and expiryTime its end. locationDesc comes from the locations row.
        assertEquals("id=1 profileId=P1 personId=1001 orgCode=1 queueType=1 checkinMethod=2 locCode=LOC1 deviceToken=TOKEN "
                + "latitude=0.0 longitude=0.0 eventRef=EV1 eventStart=" + start + " eventEnd=" + end + " eventDesc=Maths "
                + "sent=false userInitiated=true expiryTime=" + end + " accuracy=-1 locationDesc=Library className=Maths "
                + "windowStart=" + start + " windowEnd=" + end + " failed=false retryCount=0 lastError= ", queued());
    }

    @Test
    public void closedWindowPostsNotice() throws Exception {
        broadcast(BeaconReceiver.ACTION_CHECKIN, BeaconReceiver.EXTRA_EVENT_REF, "EV0");
        Notification notice = notifications.getNotification(9920);
        // The class name is taken from EV0's desc1.
        assertEquals("Check-in window closed for  History", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You can not longer check into History as the checkin window has closed", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FragmentHolder.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        // A closed window queues nothing.
        assertEquals("", queued());
    }

    @Test
    public void notNowCancelsPrompt() throws Exception {
        showPrompt();
        broadcast(BeaconReceiver.ACTION_NOT_NOW, BeaconReceiver.EXTRA_EVENT_REF, "EV1");
        // No notifications are left at all, so not-now posts nothing in place of the prompt.
        assertEquals(0, notifications.size());
    }

    @Test
    public void touchPointShowsItsLocation() throws Exception {
        broadcast(BeaconReceiver.ACTION_TOUCHPOINT, BeaconReceiver.EXTRA_LOC_REF, "LOC1");
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent carries the location code, and FragmentHolder resolves it against
        // profile P1 to the stored description.
        assertEquals("LOC1", started.getStringExtra("_launchLocref"));
        assertEquals("Library", RunApp.shownText(Robolectric.buildActivity(FragmentHolder.class, started).setup().get()).toString());
    }

    @Test
    public void unknownEventRefQueuesNothing() throws Exception {
        broadcast(BeaconReceiver.ACTION_CHECKIN, BeaconReceiver.EXTRA_EVENT_REF, "NONE");
        // An event ref with no calendar row posts nothing and queues nothing.
        assertEquals(0, notifications.size());
        assertEquals("", queued());
    }
}
