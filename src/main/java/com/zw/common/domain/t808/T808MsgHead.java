/*
 * 808 message header; the three-argument constructor leaves deviceType null.
 */
package com.zw.common.domain.t808;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 808消息头
 */
@Data
@NoArgsConstructor
public class T808MsgHead {
    private Integer msgID;

    private String mobile;

    private Integer msgSN;

    /**
     * Set only through the setter or JSON, not by either constructor.
     */
    private String deviceType;

    public T808MsgHead(Integer msgID, String mobile, Integer msgSN) {
        this.msgID = msgID;
        this.mobile = mobile;
        this.msgSN = msgSN;
    }
}
