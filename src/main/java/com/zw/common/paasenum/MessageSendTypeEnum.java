/*
 * Maps each Kafka handling mode for location messages to the integer carried as its value.
 */
package com.zw.common.paasenum;

/**
 * 位置消息在kafka中的处理方式
 */
public enum MessageSendTypeEnum {
    /**
     * 存储, 分析
     */
    TO_ACTIVE_SAFETY(1),
    /**
     * 不存储, 不分析
     */
    TO_ACTIVE_SAFETY_NO_STORGE(2);

    public final Integer value;

    MessageSendTypeEnum(Integer value) {
        this.value = value;
    }
}
