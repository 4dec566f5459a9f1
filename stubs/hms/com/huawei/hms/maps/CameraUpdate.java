// Stand-in for HMS Map Kit's camera update: the camera it gives for a map view of the given size.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

public interface CameraUpdate {
    CameraPosition apply(int width, int height);
}
