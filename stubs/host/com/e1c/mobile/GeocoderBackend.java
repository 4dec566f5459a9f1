// Plain stand-in for the device's geocoding backend behind android.location.Geocoder (Robolectric's
// own answers name lookups only through the listener form, which the module does not use): it
// knows the addresses in `known` and finds them by point (within 100 m, nearest first) or by name.
package com.e1c.mobile;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

@Implements(Geocoder.class)
public class GeocoderBackend {
    public static final List<Address> known = new ArrayList<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Unchecked coordinates; Geocoder throws IllegalArgumentException out of range.
        Comparator<Address> nearest = Comparator.comparingDouble(address -> distance(address, latitude, longitude));
        return known.stream().filter(address -> distance(address, latitude, longitude) <= 100)
                .sorted(nearest).limit(maxResults).collect(Collectors.toList());
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // Null name matches nothing; Geocoder throws instead.
        return known.stream().filter(address -> address.getFeatureName() != null && address.getFeatureName().equalsIgnoreCase(locationName))
                .limit(maxResults).collect(Collectors.toList());
    }

    private static float distance(Address address, double latitude, double longitude) {
        float[] results = new float[1];
        Location.distanceBetween(address.getLatitude(), address.getLongitude(), latitude, longitude, results);
        return results[0];
    }
}
