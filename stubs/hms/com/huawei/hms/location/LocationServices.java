// Stand-in for HMS Location's entry point: one geofence service per application object.
package com.huawei.hms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class LocationServices {
    private static final Map<Context, GeofenceService> services = new WeakHashMap<>();

    public static synchronized GeofenceService getGeofenceService(Context context) {
        return services.computeIfAbsent(context.getApplicationContext(), GeofenceService::new);
    }
}
