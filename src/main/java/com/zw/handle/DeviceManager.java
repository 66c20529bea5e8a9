/*
 * Tracks online terminals keyed by identification and type, creating entries only for terminals
 * RegisterManager knows and recording the others as unregistered. Closing removes the entry and
 * closes any channel; updateDevice rebinds monitor info for every type of one identification.
 */
package com.zw.handle;

import com.zw.common.domain.MonitorInfo;
import com.zw.common.domain.device.OnlineDevice;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 在线终端管理, 按 终端标识_终端类型 保存
 */
@Component
public class DeviceManager {
    @Autowired
    private RegisterManager registerManager;

    @Value("${yutong.enable}")
    private boolean yuTongEnable;

    private final Map<String, OnlineDevice> deviceMap = new ConcurrentHashMap<>();

    /**
     * 已知终端, 或已注册终端的新连接; 未注册时记录为未注册并返回 null
     */
    public OnlineDevice getDevice(String identification, String deviceType) {
        // Identification "123" with type "1" gives the key "123_1".
        String key = identification + "_" + deviceType;
        OnlineDevice device = deviceMap.get(key);
        if (device != null) {
            return device;
        }
        MonitorInfo monitorInfo = registerManager.getMonitorInfo(identification);
        if (monitorInfo == null) {
            // Unknown terminals get no entry here, so later calls repeat the registration lookup.
            registerManager.putUnregisteredDevice(identification, deviceType);
            return null;
        }
        // computeIfAbsent keeps a single device per key if two threads arrive together; the mirror
        // flag is set when the feature is enabled and the identification starts with "9".
        return deviceMap.computeIfAbsent(key,
                k -> new OnlineDevice(monitorInfo, yuTongEnable && identification.startsWith("9")));
    }

    public OnlineDevice getDeviceById(String deviceId) {
        // Linear scan; when several keys share a device ID, it returns the first match in map
        // order.
        return deviceMap.values().stream().filter(device -> Objects.equals(deviceId, device.getDeviceId()))
                .findFirst().orElse(null);
    }

    public void closeDeviceById(String deviceId) {
        deviceMap.forEach((key, device) -> {
            if (Objects.equals(deviceId, device.getDeviceId())) {
                // ConcurrentHashMap allows removal while iterating, so every entry with this
                // device ID is removed and closed.
                close(deviceMap.remove(key));
            }
        });
    }

    public void closeDevice(String identification, String deviceType) {
        close(deviceMap.remove(identification + "_" + deviceType));
    }

    private void close(OnlineDevice device) {
        if (device != null && device.getChannel() != null) {
            device.getChannel().close();
        }
    }

    /**
     * 更新该终端标识所有连接的监控对象
     */
    public void updateDevice(String identification, MonitorInfo monitorInfo) {
        deviceMap.forEach((key, device) -> {
            if (key.startsWith(identification + "_")) {
                device.setMonitorInfo(monitorInfo);
            }
        });
    }

    public boolean isYuTongEnable() {
        return yuTongEnable;
    }
}
