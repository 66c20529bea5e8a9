/*
 * Message descriptor filled by MsgUtil; MsgUtil never sets sendType.
 */
package com.zw.common.domain.message;

import lombok.Data;

/**
 * 消息描述
 */
@Data
public class MsgDesc {
    private Integer msgID;

    private String deviceId;

    private String monitorId;

    private String t809PlatId;

    private Integer sendType;
}
