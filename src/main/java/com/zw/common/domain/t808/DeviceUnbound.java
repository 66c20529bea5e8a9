/*
 * Lombok data holder naming the terminal identification and type to unbind.
 */
package com.zw.common.domain.t808;

import lombok.Data;

/**
 * 终端解绑
 */
@Data
public class DeviceUnbound {
    private String identification;

    private String deviceType;
}
