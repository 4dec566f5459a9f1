// Small working replacement of the device's geofence service: keeps the app's registered
// geofences with their PendingIntent by unique id, and plays the device's crossings.
package com.huawei.hms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.huawei.hmf.tasks.Task;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofenceService {
    private final Context context;
    private final Map<String, PendingIntent> registered = new LinkedHashMap<>();

    GeofenceService(Context context) {
        this.context = context;
    }

    public Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return new Task<>(new SecurityException("ACCESS_FINE_LOCATION is not granted"));
        for (Geofence geofence : request.geofences)
            registered.put(geofence.getUniqueId(), pendingIntent);
        return new Task<>(null);
    }

    public Task<Void> deleteGeofenceList(List<String> ids) {
        registered.keySet().removeAll(ids);
        return new Task<>(null);
    }

    /** The device's part: the registered ones among ids cross with the given conversion (1 enter, 2 exit, 4 dwell). */
    public void convert(int conversion, String... ids) throws PendingIntent.CanceledException {
        for (String id : ids) {
            PendingIntent pendingIntent = registered.get(id);
            if (pendingIntent != null)
                pendingIntent.send(context, 0, new Intent()
                        .putExtra(GeofenceData.CONVERSION, conversion)
                        .putExtra(GeofenceData.IDS, new String[] { id }));
        }
    }
}
