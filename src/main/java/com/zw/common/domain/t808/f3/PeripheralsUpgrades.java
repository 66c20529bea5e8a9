/*
 * Lombok data holder for a peripheral upgrade packet: ID, length, control, paging, data bytes and
 * checksums.
 */
package com.zw.common.domain.t808.f3;

import lombok.Data;

/**
 * 利用外围设备升级
 */
@Data
public class PeripheralsUpgrades {
    private Integer id;

    private Integer len;

    private Integer control;

    private Integer allPage;

    private Integer sum;

    private Integer dataLen;

    private byte[] data;

    private Long allByte;

    private Long upCheckCode;

    private Integer xorCheckCode;
}
