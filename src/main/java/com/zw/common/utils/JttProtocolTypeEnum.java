/*
 * Terminal protocol types; LocationInfoUtil marks a position as active safety when its
 * protocolType equals the type of an entry flagged safety.
 */
package com.zw.common.utils;

/**
 * 终端协议类型
 */
public enum JttProtocolTypeEnum {
    /**
     * 交通部JT/T808-2013
     */
    JT_808_2013("1", false),
    /**
     * 江苏主动安全(苏标)-2013
     */
    JIANG_SU_2013("12", true);

    private final String type;

    /**
     * 是否主动安全协议
     */
    private final boolean safety;

    JttProtocolTypeEnum(String type, boolean safety) {
        this.type = type;
        this.safety = safety;
    }

    public String getType() {
        return type;
    }

    public boolean isSafety() {
        return safety;
    }
}
