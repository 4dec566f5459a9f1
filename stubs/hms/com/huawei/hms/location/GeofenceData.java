// Stand-in for HMS Location's crossing data, read from the intent the geofence service sends.
package com.huawei.hms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofenceData {
    static final String CONVERSION = "com.huawei.hms.location.CONVERSION";
    static final String IDS = "com.huawei.hms.location.GEOFENCE_IDS";

    private final int conversion;
    private final List<Geofence> geofences = new ArrayList<>();

    private GeofenceData(int conversion, String[] ids) {
        this.conversion = conversion;
        for (String id : ids)
            geofences.add(new Geofence.Builder().setUniqueId(id).build());
    }

    public static GeofenceData getDataFromIntent(Intent intent) {
        String[] ids = intent == null ? null : intent.getStringArrayExtra(IDS);
        return ids == null ? null : new GeofenceData(intent.getIntExtra(CONVERSION, 0), ids);
    }

    public int getConversion() {
        return conversion;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return geofences;
    }
}
