/*
 * Runs each subclass's cacheUselessClear every minute, counting the 60000 ms delay from the end of
 * the previous run.
 */
package com.zw.common.component;

import org.springframework.scheduling.annotation.Scheduled;

/**
 * 定时清理缓存的管理器
 */
public abstract class AbstractManager {

    @Scheduled(fixedDelay = 60000)
    public void scheduledClear() {
        cacheUselessClear();
    }

    public abstract void cacheUselessClear();
}
