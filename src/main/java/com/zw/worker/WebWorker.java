/*
 * Takes messages from WebQueue one at a time and sends each message's data to the web client named
 * by its clientId. The loop blocks while the queue is empty and stops on interrupt. Any other
 * failure is logged before the loop moves on, so one bad message loses only itself.
 */
package com.zw.worker;

import com.alibaba.fastjson.JSONObject;
import com.zw.handle.web.WebClientManager;
import com.zw.queue.WebQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 推送消息给web客户端
 */
public class WebWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(WebWorker.class);

    private final WebClientManager webClientManager;

    private final WebQueue webQueue;

    public WebWorker(WebClientManager webClientManager, WebQueue webQueue) {
        this.webClientManager = webClientManager;
        this.webQueue = webQueue;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                JSONObject json = webQueue.take();
                // The result of sendMsgToClient is not checked here; WebServerTest asserts it is
                // -1 for an unknown client and 1 for an unwritable channel.
                webClientManager.sendMsgToClient(json.getString("clientId"), json.get("data"));
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("web推送异常", e);
            }
        }
    }
}
