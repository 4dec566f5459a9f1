// Stand-in for HMS Map Kit's camera updates, on a Web Mercator world 256 px wide at zoom 0.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    private static final float MAX_ZOOM = 20;

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return (width, height) -> new CameraPosition(target, zoom);
    }

    /** Centres on the bounds at the largest zoom at which they fit the view less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return (width, height) -> {
            LatLng sw = bounds.southwest, ne = bounds.northeast;
            double dx = (ne.longitude - sw.longitude) / 360, dy = mercatorY(sw.latitude) - mercatorY(ne.latitude);
            double zoom = Math.min(MAX_ZOOM, Math.min(log2((width - 2 * padding) / (256 * dx)), log2((height - 2 * padding) / (256 * dy))));
            LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
            return new CameraPosition(centre, (float) Math.max(0, zoom));
        };
    }

    /** Fraction of the world's height from the top, 0 to 1. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
