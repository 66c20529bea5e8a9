/*
 * Monitored object bound to a terminal; RegisterManager keys it by identification and sets
 * accessNetwork to 1.
 */
package com.zw.common.domain;

import lombok.Data;

/**
 * 监控对象信息
 */
@Data
public class MonitorInfo {
    private String monitorId;

    private String deviceId;

    /**
     * 终端标识(手机号)
     */
    private String identification;

    private String deviceType;

    /**
     * 接入网络: 1 已更新
     */
    private int accessNetwork;
}
