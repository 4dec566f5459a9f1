// Stand-in for AppGallery Connect's options: values of the services file by '/'-separated path.
package com.huawei.agconnect;

import org.json.JSONObject;

public class AGConnectOptions {
    private final JSONObject json;

    AGConnectOptions(JSONObject json) {
        this.json = json;
    }

    public String getString(String path) {
        Object node = json;
        for (String key : path.split("/"))
            node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
        return node == null ? null : node.toString();
    }
}
