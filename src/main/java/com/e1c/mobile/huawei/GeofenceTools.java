/*
 * Keeps the app's monitored circular regions consistent across the geofence service, an in-memory
 * list and the "geofences.dat" preferences, where each region is stored under its id as Base64 of
 * a Java-serialized SimpleGeofence. The constructor loads the stored regions and records the
 * native handle in a static field that the callbacks and GeofenceBroadcastReceiver use. Adding and
 * removing send asynchronous requests; only on success do the callbacks update the list and
 * preferences. Each request then reports success or failure through NativeOnOperationFinished.
 * BootCompleteReceiver reads the same store to register regions again after a reboot.
 */
package com.e1c.mobile.huawei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.Keep;

import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceRequest;
import com.huawei.hms.location.GeofenceService;
import com.huawei.hms.location.LocationServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GeofenceTools {
    /**
     * Serialized as-is into preferences, with no explicit serialVersionUID, so changing its fields
     * changes the stream class identity; entries stored before such a change then fail to decode
     * and are skipped.
     */
    public static class SimpleGeofence implements Serializable {
        public final String geofenceId;
        public final double latitude;
        public final double longitude;
        public final float radius;
        public final String geofenceData;
        public final String presentation;
        /**
         * Groups regions; getMonitoredRegions and clearMonitoredRegions select by exact match on
         * this value.
         */
        public final String baseId;

        public SimpleGeofence(String geofenceId, double latitude, double longitude, float radius, String geofenceData, String presentation, String baseId) {
            this.geofenceId = geofenceId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.geofenceData = geofenceData;
            this.presentation = presentation;
            this.baseId = baseId;
        }

        /**
         * Uses geofenceId as the service-side unique id, which is how GeofenceBroadcastReceiver
         * matches a trigger back to its stored entry.
         */
        public Geofence toHuaweiGeofence() {
            return new Geofence.Builder()
                .setUniqueId(geofenceId).setRoundArea(latitude, longitude, radius)
                .setValidContinueTime(-1L)
                .setConversions(3)
                .build();
        }

        @Keep
        public String getGeofenceID() {
            return geofenceId;
        }

        @Keep
        public String getGeofenceData() {
            return geofenceData;
        }

        @Keep
        public String getGeofencePresentation() {
            return presentation;
        }

        @Keep
        public double getLatitude() {
            return latitude;
        }

        @Keep
        public double getLongitude() {
            return longitude;
        }

        @Keep
        public float getRadius() {
            return radius;
        }
    }

    public final GeofenceService geofenceService;
    /**
     * In-memory copy of the regions whose registration succeeded; checkRegionsAddingPossibility
     * counts it.
     */
    public final List<SimpleGeofence> geofences = new ArrayList<>();
    public final SharedPreferences prefs;
    public Activity activity;
    /**
     * Last region passed to addMonitoredRegion; set to null when its registration fails.
     */
    public SimpleGeofence pendingGeofence;
    /**
     * Regions matched by the latest remove or clear call; removeGeofences captures the list
     * current at its own call.
     */
    public List<SimpleGeofence> removedGeofences;
    /**
     * Created on the first add and reused after that.
     */
    public PendingIntent pendingIntent;
    /**
     * Static and overwritten by each constructor call, so every instance and the receiver use the
     * handle of the most recently constructed instance.
     */
    public static long nativeHandle;

    @Keep
    public static boolean checkServices(Activity activity) {
        return HuaweiApiAvailability.getInstance().isHuaweiMobileNoticeAvailable(activity.getApplicationContext()) == ConnectionResult.SUCCESS;
    }

    @Keep
    public GeofenceTools(Activity activity, long nativeHandle) {
        this.activity = activity;
        GeofenceTools.nativeHandle = nativeHandle;
        geofenceService = LocationServices.getGeofenceService(activity);

        prefs = activity.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
        // Entries that fail to decode are skipped, so the list holds only readable regions.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            SimpleGeofence geofence = decodeGeofence(prefs.getString(entry.getKey(), null));
            if (geofence != null)
                geofences.add(geofence);
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means every caller, including BootCompleteReceiver,
     * gets the same broadcast PendingIntent. From API 31 the mutability flag must be given
     * explicitly.
     */
    public static PendingIntent createGeofencePendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags |= PendingIntent.FLAG_MUTABLE;
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    @Keep
    public static Object getMonitoredRegion(Context context, String geofenceID) {
        SharedPreferences prefs = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
        // An unknown id gives a null string; decoding it fails inside decodeGeofence and is caught
        // there, so the result is null.
        return decodeGeofence(prefs.getString(geofenceID, null));
    }

    public static SimpleGeofence decodeGeofence(String base64) {
        SimpleGeofence geofence = null;
        try {
            // Any failure, such as null input, bad Base64 or a class mismatch, is logged and gives
            // null instead of throwing.
            byte[] data = Base64.decode(base64, Base64.DEFAULT);
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
            geofence = (SimpleGeofence)ois.readObject();
            ois.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
        return geofence;
    }

    @SuppressLint("ApplySharedPref")
    @Keep
    public void addMonitoredRegion(String geofenceID, double lat, double lon, double radius, String data, String presentation, String base) {
        // A second call before the callback replaces pendingGeofence; each callback stores the
        // region of its own call.
        pendingGeofence = new SimpleGeofence(geofenceID, lat, lon, (float)radius, data, presentation, base);
        final SimpleGeofence geofence = pendingGeofence;
        List<Geofence> geofences = new ArrayList<>();
        // The radius arrives as a double and is stored as a float, so for example 150.5 becomes
        // 150.5f.
        geofences.add(pendingGeofence.toHuaweiGeofence());
        GeofenceRequest.Builder builder = new GeofenceRequest.Builder();
        builder.setInitConversions(3);
        builder.createGeofenceList(geofences);
        GeofenceRequest request = builder.build();
        if (pendingIntent == null)
            pendingIntent = createGeofencePendingIntent(activity);
        // On success the region is appended to the list and saved under its id. Adding an id that
        // is already stored adds a second list entry, while the preferences value is overwritten.
        geofenceService.createGeofenceList(request, pendingIntent).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    GeofenceTools.this.geofences.add(geofence);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(geofence.getGeofenceID(), encodeGeofence(geofence));
                    editor.commit();
                } else {
                    pendingGeofence = null;
                }
                // Reports whether the service accepted the region.
                NativeOnOperationFinished(nativeHandle, task.isSuccessful());
            }
        });
    }

    @Keep
    public Object[] getMonitoredRegions(String base) {
        List<SimpleGeofence> list = new ArrayList<>();
        for (SimpleGeofence geofence : geofences) {
            if (geofence.baseId.contentEquals(base))
                list.add(geofence);
        }
        Collections.sort(list, (lhs, rhs) -> lhs.getGeofencePresentation().compareToIgnoreCase(rhs.getGeofencePresentation()));
        SimpleGeofence[] result = new SimpleGeofence[ list.size() ];
        list.toArray(result);
        return result;
    }

    @Keep
    public void removeMonitoredRegion(String[] geofenceIDs) {
        removedGeofences = new ArrayList<>();
        List<String> list = new ArrayList<>();
        for (String geofenceID : geofenceIDs) {
            for (SimpleGeofence geofence : geofences) {
                if (geofenceID.contentEquals(geofence.getGeofenceID())){
                    list.add(geofenceID);
                    removedGeofences.add(geofence);
                }
            }
        }
        removeGeofences(list);
    }

    @Keep
    public void clearMonitoredRegions(String base) {
        removedGeofences = new ArrayList<>();
        List<String> list = new ArrayList<>();
        for (SimpleGeofence geofence : geofences) {
            if (geofence.baseId.contentEquals(base)) {
                list.add(geofence.getGeofenceID());
                removedGeofences.add(geofence);
            }
        }
        removeGeofences(list);
    }

    @Keep
    public boolean checkRegionsAddingPossibility(int regCount) {
        // Caps the total at 100 registered regions; for example, with 97 in the list a request for
        // 3 passes and 4 fails. Adds still awaiting their callback are not counted.
        return (regCount <= 100 - geofences.size());
    }

    /**
     * exit is 0 for an entry and 1 for an exit, as computed in GeofenceBroadcastReceiver.
     */
    public static native void NativeOnGeofenceBorderCrossed(long handle, SimpleGeofence geofence, int exit, String base);
    public static native void NativeOnOperationFinished(long handle, boolean success);

    @SuppressLint("ApplySharedPref")
    public final void removeGeofences(List<String> list) {
        // An empty list is reported as a failed operation at once, without calling the service.
        if (list.size() > 0) {
            final List<SimpleGeofence> removed = removedGeofences;
            // When deletion fails, both the list and the preferences stay unchanged; only success
            // removes entries from them.
            geofenceService.deleteGeofenceList(list).addOnCompleteListener((task) -> {
                if (task.isSuccessful()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    for (SimpleGeofence geofence : removed) {
                        // SimpleGeofence does not override equals, so indexOf matches by identity;
                        // this works because removed holds the same objects taken from geofences.
                        int pos = geofences.indexOf(geofence);
                        editor.remove(geofence.getGeofenceID());
                        // Uses the list saved by this call, so a new remove call before this
                        // callback does not change what gets deleted here. An id given twice, or
                        // removed by an earlier call, is no longer in the list.
                        if (pos >= 0)
                            geofences.remove(pos);
                    }
                    editor.commit();
                }
                NativeOnOperationFinished(nativeHandle, task.isSuccessful());
            });
        } else {
            NativeOnOperationFinished(nativeHandle, false);
        }
    }

    /**
     * Inverse of decodeGeofence; returns null if serialization throws an IOException.
     */
    private static String encodeGeofence(SimpleGeofence geofence) {
        String base64 = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(geofence);
            oos.close();
            base64 = new String(Base64.encode(os.toByteArray(), Base64.DEFAULT));
        } catch (IOException err) {
            err.printStackTrace();
        }
        return base64;
    }
}
