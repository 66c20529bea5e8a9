/*
 * Static, process-wide map from a connecting platform's IP to its platform id; registering an IP
 * again replaces the previous id.
 */
package com.zw.handle.t808;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 接入平台IP -> 平台ID
 */
public class T808ReceiveManager {
    private static final Map<String, String> IP_MAP = new ConcurrentHashMap<>();

    public static void registerIP(String ip, String id) {
        IP_MAP.put(ip, id);
    }

    public static void unregisterIP(String ip) {
        IP_MAP.remove(ip);
    }
}
