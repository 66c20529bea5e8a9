/*
 * 808 message that pairs a header with an untyped body.
 */
package com.zw.common.domain.t808;

import com.alibaba.fastjson.JSON;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 808消息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class T808Message {
    private T808MsgHead msgHead;

    private Object msgBody;

    /**
     * 复制消息, 消息头为新的对象
     */
    @Override
    public T808Message clone() {
        // The JSON round trip gives an independent header, but the body object is shared with the
        // original.
        return new T808Message(JSON.parseObject(JSON.toJSONString(msgHead), T808MsgHead.class), msgBody);
    }
}
