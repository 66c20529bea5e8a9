/*
 * Keeps in memory which terminal identifications are bound to monitor info, loaded from a Redis
 * hash, and which connected while unbound, together with their device type. Removing a
 * registration moves the identification into the unregistered map.
 */
package com.zw.handle;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.MonitorInfo;
import com.zw.common.redis.RedisHelper;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 终端注册管理: 已注册(绑定了监控对象)与未注册的终端
 */
@Component
public class RegisterManager {
    /**
     * Redis 中的监控对象信息: field 终端标识, value MonitorInfo JSON
     */
    private static final String MONITOR_INFO_KEY = "f3_monitor_info";

    private static final int MONITOR_INFO_DB = 0;

    @Autowired
    private RedisHelper redisHelper;

    /**
     * 终端标识 -> 监控对象
     */
    private final Map<String, MonitorInfo> registeredMap = new ConcurrentHashMap<>();

    /**
     * 终端标识 -> 终端类型
     */
    private final Map<String, String> unregisteredMap = new ConcurrentHashMap<>();

    /**
     * 从 Redis 重新加载已注册终端
     */
    public void initMonitorInfo() {
        Map<String, String> all = redisHelper.getHashAll(MONITOR_INFO_KEY, MONITOR_INFO_DB);
        // Clearing first drops identifications that are no longer in Redis; the unregistered map
        // is left untouched.
        registeredMap.clear();
        all.forEach((identification, json) -> registeredMap.put(identification, JSON.parseObject(json, MonitorInfo.class)));
    }

    public MonitorInfo getMonitorInfo(String identification) {
        // Null is checked first because ConcurrentHashMap.get throws on a null key.
        return identification == null ? null : registeredMap.get(identification);
    }

    public void putRegisteredDevice(String identification, MonitorInfo monitorInfo) {
        registeredMap.put(identification, monitorInfo);
    }

    /**
     * 移除注册, 终端变为未注册
     */
    public void removeRegisteredDevice(String identification, String deviceType) {
        if (identification == null) {
            return;
        }
        registeredMap.remove(identification);
        putUnregisteredDevice(identification, deviceType);
    }

    public void putUnregisteredDevice(String identification, String deviceType) {
        // ConcurrentHashMap rejects nulls, so Objects.toString swaps a null type for the given
        // default; a null identification would still throw.
        unregisteredMap.put(identification, Objects.toString(deviceType, ""));
    }

    public void invalidUnregistered(String identification, String deviceType) {
        if (identification != null) {
            // A null identification is skipped, since ConcurrentHashMap.remove throws on a null
            // key.
            unregisteredMap.remove(identification);
        }
    }

    public void clearUnregisteredDevice() {
        unregisteredMap.clear();
    }

    public Map<String, String> getUnregisteredDevices() {
        // Returns the live map, so callers see later changes and their own edits change this
        // manager's state.
        return unregisteredMap;
    }

    public void updateMonitorAccessNetwork(String monitorId) {
        // Every entry with this monitor ID is edited in place, so online devices holding the same
        // MonitorInfo object see the change.
        registeredMap.values().stream().filter(info -> Objects.equals(monitorId, info.getMonitorId()))
                .forEach(info -> info.setAccessNetwork(1));
    }
}
