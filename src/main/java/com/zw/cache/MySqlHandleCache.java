/*
 * Holds one process-wide concurrent set of monitor IDs, shared across threads without being a
 * Spring bean; adding an ID twice keeps one entry.
 */
package com.zw.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MySqlHandleCache {
    /**
     * 已更新接入网络的监控对象ID
     */
    public static final Set<String> ACCESS_NETWORK_BY_MONITORID = ConcurrentHashMap.newKeySet();
}
