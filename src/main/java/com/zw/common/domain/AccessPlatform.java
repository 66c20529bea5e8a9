/*
 * Lombok-generated data holder for an access platform's id, IP and status.
 */
package com.zw.common.domain;

import lombok.Data;

/**
 * 接入平台
 */
@Data
public class AccessPlatform {
    private String id;

    private String ip;

    /**
     * 1: 启用
     */
    private int status;
}
