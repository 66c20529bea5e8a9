/*
 * Drains WebSocketManager's decode-log queue and publishes each JSON string to the
 * /topic/decodeLog destination through the Spring messaging template. take blocks until an entry
 * exists, and an interrupt ends the loop. A failed send is logged and that entry is lost.
 */
package com.zw.worker;

import com.zw.handle.web.WebSocketManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessagingTemplate;

/**
 * 推送解析日志到 websocket
 */
public class WebSocketWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(WebSocketWorker.class);

    private final SimpMessagingTemplate simpMessagingTemplate;

    public WebSocketWorker(SimpMessagingTemplate simpMessagingTemplate) {
        this.simpMessagingTemplate = simpMessagingTemplate;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                simpMessagingTemplate.convertAndSend(WebSocketManager.DECODE_LOG_TOPIC, WebSocketManager.take());
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("websocket推送异常", e);
            }
        }
    }
}
