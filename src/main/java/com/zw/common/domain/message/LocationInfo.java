/*
 * Location report bound to a monitor object, holding alarm and status bit fields, converted and
 * original coordinates, and two time strings.
 */
package com.zw.common.domain.message;

import com.zw.common.domain.MonitorInfo;

import lombok.Data;

/**
 * 位置信息
 */
@Data
public class LocationInfo {
    private MonitorInfo monitorInfo;

    /**
     * A non-zero value makes RedisCacheUtil mark the vehicle as alarming.
     */
    private Long alarm;

    private Long status;

    private Double latitude;

    private Double longitude;

    private Double originalLatitude;

    private Double originalLongitude;

    /**
     * GPS时间 yyMMddHHmmss
     */
    private String time;

    /**
     * 上传时间 yyMMddHHmmss
     */
    private String uploadtime;

    /**
     * 车辆状态, 见 RedisCacheUtil
     */
    private Integer vehicleStatus;
}
