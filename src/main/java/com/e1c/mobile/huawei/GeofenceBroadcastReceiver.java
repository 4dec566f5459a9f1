/*
 * Handles geofence trigger broadcasts that arrive through the PendingIntent built by
 * GeofenceTools. For conversion codes 1, 4 and 2, it looks up each triggering geofence by id in
 * the "geofences.dat" store, reports the crossing to native code and posts a notification. Other
 * codes and unknown ids are ignored. Normally the notification text is loaded natively. If
 * anything in that path throws, it falls back to Android string resources and posts a notification
 * whose intent carries the region details as extras.
 */
package com.e1c.mobile.huawei;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.e1c.mobile.huawei.GeofenceTools.SimpleGeofence;
import com.huawei.hms.location.Geofence;
import com.huawei.hms.location.GeofenceData;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);
        if (geofenceData != null) {
            int conv = geofenceData.getConversion();
            // Only these three codes lead to any handling; every other conversion value is
            // dropped.
            if (conv == 1 ||
                conv == 4 ||
                conv == 2) {

                String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
                for (Geofence geofence : geofenceData.getConvertingGeofenceList()) {
                    // Codes 1 and 4 give 0, which selects the enter strings below, and code 2
                    // gives 1, which selects the exit strings; the same value goes to native code
                    // as the exit flag.
                    int enter_exit = (conv != 1 && conv != 4) ? 1 : 0;
                    String geofenceID = geofence.getUniqueId();
                    // The region is read from preferences rather than from a GeofenceTools
                    // instance, so the lookup works even when none exists in this process.
                    SimpleGeofence geo = (SimpleGeofence)GeofenceTools.getMonitoredRegion(context, geofenceID);
                    if (geo != null) {
                        String presentation = geo.getGeofencePresentation();
                        String base = geo.baseId;

                        // If the class is not found, appClass stays null and the notification
                        // intents below are built without a target class.
                        Class<?> appClass = null;
                        try {
                            appClass = Class.forName("com.e1c.mobile.App");
                        } catch (Throwable e) {
                            // the main activity class may be absent; leave it null
                        }
                        try {
                            String text = NativeLoadStringWithParam(enter_exit == 0 ? "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION": "IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION", presentation);
                            GeofenceTools.NativeOnGeofenceBorderCrossed(GeofenceTools.nativeHandle, geo, enter_exit, base);
                            Utils.NativeProcessNotification(base, text, appName, geofenceID, true, false);
                            // In the native path, a system notification is posted only when
                            // Utils.isAppActive reports the app inactive;
                            // NativeProcessNotification has already been called either way.
                            if (!Utils.isAppActive(appClass)) {
                                // runid is both the notification id and the PendingIntent request
                                // code, so each notification gets its own PendingIntent instead of
                                // updating a shared one.
                                int runid = Utils.nextNotificationId();
                                Intent activityIntent = new Intent(context, appClass);
                                activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // FLAG_IMMUTABLE exists only from API 23, so older versions pass
                                // no flags.
                                int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);
                                Utils.showNotification(context, text, appName, "default", 0, null, PendingIntent.getActivity(context, runid, activityIntent, flags), null, runid, Utils.ChannelKind.Default, null, true);
                            }
                        }
                        catch (Throwable e) {
                            // Reached when any call in the native path throws, such as an
                            // UnsatisfiedLinkError when the native methods are unavailable. This
                            // branch posts the notification whether or not the app is active, and
                            // its text is the resource caption, a space, then the presentation.
                            String caption = enter_exit == 0 ? context.getResources().getString(R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION) : context.getResources().getString(R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION);

                            final String text = caption + " " + presentation;
                            int runid = Utils.nextNotificationId();
                            Intent activityIntent = new Intent(context, appClass);
                            activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // These extras describe the crossing to the activity opened from the
                            // notification: the text, base id, geofence id, a local flag and the
                            // notification id.
                            activityIntent.putExtra("text", text);
                            activityIntent.putExtra("base", base);
                            activityIntent.putExtra("data", geofenceID);
                            activityIntent.putExtra("local", true);
                            activityIntent.putExtra("runid", runid);
                            int flags = 0;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                            Utils.showNotification(context, text, appName, "default", 0, null, PendingIntent.getActivity(context, runid, activityIntent, flags), null, runid, Utils.ChannelKind.Default, null, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented natively; anything it throws sends control to the resource-string fallback in
     * onReceive.
     */
    public static native String NativeLoadStringWithParam(String key, String param);
}
