/*
 * Decoded 808 position body; LocationInfoUtil copies its shared fields and reads protocolType and
 * status bit 1 to set flags.
 */
package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 808位置信息
 */
@Data
public class T808GpsInfo {
    private Integer msgId;

    /**
     * GPS时间 yyMMddHHmmss
     */
    private String time;

    /**
     * 上传时间 yyMMddHHmmss
     */
    private String uploadtime;

    private Long alarm;

    private Long status;

    private Double latitude;

    private Double longitude;

    private Double originalLatitude;

    private Double originalLongitude;

    /**
     * Compared with the JttProtocolTypeEnum type strings.
     */
    private String protocolType;
}
