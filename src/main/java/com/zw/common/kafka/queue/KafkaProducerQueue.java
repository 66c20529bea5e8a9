/*
 * Serializes messages to JSON with fastjson and publishes them to one of three Kafka topics read
 * from configuration; the three send methods differ only in topic.
 */
package com.zw.common.kafka.queue;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.message.Message;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

/**
 * 发送消息到kafka
 */
@Component
public class KafkaProducerQueue {
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    /**
     * Topic names come from the kafka.topic properties, and with no default given, startup fails
     * if one is missing.
     */
    @Value("${kafka.topic.storage}")
    private String storageTopic;

    @Value("${kafka.topic.alarm}")
    private String alarmTopic;

    @Value("${kafka.topic.t809}")
    private String t809Topic;

    /**
     * 存储
     */
    public void sendToStorageMsg(Message message) {
        // No key is given and the send future is not awaited, so the call returns before the
        // broker acknowledges.
        kafkaTemplate.send(storageTopic, JSON.toJSONString(message));
    }

    /**
     * 报警
     */
    public void sendToAlarm(Message message) {
        kafkaTemplate.send(alarmTopic, JSON.toJSONString(message));
    }

    /**
     * 809转发
     */
    public void sendToT809Msg(Message message) {
        kafkaTemplate.send(t809Topic, JSON.toJSONString(message));
    }
}
