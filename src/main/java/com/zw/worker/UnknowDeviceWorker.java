/*
 * Every 5 seconds, closes each device that RegisterManager lists as unregistered, looping until
 * the thread is interrupted. An interrupt during the sleep ends the loop. Any other exception is
 * logged, and the next cycle still runs.
 */
package com.zw.worker;

import com.zw.handle.DeviceManager;
import com.zw.handle.RegisterManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时关闭未注册终端
 */
public class UnknowDeviceWorker implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(UnknowDeviceWorker.class);

    private static final long INTERVAL_MILLIS = 5000;

    private final DeviceManager deviceManager;

    private final RegisterManager registerManager;

    public UnknowDeviceWorker(DeviceManager deviceManager, RegisterManager registerManager) {
        this.deviceManager = deviceManager;
        this.registerManager = registerManager;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Sleeping before each sweep means a newly unregistered device can stay open for
                // up to one interval.
                Thread.sleep(INTERVAL_MILLIS);
                registerManager.getUnregisteredDevices().forEach(deviceManager::closeDevice);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.error("关闭未注册终端异常", e);
            }
        }
    }
}
