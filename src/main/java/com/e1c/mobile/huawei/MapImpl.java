/*
 * A full-screen activity that shows a Huawei map with one titled marker per point, along with
 * static helpers for the service check and geocoding. show packs the native handle, the titles and
 * a flat coordinate array into the launching intent. onCreate unpacks them into the parallel lists
 * positions and markers. onMapReady then adds the markers and, when there are points, installs
 * CameraBoundsListener, which fits the view to them and hands over to CameraZoomListener. finish
 * reports the closing to native code with the stored handle.
 */
package com.e1c.mobile.huawei;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.fragment.app.FragmentActivity;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapsInitializer;
import com.huawei.hms.maps.OnMapReadyCallback;
import com.huawei.hms.maps.SupportMapFragment;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapImpl extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Taken from the intent extras; it stays 0 when there are none, and finish passes it on
     * regardless.
     */
    public long nativeHandle;
    public HuaweiMap map;
    /**
     * Filled in step with markers in onCreate, one entry per title; CameraBoundsListener reads it
     * for the bounds fit.
     */
    public final ArrayList<LatLng> positions = new ArrayList<>();
    public final ArrayList<MarkerOptions> markers = new ArrayList<>();

    @Keep
    public static void show(Activity activity, long nativeHandle, String[] titles, double[] coords) {
        Intent intent = new Intent(activity, MapImpl.class);
        Bundle bundle = new Bundle();
        bundle.putLong("native", nativeHandle);
        bundle.putStringArray("titles", titles);
        // coords is flat, with a latitude and a longitude per title. For example, titles {"A","B"}
        // with coords {55.7, 37.6, 59.9, 30.3} put A at (55.7, 37.6) and B at (59.9, 30.3).
        bundle.putDoubleArray("coords", coords);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Keep
    public static boolean checkServices(Activity activity) {
        HuaweiApiAvailability api = HuaweiApiAvailability.getInstance();
        int result = api.isHuaweiMobileServicesAvailable(activity);
        return (result == ConnectionResult.SUCCESS);
    }

    @Keep
    public static Geocoder getGeoCoder(Activity activity) {
        Geocoder geocoder = null;
        // Returns null when the platform reports no geocoder. getAddressByLocation catches any
        // exception and returns null, while getLocationByAddress catches only IOException.
        if (Geocoder.isPresent())
            geocoder = new Geocoder(activity);
        return geocoder;
    }

    @Keep
    public static Address getAddressByLocation(Geocoder geocoder, double latitude, double longitude) {
        Address address = null;
        try {
            // Only the first match is requested; an empty list or a caught exception gives null.
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list.size() > 0)
                address = list.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return address;
    }

    @Keep
    public static Address getLocationByAddress(Geocoder geocoder, String addressString) {
        Address address = null;
        try {
            // Same as above, but for a forward lookup from an address string.
            List<Address> list = geocoder.getFromLocationName(addressString, 1);
            if (list.size() > 0)
                address = list.get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return address;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Initialised before setContentView inflates the layout that holds the map fragment.
        MapsInitializer.initialize(this);

        setContentView(R.layout.map_impl_huawei);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            nativeHandle = bundle.getLong("native");
            String[] titles = bundle.getStringArray("titles");
            double[] coords = bundle.getDoubleArray("coords");
            if (coords != null && coords.length > 0) {
                // The loop is bounded by titles, so coords must hold at least two values per
                // title; nothing is added when coords is null or empty.
                for (int i = 0; i < titles.length; ++i) {
                    LatLng coord = new LatLng(coords[i * 2 + 0], coords[i * 2 + 1]);
                    positions.add(coord);
                    markers.add(new MarkerOptions().position(coord).title(titles[i]));
                }
            }
        }

        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.huawei_map);
        // The map arrives asynchronously; markers and the camera listener are applied only in
        // onMapReady.
        mapFragment.getMapAsync(this);
    }

    public final native void NativeOnFinish(long nativeHandle);

    @Override
    public void onMapReady(HuaweiMap map) {
        this.map = map;
        map.setMyLocationEnabled(false);
        // The listener is installed only when there are points, so the bounds builder never runs
        // empty.
        if (!positions.isEmpty()) {
            map.setOnCameraMoveListener(new CameraBoundsListener(this));
        }
        for (MarkerOptions options : markers)
            map.addMarker(options);
    }

    @Override
    public void finish() {
        // Every path that finishes the activity, including the default back-press handling,
        // reports to native code before the activity closes.
        NativeOnFinish(nativeHandle);
        super.finish();
    }
}
