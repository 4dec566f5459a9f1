/*
 * On the first camera move after the map is ready, this listener fits the camera to every point in
 * MapImpl.positions with a padding of 50. It then puts a CameraZoomListener in its own place, so
 * the fit happens only once.
 */
package com.e1c.mobile.huawei;

import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;

public class CameraBoundsListener implements HuaweiMap.OnCameraMoveListener {
    public final MapImpl mapImpl;

    public CameraBoundsListener(MapImpl mapImpl) {
        this.mapImpl = mapImpl;
    }

    @Override
    public void onCameraMove() {
        // set view to area bounds
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng marker : mapImpl.positions)
            builder.include(marker);
        // MapImpl installs this listener only when positions is non-empty, so the builder always
        // has at least one point.
        LatLngBounds bounds = builder.build();
        mapImpl.map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

        // Replacing the listener stops later moves from fitting the bounds again.
        mapImpl.map.setOnCameraMoveListener(new CameraZoomListener(this));
    }
}
