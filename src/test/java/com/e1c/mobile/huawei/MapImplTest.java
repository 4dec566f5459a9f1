/*
 * Exercises MapImpl, the activity that MapImpl.show starts with titles and coordinates, on the
 * stub HuaweiMap. Each test opens the map from the intent that show produced, idles the main
 * looper so that posted camera-move reports run, and then checks markers and the camera. The
 * camera is also checked after a user-like zoom, to see whether the map lets it stay. A separate
 * test covers the static geocoder helpers against GeocoderBackend.known.
 */
package com.e1c.mobile.huawei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.WindowManager;

import com.e1c.mobile.App;
import com.e1c.mobile.Engine;
import com.e1c.mobile.GeocoderBackend;
import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapImplTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own set-up App activity.
     */
    private final App app = Robolectric.buildActivity(App.class).setup().get();

    /**
     * Coordinates are flat latitude/longitude pairs, one pair per title, and 7 is the id later
     * reported by NativeOnFinish.
     */
    private MapImpl show(String[] titles, double[] coords) {
        MapImpl.show(app, 7, titles, coords);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Masking checks only the SINGLE_TOP bit, whatever other flags the intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MapImpl map = Robolectric.buildActivity(MapImpl.class, intent).setup().get();
        // This runs the camera-move reports the stub map posts after each move.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** Moves the camera as a user would and returns where it settles. */
    private CameraPosition zoomTo(MapImpl map, float zoom) {
        // Keeps the target and changes only the zoom. After idle, any reaction to the move report
        // has run, so the returned position shows whether the map pulled the camera back.
        map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.map.getCameraPosition().target, zoom));
        shadowOf(Looper.getMainLooper()).idle();
        return map.map.getCameraPosition();
    }

    @Test
    public void showOpensTheMapWithItsMarkersFitted() {
        assertTrue(MapImpl.checkServices(app));
        MapImpl map = show(new String[] { "Moscow", "Saint Petersburg" }, new double[] { 55.75, 37.62, 59.93, 30.33 });
        assertNotEquals(0, map.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.huawei_map);
        assertTrue(fragment.getView().isShown());
        assertFalse(map.map.isMyLocationEnabled());
        assertEquals(2, map.map.markers.size());
        assertEquals("Saint Petersburg", map.map.markers.get(1).getTitle());
        assertEquals(30.33, map.map.markers.get(1).getPosition().longitude, 0);

        CameraPosition camera = map.map.getCameraPosition();
        // The camera is centred on the midpoint of the two markers: (55.75 + 59.93) / 2 = 57.84
        // and (37.62 + 30.33) / 2 = 33.975.
        assertEquals(57.84, camera.target.latitude, 1e-9);
        assertEquals(33.975, camera.target.longitude, 1e-9);
        // The zoom is fitted to the bounds and the view size, so only a range is asserted, apart
        // from the single-marker 17.
        assertTrue(String.valueOf(camera.zoom), camera.zoom > 3 && camera.zoom < 17);

        map.finish();
        // Finishing tells the engine once, with the id given to show.
        assertEquals(List.of("NativeOnFinish(7)"), Engine.calls);
        assertTrue(map.isFinishing());
    }

    @Test
    public void oneMarkerIsShownAtZoom17Once() {
        MapImpl map = show(new String[] { "Office" }, new double[] { 55.75, 37.62 });
        CameraPosition camera = map.map.getCameraPosition();
        assertEquals(17f, camera.zoom, 0);
        assertEquals(55.75, camera.target.latitude, 0);
        // The user's zoom to 19 sticks, so the zoom of 17 is not applied again on each camera
        // move.
        assertEquals(19f, zoomTo(map, 19).zoom, 0);
    }

    @Test
    public void withoutCoordsTheCameraStaysFree() {
        MapImpl map = show(new String[] { "Office" }, null);
        assertTrue(map.map.markers.isEmpty());
        // Without coordinates the camera keeps the stub map's initial zoom of 0.
        assertEquals(0f, map.map.getCameraPosition().zoom, 0);
        assertEquals(19f, zoomTo(map, 19).zoom, 0);
    }

    @Test
    public void geocoderFindsAddressesBothWays() {
        Geocoder geocoder = MapImpl.getGeoCoder(app);
        // With no known addresses, both lookups give null.
        assertNull(MapImpl.getAddressByLocation(geocoder, 55.7539, 37.6208));
        assertNull(MapImpl.getLocationByAddress(geocoder, "Red Square"));

        Address square = new Address(Locale.ROOT);
        square.setFeatureName("Red Square");
        square.setLatitude(55.7539);
        square.setLongitude(37.6208);
        GeocoderBackend.known.add(square);
        // A point 0.0001° off and a name in another case both still find the address, while a
        // distant point does not.
        assertSame(square, MapImpl.getAddressByLocation(geocoder, 55.754, 37.621));
        assertSame(square, MapImpl.getLocationByAddress(geocoder, "red square"));
        assertNull(MapImpl.getAddressByLocation(geocoder, 59.93, 30.33));
    }
}
