// Stand-in for HMS Map Kit's callback that receives the ready map.
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
