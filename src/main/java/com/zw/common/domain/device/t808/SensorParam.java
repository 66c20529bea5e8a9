/*
 * Lombok data holder for one peripheral's ID, message lengths and polling time.
 */
package com.zw.common.domain.device.t808;

import lombok.Data;

/**
 * 外围设备轮询参数
 */
@Data
public class SensorParam {
    private Integer peripheralID;

    private Integer peripheralMsgLen;

    private Integer pollingTime;

    private Integer dataMsgLen;
}
