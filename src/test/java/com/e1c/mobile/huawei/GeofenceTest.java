/*
 * Exercises geofence monitoring through GeofenceTools under Robolectric, with the stub geofence
 * service standing in for the device. Setup grants fine location, starts an App activity and
 * registers region r1 ("Office", base b1). Each test then adds, removes or crosses regions and
 * checks three things: the strings recorded in Engine.calls, the regions kept in storage, and the
 * notifications posted. Service answers arrive through listeners posted to the main looper, so
 * every step that talks to the service is followed by idle() before its results are checked.
 */
package com.e1c.mobile.huawei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.Engine;
import com.e1c.mobile.huawei.GeofenceTools.SimpleGeofence;
import com.huawei.hms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private static final String ENTER = "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION";

    /**
     * The stub LocationServices keys services by application context, so tests reach the same
     * service through this object that the tools reach through the activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private ActivityController<App> activity;
    private GeofenceTools tools;

    @Before
    public void engineStartsMonitoring() {
        // The stub service refuses registration with a SecurityException task unless this
        // permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(App.class).setup();
        // The 5 passed here comes back as the first argument of every engine call asserted below.
        tools = new GeofenceTools(activity.get(), 5);
        tools.addMonitoredRegion("r1", 55.75, 37.62, 100, "d1", "Office", "b1");
        // This runs the add's posted completion listener, so its report is recorded before the
        // clear below and does not leak into the test.
        idle();
        Engine.calls.clear();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays a device crossing of one region through the stub, where conversion 1 is enter, 2 exit
     * and 4 dwell. Only ids the service still holds send their PendingIntent, so an unregistered
     * id gives an empty list. The calls are copied before clearing, so consecutive crossings are
     * checked separately.
     */
    private List<String> cross(int conversion, String id) throws Exception {
        LocationServices.getGeofenceService(app).convert(conversion, id);
        idle();
        List<String> calls = new ArrayList<>(Engine.calls);
        Engine.calls.clear();
        return calls;
    }

    /**
     * Reads the presentation of each region in the order the tools return them.
     */
    private List<String> names(Object[] regions) {
        List<String> names = new ArrayList<>();
        for (Object region : regions)
            names.add(((SimpleGeofence) region).getGeofencePresentation());
        return names;
    }

    @Test
    public void engineMonitorsAndRemovesRegions() {
        assertTrue(GeofenceTools.checkServices(activity.get()));
        SimpleGeofence stored = (SimpleGeofence) GeofenceTools.getMonitoredRegion(app, "r1");
        assertEquals("d1", stored.getGeofenceData());
        assertEquals(37.62, stored.getLongitude(), 0);
        // A fresh GeofenceTools still lists Office, so the listing does not depend on the instance
        // that added it.
        assertEquals(List.of("Office"), names(new GeofenceTools(activity.get(), 5).getMonitoredRegions("b1")));

        // A known id mixed with an unknown one is reported once, as success.
        tools.removeMonitoredRegion(new String[] { "r1", "unknown" });
        idle();
        assertEquals(List.of("NativeOnOperationFinished(5, true)"), Engine.calls);
        assertNull(GeofenceTools.getMonitoredRegion(app, "r1"));
        assertEquals(0, tools.getMonitoredRegions("b1").length);
        tools.removeMonitoredRegion(new String[] { "unknown" });
        // No idle here: the false report for a list of only unknown ids is already recorded
        // without waiting on the service.
        assertEquals("NativeOnOperationFinished(5, false)", Engine.calls.get(1));
    }

    @Test
    public void withoutPermissionTheServiceRefusesAndNothingIsStored() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tools.addMonitoredRegion("r2", 1, 2, 3, "d2", "Shop", "b1");
        idle();
        assertEquals(List.of("NativeOnOperationFinished(5, false)"), Engine.calls);
        assertNull(GeofenceTools.getMonitoredRegion(app, "r2"));
        // Only r1 from setup is held; the refused r2 is not kept.
        assertEquals(1, tools.geofences.size());
        Engine.calls.clear();
        assertEquals(List.of(), cross(1, "r2"));
    }

    @Test
    public void requestsAnsweredLaterKeepTheirOwnRegions() {
        // The r2 request is made while permission is denied, and the r3 request after it is
        // granted. Both are answered only at the idle below, yet each answer applies to its own
        // region.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tools.addMonitoredRegion("r2", 1, 2, 3, "d2", "Shop", "b1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tools.addMonitoredRegion("r3", 1, 2, 3, "d3", "Home", "b1");
        idle();
        assertEquals(List.of("Home", "Office"), names(tools.getMonitoredRegions("b1")));
        assertNull(GeofenceTools.getMonitoredRegion(app, "r2"));

        // r1 named twice in one call still gives a single report.
        tools.removeMonitoredRegion(new String[] { "r1", "r1" });
        tools.removeMonitoredRegion(new String[] { "r3" });
        idle();
        assertEquals(0, tools.getMonitoredRegions("b1").length);
        assertNull(GeofenceTools.getMonitoredRegion(app, "r1"));
        // These are the refused r2 add, the r3 add and the two removals, in request order.
        assertEquals(List.of("NativeOnOperationFinished(5, false)", "NativeOnOperationFinished(5, true)",
                "NativeOnOperationFinished(5, true)", "NativeOnOperationFinished(5, true)"), Engine.calls);
    }

    @Test
    public void regionsAreKeptPerBase() {
        tools.addMonitoredRegion("r2", 1, 2, 3, "d2", "garage", "b1");
        tools.addMonitoredRegion("r3", 1, 2, 3, "d3", "Home", "b2");
        idle();
        assertEquals(List.of("garage", "Office"), names(tools.getMonitoredRegions("b1")));
        // Three regions are stored across b1 and b2. 97 more makes 100 and is accepted, while 98
        // makes 101 and is refused, so the count spans every base.
        assertTrue(tools.checkRegionsAddingPossibility(97));
        assertFalse(tools.checkRegionsAddingPossibility(98));

        // Only b1 is cleared; r3 in b2 stays both listed and stored.
        tools.clearMonitoredRegions("b1");
        idle();
        assertEquals(0, tools.getMonitoredRegions("b1").length);
        assertEquals(List.of("Home"), names(tools.getMonitoredRegions("b2")));
        assertNotNull(GeofenceTools.getMonitoredRegion(app, "r3"));
    }

    @Test
    public void crossingReachesTheEngineAndANotification() throws Exception {
        // With the activity paused the app is in the background, so the crossing also posts a
        // notification.
        activity.pause();
        assertEquals(List.of("NativeLoadStringWithParam(" + ENTER + ", Office)", "NativeOnGeofenceBorderCrossed(5, r1, 0, b1)",
                "NativeProcessNotification(b1, " + ENTER + " Office, com.e1c.mobile.huawei, r1, true, false)"), cross(1, "r1"));
        assertEquals(ENTER + " Office", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Exit is reported as 1. Dwell (4) is reported as 0, like enter, and conversion 3 reaches
        // nothing.
        assertEquals("NativeOnGeofenceBorderCrossed(5, r1, 1, b1)", cross(2, "r1").get(1));
        assertEquals("NativeOnGeofenceBorderCrossed(5, r1, 0, b1)", cross(4, "r1").get(1));
        assertEquals(List.of(), cross(3, "r1"));

        // Cancelling first makes the zero count below prove that no notification is posted in the
        // foreground, while the three engine calls still happen.
        manager.cancelAll();
        activity.resume();
        assertEquals(3, cross(1, "r1").size());
        assertEquals(0, shadowOf(manager).size());

        // Once the stored regions are wiped, the crossing is dropped even though the stub service
        // still holds r1's registration.
        app.getSharedPreferences("geofences.dat", 0).edit().clear().commit();
        assertEquals(List.of(), cross(1, "r1"));
    }

    @Test
    public void crossingWithoutEngineShowsTheResourceText() throws Exception {
        // With no engine, the text comes from the app's resources instead of
        // NativeLoadStringWithParam.
        Engine.reset();
        cross(2, "r1");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Left the area Office", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Left the area Office", intent.getStringExtra("text"));
        assertEquals("b1", intent.getStringExtra("base"));
        // The region id travels as "data", and "local" is true for geofence notifications.
        assertEquals("r1", intent.getStringExtra("data"));
        assertTrue(intent.getBooleanExtra("local", false));
        assertSame(notification, shadowOf(manager).getNotification(intent.getIntExtra("runid", 0)));
    }

    @Test
    public void bootRegistersTheStoredRegionsAgain() throws Exception {
        // A reboot leaves the device's geofence service empty.
        LocationServices.getGeofenceService(app).deleteGeofenceList(List.of("r1"));
        // A shutdown delivered straight to the receiver does not register anything again, so r1
        // still does not cross.
        new BootCompleteReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(List.of(), cross(1, "r1"));

        // Boot completion is sent through the system rather than called directly; after idle, r1
        // is registered again and crosses.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals("NativeOnGeofenceBorderCrossed(5, r1, 0, b1)", cross(1, "r1").get(1));
    }
}
