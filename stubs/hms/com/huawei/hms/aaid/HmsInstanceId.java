// Stand-in for HMS's token server: a random token per app id, the same for the whole process.
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HmsInstanceId {
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws Exception {
        if (appId == null || appId.isEmpty())
            throw new Exception("no app id");
        return tokens.computeIfAbsent(appId, id -> UUID.randomUUID().toString().replace("-", ""));
    }
}
