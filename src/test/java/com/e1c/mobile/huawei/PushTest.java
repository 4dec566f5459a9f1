/*
 * Exercises HMS push: DevicePushTokenGetter's token and its cache in the "notifications"
 * preferences, and PushNotificationReceiver turning a message's JSON data into engine calls,
 * notifications and channels. Messages are built with json() and delivered through receive().
 * Without a running App activity no engine is told and the notification carries the payload in its
 * intent. In the foreground the engine is told and nothing is posted.
 */
package com.e1c.mobile.huawei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.e1c.mobile.App;
import com.e1c.mobile.Engine;
import com.google.gson.Gson;
import com.huawei.hms.push.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String MESSAGE = json("text", "Hello", "title", "Greeting", "base", "b1", "data", "d1", "badge", "3");

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private final SharedPreferences prefs = app.getSharedPreferences("notifications", 0);

    /**
     * Takes keys and values alternately, so the count must be even; an odd count reads past the
     * end.
     */
    private static String json(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return new Gson().toJson(map);
    }

    private void receive(String data) {
        Robolectric.setupService(PushNotificationReceiver.class).onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Asserts that exactly one notification is posted, then returns it.
     */
    private Notification posted() {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void engineGetsTheTokenAndItsCache() {
        assertTrue(DevicePushTokenGetter.checkServices(Robolectric.buildActivity(App.class).setup().get()));
        assertFalse(DevicePushTokenGetter.hasPushToken(app));
        String token = DevicePushTokenGetter.getPushToken(app);
        // A token is the service token, then ';' and the app id, and it is cached under
        // "hmsdevicepushtoken". The second call returns the same cached value.
        assertTrue(token, token.matches("\\w+;100000001"));
        assertEquals(token, prefs.getString("hmsdevicepushtoken", null));
        assertTrue(DevicePushTokenGetter.hasPushToken(app));
        assertEquals(token, DevicePushTokenGetter.getPushToken(app));
    }

    @Test
    public void refreshedTokenIsStoredWithTheAppId() {
        PushNotificationReceiver service = Robolectric.setupService(PushNotificationReceiver.class);
        // An empty token is not stored.
        service.onNewToken("");
        assertFalse(DevicePushTokenGetter.hasPushToken(app));
        service.onNewToken("abc");
        assertEquals("abc;100000001", prefs.getString("hmsdevicepushtoken", null));
    }

    @Test
    public void messageWithoutEngineIsPostedWithItsPayload() {
        receive(MESSAGE);
        Notification notification = posted();
        assertEquals("Greeting", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        // The badge "3" becomes the notification number.
        assertEquals(3, notification.number);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), intent.getComponent().getClassName());
        assertEquals("Hello", intent.getStringExtra("text"));
        assertEquals("Greeting", intent.getStringExtra("title"));
        assertEquals("b1", intent.getStringExtra("base"));
        assertEquals("d1", intent.getStringExtra("data"));
        // "local" is false for push messages, unlike geofence notifications.
        assertFalse(intent.getBooleanExtra("local", true));
        assertSame(notification, shadowOf(manager).getNotification(intent.getIntExtra("runid", 0)));
    }

    @Test
    public void engineIsToldAndTheMessageShownOnlyInTheBackground() {
        ActivityController<App> activity = Robolectric.buildActivity(App.class).setup();
        receive(MESSAGE);
        // The last argument stays false while the activity is in the foreground, and nothing is
        // posted.
        assertEquals(List.of("NativeProcessNotification(b1, Hello, Greeting, d1, false, false)"), Engine.calls);
        assertEquals(0, shadowOf(manager).size());

        activity.pause();
        receive(MESSAGE);
        assertEquals("NativeProcessNotification(b1, Hello, Greeting, d1, false, true)", Engine.calls.get(1));
        // With the engine running, the posted intent carries no text extra, unlike the no-engine
        // case.
        assertFalse(shadowOf(posted().contentIntent).getSavedIntent().hasExtra("text"));
    }

    @Test
    public void textAndTitleComeFromResourcesOrFallBack() {
        // Empty or null data, or a message whose localText names no resource and which has no
        // text, posts nothing.
        receive("");
        receive(null);
        receive(json("title", "No text", "localText", "NO_SUCH_STRING"));
        assertEquals(0, shadowOf(manager).size());

        // Resource names in localText and localTitle override text and title, and a badge that is
        // not a number gives number 0.
        receive(json("text", "t", "title", "T", "localText", "NOTIFICATION_CHANNEL_NAME_CALLS",
                "localTitle", "NOTIFICATION_CHANNEL_NAME_MESSAGES", "badge", "many"));
        Notification notification = posted();
        assertEquals("Calls", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Messages", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, notification.number);

        manager.cancelAll();
        receive(json("text", "t"));
        // Without a title, the package name is used.
        assertEquals(app.getPackageName(), posted().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void conversationDataChoosesTheChannel() {
        Robolectric.buildActivity(App.class).setup().pause();
        // The activity is paused, so an engine exists in the background. A conversationId of 37
        // zeros selects the messages channel, a conferenceId of 35 zeros the calls channel, and
        // the short id "0" falls to the silent channel.
        receive(json("text", "m", "data", "{\"conversationId\":\"" + "0".repeat(37) + "\"}"));
        Notification message = posted();
        assertEquals("1c_mobile_channel_ecsmessages", message.getChannelId());
        assertEquals("m", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("text"));

        manager.cancelAll();
        receive(json("text", "c", "data", "{\"conferenceId\":\"" + "0".repeat(35) + "\"}"));
        NotificationChannel calls = manager.getNotificationChannel(posted().getChannelId());
        assertEquals("1c_mobile_channel_ecscalls", calls.getId());
        assertEquals("Calls", calls.getName());
        assertArrayEquals(new long[] { 500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000 }, calls.getVibrationPattern());

        manager.cancelAll();
        receive(json("text", "short", "data", "{\"conversationId\":\"0\"}"));
        assertEquals("1c_mobile_channel_silent", posted().getChannelId());
    }

    @Test
    public void beforeOreoTheDefaultSoundPlays() {
        int sdk = Build.VERSION.SDK_INT;
        // This fakes API 25 via reflection, restored in finally so that later tests see the real
        // SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            receive(json("text", "t", "sound", "default"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, posted().defaults);
    }

    @Test
    public void channelsAreCreatedOnceAndAChangedOneRecreated() {
        // A channel is pre-created under the default id with its sound off and the name "Old".
        // After one message, the channel version 18 is stored, and the default channel is replaced
        // by one under a "_v_" id that is saved in the preferences. That channel keeps the name
        // and receives the notification.
        NotificationChannel changed = new NotificationChannel("1c_mobile_channel_default", "Old", NotificationManager.IMPORTANCE_HIGH);
        changed.setSound(null, null);
        manager.createNotificationChannel(changed);

        receive(json("text", "t", "sound", "default"));
        assertEquals(18f, prefs.getFloat("notificationchannelversion", 0), 0);
        assertNotNull(manager.getNotificationChannel("1c_mobile_channel_ecsmessages"));
        assertNotNull(manager.getNotificationChannel("1c_mobile_channel_ecscalls"));
        assertNull(manager.getNotificationChannel("1c_mobile_channel_default"));
        String recreated = prefs.getString("1c_mobile_channel_default", null);
        assertTrue(recreated, recreated.startsWith("1c_mobile_channel_default_v_"));
        assertEquals("Old", manager.getNotificationChannel(recreated).getName());
        assertEquals(recreated, posted().getChannelId());
    }

    @Test
    public void atMost48StayBesideTheNewOne() {
        // 50 are posted, 2 are cancelled and the new one is added, giving 50 − 2 + 1 = 49.
        for (int id = 1; id <= 50; id++)
            manager.notify(id, new Notification.Builder(app, "c").setSmallIcon(R.drawable.icon).build());
        receive(MESSAGE);
        // Two of the 50 are cancelled before the message is posted.
        assertEquals(49, shadowOf(manager).size());
    }
}
