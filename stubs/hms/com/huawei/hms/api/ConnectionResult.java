// Stand-in for HMS Core's connection result codes: only the one the module compares with.
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
