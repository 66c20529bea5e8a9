/*
 * Once the Spring context has started, builds three long-running workers from injected beans and
 * submits each one under a display name to the shared F3 executor pool. One worker handles unknown
 * devices, one pushes data through the web queue, and one pushes over websocket. The @Order(50)
 * value places this runner among the other ApplicationRunners, with lower values running first.
 */
package com.zw.component;

import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;
import com.zw.handle.web.WebClientManager;
import com.zw.queue.WebQueue;
import com.zw.worker.UnknowDeviceWorker;
import com.zw.worker.WebSocketWorker;
import com.zw.worker.WebWorker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Component;

/**
 * 服务启动器
 */
@Component
@Order(50)
public class ConfigStart implements ApplicationRunner {

    @Autowired
    private F3ExecutorPoolCom f3ExecutorPoolCom;

    @Autowired
    private WebQueue webQueue;

    @Autowired
    private RegisterManager registerManager;

    @Autowired
    private WebClientManager webClientManager;

    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private DeviceManager deviceManager;

    @Override
    public void run(ApplicationArguments applicationArguments) throws Exception {

        // The workers are created with new rather than by Spring, so each receives its
        // collaborators through its constructor here.
        WebWorker webWorker = new WebWorker(webClientManager,webQueue);

        UnknowDeviceWorker unknowDeviceWorker = new UnknowDeviceWorker(deviceManager,registerManager);

        WebSocketWorker webSocketWorker = new WebSocketWorker(simpMessagingTemplate);

        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("UnknowDevice Worker", unknowDeviceWorker);

        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("WEB服务器数据推送-worker", webWorker);

        f3ExecutorPoolCom.getF3ExecutorPool().executeRunnable("websocket数据推送-worker", webSocketWorker);
    }
}
