/*
 * Robolectric tests of the push message service as seen from outside. They check which activity a
 * PI message starts, what notifications a payload posts and where their taps lead, how
 * FCMNotificationBroker reloads state and forwards to FragmentHolder, and how a new token is
 * saved. Each test runs against a new application instance, so the tests do not share state.
 */
package com.pelnobex.campusm.FCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.pelnobex.campusm.RunApp;
import com.pelnobex.campusm.activity.FragmentHolder;
import com.pelnobex.campusm.bigskyu.R;
import com.pelnobex.campusm.cmApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class CampusmMessagingServiceTest {
    private cmApp app;
    private CampusmMessagingService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (cmApp) RuntimeEnvironment.getApplication();
        // setupService builds the service and runs its onCreate before any message is delivered.
        service = Robolectric.setupService(CampusmMessagingService.class);
        prefs = app.getSharedPreferences("cmPrefs", Context.MODE_PRIVATE);
    }

    private void receive(String... pairs) {
        // Each argument is key=value and becomes one entry of the message's data map.
        service.onMessageReceived(new RemoteMessage(RunApp.pairs(pairs)));
    }

    private void signIn() {
        // Saved as sign-in does; the app's state is not reloaded, so sendNotification loads it
        prefs.edit().putString("profileId", "P1").putString("personId", "1001")
                .putString("startupData", "{\"iosColor\":\"1A2B3C\"}").commit();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void piMessageStartsBrokerForItsAction() {
        // The action value picks the broker flag: runStartupMEP sets the extra of the same name,
        // refresh sets runStartupMEP_MenusOnly, and a PI message with no action starts nothing.
        receive("category=PI", "action=runStartupMEP");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(FCMNotificationBroker.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("runStartupMEP", false));

        receive("category=PI", "action=refresh");
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("runStartupMEP_MenusOnly", false));

        receive("category=PI", "payload=Hello");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void payloadPostsNotificationThatOpensItsOwnMessage() {
        signIn();
        // A row under the device language makes the title's English prefix translatable, so the
        // test can tell a translated title from the raw one.
        app.dh.getWritableDatabase().execSQL("INSERT INTO languagePack VALUES (?, 'New message from', 'Nouveau message de')",
                new Object[]{Locale.getDefault().getLanguage()});
        // The first payload is posted at once; later ones may share an id, so the loop below
        // checks only what survives.
        receive("category=NEWS", "action=open", "payload=Hello");
        assertEquals(1, posted().size());
        receive("category=NEWS", "action=open", "payload=Room changed");
        receive("category=PI", "payload=Exam moved", "openAlerts=true");

        // Ids are random from 1 to 1000; on a clash the later notification replaces the earlier
        for (Notification n : posted()) {
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            String text = n.extras.getString(Notification.EXTRA_TEXT);
            assertEquals("Nouveau message de " + app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
            // The iosColor value from startupData, 1A2B3C, with full alpha added.
            assertEquals(0xFF1A2B3C, n.color);
            assertEquals(app.getString(R.string.default_notification_channel_id), n.getChannelId());
            assertEquals(R.drawable.ic_notification_, n.getSmallIcon().getResId());
            assertEquals(FCMNotificationBroker.class.getName(), tap.getComponent().getClassName());
            // Each notification's tap carries its own message
            assertEquals(text, tap.getStringExtra("_data"));
            // Exam moved came with openAlerts=true and is expected to carry the SHOWALERTS action.
            // The other messages keep category and action as extras and have no intent action.
            if (!text.equals("Exam moved")) {
                assertEquals("NEWS", tap.getStringExtra("category"));
                assertEquals("open", tap.getStringExtra("action"));
                assertNull(tap.getAction());
            } else {
                assertEquals("com.pelnobex.campusm.SHOWALERTS", tap.getAction());
            }
        }
    }

    @Test
    public void postsNothingWithoutSignInOrPayload() {
        // Not yet signed in, so this payload is dropped; after signIn, the next two messages have
        // no payload.
        receive("category=NEWS", "payload=Hello");
        signIn();
        receive("category=NEWS", "action=open");
        receive("category=PI", "action=refresh");
        assertEquals(0, posted().size());
    }

    @Test
    public void tapOpensBrokerThatHandsMessageToFragmentHolder() throws Exception {
        signIn();
        receive("category=NEWS", "payload=Hello");
        // Sending the content intent stands in for the user's tap.
        posted().get(0).contentIntent.send();

        Intent broker = shadowOf(app).getNextStartedActivity();
        // setup runs onCreate, which forwards to FragmentHolder and finishes the broker.
        assertTrue(Robolectric.buildActivity(FCMNotificationBroker.class, broker).setup().get().isFinishing());
        Intent holder = shadowOf(app).getNextStartedActivity();
        assertEquals(FragmentHolder.class.getName(), holder.getComponent().getClassName());
        assertEquals("NEWS", holder.getStringExtra("category"));
        // With no _launchLocref the holder shows the _data text, here the payload.
        assertEquals("Hello", RunApp.shownText(Robolectric.buildActivity(FragmentHolder.class, holder).setup().get()).toString());
    }

    @Test
    public void brokerRerunsStartupLoadAsAsked() {
        signIn();
        // signIn only wrote prefs, so personId reaching 1001 proves the broker ran loadState. The
        // language pack stays null because only the full flag loads it.
        Robolectric.buildActivity(FCMNotificationBroker.class, new Intent().putExtra("runStartupMEP_MenusOnly", true)).setup();
        assertEquals("1001", app.personId);
        assertNull(app.getLanguagePack());

        Robolectric.buildActivity(FCMNotificationBroker.class, new Intent().putExtra("runStartupMEP", true)).setup();
        // Non-null even with no pack rows, since DataHelper returns an empty map.
        assertNotNull(app.getLanguagePack());
    }

    @Test
    public void newTokenIsStoredEncryptedAndLoadedBack() {
        String token = "from FCM";
        service.onNewToken(token);
        assertEquals(token, app.deviceToken);
        // Defaulting to the plain token makes this also fail when nothing was stored.
        assertNotEquals(token, prefs.getString("deviceToken", token));

        // Clearing the field first proves the value comes back from the encrypted pref through
        // decryption.
        app.deviceToken = null;
        app.loadState();
        assertEquals(token, app.deviceToken);
    }
}
