/*
 * Alarm record copied from a location report, with monitor and device IDs, alarm name, GPS time
 * and coordinates.
 */
package com.zw.common.domain.message;

import lombok.Data;

/**
 * 位置信息中的报警
 */
@Data
public class KLAlarmInfo {
    private String monitorId;

    private String deviceId;

    private String alarmName;

    private String time;

    private Double latitude;

    private Double longitude;

    /**
     * The location must have non-null monitor info; latitude and longitude come from the converted
     * fields, not the original ones.
     */
    public static KLAlarmInfo create(LocationInfo location, String alarmName) {
        KLAlarmInfo info = new KLAlarmInfo();
        info.setMonitorId(location.getMonitorInfo().getMonitorId());
        info.setDeviceId(location.getMonitorInfo().getDeviceId());
        info.setAlarmName(alarmName);
        info.setTime(location.getTime());
        info.setLatitude(location.getLatitude());
        info.setLongitude(location.getLongitude());
        return info;
    }
}
