/*
 * Envelope of descriptor and payload, serialized to JSON by KafkaProducerQueue before sending.
 */
package com.zw.common.domain.message;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 与web平台及kafka交互的消息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message {
    private MsgDesc desc;

    private Object data;
}
