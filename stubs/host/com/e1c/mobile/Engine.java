// Plain stand-in for the platform's native engine: Robolectric shadows of the module's native
// methods (named in robolectric.properties). Each call is logged with its arguments; until App is
// created they throw UnsatisfiedLinkError, as a process with no engine loaded does.
package com.e1c.mobile;

import com.e1c.mobile.huawei.GeofenceBroadcastReceiver;
import com.e1c.mobile.huawei.GeofenceTools;
import com.e1c.mobile.huawei.MapImpl;
import com.e1c.mobile.huawei.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Engine {
    public static final List<String> calls = new ArrayList<>();
    static boolean loaded;

    private static void call(String name, Object... args) {
        if (!loaded)
            throw new UnsatisfiedLinkError(name);
        calls.add(name + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")");
    }

    @Resetter
    public static void reset() {
        calls.clear();
        // After a reset the shadows throw again until another App is created, whereas in a real
        // process a loaded native library stays loaded for the life of its class loader.
        loaded = false;
        App.sActivity = null;
    }

    /** Lets Robolectric reset the engine and the geocoder between tests. */
    public static class Provider implements ShadowProvider {
        @Override
        public void reset(ClassTracker tracker) {
            Engine.reset();
            GeocoderBackend.known.clear();
        }

        @Override
        public String[] getProvidedPackageNames() {
            return new String[0];
        }

        @Override
        public Collection<Map.Entry<String, String>> getShadows() {
            return Collections.emptyList();
        }
    }

    @Implements(Utils.class)
    public static class ShadowUtils {
        @Implementation
        protected static void NativeProcessNotification(String body, String text, String title, String data, boolean local, boolean is_in_background) {
            call("NativeProcessNotification", body, text, title, data, local, is_in_background);
        }
    }

    @Implements(GeofenceTools.class)
    public static class ShadowGeofenceTools {
        @Implementation
        protected static void NativeOnGeofenceBorderCrossed(long handle, GeofenceTools.SimpleGeofence geofence, int exit, String base) {
            call("NativeOnGeofenceBorderCrossed", handle, geofence.getGeofenceID(), exit, base);
        }

        @Implementation
        protected static void NativeOnOperationFinished(long handle, boolean success) {
            call("NativeOnOperationFinished", handle, success);
        }
    }

    @Implements(GeofenceBroadcastReceiver.class)
    public static class ShadowGeofenceBroadcastReceiver extends ShadowBroadcastReceiver {
        @Implementation
        protected static String NativeLoadStringWithParam(String key, String param) {
            call("NativeLoadStringWithParam", key, param);
            return key + " " + param;
        }
    }

    @Implements(MapImpl.class)
    public static class ShadowMapImpl extends ShadowActivity {
        @Implementation
        protected void NativeOnFinish(long nativeHandle) {
            call("NativeOnFinish", nativeHandle);
        }
    }
}
