// Plain stand-in for the HMS map renderer's initializer: the stand-in map has nothing to set up.
package com.huawei.hms.maps;

import android.content.Context;

public class MapsInitializer {
    public static void initialize(Context context) {
    }
}
