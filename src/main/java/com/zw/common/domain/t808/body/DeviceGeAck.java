package com.zw.common.domain.t808.body;

import lombok.Data;

/**
 * 终端通用应答
 */
@Data
public class DeviceGeAck {
    /**
     * 应答ID
     */
    private Integer answerIDACK;
}
