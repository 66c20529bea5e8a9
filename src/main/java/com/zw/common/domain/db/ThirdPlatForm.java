/*
 * Lombok data holder carrying only a third-party forwarding platform's id.
 */
package com.zw.common.domain.db;

import lombok.Data;

/**
 * 第三方转发平台
 */
@Data
public class ThirdPlatForm {
    private String id;
}
