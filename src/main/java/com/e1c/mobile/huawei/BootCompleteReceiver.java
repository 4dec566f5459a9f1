/*
 * Runs after the device finishes booting, but only when the availability check returns success. It
 * reads every entry in the "geofences.dat" preferences, turns each into a SimpleGeofence and
 * re-registers the decodable ones with the geofence service in one request. The request uses the
 * PendingIntent from GeofenceTools.createGeofencePendingIntent, so triggers go to
 * GeofenceBroadcastReceiver just as they do for regions added at run time.
 */
package com.e1c.mobile.huawei;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.e1c.mobile.huawei.GeofenceTools.SimpleGeofence;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.GeofenceService;
import com.huawei.hms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BootCompleteReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) &&
                HuaweiApiAvailability.getInstance().isHuaweiMobileNoticeAvailable(context.getApplicationContext()) == ConnectionResult.SUCCESS) {

            List<Geofence> geofences = new ArrayList<>();
            SharedPreferences prefs = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                // A value that fails to decode gives null and is skipped, so one unreadable entry
                // does not block the others.
                SimpleGeofence geofence = GeofenceTools.decodeGeofence(prefs.getString(entry.getKey(), null));
                if (geofence != null)
                    geofences.add(geofence.toHuaweiGeofence());
            }

            // When nothing decodes or the store is empty, no request is sent.
            if (geofences.size() > 0) {
                GeofenceService geofenceService = LocationServices.getGeofenceService(context);
                GeofenceRequest.Builder builder = new GeofenceRequest.Builder();
                builder.setInitConversions(3);
                builder.createGeofenceList(geofences);
                geofenceService.createGeofenceList(builder.build(), GeofenceTools.createGeofencePendingIntent(context));
            }
        }
    }
}
