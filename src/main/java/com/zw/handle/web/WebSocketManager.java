/*
 * Collects decode-log entries for browsers. sendMsgToSocket packs five values into one JSON string
 * and queues it without blocking, and take waits until an entry is queued. WebSocketWorker is the
 * consumer that drains it.
 */
package com.zw.handle.web;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 解析日志推送到 websocket
 */
public class WebSocketManager {
    /**
     * 浏览器订阅的解析日志主题
     */
    public static final String DECODE_LOG_TOPIC = "/topic/decodeLog";

    private static final BlockingQueue<String> QUEUE = new LinkedBlockingQueue<>();

    public static void sendMsgToSocket(String title, String hex, String deviceId, String mobile, String monitorName) {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("msg", hex);
        json.put("deviceId", deviceId);
        json.put("mobile", mobile);
        json.put("monitorName", monitorName);
        // The queue's capacity is Integer.MAX_VALUE, so offer returns false only when that many
        // entries are waiting.
        QUEUE.offer(json.toJSONString());
    }

    public static String take() throws InterruptedException {
        return QUEUE.take();
    }
}
