package com.zw.common.domain.message;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 存储用位置信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class LocationStromInfo extends LocationInfo {
    /**
     * 1: 补传
     */
    private int reissue;

    /**
     * 1: 主动安全协议
     */
    private int safety;

    /**
     * 1: 未定位
     */
    private int invalid;
}
