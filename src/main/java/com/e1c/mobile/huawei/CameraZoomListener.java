/*
 * Caps the zoom that the bounds fit leaves behind. On a camera move with zoom above 17, it
 * re-centres on the same target at zoom 17 and removes the move listener. At 17 or below it stays
 * installed and does nothing.
 */
package com.e1c.mobile.huawei;

import com.huawei.hms.maps.CameraUpdateFactory;
import com.huawei.hms.maps.HuaweiMap;

public class CameraZoomListener implements HuaweiMap.OnCameraMoveListener {
    public final CameraBoundsListener boundsListener;

    public CameraZoomListener(CameraBoundsListener listener) {
        boundsListener = listener;
    }

    @Override
    public void onCameraMove() {
        if (boundsListener.mapImpl.map.getCameraPosition().zoom > 17) {
            boundsListener.mapImpl.map.moveCamera(CameraUpdateFactory.newLatLngZoom(boundsListener.mapImpl.map.getCameraPosition().target, 17));
            boundsListener.mapImpl.map.setOnCameraMoveListener(null);
        }
    }
}
