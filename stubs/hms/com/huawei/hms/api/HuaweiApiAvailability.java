// Plain stand-in for the device's HMS Core: both checks report it present and usable.
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public int isHuaweiMobileNoticeAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
