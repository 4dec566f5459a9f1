// Plain stand-in for HMS Map Kit's map: keeps markers, the my-location switch and the camera,
// and reports each camera move to the listener after it happens, as the real map does.
package com.huawei.hms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class HuaweiMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public final List<MarkerOptions> markers = new ArrayList<>();
    private final View view;
    private boolean myLocationEnabled;
    private OnCameraMoveListener moveListener;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);

    HuaweiMap(View view) {
        this.view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    /**
     * This returns nothing here, unlike Map Kit's addMarker, which returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(view.getWidth(), view.getHeight());
        reportMove();
    }

    void reportMove() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (moveListener != null)
                moveListener.onCameraMove();
        });
    }
}
