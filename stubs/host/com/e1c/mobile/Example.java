// The example: plays the platform's engine once through the module's jobs with sample input and
// prints what comes back. Not a test (no assertions); README's start command runs it.
package com.e1c.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.e1c.mobile.huawei.DevicePushTokenGetter;
import com.e1c.mobile.huawei.GeofenceTools;
import com.e1c.mobile.huawei.MapImpl;
import com.e1c.mobile.huawei.PushNotificationReceiver;
import com.huawei.hms.location.LocationServices;
import com.huawei.hms.push.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ActivityController<App> controller = Robolectric.buildActivity(App.class).setup();
        App app = controller.get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        System.out.println("1. push token: " + DevicePushTokenGetter.getPushToken(app) + ", has token: " + DevicePushTokenGetter.hasPushToken(app));

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofenceTools tools = new GeofenceTools(app, 42);
        tools.addMonitoredRegion("office", 55.7558, 37.6173, 200, "office-data", "Office", "base1");
        tools.addMonitoredRegion("depot", 55.7001, 37.5302, 300, "depot-data", "Depot", "base1");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("2. regions of base1:");
        for (Object region : tools.getMonitoredRegions("base1")) {
            GeofenceTools.SimpleGeofence geofence = (GeofenceTools.SimpleGeofence) region;
            System.out.println("   " + geofence.getGeofenceID() + " '" + geofence.getGeofencePresentation() + "' " + geofence.getLatitude()
                    + "," + geofence.getLongitude() + " r=" + geofence.getRadius() + " data=" + geofence.getGeofenceData());
        }
        System.out.println("   engine: " + Engine.calls);

        controller.pause();
        Engine.calls.clear();
        LocationServices.getGeofenceService(app).convert(1, "office");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("3. crossing into office, engine: " + Engine.calls);
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            System.out.println("   notification: " + notification.extras.getString(Notification.EXTRA_TEXT));

        notifications.cancelAll();
        Engine.calls.clear();
        Robolectric.setupService(PushNotificationReceiver.class)
                .onMessageReceived(new RemoteMessage("{\"text\":\"Your order is ready\",\"title\":\"Shop\",\"base\":\"base1\"}"));
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            System.out.println("4. push notification: title '" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + "', text '" + notification.extras.getString(Notification.EXTRA_TEXT) + "'; engine: " + Engine.calls);

        Engine.calls.clear();
        MapImpl.show(app, 42, new String[] { "Office", "Depot" }, new double[] { 55.7558, 37.6173, 55.7001, 37.5302 });
        Intent intent = shadowOf(app).getNextStartedActivity();
        MapImpl map = Robolectric.buildActivity(MapImpl.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("5. map camera: target " + map.map.getCameraPosition().target.latitude + ","
                + map.map.getCameraPosition().target.longitude + " zoom " + map.map.getCameraPosition().zoom);
        map.finish();
        System.out.println("   after finish, engine: " + Engine.calls);
    }
}
