/*
 * Unbounded blocking queue of messages for web clients. sendMsg enqueues without waiting, and take
 * blocks until a message arrives. WebWorker reads clientId and data from each message.
 */
package com.zw.queue;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.stereotype.Component;

/**
 * 待推送给web客户端的消息: {"clientId", "data"}
 */
@Component
public class WebQueue {
    private final BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

    public void sendMsg(JSONObject json) {
        queue.offer(json);
    }

    public JSONObject take() throws InterruptedException {
        return queue.take();
    }
}
