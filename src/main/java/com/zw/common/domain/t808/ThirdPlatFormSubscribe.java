/*
 * Links a third-party platform id to the terminal identifications it subscribes to.
 */
package com.zw.common.domain.t808;

import java.util.List;

import lombok.Data;

/**
 * 第三方平台转发订阅
 */
@Data
public class ThirdPlatFormSubscribe {
    private String platId;

    private List<String> identifications;
}
