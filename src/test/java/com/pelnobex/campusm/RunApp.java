/*
 * Script-driven runner that boots the real app under Robolectric and replays a text file line by
 * line, printing each line and then the app's visible state. pref sets or prints a cmPrefs value,
 * sql runs a statement or prints query rows, fcm delivers a push message, token a new FCM token,
 * broadcast sends a BeaconReceiver action, and tap presses the newest notification. After every
 * command, settle waits for background work and show prints active notifications and builds every
 * activity started. seen and newest carry over between lines, so tap targets the most recently
 * posted notification.
 */
package com.pelnobex.campusm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.HandlerThread;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.FCM.CampusmMessagingService;
import com.pelnobex.campusm.receiver.BeaconReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The start, not a test: boots the app from its manifest and plays the file named by -Drun, doing
 * the host's part (see README), and prints what the phone would show after each line.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    /**
     * Notifications already reported, so show can tell which one is new.
     */
    private final Set<Notification> seen = new HashSet<>();
    private StatusBarNotification newest;

    @Test
    public void run() throws Exception {
        cmApp app = (cmApp) RuntimeEnvironment.getApplication();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("run")))) {
            // Blank lines and lines starting with # are skipped; a # after leading spaces is not
            // treated as a comment.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splitting at the first space only keeps spaces inside the argument: "sql SELECT *
            // FROM x" gives sql and the whole query.
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            // Threads alive now are excluded from settle, so only threads the command starts are
            // waited for.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            switch (words[0]) {
                case "pref":
                    String[] pref = rest.split(" ", 2);
                    // With a value the pref is written; with only a key it is printed, or null
                    // when unset.
                    if (pref.length > 1) {
                        // As sign-in does: saved, then the app's state reloaded
                        app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).edit().putString(pref[0], pref[1]).commit();
                        app.loadState();
                    } else {
                        System.out.println("  " + app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE).getString(pref[0], null));
                    }
                    break;
                case "sql":
                    // toUpperCase lets select in any case print rows; any other statement is
                    // executed and prints nothing.
                    if (!rest.toUpperCase().startsWith("SELECT")) {
                        app.dh.getWritableDatabase().execSQL(rest);
                        break;
                    }
                    try (Cursor c = app.dh.getReadableDatabase().rawQuery(rest, null)) {
                        while (c.moveToNext()) {
                            StringBuilder row = new StringBuilder(" ");
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                row.append(' ').append(c.getColumnName(i)).append('=').append(c.getString(i));
                            }
                            System.out.println(row);
                        }
                    }
                    break;
                case "fcm":
                    // Pairs are separated by |, so values may contain spaces, as in "fcm
                    // category=NEWS|payload=Room changed".
                    Robolectric.setupService(CampusmMessagingService.class).onMessageReceived(new RemoteMessage(pairs(rest.split("\\|"))));
                    break;
                case "token":
                    Robolectric.setupService(CampusmMessagingService.class).onNewToken(rest);
                    break;
                case "broadcast":
                    String[] parts = rest.split(" ", 2);
                    // The word is appended to BeaconReceiver.BASE_PACKAGE to form the action, and
                    // setPackage limits delivery to this app. Extras are split on spaces, so their
                    // values cannot contain spaces.
                    Intent intent = new Intent(BeaconReceiver.BASE_PACKAGE + "." + parts[0]).setPackage(app.getPackageName());
                    for (Map.Entry<String, String> extra : pairs(parts.length > 1 ? parts[1].split(" ") : new String[0]).entrySet()) {
                        intent.putExtra(extra.getKey(), extra.getValue());
                    }
                    app.sendBroadcast(intent);
                    break;
                // Needs a notification posted on an earlier line, since newest stays null until
                // show has seen one.
                case "tap":
                    // As a tap does: the content intent is sent, and an auto-cancel notification goes
                    newest.getNotification().contentIntent.send();
                    if ((newest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        app.getSystemService(NotificationManager.class).cancel(newest.getId());
                    }
                    break;
            }
            // Unknown command words fall through the switch but still settle and show.
            settle(before);
            show(app);
        }
    }

    public static HashMap<String, String> pairs(String[] items) {
        HashMap<String, String> pairs = new HashMap<>();
        for (String item : items) {
            // Split at the first = only: "a=b=c" maps a to b=c, and "a" alone maps a to "".
            String[] kv = item.split("=", 2);
            pairs.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return pairs;
    }

    /** Runs the main looper and waits for the threads (not loopers) that the app started since before. */
    public static void settle(Set<Thread> before) throws InterruptedException {
        boolean waited = true;
        // Repeats until a whole pass finds no new thread, because running the main looper or a
        // finished thread may start others.
        while (waited) {
            ShadowLooper.idleMainLooper();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Daemons and HandlerThreads are skipped because a looper does not end on its own.
                // Each join waits at most 10 seconds, and a thread still alive after that keeps
                // the loop going.
                if (!before.contains(thread) && !thread.isDaemon() && !(thread instanceof HandlerThread) && thread.isAlive()) {
                    thread.join(10000);
                    waited = true;
                }
            }
        }
    }

    /** The text that the activity shows, or null. */
    public static CharSequence shownText(Activity activity) {
        // Child 0 of the content frame is the view passed to setContentView, which for
        // FragmentHolder is its TextView.
        View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shown instanceof TextView ? ((TextView) shown).getText() : null;
    }

    private void show(cmApp app) throws Exception {
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // add returns true only the first time an object is seen, so newest ends as the last
            // new one in the returned order.
            if (seen.add(n)) {
                newest = posted;
            }
            System.out.println("  notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        Intent started;
        // Building an activity may start another, as the broker starts FragmentHolder, and the
        // loop picks that up on its next pass.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("  activity " + started.getComponent().getClassName() + " action=" + started.getAction()
                    + " extras=" + started.getExtras());
            // Each started activity is created and run through onCreate so that its shown text can
            // be printed.
            Activity activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
            if (shownText(activity) != null) {
                System.out.println("  shows: " + shownText(activity));
            }
        }
    }
}
